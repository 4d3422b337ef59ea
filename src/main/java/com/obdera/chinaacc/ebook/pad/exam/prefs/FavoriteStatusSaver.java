/*
 * Records a server list of favorited question ids as local favorite rows for one ebook, chapter
 * and section of the current member. saveFavorites parses the ids from favQuesStatusList, builds a
 * QuesBase for each one and writes them all inside one transaction on the DAO's database. If any
 * single save fails, the transaction ends without being marked successful, so none of the batch is
 * committed.
 */
package com.obdera.chinaacc.ebook.pad.exam.prefs;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesBase;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteStatusSaver {
	private String ebookId;
	private String chapterId;
	private String sectionId;
	private QuestionDao service;

	public FavoriteStatusSaver(String ebookId, String chapterId, String sectionId) {
		this.ebookId = ebookId;
		this.chapterId = chapterId;
		this.sectionId = sectionId;
		service = new QuestionDao();
	}

	/**
	 * 保存收藏状态（题）本地
	 *
	 * @param resultData
	 */
	public void saveFavorites(String resultData) {
		// Null or empty input writes nothing and opens no transaction.
		if (!TextUtils.isEmpty(resultData)) {
			List<String> questionIds = parseQuestionIds(resultData);
			String userId = PageExtra.getMemberId();
			SQLiteDatabase favDb = service.getDatabase();
			favDb.beginTransaction();

			for (String questionId : questionIds) {
				QuesBase ques = new QuesBase(ebookId, chapterId, sectionId, "",questionId, "", 0, 0, userId, "");
				if (!service.saveQuestionRecord("QZ_MEMBER_FAV_QUES", ques, false, true)) {
					// 保存失败时结束事务，不提交
					favDb.endTransaction();
					return;
				}
			}
			favDb.setTransactionSuccessful();
			favDb.endTransaction();
		}

	}

	/**
	 * 解析服务器回应的JSON，获取收藏状态
	 *
	 * @return
	 */
	private List<String> parseQuestionIds(String data) {

		List<String> list = new ArrayList<String>();
		JSONObject jobj;
		try {
			jobj = new JSONObject(data);

			JSONArray questionList = jobj.optJSONArray("favQuesStatusList");
			if (questionList != null && questionList.length() != 0) {
				int size = questionList.length();
				for (int i = 0; i < size; i++) {
					// An entry that is not a JSON object throws here; the catch below then returns
					// only the ids collected before it.
					JSONObject question = questionList.getJSONObject(i);
					// An entry without questionID adds an empty string rather than being skipped.
					list.add(question.optString("questionID"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;

	}
}
