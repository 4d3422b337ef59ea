/*
 * Announces login or logout as one of two broadcast actions.
 */
package com.obdera.chinaacc.ebook.pad.jpush.notice;

import android.content.Context;
import android.content.Intent;

/**
 * 通知推送模块当前的登录状态
 */
public class PushStateHelper {

    /**
     * 登录时发送Login广播，退出时发送Logout广播（与设置页推送开关的广播相同）
     */
    public static void sendLoginState(Context context, boolean loggedIn) {
        Intent intent = new Intent();
        intent.setAction(loggedIn ? "com.obdera.chinaacc.ebook.pad.Login"
                : "com.obdera.chinaacc.ebook.pad.Logout");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
