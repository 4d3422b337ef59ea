/*
 * Requests the member's ordered books from the member API and passes the two returned lists to a
 * BookOrderListener. fetch builds a signed query from the stored selected category ids and queues
 * a BookShelfRequest on the application's Volley queue. responseListener then does one of two
 * things: it starts a BookSyncRunnable thread for the list under key "0", or, when that list is
 * empty, it resets the purchase mark of locally stored books. It then calls the callback and
 * registers JPush alias and tags. A callback set after the response arrives misses it, since null
 * callbacks are skipped without notice.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum;

import android.content.Context;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.jpush.util.JPushUtil;
import com.obdera.frame.log.Logger;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.frame.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class BookOrderFetcher {
    private Context context;
    private String sourceTag;
    private Handler handler;
    private BookOrderListener callback;
    /**
     * Refilled from settings on every fetch and used only to build the classIDs parameter.
     */
    private ArrayList<String> categoryIds;

    public BookOrderFetcher(Context context, String sourceTag, Handler handler) {
        this.context = context;
        this.sourceTag = sourceTag;
        this.handler = handler;
    }

    public void setCallback(BookOrderListener callback) {
        this.callback = callback;
    }

    public void fetch() {
        Gson gson = new Gson();
        // The setting holds a JSON array of strings; Gson yields null for an absent or empty
        // value, which the check below tolerates.
        categoryIds = gson.fromJson(AppSettings.getInstance().getMajorSelectIdList(),
                new TypeToken<List<String>>() {
                }.getType());
        String time = DateUtil.formatDateTime(new Date());
        String key = AppConfig.getPersonalKey();
        // The same time string is used in the signature and sent as "time"; the signature is MD5
        // of member id, time and personal key concatenated in that order.
        String pKey = Md5Util.md5Hex(PageExtra.getMemberId() + time + key);

        Map<String, String> values = new HashMap<String, String>();
        values.put("pkey", pKey);
        values.put("time", time);
        values.put("uid", PageExtra.getMemberId());
        // With no stored category ids the classIDs parameter is left out entirely rather than sent
        // empty.
        if (categoryIds != null && categoryIds.size() > 0) {
            values.put("classIDs", joinIds(categoryIds));
        }
        // smallClassIDs is always sent empty, and phoneType and platformSource are fixed to "1".
        values.put("smallClassIDs", "");
        values.put("phoneType", "1");
        values.put("version", AppInfoUtil.getVersionName(context));
        values.put("platformSource", "1");
        String urlPath = StringUtils.buildUrl(
                AppConfig.getMemberApi() + ApiUrls.USER_ORDER_BOOK, values);
        Logger.info("GetUserOrderBook", urlPath);
        BookShelfRequest request = new BookShelfRequest(urlPath, responseListener,
                errorListener);
        BaseApplication.getInstance().getRequestQueue().add(request);
    }

    Response.Listener<Map<String, List<Book>>> responseListener = new Response.Listener<Map<String, List<Book>>>() {
        @Override
        public void onResponse(Map<String, List<Book>> map) {
            if (map != null) {
                // The response map is keyed by strings: "0" holds the list treated as purchased
                // and "1" the free list; either may be null.
                List<Book> purchasedBooks = map.get("0");
                List<Book> freeBooks = map.get("1");
                if (purchasedBooks != null && purchasedBooks.size() > 0) {
                    BookSyncRunnable bookSyncRunnable = new BookSyncRunnable(context,
                            handler, purchasedBooks,
                            PageExtra.getMemberId(), sourceTag, true);
                    // The sync runs on its own thread, and the callback below is invoked without
                    // waiting for it to finish.
                    new Thread(bookSyncRunnable).start();
                } else {
                    // With no purchased books in the response, each book the local shelf lists as
                    // purchased for this member gets updatePurchase with 0.
                    BookShelfDao shelfDao = new BookShelfDao(context);
                    List<Book> purchased = shelfDao.getPurchasedBooks(PageExtra.getMemberId());
                    if (purchased != null && purchased.size() > 0) {
                        for (Book book : purchased) {
                            shelfDao.updatePurchase(0, PageExtra.getMemberId(), book.getBookId());
                        }
                    }
                }
                // The lists are passed through as returned, so the callback must cope with null or
                // empty purchasedBooks and freeBooks.
                if (callback != null) {
                    callback.onResult(purchasedBooks, freeBooks);
                }
                setJpushTags(purchasedBooks);
            } else if (callback != null) {
                // A null map is reported with an empty message.
                callback.onError("");
            }
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.info("GetUserOrderBook", "onErrorResponse");
            if (callback != null) {
                callback.onError(error.getMessage());
            }
        }
    };

    private void setJpushTags(List<Book> purchasedBooks) {
        Logger.info("setJpushTags", "勘误推送设置标签");
        // A null or empty list leaves the existing alias and tags untouched.
        if (purchasedBooks != null && purchasedBooks.size() > 0) {
            HashSet<String> tags = new HashSet<>();
            for (Book book : purchasedBooks) {
                // For book id 12 with major 5 the tags are "book12" and "m5"; the set keeps a
                // single "m" tag per major when several books share it.
                tags.add(String.format("book%s", book.getBookId()));
                tags.add(String.format("m%s", book.getBookMajorId()));
            }
            // Push is resumed first if it was stopped, so the alias and tags are set on an active
            // push service.
            if (JPushInterface.isPushStopped(context)) {
                JPushInterface.resumePush(context);
            }
            JPushUtil.getInstance().setAliasAndTags(context, PageExtra.getMemberId(), tags);
        }
    }

    /**
     * Example: ["3","7"] builds "3,7," and dropping the last character gives "3,7"; an empty list
     * returns "".
     */
    public String joinIds(ArrayList<String> ids) {
        StringBuilder buffer = new StringBuilder();
        for (String id : ids) {
            buffer.append(id).append(",");
        }
        if (buffer.length() > 1) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    public interface BookOrderListener {
        void onResult(List<Book> purchasedBooks, List<Book> freeBooks);

        void onError(String msg);
    }
}
