/*
 * Sets up Robolectric's simulated device for RootActivity: it installs the managed package with a
 * label, icon and launcher activity, adds or removes the coordination service under RootActivity's
 * service name, records shortcut broadcasts, and drops the active network. Every method works on
 * the one RuntimeEnvironment application, and the tests call them before building the activity.
 */
package com.velmeren.updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;

import com.flytech.core.coordination.CoordinationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The device's part, for the tests and the start. */
final class Device {

    static final String UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ICR = RootActivity.ICR_PACKAGE_NAME;

    /** iCR, labelled "iCR", at versionName "N.0", with a BitmapDrawable icon and a launch intent. */
    static void installIcr(int versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = ICR;
        info.versionCode = versionCode;
        // The version name follows the code, so installIcr(2) gives "2.0", which the launch test
        // expects.
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = ICR;
        info.applicationInfo.nonLocalizedLabel = "iCR";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        // An 8x8 ARGB_8888 bitmap makes the icon a BitmapDrawable; the launch test expects the
        // shortcut broadcast to carry a non-null icon extra.
        pm.setApplicationIcon(ICR, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = ICR;
        launcher.activityInfo.name = ICR + ".MainActivity";
        // The entry is matched on action, category and package, so a lookup of the package's
        // launcher activity resolves to ICR + ".MainActivity".
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ICR), launcher);
    }

    /** Registers the coord_ctrl stand-in, or with false takes the service away. */
    static void registerCoordinationManager(boolean present) {
        Application app = RuntimeEnvironment.getApplication();
        // With false the service name maps to null, so the activity finds no service;
        // installErrorsAreToasted relies on this for its "not available" toast.
        shadowOf(app).setSystemService(RootActivity.COORD_MANAGER_SERVICE_NAME, present ? new CoordinationManager(app) : null);
    }

    /** The launcher's part: the actions of the shortcut broadcasts that arrive, in order. */
    static List<String> watchShortcuts() {
        List<String> received = new ArrayList<>();
        // One receiver per action, each adding its own action string, so the list keeps arrival
        // order, for example uninstall then install.
        for (String action : new String[] {UNINSTALL_SHORTCUT, INSTALL_SHORTCUT}) {
            RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(action);
                }
            }, new IntentFilter(action));
        }
        // The list is returned live, so the receivers keep appending to it after this method
        // returns.
        return received;
    }

    static void goOffline() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
