/*
 * Holds one chapter's notes, underlines, highlights and questions as ReadAction lists, with one
 * store per page-cache mode (previous, current and next) kept in static fields. loadForIndex
 * fetches the lists from NoteManager only when the chapter index changes, after re-resolving every
 * question's chapter index. The find and fill methods then test whether a position, given as a
 * dash-separated section label plus an offset, falls inside a stored range, using
 * compareSectionIds to order labels. clearAll empties every store and resets its chapter index to
 * -1.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作容器
 * 
 */
public class ReadNoteStore {

	public List<ReadAction> notes = new ArrayList<ReadAction>();// 荧光笔记
	public List<ReadAction> underlines = new ArrayList<ReadAction>();// 下划线
	public List<ReadAction> highlights = new ArrayList<ReadAction>();// 高亮
	public List<ReadAction> questions = new ArrayList<ReadAction>();// 提问
	public List<Faq> faqItems = new ArrayList<Faq>();// 问题
	/**
	 * -1 means no chapter is loaded; loadForIndex skips all work when asked for this same index.
	 */
	private int currentIndex = -1;// 当前章节索引

	private ReadNoteStore() {
	}

	public static void clearAll() {
		// Because copyFrom shares list objects, clearing one store here also empties any store
		// that copied from it.
		if (firstInstance != null) {
			if (firstInstance.notes != null)
				firstInstance.notes.clear();
			if (firstInstance.underlines != null)
				firstInstance.underlines.clear();
			if (firstInstance.highlights != null)
				firstInstance.highlights.clear();
			if (firstInstance.questions != null)
				firstInstance.questions.clear();
			firstInstance.currentIndex = -1;
		}

		if (secondInstance != null) {
			if (secondInstance.notes != null)
				secondInstance.notes.clear();
			if (secondInstance.underlines != null)
				secondInstance.underlines.clear();
			if (secondInstance.highlights != null)
				secondInstance.highlights.clear();
			if (secondInstance.questions != null)
				secondInstance.questions.clear();
			secondInstance.currentIndex = -1;
		}

		if (thirdInstance != null) {
			if (thirdInstance.notes != null)
				thirdInstance.notes.clear();
			if (thirdInstance.underlines != null)
				thirdInstance.underlines.clear();
			if (thirdInstance.highlights != null)
				thirdInstance.highlights.clear();
			if (thirdInstance.questions != null)
				thirdInstance.questions.clear();
			thirdInstance.currentIndex = -1;
		}
	}

	public static ReadNoteStore getInstance() {
		// This returns the same store as getInstance(2).
		if (secondInstance == null)
			secondInstance = new ReadNoteStore();
		return secondInstance;
	}

	/**
	 * @param mode
	 *            1 为前一页缓存，2 为当前页缓存，3 为后一页缓存
	 */
	public static ReadNoteStore getInstance(int mode) {
		// An unknown mode returns the mode-2 store without creating it, so the result is null
		// until mode 2 has been requested.
		ReadNoteStore instance = null;

		switch (mode) {
		case 1:
			if (firstInstance == null)
				firstInstance = new ReadNoteStore();
			instance = firstInstance;
			break;
		case 2:
			if (secondInstance == null)
				secondInstance = new ReadNoteStore();
			instance = secondInstance;
			break;
		case 3:
			if (thirdInstance == null)
				thirdInstance = new ReadNoteStore();
			instance = thirdInstance;
			break;
		default:
			instance = secondInstance;
		}

		return instance;
	}

	/**
	 * 复制数据.<br>
	 * 
	 * @param other
	 */
	public void copyFrom(ReadNoteStore other) {
		// The list references are shared rather than copied, so changes made through either store
		// show in both until one of them assigns a new list, as load does.
		currentIndex = other.currentIndex;
		notes = other.notes;
		underlines = other.underlines;
		highlights = other.highlights;
		questions = other.questions;
	}

	/**
	 * 加载当前的全部数据.<br>
	 * 
	 * @param userId
	 */
	public void load(String userId) {
		// Chapter indexes of questions are refreshed before the lists are read. The codes "4", "2",
		// "3" and "8" select notes, underlines, highlights and questions.
		updateHtmlIndexes(userId, ReadActivity.bookId);
		// Unlike loadForIndex, this always queries again and uses currentIndex exactly as stored.
		notes = new NoteManager().getActions(userId, currentIndex, ReadActivity.bookId, "4");
		underlines = new NoteManager().getActions(userId, currentIndex, ReadActivity.bookId, "2");
		highlights = new NoteManager().getActions(userId, currentIndex, ReadActivity.bookId, "3");
		questions = new NoteManager().getActions(userId, currentIndex, ReadActivity.bookId, "8");
	}

