/*
 * Volley POST request that submits a Faq and hands the listener a map built from the server reply.
 * parseNetworkResponse decodes the body, builds the map with parseSubmitResponse and adds the
 * submitted Faq under "faq", so the listener gets the server fields together with the question it
 * sent. deliverResponse casts the raw result and forwards it through deliverResult.
 */
package com.obdera.chinaacc.ebook.pad.faq.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.frame.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 提交答疑
 */
public class FaqSubmitRequest extends Request {
	private Response.Listener<Map<String, Object>> listener;
	Map<String, String> params = null;
	private Faq faq;

	public FaqSubmitRequest(String url, Response.Listener<Map<String, Object>> listener, Response.ErrorListener errorlistener, Faq faq) {
		super(Method.POST, url, errorlistener);
		this.listener = listener;
		this.params = new HashMap<String, String>();
		this.faq = faq;
	}

	@Override
	protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
		Map<String, Object> resp = null;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Logger.info("FaqSubmitRequest", jsonString);
			// An empty body leaves resp null, and the listener still receives that null because
			// success is always returned.
			if (!TextUtils.isEmpty(jsonString)) {
				resp = parseSubmitResponse(jsonString);
				// Added even when parsing failed, so a reply that is not JSON yields a map holding
				// only "faq".
				resp.put("faq", faq);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Response.success(resp, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(Object response) {
		Map<String, Object> resp = (Map<String, Object>) response;
		deliverResult(resp);
	}

	protected void deliverResult(Map<String, Object> result) {
		if (this.listener != null) {
			this.listener.onResponse(result);
		}
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	// 解析请求的结果,并放到相应的对象里
	private Map<String, Object> parseSubmitResponse(String json) {
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject object;
		try {
			object = new JSONObject(json);
			String code = object.optString("code");
			// Both outcomes store "code", so listeners should read it first. On "1" the map also
			// holds createTime, topicID and faqID; otherwise it holds only the server's "msg".
			if (code != null && code.equals("1")) {
				String createTime = object.optString("createTime");
				String topicID = object.optString("topicID");
				String faqID = object.optString("faqID");
				map.put("createTime", createTime);
				map.put("topicID", topicID);
				map.put("faqID", faqID);
				map.put("code", code);
			} else {
				map.put("msg", object.optString("msg"));
				map.put("code", code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
