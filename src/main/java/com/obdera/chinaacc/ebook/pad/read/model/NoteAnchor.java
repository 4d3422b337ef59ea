/*
 * Ties one laid-out character to the oids of the marks covering it. Each mark kind has its own
 * field, so one character can carry an underline, a highlight, a note and a question at once.
 * getOidByType maps the numeric mark type to the matching field.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import android.graphics.Rect;

/**
 * 排版后的一个字及其上的标记(笔记、波浪线、高亮、提问)
 */
public class NoteAnchor {
	/**元素标签*/
	public String label;
	/**字所在区域(栏内坐标)*/
	public Rect bounds;
	/**字在元素文本中的位置*/
	public int offset;
	/**笔记(类型4)*/
	public String noteOid;
	/**笔记结束处, 画笔记图标*/
	public boolean noteEnd;
	/**波浪线(类型2)*/
	public String underlineOid;
	/**高亮(类型3)*/
	public String highlightOid;
	/**提问(类型8)*/
	public String questionOid;
	/**提问结束处, 画提问图标*/
	public boolean questionEnd;

	public NoteAnchor(String label, Rect bounds, int offset) {
		this.label = label;
		this.bounds = bounds;
		this.offset = offset;
	}

	/**
	 * 按标记类型取oid
	 */
	public String getOidByType(int type) {
		// The type codes match the mark types used by NoteManager: 2, 3, 4 and 8; any other code
		// yields null.
		switch (type) {
		case 2:
			return underlineOid;
		case 3:
			return highlightOid;
		case 4:
			return noteOid;
		case 8:
			return questionOid;
		default:
			return null;
		}
	}
}
