/*
 * A loader that, when a network is available, pages through the member's questions for the
 * configured exam ebook on the server and stores them locally, then returns the member ebook read
 * from the local database. Each page is fetched with a signed GET and then handled in turn by
 * saveQuestions, saveEbookList and parseServerTime. Sync errors are printed and swallowed, so the
 * loader still returns whatever the local database holds. The lifecycle overrides keep the last
 * result in cachedResult, deliver it again on start and clear it on cancel or reset.
 */
package com.obdera.chinaacc.ebook.pad.exam.prefs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamChapter;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamEbook;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamInfo;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamSection;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamSectionRow;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesAnswer;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesDetail;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionDao;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionTypeDao;
import com.obdera.chinaacc.ebook.pad.exam.util.QuestionTypeParser;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器获取所有题目的loader
 */
public class QuestionSyncLoader extends AsyncTaskLoader<ExamEbook> {
    /**
     * Used for the final query and the server-time update; saveEbookList and saveQuestions create
     * their own local QuestionDao that shadows this field.
     */
    private QuestionDao service;

    public QuestionSyncLoader(Context context) {
        super(context);
        service = new QuestionDao();
    }

    @Override
    public ExamEbook loadInBackground() {
        try {
            // Any failure during sync, including a null page result, ends the sync here without
            // stopping the local query below.
            syncMemberQuestions();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result always comes from the local database, whether or not the sync succeeded.
        return service.queryMemberEbook(PageExtra.getMemberId(), AppSettings.getInstance().getExamEbookId());
    }

	/*
     * 从服务器获取我的习题
	 */

    private void syncMemberQuestions() throws Exception {
        // Without a network nothing is fetched and no server time is saved.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            // Unrecycled questions are fetched completely before the recycled ones.
            String[] recycledFlags = new String[]{"0", "1"};//是否已回收，0表示未回收，1表示已回收
            String uid = PageExtra.getMemberId();

            //同步书籍服务器时间
            String serverTime = "";
            for (String recycledFlag : recycledFlags) {
                // The window moves in steps of 100. Example with 250 questions: 1..100 returns 100
                // and continues, 101..200 returns 100 and continues, and 201..300 returns 50 and
                // stops. With exactly 200 questions a third, empty request ends the loop.
                int startindex = 1;
                int endindex = 100;
                boolean hasNext;
                //每次循环获取并保存数据，将各次时间保存，最后只保存最后一次访问的值
                do {
                    String time = DateUtil.now();
                    // Each page gets a fresh timestamp, so each request carries its own MD5
                    // signature over uid, time and the personal key.
                    String key = Md5Util.md5Hex(uid
                            + time
                            + AppConfig.getPersonalKey());
                    String baseUrl = AppConfig.getMemberApi()
                            + ApiUrls.GET_MEMBER_QUES;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("time", time);
                    params.put("uid", uid);
                    params.put("cflag", "0");
                    params.put("startindex", startindex + "");
                    params.put("endindex", endindex + "");
                    params.put("isRecycled", recycledFlag);
                    params.put("loadTime", "");
                    params.put("pkey", key);
                    params.put("ebookID",
                            AppSettings.getInstance().getExamEbookId());
                    params.put("upFlag", "1");
                    params.put("phoneType", "1");
                    // This URL only feeds the debug log; the request itself is built by httpGet
                    // from baseUrl and params.
                    String url = StringUtils.buildUrl(baseUrl, params);
                    Logger.debug("getQues", "getMemberQues url = " + url);
                    String result = AppUtils.httpGet(baseUrl, params);
                    Logger.debug("result", "result = " + result);

                    // Throwing here abandons the remaining pages and the server-time update, while
                    // pages already committed stay in the database.
                    if (result == null) {
                        throw new Exception("网络获取我的习题失败");
                    }
                    //保存题目，返回是否有后续数据
                    hasNext = saveQuestions(result);
                    //保存电子书，章，节
                    saveEbookList(result);
                    //获取服务器时间
                    serverTime = parseServerTime(result);

                    if ("1".equals(recycledFlag) && !hasNext) {
					}

                    // The step of 100 matches the size == 100 test in saveMemberQuestions that
                    // sets hasNext.
                    startindex = startindex + 100;
                    endindex = endindex + 100;
                } while (hasNext);
            }
            //汇总后只保存最后一次时间
            service.saveMemberBookUpdate(uid,
                    AppSettings.getInstance().getExamEbookId(), serverTime);
        }

    }

