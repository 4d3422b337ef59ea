/*
 * Warns at the bottom of the screen that the device is not on WiFi and asks whether to keep
 * downloading, reusing the common_dia layout with its title, content and two bottom buttons. The
 * left button confirms through DownloadConfirmListener, and the right one only dismisses. No
 * listener call marks a cancel, so callers learn of cancelling only by never receiving onConfirm.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseDialogFragment;

public class WifiWarnDialog extends BaseDialogFragment {
    public static WifiWarnDialog newInstance() {
        return new WifiWarnDialog();
    }

    /**
     * Must be set before the user taps the confirm button for the confirmation to reach the
     * caller.
     */
    public void setCallback(DownloadConfirmListener callback) {
        this.callback = callback;
    }

    private DownloadConfirmListener callback;

    @Override
    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected int getDialogTheme() {
        // Uses the same style as CloseBookDialog, not the style of DeleteConfirmDialog, which
        // shares this layout.
        return R.style.dialog;
    }

    @Override
    protected View createDialogContent() {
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
    protected void initListener() {

    }

    @Override
    protected void initData() {
        ((TextView) findDialogView(R.id.dialog_title)).setText("温馨提示");
        ((TextView) findDialogView(R.id.dialog_content)).setText("当前为非WiFi环境下，是否继续下载？");

        // Button labels are set here rather than taken from the layout.
        TextView sureBtn = (TextView) findDialogView(R.id.dialog_bottom_left_btn);
        sureBtn.setText("确定");

        TextView cancelBtn = (TextView) findDialogView(R.id.dialog_bottom_right_btn);
        cancelBtn.setText("取消");

        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs before dismiss(), and only when a callback is set; without one,
                // confirming has the same effect as cancelling.
                if (callback != null)
                    callback.onConfirm();
                dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void handleArguments(Bundle arguments) {

    }

    public interface DownloadConfirmListener {
        void onConfirm();
    }
}
