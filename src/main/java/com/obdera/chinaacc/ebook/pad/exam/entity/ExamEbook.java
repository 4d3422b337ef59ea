/*
 * Top of the exam content tree: an ebook with its ids, name, icon, question count and ExamChapter
 * list, where each chapter holds its ExamSection list. Every scalar field has a setter, while
 * chapters is set only through the full constructor and read through getChapters.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ExamEbook implements Serializable {

    private String uid;
    private String ebookId;
    private String ebookName;
    private String ebookIcon;
    private int quesCount;
    /**
     * Null after the no-argument constructor; the full constructor keeps the caller's list itself,
     * so changes to that list show up here.
     */
    private ArrayList<ExamChapter> chapters;

    public ExamEbook() {
        super();
    }

    public ExamEbook(String uid, String ebookId, String ebookName,
                     String ebookIcon, int quesCnt, ArrayList<ExamChapter> chapters) {
        super();
        this.uid = uid;
        this.ebookId = ebookId;
        this.ebookName = ebookName;
        this.ebookIcon = ebookIcon;
        this.quesCount = quesCnt;
        this.chapters = chapters;
    }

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

    public String getEbookName() {
        return ebookName;
    }

    public void setEbookName(String ebookName) {
        this.ebookName = ebookName;
    }

    public String getEbookIcon() {
        return ebookIcon;
    }

    public void setEbookIcon(String ebookIcon) {
        this.ebookIcon = ebookIcon;
    }

    public int getQuesCount() {
        return quesCount;
    }

    public void setQuesCount(int quesCount) {
        this.quesCount = quesCount;
    }

    public ArrayList<ExamChapter> getChapters() {
        return chapters;
    }

    @Override
    public String toString() {
        // Prints the whole tree, since each chapter's toString prints its sections as well, so the
        // output grows with the number of chapters and sections.
        return "ExamEbook [uid=" + uid + ", ebookID=" + ebookId
                + ", ebookName=" + ebookName + ", ebookIcon=" + ebookIcon
                + ", quesCnt=" + quesCount + ", chapters=" + chapters + "]";
    }

}
