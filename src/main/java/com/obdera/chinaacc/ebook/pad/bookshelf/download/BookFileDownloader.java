/*
 * Downloads one book archive through the Downloader base class and unzips it into a folder for the
 * book under external storage once the local size reaches the expected size. The overridden hooks
 * onStartDownload and onProgress report status to the Handler. Each report is a Message whose what
 * is a code and whose obj is a map tagged with bookid: 5 for progress, 6 just before unzipping, 7
 * when unzipping fails, 8 when it succeeds, and -1 for a stall or a failed key request. For every
 * type except STATE_SCREEN_DONE, a separate key request fills bookKey, and unzipping waits until
 * that key exists. Files of type STATE_SCREEN_DONE request no key and are unzipped as plain
 * archives.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.BookTextRequest;
import com.obdera.chinaacc.ebook.pad.app.util.HttpUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.download.core.Downloader;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookFileDownloader extends Downloader {

    /**
     * Only onDownloadStarted is called on this listener from this class; all other status goes
     * through the handler.
     */
    private DownloadListener book;
    /**
     * The eight-character key built from the first four and last four characters of the server
     * key. It is written by the Volley callback or by the HTTP worker thread and read in
     * onProgress, so it is volatile. It stays null until a request succeeds.
     */
    private volatile String bookKey;
    /**
     * Replaced with a new map before each notice, so a message already queued keeps its own map.
     */
    private Map<String, Object> params = null;
    private String bookId;
    /**
     * Keeps STATE_NORMAL when the first constructor is used.
     */
    private String bookType = DownloadBook.STATE_NORMAL;
    /**
     * Result of the last unzip attempt.
     */
    private boolean unzipSuccess = false;
    /**
     * Counts the reporting passes in onProgress since downloadedSize last rose above
     * maxDownloadSize. When the count goes above 50, the download is reported as failed.
     */
    private int emptyProgressCount = 0;
    private int retryCount = 0;
    /**
     * The largest downloadedSize seen so far. It only grows and is used to detect real progress.
     */
    private int maxDownloadSize = 0;
    /**
     * Receives every status Message.
     */
    private Handler handler;

    /**
     * The value passed as decompressionPath is stored in fileName. onProgress joins it to
     * storePath to locate the downloaded archive.
     */
    public BookFileDownloader(String bookId, String downLoadUrl, String storePath, String decompressionPath, int currentIndex, Handler handler, Context context, String downLoadHeader, DownloadListener book) throws Exception {
        this.context = context;
        this.handler = handler;
        this.bookId = bookId;
        downloadUrl = downLoadUrl;
        this.storePath = storePath;
        fileName = decompressionPath;
        this.currentIndex = currentIndex;
        this.book = book;
    }

    /**
     * Same as the other constructor, but it also sets bookType. That value decides whether a key
     * is requested and whether the archive is unzipped with a key.
     */
    public BookFileDownloader(String bookId, String downLoadUrl, String storePath, String decompressionPath, int currentIndex, Handler handler, Context context, String downLoadHeader, DownloadListener book, String bookType) throws Exception {
        this.context = context;
        this.handler = handler;
        this.bookId = bookId;
        downloadUrl = downLoadUrl;
        this.storePath = storePath;
        fileName = decompressionPath;
        this.currentIndex = currentIndex;
        this.bookType = bookType;
        this.book = book;
    }

    public String getBookId() {
        return bookId;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Setting this to true makes both onStartDownload and onProgress return at once.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public void onStartDownload() {
        // 连接期间已被暂停: 不再取密钥、不再改写下载状态
        if (stopped) {
            return;
        }
        // The key request is started before the first progress notice, so it can complete while
        // the file is still being fetched.
        try {
            if (!DownloadBook.STATE_SCREEN_DONE.equals(bookType)) {
                requestBookKey(bookId);
            }
            book.onDownloadStarted(bookId, this.totalSize, downloadUrl);
            // A status-5 message is queued only when none is already pending in the handler, which
            // keeps progress notices from piling up.
            if (!handler.hasMessages(5)) {
                params = new HashMap<String, Object>();
                params.put("downloadSize", downloadedSize);
                params.put("size", getFileSize());
                params.put("percent", percent);
                params.put("bookType", bookType);
                notifyStatus(params, 5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress() throws Exception {
        // 已暂停的下载不再报告进度、不再解压(继续下载时由新的下载完成)
        if (stopped) {
            return;
        }
        // 下载量增长时重新计数未变化的次数
        if (downloadedSize > maxDownloadSize) {
            emptyProgressCount = 0;
            maxDownloadSize = downloadedSize;
        }

        // While waiting is set, stopped is cleared and no progress is reported, but the completion
        // check below still runs.
        if (waiting) {
            stopped = false;
        } else {
            // Percent values above 100 are not reported and do not advance the stall count.
            if (!handler.hasMessages(5) && percent <= 100) {
                emptyProgressCount++;
                params = new HashMap<>();
                // Example: the size stops at 4096 bytes. The reporting pass in which it grew set
                // the count to 1, and each later pass adds one. At the 51st pass, -1 is sent with
                // a map holding only bookid, stopped is cleared and the download is marked
                // finished.
                if (emptyProgressCount > 50) {
                    Logger.log("doBusinessAndUpdatePercent",
                            "// 百分比在50秒内未变化，则下载失败");
                    notifyStatus(params, -1);
                    stopped = false;
                    setFinished(true);
                } else {
                    params.put("downloadSize", downloadedSize);
                    params.put("size", getFileSize());
                    params.put("percent", percent);
                    params.put("bookType", bookType);
                    notifyStatus(params, 5);
                    Logger.debug("BookFileDownLoader", "percent :" + percent
                            + "type :" + bookType);
                    Logger.debug("BookFileDownLoader", "downloadSize :"
                            + downloadedSize + "type :" + bookType);
                }
            }
        }

        // Runs once the local size reaches the expected size and the book key (if one is needed)
        // has arrived. It reports 6 first, then unzips.
        if (downloadedSize >= getFileSize()
                && (bookKey != null || DownloadBook.STATE_SCREEN_DONE.equals(bookType))) {
            // The target folder is external storage, then the app book path, then bookId.
            String decompressionPath = AppUtils.getExternalStoragePath()
                    + File.separator + AppConfig.getBookPath()
                    + File.separator + bookId;
            String downLoadBookFile = storePath + File.separator + fileName;
            params = new HashMap<>();
            params.put("downloadSize", downloadedSize);
            params.put("size", getFileSize());
            params.put("bookType", bookType);
            notifyStatus(params, 6);
            // Only STATE_SCREEN_DONE files reach this branch with no key, so they take the plain
            // unzip path.
            if (DownloadBook.STATE_SCREEN_DONE.equals(bookType)) {
                unzipBook(decompressionPath, downLoadBookFile, null);
            } else {
                unzipBook(decompressionPath, downLoadBookFile, bookKey);
            }
        }
    }

    /**
     * Empty, so a call to releaseResources on this object does nothing. The base-class cleanup
     * runs only through release().
     */
    @Override
    public void releaseResources() {

    }

    /**
     * 释放资源防止内存泄露。
     */
    public void release() {
        super.releaseResources();
    }

    /**
     * Unzips with the key when one is given, otherwise as a plain archive, and stores the outcome
     * in unzipSuccess. It then sends 7 or 8 and marks the download finished in either case. The
     * archive is deleted only after a successful unzip, so a failed attempt leaves it on disk.
     */
    private void unzipBook(String decompressionPath, String downLoadBookFile, String bookKey) {
        Logger.info("main",
                "下载zip文件路径:" + downLoadBookFile + ", 解压文件到:"
                        + decompressionPath);
        try {
            if (bookKey != null) {
                unzipSuccess = AppUtils.unZipFile(downLoadBookFile, decompressionPath,
                        bookKey);
                Logger.debug("BookFileDownLoader", "key ----------解压完成-------"
                        + " percent :" + percent + " type :" + bookType);
            } else {
                unzipSuccess = AppUtils.unZipPlainFile(downLoadBookFile, decompressionPath);
                Logger.debug("BookFileDownLoader", "notkey ----------解压完成-------"
                        + " percent :" + percent + " type :" + bookType);
            }

            Logger.info("main", "----------解压完成-------isImportSuccess:::"
                    + unzipSuccess);
            /**
             * 文件解压失败
             */
            if (!unzipSuccess) {
                params = new HashMap<>();
                params.put("bookType", bookType);
                notifyStatus(params, 7);
                setFinished(true);
                // The catch just below takes this exception, so the only effect is a stack trace;
                // callers never see it.
                throw new Exception("file import fail");
            } else {
                AppUtils.deleteFile(downLoadBookFile);
                params = new HashMap<>();
                params.put("bookType", bookType);
                notifyStatus(params, 8);
                setFinished(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送通知
     *
     * @param params
     * @param status
     */
    private void notifyStatus(Map<String, Object> params, int status) {
        // A null map sends nothing. Otherwise the given map is changed, because bookid is added
        // before it becomes the message obj.
        if (params != null) {
            // Message.obtain takes a message from the shared pool instead of allocating a new one.
            Message m = Message.obtain();
            m.what = status;
            params.put("bookid", bookId);
            m.obj = params;
            handler.sendMessage(m);
        }
    }

    // 请求书籍加密key
    private void requestBookKey(final String bookId) {
        String time = DateUtil.formatDateTime(new Date());
        // pkey is the MD5 hex of bookId, the formatted current time and the personal key, joined
        // in that order. The same time string is also sent as a parameter.
        String pkey = Md5Util.md5Hex(bookId + time + AppConfig.getPersonalKey());
        Map<String, String> map = new HashMap<String, String>();
        map.put("pkey", pkey);
        map.put("time", time);
        map.put("ebookid", bookId);
        map.put("uid", PageExtra.getMemberId());
        String url = StringUtils.buildUrl(AppConfig.getMemberApi()
                + ApiUrls.GET_BOOK_KEY, map);
        // Added to the application's shared Volley queue. A usable reply sets bookKey, any other
        // reply sends -1, and a network error falls back to requestBookKeyByHttp.
        BaseApplication.getInstance().getRequestQueue().add(new BookTextRequest(url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String responseString) {
                        Logger.log("BookKeyRequest",
                                "BookKeyRequest KEY res received");
                        try {
                            // These replies fall through to the -1 notice below: a reply without
                            // the text code, a code other than "1", an empty key, a key shorter
                            // than four characters (substring throws), or JSON that fails to
                            // parse.
                            if (StringUtils.isNotEmpty(responseString) && responseString.contains("code")) {
                                JSONObject jsonObj = new JSONObject(
                                        responseString);
                                String code = jsonObj
                                        .getString("code");
                                if ("1".equals(code)) {
                                    String key = jsonObj.getString("key");
                                    if (key != null && !"".equals(key)) {
                                        // Example: a 12-character key abcdefghijkl gives abcd plus
                                        // ijkl, so bookKey becomes abcdijkl.
                                        int keyLength = key.length();
                                        String before = key.substring(0, 4);
                                        String endStr = key
                                                .substring(
                                                        keyLength - 4,
                                                        keyLength);
                                        bookKey = before + endStr;
                                        // Returning here skips the failure notice.
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The empty map still reaches the handler, because notifyStatus adds
                        // bookid to it.
                        notifyStatus(new HashMap<String, Object>(), -1);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error != null) {
                        Logger.log("BookKeyRequest", error.getMessage() + " --- " + error.getClass().toString());
                    }
                } catch (Exception ex) {
                    Logger.log("BookKeyRequest", "ex = " + ex.getMessage());
                }
                Logger.info("BookDownloadService", BookFileDownloader.this.bookId + " -----获取密钥--失败!!!");
                Logger.log("BookKeyRequest", "BookKeyRequest onErrorResponse 通过volley失败 再次尝试通过httpurlconn 获取");
                // The fallback runs once per Volley error. If it fails too, it sends -1 and
                // nothing is retried further.
                requestBookKeyByHttp(bookId);
            }
        })
        );

    }

    /**
     * 通过httpConnection 获取Key 通过HttpURLConnection获取Key避免使用volley
     *
     * @param bookId
     */
    private void requestBookKeyByHttp(final String bookId) {
        // Builds the same signed URL with a fresh timestamp and applies the same reply rules as
        // the Volley path.
        String time = DateUtil.formatDateTime(new Date());
        String pkey = Md5Util.md5Hex(bookId + time
                + AppConfig.getPersonalKey());
        Map<String, String> map = new HashMap<String, String>();
        map.put("pkey", pkey);
        map.put("time", time);
        map.put("ebookid", bookId);
        map.put("uid", PageExtra.getMemberId());
        final String url = StringUtils.buildUrl(AppConfig.getMemberApi()
                + ApiUrls.GET_BOOK_KEY, map);
        // This runs off the main thread, so bookKey is written from this worker
        // thread. Status still goes back through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = HttpUtil.newInstance().httpGet(url);
                    Logger.log("startBookKeyFromHttp", "startBookKeyFromHttp response received");
                    if (StringUtils.isNotEmpty(response) && response.contains("code")) {
                        JSONObject jsonObj = new JSONObject(
                                response);
                        String code = jsonObj.getString("code");
                        if ("1".equals(code)) {
                            String key = jsonObj
                                    .getString("key");
                            if (key != null && !"".equals(key)) {
                                int keyLength = key.length();
                                String before = key.substring(
                                        0, 4);
                                String endStr = key.substring(keyLength - 4, keyLength);
                                // A key shorter than four characters throws here and ends in the
                                // -1 notice below.
                                bookKey = before + endStr;
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.log("startBookKeyFromHttp", "startBookKeyFromHttp ex = " + e.toString());
                }
                notifyStatus(new HashMap<String, Object>(), -1);
            }
        }).start();
    }

    /**
     * fileService belongs to the base class. Nothing happens when it is null.
     */
    public void clearCache() {
        if (fileService != null) {
            Logger.debug("main", "fileService::清除数据库数据");
            fileService.clear();
        }
    }
}
