/*
 * Fetches the number of answers for each book with a Volley GET and turns the JSON reply into a
 * list of FaqAnswer objects for a listener. On the network thread, parseNetworkResponse decodes
 * the body with the charset from the response headers and hands it to parseList. On the main
 * thread, deliverResponse casts the result back and passes it through deliverResult. A reply
 * yields a list only when its "code" is "1". Other codes give null, and a malformed body gives an
 * empty or partly filled list.
 */
package com.obdera.chinaacc.ebook.pad.faq.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.pad.faq.model.FaqAnswer;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 答疑回复数量的请求
 */

public class AnswerCountRequest extends Request {
    /** log tag */
    private String tag = "FaqAnswerCountRequest";
    /**
     * Nothing in this class adds entries, so getParams always returns this empty map.
     */
    Map<String, String> params = null;
    /** 处理数据的监听 */
    private Response.Listener<List<FaqAnswer>> listener;

    @Override
    protected void deliverResponse(Object response) {
        // The cast matches what parseNetworkResponse builds, a List<FaqAnswer> or null, and
        // deliverResult passes a null through unchanged.
        @SuppressWarnings("unchecked")
        List<FaqAnswer> data = (List<FaqAnswer>) response;
        deliverResult(data);
    }

    /**
     * Sent as a GET, so all parameters must already be in the URL.
     */
    public AnswerCountRequest(String url, Response.Listener<List<FaqAnswer>> listener,
            Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);
        this.listener = listener;
        params = new HashMap<String, String>();
    }

    @Override
    protected Response<List<FaqAnswer>> parseNetworkResponse(NetworkResponse response) {
        List<FaqAnswer> data = null;
        try {
            // The charset comes from the Content-Type header, and Volley's default is used when
            // the header names none.
            String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Logger.debug(tag, "response result = " + str);
            // An empty body leaves data null, and that null is still reported as a success.
            if (!TextUtils.isEmpty(str)) {
                data = parseList(str);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // An encoding failure also ends here as a success with null data, so the error listener
        // only sees failures Volley itself detects.
        return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * 回调
     * 
     * @param data
     *            数据结果
     */
    protected void deliverResult(List<FaqAnswer> data) {
        // With no listener the parsed result is silently dropped.
        if (listener != null) {
            listener.onResponse(data);
        }
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    /**
     * 解析答疑回复数
     */
    private List<FaqAnswer> parseList(String result) {
        // Example: {"code":"1","faqCntList":[{"productID":"b1","faqCnt":"3"}]} gives one FaqAnswer
        // with bookId "b1" and faqCount "3". When code is "1" but there is no array, the result is
        // an empty list. If the JSON throws partway, the items added so far are returned.
        List<FaqAnswer> data = new ArrayList<FaqAnswer>();
        if (StringUtils.isNotEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                String code = object.optString("code");
                // optString returns "" for a missing key, so a reply without "code" takes the else
                // branch and yields null.
                if (code != null && code.equals("1")) {
                    if (object.has("faqCntList")) {
                        JSONArray array = object.getJSONArray("faqCntList");
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject jObject = array.getJSONObject(i);
                            FaqAnswer faqAnswer = new FaqAnswer();
                            // optString keeps missing fields as "", so a count can be an empty or
                            // non-numeric string that callers must parse.
                            faqAnswer.setBookId(jObject.optString("productID"));
                            faqAnswer.setFaqCount(jObject.optString("faqCnt"));
                            data.add(faqAnswer);
                        }
                    }
                } else {
                    data = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

}
