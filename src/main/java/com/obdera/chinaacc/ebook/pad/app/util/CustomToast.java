/*
 * Builds a Toast whose view is a horizontal layout created in code, an icon view followed by a
 * text view, so no layout resource is needed. The factory methods create the view, set the text
 * and return the wrapper; callers may then set an icon and call show. Without setIconResource the
 * icon view has no image and only the text appears.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 带图标的提示，图标在左，文字在右
 */
public class CustomToast {

    private Toast toast;
    private ImageView iconView;
    private TextView textView;

    private CustomToast(Context context, int duration) {
        // All spacing is derived from 12 dp: at density 2.0 this gives 24 px padding, a 12 px
        // corner radius and 12 px between icon and text.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(padding / 2);
        layout.setBackground(background);
        iconView = new ImageView(context);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(padding / 2, 0, 0, 0);
        layout.addView(iconView);
        layout.addView(textView);
        // The Toast itself is bound to the application context, while its views use the passed
        // context.
        toast = new Toast(context.getApplicationContext());
        toast.setView(layout);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public static CustomToast makeText(Context context, int textId, int duration) {
        CustomToast customToast = new CustomToast(context, duration);
        customToast.setText(textId);
        return customToast;
    }

    public static CustomToast makeText(Context context, String text, int duration) {
        CustomToast customToast = new CustomToast(context, duration);
        customToast.setText(text);
        return customToast;
    }

    /**
     * @param offset 距屏幕顶部的偏移（像素）
     */
    public static CustomToast makeText(Context context, int textId, int duration, int offset) {
        CustomToast customToast = makeText(context, textId, duration);
        // Replaces the centred gravity set in the constructor, placing the toast horizontally
        // centred and offset pixels below the top.
        customToast.toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offset);
        return customToast;
    }

    public void show() {
        toast.show();
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
