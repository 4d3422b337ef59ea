/*
 * Option panel for multiple-choice questions. In answer mode every check change on any option
 * reports the combined text of all checked options, with isAutoNext false. In analysis mode the
 * options are disabled and no listener is attached.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui.view;

import android.content.Context;
import android.view.View;

/**
 * 多选题的选项面板<br>
 * 
 */
public class MultiOptionPanel extends OptionPanel {

	public MultiOptionPanel(Context context) {
		super(context);
	}

	@Override
	public String getOptionType() {
		return "MULTI";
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
					// Sends the whole current selection each time, not just the toggled option;
					// unchecking the last checked option sends an empty string.
					listener.onOptionSelected(getCheckedOptionText(opItem), false);
				}
			});
		}
	}

	/**
	 * 返回所有被选中选项的文字<br>
	 * 
	 * @param opItem
	 */
	public String getCheckedOptionText(OptionItem opItem) {
		// 获取显示的选项个数
		int childCount = this.getChildCount();
		// Texts are joined in child order with no separator, e.g. first and third options checked
		// gives their two button texts back to back.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			if (child instanceof OptionItem) {
				OptionItem op = (OptionItem) child;
				if (op.isOptionChecked()) {
					sb.append(op.getOptionButtonText());
				}
			}
		}

		return sb.toString();
	}

}
