/*
 * Runs an updater screen for the package named by ICR_PACKAGE_NAME. It fetches a JSON release
 * description from APK_INFO_URL and compares its versionCode with the installed package's. It then
 * downloads and installs a newer APK, or launches the current one after a pause. Network work goes
 * through one static Netroid RequestQueue, started in a static initializer and shared with a
 * FileDownloader; listener callbacks drive the screen through setState, which alone decides which
 * panels show. A successful check must set mRemoteFileName before onInstallUpdate does anything,
 * and installing or removing goes through a CoordinationManager obtained as a system service.
 */
package com.velmeren.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.request.StringRequest;
import com.duowan.mobile.netroid.stack.HurlStack;
import com.duowan.mobile.netroid.toolbox.BasicNetwork;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.flytech.core.coordination.CoordinationManager;

import java.io.File;

import org.json.JSONObject;

public class RootActivity extends Activity {

    public static final String APK_URL = System.getProperty("updater.url", "https://updates.example");
    public static final String APK_INFO_URL = APK_URL + "/app-release.json";
    /**
     * The download is written under getExternalCacheDir with this fixed name, so each download
     * overwrites the previous file.
     */
    public static final String DOWNLOADED_APK_LOCAL_NAME = "update.apk";
    /**
     * Name passed to getSystemService to obtain the CoordinationManager used for installing and
     * removing.
     */
    public static final String COORD_MANAGER_SERVICE_NAME = "coord_ctrl";
    /**
     * The one package this screen checks, launches, updates and removes.
     */
    public static final String ICR_PACKAGE_NAME = "com.velmeren";

    /**
     * Screen modes. setState maps each one to a fixed set of visible views; DEFAULT shows only the
     * check button, the install button and the uninstall-mode button.
     */
    enum State {
        DEFAULT,
        CHECKING_FOR_UPDATE,
        UPDATES_AVAILABLE,
        UPDATES_DOWNLOADING,
        UPDATES_NOT_AVAILABLE,
        ERROR,
        UNINSTALL
    }

    private Button mLaunchAppButton;
    private Button mInstallButton;
    private Button mCheckForUpdatesButton;
    private TextView mErrorTextView;
    private ViewGroup mCheckingForUpdatesLinearLayout;
    private TextView mYouAreUsingTheLatestVerTextView;
    private ViewGroup mUpdatesAvailableLinearLayout;
    private TextView mUpdatesAvailableVersionTextView;
    private ViewGroup mDownloadingLinearLayout;
    private ProgressBar mProgressBar;
    private ViewGroup mInstalledAppLinearLayout;
    private TextView mInstalledAppNameTextView;
    private TextView mInstalledAppVersionTextView;
    private ViewGroup mCheckForUpdatesLinearLayout;
    private Button mGoToUninstalModeButton;
    private ViewGroup mUninstallAppLinearLayout;
    private TextView mUpdaterVersionTextView;

    /**
     * Taken from the "fileName" field of the release JSON and set to null when that field is
     * missing. onInstallUpdate ignores taps while it is null.
     */
    private String mRemoteFileName;
    /**
     * Full path of the download. It is set in onInstallUpdate before the download starts and read
     * by mDownloadListener when the download succeeds.
     */
    private String mLocalFileName;
    /**
     * Read by the delayed launch runnable to see whether the user has switched to uninstall mode.
     */
    private State mState;
    private String mErrorDescription;
    /**
     * Refreshed by invalidateView through setIsAppInstalled; onStart reads it to decide whether to
     * check for updates automatically.
     */
    private boolean mIsAppInstalled = false;

    /**
     * Filled by getInstalledAppInfo. appName keeps ICR_PACKAGE_NAME when the package manager
     * returns no label.
     */
    class InstalledAppInfo {
        String appName;
        PackageInfo packageInfo;
        Drawable appIcon;
    }

    /**
     * Static, so one queue and one downloader serve every instance and outlive recreation of the
     * activity; the second FileDownloader argument allows one download at a time.
     */
    private static final RequestQueue mQueue = new RequestQueue(new BasicNetwork(new HurlStack("iCR Android Updater"), "UTF-8"));
    private static final FileDownloader mFileDownloader = new FileDownloader(mQueue, 1);

    static {
        // Starting the queue once at class load means requests added later are processed without
        // the activity ever starting it.
        mQueue.start();
    }

