/*
 * ContentObserver that turns each change notification into an empty message on the given handler,
 * so the refresh runs on that handler's thread.
 */
package com.obdera.frame.jpush.ui;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * 监听推送历史记录的变化，有变化时通知界面刷新
 */
public class PushHistoryObserver extends ContentObserver {

    private Handler handler;

    /**
     * The same handler runs onChange and receives the message.
     */
    public PushHistoryObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        // 12357001：推送历史记录有变化
        handler.sendEmptyMessage(12357001);
    }
}
