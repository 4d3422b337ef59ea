/*
 * Base fragment offering two loading indicators: a LoadingFragment added as a child into a
 * container of this fragment's own layout, and a lazily created ProgressDialog on the host
 * activity. Each keeps a single instance, so repeated show calls do not stack indicators. The
 * activity field is set in onAttach and must be set before showLoading runs.
 */
package com.obdera.chinaacc.ebook.pad.app.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.obdera.chinaacc.ebook.pad.exam.view.LoadingFragment;

/**
 * 应用Fragment基类: 加载中页面(子Fragment)、模态进度框
 */
public abstract class BaseFragment extends Fragment {

    /** 宿主Activity, 在onAttach中赋值 */
    protected Activity activity;

    /** 宿主Context, 在onAttach中赋值 */
    protected Context context;

    /** 正在显示的加载页面, 未显示时为null */
    private LoadingFragment loadingFragment;

    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        this.activity = getActivity();
        super.onAttach(context);
    }

    /**
     * 在本Fragment的布局中的容器里显示加载页面; 已显示时不再添加
     *
     * @param containerId 容器id
     */
    protected void showLoadingFragment(int containerId) {
        if (loadingFragment != null) {
            return;
        }
        loadingFragment = new LoadingFragment();
        // commitAllowingStateLoss lets this run after the host has saved its state without the
        // IllegalStateException a plain commit would throw.
        getChildFragmentManager().beginTransaction()
                .add(containerId, loadingFragment).commitAllowingStateLoss();
    }

    /**
     * 移除加载页面
     */
    protected void hideLoadingFragment() {
        // If the fragment is no longer added, its child fragment manager is not touched and the
        // field is left as it is.
        if (loadingFragment == null || !isAdded()) {
            return;
        }
        getChildFragmentManager().beginTransaction()
                .remove(loadingFragment).commitAllowingStateLoss();
        loadingFragment = null;
    }

    /**
     * 显示模态进度框
     *
     * @param msg 提示文字
     */
    protected void showLoading(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // The message is replaced even when the dialog is already showing, so a second call only
        // changes the text.
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 关闭进度框
     */
    protected void dismissLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 隐藏Fragment, f为null时不做处理
     */
    protected void hideFragment(FragmentTransaction ft, Fragment f) {
        if (f != null) {
            ft.hide(f);
        }
    }
}