    /**
     * Each visibility depends only on the new state, so repeated calls are harmless and the last
     * call wins. For example, UPDATES_DOWNLOADING shows the updates and downloading panels, hides
     * the install and check buttons, and keeps the uninstall-mode button.
     */
    public void setState(State state) {
        mState = state;

        int checkingForUpdatesVisibility = state == State.CHECKING_FOR_UPDATE ? View.VISIBLE : View.GONE;
        int youAreUsingTheLatestVerVisibility = state == State.UPDATES_NOT_AVAILABLE ? View.VISIBLE : View.GONE;
        int updatesAvailableVisibility = state == State.UPDATES_AVAILABLE || state == State.UPDATES_DOWNLOADING ? View.VISIBLE : View.GONE;
        int downloadingVisibility = state == State.UPDATES_DOWNLOADING ? View.VISIBLE : View.GONE;
        // Hidden only while downloading, so a second tap cannot queue another download while one
        // runs.
        int installButtonVisibility = state == State.UPDATES_DOWNLOADING ? View.GONE : View.VISIBLE;
        // Visible in DEFAULT, UPDATES_NOT_AVAILABLE and ERROR, so the user can retry after a
        // failure or a no-update result.
        int checkingForUpdateButtonVisibility = state == State.CHECKING_FOR_UPDATE || state == State.UPDATES_AVAILABLE || state == State.UNINSTALL || state == State.UPDATES_DOWNLOADING
                ? View.GONE : View.VISIBLE;
        int goToUninstallModeButtonVisibility = state != State.UNINSTALL ? View.VISIBLE : View.GONE;
        int uninstallAppLinearLayoutVisibility = state == State.UNINSTALL ? View.VISIBLE : View.GONE;

        // This only shows or hides the error text; setErrorDescription sets its wording, which is
        // why callers set ERROR first and the description second.
        mErrorTextView.setVisibility(state == State.ERROR ? View.VISIBLE : View.GONE);
        mCheckingForUpdatesLinearLayout.setVisibility(checkingForUpdatesVisibility);
        mYouAreUsingTheLatestVerTextView.setVisibility(youAreUsingTheLatestVerVisibility);
        mUpdatesAvailableLinearLayout.setVisibility(updatesAvailableVisibility);
        mDownloadingLinearLayout.setVisibility(downloadingVisibility);
        mInstallButton.setVisibility(installButtonVisibility);
        mCheckForUpdatesLinearLayout.setVisibility(checkingForUpdateButtonVisibility);
        mGoToUninstalModeButton.setVisibility(goToUninstallModeButtonVisibility);
        mUninstallAppLinearLayout.setVisibility(uninstallAppLinearLayoutVisibility);
    }

    public boolean isIsAppInstalled() {
        return mIsAppInstalled;
    }

