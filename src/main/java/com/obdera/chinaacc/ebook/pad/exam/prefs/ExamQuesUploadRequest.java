/*
 * Posts form parameters to a URL with Volley and reduces the reply to a map holding code and msg.
 * The parameter map is created empty and returned as is by getParams, so callers fill it before
 * queueing. Parsing never turns into an error: the listener gets a success response even when the
 * body is empty or not JSON.
 */
package com.obdera.chinaacc.ebook.pad.exam.prefs;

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

public class ExamQuesUploadRequest extends Request{
	/**
	 * The same instance is returned by getParams, and entries put into it become the POST body.
	 */
	private Map<String, String> params = null;
	private Response.Listener<Map<String, Object>> listener = null;
	
	public ExamQuesUploadRequest(String url, Response.Listener<Map<String, Object>> listener,
			Response.ErrorListener errorListener) {
		super(Request.Method.POST, url, errorListener);
		this.listener = listener;
		params = new HashMap<String, String>();
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return this.params;
	}

	@Override
	protected Response<Map<String, Object>> parseNetworkResponse(
			NetworkResponse response) {
		Map<String, Object> result = null;
		try {
			// The charset comes from the Content-Type header, with Volley's default when none is
			// given.
			String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Logger.info("ExamQuesUploadRequest", str);
			if(!TextUtils.isEmpty(str)){
				result = parseResult(str);
			}
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		} catch (Exception je) {
			je.printStackTrace();
		}
		// result is null for an empty body or a decoding failure, so the listener must accept
		// null.
		return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}
	
	private Map<String,Object> parseResult(String result){
		Map<String,Object> map = new HashMap<String, Object>();
		try {
			JSONObject json = new JSONObject(result);
			// For {"code":"1","msg":"ok"} the map holds code "1" and msg "ok". optString gives an
			// empty string for a missing key, so both keys are present after any successful parse.
			// If the body is not a JSON object, the map is empty.
			String code = json.optString("code");
			map.put("code", code);
			if(code != null){
				map.put("msg", json.optString("msg"));
			}
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	@Override
	protected void deliverResponse(Object response) {
		// The cast holds because parseNetworkResponse builds only this map type.
		notifyListener((Map<String,Object>) response);
	}

	/**
	 * With no listener the result is dropped.
	 */
	protected void notifyListener(Map<String,Object> result) {
		if (listener != null)
			listener.onResponse(result);
	}

}
