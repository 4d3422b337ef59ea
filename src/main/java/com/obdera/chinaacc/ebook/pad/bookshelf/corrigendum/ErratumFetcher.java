/*
 * Fetches the erratum entries of one book from the member API and reports them to an
 * ErratumListener with a flag: "0" for failure, "1" for no data, "2" for data. fetch signs and
 * queues a Volley string request only when the network is available. Otherwise it shows a toast
 * and the listener is never called. parseResult handles the response body inside a transaction on
 * the shared database. It stores the response's currentDate as the book's erratum time in settings
 * and turns each corrigendumList entry into a BookDetail that is saved through BookShelfDao for
 * the current user.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.BookDetail;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.log.Logger;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErratumFetcher {

    private Context context;
    private ErratumListener listener;
    private RequestQueue requestQueue;
    private BookShelfDao dao;
    /**
     * Shared database handle; parseResult fetches it again when it has been closed or opened
     * read-only.
     */
    private SQLiteDatabase db;
    private String bookId;
    /**
     * Captured at construction; an empty user id makes parseResult report flag "1" and skip
     * saving.
     */
    private String userId;
    /**
     * Sent as the corrigendumTime parameter; fetch rewrites a null or empty value to "".
     */
    private String corrigendumTime;

    public ErratumFetcher(Context context, String bookId, String corrigendumTime,
                          ErratumListener listener) {
        this.context = context;
        this.listener = listener;
        this.bookId = bookId;
        this.userId = PageExtra.getMemberId();
        this.corrigendumTime = corrigendumTime;
        dao = new BookShelfDao(context);
        requestQueue = BaseApplication.getInstance().getRequestQueue();
        db = DatabaseManager.getInstance().getDatabase();

    }

    public void fetch() {
        // Without network the listener receives no callback at all, only the toast is shown.
        if (NetworkUtils.isNetworkAvailable(context)) {
            Map<String, String> values = new HashMap<String, String>();

            String time = DateUtil.now();
            // The signature here is MD5 of book id, platform source, version name, time and
            // personal key in that order, with time taken from DateUtil.now.
            String key = AppConfig.getPlatformSource()
                    + AppInfoUtil.getVersionName(context);
            String personalKey = AppConfig.getPersonalKey();
            String pKey = Md5Util.md5Hex(bookId + key + time
                    + personalKey);

            // The field itself is rewritten, so a null time is sent as an empty parameter on this
            // and later fetches.
            if (StringUtils.isEmpty(corrigendumTime)) {
                corrigendumTime = "";
            }
            values.put("pkey", pKey);
            values.put("time", time);
            values.put("productID", bookId);
            values.put("corrigendumTime", corrigendumTime);
            values.put("platformSource", AppConfig.getPlatformSource());
            values.put("version", AppInfoUtil.getVersionName(context));
            String urlPath = StringUtils.buildUrl(
                    AppConfig.getMemberApi() + ApiUrls.BOOK_CORRIGENDUM,
                    values);
            StringRequest request = new StringRequest(urlPath,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            parseResult(s);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network or HTTP error is reported as flag "0" with no data.
                    listener.onResult("0", "接口异常", null);
                }
            });
            requestQueue.add(request);
        } else {
            ToastUtils.show(context, "网络连接失败，请联网重试!");
        }
    }

    private void parseResult(String s) {
        if (StringUtils.isNotEmpty(s)) {
            // The transaction below needs an open, writable database, so a stale handle is
            // replaced from DatabaseManager first.
            if (!db.isOpen() || db.isReadOnly()) {
                db = DatabaseManager.getInstance().getDatabase();
            }
            try {
                // The transaction spans parsing and the inserts below; it is marked successful
                // unless a JSONException is thrown, and endTransaction in finally then commits or
                // rolls back writes made on this connection.
                db.beginTransaction();
                JSONObject jsonObject = new JSONObject(s);
                String code = jsonObject.getString("code");
                // Any code other than "1" is reported as flag "0", and the transaction is still
                // marked successful in that case.
                if ("1".equals(code)) {
                    // 验证通过
                    List<BookDetail> list = new ArrayList<BookDetail>();
                    // 勘误时间
                    if (jsonObject.has("currentDate")) {
                        String currentDate = jsonObject.getString("currentDate");
                        Logger.debug("dmh", "这本书的勘误时间：：" + currentDate);
                        // The date is saved in settings keyed by bookId and serves as the book's
                        // erratum time.
                        AppSettings.getInstance().setBookShelfErratum(bookId, currentDate);
                    }
                    if (jsonObject.has("corrigendumList")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("corrigendumList");

                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject json_content = jsonArray.getJSONObject(i);
                            // 勘误信息
                            BookDetail bookDetail = new BookDetail();
                            // optString returns "" for a missing key, so absent fields never throw
                            // here; only an array entry that is not an object makes getJSONObject
                            // throw.
                            bookDetail.setBookId(json_content.optString("productID"));
                            bookDetail.setPieceId(json_content.optString("pieceID"));
                            bookDetail.setPieceName(json_content.optString("pieceName"));
                            bookDetail.setChapterId(json_content.optString("chapterID"));
                            bookDetail.setChapterName(json_content.optString("chapterName"));
                            bookDetail.setSectionId(json_content.optString("sectionID"));
                            bookDetail.setSectionName(json_content.optString("sectionName"));

                            bookDetail.setAfterContent(json_content.optString("contextAfter"));
                            bookDetail.setBeforeContent(json_content.optString("contextBefore"));
                            bookDetail.setHtmlUrl(json_content.optString("hrmlUrl"));
                            list.add(bookDetail);
                        }

                        // An empty list or an empty user id gives flag "1" with the possibly empty
                        // list; otherwise the listener gets flag "2" first and the rows are
                        // inserted afterwards.
                        if (list == null || list.isEmpty() || StringUtils.isEmpty(userId)) {
                            listener.onResult("1", "无数据返回", list);
                        } else {
                            listener.onResult("2", "数据获取成功", list);
                            for (BookDetail bookDetail : list) {
                                // Each entry is stored under the user id captured at construction.
                                dao.insertErratum(userId, bookDetail);
                            }
                        }
                    } else {
                        // Without a list the listener gets flag "1" and null data.
                        listener.onResult("1", "数据获取成功", null);
                    }
                } else {
                    // 验证失败
                    listener.onResult("0", "code值不为1", null);
                }
                db.setTransactionSuccessful();
            } catch (JSONException e) {
                // A parse failure is printed and reported as failure "0".
                e.printStackTrace();
                listener.onResult("0", "数据解析失败", null);
            } finally {
                db.endTransaction();
            }
        } else {
            // An empty body never touches the database and is reported as flag "0".
            listener.onResult("0", "result为空", null);
        }
    }

    /**
     * datas is null on every flag "0" result; with flag "1" it is either null or an empty list.
     */
    public interface ErratumListener {
        void onResult(String flag, String msg, List<BookDetail> datas);
    }
}
