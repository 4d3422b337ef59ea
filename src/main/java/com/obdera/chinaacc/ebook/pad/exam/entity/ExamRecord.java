package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;

/**
 * Stored answer record for one question. Every field is a string, including quesType and
 * quesViewType, which are ints in QuesBase, so values must be converted when moving between the
 * two.
 */
public class ExamRecord implements Serializable {

    private String quesId;
    private String ebookId;
    private String chapterId;
    private String sectionId;
    private String quesType;
    private String quesViewType;
    private String userAnswer;
    private String rightAnswer;
    private String analysis;
    /**
     * Has a getter but no setter in this class.
     */
    private String syncFlag;
    private String createTime;

    public String getSyncFlag() {
        return syncFlag;
    }

    public void setRightAnswer(String rightAnswer) {
        this.rightAnswer = rightAnswer;
    }

    public String getRightAnswer() {
        return rightAnswer;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public String getAnalysis() {
        return analysis;
    }

    public void setUserAnswer(String userAnswer) {
        this.userAnswer = userAnswer;
    }

    public String getUserAnswer() {
        return userAnswer;
    }

    public void setQuesViewType(String quesViewType) {
        this.quesViewType = quesViewType;
    }

    public String getQuesViewType() {
        return quesViewType;
    }

    public void setQuesId(String quesId) {
        this.quesId = quesId;
    }

    public String getQuesId() {
        return this.quesId;
    }

    public void setQuesType(String quesType) {
        this.quesType = quesType;
    }

    public String getQuesType() {
        return quesType;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setEbookId(String ebookId) {
        this.ebookId = ebookId;
    }

    public String getEbookId() {
        return ebookId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSectionId() {
        return sectionId;
    }

}
