/*
 * Static helpers used across the app: toasts, file and directory deletion, a blocking HTTP GET,
 * click throttling, logout, zip extraction, duration formatting, keyboard control, preference
 * access and the offline-time request. Both unzip methods pass every target path through
 * isInsideFolder, so an entry whose path resolves outside the course folder is skipped. unZipFile
 * also re-keys html pages through DesCipher. logout clears the PageExtra flag that isLoggedIn
 * reads and runs the local data cleanup on ThreadPool. requestOfflineTime sends a Volley request
 * whose two static listeners write the offline_use_time setting, falling back to 5760 on every
 * failure path.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.config.SharedConstants;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.LeadMajorActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.bookshelf.download.DownloadManager;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.jpush.notice.PushStateHelper;
import com.obdera.chinaacc.ebook.pad.read.cache.DesCipher;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.frame.config.BasePreference;
import com.obdera.frame.config.OfflineTimeRequest;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.log.Logger;
import com.obdera.frame.thread.ThreadPool;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StorageUtils;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 工具类
 */
public class AppUtils {
    /**
     * 两次点击按钮之间的点击间隔不能少于600毫秒
     */
    private static final int MIN_CLICK_DELAY_TIME = 600;
    /**
     * Time of the most recent isFastClick call, in epoch milliseconds. It is one static value
     * shared by every caller and screen, so a tap on one button can make a quick tap on another
     * count as fast.
     */
    public static long lastClickTime;

