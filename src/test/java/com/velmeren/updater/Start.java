/*
 * Runs RootActivity once on Robolectric, steered by system properties. The property installed
 * gives the version code of the package to put on the device, offline drops the network, and tap
 * lists view id names or dialog button labels to press in order, separated by commas. After the
 * launch and after every tap, the run waits for work to settle and then prints the visible views,
 * any new toast, started activities and shortcut broadcasts. ShadowLog sends log lines to the same
 * output.
 */
package com.velmeren.updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The start: RootActivity on Robolectric's device, as README's "Start" tells; prints the screen after each step. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private RootActivity mActivity;
    private List<String> mShortcuts;
    private int mToasts;

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Device.registerCoordinationManager(true);
        if (System.getProperty("installed") != null) {
            // For example, -Dinstalled=2 installs version code 2 with version name "2.0".
            Device.installIcr(Integer.getInteger("installed"));
        }
        if (Boolean.getBoolean("offline")) {
            Device.goOffline();
        }
        mShortcuts = Device.watchShortcuts();
        mActivity = Robolectric.buildActivity(RootActivity.class).setup().get();
        settleAndShow("launch");
        // An unset tap property gives one empty name, which is skipped;
        // tap=checkForUpdatesButton,installButton presses those two in order.
        for (String name : System.getProperty("tap", "").split(",")) {
            if (!name.isEmpty()) {
                tap(name);
                settleAndShow("tap " + name);
            }
        }
    }

    private void tap(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = null;
        // While a dialog shows, a name is matched against the label of its positive or negative
        // button instead of a view id.
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (dialog.getButton(which).getText().toString().equals(name)) {
                    view = dialog.getButton(which);
                }
            }
        } else {
            view = mActivity.findViewById(mActivity.getResources().getIdentifier(name, "id", mActivity.getPackageName()));
        }
        // Missing or hidden views are reported instead of clicked, because performClick would
        // still run a hidden view's listener.
        if (view == null || !view.isShown()) {
            System.out.println("(no " + name + " on the screen to tap)");
        } else {
            view.performClick();
        }
    }

    /** Lets network answers and the 3 s launch arrive, then prints. */
    private void settleAndShow(String step) throws InterruptedException {
        // 20 rounds of 100 ms, about 2 s of real time, let answers from other threads arrive; then
        // 3 s of looper time lets the delayed launch run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("== after " + step);
        print(mActivity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        }
        // mToasts holds the count already reported, so each step prints only the latest toast, and
        // only if a new one came.
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Taking each started activity removes it from the queue, so no start is printed twice.
        for (Intent started; (started = shadowOf(mActivity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
        for (String shortcut : mShortcuts) {
            System.out.println("broadcast: " + shortcut);
        }
        // Clearing the shared list means the next step prints only broadcasts that arrived after
        // this one.
        mShortcuts.clear();
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so the walk stops there; empty text views and
        // indeterminate bars print nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "] " + view.getResources().getResourceEntryName(view.getId()));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            System.out.println("progress: " + ((ProgressBar) view).getProgress() + "%");
        }
    }
}
