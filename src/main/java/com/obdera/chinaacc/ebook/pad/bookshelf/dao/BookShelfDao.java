/*
 * Reads and writes the local SQLite tables behind a user's bookshelf. The main table is
 * book_shelf, which holds visibility (isshow), purchase state (isbuy), rank, read counts, close
 * dates and erratum flags; it is joined with book metadata, book_download rows and book_erratum
 * records. Every method works through the one shared db field, and most of them first replace it
 * from DatabaseManager when it reports closed. Readers map cursor columns by name into Book,
 * DownloadBook or BookResource objects, while writers run parameterized SQL and mostly print
 * failures instead of throwing. addToShelf picks insert or one of two updates through isOnShelf
 * and isShelfBookVisible, and deleteBook removes a book across several tables.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.download.DownloadManager;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.BookDetail;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.BookResource;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no cached results, so each call queries the database afresh and sees every write made by
 * earlier calls at once.
 */
public class BookShelfDao {
    /**
     * Handle obtained from the DatabaseManager singleton. Methods overwrite it when isOpen() is
     * false, so it can later point to a different instance than the one the constructor received.
     */
    private SQLiteDatabase db;

    /**
     * The handle comes from the DatabaseManager singleton, not from the given context.
     */
    public BookShelfDao(Context context) {
        db = DatabaseManager.getInstance().getDatabase();
    }

