/*
 * Shows a single FaqListFragment in this activity's layout. The fragment is created in the
 * afterBindListeners hook, which AppBaseActivity calls at the end of onCreate.
 */
package com.obdera.chinaacc.ebook.pad.app.ui;

import android.os.Bundle;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.faq.ui.FaqListFragment;

/**
 * 我的答疑: 在fl_root中显示全部提问列表(不限图书), 答疑详情也加在fl_root中; 列表的返回按钮关闭本页回到主界面
 */
public class MyFaqActivity extends AppBaseActivity {

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_my_faq);
    }

    @Override
    protected void afterBindListeners() {
        // After a configuration change the fragment manager restores the earlier list into
        // fl_root, so this check keeps a second list from being added on top of it.
        if (getSupportFragmentManager().findFragmentById(R.id.fl_root) == null) {
            FaqListFragment faqListFragment = new FaqListFragment();
            Bundle args = new Bundle();
            // 空的图书id表示全部图书
            args.putString("bookId", "");
            faqListFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_root, faqListFragment).commit();
        }
    }
}
