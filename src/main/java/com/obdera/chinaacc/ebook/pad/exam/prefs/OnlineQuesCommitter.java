/*
 * Pushes the questions whose answer status is 3 to the server, one request per ebook, and after
 * each successful reply writes those questions to the local favourite or mistake table.
 * startCommit copies and sorts the source list, drops other statuses, splits the rest into runs of
 * equal ebook id, and posts commitRunnable on a private HandlerThread. Each successful reply
 * advances index and posts the next group, so only one request is out at a time. A code other than
 * "1" or a network error ends the chain. finish quits the thread's looper and reports the outcome
 * to the callback.
 */
package com.obdera.chinaacc.ebook.pad.exam.prefs;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.service.CommitService;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionDao;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OnlineQuesCommitter {
	private Handler handler;
	private String uid;
	/**
	 * Set to "1" by startCommit and sent with every group.
	 */
	private String operateType; // 1-删除的标记的错题
	/**
	 * Position in groups of the group being sent; reset to 0 on each startCommit and advanced only
	 * after a successful reply.
	 */
	private int index;
	
	private List<MemberQues> sourceQuestions;
	private List<MemberQues> questions;
	/**
	 * Each entry holds "ebookID", a String, and "questions", the List of that group.
	 */
	private List<Map<String, Object>> groups;
	private CommitCallback callback;
	
	public interface CommitCallback{
		public void onFinished(boolean success);
	}
	
	public OnlineQuesCommitter(List<MemberQues> sourceQuestions, CommitCallback callback){
	    // The thread runs until finish quits its looper.
	    HandlerThread handlerThread = new HandlerThread("");
	    handlerThread.start();
	    Looper looper = handlerThread.getLooper();
	    handler = new Handler(looper);
	    this.sourceQuestions = sourceQuestions;
	    this.callback = callback;
	}
	
	/**
	 * After the looper quits, handler.post returns false. startCommit checks for that and starts a
	 * new thread, which lets the same committer run again.
	 */
	private void finish(boolean success) {
	    handler.getLooper().quit();
	    callback.onFinished(success);
	}
	
	public void startCommit() {
        groups = new ArrayList<Map<String, Object>>();
        questions = new ArrayList<MemberQues>();
        // Works on a copy, so the caller's list is neither reordered nor filtered.
        questions.addAll(sourceQuestions);
        CommitService.sortQuestions(questions);
        // Only questions with answer status 3 remain; if none remain, groups stays empty.
        Iterator<MemberQues> iterator = questions.iterator();
        while (iterator.hasNext()) {
            MemberQues question = iterator.next();
            if (3 != question.getAnswerStatus()) {
                iterator.remove();
            }
        }

        // Each question is compared only with the one before it, so groups are runs of adjacent
        // equal ebook ids. A book whose questions are not adjacent after the sort produces more
        // than one group.
        String key = "";
        // The group being built; this local shadows the field, which is reached as this.questions.
        List<MemberQues> questions = null;
        // Example with ebook ids A, A, B: at 0 a group [q0] for A starts, and at 1 q1 joins it. At
        // 2 the A group is added, then [q2] starts for B and, being last, is added too, giving two
        // groups. A single question makes one group.
        for (int i = 0; i < this.questions.size(); i++) {
            MemberQues question = this.questions.get(i);
            if (!key.equals(question.getEbookId())) {
                if (questions != null) {
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put("ebookID", key);
                    m.put("questions", questions);
                    groups.add(m);
                }
                questions = new ArrayList<MemberQues>();
                questions.add(question);
                key = question.getEbookId();
                // No group is added after the loop, so the last group must be added here or in the
                // branch below when the last index is handled.
                if (this.questions.size() - 1 == i) {
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put("ebookID", key);
                    m.put("questions", questions);
                    groups.add(m);
                }
            } else {
                if (i == this.questions.size() - 1) {
                    questions.add(question);
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put("ebookID", key);
                    m.put("questions", questions);
                    groups.add(m);
                } else {
                    questions.add(question);
                }
            }
        }

        // Read once here and used by every group's request.
        uid = PageExtra.getMemberId();
        operateType = "1";
        index = 0;

        // Nothing to send counts as success and is reported at once on the calling thread.
        if (groups == null || groups.isEmpty()) {
            finish(true);
        } else {
            // 推送错题
            if (!handler.post(commitRunnable)) {
                HandlerThread handlerThread = new HandlerThread("");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
                handler.post(commitRunnable);
            }
        }
    }

	private Runnable commitRunnable = new Runnable() {

        public void run() {
            @SuppressWarnings("unchecked")
            Map<String, Object> group = groups.get(index);
            @SuppressWarnings("unchecked")
            final List<MemberQues> questions = (List<MemberQues>) group.get("questions");
            String time = DateUtil.formatDateTime(new Date());
            String quesIds = CommitService.joinQuestionIds(questions);
            final String ebookId = (String) group.get("ebookID");
            // The digest covers uid, the joined ids and time in that order, plus the key. The same
            // ids and time are sent as parameters.
            String pkey = Md5Util.md5Hex(uid + quesIds + time + AppConfig.getPersonalKey());

            StringBuilder url = new StringBuilder();
            url.append(AppConfig.getMemberApi());
            url.append(ApiUrls.KILL_QUES);
            ExamKillQuesRequest request = new ExamKillQuesRequest(url.toString(),
                    new Response.Listener<Map<String, Object>>() {

                        public void onResponse(Map<String, Object> result) {
                            String code = (String) result.get("code");
                            // Any code other than "1" ends the chain and reports failure.
                            if ("1".equals(code)) {
                                QuestionDao questionDao = new QuestionDao();
                                for (MemberQues question : questions) {
                                    // The status is checked again, and the table is chosen per
                                    // question by isFavorite.
                                    if (3 == question.getAnswerStatus()) {
                                        String tableName = question.isFavorite() ? "QZ_MEMBER_FAV_QUES" : "QZ_MEMBER_MIS_QUES";
                                        questionDao.saveQuestionRecord(tableName, question, true, false);
                                    }
                                }
                                index++;
                                // Example with two groups: after the first success index becomes 1
                                // and the second group is posted; after the second, index becomes
                                // 2 and finish(true) runs.
                                if (index < groups.size()) {
                                    handler.post(commitRunnable);
                                } else {
                                    finish(true);
                                }
                            } else {
                                finish(false);
                            }
                        }
                    }, new Response.ErrorListener() {

                        public void onErrorResponse(VolleyError e) {
                            Logger.error("killQues", "在线删除题目失败, 请重试");
                            finish(false);
                        }
                    });
            Map<String, String> params = null;
            try {
                // Parameters are written into the map returned by request.getParams(), which is the
                // request's own field, before the request is queued.
                params = request.getParams();
                params.put("time", time);
                params.put("uid", uid);
                params.put("questionID", quesIds);
                params.put("ebookID", ebookId);// 书ID（单本）
                params.put("operateType", operateType);
                params.put("pkey", pkey);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The URL is built only for logging; the request itself is queued with its parameter
            // map.
            Logger.info("killQues", "MyQuesSubmitRequest url = " + StringUtils.buildUrl(url.toString(), params));
            BaseApplication.getInstance().getRequestQueue().add(request);
        }
    };
}
