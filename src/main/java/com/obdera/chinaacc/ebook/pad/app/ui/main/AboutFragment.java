/*
 * Right-edge, full-height dialog that shows the about page. The caller sets its width through
 * showDialog, and its body is built by AboutView.
 */
package com.obdera.chinaacc.ebook.pad.app.ui.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseDialogFragment;

/**
 * 关于我们
 *
 */
@SuppressLint("ValidFragment")
public class AboutFragment extends BaseDialogFragment {

    private AboutView aboutView;
    private LinearLayout aboutUsLayout;

    /**
     * Zero until showDialog stores the caller's width. getDialogWidth returns this value and
     * ignores the screen width.
     */
    private int dialogWidth;

    public void showDialog(FragmentManager manager, int dialogWidth) {
        // The width is stored before show, so it is already in place when the dialog is shown.
        this.dialogWidth = dialogWidth;
        this.show(manager, "");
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
    protected int getGravity() {
        return Gravity.RIGHT;
    }

    @Override
    protected void handleArguments(Bundle bundle) {

    }

    @Override
    protected int getDialogTheme() {
        return R.style.common_right_dia;
    }

    @Override
    protected View createDialogContent() {
        return View.inflate(getContext(), R.layout.fragment_about_us, null);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // Creates the about page and appends its root view to the ll_about_us container inside the
        // layout inflated by createDialogContent.
        aboutView = new AboutView(getContext());
        aboutUsLayout = (LinearLayout) findDialogView(R.id.ll_about_us);
        aboutUsLayout.addView(aboutView.getView());
    }
}
