/*
 * Volley POST request that fetches the whole FAQ list and turns the JSON reply into Faq objects.
 * parseNetworkResponse decodes the body with the charset from the response headers and passes it
 * to parseFaqList. Volley then calls deliverResponse, which casts the raw result and hands it to
 * the listener through deliverFaqs. An empty body or a code other than "1" reaches the listener as
 * null, while code "1" with no faqList gives an empty list. isBlank backs the fallback that fills
 * the book name and type of scanned-card entries.
 */
package com.obdera.chinaacc.ebook.pad.faq.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取所有答疑列表
 */
public class FaqGetAllListRequest extends Request {
	private String tag = "FaqGetAllListRequest";
	/** 请求结果回调 */
	private Response.Listener<List<Faq>> listener;
	/**
	 * Volley sends this map as the POST form body through getParams; it starts empty.
	 */
	Map<String, String> params = null;

	public FaqGetAllListRequest(String url, Response.Listener<List<Faq>> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
		params = new HashMap<String, String>();
	}

	/**
	 * Always returns success, so a null list (empty body, unsupported charset or refused code)
	 * goes to the listener and not to the error listener.
	 */
	@Override
	protected Response<List<Faq>> parseNetworkResponse(NetworkResponse response) {
		List<Faq> resp = null;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Logger.info(tag, "response result = " + jsonString);
			if (!TextUtils.isEmpty(jsonString)) {
				resp = parseFaqList(jsonString);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Response.success(resp, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(Object response) {
		// The class extends raw Request, so the parsed value arrives as Object and is cast back to
		// the list built in parseNetworkResponse.
		List<Faq> resp = (List<Faq>) response;
		deliverFaqs(resp);
	}

	protected void deliverFaqs(List<Faq> faqs) {
		if (this.listener != null) {
			this.listener.onResponse(faqs);
		}
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	/**
	 * 解析请求回来的结果，并放到相应的对象里
	 */
	private List<Faq> parseFaqList(String json) {
		List<Faq> faqList = new ArrayList<Faq>();
		if (!StringUtils.isNotEmpty(json)) {
			return faqList;
		}
		JSONObject object = null;
		try {
			object = new JSONObject(json);
			String code = object.optString("code");
			// Only code "1" yields a list; any other code turns the result into null, which is
			// distinct from the empty list of a successful reply with no entries.
			if (code != null && code.equals("1")) {
				if (object.has("faqList")) {
					JSONArray arrays = object.getJSONArray("faqList");
					int length = arrays.length();
					// Each array entry is copied field by field into a Faq; optString gives an
					// empty string for a missing key, so an absent field does not throw.
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject = arrays.getJSONObject(i);
						Faq faq = new Faq();
						faq.setSubmitDate(jsonObject.optString("createTime"));
						faq.setAnswerer(jsonObject.optString("answerer"));
						faq.setFaqId(jsonObject.optString("faqID"));
						faq.setFaqContent(jsonObject.optString("content"));
						faq.setIsTopic(jsonObject.optString("isTopic"));
						faq.setBoardId(jsonObject.optString("boardID"));
						faq.setTopicId(jsonObject.optString("topicID"));
						faq.setCategoryId(jsonObject.optString("categoryID"));
						faq.setIsAnswer(jsonObject.optString("isAnswer"));
						faq.setBookId(jsonObject.optString("productID"));
						faq.setBookName(jsonObject.optString("productName"));
						faq.setChapterId(jsonObject.optString("chapterID"));
						faq.setChapterName(jsonObject.optString("chapterName"));
						faq.setSectionId(jsonObject.optString("sectionID"));
						faq.setSectionName(jsonObject.optString("selectionName"));
						faq.setQuestionId(jsonObject.optString("questionID"));
						faq.setQuoteContent(jsonObject.optString("pointContext"));
						faq.setIsRead(jsonObject.optString("isRead"));
						faq.setAnswerDate(jsonObject.optString("answerTime"));
						faq.setFaqType(jsonObject.optString("faqFlag"));
						faq.setAnswerContent(jsonObject.optString("answer1"));
						faq.setStartPtag(jsonObject.optString("startPtag"));
						faq.setStartPosition(jsonObject.optString("startPosition"));
						faq.setEndPtag(jsonObject.optString("endPtag"));
						faq.setEndPosition(jsonObject.optString("endPosition"));
						faq.setPieceId(jsonObject.optString("pieceID"));
						faq.setPieceName(jsonObject.optString("pieceName"));
						// Entries coming from the server are always marked as not drafts.
						faq.setIsDraft("0");
						faq.setOldContent(jsonObject.optString("preContext"));
						// 扫描中的二维码和蜂博士
						if(isBlank(faq.getFaqType())||"3456".contains(faq.getFaqType())){
							faq.setBookName(jsonObject.optString("title"));
							if(isBlank(faq.getFaqType())){
								if(faq.getBookName()!=null&&faq.getBookName().endsWith("\u4e8c\u7ef4\u7801\u626b\u63cf")){
									faq.setFaqType("4");
								}else if(faq.getBookName()!=null&&faq.getBookName().endsWith("\u8702\u535a\u58eb\u77e5\u8bc6\u70b9")){
									faq.setFaqType("6");
								}
							}
						}
						faqList.add(faq);
					}
				}
			} else {
				faqList = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return faqList;
	}

	/**
	 * 判断字符串 null,"","null",全部空白的情况
	 */
	public boolean isBlank(String contents) {
	    // The literal text "null" counts as blank, along with null and empty. After that, only
	    // space, tab, CR and LF count as whitespace, so " \n" is blank but a non-breaking space is
	    // not.
	    if (null == contents || "".equals(contents) || "null".equals(contents)) {
	        return true;
	    }
	    for (int i = 0; i < contents.length(); ++i) {
	        char c = contents.charAt(i);
	        if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
	            return false;
	        }
	    }
	    return true;
	}
}
