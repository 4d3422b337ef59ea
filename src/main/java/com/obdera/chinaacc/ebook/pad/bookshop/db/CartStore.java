/*
 * Wraps the shopp_cart table of the database from DatabaseManager. getCartList pairs each row with
 * a cover url from the book table, addBook inserts with replace on conflict, and deleteBook and
 * isInCart match on bookid.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.bookshop.entity.BookInfo;
import com.obdera.frame.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物车(表shopp_cart), 每本书一行
 */
public class CartStore {

	private SQLiteDatabase db;

	public CartStore(Context context) {
		db = DatabaseManager.getInstance().getDatabase();
	}

	/**
	 * 购物车中的书, 封面取自本地书籍表(没有时为null)
	 */
	public List<BookInfo> getCartList() {
		List<BookInfo> list = new ArrayList<BookInfo>();
		// The subquery gives one cover per cart row, or NULL when the book table has no matching
		// bookid, so such cart rows still appear.
		String sql = "select c.bookid, c.bookname, c.bookprice, c.bookoldprice,"
				+ " (select b.bookurl from book as b where b.bookid = c.bookid limit 1) as bookurl"
				+ " from shopp_cart as c";
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				BookInfo book = new BookInfo();
				// Columns are read by position in select order: 0 id, 1 name, 2 price, 3 old
				// price, 4 cover.
				book.setId(cursor.getString(0));
				book.setName(cursor.getString(1));
				book.setPrice(cursor.getString(2));
				book.setOriginalPrice(cursor.getString(3));
				book.setImageUrl(cursor.getString(4));
				list.add(book);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 加入购物车; 已在购物车中的书被覆盖
	 */
	public void addBook(String name, String bookId, String bookNumber, String price,
			String originalPrice) {
		ContentValues values = new ContentValues();
		values.put("bookid", bookId);
		values.put("bookname", name);
		values.put("booknumber", bookNumber);
		values.put("bookprice", price);
		values.put("bookoldprice", originalPrice);
		values.put("uid", PageExtra.getMemberId());
		// Replace acts only when the row breaks a unique constraint of the table; SQLite then
		// deletes the old row and inserts this one.
		db.insertWithOnConflict("shopp_cart", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 从购物车中删除一本书
	 */
	public void deleteBook(String bookId) {
		db.delete("shopp_cart", "bookid = ?", new String[] { bookId });
	}

	public boolean isInCart(String bookId) {
		Cursor cursor = db.rawQuery("select 1 from shopp_cart where bookid = ?",
				new String[] { bookId });
		try {
			// moveToFirst is true when at least one row matched, and the cursor is closed either
			// way.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
