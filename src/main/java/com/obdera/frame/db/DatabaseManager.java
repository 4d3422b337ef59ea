/*
 * Lazily holds the one SQLiteDatabase the app shares. getDatabase reopens whenever there is no
 * open connection or the current application instance differs from the one that opened it. open
 * prefers a file under dbpath on external storage and falls back to the app's private database
 * directory. A new file, seen as user version 0, gets its tables from the asset schema.sql in one
 * transaction that also sets the version to 1.
 */
package com.obdera.frame.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StorageUtils;
import com.obdera.frame.util.XmlUtils;

import java.io.File;
import java.io.IOException;

/**
 * 全应用共用的一个数据库连接。数据库文件放在存储卡的 dbpath 目录下，存储卡不可写时放在应用私有的数据库目录；
 * 首次创建时执行资产文件 schema.sql 建表
 */
public class DatabaseManager {

    private static final String TAG = "DatabaseManager";
    private static final String DB_NAME = "ebook.db";
    private static final String SCHEMA_ASSET = "schema.sql";

    /**
     * Created on the first getInstance; the synchronized methods guard the connection across
     * threads.
     */
    private static DatabaseManager instance;

    private SQLiteDatabase database;
    /** 打开当前连接的应用，换了应用（如重新启动）时重新打开 */
    private Context openedBy;

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * 返回打开的数据库，未打开或已关闭时重新打开
     */
    public synchronized SQLiteDatabase getDatabase() {
        Context context = BaseApplication.getInstance();
        if (database == null || !database.isOpen() || openedBy != context) {
            // Closes any stale handle first, so only one connection is held.
            close();
            database = open(context);
            openedBy = context;
        }
        return database;
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        // Set to null even when already closed, so the next getDatabase always reopens.
        database = null;
    }

    /**
     * 执行一条带参数的 SQL，成功返回 true
     */
    public boolean execSQL(String sql, Object[] args) {
        // Opens the connection through getDatabase if needed, and reports failure as false instead
        // of throwing, so callers must check the result.
        try {
            getDatabase().execSQL(sql, args);
            return true;
        } catch (SQLException e) {
            Logger.error(TAG, "执行SQL失败: " + sql + " " + e.getMessage());
            return false;
        }
    }

    private SQLiteDatabase open(Context context) {
        SQLiteDatabase db = null;
        if (StorageUtils.isSdCardMounted()) {
            File dir = new File(Environment.getExternalStorageDirectory(),
                    AssetConfig.getInstance().getProperties().getProperty("dbpath", ""));
            // Uses the card only if the directory exists or can be made and is writable; otherwise
            // db stays null and the private path is used.
            if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
                try {
                    db = SQLiteDatabase.openOrCreateDatabase(new File(dir, DB_NAME), null);
                } catch (SQLException e) {
                    Logger.error(TAG, "存储卡上的数据库打不开，改用私有目录: " + e.getMessage());
                }
            }
        }
        if (db == null) {
            File file = context.getDatabasePath(DB_NAME);
            // Makes sure the parent folder exists before the file is opened.
            file.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        }
        // A new SQLite file has user version 0, so the schema runs once per file; if schema.sql
        // cannot be read, the version stays 0 and creation is tried again on the next open.
        if (db.getVersion() == 0) {
            createSchema(context, db);
        }
        return db;
    }

    /**
     * 执行 schema.sql 中以分号分隔的建表语句（忽略 -- 注释行），然后把版本记为 1
     */
    private void createSchema(Context context, SQLiteDatabase db) {
        String script;
        try {
            script = XmlUtils.readStream(context.getAssets().open(SCHEMA_ASSET));
        } catch (IOException e) {
            Logger.error(TAG, "缺少建表文件 " + SCHEMA_ASSET + ": " + e.getMessage());
            // Returns without setting the version, so the next open tries again.
            return;
        }
        StringBuilder sql = new StringBuilder();
        // Only lines that start with -- are dropped: "-- tables" goes, but "id INTEGER -- key" is
        // kept whole.
        for (String line : script.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        db.beginTransaction();
        try {
            // Statements are cut at each ';', so schema.sql must have no semicolons inside
            // literals or trigger bodies; empty pieces, such as the text after the last ';', are
            // skipped.
            for (String statement : sql.toString().split(";")) {
                if (statement.trim().length() > 0) {
                    db.execSQL(statement);
                }
            }
            // Set inside the transaction, so a failing statement rolls back both the tables and
            // the version, which stays 0.
            db.setVersion(1);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
