/*
 * Named, ordered group of Question objects that skips duplicates by Question.equals, which
 * compares quesId.
 */
package com.obdera.chinaacc.ebook.pad.exam.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class QuesGroup implements Serializable {
    private String id;
    private String name;
    private ArrayList<Question> questions;

    public QuesGroup() {
        if (questions == null) {
            questions = new ArrayList<Question>();
        }
    }

    /**
     * contains scans the list, so a question whose quesId is already present is dropped and the
     * first one added stays.
     */
    public void addQuestion(Question q) {
        if (!questions.contains(q)) {
            questions.add(q);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the live list, so adding through it bypasses the duplicate check.
     */
    public ArrayList<Question> getQuestions() {
        return questions;
    }
}
