/*
 * Volley GET request whose listener receives null on success. Only its success or failure tells
 * the caller anything.
 */
package com.obdera.chinaacc.ebook.pad.app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;

/**
 * 请求的解析结果总是null，返回内容不被读取
 */
public class StringResultRequest extends Request<String> {

    private Response.Listener<String> listener;

    public StringResultRequest(String url, Response.Listener<String> listener, Response.ErrorListener error) {
        super(Method.GET, url, error);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String result=null;
        if (response != null) {
            new ByteArrayInputStream(response.data);
        }
        // Cache headers are still parsed, so Volley can cache the reply by its HTTP headers even
        // though no body value is kept.
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Calls the listener with the null result, or does nothing when no listener was given.
     */
    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

}
