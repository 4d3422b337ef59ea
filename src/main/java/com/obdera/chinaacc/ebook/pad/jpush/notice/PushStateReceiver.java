/*
 * Resumes JPush on the Login action; any other action it receives, Logout included, stops push.
 */
package com.obdera.chinaacc.ebook.pad.jpush.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送模块接收登录(Login)、退出(Logout)广播，恢复或停止推送
 */
public class PushStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.obdera.chinaacc.ebook.pad.Login".equals(intent.getAction())) {
            JPushInterface.resumePush(context);
        } else {
            JPushInterface.stopPush(context);
        }
    }
}
