/*
 * Process-wide holder for sync timestamps, kept as strings in a private SharedPreferences file.
 * init sets the shared static prefs, and the lazily created instance reads and writes through it,
 * so init must run before getString or putString.
 */
package com.obdera.chinaacc.ebook.pad.read.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.frame.util.StringUtils;

/**
 * @description 配合同步时用的一个单一实例，用来保存同步的时间
 */

public class SyncPrefs {
    private static Context context;
    private static SyncPrefs instance;
    private static String prefsName = "SYNC_UPDATE_TIME";

    protected SyncPrefs() {
    }

    public static SyncPrefs getInstance() {
        if (instance == null) {
            instance = new SyncPrefs();
        }
        return instance;
    }

    /**
     * Opens the preferences file named by prefsName in private mode (0). Each call replaces the
     * static context and prefs.
     */
    public static void init(Context value) {
        context = value;
        if (StringUtils.isNotEmpty(prefsName)) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }

    public String getString(String key) {
        // A missing key reads as an empty string, not null.
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key, so a later getString returns empty; commit writes
        // synchronously.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    public static SharedPreferences prefs;
}
