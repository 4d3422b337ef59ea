/*
 * Carries one reading annotation or action as public fields for storage, sync and display. Static
 * helpers map its type code between the local and the server numbering.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import com.obdera.frame.util.StringUtils;

/**
 * 记录一个读书操作
 * 
 */
public class ReadAction {
	/**
	 * These are the values for execFlag, which starts at the value of EXEC_ADD.
	 */
	public static int EXEC_ADD = 1;
	public static int EXEC_MODIFY = 2;
	public static int TYPE_THREE = 3;
	/** 执行标记: 删除 */
	public static int EXEC_DELETE = 3;

	/**
	 * These are the values for syncState.
	 */
	public static int SYNC_NONE = 0;
	public static int SYNC_DONE = 1;

	// --------------------------通用基本信息--------------------
	/** 一级主键 */
	public String pid;
	/** 二级主键 */
	public String oid;
	/** 三级主键 */
	public String sid;
	/** 章名称 */
	public String chapterName;
	/** 章id */
	public String chapterId;
	/** 节id */
	public String sectionId;
	/** 操作时间 */
	public String date;
	/** 用户id */
	public String userId;
	/** 书id */
	public String bookId;
	/** 小节id */
	public String pieceId;
	/** 小节名字 */
	public String pieceName;
	/** 章对应的索引 */
	public int htmlIndex;
	/** 操作位置 */
	public String position;
	/** 笔记，书签等内容 */
	public String signContent;
	/** json data */
	public String jsonText;

	// --------------------------特定信息------------------------
	/** 操作类型 */
	public int type = -1;
	/** 笔记内容 */
	public String noteContent;
	/** 开始位置 */
	public String startLabel;
	/** 开始位置偏移量 */
	public int startOffSet;
	/** 结束位置 */
	public String endLabel;
	/** 结束位置偏移量 */
	public int endOffSet;
	/** 删除的OID */
	public String deleteOid;
	public String productName;
	public String noteId;
	public String noteColor;
	public int extraFlag;
	public String ebookInnerId;
	public String extraInfo;
	/** 服务器端操作id(actionID) */
	public String actionId;
	/** 执行标记: 1新增, 2修改, 3删除(execflag) */
	public int execFlag = 1;
	/**
	 * Defaults to SYNC_DONE.
	 */
	public int syncState = 1;

	// 自建字段
	public String sectionName;

	@Override
	public String toString() {
		return "ReadAction [pid=" + pid + ", oid=" + oid + ", sid=" + sid
				+ ", chapter_name=" + chapterName + ", chapter_id=" + chapterId
				+ ", section_id=" + sectionId + ", date=" + date
				+ ", user_id=" + userId + ", book_id=" + bookId
				+ ", piece_id=" + pieceId + ", piece_name=" + pieceName
				+ ", htmlIndex=" + htmlIndex + ", position=" + position
				+ ", signContent=" + signContent
				+ ", jsonText=" + jsonText + ", type="
				+ type
				+ ", noteContent=" + noteContent + ", startLabel=" + startLabel
				+ ", startOffSet=" + startOffSet + ", endLabel=" + endLabel
				+ ", endOffSet=" + endOffSet + ", deleteOid=" + deleteOid + "]";
	}

	/**
	 * 本地类型转服务器类型
	 */
	public static int toServerType(int type) {
		// Maps the local type to the server type: 1 to 4, 2 to 2, 3 to 1 and 4 to 3; any other
		// value gives -1.
		int t = -1;
		switch (type) {
		case 1:
			t = 4;
			break;
		case 2:
			t = 2;
			break;
		case 3:
			t = 1;
			break;
		case 4:
			t = 3;
			break;
		}
		return t;
	}

	/**
	 * 服务器类型转本地类型
	 */
	public static int toLocalType(int type) {
		// Inverse of toServerType: 1 to 3, 2 to 2, 3 to 4 and 4 to 1; any other value gives 0, not
		// -1.
		int t = 0;
		switch (type) {
		case 1:
			t = 3;
			break;
		case 2:
			t = 2;
			break;
		case 3:
			t = 4;
			break;
		case 4:
			t = 1;
			break;
		}
		return t;
	}

	/** 内容含有"<gg>"分隔时取其后一段 */
	public void setSignContent(String signContent) {
		// An input that StringUtils reports as empty leaves the field unchanged. Otherwise the
		// part between the first and second separator is kept, so "a<gg>b<gg>c" gives "b". "a<gg>"
		// splits to a single part, because trailing empty strings are dropped, and is stored
		// whole.
		if (StringUtils.isNotEmpty(signContent)) {
			String[] strs = signContent.split("<gg>");
			if (strs.length > 1) {
				this.signContent = strs[1];
			} else {
				this.signContent = signContent;
			}
		}
	}
}
