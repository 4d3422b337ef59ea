/*
 * Plain data holder for one catalog section, with its parent chapter and sub-items.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import java.util.List;

/**
 * 目录中的节
 */
public class CatalogSection {
	public String id;
	public String name;
	/**节的网页地址*/
	public String link;
	public String size;
	/**所属章id*/
	public String chapterId;
	/**所属章名称*/
	public String chapterName;
	/**是否有试题*/
	public boolean qflag;
	/**节下的小节*/
	public List<ChapterModel> items;
}
