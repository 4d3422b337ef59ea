/*
 * Shows the settings screen and handles each of its actions: the push-message and
 * auto-collect-mistake switches, feedback and about dialogs, clearing all local data, logout,
 * debug logging and a horizontal list of recommended apps. The two switches keep their on/off
 * state in the view tag and write it to AppSettings. The push switch also broadcasts a Login or
 * Logout action, through one shared intent restricted to this app's package. Clearing data runs on
 * a worker thread, reports its result to messageHandler as a toast, and schedules restartRunnable
 * one second later. The recommended list comes from MoreAppDao when it reports stored apps,
 * otherwise from a Volley request, or from three built-in entries when offline.
 */
package com.obdera.chinaacc.ebook.pad.app.ui.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.adapter.AppRecommendAdapter;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.dao.MoreAppDao;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.network.RecommendListRequest;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.CommonDialogFragment;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.app.util.DbSaveTask;
import com.obdera.chinaacc.ebook.pad.app.util.EventUtil;
import com.obdera.chinaacc.ebook.pad.app.view.ConfirmDialog;
import com.obdera.chinaacc.ebook.pad.app.view.HorizontalListView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.entity.AppInfo;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.AppExitUtil;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.frame.util.FileUtils;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.DialogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置页面
 */
public class SettingFragment extends Fragment implements OnClickListener {

    /**
     * Log tag for deleteAppData's info and error lines; errorListener logs under its own fixed tag
     * instead.
     */
    protected String tag = "SettingFragment";
    private TextView titleView;
    private TextView quitButton;
    private ImageView messageSwitch;
    private ImageView errorSwitch;
    private RelativeLayout aboutUsLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout contentLayout;
    private HorizontalListView recommendList;
    private TextView debugText;
    private View logContainer;
    private View sendLogView;

    /**
     * Shared by refreshSwitches and the push-switch click, which both set its action before it is
     * sent, so it always carries the action matching the current push setting.
     */
    private Intent broadcastIntent;

    private AppRecommendAdapter recommendAdapter;
    private MoreAppDao moreAppDao;

    /**
     * Written by preDrawListener from contentLayout's measurement; the width is cast to int and
     * passed to the feedback and about dialogs.
     */
    private float layoutWidth;
    private float layoutHeight;

    private FeedbackFragment feedbackFragment;
    private AboutFragment aboutFragment;
    /**
     * Assigned only in showLocalRecommendApps; refreshRecommendApps compares its first element
     * with the stored list to decide whether to build a new adapter.
     */
    private List<AppInfo> recommendApps;

    private View rootView;

