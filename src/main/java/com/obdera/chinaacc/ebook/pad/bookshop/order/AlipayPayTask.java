/*
 * Asks the member API to sign an Alipay payment for one order and hands the server's signed string
 * to the PayHelper handler. execute builds a signed URL through buildParams(2) and queues it on
 * the application's Volley queue. On the reply it calls sendResult with signBack when the JSON
 * code is "1". Any other code, an unparseable body or a network error leads to sendCancel.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.order;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.frame.util.StringUtils;
import com.obdera.pay.PayHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝支付
 */
public class AlipayPayTask implements PayHelper.PayTask {
    private String orderId;
    private String totalFee;
    private Context context;

    public AlipayPayTask(Context context, String orderId, String totalFee) {
        this.context = context;
        this.orderId = orderId;
        this.totalFee = totalFee;
    }

    @Override
    public void execute(final PayHelper.PayHandler handler) {
        // Type 2 selects the V2 notify URL and adds versionsdk.
        String url = buildParams(2);
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("Alipay", response == null ? "" : response);
                // A null response yields an empty map, so code is null and the task cancels.
                Map<String, String> results = parseResponse(response);
                String code = results.get("code");
                if ("1".equals(code)) {
                    String signBack = results.get("signBack");
                    handler.sendResult(signBack);
                } else {
                    handler.sendCancel();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendCancel();
            }

        });
        BaseApplication.getInstance().getRequestQueue()
                .add(request);

    }

    /**
     * Reduces the reply to a map holding code "1" plus signBack, or code "0". Malformed JSON, or a
     * "1" reply lacking signBack, throws JSONException and becomes "0".
     */
    private Map<String, String> parseResponse(String response) {
        Map<String, String> map = new HashMap<String, String>();
        if (response != null) {
            try {
                JSONObject object = new JSONObject(response);
                String code = object.getString("code");
                if ("1".equals(code)) {
                    map.put("code", "1");
                    String signBack = object.getString("signBack");
                    map.put("signBack", signBack);
                } else {
                    map.put("code", "0");
                }
            } catch (JSONException e) {
                map.put("code", "0");
            }
        }
        return map;
    }


    /**
     * 构造url，请求接口返回签名字符串
     */
    public String buildParams(int type) {
        // 签名：商品名称+订单号+付款总金额+时间+个人私钥
        String apiUrl = null;
        // subject and body are fixed values and are sent alongside the order.
        String subject = "CDEL_PRODUCT";
        String body = "CDEL_PRODUCT";
        String time = DateUtil.formatDateTime(new Date());
        StringBuilder stringBuilder = new StringBuilder().append(subject);
        stringBuilder.append(orderId);
        stringBuilder.append(totalFee).append(time);
        stringBuilder.append(AppConfig.getPersonalKey());
        // pkey is the MD5 hex of subject, order id, total fee, time and personal key joined with
        // no separator. For order "A1" and fee "9.90" the input starts "CDEL_PRODUCTA19.90",
        // followed by the time and the key. The same time string is sent as the time parameter.
        String pkey = Md5Util.md5Hex(stringBuilder.toString());
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("pkey", pkey);
        paramsMap.put("time", time);
        paramsMap.put("uid", PageExtra.getMemberId());
        paramsMap.put("orderID", orderId);
        paramsMap.put("subject", subject);
        paramsMap.put("body", body);
        paramsMap.put("totalFee", totalFee);
        // Other type values get the older notify URL and no versionsdk; neither choice enters
        // pkey.
        if (type == 2) {
            paramsMap.put("notifyUrl", AppConfig.getMemberApi()
                    + ApiUrls.ALIPAY_NOTIFY_V2);
            paramsMap.put("versionsdk", "2.0");
        } else {
            paramsMap.put("notifyUrl", AppConfig.getMemberApi()
                    + ApiUrls.ALIPAY_NOTIFY);
        }
        paramsMap.put("version", AppInfoUtil.getVersionName(context));
        paramsMap.put("platformSource", "1");
        apiUrl = AppConfig.getMemberApi() + ApiUrls.ALIPAY_SIGN;
        return StringUtils.buildUrl(apiUrl, paramsMap);
    }
}
