/*
 * Fetches the bookshelf list with a Volley GET and turns the JSON reply into a map of two Book
 * lists. Volley calls parseNetworkResponse on its worker thread. That method decodes the body and
 * hands it to parseBookJson. The resulting map, or null, then goes through deliverResponse and
 * notifyListener to the listener on the main thread. In the map, key "1" holds recommended books
 * flagged as not bought, and key "0" holds the user's ordered books flagged as bought.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfRequest  extends Request<Map<String,List<Book>>>{

	
	/**
	 * Receives the parsed map; when null, results are dropped in notifyListener.
	 */
	private Response.Listener<Map<String,List<Book>>> listener;
	@Override
	protected void deliverResponse(Map<String,List<Book>> result) {
		notifyListener(result);
	}

	
	public BookShelfRequest(String url,
			Response.Listener<Map<String,List<Book>>> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<Map<String,List<Book>>> parseNetworkResponse(NetworkResponse response) {
		String parsed = null;
		Map<String,List<Book>> map = null;
		try {
			// The charset comes from the Content-Type header; Volley's parser falls back to
			// ISO-8859-1 when none is given.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Logger.log("BookShelfRequest", parsed);
			// An empty body skips parsing and leaves map null.
			if(!TextUtils.isEmpty(parsed)){
				 map = parseBookJson(parsed);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Success is reported even when decoding or JSON parsing failed and map is null, so a null
		// map reaches the listener rather than the error listener.
		return Response.success(map,
				HttpHeaderParser.parseCacheHeaders(response));
		

	}
	protected void notifyListener(Map<String,List<Book>> result) {
		if (listener != null) {
			listener.onResponse(result);
		}
	}
	/**
	 * Returns null for an empty string, for a missing or non-"1" code, or when a JSON lookup
	 * throws before the map exists. Otherwise the map holds only the keys whose arrays are
	 * present, so code "1" with neither array yields an empty map.
	 */
	private Map<String,List<Book>>parseBookJson(String bookJsonStr) {
		Map<String,List<Book>> map = null;
		if(StringUtils.isNotEmpty(bookJsonStr)){
			try {
				JSONObject jsonObject = new JSONObject(bookJsonStr);
				// getString throws when "code" is absent; the catch below then leaves the method
				// returning null.
				String code = jsonObject.getString("code");
				if("1".equals(code)){
					 map = new HashMap<String, List<Book>>();
					 List<Book> buyedList = new ArrayList<Book>();
					 List<Book> notBuyList = new ArrayList<Book>();
					if(jsonObject.has("recommendList")){
						JSONArray recommendArray = jsonObject.getJSONArray("recommendList");
						int length = recommendArray .length();
						for(int i =0 ;i<length;i++){
							JSONObject jsonBook = recommendArray.getJSONObject(i);
							Book book = new Book();
							// optString yields an empty string for absent fields, so missing book
							// fields never throw.
							book.setBookId(jsonBook.optString("productID"));
							book.setBookMajorId(jsonBook.optString("classID"));
							book.setBookTopicId(jsonBook.optString("smallClassID"));
							book.setBookMajorName(jsonBook.optString("publisher"));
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
							// optBoolean returns false when the key is missing or not a boolean,
							// so the stored flag becomes 0 then; canUseCard true gives 1.
							boolean canUseCard = jsonBook.optBoolean("canUseCard");
							if(canUseCard){
								book.setBookCanUseCard(1);
							}else{
								book.setBookCanUseCard(0);
							}
							boolean oos = jsonBook.optBoolean("oos");
							if(oos){
								book.setBookOos(1);
							}else{
								book.setBookOos(0);
							}
							book.setBookIsbn(jsonBook.optString("isbn"));
							// Only recommended books take a sale price text, read from accountRat;
							// they get no close time.
							book.setSalePriceText(jsonBook.optString("accountRat"));
							// Marks the book as not bought, matching the "1" key it is filed
							// under.
							book.setIsBuy(0);
							notBuyList.add(book);
						}
						map.put("1", notBuyList);
					}
					if(jsonObject.has("userOrderList")){
						JSONArray userOrderArray = jsonObject.getJSONArray("userOrderList");
						int length =userOrderArray.length();
						for(int i =0 ;i<length;i++){
							JSONObject jsonBook = userOrderArray.getJSONObject(i);
							Book book = new Book();
							book.setBookId(jsonBook.optString("productID"));
							book.setBookMajorId(jsonBook.optString("classID"));
							book.setBookTopicId(jsonBook.optString("smallClassID"));
							book.setBookMajorName(jsonBook.optString("publisher"));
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
							// Only ordered books carry a close time, from closeDate;
							// BookSyncRunnable uses it to choose between skipping and shelving a
							// book.
							book.setCloseTime(jsonBook.optString("closeDate"));
							boolean canUseCard = jsonBook.optBoolean("canUseCard");
							if(canUseCard){
								book.setBookCanUseCard(1);
							}else{
								book.setBookCanUseCard(0);
							}
							boolean oos = jsonBook.optBoolean("oos");
							if(oos){
								book.setBookOos(1);
							}else{
								book.setBookOos(0);
							}
							book.setBookIsbn(jsonBook.optString("isbn"));
							// Ordered books are flagged as bought and filed under key "0".
							book.setIsBuy(1);
							buyedList.add(book);
						}
						map.put("0", buyedList);
					}
				}
			} catch (JSONException e) {
				// After an exception the map is returned as far as it was filled. For example, a
				// bad userOrderList element still leaves the "1" list in place while the "0" key
				// is absent.
				e.printStackTrace();
			}
		}
		return map;
	}
}