	/**
	 * 加载指定页的数据
	 * 
	 * @param userId
	 * @param index
	 */
	public void loadForIndex(String userId, int index) {
		// With the same index, the lists stay as they were loaded before.
		if (index == currentIndex) {
			return;
		}

		// An index outside the chapter list is recorded but leaves the old lists in place: with 10
		// chapters, index 10 sets currentIndex to 10 and loads nothing.
		if (index < 0 || index >= ReadDataManager.getInstance().getItems().size()) {
			currentIndex = index;
			return;
		}

		currentIndex = index;
		// Questions are re-resolved first, so that the question query below finds them under their
		// current chapter.
		updateHtmlIndexes(userId, ReadActivity.bookId);

		notes = new NoteManager().getActions(userId, index, ReadActivity.bookId, "4");
		underlines = new NoteManager().getActions(userId, index, ReadActivity.bookId, "2");
		highlights = new NoteManager().getActions(userId, index, ReadActivity.bookId, "3");
		questions = new NoteManager().getActions(userId, index, ReadActivity.bookId, "8");
	}

	/**
	 * 更新问题的htmlIndex
	 */
	private void updateHtmlIndexes(String userId, String bookId) {
		// Every question in the book (chapter -1) has its chapter index re-resolved from its first
		// FAQ. The section id is used, or the chapter id when the section id is "0". An id not
		// found (-1) leaves the question unchanged.
		List<ReadAction> questions = new NoteManager().getActions(userId, -1, bookId, "8");
		if (questions == null) {
			return;
		}
		for (ReadAction action : questions) {
			List<Faq> noteMark = new NoteManager().getFaqs(action.oid);
			if (noteMark != null && noteMark.size() > 0) {
				String html = noteMark.get(0).getSectionId();
				if (html.equalsIgnoreCase("0")) {
					html = noteMark.get(0).getChapterId();
				}
				int index = ReadDataManager.getInstance().indexOfItem(html);
				if (index != -1) {
					action.htmlIndex = index;
					new NoteManager().updateAction(action);
				}
			}
		}
	}

	public String findNoteOid(String itemID, int offset) {
		// The first match in list order wins, and null means no match. A range spanning several
		// labels covers its start label from startOffSet on, its end label up to endOffSet, and
		// every label strictly between them. A single-label range covers startOffSet to endOffSet
		// inclusive. For example, a range from "2-3"/10 to "2-5"/4 matches "2-4" at any offset,
		// "2-5" at 4, but not "2-3" at 5. The labels must be non-null.
		if (notes != null) {
			for (ReadAction action : notes) {
				if (action.startLabel.equals(itemID) && action.startOffSet <= offset && !action.startLabel.equals(action.endLabel)) {
					return action.oid;
				} else if (action.endLabel.equals(itemID) && action.endOffSet >= offset && !action.startLabel.equals(action.endLabel)) {
					return action.oid;
				} else if (compareSectionIds(action.startLabel, itemID) < 0 && compareSectionIds(action.endLabel, itemID) > 0) {
					return action.oid;
				} else if (action.startLabel.equals(action.endLabel) && action.startLabel.equals(itemID) && action.startOffSet <= offset && action.endLabel.equals(itemID)
						&& action.endOffSet >= offset) {
					return action.oid;
				}
			}
		}

		return null;
	}

	public String findUnderlineOid(String itemID, int offset) {
		// Uses the same matching as findNoteOid, applied to underlines.
		if (underlines != null) {
			for (ReadAction action : underlines) {
				if (action.startLabel.equals(itemID) && action.startOffSet <= offset && !action.startLabel.equals(action.endLabel)) {
					return action.oid;
				} else if (action.endLabel.equals(itemID) && action.endOffSet >= offset && !action.startLabel.equals(action.endLabel)) {
					return action.oid;
				} else if (compareSectionIds(action.startLabel, itemID) < 0 && compareSectionIds(action.endLabel, itemID) > 0) {
					return action.oid;
				} else if (action.startLabel.equals(action.endLabel) && action.startLabel.equals(itemID) && action.startOffSet <= offset && action.endLabel.equals(itemID)
						&& action.endOffSet >= offset) {
					return action.oid;
				}
			}
		}

		return null;
	}

