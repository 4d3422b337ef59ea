/*
 * Static logger over android.util.Log. debug, info and log write only when isDebug is true, while
 * error always writes. Each line written also goes into an in-memory list of the latest 200
 * entries, kept under its own lock, which showLog copies into a scrollable dialog.
 */
package com.obdera.frame.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * 日志：调试模式（isDebug）下输出 debug/info/log，error 总是输出；
 * 输出过的最近若干行留在内存里，可用 showLog 在应用内查看
 */
public class Logger {

    /** 调试模式开关，由设置页切换并保存 */
    public static boolean isDebug;

    /**
     * Adding the 201st entry removes the oldest one, so the list never holds more than this.
     */
    private static final int MAX_LINES = 200;

    private static final LinkedList<String> recentLines = new LinkedList<String>();

    public static void debug(String tag, String msg) {
        if (isDebug) {
            // String.valueOf passes the text "null" for a null message.
            Log.d(tag, String.valueOf(msg));
            remember("D", tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, String.valueOf(msg));
            remember("I", tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        if (isDebug) {
            Log.v(tag, String.valueOf(msg));
            remember("V", tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        remember("E", tag, msg);
    }

    private static void remember(String level, String tag, String msg) {
        synchronized (recentLines) {
            // An entry looks like "D/Tag: text".
            recentLines.add(level + "/" + tag + ": " + msg);
            if (recentLines.size() > MAX_LINES) {
                recentLines.removeFirst();
            }
        }
    }

    /**
     * 在对话框中显示最近的日志
     */
    public static void showLog(Activity activity) {
        StringBuilder sb = new StringBuilder();
        // Copies under the lock, so logging from other threads can go on while the dialog is
        // built.
        synchronized (recentLines) {
            for (String line : recentLines) {
                sb.append(line).append('\n');
            }
        }
        TextView textView = new TextView(activity);
        textView.setText(sb.length() == 0 ? "暂无日志" : sb);
        textView.setTextIsSelectable(true);
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(textView);
        // Builds views and shows a dialog, so call it on the UI thread with a live activity.
        new AlertDialog.Builder(activity)
                .setTitle("日志")
                .setView(scrollView)
                .setPositiveButton("关闭", null)
                .show();
    }
}
