/*
 * Locates where one screen section starts: the page element index and the offset inside it.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

public class PageIndex {
	/**小节的页数索引*/
	public int pieceIndex;
	/**小节的页面内偏移量*/
	public int startOffset;

	public PageIndex(int pieceIndex, int startOffset) {
		super();
		this.pieceIndex = pieceIndex;
		this.startOffset = startOffset;
	}
}
