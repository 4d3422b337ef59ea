/*
 * Two-phase sync of one book's reading marks, run on the IntentService worker thread: unsynced
 * local marks are uploaded first, and only if that succeeds are server marks changed since the
 * saved sync time fetched in pages and merged through NoteManager. Each request answers through a
 * callback, and the worker blocks on a Result latch until that callback fills it or 30 seconds
 * pass. Requests therefore run strictly one after another.
 */
package com.obdera.chinaacc.ebook.pad.read.service;

import android.app.IntentService;
import android.content.Intent;

import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.EventUtil;
import com.obdera.chinaacc.ebook.pad.read.cache.SyncPrefs;
import com.obdera.chinaacc.ebook.pad.read.download.ActionNoteFetcher;
import com.obdera.chinaacc.ebook.pad.read.download.ActionNoteUploader;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadAction;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 阅读标记同步服务: 先上传本书未同步的波浪线、高亮和笔记(新增、修改、删除),
 * 再取回服务器上次同步时间之后更新的标记合并到本地。
 * <p>
 * Intent参数 "bookId"、"bookName"、"syncTime"(统计事件)。上次同步时间存在SyncPrefs中, 键为bookId+uid。
 * 请求的回调在主线程, 数据库操作在本服务的工作线程中进行。
 */
public class SyncActionService extends IntentService {

	private static final String TAG = "SyncActionService";
	/** 每次取回的标记条数 */
	private static final int PAGE_SIZE = 50;

	public SyncActionService() {
		super("SyncActionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uid = PageExtra.getMemberId();
		String bookId = intent.getStringExtra("bookId");
		// Nothing is done, not even the event log, when there is no member id, no book id or no
		// network.
		if (StringUtils.isEmpty(uid) || StringUtils.isEmpty(bookId) || !NetworkUtils.isNetworkAvailable(this)) {
			return;
		}
		EventUtil.logEvent(this, intent.getStringExtra("syncTime"));
		NoteManager noteManager = new NoteManager();
		// 上传失败时不取回, 以免服务器上的旧数据盖掉本地未上传的修改
		if (upload(noteManager, uid, bookId)) {
			fetch(noteManager, uid, bookId);
		}
	}

	/**
	 * 上传未同步的标记, 成功(或没有要上传的)时返回true
	 */
	private boolean upload(NoteManager noteManager, String uid, String bookId) {
		List<ReadAction> actions = noteManager.getUnsynced(uid, bookId);
		if (actions.isEmpty()) {
			return true;
		}
		Result result = new Result();
		new ActionNoteUploader(this, result, actions).upload();
		// A timeout, an interruption or any code other than 1 counts as failure, and nothing is
		// marked synced.
		if (!result.await() || result.code != 1) {
			Logger.error(TAG, "上传标记失败: " + result.msg);
			return false;
		}
		if (result.notes != null) {
			for (ReadAction a : result.notes) {
				// Only the marks echoed back in the callback are marked synced; null entries are
				// skipped.
				if (a != null) {
					noteManager.markSynced(a);
				}
			}
		}
		return true;
	}

	/**
	 * 分页取回上次同步之后更新的标记, 全部取完后记下服务器时间作为下次同步的起点
	 */
	private void fetch(NoteManager noteManager, String uid, String bookId) {
		String key = bookId + uid;
		ReadAction filter = new ReadAction();
		filter.bookId = bookId;
		filter.type = -1;
		filter.date = SyncPrefs.getInstance().getString(key);
		String currentDate = null;
		int start = 0;
		while (true) {
			Result result = new Result();
			new ActionNoteFetcher(this, result, filter, start, start + PAGE_SIZE).fetch();
			// A failed page returns before the sync time is saved, so the next run starts again
			// from the old time and passes pages already merged to mergeServerAction again.
			if (!result.await() || result.code != 1 || result.notes == null) {
				Logger.error(TAG, "取回标记失败: " + result.msg);
				return;
			}
			// 取第一页时的服务器时间, 取回过程中更新的标记下次再取
			if (currentDate == null) {
				currentDate = result.msg;
			}
			for (ReadAction a : result.notes) {
				noteManager.mergeServerAction(uid, a);
			}
			// Windows are start to start + PAGE_SIZE, and a short page ends the loop. With 120 new
			// marks the pages return 50, 50 and 20, and the third stops it; exactly 100 marks need
			// one more, empty request.
			if (result.notes.size() < PAGE_SIZE) {
				break;
			}
			start += PAGE_SIZE;
		}
		SyncPrefs.getInstance().putString(key, currentDate);
	}

	/**
	 * 等待一次上传或取回的结果(回调在主线程)
	 */
	private static class Result implements ActionNoteUploader.UploadCallback, ActionNoteFetcher.FetchCallback {
		private final CountDownLatch done = new CountDownLatch(1);
		int code;
		String msg;
		List<ReadAction> notes;

		@Override
		public void onResult(int code, String msg, List<ReadAction> notes) {
			this.code = code;
			this.msg = msg;
			this.notes = notes;
			// Fields are set before countDown, and the latch makes them visible to the worker
			// thread once await returns true.
			done.countDown();
		}

		/** 30秒内有结果时返回true */
		boolean await() {
			try {
				// An interrupt is treated like a timeout: the caller sees false and gives up this
				// sync.
				return done.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
