/*
 * A Volley GET that reduces the reply to a boolean in parseNetworkResponse and hands it to the
 * listener. A body that fails to decode or parse is delivered as false through the listener, not
 * the error listener. So false covers both a code other than "1" and an unreadable reply.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

/**
 * Volley GET request whose result is true only when the reply is JSON with "code":"1".
 */
public class BooleanRequest extends Request<Boolean> {

	private Response.Listener<Boolean> listener;

	public BooleanRequest(String url, Response.Listener<Boolean> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
		boolean success = false;
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			success = "1".equals(new JSONObject(json).optString("code"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Response.success(success, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(Boolean response) {
		// With no listener, the result is dropped.
		if (listener != null) {
			listener.onResponse(response);
		}
	}
}
