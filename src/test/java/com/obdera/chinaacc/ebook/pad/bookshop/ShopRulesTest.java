/*
 * Checks three book-shop behaviours against the stub server that the rule starts: a personal key
 * the server refuses, a device with no network, and a changed major list that must not keep the
 * old tab position. Each test first calls ShopScreens.start to reset app state and save the major
 * ids. It then changes one condition before the shop tab opens, because clicking that tab is what
 * starts the first book request. Results are read from the book count, the empty-state layout and
 * the latest toast.
 */
package com.obdera.chinaacc.ebook.pad.bookshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * 书城的规则: 服务器拒绝错误的pkey, 离线时提示联网, 科目变化后不沿用旧的选中位置
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ShopRulesTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Test
	public void wrongPkeyIsRefused() throws Exception {
		ShopScreens.start("[\"1\"]");
		// The key is set after start but before shopTab, so the first shop request already carries
		// it.
		AssetConfig.getInstance().getProperties().setProperty("personal_key", "wrong");
		MainActivity main = ShopScreens.shopTab().get();
		// The server's refusal reaches the screen only as a toast, so the test waits for that text
		// before checking the empty list.
		StubServerRule.waitFor(() -> "pkey错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ShopScreens.shown(main));
		assertEquals("该科目下暂无相关书籍", emptyText(main));
	}

	@Test
	public void offlineAsksForNetwork() throws Exception {
		ShopScreens.start("[\"1\"]");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network set before the tab opens, idle(1000) leaves time for the shop to
		// show the empty message and the please-online toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = ShopScreens.shopTab().get();
		ShopScreens.idle(1000);
		assertEquals(0, ShopScreens.shown(main));
		assertEquals("该科目下暂无相关书籍", emptyText(main));
		assertEquals(main.getString(R.string.please_online_fault), AppTestState.latestToast());
	}

	@Test
	public void changedTopicsDropTheOldSelectedTab() throws Exception {
		// 科目: 201, 202(无书), 101, 102; 选第4个(102)
		ShopScreens.start("[\"2\",\"1\"]");
		// The ids "2" and "1" give four subject tabs, in the order 201, 202, 101, 102, so index 3
		// is subject 102.
		ActivityController<MainActivity> c = ShopScreens.shopTab();
		MainActivity main = c.get();
		ListView tabs = (ListView) main.findViewById(R.id.tab_listview);
		assertEquals(4, tabs.getAdapter().getCount());
		tabs.performItemClick(tabs.getChildAt(3), 3, 3);
		StubServerRule.waitFor(() -> "经济法基础".equals(ShopScreens.firstBook(main)));

		// 在"我的专业"中改为专业1、2(科目101, 102, 201, 202), 回到书城: 显示第一个科目
		AppSettings.getInstance().setMajorSelectIdList("[\"1\",\"2\"]");
		// Switching to the bookshelf and back makes the shop load again with the new major list,
		// which should start at the first subject.
		main.findViewById(R.id.tv_bookshelf).performClick();
		main.findViewById(R.id.tv_bookshop).performClick();
		StubServerRule.waitFor(() -> "财务会计实务".equals(ShopScreens.firstBook(main)));

		// 看过书籍详情回来, 列表仍是第一个科目(不是旧位置3的科目202)
		ShopScreens.books(main).performItemClick(ShopScreens.bookRow(main, 0), 1, 1);
		c.pause().stop().restart().start().resume();
		ShopScreens.idle(0);
		StubServerRule.waitFor(() -> "财务会计实务".equals(ShopScreens.firstBook(main)));
	}

	/** 无书时的提示 */
	private static String emptyText(MainActivity main) {
		// Asserts that the error layout is visible, then reads its first child as a TextView.
		View err = main.findViewById(R.id.loadErrLayout);
		assertEquals(View.VISIBLE, err.getVisibility());
		return ((TextView) ((ViewGroup) err).getChildAt(0)).getText().toString();
	}
}
