package com.obdera.chinaacc.ebook.pad.bookshelf.model;

import java.io.Serializable;

/**
 * 电子书资源bean
 */
public class BookResource implements Serializable {

    /**
     * 书籍id
     */
    public String title;
    /**
     * 书名
     */
    public String url;
    /**
     * 剩余天数
     */
    public String path;


    public String getBookId() {
        return title;
    }

    public void setBookId(String bookId) {
        this.title = bookId;
    }

    public String getBookName() {
        return url;
    }

    public void setBookName(String bookName) {
        this.url = bookName;
    }

    public String getRemainDays() {
        return path;
    }

    public void setRemainDays(String remainDays) {
        this.path = remainDays;
    }

    /**
     * Fields are public and also have plain accessors. Nothing is validated, and path stays null
     * until it is assigned.
     */
    public BookResource() {

    }



}
