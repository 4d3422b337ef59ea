/*
 * Data access for two tables: qz_submit_exam_history holds one row per exam attempt, and
 * qz_submit_exam_useranswer holds the per-question answers that point back to an attempt through
 * examHistoryId. Inserts go through upsert with no where clause, so they always add a new row.
 * Deletes work by attempt id, and deleteExamHistories batches them in one transaction. The
 * database handle comes from the DatabaseManager singleton when the object is constructed.
 */
package com.obdera.chinaacc.ebook.pad.exam.service;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.pad.exam.entity.ExamPaper;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamRecord;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;

/**
 * 答题历史 & 用户作答 数据库
 * 
 *
 */
public class ExamHistoryDao {
	/**
	 * Obtained once in the constructor. This class never reopens it.
	 */
	private SQLiteDatabase db;

	public ExamHistoryDao() {
		db = DatabaseManager.getInstance().getDatabase();
	}

	/**
	 * 保存答题历史
	 * 
	 * @param historys
	 *            答题历史实体类
	 * @return 保存到数据库的主键id
	 */

	public int insertExamHistory(ExamPaper historys) {
		ContentValues values = new ContentValues();
		values.put("userId", historys.getUserId());
		values.put("createTime", historys.getCreateTime());
		values.put("syncState", historys.getSyncState());
		values.put("spendTime", historys.getSpendTime());
		values.put("ebookId", historys.getEbookId());
		// With a null where clause, upsert always inserts. The result is the new row id as an int,
		// or -1 if the insert fails.
		return upsert(values, null, null, "qz_submit_exam_history");
	}

	/**
	 * 根据答题历史id，删除该记录
	 * 
	 * @param id
	 *            答题历史id
	 */
	public void deleteExamHistory(String id) {
		String[] args = { id };
		// Removes only the history row. Its answers need a separate deleteAnswers call.
		db.delete("qz_submit_exam_history", "_id = ?", args);
	}

	/**
	 * All deletes commit together. If one throws, the finally block ends the transaction without
	 * marking it successful, so the batch is rolled back.
	 */
	public void deleteExamHistories(ArrayList<ExamPaper> historyList) {
		db.beginTransaction();
		try {
			for (ExamPaper history : historyList) {
				deleteExamHistory(history.getHistoryId());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 保存一道题的用户作答
	 * 
	 * @param answerRecord
	 *            用户作答实体类
	 */
	public void insertAnswer(ExamRecord answerRecord) {

		ContentValues values = new ContentValues();
		values.put("questionId", answerRecord.getQuestionId());
		values.put("userId", answerRecord.getUserId());
		values.put("createTime", answerRecord.getCreateTime());
		// examHistoryId links the answer to its attempt. deleteAnswers later deletes by this
		// column.
		values.put("examHistoryId", answerRecord.getHistoryId());
		values.put("userAnswer", answerRecord.getUserAnswer());
		values.put("spendTime", answerRecord.getSpendTime());
		values.put("userScore", answerRecord.getUserScore());
		values.put("chapterId", answerRecord.getChapterId());
		values.put("sectionId", answerRecord.getSectionId());
		values.put("pieceId", answerRecord.getPieceId());
		values.put("paperId", answerRecord.getPaperId());
		// The returned row id is discarded.
		upsert(values, null, null, "qz_submit_exam_useranswer");
	}

	/**
	 * 保存多道题的用户作答
	 * 
	 * @param answerRecordList
	 *            用户作答实体类列表
	 */
	public void insertAnswers(ArrayList<ExamRecord> answerRecordList) {
		// Groups the inserts into one transaction so they are written together.
		db.beginTransaction();
		for (ExamRecord answerRecord : answerRecordList) {
			insertAnswer(answerRecord);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 删除一次答题历史的多道题的用户作答
	 * 
	 * @param submitExamHistoryId
	 *            答题历史id
	 */
	public void deleteAnswers(String submitExamHistoryId) {
		String[] args = { submitExamHistoryId };
		db.delete("qz_submit_exam_useranswer", "examHistoryId = ?", args);
	}

	/**
	 * With a where clause it tries an update and inserts only when no row matched. It returns a
	 * row id only when an insert ran, so a successful update leaves the result at -1.
	 */
	private int upsert(ContentValues values, String where, String[] whereArgs,
			String tableName) {
		int result = -1;
		if (StringUtils.isNotEmpty(where)) {
			int row = db.update(tableName, values, where, whereArgs);
			if (row <= 0) {
				result = (int) db.insert(tableName, null, values);
			}
		} else {
			result = (int) db.insert(tableName, null, values);
		}

		return result;

	}
}
