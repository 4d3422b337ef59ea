/*
 * Holds a title, summary, total, page index and card id; only the title has a setter here, so the
 * other fields can only be read.
 */
package com.obdera.chinaacc.ebook.pad.faq.model;

import java.io.Serializable;

public class FaqPageInfo implements Serializable {
	private String title;// 标题
	private String summary;
	private int total;
	private int pageIndex;
	private String cardId;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public int getTotal() {
		return total;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public String getCardId() {
		return cardId;
	}
}
