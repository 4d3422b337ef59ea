/*
 * Ends the app in two steps: it finishes every activity held in the application's activity stack,
 * then kills the current process.
 */
package com.obdera.frame.util;

import android.content.Context;
import android.os.Process;

import com.obdera.frame.activity.BaseApplication;

/**
 * 退出应用
 */
public class AppExitUtil {

    /**
     * 关闭全部 Activity 并结束进程
     */
    public static void exit(Context context) {
        BaseApplication.getInstance().getActivityStack().finishAll();
        Process.killProcess(Process.myPid());
    }
}
