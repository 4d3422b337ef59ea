/*
 * One answer option: a label plus HTML content, where a tap anywhere on the item flips a checked
 * flag, mirrors it as the label's selected state and reports the new state to an optional
 * listener. setChecked never notifies, so callers can restore saved answers or show results
 * without triggering answer handling.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesAnswer;
import com.obdera.chinaacc.ebook.pad.exam.util.HtmlImageGetter;

/**
 * 一个选项：左边选项标签(A、B…)，右边选项内容；点击切换选中状态
 */
public class OptionItem extends LinearLayout {

	private TextView optionButton;
	private TextView optionValue;
	private boolean checked = false;
	private OnCheckStateChangeListener listener;

	public OptionItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_question_option, this, true);
		optionButton = (TextView) findViewById(R.id.option_button);
		optionValue = (TextView) findViewById(R.id.option_value);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag flips before the listener runs, so the listener gets the new state; an
				// unchecked option reports true.
				setChecked(!checked);
				if (listener != null) {
					listener.onCheckStateChanged(checked);
				}
			}
		});
	}

	/**
	 * 整个选项作为一个点击区域，内容中的图片不单独响应点击
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true sends every touch to this item's own click handling, so child views such
		// as images in the content never receive them.
		return true;
	}

	/**
	 * 设置字号(像素)
	 */
	public void setOptionTextSize(int size) {
		optionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		optionValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public void setOption(QuesAnswer option, String quesTypeId) {
		optionButton.setText(option.getLabel());
		// Null content is shown as an empty string.
		new HtmlImageGetter(getContext(), optionValue, option.getContent() == null ? "" : option.getContent()).showHtml();
	}

	/**
	 * 显示选项及作答结果：选中的选项按答对/答错着色
	 */
	public void setOptionWithResult(QuesAnswer option, String quesTypeId, boolean isChecked, boolean isWrong) {
		setOption(option, quesTypeId);
		setChecked(isChecked);
		// Only checked options are recoloured; an unchecked one keeps its current text colour.
		if (isChecked) {
			optionValue.setTextColor(getResources().getColor(
					isWrong ? R.color.do_ques_wrong_answer : R.color.do_ques_right_answer));
		}
	}

	/**
	 * 设置选中状态，不通知监听器
	 */
	public void setChecked(boolean isChecked) {
		checked = isChecked;
		optionButton.setSelected(isChecked);
	}

	public boolean isOptionChecked() {
		return checked;
	}

	/**
	 * @return 选项标签，答案由标签拼接而成，如"AC"
	 */
	public String getOptionButtonText() {
		return optionButton.getText().toString();
	}

	public void setOnCheckStateChangeListener(OnCheckStateChangeListener listener) {
		this.listener = listener;
	}

	public interface OnCheckStateChangeListener {
		void onCheckStateChanged(boolean isChecked);
	}
}
