/*
 * Base for custom dialogs that supply their own background. Subclasses set the content and may
 * then size and place the window.
 */
package com.obdera.frame.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

/**
 * 对话框基类：无标题栏、透明窗口背景，背景由内容视图自己提供
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
        // Window features must be requested before any content is set, which is why this is done
        // in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 设置对话框宽度（像素）和位置，在 setContentView 之后调用
     */
    protected void setWidthAndGravity(int width, int gravity) {
        Window window = getWindow();
        // The current attributes are edited and written back, so other window settings are kept.
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        params.gravity = gravity;
        window.setAttributes(params);
    }
}
