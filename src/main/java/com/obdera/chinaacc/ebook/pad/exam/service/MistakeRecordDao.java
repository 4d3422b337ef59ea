/*
 * Stores and reads a member's wrong-answer records in the qz_question_mistake_record table, keyed
 * by question id, member id from PageExtra and createTime. Single inserts run on the caller's
 * thread. syncRecords hands a list to MistakeSyncTask on a new thread, which inserts only rows
 * that recordExists does not find, all inside one transaction. Every method shares the db field,
 * and each one reopens it from DatabaseManager when it finds it closed.
 */
package com.obdera.chinaacc.ebook.pad.exam.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.entity.TimeInfo;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class MistakeRecordDao {
    /**
     * Shared by every method and by the inner MistakeSyncTask. It is replaced from DatabaseManager
     * whenever it is found closed.
     */
    private SQLiteDatabase db;

    public MistakeRecordDao() {
        this.db = DatabaseManager.getInstance().getDatabase();
    }

    /**
     * Field mapping: questionId goes to questionId and userAnswer to userOption. The remark is
     * not stored.
     */
    public void insertRecord(TimeInfo timeInfo) {
        try {
            // The member id is taken from PageExtra at call time, so each row belongs to the
            // member logged in when it is written.
            String sql = "INSERT INTO  qz_question_mistake_record (questionId, createTime, userOption , userId) VALUES( ?, ?, ?, ?);";
            Object[] params = new Object[]{timeInfo.getQuestionId(),
                    timeInfo.getDateTime(), timeInfo.getUserAnswer(),
                    PageExtra.getMemberId()};
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            db.execSQL(sql, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The userAnswer slot carries the user's answer into the userOption column.
     */
    public void insertMistake(MemberQues q) {
        TimeInfo info = new TimeInfo();
        info.setQuestionId(q.getQuesId());
        // The current time becomes createTime, which is part of the key recordExists uses to
        // detect duplicates.
        info.setDateTime(DateUtil.now());
        info.setUserAnswer(q.getUserAnswer());
        info.setRemark(q.getUid());
        insertRecord(info);
    }

    /**
     * Returns this question's records for the current member, newest first. It returns null, not
     * an empty list, when no row matches or the query throws.
     */
    public ArrayList<TimeInfo> queryRecords(String questionId) {
        String sql = "select _id,questionId, createTime, userOption from qz_question_mistake_record "
                + "where questionId=? and userId = ? order by createTime DESC";
        Cursor cursor = null;
        ArrayList<TimeInfo> records = null;
        String[] param = {questionId, PageExtra.getMemberId()};
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            cursor = db.rawQuery(sql, param);
            TimeInfo info;
            // The list is created only once a first row exists, which is why an empty result stays
            // null.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                records = new ArrayList<TimeInfo>();
                do {
                    info = new TimeInfo();
                    info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    info.setQuestionId(cursor.getString(cursor.getColumnIndex("questionId")));
                    info.setDateTime(cursor.getString(cursor.getColumnIndex("createTime")));
                    info.setUserAnswer(cursor.getString(cursor.getColumnIndex("userOption")));
                    records.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Returns at once for a null or empty list. Otherwise it starts one new thread per call and
     * does not wait, so the rows may not yet be written when this returns.
     */
    public void syncRecords(List<TimeInfo> infos) {
        if (infos == null || infos.isEmpty())
            return;
        Thread thread = new Thread(new MistakeSyncTask(infos));
        thread.start();
    }

    /**
     * Inner, non-static class, so run() reads and replaces the outer db field rather than holding
     * its own connection.
     */
    public class MistakeSyncTask implements Runnable {
        private List<TimeInfo> list;

        public MistakeSyncTask(List<TimeInfo> list) {
            this.list = list;
        }

        @Override
        public void run() {
            if (list == null || list.isEmpty())
                return;
            db = DatabaseManager.getInstance().getDatabase();
            // All inserts of the batch share one transaction. insertRecord and recordExists catch
            // their own exceptions, so a failing row does not stop the loop.
            db.beginTransaction();
            for (TimeInfo info : list) {
                // Null entries are skipped, and so are rows already stored with the same question,
                // member and createTime, so syncing the same list twice adds nothing.
                if (info != null && !recordExists(info)) {
                    insertRecord(info);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * True when any row matches question, current member and createTime. It is false when nothing
     * matches or the query throws.
     */
    public boolean recordExists(TimeInfo info) {
        String sql = "select _id from qz_question_mistake_record where questionId=? and userId =? and createTime =?;";
        Cursor cursor = null;
        boolean flag = false;
        String[] param = {info.getQuestionId(), PageExtra.getMemberId(),
                info.getDateTime()};
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            cursor = db.rawQuery(sql, param);
            if (cursor != null && cursor.getCount() > 0) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return flag;
    }
}
