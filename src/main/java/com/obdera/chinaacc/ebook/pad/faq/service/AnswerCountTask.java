/*
 * Fetches per-book answer counts and stores each one in FaqPrefs under its book id, plus their sum
 * under "faq_all_answer_count". A single instance is created lazily and keeps the first Context it
 * is given. The fetch is skipped when there is no network or PageExtra.isAutoPlay() is false. The
 * request is signed with pkey, the MD5 of user id, formatted time and personal key, and all three
 * values go into the query string. Both the error path and a successful non-empty result clear the
 * shared instance, so the next getInstance builds a new one.
 */
package com.obdera.chinaacc.ebook.pad.faq.service;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.faq.model.FaqAnswer;
import com.obdera.chinaacc.ebook.pad.faq.prefs.FaqPrefs;
import com.obdera.chinaacc.ebook.pad.faq.request.AnswerCountRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 答疑回复数量任务
 */
public class AnswerCountTask {

	/**
	 * This context is used for the network check and for writing preferences.
	 */
	private Context context;
        
	public AnswerCountTask(Context context) {
		this.context = context;
	}

    private static AnswerCountTask instance = null;
    /**
     * Later calls return the existing instance and ignore their context argument until a listener
     * clears it.
     */
    public static AnswerCountTask getInstance(Context context) {
        if (instance == null) {
            instance = new AnswerCountTask(context);
        }

        return instance;
    }
    
	/** 获取各书籍答疑回复数量 */
	public void fetchAnswerCounts() {
		final String userID = PageExtra.getMemberId();
		boolean isAutoPlay = PageExtra.isAutoPlay();
		if (!NetworkUtils.isNetworkAvailable(context) || !isAutoPlay) {
			return;
		}
		Logger.info("main", "TimeTask");
		final String pkeytime = DateUtil.formatDateTime(new Date());
		// Example: user "u1" at time T hashes the string "u1" + T + personal key. The same T is
		// also sent as "time".
		final String pkey = Md5Util.md5Hex(userID + pkeytime
				+ AppConfig.getPersonalKey());
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", userID);
		params.put("pkey", pkey);
		params.put("time", pkeytime);
		String urlQuestion = AppConfig.getMemberApi()
				+ ApiUrls.FAQ_ANSWER_COUNT;
		// The parameters go into the URL because AnswerCountRequest is a GET.
		urlQuestion = StringUtils.buildUrl(urlQuestion, params);
		AnswerCountRequest answerRequest = new AnswerCountRequest(urlQuestion,
				listener, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Clearing the singleton only affects future getInstance calls, and this
						// object stays usable.
						instance = null;
						Logger.info("main", "error");
					}

				});
		BaseApplication.getInstance().getRequestQueue().add(answerRequest);
	}

	Response.Listener<List<FaqAnswer>> listener = new Response.Listener<List<FaqAnswer>>() {
		@Override
		public void onResponse(List<FaqAnswer> data) {
			// Null means the reply's code was not "1" or its body was empty.
			if (data == null) {
				Logger.info("main", "参数错误");
				return;
			}
			if (data.size() == 0) {
				Logger.info("main", "无数据");
				return;
			}
			int allCount = 0;
			for (FaqAnswer faqAnswer : data) {
				FaqPrefs.savePref(context,
						faqAnswer.getBookId(), faqAnswer.getFaqCount());
				// Example: counts "3" and "5" save each book's count and then a total of "8". Each
				// count is parsed as an int.
				allCount += Integer.parseInt(faqAnswer.getFaqCount());
			}
			FaqPrefs.savePref(context,
					"faq_all_answer_count", String.valueOf(allCount));
			Logger.info("FaqAnswerSuccessListener",
					"BaseUI FaqAnswerSuccessListener : " + allCount);
            // Only a non-empty result clears the instance. Null or empty results return early and
            // keep it.
            instance = null;
		}

	};
}
