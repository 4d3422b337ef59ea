/*
 * Reads and writes the major table and the major_topic table through the database handle from
 * DatabaseManager. Each method first replaces the handle if it has been closed, then runs its SQL;
 * exceptions are printed and swallowed, so a failure shows only as a null list, false, or no
 * change. The list readers return null, not an empty list, when the query fails or finds no rows.
 * saveMajorTopic does an update-or-insert per topicid, while insertMajor adds a row on every call
 * and only clearMajors removes them.
 */
package com.obdera.chinaacc.ebook.pad.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.pad.app.entity.LeadMajor;
import com.obdera.chinaacc.ebook.pad.app.entity.SmallClass;
import com.obdera.frame.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 专业大类表的操作类
 */
public class MajorDao {

    /**
     * Shared by all methods and reassigned by any method that finds it closed.
     */
    private SQLiteDatabase db;

    public MajorDao(Context context) {
        db = DatabaseManager.getInstance().getDatabase();
    }

    /**
     * 获取专业大类
     */
    public List<LeadMajor> getMajors() {

        Cursor cursor = null;
        List<LeadMajor> majors = null;
        try {
            // A closed handle is swapped for a fresh one from DatabaseManager before querying;
            // every other method repeats this check.
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            String sql = "select * from major ORDER BY majorseqence ASC";
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null here, so the cursor is never read after a failed query.
            return majors;
        }

        // majors stays null when the table is empty, so callers must check for null rather than
        // for an empty list.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                majors = new ArrayList<LeadMajor>();
                do {
                    LeadMajor major = new LeadMajor();
                    major.setMajorId(cursor.getString(cursor.getColumnIndex("majorid")));
                    major.setMajorName(cursor.getString(cursor.getColumnIndex("majorname")));
                    major.setMajorSequence(cursor.getInt(cursor.getColumnIndex("majorseqence")));
                    // The majorpic column holds what the entity calls the major colour;
                    // insertMajor writes that value back into the same column.
                    major.setMajorColor(cursor.getString(cursor.getColumnIndex("majorpic")));
                    major.setImagePath(cursor.getString(cursor.getColumnIndex("majimgpath")));
                    majors.add(major);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        return majors;
    }

    /**
     * 清除专业大类
     */
    public void clearMajors() {
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            String sql = "delete from major";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向专业大类表中插入数据
     */
    public void insertMajor(LeadMajor major) {
        try {
            // Values follow the column order in the SQL below: id, name, colour into majorpic,
            // sequence, image path.
            Object[] values = {major.getMajorId(), major.getMajorName(),
                    major.getMajorColor(), major.getMajorSequence(), major.getImagePath()};
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            String sql = "insert into major(majorid,majorname,majorpic,majorseqence,majimgpath) values (?,?,?,?,?)";
            // No existence check: inserting the same major twice leaves two rows.
            db.execSQL(sql, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向专业小类别表中插入数据
     */
    public void saveMajorTopic(SmallClass topic) {
        try {
            // The id is joined into the SQL text, e.g. 7 gives "where topicid=7", so its string
            // form has to be valid SQL by itself.
            String sql = " select * from major_topic where topicid=" + topic.getSmallClassId();
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            Cursor cursor = db.rawQuery(sql, null);
            // The count is read before closing, so the cursor is released on both the update and
            // the insert path.
            boolean exists = cursor != null && cursor.getCount() > 0;
            if (cursor != null) {
                cursor.close();
            }
            if (exists) {
                // Every row with this topicid is updated, and topicid is set again to its own
                // value.
                String updateSql = "update  major_topic set majorid=?,topicid=?,topicName=?,orderNum=? where topicid=" + topic.getSmallClassId();
                // The parent major id is stored in its String form; both branches bind the same
                // four values in the same order.
                Object[] objects = new Object[]{String.valueOf(topic.getParentMajorId()), topic.getSmallClassId(),
                        topic.getSmallClassName(), topic.getOrderNum()};
                db.execSQL(updateSql, objects);
            } else {
                Object[] values = new Object[]{String.valueOf(topic.getParentMajorId()), topic.getSmallClassId(),
                        topic.getSmallClassName(), topic.getOrderNum()};
                String insertSql = "insert into major_topic(majorid,topicid,topicName,orderNum) values (?,?,?,?)";
                db.execSQL(insertSql, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取专业大类下的小类别
     */
    public List<SmallClass> getMajorTopics(int majorId) {
        Cursor cursor;
        List<SmallClass> topics = null;
        // majorId is appended as a number, e.g. 3 gives "where majorid=3", and rows come back in
        // ascending orderNum.
        String sql = "select * from major_topic where majorid=" + majorId
                + " ORDER BY orderNum ASC";
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
            return topics;
        }
        // topics stays null when no topic belongs to this major.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                topics = new ArrayList<SmallClass>();
                do {
                    SmallClass topic = new SmallClass();
                    topic.setParentMajorId(cursor.getInt(cursor.getColumnIndex("majorid")));
                    topic.setSmallClassName(cursor.getString(cursor.getColumnIndex("topicName")));
                    topic.setSmallClassId(cursor.getInt(cursor.getColumnIndex("topicid")));
                    topic.setOrderNum(cursor.getInt(cursor.getColumnIndex("orderNum")));
                    topics.add(topic);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return topics;
    }

    /**
     * 判断应用内是否存在专业科目信息
     */
    public boolean hasMajors() {
        Cursor cursor = null;
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            // Reads every row only to count them; a failed query leaves cursor null and the method
            // returns false.
            cursor = db.rawQuery("select * from major", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            boolean hasRows = cursor.getCount() > 0;
            cursor.close();
            return hasRows;
        }
        return false;
    }

}
