/*
 * setProgress stores a value and posts an invalidate, and onDraw turns that value into the left
 * edge of a translucent black rectangle.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 书架下载进度: 盖在封面上，未下载的部分(右侧)画半透明遮罩，进度0~100
 */
public class ProgressGroup extends RelativeLayout {

	private int progress;
	private final Paint maskPaint = new Paint();

	public ProgressGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layouts skip onDraw unless this flag is cleared, and without it nothing would be drawn.
		setWillNotDraw(false);
		maskPaint.setColor(Color.argb(153, 0, 0, 0));
	}

	/**
	 * 设置下载进度，可在任意线程调用
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Multiplying before dividing keeps precision. A width of 200 at progress 45 gives 90,
		// which masks 90 to 200, and progress 100 masks nothing.
		int done = getWidth() * progress / 100;
		canvas.drawRect(done, 0, getWidth(), getHeight(), maskPaint);
	}
}
