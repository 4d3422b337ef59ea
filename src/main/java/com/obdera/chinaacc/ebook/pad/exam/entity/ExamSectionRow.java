/*
 * A plain holder for one book-chapter-section row: the constructor copies six id and name strings
 * into public mutable fields without checks, so any of them may be null.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

/**
 * 服务器返回的书、章、节对应关系中的一行
 */
public class ExamSectionRow {

    public String ebookId;
    public String ebookName;
    public String chapterId;
    public String chapterName;
    public String sectionId;
    public String sectionName;

    public ExamSectionRow(String ebookId, String ebookName, String chapterId,
                          String chapterName, String sectionId, String sectionName) {
        this.ebookId = ebookId;
        this.ebookName = ebookName;
        this.chapterId = chapterId;
        this.chapterName = chapterName;
        this.sectionId = sectionId;
        this.sectionName = sectionName;
    }
}
