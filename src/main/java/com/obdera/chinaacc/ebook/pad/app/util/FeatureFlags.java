/*
 * Returns a constant, so the ask entry points are always on.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

/**
 * 功能开关
 */
public class FeatureFlags {

    /**
     * 是否开放答疑提问(试题详情、阅读页的提问入口)
     */
    public static boolean isAskEnabled() {
        return true;
    }
}
