/*
 * Plain data holder for one chapter of the catalog, holding its sections.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import java.util.List;

/**
 * 目录中的章
 */
public class CatalogChapter {
	public String id;
	public String name;
	/**章的网页地址*/
	public String link;
	public String size;
	/**章下的节*/
	public List<CatalogSection> children;
}
