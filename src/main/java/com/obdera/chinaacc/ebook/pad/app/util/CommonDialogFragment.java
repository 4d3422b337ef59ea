/*
 * Shows a dialog with a title, content and up to two buttons. Its values are set through chained
 * setters before show(). The setters only store fields: onCreateDialog inflates the layout,
 * onActivityCreated binds the views and applies the stored values, and onStart sizes the window
 * from dimension resources. A setter called after onActivityCreated therefore no longer changes
 * what is shown. A button tap calls the DialogClickListener and then dismisses the dialog. Showing
 * and dismissing both allow state loss.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

/**
 * Description: 基础dialog类
 */
public class CommonDialogFragment extends DialogFragment {

    // 上下文对象
    private Context context;
    /**
     * Set in onActivityCreated and read in onStart, which runs after it. It is also used to
     * resolve the color resource ids.
     */
    private Resources resources;
    // 标题
    private String title;
    /**
     * Color resource id, not a color value; 0 keeps the layout's default text color. The two
     * button color fields follow the same rule.
     */
    private int titleColor;
    // 内容
    private String content;
    private SpannableString contentSpannable;
    // 左按钮
    private boolean hideLeftButton;
    private String leftText;
    private int leftTextColor;
    // 右按钮
    private boolean hideRightButton;
    private String rightText;
    private int rightTextColor;
    /**
     * Chooses between the dimmed and non-dimmed dialog styles in onCreateDialog; defaults to
     * dimmed.
     */
    private boolean dimBackground = true;

    /**
     * Stores the dim flag in the fragment arguments so it is restored when the fragment is
     * recreated; onCreate reads it back.
     */
    public static CommonDialogFragment newInstance(boolean dimBackground) {
        Bundle args = new Bundle();
        args.putBoolean("", dimBackground);
        CommonDialogFragment fragment = new CommonDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
        // With no arguments, or no stored flag, the dialog stays dimmed.
        if (getArguments() != null) {
            dimBackground = getArguments().getBoolean("", true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept because onCreateDialog needs it to inflate the layout and build the Dialog.
        this.context = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window width and height come from the base_dialog_widht and base_dialog_height
        // dimensions, applied each time the dialog starts.
        int width = resources.
                getDimensionPixelOffset(R.dimen.base_dialog_widht);
        int height = resources.getDimensionPixelOffset(R.dimen.base_dialog_height);
        Logger.debug("Dialog", "" + width + "," + height);
        this.getDialog().getWindow().setLayout(width, height);
        // A transparent window background lets only the inflated layout's own background show.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private View rootView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated here and kept for onActivityCreated, which runs later and finds the child views
        // in it.
        rootView = View.inflate(context, R.layout.fragment_base_dialog, null);

        Dialog dialog;
        if (dimBackground) {
            dialog = new Dialog(context, R.style.base_dialog_style);
        } else {
            dialog = new Dialog(context, R.style.base_dialog_no_dim_style);
        }
        dialog.setContentView(rootView);
        // A tap outside closes the dialog without calling either listener method.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private TextView titleView;
    private TextView contentView;
    private TextView leftButton;
    private TextView rightButton;
    private View dividerView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resources are taken here because the fragment is attached by this point; onStart relies
        // on this field being set.
        resources = getResources();

        titleView = (TextView) rootView.findViewById(R.id.dialog_title);
        contentView = (TextView) rootView.findViewById(R.id.dialog_content);
        leftButton = (TextView) rootView.findViewById(R.id.dialog_bottom_left_btn);
        rightButton = (TextView) rootView.findViewById(R.id.dialog_bottom_right_btn);
        dividerView = rootView.findViewById(R.id.left_right_line);

        titleView.setText(title);
        if (titleColor != 0) {
            titleView.setTextColor(resources.getColor(titleColor));
        }

        // Non-empty plain content takes precedence; otherwise contentSpannable is shown, which may
        // be null.
        if (StringUtils.isEmpty(content))
            contentView.setText(contentSpannable);
        else
            contentView.setText(content);

        if (leftTextColor != 0) {
            leftButton.setTextColor(resources.getColor(leftTextColor));
        }
        leftButton.setText(leftText);

        if (rightTextColor != 0) {
            rightButton.setTextColor(resources.getColor(rightTextColor));
        }
        rightButton.setText(rightText);

        // listener must be set before a button is tapped, because it is called without a null
        // check. The dialog is dismissed after the callback returns.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLeftClick();
                CommonDialogFragment.this.dismiss();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRightClick();
                CommonDialogFragment.this.dismiss();
            }
        });

        // Hiding either button also hides the divider line between them.
        if (hideRightButton) {
            rightButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }
        if (hideLeftButton) {
            leftButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }
    }

    // 监听
    private DialogClickListener listener;

    /**
     * Callbacks for the left and right buttons, each followed by a dismiss.
     */
    public interface DialogClickListener {
        public void onLeftClick();

        public void onRightClick();
    }

    public CommonDialogFragment setListener(DialogClickListener listener) {
        this.listener = listener;
        return this;
    }

    public CommonDialogFragment setContent(String content) {
        this.content = content;
        return this;
    }

    public CommonDialogFragment setLeftText(String leftText) {
        this.leftText = leftText;
        return this;
    }

    /**
     * A color of 0 leaves the previously set right text color unchanged.
     */
    public CommonDialogFragment setRightText(String rightText, int rightTextColor) {
        this.rightText = rightText;
        if (rightTextColor != 0) {
            this.rightTextColor = rightTextColor;
        }
        return this;
    }

    public CommonDialogFragment setRightText(String rightText) {
        this.rightText = rightText;
        return this;
    }

    // 显示/关闭dialog
    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment with commitAllowingStateLoss, so showing after the host has saved its
        // state does not throw IllegalStateException.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // Uses dismissAllowingStateLoss for the same reason as show, so the button handlers can
        // close the dialog after state is saved.
        super.dismissAllowingStateLoss();
    }
}
