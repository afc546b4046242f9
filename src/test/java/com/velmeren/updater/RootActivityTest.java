/*
 * Drives RootActivity end to end under Robolectric against a local HTTP server whose answers each
 * test sets in FILES. The server starts once per class and publishes its address in the
 * updater.url system property. setUp empties FILES and registers the coordination service again
 * before every test. Helpers build the activity, tap views and idle the main looper. The server
 * answers on its own thread in real time, so waitFor mixes real sleeps with looper idling instead
 * of idling alone.
 */
package com.velmeren.updater;

import static com.velmeren.updater.RootActivity.ICR_PACKAGE_NAME;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    /** What the update server answers, by path; other paths are 404. */
    private static final Map<String, String> FILES = new ConcurrentHashMap<>();
    private RootActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below; a backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = FILES.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
            // A missing path answers 404 with no body. A path mapped to "" answers 200 with no
            // body, because a length of -1 tells HttpServer to send none; installErrorsAreToasted
            // serves such an empty APK.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("updater.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Before
    public void setUp() {
        // FILES is static and shared by all tests, so it is emptied here; the service is
        // registered again because installErrorsAreToasted removes it.
        FILES.clear();
        Device.registerCoordinationManager(true);
    }

    private static void serveRelease(int versionCode, String apk) {
        // The description names icr.apk, so the package is served at /icr.apk; with apk null only
        // the description exists and a download of the file gets 404.
        FILES.put("/app-release.json", "{\"versionCode\": " + versionCode
                + ", \"versionName\": \"" + versionCode + ".0\", \"fileName\": \"icr.apk\"}");
        if (apk != null) {
            FILES.put("/icr.apk", apk);
        }
    }

    private void start() {
        activity = Robolectric.buildActivity(RootActivity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 250 rounds of 20 ms, about 5 s of real time, and each round idles
        // the main looper so posted callbacks run before the condition is read again.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        // Visibility is asserted first because performClick would still run the listener of a
        // hidden view.
        assertTrue(shown(id));
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapDelete() {
        tap(R.id.goToUninstalModeButton);
        tap(R.id.deleteAppButton);
        // Confirms the dialog opened by deleteAppButton with its positive button, then idles so
        // the outcome reaches the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps check on a new screen without iCR, then, with install, the offer of the new version; then a retry must be offered. */
    private void expectToast(String toast, boolean install) throws InterruptedException {
        // Each call builds a fresh activity, so one test can chain several scenarios. The toast is
        // matched by prefix because more text may follow, e.g. "HTTP 404" followed by the URL.
        start();
        tap(R.id.checkForUpdatesButton);
        if (install) {
            waitFor(() -> shown(R.id.installButton));
            assertEquals("New updates available 2.0", text(R.id.installButton));
            tap(R.id.installButton);
        }
        // String.valueOf turns a missing toast into "null", so the check does not throw before the
        // first toast.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(toast));
        assertTrue(shown(R.id.checkForUpdatesButton));
    }

    @Test
    public void launchScreenShowsTheInstalledAppAndChecksAtOnce() throws Exception {
        Device.installIcr(2);
        // Version 2 is installed and 3 is offered, so the check that runs at launch leads to "New
        // updates available 3.0".
        serveRelease(3, null);
        start();
        assertEquals("App is installed: iCR", text(R.id.installedAppNameTextView));
        assertEquals("2.0", text(R.id.installedAppVersionTextView));
        assertEquals("Check for updates", text(R.id.checkForUpdatesButton));
        assertEquals("1.0", text(R.id.versionTextView));
        assertFalse(shown(R.id.launchAppButton));
        waitFor(() -> shown(R.id.installButton));
        assertEquals("New updates available 3.0", text(R.id.installButton));
    }

    @Test
    public void latestVersionLaunchesTheAppAfterThreeSecondsUnlessUninstalling() throws Exception {
        Device.installIcr(2);
        serveRelease(2, null);
        for (boolean uninstalling : new boolean[] {false, true}) {
            start();
            waitFor(() -> shown(R.id.youAreUsingTheLatestVerTextView));
            if (uninstalling) {
                tap(R.id.goToUninstalModeButton);
            }
            // Nothing has started yet, which shows that the launch waits for the delay.
            assertNull(nextStarted());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // A start appears only after 3 s of looper time, and only when uninstall mode was not
            // entered; with uninstalling true nothing must start.
            assertEquals(uninstalling, nextStarted() == null);
        }
    }

    @Test
    public void installUpdateDownloadsInstallsAndLaunches() throws Exception {
        Device.installIcr(1);
        serveRelease(2, "the new apk");
        start();
        waitFor(() -> shown(R.id.installButton));
        tap(R.id.installButton);
        // A hidden updates layout marks the end of the flow; after that the cached file must hold
        // the served body and the bar must read 100.
        waitFor(() -> !shown(R.id.updatesAvailableLinearLayout));
        File apk = new File(activity.getExternalCacheDir(), RootActivity.DOWNLOADED_APK_LOCAL_NAME);
        assertEquals("the new apk", new String(Files.readAllBytes(apk.toPath()), UTF_8));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals(ICR_PACKAGE_NAME, nextStarted().getPackage());
    }

    @Test
    public void launchStartsTheAppAndRecreatesItsShortcut() {
        Device.installIcr(1);
        Device.goOffline();
        List<String> shortcuts = Device.watchShortcuts();
        start();
        // Offline, the toast is already there right after setup, so no waitFor is needed.
        assertEquals("No network available", ShadowToast.getTextOfLatestToast());
        tap(R.id.launchAppButton);
        assertEquals(ICR_PACKAGE_NAME, nextStarted().getPackage());
        assertEquals(List.of(Device.UNINSTALL_SHORTCUT, Device.INSTALL_SHORTCUT), shortcuts);
        // Index 1 is the install-shortcut broadcast, since the order asserted above puts the
        // uninstall broadcast first.
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
        assertEquals("iCR", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        assertEquals(ICR_PACKAGE_NAME, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getPackage());
    }

    @Test
    public void uninstallModeDeletesTheAppOrCancels() {
        Device.installIcr(1);
        Device.goOffline();
        start();
        tap(R.id.goToUninstalModeButton);
        tap(R.id.cancelDeleteButton);
        assertFalse(shown(R.id.uninstallAppLinearLayout));
        // CoordinationManager.removeApk answers true for an installed package, so confirming
        // closes the uninstall layout and shows the mode button again.
        tapDelete();
        assertEquals("Delete the iCR app from this device?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(shown(R.id.uninstallAppLinearLayout));
        assertTrue(shown(R.id.goToUninstalModeButton));
    }

    @Test
    public void installApkHandsTheFileToTheSystemInstaller() {
        Device.goOffline();
        start();
        assertEquals("App is not installed: com.velmeren", text(R.id.installedAppNameTextView));
        assertEquals("Install the app", text(R.id.checkForUpdatesButton));
        assertFalse(shown(R.id.launchAppButton));
        activity.installApk("/sdcard/update.apk");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file:///sdcard/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void checkErrorsAreToasted() throws Exception {
        // A description without fileName, then a body that is not JSON, then no description at all
        // (404) give three different toasts.
        FILES.put("/app-release.json", "{\"versionCode\": 2}");
        expectToast("The update description names no file", false);
        FILES.put("/app-release.json", "not json");
        expectToast("Parsing update description error", false);
        FILES.clear();
        expectToast("Network error", false);
    }

    @Test
    public void installErrorsAreToasted() throws Exception {
        // An empty APK is downloaded but refused at install, because
        // CoordinationManager.installApk needs a non-empty file. Without the APK the download gets
        // 404. Without the service the install fails, and an earlier toast names the missing
        // service.
        serveRelease(2, "");
        expectToast("Installation failed", true);
        FILES.remove("/icr.apk");
        expectToast("HTTP 404", true);
        serveRelease(2, "apk");
        Device.registerCoordinationManager(false);
        expectToast("Installation failed", true);
        assertTrue(ShadowToast.showedToast("The coord_ctrl service is not available"));
    }

    @Test
    public void failedDeleteIsToasted() {
        Device.goOffline();
        start();
        // No package is installed, so removeApk answers false, the error is toasted and the
        // uninstall layout stays open.
        tapDelete();
        assertEquals("Failed to delete the app", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.uninstallAppLinearLayout));
    }
}
