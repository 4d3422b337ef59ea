package com.obdera.chinaacc.ebook.pad.bookshelf.model;

import java.io.Serializable;

/**
 * 电子书资源bean
 */
public class BookResource implements Serializable {

    /**
     * 主题
     */
    public String title;
    /**
     * 下载地址
     */
    public String url;
    /**
     * 本地下载路径
     */
    public String path;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Fields are public and also have plain accessors. Nothing is validated, and path stays null
     * until it is assigned.
     */
    public BookResource() {

    }



}
