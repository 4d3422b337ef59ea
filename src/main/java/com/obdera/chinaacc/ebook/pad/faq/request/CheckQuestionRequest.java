/*
 * Sends a POST and reduces the JSON reply to a map for a listener. The map always carries the
 * "code" string, and it carries the whole raw reply under "result" only when that code is "1". The
 * body is decoded and parsed on the network thread in parseNetworkResponse, then handed over the
 * main thread through deliverResponse and deliverResult. Any parse or decode failure is swallowed,
 * so the listener gets an empty map or null instead of an error.
 */
package com.obdera.chinaacc.ebook.pad.faq.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 检查问题的是否可提
 */
public class CheckQuestionRequest extends Request {
    /**
     * Created empty and returned by getParams. No code here adds to it, so the request carries no
     * form parameters of its own.
     */
    private Map<String, String> params = null;
    /** 监听 */
    private Response.Listener<Map<String, Object>> listener = null;

    @Override
    protected void deliverResponse(Object response) {
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) response;
        deliverResult(data);
    }

    /**
     * Sent as a POST. The listener receives the parsed map, which may be null.
     */
    public CheckQuestionRequest(String url, Response.Listener<Map<String, Object>> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, errorListener);
        this.listener = listener;
        params = new HashMap<String, String>();
    }

    @Override
    protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
        // This stays null when the body is empty or decoding throws, and it is still delivered as
        // a success.
        Map<String, Object> data = null;
        try {
            String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Logger.debug("CheckQuesID", str);
            if (!TextUtils.isEmpty(str)) {
                data = parseResponse(str);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void deliverError(VolleyError error) {
        // This only forwards to Volley, which calls the error listener given to the constructor.
        super.deliverError(error);
    }

    /**
     * 解析数据
     * 
     * @param jsonStr
     *            json字符串
     */
    private Map<String, Object> parseResponse(String jsonStr) {
        // Example: a body of {"code":"1","n":2} gives
        // {"code":"1","result":"{\"code\":\"1\",\"n\":2}"}, and {"code":"0"} gives just
        // {"code":"0"}. A missing code is stored as "". Malformed JSON throws before any put, so
        // an empty map is returned, not null.
        Map<String, Object> data = new HashMap<String, Object>();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);
            String code = jsonObject.optString("code");
            data.put("code", code);
            if (code != null) {
                if (!"1".equals(code)) {
                    // Any other code is returned as a success with the code alone.
                } else {
                    data.put("result", jsonStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 回调
     * 
     * @param data
     *            数据结果
     */
    protected void deliverResult(Map<String, Object> data) {
        // With no listener the map is dropped.
        if (listener != null) {
            listener.onResponse(data);
        }
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

}
