/*
 * Persists download progress and state to the book_download table for the member returned by
 * PageExtra.getMemberId. Each write fetches the database from DatabaseManager and does nothing
 * when it is absent or read-only. It then checks with recordExists that a row for the book and
 * member exists, and runs one UPDATE; no method here inserts rows. Exceptions are printed and
 * swallowed, so callers never see a failed write.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.frame.db.DatabaseManager;

public class SqliteDownloadStore extends DownloadListener {

	public SqliteDownloadStore(Context context) {
		super(context);
	}

	@Override
	public void onProgressUpdate(String bookId, int downLoadSize) {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db != null && !db.isReadOnly()) {
			try {
				// Only the downloadsize column changes; the stored state is left as it is.
				if (recordExists(bookId, PageExtra.getMemberId())) {
					db.execSQL("update book_download set downloadsize=?  where uid= ? and bookid=?",
							new Object[] { downLoadSize, PageExtra.getMemberId(), bookId });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDownloadStarted(String bookId, int fileSize, String downLoadPath) {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db != null && !db.isReadOnly()) {
			try {
				// This update also requires the stored downloadurl to equal the given path, so a
				// row with another URL keeps its state and fileSize.
				if (recordExists(bookId, PageExtra.getMemberId())) {
					db.execSQL(
							"update book_download set loadState=?,fileSize=?  where uid= ? and bookid=? and downloadurl =?",
							new Object[] { 2, fileSize, PageExtra.getMemberId(), bookId, downLoadPath });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUnzipped(String bookId) {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db != null && !db.isReadOnly()) {
			try {
				// Writes state 1 without touching the sizes.
				if (recordExists(bookId, PageExtra.getMemberId())) {
					db.execSQL("update book_download set loadState=? where uid= ? and bookid=?", new Object[] { 1,
							PageExtra.getMemberId(), bookId });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDownloaded(String bookId, String type) {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db != null && !db.isReadOnly()) {
			try {
				if (recordExists(bookId, PageExtra.getMemberId())) {
					// isdownload is set to 1 only for the row whose type matches; findBook later
					// selects on this flag.
					db.execSQL("update book_download set isdownload=? where uid= ? and bookid=? and type=?",
							new Object[] { 1, PageExtra.getMemberId(), bookId, type });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStateChanged(String bookId, int state, int downloadSizeOrFileSize) {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db != null && !db.isReadOnly()) {
			try {
				if (recordExists(bookId, PageExtra.getMemberId())) {
					// The third argument is written to downloadsize; pauseTask passes the book's
					// downloaded size here, so a paused book keeps its progress.
					db.execSQL("update book_download set loadState=?,downloadsize=?  where uid= ? and bookid=?",
							new Object[] { state, downloadSizeOrFileSize, PageExtra.getMemberId(), bookId });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 判断该数据是否存在
	 *
	 * @param bookId
	 * @param uid
	 */
	public boolean recordExists(String bookId, String uid) {
		// A row counts as existing when the query returns at least one row for the book and
		// member. A missing or read-only database, or a failed query, gives false.
		boolean isExist = false;
		String sql = "select * from book_download where bookid=? and uid=?";
		String[] selectionArgs = new String[] { bookId, uid };
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
			if (db == null || db.isReadOnly()) {
				return isExist;
			}
			cursor = db.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return isExist;
		}
		if (cursor != null) {
			isExist = cursor.getCount() > 0;
			cursor.close();
		}

		return isExist;
	}

	@Override
	public void updateState(String bookId, int state) {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db != null && !db.isReadOnly()) {
			try {
				if (recordExists(bookId, PageExtra.getMemberId())) {
					String sql = "update book_download set loadState=?  where uid= ? and bookid=?";
					//如果是删除书籍所有资源,清空下载标记
					if (state == 0) {
						// State 0, which deleteDownload writes, also blanks isdownload, so
						// findBook stops returning the book.
						sql = "update book_download set loadState=?,isdownload='' where uid= ? and bookid=?";
					}
					db.execSQL(sql, new Object[] { state, PageExtra.getMemberId(), bookId });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public DownloadBook findBook(String bookId) {
		DownloadBook downloadBook = null;
		// Only rows whose isdownload equals "1" match, so books reset by updateState with state 0
		// are not found.
		String sql = "select * from book_download where bookid=? and uid=? and isdownload is not null and isdownload=?";
		String[] selectionArgs = new String[] { bookId, PageExtra.getMemberId(), String.valueOf(1) };
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
			// A missing or read-only database, a null cursor or a failed query all return null
			// before any row is read.
			if (db == null || db.isReadOnly()) {
				return downloadBook;
			}
			cursor = db.rawQuery(sql, selectionArgs);
			if (cursor == null) {
				return downloadBook;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return downloadBook;
		}
		// Each row overwrites downloadBook, so with several matches the last row read is returned;
		// with none, null is returned.
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					downloadBook = new DownloadBook();
					String book_id = cursor.getString(cursor.getColumnIndex("bookid"));
					String bookname = cursor.getString(cursor.getColumnIndex("bookname"));
					String downloadurl = cursor.getString(cursor.getColumnIndex("downloadurl"));
					int isdownload = cursor.getInt(cursor.getColumnIndex("isdownload"));
					int downloadsize = cursor.getInt(cursor.getColumnIndex("downloadsize"));
					int loadState = cursor.getInt(cursor.getColumnIndex("loadState"));
					int fileSize = cursor.getInt(cursor.getColumnIndex("fileSize"));
					String type = cursor.getString(cursor.getColumnIndex("type"));
					downloadBook.setBookId(book_id);
					downloadBook.setBookName(bookname);
					downloadBook.setDownLoadPath(downloadurl);
					downloadBook.setIsDownLoad(isdownload);
					downloadBook.setDownLoadSize(downloadsize);
					downloadBook.setLoadState(loadState);
					downloadBook.setFileSize(fileSize);
					// The type column is stored through setState.
					downloadBook.setState(type);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();

		return downloadBook;
	}
}
