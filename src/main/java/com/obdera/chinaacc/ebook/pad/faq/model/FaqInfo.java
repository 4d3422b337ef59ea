package com.obdera.chinaacc.ebook.pad.faq.model;

import java.io.Serializable;

/**
 * A scanned knowledge point to ask about: the quoted text, a label, the board id and the point
 * id, all kept as strings.
 */
public class FaqInfo implements Serializable {
	private String quoteText;
	private String label;
	private String boardId;
	private String pointId;

	public String getQuoteText() {
		return quoteText;
	}

	public void setQuoteText(String quoteText) {
		this.quoteText = quoteText;
	}

	public String getLabel() {
		return label;
	}


	public String getBoardId() {
		return boardId;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public String getPointId() {
		return pointId;
	}
}
