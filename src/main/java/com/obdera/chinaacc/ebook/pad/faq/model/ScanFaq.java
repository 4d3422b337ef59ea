/*
 * A Serializable record of one question and its answer, all as strings, with accessors for only
 * some fields. Equality looks at faqId alone.
 */
package com.obdera.chinaacc.ebook.pad.faq.model;

import java.io.Serializable;

public class ScanFaq implements Serializable {
	
	private String userName;//提问用户
	private String boardId;
	private String faqId;
	private String title;//提问的标题
	private String createTime;
	private String content;//提问问题
	private String topicId; 
	private String categoryId;
	private String answer;//回答的答案
	private String answerTime;
	private String isAnswer;
	private String answererName;
	
	public String getFaqId() {
		return faqId;
	}

	public void setFaqId(String faqId) {
		this.faqId = faqId;
	}


	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}


	public String getContent() {
		return content;
	}


	public void setContent(String content) {
		this.content = content;
	}


	public String getTopicId() {
		return topicId;
	}


	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}


	@Override
	public String toString() {
		return "ScanFaq [userName=" + userName + ", boardId=" + boardId
				+ ", faqId=" + faqId + ", title=" + title + ", createTime="
				+ createTime + ", content=" + content + ", topicId=" + topicId
				+ ", categoryId=" + categoryId + ", answer=" + answer
				+ ", answerTime=" + answerTime + ", isAnswer=" + isAnswer
				+ ", answererName=" + answererName + "]";
	}


	/**
	 * Two ScanFaq objects with the same faqId are equal whatever their other fields hold, so list
	 * lookups such as contains or remove match by id.
	 */
	@Override
	public boolean equals(Object o) {
		ScanFaq item = (ScanFaq)o;
		if(this.faqId.equals(item.getFaqId())){
			return true;
		}
		return false;
	}
	
}
