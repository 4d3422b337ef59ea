/*
 * Lists books in pop_closebook_item rows with a remaining-days message, and reuses row views
 * through a holder kept in each row's tag. Binding a row that has both fields also calls
 * BookShelfDao.setCloseTag for this user and book. That call repeats every time the row is bound
 * again, for example while scrolling.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.BookResource;
import com.obdera.frame.util.StringUtils;

import java.util.List;

/**
 * The name column shows getBookName(), and the day count shows getRemainDays().
 */
public class PopCloseBookAdapter extends BaseAdapter {
	private List<BookResource> books;
	private Context context;
	private LayoutInflater inflater;
	private BookShelfDao recordUpdater;
	private String userId;

	public PopCloseBookAdapter(Context context, List<BookResource> books,
			String userId) {
		this.context = context;
		this.books = books;
		this.userId = userId;
		inflater = LayoutInflater.from(this.context);
		recordUpdater = new BookShelfDao(context);
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int arg0) {
		return books.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		CloseBookViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pop_closebook_item, null);
			holder = new CloseBookViewHolder();
			holder.bookNameView = (TextView) convertView
					.findViewById(R.id.bookname);
			holder.closeTimeView = (TextView) convertView
					.findViewById(R.id.bookclosetime);
			convertView.setTag(holder);
		} else {
			holder = (CloseBookViewHolder) convertView.getTag();
		}
		// If remainDays or bookName is empty, the texts are not set, so a recycled row keeps the
		// previous book's texts and setCloseTag is not called.
		if (!StringUtils.isEmpty(books.get(position).getRemainDays())
				&& !StringUtils.isEmpty(books.get(position).getBookName())) {
			holder.bookNameView.setText(books.get(position).getBookName());
			// The day count goes between a fixed prefix, which ends in a space, and a fixed
			// suffix.
			holder.closeTimeView.setText("图书还有 "
					+ books.get(position).getRemainDays() + "天到期");
			recordUpdater.setCloseTag(userId, books.get(position).getBookId());
		}
		return convertView;
	}

	static class CloseBookViewHolder {
		TextView bookNameView;
		TextView closeTimeView;
	}
}
