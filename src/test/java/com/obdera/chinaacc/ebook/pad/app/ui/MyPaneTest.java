/*
 * Robolectric tests of the "my" pane of MainActivity. Every test resets the app state and chooses
 * a major, and the activity's requests are answered by the stub server. Tests drive the UI by
 * clicking view ids and then draining the main looper. right() reports which fragment the pane is
 * showing on the right, and push() feeds messages in through the push-history content provider.
 * The tests cover switching items, login gating of FAQ, keeping the shop tab across rotation, the
 * last major not being deselectable, and when messages are marked read.
 */
package com.obdera.chinaacc.ebook.pad.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.main.MajorSelectFragment;
import com.obdera.chinaacc.ebook.pad.app.ui.main.MessageFragment;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.BookShopFragment;
import com.obdera.chinaacc.ebook.pad.exam.ui.MyExercisesFragment;
import com.obdera.chinaacc.ebook.pad.jpush.JPushHistoryContentProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * "我的": 右侧切换我的练习、我的专业、我的答疑、消息; 我的专业至少保留一个; 消息历史和未读数
 */
@RunWith(RobolectricTestRunner.class)
public class MyPaneTest {

	/**
	 * JUnit rule wrapped around every test; the stub server it provides answers the app's requests
	 * during the test.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * Activity under test, built in setUp; tests that need an ActivityController build their own
	 * and replace it.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// State is reset and a major chosen before the activity is built, so it is created against
		// a fresh state with a major already selected.
		AppTestState.reset();
		AppTestState.chooseMajor();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** "我的"右侧正在显示的 */
	private Fragment right() {
		// Fragments switched away from stay in the manager and are only hidden, so only the
		// non-hidden one in container_right counts.
		for (Fragment each : main.getSupportFragmentManager().getFragments()) {
			if (each.getId() == R.id.container_right && !each.isHidden()) {
				return each;
			}
		}
		// Null when nothing visible sits in the right container, as after switching to the
		// bookshop.
		return null;
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		// Work a click posts to the main looper, such as fragment transactions, runs only when the
		// looper is idled, so every click is followed by idle() before asserting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myPaneSwitchesItsItems() {
		// Opening "my" shows ll_my with my exercises as the default right item, and the user name
		// reads 未登录 because setUp did not sign in.
		click(R.id.tv_my);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_my).getVisibility());
		assertTrue(right() instanceof MyExercisesFragment);
		assertEquals("未登录", ((TextView) main.findViewById(R.id.tv_username)).getText().toString());

		click(R.id.tv_my_major);
		assertTrue(right() instanceof MajorSelectFragment);
		// 未登录时我的答疑先登录, 登录后在自己的页面中打开
		click(R.id.tv_my_faq);
		// getNextStartedActivity consumes the recorded intent, so the next check sees only the
		// start caused by the following click.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The test sets only this flag and expects the next FAQ click to open MyFaqActivity rather
		// than LoginActivity.
		PageExtra.setAutoPlay(true);
		click(R.id.tv_my_faq);
		assertEquals(MyFaqActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		click(R.id.tv_bookshop);
		assertEquals(View.GONE, main.findViewById(R.id.ll_my).getVisibility());
		// After switching to the bookshop no visible fragment remains on the right, so right()
		// gives null.
		assertNull(right());
		Fragment shop = main.getSupportFragmentManager().findFragmentByTag("bookshop");
		assertTrue(shop instanceof BookShopFragment && shop.isVisible());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void turningTheTabletKeepsTheShopTab() {
		// Starts in a landscape tablet configuration; the controller is kept so the orientation
		// change can be driven through it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		click(R.id.tv_bookshop);
		// Copying the current configuration keeps the size qualifiers and changes only the
		// orientation.
		Configuration portrait = new Configuration(main.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(portrait);
		// The configuration change recreates the activity, so main must be fetched from the
		// controller again.
		main = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		// The recreated activity must restore the selected tab: the shop is selected and visible,
		// the shelf is not.
		assertTrue(main.findViewById(R.id.tv_bookshop).isSelected());
		assertFalse(main.findViewById(R.id.tv_bookshelf).isSelected());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("bookshop").isVisible());
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("bookshelf").isVisible());
	}

	@Test
	public void myMajorsKeepAtLeastOne() {
		click(R.id.tv_my);
		click(R.id.tv_my_major);
		ListView list = right().getView().findViewById(R.id.select_major_list);
		// The major list loads asynchronously, so the test waits for its adapter; two majors are
		// offered and one is already chosen.
		StubServerRule.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());

		// Position 0 is the only selected major (id "1"), so deselecting it is refused with a
		// toast and the saved list stays ["1"].
		list.performItemClick(null, 0, 0);
		assertEquals("至少选择一个辅导", AppTestState.latestToast());
		assertEquals("[\"1\"]", AppSettings.getInstance().getMajorSelectIdList());
		// Selecting position 1 first makes two chosen, so deselecting position 0 is then allowed
		// and leaves only ["2"].
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		assertEquals("[\"2\"]", AppSettings.getInstance().getMajorSelectIdList());
	}

	@Test
	public void messagesShowHistoryAndUnreadCount() {
		// Two messages pushed before opening the pane give an unread badge of "2".
		push("新书上架", "考试提醒");
		click(R.id.tv_my);
		TextView badge = main.findViewById(R.id.msg_count);
		assertEquals("2", badge.getText().toString());

		click(R.id.rl_message);
		assertTrue(right() instanceof MessageFragment);
		ListView list = findList(right().getView());
		assertEquals(2, list.getAdapter().getCount());
		// The newest message is listed first: 考试提醒, pushed second, is at row 0. populateItems
		// creates the rows so getChildAt works without a real layout.
		shadowOf(list).populateItems();
		assertEquals("考试提醒", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		// 看过的消息标为已读, 未读数随之消失
		assertEquals(View.GONE, badge.getVisibility());

		// 消息页隐藏时到来的消息保持未读, 再显示时才标为已读
		click(R.id.tv_setting);
		// Settings replaced the message page on the right, so these two pushes stay unread and the
		// badge reads "2" again.
		push("课程更新", "活动通知");
		// Lets the change reach the badge before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", badge.getText().toString());
		click(R.id.rl_message);
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void messagesThatCameWhileAwayAreReadOnReturningToTheList() {
		// Uses its own controller so the activity can be paused, stopped and restarted.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		click(R.id.tv_my);
		click(R.id.rl_message);
		controller.pause().stop();
		// 停止的界面由系统隐藏, 回来时在onResume之后才再显示
		main.getWindow().getDecorView().setVisibility(View.INVISIBLE);
		// A push while stopped raises the badge to "1"; the message stays unread while the list
		// cannot be seen.
		push("课程更新");
		shadowOf(Looper.getMainLooper()).idle();
		TextView badge = main.findViewById(R.id.msg_count);
		assertEquals("1", badge.getText().toString());

		// Full return path through restart, start, resume and visible; the decor view is visible
		// again after visible(), and only then is the message expected to be read.
		controller.restart().start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
	}

	/**
	 * Each title becomes one history row whose content is the title plus 内容, inserted in argument
	 * order; the list shows the last one first.
	 */
	private void push(String... titles) {
		for (String title : titles) {
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("content", title + "内容");
			main.getContentResolver().insert(JPushHistoryContentProvider.CONTENT_URI, values);
		}
	}

	/**
	 * Depth-first search that returns the first ListView found, possibly the view itself, or null
	 * if the tree has none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = findList(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
