/*
 * Builds a progress dialog with a message. The caller decides when to show and dismiss it.
 */
package com.obdera.frame.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 对话框工具类
 */
public class DialogUtil {

    /**
     * 创建带文字的进度对话框（未显示）
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        return dialog;
    }
}