    /**
     * Registered in onResume and removed in onPause, so the size is refreshed before each draw
     * only while the fragment is resumed; returning true lets the draw proceed.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    layoutWidth = contentLayout.getMeasuredWidth();
                    layoutHeight = contentLayout.getMeasuredHeight();
                    return true;
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentLayout = (RelativeLayout) rootView.findViewById(R.id.rv);
        rootView.findViewById(R.id.head_left).setVisibility(View.GONE);
        titleView = (TextView) rootView.findViewById(R.id.head_title);

        quitButton = (TextView) rootView.findViewById(R.id.quit); // 注销
        feedbackLayout = (RelativeLayout) rootView
                .findViewById(R.id.rl_problem_feedback);// 问题反馈
        clearCacheLayout = (RelativeLayout) rootView.findViewById(R.id.setting_clear);// 清除缓存
        aboutUsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_about_us);// 关于我们

        sendLogView = rootView.findViewById(R.id.rl_send_log);
        debugText = (TextView) rootView.findViewById(R.id.tv_open_debug);
        logContainer = rootView.findViewById(R.id.ll_log_container);
        // Runs on every view creation so the debug label and log container match the current
        // Logger.isDebug value.
        updateDebugView();

        titleView.setText("设置");

        // Created once per view and reused by every feedback or about click in onClick.
        feedbackFragment = new FeedbackFragment();

        aboutFragment = new AboutFragment();

        errorSwitch = (ImageView) rootView
                .findViewById(R.id.iv_error_set_auto); // 设置自动收藏错题开关
        messageSwitch = (ImageView) rootView
                .findViewById(R.id.iv_msg_set_auto); // 设置接收推送消息的开关

        recommendList = (HorizontalListView) view.findViewById(R.id.recommend_layout);
        moreAppDao = new MoreAppDao();

        broadcastIntent = new Intent();
        // 推送模块的接收者在清单中注册, 广播须指明本应用
        broadcastIntent.setPackage(getContext().getPackageName());
        // Must run before the broadcast below, because it sets the shared intent's action from the
        // stored push setting as well as the switch tags that onClick later casts to Boolean.
        refreshSwitches();
        // The quit button is shown only when PageExtra.isAutoPlay() is true. onResume() re-checks this
        // each time it runs.
        setQuitVisible(PageExtra.isAutoPlay());
        // Re-sends the stored push state each time the view is created, as the Login or Logout
        // action chosen by refreshSwitches.
        getContext().sendBroadcast(broadcastIntent);
        refreshRecommendApps();
        // Listeners are bound only after every view is found and the switch tags are set, so no
        // click can reach onClick with a missing tag.
        bindClickListeners();
    }

    private void bindClickListeners() {
        feedbackLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        errorSwitch.setOnClickListener(this);
        messageSwitch.setOnClickListener(this);
        quitButton.setOnClickListener(this);
        sendLogView.setOnClickListener(this);
        debugText.setOnClickListener(this);
        logContainer.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
    }

    /**
     * Syncs each switch's image and Boolean tag with AppSettings; the auto-collect branch writes
     * back the same value it just read, so that setting is left unchanged.
     */
    private void refreshSwitches() {
        if (AppSettings.getInstance().isAcceptJpush()) {
            messageSwitch.setImageResource(R.drawable.switch_on);
            messageSwitch.setTag(true);
            broadcastIntent.setAction("com.obdera.chinaacc.ebook.pad.Login");
        } else {
            messageSwitch.setImageResource(R.drawable.switch_off);
            messageSwitch.setTag(false);
            broadcastIntent.setAction("com.obdera.chinaacc.ebook.pad.Logout");
        }

        if (AppSettings.getInstance().isAutoCollectMistake()) {
            errorSwitch.setImageResource(R.drawable.switch_on);
            errorSwitch.setTag(true);
            AppSettings.getInstance().setAutoCollectMistake(true);
        } else {
            errorSwitch.setImageResource(R.drawable.switch_off);
            errorSwitch.setTag(false);
            AppSettings.getInstance().setAutoCollectMistake(false);
        }
    }

