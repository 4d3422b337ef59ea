/*
 * Builds a verification result dialog. Status 0 shows the failure image and text, status 1 the
 * success ones, and any other value keeps the layout's defaults. The submit button reports the
 * status to the ResultListener and then dismisses the dialog.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.verify;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;

public class VerifyDialog {

	private Dialog dialog;

	private Context context;
	private TextView messageView;
	private Button submitButton;
	private int status = -1;
	private ImageView imageView;

	private ResultListener listener;

	public VerifyDialog(Context context, int status) {
		super();
		this.context = context;
		this.status = status;
		dialog = new Dialog(this.context, R.style.dialog);
		dialog.setContentView(R.layout.activity_verify_dialog);
		messageView = (TextView) dialog.findViewById(R.id.verifytextview);
		imageView = (ImageView) dialog.findViewById(R.id.verifyimage);
		if (this.status == 0) {
			imageView.setImageResource(R.drawable.verify_fault);
			messageView.setText("验证失败，请检查重试");
		}
		if (this.status == 1) {
			imageView.setImageResource(R.drawable.verify_success);
			messageView.setText("验证成功,已充入您的学习卡余额");
		}
		submitButton = (Button) dialog.findViewById(R.id.sumbitbutton);
		// clickListener is an instance field initializer, which runs before this constructor body,
		// so it is already set here.
		submitButton.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// listener is called without a null check, so setListener must come before the button
			// is pressed.
			listener.onButtonClick(status);
			hide();
		}
	};

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	public void hide() {
		dialog.dismiss();
	}

	public void show() {
		dialog.show();
	}

	/**
	 * 回调的接口
	 * */
	public interface ResultListener {
		void onButtonClick(int status);
	}
}