    /**
     * Using INVISIBLE rather than GONE keeps the launch button's space in the layout. For example,
     * when the app is installed but the device is online, the button is hidden and the user goes
     * through the update check.
     */
    public void setIsAppInstalled(boolean mIsAppInstalled) {
        this.mIsAppInstalled = mIsAppInstalled;

        // Launching without updating is only offered while offline
        boolean isSkipUpgradeAllowed = mIsAppInstalled && !isOnline();

        int launchAppVisibility = isSkipUpgradeAllowed ? View.VISIBLE : View.INVISIBLE;
        mLaunchAppButton.setVisibility(launchAppVisibility);
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    /**
     * Every call also shows a long toast, so setting a description twice in a row shows two
     * toasts.
     */
    public void setErrorDescription(String errorDescription) {
        mErrorDescription = errorDescription;
        mErrorTextView.setText(errorDescription);
        Toast.makeText(RootActivity.this, errorDescription, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be looked up before setState and invalidateView run, because both
        // dereference these fields.
        setContentView(R.layout.activity_root);

        mCheckingForUpdatesLinearLayout = (ViewGroup)findViewById(R.id.checkingForUpdatesLinearLayout);
        mYouAreUsingTheLatestVerTextView = (TextView)findViewById(R.id.youAreUsingTheLatestVerTextView);
        mErrorTextView = (TextView)findViewById(R.id.errorTextView);
        mUpdatesAvailableLinearLayout = (ViewGroup)findViewById(R.id.updatesAvailableLinearLayout);
        mUpdatesAvailableVersionTextView = (TextView)findViewById(R.id.updatesAvailableVersionTextView);
        mInstallButton = (Button)findViewById(R.id.installButton);
        mDownloadingLinearLayout = (ViewGroup)findViewById(R.id.downloadingLinearLayout);
        mProgressBar  = (ProgressBar)findViewById(R.id.progressBar);
        mInstalledAppLinearLayout = (ViewGroup)findViewById(R.id.installedAppLinearLayout);
        mInstalledAppNameTextView = (TextView)findViewById(R.id.installedAppNameTextView);
        mInstalledAppVersionTextView = (TextView)findViewById(R.id.installedAppVersionTextView);
        mLaunchAppButton = (Button)findViewById(R.id.launchAppButton);
        mCheckForUpdatesButton = (Button)findViewById(R.id.checkForUpdatesButton);
        mCheckForUpdatesLinearLayout = (ViewGroup)findViewById(R.id.checkForUpdatesLinearLayout);
        mGoToUninstalModeButton = (Button)findViewById(R.id.goToUninstalModeButton);
        mUninstallAppLinearLayout = (ViewGroup)findViewById(R.id.uninstallAppLinearLayout);
        mUpdaterVersionTextView = (TextView)findViewById(R.id.versionTextView);

        // DEFAULT is applied first; invalidateView then sets mIsAppInstalled, which onStart reads
        // next.
        setState(State.DEFAULT);
        invalidateView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When offline, only a toast appears and no check starts. When online and the app is not
        // installed, nothing happens automatically and the user must press the button, which then
        // reads "install the app".
        if (!isOnline()) {
            final String errorText = getResources().getString(R.string.no_network_available);
            Toast.makeText(RootActivity.this, errorText, Toast.LENGTH_LONG).show();
        }
        else if(isIsAppInstalled()) {
            onCheckForUpdates(null);
        }
    }

    /**
     * Queries the package manager again on every call. It runs at creation, after a successful
     * install and after a removal, and switches the check button's label between checking and
     * installing.
     */
    private void invalidateView() {
        final InstalledAppInfo installedAppInfo = getInstalledAppInfo(ICR_PACKAGE_NAME);
        final boolean isAppInstalled = installedAppInfo != null;
        setIsAppInstalled(isAppInstalled);

        if (isAppInstalled) {
            final String appIsInstalledTitle = String.format("%s: %s",
                    getResources().getString(R.string.app_is_installed),
                    installedAppInfo.appName);
            mInstalledAppNameTextView.setText(appIsInstalledTitle);
            mInstalledAppVersionTextView.setText(installedAppInfo.packageInfo.versionName);
            mCheckForUpdatesButton.setText(getResources().getString(R.string.check_for_updates));
        }
        else {
            final String appIsNotInstalledTitle = String.format("%s: %s",
                    getResources().getString(R.string.app_is_not_installed),
                    ICR_PACKAGE_NAME);
            mInstalledAppNameTextView.setText(appIsNotInstalledTitle);
            mCheckForUpdatesButton.setText(getResources().getString(R.string.install_the_app));
        }

        mUpdaterVersionTextView.setText(getUpdaterVersion());
    }

    /**
     * Launching comes first; the shortcut is then rebuilt from the current label and icon.
     */
    public void onLaunchAppInstalled(View view) {
        launchApp(ICR_PACKAGE_NAME);
        recreateShortcut(ICR_PACKAGE_NAME);
    }

    /**
     * The view may be null, since onStart calls this directly. The request only runs once the
     * static queue processes it, and results arrive through the listener below.
     */
    public void onCheckForUpdates(View view) {
        StringRequest request = new StringRequest(APK_INFO_URL,
                new Listener<String>() {

            @Override
            public void onPreExecute() {
                // Hides the check button while the request is pending, so it cannot be pressed
                // twice.
                setState(State.CHECKING_FOR_UPDATE);
            }

            @Override
            public void onSuccess(String response) {
                int serverVersion;
                // Stays 0 when the app is not installed, so any positive server versionCode counts
                // as newer. For example, server 5 against nothing installed gives
                // UPDATES_AVAILABLE.
                int localVersion = 0;
                try {
                    JSONObject releaseDescriptionJson = new JSONObject(response);
                    // optInt gives 0 for a missing or non-numeric field; 0 is never greater than
                    // localVersion, so such a response reads as "no update".
                    serverVersion = releaseDescriptionJson.optInt("versionCode");
                    final String serverVersionName = releaseDescriptionJson.optString("versionName", "???");
                    mRemoteFileName = releaseDescriptionJson.optString("fileName", null);

                    // Without a file name there is nothing to download, so this is reported as an
                    // error rather than offering an update.
                    if (mRemoteFileName == null) {
                        setState(State.ERROR);
                        setErrorDescription(getResources().getString(R.string.no_remote_filename));
                        return;
                    }

                    String installButtonText = String.format("%s %s",
                            getResources().getString(R.string.new_updates_available),
                            serverVersionName);
                    mInstallButton.setText(installButtonText);

                    final InstalledAppInfo installedAppInfo = getInstalledAppInfo(ICR_PACKAGE_NAME);
                    if (installedAppInfo != null) {
                        localVersion = installedAppInfo.packageInfo.versionCode;
                    }
                }
                catch (Exception e) {
                    setState(State.ERROR);
                    setErrorDescription("Parsing update description error");
                    return;
                }

                // Only integer version codes are compared; version names are just displayed.
                // Server 12 against local 11 offers the update, while 11 against 11 leads to the
                // delayed launch.
                if (serverVersion > localVersion) {
                    setState(State.UPDATES_AVAILABLE);
                }
                else {
                    setState(State.UPDATES_NOT_AVAILABLE);
                    // Launch the app after a short pause unless the user switched to uninstall mode
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if(mState != State.UNINSTALL) {
                                onLaunchAppInstalled(null);
                            }
                        }
                    }, 3000);
                }
            }

            @Override
            public void onError(NetroidError error) {
                // The same resource text is shown whatever the cause of the failure.
                final String errorDescription = getResources().getString(R.string.network_error);
                setState(State.ERROR);
                setErrorDescription(errorDescription);
            }
        });

