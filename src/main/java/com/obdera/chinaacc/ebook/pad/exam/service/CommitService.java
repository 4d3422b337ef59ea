/*
 * Runs on IntentService's worker thread, so each Volley request is made blocking through a
 * RequestFuture that waits up to 30 seconds. It returns early when there is no member id or no
 * network. Otherwise it works through both tables: deleted rows are sorted by book id and split
 * into runs of equal id, with one request per run. uploadMarked is then called once. Local rows
 * change only after a reply with code "1"; timeouts, exceptions and other codes leave them for a
 * later run. Each request carries an MD5 pkey built from its parameters and the personal key.
 */
package com.obdera.chinaacc.ebook.pad.exam.service;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.toolbox.RequestFuture;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamKillQuesRequest;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamQuesUploadRequest;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交服务，将用户的操作提交到服务器
 * <p>
 * 永久删除的收藏题、错题(isDelete = 1)按书分组，以 QUES_OPERATE 接口 operateType "2" 通知服务器，
 * 服务器确认后删除本地记录；未上传(isUpload = 0)的收藏题和出错记录以 UPLOAD_MEMBER_QUES 接口上传，
 * 服务器确认后收藏题标为已上传、出错记录删除。失败的保留到下次启动服务时再提交。
 */
public class CommitService extends IntentService {

	/**
	 * Both tables go through the delete pass; only the favourites table is queried for
	 * not-uploaded rows in uploadMarked.
	 */
	private static final String[] TABLES = { "QZ_MEMBER_FAV_QUES", "QZ_MEMBER_MIS_QUES" };

