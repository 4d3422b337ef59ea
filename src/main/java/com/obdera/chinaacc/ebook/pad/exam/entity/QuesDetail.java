/*
 * Full question content on top of QuesBase: title, right answer, analysis, time limit, score,
 * number, creator and lecture text, the option list, the user's answer and a link to a parent
 * question. getAnswerStatus combines userAnswer, options and rightAnswer into one status code,
 * which QuesPagerAdapter's MIS_QUES filter reads. getQuesNum and setQuesNum keep quesNum from
 * being empty.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import android.text.TextUtils;

import com.obdera.frame.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class QuesDetail extends QuesBase implements Serializable {
    /**
     * level, rank and siblingCount start at -1 until they are set.
     */
    protected int level = -1;
    protected int rank = -1;
    protected int siblingCount = -1;


    protected String title;
    protected String rightAnswer;
    protected String analysis;
    protected String limitMinute;
    /**
     * Score is a float, while limitMinute and splitScore are kept as text.
     */
    protected float score;
    protected String quesNum;
    protected String modifyStatus;
    protected String creator;
    protected String splitScore;
    protected String lecture;

    /**
     * Private unlike the other fields, so subclasses such as MemberQues go through setExtra.
     */
    private String extra;

    protected int typeGroupIndex;
    /**
     * Null until setOptions runs; isOptionsEmpty treats null and an empty list alike.
     */
    protected ArrayList<QuesAnswer> options;

    protected int sectionQuesCount;
    /**
     * Starts as an empty string, so a new question reports status 0.
     */
    protected String userAnswer = "";
    /**
     * Public and also reached through getParent and setParent; MemberQues.hasParent checks
     * parentId rather than this link.
     */
    public QuesDetail parent;
    /**
     * Public with a getter but no setter, so it is written through the field.
     */
    public String label;

    public QuesDetail() {
        super();
    }

    public int getSiblingCount() {
        return siblingCount;
    }

    public void setSiblingCount(int siblingCount) {
        this.siblingCount = siblingCount;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getUserAnswer() {
        return userAnswer;
    }

    public void setUserAnswer(String userAnswer) {
        this.userAnswer = userAnswer;
    }

    public QuesDetail getParent() {
        return parent;
    }

    public void setParent(QuesDetail parent) {
        this.parent = parent;
    }

    public int getSectionQuesCount() {
        return sectionQuesCount;
    }

    public void setSectionQuesCount(int sectionQuesCount) {
        this.sectionQuesCount = sectionQuesCount;
    }

    /**
     * Passes the first ten values to QuesBase; options, userAnswer, parent, label, level, rank and
     * siblingCount keep their defaults. quesNum is stored as given here, without the empty check
     * that setQuesNum applies.
     */
    public QuesDetail(String ebookId, String chapterId, String sectionId,
                      String paperId, String quesId, String parentId, int quesTypeId,
                      int quesViewType, String uid, String createTime, String title,
                      String rightAnswer, String analysis, String limitMinute,
                      float score, String quesNum, String modifyStatus,
                      String creator, String splitScore, String lecture) {
        super(ebookId, chapterId, sectionId, paperId, quesId, parentId,
                quesTypeId, quesViewType, uid, createTime);
        this.title = title;
        this.rightAnswer = rightAnswer;
        this.analysis = analysis;
        this.limitMinute = limitMinute;
        this.score = score;
        this.quesNum = quesNum;
        this.modifyStatus = modifyStatus;
        this.creator = creator;
        this.splitScore = splitScore;
        this.lecture = lecture;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getTitle() {
        if (StringUtils.isNotEmpty(this.title)) {
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRightAnswer() {
        return rightAnswer;
    }

    public void setRightAnswer(String rightAnswer) {
        this.rightAnswer = rightAnswer;
    }

    public String getAnalysis() {
        return analysis;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public String getLimitMinute() {
        return limitMinute;
    }

    public void setLimitMinute(String limitMinute) {
        this.limitMinute = limitMinute;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getQuesNum() {
        // A value that StringUtils.isEmpty reports as empty is replaced by "0" and written back,
        // so reading changes the field. Example: quesNum "" reads as "0" and then stays "0".
        if (StringUtils.isEmpty(quesNum)) {
            quesNum = "0";
        }
        return quesNum;
    }

    public void setQuesNum(String quesNum) {
        this.quesNum = StringUtils.isEmpty(quesNum) ? "0" : quesNum;
    }

    public String getModifyStatus() {
        return modifyStatus;
    }

    public void setModifyStatus(String modifyStatus) {
        this.modifyStatus = modifyStatus;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getSplitScore() {
        return splitScore;
    }

    public void setSplitScore(String splitScore) {
        this.splitScore = splitScore;
    }

    public String getLecture() {
        return lecture;
    }

    public void setLecture(String lecture) {
        this.lecture = lecture;
    }

    public ArrayList<QuesAnswer> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<QuesAnswer> options) {
        this.options = options;
    }


    public String getLabel() {
        return label;
    }


    public int getTypeGroupIndex() {
        return typeGroupIndex;
    }

    public void setTypeGroupIndex(int typeGroupIndex) {
        this.typeGroupIndex = typeGroupIndex;
    }

    public boolean isOptionsEmpty() {
        return options == null || options.size() == 0;
    }

    /**
     * @return 取值 [0 未作答, 2 无选项, 3 答对, 4 答错]
     */
    public int getAnswerStatus() {
        // The checks run in order, so an empty answer gives 0 even when options are missing. With
        // rightAnswer "A": userAnswer "" gives 0, "A" with null options gives 2, "A" with options
        // gives 3, and "B" with options gives 4. The comparison is exact, so "AB" against "BA"
        // gives 4, and a null rightAnswer gives 4 for any answer.
        String ans = getUserAnswer();
        return TextUtils.isEmpty(ans) ? 0 :
                isOptionsEmpty() ? 2 :
                        ans.equals(rightAnswer) ? 3 : 4;
    }

}
