/*
 * Decides on a background thread whether to show a reminder about wrongly answered questions, and
 * gathers the counts for it. buildErrorTip first compares the stored last-show date with today.
 * Only when they differ and the user is logged in does it query QuestionDao. The map always has
 * SHOULD_SHOW_TIP, and it has ERROR_SUM, LAST_ERROR_SUM and LAST_SHOW_DATE only in the queried
 * case.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReviewTipTask extends AsyncTask<Void, Void, Object> {
	@Override
	@SuppressLint("SimpleDateFormat")
	protected Object doInBackground(Void... params) {
		return buildErrorTip(params);
	}

	/**
	 * 进行错题提醒的处理
	 */
	@SuppressLint("SimpleDateFormat")
	protected Map<String, Object> buildErrorTip(Void... params) {
		Map<String, Object> result = new HashMap<String, Object>();
		// 首先判断当前时间与上次显示时间是否是同一天
		String lastShowTime = AppSettings.getInstance().getLastShowTime();
		SimpleDateFormat dataForm = new SimpleDateFormat("yyyy-MM-dd");
		// Both sides use the yyyy-MM-dd form, so this is a same-day check; a stored value in any
		// other form never matches.
		boolean lastEqualNow = lastShowTime.equals(dataForm.format(new Date()));
		String memberId = PageExtra.getMemberId();
		if (!lastEqualNow && AppUtils.isLoggedIn()) {
			QuestionDao dao = new QuestionDao();
			// 获取上次显示时间
			String preTime = dao.queryLatestMisQuestionTime(memberId);
			// 获取当前的总错题量
			int errorQuesCount = dao.countRecords("QZ_MEMBER_MIS_QUES", memberId, null);
			// 获取上次显示提醒之间新增的错题量
			int newErrorQuesCount = dao.countRecords("QZ_MEMBER_MIS_QUES", memberId, preTime);
			// 上次的显示时间
			if (preTime != null && preTime.length() >= 10) {
				// Keeps the first ten characters, the yyyy-MM-dd part of a timestamp, so it
				// compares with today's date below; shorter or null values stay as they are.
				preTime = preTime.substring(0, 10);
			}
			// The tip shows when either count is non-zero and the latest wrong answer is not from
			// today. For example, total 5 and new 0 with a latest date from an earlier day gives
			// true.
			boolean show = (errorQuesCount != 0 || newErrorQuesCount != 0) && (!dataForm.format(new Date()).equals(preTime));
			result.put("SHOULD_SHOW_TIP", show);
			result.put("ERROR_SUM", errorQuesCount);
			result.put("LAST_ERROR_SUM", newErrorQuesCount);
			result.put("LAST_SHOW_DATE", preTime);
		} else {
			result.put("SHOULD_SHOW_TIP", false);
		}
		return result;
	}
}
