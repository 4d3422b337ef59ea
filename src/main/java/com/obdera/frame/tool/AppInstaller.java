/*
 * Opens a recommended app. It asks the package manager for the app's launch intent and, when there
 * is none, builds a view intent for the download link instead. setApp must be called before
 * install.
 */
package com.obdera.frame.tool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdera.frame.entity.AppInfo;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

/**
 * 推荐应用安装：已安装则直接打开，未安装则用浏览器打开下载地址
 */
public class AppInstaller {

    private Context context;
    private AppInfo app;

    public AppInstaller(Context context) {
        this.context = context;
    }

    public void setApp(AppInfo app) {
        this.app = app;
    }

    public void install() {
        // Null means the package is not installed or has no launchable activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            if (StringUtils.isEmpty(app.getDownloadLink())) {
                Logger.error("AppInstaller", "没有下载地址 " + app.getPackageName());
                return;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getDownloadLink()));
        }
        // NEW_TASK lets the start work from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // For example, when no app can handle the download link.
            Logger.error("AppInstaller", e.toString());
        }
    }
}
