/*
 * Uploads a question asked from a scanned card or a knowledge point and reports the outcome to a
 * MessageCallback as an Android Message. upload builds the POST fields, signs them with an MD5
 * pkey and queues a ParamsStringRequest on the application's request queue; the reply goes to
 * parseUploadResult. Message.what is 0 on code "1", with a ScanFaq holding the new topicID, faqID
 * and createTime. It is 1 with the server msg on any other code, and -2 on a network error or a
 * reply that is not JSON. The type string chooses which info object supplies the ids and which
 * card flag and title suffix are sent.
 */
package com.obdera.chinaacc.ebook.pad.faq.request;

import android.content.Context;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.app.network.ParamsStringRequest;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.faq.model.FaqInfo;
import com.obdera.chinaacc.ebook.pad.faq.model.FaqPageInfo;
import com.obdera.chinaacc.ebook.pad.faq.model.FaqStat;
import com.obdera.chinaacc.ebook.pad.faq.model.ScanFaq;
import com.obdera.chinaacc.ebook.pad.faq.prefs.MessageCallback;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.frame.util.StringUtils;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描答疑上传
 */
public class ScanFaqUploader {
	private ScanFaq submission;
	private String type;
	private MessageCallback handler;
	private Context context;
	private FaqStat questionInfo;
	private FaqInfo pointInfo;
	private boolean isTopic;
	/**
	 * Set only for follow-up posts and read only in the topic branches of upload.
	 */
	private String topicId;
	/**
	 * Card title from cardInfo, or empty when no card is given; upload appends a suffix when it is
	 * missing.
	 */
	private String title = "";
	private FaqPageInfo cardInfo;
	/**
	 * Last server msg. It is reused as the payload of a -2 message after a parse failure, where it
	 * may still be null.
	 */
	private String errorMessage;

	public ScanFaqUploader(Context context, ScanFaq submission, String type, FaqStat questionInfo, FaqInfo pointInfo,
			boolean isTopic, MessageCallback handler, FaqPageInfo cardInfo) {
		super();
		this.submission = submission;
		this.questionInfo = questionInfo;
		this.pointInfo = pointInfo;
		this.type = type;
		this.isTopic = isTopic;
		if(isTopic){
			this.topicId=submission.getTopicId();
		}
		this.cardInfo = cardInfo;
		if (cardInfo != null) {
			this.title = cardInfo.getTitle();
		}
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Nothing is reported when handler is null, because both callbacks check it before doing
	 * anything.
	 */
	public void upload() {
		String url = AppConfig.getMemberApi() + ApiUrls.SCAN_FAQ_UPLOAD;
		ParamsStringRequest request = new ParamsStringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.debug("ScanFaqUploadRequest", response);
						if (handler != null) {
							parseUploadResult(response);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (handler != null) {
							Message message = Message.obtain();
							// -2 marks a network failure; the VolleyError itself is not passed on.
							message.what = -2;
							handler.onMessage(message);
						}
					}
				});

