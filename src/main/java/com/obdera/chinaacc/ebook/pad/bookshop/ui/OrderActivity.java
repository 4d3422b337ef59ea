/*
 * Runs one order for the comma-separated ids handed in as "selectBooks". OrderManager first
 * fetches the amounts and the order id. Pressing pay then starts a chain of server calls:
 * createOrder replies to dataHandler as 10/11 with an external id, and queryExternalOrder replies
 * as 20/21 with the amount due. A positive amount goes to payment through PayHelper; otherwise the
 * status check runs straight away. checkHandler receives that status and either records the books
 * as bought or re-enables the pay button.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.app.util.DisplayUtils;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshop.db.CartStore;
import com.obdera.chinaacc.ebook.pad.bookshop.order.AlipayPayTask;
import com.obdera.chinaacc.ebook.pad.bookshop.order.BaseResult;
import com.obdera.chinaacc.ebook.pad.bookshop.order.OrderApi;
import com.obdera.chinaacc.ebook.pad.bookshop.order.OrderManager;
import com.obdera.chinaacc.ebook.pad.bookshop.order.OrderResult;
import com.obdera.frame.util.StringUtils;
import com.obdera.pay.PayHelper;

import org.json.JSONObject;

import java.util.Date;
import java.util.Map;

/**
 * 订单: 获取订单金额(学习卡抵扣), 创建订单并查询外部订单, 支付宝支付, 最后查询订单是否已付款
 */
public class OrderActivity extends AppBaseActivity {

	/** 逗号分隔的书籍id */
	private String selectBooks;
	private OrderApi orderApi;
	/**
	 * orderId and payMoney are set only by the pricing callback; createOrder and the payment task
	 * read them later.
	 */
	private String orderId;
	private String payMoney;

	private View backView;
	private TextView orderMoneyText, learnMoneyText, reserveMoneyText, totalMoneyText, stateText;
	private Button payButton;

