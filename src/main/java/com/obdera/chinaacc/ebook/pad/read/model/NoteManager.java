/*
 * Keeps reading marks in user_action_record, notes in user_note, bookmarks in bookmark and the
 * last position in read_position_record, all in the database from DatabaseManager. Mark reads go
 * through queryActions, which parses json_text into start and end positions and drops rows it
 * cannot parse; list queries also skip rows whose execflag is EXEC_DELETE. Local edits set issyncs
 * to 0, and deletions go through remove, which only flags rows that already have a server
 * action_id and deletes the rest outright. Sync code reads pending rows with getUnsynced, confirms
 * uploads with markSynced and folds server rows in with mergeServerAction.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.read.cache.SyncPrefs;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 阅读标记(波浪线2、高亮3、笔记4、提问8)、书签和阅读位置的数据库管理类
 * <p>
 * 已同步到服务器(action_id不为空)的记录删除时只置execflag为删除并等待同步, 其余直接删除。
 */
public class NoteManager {

	/**
	 * Fetched on each call rather than cached, so every method uses whatever database
	 * DatabaseManager holds at that moment.
	 */
	private SQLiteDatabase db() {
		return DatabaseManager.getInstance().getDatabase();
	}

	/** 删除状态的execflag, 作查询参数 */
	private String deleted() {
		return String.valueOf(ReadAction.EXEC_DELETE);
	}

	// ----------------------------阅读标记----------------------------

	/**
	 * 查询某章(htmlIndex为-1时为整本书)某类型的标记
	 */
	public List<ReadAction> getActions(String uid, int htmlIndex, String bookId, String type) {
		// The execflag filter hides marks already flagged for deletion that are still waiting to
		// sync.
		String sql = "select * from user_action_record where user_id=? and book_id=? and type=? and execflag<>?";
		// Any negative htmlIndex drops the chapter filter; for example -1 returns the type's marks
		// across the whole book.
		if (htmlIndex >= 0) {
			return queryActions(sql + " and html_index=?", new String[]{uid, bookId, type, deleted(), String.valueOf(htmlIndex)});
		}
		return queryActions(sql, new String[]{uid, bookId, type, deleted()});
	}

	/**
	 * 查询某节某类型的标记
	 */
	public List<ReadAction> getReadActions(String uid, int sectionId, String bookId, String type) {
		return queryActions("select * from user_action_record where user_id=? and book_id=? and type=? and execflag<>? and section_id=?",
				new String[]{uid, bookId, type, deleted(), String.valueOf(sectionId)});
	}

	public ReadAction findAction(String uid, String oid) {
		// No execflag filter here, so a mark already flagged as deleted is still found.
		List<ReadAction> list = queryActions("select * from user_action_record where user_id=? and oid=?", new String[]{uid, oid});
		return list.isEmpty() ? null : list.get(0);
	}

	public List<Faq> getFaqs(String oid) {
		return new UserFaqDao().getFaqsByOid(oid);
	}

