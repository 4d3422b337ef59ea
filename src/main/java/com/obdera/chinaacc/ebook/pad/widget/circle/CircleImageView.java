/*
 * Image view that draws its drawable clipped to a circle by painting a circle with a BitmapShader,
 * plus an optional stroked ring. onDraw rebuilds the shader only when the drawable object or the
 * padded content size changes. updateShader scales the bitmap to cover the content area and
 * centres it.
 */
package com.obdera.chinaacc.ebook.pad.widget.circle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obdera.chinaacc.ebook.pad.R;

/**
 * 圆形图片，可带边框（border_width、border_color）。图片按中心裁剪填满圆。
 */
public class CircleImageView extends ImageView {

	private int borderWidth;
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	/** 生成着色器时的图片和尺寸，变化后重建 */
	private Drawable shaderDrawable;
	private int shaderWidth;
	private int shaderHeight;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		// Stroke width equals borderWidth; with the default 0 the ring is skipped in onDraw.
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn with no drawable or before the view has a positive content size.
		if (drawable == null || width <= 0 || height <= 0) {
			return;
		}
		if (drawable != shaderDrawable || width != shaderWidth || height != shaderHeight) {
			updateShader(drawable, width, height);
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float radius = Math.min(width, height) / 2f;
		// The image circle is inset by the full border, and the ring is stroked on radius −
		// borderWidth/2 so its outer edge meets the content edge. For a 100 px box and a 4 px
		// border, the image has radius 46 and the ring covers 46 to 50.
		canvas.drawCircle(cx, cy, radius - borderWidth, bitmapPaint);
		if (borderWidth > 0) {
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}

	private void updateShader(Drawable drawable, int width, int height) {
		shaderDrawable = drawable;
		shaderWidth = width;
		shaderHeight = height;
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Non-bitmap drawables are rasterised at their intrinsic size, or at the content size
			// when they report none, e.g. a ColorDrawable.
			int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
			int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
		}
		// 按中心裁剪缩放到视图区域
		float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		// Padding is added because the shader is sampled in view coordinates, the same ones the
		// circle is drawn in.
		shaderMatrix.postTranslate(getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f,
				getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f);
		// CLAMP repeats edge pixels if rounding leaves a sliver outside the bitmap.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		bitmapPaint.setShader(shader);
	}
}
