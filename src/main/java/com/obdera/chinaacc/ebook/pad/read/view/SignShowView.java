/*
 * A custom view that draws a SectionParser as hint text, character by character, wrapping at any
 * character that would cross the right margin. Type 4 draws rawContent alone. Other types draw
 * firstSection, secondSection and thirdSection in sequence from one shared pen position. In
 * secondSection, type 3 puts a light rectangle behind each character, and type 2 tiles a wavy
 * underline from ReadActivity.waveLineBitmap. setSign stores the parser and triggers a redraw.
 */
package com.obdera.chinaacc.ebook.pad.read.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;
import com.obdera.chinaacc.ebook.pad.read.model.SectionParser;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

@SuppressLint("NewApi")
public class SignShowView extends View {
	/**
	 * When this is null, onDraw draws nothing.
	 */
	SectionParser sign;
	Context context;

	/**
	 * The margins are raw pixels and are not scaled by density.
	 */
	int topMargin = 5;
	int leftMargin = 5;

	public SignShowView(Context context) {
		super(context);
		this.context = context;

		// Forces software rendering for this view on API 11 and later. Earlier releases have no
		// layer types.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public SignShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public SignShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public void setSign(SectionParser sign) {
		this.sign = sign;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawSign(canvas);

		super.onDraw(canvas);
	}

