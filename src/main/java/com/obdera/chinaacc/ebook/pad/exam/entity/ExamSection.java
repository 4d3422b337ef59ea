/*
 * Holds one section of a chapter: its id, name and question count, plus the chapter id, uid and
 * ebook id repeated so that a section can be handled without its ExamChapter. Fields are set only
 * through the full constructor and read through getters, so an instance does not change
 * afterwards, and the no-argument constructor leaves them null and 0.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;

public class ExamSection implements Serializable {

    private String sectionId;
    private String sectionName;
    private int quesCount;
    private String chapterId;
    private String uid;
    private String ebookId;

    public ExamSection() {
        super();
    }

    public ExamSection(String sectionId, String sectionName, int quesCount,
                       String chapterId, String uid, String ebookId) {
        super();
        this.sectionId = sectionId;
        this.sectionName = sectionName;
        this.quesCount = quesCount;
        this.chapterId = chapterId;
        this.uid = uid;
        this.ebookId = ebookId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public int getQuesCount() {
        return quesCount;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getUid() {
        return uid;
    }

    public String getEbookId() {
        return ebookId;
    }

    @Override
    public String toString() {
        // Uses the same older labels as ExamChapter.toString, which embeds this text once for each
        // section.
        return "ExamSection{" + "chapterID='" + chapterId + '\''
                + ", sectionID='" + sectionId + '\'' + ", sectionName='"
                + sectionName + '\'' + ", quesCnt=" + quesCount + ", uid='"
                + uid + '\'' + ", ebookID='" + ebookId + '\'' + '}';
    }

}
