/*
 * Streams an HTTP GET response into a local file and reports success as a boolean instead of
 * throwing. Errors are logged, all resources are closed in finally, and a file that was opened but
 * not fully written is deleted.
 */
package com.obdera.frame.util;

import com.obdera.frame.log.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把一个地址的内容下载到文件
 */
public class DownloadUtil {

    /**
     * GET 下载 url 保存到 path（自动创建上级目录），响应 200 且内容完整时返回 true；
     * 写了一半失败时删除该文件，免得留下残缺的文件
     */
    public static boolean download(String url, String path) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        File file = new File(path);
        boolean success = false;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // A non-200 status returns before the file is opened, so out stays null and finally
            // deletes nothing.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // This is -1 when the server sends no length, and it is compared with the byte count
            // after the loop.
            long expected = conn.getContentLength();
            long total = 0;
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                total += len;
            }
            // 长度未知（-1）时以读到流结束为准
            success = expected < 0 || total == expected;
        } catch (Exception e) {
            Logger.error("DownloadUtil", "下载失败 " + url + " : " + e);
        } finally {
            close(in);
            close(out);
            if (conn != null) {
                conn.disconnect();
            }
            // Deletes only when the output stream was opened, that is, when this call created or
            // truncated the file. For example, 500 bytes read out of an announced 1000 leaves
            // success false, and the file is removed.
            if (out != null && !success) {
                file.delete();
            }
        }
        return success;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // 关闭失败不影响结果
            }
        }
    }
}
