/*
 * Light question state for navigation and marking: index, position, section index, answer status,
 * correct count, score, and favorite and marked flags. Equality and hashing use quesId only and
 * accept null, which lets QuesGroup keep one entry per question id.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;

public class Question implements Serializable {

    protected int index;
    public String quesId;
    public String title;
    public int answerStatus = 0;
    public int correctCount = 0;

    /**
     * position and sectionIndex start at -1 until set, while answerStatus and correctCount start
     * at 0.
     */
    public int position = -1;
    public int sectionIndex = -1;

    private double score = 0.0;

    private boolean favorite = false;
    private boolean marked = false;

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public String getQuesId() {
        return quesId;
    }

    public void setQuesId(String quesId) {
        this.quesId = quesId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAnswerStatus() {
        return this.answerStatus;
    }

    public void setAnswerStatus(int answerStatus) {
        this.answerStatus = answerStatus;
    }

    public void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: a null quesId gives 31 * 1 + 0 = 31; otherwise the result is 31 plus the id's
        // hash, wrapping on int overflow.
        result = prime * result + ((quesId == null) ? 0 : quesId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class check, so a subclass instance never equals a plain Question with the same
        // id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Question other = (Question) obj;
        // Two questions with null quesId are equal, which matches the hashCode of 31 that both
        // get.
        if (quesId == null) {
            if (other.quesId != null) {
                return false;
            }
        } else if (!quesId.equals(other.quesId)) {
            return false;
        }
        return true;
    }
}
