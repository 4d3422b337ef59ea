/*
 * Stores download records per user in the book_download table. Each book and user get one row for
 * the main file and, when a DownloadBook carries a screen book, a separate row told apart by type
 * '2'. saveDownloads updates the matching row first and inserts only when the update touched
 * nothing.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.frame.db.DatabaseManager;

import java.util.List;

/**
 *  电子书下载服务类
 */
public class BookDownloadDao {

	private SQLiteDatabase db = null;
	


	public BookDownloadDao(Context ctx) {
		db = DatabaseManager.getInstance().getDatabase();
	}

	/**
	 * 保存下载信息
	 * 
	 * @param uid
	 * @param listBook
	 */
	public void saveDownloads(String uid, List<DownloadBook> listBook) {
		// Reopens the shared database handle if the held one has been closed.
		if(!db.isOpen())
		  db = DatabaseManager.getInstance().getDatabase();
		for (DownloadBook downLoadBook : listBook) {
			// Matches the main row of a book: any type except '2', including null.
			String sql = "bookid=? and uid=? and (type<>'2' or type is null)";
			String[] args = new String[] {
					downLoadBook.getBookId(), uid };
			ContentValues cv = new ContentValues();
			cv.put("bookname", downLoadBook.getBookName());
			cv.put("downloadurl", downLoadBook.getDownLoadPath());
			cv.put("type", downLoadBook.getState());
			int count = db.update("book_download", cv, sql, args);
			// Zero updated rows means this book and user have no main row yet, so uid and bookid
			// are added and a new row is inserted.
			if (count <= 0) {
				cv.put("uid", uid);
				cv.put("bookid", downLoadBook.getBookId());
				cv.put("type", downLoadBook.getState());
				db.insert("book_download", sql, cv);
			}
			
			// The screen book is saved the same way but matched only on type '2', so its update
			// never touches the main row.
			if(downLoadBook.getScreenBook() != null) {
				DownloadBook downLoadScreenBook = downLoadBook.getScreenBook();
				String sql1 = "bookid=? and uid=? and type= '2'";
				String[] args1 = new String[] {
						downLoadScreenBook.getBookId(), uid };
				ContentValues cv1 = new ContentValues();
				cv1.put("bookname", downLoadScreenBook.getBookName());
				cv1.put("downloadurl", downLoadScreenBook.getDownLoadPath());
				cv1.put("type", downLoadScreenBook.getState());
				int count1 = db.update("book_download", cv1, sql1, args1);
				if (count1 <= 0) {
					cv1.put("uid", uid);
					cv1.put("bookid", downLoadScreenBook.getBookId());
					cv1.put("type", downLoadScreenBook.getState());
					db.insert("book_download", sql1, cv1);
				}
			}
				
		}
	}

}
