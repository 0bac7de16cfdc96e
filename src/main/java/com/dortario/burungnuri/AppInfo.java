package com.dortario.burungnuri;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo {

    private AppInfo() {
    }

    /** The package's versionName, or "" when the package cannot be found. */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
