/*
 * One answer option of a question: its label, content text, a tag and the id of the question it
 * belongs to.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;

public class QuesAnswer implements Serializable {
    public String label;
    private String questionId;
    public String content;

    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getContent() {
        // Content of the literal text "null" is replaced by an empty string and written back, so
        // the first read changes the stored value; reading the public content field directly skips
        // this step.
        if("null".equals(content))
            content = "";
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
