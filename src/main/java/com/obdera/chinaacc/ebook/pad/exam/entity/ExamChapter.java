/*
 * Holds one chapter of an ebook for the exam screens: its ids, name, question count and the
 * ExamSection list under it, plus an open flag. The full constructor starts the chapter closed,
 * while the no-argument one leaves every field at its default.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ExamChapter implements Serializable {

    private String uid;
    private String ebookId;
    private String chapterId;
    private String chapterName;
    private int quesCount;
    /**
     * Stored as passed, so the caller's list and this chapter share the same ExamSection objects.
     */
    private ArrayList<ExamSection> sections;
    /**
     * Written by setOpen and reported by toString under the label isOpen.
     */
    private boolean open;

    public ExamChapter() {

    }

    public ExamChapter(String uid, String ebookId, String chapterId,
                       String chapterName, int quesCnt, ArrayList<ExamSection> sections) {
        super();
        this.uid = uid;
        this.ebookId = ebookId;
        this.chapterId = chapterId;
        this.chapterName = chapterName;
        this.quesCount = quesCnt;
        this.sections = sections;
        this.open = false;
    }

    public String getUid() {
        return uid;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getQuesCount() {
        return quesCount;
    }

    public ArrayList<ExamSection> getSections() {
        return sections;
    }

    public String getEbookId() {
        return ebookId;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public String toString() {
        // Output uses older labels such as ebookID and quesCnt, and prints the sections through
        // ExamSection.toString.
        return "ExamChapter [uid=" + uid + ", ebookID=" + ebookId + ", chapterID="
                + chapterId + ", chapterName=" + chapterName + ", quesCnt="
                + quesCount + ", isOpen=" + open + ", sections=" + sections + "]";
    }

}
