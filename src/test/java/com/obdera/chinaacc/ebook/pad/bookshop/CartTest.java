/*
 * Checks the cart screen's selection, deletion and totals. Two books are added from the shop, and
 * HasSelectedActivity opens with both selected; the totals then follow each click on a row or its
 * delete icon. After a delete, the remaining row keeps its unselected state, and CartStore holds
 * only that book.
 */
package com.obdera.chinaacc.ebook.pad.bookshop;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.bookshop.db.CartStore;
import com.obdera.chinaacc.ebook.pad.bookshop.entity.BookInfo;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.HasSelectedActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * 购物车: 选择、删除、合计
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class CartTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		ShopScreens.start("[\"1\"]");
	}

	@Test
	public void cartSelectDeleteAndTotal() {
		MainActivity main = ShopScreens.openShop();
		ShopScreens.addToCart(main, 0);
		ShopScreens.addToCart(main, 1);
		HasSelectedActivity cart = ShopScreens.openCart(main);
		ListView rows = (ListView) cart.findViewById(R.id.selectlist);
		assertEquals(2, rows.getAdapter().getCount());
		// 财务会计实务 36.00(原价48.00) + 初级会计实务习题集 20.00(原价28.00), 全部选中
		assertEquals("合计: ¥56.00", text(cart, R.id.booktotal));
		// The saving is the sum of original minus sale price: (48.00 - 36.00) + (28.00 - 20.00) =
		// 20.00.
		assertEquals("节省: ¥20.00", text(cart, R.id.save_money));

		// 取消第二本
		rows.getChildAt(1).findViewById(R.id.root_view).performClick();
		// Runs posted work, so the totals are redrawn before they are read.
		ShopScreens.idle(0);
		assertEquals("合计: ¥36.00", text(cart, R.id.booktotal));

		// 删除第一本: 剩下未选中的第二本
		rows.getChildAt(0).findViewById(R.id.delete_img).performClick();
		ShopScreens.idle(0);
		assertEquals(1, rows.getAdapter().getCount());
		// One row is left but it is unselected, so the total falls to 0.00.
		assertEquals("合计: ¥0.00", text(cart, R.id.booktotal));
		List<BookInfo> stored = new CartStore(cart).getCartList();
		assertEquals(1, stored.size());
		// The remaining entry is the second book, so the delete removed the first row's book from
		// storage as well.
		assertEquals("9101", stored.get(0).getId());
	}

	private static String text(HasSelectedActivity cart, int id) {
		return ((TextView) cart.findViewById(id)).getText().toString();
	}
}
