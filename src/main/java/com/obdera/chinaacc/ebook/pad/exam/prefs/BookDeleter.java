/*
 * Removes one book from the signed-in member's account on the server and reports the outcome to a
 * MessageCallback. deleteBook signs the request with an MD5 digest over the user name, book id, a
 * formatted timestamp and a configured personal key, puts all values in the query string and
 * queues a Volley POST on the application's shared queue. The listener maps code "1" to what=100
 * carrying the book id, and any other code or a network error to what=101.
 */
package com.obdera.chinaacc.ebook.pad.exam.prefs;

import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.faq.prefs.MessageCallback;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 删除电子书
 * 
 */
public class BookDeleter {
	private String bookId;
	private MessageCallback callback;

	public BookDeleter(String bookId, MessageCallback callback) {
		this.bookId = bookId;
		this.callback = callback;
	}

	/**
	 * 删除电子书
	 */
	public void deleteBook() {

		Map<String, String> params = new HashMap<String, String>();
		// Http参数组，用于拼接成最终的Url

		String time = DateUtil.formatDateTime(new Date());
		String key = AssetConfig.getInstance().getProperties().getProperty("personal_key");
		String userID = PageExtra.getUserName();
		// The digest input order is userID, bookId, time, key; a different order or time format
		// gives a different pkey for the same values.
		String pKey = Md5Util.md5Hex(userID + bookId + time + key);

		String baseUrl = AppConfig.getMemberApi() + ApiUrls.DELETE_BOOK;
		params.put("bookID", bookId);
		params.put("time", time);
		params.put("pkey", pKey);
		params.put("sid", userID);
		String url = StringUtils.buildUrl(baseUrl, params);
		Logger.info("DeleteBook", url);

		// POST with a null body, so every parameter travels in the URL query.
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, (JSONObject) null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// optString yields "" when code is absent, so a reply without a code takes
						// the 101 branch.
						String resultCode = response.optString("code");
						if (resultCode.equals("1")) {
							Message msg = new Message();
							msg.what = 100;
							// Only the success message carries the book id in obj; 101 messages
							// leave obj null.
							msg.obj = bookId;
							callback.onMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 101;
							callback.onMessage(msg);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Message msg = new Message();
						msg.what = 101;
						callback.onMessage(msg);
					}
				});
		// deleteBook returns at once; the callback runs later, when Volley delivers the response
		// or the error.
		BaseApplication.getInstance().getRequestQueue().add(req);
	}
}
