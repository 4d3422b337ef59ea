package com.obdera.chinaacc.ebook.pad.bookshelf.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookDownloadDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.frame.db.DatabaseManager;

import java.util.List;

/**
 * Saves the download records for uid in one transaction, then signals the handler. It sends
 * 30 after a save, and 31 when the list is null or empty and nothing is written.
 */
public class BookSaveTask implements Runnable {

    private Context context;
    private Handler handler;
    private BookDownloadDao downloadDao;
    private SQLiteDatabase database;
    private List<DownloadBook> books;
    private String uid;

    public BookSaveTask(Context context, Handler handler, List<DownloadBook> books, String uid) {
        this.context = context;
        this.handler = handler;
        this.books = books;
        this.uid = uid;
        downloadDao = new BookDownloadDao(this.context);
        // The database handle is taken when the task is built, not when it runs.
        database = DatabaseManager.getInstance().getDatabase();
    }

    @Override
    public void run() {
        if (books != null && books.size() > 0) {
            database.beginTransaction();
            try {
                downloadDao.saveDownloads(uid, books);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            handler.sendEmptyMessage(30);
        } else {
            handler.sendEmptyMessage(31);
        }
    }
}
