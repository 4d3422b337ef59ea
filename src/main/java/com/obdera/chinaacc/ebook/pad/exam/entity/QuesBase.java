/*
 * Base for the question classes: the ids that place a question in an ebook, chapter, section and
 * paper, its parent id, type ids, uid, creation time and a sort index. Identity rests on quesId
 * alone, which lets QuesDetail and MemberQues be compared and hashed by question id.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;

public class QuesBase implements Serializable {

    /**
     * Neither constructor sets it, so it is 0 until setSortIndex runs.
     */
    protected int sortIndex;

    protected String ebookId;
    protected String chapterId;
    protected String sectionId;
    protected String paperId;
    protected String quesId;
    /**
     * Kept as text; MemberQues.hasParent treats an empty value or "0" as having no parent.
     */
    protected String parentId;
    /**
     * Ints here, while QuestionTypeDao looks the same values up as strings.
     */
    protected int quesTypeId;
    protected int quesViewType;
    protected String uid;
    protected String createTime;

    public QuesBase() {

    }

    public QuesBase(String ebookId, String chapterId, String sectionId,
                    String paperId, String quesId, String parentId, int quesTypeId,
                    int quesViewType, String uid, String createTime) {
        super();
        this.ebookId = ebookId;
        this.chapterId = chapterId;
        this.sectionId = sectionId;
        this.paperId = paperId;
        this.quesId = quesId;
        this.parentId = parentId;
        this.quesTypeId = quesTypeId;
        this.quesViewType = quesViewType;
        this.uid = uid;
        this.createTime = createTime;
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

    public String getPaperId() {
        return paperId;
    }

    public void setPaperId(String paperId) {
        this.paperId = paperId;
    }

    public String getQuesId() {
        return quesId;
    }

    public void setQuesId(String quesId) {
        this.quesId = quesId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getQuesTypeId() {
        return quesTypeId;
    }

    public void setQuesTypeId(int quesTypeId) {
        this.quesTypeId = quesTypeId;
    }

    public int getQuesViewType() {
        return quesViewType;
    }

    public void setQuesViewType(int quesViewType) {
        this.quesViewType = quesViewType;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Uses getClass rather than instanceof, so a QuesDetail and a MemberQues with the same
        // quesId are not equal.
        if (o == null || getClass() != o.getClass())
            return false;

        QuesBase quesBase = (QuesBase) o;

        // Only quesId is compared, so two objects that share an id but differ in every other field
        // are equal. Both this method and hashCode dereference quesId, so it must be set before
        // the object goes into a set or map.
        return quesId.equals(quesBase.quesId);

    }

    @Override
    public int hashCode() {
        return quesId.hashCode();
    }
}
