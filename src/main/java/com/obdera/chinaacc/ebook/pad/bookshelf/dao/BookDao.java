/*
 * Reads and writes rows of the book table on the shared database from DatabaseManager. Each method
 * reopens the handle from DatabaseManager when the held one is closed. insertBook and updateBook
 * catch and print any exception rather than throwing, so callers such as BookSyncRunnable get no
 * sign of a failed write.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.frame.db.DatabaseManager;

public class BookDao {

	private SQLiteDatabase db ;

	public BookDao() {
            db = DatabaseManager.getInstance().getDatabase();
	}

	public void insertBook(Book book) {
		try {
			// Positions must match the column list below one to one; the last two values,
			// getGoodRepPer and getSalePriceText, go to good_rep_per and good_rep_value.
			Object[] val = { book.getBookId(), book.getBookMajorId(),
					book.getBookTopicId(), book.getBookMajorName(),
					book.getBookName(), book.getCoverUrl(),
					book.getBookAuthor(), book.getBookIntroAuthor(),
					book.getBookPublisher(), book.getBookPublishDate(),
					book.getBookPage(), book.getBookContent(),
					book.getBookInitPrice(), book.getBookPrice(),
					book.getBookRecommend(), book.getBookCanUseCard(),
					book.getBookOos(), book.getBookIsbn(),book.getGoodRepPer(),book.getSalePriceText() };
			if(!db.isOpen())
			  db = DatabaseManager.getInstance().getDatabase();
			db.execSQL(
					"insert into book(bookid,bookmajorid,booktopicid,bookmajorname,bookname,bookurl,bookauthor,bookintroauthor,bookpublisher,bookpublishdate,bookpage,bookcontent,bookinitprice,bookprice,bookrecommend,bookcanusecard,bookoos,bookisbn, good_rep_per, good_rep_value)"
							+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 是否存在该书籍
	public boolean hasBook(String id) {
		// Returns false on a query exception or a null cursor, so a caller like BookSyncRunnable
		// then tries an insert.
		boolean flag = true;
		Cursor cursor = null;
		String[] args = { id };
		try {
			if(!db.isOpen())
				db = DatabaseManager.getInstance().getDatabase();
			cursor = db.rawQuery("select * from book where bookid=?",args);
			if(cursor == null){
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Any matching row, even several, counts as present.
		if (cursor.getCount() <= 0) {
			flag = false;
		}
		cursor.close();
		return flag;
	}

	public void updateBook(Book book) {
		try {
			// The book id comes last because it binds the where clause; the other nineteen values
			// fill the set list in order.
			Object[] val = { book.getBookMajorId(), book.getBookTopicId(),
					book.getBookMajorName(), book.getBookName(),
					book.getCoverUrl(), book.getBookAuthor(),
					book.getBookIntroAuthor(), book.getBookPublisher(),
					book.getBookPublishDate(), book.getBookPage(),
					book.getBookContent(), book.getBookInitPrice(),
					book.getBookPrice(), book.getBookRecommend(),
					book.getBookCanUseCard(), book.getBookOos(),
					book.getBookIsbn(),book.getGoodRepPer() ,book.getSalePriceText(),book.getBookId() };
			if(!db.isOpen())
				db = DatabaseManager.getInstance().getDatabase();
			db.execSQL(
					"update book set bookmajorid=?,booktopicid=?,bookmajorname=?,bookname=?,bookurl=?,bookauthor=?,bookintroauthor=?,bookpublisher=?,bookpublishdate=?,bookpage=?,bookcontent=?,bookinitprice=?,bookprice=?,bookrecommend=?,bookcanusecard=?,bookoos=?,bookisbn=?,good_rep_per=?, good_rep_value=? where bookid=?",
					val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
