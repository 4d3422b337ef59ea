/*
 * Serializable bundle of one book file's name and URL with the reader display options chosen for
 * it: font size, font name and path, background image, and the page-turn and full-screen flags.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import java.io.Serializable;

/**
 * 书籍文件及阅读显示设置
 */
public class CatalogItem implements Serializable
{
	private String fileName;
	private String fileUrl;
	private int fontSize;
	private boolean autoPage=false;
	private boolean showNote=false;
	private boolean pageTurn=false;
	private boolean fullScreen=false;  
	private boolean showStatus=false;
	
	private String fontName;
	private String fontPath;
	private String bgImage;
	
	
	/**
	 * The font and background strings start empty rather than null, so their getters return ""
	 * until a setter stores something else.
	 */
	public CatalogItem()
	{
		fontName = "";
		fontPath = "";
		bgImage = "";
	}
	
	
	
	
	
	public String getFontName() {
		return fontName;
	}





	public void setFontName(String fontName) {
		this.fontName = fontName;
	}





	public String getFontPath() {
		return fontPath;
	}





	public void setFontPath(String fontPath) {
		this.fontPath = fontPath;
	}





	public String getBgImage() {
		return bgImage;
	}





	public void setBgImage(String bgImage) {
		this.bgImage = bgImage;
	}





	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileUrl() {
		// Maps an unset URL to "" so callers can compare or test it without a null check.
		return fileUrl==null ? "" : fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	
	public boolean getPageTurn() {
		return pageTurn;
	}

	public void setPageTurn(boolean pageTurn) {
		this.pageTurn = pageTurn;
	}

	public boolean getFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
	
}
