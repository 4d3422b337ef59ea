/*
 * Formats dates with fixed patterns under Locale.US, so the digits stay ASCII whatever the device
 * language.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化
 * <p>
 * 日期时间 "yyyy-MM-dd HH:mm:ss"(接口签名的time参数), 日期 "yyyy-MM-dd"。
 */
public class DateUtil {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * 当前时间, 格式 yyyy-MM-dd HH:mm:ss
     */
    public static String now() {
        return formatDateTime(new Date());
    }

    /**
     * 格式 yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime(Date date) {
        // Creating a new SimpleDateFormat per call means no formatter instance is shared between
        // threads.
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(date);
    }

    /**
     * 格式 yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    /**
     * 毫秒时间戳文本转为 yyyy-MM-dd HH:mm:ss; 不是时间戳时原样返回
     */
    public static String formatTimestamp(String timestamp) {
        try {
            // Input is trimmed first; text such as "abc" or "12:30" fails parseLong and is
            // returned unchanged, while a numeric string is read as milliseconds since the epoch.
            return formatDateTime(new Date(Long.parseLong(timestamp.trim())));
        } catch (NumberFormatException e) {
            return timestamp;
        }
    }
}
