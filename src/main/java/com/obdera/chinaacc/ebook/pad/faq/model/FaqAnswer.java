/*
 * Pairs a book id with a question count, both as strings; toString labels the count faqCnt.
 */
package com.obdera.chinaacc.ebook.pad.faq.model;

import java.io.Serializable;

public class FaqAnswer implements Serializable {

	private String bookId;
	private String faqCount;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getFaqCount() {
		return faqCount;
	}

	public void setFaqCount(String faqCount) {
		this.faqCount = faqCount;
	}

	@Override
	public String toString() {
		return "FaqAnswer [bookId=" + bookId + ", faqCnt=" + faqCount + "]";
	}

}
