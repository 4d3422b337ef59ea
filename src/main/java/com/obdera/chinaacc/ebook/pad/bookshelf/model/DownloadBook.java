/*
 * A serializable download record for one book: id, name, source path, sizes, load state and a
 * state string. It can carry a second record for the book's video file, created by setVideoUrl.
 * Equality and hashing use bookId only, and ordering compares the ids as integers.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.model;

import com.obdera.frame.util.StringUtils;

import java.io.Serializable;

/**
 * 下载书籍
 */
public class DownloadBook implements Serializable, Comparable {

    /**
     * STATE_NORMAL is the default. setVideoUrl moves a book to STATE_SCREEN_FILE and gives its
     * companion record STATE_SCREEN_DONE. BookFileDownloader checks for STATE_SCREEN_DONE to skip
     * the key request and unzip without a key.
     */
    public static String STATE_NORMAL = "0";
    public static String STATE_SCREEN_FILE = "1";
    public static String STATE_SCREEN_DONE = "2";
    // 书籍id
    private String bookId;
    // 书籍名字
    private String bookName;
    // 书籍下载路径
    private String downLoadPath;
    // 下载状态
    private int isDownLoad;
    // 本地实际已有的文件大小
    private int downLoadSize;
    // 电子书总文件大小
    private int fileSize;
    private int loadState;

    private String state = STATE_NORMAL;
    /**
     * The companion record built by setVideoUrl. It stays null when no usable video URL was given.
     */
    private DownloadBook screenBook;
    private String videoUrl;

    public DownloadBook() {
        super();
    }

    @Override
    public int compareTo(Object another) {
        // The cast means comparing with anything other than a DownloadBook throws
        // ClassCastException.
        DownloadBook another1 = (DownloadBook) another;
        return compareBookIds(another1);
    }

    public DownloadBook getScreenBook() {
        return screenBook;
    }

    public void setScreenBook(DownloadBook screenBook) {
        this.screenBook = screenBook;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Call this after setBookId and setBookName, because the companion copies both as they are
     * now. Example: id 42, name Tax and a video URL give a companion with id 42, name 录屏文件_Tax,
     * that URL as its path and state STATE_SCREEN_DONE. An empty URL or the text null leaves state
     * and screenBook unchanged.
     */
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        if (StringUtils.isNotEmpty(videoUrl) && !"null".equals(videoUrl)) {
            state = STATE_SCREEN_FILE;
            screenBook = new DownloadBook();
            screenBook.setBookId(this.bookId);
            screenBook.setBookName("录屏文件_" + this.bookName);
            screenBook.setDownLoadPath(videoUrl);
            screenBook.state = STATE_SCREEN_DONE;
        }
    }

    public int getDownLoadSize() {
        return downLoadSize;
    }

    public void setDownLoadSize(int downLoadSize) {
        this.downLoadSize = downLoadSize;
    }

    /**
     * @param isDownLoad the isDownLoad to set
     */
    public void setIsDownLoad(int isDownLoad) {
        this.isDownLoad = isDownLoad;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getDownLoadPath() {
        return downLoadPath;
    }

    public void setDownLoadPath(String downLoadPath) {
        this.downLoadPath = downLoadPath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getLoadState() {
        return loadState;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    /**
     * 重写equals和hashCode方法
     */
    @Override
    public int hashCode() {
        // The hash uses only bookId: 31 + bookId.hashCode(), or 31 for a null id.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bookId == null) ? 0 : bookId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DownloadBook other = (DownloadBook) obj;
        // Two records whose ids are both null are equal.
        if (bookId == null) {
            if (other.bookId != null)
                return false;
        } else if (!bookId.equals(other.bookId))
            return false;
        return true;
    }

    /**
     * Parses both ids as decimal ints and subtracts them; for example, ids 12 and 7 give 5. A null
     * or non-numeric id throws NumberFormatException.
     */
    public int compareBookIds(DownloadBook another) {
        return Integer.parseInt(this.getBookId()) - Integer.parseInt(another.getBookId());
    }

    @Override
    public String toString() {
        // Leaves out state, screenBook and videoUrl.
        return "DownLoadBook [bookId=" + bookId + ", bookName=" + bookName
                + ", downLoadPath=" + downLoadPath + ", isDownLoad="
                + isDownLoad + ", downLoadSize=" + downLoadSize
                + ", fileSize=" + fileSize + ", loadState=" + loadState + "]";
    }

}
