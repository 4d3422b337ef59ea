/*
 * Converts question-type JSON objects into ExamInfo objects, one per array element.
 */
package com.obdera.chinaacc.ebook.pad.exam.util;

import com.obdera.chinaacc.ebook.pad.exam.entity.ExamInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionTypeParser {

	public ExamInfo parseQuestionType(JSONObject questionTypeObj) {
		if (questionTypeObj == null)
			return null;
		ExamInfo questionType = new ExamInfo();
		// Each key goes into an ExamInfo field with a different name; for example, createTime goes
		// into ebookId and sequence goes into createTime. Readers must use this mapping. optString
		// stores "" for a missing key.
		questionType.setUid(questionTypeObj.optString("quesTypeID"));
		questionType.setEbookId(questionTypeObj.optString("createTime"));
		questionType.setChapterId(questionTypeObj.optString("paperTypeName"));
		questionType.setSectionId(questionTypeObj.optString("quesViewType"));
		questionType.setQuesId(questionTypeObj.optString("status"));
		questionType.setUserAnswer(questionTypeObj.optString("description"));
		questionType.setCreateTime(questionTypeObj.optString("sequence"));
		questionType.setUpdateTime(questionTypeObj.optString("viewTypeName"));
		questionType.setRemark(questionTypeObj.optString("creator"));
		return questionType;
	}

	public List<ExamInfo> parseQuestionTypes(JSONArray quesArrayObj)
			throws JSONException {
		// A null or empty array yields null, not an empty list. An element that is not an object
		// makes getJSONObject throw JSONException.
		if (quesArrayObj == null || quesArrayObj.length() <= 0) {
			return null;
		}
		List<ExamInfo> qtypeList = new ArrayList<ExamInfo>();
		int len = quesArrayObj.length();
		ExamInfo memberQuestionType = null;
		for (int i = 0; i < len; i++) {
			JSONObject questionTypeObj = quesArrayObj.getJSONObject(i);
			memberQuestionType = parseQuestionType(questionTypeObj);
			qtypeList.add(memberQuestionType);
		}
		return qtypeList;
	}
}