	/**
	 * Same matching as findNoteOid, over highlights.
	 */
	public String findHighlightOid(String itemID, int offset) {
		if (highlights != null) {
			for (ReadAction action : highlights) {
				if (action.startLabel.equals(itemID) && action.startOffSet <= offset && !action.startLabel.equals(action.endLabel)) {
					return action.oid;
				} else if (action.endLabel.equals(itemID) && action.endOffSet >= offset && !action.startLabel.equals(action.endLabel)) {
					return action.oid;
				} else if (compareSectionIds(action.startLabel, itemID) < 0 && compareSectionIds(action.endLabel, itemID) > 0) {
					return action.oid;
				} else if (action.startLabel.equals(action.endLabel) && action.startLabel.equals(itemID) && action.startOffSet <= offset && action.endLabel.equals(itemID)
						&& action.endOffSet >= offset) {
					return action.oid;
				}
			}
		}

		return null;
	}

	/**
	 * Same matching as findNoteOid, over questions.
	 */
	public String findQuestionOid(String itemID, int offset) {
		if (questions != null) {
			for (ReadAction action : questions) {
				if (action.startLabel.equals(itemID) && action.startOffSet <= offset && !action.startLabel.equals(action.endLabel)) {
					return action.oid;
				} else if (action.endLabel.equals(itemID) && action.endOffSet >= offset && !action.startLabel.equals(action.endLabel)) {
					return action.oid;
				} else if (compareSectionIds(action.startLabel, itemID) < 0 && compareSectionIds(action.endLabel, itemID) > 0) {
					return action.oid;
				} else if (action.startLabel.equals(action.endLabel) && action.startLabel.equals(itemID) && action.startOffSet <= offset && action.endLabel.equals(itemID)
						&& action.endOffSet >= offset) {
					return action.oid;
				}
			}
		}

		return null;
	}

	public static int compareSectionIds(String id1, String id2) {
		// Both ids must be non-null; only the sign of the result matters.
		if (id1.equals(id2)) {
			return 0;
		}

		int result = 0;

		String[] parts1 = id1.split("-");
		String[] parts2 = id2.split("-");
		// Segments are compared up to the first difference. For "3-10" against "3-9", the result
		// is 10 - 9 = 1, so "3-9" sorts first. A difference where either segment is empty is
		// skipped, and a segment that is not a number makes the result 0.
		for (int i = 0; i < parts1.length && i < parts2.length; i++) {
			if (parts1[i].equals(parts2[i])) {
				continue;
			}

			if (StringUtils.isNotEmpty(parts1[i]) && StringUtils.isNotEmpty(parts2[i])) {
				try {
					result = Integer.parseInt(parts1[i]) - Integer.parseInt(parts2[i]);
				} catch (Exception e) {
				}
				return result;
			}
		}

		// When one id is a prefix of the other, the shorter one sorts first: "3-2" against "3-2-1"
		// gives 2 - 3 = -1.
		return parts1.length - parts2.length;
	}

	public void fillNoteAnchor(NoteAnchor anchor, int offset) {
		// Unlike findNoteOid, every note is scanned, so the last match sets noteOid, and fields
		// are only ever set, never cleared.
		if (notes != null && anchor != null) {
			for (ReadAction action : notes) {
				if (action.startLabel.equals(anchor.label) && action.startOffSet <= anchor.offset && !action.startLabel.equals(action.endLabel)) {
					anchor.noteOid = action.oid;
				} else if (action.endLabel.equals(anchor.label) && action.endOffSet >= anchor.offset && !action.startLabel.equals(action.endLabel)) {
					anchor.noteOid = action.oid;
				} else if (compareSectionIds(action.startLabel, anchor.label) < 0 && compareSectionIds(action.endLabel, anchor.label) > 0) {
					anchor.noteOid = action.oid;
				} else if (action.startLabel.equals(action.endLabel) && action.startLabel.equals(anchor.label) && action.startOffSet <= anchor.offset && action.endLabel.equals(anchor.label)
						&& action.endOffSet >= anchor.offset) {
					anchor.noteOid = action.oid;
				} else {
					continue;
				}
				// A matched note whose end label equals the anchor label (ignoring case) marks the
				// anchor as its end when the anchor offset equals endOffSet. It also does so when
				// the anchor offset equals the given offset and the note runs past it: with offset
				// 120, an anchor at 120 and a note ending at 150 set noteEnd.
				if (anchor.label.equalsIgnoreCase(action.endLabel) && (anchor.offset == action.endOffSet || anchor.offset == offset && action.endOffSet > offset)) {
					anchor.noteEnd = true;
				}
			}
		}
	}

