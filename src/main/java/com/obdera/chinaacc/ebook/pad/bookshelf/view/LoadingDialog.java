/*
 * Builds a titleless dialog whose only content is a spinning ProgressBar; BookShelfFragment shows
 * it while errata sync runs.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 加载中提示框: 居中的转圈，点击外部不关闭
 */
public class LoadingDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(getActivity()));
		// Outside touches do not close it, but the back key still can, because the fragment stays
		// cancelable by default.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
