/*
 * Lazy singleton that logs an alias and a tag set, then passes both to the push SDK's
 * setAliasAndTags in one call.
 */
package com.obdera.frame.jpush.util;

import android.content.Context;

import com.obdera.frame.log.Logger;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送的别名和标签设置
 */
public class JPushUtil {

    private static JPushUtil instance;

    public static synchronized JPushUtil getInstance() {
        if (instance == null) {
            instance = new JPushUtil();
        }
        return instance;
    }

    /**
     * 别名为用户ID，标签为已购图书及其专业
     */
    public void setAliasAndTags(Context context, String alias, Set<String> tags) {
        Logger.info("JPushUtil", "设置别名 " + alias + " 标签 " + tags);
        // This line only appears when Logger.isDebug is on.
        JPushInterface.setAliasAndTags(context, alias, tags);
    }
}
