/*
 * Stores one downloaded batch of exam questions for a book, chapter and section in the local
 * database. parseAndSave saves the question types first. Then, inside one transaction, it saves
 * the ordinary questions, the parent questions of compound items, and the answer options. The
 * ordinary pass records each child's paper view id under its parent id in paperIdMap, and the
 * parent pass reads it back for parents that have none, so that order must hold. The map lives as
 * long as the instance, across batches. The return value says whether the batch was a full page of
 * 200, so the caller can ask for the next one.
 */
package com.obdera.chinaacc.ebook.pad.exam.prefs;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamInfo;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesAnswer;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesDetail;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionDao;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionTypeDao;
import com.obdera.chinaacc.ebook.pad.exam.util.QuestionTypeParser;
import com.obdera.frame.util.StringUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamDataSaver {
    /**
     * Maps a parent question id to the paperviewid of its children; when several children share a
     * parent, the last one saved wins.
     */
    private HashMap<String, String> paperIdMap = new HashMap<String, String>();
    /**
     * Defaults for questions whose chapterid, sectionID or ebookid field is missing or empty.
     */
    private String ebookId;
    private String chapterId;
    private String sectionId;

    public ExamDataSaver(String ebookId, String chapterId, String sectionId) {
        this.ebookId = ebookId;
        this.chapterId = chapterId;
        this.sectionId = sectionId;
    }


    /**
     * 解析题目数据, 并存入数据库
     */
    public boolean parseAndSave(String json) {
        boolean hasNext = false;
        try {
            JSONObject params = new JSONObject(json);
            // Any non-zero code, negative included, is treated as data. getInt throws when code is
            // missing or not numeric, and the catch below turns that into a false return.
            if (params.getInt("code") != 0) {
                JSONArray questions = params.optJSONArray("ebookQuesInfo");
                JSONArray parentQuestions = params.optJSONArray("ebookParentQues");
                JSONArray options = params.optJSONArray("ebookQuesOption");
                JSONArray typeArray = params.optJSONArray("quesTypeList");

                QuestionTypeParser questionTypeParser = new QuestionTypeParser();
                List<ExamInfo> examInfoList = questionTypeParser.parseQuestionTypes(typeArray);

                // The types are written outside the transaction, so they stay saved even when the
                // question writes below are rolled back.
                QuestionTypeDao questionTypeDao = new QuestionTypeDao();
                questionTypeDao.saveQuestionTypes(examInfoList);

                QuestionDao questionDao = new QuestionDao();
                SQLiteDatabase db = questionDao.getDatabase();
                // If any save throws, setTransactionSuccessful is skipped and endTransaction rolls
                // back every question and option of this batch; the exception then reaches the
                // outer catch. hasNext is assigned by the first pass, so a failure in a later pass
                // still returns that value.
                db.beginTransaction();
                try {
                    hasNext = saveQuestions(questions, questionDao, false);
                    saveQuestions(parentQuestions, questionDao, true);
                    // Options are written only when the ordinary question array is non-empty. Each
                    // option names its question through questionID rather than by position.
                    saveQuesOptions(questions, options, questionDao);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNext;
    }


    /**
     * 保存选项
     */
    private void saveQuesOptions(JSONArray questions, JSONArray options, QuestionDao questionDao) throws JSONException {
        if (questions != null && questions.length() > 0 && options != null) {
            int opLength = options.length();
            for (int k = 0; k < opLength; k++) {
                QuesAnswer option = new QuesAnswer();
                JSONObject object = options.getJSONObject(k);
                option.setQuestionId(object.optString("questionID"));
                option.setTag(object.optString("sequence"));
                option.setLabel(object.optString("quesValue"));
                option.setContent(object.optString("quesOption"));
                questionDao.saveQuestionOption(option);
            }
        }
    }

    /**
     * 保存题目, parent 表示是否是复合题的父题目
     * 父题目没有paperviewid时按题目ID从paperIdMap中查找, 因此解析父题目必须在其他题目之后
     *
     * @return 本批题目数为200时返回true
     */
    private boolean saveQuestions(JSONArray questions, QuestionDao questionDao, boolean parent) throws JSONException {
        boolean hasNext = false;
        if (questions != null && questions.length() > 0) {
            int length = questions.length();
            // A page counts as full only at exactly 200: 150 rows return false and 200 return
            // true, so a last page of exactly 200 leads to one more request.
            if (length == 200) {
                hasNext = true;
            }
            for (int i = 0; i < length; i++) {
                QuesDetail ques = new QuesDetail();
                JSONObject object = questions.getJSONObject(i);
                // getInt throws on a missing or non-numeric type id, which aborts and rolls back
                // the whole batch.
                ques.setQuesTypeId(object.getInt("quesTypeID"));
                ques.setCreateTime(object.optString("createTime"));
                ques.setLimitMinute(object.optString("limitMinute"));
                ques.setLecture(object.optString("lecture"));
                ques.setQuesId(object.optString("questionID"));
                ques.setRightAnswer(object.optString("answer"));
                // A missing score makes optString return an empty string, which Float.valueOf
                // rejects with NumberFormatException, again rolling back the batch.
                ques.setScore(Float.valueOf(object.optString("score")));
                ques.setAnalysis(object.optString("analysis"));
                ques.setSplitScore(object.optString("splitScore"));
                ques.setCreator(object.optString("creator"));
                ques.setTitle(object.optString("content"));
                ques.setModifyStatus(object.optString("modifyStatus"));
                ques.setParentId(object.optString("parentID"));
                // The three field names differ in case (chapterid, sectionID, ebookid) and must
                // match the reply's keys exactly.
                if (TextUtils.isEmpty(object.optString("chapterid")))
                    ques.setChapterId(chapterId);
                else
                    ques.setChapterId(object.optString("chapterid"));
                if (TextUtils.isEmpty(object.optString("sectionID")))
                    ques.setSectionId(sectionId);
                else
                    ques.setSectionId(object.optString("sectionID"));
                if (TextUtils.isEmpty(object.optString("ebookid")))
                    ques.setEbookId(ebookId);
                else
                    ques.setEbookId(object.optString("ebookid"));
                ques.setQuesViewType(object.optInt("quesViewType"));
                ques.setQuesNum(object.optString("sequence"));
                // The uid comes from the app settings, not from the reply.
                ques.setUid(AppSettings.getInstance().getUid());

                // Example: child C with parentID P and paperviewid X stores P to X in the ordinary
                // pass, and parent P arriving without paperviewid then gets X. A parent whose
                // children were never seen gets a null paper id. An ordinary question without
                // paperviewid gets no paper id set.
                String paperviewid = object.optString("paperviewid");
                if (StringUtils.isEmpty(paperviewid)) {
                    if (parent)
                        ques.setPaperId(paperIdMap.get(ques.getQuesId()));
                } else {
                    ques.setPaperId(paperviewid);
                    if (!parent && !StringUtils.isEmpty(ques.getParentId())) {
                        paperIdMap.put(ques.getParentId(), ques.getPaperId());
                    }
                }
                questionDao.saveQuestion(ques);
            }
        }
        return hasNext;
    }
}
