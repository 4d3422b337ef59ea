/*
 * Keeps the in-memory download bookkeeping for books and writes each state change to a
 * SQLite-backed store. Starting or retrying a book writes state 2, puts it on the shared static
 * DownloadQueue, records its id in activeBookIds and starts BookDownloadService. Pausing removes
 * the book from both lists and writes state 4. Deleting removes the book's files, writes state 0
 * and repeats for any attached screen book.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.download;

import android.content.Context;
import android.content.Intent;

import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.FileUtils;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 这个类真正管理下载程序
 * 必须调用startTask，暂停必须调用pauseTask ，移除下载必须调用deleteDownload
 * 
 */
public class DownloadManager {
	protected Context context;
	private DownloadListener store;
	private static DownloadManager instance;

	/**
	 * The first caller's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	/**
	 * Creating the manager empties the static queue and hands the same store to DownloadQueue, so
	 * DownloadQueue.getStore returns the instance this class writes states through.
	 */
	private DownloadManager(Context context) {
		this.context = context;
		store = new SqliteDownloadStore(context);
		DownloadQueue.clearQueue();
		clearActiveIds();
		DownloadQueue.setStore(store);
	}

	/**
	 * 删除一个下载
	 * 
	 * @param book
	 */
	public void deleteDownload(DownloadBook book) {
		if (null == book) {
			return;
		}
		String downLoadPath = book.getDownLoadPath();
		String fileName = downLoadPath.substring(downLoadPath.lastIndexOf("/") + 1,
				downLoadPath.length());
		String filePath = AppUtils.getExternalStoragePath() + File.separator
				+ AppConfig.getDownloadPath() + File.separator + fileName;
		// A second location, named by the book id under the book path, is removed as well.
		String sdPath = AppUtils.getExternalStoragePath() + File.separator
				+ AppConfig.getBookPath() + File.separator + book.getBookId();
		if (StringUtils.isNotEmpty(filePath)) {
			FileUtils.deleteFile(filePath);
		}
		if (StringUtils.isNotEmpty(sdPath)) {
			FileUtils.deleteFile(sdPath);
		}
		// 重置下载状态
		book.setLoadState(0);
		store.updateState(book.getBookId(), book.getLoadState());
		// The screen book goes through the same deletion, so its files and stored state are reset
		// too.
		if (null != book.getScreenBook()) {
			deleteDownload(book.getScreenBook());
		}
	}

	/**
	 * 清空队列
	 */
	public void clearActiveIds() {
		if (activeBookIds != null && !activeBookIds.isEmpty()) {
			activeBookIds.clear();
		}
	}

	/**
	 * 判断队列是否包含这本书
	 * 
	 * @param bookId
	 * @return
	 */
	public boolean containsActiveId(String bookId) {
		boolean isIn = false;
		if (activeBookIds != null && !activeBookIds.isEmpty()) {
			for (String item : activeBookIds) {
				if (item.equals(bookId)) {
					isIn = true;
				}
			}
		}
		return isIn;

	}

	/**
	 * 停止全部下载任务
	 */
	public void pauseAll() {
		Logger.log("main", "取消当前所有下载");
		Intent intent = new Intent();
		intent.setAction("pauseFileDownloader");
		context.sendBroadcast(intent);
	}

	/**
	 * 停止当前的下载任务
	 * 
	 * @param bookId
	 */
	public void pauseDownload(String bookId) {
		// Only ids in activeBookIds are acted on. The running book is paused through pauseTask,
		// which also broadcasts the stop. A waiting book only gets state 4 written and is dropped
		// from the queue and the active list.
		if (containsActiveId(bookId)) {
			List<DownloadBook> queue = DownloadQueue.getQueue();
			if (queue != null && queue.size() > 0) {
				if (DownloadQueue.getCurrentTask() != null && DownloadQueue.getCurrentTask().getBookId().equals(bookId)) {
					pauseTask("", DownloadQueue.getCurrentTask());
				} else {
					for (DownloadBook book : queue) {
						if (book.getBookId().equals(bookId)) {
							// 通知持久层，更新状态
							store.updateState(book.getBookId(), 4);
							DownloadQueue.removeByBookId(bookId);
							removeActiveId(bookId);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 把book加入下载队列并启动下载服务
	 */
	protected void enqueueTask(String bookId, DownloadBook book) {
		DownloadQueue.enqueue(book);
		List<String> list = getActiveBookIds();
		// The active list is kept free of duplicate ids. startService is issued on every call, and
		// Android delivers repeated starts to a service that is already running.
		if (list == null || !list.contains(book.getBookId())) {
			addActiveId(book.getBookId());
		}
		Intent intent = new Intent(context, BookDownloadService.class);
		context.startService(intent);
	}

	/**
	 * 重新开启下载任务
	 */
	public void retryTask(String bookId, DownloadBook book, int priority) {
		// State 2 is written before the book is queued, the reverse of startTask's order.
		book.setLoadState(2);
		store.updateState(book.getBookId(), book.getLoadState());
		enqueueTask("", book);
	}

	/**
	 * 暂停当前下载任务
	 * 
	 * @param bookId
	 * @param book
	 */
	public void pauseTask(String bookId, DownloadBook book) {
		DownloadBook currentTask = DownloadQueue.getCurrentTask();
		// The broadcast with cmd 4 goes out only for the running task; a waiting book gets no
		// signal and is simply removed below.
		if (currentTask != null && currentTask.getBookId().equals(book.getBookId())) {
			Logger.log("main", "暂停当前下载");
			Intent i = new Intent();
			i.putExtra("cmd", 4);
			i.putExtra("bookid", book.getBookId());
			i.setAction("com.obdera.frame.downloadUpdate");
			context.sendBroadcast(i);
		}
		DownloadQueue.removeByBookId(book.getBookId());
		removeActiveId(book.getBookId());
		book.setLoadState(4);
		// The downloaded size is saved along with state 4.
		store.onStateChanged(book.getBookId(), book.getLoadState(), book.getDownLoadSize());
	}

	/**
	 * 开始下载
	 * 
	 * @param bookId
	 * @param book
	 * @param priority
	 */
	public void startTask(String bookId, DownloadBook book, int priority) {
		// An empty download path stops here with a toast, leaving the queue, the active list and
		// the stored state untouched.
		if (StringUtils.isEmpty(book.getDownLoadPath())) {
			ToastUtils.show(context, "下载地址是空的，请与客服联系");
			return;
		}
		enqueueTask("", book);
		book.setLoadState(2);
		store.updateState(book.getBookId(), book.getLoadState());

	}

	/** 当前的活动book id, 包括下载和队列中等待的 */
	protected List<String> activeBookIds;

	/**
	 * 返回当前的活动book id, 包括下载和队列中等待的
	 * 
	 * @return
	 */
	public List<String> getActiveBookIds() {
		// Returns the field itself, created on first use, so callers that change the list change
		// the manager's bookkeeping.
		initActiveBookIds();
		return activeBookIds;
	}

	private void initActiveBookIds() {
		if (activeBookIds == null) {
			activeBookIds = new ArrayList<String>();
		}
	}

	/**
	 * 添加一个活动的book id
	 * 
	 * @param bookId
	 */
	public void addActiveId(String bookId) {
		initActiveBookIds();
		activeBookIds.add(bookId);
	}

	/**
	 * 移除当前的活动book id
	 * 
	 * @param bookId
	 */
	public void removeActiveId(String bookId) {
		if (activeBookIds != null) {
			try {
				// List.remove(Object) removes only the first matching id.
				activeBookIds.remove(bookId);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
