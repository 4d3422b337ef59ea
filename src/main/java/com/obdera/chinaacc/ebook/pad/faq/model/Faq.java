/*
 * A Serializable bean for one question record: ids, question and answer text, dates, book,
 * chapter, section and piece location, and text-selection anchors, all held as strings. In the
 * adapter, flags such as isAnswer, isRead and isTopic are string codes compared with "1" or "0",
 * so null counts as not set. Only the two position getters change the stored value: each returns
 * "0" for null or for the text "null".
 */
package com.obdera.chinaacc.ebook.pad.faq.model;

import java.io.Serializable;

public class Faq implements Serializable {

	/**
	 * Key for the adapter's expandedItems map.
	 */
	private String rowId;
	/**
	 * An empty value makes the adapter treat the record as an unsent draft.
	 */
	private String faqId;
	/**
	 * Passed to TimeFormatter.describeDateString for display.
	 */
	private String submitDate;
	private String faqContent;
	private String answerContent;
	private String answerDate;
	/**
	 * "1" means answered; any other value shows the waiting state.
	 */
	private String isAnswer;
	private String answerer;
	private String bookId;
	private String bookName;
	private String chapterId;
	private String chapterName;
	private String sectionId;
	private String sectionName;
	/**
	 * Rendered through Html.fromHtml, so it may contain markup.
	 */
	private String quoteContent;
	private String questionId;
	/**
	 * "0" shows as unread; the adapter writes "2" when an answered item is first opened.
	 */
	private String isRead;
	/**
	 * "2" picks the quote_read label in the adapter; every other value picks quote_exam.
	 */
	private String faqType;
	private String isDraft;
	private String oid;
	
	private String boardId;
	private String topicId;
	/**
	 * "1" hides oldContent in the list even when it is set.
	 */
	private String isTopic;
	private String categoryId;
	private String oldContent;
	
	
	/**
	 * Start and end anchors of the quoted selection; the positions are normalized by their
	 * getters.
	 */
	private String startPtag;
	private String startPosition;
	private String endPtag;
	private String endPosition;
	private String pieceId;
	private String pieceName;
	
	public String getPieceId() {
		return pieceId;
	}

	public void setPieceId(String pieceId) {
		this.pieceId = pieceId;
	}

	public String getPieceName() {
		return pieceName;
	}

	public void setPieceName(String pieceName) {
		this.pieceName = pieceName;
	}

	public String getStartPtag() {
		return startPtag;
	}

	public void setStartPtag(String startPtag) {
		this.startPtag = startPtag;
	}

	/**
	 * Returns "0" when unset or holding the four-letter text null; for example a stored "15" is
	 * returned as "15", and "null" as "0".
	 */
	public String getStartPosition() {
		if("null".equals(startPosition) || startPosition == null){
			return "0";
		}
		return startPosition;
	}

	public void setStartPosition(String startPosition) {
		this.startPosition = startPosition;
	}

	public String getEndPtag() {
		return endPtag;
	}

	public void setEndPtag(String endPtag) {
		this.endPtag = endPtag;
	}

	/**
	 * Same rule as getStartPosition: null or the text "null" gives "0".
	 */
	public String getEndPosition() {
		if("null".equals(endPosition) || endPosition == null){
			return "0";
		}
			
		return endPosition;
	}

	public void setEndPosition(String endPosition) {
		this.endPosition = endPosition;
	}

	/**
	 * Public flag with no accessor; toString leaves it out.
	 */
	public boolean selected;
	
	
	public String getIsTopic() {
		return isTopic;
	}

	public void setIsTopic(String isTopic) {
		this.isTopic = isTopic;
	}

	public String getOldContent() {
		return oldContent;
	}

	public void setOldContent(String oldContent) {
		this.oldContent = oldContent;
	}

	public String getFaqId() {
		return faqId;
	}

	public void setFaqId(String faqId) {
		this.faqId = faqId;
	}

	public String getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(String submitDate) {
		this.submitDate = submitDate;
	}

	public String getFaqContent() {
		return faqContent;
	}

	public void setFaqContent(String faqContent) {
		this.faqContent = faqContent;
	}

	public String getAnswerContent() {
		return answerContent;
	}

	public void setAnswerContent(String answerContent) {
		this.answerContent = answerContent;
	}

	public String getAnswerDate() {
		return answerDate;
	}

	public void setAnswerDate(String answerDate) {
		this.answerDate = answerDate;
	}

	public String getIsAnswer() {
		return isAnswer;
	}

	public void setIsAnswer(String isAnswer) {
		this.isAnswer = isAnswer;
	}

	public String getAnswerer() {
		return answerer;
	}

	public void setAnswerer(String answerer) {
		this.answerer = answerer;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public String getQuoteContent() {
		return quoteContent;
	}

	public void setQuoteContent(String quoteContent) {
		this.quoteContent = quoteContent;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public String getFaqType() {
		return faqType;
	}

	public void setFaqType(String faqType) {
		this.faqType = faqType;
	}

	public String getIsDraft() {
		return isDraft;
	}

	public void setIsDraft(String isDraft) {
		this.isDraft = isDraft;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getBoardId() {
		return boardId;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}


	/**
	 * Prints every string field, with rowId under the label _id, and prints the positions as
	 * stored, not normalized by the getters.
	 */
	@Override
	public String toString() {
		return "Faq [_id=" + rowId + ", faqId=" + faqId + ", submitDate="
				+ submitDate + ", faqContent=" + faqContent
				+ ", answerContent=" + answerContent + ", answerDate="
				+ answerDate + ", isAnswer=" + isAnswer + ", answerer="
				+ answerer + ", bookId=" + bookId + ", bookName=" + bookName
				+ ", chapterId=" + chapterId + ", chapterName=" + chapterName
				+ ", sectionId=" + sectionId + ", sectionName=" + sectionName
				+ ", quoteContent=" + quoteContent + ", questionId="
				+ questionId + ", isRead=" + isRead + ", faqType=" + faqType
				+ ", isDraft=" + isDraft + ", oid=" + oid + ", boardId="
				+ boardId + ", topicId=" + topicId + ", isTopic=" + isTopic
				+ ", categoryId=" + categoryId + ", oldContent=" + oldContent
				+ ", startPtag=" + startPtag + ", startPosition="
				+ startPosition + ", endPtag=" + endPtag + ", endPosition="
				+ endPosition + ", pieceId=" + pieceId + ", pieceName="
				+ pieceName + "]";
	}

}
