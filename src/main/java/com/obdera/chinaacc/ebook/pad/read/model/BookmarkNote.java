package com.obdera.chinaacc.ebook.pad.read.model;

/**
 * 书签实体类
 */
public class BookmarkNote{

	public static int MODE_NONE = 0;
	public static int MODE_SINGLE_PAGE = 1;
	public static int MODE_DOUBLE_PAGE = 2;
	public static int MODE_SCROLL = 3;
	
	/**
	 * MODE_DEFAULT has the same value as MODE_SINGLE_PAGE.
	 */
	public static int MODE_DEFAULT = 1;
	
	public String bookTitle;
	/**
	 * Private fields are reached through accessors, while public fields are set directly.
	 */
	private String chapterId;
	private String chapterName;
	public String noteTitle;
	public String noteId;
	public String submitDate;
	private String selectionId;
	public String bookId;
	public String noteText;
	public boolean selected = false;
    private int position;
    private String oid;
    private String noteContent;
    private String selectionName;

	/**
	 * viewMode and fontMode hold the MODE_ constants; a new bookmark starts in single-page view
	 * with font mode MODE_NONE.
	 */
	public int viewMode = MODE_SINGLE_PAGE;
	public int fontMode = MODE_NONE;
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
	public String getSelectionId() {
		return selectionId;
	}
	public void setSelectionId(String selectionId) {
		this.selectionId = selectionId;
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
	public String getNoteContent() {
		return noteContent;
	}
	public void setNoteContent(String noteContent) {
		this.noteContent = noteContent;
	}
	
	public String getSelectionName(){
		return this.selectionName;
	}
	public void setSelectionName(String selectionName) {
		this.selectionName = selectionName;
	}
	private String actionId;
	
	public String getActionId() {
		return actionId;
	}
	public void setActionId(String actionId) {
		this.actionId = actionId;
	}
	
}