	/**
	 * 添加标记, 先删除被合并的标记(deleteOid, 以;分隔)
	 */
	public void addAction(ReadAction a) {
		// Example: deleteOid "a;b;" with own oid "b" deletes only a; the empty piece after the
		// last ";" and the mark's own oid are skipped.
		if (StringUtils.isNotEmpty(a.deleteOid)) {
			for (String oid : a.deleteOid.split(";")) {
				if (StringUtils.isNotEmpty(oid) && !oid.equals(a.oid)) {
					deleteNote(oid);
				}
			}
		}
		ContentValues v = toValues(a);
		v.put("issyncs", 0);
		// CONFLICT_REPLACE overwrites a row that conflicts on a unique key, so re-adding a mark
		// replaces the stored copy. The row gets issyncs 0 either way, so it will be uploaded.
		db().insertWithOnConflict("user_action_record", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateAction(ReadAction a) {
		// toValues writes every column, so fields left null on the ReadAction overwrite stored
		// values with null.
		db().update("user_action_record", toValues(a), "oid=?", new String[]{a.oid});
	}

	/**
	 * 标记位置"开始标签:偏移;结束标签:偏移"
	 */
	public String getJsonText(String oid) {
		// Returns null when no row has this oid; a deleted-flagged row still answers.
		Cursor c = db().rawQuery("select json_text from user_action_record where oid=?", new String[]{oid});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 删除任意类型的标记及其笔记
	 */
	public void deleteNote(String oid) {
		// Both tables go through remove, so each row is either flagged for sync or deleted,
		// depending on its own action_id.
		String[] args = {oid};
		remove("user_action_record", "oid=?", args);
		remove("user_note", "oid=?", args);
	}

	/**
	 * 笔记列表中删除: 标记和笔记都置为删除状态(state 1), 等待同步
	 */
	public void updateDeleteState(String oid, String noteId, int state) {
		// Any state other than 1 leaves both rows untouched.
		if (state != 1) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("execflag", ReadAction.EXEC_DELETE);
		v.put("issyncs", 0);
		db().update("user_action_record", v, "oid=?", new String[]{oid});
		// The note row is matched by note_id while the mark row is matched by oid, so callers must
		// pass both.
		db().update("user_note", v, "note_id=?", new String[]{noteId});
	}

	// ----------------------------笔记----------------------------

	public ArrayList<Note> getNotesById(String oid) {
		return new NoteDao(db()).queryByOid(oid);
	}

	/**
	 * 保存笔记, 笔记id记入标记的note_title(同步时上传)
	 */
	public void addNote(Note n) {
		// The note is inserted before the mark is updated; an oid with no mark row still gets the
		// note saved.
		new NoteDao(db()).insert(n);
		ContentValues v = new ContentValues();
		v.put("note_title", n.getNoteId());
		db().update("user_action_record", v, "oid=?", new String[]{n.getOid()});
	}

	/**
	 * 修改笔记内容, 已同步的标记改为修改状态
	 */
	public void saveNote(String oid, String text) {
		db().execSQL("update user_note set note_content=?, issyncs=0 where oid=?", new Object[]{text, oid});
		// Only marks with a server action_id switch to EXEC_MODIFY; unsynced ones keep their flag
		// (for example a new add) so the server still sees an add.
		db().execSQL("update user_action_record set note_content=?, issyncs=0, execflag=case when action_id is null or action_id='' then execflag else ? end where oid=?",
				new Object[]{text, ReadAction.EXEC_MODIFY, oid});
	}

	// ----------------------------标记列表----------------------------

	public List<SectionParser> getChapterNotes(String uid, String chapterId, String bookId) {
		return getSigns(uid, bookId, chapterId, 4);
	}

	public List<SectionParser> getAllNotes(String uid, String bookId) {
		return getSigns(uid, bookId, null, 4);
	}

	public List<SectionParser> getChapterHighlights(String uid, String chapterId, String bookId) {
		return getSigns(uid, bookId, chapterId, 3);
	}

	public List<SectionParser> getAllHighlights(String uid, String bookId) {
		return getSigns(uid, bookId, null, 3);
	}

	public List<SectionParser> getChapterWaves(String uid, String chapterId, String bookId) {
		return getSigns(uid, bookId, chapterId, 2);
	}

	public List<SectionParser> getAllWaves(String uid, String bookId) {
		return getSigns(uid, bookId, null, 2);
	}

	/**
	 * 按章分组的标记列表, 每组前加一行章名(isChapterHeader为true)
	 */
	private List<SectionParser> getSigns(String uid, String bookId, String chapterId, int type) {
		// Rows come back ordered by html_index and date; grouping below relies on that order
		// keeping each chapter's marks together.
		String sql = "select * from user_action_record where user_id=? and book_id=? and type=? and execflag<>?";
		String[] args = {uid, bookId, String.valueOf(type), deleted()};
		if (chapterId != null) {
			sql += " and chapter_id=?";
			args = new String[]{uid, bookId, String.valueOf(type), deleted(), chapterId};
		}
		List<SectionParser> list = new ArrayList<SectionParser>();
		// Starts as null, so the first mark, even one whose chapter id is empty, always gets a
		// header.
		String lastKey = null;
		for (ReadAction a : queryActions(sql + " order by html_index, date", args)) {
			// A null chapter id is grouped under "".
			String key = a.chapterId == null ? "" : a.chapterId;
			if (!key.equals(lastKey)) {
				SectionParser header = new SectionParser();
				header.isChapterHeader = true;
				header.chapterName = a.chapterName;
				header.chapterId = key;
				list.add(header);
				lastKey = key;
			}
			SectionParser sp = new SectionParser();
			String text = a.signContent == null ? "" : a.signContent;
			// Content with no <gg> tag is wrapped; for example "abc" becomes "<gg>abc<gg>" before
			// parseSections runs.
			sp.rawContent = text.contains("<gg>") ? text : "<gg>" + text + "<gg>";
			sp.parseSections();
			sp.noteContent = a.noteContent;
			sp.date = a.date;
			sp.jsonText = a.jsonText;
			sp.htmlIndex = String.valueOf(a.htmlIndex);
			sp.oid = a.oid;
			// For notes the list id is the note id from note_title; for other types, or notes
			// without one, it falls back to the oid.
			sp.noteId = type == 4 && a.noteId != null ? a.noteId : a.oid;
			sp.syncState = a.syncState;
			sp.type = a.type;
			sp.chapterId = key;
			list.add(sp);
		}
		return list;
	}

	/**
	 * 按排版(字号、行距)保存的各章位置; 本地不保存, 返回空表
	 */
	public Map<String, Integer> queryLastPositions(String sourceTag, String key) {
		// The parameters are not read; callers always get a new empty map.
		return new HashMap<String, Integer>();
	}

	// ----------------------------阅读位置----------------------------

	/**
	 * 最后阅读位置: html_index(Integer), pid(String); 没有记录时为null
	 */
	public Map<String, Object> getReadRecord(String uid, String bookId) {
		Cursor c = db().rawQuery("select html_index, pid from read_position_record where user_id=? and book_id=?",
				new String[]{uid, bookId});
		try {
			// An empty result returns null, not an empty map.
			if (!c.moveToFirst()) {
				return null;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("html_index", c.getInt(0));
			map.put("pid", c.getString(1));
			return map;
		} finally {
			c.close();
		}
	}

	/**
	 * 保存阅读位置(每个用户每本书一条)
	 */
	public void saveReadPosition(String uid, String bookId, int htmlIndex, String pid, String percent) {
		ContentValues v = new ContentValues();
		v.put("user_id", uid);
		v.put("book_id", bookId);
		v.put("html_index", htmlIndex);
		v.put("pid", pid);
		v.put("progress", percent);
		v.put("update_time", DateUtil.now());
		// CONFLICT_REPLACE makes a repeated save overwrite the row that conflicts on a unique key
		// instead of adding one.
		db().insertWithOnConflict("read_position_record", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ----------------------------书签----------------------------

	public void addBookmarkNote(BookmarkNote b) {
		ContentValues v = new ContentValues();
		v.put("uid", b.getUid());
		// Bookmarks keep the book id in the oid field of BookmarkNote.
		v.put("book_id", b.getOid());
		v.put("mark_id", b.markId);
		v.put("chapter_id", b.chapterId);
		v.put("section_id", b.sectionId);
		v.put("piece_id", b.pieceId);
		v.put("title", b.getText());
		v.put("pid_offset", b.getPidOffset());
		v.put("html_index", b.getPosition());
		v.put("create_time", b.getCreateTime());
		v.put("progress", b.getProgress());
		// A plain insert, so saving the same bookmark twice makes two rows.
		db().insert("bookmark", null, v);
	}

	/**
	 * 某章书签的位置"标签:偏移"
	 */
	public List<String> getBookmarkPids(String uid, String bookId, int htmlIndex) {
		List<String> list = new ArrayList<String>();
		Cursor c = db().rawQuery("select pid_offset from bookmark where uid=? and book_id=? and html_index=? and execflag<>?",
				new String[]{uid, bookId, String.valueOf(htmlIndex), deleted()});
		try {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * 删除某章的书签, buffer为"标签:偏移;标签:偏移;"
	 */
	public void removeBookmark(String uid, String bookId, int htmlIndex, String buffer) {
		// Example: "p3:12;p7:0;" removes the bookmarks at p3:12 and p7:0; empty pieces are
		// skipped.
		for (String pid : buffer.split(";")) {
			if (StringUtils.isNotEmpty(pid)) {
				remove("bookmark", "uid=? and book_id=? and html_index=? and pid_offset=?",
						new String[]{uid, bookId, String.valueOf(htmlIndex), pid});
			}
		}
	}

	public void deleteBookmark(BookmarkNote b) {
		remove("bookmark", "mark_id=?", new String[]{b.markId});
	}

	/**
	 * 全书书签, 按章和位置排序, 每章前加一行章名(isChapterHeader为true)
	 */
	public List<BookmarkNote> getBookmarks(String uid, String bookId) {
		// getBookmarks rebuilds BookmarkNote from the row and also sets bookId.
		List<BookmarkNote> marks = new ArrayList<BookmarkNote>();
		Cursor c = db().rawQuery("select * from bookmark where uid=? and book_id=? and execflag<>?",
				new String[]{uid, bookId, deleted()});
		try {
			while (c.moveToNext()) {
				BookmarkNote b = new BookmarkNote();
				b.setUid(uid);
				b.setOid(bookId);
				b.bookId = bookId;
				b.markId = c.getString(c.getColumnIndex("mark_id"));
				b.chapterId = c.getString(c.getColumnIndex("chapter_id"));
				b.sectionId = c.getString(c.getColumnIndex("section_id"));
				b.pieceId = c.getString(c.getColumnIndex("piece_id"));
				b.setText(c.getString(c.getColumnIndex("title")));
				b.setPidOffset(c.getString(c.getColumnIndex("pid_offset")));
				b.setPosition(c.getInt(c.getColumnIndex("html_index")));
				b.setCreateTime(c.getString(c.getColumnIndex("create_time")));
				b.setProgress(c.getString(c.getColumnIndex("progress")));
				marks.add(b);
			}
		} finally {
			c.close();
		}
		Collections.sort(marks, new Comparator<BookmarkNote>() {
			@Override
			public int compare(BookmarkNote b1, BookmarkNote b2) {
				// Order is by chapter index first, then by the label before ":", then by the
				// numeric offset after it.
				if (b1.getPosition() != b2.getPosition()) {
					return b1.getPosition() - b2.getPosition();
				}
				String[] p1 = b1.getPidOffset().split(":");
				String[] p2 = b2.getPidOffset().split(":");
				int r = ReadNoteStore.compareSectionIds(p1[0], p2[0]);
				// If either pid_offset has no ":" part, labels alone decide, and equal labels
				// compare as equal.
				if (r != 0 || p1.length < 2 || p2.length < 2) {
					return r;
				}
				// Assumes the offset after ":" is an integer; a non-numeric value throws
				// NumberFormatException out of the sort.
				return Integer.parseInt(p1[1]) - Integer.parseInt(p2[1]);
			}
		});
		List<BookmarkNote> list = new ArrayList<BookmarkNote>();
		List<ChapterModel> items = ReadDataManager.getInstance().getItems();
		// Set to -2 so the first bookmark always opens a group, even one whose index is -1.
		int lastPosition = -2;
		for (BookmarkNote b : marks) {
			// An index outside the item list gives an empty chapter name rather than an exception.
			String name = b.getPosition() >= 0 && b.getPosition() < items.size()
					? items.get(b.getPosition()).chapterName : "";
			b.setChapterTitle(name);
			if (b.getPosition() != lastPosition) {
				BookmarkNote header = new BookmarkNote();
				header.isChapterHeader = true;
				header.setChapterTitle(name);
				list.add(header);
				lastPosition = b.getPosition();
			}
			list.add(b);
		}
		return list;
	}

	// ----------------------------清除----------------------------

	/**
	 * 退出登录时清除全部阅读数据, 连同上次同步时间, 再登录时从头取回
	 */
	public void clear() {
		db().delete("user_action_record", null, null);
		db().delete("user_note", null, null);
		db().delete("bookmark", null, null);
		db().delete("read_position_record", null, null);
		SyncPrefs.prefs.edit().clear().commit();
	}

	/**
	 * 删除一本书的全部标记、笔记、书签和阅读位置
	 */
	public void deleteBookNotes(String uid, String bookId) {
		String[] args = {uid, bookId};
		// The notes are deleted first because the subquery needs the mark rows that are deleted on
		// the next line.
		db().delete("user_note", "oid in (select oid from user_action_record where user_id=? and book_id=?)", args);
		db().delete("user_action_record", "user_id=? and book_id=?", args);
		db().delete("bookmark", "uid=? and book_id=?", args);
		db().delete("read_position_record", "user_id=? and book_id=?", args);
	}

	// ----------------------------同步----------------------------

	/**
	 * 未同步的波浪线、高亮和笔记, 包括等待删除的
	 */
	public List<ReadAction> getUnsynced(String uid, String bookId) {
		// There is no execflag filter, so rows flagged for deletion are included and the server
		// learns of the delete; bookmarks and type 8 are not included.
		return queryActions("select * from user_action_record where user_id=? and book_id=? and issyncs=0 and type in (2,3,4)",
				new String[]{uid, bookId});
	}

	/**
	 * 上传成功后: 等待删除的记录删掉, 其余记下服务器id并标为已同步
	 */
	public void markSynced(ReadAction a) {
		String[] args = {a.oid};
		// A row flagged for deletion is gone for good once the server confirms it.
		if (a.execFlag == ReadAction.EXEC_DELETE) {
			db().delete("user_action_record", "oid=?", args);
			db().delete("user_note", "oid=?", args);
			return;
		}
		ContentValues v = new ContentValues();
		v.put("action_id", a.actionId);
		v.put("ebookinner_id", a.ebookInnerId);
		v.put("issyncs", 1);
		db().update("user_action_record", v, "oid=?", args);
		// The note row is updated with only action_id and issyncs.
		v.remove("ebookinner_id");
		db().update("user_note", v, "oid=?", args);
	}

	/**
	 * 合并从服务器取回的标记: 服务器上已删除的删掉本地记录, 其余按oid(笔记按笔记id)更新或新增, 标为已同步;
	 * 本地有未上传修改的记录不动, 下次同步时上传
	 */
	public void mergeServerAction(String uid, ReadAction a) {
		// Server notes are matched by note id, not by oid. The oid is taken from the local mark
		// whose note_title matches, or set to null when none does.
		if (a.type == 4) {
			a.oid = findOidByNoteId(uid, a.bookId, a.noteId);
		}
		// A local row still waiting to upload wins over the server copy.
		if (a.oid != null && DatabaseUtils.longForQuery(db(),
				"select count(*) from user_action_record where oid=? and issyncs=0", new String[]{a.oid}) > 0) {
			return;
		}
		// A server delete for a mark that is not stored locally does nothing.
		if (a.execFlag == ReadAction.EXEC_DELETE) {
			if (a.oid != null) {
				String[] args = {a.oid};
				db().delete("user_action_record", "oid=?", args);
				db().delete("user_note", "oid=?", args);
			}
			return;
		}
		a.userId = uid;
		ContentValues v = toValues(a);
		v.put("issyncs", 1);
		// The date column is left out, so an update keeps the local date.
		v.remove("date");
		// A negative index from the server does not overwrite the stored html_index.
		if (a.htmlIndex < 0) {
			v.remove("html_index");
		}
		// If no row was updated, for example because the oid is unknown, control falls through to
		// an insert.
		if (a.oid != null && db().update("user_action_record", v, "oid=?", new String[]{a.oid}) > 0) {
			if (a.type == 4) {
				db().execSQL("update user_note set note_content=?, action_id=?, issyncs=1 where oid=?",
						new Object[]{a.noteContent, a.actionId, a.oid});
			}
			return;
		}
		// A server mark with no local match gets a new random oid.
		if (a.oid == null) {
			a.oid = UUID.randomUUID().toString();
		}
		// Inserted rows are dated now, not with the server's date.
		a.date = DateUtil.now();
		v = toValues(a);
		v.put("issyncs", 1);
		db().insert("user_action_record", null, v);
		// Notes also get a matching user_note row that is already marked synced (syncStatus 1).
		if (a.type == 4) {
			Note note = new Note();
			note.setNoteId(a.noteId);
			note.setOid(a.oid);
			note.setNoteContent(a.noteContent);
			note.setBookId(a.bookId);
			note.setBookName(a.productName);
			note.setChapterId(a.chapterId);
			note.setChapterName(a.chapterName);
			note.setSelectionId(a.sectionId);
			note.setSelectionName(a.pieceName);
			note.setSubmitDate(a.date);
			note.actionId = a.actionId;
			note.syncStatus = 1;
			note.execFlag = a.execFlag;
			new NoteDao(db()).insert(note);
		}
	}

	/**
	 * 笔记id(note_title)对应的标记oid, 没有时为null
	 */
	private String findOidByNoteId(String uid, String bookId, String noteId) {
		// A null note id never matches, so the caller treats the note as new.
		if (noteId == null) {
			return null;
		}
		Cursor c = db().rawQuery("select oid from user_action_record where user_id=? and book_id=? and note_title=?",
				new String[]{uid, bookId, noteId});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	// ----------------------------内部方法----------------------------

	/**
	 * 已同步的记录置为删除状态, 未同步的直接删除
	 */
	private void remove(String table, String where, String[] args) {
		ContentValues v = new ContentValues();
		v.put("execflag", ReadAction.EXEC_DELETE);
		v.put("issyncs", 0);
		// Rows with a server action_id are kept but flagged EXEC_DELETE with issyncs 0 so the
		// delete is uploaded; the next line deletes only the rows the server never saw.
		db().update(table, v, where + " and action_id is not null and action_id<>''", args);
		db().delete(table, where + " and (action_id is null or action_id='')", args);
	}

	/**
	 * The same mapping is used for insert and update; issyncs is not set here and callers add it.
	 */
	private ContentValues toValues(ReadAction a) {
		ContentValues v = new ContentValues();
		v.put("oid", a.oid);
		v.put("pid", a.pid);
		v.put("sid", a.sid);
		v.put("user_id", a.userId);
		v.put("book_id", a.bookId);
		v.put("chapter_id", a.chapterId);
		v.put("chapter_name", a.chapterName);
		v.put("section_id", a.sectionId);
		v.put("piece_id", a.pieceId);
		v.put("piece_name", a.pieceName);
		v.put("html_index", a.htmlIndex);
		v.put("position", a.position);
		v.put("sign_content", a.signContent);
		v.put("json_text", a.jsonText);
		v.put("note_content", a.noteContent);
		v.put("type", a.type);
		v.put("date", a.date);
		v.put("note_title", a.noteId);
		v.put("note_color", a.noteColor);
		v.put("reader_name", a.productName);
		v.put("extra_flag", a.extraFlag);
		v.put("action_id", a.actionId);
		v.put("ebookinner_id", a.ebookInnerId);
		v.put("execflag", a.execFlag);
		return v;
	}

	/**
	 * 查询标记; 位置(json_text)不完整的记录跳过, 保证开始和结束标签不为null
	 */
	private List<ReadAction> queryActions(String sql, String[] args) {
		List<ReadAction> list = new ArrayList<ReadAction>();
		Cursor c = db().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				ReadAction a = new ReadAction();
				a.oid = c.getString(c.getColumnIndex("oid"));
				a.sid = c.getString(c.getColumnIndex("sid"));
				a.userId = c.getString(c.getColumnIndex("user_id"));
				a.bookId = c.getString(c.getColumnIndex("book_id"));
				a.chapterId = c.getString(c.getColumnIndex("chapter_id"));
				a.chapterName = c.getString(c.getColumnIndex("chapter_name"));
				a.sectionId = c.getString(c.getColumnIndex("section_id"));
				a.pieceId = c.getString(c.getColumnIndex("piece_id"));
				a.pieceName = c.getString(c.getColumnIndex("piece_name"));
				a.htmlIndex = c.getInt(c.getColumnIndex("html_index"));
				a.position = c.getString(c.getColumnIndex("position"));
				a.signContent = c.getString(c.getColumnIndex("sign_content"));
				a.jsonText = c.getString(c.getColumnIndex("json_text"));
				a.noteContent = c.getString(c.getColumnIndex("note_content"));
				a.type = c.getInt(c.getColumnIndex("type"));
				a.date = c.getString(c.getColumnIndex("date"));
				a.noteId = c.getString(c.getColumnIndex("note_title"));
				a.noteColor = c.getString(c.getColumnIndex("note_color"));
				a.productName = c.getString(c.getColumnIndex("reader_name"));
				a.extraFlag = c.getInt(c.getColumnIndex("extra_flag"));
				a.actionId = c.getString(c.getColumnIndex("action_id"));
				a.ebookInnerId = c.getString(c.getColumnIndex("ebookinner_id"));
				a.syncState = c.getInt(c.getColumnIndex("issyncs"));
				a.execFlag = c.getInt(c.getColumnIndex("execflag"));
				// Loaded rows start with no marks to merge, so reusing one in addAction deletes
				// nothing extra.
				a.deleteOid = "";
				// Example: json_text "p2:5;p4:18" gives start p2 at 5 and end p4 at 18. A null
				// text, a missing ";" or ":", or a non-numeric offset throws, and the row is
				// skipped.
				try {
					String[] start = a.jsonText.split(";")[0].split(":");
					String[] end = a.jsonText.split(";")[1].split(":");
					a.startLabel = start[0];
					a.startOffSet = Integer.parseInt(start[1]);
					a.endLabel = end[0];
					a.endOffSet = Integer.parseInt(end[1]);
				} catch (Exception e) {
					continue;
				}
				String pid = c.getString(c.getColumnIndex("pid"));
				// An empty pid falls back to the start label.
				a.pid = StringUtils.isNotEmpty(pid) ? pid : a.startLabel;
				list.add(a);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
