/*
 * True-or-false panel that behaves like the single-choice panel and only reports a different type
 * string.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui.view;

import android.content.Context;

/**
 * 判断题的选项面板<br>
 * 
 */
public class TrueOrFalseOptionPanel extends SingleOptionPanel {

	public TrueOrFalseOptionPanel(Context context) {
		super(context);
	}

	@Override
	public String getOptionType() {
		return "TRUE_OR_FALSE";
	}
}
