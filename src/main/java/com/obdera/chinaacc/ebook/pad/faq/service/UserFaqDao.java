/*
 * Keeps the user's questions and answers in the local user_faq table and maps its rows to and from
 * Faq objects. Every method works through one SQLiteDatabase handle taken from DatabaseManager,
 * which it re-fetches first whenever that handle is no longer open. Writes use either
 * ContentValues or hand-built UPDATE/DELETE statements with bound arguments. Reads copy cursor
 * columns into new Faq objects, and some also join or look up user_action_record to add a piece
 * and a start/end position. Most methods catch and print exceptions, so callers see a null list or
 * object, -1, or an empty string instead of an exception.
 */
package com.obdera.chinaacc.ebook.pad.faq.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;

public class UserFaqDao {

	/**
	 * Taken once when the DAO is built. Each method replaces it with a fresh handle from the same
	 * manager if it has been closed, so the reassignment is shared by all later calls on this
	 * instance.
	 */
	private SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 when insert fails or any exception
	 * is caught. No _id is put, and board_id is written only here: none of the update methods set
	 * it, so it keeps its inserted value.
	 */
	public long insert(Faq faq) {
		long i = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("faq_id", faq.getFaqId());
			values.put("submit_date", faq.getSubmitDate());
			values.put("faq_content", faq.getFaqContent());
			values.put("answer_content", faq.getAnswerContent());
			values.put("answer_date", faq.getAnswerDate());
			values.put("is_answer", faq.getIsAnswer());
			values.put("answerer", faq.getAnswerer());
			values.put("book_id", faq.getBookId());
			values.put("book_name", faq.getBookName());
			values.put("chapter_id", faq.getChapterId());
			values.put("chapter_name", faq.getChapterName());
			// The Faq section fields are stored under selection_id and selection_name. All readers
			// and writers in this class use these same column names.
			values.put("selection_id", faq.getSectionId());
			values.put("selection_name", faq.getSectionName());
			values.put("quote_content", faq.getQuoteContent());
			values.put("question_id", faq.getQuestionId());
			values.put("is_read", faq.getIsRead());
			values.put("faq_type", faq.getFaqType());
			values.put("is_draft", faq.getIsDraft());
			values.put("oid", faq.getOid());
			values.put("old_content", faq.getOldContent());
			values.put("is_topic", faq.getIsTopic());
			values.put("topic_id", faq.getTopicId());
			values.put("board_id", faq.getBoardId());
			// The handle is checked after the values are built and just before use, so a handle
			// closed in the meantime is replaced before the insert.
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			i = database.insert("user_faq", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * Fills only isRead and oid, and leaves every other field unset. If several rows share the
	 * faq_id, each pass overwrites the same object, so the last row's values are returned. Returns
	 * null when nothing matches or the query fails.
	 */
	public Faq getFaqByFaqId(String faqId) {
		Faq faq = null;
		Cursor cursor = null;
		try {
			String sql = "select * from user_faq where faq_id=?";
			String[] args = { faqId };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery(sql, args);
			if (cursor != null && cursor.moveToFirst()) {
				faq = new Faq();
				do {
					faq.setIsRead(cursor.getString(cursor
							.getColumnIndex("is_read")));
					faq.setOid(cursor.getString(cursor.getColumnIndex("oid")));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				// The cursor is closed in finally, so it is released on the caught-exception path
				// too.
				cursor.close();
			}
		}
		return faq;
	}

	/**
	 * Returns false only when rowId is empty. A non-empty id returns true even when nothing
	 * matched or execSQL threw, since the exception is only printed.
	 */
	public boolean deleteById(String rowId) {
		boolean flag = true;
		if (StringUtils.isNotEmpty(rowId)) {
			try {
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				String sql = "delete from user_faq where _id = ?";
				database.execSQL(sql, new String[] { rowId });
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * Has the same contract as deleteById, but keyed on submit_date, so every row with that exact
	 * submit_date is removed.
	 */
	public boolean deleteBySubmitDate(String submitDate) {
		boolean flag = true;
		if (StringUtils.isNotEmpty(submitDate)) {
			try {
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				String sql = "delete from user_faq where submit_date = ?";
				database.execSQL(sql, new String[] { submitDate });
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * Overwrites every column except board_id on the row whose _id equals faq.getRowId(). That row
	 * id is filled by the list and single-row readers below. An exception is printed and the
	 * update is skipped.
	 */
	public void updateById(Faq faq) {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("update user_faq");
			builder.append(" set ");
			builder.append("faq_id");
			builder.append("=?,");
			builder.append("submit_date");
			builder.append("=?,");
			builder.append("faq_content");
			builder.append("=?,");
			builder.append("answer_content");
			builder.append("=?,");
			builder.append("answer_date");
			builder.append("=?,");
			builder.append("is_answer");
			builder.append("=?,");
			builder.append("answerer");
			builder.append("=?,");
			builder.append("book_id");
			builder.append("=?,");
			builder.append("book_name");
			builder.append("=?,");
			builder.append("chapter_id");
			builder.append("=?,");
			builder.append("chapter_name");
			builder.append("=?,");
			builder.append("selection_id");
			builder.append("=?,");
			builder.append("selection_name");
			builder.append("=?,");
			builder.append("quote_content");
			builder.append("=?,");
			builder.append("question_id");
			builder.append("=?,");
			builder.append("is_read");
			builder.append("=?,");
			builder.append("faq_type");
			builder.append("=?,");
			builder.append("is_draft");
			builder.append("=?,");
			builder.append("oid");
			builder.append("=?,");
			builder.append("old_content");
			builder.append("=?,");
			builder.append("is_topic");
			builder.append("=?,");
			builder.append("topic_id");
			builder.append("=?");
			builder.append(" where ");
			builder.append("_id");
			builder.append(" = ?");
			String sql = builder.toString();
			// The order here must match the 22 placeholders built above: 21 SET values, then the
			// row id for the WHERE clause. Adding a column means adding it in both places at the
			// same position.
			Object[] bindArgs = { faq.getFaqId(), faq.getSubmitDate(),
					faq.getFaqContent(), faq.getAnswerContent(),
					faq.getAnswerDate(), faq.getIsAnswer(), faq.getAnswerer(),
					faq.getBookId(), faq.getBookName(), faq.getChapterId(),
					faq.getChapterName(), faq.getSectionId(),
					faq.getSectionName(), faq.getQuoteContent(),
					faq.getQuestionId(), faq.getIsRead(), faq.getFaqType(),
					faq.getIsDraft(), faq.getOid(), faq.getOldContent(),
					faq.getIsTopic(), faq.getTopicId(), faq.getRowId() };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys the update on faq_id, so faq_id is not in the SET list and appears only as the last
	 * bind argument. Every row carrying that faq_id receives the same values.
	 */
	public void updateByFaqId(Faq faq) {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("update user_faq");
			builder.append(" set ");
			builder.append("submit_date");
			builder.append("=?,");
			builder.append("faq_content");
			builder.append("=?,");
			builder.append("answer_content");
			builder.append("=?,");
			builder.append("answer_date");
			builder.append("=?,");
			builder.append("is_answer");
			builder.append("=?,");
			builder.append("answerer");
			builder.append("=?,");
			builder.append("book_id");
			builder.append("=?,");
			builder.append("book_name");
			builder.append("=?,");
			builder.append("chapter_id");
			builder.append("=?,");
			builder.append("chapter_name");
			builder.append("=?,");
			builder.append("selection_id");
			builder.append("=?,");
			builder.append("selection_name");
			builder.append("=?,");
			builder.append("quote_content");
			builder.append("=?,");
			builder.append("question_id");
			builder.append("=?,");
			builder.append("is_read");
			builder.append("=?,");
			builder.append("faq_type");
			builder.append("=?,");
			builder.append("is_draft");
			builder.append("=?,");
			builder.append("oid");
			builder.append("=?,");
			builder.append("old_content");
			builder.append("=?,");
			builder.append("is_topic");
			builder.append("=?,");
			builder.append("topic_id");
			builder.append("=?");
			builder.append(" where ");
			builder.append("faq_id");
			builder.append(" = ?");
			String sql = builder.toString();
			// There are 21 values: 20 SET columns starting at submit_date, then faqId for the
			// WHERE clause. Removing submit_date from the front of the list would shift every
			// value by one column.
			Object[] bindArgs = { faq.getSubmitDate(), faq.getFaqContent(),
					faq.getAnswerContent(), faq.getAnswerDate(),
					faq.getIsAnswer(), faq.getAnswerer(), faq.getBookId(),
					faq.getBookName(), faq.getChapterId(),
					faq.getChapterName(), faq.getSectionId(),
					faq.getSectionName(), faq.getQuoteContent(),
					faq.getQuestionId(), faq.getIsRead(), faq.getFaqType(),
					faq.getIsDraft(), faq.getOid(), faq.getOldContent(),
					faq.getIsTopic(), faq.getTopicId(), faq.getFaqId() };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys the update on submit_date, which lets faq_id itself be rewritten. Every row with the
	 * same submit_date is changed alike.
	 */
	public void updateBySubmitDate(Faq faq) {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("update user_faq");
			builder.append(" set ");
			builder.append("faq_id");
			builder.append("=?,");
			builder.append("faq_content");
			builder.append("=?,");
			builder.append("answer_content");
			builder.append("=?,");
			builder.append("answer_date");
			builder.append("=?,");
			builder.append("is_answer");
			builder.append("=?,");
			builder.append("answerer");
			builder.append("=?,");
			builder.append("book_id");
			builder.append("=?,");
			builder.append("book_name");
			builder.append("=?,");
			builder.append("chapter_id");
			builder.append("=?,");
			builder.append("chapter_name");
			builder.append("=?,");
			builder.append("selection_id");
			builder.append("=?,");
			builder.append("selection_name");
			builder.append("=?,");
			builder.append("quote_content");
			builder.append("=?,");
			builder.append("question_id");
			builder.append("=?,");
			builder.append("is_read");
			builder.append("=?,");
			builder.append("faq_type");
			builder.append("=?,");
			builder.append("is_draft");
			builder.append("=?,");
			builder.append("oid");
			builder.append("=?,");
			builder.append("old_content");
			builder.append("=?,");
			builder.append("is_topic");
			builder.append("=?,");
			builder.append("topic_id");
			builder.append("=?");
			builder.append(" where ");
			builder.append("submit_date");
			builder.append("=?");
			String sql = builder.toString();
			// faq_id comes first here and submit_date last, mirroring the statement above. The
			// column being matched is never also in the SET list.
			Object[] bindArgs = { faq.getFaqId(), faq.getFaqContent(),
					faq.getAnswerContent(), faq.getAnswerDate(),
					faq.getIsAnswer(), faq.getAnswerer(), faq.getBookId(),
					faq.getBookName(), faq.getChapterId(),
					faq.getChapterName(), faq.getSectionId(),
					faq.getSectionName(), faq.getQuoteContent(),
					faq.getQuestionId(), faq.getIsRead(), faq.getFaqType(),
					faq.getIsDraft(), faq.getOid(), faq.getOldContent(),
					faq.getIsTopic(), faq.getTopicId(), faq.getSubmitDate() };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves only is_read. Every row with this faq_id is set, whatever value it held before.
	 */
	public void markReadSynced(String faqId) {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("update user_faq");
			builder.append(" set ");
			builder.append("is_read");
			builder.append("=?");
			builder.append(" where ");
			builder.append("faq_id");
			builder.append("=?");
			String sql = builder.toString();
			// "1" is the read-and-synced value. getReadUnsyncedFaqs selects is_read "2", so a row
			// holding any other value appears in neither.
			Object[] bindArgs = { "1", faqId };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns up to limit rows, or null rather than an empty list when there are none or the query
	 * fails. The limit is bound as a string argument. Rows are sorted by is_draft descending, so
	 * rows with is_draft '1' come ahead of rows holding a lower value, and within each group by
	 * faq_id descending.
	 */
	public ArrayList<Faq> getFaqs(String limit) {
		ArrayList<Faq> list = null;
		Cursor cursor = null;
		try {
			String sql = "select * from user_faq order by is_draft DESC, faq_id DESC limit ? offset 0";
			String[] args = { limit };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery(sql, args);
			// getCount() is checked before moveToFirst, so the list is created only when at least
			// one row exists. That is why callers receive null, not an empty list.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				list = new ArrayList<Faq>();
				do {
					Faq faq = new Faq();
					// _id is read as an int and turned into text, so rowId holds the decimal form;
					// for example 42 becomes "42". updateById binds it back as the WHERE value.
					faq.setRowId(cursor.getInt(cursor.getColumnIndex("_id"))
							+ "");
					faq.setFaqId(cursor.getString(cursor
							.getColumnIndex("faq_id")));
					faq.setSubmitDate(cursor.getString(cursor
							.getColumnIndex("submit_date")));
					faq.setFaqContent(cursor.getString(cursor
							.getColumnIndex("faq_content")));
					faq.setAnswerContent(cursor.getString(cursor
							.getColumnIndex("answer_content")));
					faq.setAnswerDate(cursor.getString(cursor
							.getColumnIndex("answer_date")));
					faq.setIsAnswer(cursor.getString(cursor
							.getColumnIndex("is_answer")));
					faq.setAnswerer(cursor.getString(cursor
							.getColumnIndex("answerer")));
					faq.setBoardId(cursor.getString(cursor.getColumnIndex("board_id")));
					faq.setBookId(cursor.getString(cursor
							.getColumnIndex("book_id")));
					faq.setBookName(cursor.getString(cursor
							.getColumnIndex("book_name")));
					faq.setChapterId(cursor.getString(cursor
							.getColumnIndex("chapter_id")));
					faq.setChapterName(cursor.getString(cursor
							.getColumnIndex("chapter_name")));
					faq.setSectionId(cursor.getString(cursor
							.getColumnIndex("selection_id")));
					faq.setSectionName(cursor.getString(cursor
							.getColumnIndex("selection_name")));
					faq.setQuoteContent(cursor.getString(cursor
							.getColumnIndex("quote_content")));
					faq.setQuestionId(cursor.getString(cursor
							.getColumnIndex("question_id")));
					faq.setIsRead(cursor.getString(cursor
							.getColumnIndex("is_read")));
					faq.setFaqType(cursor.getString(cursor
							.getColumnIndex("faq_type")));
					faq.setIsDraft(cursor.getString(cursor
							.getColumnIndex("is_draft")));
					faq.setOid(cursor.getString(cursor.getColumnIndex("oid")));
					faq.setOldContent(cursor.getString(cursor
							.getColumnIndex("old_content")));
					faq.setIsTopic(cursor.getString(cursor
							.getColumnIndex("is_topic")));
					faq.setTopicId(cursor.getString(cursor
							.getColumnIndex("topic_id")));
					list.add(faq);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	/**
	 * Applies the same order and limit as getFaqs, filtered to one book. For each row with a
	 * non-empty oid, a second query on user_action_record (type 8) adds a piece id, a piece name
	 * and a start/end position.
	 */
	public ArrayList<Faq> getFaqsByBook(String bookId, String limit) {
		ArrayList<Faq> list = null;
		Cursor cursor = null;
		try {
			String sql = "select * from user_faq where book_id=? order by is_draft DESC, faq_id DESC limit ? offset 0";
			String[] args = { bookId, limit };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery(sql, args);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				list = new ArrayList<Faq>();
				do {
					Faq faq = new Faq();
					faq.setRowId(cursor.getInt(cursor.getColumnIndex("_id"))
							+ "");
					faq.setFaqId(cursor.getString(cursor
							.getColumnIndex("faq_id")));
					faq.setSubmitDate(cursor.getString(cursor
							.getColumnIndex("submit_date")));
					faq.setFaqContent(cursor.getString(cursor
							.getColumnIndex("faq_content")));
					faq.setAnswerContent(cursor.getString(cursor
							.getColumnIndex("answer_content")));
					faq.setAnswerDate(cursor.getString(cursor
							.getColumnIndex("answer_date")));
					faq.setIsAnswer(cursor.getString(cursor
							.getColumnIndex("is_answer")));
					faq.setAnswerer(cursor.getString(cursor
							.getColumnIndex("answerer")));
					// Taken from the argument rather than the column. The WHERE clause makes the
					// two equal.
					faq.setBookId(bookId);
					faq.setBoardId(cursor.getString(cursor.getColumnIndex("board_id")));
					faq.setBookName(cursor.getString(cursor
							.getColumnIndex("book_name")));
					faq.setChapterId(cursor.getString(cursor
							.getColumnIndex("chapter_id")));
					faq.setChapterName(cursor.getString(cursor
							.getColumnIndex("chapter_name")));
					faq.setSectionId(cursor.getString(cursor
							.getColumnIndex("selection_id")));
					faq.setSectionName(cursor.getString(cursor
							.getColumnIndex("selection_name")));
					faq.setQuoteContent(cursor.getString(cursor
							.getColumnIndex("quote_content")));
					faq.setQuestionId(cursor.getString(cursor
							.getColumnIndex("question_id")));
					faq.setIsRead(cursor.getString(cursor
							.getColumnIndex("is_read")));
					faq.setFaqType(cursor.getString(cursor
							.getColumnIndex("faq_type")));
					faq.setIsDraft(cursor.getString(cursor
							.getColumnIndex("is_draft")));
					faq.setOid(cursor.getString(cursor.getColumnIndex("oid")));
					faq.setOldContent(cursor.getString(cursor
							.getColumnIndex("old_content")));
					faq.setIsTopic(cursor.getString(cursor
							.getColumnIndex("is_topic")));
					faq.setTopicId(cursor.getString(cursor
							.getColumnIndex("topic_id")));
					
					list.add(faq);
					
					// Only rows with an oid are looked up. Rows without one keep the piece and
					// position fields unset.
					if(!StringUtils.isEmpty(faq.getOid())){
						
						Cursor c = null;
						
						// Only the first matching record is used. The inner cursor is closed in
						// finally even if parsing throws, and that exception then reaches the
						// outer catch. The outer catch returns the list built so far, including
						// the current Faq.
						c = database.rawQuery("select piece_id,piece_name,json_text from  user_action_record  where oid = ? and type=8", new String[]{faq.getOid()});
						try {
						if(c.moveToFirst()){
							
							faq.setPieceId(c.getString(0));
							faq.setPieceName(c.getString(1));
							String str = c.getString(2);
							if(!StringUtils.isEmpty(str)){
								// json_text is read as "start;end", with each half
								// "ptag:position". For example, "p3:12;p5:40" gives start ptag p3
								// at 12 and end ptag p5 at 40. A value without ';' or ':' makes
								// the index access throw.
								String []params =str.split(";");
								String []sp = params[0].split(":");
								String []ep = params[1].split(":");
								
								faq.setStartPtag(sp[0]);
								faq.setStartPosition(sp[1]);
								faq.setEndPtag(ep[0]);
								faq.setEndPosition(ep[1]);
							}
							
						}
						} finally {
							c.close();
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * 根据oid 返回记录
	 */
	public ArrayList<Faq> getFaqsByOid(String oid) {
		ArrayList<Faq> list = null;
		Cursor cursor = null;
		try {
			// Because the WHERE clause tests b.type, rows with no matching user_action_record have
			// a null type and are dropped. Only faq rows paired with a type 8 record are returned,
			// one per pairing. The result is ordered like getFaqs but has no limit.
			String sql = "select * from user_faq as a left join " +
					" user_action_record as b on a.'oid' =b.'oid' " +
					"where a.oid = ? and b.type=8 order by a.is_draft DESC, a.faq_id DESC";
			String[] args = { oid };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery(sql, args);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				list = new ArrayList<Faq>();
				do {
					Faq faq = new Faq();
					faq.setRowId(cursor.getInt(cursor.getColumnIndex("_id"))
							+ "");
					faq.setFaqId(cursor.getString(cursor
							.getColumnIndex("faq_id")));
					faq.setSubmitDate(cursor.getString(cursor
							.getColumnIndex("submit_date")));
					faq.setFaqContent(cursor.getString(cursor
							.getColumnIndex("faq_content")));
					faq.setAnswerContent(cursor.getString(cursor
							.getColumnIndex("answer_content")));
					faq.setAnswerDate(cursor.getString(cursor
							.getColumnIndex("answer_date")));
					faq.setIsAnswer(cursor.getString(cursor
							.getColumnIndex("is_answer")));
					faq.setAnswerer(cursor.getString(cursor
							.getColumnIndex("answerer")));
					faq.setBookId(cursor.getString(cursor
							.getColumnIndex("book_id")));
					faq.setBoardId(cursor.getString(cursor.getColumnIndex("board_id")));
					faq.setBookName(cursor.getString(cursor
							.getColumnIndex("book_name")));
					faq.setChapterId(cursor.getString(cursor
							.getColumnIndex("chapter_id")));
					faq.setChapterName(cursor.getString(cursor
							.getColumnIndex("chapter_name")));
					faq.setSectionId(cursor.getString(cursor
							.getColumnIndex("selection_id")));
					faq.setSectionName(cursor.getString(cursor
							.getColumnIndex("selection_name")));
					faq.setQuoteContent(cursor.getString(cursor
							.getColumnIndex("quote_content")));
					faq.setQuestionId(cursor.getString(cursor
							.getColumnIndex("question_id")));
					faq.setIsRead(cursor.getString(cursor
							.getColumnIndex("is_read")));
					faq.setFaqType(cursor.getString(cursor
							.getColumnIndex("faq_type")));
					faq.setIsDraft(cursor.getString(cursor
							.getColumnIndex("is_draft")));
					faq.setOid(cursor.getString(cursor.getColumnIndex("oid")));
					faq.setOldContent(cursor.getString(cursor
							.getColumnIndex("old_content")));
					faq.setIsTopic(cursor.getString(cursor
							.getColumnIndex("is_topic")));
					faq.setTopicId(cursor.getString(cursor
							.getColumnIndex("topic_id")));

					// These three columns come from user_action_record through the join, instead
					// of from the second query that getFaqsByBook runs.
					faq.setPieceId(cursor.getString(cursor
							.getColumnIndex("piece_id")));
					faq.setPieceName(cursor.getString(cursor
							.getColumnIndex("piece_name")));
					String str = cursor.getString(cursor.getColumnIndex("json_text"));
					if(!StringUtils.isEmpty(str)){
						// This parses json_text in the same "ptag:position;ptag:position" format
						// as getFaqsByBook. A malformed value throws, and the outer catch returns
						// the rows gathered so far.
						String []params =str.split(";");
						String []sp = params[0].split(":");
						String []ep = params[1].split(":");
						
						faq.setStartPtag(sp[0]);
						faq.setStartPosition(sp[1]);

						faq.setEndPtag(ep[0]);
						faq.setEndPosition(ep[1]);
					}
					list.add(faq);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Matches only rows whose is_draft is the text '1'. A new Faq is built on each pass, so when
	 * several drafts exist for the question the last row read is returned. Returns null if none
	 * match.
	 */
	public Faq getDraftByQuestionId(String questionId) {
		Faq faq = null;
		Cursor cursor = null;
		try {
			String sql = "select * from user_faq where question_id=? and is_draft='1'";
			String[] args = { questionId };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery(sql, args);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				// Every row is fully read even though only the final object is kept.
				do {
					faq = new Faq();
					faq.setRowId(cursor.getInt(cursor.getColumnIndex("_id"))
							+ "");
					faq.setFaqId(cursor.getString(cursor
							.getColumnIndex("faq_id")));
					faq.setSubmitDate(cursor.getString(cursor
							.getColumnIndex("submit_date")));
					faq.setFaqContent(cursor.getString(cursor
							.getColumnIndex("faq_content")));
					faq.setAnswerContent(cursor.getString(cursor
							.getColumnIndex("answer_content")));
					faq.setAnswerDate(cursor.getString(cursor
							.getColumnIndex("answer_date")));
					faq.setIsAnswer(cursor.getString(cursor
							.getColumnIndex("is_answer")));
					faq.setAnswerer(cursor.getString(cursor
							.getColumnIndex("answerer")));
					faq.setBookId(cursor.getString(cursor
							.getColumnIndex("book_id")));
					faq.setBoardId(cursor.getString(cursor.getColumnIndex("board_id")));
					faq.setBookName(cursor.getString(cursor
							.getColumnIndex("book_name")));
					faq.setChapterId(cursor.getString(cursor
							.getColumnIndex("chapter_id")));
					faq.setChapterName(cursor.getString(cursor
							.getColumnIndex("chapter_name")));
					faq.setSectionId(cursor.getString(cursor
							.getColumnIndex("selection_id")));
					faq.setSectionName(cursor.getString(cursor
							.getColumnIndex("selection_name")));
					faq.setQuoteContent(cursor.getString(cursor
							.getColumnIndex("quote_content")));
					faq.setQuestionId(cursor.getString(cursor
							.getColumnIndex("question_id")));
					faq.setIsRead(cursor.getString(cursor
							.getColumnIndex("is_read")));
					faq.setFaqType(cursor.getString(cursor
							.getColumnIndex("faq_type")));
					faq.setIsDraft(cursor.getString(cursor
							.getColumnIndex("is_draft")));
					faq.setOid(cursor.getString(cursor.getColumnIndex("oid")));
					faq.setOldContent(cursor.getString(cursor
							.getColumnIndex("old_content")));
					faq.setIsTopic(cursor.getString(cursor
							.getColumnIndex("is_topic")));
					faq.setTopicId(cursor.getString(cursor
							.getColumnIndex("topic_id")));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return faq;
	}

	/**
	 * Matches only rows with is_topic '1'. If several rows match, the last row read wins, and null
	 * means no match or a failed query.
	 */
	public Faq getTopicByTopicId(String topicId) {
		Faq faq = null;
		Cursor cursor = null;
		try {
			String sql = "select * from user_faq where topic_id=? and is_topic='1'";
			String[] args = { topicId };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery(sql, args);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					faq = new Faq();
					faq.setRowId(cursor.getInt(cursor.getColumnIndex("_id"))
							+ "");
					faq.setFaqId(cursor.getString(cursor
							.getColumnIndex("faq_id")));
					faq.setSubmitDate(cursor.getString(cursor
							.getColumnIndex("submit_date")));
					faq.setFaqContent(cursor.getString(cursor
							.getColumnIndex("faq_content")));
					faq.setAnswerContent(cursor.getString(cursor
							.getColumnIndex("answer_content")));
					faq.setAnswerDate(cursor.getString(cursor
							.getColumnIndex("answer_date")));
					faq.setIsAnswer(cursor.getString(cursor
							.getColumnIndex("is_answer")));
					faq.setAnswerer(cursor.getString(cursor
							.getColumnIndex("answerer")));
					faq.setBookId(cursor.getString(cursor
							.getColumnIndex("book_id")));
					faq.setBoardId(cursor.getString(cursor.getColumnIndex("board_id")));
					faq.setBookName(cursor.getString(cursor
							.getColumnIndex("book_name")));
					faq.setChapterId(cursor.getString(cursor
							.getColumnIndex("chapter_id")));
					faq.setChapterName(cursor.getString(cursor
							.getColumnIndex("chapter_name")));
					faq.setSectionId(cursor.getString(cursor
							.getColumnIndex("selection_id")));
					faq.setSectionName(cursor.getString(cursor
							.getColumnIndex("selection_name")));
					faq.setQuoteContent(cursor.getString(cursor
							.getColumnIndex("quote_content")));
					faq.setQuestionId(cursor.getString(cursor
							.getColumnIndex("question_id")));
					faq.setIsRead(cursor.getString(cursor
							.getColumnIndex("is_read")));
					faq.setFaqType(cursor.getString(cursor
							.getColumnIndex("faq_type")));
					faq.setIsDraft(cursor.getString(cursor
							.getColumnIndex("is_draft")));
					faq.setOid(cursor.getString(cursor.getColumnIndex("oid")));
					faq.setOldContent(cursor.getString(cursor
							.getColumnIndex("old_content")));
					faq.setIsTopic(cursor.getString(cursor
							.getColumnIndex("is_topic")));
					faq.setTopicId(cursor.getString(cursor
							.getColumnIndex("topic_id")));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return faq;
	}

	/**
	 * Each returned Faq carries only its faq_id. "2" marks an answer read here but not yet synced
	 * to the server, the counterpart of the "1" written by markReadSynced.
	 */
	public ArrayList<Faq> getReadUnsyncedFaqs() {
		ArrayList<Faq> list = null;
		Cursor cursor = null;
		try {
			String sql = "select * from user_faq where is_read=?";
			String[] args = { "2" };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery(sql, args);
			// As in the other list readers, no rows gives null rather than an empty list.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				list = new ArrayList<Faq>();
				do {
					Faq faq = new Faq();
					faq.setFaqId(cursor.getString(cursor
							.getColumnIndex("faq_id")));
					list.add(faq);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Unlike the other methods, this one has no try/catch, so any SQL exception reaches the
	 * caller.
	 */
	public void deleteAll() {
		if (!database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		database.execSQL("delete from user_faq");
	}

	/**
	 * Looks up the name column of the section table by id. Returns "" when the query throws or no
	 * row matches. When several rows match, the first one is used.
	 */
	public String getSectionName(String sectionId) {
		String sectionName = "";
		String[] columns = { "name" };
		String selection = "id=?";
		String[] selectionArgs = { sectionId };
		Cursor cursor;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.query("section", columns, selection,
					selectionArgs, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return sectionName;
		}
		// The query call is the only part guarded by the catch. A failure while reading or closing
		// the cursor propagates to the caller.
		if (cursor.moveToNext()) {
			sectionName = cursor.getString(0);
		}
		cursor.close();
		return sectionName;
	}

	/**
	 * This has the same contract as getSectionName, but reads the chapter table's name column by
	 * id.
	 */
	public String getChapterName(String chapterId) {
		String chapterName = "";
		String[] columns = { "name" };
		String selection = "id=?";
		String[] selectionArgs = { chapterId };
		Cursor cursor;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.query("chapter", columns, selection,
					selectionArgs, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return chapterName;
		}
		if (cursor.moveToNext()) {
			chapterName = cursor.getString(0);
		}
		cursor.close();
		return chapterName;
	}

	/**
	 * This has the same contract again, but reads the book table's bookname column through the
	 * bookid column.
	 */
	public String getBookName(String bookId) {
		String bookName = "";
		String[] columns = { "bookname" };
		String selection = "bookid=?";
		String[] selectionArgs = { bookId };
		Cursor cursor;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database
					.query("book", columns, selection, selectionArgs, null,
							null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return bookName;
		}
		if (cursor.moveToNext()) {
			bookName = cursor.getString(0);
		}
		cursor.close();
		return bookName;
	}

	/**
	 * Same contract, against the qz_question table: the question's text (content column).
	 */
	public String getQuestionTitle(String questionId) {
		String title = "";
		Cursor cursor;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			// This is a raw query with a bound argument. Only the first row's content is used, and
			// "" is returned when the query throws or nothing matches.
			cursor = database.rawQuery("select content from qz_question where questionID=?",
					new String[] { questionId });
		} catch (Exception e) {
			e.printStackTrace();
			return title;
		}
		if (cursor.moveToNext()) {
			title = cursor.getString(0);
		}
		cursor.close();
		return title;
	}
}
