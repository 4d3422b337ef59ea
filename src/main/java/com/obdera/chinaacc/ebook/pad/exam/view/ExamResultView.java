/*
 * Shows a committed paper's time, answered count and wrong count with fixed Chinese prefixes, and
 * makes the info block visible only when showResult runs.
 */
package com.obdera.chinaacc.ebook.pad.exam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;

/**
 * 交卷后答题卡顶部的成绩信息：用时、已答题数、错题数
 */
public class ExamResultView extends LinearLayout {

	private TextView spendTimeView;
	private TextView answeredView;
	private TextView wrongView;

	public ExamResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_exam_result, this, true);
		spendTimeView = (TextView) findViewById(R.id.tv_spendtime);
		answeredView = (TextView) findViewById(R.id.tv_answerques_count);
		wrongView = (TextView) findViewById(R.id.tv_errorques_count);
	}

	/**
	 * Counts arrive as ready-made strings, so "20" and "3" become "已答：20题" and "答错：3题".
	 */
	public void showResult(String spendTime, String answeredCount, String wrongCount) {
		spendTimeView.setText("用时：" + spendTime);
		answeredView.setText("已答：" + answeredCount + "题");
		wrongView.setText("答错：" + wrongCount + "题");
		findViewById(R.id.ll_result_info).setVisibility(VISIBLE);
	}
}
