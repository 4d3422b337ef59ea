/*
 * Tests strings for emptiness and appends query parameters to a URL.
 */
package com.obdera.frame.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * null 或长度为 0 时为 true（"null" 字样不算空）
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * 把参数拼到地址后面，值按 UTF-8 编码，null 值记为空串
     */
    public static String buildUrl(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.contains("?") ? '&' : '?');
        boolean first = true;
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!first) {
                    sb.append('&');
                }
                first = false;
                String value = entry.getValue() == null ? "" : entry.getValue();
                // Keys are appended unencoded, and entries follow the map's iteration order.
                sb.append(entry.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 总是支持
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
