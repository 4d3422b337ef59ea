/*
 * Writes a user's Book list into the local book table and shelf inside one transaction on the
 * shared database from DatabaseManager, then signals the outcome through a Handler. Each book,
 * depending on its close time, is either only checked for removal or inserted or updated and then
 * added to the shelf. Optionally, purchased shelf entries absent from the list are deleted
 * afterward.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.util.Date;
import java.util.List;

public class BookSyncRunnable implements Runnable {

	private Context context;

	private String userId;

	private Handler handler;

	private BookShelfDao downloadDao;

	private BookDao bookDao;

	private SQLiteDatabase db;

	private List<Book> books;

	private String sourceActivity;

	/**
	 * When true, run also deletes the current member's shelf entries that the incoming list lacks.
	 */
	private boolean removeMissing = false;

	private List<Book> existingBooks;

	public BookSyncRunnable(Context context, Handler handler, List<Book> books, String userId, String sourceActivity, boolean removeMissing) {
		this.context = context;
		this.handler = handler;
		this.books = books;
		this.userId = userId;
		this.sourceActivity = sourceActivity;
		this.removeMissing = removeMissing;
		db = DatabaseManager.getInstance().getDatabase();
		bookDao = new BookDao();
		downloadDao = new BookShelfDao(context);
	}

	@Override
	public void run() {
		// A null or empty list touches no tables and sends message 7 instead of 6.
		if (books != null && books.size() > 0) {

			// The transaction lets every insert, update and delete below commit together at
			// setTransactionSuccessful.
			db.beginTransaction();

			for (int i = 0; i < books.size(); i++) {
				Book book = books.get(i);

				if (book == null) {
					continue;
				}

				// Books whose close time passes isUpToDate are not re-saved; only
				// removeIfClosedToday runs for them.
				if (isUpToDate(book)) {
					downloadDao.removeIfClosedToday(book.getBookId(), userId);
				} else {
					// 如果表中没有该书籍，则插入该书籍的详细信息
					if (!bookDao.hasBook(book.getBookId())) {
						bookDao.insertBook(book);
					} else {
						bookDao.updateBook(book);
					}

					// 主修专业同步进入此分支
					if (null != sourceActivity && "LeadMajorActivity".equals(sourceActivity)) {
						// Both branches record the bought flag, the user, the book id, the current
						// time as formatted by DateUtil, and the close time.
						downloadDao.addBookToShelf(book.getIsBuy(), userId, book.getBookId(), DateUtil.formatDateTime(new Date()), book.getCloseTime());
					} else {
						downloadDao.addToShelf(book.getIsBuy(), userId, book.getBookId(), DateUtil.formatDateTime(new Date()), book.getCloseTime());
					}

				}
			}

			if (removeMissing) {
				this.existingBooks = this.downloadDao.getPurchasedBooks(PageExtra.getMemberId());
				if (this.existingBooks != null) {
					for (Book existsBook : this.existingBooks) {
						// contains compares by Book.equals, so what counts as the same book
						// depends on that method; deletion uses the member id from PageExtra, not
						// the userId field.
						if (!this.books.contains(existsBook)) {
							Logger.log("BookThread", "delete book id = " + existsBook.getBookId());
							this.downloadDao.deleteBook(PageExtra.getMemberId(), existsBook.getBookId());
						}
					}
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();

			if (handler != null) {
				// Sent only after the commit; the handler decides what 6 and 7 mean.
				handler.sendEmptyMessage(6);
			}
		} else {
			if (handler != null) {
				handler.sendEmptyMessage(7);
			}
		}
	}

	/**
	 * True only when the close time is non-empty, is not the literal text "null", and
	 * AppUtils.daysBetween(today, closeTime) is zero or negative, with today taken from
	 * DateUtil.formatDate.
	 */
	private boolean isUpToDate(Book book) {
		String closeTime = book.getCloseTime();
		String today = DateUtil.formatDate(new Date());
		return StringUtils.isNotEmpty(closeTime) && !"null".equals(closeTime) && AppUtils.daysBetween(today, closeTime) <= 0;
	}

}
