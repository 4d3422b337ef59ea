/*
 * Lists the current member's shelf books from BookShelfDao through a SelectBookAdapter. emptyText
 * is registered as the list's empty view, so it shows when there are no rows. The back button just
 * finishes the activity.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshop.adapter.SelectBookAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择一本书(书架上的书, 已购的不能选); 结果码1, 带productID和book
 */
public class SelectBookActivity extends AppBaseActivity {

	private View backView;
	private ListView bookList;
	private TextView emptyText;

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.select_book_layout);
	}

	@Override
	protected void findViews() {
		backView = findViewById(R.id.head_left);
		bookList = (ListView) findViewById(R.id.lv_select_book);
		emptyText = (TextView) findViewById(R.id.tv_select_empty);
	}

	@Override
	protected void setListeners() {
		backView.setOnClickListener(this);
	}

	@Override
	protected void afterBindListeners() {
		List<Book> books = new BookShelfDao(this).getShelfBooks(PageExtra.getMemberId());
		// A null result from the DAO becomes an empty list, so the adapter always gets a list and
		// the empty view can show.
		if (books == null) {
			books = new ArrayList<Book>();
		}
		bookList.setAdapter(new SelectBookAdapter(this, books));
		bookList.setEmptyView(emptyText);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.head_left) {
			finish();
		}
	}
}
