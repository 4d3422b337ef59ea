/*
 * Uploads a batch of locally saved exam attempts to the member API and, once the server accepts
 * them, deletes those attempts and their answers from the local database. run builds a Volley POST
 * request, fills its parameter map with the user, a timestamp, the app version, the answers JSON
 * from buildAnswersJson and a pkey hash over those same values, then adds it to the shared request
 * queue. The response listener runs later and is the only place rows are deleted. The delete
 * happens only when the reply's code is "1". On a network error or any other reply it only logs,
 * so this code leaves the rows in place.
 */
package com.obdera.chinaacc.ebook.pad.exam.prefs;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.network.ParamsStringRequest;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamPaper;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamRecord;
import com.obdera.chinaacc.ebook.pad.exam.service.ExamHistoryDao;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步答题记录
 *
 */
public class ExamSubmitTask extends Thread {
	/**
	 * Created in the constructor. The success callback uses it to remove both the history rows and
	 * their answer rows.
	 */
	private ExamHistoryDao historyDao;
	/**
	 * The same list feeds the request body and, on success, chooses which rows to delete, so it
	 * must not change between run and the callback.
	 */
	private ArrayList<ExamPaper> papers;
	/**
	 * Read once at construction, so a member change after that is not seen by this task.
	 */
	private String userId;
	private String submitUrl;
	private Context context;

	/**
	 * Only stores its inputs. Nothing is sent until the thread runs.
	 */
	public ExamSubmitTask(Context context, ArrayList<ExamPaper> papers) {
		this.papers = papers;
		this.context = context;
		userId = PageExtra.getMemberId();
		historyDao = new ExamHistoryDao();
	}

	@Override
	public void run() {
		super.run();
		// Computed on each run from the current member API base plus the submit path.
		submitUrl = AppConfig.getMemberApi() + ApiUrls.submitExam;
		ParamsStringRequest request = new ParamsStringRequest(
				Method.POST, submitUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.log("SubmitExamTask", response);
						try {
							JSONObject object = new JSONObject(response);
							// optString returns "" when code is missing, so a reply without it
							// counts as not accepted and nothing is deleted.
							if (object.optString("code").equals("1")) {
								// 删除数据库中记录
								historyDao.deleteExamHistories(papers);

								// Answers are removed one history id at a time, outside the
								// transaction that deleteExamHistories uses for the history rows.
								for (ExamPaper paper : papers) {
									historyDao.deleteAnswers(paper.getHistoryId()
											+ "");
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.log("SubmitExamTask", "onError");
					}
				});
		try {
			Map<String, String> params = request.getParams();
			// This one timestamp is sent as "time" and also hashed into pkey, so both always carry
			// the same value.
			String timestamp = DateUtil.formatDateTime(new Date());
			params.put("userID", userId);
			params.put("time", timestamp);
			params.put("platformSource", "1");
			params.put("version", AppInfoUtil.getVersionName(context));
			params.put("questionList", buildAnswersJson());
			// The hash covers userId, the questionList JSON, the literal "1" (the same value as
			// platformSource), the version name, the timestamp and the personal key, in that
			// order. If any of those fields changes, this concatenation has to change with it.
			String pkey = Md5Util.md5Hex(userId + params.get("questionList") + "1"
					+ AppInfoUtil.getVersionName(context) + timestamp + AppConfig.getPersonalKey());
			params.put("pkey", pkey);
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(request);
	}

	/**
	 * 构建每道题目的json，加入到总的json数组中
	 */

	private String buildAnswersJson() {
		// Builds
		// {"paperScores":[{"answers":[...],"spendTime":...,"createTime":...,"ebookID":...}]} with
		// one entry per paper. A paper with no non-empty answers is still sent, with an empty
		// answers array.
		JSONObject questionlist = null;
		try {
			questionlist = new JSONObject();
			JSONArray questionArray = new JSONArray();
			for (ExamPaper paper : papers) {
				JSONObject question = new JSONObject();
				JSONArray answerArray = new JSONArray();
				for (ExamRecord answer : paper.getRecords()) {
					// Rows with an empty userAnswer are left out of the request.
					if (!StringUtils.isEmpty(answer.getUserAnswer())) {

						JSONObject answerItem = new JSONObject();
						// These key-to-getter pairs are the same ones ExamHistoryDao.insertAnswer
						// uses to store the columns. For example, questionID comes from
						// getQuestionId. Keep both in step.
						answerItem.put("questionID", answer.getQuestionId());
						answerItem.put("userAnswer", answer.getUserAnswer());
						answerItem.put("userScore", answer.getUserScore());
						// chapterID, paperViewID and sectionID are left out when they are empty,
						// "0" or the literal string "null". For example, a chapterId of "0" sends
						// no chapterID key.
						if (StringUtils.isNotEmpty(answer.getChapterId())
								&& !"0".equals(answer.getChapterId())
								&& !"null".equals(answer.getChapterId())) {
							answerItem.put("chapterID", answer.getChapterId());
						}
						if (StringUtils.isNotEmpty(answer.getPaperId())
								&& !"0".equals(answer.getPaperId())
								&& !"null".equals(answer.getPaperId())) {
							answerItem.put("paperViewID",
									answer.getPaperId());
						}
						if (StringUtils.isNotEmpty(answer.getSectionId())
								&& !"0".equals(answer.getSectionId())
								&& !"null".equals(answer.getSectionId())) {
							answerItem.put("sectionID", answer.getSectionId());
						}
						answerArray.put(answerItem);
					}
				}

				question.put("answers", answerArray);
				question.put("spendTime", paper.getSpendTime());
				question.put("createTime", paper.getCreateTime());
				// ebookID is added only when it is non-empty. The other paper fields are always
				// written.
				if (StringUtils.isNotEmpty(paper.getEbookId())) {
					question.put("ebookID", paper.getEbookId());
				}
				questionArray.put(question);
			}
			questionlist.put("paperScores", questionArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If a put throws partway through, the object built so far is returned without
		// paperScores, which gives "{}".
		return questionlist == null ? "" : questionlist.toString();
	}

}
