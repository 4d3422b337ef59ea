/*
 * Fetches a book catalog with Volley and saves it to a file inside parseNetworkResponse, which
 * Volley runs off the main thread. Only whether the save succeeded is delivered. The folder choice
 * needs loggedIn and isBuy both true to pick the book folder.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.request;

import android.os.Environment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.frame.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * 获取书籍目录(GET). 回复为 {"code":"1","catalog":"<目录xml>"} 或目录xml本身; 目录写入
 * 外部存储/(已登录且已购 ? 书籍目录 : 试读目录)/bookId/目录文件名, 成功时交付true.
 */
public class EbookCatalogRequest extends Request<Boolean> {

	private Response.Listener<Boolean> listener;
	private String bookId;
	private boolean loggedIn;
	private boolean isBuy;

	public EbookCatalogRequest(String bookId, boolean loggedIn, boolean isBuy, String url,
			Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.bookId = bookId;
		this.loggedIn = loggedIn;
		this.isBuy = isBuy;
		this.listener = listener;
	}

	@Override
	protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
		boolean saved = false;
		try {
			// Trimmed so leading whitespace does not hide the opening brace of a JSON reply.
			String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers)).trim();
			String catalog = body;
			if (body.startsWith("{")) {
				JSONObject jsonObject = new JSONObject(body);
				// A JSON reply with a code other than "1" yields null, and nothing is written. A
				// non-JSON body is saved as it is.
				catalog = "1".equals(jsonObject.optString("code")) ? jsonObject.optString("catalog") : null;
			}
			if (StringUtils.isNotEmpty(catalog)) {
				String path = loggedIn && isBuy ? AppConfig.getBookPath() : AppConfig.getTryPath();
				// If the folder cannot be made, opening the file throws and saved stays false.
				File dir = new File(Environment.getExternalStorageDirectory(), path + File.separator + bookId);
				dir.mkdirs();
				// An existing catalog file is overwritten, and the text is always written as
				// UTF-8.
				FileOutputStream out = new FileOutputStream(new File(dir, AppConfig.getListFileName()));
				try {
					out.write(catalog.getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// Reached only after both the write and the close succeed.
				saved = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Response.success(saved, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(Boolean response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}
}
