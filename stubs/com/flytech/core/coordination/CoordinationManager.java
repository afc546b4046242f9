// Device stand-in for the POS device's private system service "coord_ctrl"; the host registers it.
package com.flytech.core.coordination;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

public class CoordinationManager {

    private final Context mContext;

    public CoordinationManager(Context context) {
        mContext = context;
    }

    /** Reports an install when the package file is there and not empty. */
    public boolean installApk(String path) {
        File apk = new File(path);
        return log("installApk " + path, apk.isFile() && apk.length() > 0);
    }

    /** Reports a removal when the package is on the device; the package stays. */
    public boolean removeApk(String packageName) {
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return log("removeApk " + packageName, true);
        } catch (PackageManager.NameNotFoundException e) {
            return log("removeApk " + packageName, false);
        }
    }

    private static boolean log(String call, boolean result) {
        Log.i("coord_ctrl", call + ": " + result);
        return result;
    }
}
