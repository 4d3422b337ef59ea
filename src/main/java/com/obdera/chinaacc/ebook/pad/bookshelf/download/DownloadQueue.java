/*
 * Holds process-wide download state in static fields: the store, the book currently being
 * downloaded, and a list of waiting books that is created on first access. DownloadManager fills
 * and empties the list, and setCurrentTask is the only way the running book is set.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.download;

import java.util.ArrayList;

import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.frame.log.Logger;

public class DownloadQueue {

	private static DownloadListener store;

	public static DownloadListener getStore() {
		return store;
	}

	public static void setStore(DownloadListener store) {
		DownloadQueue.store = store;
	}

	private static DownloadBook currentTask;

	public static DownloadBook getCurrentTask() {
		return currentTask;
	}

	public static void setCurrentTask(DownloadBook currentTask) {
		DownloadQueue.currentTask = currentTask;

	}

	private static ArrayList<DownloadBook> queue;

	public static ArrayList<DownloadBook> getQueue() {
		if (queue == null) {
			queue = new ArrayList<DownloadBook>();
		}
		return queue;
	}

	public static void enqueue(DownloadBook task) {
		getQueue();
		if (queue != null)
			queue.add(task);
	}

	public static void dequeue(DownloadBook task) {
		if (queue != null)
			queue.remove(task);
	}

	public static void removeByBookId(String bookId) {
		// Breaking right after the removal ends the for-each loop before its iterator sees the
		// changed list, which would throw ConcurrentModificationException. Only the first matching
		// book is removed.
		for (DownloadBook task : getQueue()) {
			if (task.getBookId().equals(bookId)) {
				Logger.log("main", "移除下载队列中的某个");
				getQueue().remove(task);
				break;
			}
		}
	}

	public static void clearQueue() {
		Logger.log("main", "清除下载队列");
		getQueue().clear();
	}
}
