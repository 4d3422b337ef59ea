/*
 * Runs one book download at a time. startNext takes the queue head, marks it as DownloadQueue's
 * current task and runs a BookFileDownloader on a new thread, which reports back through a
 * main-looper Handler. The handler, the receiver and startNext all run on the main thread and
 * share the downloader field, where null means no download is running. Each handled end of a task
 * goes through finishTask and then startNext, and the service stops itself once the queue is
 * empty.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.frame.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 书籍下载服务
 * <p>
 * 依次取出DownloadQueue中的书，在工作线程中用BookFileDownloader下载并解压，状态写入DownloadQueue.getStore()。
 * 进度以广播ACTION_PROGRESS通知书架: bookid, percent(下载中最多90，解压完成100), loadState。
 */
public class BookDownloadService extends Service {

	public static final String ACTION_PROGRESS = "com.obdera.chinaacc.ebook.pad.bookDownloadProgress";

	/** 正在下载的书，同一时间只有一本 */
	private BookFileDownloader downloader;

	/**
	 * Messages carry the downloader's parameter map in obj, with a bookid entry; matching that id
	 * against the current downloader filters out late messages from a stopped thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Map<String, Object> params = (Map<String, Object>) msg.obj;
			DownloadBook book = DownloadQueue.getCurrentTask();
			// 已暂停或已结束的下载发来的消息不再处理
			if (downloader == null || book == null || params == null
					|| !downloader.getBookId().equals(params.get("bookid"))) {
				return;
			}
			String bookId = book.getBookId();
			DownloadListener store = DownloadQueue.getStore();
			switch (msg.what) {
			case 5:// 下载进度
				int downloadSize = (Integer) params.get("downloadSize");
				book.setDownLoadSize(downloadSize);
				book.setFileSize((Integer) params.get("size"));
				store.onProgressUpdate(bookId, downloadSize);
				// The download reaches only 90 percent, leaving the last tenth for unzipping:
				// percent 55 is sent as 55 * 9 / 10 = 49 with integer division.
				notifyProgress(bookId, (Integer) params.get("percent") * 9 / 10, 2);
				break;
			case 8:// 解压完成
				store.onUnzipped(bookId);
				store.onDownloaded(bookId, book.getState());
				notifyProgress(bookId, 100, 1);
				finishTask(book);
				// 主文件完成后接着下载录屏文件
				if (book.getScreenBook() != null) {
					DownloadManager.getInstance(BookDownloadService.this).enqueueTask(bookId, book.getScreenBook());
				}
				// Called after finishTask has cleared downloader; otherwise startNext would return
				// at once.
				startNext();
				break;
			case 7:// 解压失败，重新下载
				store.onStateChanged(bookId, 0, 0);
				notifyProgress(bookId, 0, 0);
				finishTask(book);
				startNext();
				break;
			case -1:// 长时间无进度、取密钥失败或连接失败，记为暂停
				store.onStateChanged(bookId, 4, book.getDownLoadSize());
				notifyProgress(bookId, 0, 4);
				finishTask(book);
				startNext();
				break;
			}
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obdera.frame.downloadUpdate".equals(action)) {
				// 暂停当前下载(DownloadManager已改过状态、移出队列)
				if (intent.getIntExtra("cmd", 0) == 4 && downloader != null
						&& downloader.getBookId().equals(intent.getStringExtra("bookid"))) {
					// Stopping the old downloader and clearing the field before startNext lets the
					// next book start; messages still sent by the stopped thread no longer match
					// and are dropped.
					downloader.setStopped(true);
					downloader = null;
					DownloadQueue.setCurrentTask(null);
					startNext();
				}
			} else {
				// pauseFileDownloader: 停止全部; cleanFileDownloader: 停止全部并删除未下完的文件
				if (downloader != null) {
					downloader.setStopped(true);
					if ("cleanFileDownloader".equals(action)) {
						downloader.clearCache();
					}
					downloader = null;
				}
				DownloadQueue.setCurrentTask(null);
				DownloadQueue.clearQueue();
				DownloadManager.getInstance(context).clearActiveIds();
				// Both stop actions empty the queue, so the service ends instead of moving on.
				stopSelf();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obdera.frame.downloadUpdate");
		filter.addAction("pauseFileDownloader");
		filter.addAction("cleanFileDownloader");
		// The three-argument overload with RECEIVER_NOT_EXPORTED exists from API 33; with it the
		// receiver does not get broadcasts from other apps.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startNext();
		// Each start request just calls startNext, which does nothing while a download runs;
		// START_NOT_STICKY means the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		if (downloader != null) {
			downloader.setStopped(true);
			downloader = null;
		}
		DownloadQueue.setCurrentTask(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 没有正在下载的书时，开始队列中的下一本；队列为空则结束服务
	 */
	private void startNext() {
		if (downloader != null) {
			return;
		}
		if (DownloadQueue.getQueue().isEmpty()) {
			stopSelf();
			return;
		}
		DownloadBook book = DownloadQueue.getQueue().get(0);
		DownloadQueue.setCurrentTask(book);
		// The file name is the text after the last slash, so ".../books/b1.zip" gives "b1.zip",
		// and a URL without a slash is used whole.
		String url = book.getDownLoadPath();
		// 文件名取地址最后一段，与DownloadManager.deleteDownload删除的文件一致
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		String storePath = AppUtils.getExternalStoragePath() + File.separator
				+ AppConfig.getDownloadPath();
		try {
			final BookFileDownloader task = new BookFileDownloader(book.getBookId(), url,
					storePath, fileName, 0, handler, this, null, DownloadQueue.getStore(),
					book.getState());
			downloader = task;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						task.download();
					} catch (Exception e) {
						Logger.error("BookDownloadService", "下载失败: " + e);
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("bookid", task.getBookId());
						// A download that throws is reported like a stall, as message -1, so the
						// main thread handles it through the same branch.
						handler.obtainMessage(-1, params).sendToTarget();
					} finally {
						task.release();
					}
				}
			}).start();
		} catch (Exception e) {
			Logger.error("BookDownloadService", "创建下载失败: " + e);
			// When the downloader cannot be created, the book gets state 4 with its current size,
			// finishTask takes it out of the queue, and startNext tries the following book.
			DownloadQueue.getStore().onStateChanged(book.getBookId(), 4, book.getDownLoadSize());
			finishTask(book);
			startNext();
		}
	}

	/**
	 * 当前任务结束: 停止下载，移出队列和活动列表
	 */
	private void finishTask(DownloadBook book) {
		if (downloader != null) {
			downloader.setStopped(true);
			downloader = null;
		}
		DownloadQueue.dequeue(book);
		DownloadQueue.setCurrentTask(null);
		DownloadManager.getInstance(this).removeActiveId(book.getBookId());
	}

	private void notifyProgress(String bookId, int percent, int loadState) {
		Intent intent = new Intent(ACTION_PROGRESS);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		intent.putExtra("bookid", bookId);
		intent.putExtra("percent", percent);
		intent.putExtra("loadState", loadState);
		sendBroadcast(intent);
	}
}
