package com.obdera.chinaacc.ebook.pad.bookshelf.download;

import android.content.Context;

import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;

public abstract class DownloadListener {

    /**
     * The context argument is not kept. Subclasses that need a context must store it themselves.
     */
    public DownloadListener(Context context) {
    }

    /**
     * 解压完成后调用（在 onDownloaded 之前）
     */
    public abstract void onUnzipped(String bookId);

    /**
     * 状态改变
     *
     * @param bookId       书籍ID
     * @param status       接下来的状态
     * @param downloadSize 已下载大小
     */
    public abstract void onStateChanged(String bookId, int status, int downloadSize);

    /**
     * 获取下载进度进行回调
     *
     * @param downloadSize 已下载大小
     */
    public abstract void onProgressUpdate(String bookId, int downloadSize);

    /**
     * 开始下载时调用（不是下载完成时）
     *
     * @param totalSize 文件总大小
     * @param path      下载地址
     */
    public abstract void onDownloadStarted(String bookId, int totalSize, String path);

    /**
     * 解压完成
     *
     * @param type 下载类型
     */
    public abstract void onDownloaded(String bookId, String type);

    public abstract DownloadBook findBook(String bookId);

    /**
     * 更新状态
     *
     * @param bookId      书籍ID
     * @param state       下载状态
     */
    public abstract void updateState(String bookId, int state);
}
