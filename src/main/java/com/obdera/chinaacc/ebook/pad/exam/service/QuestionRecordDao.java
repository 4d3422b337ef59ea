/*
 * Records which chapters, sections, papers and questions a user has answered in one book, as rows
 * in qz_question_record keyed by one id column plus uid and ebookID. An empty userId is stored and
 * queried as "0". Recording a chapter or section also records each question QuestionDao lists
 * under it, then each paper those questions belong to, and recording a paper records all of its
 * questions. The has* checks look for a row, and for chapters, sections and papers they write the
 * missing row when every listed question already has one, so a check can change the table.
 * updateQuestionStatus and applyProgressStatus combine these records with unanswered rows in
 * QZ_QUESTION to set display flags on highlight and table-of-contents objects.
 */
package com.obdera.chinaacc.ebook.pad.exam.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.read.drawing.HighlightButtonElement;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.frame.db.DatabaseManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 记录一本书一个用户作答记录
 * 
 */
public class QuestionRecordDao {

	/**
	 * Replaced with a fresh handle from DatabaseManager whenever a method finds it closed.
	 */
	private SQLiteDatabase db;
	private String userId;
	/**
	 * Scopes every row this instance reads or writes.
	 */
	private String ebookId;
	/**
	 * Source of question ids per chapter, section and paper, and of each question's paper id.
	 */
	private QuestionDao questionDao;

	/**
	 * 构造函数，在外初始化并传入uid、ebookID，此DAO对象只对应此记录
	 * 
	 * @param userId
	 * @param ebookId
	 */
	public QuestionRecordDao(String userId, String ebookId, Context context) {
		this.userId = userId;
		this.ebookId = ebookId;
		db = DatabaseManager.getInstance().getDatabase();
		questionDao = new QuestionDao();
	};