    /**
     * 解析服务器时间
     */
    private String parseServerTime(String json) throws Exception {
        // The same reply string is parsed into a JSONObject three times per page, once by each
        // save method and once here.
        JSONObject jobj = new JSONObject(json);
        return jobj.optString("serverTime");
    }

    /**
     * 本方法用于建立本地数据库，参数不能为空
     *
     * @param jsonStr
     * @throws Exception
     */
    private void saveEbookList(String jsonStr) throws Exception {
        // Malformed JSON throws here and ends the whole sync through loadInBackground's catch.
        JSONObject jobj = new JSONObject(jsonStr);
        JSONArray ebookList = jobj.optJSONArray("ebookList");
        if (ebookList != null && ebookList.length() > 0) {
            int size = ebookList.length();
            List<ExamEbook> ebookNameList = new ArrayList<ExamEbook>();
            List<ExamChapter> chapterNameList = new ArrayList<ExamChapter>();
            List<ExamSection> sectionNameList = new ArrayList<ExamSection>();
            List<ExamSectionRow> tableList = new ArrayList<ExamSectionRow>();
            // Each entry is one flattened row naming a book, a chapter and a section, so one book
            // appears in many rows.
            for (int i = 0; i != size; i++) {
                JSONObject book = ebookList.getJSONObject(i);
                String ebookId = book.optString("ebookID");
                String ebookName = book.optString("ebookName");

                String chapterId = book.optString("chapterID");
                String chapterName = book.optString("chapterName");

                String sectionId = book.optString("sectionID");
                String sectionName = book.optString("sectionName");

                tableList.add(new ExamSectionRow(ebookId, ebookName, chapterId, chapterName, sectionId, sectionName));

            }
            // 建立题库数据库结构
            buildHierarchy(tableList, ebookNameList, chapterNameList,
                    sectionNameList);

            // This local instance shadows the service field.
            QuestionDao service = new QuestionDao();

            SQLiteDatabase dbDb = service.getDatabase();
            // The book, chapter and section tables are written under one transaction and committed
            // together.
            dbDb.beginTransaction();
            // 刷新书籍数据表
            service.saveEbooks(ebookNameList);

            // 刷新章节数据表
            service.saveChapters(chapterNameList);

            // 刷新节数据表
            service.saveSections(sectionNameList);
            dbDb.setTransactionSuccessful();
            dbDb.endTransaction();

        }
    }


