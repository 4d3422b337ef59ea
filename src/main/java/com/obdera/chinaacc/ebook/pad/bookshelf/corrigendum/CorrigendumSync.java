/*
 * Sends the bookshelf's per-product corrigendum times to the member API and marks the books the
 * server reports as having errata. Call requestCorrigendum after construction. It builds a JSON
 * list from the map, signs the request with an MD5 pkey and queues a Volley GET. On the response,
 * parseResponse sets the erratum flag "1" through BookShelfDao for each returned productID, inside
 * a transaction on the shared database. The ResultCallback receives "1" on success, and "0" when
 * there is no network, the request fails, the code is not "1", or parsing throws.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 勘误更新
 */
public class CorrigendumSync {

    /**
     * Keys are product IDs and values are corrigendum times. Each entry becomes one element of
     * corrigendumList, and the map is read only when requestCorrigendum runs.
     */
    private Map<String, String> corrigendumTimes;
    private Context context;
    private RequestQueue requestQueue;

    private ResultCallback callback;

    /**
     * Handle that parseResponse opens its transaction on. It is fetched again from DatabaseManager
     * if it has been closed or become read-only.
     */
    private SQLiteDatabase database;
    private BookShelfDao bookshelfDao;

    public CorrigendumSync(Context context, final Map<String, String> corrigendumTimes, ResultCallback callback) {
        this.context = context;
        this.corrigendumTimes = corrigendumTimes;
        this.callback = callback;
        // 获取单例的请求队列
        requestQueue = BaseApplication.getInstance().getRequestQueue();
        database = DatabaseManager.getInstance().getDatabase();
        bookshelfDao = new BookShelfDao(context);
    }

    /**
     * 数据请求　
     */
    public void requestCorrigendum() {
        // 1.先判断当前网络是否可用
        if (NetworkUtils.isNetworkAvailable(context)) {
            // 2.创建网络请求的参数队列，用来封装服务器请求需要的参数
            Map<String, String> requestParams = new HashMap<String, String>();
            // 服务器需要的参数

            JSONObject obj = new JSONObject();
            JSONArray array = new JSONArray();
            try {
                // A map of {"A":"t1"} produces
                // {"corrigendumList":[{"productID":"A","corrigendumTime":"t1"}]}. An empty map
                // sends an empty array.
                Set<Entry<String, String>> set = corrigendumTimes.entrySet();
                for (Iterator<Entry<String, String>> it = set.iterator(); it.hasNext(); ) {
                    JSONObject arrayObj = new JSONObject();

                    Entry<String, String> entry = it.next();
                    arrayObj.put("productID", entry.getKey());
                    arrayObj.put("corrigendumTime", entry.getValue());
                    array.put(arrayObj);
                }
                obj.put("corrigendumList", array);
                Logger.info("", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The same time string is both hashed into pkey and sent as the time parameter, so the
            // two must come from this one call.
            String time = DateUtil.now();
            String preKey = AppConfig.getPlatformSource() + AppInfoUtil.getVersionName(context)
                    + time + AppConfig.getPersonalKey();
            String pkey = Md5Util.md5Hex(preKey);
            requestParams.put("pkey", pkey);
            requestParams.put("time", time);
            requestParams.put("corrigendMessage", obj.toString());
            requestParams.put("platformSource", AppConfig.getPlatformSource());
            requestParams.put("version", AppInfoUtil.getVersionName(context));

            // 将请求参数队列与服务器地址一起，交由网络请求帮助类对布置网络请求

            String url = StringUtils.buildUrl(AppConfig.getMemberApi()
                            + ApiUrls.CORRIGENDUM_PATH,
                    requestParams);
            // 创建网络请求框架提供的请求对象
            StringRequest request = new StringRequest(url,
                    new Response.Listener<String>() {
                        /**
                         * 当请求成功的回调
                         *
                         * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
                         */
                        @Override
                        public void onResponse(String response) {
                            // Volley delivers this on its response thread, so parseResponse and
                            // the callback it invokes run there.
                            parseResponse(response);

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley error, such as a timeout or a non-2xx status, is reported as
                    // failure with an empty message.
                    callback.onResult("0", "");
                }
            });
            /**
             * 添加网络请求
             */
            requestQueue.add(request);
        } else {
            callback.onResult("0", "");
        }
    }

    /**
     * 解析请求得到的JSON数据
     */
    private void parseResponse(String result) {
        // An empty response body returns without invoking the callback.
        if (StringUtils.isNotEmpty(result)) {
            if (!database.isOpen() || database.isReadOnly()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            try {
                // The transaction is begun before parsing, so the finally block always has a
                // transaction to end.
                database.beginTransaction();
                JSONObject obj = new JSONObject(result);

                // Only a code of "1" counts as success. A missing code key throws JSONException
                // and goes to the catch.
                if ("1".equals(obj.getString("code"))) {
                    List<String> productList = new ArrayList<String>();
                    // A success response without productList still reports "1", but it changes no
                    // flags.
                    if (obj.has("productList")) {
                        JSONArray products = obj.getJSONArray("productList");
                        int length = products.length();

                        for (int i = 0; i < length; i++) {
                            JSONObject cor = products.getJSONObject(i);
                            String productID = cor.optString("productID");
                            productList.add(productID);
                        }
                    }
                    // 修改书架书的状态
                    if (productList != null && !productList.isEmpty()) {
                        // A product ID that appears twice is simply flagged twice. optString
                        // yields "" for an entry without productID, and that value is passed on as
                        // well.
                        for (String productId : productList) {
                            bookshelfDao.setErratumFlag(productId, "1");
                        }
                    }
                    // This is invoked while the transaction is still open, before the finally
                    // block ends it.
                    callback.onResult("1", "数据获取成功");

                } else {
                    callback.onResult("0", "");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult("0", "");
            } finally {
                // The transaction is marked successful in finally, so any updates already made are
                // committed even when parsing threw part way through.
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
    }

    /**
     * 更新后的结果回调
     */
    public interface ResultCallback {
        /**
         * 完成更新，并返回结果
         */
        void onResult(String result, String msg);
    }

}
