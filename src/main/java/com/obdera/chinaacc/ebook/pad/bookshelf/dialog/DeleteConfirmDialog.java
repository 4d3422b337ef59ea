/*
 * Asks at the bottom of the screen whether to delete books, warning that highlights and related
 * data are cleared too, and reports the answer through ConfirmResultListener once the dialog is
 * dismissed. The two buttons only set confirmed and dismiss, and onDismiss then reads the flag.
 * Any dismissal that does not come through the left button therefore reports false.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseDialogFragment;
import com.obdera.chinaacc.ebook.pad.app.util.EventUtil;

public class DeleteConfirmDialog extends BaseDialogFragment {

	/**
	 * 确认与否标志
	 */
	private boolean confirmed;

	@Override
	protected int getGravity() {
		return Gravity.BOTTOM;
	}

	@Override
	protected int getDialogTheme() {
		return R.style.read_buy_dialog_style;
	}

	@Override
	protected View createDialogContent() {
		// Resetting here means every new content view starts unconfirmed, even if the fragment is
		// shown again.
		confirmed = false;
		return View.inflate(getContext(), R.layout.common_dia, null);
	}

	@Override
	protected int getDialogWidth(int screenWidth) {
		return screenWidth;
	}

	@Override
	protected void initView() {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The "SJ_SC" event is logged only for a confirmed delete, and only when a listener is
		// set.
		if (confirmed) {
			if (listener != null) {
				EventUtil.logEvent(ModelApplication.getContext(), "SJ_SC");
				listener.onResult(true);
			}
		} else {
			if (listener != null) {
				listener.onResult(false);
			}
		}
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void initData() {
		((TextView) findDialogView(R.id.dialog_title)).setText("删除提示");
		((TextView) findDialogView(R.id.dialog_content)).setText("删除后 书籍相关的高亮等数据也会被清除 确定删除吗？");

		TextView sureBtn = (TextView) findDialogView(R.id.dialog_bottom_left_btn);
		TextView cancelBtn = (TextView) findDialogView(R.id.dialog_bottom_right_btn);

		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmed = true;
				dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmed = false;
				dismiss();
			}
		});
	}

	@Override
	protected void handleArguments(Bundle arguments) {
	}

	@Override
	protected boolean isCanceledOnTouchOutside() {
		return false;
	}

	/**
	 * Must be set before the dialog is dismissed; with none set, the result is dropped.
	 */
	public void setListener(ConfirmResultListener listener) {
		this.listener = listener;
	}

	private ConfirmResultListener listener;

	public interface ConfirmResultListener {

		void onResult(boolean confirmed);

	}

}