		try {
			// Fields are put into the map returned by getParams(), filled in place before the
			// request is queued.
			Map<String, String> params = request.getParams();
			String formatDateTime = DateUtil.formatDateTime(new Date());
			String key = null;
			// Types "3" and "5" read questionInfo and every other type reads pointInfo, so the one used
			// must be non-null. The pkey joins uid, ids, the same time string sent as "time", "1"
			// and the personal key. Only the non-topic type "3" branch includes questionId.
			if("3".equals(type)||"5".equals(type)){//二维码
				if (isTopic) {
					key = Md5Util.md5Hex(PageExtra.getMemberId() + questionInfo.getBoardId() + formatDateTime + "1"
							+ AppConfig.getPersonalKey());
					params.put("topicID", topicId);
				} else {
					key = Md5Util.md5Hex(PageExtra.getMemberId() + questionInfo.getQuestionId() + questionInfo.getBoardId() + formatDateTime
							+ "1" + AppConfig.getPersonalKey());
					params.put("questionID", questionInfo.getQuestionId() + "");
					params.put("qpFlag", "1");
				}
				params.put("boardID", questionInfo.getBoardId() + "");
			}else{
				if (isTopic) {
					key = Md5Util.md5Hex(PageExtra.getMemberId() + pointInfo.getBoardId() + formatDateTime + "1"
							+ AppConfig.getPersonalKey());
					params.put("topicID", topicId);
				} else {
					key = Md5Util.md5Hex(PageExtra.getMemberId() + pointInfo.getBoardId() + formatDateTime + "1"
							+ AppConfig.getPersonalKey());
					params.put("pointID", pointInfo.getPointId() + "");
					params.put("qpFlag", "2");
				}
				params.put("boardID", pointInfo.getBoardId() + "");
			}
			params.put("pkey", key);
			params.put("time", formatDateTime);
			params.put("uid", PageExtra.getMemberId());
			params.put("userName", PageExtra.getUserName());
			params.put("content", submission.getContent());
			// "5" and "6" send card flag "2" with the second suffix, and "3" and "4" send flag "1"
			// with the first suffix. Combined with the id branch above, "5" takes ids from
			// questionInfo with flag "2", and "4" takes ids from pointInfo with flag "1". Other
			// types send neither a flag nor a title.
			if ("6".equals(type)||"5".equals(type)) {// 蜂博士知识点
				params.put("peakCardFlag", "2");
				// The suffix is appended only when it is missing, so it is never doubled. With an
				// empty title, the title sent is the suffix alone.
				if(!StringUtils.isEmpty(title)&&title.endsWith("\u8702\u535a\u58eb\u77e5\u8bc6\u70b9")){
					params.put("title", title);
				}else{
					params.put("title", title + "\u8702\u535a\u58eb\u77e5\u8bc6\u70b9");
				}
			}else if("3".equals(type)||"4".equals(type)){//扫描,需要加二维码扫描
				params.put("peakCardFlag", "1");
				if(!StringUtils.isEmpty(title)&&title.endsWith("\u4e8c\u7ef4\u7801\u626b\u63cf")){
					params.put("title", title);
				}else{
					params.put("title", title + "\u4e8c\u7ef4\u7801\u626b\u63cf");
				}
				// Card fields are optional: cardID is skipped when it is empty or "0", and paging
				// is skipped when total is 0. For example, pageIndex 3 with total 12 sends pageNum
				// "3" and totleNum "12".
				if (cardInfo != null) {
					if (!StringUtils.isEmpty(cardInfo.getCardId()) && !cardInfo.getCardId().equals("0")) {
						params.put("cardID", cardInfo.getCardId());
					}
					if (!StringUtils.isEmpty(cardInfo.getTotal() + "") && cardInfo.getTotal() != 0) {
						params.put("pageNum", cardInfo.getPageIndex() + "");
						params.put("totleNum", cardInfo.getTotal() + "");
					}
				}
			}
			params.put("platformSource", "1");
			params.put("version", AppInfoUtil.getVersionName(context));
			Logger.debug("ScanFaqUploadRequest", StringUtils.buildUrl(url, params));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(request);
	}

	/**
	 * 解析上传返回的数据
	 */
	private ScanFaq parseUploadResult(String json) {
		ScanFaq submission = new ScanFaq();
		JSONObject object;
		Message message = Message.obtain();
		try {
			object = new JSONObject(json);
			if (object != null) {
				// Only code "1" counts as success; any other code reports what 1 with the server's
				// msg.
				if ("1".equals(object.optString("code"))) {
					submission.setTopicId(object.optString("topicID"));
					submission.setFaqId(object.optString("faqID"));
					submission.setCreateTime(object.optString("createTime"));
					message.what = 0;
					message.obj = submission;
				} else {
					message.what = 1;
					errorMessage = object.optString("msg");
					message.obj = errorMessage;
				}
				handler.onMessage(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			message.what = -2;
			message.obj = errorMessage;
			handler.onMessage(message);
		}
		// The returned ScanFaq has its fields set only when the code was "1".
		return submission;
	}
}
