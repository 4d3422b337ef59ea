/*
 * Enlarges a view's touchable area by installing a TouchDelegate on its parent.
 */
package com.obdera.frame.util;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * 视图工具类
 */
public class ViewUtil {

    /**
     * 扩大 v 的点击区域（像素），由父视图的 TouchDelegate 转交点击；在布局完成后设置
     */
    public static void expandTouchArea(final View v, final int top, final int bottom,
            final int left, final int right) {
        // Posting runs the block after the pending layout pass, when getHitRect returns real
        // bounds.
        v.post(new Runnable() {
            @Override
            public void run() {
                if (!(v.getParent() instanceof View)) {
                    return;
                }
                // The hit rect is in the parent's coordinates, which the delegate expects. A
                // parent holds one delegate, so a later call for another child of the same parent
                // replaces this one.
                Rect rect = new Rect();
                v.getHitRect(rect);
                rect.top -= top;
                rect.bottom += bottom;
                rect.left -= left;
                rect.right += right;
                ((View) v.getParent()).setTouchDelegate(new TouchDelegate(rect, v));
            }
        });
    }
}
