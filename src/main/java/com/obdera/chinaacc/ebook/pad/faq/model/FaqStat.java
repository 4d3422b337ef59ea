package com.obdera.chinaacc.ebook.pad.faq.model;

import java.io.Serializable;

/**
 * A scanned exam question to ask about: its quoted text (name), a label, the board id and
 * the question id.
 */
public class FaqStat implements Serializable {
	private String name;
	private String label;
	private int boardId;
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

	public int getBoardId() {
		return boardId;
	}

	public void setBoardId(int boardId) {
		this.boardId = boardId;
	}

	public int getQuestionId() {
		return questionId;
	}
}
