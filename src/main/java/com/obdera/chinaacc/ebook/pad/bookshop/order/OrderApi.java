/*
 * Implements the bookshop's order calls against the member API: creating an order, querying an
 * external order, fetching an order's books and checking an order's status. Each method stamps the
 * current time, signs the request with an MD5 pkey over selected fields plus AppConfig's personal
 * key, builds a request URL and enqueues a Volley request on the application queue. Results come
 * back asynchronously as Handler messages: 11 for success and 10 for failure in three methods, and
 * 21/20 in queryExternalOrder. fetchOrderBooks is the call OrderManager makes, and its 10/11 codes
 * and OrderResult payload are what OrderManager.ResultHandler reads.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.order;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.bookshop.cart.OrderParams;
import com.obdera.chinaacc.ebook.pad.bookshop.request.BooleanRequest;
import com.obdera.chinaacc.ebook.pad.bookshop.request.CardPayRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.StringUtils;
import com.obdera.pay.PayOrder;
import com.obdera.pay.PayQuery;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 订单接口
 */
public class OrderApi implements PayOrder.ExternalOrderRequest, PayQuery.ExternalOrderBooksRequest, OrderManager.OrderRequest {

    private static final String TAG = OrderApi.class.getName();

    /**
     * 创建订单
     */
    @Override
    public void createOrder(Context context, final Handler handler, String sid, String orderId,
                            String totalMoney) {
        String time = DateUtil.formatDateTime(new Date());
        // pkey covers order id, amount, sid and time in that order, e.g. "A1" + "9.90" + sid +
        // time + key. The version and platformSource parameters are not signed.
        String pkey = Md5Util.md5Hex(orderId + totalMoney + sid + time
                + AppConfig.getPersonalKey());
        Map<String, String> map = new HashMap<String, String>();
        map.put("pkey", pkey);
        map.put("time", time);
        map.put("sid", sid);
        map.put("orderID", orderId);
        map.put("totalMoney", totalMoney);
        map.put("version", AppInfoUtil.getVersionName(context));
        map.put("platformSource", "1");
        String orderCreateUrl = AppConfig.getMemberApi() + ApiUrls.CREATE_ORDER;
        String url = StringUtils.buildUrl(orderCreateUrl, map);
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A non-empty body is passed on raw as message 11 for the caller to parse. An
                // empty body counts as failure 10, the same code as a network error.
                if (StringUtils.isNotEmpty(response)) {
                    Message message = Message.obtain();
                    message.what = 11;
                    message.obj = response;
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(10);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessage(10);
            }
        });
        BaseApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * 查询外部订单
     *
     */
    @Override
    public void queryExternalOrder(Context context, final Handler handler, String sid, String externalOrderId) {
        String time = DateUtil.formatDateTime(new Date());
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(sid);
        // The signed fields are sid, time and external order id, in that order.
        stringBuilder.append(time).append(externalOrderId).append(AppConfig.getPersonalKey());
        String pkey = Md5Util.md5Hex(stringBuilder.toString());
        // Starts from the map OrderParams.buildBaseParams returns for null, then adds the signed
        // fields.
        Map<String, String> paramsMap = OrderParams.buildBaseParams(null);
        paramsMap.put("pkey", pkey);
        paramsMap.put("time", time);
        paramsMap.put("sid", sid);
        paramsMap.put("exterNalId", externalOrderId);
        String requestUrl = AppConfig.getMemberApi() + ApiUrls.QUERY_EXTERNAL_ORDER;
        String url = StringUtils.buildUrl(requestUrl, paramsMap);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body is forwarded as message 21 without an emptiness check; only a Volley
                // error produces 20.
                Message message = Message.obtain();
                message.what = 21;
                message.obj = response;
                handler.sendMessage(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessage(20);
            }
        });
        BaseApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * 获取订单教材
     */
    @Override
    public void fetchOrderBooks(Context context, final Handler handler, String id,
                                String bookIds) {
        Map<String, String> map = new HashMap<String, String>();
        // The sid comes from the logged-in user name rather than from a parameter.
        String sid = PageExtra.getUserName();
        String time = DateUtil.formatDateTime(new Date());
        // Signed as book ids, sid, time and personal key joined directly.
        String pkey = Md5Util.md5Hex(bookIds + sid + time + AppConfig.getPersonalKey());
        map.put("pkey", pkey);
        map.put("time", time);
        map.put("sid", sid);
        map.put("bookIDs", bookIds);
        map.put("phoneType", "0");
        map.put("version", AppInfoUtil.getVersionName(context));
        map.put("platformSource", "1");
        String orderBooksUrl = AppConfig.getMemberApi() + ApiUrls.ORDER_BOOKS;
        String url = StringUtils.buildUrl(orderBooksUrl, map);
        CardPayRequest request = new CardPayRequest(url,
                new Response.Listener<Map<String, Object>>() {
                    @Override
                    public void onResponse(Map<String, Object> data) {

                        Message message = Message.obtain();
                        // Defaults to failure 10 with no payload; only a non-null map whose code
                        // is "1" turns it into 11.
                        message.what = 10;
                        if (data != null) {
                            OrderResult result = new OrderResult();
                            String code = (String) data.get("code");
                            if ("1".equals(code)) {
                                result.put("code", "1");
                                // The whole response map is kept under "map", so the receiver
                                // finds the book data, and the code, inside it.
                                result.put("map", data);
                                message.what = 11;
                                message.obj = result;
                            }
                        }
                        handler.sendMessage(message);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure is logged and reported as 10, the same code as a rejected reply.
                Log.e("获取订单发生异常:", error.toString());
                handler.sendEmptyMessage(10);
            }
        });
        BaseApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * 查询订单状态
     *
     */
    @Override
    public void checkOrderStatus(Context context, final Handler handler,
                                 String externalOrderId) {
        String time = DateUtil.formatDateTime(new Date());
        String sid = PageExtra.getUserName();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(sid);
        stringBuilder.append(time);
        stringBuilder.append(AppConfig.getPersonalKey());
        // pkey covers only sid, time and personal key; the order id is sent but not signed.
        String pkey = Md5Util.md5Hex(stringBuilder.toString());
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("pkey", pkey);
        paramsMap.put("time", time);
        paramsMap.put("sid", sid);
        paramsMap.put("orderID", externalOrderId);
        String requestUrl = AppConfig.getMemberApi() + ApiUrls.CHECK_ORDER;
        String url = StringUtils.buildUrl(requestUrl, paramsMap);
        BooleanRequest request = new BooleanRequest(url,
                new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        Message message = Message.obtain();
                        message.what = 10;
                        // A true result becomes 11; false stays 10.
                        if (response) {
                            message.what = 11;
                        }
                        handler.sendMessage(message);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessage(10);
            }
        });
        BaseApplication.getInstance().getRequestQueue().add(request);
    }
}
