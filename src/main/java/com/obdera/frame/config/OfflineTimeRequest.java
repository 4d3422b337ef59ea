/*
 * Volley request that asks the member API how many minutes the app may be used offline. The signed
 * URL, with time and pkey, is built once at construction. parseNetworkResponse turns the JSON body
 * into a ContentValues that holds code and result as strings, and deliverResponse passes it to the
 * listener.
 */
package com.obdera.frame.config;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.util.StringUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 请求允许离线使用的时长（分钟）：GET memberapi/offlineTime?time=..&pkey=md5(time+personal_key)，
 * 返回 {"code":"1","result":"分钟数"}，交给监听者的 ContentValues 中含字符串 code 和 result
 */
public class OfflineTimeRequest extends Request<ContentValues> {

    private Response.Listener<ContentValues> listener;

    /**
     * The context is not used; the base URL and the key come from AssetConfig.
     */
    public OfflineTimeRequest(Context context, Response.ErrorListener errorListener,
            Response.Listener<ContentValues> listener) {
        // buildUrl is static because it runs as an argument to super, before the instance exists.
        super(Method.GET, buildUrl(), errorListener);
        this.listener = listener;
    }

    private static String buildUrl() {
        Properties props = AssetConfig.getInstance().getProperties();
        String time = DateUtil.now();
        Map<String, String> params = new HashMap<String, String>();
        params.put("time", time);
        // Same signing as the feedback upload: the MD5 of time followed by personal_key, with the
        // same time also sent in clear.
        params.put("pkey", Md5Util.md5Hex(time + props.getProperty("personal_key")));
        return StringUtils.buildUrl(props.getProperty("memberapi") + "/offlineTime", params);
    }

    @Override
    protected Response<ContentValues> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset from the response headers, falling back to UTF-8 when none
            // is given.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject obj = new JSONObject(json);
            ContentValues values = new ContentValues();
            // optString gives an empty string for a missing key, so a body without code or result
            // still succeeds, with empty values.
            values.put("code", obj.optString("code"));
            values.put("result", obj.optString("result"));
            return Response.success(values, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure here, such as a body that is not JSON, reaches the error listener as a
            // ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ContentValues response) {
        // A null listener quietly drops the result.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
