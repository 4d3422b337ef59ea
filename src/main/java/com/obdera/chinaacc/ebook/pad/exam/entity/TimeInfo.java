/*
 * Holds a question's answer together with when it was recorded, splitting a combined date-time
 * string into separate date and time parts.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import com.obdera.frame.util.StringUtils;

public class TimeInfo {
    private int id;
    private String questionId;
    private String userAnswer;
    private String dateTime;
    private String date;
    private String time;
    private String remark;
    private int type;


    public void setId(int id) {
        this.id = id;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getUserAnswer() {
        return userAnswer;
    }

    public void setUserAnswer(String userAnswer) {
        this.userAnswer = userAnswer;
    }

    public String getDateTime() {
        return dateTime;
    }

    /**
     * Splits on single spaces and fills date and time only when there are exactly two parts.
     * Example: "D T" gives date "D" and time "T", whereas "D T Z", a value with no space or an
     * empty value leaves date and time as they were (null at first). dateTime takes the new text
     * in every case.
     */
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
        if (StringUtils.isNotEmpty(dateTime)) {
            String[] range = dateTime.split(" ");
            if (range.length == 2) {
                date = range[0];
                time = range[1];
            }
        }
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
