/*
 * Stores question-type rows in QZ_QUESTION_TYPE keyed on quesTypeID plus quesViewType, and reads
 * back the paperTypeName and sequence for a key. Saving updates first and inserts only when no row
 * matched. Columns are filled from ExamInfo getters under other names, for example quesTypeID from
 * getUid, quesViewType from getSectionId and paperTypeName from getChapterId. findQuestionType
 * returns those two columns in chapterId and createTime. Database errors are printed and swallowed
 * in every method.
 */
package com.obdera.chinaacc.ebook.pad.exam.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.pad.exam.entity.ExamInfo;
import com.obdera.frame.db.DatabaseManager;

import java.util.List;

/**
 * 处理题型
 *
 */
public class QuestionTypeDao {
	private SQLiteDatabase db;

	public QuestionTypeDao() {
		db = DatabaseManager.getInstance().getDatabase();
	}

	/**
	 * 保存题型信息
	 * 
	 * @param question
	 */
	public void saveQuestionType(ExamInfo question) {
		// An update failure returns 0, so a failed update also leads to an insert attempt.
		int row = updateQuestionType(question);
		if (row <= 0) {
			// This column-to-getter mapping is repeated in updateQuestionType. Keep both
			// identical, or updated rows and inserted rows will diverge.
			ContentValues values = new ContentValues();
			values.put("quesTypeID", question.getUid());
			values.put("createTime", question.getEbookId());
			values.put("paperTypeName", question.getChapterId());
			values.put("quesViewType", question.getSectionId());
			values.put("status", question.getQuesId());
			values.put("description", question.getUserAnswer());
			values.put("sequence", question.getCreateTime());
			values.put("viewTypeName", question.getUpdateTime());
			values.put("creator", question.getRemark());
			try {
				if (!db.isOpen()) {
					db = DatabaseManager.getInstance().getDatabase();
				}
				db.insert("QZ_QUESTION_TYPE", null, values);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 保存题型信息
	 * 
	 * @param questions
	 */
	public void saveQuestionTypes(List<ExamInfo> questions) {
		// A null or empty list does nothing, and each item is saved on its own with no
		// transaction.
		if (questions != null && !questions.isEmpty()) {
			for (ExamInfo question : questions) {
				saveQuestionType(question);
			}
		}
	}

	/**
	 * 根据题型ID更新该道题的信息
	 * 
	 * @return 实际更新的条数
	 */
	public int updateQuestionType(ExamInfo question) {
		int row = 0;
		ContentValues values = new ContentValues();
		values.put("quesTypeID", question.getUid());
		values.put("createTime", question.getEbookId());
		values.put("paperTypeName", question.getChapterId());
		values.put("quesViewType", question.getSectionId());
		values.put("status", question.getQuesId());
		values.put("description", question.getUserAnswer());
		values.put("sequence", question.getCreateTime());
		values.put("viewTypeName", question.getUpdateTime());
		values.put("creator", question.getRemark());

		// The key values come from getUid and getSectionId, the same getters that fill quesTypeID
		// and quesViewType, so an update rewrites the key columns with unchanged values.
		String[] args = { question.getUid(), question.getSectionId() };
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			row = db.update("QZ_QUESTION_TYPE", values,
					"quesTypeID=? and quesViewType=?", args);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}

	/**
	 * 根据题型ID和题型类别查找该记录
	 */
	public ExamInfo findQuestionType(String... args) {
		// Returns an empty ExamInfo when nothing matches or the query fails. Only chapterId (paperTypeName) and
		// createTime (sequence) are filled. The args order must be quesTypeID, then quesViewType.
		ExamInfo questionType = new ExamInfo();
		Cursor c = null;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			// The lowercase table name refers to the same table as QZ_QUESTION_TYPE, because
			// SQLite matches table names without regard to case.
			String sql = "select paperTypeName, sequence from qz_question_type where quesTypeID=? and quesViewType=?";
			c = db.rawQuery(sql, args);

			// Only the first matching row is read.
			if (c.moveToNext()) {
				ExamInfo found = new ExamInfo();
				found.setChapterId(c.getString(0));
				found.setCreateTime(c.getString(1));
				questionType = found;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return questionType;
	}

}
