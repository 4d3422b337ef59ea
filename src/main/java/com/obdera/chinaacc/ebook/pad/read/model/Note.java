/*
 * Represents one user note both as a row of the user_note table and as display data. The Cursor
 * constructor reads a row by column name, and toContentValues writes the same columns back. The
 * exception is _id, which is read into rowId but never written, leaving the key to the database.
 * splitContent breaks text marked with <gg> separators into prefix, middle and suffix, and sets
 * noteText, the part shown as the note.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 笔记实体
 * 
 */
public class Note {
	/**
	 * Row key from _id. Only the Cursor constructor fills it.
	 */
	private int rowId;
	private String noteId = "";
	// 提交日期
	private String submitDate = "";
	// 笔记内容
	private String noteContent = "";
	// 书籍id
	private String bookId = "";
	// 书籍名
	private String bookName = "";
	// 章节id
	private String chapterId = "";
	// 章节名
	private String chapterName;
	// 选择文本id
	private String selectionId = "";
	// 选择文本名
	private String selectionName = "";
	private String oid = "";
	public String noteText;
	public String title;
	// 两个gg之间的内容
	public String middle = "";
	// 前一个gg之前的内容
	public String prefix = "";
	// 第二个gg分隔符后的内容
	public String suffix = "";
	/**
	 * actionId, syncStatus and execFlag map to the action_id, issyncs and execflag columns.
	 * NoteDao.queryByOid leaves out rows whose execflag is ReadAction.EXEC_DELETE.
	 */
	public String actionId;
	public int syncStatus;// 同步状态
	public int execFlag;// 操作状态


	public Note() {

	}

	/**
	 * With a null cursor every field keeps its default. Otherwise the cursor must already point at
	 * a row, as readNotes ensures by moving it before each call.
	 */
	public Note(Cursor cursor) {
		if (cursor != null) {
			this.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
			this.noteId = cursor.getString(cursor.getColumnIndex("note_id"));
			this.submitDate = cursor.getString(cursor.getColumnIndex("submit_date"));
			this.noteContent = cursor.getString(cursor.getColumnIndex("note_content"));
			this.bookId = cursor.getString(cursor.getColumnIndex("book_id"));
			this.bookName = cursor.getString(cursor.getColumnIndex("book_name"));
			this.chapterId = cursor.getString(cursor.getColumnIndex("chapter_id"));
			this.chapterName = cursor.getString(cursor.getColumnIndex("chapter_name"));
			this.selectionId = cursor.getString(cursor.getColumnIndex("selection_id"));
			this.selectionName = cursor.getString(cursor.getColumnIndex("selection_name"));
			this.oid = cursor.getString(cursor.getColumnIndex("oid"));
			this.actionId = cursor.getString(cursor.getColumnIndex("action_id"));
			this.syncStatus = cursor.getInt(cursor.getColumnIndex("issyncs"));
			this.execFlag = cursor.getInt(cursor.getColumnIndex("execflag"));

		}
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	/**
	 * noteText, title, prefix, middle and suffix are not columns, so they are lost on a round trip
	 * through the database. chapterName may be written as null because it has no "" default.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("note_id", noteId);
		cv.put("submit_date", submitDate);
		cv.put("note_content", noteContent);
		cv.put("book_id", bookId);
		cv.put("book_name", bookName);
		cv.put("chapter_id", chapterId);
		cv.put("chapter_name", chapterName);
		cv.put("selection_id", selectionId);
		cv.put("selection_name", selectionName);
		cv.put("action_id", actionId);
		cv.put("oid", oid);
		cv.put("issyncs", syncStatus);
		cv.put("execflag", execFlag);

		return cv;
	}

	public String getNoteId() {
		return noteId;
	}

	public void setNoteId(String id) {
		noteId = id;
	}

	public String getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(String submit_date) {
		submitDate = submit_date;
	}

	public String getNoteContent() {
		return noteContent;
	}

	public void setNoteContent(String note_content) {
		noteContent = note_content;
	}

	public void setBookId(String book_id) {
		bookId = book_id;
	}

	public void setBookName(String book_name) {
		bookName = book_name;
	}

	public void setChapterId(String chapter_id) {
		chapterId = chapter_id;
	}

	public void setSelectionId(String selection_id) {
		selectionId = selection_id;
	}

	public void setSelectionName(String selection_name) {
		selectionName = selection_name;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	/**
	 * Example: "a<gg>b<gg>c" sets prefix "a", middle and noteText "b", and suffix "c". Pieces
	 * after the third are ignored. String.split drops trailing empty pieces, so "a<gg>b<gg>"
	 * leaves suffix unchanged. Without a separator, or for null, only noteText changes, and it
	 * becomes the whole content.
	 */
	public void splitContent(String content) {
		if (content != null && content.contains("<gg>")) {
			String[] str = content.split("<gg>");
			int count = 0;
			for (String value : str) {
				if (count == 0) {
					prefix = value;
				} else if (count == 1) {
					middle = value;
					noteText = middle;
				} else if (count == 2) {
					suffix = value;
				}
				count++;
			}
		} else {
			noteText = content;
		}
	}

}
