/*
 * Shows the right answer, the user's answer and the analysis for a MemberQues. The constructor
 * inflates the layout into this view and finds the text views, so showSolution can be called any
 * number of times; each call rewrites all three texts and reapplies the user text size. The user
 * answer line is coloured by an exact string match with the right answer and hidden when there is
 * no answer.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.util.DisplayUtils;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.frame.util.StringUtils;

/**
 * 显示正确答案、用户答案和答案解析的面板<br>
 * 
 */
public class SolutionPanel extends LinearLayout {

	/** 解析 **/
	private CommonContentView solutionView;

	/** 正确答案 **/
	private CommonContentView rightAnswerView;

	/** 用户答案 **/
	private TextView userAnswerView;

	/** 正确答案,用户答案容器 **/
	private LinearLayout answerContainer;

	public SolutionPanel(Context context) {
		super(context);
		initViews();
	}

	public void setTextSize(int size) {
		rightAnswerView.setContentTextSize(size);
		applyTextViewSize(userAnswerView, size);
		solutionView.setContentTextSize(size);
	}

	private void applyTextViewSize(TextView tv, int textsize) {
		// Line spacing is derived from the size by DisplayUtils; the size is applied in raw pixels
		// to match the pixel value applyTextSize passes.
		float spacingmult = DisplayUtils.getLineSpacing(textsize);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		tv.setLineSpacing(spacingmult, 1f);
	}

	private void initViews() {
		// Attached to this view, so the inflated children can be found with this view's
		// findViewById right after.
		LayoutInflater.from(getContext()).inflate(R.layout.view_solution_panel, this, true);
		rightAnswerView = (CommonContentView) findViewById(R.id.tv_rightanswer);
		rightAnswerView.setTextColorValue(R.color.do_ques_right_answer);
		userAnswerView = (TextView) findViewById(R.id.tv_useranswer);
		solutionView = (CommonContentView) findViewById(R.id.tv_answer_solution);
		solutionView.setTextColorValue(R.color.do_ques_black_2);
		solutionView.setTextTagValue("skin:do_ques_black_2:textColor");
		answerContainer = (LinearLayout) findViewById(R.id.ll_rightanswer_usreanswer);

	}

	public void showSolution(MemberQues question) {
		
		String rightAnswer = question.getRightAnswer();
		String userAnswer = question.getUserAnswer();
		// With no options the answer container is stacked vertically on a white background;
		// otherwise its orientation and background are left as they are.
		if(question.getOptions().size()==0){
			answerContainer.setOrientation(LinearLayout.VERTICAL);
			answerContainer.setBackgroundResource(R.color.white);
		}
		// The literal text "null" is treated like an empty answer and shows "暂无".
		if ("null".equals(rightAnswer) || StringUtils.isEmpty(rightAnswer)) {
			rightAnswerView.setColoredText("正确答案：" + "暂无", "#19c397");
		} else {
			rightAnswerView.setColoredText("正确答案：" + rightAnswer, "#19c397");
		}

		if (!"null".equals(userAnswer) && !StringUtils.isEmpty(userAnswer)) {
			userAnswerView.setVisibility(View.VISIBLE);
			// Exact string match, so "CA" against a right answer of "AC" shows the wrong-answer
			// colour.
			if (userAnswer.equals(rightAnswer)) {
				userAnswerView.setTextColor(getResources().getColor(R.color.do_ques_right_answer));
			} else {
				userAnswerView.setTextColor(getResources().getColor(R.color.do_ques_wrong_answer));
			}
			// Joining with a String turns the parsed HTML into plain text, so tags are removed and
			// entities decoded but no styling is kept.
			userAnswerView.setText("您的答案：" + Html.fromHtml(userAnswer));
		} else {
			userAnswerView.setVisibility(View.GONE);
			userAnswerView.setText("您的答案：" + "无");
		}

		if ("null".equals(question.getAnalysis()) || StringUtils.isEmpty(question.getAnalysis())) {
			solutionView.setContentText("暂无");
		} else {
			solutionView.setContentText(question.getAnalysis());
		}
		applyTextSize(getContext());
	}

	private void applyTextSize(Context context) {
		int textsize = AppSettings.getInstance().getUserTextSize();
		// A stored size of 0 means no user setting, so the text_large dimension in pixels is used.
		if (textsize == 0) {
			Resources r = context.getResources();
			textsize = r.getDimensionPixelSize(R.dimen.text_large);
		}
		setTextSize(textsize);
	}
}
