/*
 * Robolectric tests of the settings page reached from the my pane. setUp resets state, chooses a
 * major, builds MainActivity and opens the my pane; openSetting() then switches to the setting
 * fragment and keeps its root view in setting. Tests flip switches and check the saved settings,
 * reach dialogs through dialog(), which finds an added DialogFragment by type, and use waitFor on
 * toasts, tables or stub-server records for asynchronous work. The tests cover the push and
 * mistake switches, the debug log, clearing data with restart, about and the update check,
 * feedback checks and upload, and recommended apps online and offline.
 */
package com.obdera.chinaacc.ebook.pad.app.ui.main;

import static com.obdera.chinaacc.ebook.pad.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.dao.MoreAppDao;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.app.view.ConfirmDialog;
import com.obdera.frame.log.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;

import cn.jpush.android.api.JPushInterface;

/**
 * 设置: 推送、自动收藏错题、调试和日志、清除数据、关于(检查更新)、问题反馈、推荐应用
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * JUnit rule around every test; server.server.list() reads what the app sent to the stub
	 * server.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	private MainActivity main;
	/**
	 * Root view from the last openSetting() call; the helpers below read from it, so tests call
	 * openSetting() before using them.
	 */
	private View setting;

	@Before
	public void setUp() throws Exception {
		AppTestState.reset();
		AppTestState.chooseMajor();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Every test starts on the my pane, where the settings entry lives.
		click(main.findViewById(R.id.tv_my));
	}

	private void openSetting() {
		click(main.findViewById(R.id.tv_setting));
		// The fragment is looked up by its "setting" tag after the click's looper work has run, so
		// its view exists by then.
		setting = main.getSupportFragmentManager().findFragmentByTag("setting").getView();
	}

	private ViewGroup recommendedApps() {
		// The app entries are the children of the first child of recommend_layout, one child per
		// app.
		return (ViewGroup) ((ViewGroup) setting.findViewById(R.id.recommend_layout)).getChildAt(0);
	}

	private static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushAndMistakeSwitches() {
		openSetting();
		// The switch starts from whatever is saved, so checks are relative: one click flips
		// isAcceptJpush and leaves the push stopped state equal to the old value, and a second
		// click restores both.
		boolean push = AppSettings.getInstance().isAcceptJpush();
		click(setting.findViewById(R.id.iv_msg_set_auto));
		assertEquals(!push, AppSettings.getInstance().isAcceptJpush());
		// 推送模块收到广播后停止或恢复推送
		assertEquals(push, JPushInterface.isPushStopped(main));
		click(setting.findViewById(R.id.iv_msg_set_auto));
		assertEquals(push, AppSettings.getInstance().isAcceptJpush());
		assertEquals(!push, JPushInterface.isPushStopped(main));

		boolean collect = AppSettings.getInstance().isAutoCollectMistake();
		click(setting.findViewById(R.id.iv_error_set_auto));
		assertEquals(!collect, AppSettings.getInstance().isAutoCollectMistake());
	}

	@Test
	public void debugSwitchShowsLog() {
		openSetting();
		// Logger's debug flag is cleared first; the switch is then expected to turn debug on and
		// show the log container.
		Logger.isDebug = false;
		click(setting.findViewById(R.id.tv_open_debug));
		assertTrue(AppSettings.getInstance().isUsingDebug());
		assertEquals(View.VISIBLE, setting.findViewById(R.id.ll_log_container).getVisibility());
		// A line logged while debug is on must appear in the first TextView of the log dialog
		// opened by tapping the container.
		Logger.info("SettingTest", "一行日志");
		click(setting.findViewById(R.id.ll_log_container));
		ViewGroup log = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(((TextView) log.getChildAt(0)).getText().toString().contains("一行日志"));
		click(setting.findViewById(R.id.tv_open_debug));
		assertFalse(AppSettings.getInstance().isUsingDebug());
		assertEquals(View.GONE, setting.findViewById(R.id.ll_log_container).getVisibility());
	}

	@Test
	public void clearDataDeletesAndRestarts() {
		openSetting();
		// 存储卡上下载的书
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File appDir = new File(Environment.getExternalStorageDirectory(), "ebookpad");
		assertTrue(new File(appDir, "book/9001").mkdirs());
		click(setting.findViewById(R.id.setting_clear));
		((ConfirmDialog) ShadowDialog.getLatestDialog()).getContentView().confirmView.performClick();
		// The success toast marks the end of clearing; the restart comes after a delay, so the
		// looper is advanced one second before checking.
		waitFor(() -> "清除数据成功,程序将自动重启，请稍候".equals(AppTestState.latestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// Afterwards the folder is gone, the saved major list is empty, this process was killed
		// and MainActivity was started from the application.
		assertFalse(appDir.exists());
		assertEquals("", AppSettings.getInstance().getMajorSelectIdList());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionTextAndChecksUpdate() {
		openSetting();
		click(setting.findViewById(R.id.rl_about_us));
		// About is a DialogFragment, so its views are read from the dialog window's decor view.
		View about = dialog(AboutFragment.class);
		assertEquals("1.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
		assertTrue(text.startsWith("本应用为会计考试考生提供电子书阅读与练习"));

		// The update check goes to the stub server, which reports no newer version.
		click(about.findViewById(R.id.update_apk));
		waitFor(() -> "已是最新版本".equals(AppTestState.latestToast()));
	}

	@Test
	public void feedbackIsCheckedAndStoredByServer() {
		openSetting();
		click(setting.findViewById(R.id.rl_problem_feedback));
		View feedback = dialog(FeedbackFragment.class);
		((TextView) feedback.findViewById(R.id.ideaEditText)).setText("太短");
		click(feedback.findViewById(R.id.head_right_tv));
		// Two characters is under the six-character minimum: a toast is shown and the dialog stays
		// added.
		assertEquals("反馈内容不能少于6个字", AppTestState.latestToast());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("feedback").isAdded());

		((TextView) feedback.findViewById(R.id.ideaEditText)).setText("希望增加夜间模式的亮度调节");
		((TextView) feedback.findViewById(R.id.phoneEditText)).setText("13800000000");
		click(feedback.findViewById(R.id.head_right_tv));
		// Once valid, content and contact reach the server as one feedback record, and the dialog
		// is then removed from the manager.
		waitFor(() -> server.server.list("feedback").size() == 1);
		assertEquals("希望增加夜间模式的亮度调节", server.server.list("feedback").get(0).get("content"));
		assertEquals("13800000000", server.server.list("feedback").get(0).get("contact"));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("feedback"));
	}

	@Test
	public void recommendedAppsFetchedIntoTableThenShownOffline() {
		openSetting();
		// Opening settings fetches three apps into the MoreAppDao table; waiting on the table
		// proves they were stored.
		waitFor(() -> new MoreAppDao().getMoreApps() != null && new MoreAppDao().getMoreApps().size() == 3);
		// Going offline, then leaving and reopening settings, makes the page build its list while
		// only the stored table can supply it.
		AppTestState.goOffline();
		click(main.findViewById(R.id.tv_my_major));
		click(main.findViewById(R.id.tv_setting));

		ViewGroup apps = recommendedApps();
		assertEquals(3, apps.getChildCount());
		assertEquals("视频课堂", ((TextView) apps.getChildAt(0).findViewById(R.id.tv_appname1)).getText().toString());
		// 点图标: 未安装时打开下载地址
		click(apps.getChildAt(0).findViewById(R.id.iv_appicon1));
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppConfig.getMemberApi() + "/apps/app1", open.getDataString());
	}

	@Test
	public void recommendedAppsOfflineWithoutTableAreBuiltIn() {
		// Offline with no stored table: the fetch fails with the network toast, three built-in
		// entries are shown and the table stays empty.
		AppTestState.goOffline();
		openSetting();
		assertEquals("网络连接失败，请检查网络后重试", AppTestState.latestToast());
		assertEquals(3, recommendedApps().getChildCount());
		assertEquals("会计网校",
				((TextView) recommendedApps().getChildAt(0).findViewById(R.id.tv_appname1)).getText().toString());
		assertFalse(new MoreAppDao().hasMoreApps());
	}

	/**
	 * Returns the decor view of the first added DialogFragment of the given type; fails the test
	 * with the type's simple name when none is added.
	 */
	private View dialog(Class<? extends DialogFragment> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return ((DialogFragment) f).getDialog().getWindow().getDecorView();
			}
		}
		throw new AssertionError(type.getSimpleName());
	}
}
