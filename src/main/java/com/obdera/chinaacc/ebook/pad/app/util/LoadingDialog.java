/*
 * ProgressDialog whose message is read from a string resource at construction and which ignores
 * touches outside it.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载提示框, 点击外部不关闭
 */
public class LoadingDialog extends ProgressDialog {

    /**
     * @param messageResId 提示文字
     */
    public LoadingDialog(Context context, int messageResId) {
        super(context);
        setMessage(context.getString(messageResId));
        setCanceledOnTouchOutside(false);
    }
}
