/*
 * Base activity that fixes the setup order for its subclasses. onCreate fills the activity and TAG
 * fields and then runs the overridable hooks in sequence; onDestroy runs release before the
 * framework teardown. Because setContentLayout runs before findViews, subclasses can look up views
 * there, and afterBindListeners sees every view and listener already in place.
 */
package com.obdera.chinaacc.ebook.pad.app.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.obdera.frame.activity.BaseActivity;

/**
 * 应用Activity基类
 * <p>
 * onCreate 中依次调用: loadExtras -> setContentLayout -> initHandler -> initData -> findViews ->
 * setListeners -> afterBindListeners; onDestroy 中调用 release。子类按需覆盖这些空方法。
 */
public abstract class AppBaseActivity extends BaseActivity implements View.OnClickListener {

    /** 当前Activity */
    protected Activity activity;

    /** 日志标签, 即子类的类名 */
    protected String TAG;

    /** 数据处理Handler, 在initHandler中创建 */
    protected Handler dataHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // For a subclass this is its own simple name, for example "MyFaqActivity", not
        // "AppBaseActivity".
        TAG = getClass().getSimpleName();
        loadExtras();
        setContentLayout();
        initHandler();
        initData();
        findViews();
        setListeners();
        afterBindListeners();
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * 读取Intent参数
     */
    protected void loadExtras() {
    }

    /**
     * 设置布局
     */
    protected void setContentLayout() {
    }

    /**
     * 创建Handler
     */
    protected void initHandler() {
    }

    /**
     * 初始化数据
     */
    protected void initData() {
    }

    /**
     * 查找控件
     */
    protected void findViews() {
    }

    /**
     * 设置监听
     */
    protected void setListeners() {
    }

    /**
     * 监听设置完成之后
     */
    protected void afterBindListeners() {
    }

    /**
     * 释放资源, 在onDestroy中调用
     */
    protected void release() {
    }

    /**
     * Empty default; subclasses that pass this as a click listener, as ImageZoomAct does, override
     * it and dispatch on the view id.
     */
    @Override
    public void onClick(View v) {
    }
}
