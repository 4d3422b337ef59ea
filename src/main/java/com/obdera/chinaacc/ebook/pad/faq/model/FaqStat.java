package com.obdera.chinaacc.ebook.pad.faq.model;

import java.io.Serializable;

/**
 * A named statistic with a label and an integer count.
 */
public class FaqStat implements Serializable {
	private String name;
	private String label;
	private int count;
	private int questionId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getQuestionId() {
		return questionId;
	}
}
