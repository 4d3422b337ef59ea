/*
 * Base vertical panel of answer options for one question; createPanel picks the subclass from the
 * question type and returns null for any other type. setOptions removes old views, creates one
 * OptionItem per option, lets the subclass attach a listener or disable it through bindOption,
 * then fills each item in a second pass and applies the user's text size. Subclasses report
 * choices through the shared listener field, which must be set before options are touched in
 * answer mode.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesAnswer;
import com.obdera.chinaacc.ebook.pad.exam.util.QuestionUtils;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;

/**
 * 缺省的选项面板<br>
 * 
 */
public abstract class OptionPanel extends LinearLayout {
	protected OptionPanelListener listener;
	private ArrayList<OptionItem> optionItems;
	private String quesTypeId;

	public OptionPanel(Context context) {
		super(context);
		setBackgroundResource(R.color.white);

	}

	public void setOptionTextSize(int size) {
		// optionItems stays null until setOptions runs, so this must follow it.
		for(OptionItem opItem : optionItems){
			opItem.setOptionTextSize(size);
		}
	}

	/**
	 * 创建一个选项面板<br>
	 * 
	 * @param context
	 * @param questionType
	 * @return
	 */
	public static OptionPanel createPanel(Context context, int questionType) {

		if (QuestionUtils.isSingleChoice(questionType)) {
			return new SingleOptionPanel(context);
		} else if (QuestionUtils.isMultiChoice(questionType)) {
			return new MultiOptionPanel(context);
		} else if (QuestionUtils.isTrueOrFalse(questionType)) {
			return new TrueOrFalseOptionPanel(context);
		}
		return null;
	}

	/**
	 * Hook for subclasses; the base panel does nothing here.
	 */
	protected void bindOption(OptionItem opitem, int index, boolean isShowAnalysis) {
	}

	/**
	 * 设置显示的选项<br>
	 * 
	 * @param options
	 * @param myAnswer
	 * @param isShowAnalysis
	 */
	public void setOptions(ArrayList<QuesAnswer> options, String quesTypeId, String myAnswer, String rightAnswer,
			boolean isShowAnalysis) {
		this.setOrientation(VERTICAL);
		this.quesTypeId = quesTypeId;
		this.removeAllViews();
		int count = 0;
		for (QuesAnswer option : options) {
			OptionItem opItem = new OptionItem(getContext());
			bindOption(opItem, count, isShowAnalysis);

			if (optionItems == null) {
				optionItems = new ArrayList<OptionItem>();
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			optionItems.add(opItem);
			this.addView(opItem, layoutParams);
			count++;
		}
		int index = 0;
		for (OptionItem opItem : optionItems) {
			QuesAnswer option = options.get(index);
			boolean isCheckedLabel = false;
			boolean isErrAnswer = false;
			// 判断是否是答案
			if (!StringUtils.isEmpty(myAnswer)) {
				// An option counts as chosen when its label appears anywhere in myAnswer, e.g.
				// "AC" selects labels A and C. If myAnswer is not exactly rightAnswer, every
				// chosen option is flagged wrong, so "AC" against "ABC" flags both A and C.
				if (myAnswer.contains(option.getLabel())) {
					isCheckedLabel = true;
					if (!myAnswer.equals(rightAnswer)) {
						isErrAnswer = true;
					}
				}
			}
			if (isShowAnalysis) {
				opItem.setOptionWithResult(option, quesTypeId, isCheckedLabel, isErrAnswer);
			} else {
				opItem.setOption(option, quesTypeId);
			}
			// In answer mode an earlier answer is restored as checked items; in analysis mode the
			// flags go to setOptionWithResult instead.
			if (!isShowAnalysis && isCheckedLabel) {
				opItem.setChecked(true);
			}
			index++;
		}

		applyTextSize(getContext());
	}

	private void applyTextSize(Context context) {
		int textsize = AppSettings.getInstance().getUserTextSize();
		// A stored size of 0 means the user chose none, so the text_large dimension in pixels is
		// used.
		if (textsize == 0) {
			Resources r = context.getResources();
			textsize = r.getDimensionPixelSize(R.dimen.text_large);
		}
		setOptionTextSize(textsize);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Never intercepts, so touches always reach the option items.
		return false;
	}

	public void setOptionPanelListener(OptionPanelListener listener) {
		this.listener = listener;
	}

	public interface OptionPanelListener {
		void onOptionSelected(String optionLabel, boolean isAutoNext);
	}

	public abstract String getOptionType();

}