	private void drawSign(Canvas canvas) {
		if (sign == null) {
			return;
		}

		Paint paint = ReadPaints.getHintPaint(context);

		float x = leftMargin;
		// y is the text baseline, so the first line sits at topMargin plus the text size.
		float y = topMargin + ReadPaints.getHintTextSize();
		// Type 4 draws the raw content only; the others draw three sections
		if (sign.type == 4) {
			// Each character is measured and drawn on its own so a line can wrap at any character.
			float widths[] = new float[sign.rawContent.length()];
			paint.getTextWidths(sign.rawContent, widths);
			for (int i = 0; i < widths.length; i++) {
				// A character fits when its right edge stays left of width - leftMargin. Otherwise
				// x resets and y moves down by textSize + halfSize. With sizes 20 and 10 and
				// topMargin 5, the baselines are 25, 55 and 85. In an 80 px tall view the third
				// line fails 85 + 5 > 80, so only two lines are drawn.
				if (widths[i] + x < this.getWidth() - leftMargin) {
					canvas.drawText(sign.rawContent, i, i + 1, x, y, paint);
					x += widths[i];
				} else {
					x = leftMargin;
					y = y + ReadPaints.getHintTextSize()
							+ ReadPaints.getHintHalfSize();
					if (y + topMargin > this.getHeight()) {
						return;
					} else {
						canvas.drawText(sign.rawContent, i, i + 1, x, y, paint);
						x += widths[i];
					}
				}
			}
		}
		else {
			float[] firstWidths = new float[sign.firstSection.length()];
			paint.getTextWidths(sign.firstSection, firstWidths);
			for (int i = 0; i < firstWidths.length; i++) {
				if (firstWidths[i] + x < this.getWidth() - leftMargin) {

					canvas.drawText(sign.firstSection, i, i + 1, x, y, paint);
					x += firstWidths[i];
				} else {
					x = leftMargin;
					y = y + ReadPaints.getHintTextSize()
							+ ReadPaints.getHintHalfSize();
					if (y + topMargin > this.getHeight()) {
						// Unlike the other sections, overflow here ends only this loop. The second
						// and third sections then continue from the reset x and the advanced y.
						break;
					} else {
						canvas.drawText(sign.firstSection, i, i + 1, x, y,
								paint);
						x += firstWidths[i];
					}
				}
			}

			float[] secondWidths = new float[sign.secondSection.length()];
			paint.getTextWidths(sign.secondSection, secondWidths);

			// This is read for every type other than 4, so ReadActivity.waveLineBitmap must be
			// non-null even when no wave is drawn. src.left is kept across characters so the wave
			// pattern continues without restarting at each character.
			Rect src = new Rect(0, 0, ReadActivity.waveLineBitmap.getWidth(),
					ReadActivity.waveLineBitmap.getHeight());
			// This is the gap between the baseline and the underline. With text size 40 and
			// density 2 it is 40 / 20 + 8 = 10 px.
			int lineMargin = (int) (ReadPaints.getHintTextSize() / 20 + 4
					* ReadPaints.density);
			for (int i = 0; i < secondWidths.length; i++) {
				if (secondWidths[i] + x < this.getWidth() - leftMargin) {

					canvas.drawText(sign.secondSection, i, i + 1, x, y, paint);
					if (sign.type == 3) {
						// Covers the character's width from 3 dp below the top of the text line
						// down to 3 dp below the baseline.
						canvas.drawRect((int) x,
								(int) (y - ReadPaints.getHintTextSize() + 3
										* ReadPaints.density),
								(int) (x + secondWidths[i]), (int) y + 3 * ReadPaints.density,
								ReadPaints.getLightPaint());
					} else if (sign.type == 2) {
						src.right = ReadActivity.waveLineBitmap.getWidth();

						// 划线起点终点
						Rect rect = new Rect();
						rect.left = (int) (x);
						rect.right = (int) (x + secondWidths[i]);
						rect.top = (int) (lineMargin + y);
						rect.bottom = (int) (lineMargin + y + src.bottom);

						// Tiles the bitmap across this character. With a 30 px bitmap and 12 px
						// characters, the first character draws source 0..12 and the second draws
						// 12..24. The third gets only 6 px of source, then wraps to source 0..6
						// and leaves src.left at 6.
						while (rect.left < rect.right) {
							// 没有源图宽，全部绘制然后退出
							if (src.right - src.left > rect.right - rect.left) {
								src.right = (int) (src.left + rect.right - rect.left);
								canvas.drawBitmap(
										ReadActivity.waveLineBitmap, src, rect,
										null);
								src.left = (int) (src.left + rect.right - rect.left);
								break;
							}
							// 如果源图宽度放不下区域,则绘制源图，然后截断源图。
							// 循环绘制。
							else {
								rect.right = rect.left + src.right - src.left;
								canvas.drawBitmap(
										ReadActivity.waveLineBitmap, src, rect,
										null);
								rect.right = (int) (x + secondWidths[i]);
								rect.left = rect.left + src.right - src.left;
								src.left = 0;
							}
						}
					}

					x += secondWidths[i];
				} else {
					x = leftMargin;
					y = y + ReadPaints.getHintTextSize()
							+ ReadPaints.getHintHalfSize();
					if (y + topMargin > this.getHeight()) {
						return;
					} else {
						canvas.drawText(sign.secondSection, i, i + 1, x, y,
								paint);
						if (sign.type == 3) {
							canvas.drawRect(
									(int) (x),
									(int) (y
											- ReadPaints
													.getHintTextSize() + 3
											* ReadPaints.density),
									(int) (x + secondWidths[i]),
									(int) y + 3 * ReadPaints.density,
									ReadPaints.getLightPaint());
						} else if (sign.type == 2) {

							// 先从画图比较矩形 两个长的中间长 源图为较短的一方

							src.right = ReadActivity.waveLineBitmap.getWidth();

							// 划线起点终点
							Rect rect = new Rect();
							rect.left = (int) (x);
							rect.top = (int) (lineMargin + y);
							rect.right = (int) (x + secondWidths[i]);
							rect.bottom = (int) (lineMargin + y + src.bottom);

							// This is the same tiling as on the unwrapped path. A source slice
							// exactly as wide as the remaining space goes through the else branch,
							// which ends the loop.
							while (rect.left < rect.right) {
								// 没有源图宽，全部绘制然后退出
								if (src.right - src.left > rect.right
										- rect.left) {
									src.right = (int) (src.left + rect.right - rect.left);
									canvas.drawBitmap(
											ReadActivity.waveLineBitmap, src,
											rect, null);
									src.left = (int) (src.left + rect.right - rect.left);
									break;
								}
								// 如果源图宽度放不下区域,则绘制源图，然后截断源图。
								// 循环绘制。
								else {

									rect.right = rect.left + src.right
											- src.left;
									canvas.drawBitmap(
											ReadActivity.waveLineBitmap, src,
											rect, null);
									rect.right = (int) (x + secondWidths[i]);
									rect.left = rect.left + src.right
											- src.left;
									src.left = 0;
								}
							}
						}
						x += secondWidths[i];
					}
				}
			}

			// The third section is plain text that continues from wherever the second section left
			// the pen.
			float[] thirdWidths = new float[sign.thirdSection.length()];
			paint.getTextWidths(sign.thirdSection, thirdWidths);
			for (int i = 0; i < thirdWidths.length; i++) {
				if (thirdWidths[i] + x < this.getWidth() - leftMargin) {
					canvas.drawText(sign.thirdSection, i, i + 1, x, y, paint);
					x += thirdWidths[i];
				} else {
					x = leftMargin;
					y = y + ReadPaints.getHintTextSize()
							+ ReadPaints.getHintHalfSize();
					// Overflow stops all drawing, because this section is the last one.
					if (y + topMargin > this.getHeight()) {
						return;
					} else {
						canvas.drawText(sign.thirdSection, i, i + 1, x, y,
								paint);
						x += thirdWidths[i];
					}
				}
			}

		}
	}
}
