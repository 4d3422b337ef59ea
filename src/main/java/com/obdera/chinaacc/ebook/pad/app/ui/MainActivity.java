/*
 * Entry screen: restores the last signed-in user, sends first-time users to LeadMajorActivity, and
 * otherwise hosts the bookshelf, bookshop and "my" areas. setContentLayout may finish the activity
 * before any layout is set, which is why findViews, setListeners, afterBindListeners and onResume
 * return early when isFinishing. Shelf and shop fragments share main_lay, while "my" shows
 * myLayout with a right-hand container; showFragment looks each fragment up by tag and creates it
 * once, and transactions hide and show instead of replacing. selectedTab and selectedItem remember
 * the marked views, tabFragment and rightFragment the visible fragments. A ContentObserver on the
 * push history feeds dataHandler so the unread badge follows changes, and release unregisters it.
 */
package com.obdera.chinaacc.ebook.pad.app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.dao.MajorDao;
import com.obdera.chinaacc.ebook.pad.app.dao.UserDao;
import com.obdera.chinaacc.ebook.pad.app.entity.KeyValue;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.main.MajorSelectFragment;
import com.obdera.chinaacc.ebook.pad.app.ui.main.MessageFragment;
import com.obdera.chinaacc.ebook.pad.app.ui.main.SettingFragment;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.bookshelf.ui.BookShelfFragment;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.BookShopFragment;
import com.obdera.chinaacc.ebook.pad.exam.ui.MyExercisesFragment;
import com.obdera.chinaacc.ebook.pad.jpush.JPushHistoryContentProvider;
import com.obdera.chinaacc.ebook.pad.jpush.notice.PushStateHelper;
import com.obdera.frame.jpush.ui.PushHistoryObserver;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

/**
 * 主界面(启动页)
 * <p>
 * 启动时恢复上次登录的用户; 还没有选择专业时先进入专业选择。
 * 三个标签: 书架、书城(Fragment用hide/show切换)和"我的"; "我的"左侧为用户信息和菜单,
 * 右侧容器中切换我的练习、我的专业、消息、设置, 我的答疑在单独的页面中打开。
 */
public class MainActivity extends AppBaseActivity {

    /**
     * Fragment tags: showFragment finds existing fragments by these, and any tag not matched
     * earlier in its chain creates a SettingFragment.
     */
    private static final String TAG_SHELF = "bookshelf";
    private static final String TAG_SHOP = "bookshop";
    private static final String TAG_EXERCISES = "exercises";
    private static final String TAG_MAJOR = "major";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_SETTING = "setting";

    private TextView shelfTab, shopTab, myTab;
    private View myLayout;
    private TextView userNameView, loginButton, msgCountView;
    private View examItem, majorItem, faqItem, messageItem, settingItem;

    /** 当前选中的标签和"我的"菜单项 */
    private View selectedTab, selectedItem;
    /** 书架或书城中正在显示的, 在"我的"时为null */
    private Fragment tabFragment;
    /** "我的"右侧正在显示的 */
    private Fragment rightFragment;

    private PushHistoryObserver messageObserver;

