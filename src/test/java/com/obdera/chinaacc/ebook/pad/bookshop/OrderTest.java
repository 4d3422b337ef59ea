/*
 * Runs the order and Alipay payment flow against the server from StubServerRule, which records
 * each order and payment step in lists that the test reads back through server.server.list. Both
 * tests add the first book to the cart and tap pay in HasSelectedActivity. A signed-in user goes
 * straight to OrderActivity with the amount shown, while a signed-out user is sent through
 * LoginActivity and then back to the order screen. In the first test the payment ends unpaid, so
 * the book stays in the cart and is not marked bought.
 */
package com.obdera.chinaacc.ebook.pad.bookshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshop.db.CartStore;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.HasSelectedActivity;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.OrderActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 下单与支付宝支付: 订单金额, 创建订单, 查询外部订单, 支付宝订单串, 支付(替身: 未付), 查询订单(未付);
 * 未登录时先登录
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class OrderTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		ShopScreens.start("[\"1\"]");
	}

	@Test
	public void orderAndAlipayStayUnpaid() {
		// Signing in before the shop opens lets the cart's pay button go straight to the order
		// screen.
		AppTestState.signIn("buyer");
		OrderActivity order = orderFirstBook();
		TextView state = (TextView) order.findViewById(R.id.paytv1);
		List<Map<String, String>> orders = server.server.list("shop_order");
		assertEquals("9001", orders.get(0).get("bookIDs"));
		assertEquals("buyer", orders.get(0).get("sid"));
		// The order id is kept so each payment row below can be matched to this order.
		String orderId = orders.get(0).get("orderID");

		order.findViewById(R.id.payButton).performClick();
		// The pay button is awaited until it is enabled again, the point at which the test treats
		// the payment as finished.
		StubServerRule.waitFor(() -> order.findViewById(R.id.payButton).isEnabled());
		List<String> steps = new ArrayList<>();
		// Each recorded payment step must belong to this order; the steps are collected in the
		// order the server logged them.
		for (Map<String, String> row : server.server.list("shop_pay")) {
			assertEquals(orderId, row.get("orderID"));
			steps.add(row.get("step"));
		}
		assertEquals(List.of("create", "queryExternal", "alipaySign", "check"), steps);
		// 支付宝(替身)给出了结果, 未付款
		assertTrue(ShadowLog.getLogsForTag("AliPayer").stream().anyMatch(l -> l.msg.equals("\u5f97\u5230result")));
		assertEquals(order.getString(R.string.order_unpaid), state.getText().toString());
		assertNotEquals(order.getString(R.string.order_code_error), ShadowToast.getTextOfLatestToast());
		// An unpaid order must not mark the book bought or take it out of the cart.
		assertFalse(new BookShelfDao(order).isPurchased(PageExtra.getMemberId(), "9001"));
		assertTrue(new CartStore(order).isInCart("9001"));
	}

	@Test
	public void orderAsksSignInFirst() {
		// Without sign-in, OrderActivity finishes at once and shows the sign-in toast.
		OrderActivity first = ShopScreens.next(payFromCart(), OrderActivity.class);
		assertTrue(first.isFinishing());
		assertEquals(first.getString(R.string.shopping_hasselect_login), ShadowToast.getTextOfLatestToast());
		LoginActivity login = ShopScreens.next(first, LoginActivity.class);
		// The selected book ids travel to LoginActivity, so the order can be picked up again after
		// sign-in.
		assertEquals("9001", login.getIntent().getStringExtra("selectBooks"));
		((EditText) login.findViewById(R.id.userNameEditText)).setText("buyer");
		((EditText) login.findViewById(R.id.userPswEditText)).setText("secret");
		login.findViewById(R.id.login_btn).performClick();
		StubServerRule.waitFor(login::isFinishing);
		// A finished login opens the order screen for the same book, showing the same 36.00 total.
		OrderActivity order = ShopScreens.next(login, OrderActivity.class);
		StubServerRule.waitFor(() -> order.findViewById(R.id.payButton).isEnabled());
		assertEquals("¥36.00", ((TextView) order.findViewById(R.id.totalMoneyTX)).getText().toString());
	}

	/** 第一本书加入购物车, 在购物车中去结算 */
	private HasSelectedActivity payFromCart() {
		MainActivity main = ShopScreens.openShop();
		ShopScreens.addToCart(main, 0);
		HasSelectedActivity cart = ShopScreens.openCart(main);
		cart.findViewById(R.id.topay).performClick();
		return cart;
	}

	/** 订单页, 等订单金额显示 */
	private OrderActivity orderFirstBook() {
		OrderActivity order = ShopScreens.next(payFromCart(), OrderActivity.class);
		StubServerRule.waitFor(() -> order.findViewById(R.id.payButton).isEnabled());
		assertEquals("¥36.00", ((TextView) order.findViewById(R.id.orderMoneyTX)).getText().toString());
		assertEquals("¥36.00", ((TextView) order.findViewById(R.id.totalMoneyTX)).getText().toString());
		return order;
	}
}
