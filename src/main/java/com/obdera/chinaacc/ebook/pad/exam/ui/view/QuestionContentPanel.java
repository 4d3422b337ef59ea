/*
 * Shows a question stem as HTML in a TextView whose size and line spacing are fixed once at
 * construction from the user's text size setting.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.util.DisplayUtils;
import com.obdera.chinaacc.ebook.pad.exam.util.HtmlImageGetter;

/**
 * 题干面板，显示题干html及其中的图片
 */
public class QuestionContentPanel extends LinearLayout {

	private TextView contentView;

	public QuestionContentPanel(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_question_panel, this, true);
		contentView = (TextView) findViewById(R.id.question_content);
		// 字号取用户设置，未设置时用text_large
		int size = AppSettings.getInstance().getUserTextSize();
		// Zero means no user size, so a stored 0 falls back to the text_large dimension in pixels.
		if (size == 0) {
			size = getResources().getDimensionPixelSize(R.dimen.text_large);
		}
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		// The extra spacing is derived from the chosen size, so larger text gets more room.
		contentView.setLineSpacing(DisplayUtils.getLineSpacing(size), 1f);
	}

	public void setContent(String html) {
		// A null stem is rendered as empty text.
		new HtmlImageGetter(getContext(), contentView, html == null ? "" : html).showHtml();
	}
}