	public CommitService() {
		super("CommitService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uid = PageExtra.getMemberId();
		if (StringUtils.isEmpty(uid) || !NetworkUtils.isNetworkAvailable(this)) {
			return;
		}
		QuestionDao questionDao = new QuestionDao();
		for (String table : TABLES) {
			List<MemberQues> questions = questionDao.queryDeletedQuestions(table, uid);
			// sortQuestions sorts this list in place, so the run scan below can rely on equal book
			// ids being adjacent.
			sortQuestions(questions);
			// 同一本书的题目一次提交
			int start = 0;
			// Run scan: sorted ids A, A, B give the groups [0,2) and [2,3), so two requests are
			// made; equalsId lets null ids form a run of their own.
			while (start < questions.size()) {
				String ebookId = questions.get(start).getEbookId();
				int end = start + 1;
				while (end < questions.size() && equalsId(ebookId, questions.get(end).getEbookId())) {
					end++;
				}
				// subList is a view of questions, used only before start moves past it.
				List<MemberQues> group = questions.subList(start, end);
				// Records are deleted only after the server confirms; a failed run is left in
				// place, and the loop goes on to the next book.
				if (commitDeleted(uid, ebookId, group)) {
					for (MemberQues question : group) {
						questionDao.deleteQuestionRecord(table, uid, question.getQuesId());
					}
				}
				start = end;
			}
		}
		uploadMarked(uid, questionDao);
	}

	/**
	 * 上传未上传的收藏题和出错记录，服务器返回code为"1"时收藏题标为已上传并删除出错记录
	 */
	private void uploadMarked(String uid, QuestionDao questionDao) {
		List<MemberQues> favorites = questionDao.queryNotUploadedQuestions("QZ_MEMBER_FAV_QUES", uid);
		List<MemberQues> errors = questionDao.queryErrorRecords(uid);
		// With nothing to send, no request is made.
		if (favorites.isEmpty() && errors.isEmpty()) {
			return;
		}
		// The same time value goes into both the time parameter and the pkey, so the two match.
		String time = DateUtil.now();
		RequestFuture<Map<String, Object>> future = RequestFuture.newFuture();
		ExamQuesUploadRequest request = new ExamQuesUploadRequest(
				AppConfig.getMemberApi() + ApiUrls.UPLOAD_MEMBER_QUES, future, future);
		try {
			Map<String, String> params = request.getParams();
			params.put("uid", uid);
			params.put("time", time);
			params.put("favQues", toJson(favorites, false));
			params.put("errorRecords", toJson(errors, true));
			params.put("pkey", Md5Util.md5Hex(uid + time + AppConfig.getPersonalKey()));
			BaseApplication.getInstance().getRequestQueue().add(request);
			// A timeout or request error throws here and is caught below, so no local row changes.
			Map<String, Object> result = future.get(30, TimeUnit.SECONDS);
			if (result == null || !"1".equals(result.get("code"))) {
				return;
			}
		} catch (Exception e) {
			Logger.error("CommitService", "上传收藏题和出错记录失败: " + e);
			return;
		}
		// One update entry, isUpload set to "1", is reused for every favourite.
		Map<String, String> uploaded = new HashMap<String, String>();
		uploaded.put("key", "isUpload");
		uploaded.put("value", "1");
		for (MemberQues question : favorites) {
			questionDao.updateQuestion("QZ_MEMBER_FAV_QUES", uid, question.getQuesId(),
					Collections.singletonList(uploaded));
		}
		if (!errors.isEmpty()) {
			// Error records are cleared for the member in one call rather than by the ids that
			// were sent.
			questionDao.deleteErrorRecords(uid);
		}
	}

	/**
	 * 题目的书、章、节、时间(及出错记录的答案)组成JSON数组
	 */
	private static String toJson(List<MemberQues> questions, boolean withAnswer) {
		JSONArray array = new JSONArray();
		for (MemberQues question : questions) {
			// A JSONException on one field is logged, and the partly filled item is still added to
			// the array.
			JSONObject item = new JSONObject();
			try {
				item.put("questionID", question.getQuesId());
				item.put("ebookID", question.getEbookId());
				item.put("chapterID", question.getChapterId());
				item.put("sectionID", question.getSectionId());
				item.put("createTime", question.getCreateTime());
				if (withAnswer) {
					item.put("userAnswer", question.getAnswerText());
				}
			} catch (JSONException e) {
				Logger.error("CommitService", e.toString());
			}
			array.put(item);
		}
		return array.toString();
	}

	/**
	 * 通知服务器永久删除一本书的题目，服务器返回code为"1"时返回true
	 */
	private boolean commitDeleted(String uid, String ebookId, List<MemberQues> questions) {
		String time = DateUtil.now();
		String quesIds = joinQuestionIds(questions);
		// The pkey covers the joined ids; for example, uid "u1" and ids "q1,q2" hash "u1q1,q2",
		// then the time, then the personal key.
		String pkey = Md5Util.md5Hex(uid + quesIds + time + AppConfig.getPersonalKey());
		RequestFuture<Map<String, Object>> future = RequestFuture.newFuture();
		ExamKillQuesRequest request = new ExamKillQuesRequest(AppConfig.getMemberApi() + ApiUrls.QUES_OPERATE,
				future, future);
		try {
			Map<String, String> params = request.getParams();
			params.put("time", time);
			params.put("uid", uid);
			params.put("questionID", quesIds);
			// A null book id is sent as an empty string.
			params.put("ebookID", ebookId == null ? "" : ebookId);
			params.put("operateType", "2");
			params.put("pkey", pkey);
			BaseApplication.getInstance().getRequestQueue().add(request);
			Map<String, Object> result = future.get(30, TimeUnit.SECONDS);
			return result != null && "1".equals(result.get("code"));
		} catch (Exception e) {
			Logger.error("CommitService", "提交删除的题目失败: " + e);
			return false;
		}
	}

	private static boolean equalsId(String a, String b) {
		// Null-safe equality: two nulls are equal, but null and any string are not.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 按书id排序，使同一本书的题目相邻
	 */
	public static void sortQuestions(List<MemberQues> questions) {
		Collections.sort(questions, new Comparator<MemberQues>() {
			@Override
			public int compare(MemberQues q1, MemberQues q2) {
				// Null ids compare as the empty string; Collections.sort is stable, so questions
				// keep their order within a book.
				String id1 = q1.getEbookId() == null ? "" : q1.getEbookId();
				String id2 = q2.getEbookId() == null ? "" : q2.getEbookId();
				return id1.compareTo(id2);
			}
		});
	}

	/**
	 * 题目id以","连接
	 */
	public static String joinQuestionIds(List<MemberQues> questions) {
		// For example, q1, q2 and q3 give "q1,q2,q3"; an empty list gives "".
		StringBuilder ids = new StringBuilder();
		for (MemberQues question : questions) {
			if (ids.length() > 0) {
				ids.append(",");
			}
			ids.append(question.getQuesId());
		}
		return ids.toString();
	}
}
