/*
 * Plain bean pairing one question, placed by its ebook, chapter and section ids, with the user's
 * answer, creation and update times and a remark. With only the implicit constructor, every field
 * is null until its setter runs, and without equals or hashCode two instances compare by identity.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;

public class ExamInfo implements Serializable {

    private String uid;
    private String ebookId;
    private String chapterId;
    private String sectionId;
    private String quesId;
    /**
     * The answer is kept as text exactly as set; nothing here checks it against a right answer.
     */
    private String userAnswer;
    /**
     * Creation and update times are plain strings; this class neither parses nor checks their
     * format.
     */
    private String createTime;
    private String updateTime;
    private String remark;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEbookId() {
        return ebookId;
    }

    public void setEbookId(String ebookId) {
        this.ebookId = ebookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getQuesId() {
        return quesId;
    }

    public void setQuesId(String quesId) {
        this.quesId = quesId;
    }

    public String getUserAnswer() {
        return userAnswer;
    }

    public void setUserAnswer(String userAnswer) {
        this.userAnswer = userAnswer;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
