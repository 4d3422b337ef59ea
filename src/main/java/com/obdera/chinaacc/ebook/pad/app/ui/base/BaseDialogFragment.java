/*
 * Base dialog fragment that builds a plain Dialog itself and leaves theme, content, gravity and
 * setup to subclasses. Arguments are read in onCreate, which runs before onCreateDialog, so the
 * hooks called there can use what handleArguments stored. Size defaults to wrap content and can be
 * derived from the screen size passed to getDialogWidth and getDialogHeight.
 */
package com.obdera.chinaacc.ebook.pad.app.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * 应用对话框基类
 * <p>
 * onCreate 中调用 handleArguments(getArguments());
 * onCreateDialog 中按 getDialogTheme 创建对话框, 设置 createDialogContent 返回的内容、
 * 位置和大小, 然后依次调用 initData -> initView -> initListener。
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /** 对话框内容 */
    private View contentView;
    /** 对话框所依附的界面, 对话框关闭后仍可用来提示 */
    private Context hostContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept in a field so getHostContext still returns it after the fragment is detached, when
        // getActivity gives null.
        hostContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleArguments(getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getDialogTheme());
        // Content is created before the init hooks run, so findDialogView works inside initData,
        // initView and initListener; called any earlier, contentView is still null.
        contentView = createDialogContent();
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside());
        Window window = dialog.getWindow();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        window.setGravity(getGravity());
        // Subclasses receive the screen size in pixels; an override returning screenWidth * 2 / 3
        // gives 800 on a 1200-pixel-wide screen.
        window.setLayout(getDialogWidth(dm.widthPixels), getDialogHeight(dm.heightPixels));
        initData();
        initView();
        initListener();
        return dialog;
    }

    /**
     * 创建对话框内容
     */
    protected abstract View createDialogContent();

    /**
     * 处理传入的参数
     *
     * @param arguments getArguments(), 可能为null
     */
    protected abstract void handleArguments(Bundle arguments);

    protected abstract void initData();

    protected abstract void initView();

    protected abstract void initListener();

    /**
     * 对话框在窗口中的位置, 如 Gravity.CENTER
     */
    protected abstract int getGravity();

    /**
     * 对话框主题
     */
    protected abstract int getDialogTheme();

    /**
     * 对话框宽度, 默认包裹内容
     *
     * @param screenWidth 屏幕宽度(像素)
     */
    protected int getDialogWidth(int screenWidth) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * 对话框高度, 默认包裹内容
     *
     * @param screenHeight 屏幕高度(像素)
     */
    protected int getDialogHeight(int screenHeight) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * 点击对话框外部是否关闭, 默认关闭
     */
    protected boolean isCanceledOnTouchOutside() {
        return true;
    }

    /**
     * 在对话框内容中查找控件
     */
    protected View findDialogView(int id) {
        return contentView.findViewById(id);
    }

    /**
     * 关闭对话框; 已随所依附的界面关闭时不再处理
     */
    public void dismissDialog() {
        // Once the host has gone, the fragment is no longer added and nothing is done.
        if (isAdded()) {
            dismiss();
        }
    }

    protected Context getHostContext() {
        return hostContext;
    }

    protected String getStringRes(int resId) {
        return getString(resId);
    }

    protected FragmentManager getFragManager() {
        return getFragmentManager();
    }
}
