package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Paper that groups exam records under ebook, chapter and section ids.
 */
public class ExamPaper implements Serializable {

    private String paperId;
    private String paperName;
    private String ebookId;
    private String sectionId;
    private String chapterId;
    private String title;
    /**
     * Despite its name, this list holds ExamRecord entries, not ExamSection objects. It stays null
     * until setSections is called.
     */
    private ArrayList<ExamRecord> sections;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<ExamRecord> getSections() {
        return sections;
    }

    public void setSections(ArrayList<ExamRecord> records) {
        this.sections = records;
    }

    public String getPaperId() {
        return paperId;
    }

    public void setPaperId(String paperId) {
        this.paperId = paperId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getEbookId() {
        return ebookId;
    }

    public void setEbookId(String ebookId) {
        this.ebookId = ebookId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getPaperName() {
        return paperName;
    }

    public void setPaperName(String paperName) {
        this.paperName = paperName;
    }
}
