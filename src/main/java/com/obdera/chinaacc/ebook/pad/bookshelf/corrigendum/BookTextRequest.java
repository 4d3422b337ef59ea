/*
 * Performs a Volley GET and delivers the raw response body as a String to the listener, decoded
 * with the charset from the response headers.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class BookTextRequest  extends Request<String>{

	private Response.Listener<String> listener;
	@Override
	protected void deliverResponse(String result) {
		notifyListener(result);
		
	}

	public BookTextRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}


	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed = null;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Success is reported even when decoding failed, in which case the listener receives null.
		return Response.success(parsed,
				HttpHeaderParser.parseCacheHeaders(response));
	}

	
	/**
	 * Skips delivery when no listener was given.
	 */
	protected void notifyListener(String result) {
		if (listener != null) {
			listener.onResponse(result);
		}
	}
}
