/*
 * SQLiteOpenHelper for the push history database. It creates table jpush_history on first use, and
 * on an upgrade it drops the table and creates it again, so stored messages are lost.
 */
package com.obdera.frame.jpush.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 推送消息历史记录数据库，表 jpush_history
 */
public class JPushDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "jpush_history.db";

    /**
     * The caller supplies the schema version; raising it runs onUpgrade and empties the table.
     */
    public JPushDbHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
    }

    /**
     * A new row has state 0; PushHistoryFragment updates rows with state 0 once the list has been
     * shown.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // query 列供 insert 的 nullColumnHack 使用
        db.execSQL("CREATE TABLE IF NOT EXISTS jpush_history ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, "
                + "date INTEGER, package TEXT, state INTEGER DEFAULT 0, query TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 历史消息不做迁移，重建表
        db.execSQL("DROP TABLE IF EXISTS jpush_history");
        onCreate(db);
    }
}
