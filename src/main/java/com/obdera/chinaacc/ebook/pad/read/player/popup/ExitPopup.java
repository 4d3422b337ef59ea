/*
 * Exit confirmation popup inflated from its own layout, filling the width and wrapping its height.
 */
package com.obdera.chinaacc.ebook.pad.read.player.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.obdera.chinaacc.ebook.pad.R;

public class ExitPopup extends PopupWindow {
	// View
	private View contentView;
	private Button exitButton;
	private Button cancelButton;

	/** 退出框 */
	public ExitPopup(Context context, View.OnClickListener exitClick) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popup_exit_player, null);

		exitButton = (Button) contentView.findViewById(R.id.bt_exit);
		cancelButton = (Button) contentView.findViewById(R.id.bt_cancel);

		// Both buttons share one listener, so the caller must tell exit from cancel by the clicked
		// view's id, R.id.bt_exit or R.id.bt_cancel.
		exitButton.setOnClickListener(exitClick);
		cancelButton.setOnClickListener(exitClick);

		setContentView(contentView);

		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);

		// 0x44000000 is black at alpha 0x44, about 27% opaque.
		setBackgroundDrawable(new ColorDrawable(0x44000000));

	}

}
