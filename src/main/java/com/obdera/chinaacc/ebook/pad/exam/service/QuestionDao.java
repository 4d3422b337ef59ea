/*
 * Stores and reads an exam app's local SQLite data: question and option rows, per-question answer
 * records in tables the caller names, cached book, chapter and section summaries, error records,
 * update times and exercise history. All methods share the single db handle, and most of them
 * fetch it again from DatabaseManager when it is null or closed before use. Most writes update a
 * matching row and insert one when nothing matched, keyed by user and ids. Query methods either
 * return an open Cursor that the caller must close, or copy rows into lists and close the cursor
 * themselves. Most catch and print errors and then return null, false, 0, -1 or a partial list.
 * queryMemberEbook ties the summary tables together: it builds chapters from sections, counts
 * favorite and mistake rows, and writes the total back through saveEbook.
 */
package com.obdera.chinaacc.ebook.pad.exam.service;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamChapter;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamEbook;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamSection;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesAnswer;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesBase;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesDetail;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 做题的数据库接口
 */
public class QuestionDao {
    /**
     * Handle shared by every method. It is taken from the DatabaseManager singleton when the DAO
     * is built, and the methods fetch it again when it has been closed (most also when it is
     * null), so one closed database does not leave this instance unusable.
     */
    private SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();

    /** 当前数据Db */
    public SQLiteDatabase getDatabase() {
	// Returns the field as it stands. Unlike the query methods, it does not fetch a closed handle
	// again first.
	return db;
    }