	/**
	 * 记录章节下面题目的记录
	 * 
	 * @param chapterID
	 *            章ID
	 */
	public void recordChapter(String chapterID) {
		try {
			// Argument order matches the where clause below: id, uid, ebookID.
			String[] args = { chapterID,
					TextUtils.isEmpty(userId) ? "0" : userId, ebookId };
			ContentValues value = new ContentValues();
			value.put("ebookID", ebookId);
			value.put("chapterID", chapterID);
			value.put("uid", TextUtils.isEmpty(userId) ? "0" : userId);

			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			// Update first and insert only when nothing matched, so repeated calls do not add rows
			// for an existing key. A new row carries only ebookID, chapterID and uid.
			int row = db.update("qz_question_record", value,
					"chapterID=? and uid=? and ebookID=?", args);
			if (row <= 0) {
				db.insert("qz_question_record", null, value);
			}
			// The code 10 selects the chapter lookup in fetchRecords.
			List<String> questionIDList = fetchRecords(10,
					chapterID);
			recordQuestionList(questionIDList);

			// For example, a chapter holding q1 and q2 of paper P writes rows for the chapter, q1,
			// q2 and P. recordPaper(P) then records every question in P, including ones outside
			// this chapter.
			if (questionIDList != null && !questionIDList.isEmpty()) {
				Set<String> paperSet = toPaperIds(questionIDList);
				recordPapers(paperSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 办理节结下面题目的记录
	 * 
	 * @param sectionID
	 *            节ID
	 */
	public void recordSection(String sectionID) {
		try {
			String[] args = { sectionID,
					TextUtils.isEmpty(userId) ? "0" : userId, ebookId };
			ContentValues value = new ContentValues();
			value.put("ebookID", ebookId);
			value.put("sectionID", sectionID);
			value.put("uid", TextUtils.isEmpty(userId) ? "0" : userId);

			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			int row = db.update("qz_question_record", value,
					"sectionID=? and uid=? and ebookID=?", args);
			if (row <= 0) {
				db.insert("qz_question_record", null, value);
			}
			// The code 11 selects the section lookup.
			List<String> questionIDList = fetchRecords(11,
					sectionID);
			recordQuestionList(questionIDList);
			if (questionIDList != null && !questionIDList.isEmpty()) {
				Set<String> paperSet = toPaperIds(questionIDList);
				recordPapers(paperSet);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 记录试卷的作答记录
	 * 
	 * @param paperID
	 *            试卷ID
	 */
	public void recordPaper(String paperID) {
		try {

			String[] args = { paperID,
					TextUtils.isEmpty(userId) ? "0" : userId, ebookId };
			ContentValues value = new ContentValues();
			value.put("ebookID", ebookId);
			value.put("paperID", paperID);
			value.put("uid", TextUtils.isEmpty(userId) ? "0" : userId);
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			int row = db.update("qz_question_record", value,
					"paperID=? and uid=? and ebookID=?", args);
			if (row <= 0) {
				db.insert("qz_question_record", null, value);
			}
			// The code 12 selects the paper lookup. Recording a paper does not cascade to
			// chapters, sections or other papers.
			List<String> questionIDList = fetchRecords(12,
					paperID);
			recordQuestionList(questionIDList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	/**
	 * 记录试卷的作答记录
	 * 
	 * @param paperIds
	 *            试卷ID
	 */

	private void recordPapers(Collection<String> paperIds) {
		// Each call writes the paper row and all of its question rows.
		for (String paper : paperIds) {
			recordPaper(paper);
		}

	}

	/**
	 * 试题记录
	 */
	public void recordQuestion(String questionID) {
		try {
			String[] args = { questionID,
					TextUtils.isEmpty(userId) ? "0" : userId, ebookId };
			ContentValues value = new ContentValues();
			value.put("ebookID", ebookId);
			value.put("questionID", questionID);
			value.put("uid", TextUtils.isEmpty(userId) ? "0" : userId);
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			// Same update-then-insert pattern as the container records, keyed on questionID.
			int row = db.update("qz_question_record", value,
					"questionID=? and uid=? and ebookID=?", args);

			if (row <= 0) {
				db.insert("qz_question_record", null, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	/**
	 * 记录试题的记录
	 * 
	 * @param questionIDList
	 *            试题id列表
	 */
	public void recordQuestionList(List<String> questionIDList) {
		// A null or empty list does nothing.
		if (questionIDList != null && !questionIDList.isEmpty()) {
			int size = questionIDList.size();
			for (int i = 0; i < size; i++) {
				recordQuestion(questionIDList.get(i));
			}
		}

	};

	/**
	 * 记录试题的记录
	 * 
	 * @param questionIDArr
	 *            试题id列表
	 */
	public void recordQuestionArray(String[] questionIDArr) {
		if (questionIDArr != null && questionIDArr.length != 0) {
			for (String questionID : questionIDArr) {
				recordQuestion(questionID);
			}
		}

	};

	/**
	 * 判断章节是否已经作答过
	 * 
	 * @param chapterID
	 *            章ID
	 * @return 作答返回ture，没作答返回false
	 */
	public boolean hasChapterRecord(String chapterID) {
		// True when a chapter row exists, or when every question QuestionDao lists for the chapter
		// has a record. If the query throws, it returns false straight away.
		boolean result = false;
		Cursor cursor;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			String sql = "select _id from qz_question_record where chapterID=? and uid=? and ebookID=?";
			cursor = db.rawQuery(
					sql,
					new String[] { chapterID,
							TextUtils.isEmpty(userId) ? "0" : userId, ebookId });
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			return result;
		}
		if (cursor.moveToNext()) {
			result = true;
		} else {
			result = false;
		}
		cursor.close();
		if (!result) {
			List<String> questionIds = questionDao.queryQuestionIdsByChapter(
					ebookId, chapterID);
			// A chapter with no listed questions never counts as answered unless its own row
			// exists.
			if (questionIds == null || questionIds.isEmpty()) {
				return result;
			}
			// 所有试题都有作答记录时，补记该章
			for (String questionId : questionIds) {
				if (!hasQuestionRecord(questionId)) {
					return result;
				}
			}

			// This backfill goes through recordChapter, so it also writes question and paper rows.
			recordChapter(chapterID);
			return true;
		}
		return result;

	}

	/**
	 * 判断小节是否已经作答过
	 * 
	 * @param sectionID
	 *            节ID
	 * @return 作答返回true，没作答返回false
	 */
	public boolean hasSectionRecord(String sectionID) {
		// Unlike the chapter and paper checks, a query failure here does not return early. It
		// falls through to the per-question backfill check.
		boolean result = false;

		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			String sql = "select _id from qz_question_record where sectionID=? and uid=? and ebookID=?";
			Cursor cursor = db.rawQuery(
					sql,
					new String[] { sectionID,
							TextUtils.isEmpty(userId) ? "0" : userId, ebookId });
			if (cursor.moveToNext()) {
				result = true;
			} else {
				result = false;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!result) {
			List<String> questionIds = questionDao.queryQuestionIdsBySection(
					ebookId, sectionID);
			if (questionIds == null || questionIds.isEmpty()) {
				return result;
			}
			// 所有试题都有作答记录时，补记该节
			for (String questionId : questionIds) {
				if (!hasQuestionRecord(questionId)) {
					result = false;
					return result;
				}
			}

			recordSection(sectionID);
			return true;
		}
		return result;

	}

	/**
	 * 判断试卷是否已经作答过
	 * 
	 * @param paperID
	 *            试卷ID
	 * @return 作答返回true，没作答返回false
	 */
	public boolean hasPaperRecord(String paperID) {
		// Same rule as hasChapterRecord, using the paper's question list, which is not filtered by
		// ebookId.
		boolean result = false;
		Cursor cursor;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			String sql = "select _id from qz_question_record where paperID=? and uid=? and ebookID=?";
			cursor = db.rawQuery(
					sql,
					new String[] { paperID,
							TextUtils.isEmpty(userId) ? "0" : userId, ebookId });
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		if (cursor.moveToNext()) {
			result = true;
		} else {
			result = false;
		}
		cursor.close();
		if (!result) {
			List<String> questionIds = questionDao
					.queryQuestionIdsByPaper(paperID);
			if (questionIds == null || questionIds.isEmpty()) {
				return result;
			}
			// 所有试题都有作答记录时，补记该试卷
			for (String questionId : questionIds) {
				if (!hasQuestionRecord(questionId)) {
					return result;
				}
			}

			recordPaper(paperID);
			return true;
		}
		return result;

	}

	/**
	 * 判断试一道题是否已经作答过
	 * 
	 * @param questionID
	 *            一道题的唯一id
	 * @return 作答返回true，没作答返回false
	 */
	public boolean hasQuestionRecord(String questionID) {
		// True on the first matching row and false when the query fails.
		boolean result = false;
		Cursor cursor;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			String sql = "select _id from qz_question_record where questionID=? and uid=? and ebookID=?";
			cursor = db.rawQuery(
					sql,
					new String[] { questionID,
							TextUtils.isEmpty(userId) ? "0" : userId, ebookId });
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		if (cursor.moveToNext()) {
			result = true;
		} else {
			result = false;
		}
		cursor.close();
		return result;

	}

	/**
	 * 更新一道题的状态,设置为是否批注、是否作答的等状态
	 * 
	 * @param data
	 *            ：批注对象
	 */
	public void updateQuestionStatus(HighlightButtonElement data) {
		// A tag type of 0 means tag is a paper id. Otherwise tag holds one question id or several
		// joined by commas.
		boolean byPaper = data.getTagType() == 0;
		// 根据试卷id查询
		String where = null;
		// QZ_QUESTION lookups use the uid from AppSettings as it is, not the userId field with its
		// "0" fallback.
		String[] args = { data.tag, AppSettings.getInstance().getUid() };

		// hasRecord reflects qz_question_record, and it may backfill a paper row through
		// hasPaperRecord.
		if (byPaper) {
			if (!hasPaperRecord(data.tag)) {
				data.setHasRecord(false);
			} else {
				data.setHasRecord(true);
			}
			// The paper filter counts only unanswered questions with quesTypeID 1, 2 or 3. The
			// single-question filter below has no type filter.
			if (!TextUtils.isEmpty(data.tag)) {
				where = "paperid = ? and user_answer = 'null' and (quesTypeID = 1 or quesTypeID = 2 or quesTypeID = 3) and uid = ?";
			}
		} else {
			if (!hasQuestionRecord(data.tag)) {
				data.setHasRecord(false);
			} else {
				data.setHasRecord(true);
			}
			if (!TextUtils.isEmpty(data.tag)) {
				where = "questionID = ? and user_answer = 'null' and uid = ?";
			}
		}
		if (db == null || !db.isOpen()) {
			db = DatabaseManager.getInstance().getDatabase();
		}
		Cursor cursor = null;

		try {
			cursor = db.query("QZ_QUESTION", null, where, args, null, null,
					null);
			if (cursor == null) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();

			return;
		}

		// allAnswered only when no matching local question still has user_answer equal to the string
		// 'null', and the question or paper exists in questionDao.
		if (cursor.moveToNext()) {
			data.setAllAnswered(false);
		} else {
			if (byPaper) {
				if (hasRemoteQuestion(data)) {
					data.setAllAnswered(true);
				} else {
					data.setAllAnswered(false);
				}
			} else {
				// For a comma list, one known id is enough to set allAnswered.
				if (hasAnyRemoteQuestion(data.tag)) {
					data.setAllAnswered(true);
				} else {
					data.setAllAnswered(false);
				}
			}
		}
		cursor.close();

	}

	/**
	 * 更新目录下面进度的小对号状态
	 * 
	 * @param book
	 *            数据对象
	 */
	public void applyProgressStatus(ChapterModel book) {
		// An index of 0 means a section keyed by bookId. Any other index is treated as a chapter
		// keyed by cover. setDirty shows whether a record exists, and setVisible shows whether no
		// unanswered type 1, 2 or 3 question remains while questions exist.
		boolean bySection = book.index == 0;
		String where = null;
		String[] args = { "", AppSettings.getInstance().getUid() };
		if (bySection) {
			if (!hasSectionRecord(book.bookId)) {
				book.setDirty(false);
			} else {
				book.setDirty(true);
			}
			where = "sectionID = ? and user_answer = 'null' and (quesTypeID = 1 or quesTypeID = 2 or quesTypeID = 3) and uid = ?";
			args[0] = book.bookId;
		} else {
			if (!hasChapterRecord(book.cover)) {
				book.setDirty(false);
			} else {
				book.setDirty(true);
			}
			where = "chapterid = ? and user_answer = 'null' and (quesTypeID = 1 or quesTypeID = 2 or quesTypeID = 3) and uid = ?";
			args[0] = book.cover;
		}

		if (db == null || !db.isOpen()) {
			db = DatabaseManager.getInstance().getDatabase();
		}
		Cursor cursor = null;
		try {
			cursor = db.query("QZ_QUESTION", null, where, args, null, null,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the query threw, cursor is null and visible is left unchanged.
		if (cursor != null) {
			if (cursor.moveToNext()) {
				book.setVisible(false);
			} else {
				if (hasRemoteProgress(book)) {
					book.setVisible(true);
				} else {
					book.setVisible(false);
				}
			}
			cursor.close();
		}

	}

	private boolean hasRemoteProgress(ChapterModel book) {
		boolean result = true;
		List<String> questionIds = null;
		// Only index 0 and 1 are looked up. For example, an index of 2 takes the chapter branch
		// above but gets no list here, so visible becomes false.
		if (book.index == 0) {
			questionIds = questionDao.queryQuestionIdsBySection(ebookId,
					book.bookId);
		} else if (book.index == 1) {
			questionIds = questionDao
					.queryQuestionIdsByChapter(ebookId, book.cover);
		}

		if (questionIds == null || questionIds.isEmpty()) {
			return false;
		}
		return result;
	}

	private boolean hasRemoteQuestion(HighlightButtonElement data) {
		List<String> questionIds = null;
		if (data.getTagType() == 0) {
			questionIds = questionDao.queryQuestionIdsByPaper(data.tag);
		}
		if (questionIds == null || questionIds.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * For example, "a,b" with only b known returns true. A single id with no detail returns false.
	 */
	private boolean hasAnyRemoteQuestion(String ids) {
		boolean result = true;
		if (ids.contains(",")) {
			String[] idArr = ids.split(",");
			for (String id : idArr) {
				if (questionDao.queryQuestionDetail(id) != null) {
					return result;
				}
			}
			result = false;
		} else {
			if (questionDao.queryQuestionDetail(ids) == null) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 查询匹配的结果
	 */
	private List<String> fetchRecords(int type, String id) {
		// Codes other than 10, 11 and 12 return null, which the callers treat as empty.
		List<String> recordsList = null;
		if (type == 10) {
			recordsList = questionDao.queryQuestionIdsByChapter(ebookId, id);
		} else if (type == 11) {
			recordsList = questionDao.queryQuestionIdsBySection(ebookId, id);
		} else if (type == 12) {
			recordsList = questionDao.queryQuestionIdsByPaper(id);
		}
		return recordsList;
	}

	/**
	 * 将列表的试题id转化为表中对应的试卷id
	 */
	private Set<String> toPaperIds(List<String> questionIDList) {
		// The set removes duplicates, so each paper is recorded once even when several questions
		// share it.
		Set<String> paperIds = new HashSet<String>();
		for (String questionID : questionIDList) {
			String paperId = queryPaperId(questionID);
			// 不属于任何试卷的题目没有试卷id
			if (!TextUtils.isEmpty(paperId)) {
				paperIds.add(paperId);
			}
		}
		return paperIds;
	}

	private String queryPaperId(String id) {
		return questionDao.queryPaperIdByQuestion(id);
	}

}