	/** 订单是否已付款的查询结果 */
	private Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 11 means paid; any other result shows unpaid and re-enables the button so the user
			// can try the chain again.
			if (msg.what == 11) {
				onOrderPaid();
			} else {
				stateText.setText(R.string.order_unpaid);
				payButton.setEnabled(true);
			}
		}
	};

	@Override
	protected void loadExtras() {
		selectBooks = getIntent().getStringExtra("selectBooks");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.shop_order_layout);
	}

	@Override
	protected void initHandler() {
		// 10/11: 创建订单失败/成功; 20/21: 查询外部订单失败/成功
		dataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// readField returns null unless code is "1" and the field is present, so a bad
				// reply or a missing id ends the chain as a failure.
				case 11:
					String externalId = readField((String) msg.obj, "exterNalId");
					if (externalId != null) {
						// The reply to this query comes back to this same handler as 20 or 21.
						orderApi.queryExternalOrder(activity, dataHandler,
								PageExtra.getUserName(), externalId);
					} else {
						onPayStepFailed();
					}
					break;
				case 21:
					String money = readField((String) msg.obj, "payMoney");
					if (money == null) {
						onPayStepFailed();
					} else if (DisplayUtils.toNumber(money) > 0) {
						startAlipay(money);
					} else {
						// 学习卡已抵扣全部金额
						checkOrder();
					}
					break;
				case 10:
				case 20:
					onPayStepFailed();
					break;
				}
			}
		};
	}

	@Override
	protected void initData() {
		orderApi = new OrderApi();
	}

	@Override
	protected void findViews() {
		backView = findViewById(R.id.head_left);
		orderMoneyText = (TextView) findViewById(R.id.orderMoneyTX);
		learnMoneyText = (TextView) findViewById(R.id.LearnMoneyTX);
		reserveMoneyText = (TextView) findViewById(R.id.reserveMoneyTX);
		totalMoneyText = (TextView) findViewById(R.id.totalMoneyTX);
		stateText = (TextView) findViewById(R.id.paytv1);
		payButton = (Button) findViewById(R.id.payButton);
	}

	@Override
	protected void setListeners() {
		backView.setOnClickListener(this);
		payButton.setOnClickListener(this);
	}

	@Override
	protected void afterBindListeners() {
		// Pay stays disabled until the pricing reply has set orderId and payMoney.
		payButton.setEnabled(false);
		if (StringUtils.isEmpty(selectBooks)) {
			finish();
			return;
		}
		// 未登录时先登录, 登录后回到订单页
		if (!PageExtra.isAutoPlay()) {
			Toast.makeText(this, R.string.shopping_hasselect_login, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("selectBooks", selectBooks);
			startActivity(intent);
			finish();
			return;
		}
		stateText.setText(R.string.order_loading);
		OrderManager manager = new OrderManager(this, orderApi);
		manager.setCallback(new OrderManager.OrderCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(BaseResult result) {
				// The reply's "map" entry holds the figures; each is shown as-is after a "¥" sign.
				Map<String, Object> map = (Map<String, Object>) ((OrderResult) result).get("map");
				orderId = (String) map.get("orderid");
				payMoney = (String) map.get("payMoney");
				orderMoneyText.setText("¥" + map.get("countMoney"));
				learnMoneyText.setText("¥" + map.get("cardMoney"));
				reserveMoneyText.setText("¥" + map.get("usercard"));
				totalMoneyText.setText("¥" + payMoney);
				stateText.setText(R.string.order_unpaid);
				payButton.setEnabled(true);
			}

			@Override
			public void onFailure() {
				// On failure the pay button stays disabled on this page.
				stateText.setText(R.string.order_code_error);
				Toast.makeText(activity, R.string.order_code_error, Toast.LENGTH_SHORT).show();
			}
		});
		manager.startRequest(PageExtra.getMemberId(), selectBooks);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			finish();
			break;
		case R.id.payButton:
			// The button stays disabled through the whole chain; onPayStepFailed or an unpaid
			// status re-enables it, and onOrderPaid hides it.
			payButton.setEnabled(false);
			stateText.setText(R.string.order_paying);
			orderApi.createOrder(this, dataHandler, PageExtra.getUserName(), orderId, payMoney);
			break;
		}
	}

	private void startAlipay(String money) {
		// The payment task gets this order's id and the amount from the external-order reply.
		PayHelper payHelper = new PayHelper(this, new AlipayPayTask(this, orderId, money));
		payHelper.setPayCallback(new PayHelper.PayCallback() {
			@Override
			public void onPaySuccess() {
				checkOrder();
			}

			@Override
			public void onPayFailure() {
				// 支付未完成也以服务器的订单状态为准
				checkOrder();
			}
		});
		payHelper.fetchOrder();
	}

	private void checkOrder() {
		// The result goes to checkHandler, not dataHandler, so it never mixes with the 10/11 and
		// 20/21 order steps.
		orderApi.checkOrderStatus(this, checkHandler, orderId);
	}

	private void onPayStepFailed() {
		stateText.setText(R.string.order_unpaid);
		payButton.setEnabled(true);
		Toast.makeText(this, R.string.order_code_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 已付款: 书籍记为已购并移出购物车, 书架下次显示时从服务器同步
	 */
	private void onOrderPaid() {
		BookShelfDao bookshelfStore = new BookShelfDao(this);
		CartStore cartStore = new CartStore(this);
		String now = DateUtil.formatDateTime(new Date());
		// Each id gets a shelf entry and a cart deletion; for example, "12,40" gives two shelf
		// rows with the same timestamp.
		for (String bookId : selectBooks.split(",")) {
			bookshelfStore.addToShelf(1, PageExtra.getMemberId(), bookId, now, "");
			cartStore.deleteBook(bookId);
		}
		PageExtra.setShelfSyncPending(true);
		BookShopFragment.cartChanged = true;
		stateText.setText(R.string.order_success_ok);
		payButton.setVisibility(View.GONE);
	}

	/**
	 * 回复json中code为"1"时取出一个字段, 否则为null
	 */
	private static String readField(String json, String name) {
		try {
			JSONObject object = new JSONObject(json);
			// optString gives an empty string when code is absent, so that case counts as failure;
			// a JSON parse error is logged and also yields null.
			if ("1".equals(object.optString("code")) && object.has(name)) {
				return object.getString(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
