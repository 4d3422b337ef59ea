/*
 * Bean with one answer record per instance: who answered, the answer, the score and time spent,
 * when it was created, and where the question sits by question, chapter, section and paper id. Its
 * historyId ties it to the ExamPaper with the same id, whose records list groups such entries.
 * Every field starts null and is set one at a time.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;

/**
 * Stored answer record for one question, one field per column of qz_submit_exam_useranswer.
 * Every field is a string, so values taken from QuesBase must be converted to strings.
 */
public class ExamRecord implements Serializable {

    private String historyId;
    private String userId;
    private String userAnswer;
    /**
     * Example: a float score of 2.5 would be stored as the text "2.5"; no arithmetic is done on it
     * here.
     */
    private String userScore;
    /**
     * Time spent and creation time are strings and are not parsed here.
     */
    private String spendTime;
    private String createTime;
    private String questionId;
    private String chapterId;
    private String sectionId;
    private String pieceId;
    private String paperId;

    public String getPieceId() {
        return pieceId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setPaperId(String paperId) {
        this.paperId = paperId;
    }

    public String getPaperId() {
        return paperId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Links this record to ExamPaper.historyId.
     */
    public void setHistoryId(String historyId) {
        this.historyId = historyId;
    }

    public String getHistoryId() {
        return this.historyId;
    }

    public void setSpendTime(String spendTime) {
        this.spendTime = spendTime;
    }

    public String getSpendTime() {
        return spendTime;
    }

    public void setUserAnswer(String userAnswer) {
        this.userAnswer = userAnswer;
    }

    public String getUserAnswer() {
        return userAnswer;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserScore(String userScore) {
        this.userScore = userScore;
    }

    public String getUserScore() {
        return userScore;
    }

}
