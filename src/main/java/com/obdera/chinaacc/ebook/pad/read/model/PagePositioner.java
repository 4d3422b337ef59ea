/*
 * Merges a new underline or note with overlapping saved actions and stores the result through
 * NoteManager. mergeAndSave normalizes the action's section id and range text, fetches saved
 * actions for the same user, section, book and type, and then calls advanceMatch repeatedly. Each
 * advanceMatch call finds one saved item that overlaps and is not yet merged, widens the action to
 * the union computed by overlaps, and appends that item's oid to deleteOid. overlaps hands the
 * union to advanceMatch through the lastRange field, which keeps its value across calls, so the
 * two must run in that order on one instance.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import java.util.List;

import com.obdera.frame.util.StringUtils;

public class PagePositioner {
	private NoteManager noteManager = new NoteManager();

	/** 上一个相交区域 */
	private String lastRange = "";

	public void mergeAndSave(ReadAction readAction) {
		if (readAction != null) {
			// An empty or "0" sectionId falls back to chapterId if that is set, otherwise to
			// pieceId if it is not null.
			if (readAction.sectionId == null
					|| readAction.sectionId.equalsIgnoreCase("")
					|| readAction.sectionId.equalsIgnoreCase("0")) {
				if (readAction.chapterId == null
						|| readAction.chapterId.equalsIgnoreCase("")
						|| readAction.chapterId.equalsIgnoreCase("0")) {
					if (readAction.pieceId != null)
						readAction.sectionId = readAction.pieceId;
				} else {
					readAction.sectionId = readAction.chapterId;
				}
			}
			// 重新计算readAction的jsonText
			readAction.jsonText = readAction.startLabel + ":"
					+ readAction.startOffSet + ";" + readAction.endLabel + ":"
					+ readAction.endOffSet;
			if (8 == readAction.type) {
				readAction.htmlIndex = -1;
			}
			// sectionId must be numeric here. Integer.valueOf throws NumberFormatException
			// otherwise, and this method does not catch it.
			List<ReadAction> list = noteManager.getReadActions(
					readAction.userId, Integer.valueOf(readAction.sectionId),
					readAction.bookId, readAction.type + "");
			if (list != null && !list.isEmpty()) {
				boolean flag = true;
				// Each pass widens the action to the merged range and records the matched oid. The
				// loop ends on a pass with no new overlap; items whose oid is already in
				// deleteOid are skipped.
				while (flag) {
					// Example: the action covers 2:0–2:50, saved A covers 2:40–3:10 and saved B
					// covers 3:5–3:30. Pass one merges A, giving 2:0–3:10 and deleteOid "A". Pass
					// two skips A and merges B, giving 2:0–3:30 and "A;B". Pass three finds
					// nothing new and returns false.
					flag = advanceMatch(readAction, list);
				}
				// The action is saved whether or not anything merged, and it carries the oids of
				// any overlapped items in deleteOid.
				noteManager.addAction(readAction);
			} else {
				noteManager.addAction(readAction);
			}
		}
	}

	/**
	 * 进行相交逻辑的判断
	 * 
	 * @param action
	 *            当前操作的划线或笔记
	 * @param list
	 *            已保存的ReadAction列表
	 * @return 是否有相交的逻辑行为
	 */
	private boolean advanceMatch(ReadAction action, List<ReadAction> list) {
		try {
			// Labels must be integer strings. A NumberFormatException here or in the loop is
			// caught and printed and returns false, which ends the merge loop.
			int cStart = Integer.valueOf(action.startLabel); // 当前划线或笔记的开始标签位置
			int cEnd = Integer.valueOf(action.endLabel); // 当前划线或笔记的结束标签位置
			int cStartOffSet = action.startOffSet; // 当前划线或笔记的相对于开始标签的偏移量
			int cEndOffSet = action.endOffSet; // 当前划线或笔记的相对于结束标签的偏移量
			int s, e;
			int sStartOffSet, sEndOffSet;
			for (int i = 0; i < list.size(); i++) {
				// 一级，二级，三级目录相同
				if (list.get(i).bookId.equalsIgnoreCase(action.bookId)
						&& list.get(i).chapterId
								.equalsIgnoreCase(action.chapterId)
						&& list.get(i).sectionId
								.equalsIgnoreCase(action.sectionId)) {
					// 对当前页面的所有划线或笔记进行源数据与目标数据对比
					s = Integer.valueOf(list.get(i).startLabel); // 源开始标签位置
					e = Integer.valueOf(list.get(i).endLabel); // 源结束标签位置
					sStartOffSet = list.get(i).startOffSet; // 源相对于开始标签的偏移量
					sEndOffSet = list.get(i).endOffSet; // 源相对于结束标签的偏移量

					// 划线或笔记和源是否相交
					boolean isOverlap = overlaps(cStart, cStartOffSet, cEnd,
							cEndOffSet, s, sStartOffSet, e, sEndOffSet);
					if (isOverlap) { // 如果划线或笔记和源相交
						// An overlap with an item already marked for deletion is skipped.
						if (isMerged(action.deleteOid, list.get(i).oid)) {
							continue;
						}
						// 重新赋值
						if (!lastRange.equalsIgnoreCase(""))
							action.jsonText = lastRange;
						// jsonText must have the form "startLabel:startOffset;endLabel:endOffset",
						// as built in mergeAndSave and in overlaps.
						String[] jsonText = action.jsonText.split(";");
						// After these assignments the action's labels and offsets describe the
						// merged union rather than its original range.
						String[] start = jsonText[0].split(":");
						String[] end = jsonText[1].split(":");
						action.startLabel = start[0];
						action.startOffSet = Integer.parseInt(start[1]);
						action.endLabel = end[0];
						action.endOffSet = Integer.parseInt(end[1]);

						// 将要删除的笔记id赋值给readAction
						if (StringUtils.isNotEmpty(action.deleteOid)
								&& !action.deleteOid.equalsIgnoreCase(""))
							action.deleteOid += ";" + list.get(i).oid;
						else
							action.deleteOid = list.get(i).oid;
						// Returns after the first new overlap, so mergeAndSave calls again to test
						// the other items against the wider range.
						return true;
					}
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean isMerged(String deleteOid, String oid) {
		if (!StringUtils.isNotEmpty(deleteOid))
			return false;
		// Compares oid exactly, case-sensitively, against each ";"-separated id in deleteOid.
		for (String id : deleteOid.split(";")) {
			if (id.equals(oid))
				return true;
		}
		return false;
	}

	/**
	 * 判断当前范围与源范围是否相交，相交时把合并后的范围记入lastRange
	 */
	private boolean overlaps(int cStart, int cStartOffSet, int cEnd,
			int cEndOffSet, int sStart, int sStartOffSet, int sEnd,
			int sEndOffSet) {
		// Each point is packed as label*1000 + offset, so label 3 with offset 25 becomes 3025. The
		// ordering holds only while offsets stay below 1000.
		int cStartPos = cStart * 1000 + cStartOffSet;
		int cEndPos = cEnd * 1000 + cEndOffSet;
		int sStartPos = sStart * 1000 + sStartOffSet;
		int sEndPos = sEnd * 1000 + sEndOffSet;
		// 如果c在s之前开始
		if (cStartPos < sStartPos) {
			// Ranges that only touch, where c ends exactly where s starts, count as overlapping.
			// Example: c 2:10–4:5 (2010–4005) and s 3:0–5:20 (3000–5020) give lastRange
			// "2:10;5:20".
			if (cEndPos >= sStartPos) {
				lastRange = cStart + ":" + cStartOffSet + ";";
				if (cEndPos <= sEndPos)
					lastRange += sEnd + ":" + sEndOffSet;
				// c包含s
				else
					lastRange += cEnd + ":" + cEndOffSet;
				return true;
			}
			return false;
		}
		// 如果开始位置相同
		else if (cStartPos == sStartPos) {
			lastRange = cStart + ":" + cStartOffSet + ";";
			if (cEndPos <= sEndPos)
				lastRange += sEnd + ":" + sEndOffSet;
			else
				lastRange += cEnd + ":" + cEndOffSet;
			return true;
		}
		// 如果c在s之后开始
		else if (cStartPos > sStartPos) {
			// 如果c在s范围内
			if (cStartPos <= sEndPos) {
				// s starts first here, so the union starts at s and ends at whichever end is
				// later.
				lastRange = sStart + ":" + sStartOffSet + ";";
				if (cEndPos <= sEndPos)
					lastRange += sEnd + ":" + sEndOffSet;
				else
					lastRange += cEnd + ":" + cEndOffSet;
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
