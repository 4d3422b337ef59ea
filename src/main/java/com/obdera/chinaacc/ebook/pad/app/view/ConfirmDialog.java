/*
 * Shows a confirmation dialog whose content is a DialogView that stacks a title, a divider, a
 * message, a divider and a row of confirm, a vertical divider and cancel. onCreate builds that
 * view and sizes the window to four fifths of the display width, so a 1280-pixel display gives
 * 1024, then centres it and makes cancel dismiss. Confirm gets no listener here, so callers attach
 * one through getContentView().confirmView. contentView is assigned only in onCreate, which
 * Android runs when the dialog is first created or shown, so getContentView returns null before
 * then.
 */
package com.obdera.chinaacc.ebook.pad.app.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.frame.widget.BaseDialog;
import com.obdera.frame.widget.BaseLinearLayout;

/**
 * 确认删除的弹出框
 * 
 * 
 */
public class ConfirmDialog extends BaseDialog {
	private DialogView contentView;

	public ConfirmDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = new DialogView(getContext());
		setContentView(contentView);
		// 对话框宽度为屏幕宽度的五分之四
		int width = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		setWidthAndGravity(width * 4 / 5,
				Gravity.CENTER);

		contentView.cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfirmDialog.this.dismiss();
			}
		});
	}

	public DialogView getContentView() {
		return contentView;
	}

	/**
	 * The class is non-static, so each instance belongs to a ConfirmDialog. Its four TextViews are
	 * public so callers can replace the default texts or add listeners.
	 */
	public class DialogView extends BaseLinearLayout {

		public TextView titleView;
		public TextView cancelView;
		public TextView confirmView;
		public TextView messageView;

		public DialogView(Context context) {
			super(context);
		}

		@Override
		protected void init(Context context) {
			super.init(context);

			// Children are added in the order of the calls below, and the vertical orientation
			// stacks them top to bottom in that same order.
			setOrientation(VERTICAL);
			setBackgroundResource(R.drawable.course_dialog_bg);
			// 先添加titleView
			addTitle(context);
			// 分割线
			addDivider(context);
			// 添加消息文本
			addMessage(context);
			// 分割线
			addDivider(context);
			// 弹出框的底部按钮
			addButtons(context);
		}

		/**
		 * The title and the message both fill the width less dpToPx(25) margins on each side. Only
		 * their vertical padding differs, 15 against 45.
		 */
		private void addTitle(Context context) {
			titleView = new TextView(context);
			titleView.setGravity(Gravity.CENTER);
			titleView.setTextColor(Color.BLACK);
			titleView.setText("提示");
			titleView.setPadding(0, dpToPx(15), 0, dpToPx(15));
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = dpToPx(25);
			layoutParams.rightMargin = dpToPx(25);
			titleView.setLayoutParams(layoutParams);
			addView(titleView);
		}

		private void addMessage(Context context) {
			messageView = new TextView(context);
			messageView.setGravity(Gravity.CENTER);
			messageView.setTextColor(Color.BLACK);
			messageView.setText("请确认是否删除？");
			messageView.setPadding(0, dpToPx(45), 0, dpToPx(45));
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = dpToPx(25);
			layoutParams.rightMargin = dpToPx(25);
			messageView.setLayoutParams(layoutParams);
			addView(messageView);
		}

		/** 分割线的生成 **/
		private void addDivider(Context context) {
			View divider = new View(context);
			divider.setBackgroundColor(Color.parseColor("#C8C8C8"));
			// The height is 1 raw pixel and does not go through dpToPx, so the line stays one
			// pixel thick at any density.
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, 1);
			divider.setLayoutParams(layoutParams);
			addView(divider);
		}

		protected void addButtons(Context context) {
			// 添加底层两个按钮
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			// 确认按钮，占据一定的权重
			confirmView = new TextView(context);
			confirmView.setGravity(Gravity.CENTER);
			confirmView.setTextColor(Color.parseColor("#000000"));
			confirmView.setText("确认");
			confirmView.setPadding(0, dpToPx(12), 0, dpToPx(12));
			// Confirm and cancel both have a weight of 1.0, so they split the row equally on
			// either side of the 1-pixel-wide divider.
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			confirmView.setLayoutParams(layoutParams);

			// 取消按钮，占据一定的权重
			cancelView = new TextView(context);
			cancelView.setGravity(Gravity.CENTER);
			cancelView.setTextColor(Color.parseColor("#000000"));
			cancelView.setText("取消");
			cancelView.setPadding(0, dpToPx(12), 0, dpToPx(12));
			LayoutParams layoutParamsRe = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			cancelView.setLayoutParams(layoutParamsRe);

			// 中间添加分割线
			View divider = new View(context);
			divider.setBackgroundColor(Color.parseColor("#DEDEDE"));
			LayoutParams layoutParamsDivider = new LayoutParams(1, dpToPx(50));
			divider.setLayoutParams(layoutParamsDivider);

			// Confirm is added first, so it sits on the left and cancel sits on the right.
			layout.addView(confirmView);
			layout.addView(divider);
			layout.addView(cancelView);
			addView(layout);
		}
	}

}
