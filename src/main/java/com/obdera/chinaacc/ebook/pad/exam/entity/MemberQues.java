/*
 * Question as seen by one member: a QuesDetail copy with chapter and section names and the
 * recycled, favorite, mistake, uploaded and deleted flags, plus a child list that turns a question
 * into a parent of sub-questions. QuesPagerAdapter reads hasChildren, getChildren and the flags to
 * filter and flatten its list, and hasParent tells a sub-question from a top-level one.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;

public class MemberQues extends QuesDetail {

    protected String chapterName;
    protected String sectionName;
    protected boolean recycled;
    // 收藏标志
    protected boolean favorite;
    // 错题标志
    protected boolean mistake;
    // 上传标志
    protected boolean uploaded;
    // 删除标志
    protected boolean deleted;

    /**
     * Null until the first addChild; hasChildren treats null and an empty list the same way.
     */
    public ArrayList<MemberQues> children;

    public ArrayList<MemberQues> getChildren() {
        return children;
    }


    /**
     * Creates the list on first use and appends without checking for duplicates; neither the
     * child's parentId nor its parent link is touched here.
     */
    public void addChild(MemberQues child) {
        if (children == null) {
            children = new ArrayList<MemberQues>();
        }
        children.add(child);
    }

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    // 是否有父题(即小题)
    public boolean hasParent() {
        // An empty value or exactly "0" means no parent; "0.0" still counts as having one.
        return StringUtils.isNotEmpty(parentId) && !"0".equals(parentId);
    }

    public MemberQues(QuesDetail ques, String chapterName, String sectionName,
                      boolean recycled, boolean isFav, boolean isMis,
                      boolean isUpload, boolean isDeleted) {
        // Copies fields through ques's getters. ques.getQuesNum() writes "0" back into ques when
        // its number is empty. userAnswer, options, level, rank, siblingCount, parent and label are
        // not copied and keep their defaults.
        super(ques.getEbookId(), ques.getChapterId(), ques.getSectionId(),
                ques.getPaperId(), ques.getQuesId(), ques.getParentId(),
                ques.getQuesTypeId(), ques.getQuesViewType(), ques.getUid(),
                ques.getCreateTime(), ques.getTitle(), ques.getRightAnswer(),
                ques.getAnalysis(), ques.getLimitMinute(), ques.getScore(),
                ques.getQuesNum(), ques.getModifyStatus(), ques.getCreator(),
                ques.getSplitScore(), ques.getLecture());
        this.chapterName = chapterName;
        this.sectionName = sectionName;
        this.recycled = recycled;
        this.favorite = isFav;
        this.mistake = isMis;
        this.uploaded = isUpload;
        this.deleted = isDeleted;
        // An empty extra is not copied, so in that case extra stays null.
        if (StringUtils.isNotEmpty(ques.getExtra())) {
            super.setExtra(ques.getExtra());
        }
    }

    /**
     * Leaves every flag false, the names null and children null.
     */
    public MemberQues() {

    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getSectionName() {
        return sectionName;
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }


    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * A stored flag set at construction and independent of getAnswerStatus; the adapter's
     * MEMBER_MIS_QUES filter uses this flag, while MIS_QUES uses the computed status.
     */
    public boolean isMistake() {
        return mistake;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Another name for QuesDetail's userAnswer; this pair and getUserAnswer/setUserAnswer read and
     * write the same field.
     */
    public String getAnswerText() {
        return this.userAnswer;
    }

    public void setAnswerText(String answerText) {
        this.userAnswer = answerText;
    }

    /**
     * 答题时间的日期部分
     */
    public String getTimeText() {
        // Takes the text before the first space: "D T" gives "D", a value without a space is
        // returned whole, and an empty string gives an empty string.
        return createTime == null ? "" : createTime.split(" ")[0];
    }

    @Override
    public String toString() {
        // Uses older labels such as questionID and isFav, and leaves out the children.
        return "MemberQuesBean [questionID=" + quesId + ", chapterName="
                + chapterName + ", sectionName=" + sectionName + ", isRecycle="
                + recycled + ", isFav=" + favorite + ", isMis=" + mistake
                + ", isUpload=" + uploaded + ", isDelete=" + deleted
                + ", userAnswer=" + userAnswer + ", ebookid=" + ebookId
                + ", chapterid=" + chapterId + ", sectionID=" + sectionId
                + ", quesTypeID=" + quesTypeId + ", quesViewType="
                + quesViewType + ", uid=" + uid + ", createTime=" + createTime
                + "]";
    }


}
