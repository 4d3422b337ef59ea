/*
 * Volley string request that sends form fields from a map it owns; getParams returns that same
 * map, which callers fill before queueing.
 */
package com.obdera.chinaacc.ebook.pad.app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 带表单参数的字符串请求，调用者在加入队列前填写getParams()返回的参数表
 */
public class ParamsStringRequest extends StringRequest {

    /**
     * Returned as is by getParams, so entries put into its result reach the request body.
     */
    private Map<String, String> params = new HashMap<String, String>();

    public ParamsStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return params;
    }
}
