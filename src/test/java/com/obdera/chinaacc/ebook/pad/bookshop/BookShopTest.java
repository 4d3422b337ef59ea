/*
 * Checks the shop's subject tabs, paging and the cart badge, using ShopScreens to open the shop
 * for the single major chosen in setUp. The server has fifteen books for the first subject and
 * three for the second, so the first page shows twelve and loading more adds the last three. The
 * cart test adds one book and checks the badge, the row's state and that CartStore keeps one entry
 * after a second click.
 */
package com.obdera.chinaacc.ebook.pad.bookshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.bookshop.db.CartStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * 书城: 按所选专业的科目浏览(每页12本, 加载更多), 加入购物车(角标, 不重复)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class BookShopTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		ShopScreens.start("[\"1\"]");
	}

	@Test
	public void browseTopicsTwelveAPageThenLoadMore() {
		MainActivity main = ShopScreens.openShop();
		// 专业1的两个科目
		ListView tabs = (ListView) main.findViewById(R.id.tab_listview);
		assertEquals(2, tabs.getAdapter().getCount());
		ListView list = ShopScreens.books(main);
		assertEquals(12, ShopScreens.shown(main));
		assertEquals("财务会计实务", ShopScreens.firstBook(main));

		// 尾部"查看更多": 2秒后取下一页, 科目101共15本
		list.findViewById(R.id.xlistview_footer_content).performClick();
		// The next page is fetched after a delay, so the clock is advanced before polling; 12 + 3
		// gives the 15 awaited.
		ShopScreens.idle(2000);
		StubServerRule.waitFor(() -> ShopScreens.shown(main) == 15);

		// 第二个科目
		tabs.performItemClick(tabs.getChildAt(1), 1, 1);
		StubServerRule.waitFor(() -> "经济法基础".equals(ShopScreens.firstBook(main)));
		assertEquals(3, ShopScreens.shown(main));
	}

	@Test
	public void addToCartShowsBadgeOnce() {
		MainActivity main = ShopScreens.openShop();
		View badgeBg = main.findViewById(R.id.shopping_cart_rl);
		// The badge is hidden while the cart is empty.
		assertEquals(View.INVISIBLE, badgeBg.getVisibility());

		ShopScreens.addToCart(main, 1);
		assertEquals(View.VISIBLE, badgeBg.getVisibility());
		assertEquals("1", ((TextView) main.findViewById(R.id.shopping_cart_book_count)).getText());
		View row = ShopScreens.bookRow(main, 1);
		assertEquals(main.getString(R.string.shopping_item_in_cart),
				((TextView) row.findViewById(R.id.shopping_item_pay_state)).getText());
		assertFalse(row.findViewById(R.id.shop_buy_layout).isEnabled());

		// 再点一次也只有一行
		row.findViewById(R.id.shop_buy_layout).performClick();
		ShopScreens.idle(800);
		assertEquals(1, new CartStore(main).getCartList().size());
		assertEquals("1", ((TextView) main.findViewById(R.id.shopping_cart_book_count)).getText());
	}
}
