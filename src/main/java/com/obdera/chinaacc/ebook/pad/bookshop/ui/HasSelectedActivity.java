/*
 * Shows the cart held in CartStore as a checkable list, keeps a running total of the checked
 * books, and sends the checked ids to OrderActivity. The adapter owns checkedStates, a map from
 * list position to checked flag. onResume reloads the cart and checks every row. The adapter's
 * handler messages (200 after a toggle, 300 to delete a row) lead to updateTotal and deleteBook.
 * Every change ends in updateTotal, which also sets the select-all box, the pay button count and
 * the empty text.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.DisplayUtils;
import com.obdera.chinaacc.ebook.pad.bookshop.adapter.BookSelectAdapter;
import com.obdera.chinaacc.ebook.pad.bookshop.db.CartStore;
import com.obdera.chinaacc.ebook.pad.bookshop.entity.BookInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 购物车: 选择、删除、合计, 去结算
 */
public class HasSelectedActivity extends AppBaseActivity {

	private CartStore cartStore;
	private List<BookInfo> books;
	private BookSelectAdapter adapter;

	private View backView;
	private ListView selectList;
	private CheckBox allSelectBox;
	private TextView totalText, saveText, emptyText;
	private Button payButton;

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.book_shop_haselect_layout);
	}

	@Override
	protected void initHandler() {
		// The adapter is given this handler when onResume first builds it, so its row events
		// arrive here on the main thread.
		dataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 200: // 选中状态变化
					updateTotal();
					break;
				// arg1 is the row position; deleteBook ignores positions outside the current list.
				case 300: // 删除第arg1本
					deleteBook(msg.arg1);
					break;
				}
			}
		};
	}

	@Override
	protected void initData() {
		cartStore = new CartStore(this);
	}

	@Override
	protected void findViews() {
		backView = findViewById(R.id.head_left);
		selectList = (ListView) findViewById(R.id.selectlist);
		allSelectBox = (CheckBox) findViewById(R.id.all_select);
		totalText = (TextView) findViewById(R.id.booktotal);
		saveText = (TextView) findViewById(R.id.save_money);
		emptyText = (TextView) findViewById(R.id.tv_cart_empty);
		payButton = (Button) findViewById(R.id.topay);
	}

	@Override
	protected void setListeners() {
		backView.setOnClickListener(this);
		allSelectBox.setOnClickListener(this);
		payButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从订单页返回时已付款的书已移出购物车; 重新载入后全部选中
		books = cartStore.getCartList();
		// The adapter is built once and reused; later resumes only replace its books and check
		// states.
		if (adapter == null) {
			adapter = new BookSelectAdapter(books, this, dataHandler);
			selectList.setAdapter(adapter);
		}
		// Check states are keyed by position, so they are rebuilt for the freshly loaded list
		// rather than carried over from the old one.
		adapter.checkedStates.clear();
		for (int i = 0; i < books.size(); i++) {
			adapter.checkedStates.put(i, true);
		}
		adapter.updateBooks(books);
		updateTotal();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			finish();
			break;
		// The box has already toggled when the click arrives, so every row takes its new state;
		// unchecking it unchecks all rows, and updateTotal then shows 0.00 and (0).
		case R.id.all_select:
			for (int i = 0; i < books.size(); i++) {
				adapter.checkedStates.put(i, allSelectBox.isChecked());
			}
			adapter.notifyDataSetChanged();
			updateTotal();
			break;
		case R.id.topay:
			// Joins the ids of checked rows in list order; for example, checked rows with ids 12
			// and 40 give "12,40", which OrderActivity reads from the "selectBooks" extra.
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < books.size(); i++) {
				if (isChecked(i)) {
					if (ids.length() > 0) {
						ids.append(",");
					}
					ids.append(books.get(i).getId());
				}
			}
			if (ids.length() == 0) {
				Toast.makeText(this, R.string.hasselect_no_order, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, OrderActivity.class);
			intent.putExtra("selectBooks", ids.toString());
			startActivity(intent);
			break;
		}
	}

	/**
	 * A position missing from checkedStates counts as unchecked, so a null Boolean is never
	 * unboxed.
	 */
	private boolean isChecked(int position) {
		Boolean checked = adapter.checkedStates.get(position);
		return checked != null && checked;
	}

	/**
	 * 删除一本书; 后面各本的选中状态前移一位
	 */
	private void deleteBook(int position) {
		if (position < 0 || position >= books.size()) {
			return;
		}
		// The book is removed from the list and from the store by the removed book's id; the
		// states are then re-keyed, so deleting position 1 from {0:t,1:f,2:t} gives {0:t,1:t}.
		cartStore.deleteBook(books.remove(position).getId());
		HashMap<Integer, Boolean> states = new HashMap<Integer, Boolean>();
		for (Integer key : adapter.checkedStates.keySet()) {
			if (key < position) {
				states.put(key, adapter.checkedStates.get(key));
			} else if (key > position) {
				states.put(key - 1, adapter.checkedStates.get(key));
			}
		}
		adapter.checkedStates.clear();
		adapter.checkedStates.putAll(states);
		adapter.updateBooks(books);
		// The same static flag is set by OrderActivity.onOrderPaid when paid books leave the cart.
		BookShopFragment.cartChanged = true;
		updateTotal();
	}

	/**
	 * 合计选中书籍的现价, 以及比原价节省的金额
	 */
	private void updateTotal() {
		double total = 0;
		double save = 0;
		int count = 0;
		for (int i = 0; i < books.size(); i++) {
			if (isChecked(i)) {
				// Saving counts only when the original price is higher; for example, price 30 and
				// original 45 add 30.00 to the total and 15.00 to the saving, while an original of
				// 25 adds no saving.
				double price = DisplayUtils.toNumber(books.get(i).getPrice());
				double oldPrice = DisplayUtils.toNumber(books.get(i).getOriginalPrice());
				total += price;
				if (oldPrice > price) {
					save += oldPrice - price;
				}
				count++;
			}
		}
		totalText.setText(String.format(Locale.CHINA, "合计: ¥%.2f", total));
		saveText.setText(String.format(Locale.CHINA, "节省: ¥%.2f", save));
		payButton.setText(getString(R.string.hasselect_to_order) + "(" + count + ")");
		// The box is checked only for a non-empty list with every row checked, so an empty cart
		// leaves it unchecked.
		allSelectBox.setChecked(books.size() > 0 && count == books.size());
		emptyText.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
