/*
 * Content provider for the member ebook table QZ_MEMBER_EBOOK. Each URI matches either the whole
 * table or the table plus a numeric id, and that id is added as the last selection argument.
 * onCreate opens nothing, so each operation fetches the SQLite handle from DatabaseManager when it
 * is missing or closed. Insert, update and bulk insert notify content observers; delete does not.
 */
package com.obdera.chinaacc.ebook.pad.exam.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.obdera.frame.db.DatabaseManager;

/**
 * 会员电子书内容提供者
 * 
 * 
 */
public class ExamEbookProvider extends ContentProvider {

	/** 电子书表名称 **/
	private static final String TABLE_EBOOK = "QZ_MEMBER_EBOOK";

	/** 内容提供者URI组成部分 **/
	private static final String CONTENT = "content://", AUTHORITY = "com.obdera.zikao.ebook.pad.exam.ebook",
			NOTIFY = "/";

	/** 匹配整张表 **/
	private static final int QUERY_MULTI = 1;

	/** 匹配单条记录 **/
	private static final int QUERY_SINGLE = 2;

	/** 电子书表内容路径 **/
	public static final Uri CONTENT_URI = Uri.parse(CONTENT + AUTHORITY + NOTIFY + TABLE_EBOOK);

	/** 以斜杠结尾的内容路径，用于拼接插入行的ID **/
	public static final Uri CONTENT_URI_WITH_SLASH = Uri.parse(CONTENT + AUTHORITY + NOTIFY + TABLE_EBOOK + NOTIFY);

	/**
	 * "#" matches only a numeric segment, so a non-numeric id falls to the default case and
	 * throws.
	 */
	private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, TABLE_EBOOK, QUERY_MULTI);
		URI_MATCHER.addURI(AUTHORITY, TABLE_EBOOK + "/#", QUERY_SINGLE);
	}

	/** 电子书数据库 **/
	private SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (null == database || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_EBOOK);
		switch (URI_MATCHER.match(uri)) {
		case QUERY_MULTI:
			break;
		case QUERY_SINGLE:
			// Single-row queries filter on ebookID. A caller's selection is wrapped in parentheses
			// so its OR terms cannot escape the AND, e.g. "a=1 or b=2" becomes "(a=1 or b=2) and
			// ebookID = ?".
			selection = (selection == null || selection.length() == 0) ? "ebookID = ?" : "(" + selection + ") and ebookID = ?";
			selectionArgs = appendIdArg(uri, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Copies the caller's arguments and appends the id last, to fill the final "?" added after the
	 * caller's clause; segment 1 is the number after the table name, e.g. ".../QZ_MEMBER_EBOOK/7"
	 * gives "7". Null arguments start from an empty array.
	 */
	private String[] appendIdArg(Uri uri, String[] selectionArgs) {
		if (selectionArgs == null) {
			selectionArgs = new String[0];
		}
		String extraArgs[] = new String[selectionArgs.length + 1];
		System.arraycopy(selectionArgs, 0, extraArgs, 0, selectionArgs.length);
		extraArgs[selectionArgs.length] = uri.getPathSegments().get(1);
		return extraArgs;
	}

	@Override
	public String getType(Uri uri) {
		// Unknown URIs get a null type rather than an exception.
		String type = null;
		switch (URI_MATCHER.match(uri)) {
		case QUERY_MULTI:
			type = "vnd.android.cursor.dir/upload";
			break;
		case QUERY_SINGLE:
			type = "vnd.android.cursor.item/upload";
			break;
		default:
			break;
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the whole-table URI accepts inserts.
		if (URI_MATCHER.match(uri) != QUERY_MULTI) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (null == database || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		ContentValues v;
		if (values != null) {
			// The values are copied, and null values insert a row with no columns set.
			v = new ContentValues(values);
		} else {
			v = new ContentValues();
		}

		long rowId = database.insert(TABLE_EBOOK, null, v);
		// SQLiteDatabase.insert returns -1 on failure, so any non-positive id ends in
		// SQLException; on success observers are notified and the new row's URI is returned.
		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(CONTENT_URI_WITH_SLASH, rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}
		throw new SQLException("Failed to insert row into " + uri);

	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		if (null == database || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		int count;
		switch (URI_MATCHER.match(uri)) {
		case QUERY_MULTI:
			count = database.delete(TABLE_EBOOK, where, selectionArgs);
			break;
		case QUERY_SINGLE:
			where = (where == null || where.length() == 0) ? "_id = ?" : "(" + where + ") and _id = ?";
			selectionArgs = appendIdArg(uri, selectionArgs);
			count = database.delete(TABLE_EBOOK, where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		if (null == database || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		int count;
		switch (URI_MATCHER.match(uri)) {
		case QUERY_MULTI:
			count = database.update(TABLE_EBOOK, values, where, selectionArgs);
			break;
		case QUERY_SINGLE:
			where = (where == null || where.length() == 0) ? "_id = ?" : "(" + where + ") and _id = ?";
			selectionArgs = appendIdArg(uri, selectionArgs);
			count = database.update(TABLE_EBOOK, values, where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified for the given URI even when no rows changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (URI_MATCHER.match(uri) != QUERY_MULTI) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (null == database || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		// All rows go into one transaction; if an exception skips setTransactionSuccessful,
		// endTransaction rolls every row back.
		database.beginTransaction();
		int numValues;
		try {
			numValues = values.length;
			for (int i = 0; i < numValues; i++) {
				ContentValues v;
				if (values[i] != null) {
					// A null entry inserts a row with no columns set.
					v = new ContentValues(values[i]);
				} else {
					v = new ContentValues();
				}
				database.insert(TABLE_EBOOK, null, v);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// Returns the array length, not a count of rows actually stored, since a failed insert
		// returns -1 without throwing.
		return numValues;
	}
}
