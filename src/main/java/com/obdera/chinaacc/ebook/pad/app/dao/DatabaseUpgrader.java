/*
 * Brings an existing SQLite schema up to date in place by adding the columns that older installs
 * lack. upgrade() calls one helper per table. Each helper reads that table's CREATE statement from
 * sqlite_master and lower-cases it. It then issues ALTER TABLE ... ADD COLUMN only for names not
 * found in that text, so running it a second time changes nothing. A table absent from
 * sqlite_master is skipped, not created, and every helper works on the database handed out by
 * DatabaseManager's shared instance.
 */
package com.obdera.chinaacc.ebook.pad.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.frame.db.BaseDatabaseUpgrader;
import com.obdera.frame.db.DatabaseManager;

import java.util.Locale;

/**
 * <p>
 * 数据库升级类,添加相关的字段
 * </p>
 */
public class DatabaseUpgrader extends BaseDatabaseUpgrader {

	public DatabaseUpgrader(Context context) {
		super(context);
	}

	/**
	 * Taken from the shared DatabaseManager when the instance is built; field initializers run
	 * after super(context) returns. The helpers from addBookColumns onward fetch the database
	 * again into a local variable that hides this field.
	 */
	private SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();

	/**
	 * Order matters where two helpers touch one table: addBookmarkProgressColumn and
	 * addBookmarkSyncColumns both alter bookmark, and each re-reads the schema, so the second sees
	 * the progress column the first added. An exception from any ALTER is not caught inside the
	 * helpers, so it leaves upgrade() at that point and the helpers after it do not run.
	 */
	@Override
	protected void upgrade() throws Exception {
		addBookDownloadColumns();// BOOK_DOWNLOAD
		addBookmarkProgressColumn();
		addQuestionTypeColumns();// QZ_QUESTION_TYPE
		addQuestionColumns();// QZ_QUESTION
		addMemberFavQuesColumns();// QZ_MEMBER_FAV_QUES
		addPaperQuestionUid();// QZ_PAPER_QUESTION
		addPaperPartUid();// QZ_PAPER_PART
		addUserActionRecordColumns();// USER_ACTION_RECORD
		addBookColumns();// BOOK
		addBookShelfColumns();// BOOK_SHELF
		addBookmarkSyncColumns();// BOOK_MARK
		addMajorImgPathColumn();// MAJOR
		addShoppCartColumn();// SHOPP_CART
		addUserFaqBoardColumn();// USER_FAQ
		addUserNoteColumns();// USER_NOTE
		addMemberMisQuesColumns();// QZ_MEMBER_MIS_QUES
		addMajorTopicColumns();// MAJOR_TOPIC

	}