    /**
     * Turns flat rows into distinct books, chapters and sections, each in first-seen order, with
     * nested linear scans. Example: rows (B1,C1,S1), (B1,C1,S2) and (B1,C2,S3) give one ebook B1,
     * chapters C1 and C2, sections S1 and S2 under C1, and S3 under C2. Every entity gets the uid
     * from AppSettings.getUid.
     */
    private static void buildHierarchy(List<ExamSectionRow> inputList, List<ExamEbook> ebooks, List<ExamChapter> chapters, List<ExamSection> sections) {
        String uid = AppSettings.getInstance().getUid();
        List<String> ebookIds = new ArrayList<String>();

        for (ExamSectionRow outM : inputList) {
            if (!ebookIds.contains(outM.ebookId)) {
                ebookIds.add(outM.ebookId);
            }
        }

        for (String ebookId : ebookIds) {
            String ebookName = findEbookName(inputList, ebookId);
            ExamEbook ebook = new ExamEbook(uid, ebookId, ebookName, null, 0, null);
            ebooks.add(ebook);

            List<String> chapterIds = new ArrayList<String>();
            for (ExamSectionRow outM : inputList) {
                if (ebookId.equals(outM.ebookId) && !chapterIds.contains(outM.chapterId)) {
                    chapterIds.add(outM.chapterId);
                }
            }
            for (String chapterId : chapterIds) {
                // Chapter and section names are looked up by id alone, so the first row with that
                // id in any book supplies the name.
                String chapterName = findChapterName(inputList, chapterId);
                ExamChapter chapter = new ExamChapter(uid, ebookId, chapterId, chapterName, 0, null);
                chapters.add(chapter);

                List<String> sectionIds = new ArrayList<String>();
                for (ExamSectionRow outM : inputList) {
                    if (ebookId.equals(outM.ebookId) && chapterId.equals(outM.chapterId) && !sectionIds.contains(outM.sectionId)) {
                        sectionIds.add(outM.sectionId);
                    }
                }
                for (String sectionId : sectionIds) {
                    String sectionName = findSectionName(inputList, sectionId);
                    ExamSection section = new ExamSection(sectionId, sectionName, 0, chapterId, uid, ebookId);
                    sections.add(section);
                }
            }
        }
    }


    /**
     * Returns null when no row matches; buildHierarchy only passes ids taken from the same list,
     * so a match always exists there.
     */
    private static String findEbookName(List<ExamSectionRow> inputList, String ebookId) {
        for (ExamSectionRow outM : inputList) {
            if (ebookId.equals(outM.ebookId)) {
                return outM.ebookName;
            }
        }
        return null;
    }

    private static String findSectionName(List<ExamSectionRow> inputList, String sectionId) {
        for (ExamSectionRow outM : inputList) {
            if (sectionId.equals(outM.sectionId)) {
                return outM.sectionName;
            }
        }
        return null;
    }

    private static String findChapterName(List<ExamSectionRow> inputList, String chapterId) {
        for (ExamSectionRow outM : inputList) {
            if (chapterId.equals(outM.chapterId)) {
                return outM.chapterName;
            }
        }
        return null;
    }


    /**
     * Question types are saved first through their own DAO, outside the transaction. Member
     * questions, options and parent questions then share one transaction; if any of them throws,
     * the finally block ends it without success and all three are rolled back. The return value is
     * whether another page of 100 should be fetched.
     */
    private boolean saveQuestions(String jsonStr) throws JSONException {
        boolean hasNext = false;
        // 获取每本书每个章节每小节下的题并填充数据库
        JSONObject jobj = new JSONObject(jsonStr);
        JSONArray questionsInfo = jobj.optJSONArray("questionsInfo");
        JSONArray ebookParentQues = jobj.optJSONArray("ebookParentQues");
        JSONArray ebookQuesOption = jobj.optJSONArray("ebookQuesOption");
        JSONArray quesTypeList = jobj.optJSONArray("quesTypeList");
        // 刷新题类型
        QuestionTypeParser parser = new QuestionTypeParser();
        List<ExamInfo> infos = parser.parseQuestionTypes(quesTypeList);
        QuestionTypeDao examInfoDao = new QuestionTypeDao();
        examInfoDao.saveQuestionTypes(infos);
        QuestionDao service = new QuestionDao();
        SQLiteDatabase exDb = service.getDatabase();
        exDb.beginTransaction();
        try {
            // hasNext is passed in as false and comes back true only for a full page.
            hasNext = saveMemberQuestions(hasNext, questionsInfo, service);
            saveQuestionOptions(ebookQuesOption, service);
            saveParentQuestions(ebookParentQues, service);
            exDb.setTransactionSuccessful();
        } finally {
            exDb.endTransaction();
        }
        return hasNext;
    }

