package com.obdera.chinaacc.ebook.pad.bookshelf.model;

/**
 * 电子书详情
 */
public class BookDetail {

    /**
     * 书籍名字
     */
    public String name;
    /**
     * 科目
     */
    public String category;
    /**
     * 册数
     */
    public String subject;
    /**
     * 版本
     */
    public String version;
    /**
     * 作者
     */
    public String author;
    /**
     * 出版社
     */
    public String publisher;
    /**
     * 页数
     */
    public String pages;
    /**
     * 语言
     */
    public String language;
    /**
     * 版次
     */
    public String edition;
    /**
     * 纸书价格
     */
    public String price;
    /**
     * 书籍简介
     */
    public String description;


    /**
     * Fields are public and also have accessors. Both reach the same field, with no checks or
     * copies.
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPages() {
        return pages;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * description has a getter but no setter, so it is assigned through the public field. Unlike
     * Book, this class is not Serializable.
     */
    public String getDescription() {
        return description;
    }
}
