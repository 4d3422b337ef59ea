/*
 * A Volley GET whose reply is decoded and parsed off the main thread in parseNetworkResponse, then
 * handed to the listener by deliverResponse. parseJson maps each element of bookListInfo to a
 * Book. It copies fields by their JSON keys with opt getters, so missing keys become empty
 * strings, 0 or false instead of errors.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书城书籍列表请求(GET). 结果: "code", "msg", 以及code为"1"时的"bookListInfo"(List<Book>, 不为null).
 * 无法解析的回复交付null.
 */
public class BookListRequest extends Request<Map<String, Object>> {

	private Response.Listener<Map<String, Object>> listener;

	public BookListRequest(String url, Response.Listener<Map<String, Object>> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
		// Any exception while decoding or parsing leaves map null. The reply still counts as a
		// success, so the listener gets the null and the error listener is not called.
		Map<String, Object> map = null;
		try {
			// parseCharset takes the charset from Content-Type and falls back to ISO-8859-1 when
			// none is named.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			map = parseJson(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cache headers are parsed so the request queue can cache the reply as its headers allow.
		return Response.success(map, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(Map<String, Object> response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	/*
	 * 解析书籍列表json
	 */
	private Map<String, Object> parseJson(String json) throws Exception {
		JSONObject jsonObject = new JSONObject(json);
		Map<String, Object> map = new HashMap<String, Object>();
		// optString turns a missing code into an empty string, so the map always holds "code".
		String code = jsonObject.optString("code");
		map.put("code", code);
		// msg is added only when present, and getString also turns a number into its text.
		if (jsonObject.has("msg")) {
			map.put("msg", jsonObject.getString("msg"));
		}
		if ("1".equals(code)) {
			List<Book> books = new ArrayList<Book>();
			JSONArray array = jsonObject.optJSONArray("bookListInfo");
			// A missing or non-array bookListInfo gives an empty list, since optJSONArray returns
			// null and the loop condition checks for it.
			for (int i = 0; array != null && i < array.length(); i++) {
				// An element that is not an object throws, so one bad entry makes the whole result
				// null.
				JSONObject jsonBook = array.getJSONObject(i);
				Book book = new Book();
				book.setBookId(jsonBook.optString("productID"));
				book.setBookMajorId(jsonBook.optString("classID"));
				book.setBookTopicId(jsonBook.optString("smallClassID"));
				book.setBookName(jsonBook.optString("productName"));
				book.setCoverUrl(jsonBook.optString("picPath"));
				book.setBookAuthor(jsonBook.optString("author"));
				book.setBookIntroAuthor(jsonBook.optString("introAuthor"));
				book.setBookPublisher(jsonBook.optString("publisher"));
				book.setBookPublishDate(jsonBook.optString("publishDate"));
				book.setBookPage(jsonBook.optString("page"));
				book.setBookContent(jsonBook.optString("content"));
				book.setBookInitPrice(jsonBook.optString("initPrice"));
				book.setBookPrice(jsonBook.optString("price"));
				book.setBookRecommend(jsonBook.optString("recommend"));
				// optBoolean accepts true or the string "true"; anything else, including a missing
				// key, stores 0.
				book.setBookCanUseCard(jsonBook.optBoolean("canUseCard") ? 1 : 0);
				book.setBookOos(jsonBook.optBoolean("oos") ? 1 : 0);
				book.setBookIsbn(jsonBook.optString("isbn"));
				book.setSalePriceText(jsonBook.optString("accountRat"));
				// 销量("N本已售")
				book.setSaleCount(jsonBook.optString("saleNum"));
				book.setListNum(jsonBook.optString("bookNumber"));
				// A missing or non-numeric isBuy becomes 0.
				book.setIsBuy(jsonBook.optInt("isBuy"));
				books.add(book);
			}
			map.put("bookListInfo", books);
		}
		return map;
	}
}
