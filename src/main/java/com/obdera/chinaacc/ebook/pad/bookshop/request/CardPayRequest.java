/*
 * Sends a Volley GET for a card payment and turns the JSON reply into a flat string map for the
 * listener. parseNetworkResponse decodes the body with the charset named in the headers and calls
 * parseJson. Volley then hands the map to deliverResponse, which forwards it through
 * dispatchResult.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CardPayRequest extends Request<Map<String, Object>> {

	private Response.Listener<Map<String, Object>> listener;

	@Override
	protected void deliverResponse(Map<String, Object> response) {
		dispatchResult(response);
	}

	public CardPayRequest(String url, Response.Listener<Map<String, Object>> listener,
			Response.ErrorListener errorListener) {
		// Method 0 is Volley's GET.
		super(0, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<Map<String, Object>> parseNetworkResponse(
			NetworkResponse response) {
		Map<String, Object> stringMap = null;
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			stringMap = parseJson(json);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Response.success(stringMap,
				HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void dispatchResult(Map<String, Object> msg) {
		if (listener != null) {
			listener.onResponse(msg);
		}
	}

	/*
	 * 解析得到的json字符串
	 */
	private Map<String, Object> parseJson(String json) {
		// This map is returned even when parsing throws, so the listener gets an empty or partial
		// map instead of an error.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			String code = jsonObject.getString("code");
			// Code "1" means success; any other code reads msg instead of the payment fields.
			if (code != null && code.equals("1")) {
				// 请求成功
				String cardMoney = jsonObject.getString("cardMoney");
				String countMoney = jsonObject.getString("countMoney");
				String payMoney = jsonObject.getString("payMoney");
				String usercard = jsonObject.getString("usercard");
				// Every field is read before the first put, so one missing field leaves the map
				// empty.
				String orderID = jsonObject.getString("orderID");
				map.put("code", code);
				map.put("cardMoney", cardMoney);
				map.put("countMoney", countMoney);
				map.put("payMoney", payMoney);
				map.put("usercard", usercard);
				// orderID from the reply is stored under the lowercase key orderid.
				map.put("orderid", orderID);
			} else {
				String msg = jsonObject.getString("msg");
				// 失败的msg
				map.put("msg", msg);
				map.put("code", code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

}
