package com.obdera.chinaacc.ebook.pad.read.model;

/**
 * Public fields with no checks on htmlIndex or matchOffset.
 */
public class ReadRecord {
	public String snippetHtml;
	public String chapterTitle;
	public String pid;
	public String sectionName;
	public int htmlIndex;
	public int matchOffset;
}
