package com.obdera.chinaacc.ebook.pad.app.util;

import android.content.Context;

import com.obdera.frame.log.Logger;

/**
 * 统计事件: 本应用不接统计服务, 事件只写入日志
 */
public class EventUtil {

    private static final String TAG = "EventUtil";

    /**
     * 记录一次事件
     *
     * @param context 上下文
     * @param eventId 事件id
     */
    public static void logEvent(Context context, String eventId) {
        Logger.debug(TAG, "event " + eventId);
    }
}
