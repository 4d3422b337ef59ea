/*
 * Right-edge, full-height dialog that hosts the feedback form. showDialog sets the width that
 * getDialogWidth returns and shows the dialog under the tag "feedback". initData adds a
 * FeedbackView that holds this fragment, so the form can close the dialog after sending.
 */
package com.obdera.chinaacc.ebook.pad.app.ui.main;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseDialogFragment;

public class FeedbackFragment extends BaseDialogFragment {

    private FeedbackView feedbackView;
    private LinearLayout feedbackLayout;

    /**
     * Zero until showDialog stores the caller's width.
     */
    private int dialogWidth;

    @Override
    protected int getGravity() {
        return Gravity.RIGHT;
    }

    @Override
    protected View createDialogContent() {
        return View.inflate(getContext(), R.layout.fragment_proble_feed_back, null);
    }

    @Override
    protected int getDialogTheme() {
        return R.style.common_right_dia;
    }

    @Override
    protected int getDialogWidth(int screenWidth) {
        return dialogWidth;
    }

    @Override
    protected int getDialogHeight(int screenHeight) {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // Passes this fragment so that a successful submit can call dismissDialog. The form is
        // appended into the feed_back container.
        feedbackView = new FeedbackView(getContext(), FeedbackFragment.this);
        feedbackLayout = (LinearLayout) findDialogView(R.id.feed_back);
        feedbackLayout.addView(feedbackView.getView());
    }

    @Override
    protected void handleArguments(Bundle bundle) {

    }

    public void showDialog(FragmentManager manager, int dialogWidth) {
        // The width is stored before show, so getDialogWidth already has it.
        this.dialogWidth = dialogWidth;
        this.show(manager, "feedback");
    }

}