	public void fillUnderlineAnchor(NoteAnchor anchor) {
		// Uses the same matching as fillNoteAnchor with no end flag; the last matching underline
		// wins.
		if (underlines != null && anchor != null) {
			for (ReadAction action : underlines) {
				if (action.startLabel.equals(anchor.label) && action.startOffSet <= anchor.offset && !action.startLabel.equals(action.endLabel)) {
					anchor.underlineOid = action.oid;
				} else if (action.endLabel.equals(anchor.label) && action.endOffSet >= anchor.offset && !action.startLabel.equals(action.endLabel)) {
					anchor.underlineOid = action.oid;
				} else if (compareSectionIds(action.startLabel, anchor.label) < 0 && compareSectionIds(action.endLabel, anchor.label) > 0) {
					anchor.underlineOid = action.oid;
				} else if (action.startLabel.equals(action.endLabel) && action.startLabel.equals(anchor.label) && action.startOffSet <= anchor.offset && action.endLabel.equals(anchor.label)
						&& action.endOffSet >= anchor.offset) {
					anchor.underlineOid = action.oid;
				}
			}
		}
	}

	/**
	 * Same matching as fillNoteAnchor, without an end flag; the last matching highlight wins.
	 */
	public void fillHighlightAnchor(NoteAnchor anchor) {
		if (highlights != null && anchor != null) {
			for (ReadAction action : highlights) {
				if (action.startLabel.equals(anchor.label) && action.startOffSet <= anchor.offset && !action.startLabel.equals(action.endLabel)) {
					anchor.highlightOid = action.oid;
				} else if (action.endLabel.equals(anchor.label) && action.endOffSet >= anchor.offset && !action.startLabel.equals(action.endLabel)) {
					anchor.highlightOid = action.oid;
				} else if (compareSectionIds(action.startLabel, anchor.label) < 0 && compareSectionIds(action.endLabel, anchor.label) > 0) {
					anchor.highlightOid = action.oid;
				} else if (action.startLabel.equals(action.endLabel) && action.startLabel.equals(anchor.label) && action.startOffSet <= anchor.offset && action.endLabel.equals(anchor.label)
						&& action.endOffSet >= anchor.offset) {
					anchor.highlightOid = action.oid;
				}
			}
		}
	}

	/**
	 * Same matching and end rule as fillNoteAnchor, applied to questions.
	 */
	public void fillQuestionAnchor(NoteAnchor anchor, int offset) {
		if (questions != null && anchor != null) {
			for (ReadAction action : questions) {
				if (action.startLabel.equals(anchor.label) && action.startOffSet <= anchor.offset && !action.startLabel.equals(action.endLabel)) {
					anchor.questionOid = action.oid;
				} else if (action.endLabel.equals(anchor.label) && action.endOffSet >= anchor.offset && !action.startLabel.equals(action.endLabel)) {
					anchor.questionOid = action.oid;
				} else if (compareSectionIds(action.startLabel, anchor.label) < 0 && compareSectionIds(action.endLabel, anchor.label) > 0) {
					anchor.questionOid = action.oid;
				} else if (action.startLabel.equals(action.endLabel) && action.startLabel.equals(anchor.label) && action.startOffSet <= anchor.offset && action.endLabel.equals(anchor.label)
						&& action.endOffSet >= anchor.offset) {
					anchor.questionOid = action.oid;
				} else {
					continue;
				}
				if (anchor.label.equalsIgnoreCase(action.endLabel) && (anchor.offset == action.endOffSet || anchor.offset == offset && action.endOffSet > offset)) {
					anchor.questionEnd = true;
				}
			}
		}
	}

	public static int resolveHtmlIndex(String fid, String sid, String cid) {
		// The first usable id is taken: cid unless it is empty or "0", then sid, then fid under
		// the same test, otherwise an empty id. With cid "0", sid "12" and fid "5", "12" is looked
		// up.
		if (!StringUtils.isNotEmpty(cid) || cid.equalsIgnoreCase("0")) {
			if (StringUtils.isNotEmpty(sid) && !sid.equalsIgnoreCase("0")) {
				cid = sid;
			} else if (StringUtils.isNotEmpty(fid) && !fid.equalsIgnoreCase("0")) {
				cid = fid;
			} else {
				cid = "";
			}
		}
		return ReadDataManager.getInstance().indexOfItem(cid);
	}

	/**
	 * One lazily created store per mode; the no-argument getInstance shares the mode-2 store.
	 */
	private static ReadNoteStore firstInstance = null;
	private static ReadNoteStore secondInstance = null;
	private static ReadNoteStore thirdInstance = null;
}