    /**
     * 查询试卷下的问题
     * 
     * @param paperId 试卷id
     * @param uid 用户id
     * @param child true 子问题
     */
    public Cursor queryPaperQuestions(String paperId, String uid, boolean child) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	Cursor cursor = null;
	try {
	    // child selects sub-questions, whose parentID is anything but 0. Otherwise only top-level
	    // rows with parentID 0 match.
	    String selection = "paperid = ? and uid = ? and "
		    + (child ? "parentID not like 0" : "parentID = 0");
	    String[] args = { paperId, uid };
	    // An empty uid drops the user filter, so every user's rows under the paper come back. For
	    // example, uid "" with paperId "12" gives paperid = ? and parentID = 0 with args {"12"}.
	    if (StringUtils.isEmpty(uid)) {
		selection = "paperid = ? and " + (child ? "parentID not like 0" : "parentID = 0");
		args = new String[] { paperId };
	    }
	    // Top-level questions are ordered by quesViewType ascending. Children come back in table
	    // order.
	    if (child) {
		cursor = db.query("qz_question", null, selection, args, null, null, null);
	    } else {
		cursor = db.query("qz_question", null, selection, args, null, null, "quesViewType asc");
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// Null when the query threw. Otherwise the caller owns the open cursor and must close it.
	return cursor;
    }

    /**
     * 根据问题的parentId判断是否存在
     * 
     * @param parentId 父问题的id
     */
    public boolean existsByParentId(String tableName, String parentId) {
	SQLiteDatabase db;
	Cursor cursor = null;
	if (this.db == null || !this.db.isOpen()) {
	    this.db = DatabaseManager.getInstance().getDatabase();
	}
	try {
	    db = this.db;
	    // Any row in the given table whose parentID equals the argument makes this true. The
	    // finally block closes the cursor even on the early return.
	    cursor = db.query(tableName, null, "parentID = ?", new String[] { parentId }, null, null, null);
	    if (cursor.moveToNext())
		return true;
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	// False both when no row matched and when the query threw.
	return false;
    }

    /**
     * 保存答案
     * 
     * @param tableName 数据库表名
     * @param question 问题
     * @param isRecycle 是否回收
     * @param isUpload 上传
     */
    public boolean saveQuestionRecord(String tableName, QuesBase question, boolean isRecycle, boolean isUpload) {
	SQLiteDatabase db;
	boolean flag = false;
	try {
	    if (this.db == null || !this.db.isOpen()) {
		this.db = DatabaseManager.getInstance().getDatabase();
	    }
	    db = this.db;
	    ContentValues values = new ContentValues();
	    values.put("questionID", question.getQuesId());
	    values.put("chapterID", question.getChapterId());
	    values.put("userID", question.getUid());
	    values.put("bookID", question.getEbookId());
	    values.put("sectionID", question.getSectionId());
	    // createTime is set to the current time on every save, whether it updates or inserts.
	    values.put("createTime", DateUtil.now());
	    values.put("isRecycle", isRecycle);
	    values.put("isUpload", isUpload);
	    values.put("isDelete", 0);
	    // Only a MemberQues carries the user's answer and the chapter and section names. For a
	    // plain QuesBase these columns are left as they were on update and are left out on insert.
	    if (question instanceof MemberQues) {
		values.put("user_answer", ((MemberQues) question).getAnswerText());
		values.put("chapterName", ((MemberQues) question).getChapterName());
		values.put("sectionName", ((MemberQues) question).getSectionName());
	    }
	    // The row for this question and user is updated in place. When nothing matched (count 0),
	    // a new row is inserted, so repeated saves through this method keep one row per question
	    // and user.
	    int count = db.update(tableName, values, "questionID=? and userID=?",
		    new String[] { question.getQuesId(), question.getUid() });
	    if (count <= 0) {
		db.insert(tableName, null, values);
	    }
	    // true only records that neither statement threw.
	    flag = true;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return flag;
    }

    /**
     * 查询用户试题的答案 答案
     * 
     * @param uid 用户id
     * @param quesId 问题id
     * @param tableName 数据库表名
     */
    public Cursor queryAnswerRecord(String uid, String quesId, String tableName) {
	SQLiteDatabase db = null;
	Cursor cursor = null;
	String[] args = null;
	// A null uid becomes an empty string, because SQLite bind arguments may not be null. It then
	// matches only rows whose userID is the empty string.
	uid = uid == null ? new String() : uid;
	try {
	    if (this.db == null || !this.db.isOpen()) {
		this.db = DatabaseManager.getInstance().getDatabase();
	    }
	    db = this.db;
	    args = new String[] { uid, quesId };
	    cursor = db.query(tableName, null, "userID = ? and questionID = ?", args, null, null, null);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// Null when the query threw. Otherwise the caller must close the returned cursor.
	return cursor;
    }

    /**
     * 查询问题下的子类
     * 
     * @param parentId 父问题id
     */
    public ArrayList<String> queryChildQuestionIds(String parentId) {
	SQLiteDatabase db;
	ArrayList<String> childs = new ArrayList<String>();
	Cursor cursor = null;
	if (this.db == null || !this.db.isOpen()) {
	    this.db = DatabaseManager.getInstance().getDatabase();
	}
	db = this.db;
	try {
	    // Collects the ids of the questions directly under parentId, in table order. The list is
	    // empty when there are none or when the query throws.
	    String sql = "select questionid from qz_question where parentID = ?";
	    cursor = db.rawQuery(sql, new String[] { parentId });
	    while (cursor.moveToNext()) {
		childs.add(cursor.getString(0));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return childs;
    }

    /**
     * 保存问题
     * 
     * @param question 要保存的问题
     */
    public void saveQuestion(QuesDetail question) {
	// The match key grows with each non-empty id: questionid always, plus the chapter, section,
	// paper and ebook ids when present. For example, quesId "5" with only paperId "9" gives
	// questionid = ? and paperid = ? with {"5","9"}, so the same question saved under another
	// paper gets its own row.
	StringBuffer selection = new StringBuffer("questionid = ?");
	ArrayList<String> args = new ArrayList<String>();
	args.add(question.getQuesId());
	if (StringUtils.isNotEmpty(question.getChapterId())) {
	    selection.append(" and chapterid = ?");
	    args.add(question.getChapterId());
	}
	if (StringUtils.isNotEmpty(question.getSectionId())) {
	    selection.append(" and sectionid = ?");
	    args.add(question.getSectionId());
	}
	if (StringUtils.isNotEmpty(question.getPaperId())) {
	    selection.append(" and paperid = ?");
	    args.add(question.getPaperId());
	}
	if (StringUtils.isNotEmpty(question.getEbookId())) {
	    selection.append(" and ebookid = ?");
	    args.add(question.getEbookId());
	}
	String[] values = args.toArray(new String[0]);
	ContentValues contentValues = new ContentValues();
	contentValues.put("quesTypeID", question.getQuesTypeId());
	contentValues.put("createTime", question.getCreateTime());
	contentValues.put("limitMinute", question.getLimitMinute());
	contentValues.put("lecture", question.getLecture());
	contentValues.put("questionid", question.getQuesId());
	contentValues.put("answer", question.getRightAnswer());
	contentValues.put("score", question.getScore());
	contentValues.put("splitScore", question.getSplitScore());
	contentValues.put("creator", question.getCreator());
	contentValues.put("content", question.getTitle());
	contentValues.put("modifyStatus", question.getModifyStatus());
	// parentID is filled from getParentId, and queryQuestionDetail reads it back with
	// setParentId. limitMinute and getLimitMinute are paired the same way there, so both sides
	// must change together. Every parent/child query here depends on this column, with "0" marking
	// a top-level question.
	contentValues.put("parentID", question.getParentId());
	contentValues.put("quesViewType", question.getQuesViewType());
	contentValues.put("paperid", question.getPaperId());
	contentValues.put("chapterid", question.getChapterId());
	contentValues.put("ebookid", question.getEbookId());
	contentValues.put("analysis", question.getAnalysis());
	// sequence is written only for a real number. An empty or "0" quesNum leaves the stored
	// sequence unchanged on update.
	if (StringUtils.isNotEmpty(question.getQuesNum()) && !"0".equals(question.getQuesNum())) {
	    contentValues.put("sequence", question.getQuesNum());
	}
	contentValues.put("sectionid", question.getSectionId());
	contentValues.put("user_answer", question.getUserAnswer());
	// uid is written only for a real user id. Saving without a user therefore does not overwrite
	// the owner of an existing row, and an insert leaves the column out.
	if (StringUtils.isNotEmpty(question.getUid()) && !"0".equals(question.getUid())) {
	    contentValues.put("uid", question.getUid());
	}
	try {
	    // Only a closed handle is fetched again here; this method relies on db being non-null.
	    if (!db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    // Updates the row that matches the composite key built above, and inserts when none
	    // matched.
	    int count = db.update("qz_question", contentValues, selection.toString(), values);
	    if (count <= 0) {
		db.insert("qz_question", null, contentValues);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 保存问题的Option
     * 
     * @param option 问题的选项
     */
    public void saveQuestionOption(QuesAnswer option) {
	// Option rows are keyed by question id and label. The question id travels in the option's
	// questionId field, and queryQuestionOptions fills it back the same way. The tag becomes the
	// sort sequence.
	String whereClause = "questionID= ? and quesValue = ?";
	String[] whereArgs = { option.getQuestionId(), option.getLabel() };
	ContentValues contentValues = new ContentValues();
	contentValues.put("questionID", option.getQuestionId());
	contentValues.put("quesOption", option.getContent());
	contentValues.put("quesValue", option.getLabel());
	contentValues.put("sequence", option.getTag());
	try {
	    if (!db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    // Updating before inserting keeps one row per question and label, so saving an option
	    // again replaces its text and its order.
	    int count = db.update("qz_question_option", contentValues, whereClause, whereArgs);
	    if (count <= 0) {
		db.insert("qz_question_option", null, contentValues);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 通过节id查询问题的概要
     * 
     * @param sectionId 节id
     * @param uid 用户id
     * @param showChild 是否显示子类children
     */
    public Cursor queryQuestionsBySection(String sectionId, String uid, boolean showChild) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	Cursor cursor = null;
	try {
	    // showChild picks the rows under a parent (parentID not 0) instead of the top-level ones
	    // (parentID 0).
	    String selection = "sectionID = ? and uid = ? and "
		    + (showChild ? "parentID not like 0" : "parentID = 0");
	    String[] args = { sectionId, uid };
	    // Without a uid the section filter alone applies, across all users.
	    if (StringUtils.isEmpty(uid)) {
		selection = "sectionID = ? and "
			+ (showChild ? "parentID not like 0" : "parentID = 0");
		args = new String[] { sectionId };
	    }
	    cursor = db.query("qz_question", null, selection, args, null, null, null);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// The rows are unordered. The caller closes the cursor, and null means the query threw.
	return cursor;
    }

    /**
     * 根据章节id查试题
     * 
     * @param uid 用户id
     * @param chapterId 章节id
     * @param showChild 是否显示子类children
     */
    public Cursor queryQuestionsByChapter(String chapterId, String uid, boolean showChild) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	Cursor cursor = null;
	try {
	    String selection = "chapterid = ? and uid = ? and "
		    + (showChild ? "parentID not like 0" : "parentID = 0");
	    String[] args = { chapterId, uid };
	    // An empty uid removes the user condition and its argument together, so the placeholders
	    // and arguments stay equal in number.
	    if (StringUtils.isEmpty(uid)) {
		selection = "chapterid = ? and "
			+ (showChild ? "parentID not like 0" : "parentID = 0");
		args = new String[] { chapterId };
	    }
	    cursor = db.query("qz_question", null, selection, args, null, null, null);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// The caller must close this cursor. It is null on failure.
	return cursor;
    }

    /**
     * 查询问题
     * 
     * @param quesId 问题id
     * @param uid 用户id
     * @param child children
     */
    public Cursor queryQuestionsById(String quesId, String uid, boolean child) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	Cursor c = null;
	try {
	    String selection = "questionID = ? and uid = ? and "
		    + (child ? "parentID not like 0" : "parentID = 0");
	    String[] args = { quesId, uid };
	    // An empty uid falls back to matching by id only.
	    if (StringUtils.isEmpty(uid)) {
		selection = "questionID = ? and "
			+ (child ? "parentID not like 0" : "parentID = 0");
		args = new String[] { quesId };
	    }
	    c = db.query("qz_question", null, selection, args, null, null, null);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// The caller owns and closes the cursor. It is null when the query threw.
	return c;
    }

    /**
     * 通过书id 查询所有的问题
     * 
     * @param bookId 书id
     * @param uid 用户id
     * @param child children
     */
    public Cursor queryQuestionsByEbook(String bookId, String uid, boolean child) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	Cursor cursor = null;
	try {
	    String selection = "ebookid = ? and uid = ? and "
		    + (child ? "parentID not like 0" : "parentID = 0");
	    String[] args = { bookId, uid };
	    // Without a uid, every user's questions in the book match.
	    if (StringUtils.isEmpty(uid)) {
		selection = "ebookid = ? and "
			+ (child ? "parentID not like 0" : "parentID = 0");
		args = new String[] { bookId };
	    }
	    // Ordered by questionID ascending. The caller closes the cursor, and null means the query
	    // threw.
	    cursor = db.query("qz_question", null, selection, args, null, null, "questionID ASC");
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return cursor;
    }

    /**
     * 根据用户id查问题
     * 
     * @param uid 用户id
     * @param children 是否查询子题
     */
    public Cursor queryQuestionsByUser(String uid, boolean children) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	Cursor cursor = null;
	try {
	    // Unlike the other query methods there is no empty-uid fallback, so the user filter always
	    // applies. A null uid makes the query throw, which is caught and gives null.
	    String[] args = { uid };
	    String selection = "uid = ?" + "and " + (children ? "parentID not like 0" : "parentID = 0");
	    cursor = db.query("qz_question", null, selection, args, null, null, null);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return cursor;
    }

    /**
     * 通过问题id查查询问题的选项
     * 
     * @param quesId 问题id
     */
    public ArrayList<QuesAnswer> queryQuestionOptions(String quesId) {
	Cursor cursor = null;
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	// Options come back in stored sequence order, which is the tag passed to saveQuestionOption.
	// The sequence itself is not copied into the returned objects.
	String sql = "select questionid,quesOption,quesValue from qz_question_option where questionId = ? order by sequence Asc";
	ArrayList<QuesAnswer> options = new ArrayList<QuesAnswer>();
	QuesAnswer option;
	try {
	    cursor = db.rawQuery(sql, new String[] { quesId });
	    // Columns are read by position: 0 is the question id, 1 the option text and 2 the label.
	    while (cursor.moveToNext()) {
		option = new QuesAnswer();
		option.setQuestionId(cursor.getString(0));
		option.setContent(cursor.getString(1));
		option.setLabel(cursor.getString(2));
		options.add(option);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	// Empty when the question has no options or when the query threw.
	return options;
    }

    /**
     * 更新问题
     * 
     * @param tableName 数据库表名
     * @param uid 用户id
     * @param quesId 问题id
     * @param keyValues list集合，map含 key value
     */
    public int updateQuestion(String tableName, String uid, String quesId, List<Map<String, String>> keyValues) {
	int count = -1;
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	try {
	    ContentValues values = new ContentValues();
	    // Each map contributes one column: its "key" entry names the column and its "value" entry
	    // holds the new text. For example, [{key: isUpload, value: 1}] sets isUpload to 1. A later
	    // map with the same key overwrites an earlier one.
	    for (Map<String, String> keyValue : keyValues) {
		values.put(keyValue.get("key"), keyValue.get("value"));
	    }
	    // Returns the number of rows changed. It returns -1 when anything threw, for example when
	    // keyValues is null or empty, since an update needs at least one column.
	    count = db.update(tableName, values, "userID = ? and questionID = ?", new String[] { uid, quesId });
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return count;
    }

    /**
     * 检查问题是否存在
     * 
     * @param tableName 数据库表名
     * @param uid 用户id
     * @param quesId 问题id
     * 
     * @return boolean
     */
    public boolean hasQuestionRecord(String tableName, String uid, String quesId) {
	Cursor cursor = null;
	boolean flag = false;
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	try {
	    String[] args = { uid, quesId };
	    cursor = db.query(tableName, null, "userID = ? and questionID = ?", args, null, null, null);
	    // moveToFirst is true exactly when at least one record exists for this user and question.
	    flag = cursor.moveToFirst();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return flag;
    }

    /**
     * 删除问题
     * 
     * @param tableName 数据库表名
     * @param uid 用户id
     * @param quesId 问题id
     * 
     * @return int
     */
    public int deleteQuestionRecord(String tableName, String uid, String quesId) {
	int count = 0;
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	try {
	    String[] args = { uid, quesId };
	    // Removes the row outright rather than setting isDelete. Returns the rows removed, or 0 on
	    // failure.
	    count = db.delete(tableName, "userID=? and questionID=?", args);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return count;
    }

    /**
     * 查询已标记永久删除(isDelete = 1)、尚未通知服务器的题目
     * 
     * @param tableName 数据库表名
     * @param uid 用户id
     */
    public ArrayList<MemberQues> queryDeletedQuestions(String tableName, String uid) {
	// Lists this user's rows with isDelete 1, whatever their isUpload value.
	return queryQuestionRecords(tableName, "userID = ? and isDelete = ?", new String[] { uid, "1" });
    }

    /**
     * 查询尚未上传(isUpload = 0)、未删除的题目
     * 
     * @param tableName 数据库表名
     * @param uid 用户id
     */
    public ArrayList<MemberQues> queryNotUploadedQuestions(String tableName, String uid) {
	// Rows with a NULL isUpload or isDelete do not equal "0", so they are left out.
	return queryQuestionRecords(tableName, "userID = ? and isUpload = ? and isDelete = ?",
		new String[] { uid, "0", "0" });
    }

    /**
     * 按条件查询题目记录的书、章、节和时间
     */
    private ArrayList<MemberQues> queryQuestionRecords(String tableName, String selection, String[] args) {
	ArrayList<MemberQues> questions = new ArrayList<MemberQues>();
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	Cursor cursor = null;
	try {
	    // The columns are read back by position, so the order of this array must match the
	    // getString indexes below.
	    String[] columns = { "questionID", "bookID", "chapterID", "sectionID", "createTime" };
	    cursor = db.query(tableName, columns, selection, args, null, null, null);
	    while (cursor.moveToNext()) {
		// Only ids and createTime are filled. The answer text and the chapter and section names
		// stay unset.
		MemberQues question = new MemberQues();
		question.setQuesId(cursor.getString(0));
		question.setEbookId(cursor.getString(1));
		question.setChapterId(cursor.getString(2));
		question.setSectionId(cursor.getString(3));
		question.setCreateTime(cursor.getString(4));
		questions.add(question);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return questions;
    }

    /**
     * 保存会员书的更新信息
     * 
     * @param uid 用户id
     * @param ebookId 书id
     * @param updateTime 更新时间
     */
    @SuppressLint("SimpleDateFormat")
    public void saveMemberBookUpdate(String uid, String ebookId, String updateTime) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	// Updates the row keyed by uid and ebookID, or inserts one, storing updateTime as given.
	ContentValues values = new ContentValues();
	values.put("uid", uid);
	values.put("ebookID", ebookId);
	values.put("time", updateTime);
	// There is no try block here, so database errors reach the caller.
	int count = db.update("qz_member_book_update", values, "uid = ? and ebookID = ?",
		new String[] { uid, ebookId });
	if (count <= 0) {
	    db.insert("qz_member_book_update", null, values);
	}
    }

    /**
     * 查询用户会员书的信息
     * 
     * @param uid 用户id
     * @param ebookId 书id
     */
    public ExamEbook queryMemberEbook(String uid, String ebookId) {
	Cursor cursor = null;
	ExamEbook memberBook = null;
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    // The book row supplies only the name and icon. The question count is recomputed from the
	    // chapter tree, not read from quesCnt.
	    cursor = db.query("QZ_MEMBER_EBOOK", null, "uid = ? and ebookID = ?", new String[] {
		    uid, ebookId }, null, null, null);
	    while (cursor.moveToNext()) {
		String name = cursor.getString(cursor.getColumnIndex("ebookName"));
		String icon = cursor.getString(cursor.getColumnIndex("ebookIcon"));
		// Chapters come from queryMemberChapters, which has already dropped chapters with nothing
		// counted. For example, chapters counting 3 and 4 give a book count of 7.
		ArrayList<ExamChapter> chapters = queryMemberChapters(uid, ebookId);
		int count = 0;
		for (ExamChapter chapter : chapters) {
		    count += chapter.getQuesCount();
		}
		// A book with a count of 0 is neither built nor saved. Otherwise the recomputed count is
		// written back to QZ_MEMBER_EBOOK. If several rows match, the last one with questions is
		// returned.
		if (count > 0) {
		    memberBook = new ExamEbook(uid, ebookId, name, icon, count, chapters);
		    saveEbook(memberBook);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return memberBook;
    }

    /**
     * 查询用户的章节能够
     * 
     * @param uid 用户id
     * @param ebookId 书id
     */
    private ArrayList<ExamChapter> queryMemberChapters(String uid, String ebookId) {
	Cursor cursor = null;
	ArrayList<ExamChapter> chapters = new ArrayList<ExamChapter>();
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    cursor = db.query("QZ_MEMBER_CHAPTER", null, "uid = ? and ebookID = ?",
		    new String[] { uid, ebookId }, null, null, null);
	    while (cursor.moveToNext()) {
		String chapterId = cursor.getString(cursor.getColumnIndex("chapterID"));
		String chapterName = cursor.getString(cursor.getColumnIndex("chapterName"));
		// Each chapter first gathers its sections, each already counted and filtered in
		// queryMemberSections.
		ArrayList<ExamSection> sections = queryMemberSections(uid, chapterId, ebookId);
		int sectionCount = 0;
		for (ExamSection section : sections) {
		    sectionCount += section.getQuesCount();
		}
		// When no section contributes (sum 0), the favorite and mistake rows filed under the
		// chapter id itself are counted instead. For example, sections counting 2 and 5 give 7,
		// while no counted sections and 3 chapter-level rows give 3.
		if (sectionCount <= 0) {
		    sectionCount = countChapterFavAndMisQuestions(uid, chapterId, ebookId);
		}
		// Chapters with nothing to show are dropped.
		if (sectionCount > 0) {
		    ExamChapter memberChapter = new ExamChapter(uid, ebookId, chapterId, chapterName, sectionCount, sections);
		    chapters.add(memberChapter);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    // On failure the list built so far is returned unsorted. The finally block still closes
	    // the cursor.
	    return chapters;
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	// Sorts by chapterId parsed as an int, so "10" follows "9". The sort runs outside the try, so
	// a non-numeric id throws NumberFormatException out of this method.
	Collections.sort(chapters, new Comparator() {
	    @Override
	    public int compare(Object obj1, Object obj2) {
		ExamChapter test1 = (ExamChapter) obj1;
		ExamChapter test2 = (ExamChapter) obj2;
		return compareChapters(test1, test2);
	    }

	    public int compareChapters(ExamChapter obj1, ExamChapter obj2) {
		int strID1 = Integer.parseInt(obj1.getChapterId());
		int strID2 = Integer.parseInt(obj2.getChapterId());
		if (strID1 < strID2) {
		    return -1;
		} else if (strID1 > strID2) {
		    return 1;
		} else {
		    return 0;
		}
	    }
	});
	return chapters;
    }

    /**
     * 查询用户的节能够
     * 
     * @param uid 用户id
     * @param chapterId 章节id
     * @param ebookId 书id
     */
    private ArrayList<ExamSection> queryMemberSections(String uid, String chapterId, String ebookId) {
	Cursor cursor = null;
	ArrayList<ExamSection> sections = new ArrayList<ExamSection>();
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    cursor = db.query("QZ_MEMBER_SECTION", null, "uid = ? and chapterID = ? and ebookID = ?",
		    new String[] { uid, chapterId, ebookId }, null, null, null);
	    while (cursor.moveToNext()) {
		String sectionId = cursor.getString(cursor.getColumnIndex("sectionID"));
		String sectionName = cursor.getString(cursor.getColumnIndex("sectionName"));
		// A section's count comes only from the favorite and mistake tables. Sections with none
		// are dropped.
		int fmc = countSectionFavAndMisQuestions(uid, sectionId, ebookId);
		if (fmc > 0) {
		    ExamSection section = new ExamSection(sectionId, sectionName, fmc, chapterId, uid, ebookId);
		    sections.add(section);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    // On failure the partial list is returned unsorted.
	    return sections;
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	// Numeric sort on sectionId, with the same NumberFormatException behavior for non-numeric ids
	// as the chapter sort.
	Collections.sort(sections, new Comparator() {
	    @Override
	    public int compare(Object obj1, Object obj2) {
		ExamSection test1 = (ExamSection) obj1;
		ExamSection test2 = (ExamSection) obj2;
		return compareSections(test1, test2);
	    }

	    public int compareSections(ExamSection obj1, ExamSection obj2) {
		int strID1 = Integer.parseInt(obj1.getSectionId());
		int strID2 = Integer.parseInt(obj2.getSectionId());
		if (strID1 < strID2) {
		    return -1;
		} else if (strID1 > strID2) {
		    return 1;
		} else {
		    return 0;
		}
	    }
	});
	return sections;
    }

    /**
     * 查询节内 收藏和错误 问题
     * 
     * @param uid 用户id
     * @param sectionId 节id
     * @param ebookId 书id
     */
    private int countSectionFavAndMisQuestions(String uid, String sectionId, String ebookId) {
	Cursor cursorFavorite = null;
	Cursor cursorMistake = null;
	int mc = 0;
	// Empty, "null" or "0" section ids mean no section and give 0 without querying.
	if (TextUtils.isEmpty(sectionId) || "null".equals(sectionId.trim()) || "0".equals(sectionId.trim()))
	    return mc;
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    // The same three arguments serve both counts and are bound in the order userID, sectionID,
	    // bookID.
	    String[] selectionAgrs = new String[] { uid, sectionId, ebookId };
	    // Only live rows count: isRecycle and isDelete must each be 0 or NULL.
	    cursorFavorite = db.rawQuery("select count(*) from " + "QZ_MEMBER_FAV_QUES" + " where "
		    + "userID = ? and sectionID = ? and (isRecycle = 0 or isRecycle is NULL) and (isDelete = 0 or isDelete is NULL) and bookID = ?",
		    selectionAgrs);
	    if (cursorFavorite.moveToFirst()) {
		mc += cursorFavorite.getInt(0);
	    }
	    cursorMistake = db.rawQuery("select count(*) from " + "QZ_MEMBER_MIS_QUES" + " where "
		    + "userID = ? and sectionID = ? and (isRecycle = 0 or isRecycle is NULL) and (isDelete = 0 or isDelete is NULL) and bookID = ?",
		    selectionAgrs);
	    // The result is favorites plus mistakes. For example, 2 favorites and 3 mistakes give 5,
	    // and a question found in both tables is counted twice.
	    if (cursorMistake.moveToFirst()) {
		mc += cursorMistake.getInt(0);
	    }
	} catch (Exception e) {
	    // On failure the sum reached so far is returned.
	    e.printStackTrace();
	} finally {
	    if (cursorFavorite != null) {
		cursorFavorite.close();
	    }
	    if (cursorMistake != null) {
		cursorMistake.close();
	    }
	}
	return mc;
    }

    /**
     * 查询章节内 收藏和错误 问题
     * 
     * @param uid 用户id
     * @param chapterId 章节id
     * @param ebookId 书id
     */
    private int countChapterFavAndMisQuestions(String uid, String chapterId, String ebookId) {
	Cursor cursorFavorite = null;
	Cursor cursorMistake = null;
	int mc = 0;
	// Unlike the section count, a "0" chapter id is still queried. Only empty or "null" ids return
	// 0 at once.
	if (TextUtils.isEmpty(chapterId) || "null".equals(chapterId.trim()))
	    return mc;
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    String[] selectionAgrs = new String[] { uid, chapterId, ebookId };
	    // Counts every live row with this chapter id, including rows that also carry a section id.
	    cursorFavorite = db.rawQuery("select count(*) from " + "QZ_MEMBER_FAV_QUES" + " where "
		    + "userID = ? and chapterID = ? and (isRecycle = 0 or isRecycle is NULL) and (isDelete = 0 or isDelete is NULL) and bookID = ?",
		    selectionAgrs);
	    if (cursorFavorite.moveToFirst()) {
		mc += cursorFavorite.getInt(0);
	    }
	    cursorMistake = db.rawQuery("select count(*) from " + "QZ_MEMBER_MIS_QUES" + " where "
		    + "userID = ? and chapterID = ? and (isRecycle = 0 or isRecycle is NULL) and (isDelete = 0 or isDelete is NULL) and bookID = ?",
		    selectionAgrs);
	    if (cursorMistake.moveToFirst()) {
		mc += cursorMistake.getInt(0);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursorFavorite != null) {
		cursorFavorite.close();
	    }
	    if (cursorMistake != null) {
		cursorMistake.close();
	    }
	}
	return mc;
    }

    /**
     * 保存书
     * 
     * @param ebooks 电子书列表
     */
    public void saveEbooks(List<ExamEbook> ebooks) throws Exception {
	// Stops at the first book whose save throws. Books saved before it stay saved.
	for (ExamEbook ebook : ebooks) {
	    saveEbook(ebook);
	}
    }

    /**
     * 保存书
     * 
     * @param ebook 电子书
     */
    public void saveEbook(ExamEbook ebook) throws Exception {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	ContentValues values = new ContentValues();
	values.put("uid", ebook.getUid());
	values.put("ebookID", ebook.getEbookId());
	values.put("ebookName", ebook.getEbookName());
	// An empty icon is left out, so an update keeps the stored icon instead of blanking it.
	if (!TextUtils.isEmpty(ebook.getEbookIcon())) {
	    values.put("ebookIcon", ebook.getEbookIcon());
	}
	values.put("quesCnt", ebook.getQuesCount());
	// Updates or inserts keyed by uid and ebookID. Exceptions are not caught and reach the caller.
	int count = db.update("QZ_MEMBER_EBOOK", values, "uid = ? and ebookID = ?", new String[] {
		ebook.getUid(), ebook.getEbookId() });
	if (count <= 0) {
	    db.insert("QZ_MEMBER_EBOOK", null, values);
	}
    }

    /**
     * 删除会员电子书
     * 
     * @param uid 用户id
     * @param ebookId 书id
     */
    public void deleteMemberEbook(String uid, String ebookId) {
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    // Removes the user's summary row for this book. Errors are printed, not thrown.
	    db.delete("QZ_MEMBER_EBOOK", "uid = ? and ebookID = ?", new String[] { uid, ebookId });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 删除会员章节
     * 
     * @param uid 用户id
     * @param ebookId 书id
     */
    public void deleteMemberChapters(String uid, String ebookId) {
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    // Removes every chapter summary of this book for the user.
	    db.delete("QZ_MEMBER_CHAPTER", "uid = ? and ebookID = ?", new String[] { uid, ebookId });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 删除会员节
     * 
     * @param uid 用户id
     * @param ebookId 书id
     */
    public void deleteMemberSections(String uid, String ebookId) {
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    // Removes every section summary of this book for the user.
	    db.delete("QZ_MEMBER_SECTION", "uid = ? and ebookID = ?", new String[] { uid, ebookId });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 保存会员章节
     * 
     * @param chapters 章节列表
     */
    public void saveChapters(List<ExamChapter> chapters) {
	// Each chapter saves on its own, so one failure does not stop the rest.
	for (ExamChapter chapter : chapters) {
	    saveChapter(chapter);
	}
    }

    /**
     * 保存会员章节
     * 
     * @param chapter 章节
     */
    public void saveChapter(ExamChapter chapter) {
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    ContentValues values = new ContentValues();
	    values.put("uid", chapter.getUid());
	    values.put("ebookID", chapter.getEbookId());
	    values.put("chapterID", chapter.getChapterId());
	    values.put("chapterName", chapter.getChapterName());
	    values.put("quesCnt", chapter.getQuesCount());
	    // Keyed by uid, chapterID and ebookID. queryMemberChapters recounts and does not read back
	    // the quesCnt stored here.
	    int count = db.update("QZ_MEMBER_CHAPTER", values, "uid = ? and chapterID = ? and ebookID = ?",
		    new String[] { chapter.getUid(), chapter.getChapterId(), chapter.getEbookId() });
	    if (count <= 0) {
		db.insert("QZ_MEMBER_CHAPTER", null, values);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 保存会员节
     * 
     * @param sections 节列表
     */
    public void saveSections(List<ExamSection> sections) {
	// Saves each section on its own; saveSection catches its own errors.
	for (ExamSection section : sections) {
	    saveSection(section);
	}
    }

    /**
     * 保存会员节
     * 
     * @param section 节
     */
    public void saveSection(ExamSection section) {
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    ContentValues values = new ContentValues();
	    values.put("uid", section.getUid());
	    values.put("chapterID", section.getChapterId());
	    values.put("sectionID", section.getSectionId());
	    values.put("sectionName", section.getSectionName());
	    values.put("quesCnt", section.getQuesCount());
	    values.put("ebookID", section.getEbookId());
	    // Keyed by uid, sectionID and ebookID, so a section id shared across chapters of one book
	    // maps to one row.
	    int count = db.update("QZ_MEMBER_SECTION", values, "uid = ? and sectionID = ? and ebookID = ?",
		    new String[] { section.getUid(), section.getSectionId(), section.getEbookId() });
	    if (count <= 0) {
		db.insert("QZ_MEMBER_SECTION", null, values);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 删除收藏和错误问题
     * 
     * @param uid 用户id
     */
    public void deleteFavAndMisQuestions(String uid) {
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    // Only rows marked recycled (isRecycle = 1) are removed, across all of the user's books.
	    // Live rows stay.
	    db.delete("QZ_MEMBER_FAV_QUES", "userID = ? and isRecycle = ?", new String[] { uid,
		    "1" });
	    db.delete("QZ_MEMBER_MIS_QUES", "userID = ? and isRecycle = ?", new String[] { uid,
		    "1" });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 删除电子书的收藏和错误问题
     * 
     * @param uid 用户id
     * @param ebookId 书id
     * @param uploaded 是否上传
     */
    public void deleteFavAndMisByBook(String uid, String ebookId, boolean uploaded) {
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    String where = "userID = ? and bookID = ?";
	    String[] args = new String[] { uid, ebookId };
	    // With uploaded true, every favorite and mistake row of the book is removed. With false,
	    // only rows whose isUpload is 1 are removed.
	    if (!uploaded) {
		where = "userID = ? and bookID = ? and isUpload = ?";
		args = new String[] { uid, ebookId, "1" };
	    }
	    // The same condition and arguments apply to both tables.
	    db.delete("QZ_MEMBER_FAV_QUES", where, args);
	    db.delete("QZ_MEMBER_MIS_QUES", where, args);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 删除会员数据
     * 
     * @param uid 用户id
     * @param ebookId 书id
     * @param uploaded 是否上传
     */
    public void deleteMemberData(String uid, String ebookId, boolean uploaded) {
	// Clears the book, chapter and section summaries for one book, then its favorite and mistake
	// rows. Each step catches its own errors, so a failure in one does not stop the later ones.
	deleteMemberEbook(uid, ebookId);
	deleteMemberChapters(uid, ebookId);
	deleteMemberSections(uid, ebookId);
	deleteFavAndMisByBook(uid, ebookId, uploaded);
    }

    /**
     * 查询错误记录检查是否可以上传
     * 
     * @param uid 用户id
     */
    public ArrayList<MemberQues> queryErrorRecords(String uid) {
	ArrayList<MemberQues> checkRecords = new ArrayList<MemberQues>();
	Cursor cursor = null;
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	try {
	    // Columns are read by name, so a missing column makes getString throw. That is caught, and
	    // the records read so far are returned.
	    cursor = db.query("qz_member_error_record", null, "uid = ?", new String[] { uid }, null, null, null);
	    while (cursor.moveToNext()) {
		MemberQues checkRecord = new MemberQues();
		checkRecord.setAnswerText(cursor.getString(cursor.getColumnIndex("user_answer")));
		checkRecord.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
		checkRecord.setQuesId(cursor.getString(cursor.getColumnIndex("questionID")));
		checkRecord.setEbookId(cursor.getString(cursor.getColumnIndex("ebookID")));
		checkRecord.setSectionId(cursor.getString(cursor.getColumnIndex("sectionID")));
		checkRecord.setChapterId(cursor.getString(cursor.getColumnIndex("chapterID")));
		// Every record read here is marked as not recycled.
		checkRecord.setRecycled(false);
		checkRecords.add(checkRecord);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return checkRecords;
    }

    /**
     * 删除错误记录检查是否可以上传
     * 
     * @param uid 用户id
     */
    public void deleteErrorRecords(String uid) {
	try {
	    if (db == null || !db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    // Removes all error records for the user, whatever their book.
	    db.delete("qz_member_error_record", "uid = ?", new String[] { uid });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 保存错误记录
     * 
     * @param checkRecord
     */
    @SuppressLint("SimpleDateFormat")
    public void saveErrorRecord(MemberQues checkRecord) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	try {
	    ContentValues contentValues=new ContentValues();
	    // The uid comes from the current AppSettings user, not from the record.
	    contentValues.put("uid", AppSettings.getInstance().getUid());
	    contentValues.put("questionID", checkRecord.getQuesId());
	    // The value from getUserAnswer is stored in user_answer, and queryErrorRecords reads that
	    // column back with setAnswerText.
	    contentValues.put("user_answer", checkRecord.getUserAnswer());
	    // createTime is local time formatted as yyyy-MM-dd HH:mm:ss.
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
	    String createTime = formatter.format(curDate);
	    contentValues.put("createTime", createTime);
	    contentValues.put("ebookID", checkRecord.getEbookId());
	    contentValues.put("sectionID", checkRecord.getSectionId());
	    contentValues.put("chapterID", checkRecord.getChapterId());
	    // A plain insert, so saving the same question twice leaves two records. SQLite table names
	    // ignore case, so this is the table queryErrorRecords reads.
	    db.insert("QZ_MEMBER_ERROR_RECORD", null,contentValues);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 查询会员最新的更新操作时间
     * 
     * @param chapterId 章节id
     * @param sectionId 节id
     */
    public String queryMemberUpdateTime(String chapterId, String sectionId) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	String time = null;
	Cursor cursor = null;
	try {
	    // The member id comes from PageExtra. Returns the time of the first matching row, or null
	    // when there is none or the query fails.
	    cursor = db.query("QZ_MEMBER_UPDATE", null, "chapterID = ? and sectionID = ? and uid = ?",
		    new String[] { chapterId, sectionId, PageExtra.getMemberId() }, null, null, null);
	    if (cursor.moveToFirst()) {
		time = cursor.getString(cursor.getColumnIndex("time"));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return time;
    }

    /**
     * 保存会员更新表
     * 
     * @param chapterId
     * @param sectionId
     * @param time
     */
    public void saveMemberUpdate(String chapterId, String sectionId, String time) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	try {
	    ContentValues values = new ContentValues();
	    // Empty ids are left out of the stored values.
	    if (!TextUtils.isEmpty(chapterId)) {
		values.put("chapterID", chapterId);
	    }
	    if (!TextUtils.isEmpty(sectionId)) {
		values.put("sectionID", sectionId);
	    }
	    values.put("uid", PageExtra.getMemberId());
	    // The stored time is always the moment of saving.
	    values.put("time", DateUtil.now());
	    // A null chapterId or sectionId cannot be bound, so update throws, the error is caught,
	    // and nothing is saved.
	    int count = db.update("QZ_MEMBER_UPDATE", values, "chapterID = ? and sectionID = ? and uid = ?",
		    new String[] { chapterId, sectionId, PageExtra.getMemberId() });
	    if (count <= 0) {
		db.insert("QZ_MEMBER_UPDATE", null, values);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 统计各表记录条数
     * 
     * @param tableName 表名
     * @param uid 用户id
     * @param createTime 时间时间
     */
    public int countRecords(String tableName, String uid, String createTime) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	int count = 0;
	Cursor cursor = null;
	try {
	    // A comparison with NULL is never true, so rows with a NULL isRecycle are not counted.
	    // Rows marked deleted (isDelete = 1) are not counted.
	    String selection = "userID = ? and isRecycle != ? and (isDelete = 0 or isDelete is NULL)";
	    String[] selectionArgs = new String[] { uid, "1" };
	    // With a createTime, only rows with exactly that value are counted.
	    if (!TextUtils.isEmpty(createTime)) {
		selection = "userID = ? and createTime = ? and isRecycle != ? and (isDelete = 0 or isDelete is NULL)";
		selectionArgs = new String[] { uid, createTime, "1" };
	    }
	    // Only _id is fetched, and the count is the cursor's row count. It is 0 on failure.
	    cursor = db.query(tableName, new String[] { "_id" }, selection, selectionArgs, null, null, null);
	    count = cursor.getCount();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null)
		cursor.close();
	}
	return count;
    }

    /**
     * 查询最近的错误问题时间
     * 
     * @param uid 用户id
     */
    public String queryLatestMisQuestionTime(String uid) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	String time = "";
	Cursor cursor = null;
	try {
	    String[] columns = new String[] { "createTime" };
	    String selection = "userID = ? and isRecycle != ? and (isDelete = 0 or isDelete is NULL)";
	    String[] selectionArgs = new String[] { uid, "1" };
	    // Newest createTime first, and only the first row is read. The result is an empty string
	    // when no live mistake exists or the query fails.
	    cursor = db.query("QZ_MEMBER_MIS_QUES", columns, selection, selectionArgs, null, null, "createTime desc");
	    if (cursor.moveToFirst()) {
		time = cursor.getString(0);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null)
		cursor.close();
	}
	return time;
    }

    /**
     * 添加 做题历史记录 测试
     * 
     * @param uid 用户id
     * @param ebookId 书id
     * @param chapterId 章节id
     * @param sectionId 节id
     * @param paperId 试卷id
     * @param questionId 问题id
     * 
     * @return long
     */
    public long insertExerciseRecord(String uid, String ebookId, String chapterId, String sectionId, String paperId, String questionId) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	ContentValues cv = new ContentValues();
	// Empty or null ids are stored as "0". For example, a chapter-level record without a section
	// or paper gets sectionID and paperID "0".
	cv.put("uid", TextUtils.isEmpty(uid) ? "0" : uid);
	cv.put("ebookID", TextUtils.isEmpty(ebookId) ? "0" : ebookId);
	cv.put("chapterID", TextUtils.isEmpty(chapterId) ? "0" : chapterId);
	cv.put("sectionID", TextUtils.isEmpty(sectionId) ? "0" : sectionId);
	cv.put("paperID", TextUtils.isEmpty(paperId) ? "0" : paperId);
	cv.put("questionID", TextUtils.isEmpty(questionId) ? "0" : questionId);
	// Returns the new row id, or -1 when the insert fails. There is no update first, so repeated
	// calls add rows.
	return db.insert("QZ_EXERCISE_RECORD", null, cv);
    }

    /**
     * 查询 做测试记录
     * 
     * @param uid 用户id
     * @param ebookId 书id
     * @param chapterId 章节id
     * @param sectionId 节id
     * @param paperId 试卷id
     * @param questionId 问题id
     * 
     * @return boolean
     */
    public boolean hasExerciseRecord(String uid, String ebookId, String chapterId, String sectionId, String paperId, String questionId) {
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	StringBuilder selection = new StringBuilder("uid = ?");
	List<String> args = new ArrayList<String>();
	// uid is always matched, as "0" when empty, the same placeholder insertExerciseRecord stores.
	if (TextUtils.isEmpty(uid)) {
	    args.add("0");
	} else {
	    args.add(uid);
	}
	// Other ids narrow the match only when non-empty, so an empty id matches any stored value. For
	// example, uid "7" and ebookId "3" alone give uid = ? and ebookID = ? with {"7","3"}.
	if (!TextUtils.isEmpty(ebookId)) {
	    selection.append(" and ebookID = ?");
	    args.add(ebookId);
	}
	if (!TextUtils.isEmpty(chapterId)) {
	    selection.append(" and chapterID = ?");
	    args.add(chapterId);
	}
	if (!TextUtils.isEmpty(sectionId)) {
	    selection.append(" and sectionID = ?");
	    args.add(sectionId);
	}
	if (!TextUtils.isEmpty(paperId)) {
	    selection.append(" and paperID = ?");
	    args.add(paperId);
	}
	if (!TextUtils.isEmpty(questionId)) {
	    selection.append(" and questionID = ?");
	    args.add(questionId);
	}
	Cursor cursor = null;
	try {
	    String[] selectionArgs = new String[args.size()];
	    args.toArray(selectionArgs);
	    cursor = db.query("QZ_EXERCISE_RECORD", null, selection.toString(), selectionArgs, null, null, null);
	    // True when at least one record matches. The finally block closes the cursor before the
	    // value is returned.
	    return cursor.moveToFirst();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null)
		cursor.close();
	}
	return false;
    }

    /**
     * 根据 节id 查询该节下的 问题id
     * 
     * @param ebook 书id
     * @param sectionId 节id
     */
    public ArrayList<String> queryQuestionIdsBySection(String ebook, String sectionId) {
	ArrayList<String> ids = null;
	Cursor cursor = null;
	try {
	    if (!db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    ids = new ArrayList<String>();
	    // Limited to the current AppSettings user and ordered by quesviewtype. Both parent and
	    // child questions are included.
	    String sql = "select questionid from qz_question where  ebookid= ? and sectionid= ? and uid = ? order by quesviewtype";
	    // A null or empty sectionId is bound as "", which matches rows whose sectionid is the
	    // empty string.
	    String[] args = { ebook, TextUtils.isEmpty(sectionId) ? "" : sectionId, AppSettings.getInstance().getUid() };
	    cursor = db.rawQuery(sql, args);
	    while (cursor.moveToNext()) {
		ids.add(cursor.getString(0));
	    }
	    // The cursor is closed here only after a successful read. On failure the list built so far
	    // is returned.
	    cursor.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return ids;
    }

    /**
     * 根据 书id 章id 查询该章下的 问题id
     * 
     * @param ebook 书id
     * @param chapterId 章id
     */
    public ArrayList<String> queryQuestionIdsByChapter(String ebook, String chapterId) {
	ArrayList<String> ids = null;
	Cursor cursor = null;
	try {
	    if (!db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    ids = new ArrayList<String>();
	    // Same as the section lookup but filtered on chapterid. Here chapterId is bound as given.
	    String sql = "select questionid from qz_question where ebookid= ? and chapterid = ? and uid = ? order by quesviewtype";
	    String[] args = { ebook, chapterId, AppSettings.getInstance().getUid() };
	    cursor = db.rawQuery(sql, args);
	    while (cursor.moveToNext()) {
		ids.add(cursor.getString(0));
	    }
	    cursor.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return ids;
    }

    /**
     * 查询试卷下的问题id
     * 
     * @param paperId 试卷id
     */
    public ArrayList<String> queryQuestionIdsByPaper(String paperId) {
	Cursor cursor;
	ArrayList<String> questionIds = new ArrayList<String>();
	// The uid of the current AppSettings user joins the paper id as a bind argument.
	String[] selectionArgs = { paperId, AppSettings.getInstance().getUid() };
	try {
	    if (!db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    String sql = "select questionid from qz_question "
		    + "where paperid = ? and uid = ? order by quesViewType";
	    cursor = db.rawQuery(sql, selectionArgs);
	} catch (Exception e) {
	    e.printStackTrace();
	    // When the query fails, an empty list is returned. The row loop runs outside the try.
	    return questionIds;
	}
	while (cursor.moveToNext()) {
	    questionIds.add(cursor.getString(0));
	}
	cursor.close();
	return questionIds;
    }

    /**
     * 根据问题id查询问题详情
     * 
     * @param quesId 问题id
     */
    public MemberQues queryQuestionDetail(String quesId) {
	Cursor cursor = null;
	MemberQues question = null;
	try {
	    String sql = "select questionID,content,answer,analysis,quesTypeID,parentID,quesViewType,limitMinute,score,user_answer "
		    + "from qz_question where questionID = ?";
	    String[] args = { quesId };
	    // When a current user is set, the lookup is also limited to that user's row. Otherwise any
	    // row with this id can match.
	    String uid = AppSettings.getInstance().getUid();
	    if (!TextUtils.isEmpty(uid)) {
		sql = sql + " and uid = ?";
		args = new String[] { quesId, uid };
	    }
	    if (!db.isOpen()) {
		db = DatabaseManager.getInstance().getDatabase();
	    }
	    cursor = db.rawQuery(sql, args);
	    // 只取第一条记录
	    if (cursor.moveToNext()) {
		question = new MemberQues();
		// Columns are read by name, so the select list above must keep these column names.
		question.setQuesId(cursor.getString(cursor.getColumnIndex("questionID")));
		question.setTitle(cursor.getString(cursor.getColumnIndex("content")));
		question.setRightAnswer(cursor.getString(cursor.getColumnIndex("answer")));
		question.setAnalysis(cursor.getString(cursor.getColumnIndex("analysis")));
		question.setQuesTypeId(cursor.getInt(cursor.getColumnIndex("quesTypeID")));
		question.setParentId(cursor.getString(cursor.getColumnIndex("parentID")));
		question.setQuesViewType(cursor.getInt(cursor.getColumnIndex("quesViewType")));
		question.setLimitMinute(cursor.getString(cursor.getColumnIndex("limitMinute")));
		question.setScore(cursor.getFloat(cursor.getColumnIndex("score")));
		question.setUserAnswer(cursor.getString(cursor.getColumnIndex("user_answer")));
	    }
	    cursor.close();
	    // Options are loaded only when the question was found, in sequence order as in
	    // queryQuestionOptions.
	    if (question != null) {
		sql = "select questionid,quesOption,quesValue from qz_question_option" + " where questionId = ?" + " order by sequence ";
		cursor = db.rawQuery(sql, new String[] { quesId });
		ArrayList<QuesAnswer> quesOptions = new ArrayList<QuesAnswer>();
		QuesAnswer quesOption;
		while (cursor.moveToNext()) {
		    quesOption = new QuesAnswer();
		    quesOption.setQuestionId(cursor.getString(0));
		    quesOption.setContent(cursor.getString(1));
		    quesOption.setLabel(cursor.getString(2));
		    quesOptions.add(quesOption);
		}
		question.setOptions(quesOptions);
		cursor.close();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return question;
    }

    /**
     * 根据问题id做题试卷头id
     * 
     * @param quesId 问题id
     */
    public String queryPaperIdByQuestion(String quesId) {
	String paperId = null;
	if (db == null || !db.isOpen()) {
	    db = DatabaseManager.getInstance().getDatabase();
	}
	Cursor cursor = null;
	try {
	    cursor = db.query("QZ_PAPER_QUESTION", new String[] { "paperID" }, "questionID = ?",
		    new String[] { quesId }, null, null, null);
	    // The loop reads every row, so when several papers hold the question, the last row read
	    // wins. The result is null when there is none.
	    while (cursor.moveToNext()) {
		paperId = cursor.getString(0);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null)
		cursor.close();
	}
	return paperId;
    }
}
