/*
 * Resumable HTTP download split across two threads. download() connects on the caller's thread,
 * then starts a transfer thread that appends to the file and reconnects after drops or pauses,
 * while the caller's thread sleeps and polls onProgress each second. The threads share volatile
 * flags and counters. stopped, waiting and setFinished come from the subclass, running is cleared
 * when download() exits, and downloadedSize, totalSize and percent are written by connect and
 * transfer.
 */
package com.obdera.download.core;

import android.content.Context;

import com.obdera.frame.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 可续传的下载引擎。子类设好 downloadUrl、storePath、fileName 后，在工作线程中调用 download()：
 * <ul>
 * <li>先连接服务器得到文件大小（totalSize），本地已有部分文件时用 Range 从其末尾续传；连不上时 download() 抛出异常；</li>
 * <li>连接成功后调用一次 onStartDownload()，然后由另一个线程读取数据写入 storePath/fileName，
 * 中途断开时从已下载的位置重新连接；waiting 为 true 时暂不读取；</li>
 * <li>其间约每秒调用一次 onProgress()，下载完成后仍继续调用，直到子类 setFinished(true) 或 stopped 被置为 true，
 * download() 随后调用 releaseResources() 并返回。</li>
 * </ul>
 */
public abstract class Downloader {

    private static final String TAG = "Downloader";

    protected Context context;
    protected String downloadUrl;
    protected String storePath;
    protected String fileName;
    protected int currentIndex;
    protected volatile boolean stopped;
    protected volatile boolean waiting;
    protected volatile int totalSize;
    protected volatile int downloadedSize;
    protected volatile int percent;
    /** 正在下载的文件，download() 开始时设置 */
    protected FileService fileService;

    private volatile boolean finished;
    /** download() 返回后为 false，下载线程随之结束 */
    private volatile boolean running;
    /**
     * closeConnection takes and nulls these before closing them, which is how transfer knows it
     * must reconnect.
     */
    private volatile HttpURLConnection connection;
    private volatile InputStream input;
    private volatile RandomAccessFile output;

    /**
     * 连接成功、文件大小已知后调用一次
     */
    public abstract void onStartDownload();

    /**
     * 下载期间约每秒调用一次，下载完成后继续调用，直到 setFinished(true)
     */
    public abstract void onProgress() throws Exception;

    public int getFileSize() {
        return totalSize;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * 下载，直到结束或停止后返回
     */
    public void download() throws Exception {
        final File file = new File(storePath, fileName);
        // Parent directories are created first so a fresh path works.
        file.getParentFile().mkdirs();
        fileService = new FileService(file);
        finished = false;
        running = true;
        try {
            connect(file);
            onStartDownload();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    transfer(file);
                }
            }, TAG).start();
            // This loop, not the transfer thread, decides when download() returns; a completed
            // transfer alone does not end it.
            while (!finished && !stopped) {
                Thread.sleep(1000);
                onProgress();
            }
        } finally {
            // running turns false even when onStartDownload or onProgress throws, so the transfer
            // thread stops on its next check.
            running = false;
            releaseResources();
        }
    }

    /**
     * 关闭连接和文件（下载线程读取时被关闭会随即结束）
     */
    public void releaseResources() {
        closeConnection();
    }

    private void closeConnection() {
        InputStream in = input;
        RandomAccessFile out = output;
        HttpURLConnection conn = connection;
        input = null;
        output = null;
        connection = null;
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            Logger.log(TAG, "close: " + e);
        }
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * 从本地文件的长度处开始请求，得到 totalSize 与 downloadedSize
     */
    private void connect(File file) throws IOException {
        // The resume point is the file's current length; transfer truncates the file to
        // downloadedSize, so the two agree after a drop.
        int from = (int) file.length();
        HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        if (from > 0) {
            conn.setRequestProperty("Range", "bytes=" + from + "-");
        }
        int code = conn.getResponseCode();
        // 416 means the requested range cannot be served; the local file is discarded and the
        // request retried from byte 0.
        if (code == 416) {
            // 本地文件与服务器上的不符，删掉从头下载
            conn.disconnect();
            file.delete();
            connect(file);
            return;
        }
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + downloadUrl);
        }
        // A 200 means the server ignored the Range header and is sending the whole file, so
        // counting restarts at 0.
        if (code == HttpURLConnection.HTTP_OK) {
            from = 0;
        }
        int length = conn.getContentLength();
        if (length < 0) {
            conn.disconnect();
            throw new IOException("服务器没有给出文件大小 " + downloadUrl);
        }
        connection = conn;
        // For a 1000-byte file answered with 206 and Content-Length 4000: totalSize 5000,
        // downloadedSize 1000, percent 20. A zero total reports 100.
        totalSize = from + length;
        downloadedSize = from;
        percent = totalSize > 0 ? (int) (downloadedSize * 100L / totalSize) : 100;
    }

    /**
     * 在下载线程中读取数据写入文件，断开时重新连接续传
     */
    private void transfer(File file) {
        byte[] buffer = new byte[8192];
        // Runs until the whole total is written, or until stop, finish or download() exit; a drop
        // with bytes still missing loops round to reconnect.
        while (running && !stopped && !finished && downloadedSize < totalSize) {
            try {
                if (waiting) {
                    // Pausing drops the connection; once waiting clears, connection is null and
                    // connect resumes from the file's length.
                    closeConnection();
                    Thread.sleep(1000);
                    continue;
                }
                if (connection == null) {
                    connect(file);
                }
                InputStream in = connection.getInputStream();
                input = in;
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                output = out;
                // Truncating to downloadedSize removes leftovers, e.g. the whole old file after a
                // 200 reset downloadedSize to 0.
                out.setLength(downloadedSize);
                out.seek(downloadedSize);
                int len;
                while (running && !stopped && !finished && !waiting
                        && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    downloadedSize += len;
                    percent = (int) (downloadedSize * 100L / totalSize);
                }
            } catch (Exception e) {
                // Read errors, failed reconnects and streams closed by releaseResources land here;
                // after a one-second pause the loop conditions decide whether to retry.
                Logger.log(TAG, "下载中断，稍后续传: " + e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            } finally {
                // Each pass closes its connection and file, even on continue or error.
                closeConnection();
            }
        }
    }

    /**
     * 正在下载的文件（续传从它的长度开始）
     */
    public static class FileService {

        private final File file;

        public FileService(File file) {
            this.file = file;
        }

        /**
         * 删除已下载的部分，下次从头下载
         */
        public void clear() {
            // The next connect then sees length 0 and sends no Range header.
            file.delete();
        }
    }
}
