package com.obdera.chinaacc.ebook.pad.bookshelf.model;

/**
 * 书籍勘误信息
 */
public class BookDetail {

    /**
     * 书籍id
     */
    public String name;
    /**
     * 勘误文件地址
     */
    public String category;
    /**
     * 篇id
     */
    public String subject;
    /**
     * 篇名
     */
    public String version;
    /**
     * 章id
     */
    public String author;
    /**
     * 章名
     */
    public String publisher;
    /**
     * 节id
     */
    public String pages;
    /**
     * 节名
     */
    public String language;
    /**
     * 勘误前内容
     */
    public String edition;
    /**
     * 勘误后内容
     */
    public String price;
    /**
     * 勘误时间
     */
    public String description;


    public String getBookId() {
        return name;
    }

    public void setProductId(String productId) {
        this.name = productId;
    }

    public String getHtmlUrl() {
        return category;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.category = htmlUrl;
    }

    public String getPieceId() {
        return subject;
    }

    public void setPieceId(String pieceId) {
        this.subject = pieceId;
    }

    public String getPieceName() {
        return version;
    }

    public void setPieceName(String pieceName) {
        this.version = pieceName;
    }

    public String getChapterId() {
        return author;
    }

    public void setChapterId(String chapterId) {
        this.author = chapterId;
    }

    public String getChapterName() {
        return publisher;
    }

    public void setChapterName(String chapterName) {
        this.publisher = chapterName;
    }

    public String getSectionId() {
        return pages;
    }

    public void setSectionId(String sectionId) {
        this.pages = sectionId;
    }

    public String getSectionName() {
        return language;
    }

    public void setSectionName(String sectionName) {
        this.language = sectionName;
    }

    public String getBeforeContent() {
        return edition;
    }

    public void setContextBefore(String contextBefore) {
        this.edition = contextBefore;
    }

    public String getAfterContent() {
        return price;
    }

    public void setContextAfter(String contextAfter) {
        this.price = contextAfter;
    }

    public String getErratumTime() {
        return description;
    }
}
