/*
 * Stores a question locally first, then, when the network is up, sends it to the server with
 * signed form parameters. The local row id is returned at once so the caller can link the Volley
 * response to that row. With no network, the error listener is called right away with a null error
 * instead of sending anything.
 */
package com.obdera.chinaacc.ebook.pad.faq.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.request.FaqSubmitRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.util.Date;
import java.util.Map;

/**
 * 答疑提交操作类
 */
public class FaqSubmitter {

	/**
	 * An existing draft ("1") is updated in place and keeps its row id. Any other question is
	 * flagged as a draft and inserted, and the new row id is returned; e.g. an insert returning 42
	 * gives "42".
	 */
	public static String submitFaq(Context context, Faq faq, Response.Listener<Map<String, Object>> listener, Response.ErrorListener errorListener) {
		String rowId = faq.getRowId();//返回值
		UserFaqDao faqDao = new UserFaqDao();
		if ("1".equals(faq.getIsDraft())) {// 草稿
			faqDao.updateById(faq);
		} else {
			faq.setIsDraft("1");
			long ret = faqDao.insert(faq);
			rowId = ret + "";
			faq.setRowId(ret + "");
		}
		if (NetworkUtils.isNetworkAvailable(context)) {//网络可用
			final String currentTime = DateUtil.formatDateTime(new Date());
			String apiPath = ApiUrls.SUBMIT_FAQ;
			// The signature is the MD5 of member id, timestamp and personal key; "time" carries
			// the same timestamp for the server to check.
			String pkey = Md5Util.md5Hex(PageExtra.getMemberId() + currentTime + AppConfig.getPersonalKey());
			String requestUrl = AppConfig.getMemberApi() + apiPath;
			FaqSubmitRequest request = new FaqSubmitRequest(requestUrl, listener, errorListener, faq);//请求提交答疑
			try {
				// 请求参数列表
				Map<String, String> paramsMap = request.getParams();
				paramsMap.put("pkey", pkey);
				paramsMap.put("time", currentTime);
				paramsMap.put("uid", PageExtra.getMemberId());
				paramsMap.put("userName", PageExtra.getUserNick());
				paramsMap.put("productID", faq.getBookId());
				paramsMap.put("platformSource", "1");
				paramsMap.put("content", faq.getFaqContent());
				paramsMap.put("title", buildTitle(faq));
				// topicID is sent only when isTopic is "0".
				if ("0".equals(faq.getIsTopic())) {//主题相关
					paramsMap.put("topicID", faq.getTopicId());
				}
				String bname = faq.getBookName();
				paramsMap.put("productName", bname);
				if (!StringUtils.isEmpty(faq.getChapterId())) {
					paramsMap.put("chapterID", faq.getChapterId());
					String chname = faq.getChapterName();
					// A literal "null" text from stored data is sent as an empty string, for names
					// and for the section id.
					if (StringUtils.isEmpty(chname) || "null".equals(chname)) {
						chname = "";
					}
					paramsMap.put("chapterName", chname);
				}
				if (!StringUtils.isEmpty(faq.getSectionId())) {
					paramsMap.put("selectionID", "null".equals(faq.getSectionId()) ? "" : faq.getSectionId());
					String sname = faq.getSectionName();
					if (StringUtils.isEmpty(sname) || "null".equals(sname)) {
						sname = "";
					}
					paramsMap.put("selectionName", sname);
				}
				// A reply (type "1") sends the parent questionID. Other questions send their text
				// position only when selected is false and startPtag is set.
				if ("1".equals(faq.getFaqType())) {//回复答疑
					paramsMap.put("questionID", faq.getQuestionId());
				} else {// 普通答疑
					if (!faq.selected && faq.getStartPtag() != null) {// 没有原文位置（如全部提问列表中的记录）时不传位置
						paramsMap.put("startPtag", faq.getStartPtag());
						paramsMap.put("startPosition", faq.getStartPosition());
						paramsMap.put("endPtag", faq.getEndPtag());
						paramsMap.put("endPosition", faq.getEndPosition());
						paramsMap.put("pieceID", faq.getPieceId());
						paramsMap.put("pieceName", faq.getPieceName());
					}
				}
				paramsMap.put("pointContext", faq.getQuoteContent());
				paramsMap.put("faqFlag", faq.getFaqType());
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
			BaseApplication.getInstance().getRequestQueue().add(request);//加入请求队列
		} else {//网络不可用
			// The error listener is called on the caller's thread with a null error, so it must
			// accept null.
			errorListener.onErrorResponse(null);
		}
		return rowId;
	}

	/**
	 * Builds "book>chapter" and adds ">section" only when the section name is non-empty and not
	 * "null"; e.g. book A, chapter B, section "null" gives "A>B". A null chapter is appended as
	 * the text "null".
	 */
	private static String buildTitle(Faq faq) {
		StringBuilder titleBuilder = new StringBuilder();
		titleBuilder.append(faq.getBookName())
		        .append(">")
		        .append(faq.getChapterName());
		if (faq.getSectionName() != null && !"null".equals(faq.getSectionName()) && !StringUtils.isEmpty(faq.getSectionName())) {
			titleBuilder.append(">")
			        .append(faq.getSectionName());
		}
		return titleBuilder.toString();
	}

}
