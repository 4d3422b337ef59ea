/*
 * Serves a single content URI over the "jpush_history" table, opened through JPushDbHelper.
 * Insert, query, update and delete each return null or 0 for any other URI. Inserts fill in
 * missing date, package and state values; queries with no selection see only this app's package;
 * successful writes notify observers.
 */
package com.obdera.chinaacc.ebook.pad.jpush;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obdera.frame.jpush.ui.JPushDbHelper;

/**
 * 消息历史记录提供类
 */
public class JPushHistoryContentProvider extends ContentProvider {
	private JPushDbHelper dbHelper;
	private int dbVersion = 2;
	public static final Uri CONTENT_URI = Uri.parse("content://com.obdera.zikao.ebook.pad.jpush.history");
	private static JPushHistoryContentProvider instance;

	@Override
	public boolean onCreate() {
		if (instance == null) {
			instance = this;
		}

		// dbVersion is passed on to the helper, which uses it to open the database at that
		// version.
		dbHelper = new JPushDbHelper(getContext(), dbVersion);
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		if (!CONTENT_URI.equals(uri))
			return count;

		// A null selection deletes every row in the table, whatever package wrote it; observers
		// are notified only when at least one row went.
		count = dbHelper.getWritableDatabase().delete("jpush_history", selection, selectionArgs);
		if (count > 0)
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/jpush";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri rowUri = null;
		if (!CONTENT_URI.equals(uri))
			return rowUri;

		if (values.containsKey("date") == false) {
			values.put("date", System.currentTimeMillis());
		}
		if (values.containsKey("package") == false) {
			values.put("package", getContext().getPackageName());
		}
		if (values.containsKey("state") == false) {
			values.put("state", false);
		}

		// Insert returns -1 on failure, which is turned into the exception below before any
		// notification.
		long rowId = dbHelper.getWritableDatabase().insert("jpush_history", "query", values);
		if (rowId > 0) {
			rowUri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowId));
		}

		if (rowId < 0) {
			throw new IllegalArgumentException("Unknown Uri");
		}

		// Observers are told the new row's URI, not the base URI used by update and delete.
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		if (!CONTENT_URI.equals(uri))
			return c;

		// Recreates the helper if it is missing, so a query does not depend on onCreate having set
		// it.
		if (dbHelper == null) {
			dbHelper = new JPushDbHelper(getContext(), dbVersion);
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// 未指定条件时只查询本应用的记录
		if (selection == null) {
			// A caller that passes its own selection gets rows from every package, not only this
			// app's.
			selection = "package=?";
			selectionArgs = new String[] { getContext().getPackageName() };
		}

		c = db.query("jpush_history", projection, selection, selectionArgs, null, null, sortOrder);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		if (!CONTENT_URI.equals(uri))
			return count;

		count = dbHelper.getWritableDatabase().update("jpush_history", values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}

		return count;
	}
}
