/*
 * Builds a question Faq from book, chapter and section details, submits it through FaqSubmitter,
 * and turns the outcome into local database changes and Message callbacks. The faq and rowId
 * fields are set by submit and read later by the two listeners, so any reply is matched against
 * the most recent submit call. A code of "1" updates the stored row and sends 256. A code of "2"
 * deletes the local row and sends 512 with the not_support text. Other codes send 512 with the
 * server's "msg", and network errors send 512 or 768 carrying the row id. Call setCallback before
 * submitting, or the messages are not sent.
 */
package com.obdera.chinaacc.ebook.pad.faq.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.prefs.MessageCallback;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.faq.util.FaqSubmitter;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.util.Date;
import java.util.Map;

public class FaqUploader {

    /** 待上传的答疑对象 */
    private Faq faq;
    /** 用户UI的回调接口 */
    private MessageCallback callback;
    /** 提交返回的答疑行ID（_id） */
    private String rowId;

    /** 数据库操作对象 */
    private final UserFaqDao dao;

    /** Faq数据请求成功的监听 */
    Response.Listener<Map<String, Object>> successListener = new Response.Listener<Map<String, Object>>() {

        @Override
        public void onResponse(Map<String, Object> data) {
            // A null map is treated as a failure with a null code and a null message.
            String code = data == null ? null : (String) data.get("code");
            Logger.debug("askfaq", "code=" + code);
            if (code != null && code.equals("1")) {
                // The success path reads the server's creation time, topic ID, faq ID and a Faq
                // object from the map. It updates that Faq, not the faq field, and saves it by row
                // id as a non-draft.
                String createTime = (String) data.get("createTime");
                String topicID = (String) data.get("topicID");
                String faqID = (String) data.get("faqID");
                Faq faq = (Faq) data.get("faq");
                faq.setSubmitDate(createTime);
                faq.setFaqId(faqID);
                faq.setTopicId(topicID);
                faq.setIsDraft("0");
                Logger.debug("askfaq", "updateFaqFromId faqToString = " + faq.toString());
                dao.updateById(faq);
                if (callback != null) {
                    Message msg = new Message();
                    msg.what = 256;
                    callback.onMessage(msg);
                }
            } else {
                if (callback != null) {
                    Message msg = new Message();
                    msg.what = 512;
                    String message = data == null ? null : (String) data.get("msg");
                    // Here faq is the field, the last submitted question. On code "2" its local
                    // row is deleted. If the field has no row id yet, the draft is located by
                    // question id first.
                    if ("2".equals(code)) {
                        msg.obj = context.getString(R.string.not_support);
                        if (StringUtils.isEmpty(faq.getRowId())) {
                            String rowId = dao.getDraftByQuestionId(faq.getQuestionId())
                                    .getRowId();
                            dao.deleteById(rowId);
                        } else {
                            dao.deleteById(faq.getRowId());
                        }
                    } else {
                        msg.obj = message;
                    }
                    callback.onMessage(msg);
                }
            }
        }
    };

    /** 错误的监听 */
    Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.debug("askfaq", "askFail-neterror");
            if (callback != null) {
                Message msg = new Message();
                // A null error gives 768 and any other error gives 512. Both carry the row id of
                // the submitted faq as "_id" (offline the error arrives before submit has returned
                // rowId) and isFail true in the message data.
                if (error == null) {
                    msg.what = 768;
                } else {
                    msg.what = 512;
                }
                try {
                    Bundle data = msg.getData();
                    data.putString("_id", faq.getRowId());
                    data.putBoolean("isFail", true);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                callback.onMessage(msg);
            }
        }
    };

    /** 上下文 */
    private Context context;

    /**
     * Each uploader owns its own UserFaqDao, which is used by the listeners and for name lookups.
     */
    public FaqUploader(Context context) {
        this.context = context;
        dao = new UserFaqDao();
    }

    /**
     * 设置callback回调接口
     * 
     * @param callback
     *            回调接口
     */
    public void setCallback(MessageCallback callback) {
        this.callback = callback;
    }

    public void submitNewQuestion(Faq dataFaq, String rowID, String bookID, String bookName, String chapterID,
            String chapterName, String sectionID, String sectionName, String faqContent, boolean draft) {

        // 将必须要的字段赋予待保存的Faq对象
        faq = new Faq();
        // The answer date starts equal to the submit date.
        faq.setSubmitDate(DateUtil.formatDateTime(new Date()));
        faq.setAnswerDate(faq.getSubmitDate());
        faq.setFaqContent(faqContent);
        faq.setBookId(bookID);
        // An empty book name is filled from the database by book id.
        if (TextUtils.isEmpty(bookName)) {
            bookName = dao.getBookName(bookID);
        }
        faq.setBookName(bookName);
        if (!TextUtils.isEmpty(chapterID)) {
            faq.setChapterId(chapterID);
            // The stored name is set first and then overridden by a non-empty caller value.
            // Example: chapterID "c1" with chapterName "" uses the stored name, while chapterName
            // "Ch 1" gives "Ch 1". The section block below works the same way.
            String storedChapterName = dao.getChapterName(chapterID);
            faq.setChapterName(storedChapterName);
        }
        if (!TextUtils.isEmpty(chapterName)) {
            faq.setChapterName(chapterName);
        }
        if (!TextUtils.isEmpty(sectionID)) {
            faq.setSectionId(sectionID);
            String storedSectionName = dao.getSectionName(sectionID);
            faq.setSectionName(storedSectionName);
        }
        if (!TextUtils.isEmpty(sectionName)) {
            faq.setSectionName(sectionName);
        }
        // dataFaq supplies only the question id and the quoted text, and every other field comes
        // from the parameters.
        faq.setQuestionId(dataFaq.getQuestionId());
        faq.setQuoteContent(dataFaq.getQuoteContent());
        faq.setFaqType("1");
        Logger.debug("uploadFaq", "isDraft = " + draft);
        faq.setIsDraft(draft ? "1" : "0");
        // 替换草稿中原有的faq
        if (draft) {
            Logger.debug("uploadFaq", "set_id");
            faq.setRowId(rowID);
        }
        // submit stores this same object as the faq field, so writing the returned id back also
        // lets the error listener report it as "_id".
        final String newRowId = submit(faq);
        if (newRowId != null) {
            faq.setRowId(newRowId);
        }
    }

    /**
     * 提交答疑
     * 
     * @param myFaq
     *            答疑对象
     * @return 提交返回的ID
     */
    public String submit(Faq myFaq) {
        // Replaces the current faq and rowId, so later responses are matched against this
        // submission.
        this.faq = myFaq;
        // Whatever FaqSubmitter returns, including null, becomes rowId and is returned to the
        // caller.
        rowId = FaqSubmitter.submitFaq(context, faq, successListener, errorListener);
        return rowId;
    }

    /**
     * 重新提交答疑
     * 
     * @param faq
     *            提交的答疑
     */
    public void resubmit(Faq faq) {
        // Unlike submit, this changes neither faq nor rowId, so responses are handled with the
        // previous submission's faq and ID.
        FaqSubmitter.submitFaq(context, faq, successListener, errorListener);
    }

}
