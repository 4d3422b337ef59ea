/*
 * Inflates the question toolbar and registers itself as the click handler for six buttons,
 * forwarding each click by view id to one ActionBarListener method. It also exposes the clock and
 * switches to a result mode after the paper is committed.
 */
package com.obdera.chinaacc.ebook.pad.exam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;

/**
 * 做题界面的工具栏：返回、计时、标记、收藏、解析、判断对错、纠错；
 * 计算器和出错记录按钮由宿主Activity设置监听
 */
public class DoQuesActionBar extends LinearLayout implements View.OnClickListener {

	private ClockTextView clockView;
	private TextView collectView;
	private ActionBarListener listener;

	public DoQuesActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_do_ques_action_bar, this, true);
		clockView = (ClockTextView) findViewById(R.id.tv_clock);
		collectView = (TextView) findViewById(R.id.collect);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.tv_mark).setOnClickListener(this);
		collectView.setOnClickListener(this);
		findViewById(R.id.analysis).setOnClickListener(this);
		findViewById(R.id.tv_judge).setOnClickListener(this);
		findViewById(R.id.corect).setOnClickListener(this);
	}

	public void setDoQuesActionBarListener(ActionBarListener listener) {
		this.listener = listener;
	}

	public ClockTextView getTvClock() {
		return clockView;
	}

	/**
	 * 设置收藏按钮状态
	 */
	public void setCollectStatu(boolean collected) {
		collectView.setSelected(collected);
		// The selected state and the label change together, so the button looks and reads as
		// collected.
		collectView.setText(collected ? "取消收藏" : "收藏");
	}

	/**
	 * 交卷后：停止计时，隐藏标记和判断按钮
	 */
	public void switchToShowMode() {
		// Finishing the clock, not just pausing it, keeps it from restarting when the window
		// becomes visible again.
		clockView.finish();
		findViewById(R.id.tv_mark).setVisibility(GONE);
		findViewById(R.id.tv_judge).setVisibility(GONE);
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive before a listener is set are dropped.
		if (listener == null) {
			return;
		}
		int id = v.getId();
		// Each id maps to one listener method; an id with no branch is ignored.
		if (id == R.id.back) {
			listener.onBackClick();
		} else if (id == R.id.tv_mark) {
			listener.onMarkClick();
		} else if (id == R.id.collect) {
			listener.onCollectClick();
		} else if (id == R.id.analysis) {
			listener.onAnalysisClick();
		} else if (id == R.id.tv_judge) {
			listener.onJudgeClick();
		} else if (id == R.id.corect) {
			listener.onCorrectClick();
		}
	}

	public interface ActionBarListener {
		void onMarkClick();

		void onCollectClick();

		void onAnalysisClick();

		void onCorrectClick();

		void onBackClick();

		void onJudgeClick();
	}
}
