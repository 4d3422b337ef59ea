/*
 * Reads and writes the user_note table through a SQLiteDatabase that is either taken from
 * DatabaseManager or passed in. Queries turn each row into a Note through readNotes, and inserts
 * use Note.toContentValues. Each public method first swaps in DatabaseManager's database when the
 * one held has been closed.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.frame.db.DatabaseManager;

import java.util.ArrayList;

/**
 * 笔记的管理类
 * 
 */
public class NoteDao {
	private SQLiteDatabase database;

	public NoteDao() {
		database = DatabaseManager.getInstance().getDatabase();
	}

	public NoteDao(SQLiteDatabase db) {
		this.database = db;
	}

	/**
	 * 根据oid查询笔记，按提交日期排序
	 * 
	 * @param oid
	 * @return 没有记录或查询出错时为null
	 */
	public ArrayList<Note> queryByOid(String oid) {
		// Returns null, not an empty list, when there are no rows or the query fails, so callers
		// must check for null. Rows whose execflag equals ReadAction.EXEC_DELETE are excluded.
		ArrayList<Note> noteLists = null;
		Cursor cursor = null;
		// The delete flag is joined into the SQL text, while oid is bound through selectionArgs.
		String sql = "select * from user_note  where oid=? and execflag <> " + ReadAction.EXEC_DELETE
				+ " order by submit_date";
		String[] selectionArgs = {oid};
		try {
			if (!database.isOpen()) {
				this.database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return noteLists;
		}
		// The cursor is closed even if building a Note throws.
		try {
			noteLists = readNotes(cursor);
		} finally {
			cursor.close();
		}
		return noteLists;
	}


	private ArrayList<Note> readNotes(Cursor cursor) {
		ArrayList<Note> noteLists = null;
		// An empty result and a failed moveToFirst both give null.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			noteLists = new ArrayList<Note>();

			do {
				Note note = new Note(cursor);
				noteLists.add(note);

			} while (cursor.moveToNext());

		}
		return noteLists;
	}

	public boolean insert(Note note) {
		boolean flag = true;
		try {
			if (!database.isOpen()) {
				this.database = DatabaseManager.getInstance().getDatabase();
			}
			ContentValues values = note.toContentValues();
			long ret = database.insert("user_note", null, values);
			// insert reports -1 for a failed insert, and that is the only path that sets the
			// result to false.
			if (ret == -1) {
				flag = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
}
