/*
 * Bean for one submitted exam: the history id, user, ebook, sync state, creation time and time
 * spent, with the ExamRecord list that holds the individual answers. Every field has a plain
 * getter and setter and starts null.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Submitted exam history that groups its answer records with the user, time and ebook id.
 */
public class ExamPaper implements Serializable {

    private String historyId;
    private String userId;
    private String ebookId;
    private String syncState;
    private String createTime;
    /**
     * Time spent is a string like the other values, and no unit is fixed by this class.
     */
    private String spendTime;
    /**
     * The ExamRecord entries of this history. It stays null until setRecords is called.
     */
    private ArrayList<ExamRecord> records;

    public String getSpendTime() {
        return spendTime;
    }

    public void setSpendTime(String spendTime) {
        this.spendTime = spendTime;
    }

    public ArrayList<ExamRecord> getRecords() {
        return records;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to that list are visible
     * through getRecords.
     */
    public void setRecords(ArrayList<ExamRecord> records) {
        this.records = records;
    }

    public String getHistoryId() {
        return historyId;
    }

    public void setHistoryId(String historyId) {
        this.historyId = historyId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getEbookId() {
        return ebookId;
    }

    public void setEbookId(String ebookId) {
        this.ebookId = ebookId;
    }

    public String getSyncState() {
        return syncState;
    }

    public void setSyncState(String syncState) {
        this.syncState = syncState;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
