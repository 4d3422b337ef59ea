/*
 * One static time stamp is shared by every caller, across all buttons.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

/**
 * 防止连续点击
 */
public class ClickThrottle {

    private static long lastClickTime;

    /**
     * 距上次调用是否不足 interval 毫秒; 每次调用都记下本次时间
     */
    public static boolean isRapidClick(long interval) {
        long now = System.currentTimeMillis();
        // A rapid call still updates the stamp: with an interval of 500, taps 300 ms apart all
        // stay rapid.
        boolean rapid = now - lastClickTime < interval;
        lastClickTime = now;
        return rapid;
    }
}
