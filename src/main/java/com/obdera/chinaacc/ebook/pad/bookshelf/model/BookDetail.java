/*
 * A plain holder for one erratum entry of a book. It records where the entry lies (piece, chapter
 * and section ids and names), the text before and after correction, the erratum time, and a URL
 * for the erratum file. Fields are public and also have accessors, and nothing is validated or
 * derived.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.model;

/**
 * 书籍勘误信息
 */
public class BookDetail {

    /**
     * 书籍id
     */
    public String bookId;
    /**
     * 勘误文件地址
     */
    public String htmlUrl;
    /**
     * 篇id
     */
    public String pieceId;
    /**
     * 篇名
     */
    public String pieceName;
    /**
     * 章id
     */
    public String chapterId;
    /**
     * 章名
     */
    public String chapterName;
    /**
     * 节id
     */
    public String sectionId;
    /**
     * 节名
     */
    public String sectionName;
    /**
     * 勘误前内容
     */
    public String beforeContent;
    /**
     * 勘误后内容
     */
    public String afterContent;
    /**
     * 勘误时间
     */
    public String erratumTime;


    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Kept as given; nothing here checks or builds the URL.
     */
    public String getHtmlUrl() {
        return htmlUrl;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public String getPieceId() {
        return pieceId;
    }

    public void setPieceId(String pieceId) {
        this.pieceId = pieceId;
    }

    public String getPieceName() {
        return pieceName;
    }

    public void setPieceName(String pieceName) {
        this.pieceName = pieceName;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    /**
     * beforeContent and afterContent are independent strings, and nothing checks that they differ.
     */
    public String getBeforeContent() {
        return beforeContent;
    }

    public void setBeforeContent(String beforeContent) {
        this.beforeContent = beforeContent;
    }

    public String getAfterContent() {
        return afterContent;
    }

    public void setAfterContent(String afterContent) {
        this.afterContent = afterContent;
    }

    /**
     * erratumTime has a getter but no setter here, so it is filled through the public field.
     */
    public String getErratumTime() {
        return erratumTime;
    }
}