        // Only the request is queued here; the state changes in the listener callbacks.
        mQueue.add(request);
    }

    public void onInstallUpdate(View view) {
        if (mRemoteFileName != null) {
            setState(State.UPDATES_DOWNLOADING);
            mLocalFileName = String.format("%s/%s", getExternalCacheDir(), DOWNLOADED_APK_LOCAL_NAME);
            String remoteFileUrl = String.format("%s/%s", APK_URL, mRemoteFileName);

            downloadFile(mLocalFileName, remoteFileUrl, mDownloadListener);
        }
    }

    /**
     * Reads mLocalFileName, which onInstallUpdate sets before calling downloadFile.
     */
    private Listener<Void> mDownloadListener = new Listener<Void>() {

        @Override
        public void onSuccess(Void response) {
            // On success, the view is refreshed so it shows the new version before the app is
            // launched.
            final boolean installApkResult = installApkWithPrivateAPI(mLocalFileName);
            if (installApkResult) {
                setState(State.DEFAULT);
                invalidateView();
                onLaunchAppInstalled(null);
            }
            else {
                // When the service was missing, installApkWithPrivateAPI has already set a
                // description; this replaces it with installation_failed, so two toasts appear.
                setState(State.ERROR);
                setErrorDescription(getResources().getString(R.string.installation_failed));
            }
        }

        @Override
        public void onError(NetroidError error) {
            super.onError(error);
            // The error's own message is preferred, falling back to the generic network_error
            // text.
            String errorMessage = error.getMessage();
            if (errorMessage == null) {
                errorMessage = getResources().getString(R.string.network_error);
            }
            setState(State.ERROR);
            setErrorDescription(errorMessage);
        }

        @Override
        public void onProgressChange(long fileSize, long downloadedSize) {
            super.onProgressChange(fileSize, downloadedSize);
            // Converts bytes to whole percent; 512 of 2048 gives 25.0, shown as 25.
            Double percentage = (double)downloadedSize / (double)fileSize * 100;
            mProgressBar.setProgress(percentage.intValue());
        }
    };

    /**
     * Returns the download controller; the caller in this class does not keep it.
     */
    public FileDownloader.DownloadController downloadFile(String storeFilePath, String url, Listener<Void> listener) {
        return mFileDownloader.add(storeFilePath, url, listener);
    }

    /**
     * Returns null only when the package is not installed; every other caller treats null as "not
     * installed".
     */
    private InstalledAppInfo getInstalledAppInfo(String packageName) {
        InstalledAppInfo installedAppInfo = new InstalledAppInfo();
        installedAppInfo.appName = ICR_PACKAGE_NAME;

        final PackageManager pm = getPackageManager();
        final PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        installedAppInfo.packageInfo = packageInfo;

        CharSequence appName = pm.getApplicationLabel(packageInfo.applicationInfo);
        if (appName != null) {
            installedAppInfo.appName = appName.toString();
        }

        installedAppInfo.appIcon = pm.getApplicationIcon(packageInfo.applicationInfo);

        return installedAppInfo;
    }

    /**
     * Returns false with an error description when the service is unavailable; otherwise it
     * returns whatever CoordinationManager.installApk reports.
     */
    private boolean installApkWithPrivateAPI(String pathToApkFile) {
        boolean result;
        CoordinationManager coordinationManager = (CoordinationManager)getSystemService(COORD_MANAGER_SERVICE_NAME);
        if (coordinationManager == null) {
            setErrorDescription(getResources().getString(R.string.no_coord_manager));
            result = false;
        }
        else {
            result = coordinationManager.installApk(pathToApkFile);
        }
        return result;
    }

    /**
     * Opens the APK through the system installer's ACTION_VIEW instead of CoordinationManager.
     * NEW_TASK lets the installer start in its own task.
     */
    public void installApk(String pathToApkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(pathToApkFile)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Does nothing when the package has no launchable activity.
     */
    public void launchApp(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Works like installApkWithPrivateAPI but removes the package by name.
     */
    private boolean removeApkWithPrivateAPI(String packageName) {
        boolean result;
        CoordinationManager coordinationManager = (CoordinationManager)getSystemService(COORD_MANAGER_SERVICE_NAME);
        if (coordinationManager == null) {
            setErrorDescription(getResources().getString(R.string.no_coord_manager));
            result = false;
        }
        else {
            result = coordinationManager.removeApk(packageName);
        }
        return result;
    }

    /**
     * Sends an uninstall broadcast and then an install broadcast with the same extras, so a
     * launcher that handles both replaces an existing shortcut instead of adding a duplicate.
     */
    private void recreateShortcut(String icrPackageName)
    {
        final InstalledAppInfo installedAppInfo = getInstalledAppInfo(icrPackageName);
        final boolean isAppInstalled = installedAppInfo != null;
        if (isAppInstalled) {
            final Intent intentToLaunch = getPackageManager().getLaunchIntentForPackage(icrPackageName);
            // Sets MAIN as the action, so the shortcut starts the app's entry activity.
            intentToLaunch.setAction(Intent.ACTION_MAIN);

            final Intent shortcutCreationIntent = new Intent();
            shortcutCreationIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentToLaunch);
            shortcutCreationIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, installedAppInfo.appName);

            // The cast requires the app icon to be a BitmapDrawable.
            final Bitmap bitmap = ((BitmapDrawable)installedAppInfo.appIcon).getBitmap();
            shortcutCreationIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

            shortcutCreationIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(shortcutCreationIntent);

            shortcutCreationIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(shortcutCreationIntent);
        }
    }

    /**
     * Entering UNINSTALL also cancels a pending automatic launch, because the delayed runnable
     * checks mState.
     */
    public void onToUninstalModeButtonPressed(View view) {
        setState(State.UNINSTALL);
    }

    public void onDeleteAppButtonPressed(View view) {
        // The package is removed only when the positive button is pressed; the negative button
        // just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_app_confirmation)
                .setPositiveButton(R.string.delete_app, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final boolean doDeleteResult = removeApkWithPrivateAPI(ICR_PACKAGE_NAME);
                        if (doDeleteResult) {
                            // After removal, invalidateView marks the app as not installed and
                            // relabels the check button as install.
                            setState(State.DEFAULT);
                            invalidateView();
                        }
                        else {
                            final String errorText = getResources().getString(R.string.failed_to_delete_the_app);
                            Toast.makeText(RootActivity.this, errorText, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.app_general_cancel, null).show();
    }

    /**
     * Returns to DEFAULT rather than to the state in effect before uninstall mode was entered.
     */
    public void onCancelDeleteButtonPressed(View view) {
        setState(State.DEFAULT);
    }

    /**
     * Counts as online only when an active network exists and reports itself connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Returns "unknown" when this app's own package lookup throws NameNotFoundException.
     */
    @NonNull
    public String getUpdaterVersion() {
        String updaterVersion = "unknown";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            updaterVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return updaterVersion;
    }
}