    /**
     * Dispatches by view id; the send-log row and the debug label share one case. Each switch
     * flips from its tag: a tag of true becomes the off image, tag false and setting false.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quit:
                showLogoutDialog(); // 注销
                break;
            case R.id.iv_error_set_auto:
                EventUtil.logEvent(ModelApplication.getContext(), "SZ_ZDSC");
                // The cast relies on refreshSwitches having stored a Boolean tag before listeners
                // were bound.
                if ((Boolean) errorSwitch.getTag()) {
                    errorSwitch.setImageResource(R.drawable.switch_off);
                    errorSwitch.setTag(false);
                    AppSettings.getInstance().setAutoCollectMistake(false);
                } else {
                    errorSwitch.setImageResource(R.drawable.switch_on);
                    errorSwitch.setTag(true);
                    AppSettings.getInstance().setAutoCollectMistake(true);
                }
                break;
            case R.id.iv_msg_set_auto: // 设置消息接收
                EventUtil.logEvent(ModelApplication.getContext(), "SZ_TSXX");
                if ((Boolean) messageSwitch.getTag()) {
                    messageSwitch.setImageResource(R.drawable.switch_off);
                    messageSwitch.setTag(false);
                    broadcastIntent.setAction("com.obdera.chinaacc.ebook.pad.Logout");
                    AppSettings.getInstance().setAcceptJpush(false);
                } else {
                    messageSwitch.setImageResource(R.drawable.switch_on);
                    messageSwitch.setTag(true);
                    broadcastIntent.setAction("com.obdera.chinaacc.ebook.pad.Login");
                    AppSettings.getInstance().setAcceptJpush(true);
                }
                // Sent after the action is updated, in both directions, so the receiver sees the
                // new state.
                getContext().sendBroadcast(broadcastIntent);
                break;

            case R.id.rl_problem_feedback: // 问题反馈
                EventUtil.logEvent(ModelApplication.getContext(), "SZ_WTFK");
                // layoutWidth stays 0 until the pre-draw listener added in onResume() has run once. A
                // click before the first draw passes width 0.
                feedbackFragment.showDialog(getFragmentManager(), (int) layoutWidth);
                break;
            case R.id.setting_clear: // 清除缓存
                showClearCacheDialog();
                break;
            case R.id.rl_about_us: // 关于我们
                EventUtil.logEvent(ModelApplication.getContext(), "SZ_GYWM");
                aboutFragment.showDialog(getFragmentManager(), (int) layoutWidth);
                break;
            case R.id.rl_send_log:
            case R.id.tv_open_debug:
                toggleDebugMode();
                break;
            case R.id.ll_log_container:
                Logger.showLog(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * 展示清空缓存对话框
     */
    private void showClearCacheDialog() {
        // The dialog is shown before its content view is filled in, then the title, warning
        // message and button texts are set.
        final ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
        confirmDialog.show();
        ConfirmDialog.DialogView dialogView = confirmDialog.getContentView();
        dialogView.titleView.setText("请确认");
        dialogView.messageView
                .setText(Html
                        .fromHtml("<font color='#FF0000'>！！！警告！！！</font><br>此操作将永久删除该应用的所有本地数据，包括已下载的书籍，缓存数据等，慎用此功能！按确定删除。"));
        dialogView.cancelView.setText("取消");
        dialogView.confirmView.setText("确定");
        dialogView.confirmView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog closes first; the progress dialog is made non-cancelable so
                // it stays up while files are deleted.
                confirmDialog.cancel();
                final ProgressDialog dialog = DialogUtil.createProgressDialog(getContext(),
                        "清理中...");
                dialog.setCancelable(false);
                dialog.show();
                // Deletion runs off the main thread; the toast and restart go through
                // messageHandler, built with the Looper of the thread that constructed the
                // fragment.
                new Thread() {
                    @Override
                    public void run() {
                        // App data is deleted first and the preferences are cleared second. The restart
                        // is posted either way, so the app restarts even when clearing fails.
                        deleteAppData();
                        clearCache();
                        // The 1000 ms delay leaves time for the result toast to appear before the
                        // app restarts.
                        messageHandler.postDelayed(restartRunnable, 1000);
                        dialog.cancel();
                    }
                }.start();
            }
        });
    }

    /**
     * 点击确定移除该应用的所有数据，相当于用户重新安装了这个应用
     */
    private void deleteAppData() {
        // Both deletions share one try block, so if the first throws, the external folder is not
        // deleted and only the exception message is logged.
        try {
            // 删除db，shares_prefs数据库
            FileUtils.deleteFile("/data/data/"
                    + getContext().getPackageName());
            Logger.info(tag, "删除私有目录数据库");
            // 删除存储卡应用目录
            FileUtils.deleteFile(AppUtils
                    .getExternalStoragePath()
                    + File.separator
                    + AssetConfig.getInstance().getProperties()
                    .getProperty("basepath"));
            Logger.info(tag, "删除存储卡目录");
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    /**
     * Reports through messageHandler: 100 after preferences are cleared, 101 if clearing throws;
     * both toasts tell the user the app will restart.
     */
    public void clearCache() {
        try {
            AppUtils.clearPreferences(getContext());
            messageHandler.sendEmptyMessage(100);
        } catch (Exception e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(101);
        }
    }

    /**
     * Starts this package's launch activity; FLAG_ACTIVITY_CLEAR_TOP removes activities above it
     * if it is already in the task.
     */
    private void restartApp() {
        Intent intent = getContext().getPackageManager()
                .getLaunchIntentForPackage(AppInfoUtil.getPackageName(getContext()));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no layout space.
     */
    private void setQuitVisible(boolean visible) {
        if (visible) {
            quitButton.setVisibility(View.VISIBLE);
        } else {
            quitButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume, since PageExtra.isAutoPlay() may differ from its value
        // when the view was created.
        setQuitVisible(PageExtra.isAutoPlay());
        contentLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        contentLayout.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
    }

    /**
     * Handles only codes 100 and 101 from clearCache; toasts use the application instance as
     * context rather than this fragment.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    Toast.makeText(BaseApplication.getInstance(), "清除数据成功,程序将自动重启，请稍候",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 101:
                    Toast.makeText(BaseApplication.getInstance(), "缓存清除失败,程序将自动重启，请稍候",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs after the delay posted in the clear-data flow: releases the application's resources,
     * starts the launch activity, then exits.
     */
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            ModelApplication.getInstance().release();
            restartApp();
            AppExitUtil.exit(getContext());
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The list is reloaded only when the fragment is shown again (hidden false), not when it
        // becomes hidden.
        if (!hidden) {
            refreshRecommendApps();
        }
    }

    /**
     * 刷新推荐App列表
     */
    private void refreshRecommendApps() {
        // When the DAO reports stored apps but returns null or an empty list, nothing changes and
        // no network request is made.
        if (moreAppDao.hasMoreApps()) {
            List<AppInfo> storedApps = moreAppDao.getMoreApps();
            if (storedApps != null && storedApps.size() != 0) {
                // A new adapter is built when none exists, when recommendApps is null, or when the
                // two first elements are not the same object; otherwise the existing adapter is
                // only notified.
                if (recommendAdapter == null || recommendApps == null
                        || storedApps.get(0) != recommendApps.get(0)) {
                    recommendAdapter = new AppRecommendAdapter(getContext(), storedApps);
                    recommendList.setAdapter(recommendAdapter);
                } else {
                    recommendAdapter.notifyDataSetChanged();
                }
            }
        } else {
            loadRecommendApps();
        }
    }

    /**
     * 加载推荐App数据
     */
    private void loadRecommendApps() {
        // Without a network the built-in list is shown and a warning toast appears instead of a
        // request.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            String appKey = AppInfoUtil.getAppKey(getContext());
            // Stored time value from AppSettings, sent unchanged as the preTime parameter.
            String preTime = AppSettings.getInstance().getMoreAppTime();
            String time = DateUtil.formatDateTime(new Date());
            // pkey is the MD5 hex of time, appKey and the login personal key joined in that order;
            // time and appKey are also sent as plain parameters.
            String sourceStr = time + appKey + AppConfig.getLoginPersonalKey();
            String pkey = Md5Util.md5Hex(sourceStr);

            Map<String, String> params = new HashMap<String, String>();
            params.put("pkey", pkey);
            params.put("time", time);
            params.put("appKey", appKey);
            params.put("preTime", preTime);

            String url = StringUtils.buildUrl(AppConfig.getMemberApi() + ApiUrls.RECOMMEND_APPS_URL, params);

            Logger.info("MoreApp", url);
            // Queued on the application-wide Volley queue; results go to recommendListener or
            // errorListener.
            BaseApplication.getInstance().getRequestQueue()
                    .add(new RecommendListRequest(url, recommendListener, errorListener));
        } else {
            showLocalRecommendApps();
            AppUtils.showResToast(getContext(), R.drawable.tips_warning,
                    R.string.please_online_fault);
        }
    }

    /**
     * 展示本地推荐App列表
     */
    private void showLocalRecommendApps() {
        // Three fixed entries with ids "0", "1" and "2", each with name and icon resources and a
        // download link under the member API.
        AppInfo app1 = new AppInfo();
        app1.setAppId("0");
        app1.setNameRes(R.string.app_name1);
        app1.setPackageName("com.obdera.chinaacc.pad");
        app1.setDownloadLink(AppConfig.getMemberApi() + ApiUrls.RECOMMEND_APP1_URL);
        app1.setIconRes(R.drawable.recommend_app1);
        AppInfo app2 = new AppInfo();
        app2.setAppId("1");
        app2.setNameRes(R.string.app_name2);
        app2.setPackageName("com.obdera.chinaacc.mobileClass.pad");
        app2.setDownloadLink(AppConfig.getMemberApi() + ApiUrls.RECOMMEND_APP2_URL);
        app2.setIconRes(R.drawable.recommend_app2);
        //继教的
        AppInfo app3 = new AppInfo();
        app3.setAppId("2");
        app3.setNameRes(R.string.app_name3);
        app3.setPackageName("com.obdera.chinaacc.jijiao.pad");
        app3.setDownloadLink(AppConfig.getMemberApi() + ApiUrls.RECOMMEND_APP3_URL);
        app3.setIconRes(R.drawable.recommend_app3);
        recommendApps = new ArrayList<AppInfo>();
        recommendApps.add(app1);
        recommendApps.add(app2);
        recommendApps.add(app3);
        // An existing adapter keeps the list it was built with and is only notified to redraw.
        if (recommendAdapter == null) {
            recommendAdapter = new AppRecommendAdapter(getContext(), recommendApps);
            recommendList.setAdapter(recommendAdapter);
        } else {
            recommendAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Confirms logout with a CommonDialogFragment; the right button logs out and sets the
     * transition animation, while the left button's handler is empty.
     */
    protected void showLogoutDialog() {
        new CommonDialogFragment()
                .setContent("注销后本地数据会被清空,是否继续?")
                .setLeftText("取消")
                .setRightText("确定", R.color.common_blue)
                .setListener(new CommonDialogFragment.DialogClickListener() {
                    @Override
                    public void onRightClick() {
                        // 注销
                        AppUtils.logout(getContext());
                        getActivity().overridePendingTransition(
                                R.anim.push_left_in, R.anim.activity_anim);
                    }

                    @Override
                    public void onLeftClick() {
                    }
                }).show(getFragmentManager(), "cancelLoginDialog");
    }

    /**
     * 应用推荐位列表监听
     */
    Response.Listener<List<AppInfo>> recommendListener = new Response.Listener<List<AppInfo>>() {
        // A non-empty response is saved on a new thread by DbSaveTask; this listener does not
        // touch the adapter itself.
        @Override
        public void onResponse(List<AppInfo> response) {
            if (response != null && response.size() > 0) {
                new Thread(new DbSaveTask(response)).start();
            }
        }
    };

    /**
     * 错误提示
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        // Logs a fixed message without the error details; the list shown stays as it was.
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.error("SplashActivity", "应用推荐获取失败");
        }
    };

    /**
     * Sets the label and container for the state being switched to, then flips and persists the
     * flag. Example: isDebug true shows "closed", hides the container, and saves false.
     */
    public void toggleDebugMode() {
        if (Logger.isDebug) {
            debugText.setText("已关闭调试模式");
            logContainer.setVisibility(View.GONE);
        } else {
            debugText.setText("已启用调试模式");
            logContainer.setVisibility(View.VISIBLE);
        }
        Logger.isDebug = !Logger.isDebug;
        AppSettings.getInstance().setUsingDebug(Logger.isDebug);
        Logger.debug("dev", " logger.isdebug" + Logger.isDebug);
    }

    /**
     * Shows the label and container for the current flag without changing it or saving it.
     */
    public void updateDebugView() {
        if (Logger.isDebug) {
            debugText.setText("已开启调试模式");
            logContainer.setVisibility(View.VISIBLE);
        } else {
            debugText.setText("已关闭调试模式");
            logContainer.setVisibility(View.GONE);
        }
    }

}