    /**
     * 获取书架列表
     *
     * @param uid 用户ID
     * @return 书架列表
     */
    public ArrayList<Book> getShelfBooks(String uid) {
        // Stays null when the query fails or matches no row, so callers get null rather than an
        // empty list.
        ArrayList<Book> list = null;
        // Rows with a blank or null uid match for every user, so such books show on anyone's
        // shelf. Only isshow '1' rows are listed. Rank ascending sorts first, so rank 1 (purchased
        // inserts, recently read books) comes before rank 1000 (unpurchased inserts); ties fall
        // back to newest readDate, then newest updatetime.
        String sql = "select * from book as a "
                + " inner join  book_shelf as b on b.bookid = a.bookid"
                + " where (b.uid =? or b.uid='' or b.uid is null) "
                + " and  b.isshow= '1'"
                + " order by b.rank ASC ,b.readDate DESC, b.updatetime DESC";
        String[] selectionArgs = {uid};
        Cursor cursor = null;
        try {
            Log.d("DBTEST", "old = " + db.toString());
            // Swaps in a fresh handle before querying if the shared one was closed elsewhere.
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
                Log.d("DBTEST", "new = " + db.toString());
            }
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (Exception e1) {
            e1.printStackTrace();
            return list;
        }
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                list = new ArrayList<Book>();
                do {
                    Book book = new Book();
                    // Kept in a local because the same id is passed to getDownloadInfo below.
                    String bookid = cursor.getString(cursor.getColumnIndex("bookid"));
                    book.setBookId(bookid);
                    book.setBookMajorId(cursor.getString(cursor.getColumnIndex("bookmajorid")));
                    book.setBookTopicId(cursor.getString(cursor.getColumnIndex("booktopicid")));
                    book.setBookMajorName(cursor.getString(cursor.getColumnIndex("bookmajorname")));
                    book.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
                    book.setCoverUrl(cursor.getString(cursor.getColumnIndex("bookurl")));
                    book.setBookAuthor(cursor.getString(cursor.getColumnIndex("bookauthor")));
                    book.setBookIntroAuthor(cursor.getString(cursor.getColumnIndex("bookintroauthor")));
                    book.setBookPublisher(cursor.getString(cursor.getColumnIndex("bookpublisher")));
                    book.setBookPublishDate(cursor.getString(cursor.getColumnIndex("bookpublishdate")));
                    book.setBookPage(cursor.getString(cursor.getColumnIndex("bookpage")));
                    book.setBookContent(cursor.getString(cursor.getColumnIndex("bookcontent")));
                    book.setBookInitPrice(cursor.getString(cursor.getColumnIndex("bookinitprice")));
                    book.setBookPrice(cursor.getString(cursor.getColumnIndex("bookprice")));
                    book.setBookRecommend(cursor.getString(cursor.getColumnIndex("bookrecommend")));
                    book.setBookCanUseCard(cursor.getInt(cursor.getColumnIndex("bookcanusecard")));
                    book.setBookOos(cursor.getInt(cursor.getColumnIndex("bookoos")));
                    book.setBookIsbn(cursor.getString(cursor.getColumnIndex("bookisbn")));
                    book.setIsShow(cursor.getInt(cursor.getColumnIndex("isshow")));
                    book.setIsBuy(cursor.getInt(cursor.getColumnIndex("isbuy")));
                    // The shelf rank column becomes the book's sort index, as set by saveBookRank,
                    // recordRead or insertShelfBook.
                    book.setSortIndex(cursor.getInt(cursor.getColumnIndex("rank")));
                    // The iserratum text becomes the book's erratum flag. Empty or null becomes
                    // 0; otherwise the text is parsed as an int.
                    String iserratum = cursor
                            .getString(cursor.getColumnIndex("iserratum"));
                    if (StringUtils.isEmpty(iserratum)) {
                        book.setErratumFlag(0);
                    } else {
                        // Text that is not a number makes Integer.parseInt throw, and nothing in
                        // this method catches it, so the exception reaches the caller.
                        book.setErratumFlag(Integer.parseInt(iserratum));
                    }
                    // The erratumtime column becomes the book's erratum time.
                    book.setErratumTime(cursor.getString(cursor.getColumnIndex("erratumtime")));
                    // Runs one extra query per book against book_download for the same uid. A null
                    // result means there is no download row, no row of the expected type, or the
                    // query failed.
                    book.setDownLoadBook(getDownloadInfo(bookid, uid));
                    list.add(book);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Rewrites rank as 1, 2, 3 and so on in list order, for the current member's rows only. For
     * example, the list [B7, B2] sets B7 to rank 1 and B2 to rank 2. A book with no row under that
     * member changes nothing but still consumes its number.
     */
    public void saveBookRank(List<Book> booklist) {
        if (!db.isOpen()) {
            db = DatabaseManager.getInstance().getDatabase();
        }
        try {
            db.beginTransaction();
            int i = 0;
            // One ContentValues object is reused; clear() each round keeps only the new rank.
            ContentValues values = new ContentValues();
            for (Book book : booklist) {
                i++;
                values.clear();
                values.put("rank", i);
                // The uid comes from PageExtra.getMemberId(), not from a parameter, so rows stored
                // under any other uid are left untouched.
                String uid = PageExtra.getMemberId();
                String bookId = book.getBookId();
                db.update("book_shelf", values, "uid =? and bookid =?",
                        new String[]{uid, bookId});
            }
            // Marks the batch as successful only after every update ran. An exception skips this
            // line, and endTransaction then rolls back all rank changes.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Always ends the transaction, whether it succeeded or not, so the database is never
            // left inside an open transaction.
            db.endTransaction();
        }
    }

    /**
     * 该书是否在书架上
     *
     * @param bookId 课程ID
     * @return true 书已经在书架上，不管是否已购买
     */
    public boolean isOnShelf(String bookId) {
        // Matches on bookid alone, whatever the uid or isshow value. A hidden (isshow 0) row or
        // another user's row therefore still counts as on the shelf.
        boolean flag = false;
        String sql = "select * from book_shelf where bookid=? ";
        String[] selectionArgs = {bookId};
        Cursor cursor = null;
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed query reports the book as not on the shelf.
            return false;
        }
        if (cursor != null && cursor.getCount() > 0) {
            flag = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return flag;
    }

    /**
     * If several rows share the bookid, the loop keeps the readtimes of the last row returned. No
     * row gives 0.
     */
    public int getReadTimes(String bookId) {
        int readTimes = 0;
        String sql = "select readtimes from book_shelf where bookid=?";
        if (!db.isOpen()) {
            db = DatabaseManager.getInstance().getDatabase();
        }
        // a null id matches no row
        if (bookId == null) {
            return readTimes;
        }
        Cursor cursor = db.rawQuery(sql, new String[]{bookId});
        while (cursor.moveToNext()) {
            readTimes = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return readTimes;
    }

    /**
     * Writes readtimes, bound as text, on every row with this bookid across all uids. No matching
     * row means no change and no error; failures are printed.
     */
    public void updateReadTimes(String bookId, int readTimes) {
        String sql = "update  book_shelf set readtimes=? where bookid=?";
        String[] bindArgs = {"" + readTimes, bookId};
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            db.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single matching row is returned as it is. With two or more rows, the one of type
     * STATE_SCREEN_FILE becomes the result. When a STATE_SCREEN_DONE row also exists, it is
     * attached as the screen book and the file sizes are added, e.g. 300 + 50 = 350. Without a
     * STATE_SCREEN_FILE row the result is null.
     */
    public DownloadBook getDownloadInfo(String bookid, String uid) {
        String sql = "select * from book_download where bookid =? and uid=?";
        String[] args = new String[]{bookid, uid};
        Cursor cursor = null;
        DownloadBook baseBookTemp = null;
        DownloadBook screenTemp = null;
        DownloadBook baseBook = null;
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            cursor = db.rawQuery(sql, args);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        // Exactly one row: it is copied whatever its type.
        if (cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
                baseBook = new DownloadBook();
                baseBook.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
                baseBook.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
                baseBook.setDownLoadPath(cursor.getString(cursor.getColumnIndex("downloadurl")));
                baseBook.setIsDownLoad(cursor.getInt(cursor.getColumnIndex("isdownload")));
                baseBook.setDownLoadSize(cursor.getInt(cursor.getColumnIndex("downloadsize")));
                baseBook.setLoadState(cursor.getInt(cursor.getColumnIndex("loadState")));
                baseBook.setFileSize(cursor.getInt(cursor.getColumnIndex("fileSize")));
                baseBook.setState(cursor.getString(cursor.getColumnIndex("type")));
            }

        } else if (cursor.getCount() > 1) {
            //取出两条存进screenBook和baseBook
            if (cursor.moveToFirst()) {
                // If two rows share a type, the later row overwrites the earlier one; rows of any
                // other type are skipped.
                do {
                    String state = cursor.getString(cursor.getColumnIndex("type"));
                    if (StringUtils.isNotEmpty(state) && DownloadBook.STATE_SCREEN_FILE.equals(state)) {
                        baseBookTemp = new DownloadBook();
                        baseBookTemp.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
                        baseBookTemp.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
                        baseBookTemp.setDownLoadPath(cursor.getString(cursor.getColumnIndex("downloadurl")));
                        baseBookTemp.setIsDownLoad(cursor.getInt(cursor.getColumnIndex("isdownload")));
                        baseBookTemp.setDownLoadSize(cursor.getInt(cursor.getColumnIndex("downloadsize")));
                        baseBookTemp.setLoadState(cursor.getInt(cursor.getColumnIndex("loadState")));
                        baseBookTemp.setFileSize(cursor.getInt(cursor.getColumnIndex("fileSize")));
                        baseBookTemp.setState(cursor.getString(cursor.getColumnIndex("type")));
                    } else if (StringUtils.isNotEmpty(state) && DownloadBook.STATE_SCREEN_DONE.equals(state)) {
                        screenTemp = new DownloadBook();
                        screenTemp.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
                        screenTemp.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
                        screenTemp.setDownLoadPath(cursor.getString(cursor.getColumnIndex("downloadurl")));
                        screenTemp.setIsDownLoad(cursor.getInt(cursor.getColumnIndex("isdownload")));
                        screenTemp.setDownLoadSize(cursor.getInt(cursor.getColumnIndex("downloadsize")));
                        screenTemp.setLoadState(cursor.getInt(cursor.getColumnIndex("loadState")));
                        screenTemp.setFileSize(cursor.getInt(cursor.getColumnIndex("fileSize")));
                        screenTemp.setState(cursor.getString(cursor.getColumnIndex("type")));
                    }
                } while (cursor.moveToNext());
            }
            // Merges only when both parts were found, so the returned size covers the base file
            // plus its screen file.
            if (baseBookTemp != null && screenTemp != null) {
                baseBookTemp.setFileSize(baseBookTemp.getFileSize() + screenTemp.getFileSize());
                baseBookTemp.setScreenBook(screenTemp);
            }
            // Stays null when no STATE_SCREEN_FILE row was seen, even if a STATE_SCREEN_DONE row
            // was.
            baseBook = baseBookTemp;
        }
        cursor.close();
        return baseBook;
    }

    /**
     * 添加到书架
     *
     * @param isBuy 是否已购买
     */
    public void addToShelf(int isBuy, String uid, String bookId, String responseUpdateTime, String closeTime) {
        try {
            if (isOnShelf(bookId)) {
                if (isShelfBookVisible(bookId)) {
                    updateShelfBook("1", isBuy, uid, bookId, closeTime);
                } else {
                    //book_shelf表中isshow=0说明删除的时候没删除，属于假删除
                    updateShelfPurchase(isBuy, uid, bookId, closeTime);
                }
            } else {
                insertShelfBook(isBuy, uid, bookId, responseUpdateTime, closeTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same three paths as addToShelf with the same arguments and the same catch-and-print
     * handling.
     */
    public void addBookToShelf(int isBuy, String uid, String bookId, String responseUpdateTime, String closeTime) {
        try {
            if (isOnShelf(bookId)) {
                if (isShelfBookVisible(bookId)) {
                    updateShelfBook("1", isBuy, uid, bookId, closeTime);
                } else {
                    //book_shelf表中isshow=0说明删除的时候没删除，属于假删除
                    updateShelfPurchase(isBuy, uid, bookId, closeTime);
                }
            } else {
                insertShelfBook(isBuy, uid, bookId, responseUpdateTime, closeTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入一条数据到book_shelf
     *
     * @param isBuy 是否已购买
     */
    private void insertShelfBook(int isBuy, String uid, String bookId, String responseUpdateTime, String closeTime) {
        // Reopens the handle itself, since it is reached from addToShelf without a prior reopen on
        // this path.
        if (!db.isOpen()) {
            db = DatabaseManager.getInstance().getDatabase();
        }
        // Unpurchased books get rank 1000 and purchased ones rank 1, so with the ascending sort in
        // getShelfBooks purchases list first until saveBookRank renumbers them. Both branches set
        // isshow '1' and start readtimes at '0'.
        if (isBuy == 0) {
            db.execSQL("insert into book_shelf(isshow,isbuy,uid,bookid,updatetime,closebookTime,rank,readtimes) values (?,?,?,?,?,?,?,?)",
                    new Object[]{"1", isBuy, uid, bookId, responseUpdateTime, closeTime, 1000, "0"});
        } else {
            db.execSQL("insert into book_shelf(isshow,isbuy,uid,bookid,updatetime,closebookTime,rank,readtimes) values (?,?,?,?,?,?,?,?)",
                    new Object[]{"1", isBuy, uid, bookId, responseUpdateTime, closeTime, 1, "0"});
        }
    }

    /**
     * 更新book_shelf
     *
     * @param isShow 是否可见
     * @param isBuy  是否已购买
     */
    public void updateShelfBook(String isShow, int isBuy, String uid, String bookId, String closeTime) {
        // Updates every row with this bookid regardless of its current uid and writes the given
        // uid, which moves the row to this user. Only SQLException is caught here.
        try {
            // The order must match the placeholders in the statement: closebookTime, isshow,
            // isbuy, uid, then the bookid filter.
            Object[] args = {closeTime, isShow, isBuy, uid, bookId};
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            db.execSQL("update book_shelf set closebookTime= ?,isshow=?,isbuy=? ,uid=? where bookid=?", args);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新book_shelf表中的closebookTime、isbuy和uid
     *
     * @param isBuy 是否已购买
     */
    public void updateShelfPurchase(int isBuy, String uid, String bookId, String closeBookTime) {
        // Leaves isshow unchanged, so a hidden book stays hidden while its close time, purchase
        // state and uid are refreshed for every row with this bookid.
        try {
            Object[] args = {closeBookTime, isBuy, uid, bookId};
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            db.execSQL("update book_shelf set closebookTime=?,isbuy=? ,uid=? where bookid=?", args);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveBooksShowState(String uid, List<Book> shelfBookResp) {
        // A null or empty list returns before the database is touched or a transaction begins.
        if (shelfBookResp == null || shelfBookResp.isEmpty()) {
            return;
        }
        try {
            if (!this.db.isOpen()) {
                this.db = DatabaseManager.getInstance().getDatabase();
            }
            // One transaction wraps the whole batch; the updates that setBookVisible makes on the
            // shared db field take part in it.
            this.db.beginTransaction();
            for (Book book : shelfBookResp) {
                setBookVisible(uid, book.getBookId(), book.getIsShow());
            }
            this.db.setTransactionSuccessful();
            // Reached only when every setBookVisible call succeeded, so the batch commits as a
            // whole.
            this.db.endTransaction();
        } catch (Exception e) {
            // An exception reaches here before setTransactionSuccessful has run, so ending the
            // transaction rolls back every visibility change from this batch.
            this.db.endTransaction();
            e.printStackTrace();
        }
    }

    /**
     * 设置书的可见性
     *
     * @param uid    用户ID
     * @param bookId 课程ID
     * @param isShow 可见性
     * @return 操作结果
     */
    public boolean setBookVisible(String uid, String bookId, int isShow) {
        boolean flag = true;
        // Hiding (isShow 0) pauses the book's download before the shelf check, even when the book
        // then turns out not to be on the shelf.
        if (isShow == 0) {// 消失的时候停止该书下载
            DownloadManager.getInstance(BaseApplication.getInstance()).pauseDownload(
                    bookId);
        }
        String sql;
        // The shelf check ignores uid but the update filters by uid. When only another user holds
        // the book, this returns true yet changes no row.
        if (isOnShelf(bookId)) {
            sql = "update book_shelf set isshow=? where  bookid=? and uid =?";
            String[] args = {"" + isShow, bookId, uid};
            // isShow is bound as text, so 0 is stored as '0', matching the quoted comparisons such
            // as isshow='1' used elsewhere.
            db.execSQL(sql, args);

        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Deletes every unpurchased row for the book, across all uids; rows with isbuy 1 stay. The
     * handle is not reopened first and SQL errors are not caught, so they reach the caller.
     */
    public void deleteUnpaidBook(String bookId) {
        String sql = "DELETE FROM book_shelf where bookid=?"
                + " and isbuy=0";
        db.execSQL(sql, new Object[]{bookId});
    }

    // 获取已经购买的书
    public List<Book> getPurchasedBooks(String uid) {
        // Filters on purchase only, so hidden purchased books are included. Unlike getShelfBooks,
        // rows with a blank uid are excluded. The result is null rather than empty when nothing
        // matches or the query fails.
        List<Book> list = null;
        Cursor cursor = null;
        // 查询语句
        String sql = "select * from book as a "
                + " inner join  book_shelf as b on b.bookid = a.bookid"
                + " where b.uid =? and b.isbuy='1' "
                + " order by b.updatetime desc";
        String[] selectionArgs = {uid};
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        }
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                list = new ArrayList<Book>();
                do {
                    Book book = new Book();
                    book.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
                    book.setBookMajorId(cursor.getString(cursor.getColumnIndex("bookmajorid")));
                    book.setBookTopicId(cursor.getString(cursor.getColumnIndex("booktopicid")));
                    book.setBookMajorName(cursor.getString(cursor.getColumnIndex("bookmajorname")));
                    book.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
                    book.setCoverUrl(cursor.getString(cursor.getColumnIndex("bookurl")));
                    book.setBookAuthor(cursor.getString(cursor.getColumnIndex("bookauthor")));
                    book.setBookIntroAuthor(cursor.getString(cursor.getColumnIndex("bookintroauthor")));
                    book.setBookPublisher(cursor.getString(cursor.getColumnIndex("bookpublisher")));
                    book.setBookPublishDate(cursor.getString(cursor.getColumnIndex("bookpublishdate")));
                    book.setBookPage(cursor.getString(cursor.getColumnIndex("bookpage")));
                    book.setBookContent(cursor.getString(cursor.getColumnIndex("bookcontent")));
                    book.setBookInitPrice(cursor.getString(cursor.getColumnIndex("bookinitprice")));
                    // Only this reader copies the shelf close date into the book.
                    book.setCloseTime(cursor.getString(cursor.getColumnIndex("closebookTime")));
                    book.setBookPrice(cursor.getString(cursor.getColumnIndex("bookprice")));
                    book.setBookRecommend(cursor.getString(cursor.getColumnIndex("bookrecommend")));
                    book.setBookCanUseCard(cursor.getInt(cursor.getColumnIndex("bookcanusecard")));
                    book.setBookOos(cursor.getInt(cursor.getColumnIndex("bookoos")));
                    book.setBookIsbn(cursor.getString(cursor.getColumnIndex("bookisbn")));
                    book.setIsBuy(cursor.getInt(cursor.getColumnIndex("isbuy")));
                    book.setIsShow(cursor.getInt(cursor.getColumnIndex("isshow")));
                    list.add(book);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return list;
    }

    /**
     * 是否可见
     *
     * @param bookId 课程ID
     * @return true 可见
     */
    public boolean isShelfBookVisible(String bookId) {
        // isshow '-1' counts as visible, the same as '1'; any other value, or no row at all, gives
        // false. The check ignores uid, and a failed query also reports false.
        boolean flag = true;
        String sql = "select * from book_shelf  where bookid=? and (isshow= '1' or isshow='-1') ";
        String[] selectionArgs = {bookId};
        Cursor cursor = null;
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            flag = false;
        }
        if (cursor != null) {
            cursor.close();
        }
        return flag;
    }

    /**
     * 记录bookId书被阅读
     */
    public void recordRead(String bookId) {
        // First adds one to readtimes. Then, if a row exists, it stamps readDate with the current
        // epoch milliseconds, forces isshow to '1' and sets rank to 1, so the book leads the
        // getShelfBooks order. Both steps touch every row with the bookid, whatever the uid.
        try {
            updateReadTimes(bookId, getReadTimes(bookId) + 1);
            if (isOnShelf(bookId)) {
                long curTime = System.currentTimeMillis();
                Object[] args = {curTime, "1", bookId};
                if (!db.isOpen()) {
                    db = DatabaseManager.getInstance().getDatabase();
                }
                db.execSQL(
                        "update book_shelf set readDate=?,isshow=?,rank=1 where bookid=?", args);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取距下架不足10天的已购书籍，已到下架时间的书会被删除
     *
     * @param uid 用户ID
     * @return 书籍列表
     */
    public ArrayList<BookResource> getRecentReadingBooks(String uid) {
        // Stays null when no row matches or the query fails. It becomes an empty list when rows
        // exist but none falls in the reported range.
        ArrayList<BookResource> openBooks = null;
        // 查询语句
        String sql = "select * from book as a "
                + " inner join  book_shelf as b on b.bookid = a.bookid"
                + " where b.uid =? and  b.isbuy= '1' and  b.isshow= '1' "
                + "and (b.closebookTag=' ' or b.closebookTag is null) "
                + "order by b.updatetime desc";
        String[] selectionArgs = {uid};
        Cursor cursor = null;
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return openBooks;
        }
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                openBooks = new ArrayList<BookResource>();
                do {
                    String closeBookTime = cursor.getString(cursor.getColumnIndex("closebookTime"));
                    // Today's date is formatted with DateUtil, the same helper removeIfClosedToday
                    // uses, before being compared with the stored close date.
                    String curTime = DateUtil.formatDate(new Date());
                    // An empty close date, or the literal text "null", skips both the list and the
                    // deletion below.
                    if (!StringUtils.isEmpty(closeBookTime)
                            && !"null".equals(closeBookTime)) {
                        long num = AppUtils.daysBetween(curTime, closeBookTime);
                        // Only values from 1 to 9 are listed. For example, a num of 4 gives
                        // remaining days "4", while 10 or more is ignored.
                        if (num < 10 && num > 0) {
                            BookResource book = new BookResource();
                            book.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
                            book.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
                            book.setRemainDays("" + num);
                            openBooks.add(book);
                        }
                        // 如果下架时间为负值，则删除
                        if (num <= 0) {
                            // A num of 0 or below removes the book with deleteBook while the
                            // cursor is still being walked. This deletes its shelf, download,
                            // bookmark, reading-position and action-record rows for this uid, plus
                            // the book row itself.
                            deleteBook(uid, cursor.getString(cursor.getColumnIndex("bookid")));
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return openBooks;
    }

    /**
     * 设置closebookTag为1
     *
     * @param userId 用户ID
     * @param bookId 课程ID
     */
    public void setCloseTag(String userId, String bookId) {
        // Marks a single user's row so getRecentReadingBooks no longer lists or deletes it;
        // failures are printed.
        try {
            Object[] args = {userId, bookId};
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            db.execSQL("update book_shelf set closebookTag='1' where uid=? and bookid=?", args);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取书被提出日期
     *
     * @param bookId 课程ID
     * @param uid    用户ID
     * @return 日期
     */
    public String getCloseTime(String bookId, String uid) {
        // Returns the first matching row's closebookTime. It gives null when no row matches, when
        // the query fails, or when the column itself is null.
        String closeTime = null;
        String sql = "select closebookTime from book_shelf  where bookid=? and uid=? ";
        String[] selectionArgs = {bookId, uid};
        Cursor cursor = null;
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return closeTime;
        }
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                closeTime = cursor.getString(cursor.getColumnIndex("closebookTime"));
            }
        }
        cursor.close();
        return closeTime;
    }

    /**
     * 查找书被提出日期，与今日相同则删除其课程
     *
     * @param bookId 课程ID
     * @param uid    用户ID
     */
    public void removeIfClosedToday(String bookId, String uid) {
        // Removes the shelf row only when the stored close date equals today's formatted date as
        // exact text. Any other date, or another format, leaves the row. Download and bookmark
        // rows are not touched, unlike deleteBook.
        if (existsOnShelf(bookId, uid)) {
            String closeTime = getCloseTime(bookId, uid);
            String today = DateUtil.formatDate(new Date());
            if (!StringUtils.isEmpty(closeTime) && today.equals(closeTime)) {
                removeFromShelf(bookId, uid);
            }
        }
    }

    /**
     * 书架上是否存在此课程
     *
     * @param bookId 课程ID
     * @param uid    用户ID
     * @return 是否存在
     */
    public boolean existsOnShelf(String bookId, String uid) {
        // Unlike isOnShelf, this requires the uid to match as well as the bookid.
        boolean flag = false;
        String sql = "select * from book_shelf where bookid=? and uid=? ";
        String[] selectionArgs = {bookId, uid};
        Cursor cursor = null;
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (cursor != null && cursor.getCount() > 0) {
            flag = true;
        }
        cursor.close();
        return flag;
    }

    /**
     * 从书架中移除课程
     *
     * @param bookId 课程ID
     * @param uid    用户ID
     */
    public void removeFromShelf(String bookId, String uid) {
        // Deletes only this user's book_shelf row; the book table and download rows stay.
        try {
            String sql = "delete from book_shelf where bookid =? and uid =?";
            String[] args = {bookId, uid};
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            db.execSQL(sql, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回指定课程
     *
     * @param bookId 课程ID
     * @return 课程
     */
    public Book getBookDetail(String bookId) {
        // The loop keeps the last matching row, so if several rows share the bookid the last one
        // wins. No row, or a failed query, gives null.
        String sql = "select bookid,bookname,bookurl,bookcontent,bookinitprice,bookprice, good_rep_per, good_rep_value from book where bookid=?";
        String[] selectionArgs = {bookId};
        Cursor cursor = null;
        Book book = null;
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return book;
        }

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    book = new Book();
                    book.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
                    book.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
                    book.setCoverUrl(cursor.getString(cursor.getColumnIndex("bookurl")));
                    book.setBookContent(cursor.getString(cursor.getColumnIndex("bookcontent")));
                    book.setBookInitPrice(cursor.getString(cursor.getColumnIndex("bookinitprice")));
                    book.setBookPrice(cursor.getString(cursor.getColumnIndex("bookprice")));
                    book.setGoodRepPer(cursor.getString(cursor.getColumnIndex("good_rep_per")));
                    // The good_rep_value column is stored as the book's sale-price text.
                    book.setSalePriceText(cursor.getString(cursor.getColumnIndex("good_rep_value")));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return book;
    }

    /**
     * Zeroes the size counters and load state on every download row for the book, across uids and
     * types. The rows themselves remain.
     */
    public void resetDownload(String bookId) {
        try {
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            db.execSQL("update book_download set fileSize = '0', downloadsize = '0', loadState = '0' where bookid = ?", new Object[]{bookId});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 检测uid对应的账号是否购买特定课程
     *
     * @param uid    用户ID
     * @param bookId 课程ID
     * @return true 已购买此课程
     */
    public boolean isPurchased(String uid, String bookId) {
        // True when any of this user's rows for the book has isbuy 1. The shared handle is used
        // without a reopen check, and any failure yields false after the cursor is closed.
        boolean flag = false;
        String sql = "select isbuy from book_shelf where uid =? and bookid=?";
        String[] args = {uid, bookId};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        if (1 == cursor.getInt(cursor.getColumnIndex("isbuy"))) {
                            flag = true;
                        }
                    } while (cursor.moveToNext());
                }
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

    /**
     * 删除书籍，uid和bookId都为空时不删除
     */
    public void deleteBook(String uid, String bookId) {
        try {
            // Returns early only when both ids are empty. With just one empty, the deletes still
            // run and bind that value as given.
            if (StringUtils.isEmpty(uid) && StringUtils.isEmpty(bookId)) {
                return;
            }
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            // Deletes run in order: shelf, download, bookmarks, reading position, action records
            // of type 2 and 3, then the book row. They are not wrapped in a transaction, so a
            // failure partway keeps the earlier deletes. The last delete is keyed on bookid alone
            // and removes the book row for every user.
            String sql_book_shelf = "delete from book_shelf where uid =? and bookid =?";
            db.execSQL(sql_book_shelf, new String[]{uid, bookId});
            String sql_book_download = "delete from book_download where uid =? and bookid =?";
            db.execSQL(sql_book_download, new Object[]{uid, bookId});
            String sql_book_mark = "delete from bookmark where uid = ? and book_id = ?";
            db.execSQL(sql_book_mark, new Object[]{uid, bookId});
            String sql_read_position = "delete from read_position_record where user_id = ? and book_id = ?";
            db.execSQL(sql_read_position, new Object[]{uid, bookId});
            String sql_record = "delete from user_action_record where user_id = ? and  book_id = ? and type= 2";
            db.execSQL(sql_record, new Object[]{uid, bookId});
            String sql_collect = "delete from user_action_record where user_id = ? and book_id = ?  and type= 3";
            db.execSQL(sql_collect, new Object[]{uid, bookId});
            String sql_book = "delete from book where bookid =?";
            db.execSQL(sql_book, new Object[]{bookId});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 获取有勘误的书架书籍
    public ArrayList<Book> getErratumBooks(String uid) {
        // Maps columns the same way as getShelfBooks, but limits rows to this uid with isshow '1'
        // and iserratum '1', applies no ordering, and excludes blank-uid rows.
        ArrayList<Book> list = null;
        String sql = "select * from book as a "
                + " inner join  book_shelf as b on b.bookid = a.bookid"
                + " where b.uid =? "
                + " and  b.isshow= '1'"
                + " and b.iserratum='1'";
        String[] selectionArgs = {uid};
        Cursor cursor = null;
        try {
            Log.d("DBTEST", "old = " + db.toString());
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
                Log.d("DBTEST", "new = " + db.toString());
            }
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (Exception e1) {
            e1.printStackTrace();
            return list;
        }
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                list = new ArrayList<Book>();
                do {
                    Book book = new Book();
                    String bookid = cursor.getString(cursor.getColumnIndex("bookid"));
                    book.setBookId(bookid);
                    book.setBookMajorId(cursor.getString(cursor.getColumnIndex("bookmajorid")));
                    book.setBookTopicId(cursor.getString(cursor.getColumnIndex("booktopicid")));
                    book.setBookMajorName(cursor.getString(cursor.getColumnIndex("bookmajorname")));
                    book.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
                    book.setCoverUrl(cursor.getString(cursor.getColumnIndex("bookurl")));
                    book.setBookAuthor(cursor.getString(cursor.getColumnIndex("bookauthor")));
                    book.setBookIntroAuthor(cursor.getString(cursor.getColumnIndex("bookintroauthor")));
                    book.setBookPublisher(cursor.getString(cursor.getColumnIndex("bookpublisher")));
                    book.setBookPublishDate(cursor.getString(cursor.getColumnIndex("bookpublishdate")));
                    book.setBookPage(cursor.getString(cursor.getColumnIndex("bookpage")));
                    book.setBookContent(cursor.getString(cursor.getColumnIndex("bookcontent")));
                    book.setBookInitPrice(cursor.getString(cursor.getColumnIndex("bookinitprice")));
                    book.setBookPrice(cursor.getString(cursor.getColumnIndex("bookprice")));
                    book.setBookRecommend(cursor.getString(cursor.getColumnIndex("bookrecommend")));
                    book.setBookCanUseCard(cursor.getInt(cursor.getColumnIndex("bookcanusecard")));
                    book.setBookOos(cursor.getInt(cursor.getColumnIndex("bookoos")));
                    book.setBookIsbn(cursor.getString(cursor.getColumnIndex("bookisbn")));
                    book.setIsShow(cursor.getInt(cursor.getColumnIndex("isshow")));
                    book.setIsBuy(cursor.getInt(cursor.getColumnIndex("isbuy")));
                    book.setSortIndex(cursor.getInt(cursor.getColumnIndex("rank")));
                    String iserratum = cursor
                            .getString(cursor.getColumnIndex("iserratum"));
                    if (StringUtils.isEmpty(iserratum)) {
                        book.setErratumFlag(0);
                    } else {
                        book.setErratumFlag(Integer.parseInt(iserratum));
                    }
                    book.setErratumTime(cursor.getString(cursor.getColumnIndex("erratumtime")));
                    // Loads download info with the same per-book query used by getShelfBooks.
                    book.setDownLoadBook(getDownloadInfo(bookid, uid));
                    list.add(book);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Maps bookid to erratumtime for this uid's fully loaded download rows (loadState '1') whose
     * shelf row is purchased and visible; a null or empty time becomes "". Later rows with the
     * same bookid overwrite earlier ones. It returns an empty map, never null, when nothing
     * matches. The handle is not reopened and a query failure is not caught.
     */
    public Map<String, String> getErratumTimeMap(String uid) {
        Map<String, String> map = new HashMap<String, String>();
        String sql = "select * from book_download as a "
                + " inner join  book_shelf as b on a.bookid = b.bookid"
                + " where a.uid = ? and  a.loadState='1'"
                + " and b.isbuy = '1'"
                + " and b.isshow= '1' ";
        String[] selectionArgs = {uid};
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    String bookId = cursor.getString(cursor.getColumnIndex("bookid"));
                    String erratumtime = cursor
                            .getString(cursor.getColumnIndex("erratumtime"));
                    if (StringUtils.isEmpty(erratumtime)) {
                        erratumtime = "";
                    }
                    map.put(bookId, erratumtime);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return map;
    }

    /**
     * Checks that a row exists for the bookid under any uid, then sets iserratum on every row with
     * that bookid.
     */
    public void setErratumFlag(String bookid, String iserratum) {
        if (isOnShelf(bookid)) {
            try {
                String sql = "update book_shelf set iserratum = ? where bookid=?";
                Object[] args = {iserratum, bookid};
                if (!db.isOpen()) {
                    db = DatabaseManager.getInstance().getDatabase();
                }
                db.execSQL(sql, args);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same existence check as setErratumFlag and writes erratumtime on every row with the
     * bookid, whatever the uid.
     */
    public void setErratumTime(String bookid, String erratumTime) {
        if (isOnShelf(bookid)) {
            try {
                String sql = "update book_shelf set erratumtime = ? where bookid=?";
                Object[] args = {erratumTime, bookid};
                if (!db.isOpen()) {
                    db = DatabaseManager.getInstance().getDatabase();
                }
                db.execSQL(sql, args);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes all erratum records for this user and book. SQL errors are not caught and reach the
     * caller.
     */
    public void deleteErratum(String uid, String bookId) {
        String sql = "delete from book_erratum where uid =? and bookid =?";
        Object[] args = {uid, bookId};
        if (!db.isOpen()) {
            db = DatabaseManager.getInstance().getDatabase();
        }
        db.execSQL(sql, args);
    }

    /**
     * Inserts one record per call and does not look for an existing record first; insert failures
     * are printed.
     */
    public void insertErratum(String uid, BookDetail bd) {
        try {
            String sql = "insert into book_erratum(uid,bookid,pieceid,piecename," +
                    "chapterid,chaptername,sectionid,sectionname," +
                    "beforecontent,aftercontent,erratumtime,htmlurl)" +
                    " values (?,?,?,?,?,?,?,?,?,?,?,?)";
            Object[] args = {uid, bd.getBookId(), bd.getPieceId(), bd.getPieceName(), bd.getChapterId(),
                    bd.getChapterName(), bd.getSectionId(), bd.getSectionName(), bd.getBeforeContent(),
                    bd.getAfterContent(), bd.getErratumTime(),
                    bd.getHtmlUrl()};
            if (!db.isOpen()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            db.execSQL(sql, args);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same both-empty guard as deleteBook, then updates only the row matching both uid
     * and bookid. SQL errors are not caught and reach the caller.
     */
    public void updatePurchase(int isbuy, String userID, String bookId) {
        if (StringUtils.isEmpty(userID) && StringUtils.isEmpty(bookId)) {
            return;
        }
        if (!db.isOpen()) {
            db = DatabaseManager.getInstance().getDatabase();
        }
        String sql = "update book_shelf set isbuy=? where uid=? and  bookid= ?";
        Object[] args = {isbuy, userID, bookId};
        db.execSQL(sql, args);
    }
}
