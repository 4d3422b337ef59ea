/*
 * Dialog that shows a book's name, price and cover and, on the pay button, starts OrderActivity or
 * LoginActivity with the book id as the "selectBooks" extra. handleArguments stores the id that
 * initData then uses to look the book up in BookShelfDao, and every click ends by dismissing the
 * dialog.
 */
package com.obdera.chinaacc.ebook.pad.read.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseDialogFragment;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.OrderActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.frame.util.StringUtils;

/**
 * 购买提示: 显示书名和价格, 已登录时去订购界面, 未登录时先去登录(登录后再去订购)
 * <p>
 * 参数 "bookid": 要购买的书籍id
 */
public class BuyDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	private String bookId;

	@Override
	protected void handleArguments(Bundle args) {
		if (args != null) {
			bookId = args.getString("bookid");
		}
	}

	@Override
	protected int getGravity() {
		return Gravity.CENTER;
	}

	@Override
	protected int getDialogTheme() {
		return R.style.read_buy_dialog_style;
	}

	@Override
	protected View createDialogContent() {
		return View.inflate(getHostContext(), R.layout.buy_dialog_fragment, null);
	}

	@Override
	protected void initData() {
		TextView nameText = (TextView) findDialogView(R.id.tv_read_buy_bookname);
		TextView priceText = (TextView) findDialogView(R.id.tv_read_buy_price);
		ImageView coverImage = (ImageView) findDialogView(R.id.iv_read_buy_bookimag);
		// No lookup is made for an empty id; the book is then null, just like a book missing from
		// the shelf database.
		Book book = StringUtils.isEmpty(bookId) ? null : new BookShelfDao(getHostContext()).getBookDetail(bookId);
		if (book != null) {
			nameText.setText(book.getBookName());
			if (StringUtils.isNotEmpty(book.getBookPrice())) {
				// The price label keeps its layout text when the price is empty; otherwise it gets
				// a ¥ prefix, e.g. "¥39.00".
				priceText.setText("¥" + book.getBookPrice());
			}
			ImageLoader.getInstance().displayImage(book.getCoverUrl(), coverImage);
		} else if (bookId != null && bookId.equals(ReadActivity.bookId)) {
			nameText.setText(ReadActivity.bookName);
		}
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initListener() {
		findDialogView(R.id.but_read_buy_pay).setOnClickListener(this);
		findDialogView(R.id.iv_read_buy_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.but_read_buy_pay) {
			// 未登录时登录界面收到selectBooks, 登录后转到订购界面
			Intent intent = new Intent(getHostContext(),
					PageExtra.isAutoPlay() ? OrderActivity.class : LoginActivity.class);
			// The extra is set whichever of the two activities is started.
			intent.putExtra("selectBooks", bookId);
			startActivity(intent);
		}
		// Reached for the cancel icon as well as after starting the activity, so any click closes
		// the dialog.
		dismissDialog();
	}
}