    @Override
    protected void setContentLayout() {
        restoreSession();
        // Without a saved selection or stored majors the user goes back to major selection;
        // setContentView is then skipped, so later hooks must not touch views.
        if (!hasSelectedMajors()) {
            // 首次启动(或注销后)还没有选择专业
            startActivity(new Intent(this, LeadMajorActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
    }

    /**
     * 恢复上次登录的用户
     */
    private void restoreSession() {
        String uid = AppSettings.getInstance().getUid();
        // Skipped when a session is already active (LoginActivity.saveSession and a previous
        // restore both set autoPlay) or no uid is saved.
        if (PageExtra.isAutoPlay() || StringUtils.isEmpty(uid)) {
            return;
        }
        // findUser's value is used as the user name; nothing is restored if the local table has no
        // such user.
        KeyValue user = new UserDao(this).findUser(uid);
        if (user != null) {
            PageExtra.setMemberId(uid);
            PageExtra.setUserName(user.getValue());
            // 昵称不在用户表中, 用用户名
            PageExtra.setUserNick(user.getValue());
            // Marks the session as restored so the next call returns at the first check.
            PageExtra.setAutoPlay(true);
        }
    }

    private boolean hasSelectedMajors() {
        String ids = AppSettings.getInstance().getMajorSelectIdList();
        // Empty, "[]" and "null" all mean no choice, since Gson writes "[]" for an empty list and
        // "null" for a null one; saved ids alone are not enough, as the major table must also have
        // rows.
        return StringUtils.isNotEmpty(ids) && !"[]".equals(ids) && !"null".equals(ids)
                && new MajorDao(this).hasMajors();
    }

    @Override
    protected void initHandler() {
        dataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 推送消息历史有变化
                if (msg.what == 12357001) {
                    // Only this what value is handled; other messages sent to dataHandler are
                    // ignored.
                    refreshMessageCount();
                }
            }
        };
    }

    @Override
    protected void findViews() {
        // True after setContentLayout redirected to major selection, when no views exist.
        if (isFinishing()) {
            return;
        }
        shelfTab = (TextView) findViewById(R.id.tv_bookshelf);
        shopTab = (TextView) findViewById(R.id.tv_bookshop);
        myTab = (TextView) findViewById(R.id.tv_my);
        myLayout = findViewById(R.id.ll_my);
        userNameView = (TextView) findViewById(R.id.tv_username);
        loginButton = (TextView) findViewById(R.id.btn_user_login_txt);
        msgCountView = (TextView) findViewById(R.id.msg_count);
        examItem = findViewById(R.id.tv_my_exam);
        majorItem = findViewById(R.id.tv_my_major);
        faqItem = findViewById(R.id.tv_my_faq);
        messageItem = findViewById(R.id.rl_message);
        settingItem = findViewById(R.id.tv_setting);
    }

    @Override
    protected void setListeners() {
        if (isFinishing()) {
            return;
        }
        // Each of these views routes to onClick, which dispatches on view id.
        View[] views = {shelfTab, shopTab, myTab, loginButton, examItem, majorItem, faqItem,
                messageItem, settingItem};
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    protected void afterBindListeners() {
        if (isFinishing()) {
            return;
        }
        boolean loggedIn = AppUtils.isLoggedIn();
        // Offline time is requested only for a logged-in user with a network.
        if (loggedIn && NetworkUtils.isNetworkAvailable(this)) {
            AppUtils.requestOfflineTime(this);
        }
        // Push login state is true only when logged in and push is accepted.
        PushStateHelper.sendLoginState(this, loggedIn && AppSettings.getInstance().isAcceptJpush());

        messageObserver = new PushHistoryObserver(dataHandler);
        // notifyForDescendants is true, so changes to any URI under CONTENT_URI also reach the
        // observer.
        getContentResolver().registerContentObserver(JPushHistoryContentProvider.CONTENT_URI,
                true, messageObserver);
        // selectedTab is still null here, so showTab runs and the shelf is the first area shown.
        showTab(shelfTab, TAG_SHELF);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        // 从登录页、购物车等返回时刷新
        refreshUserInfo();
        refreshMessageCount();
        Fragment shop = getSupportFragmentManager().findFragmentByTag(TAG_SHOP);
        // getView is null before the fragment creates its views or after they are destroyed; the
        // cart badge is refreshed only when they exist.
        if (shop != null && shop.getView() != null) {
            ((BookShopFragment) shop).refreshCartBadge();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bookshelf:
                showTab(shelfTab, TAG_SHELF);
                break;
            case R.id.tv_bookshop:
                showTab(shopTab, TAG_SHOP);
                break;
            case R.id.tv_my:
                showMy();
                break;
            case R.id.btn_user_login_txt:
                AppUtils.startLoginActivity(this);
                break;
            case R.id.tv_my_exam:
                showRight(examItem, TAG_EXERCISES);
                break;
            case R.id.tv_my_major:
                showRight(majorItem, TAG_MAJOR);
                break;
            case R.id.tv_my_faq:
                // My FAQ needs a logged-in user; others are sent to login.
                if (AppUtils.isLoggedIn()) {
                    startActivity(new Intent(this, MyFaqActivity.class));
                } else {
                    AppUtils.startLoginActivity(this);
                }
                break;
            case R.id.rl_message:
                showRight(messageItem, TAG_MESSAGE);
                break;
            case R.id.tv_setting:
                showRight(settingItem, TAG_SETTING);
                break;
            default:
                break;
        }
    }

    /**
     * 显示书架或书城
     */
    private void showTab(View tab, String tag) {
        // Tapping the current tab does nothing.
        if (selectedTab == tab) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Leaving "my" hides its layout and right fragment in this same transaction; coming from
        // "my", tabFragment is null and nothing else is hidden.
        hideMy(ft);
        if (tabFragment != null) {
            ft.hide(tabFragment);
        }
        tabFragment = showFragment(ft, R.id.main_lay, tag);
        // commitAllowingStateLoss does not throw after the state is saved, but such a change may
        // be lost if the activity is later restored.
        ft.commitAllowingStateLoss();
        select(tab, true);
    }

    /**
     * 显示"我的", 右侧默认为我的练习
     */
    private void showMy() {
        if (selectedTab == myTab) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (tabFragment != null) {
            ft.hide(tabFragment);
            // A null tabFragment while "my" is shown tells showTab there is no tab fragment to
            // hide.
            tabFragment = null;
        }
        myLayout.setVisibility(View.VISIBLE);
        // The first visit opens my exercises and marks its item; later visits show the last right
        // fragment again and keep selectedItem.
        if (rightFragment == null) {
            rightFragment = showFragment(ft, R.id.container_right, TAG_EXERCISES);
            select(examItem, false);
        } else {
            ft.show(rightFragment);
        }
        ft.commitAllowingStateLoss();
        select(myTab, true);
        refreshUserInfo();
        refreshMessageCount();
    }

    /**
     * 离开"我的"时隐藏它和右侧的Fragment
     */
    private void hideMy(FragmentTransaction ft) {
        // showTab calls this on every switch, so it returns at once unless "my" is visible.
        if (myLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        myLayout.setVisibility(View.GONE);
        if (rightFragment != null) {
            ft.hide(rightFragment);
            // Edit mode in my exercises ends whenever that fragment is hidden.
            exitExerciseEdit();
        }
    }

    /**
     * 在"我的"右侧显示菜单项对应的Fragment
     */
    private void showRight(View item, String tag) {
        // Tapping the open menu item does nothing.
        if (selectedItem == item) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (rightFragment != null) {
            ft.hide(rightFragment);
            exitExerciseEdit();
        }
        // The fragment becomes rightFragment whether it was just created or only shown again.
        rightFragment = showFragment(ft, R.id.container_right, tag);
        ft.commitAllowingStateLoss();
        select(item, false);
    }

    /**
     * 显示tag对应的Fragment, 第一次显示时创建并加入容器
     */
    private Fragment showFragment(FragmentTransaction ft, int containerId, String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // Fragments are never removed here, so after the first visit each one is only shown again
        // and keeps its views.
        if (fragment != null) {
            ft.show(fragment);
            return fragment;
        }
        if (TAG_SHELF.equals(tag)) {
            fragment = new BookShelfFragment();
        } else if (TAG_SHOP.equals(tag)) {
            fragment = new BookShopFragment();
        } else if (TAG_EXERCISES.equals(tag)) {
            fragment = new MyExercisesFragment();
        } else if (TAG_MAJOR.equals(tag)) {
            fragment = new MajorSelectFragment();
        } else if (TAG_MESSAGE.equals(tag)) {
            fragment = new MessageFragment();
        } else {
            fragment = new SettingFragment();
        }
        // Added under its tag so the lookup above finds it next time.
        ft.add(containerId, fragment, tag);
        return fragment;
    }

    /**
     * 离开我的练习时退出编辑状态
     */
    private void exitExerciseEdit() {
        // Only my exercises has an edit mode to leave; for other fragments this does nothing.
        if (rightFragment instanceof MyExercisesFragment) {
            ((MyExercisesFragment) rightFragment).exitEditMode();
        }
    }

    /**
     * 标记选中的标签(isTab)或菜单项
     */
    private void select(View view, boolean isTab) {
        // Tabs and menu items keep separate selections, so marking a menu item leaves the "my" tab
        // marked.
        View old = isTab ? selectedTab : selectedItem;
        if (old != null) {
            old.setSelected(false);
        }
        view.setSelected(true);
        if (isTab) {
            selectedTab = view;
        } else {
            selectedItem = view;
        }
    }

    /**
     * 用户信息: 已登录显示昵称, 未登录显示登录按钮
     */
    private void refreshUserInfo() {
        if (AppUtils.isLoggedIn()) {
            String nick = PageExtra.getUserNick();
            // Falls back to the user name when no nick is set; restoreSession sets both to the
            // same value.
            userNameView.setText(StringUtils.isNotEmpty(nick) ? nick : PageExtra.getUserName());
            loginButton.setVisibility(View.GONE);
        } else {
            userNameView.setText(R.string.main_not_login);
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 未读消息数
     */
    private void refreshMessageCount() {
        int count = 0;
        // Counts rows whose state is "0"; only _id is requested because only the row count is
        // used.
        Cursor cursor = getContentResolver().query(JPushHistoryContentProvider.CONTENT_URI,
                new String[]{"_id"}, "state=?", new String[]{"0"}, null);
        if (cursor != null) {
            count = cursor.getCount();
            // Closed right after counting, since the cursor is not kept.
            cursor.close();
        }
        msgCountView.setText(String.valueOf(count));
        // The badge is hidden when the count is zero.
        msgCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void release() {
        // Null when the activity redirected to major selection before afterBindListeners
        // registered it.
        if (messageObserver != null) {
            getContentResolver().unregisterContentObserver(messageObserver);
        }
    }
}