    /**
     * Some JSON keys go into setters with other names, for example paperviewid into
     * setPaperId and sequence into setQuesNum. Change a pairing only together with the code
     * that reads that field back.
     */
    private void saveParentQuestions(JSONArray ebookParentQues, QuestionDao service) throws JSONException {
        if (ebookParentQues != null && ebookParentQues.length() > 0) {
            int size = ebookParentQues.length();
            for (int i = 0; i < size; i++) {
                QuesDetail question = new QuesDetail();
                JSONObject jobj = ebookParentQues.getJSONObject(i);
                // getInt throws when quesTypeID is missing or not numeric, which rolls back this
                // whole page; the other fields fall back to "" or 0.
                question.setQuesTypeId(jobj.getInt("quesTypeID"));
                question.setCreateTime(jobj.optString("createTime"));
                question.setLimitMinute(jobj.optString("limitMinute"));
                question.setLecture(jobj.optString("lecture"));
                question.setQuesId(jobj.optString("questionID"));
                question.setRightAnswer(jobj.optString("answer"));
                question.setAnalysis(jobj.optString("analysis"));
                question.setSplitScore(jobj.optString("splitScore"));
                question.setCreator(jobj.optString("creator"));
                question.setTitle(jobj.optString("content"));
                question.setModifyStatus(jobj.optString("modifyStatus"));
                question.setParentId(jobj.optString("parentID"));
                // Parent rows use the lowercase keys chapterid and ebookid, while questionsInfo
                // rows use chapterID and ebookID.
                question.setChapterId(jobj.optString("chapterid"));
                question.setSectionId(jobj.optString("sectionID"));
                question.setEbookId(jobj.optString("ebookid"));
                // An empty ebookid falls back to the configured exam ebook id.
                if (StringUtils.isEmpty(question.getEbookId())) {
                    question.setEbookId(AppSettings.getInstance().getExamEbookId());
                }
                question.setQuesViewType(jobj.optInt("quesViewType"));
                question.setPaperId(jobj.optString("paperviewid"));
                question.setQuesNum(jobj.optString("sequence"));
                question.setUid(AppSettings.getInstance().getUid());
                service.saveQuestion(question);
            }
        }
    }

    /**
     * 解析ebookQuesOption的JSONArray
     *
     * @param ebookQuesOption
     * @param service
     * @throws JSONException
     */
    private void saveQuestionOptions(JSONArray ebookQuesOption, QuestionDao service) throws JSONException {
        if (ebookQuesOption != null && ebookQuesOption.length() > 0) {
            int size = ebookQuesOption.length();
            for (int i = 0; i < size; i++) {
                QuesAnswer option = new QuesAnswer();
                JSONObject jobj = ebookQuesOption.getJSONObject(i);
                // The option's question id is stored through setQuestionId.
                option.setQuestionId(jobj.optString("questionID"));
                // sequence goes to the tag, quesValue to the label and quesOption to the content.
                option.setTag(jobj.optString("sequence"));
                option.setLabel(jobj.optString("quesValue"));
                option.setContent(jobj.optString("quesOption"));
                service.saveQuestionOption(option);
            }
        }
    }

