/*
 * Base for layouts built in code, with a dp-to-pixel helper.
 */
package com.obdera.frame.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 在代码中搭建的 LinearLayout 基类，构造时调用 init
 */
public class BaseLinearLayout extends LinearLayout {

    public BaseLinearLayout(Context context) {
        super(context);
        // Runs before a subclass constructor body and its field initializers, so init must not
        // rely on subclass fields.
        init(context);
    }

    /**
     * 子类在这里添加子视图
     */
    protected void init(Context context) {
    }

    /**
     * dp 转像素
     */
    protected int dpToPx(int dp) {
        // Adding 0.5 rounds the result: 3 dp at density 1.5 gives 5, not 4.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
