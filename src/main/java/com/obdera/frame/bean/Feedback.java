/*
 * Immutable holder for a feedback text and the user's contact, read by
 * AnalysisClient.sendFeedback.
 */
package com.obdera.frame.bean;

/**
 * 用户反馈：内容和联系方式
 */
public class Feedback {

    private String content;
    private String contact;

    public Feedback(String content, String contact) {
        this.content = content;
        this.contact = contact;
    }

    public String getContent() {
        return content;
    }

    public String getContact() {
        return contact;
    }
}
