/*
 * A Volley POST request with no form fields whose JSON reply becomes a map holding code and, when
 * code is "1", also msg. parseNetworkResponse decodes the body with the charset from the response
 * headers and turns any map whose code is not "1" into an error for the ErrorListener. Other
 * results reach the listener through deliverResponse and dispatchResult. The class extends the raw
 * Request type, so deliverResponse receives Object and casts it back to the map.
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

public class ExamKillQuesRequest extends Request {
	private Map<String, String> params = null;
	private Response.Listener<Map<String, Object>> listener = null;

	@Override
	protected void deliverResponse(Object response) {
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) response;
		dispatchResult(result);
	}

	public ExamKillQuesRequest(String url, Response.Listener<Map<String, Object>> listener, Response.ErrorListener errorListener) {
		super(Request.Method.POST, url, errorListener);
		this.listener = listener;
		// Empty parameter map; getParams returns this same instance.
		this.params = new HashMap<String, String>();
	}

	@Override
	protected Response<Map<String, Object>> parseNetworkResponse(
			NetworkResponse response) {
		String str = null;
		Map<String, Object> result = null;
		try {
			str = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			Logger.info("ExamKillQuesRequest", str);
			if(!TextUtils.isEmpty(str)) {
				// Malformed JSON is caught inside parseResponse and gives an empty map; its code
				// is then null, so the check below returns an error.
				result = parseResponse(str);
			}
			// code不为"1"时交给Volley按错误回调(主线程)
			if (result != null && !"1".equals(result.get("code"))) {
				// The error carries the raw response body as its message.
				return Response.error(new VolleyError(str));
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}

		// An empty body or an exception while decoding leaves result null, and that null is still
		// delivered to the listener as a success.
		return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	private Map<String, Object> parseResponse(String result) {
		String code;
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jo = new JSONObject(result);
			code = jo.optString("code");
			map.put("code", code);
			if (code != null) {
				if ("1".equals(code)) {
					map.put("msg", jo.optString("msg"));
				} else {
					// For any code other than "1" the returned map holds only code.
					return map;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	protected void dispatchResult(final Map<String, Object> response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		// The map stays empty, so Volley sends this POST without a form body.
		return params;
	}
}
