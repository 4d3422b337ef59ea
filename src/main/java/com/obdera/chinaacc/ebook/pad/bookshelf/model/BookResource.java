package com.obdera.chinaacc.ebook.pad.bookshelf.model;

import java.io.Serializable;

/**
 * 电子书资源bean
 */
public class BookResource implements Serializable {

    /**
     * 书籍id
     */
    public String bookId;
    /**
     * 书名
     */
    public String bookName;
    /**
     * 剩余天数
     */
    public String remainDays;


    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getRemainDays() {
        return remainDays;
    }

    public void setRemainDays(String remainDays) {
        this.remainDays = remainDays;
    }

    /**
     * Fields are public and also have plain accessors. Nothing is validated, and remainDays stays null
     * until it is assigned.
     */
    public BookResource() {

    }



}
