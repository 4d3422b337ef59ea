/*
 * Reads display density and measures the straight-line distance between the first two touch
 * pointers of a motion event.
 */
package com.obdera.chinaacc.ebook.pad.read.cache;

import android.content.Context;
import android.view.MotionEvent;

public class ScreenUtils {

	public static float getDensity(Context context) {
		if (context == null) return 1.0f;
		return context.getResources().getDisplayMetrics().density;
	}

	// 计算两个手指间的距离
	public static float getPointerDistance(MotionEvent event) {
		float x, y;
		try {
			// With one finger down, pointer index 1 is out of range; that throws, and the method
			// returns -1.
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return -1;
	}
}
