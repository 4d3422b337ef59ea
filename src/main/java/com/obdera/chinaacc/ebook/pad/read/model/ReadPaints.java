/*
 * Keeps static, lazily built Paint objects and layout sizes for drawing reader pages. Sizes come
 * from AppSettings and are scaled by density. initScreen sets the density from the display,
 * together with the screen size and the centered content rectangle; getters called before it use
 * the default density of 1.0. Each cached paint is built on first request from the current text
 * size, theme color and night mode, and stays until clearCache or clearPaints drops it.
 * createHighlightPaint builds a new paint on every call.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.util.DisplayUtils;
import com.obdera.chinaacc.ebook.pad.read.adapter.ReadThemes;

public class ReadPaints {
	/**
	 * 标题画笔
	 */
	static Paint titlePaint;

	/**
	 * 小号字体画笔
	 */
	static Paint smallPaint;

	/**
	 * 普通字体画笔
	 */
	static Paint bodyPaint;

	static Paint hintPaint;

	static Paint dimPaint;

	static Paint lightPaint;

	static Paint accentPaint;

	static Paint markPaint;
	/** 定制字体 */
	static Typeface customTypeface;

	/**
	 * Loads the bundled font from assets once and reuses it. Paints apply it only when the read
	 * text style setting is 1.
	 */
	private static Typeface loadTypeface(Context context) {
		if (customTypeface == null) {
			customTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/FZLanTingHeiS-R-GB.TTF");
		}
		return customTypeface;
	}

	/**
	 * 基础字体大小
	 */
	private static int baseTextSize = -1;

	/**
	 * 基础行高
	 */
	private static int lineHeight = -1;

	/**
	 * 文字与边界的空白
	 */
	private static int basePadding = 30;

	/**
	 * 基础外边距
	 */
	private static int baseMargin = 40;

	/**
	 * Defaults until initScreen replaces them with the display's size.
	 */
	public static int screenWidth = 720;

	public static int screenHeight = 1280;

	/**
	 * The horizontal middle half of the screen at full height, set by initScreen.
	 */
	public static Rect contentRect = new Rect();

	public static float density = 1.0f;

	/**
	 * 清除缓存
	 */
	public static void clearCache() {
		// Resets only the size caches and the body, title, hint and small paints. The dim, light,
		// accent and mark paints and the typeface keep what they were built with.
		baseTextSize = -1;
		lineHeight = -1;
		bodyPaint = titlePaint = hintPaint = smallPaint = null;
	}

	/**
	 * 基础字体大小
	 */
	public static int getTextSize() {
		// Caches the unscaled setting and scales it on every call, so size 20 at density 2 returns
		// 40.
		if (baseTextSize == -1) {
			baseTextSize = AppSettings.getInstance().getReadTextSize();
		}
		return (int) (baseTextSize * density);
	}

	/**
	 * 基础行高
	 */
	public static int getLineHeight() {
		if (lineHeight == -1) {
			// Unlike getTextSize, the cached value already includes density. Spacing 150, size 20
			// and density 2 give 1.5 × 20 × 2 = 60, which is kept until clearCache even if density
			// changes.
			lineHeight = (int) (AppSettings.getInstance().getLineSpacing()
					/ 100.0 * AppSettings.getInstance().getReadTextSize() * density);
		}
		return lineHeight;
	}

	/**
	 * 基础边距
	 */
	public static int getBasePadding() {
		return (int) (basePadding * density);
	}

	/**
	 * 基础外边距
	 */
	public static int getBaseMargin() {
		return (int) (baseMargin * density);
	}

	public static Paint getSmallPaint(Context context) {
		if (smallPaint == null) {
			smallPaint = new Paint();
			smallPaint.setDither(true);
			smallPaint.setStrokeWidth(1);
			// Half the body size using integer division, so 41 becomes 20.
			smallPaint.setTextSize(getTextSize() / 2);
			smallPaint.setFakeBoldText(false);
			// Night mode uses a fixed color string. Otherwise getReadTheme must be a valid index
			// into themeTextColors and the string must parse, or Color.parseColor throws.
			String textColor = AppSettings.getInstance().isNightModel() ? "#969696" 
					: ReadThemes.themeTextColors[AppSettings.getInstance()
							.getReadTheme()];
			smallPaint.setColor(Color.parseColor(textColor));
			smallPaint.setAlpha(255);
			smallPaint.setAntiAlias(true);
		}
		return smallPaint;
	}

	public static Paint getTitlePaint(Context context) {
		if (titlePaint == null) {
			titlePaint = new Paint();
			if (AppSettings.getInstance().getReadTextStyle() == 1) {
				titlePaint.setTypeface(loadTypeface(context));
			}
			titlePaint.setDither(true);
			titlePaint.setStrokeWidth(1);
			// Two pixels larger than body text, made bold with fake bold.
			titlePaint.setTextSize(getTextSize() + 2);
			titlePaint.setFakeBoldText(true);
			String textColor = AppSettings.getInstance().isNightModel() ? "#969696" 
					: ReadThemes.themeTextColors[AppSettings.getInstance()
							.getReadTheme()];
			titlePaint.setColor(Color.parseColor(textColor));
			titlePaint.setAlpha(255);
			titlePaint.setAntiAlias(true);
		}
		return titlePaint;
	}

	public static Paint getBodyPaint(Context context) {
		if (bodyPaint == null) {
			bodyPaint = new Paint();
			if (AppSettings.getInstance().getReadTextStyle() == 1) {
				bodyPaint.setTypeface(loadTypeface(context));
			}
			bodyPaint.setDither(true);
			bodyPaint.setStrokeWidth(1);
			bodyPaint.setTextSize(getTextSize());
			String textColor = AppSettings.getInstance().isNightModel() ? "#969696" 
					: ReadThemes.themeTextColors[AppSettings.getInstance()
							.getReadTheme()];
			bodyPaint.setColor(Color.parseColor(textColor));
			bodyPaint.setAlpha(255);
			bodyPaint.setAntiAlias(true);
		}
		return bodyPaint;
	}

	public static Paint getHintPaint(Context context) {
		if (hintPaint == null) {
			hintPaint = new Paint();
			if (AppSettings.getInstance().getReadTextStyle() == 1) {
				hintPaint.setTypeface(loadTypeface(context));
			}
			hintPaint.setDither(true);
			hintPaint.setStrokeWidth(1);
			hintPaint.setTextSize(getHintTextSize());
			// Ignores theme and night mode, using a fixed color and the density-scaled hint size.
			hintPaint.setColor(Color.parseColor("#666666"));
			hintPaint.setAlpha(255);
			hintPaint.setAntiAlias(true);
		}
		return hintPaint;
	}

	public static void clearPaints() {
		// Unlike clearCache, this keeps the cached sizes. Rebuilt paints pick up a new theme or
		// night-mode color but not a new text size setting.
		bodyPaint = titlePaint = hintPaint = smallPaint = null;
	}

	public static Paint getDimPaint() {
		if (dimPaint == null) {
			dimPaint = new Paint();
			dimPaint.setDither(true);
			dimPaint.setStrokeWidth(1);
			dimPaint.setTextSize(getTextSize());
			// The color int carries no alpha byte, so setAlpha afterwards supplies the opacity.
			// Without it the paint would draw fully transparent.
			dimPaint.setColor(0xa4c46e);
			dimPaint.setAlpha(128);
			dimPaint.setAntiAlias(true);
		}
		return dimPaint;
	}

	public static Paint getLightPaint() {
		if (lightPaint == null) {
			lightPaint = new Paint();
			lightPaint.setDither(true);
			lightPaint.setStrokeWidth(1);
			lightPaint.setTextSize(getTextSize());
			lightPaint.setColor(0x0f7af3);
			lightPaint.setAlpha(128);
			lightPaint.setAntiAlias(true);
		}
		return lightPaint;
	}

	public static Paint getAccentPaint() {
		if (accentPaint == null) {
			accentPaint = new Paint();
			accentPaint.setAntiAlias(true);
			accentPaint.setDither(true);
			// 线宽按屏幕密度缩放
			accentPaint.setStrokeWidth(1.5f * density);
			accentPaint.setTextSize(getTextSize());
			accentPaint.setColor(0x69cbd1);
			accentPaint.setAlpha(255);
		}
		return accentPaint;
	}

	public static Paint createHighlightPaint(Context context) {
		Paint result = new Paint();
		result = new Paint();
		if (AppSettings.getInstance().getReadTextStyle() == 1) {
			result.setTypeface(loadTypeface(context));
		}
		result.setDither(true);
		result.setStrokeWidth(1);
		// Four fifths of the body size, truncated, so 40 becomes 32. It is not cached, so each
		// call reflects the current settings.
		result.setTextSize((int) (getTextSize() * .8));
		String textColor = AppSettings.getInstance().isNightModel() ? "#969696"
				: "#FF8C00";
		result.setColor(Color.parseColor(textColor));
		result.setAlpha(255);
		result.setAntiAlias(true);
		return result;
	}

	public static Paint getMarkPaint() {
		if (markPaint == null) {
			markPaint = new Paint();
			markPaint.setAntiAlias(true);
			markPaint.setDither(true);
			// 线宽按屏幕密度缩放
			markPaint.setStrokeWidth(1.5f * density);
			markPaint.setTextSize(getTextSize());
			markPaint.setColor(0xd14f4f);
			markPaint.setAlpha(255);
		}
		return markPaint;
	}

	/**
	 * 提示文字大小
	 */
	public static int getHintTextSize() {
		// 15 scaled by density and truncated, so density 1.5 gives 22.
		return (int) (15 * density);
	}

	/**
	 * 提示文字大小的一半
	 */
	public static int getHintHalfSize() {
		return getHintTextSize() / 2;
	}

	public static void initScreen(Context context) {

		int[] value = DisplayUtils.getScreenSize(context);
		screenWidth = value[0];
		screenHeight = value[1];
		// Width 1280 gives left 320 and right 960. The right edge is three times the rounded-down
		// quarter, so width 1282 also gives 320 and 960.
		contentRect.left = screenWidth/4;
		contentRect.top = 0;
		contentRect.bottom = screenHeight;
		contentRect.right = (screenWidth / 4) * 3;
		
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics(); 
	    // Cached paints and lineHeight keep the density that was in effect when they were built.
	    density = metrics.density;      // 屏幕密度
	}
}
