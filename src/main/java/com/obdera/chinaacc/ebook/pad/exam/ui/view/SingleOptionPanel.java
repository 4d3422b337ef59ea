/*
 * Single-choice panel. Checking an option unchecks all others and reports its text with isAutoNext
 * true, while unchecking reports null with false. In analysis mode the options are disabled and no
 * listener is attached.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui.view;

import android.content.Context;
import android.view.View;

/**
 * 单选题的选项面板<br>
 * 
 */
public class SingleOptionPanel extends OptionPanel {

	public SingleOptionPanel(Context context) {
		super(context);
	}

	@Override
	public String getOptionType() {
		return "SINGLE";
	}

	@Override
	protected void bindOption(final OptionItem opItem, int index, boolean isShowAnalysis) {
		super.bindOption(opItem, index, isShowAnalysis);
		if (isShowAnalysis) {
			opItem.setEnabled(false);
		} else {
			opItem.setOnCheckStateChangeListener(new OptionItem.OnCheckStateChangeListener() {
				@Override
				public void onCheckStateChanged(boolean isChecked) {
					if (isChecked) {
						// getSelectedOptionText also clears the other checked options, which is
						// what keeps the choice single.
						listener.onOptionSelected(getSelectedOptionText(opItem), true);
					} else {
						listener.onOptionSelected(null, false);
					}
				}
			});
		}
	}

	/**
	 * 返回当前选项的文字，并取消其它选项的选中状态<br>
	 * 
	 * @param opItem
	 */
	public String getSelectedOptionText(OptionItem opItem) {
		// Stays empty if opItem is not a child of this panel.
		String text = "";
		// 获取显示的选项个数
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			if (child instanceof OptionItem) {
				OptionItem op = (OptionItem) child;
				// 被选中的选项
				if (op == opItem) {
					text = op.getOptionButtonText();
				} else if (op.isOptionChecked()) {
					// 其它被选中的选项，设置为不选中
					op.setChecked(false);
				}
			}
		}
		return text;
	}
}
