/*
 * Reads identity values of the running app from the package manager, each with a fallback so
 * callers never see the lookup exception: an empty version name, or the package name as the app
 * key.
 */
package com.obdera.frame.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息：版本名、包名、应用标识
 */
public class AppInfoUtil {

    /**
     * 清单中的 versionName，取不到时为空串
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 清单 meta-data 中的 APP_KEY，没有时用包名
     */
    public static String getAppKey(Context context) {
        try {
            // GET_META_DATA is needed, otherwise info.metaData is not filled in.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("APP_KEY") != null) {
                // metaData.get returns an Object, so String.valueOf also turns a numeric manifest
                // value, such as 12345, into "12345".
                return String.valueOf(info.metaData.get("APP_KEY"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 用包名
        }
        return context.getPackageName();
    }
}
