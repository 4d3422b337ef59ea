/*
 * Tells the user that books have errata corrections and offers to update them. With exactly one
 * book it shows that book's cover and name and asks ErratumFetcher for the erratum details,
 * filling erratumList when the answer comes back. With any other count it lists the book names
 * instead. newInstance stores the mode and the books in the arguments, and handleArguments reads
 * them back. initData must run before initView because the fetch result is written into the
 * erratumList view that initData looks up. The later button hands all the books to
 * ErratumBooksCallback before dismissing, while the success button only dismisses.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseDialogFragment;
import com.obdera.chinaacc.ebook.pad.bookshelf.adapter.ErratumAdapter;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.ErratumFetcher;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.BookDetail;
import com.obdera.frame.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ErratumDialog extends BaseDialogFragment {
	private TextView successButton;
	private TextView laterButton;
	private ImageView bookCover;
	private TextView bookName;
	private ListView erratumList;
	private DisplayImageOptions imageOptions;
	private ListView multiBookList;
	/**
	 * 1 for a single book, 2 for several; set from the "type" argument.
	 */
	private int type;
	private ArrayList<Book> books;
	/**
	 * 多本书更新以后的回调接口
	 */
	public interface ErratumBooksCallback {
		/**
		 * 将需要更新的书籍回调出来
		 */
		void onBooksSelected(List<Book> books);
	}

	public static ErratumDialog newInstance(ArrayList<Book> books) {
		ErratumDialog dialog = new ErratumDialog();
		Bundle bundle = new Bundle();
		// A list of one gives type 1; any other size, zero included, gives type 2.
		if (books.size() == 1) {
			bundle.putInt("type", 1);
		} else {
			bundle.putInt("type", 2);
		}
		bundle.putSerializable("books", books);
		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	protected int getDialogWidth(int screenWidth) {
		return screenWidth;
	}

	public void setCallback(ErratumBooksCallback callback) {
		this.callback = callback;
	}

	private View.OnClickListener laterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a callback the books are not passed on and the button just dismisses.
			if (callback != null) {
				callback.onBooksSelected(books);
			}
			dismiss();
		}
	};

	@Override
	protected int getGravity() {
		return Gravity.BOTTOM;
	}

	@Override
	protected int getDialogTheme() {
		return R.style.myDialogStyleBottom;
	}

	@Override
	protected View createDialogContent() {
		return View.inflate(getContext(), R.layout.dia_erratum, null);
	}

	@Override
	protected void initView() {
		if (type == 1) {
			// Uses the first book's id and erratum time; in type 1 the list holds exactly that one
			// book.
			ErratumFetcher fetcher = new ErratumFetcher(getContext(), books.get(0)
					.getBookId(), books.get(0).getErratumTime(), erratumListener);
			fetcher.fetch();
		}
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void initData() {
		successButton = (TextView) findDialogView(R.id.erratum_success_update);
		laterButton = (TextView) findDialogView(R.id.erratum_later_update);
		if (type == 1) {
			// 一本书更新
			findDialogView(R.id.ll_one).setVisibility(View.VISIBLE);
			bookCover = (ImageView) findDialogView(R.id.erratum_book_image);
			bookName = (TextView) findDialogView(R.id.erratum_book_name);
			erratumList = (ListView) findDialogView(R.id.erratum_list);
			// 配置图片参数===================
			imageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.common_load)
					.showImageOnFail(R.drawable.icon_new).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
					.cacheOnDisk(true).build();
			// 配置图片参数 end===================

			((TextView) findDialogView(R.id.erratum_title)).setText("书籍勘误提示");
			bookName.setText("书名：" + books.get(0).getBookName());
			ImageLoader.getInstance().displayImage(
					books.get(0).getCoverUrl(), bookCover, imageOptions);
		} else if (type == 2) {
			// 多本书更新
			findDialogView(R.id.ll_one).setVisibility(View.GONE);
			multiBookList = (ListView) findDialogView(R.id.lv_mult);
			multiBookList.setVisibility(View.VISIBLE);
			// With no books the list gets no adapter and stays empty.
			if (books != null && !books.isEmpty()) {
				ErratumBookAdapter adapter = new ErratumBookAdapter();
				multiBookList.setAdapter(adapter);
			}

		}

		// Both buttons are wired in either mode.
		successButton.setOnClickListener(successClickListener);
		laterButton.setOnClickListener(laterClickListener);
	}

	@Override
	protected void handleArguments(Bundle arguments) {
		type = arguments.getInt("type");
		books = (ArrayList<Book>) arguments.getSerializable("books");
	}

	private View.OnClickListener successClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	private ErratumBooksCallback callback;

	private class ErratumBookAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getBook(position);
		}

		@Override
		public int getCount() {
			// Null books count as zero rows.
			return books == null ? 0 : books.size();
		}

		public Book getBook(int position) {
			return books.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated for every position; convertView is not reused.
			TextView textView = (TextView) View.inflate(getContext(),
					android.R.layout.simple_list_item_1, null);
			textView.setText(getBook(position).getBookName());
			return textView;
		}

	}

	ErratumFetcher.ErratumListener erratumListener = new ErratumFetcher.ErratumListener() {

		@Override
		public void onResult(String code, String msg, List<BookDetail> booklist) {
			// Only code "2" is treated as success; any other code just logs msg and leaves
			// erratumList without an adapter.
			if ("2".equals(code)) {
				// 请求成功
				ErratumAdapter adapter = new ErratumAdapter(getContext(),
						booklist);
				erratumList.setAdapter(adapter);
				

			} else {
				Logger.log("dmh",msg);
			}
		}
	};
}