    /**
     * Parses both dates as yyyy-MM-dd and divides the millisecond gap by 86400000, truncating
     * toward zero. For example, 2020-01-01 to 2020-01-10 gives 9, and reversed order gives -9. If
     * either string fails to parse, the exception is printed and 0 is returned, the same value as
     * for two equal dates.
     */
    public static long daysBetween(String beforeDate, String afterDate) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        long between_days = 0;
        try {
            Date before = df.parse(beforeDate);
            Date after = df.parse(afterDate);
            long between = (after.getTime() - before.getTime());
            between_days = between / (24 * 3600 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return between_days;
    }

    /**
     * 显示一个资源短消息提示.
     *
     * @param text_id 要显示的资源文件
     */
    public static void showResToast(Context context, int image_id, int text_id) {
        // The icon and text are applied to the CustomToast object after show() has been called on
        // it.
        CustomToast toast = CustomToast.makeText(context, text_id,
                Toast.LENGTH_SHORT);
        toast.show();
        toast.setIconResource(image_id);
        toast.setText(text_id);
    }

    /**
     * The icon and text are set before show(). If any of that throws a RuntimeException, a plain
     * system Toast with LENGTH_LONG is shown instead, so the message still appears.
     */
    public static void showTextToast(Context context, int image_id,
                                     String textStr) {
        CustomToast toast = CustomToast.makeText(context, textStr,
                Toast.LENGTH_SHORT);
        try {
            toast.setIconResource(image_id);
            toast.setText(textStr);
            toast.show();
        } catch (RuntimeException e) {
            Toast.makeText(context, textStr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 显示一个资源短消息提示.
     *
     * @param text_id 要显示的资源文件
     */
    public static void showResToastAt(Context context, int image_id,
                                      int text_id, int offset) {
        // Same sequence as showResToast, except the offset is passed through to
        // CustomToast.makeText.
        CustomToast toast = CustomToast.makeText(context, text_id,
                Toast.LENGTH_SHORT, offset);
        toast.show();
        toast.setIconResource(image_id);
        toast.setText(text_id);
    }

    /**
     * 根据路径删除对应文件
     *
     * @param fileStr
     * @return boolean
     */

    public static boolean deleteFile(String fileStr) {
        // The result reports whether the path named an existing regular file, not what delete()
        // returned. A directory or a missing path gives false and nothing is touched.
        boolean flag = false;
        File file = new File(fileStr);
        // 路径为文件且存在则进行删除
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }

    /**
     * 获取sd卡路径
     */
    public static String getExternalStoragePath() {
        // 获取外部存储设备的状态
        String state = Environment.getExternalStorageState();
        // Returns null unless the state is exactly MEDIA_MOUNTED, so a read-only mount also yields
        // null. Callers must check for null before building paths from the result.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        } else {
            return null;
        }

    }

    /**
     * Http请求
     */
    public static String httpGet(String url, Map<String, String> params) {
        // Appends each entry as &key=value, then turns the first & into ? to form the query
        // string. Keys and values go in unencoded; only spaces are rewritten. params must be
        // non-null, because this loop runs outside the try. An empty map leaves the url unchanged.
        StringBuilder postParams = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String p = "&" + param.getKey() + "=" + param.getValue();
            postParams.append(p);
        }
        String urlString = url + postParams.toString().replaceFirst("&", "?");
        urlString = urlString.replaceAll(" ", "%20");
        String resultString = null;
        try {
            // 设置读取超时时间和请求超时时间
            HttpParams httpParams = new BasicHttpParams();
            // Connect timeout is 5 s and socket read timeout is 10 s. The request runs on the
            // calling thread and blocks it until the response or a timeout.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpGet httpGet = new HttpGet(urlString);
            HttpResponse httpResp = httpClient.execute(httpGet);
            // Only status 200 returns a body, decoded as UTF-8. Any other status aborts the
            // request and returns null. Any exception, including a timeout, is printed and also
            // returns null.
            if (HttpStatus.SC_OK == httpResp.getStatusLine().getStatusCode()) {
                resultString = EntityUtils.toString(httpResp.getEntity(),
                        "UTF-8");
            } else {
                httpGet.abort();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return resultString;
    }

    /**
     * 删除下载之后的目录
     *
     * @param cwareId
     */
    public static void deleteDownloadFile(String cwareId) {
        // Builds externalStorage/bookPath/cwareId, where bookPath comes from
        // AppConfig.getBookPath(). Errors are printed and swallowed, so the caller gets no signal
        // of failure.
        String bookDir = Environment
                .getExternalStorageDirectory().getPath()
                + File.separator
                + AppConfig.getBookPath() + File.separator + cwareId;
        try {
            deleteDirectory(bookDir);
            String filePath = bookDir;
            // deleteDirectory empties the folder but never deletes the folder passed to it. This
            // delete removes the now-empty course folder itself, which File.delete can only do
            // once the folder is empty.
            File oldFile = new File(filePath);
            oldFile.delete();// 文件夹
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除文件夹(递归)
     *
     * @param dirString
     *            指定路径
     */
    public static boolean deleteDirectory(String dirString) {
        // Removes every file and nested directory under dirString but leaves dirString itself in
        // place. Returns false when the path is missing or not a directory. Otherwise it returns
        // true only if at least one subdirectory was found, so a folder holding only files returns
        // false even after they are deleted.
        boolean flag = false;
        File dirFile = new File(dirString);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        String[] files = dirFile.list();
        for (int i = 0; i < files.length; i++) {
            File file;
            // Joins child names with a separator only when dirString lacks a trailing one, so both
            // /a/b and /a/b/ resolve children correctly.
            if (dirString.endsWith(File.separator))
                file = new File(dirString + files[i]);
            else
                file = new File(dirString + File.separator + files[i]);
            if (file.isFile()) {
                file.delete();
            }
            if (file.isDirectory()) {
                // Recurses first so the subdirectory is empty by the time file.delete() runs on
                // it; a non-empty directory would not be removed.
                deleteDirectory(dirString + "/" + files[i]);
                file.delete();
                flag = true;
            }

        }
        return flag;
    }

    /**
     * 防止快速点击事件
     */
    public static boolean isFastClick() {
        // Returns true when less than 600 ms have passed since the previous call. The timestamp is
        // updated on every call, whether or not the click counts as fast. For example, calls at 0,
        // 400 and 1100 ms return false, true, false; the last one is 700 ms after 400.
        long currentTime = System.currentTimeMillis();
        boolean returnValue;
        if (currentTime - lastClickTime < MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            returnValue = true;
        } else {
            lastClickTime = currentTime;
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * 检查下载是否可用
     */
    public static boolean checkDownloadAvailable(Context ctx, String dir) {
        // With no network, shows the no_internet toast and returns false without checking storage.
        if (!NetworkUtils.isNetworkAvailable(ctx)) {
            ToastUtils.show(ctx, R.string.no_internet);
            return false;
        }
        // A dir that is not a directory is only logged; the decision is still left to
        // StorageUtils.isAvailable below.
        if (!(new File(dir)).isDirectory()) {
            Logger.debug("checkAvalilableDownload", " file is not directory");
        }
        if (!StorageUtils.isAvailable(dir)) {
            return false;
        }
        return true;
    }

    /**
     * 检查网络
     */
    public static boolean checkNetwork(Context ctx) {
        // Returns false and shows the no_internet toast when no network is available.
        if (!NetworkUtils.isNetworkAvailable(ctx)) {
            ToastUtils.show(ctx, R.string.no_internet);
            return false;
        }
        return true;
    }

    /**
     * 注销
     */
    public static void logout(final Context ctx) {
        // The return value of getMemberId is not used.
        PageExtra.getMemberId();
        // Download, FAQ, note and major-selection cleanup runs on a pool thread. It is not
        // awaited, so the code below, including starting LeadMajorActivity, can run before the
        // cleanup finishes.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 清除已下载的缓存
                DownloadManager.getInstance(ctx).pauseAll();
                // Pauses all downloads before clearing the active ids, then broadcasts
                // cleanFileDownloader so receivers elsewhere can drop their downloader state.
                DownloadManager.getInstance(ctx).clearActiveIds();
                Intent intentDown = new Intent();
                intentDown.setAction("cleanFileDownloader");
                ctx.sendBroadcast(intentDown);
                UserFaqDao userFaqDao = new UserFaqDao();
                userFaqDao.deleteAll();
                new NoteManager().clear();


                // 设置当前没有选择专业ID系统
                if (!AppSettings.getInstance().getMajorSelectIdList().equals("")
                        || AppSettings.getInstance().getMajorSelectIdList() != null) {
                    AppSettings.getInstance().setMajorSelectIdList("");
                }
            }
        });
        // 退出登陆，清除信息

        PageExtra.setAutoPlay(false);
        // With the auto-play flag cleared just above, isLoggedIn now returns false. The stored
        // user name, member id and nickname are reset to empty strings.
        PageExtra.setUserName("");
        PageExtra.setMemberId("");
        PageExtra.setUserNick("");

        ModelApplication modelApplication = (ModelApplication) ctx.getApplicationContext();
        modelApplication.onLogout();

        // Tells PushStateHelper that the user is logged out.
        PushStateHelper.sendLoginState(ctx, false);
        Intent intent = new Intent();
        intent.setClass(ctx, LeadMajorActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed when ctx is not an Activity. CLEAR_TOP removes
        // activities above an existing LeadMajorActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ctx.startActivity(intent);
        // Only a MainActivity context is finished here; other calling activities stay open under
        // the new screen.
        if (ctx instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) ctx;
            mainActivity.finish();
        }
    }

    /**
     * 解压缩功能.
     * <p/>
     * 将zipPath文件解压到courseFolderPath目录下.
     *
     * @throws Exception
     */
    public static boolean unZipFile(String zipPath, String courseFolderPath, String cwareId) throws Exception {
        // Extracts every entry under courseFolderPath with its top-level directory stripped. Each
        // entry is handled in its own try, so one bad entry is logged and skipped while the rest
        // continue. Entries whose path contains html are decrypted with cwareId and re-encrypted
        // with SharedConstants.sharedValue before being written. Every other entry is copied byte
        // for byte.
        Logger.debug("unZipFile", "startTime = " + DateUtil.now());
        boolean flag = false;
        // 有页面用这个密钥解不开(密钥不对)时算解压失败
        boolean keyFailed = false;
        ZipFile zfile = null;
        try {
            zfile = new ZipFile(zipPath);
        } catch (FileNotFoundException e) {
            Logger.debug("unZipFile", "解析zip文件异常 ex = FileNotFoundException");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("unZipFile", "解析zip文件异常 ex = " + e.getMessage());
            return false;
        }
        Enumeration<?> zList = zfile.entries();
        ZipEntry ze = null;
        // Copy buffer of 1024 bytes, reused for every non-html entry.
        byte[] buf = new byte[1024];
        while (zList.hasMoreElements()) {
            try {
                ze = (ZipEntry) zList.nextElement();
                String name = ze.getName();
                // 去掉压缩包内的顶层目录
                String save_path = name.substring(name.indexOf("/", 1),
                        name.length());
                // For example, entry book1/pages/p1.html becomes courseFolderPath/pages/p1.html,
                // and the top entry book1/ maps to courseFolderPath itself. A name with no / after
                // its first character makes indexOf return -1, so substring throws and that entry
                // is skipped by the catch below.
                String filePath = courseFolderPath + save_path;
                // Canonical-path check: an entry such as book1/../../x would land outside the
                // course folder and is skipped without affecting the result.
                if (!isInsideFolder(courseFolderPath, filePath)) {
                    Logger.debug("unZipFile", "skip entry outside target folder: " + name);
                    continue;
                }
                if (ze.isDirectory()) {
                    File f = new File(filePath);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    flag = true;
                } else {
                    // 确保父目录存在
                    String newname = filePath.substring(0, filePath.lastIndexOf("/"));
                    File newfile = new File(newname);
                    if (!newfile.exists()) {
                        newfile.mkdirs();
                    }
                    BufferedOutputStream os = new BufferedOutputStream(
                            new FileOutputStream(filePath));
                    // 读取对应文件的输入流
                    InputStream in = zfile.getInputStream(ze);
                    // The test is on the whole entry path, not just the extension, so any entry
                    // with html anywhere in its name takes this branch.
                    if (name.contains("html")) {
                        // 读html页面使用
                        InputStreamReader isr = new InputStreamReader(in);
                        BufferedReader br = new BufferedReader(isr);
                        StringBuffer buffer = new StringBuffer();
                        String readLine = null;
                        // readLine drops line terminators, so the lines are joined with no
                        // newlines before decryption.
                        while ((readLine = br.readLine()) != null) {
                            buffer.append(readLine);
                        }
                        String newStr = buffer.toString();
                        // 获得解密后的字符串
                        try {
                            newStr = DesCipher.decrypt(newStr, cwareId);
                        } catch (Exception e) {
                            Logger.debug("unZipFile", e.getMessage() + " e.toString = " + e.toString());
                            // A page that fails with the cwareId key marks the whole extraction as
                            // failed. Its streams are closed and the partly created output file is
                            // deleted, so no empty page is left behind; the loop then moves on to
                            // the next entry.
                            keyFailed = true;
                            br.close();
                            isr.close();
                            os.close();
                            deleteFile(filePath);
                            continue;
                        }
                        // 将解密后的内容进行加密存入sd卡
                        newStr = DesCipher.encrypt(newStr,
                                SharedConstants.sharedValue);
                        buffer.setLength(0);
                        buffer.append(newStr);
                        // The re-encrypted text is written with the platform default charset.
                        os.write(buffer.toString().getBytes());
                        os.flush();
                        br.close();
                        isr.close();
                    } else {
                        // 其他文件直接复制
                        BufferedInputStream is = new BufferedInputStream(in);
                        int readLen = 0;
                        // Each chunk is flushed as soon as it is written, copying the raw entry
                        // bytes unchanged.
                        while ((readLen = is.read(buf)) != -1) {
                            os.write(buf, 0, readLen);
                            os.flush();
                        }
                        is.close();
                    }

                    os.close();
                    flag = true;
                }
            } catch (Exception e) {
                // Errors other than a bad key are only logged; they neither stop the loop nor
                // change the return value.
                Logger.debug("unZipFile", e.getMessage() + " e.toString = " + e.toString());
            }
        }
        zfile.close();
        Logger.debug("unZipFile", "endTime = " + DateUtil.now());
        // True only when at least one entry was created or written and no html page failed
        // decryption with cwareId.
        return flag && !keyFailed;
    }

    /**
     * 解压缩功能 用于zip中直接放置明文.
     * <p/>
     * 将zipPath文件解压到courseFolderPath目录下.
     *
     * @throws Exception
     */
    public static boolean unZipPlainFile(String zipPath, String courseFolderPath) throws Exception {
        // Copies every entry unchanged into courseFolderPath/video/, keeping each entry's full
        // path with no top-level stripping and no decryption. Per-entry errors are logged and
        // skipped. The result is true when at least one entry was created or written.
        Logger.debug("unZipNoEncryptFile", "startTime = " + DateUtil.now());
        boolean flag = false;
        ZipFile zfile = null;
        try {
            zfile = new ZipFile(zipPath);
        } catch (FileNotFoundException e) {
            Logger.debug("unZipNoEncryptFile", "解析zip文件异常 ex = FileNotFoundException");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("unZipNoEncryptFile", "解析zip文件异常 ex = " + e.getMessage());
            return false;
        }
        Enumeration<?> zList = zfile.entries();
        ZipEntry ze = null;
        byte[] buf = new byte[1024];
        while (zList.hasMoreElements()) {
            try {
                ze = (ZipEntry) zList.nextElement();
                String name = ze.getName();
                // 解压到 video 目录下
                String save_path = "/video/" + name;
                // For example, entry clips/a.mp4 becomes courseFolderPath/video/clips/a.mp4.
                name = courseFolderPath + save_path;
                if (!isInsideFolder(courseFolderPath, name)) {
                    Logger.debug("unZipNoEncryptFile", "skip entry outside target folder: " + ze.getName());
                    continue;
                }
                if (ze.isDirectory()) {
                    File f = new File(name);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    flag = true;
                } else {
                    // 确保父目录存在
                    String newname = name.substring(0, name.lastIndexOf("/"));
                    File newfile = new File(newname);
                    if (!newfile.exists()) {
                        newfile.mkdirs();
                    }
                    BufferedOutputStream os = new BufferedOutputStream(
                            new FileOutputStream(name));
                    // 读取对应文件的输入流
                    InputStream in = zfile.getInputStream(ze);
                    BufferedInputStream is = new BufferedInputStream(in);
                    int readLen = 0;
                    while ((readLen = is.read(buf)) != -1) {
                        os.write(buf, 0, readLen);
                        os.flush();
                    }
                    is.close();
                    os.close();
                    flag = true;
                }
            } catch (Exception e) {
                Logger.debug("unZipNoEncryptFile", e.getMessage() + " e.toString = "
                        + e.toString());
            }
        }
        zfile.close();
        Logger.debug("unZipNoEncryptFile", "endTime = " + DateUtil.now());
        return flag;
    }

    /**
     * 判断文件路径是否位于指定目录之内
     */
    private static boolean isInsideFolder(String folderPath, String filePath) throws IOException {
        // Canonical paths resolve .. segments and symbolic links before comparing. An IOException
        // here propagates to the caller's per-entry catch, so that entry is skipped.
        String base = new File(folderPath).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        // A trailing separator on the prefix stops /data/book from matching a sibling such as
        // /data/bookX/a. Equality allows the target to be the folder itself.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * 将初始用户插入数据库
     */
    public static boolean insertDefaultUser() {
        // Inserts a fixed row with _id 1024 using bound parameters, and returns whatever
        // DatabaseManager.execSQL reports.
        DatabaseManager dbHelper = DatabaseManager.getInstance();
        String sql = "insert into USER(_id,UserName,UserPsw) "
                + " values (" + "?" + "," + "?" + "," + "?" + ")";
        return dbHelper.execSQL(sql, new String[]{"1024", "tempName",
                "tempPassword"});
    }

    /**
     * 把秒数转换为 时:分:秒 格式, 小时为00时只返回 分:秒
     *
     * @param seconds 秒数
     */
    public static String formatDuration(long seconds) {
        // Splits the total into days, hours, minutes and seconds, zero-padding each to two digits.
        // Days are computed but not printed, so the result only covers durations under one day;
        // 90000 s (1 day 1 h) prints 01:00:00. For example, 3725 s gives 01:02:05 and 125 s gives
        // 02:05.
        long millis = seconds * 1000;
        long day = millis / (24 * 60 * 60 * 1000);
        long hour = (millis - day * 24 * 60 * 60 * 1000) / (60 * 60 * 1000);
        long minute = (millis - day * 24 * 60 * 60 * 1000 - hour * 60 * 60
                * 1000)
                / (60 * 1000);
        long second = (millis - day * 24 * 60 * 60 * 1000 - hour * 60 * 60
                * 1000 - minute * 60 * 1000)
                / 1000;
        long millisecond = millis - day * 24 * 60 * 60 * 1000 - hour * 60
                * 60 * 1000 - minute * 60 * 1000 - second * 1000;
        String str_day;
        if (day < 10) {
            str_day = "0" + day;
        } else {
            str_day = "" + day;
        }
        String str_hour;
        if (hour < 10) {
            str_hour = "0" + hour;
        } else {
            str_hour = "" + hour;
        }
        String str_minute;
        if (minute < 10) {
            str_minute = "0" + minute;
        } else {
            str_minute = "" + minute;
        }
        String str_second;
        if (second < 10) {
            str_second = "0" + second;
        } else {
            str_second = "" + second;
        }
        String str_millisecond;
        if (millisecond < 10) {
            str_millisecond = "" + millisecond;
        } else {
            str_millisecond = "" + millisecond;
        }
        if (millisecond < 100) {
            str_millisecond = "0" + str_millisecond;
        } else {
            str_millisecond = "" + str_millisecond;
        }
        // When the hour part is 00, the hour field is dropped and only minutes:seconds is
        // returned.
        if ("00".equals(str_hour)) {
            return str_minute + ":" + str_second;
        } else {
            return str_hour + ":" + str_minute + ":" + str_second;
        }
    }

    /**
     * 切换输入法
     */
    public static void toggleKeyboard(Context context) {
        // Toggles the soft keyboard with SHOW_IMPLICIT: it shows the keyboard if hidden and hides
        // it if shown.
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * 隐藏软键盘
     */
    public static void hideKeyboard(Context context) {
        // context must be an Activity, or this cast throws ClassCastException. When no view has
        // focus, nothing is hidden.
        View focus = ((Activity) context).getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * 判断是否登陆
     */
    public static boolean isLoggedIn() {
        // Reports the PageExtra auto-play flag, which logout sets to false.
        return PageExtra.isAutoPlay();
    }

    /**
     * 启动登陆页面
     */
    public static void startLoginActivity(Context activity) {
        // Adds the isBackSetResult extra set to true and starts LoginActivity from the given
        // context.
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("isBackSetResult", true);
        activity.startActivity(intent);
    }

    /**
     * The preferences file is named by the appname_for_preference property from AssetConfig.
     * Returns "" when there is no uid key or when any step throws.
     */
    public static String getUid(Context context) {
        try {
            SharedPreferences shp = null;
            AssetConfig config = AssetConfig.getInstance();
            Properties property = config.getProperties();
            String name = property.getProperty("appname_for_preference");
            shp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // 获取userid
            if (shp != null) {
                return shp.getString("uid", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 清除偏好设置
     */
    public static void clearPreferences(Context context) {
        // Clears every key in the same preferences file that getUid reads, using a synchronous
        // commit. Unlike getUid, any exception here reaches the caller.
        SharedPreferences shp = null;
        AssetConfig config = AssetConfig.getInstance();
        Properties property = config.getProperties();
        String name = property.getProperty("appname_for_preference");
        shp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = shp.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * 请求离线时间
     */
    public static void requestOfflineTime(Context context) {
        // Queues the request on the shared Volley queue and returns at once. The listeners below
        // run later and write offline_use_time into AppSettings.
        OfflineTimeRequest offTime = new OfflineTimeRequest(context, offlineTimeErrorListener,
                offlineTimeListener);
        Logger.debug("getOffTime", offTime.getUrl());
        BaseApplication.getInstance().getRequestQueue().add(offTime);
    }

    /**
     * Any network or server error stores the default 5760.
     */
    private static Response.ErrorListener offlineTimeErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError arg0) {
            AppSettings.getInstance().putLong("offline_use_time", 5760L);
            Logger.info("getOffTime", "get offlineTime fail: " + arg0.getMessage());
        }
    };

    /**
     * Stores the parsed result only when code is "1" and result is non-empty. A null response,
     * another code, an empty result or a parse error each store the default 5760.
     */
    private static Response.Listener<ContentValues> offlineTimeListener = new Response.Listener<ContentValues>() {
        @Override
        public void onResponse(ContentValues arg0) {
            try {
                if (arg0 != null) {
                    if ("1".equals((String) arg0.get("code"))) {
                        String result = (String) arg0.get("result");
                        if (StringUtils.isNotEmpty(result)) {
                            // A non-numeric result throws NumberFormatException here, which the
                            // outer catch turns into the default value.
                            long offTime = Long.valueOf(result);
                            Logger.info("getOffTime",
                                    "get offlineTime success,write value:"
                                            + offTime);
                            AppSettings.getInstance().putLong("offline_use_time", offTime);
                        } else {
                            Logger.error("getOffTime",
                                    "get offlineTime fail,write default value:5760");
                            AppSettings.getInstance().putLong("offline_use_time", 5760L);
                        }
                    } else {
                        Logger.error("getOffTime",
                                "get offlineTime fail,write default value:5760");
                        AppSettings.getInstance().putLong("offline_use_time", 5760L);
                    }
                } else {
                    Logger.error("getOffTime",
                            "get offlineTime fail,write default value:5760");
                    AppSettings.getInstance().putLong("offline_use_time", 5760L);
                }
            } catch (Exception e) {
                // Also covers a ClassCastException when code or result is not a String.
                AppSettings.getInstance().putLong("offline_use_time", 5760L);
                Logger.error("getOffTime",
                        "get offlineTime fail,write default value:5760");
            }
        }
    };

    /**
     * Shows the toast_buy_book string with a short duration.
     */
    public static void showBuyBookToast(Context context) {
        ToastUtils.show(context,context.getResources().getString(R.string.toast_buy_book), Toast.LENGTH_SHORT);
    }
}