    /**
     * 解析questionInfo对应的JSONArray
     *
     * @param hasNext
     * @param questionsInfo
     * @param service
     * @return
     * @throws JSONException
     */
    private boolean saveMemberQuestions(boolean hasNext,
                                        JSONArray questionsInfo, QuestionDao service) throws JSONException {
        if (questionsInfo != null && questionsInfo.length() > 0) {
            int size = questionsInfo.length();
            // 一次最多获取100道题，因此当返回题目数为100时需要继续获取数据
            if (size == 100) {
                hasNext = true;
            }
            for (int i = 0; i < size; i++) {
                QuesDetail question = new QuesDetail();
                JSONObject jobj = questionsInfo.getJSONObject(i);
                question.setQuesTypeId(jobj.getInt("quesTypeID"));
                question.setCreateTime(jobj.optString("createTime"));
                question.setLimitMinute(jobj.optString("limitMinute"));
                question.setLecture(jobj.optString("lecture"));
                question.setQuesId(jobj.optString("questionID"));
                question.setRightAnswer(jobj.optString("answer"));
                question.setAnalysis(jobj.optString("analysis"));
                question.setTitle(jobj.optString("content"));
                question.setParentId(jobj.optString("parentID"));
                question.setChapterId(jobj.optString("chapterID"));
                question.setSectionId(jobj.optString("sectionID"));
                question.setEbookId(jobj.optString("ebookID"));
                question.setQuesViewType(jobj.optInt("quesViewType"));
                question.setPaperId(jobj.optString("paperviewid"));
                question.setQuesNum(jobj.optString("sequence"));
                question.setUid(AppSettings.getInstance().getUid());
                // Every question row is saved to the question table, even one whose member record
                // is deleted just below.
                service.saveQuestion(question);
                // cFlag为1时写入错题表，否则写入收藏表
                int cFlag = jobj.optInt("cFlag");
                String table;
                if (cFlag == 1) {
                    table = "QZ_MEMBER_MIS_QUES";
                } else {
                    table = "QZ_MEMBER_FAV_QUES";
                }
                // isRecycled为2时删除本地记录
                int isRecycled = jobj.optInt("isRecycled");
                // isRecycled 2 removes the member record from the chosen table, while 0 and 1 both
                // save it, with 1 passed on as a flag. Example: cFlag 2 with isRecycled 1 goes to
                // the favorite table and is saved with that flag true.
                if (2 == isRecycled) {
                    service.deleteQuestionRecord(table, question.getUid(),
                            question.getQuesId());
                } else {
                    // 解析章节、节名并且将其写入记录中
                    String chapterName = jobj.optString("chapterName");
                    String sectionName = jobj.optString("sectionName");
                    // The derived flags passed in are isRecycled == 1, cFlag == 2 and cFlag == 1,
                    // followed by the constants true and false.
                    MemberQues ques = new MemberQues(question, chapterName,
                            sectionName, 1 == isRecycled,
                            cFlag == 2, cFlag == 1, true, false);
                    // quesResult为自己的答案
                    String quesResult = jobj.optString("userAnswer");
                    ques.setAnswerText(quesResult);
                    service.saveQuestionRecord(table, ques,
                            1 == isRecycled, true);
                }
            }
        }
        return hasNext;
    }
    /**
     * Holds the last ebook handed to deliverResult; onStartLoading reuses it, and cancel and reset
     * clear it.
     */
    private ExamEbook cachedResult;

    /**
     * Handles a request to cancel loading data.
     *
     * @param data
     */
    public void onCanceled(ExamEbook data) {
        // Clearing the cache makes the next start run a fresh load.
        super.onCanceled(data);
        clearCachedResult();
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Release the cached result.
        clearCachedResult();
    }

    /**
     * Called when there is new data to deliver to the client. The super class will take care of
     * delivering it; the implementation here just adds a little more logic.
     */
    @Override
    public void deliverResult(ExamEbook data) {
        // A result that finishes after a reset is dropped and the cache stays empty.
        if (isReset()) {
            // An async query came in while the loader is reset.  We don't need the result.
            clearCachedResult();
            return;
        }

        //cache the loaded result
        this.cachedResult = data;

        // A stopped loader keeps the result cached and delivers it at the next start.
        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the client. The
            // superclass method does this for us.
            super.deliverResult(data);
        }
    }

    /**
     * Starts an asynchronous load. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     * <p/>
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once, and the load below runs only if content changed or
        // nothing is cached.
        if (cachedResult != null)
            deliverResult(cachedResult);
        if (takeContentChanged() || cachedResult == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Clears out any cached result that we might have
     */
    public void clearCachedResult() {
        // A null cache makes onStartLoading force a new load.
        this.cachedResult = null;
    }

}
