/*
 * Base for preference wrappers. It opens one private SharedPreferences file, named by the asset
 * config key appname_for_preference, and offers put, get and remove helpers. Each write uses
 * commit, which writes synchronously before returning.
 */
package com.obdera.frame.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.frame.activity.BaseApplication;

/**
 * 偏好设置基类：文件名取配置项 appname_for_preference
 */
public class BasePreference {

    protected SharedPreferences preferences;

    /**
     * Reads both AssetConfig and BaseApplication, so both must be ready before a subclass is
     * built.
     */
    protected BasePreference() {
        String name = AssetConfig.getInstance().getProperties()
                .getProperty("appname_for_preference");
        preferences = BaseApplication.getInstance().getSharedPreferences(name,
                Context.MODE_PRIVATE);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
