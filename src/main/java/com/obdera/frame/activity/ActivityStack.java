/*
 * Keeps a synchronized list of the open activities so the whole app can be closed at once.
 * Activities register and unregister themselves, and finishAll finishes each one not already
 * finishing, then empties the list.
 */
package com.obdera.frame.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录当前打开的 Activity，退出应用时全部关闭
 */
public class ActivityStack {

    private final List<Activity> activities = new ArrayList<Activity>();

    public synchronized void add(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭全部 Activity
     */
    public synchronized void finishAll() {
        // Loops over a copy, so a removeActivity reached during the loop cannot disturb the
        // iteration.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
