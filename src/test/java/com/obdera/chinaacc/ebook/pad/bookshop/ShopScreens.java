/*
 * Shared setup and view helpers for the book-shop tests. start resets app state, lets the major
 * chooser load majors from the stub server, and then saves the chosen ids. shopTab opens the main
 * screen on the shop tab. The list helpers treat the book list as having a header at position 0
 * and a footer at the last position, so book i sits at adapter position i + 1. idle advances the
 * main looper clock, and the screens need this for posted and delayed work.
 */
package com.obdera.chinaacc.ebook.pad.bookshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.dao.MajorDao;
import com.obdera.chinaacc.ebook.pad.app.ui.LeadMajorActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.HasSelectedActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * 书城测试的共同前提: 专业(由专业选择页从替身服务器取得, 所选专业按应用的方式保存)、登录、打开书城标签
 */
final class ShopScreens {

	private ShopScreens() {
	}

	/** 未登录, 专业为 ids(JSON数组, 如 "[\"1\"]") */
	static void start(String ids) throws Exception {
		AppTestState.reset();
		LeadMajorActivity lead = Robolectric.buildActivity(LeadMajorActivity.class).setup().get();
		// Waiting until MajorDao reports majors makes sure the ids saved next refer to majors that
		// are already stored.
		StubServerRule.waitFor(() -> new MajorDao(lead).hasMajors());
		AppSettings.getInstance().setMajorSelectIdList(ids);
	}

	/** 主界面的书城标签, 等第一页书籍列出 */
	static MainActivity openShop() {
		MainActivity main = shopTab().get();
		StubServerRule.waitFor(() -> shown(main) > 0);
		return main;
	}

	/** 主界面, 点了书城标签 */
	static ActivityController<MainActivity> shopTab() {
		// setup brings the activity to resumed and visible before the tab click; idle(0) then runs
		// the messages that the click posted.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.tv_bookshop).performClick();
		idle(0);
		return c;
	}

	/** 列表中书的数目 */
	static int shown(Activity main) {
		ListView list = books(main);
		// Subtracts the header and footer, so an adapter with 5 entries gives 3 books. A missing
		// list or adapter counts as 0.
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2;
	}

	/** 列表中第一本书的书名, 没有书时为null */
	static String firstBook(Activity main) {
		// Adapter position 1 is the first book because the header takes position 0.
		return shown(main) > 0 ? ((Book) books(main).getAdapter().getItem(1)).getBookName() : null;
	}

	/** 书籍列表(XListView: 头在位置0, 尾在最后) */
	static ListView books(Activity main) {
		return (ListView) main.findViewById(R.id.lv_book);
	}

	/** 列表中第 index 本书的行(须已显示) */
	static View bookRow(Activity main, int index) {
		ListView list = books(main);
		// setSelection scrolls the row into view so that it exists as a child. getChildAt needs an
		// index relative to the first visible row; for example, index 4 with first visible
		// position 3 gives child 2.
		list.setSelection(index + 1);
		idle(0);
		return list.getChildAt(index + 1 - list.getFirstVisiblePosition());
	}

	/** 第 index 本书的"加入购物车", 800毫秒后存入 */
	static void addToCart(Activity main, int index) {
		bookRow(main, index).findViewById(R.id.shop_buy_layout).performClick();
		// Advancing 800 ms lets the delayed save named in the doc comment run.
		idle(800);
	}

	/** 书城的购物车图标 */
	static HasSelectedActivity openCart(Activity main) {
		main.findViewById(R.id.shopping_cart_rl).performClick();
		// Robolectric records started activities without launching them, so next builds the cart
		// screen from the recorded intent.
		HasSelectedActivity cart = next(main, HasSelectedActivity.class);
		idle(0);
		return cart;
	}

	/** 主线程消息处理并让时间前进 ms 毫秒 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** from 启动的下一个页面(须是 type), 按其Intent建立 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so a second call gets the activity
		// started after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("没有启动页面", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