	/**
	 * 书签中添加progress字段 进度条
	 */
	private void addBookmarkProgressColumn() {
		Cursor cursor;
		try {
			// Returning before the query leaves the schema untouched when there is no writable
			// database; each helper starts with the same guard.
			if (db == null || db.isReadOnly()) {
				return;
			}
			// tbl_name compared with = is case-sensitive in SQLite, so both the lower- and
			// upper-case spellings are listed; only the first row returned is read.
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='bookmark' or tbl_name='BOOKMARK'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// No row means the table does not exist yet, so no column is added.
		if (cursor.moveToFirst()) {
			// Lower-casing lets the checks below use lower-case names whatever case the CREATE
			// text was written in; presence is judged by a substring test over the whole
			// statement, not by parsing its column list.
			String sql = (cursor.getString(0)).toLowerCase();
			if (!sql.contains("progress")) {
				// No default is given, so rows already in bookmark read NULL for progress.
				db.execSQL("ALTER TABLE bookmark add column progress TEXT");
			}
		}
		cursor.close();
	}

	/**
	 * 专业表中添加topicName和OrderNum字段
	 */
	private void addMajorTopicColumns() {
		Cursor cursor;
		try {
			if (db == null || db.isReadOnly()) {
				return;
			}
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='major_topic' or tbl_name='MAJOR_TOPIC'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase();
			// For example, a CREATE text of "create table major_topic (id text, topicname text)"
			// contains topicname, so only orderNum is added.
			if (!sql.contains("topicname")) {
				db.execSQL("ALTER TABLE major_topic add column topicName TEXT");
			}
			if (!sql.contains("ordernum")) {
				db.execSQL("ALTER TABLE major_topic add column orderNum INTEGER");
			}
		}
		cursor.close();
	}

	/**
	 * 用户记录表user_action_record，添加新字段
	 */
	private void addUserActionRecordColumns() {
		Cursor cursor;
		try {
			if (db == null || db.isReadOnly()) {
				return;
			}
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='user_action_record' or tbl_name='USER_ACTION_RECORD'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase();
			if (!sql.contains("piece_id")) {
				db.execSQL("ALTER TABLE user_action_record add column piece_id TEXT");
			}
			if (!sql.contains("piece_name")) {
				db.execSQL("ALTER TABLE user_action_record add column piece_name TEXT");
			}
			if (!sql.contains("section_id")) {
				db.execSQL("ALTER TABLE user_action_record add column section_id TEXT");
			}
			// Lower-casing again with the default locale leaves the already lower-case text
			// unchanged, so these checks behave like the ones above.
			if (!sql.toLowerCase(Locale.getDefault()).contains("action_id")) {
				db.execSQL("ALTER TABLE user_action_record add column action_id TEXT");
			}

			if (!sql.toLowerCase(Locale.getDefault()).contains("issyncs")) {
				// Because a DEFAULT is given, rows already in the table read the default rather
				// than NULL: 0 for issyncs here and 1 for execflag below.
				db.execSQL("ALTER TABLE user_action_record add column issyncs INTEGER DEFAULT 0");
			}
			if (!sql.toLowerCase(Locale.getDefault())
					.contains("execflag")) {
				db.execSQL("ALTER TABLE user_action_record add column execflag INTEGER DEFAULT 1");
			}
			if (!sql.toLowerCase(Locale.getDefault()).contains("ebookinner_id")) {
				db.execSQL("ALTER TABLE user_action_record add column ebookinner_id TEXT");
			}
			// 将type为11的旧记录改为type=8
			db.execSQL("update user_action_record set type = 8 where type = 11;");
		}
		cursor.close();
	}

	/**
	 * 书本下载表 添加字段
	 */
	private void addBookDownloadColumns() {
		Cursor cursor;
		try {
			if (db == null || db.isReadOnly()) {
				return;
			}
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='book_download' or tbl_name='BOOK_DOWNLOAD'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase();
			if (!sql.contains("downloadsize")) {
				db.execSQL("ALTER TABLE book_download add column downloadsize NUMERIC");
			}
			if (!sql.contains("filesize")) {
				// The check uses the lower-case filesize while the column is created as fileSize;
				// on the next run the lower-cased CREATE text contains filesize, so it is not
				// added twice.
				db.execSQL("ALTER TABLE book_download add column fileSize NUMERIC");
			}
			if (!sql.contains("loadstate")) {
				db.execSQL("ALTER TABLE book_download add column loadState NUMERIC");
			}
			if (!sql.toLowerCase(Locale.getDefault()).contains("type")) {
				db.execSQL("ALTER TABLE book_download add column type TEXT");
			}

		}
		cursor.close();

	}

	/**
	 * 题型表 添加字段
	 */
	private void addQuestionTypeColumns() {
		Cursor cursor;
		try {
			if (db == null || db.isReadOnly()) {
				return;
			}
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='QZ_QUESTION_TYPE' or tbl_name='qz_question_type'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase();
			if (!sql.contains("status")) {
				db.execSQL("ALTER TABLE QZ_QUESTION_TYPE add column status TEXT");
			}
			if (!sql.contains("description")) {
				db.execSQL("ALTER TABLE QZ_QUESTION_TYPE add column description TEXT");
			}
			if (!sql.contains("creator")) {
				db.execSQL("ALTER TABLE QZ_QUESTION_TYPE add column creator TEXT");
			}
			// Created mixed-case as quesViewType but checked as quesviewtype, which the
			// lower-cased CREATE text matches once the column exists.
			if (!sql.contains("quesviewtype")) {
				db.execSQL("ALTER TABLE QZ_QUESTION_TYPE add column quesViewType TEXT");
			}
		}
		cursor.close();
	}

	/**
	 * 题库表 添加用户相关的字段
	 */
	private void addQuestionColumns() {
		Cursor cursor;
		try {
			if (db == null || db.isReadOnly()) {
				return;
			}
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='QZ_QUESTION' or tbl_name='qz_question'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			// For example, "CREATE TABLE QZ_QUESTION (id TEXT, status TEXT)" lower-cases to text
			// containing status, so only user_answer and uid are added.
			String sql = (cursor.getString(0)).toLowerCase();
			if (!sql.contains("status")) {
				db.execSQL("ALTER TABLE QZ_QUESTION add column status TEXT");
			}
			if (!sql.contains("user_answer")) {
				db.execSQL("ALTER TABLE QZ_QUESTION add column user_answer TEXT");
			}
			if (!sql.contains("uid")) {
				db.execSQL("ALTER TABLE QZ_QUESTION add column uid TEXT");
			}
		}
		cursor.close();
	}

	/**
	 * 收藏表 添加字段
	 */
	private void addMemberFavQuesColumns() {
		Cursor cursor;
		try {
			if (db == null || db.isReadOnly()) {
				return;
			}
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='QZ_MEMBER_FAV_QUES' or tbl_name='qz_member_fav_ques'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase(Locale.ENGLISH);
			if (!sql.contains("chaptername")) {
				db.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES add column chapterName TEXT");
			}
			if (!sql.contains("sectionid")) {
				db.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES add column sectionID TEXT");
			}
			if (!sql.contains("sectionname")) {
				db.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES add column sectionName TEXT");
			}
			if (!sql.toLowerCase(Locale.getDefault()).contains("isrecycle")) {
				db.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES add column isRecycle INTEGER");
			}
			if (!sql.toLowerCase(Locale.getDefault()).contains("isupload")) {
				db.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES add column isUpload INTEGER");
			}

			if (!sql.toLowerCase(Locale.getDefault()).contains(
					"user_answer")) {
				db.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES ADD column user_answer TEXT");
			}
			if (!sql.toLowerCase(Locale.getDefault()).contains("isdelete")) {
				db.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES ADD column isDelete TEXT");
			}
		}
		cursor.close();
	}

	/**
	 * 试卷表 添加用户ID的字段
	 */
	private void addPaperQuestionUid() {
		Cursor cursor;
		try {
			if (db == null || db.isReadOnly()) {
				return;
			}
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='QZ_PAPER_QUESTION' or tbl_name='qz_paper_question'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase();
			// uid is the only column this helper adds to QZ_PAPER_QUESTION; addPaperPartUid does
			// the same for QZ_PAPER_PART.
			if (!sql.contains("uid")) {
				db.execSQL("ALTER TABLE QZ_PAPER_QUESTION add column uid TEXT");
			}
		}
		cursor.close();
	}

	/**
	 * 试卷表 添加用户ID的字段
	 */
	private void addPaperPartUid() {
		Cursor cursor;
		try {
			if (db == null || db.isReadOnly()) {
				return;
			}
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='QZ_PAPER_PART' or tbl_name='qz_paper_part'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase();
			if (!sql.contains("uid")) {
				db.execSQL("ALTER TABLE QZ_PAPER_PART add column uid TEXT");
			}
		}
		cursor.close();
	}

	/**
	 * 书籍表 添加字段
	 */
	private void addBookColumns() {
		// From here on the guard runs outside the try, on a database freshly fetched from
		// DatabaseManager rather than the field.
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db == null || db.isReadOnly()) {
			return;
		}
		Cursor cursor;
		try {
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='book' or tbl_name='BOOK'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase(Locale
					.getDefault());
			if (!sql.contains("good_rep_per")) {
				db.execSQL("ALTER TABLE book add column good_rep_per TEXT");
			}
			if (!sql.contains("good_rep_value")) {
				db.execSQL("ALTER TABLE book add column good_rep_value TEXT");
			}
		}
		cursor.close();

	}

