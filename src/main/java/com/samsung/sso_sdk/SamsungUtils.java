/*
 * Reads the installed sign-in package's version code and compares it to a threshold to decide
 * whether its activity-based token request can be used.
 */
package com.samsung.sso_sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SamsungUtils {
    static final String TAG = "SamsungUtils";

    /**
     * Threshold version code 150200; versions at or above it count as supporting the activity
     * interface.
     */
    private static final int SA_SUPPORT_ACTIVITY_INTERFACE_VERSION = 1502 * 100;

    public static int getVersionOfSamsungAccount(Context context) {
        int version = 0;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.osp.app.signin", PackageManager.GET_META_DATA);
            version = info.versionCode;

        } catch (Exception e) {
            // A missing package or lookup error leaves version 0, so supportsActivityInterface
            // returns false.
            e.printStackTrace();
        }
        return version;
    }

    public static boolean supportsActivityInterface(Context context) {
        return SamsungUtils.getVersionOfSamsungAccount(context) >= SA_SUPPORT_ACTIVITY_INTERFACE_VERSION;
    }
}
