/*
 * Base activity that keeps itself in the application's ActivityStack from onCreate until
 * onDestroy, so that ActivityStack.finishAll can close it.
 */
package com.obdera.frame.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Activity 基类：创建时登记到 ActivityStack，销毁时移除
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.getInstance().getActivityStack().add(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so the stack drops it before teardown starts.
        BaseApplication.getInstance().getActivityStack().removeActivity(this);
        super.onDestroy();
    }
}