	/**
	 * 书架表 添加字段
	 */
	private void addBookShelfColumns() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db == null || db.isReadOnly()) {
			return;
		}
		Cursor cursor;
		try {
			// Only these two exact spellings of the table name are matched.
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='book_shelf' or tbl_name='Book_SHELF'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase(Locale
					.getDefault());
			if (!sql.contains("iserratum")) {
				db.execSQL("ALTER TABLE book_shelf add column iserratum TEXT");
			}
			if (!sql.contains("erratumtime")) {
				db.execSQL("ALTER TABLE book_shelf add column erratumtime TEXT");
			}
			if (!sql.contains("readtimes")) {
				db.execSQL("ALTER TABLE book_shelf add column readtimes TEXT");
			}
			if (!sql.contains("rank")) {
				db.execSQL("ALTER TABLE book_shelf add column rank NUMERRIC");
			}
			if (!sql.contains("readdate")) {
				db.execSQL("ALTER TABLE book_shelf add column readDate NUMERRIC");
			}
		}
		cursor.close();

	}

	/**
	 * 书签表 添加字段
	 */
	private void addBookmarkSyncColumns() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db == null || db.isReadOnly()) {
			return;
		}
		Cursor cursor;
		try {
			// Queries the same table as addBookmarkProgressColumn; since upgrade() runs that
			// helper first, a progress column it added already appears in the text read here.
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='bookmark' or tbl_name='BOOKMARK'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase(Locale
					.getDefault());
			if (!sql.contains("mark_id")) {
				db.execSQL("ALTER TABLE bookmark add column mark_id TEXT");
			}
			if (!sql.contains("piece_id")) {
				db.execSQL("ALTER TABLE bookmark add column piece_id TEXT");
			}
			if (!sql.contains("section_id")) {
				db.execSQL("ALTER TABLE bookmark add column section_id TEXT");
			}
			if (!sql.contains("action_id")) {
				db.execSQL("ALTER TABLE bookmark add column action_id TEXT");
			}

			if (!sql.contains("issyncs")) {
				// Existing bookmark rows get issyncs -1, unlike the 0 that user_action_record and
				// user_note receive.
				db.execSQL("ALTER TABLE bookmark add column issyncs INTEGER DEFAULT -1");
			}
			if (!sql.contains("execflag")) {
				db.execSQL("ALTER TABLE bookmark add column execflag INTEGER DEFAULT 1");
			}
			if (!sql.contains("ebookinner_id")) {
				db.execSQL("ALTER TABLE bookmark add column ebookinner_id TEXT");
			}
		}
		cursor.close();

	}

	/**
	 * 专业表 添加字段
	 */
	private void addMajorImgPathColumn() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db == null || db.isReadOnly()) {
			return;
		}
		Cursor cursor;
		try {
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='major' or tbl_name='MAJOR'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase(Locale
					.getDefault());
			if (!sql.contains("majimgpath")) {
				db.execSQL("ALTER TABLE major add column majimgpath TEXT");
			}
		}
		cursor.close();

	}

	/**
	 * 购物车表 添加字段
	 */
	private void addShoppCartColumn() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db == null || db.isReadOnly()) {
			return;
		}
		Cursor cursor;
		try {
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='shopp_cart' or tbl_name='SHOPP_CART'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase(Locale
					.getDefault());
			if (!sql.contains("bookoldprice")) {
				// bookoldprice is the single column added to shopp_cart; existing rows read NULL
				// for it.
				db.execSQL("ALTER TABLE shopp_cart add column bookoldprice TEXT");
			}
		}
		cursor.close();

	}

	/**
	 * 用户答疑表 添加字段
	 */
	private void addUserFaqBoardColumn() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db == null || db.isReadOnly()) {
			return;
		}
		Cursor cursor;
		try {
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='user_faq' or tbl_name='USER_FAQ'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase(Locale
					.getDefault());
			if (!sql.contains("board_id")) {
				db.execSQL("ALTER TABLE user_faq add column board_id TEXT");
			}
		}
		cursor.close();

	}

	/**
	 * 笔记表 添加字段
	 */
	private void addUserNoteColumns() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db == null || db.isReadOnly()) {
			return;
		}
		Cursor cursor;
		try {
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='user_note' or tbl_name='USER_NOTE'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase(Locale
					.getDefault());

			if (!sql.contains("action_id")) {
				db.execSQL("ALTER TABLE user_note add column action_id TEXT");
			}
			if (!sql.contains("issyncs")) {
				// Same issyncs and execflag defaults as user_action_record: existing notes read 0
				// and 1.
				db.execSQL("ALTER TABLE user_note add column issyncs INTEGER DEFAULT 0");
			}
			if (!sql.contains("execflag")) {
				db.execSQL("ALTER TABLE user_note add column execflag INTEGER DEFAULT 1");
			}
		}
		cursor.close();

	}

	/**
	 * 错题表 添加字段
	 */
	private void addMemberMisQuesColumns() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		if (db == null || db.isReadOnly()) {
			return;
		}
		Cursor cursor;
		try {
			cursor = db
					.rawQuery(
							"SELECT sql FROM sqlite_master where tbl_name='QZ_MEMBER_MIS_QUES' or tbl_name='qz_member_mis_ques'",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (cursor.moveToFirst()) {
			String sql = (cursor.getString(0)).toLowerCase(Locale
					.getDefault());

			// isUpload is added here as TEXT, while QZ_MEMBER_FAV_QUES gets it as INTEGER.
			if (!sql.contains("isupload")) {
				db.execSQL("ALTER TABLE QZ_MEMBER_MIS_QUES ADD column isUpload TEXT");
			}
			if (!sql.contains("user_answer")) {
				db.execSQL("ALTER TABLE QZ_MEMBER_MIS_QUES ADD column user_answer TEXT");
			}
			if (!sql.contains("isdelete")) {
				db.execSQL("ALTER TABLE QZ_MEMBER_MIS_QUES ADD column isDelete TEXT");
			}
		}
		cursor.close();

	}

}
