/*
 * Thin instance wrapper that forwards a complete URL to AppUtils.httpGet with an empty map as the
 * second argument.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

import java.util.HashMap;

/**
 * 同步GET请求, 须在工作线程中调用
 */
public class HttpUtil {

    public static HttpUtil newInstance() {
        return new HttpUtil();
    }

    /**
     * 请求完整地址(参数已在地址中)
     *
     * @return 响应内容; 失败或响应码不是200时为null
     */
    public String httpGet(String url) {
        return AppUtils.httpGet(url, new HashMap<String, String>());
    }
}
