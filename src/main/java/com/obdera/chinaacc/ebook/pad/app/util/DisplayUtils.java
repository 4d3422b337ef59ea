/*
 * Stateless static helpers; pixel values come from the DisplayMetrics of the given context's
 * resources.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸、单位换算及简单的文本判断
 */
public class DisplayUtils {

    /**
     * 屏幕宽高(像素)
     *
     * @return {宽, 高}
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * 文字的额外行间距(像素), 为字号的一半
     *
     * @param textSize 字号(像素)
     */
    public static float getLineSpacing(int textSize) {
        return textSize / 2f;
    }

    /**
     * 非空且不是 "null"
     */
    public static boolean isValid(String value) {
        // Both checks trim first, so " Null " and "   " are invalid while "0" is valid.
        return value != null && value.trim().length() > 0 && !"null".equalsIgnoreCase(value.trim());
    }

    /**
     * dip 转为像素
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values: 3 dip at density 1.5 is 4.5,
        // which becomes 5 instead of 4.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 文本转为数字, 不能转换时为0
     */
    public static double toNumber(String value) {
        try {
            // The broad catch also turns a null argument, whose trim throws NullPointerException,
            // into 0.
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
