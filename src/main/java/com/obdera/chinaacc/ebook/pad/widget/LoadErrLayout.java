/*
 * Vertical, centred message view built in code: a 16sp grey message, an optional 14sp lighter
 * sub-message and a retry button. Callers toggle the last two through setMessage and
 * setRetryEnabled.
 */
package com.obdera.chinaacc.ebook.pad.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;

/**
 * 加载失败、无数据时显示的布局：提示、副提示和重试按钮
 */
public class LoadErrLayout extends LinearLayout {

	private TextView msgView;
	private TextView subView;
	private Button retryButton;

	public LoadErrLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Children stack top to bottom and sit in the middle of whatever size the layout gets.
		setGravity(Gravity.CENTER);
		msgView = new TextView(context);
		msgView.setTextSize(16);
		msgView.setTextColor(0xff666666);
		addView(msgView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		subView = new TextView(context);
		subView.setTextSize(14);
		subView.setTextColor(0xff999999);
		subView.setVisibility(View.GONE);
		addView(subView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		retryButton = new Button(context);
		retryButton.setText(R.string.load_err_retry);
		// 没有调用者设置重试动作，默认不显示
		retryButton.setVisibility(View.GONE);
		addView(retryButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 设置提示和副提示，副提示为空时不显示
	 */
	public void setMessage(String msg, String sub) {
		msgView.setText(msg);
		subView.setText(sub);
		// An empty or null sub-message hides its line, so the main message stands alone.
		subView.setVisibility(TextUtils.isEmpty(sub) ? View.GONE : View.VISIBLE);
	}

	/**
	 * 是否显示重试按钮
	 */
	public void setRetryEnabled(boolean enabled) {
		// Only visibility changes here; this class sets no click listener on the button.
		retryButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
}
