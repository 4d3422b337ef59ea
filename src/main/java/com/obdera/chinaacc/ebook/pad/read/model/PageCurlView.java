/*
 * Draws a page curl on a canvas passed in by the caller, from four half-page bitmaps: the turning
 * page and the page beneath it. curlPoint.x holds the fold line; it follows the finger through
 * onDrag, and after release the scroller moves it to 0 or the screen width. draw paints the page
 * beneath, the turning page left of the fold, its mirrored back side and a shadow. It draws
 * nothing until setBitmaps has supplied all four bitmaps.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * 卷页翻页动画(不是布局中的View, 由ReadView在自己的画布上绘制)
 * <p>
 * curlPoint.x 是折线的位置: 屏幕宽度处页面平铺, 0 处已完全翻过。翻动的一页在折线左边照常显示,
 * 折线右边的部分翻到背面, 以折线为轴映到左边; 折线右边露出下面的一页。
 * 翻到下一页(pageOffset < 0)时当前页从宽度处卷到0, 翻回上一页(pageOffset > 0)时上一页从0展开到宽度。
 * 松手后scroller把折线移到终点, ReadView.computeScroll 据终点在屏幕左半还是右半决定是否翻页。
 */
public class PageCurlView {

	/** 松手后折线移动的动画 */
	public Scroller scroller;
	/** 折线位置, 动画时由ReadView.computeScroll写入 */
	public PointF curlPoint = new PointF();

	/**
	 * Left and right halves of the turning page; each is drawn at half the screen width.
	 */
	private Bitmap movingLeft;
	private Bitmap movingRight;
	private Bitmap underLeft;
	private Bitmap underRight;
	private Paint paint = new Paint();
	private Paint backPaint = new Paint();
	private Paint shadowPaint = new Paint();

	public PageCurlView(Context context) {
		scroller = new Scroller(context);
		// 页面背面: 半透明的纸色盖在镜像的内容上
		backPaint.setColor(0xCCF5F0E6);
	}

	/**
	 * 翻动的一页(左右两半)和下面露出的一页(左右两半)
	 */
	public void setBitmaps(Bitmap movingLeft, Bitmap movingRight, Bitmap underLeft, Bitmap underRight) {
		this.movingLeft = movingLeft;
		this.movingRight = movingRight;
		this.underLeft = underLeft;
		this.underRight = underRight;
	}

	/**
	 * 开始拖动时按拖动距离放好折线
	 */
	public void setTouchPoint(float x, float y, int pageOffset) {
		// The y value argument is stored as given; only x depends on the drag distance.
		curlPoint.x = foldX(pageOffset);
		curlPoint.y = y;
	}

	/**
	 * 拖动时折线跟随手指; 松手时向拖动方向完成翻页。返回是否开始了松手后的动画
	 */
	public boolean onDrag(View host, MotionEvent event, int pageOffset) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// A release with no drag distance starts no animation.
			if (pageOffset == 0) {
				return false;
			}
			int width = ReadPaints.screenWidth;
			int startX = (int) curlPoint.x;
			int endX = pageOffset < 0 ? 0 : width;
			// The duration grows with the distance left: with width 1000, a fold at 700 going to 0
			// takes 150 + 450*700/1000 = 465 ms, between 150 and 600 ms. Math.max avoids dividing
			// by zero before the width is known.
			int duration = 150 + 450 * Math.abs(endX - startX) / Math.max(width, 1);
			// Only x moves; y stays where the finger was lifted.
			scroller.startScroll(startX, (int) curlPoint.y, endX - startX, 0, duration);
			host.invalidate();
			return true;
		}
		// Moves other than release, including the down event, move the fold.
		curlPoint.x = foldX(pageOffset);
		curlPoint.y = event.getY();
		host.invalidate();
		return false;
	}

	/**
	 * 停止动画, 终点(getFinalX)不变
	 */
	public void reset() {
		scroller.forceFinished(true);
	}

	public void draw(Canvas canvas) {
		// Until all four bitmaps are set, draw leaves the canvas untouched.
		if (movingLeft == null || movingRight == null || underLeft == null || underRight == null) {
			return;
		}
		int width = ReadPaints.screenWidth;
		int height = ReadPaints.screenHeight;
		// The fold is clamped to the screen, since the scroller or a long drag can place it
		// outside.
		float fold = Math.max(0, Math.min(width, curlPoint.x));
		// 下面的一页
		drawSpread(canvas, underLeft, underRight);
		// 翻动的一页折线左边的部分
		canvas.save();
		// Everything left of the fold shows the front of the turning page.
		canvas.clipRect(0, 0, fold, height);
		drawSpread(canvas, movingLeft, movingRight);
		canvas.restore();
		// 翻到背面的部分: 折线右边的内容以折线为轴镜像到左边
		float backLeft = Math.max(0, 2 * fold - width);
		if (fold > backLeft) {
			canvas.save();
			canvas.clipRect(backLeft, 0, fold, height);
			// Mirrors about the vertical line x = fold, so content right of the fold lands to its
			// left.
			canvas.scale(-1, 1, fold, 0);
			drawSpread(canvas, movingLeft, movingRight);
			canvas.restore();
			canvas.drawRect(backLeft, 0, fold, height, backPaint);
		}
		// 折线右边下面一页上的阴影
		float shadowWidth = 30 * ReadPaints.density;
		if (fold < width) {
			shadowPaint.setShader(new LinearGradient(fold, 0, fold + shadowWidth, 0, 0x66000000, 0x00000000,
					Shader.TileMode.CLAMP));
			canvas.drawRect(fold, 0, fold + shadowWidth, height, shadowPaint);
		}
	}

	private void drawSpread(Canvas canvas, Bitmap left, Bitmap right) {
		// Recycled bitmaps are skipped, so an animation running after the pages are freed draws
		// nothing instead of failing.
		if (!left.isRecycled() && !right.isRecycled()) {
			canvas.drawBitmap(left, 0, 0, paint);
			canvas.drawBitmap(right, ReadPaints.screenWidth / 2, 0, paint);
		}
	}

	/**
	 * 拖动距离对应的折线位置: 翻到下一页时从宽度处左移, 翻回上一页时从0右移
	 */
	private float foldX(int pageOffset) {
		// With width 1000, pageOffset -300 gives a fold at 700 and pageOffset 200 gives 200.
		return pageOffset < 0 ? ReadPaints.screenWidth + pageOffset : pageOffset;
	}
}
