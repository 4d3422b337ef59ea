/*
 * Plain holder for one bookmark: where it sits in a book (book, chapter, section and piece ids, a
 * paragraph offset, a position), the text and chapter title shown for it, owner ids, creation time
 * and progress. It also records the view and font mode the bookmark was made in. Public fields and
 * getter/setter pairs carry the same kind of data, and no member checks or derives anything.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

/**
 * 书签实体类
 */
public class BookmarkNote{

	/**
	 * Mode codes for viewMode and fontMode. MODE_DEFAULT has the same value as MODE_SINGLE_PAGE.
	 */
	public static int MODE_NONE = 0;
	public static int MODE_SINGLE_PAGE = 1;
	public static int MODE_DOUBLE_PAGE = 2;
	public static int MODE_SCROLL = 3;
	
	public static int MODE_DEFAULT = 1;
	
	public String bookTitle;
	private String text;
	private String pidOffset;
	public String markId;
	public String chapterId;
	public String pieceId;
	private String createTime;
	public String bookId;
	public String sectionId;
	public boolean isChapterHeader = false;
    private int position;
    private String oid;
    private String uid;
    private String chapterTitle;

	/**
	 * A new bookmark starts in single-page view with no font mode.
	 */
	public int viewMode = MODE_SINGLE_PAGE;
	public int fontMode = MODE_NONE;
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getPidOffset() {
		return pidOffset;
	}
	public void setPidOffset(String pidOffset) {
		this.pidOffset = pidOffset;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getChapterTitle(){
		return this.chapterTitle;
	}
	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}
	private String progress;
	
	public String getProgress() {
		return progress;
	}
	public void setProgress(String progress) {
		this.progress = progress;
	}
	
}
