/*
 * Wraps one inflated TextView that shows either plain coloured text or HTML rendered by
 * HtmlImageGetter, with setters for pixel text size, a colour resource and a skin tag kept as the
 * view's tag.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.util.DisplayUtils;
import com.obdera.chinaacc.ebook.pad.exam.util.HtmlImageGetter;

/**
 * 显示一段html内容(正确答案、解析)的控件
 */
public class CommonContentView extends LinearLayout {

	private TextView contentView;

	public CommonContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_question_common_content, this, true);
		contentView = (TextView) findViewById(R.id.tv_question_content);
	}

	/**
	 * 设置字号(像素)
	 */
	public void setContentTextSize(int size) {
		// The size is raw pixels, and the extra line spacing is computed from that same size so
		// the gap scales with the text.
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		contentView.setLineSpacing(DisplayUtils.getLineSpacing(size), 1f);
	}

	public void setTextColorValue(int colorRes) {
		// Expects a colour resource id, not a colour value.
		contentView.setTextColor(getResources().getColor(colorRes));
	}

	/**
	 * 换肤标记
	 */
	public void setTextTagValue(String skinTag) {
		contentView.setTag(skinTag);
	}

	/**
	 * 以指定颜色(#rrggbb)显示纯文本
	 */
	public void setColoredText(String text, String color) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, and it
		// runs before the text is set.
		contentView.setTextColor(Color.parseColor(color));
		contentView.setText(text);
	}

	/**
	 * 显示html内容，图片可点击放大
	 */
	public void setContentText(String html) {
		new HtmlImageGetter(getContext(), contentView, html).showHtml();
	}
}
