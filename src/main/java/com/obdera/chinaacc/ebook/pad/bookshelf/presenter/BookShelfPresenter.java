/*
 * Keeps the fragment's book list and its expiring-book list in step with the local database and
 * the server, and drives downloads and shelf dialogs. refreshBooks either loads local rows through
 * fillData or starts the network chain. That chain runs from requestDownloadPaths to
 * BookOrderFetcher, then to onResult, then to a signed path request in requestBookPaths, and
 * finally to BookSaveTask. Most failure or empty-result steps fall back to fillData. Both lists
 * belong to the caller and are changed in place, so the fragment sees every change; results reach
 * it as handler messages. The download-control methods set a DownloadBook load state and delegate
 * the work to the shared DownloadManager.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.presenter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.BookOrderFetcher;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.CorrigendumSync;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.ReviewTipTask;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.dialog.CloseBookDialog;
import com.obdera.chinaacc.ebook.pad.bookshelf.dialog.ErratumDialog;
import com.obdera.chinaacc.ebook.pad.bookshelf.dialog.ExamCleanDialog;
import com.obdera.chinaacc.ebook.pad.bookshelf.download.BookSaveTask;
import com.obdera.chinaacc.ebook.pad.bookshelf.download.DownloadManager;
import com.obdera.chinaacc.ebook.pad.bookshelf.download.DownloadPathRequest;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.BookResource;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.chinaacc.ebook.pad.bookshelf.ui.BookShelfFragment;
import com.obdera.chinaacc.ebook.pad.read.cache.SyncPrefs;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.thread.ThreadPool;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书架presenter
 */
public class BookShelfPresenter implements BookOrderFetcher.BookOrderListener {
	/**
	 * Local store for shelf rows, recent-reading rows, errata times, download records and book
	 * order, always queried by the current member id.
	 */
	private final BookShelfDao bookDao;
	private DownloadManager downloadManager;
	private NoteManager noteManager;
	private Context context;
	private Handler handler;
	/**
	 * Same list object the caller passed in; fillData and removeBooks only replace or shrink its
	 * contents on the handler thread.
	 */
	private List<Book> books;
	private ArrayList<BookResource> closeBooks;
	private BookShelfFragment fragment;
	/**
	 * Both dialog fields are kept so that a dialog still added to the fragment is not shown a
	 * second time.
	 */
	private CloseBookDialog closeDialog;
	private ExamCleanDialog mistakeDialog;
	/**
	 * The lists are stored by reference, not copied, so every later clear, addAll or remove is
	 * visible to the fragment that owns them.
	 */
	public BookShelfPresenter(Context context, Handler handler,
			BookShelfFragment fragment, List<Book> books,
			ArrayList<BookResource> closeBooks) {
		this.context = context;
		this.handler = handler;
		this.bookDao = new BookShelfDao(context);
		this.downloadManager = DownloadManager.getInstance(context);
		this.noteManager = new NoteManager();
		this.books = books;
		this.closeBooks = closeBooks;
		this.fragment = fragment;
	}
	/**
	 * The network path runs only when both the auto-play and shelf-sync flags are set. The
	 * shelf-sync flag is then reset to false, so the next refresh reads local data unless
	 * something sets the flag again.
	 */
	public void refreshBooks() {
		if (PageExtra.isAutoPlay() && PageExtra.isShelfSyncPending()) {// 从网络获取书籍列表
			fillFromNet();
			PageExtra.setShelfSyncPending(false);
		} else {// 取本地数据
			if (!books.isEmpty()) {
				books.clear();
			}
			fillData();
		}
	}
	/**
	 * When offline, local data is shown with a warning toast. When online, nothing is loaded here;
	 * the list is filled later from the network callbacks.
	 */
	public void fillFromNet() {
		Logger.debug("BookshelfActivity", "fillNet");
		if (NetworkUtils.isNetworkAvailable(context)) {
			requestDownloadPaths();
		} else {
			fillData();
			AppUtils.showResToast(context, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}
	/**
	 * The fetcher reports back through this presenter's onResult and onError. When offline, only a
	 * toast is shown and the list is not refilled.
	 */
	public void requestDownloadPaths() {
		if (NetworkUtils.isNetworkAvailable(context)) {
			BookOrderFetcher fetcher = new BookOrderFetcher(context,
					"BookshelfActivity", handler);
			fetcher.setCallback(this);
			fetcher.fetch();
		} else {
			AppUtils.showResToast(context, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}
	public void fillData() {
		Logger.debug("dmh", "fillData");
		// The query runs on a pool thread. The caller's list is cleared and refilled in place on
		// the handler thread, which then sends message 15.
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// 同时有两次加载时依次进行，书架和到期列表不会被两次填入
				synchronized (BookShelfPresenter.this) {
					// 先查到期的书(已到期的随即删除)，再读书架，到期的书不再显示
					ArrayList<BookResource> closedBooks = PageExtra.isAutoPlay()
							? bookDao.getRecentReadingBooks(PageExtra.getMemberId()) : null;
					final ArrayList<Book> list = bookDao.getShelfBooks(PageExtra.getMemberId());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (list != null) {
								books.clear();
								books.addAll(list);
							} else {
								books.clear();
							}
							handler.sendEmptyMessage(15);
						}
					});
					// closeBooks is cleared on every auto-play load. It is refilled only when rows
					// exist and the settings allow the dialog, and the dialog is then scheduled
					// two seconds later.
					if (PageExtra.isAutoPlay()) {
						closeBooks.clear();
						if (closedBooks != null && !closedBooks.isEmpty()
								&& AppSettings.getInstance().shouldShowErratumDialog(PageExtra.getMemberId())) {
							closeBooks.addAll(closedBooks);
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									showCloseDialog();
								}
							}, 2000L);
						}
					}
				}
			}
		});
	}
	/**
	 * The bundle holds a copy of closeBooks, so clearing the list on a later fillData does not
	 * change a dialog already shown. Marking it shown afterwards makes the settings check refuse
	 * the next attempt.
	 */
	public void showCloseDialog() {
		// A new dialog is created only when there is none yet or the previous one fails this
		// check.
		// 一次刷新中两次加载书架时各自排了提示，已显示过的(144秒内)不再重复
		if ((closeDialog == null || !closeDialog.isAdded())
				&& AppSettings.getInstance().shouldShowErratumDialog(PageExtra.getMemberId())) {
			if (closeBooks != null && closeBooks.size() > 0) {
				closeDialog = new CloseBookDialog();
				Bundle b = new Bundle();
				b.putSerializable("closeList", new ArrayList<BookResource>(closeBooks));
				b.putString("uid", PageExtra.getMemberId());
				closeDialog.setArguments(b);
				closeDialog.show(fragment.getChildFragmentManager(), "bookclose");
				AppSettings.getInstance().markErratumDialogShown(PageExtra.getMemberId());
			}
		}
	}
	@Override
	public void onResult(List<Book> books, List<Book> otherBooks) {
		if (books != null && books.size() > 0) {
			StringBuilder ids = new StringBuilder();
			for (Book book : books) {
				if (1 == book.getIsBuy()) {
					ids.append(book.getBookId());
					ids.append(",");
				}
				Logger.log("BookShelfTag", "book " + book.getBookId() + " url = "
						+ book.getCoverUrl());
			}
			downloadBookIds(ids.toString());
		} else {
			fillData();
		}
	}
	@Override
	public void onError(String message) {
		AppUtils.showResToast(context, R.drawable.tips_error,
				R.string.book_info_error);
		fillData();
	}
	/**
	 * The trailing comma is removed, so "12,20," becomes "12,20". An empty string, which means no
	 * bought book, falls back to local data.
	 */
	private void downloadBookIds(String bookIds) {
		Logger.debug("BookshelfActivity", "bookids :" + bookIds);
		if (!StringUtils.isEmpty(bookIds) && bookIds.endsWith(",")) {
			requestBookPaths(bookIds.substring(0, bookIds.length() - 1));
		} else {
			fillData();
		}
	}
	/**
	 * Called from removeBooks on a pool thread. It deletes the member's notes for the book and
	 * then its downloaded file.
	 */
	public void removeBookNotes(Book book) {
		if (noteManager == null) {
			noteManager = new NoteManager();
		}
		noteManager.deleteBookNotes(PageExtra.getMemberId(), book.getBookId());
		AppUtils.deleteDownloadFile(book.getBookId());
	}
	/**
	 * pkey is the MD5 hex of uid, ids, time and the personal key joined with no separator, so the
	 * same time string must also be sent as a parameter. When offline, only a toast is shown.
	 */
	private void requestBookPaths(String bookIds) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			String uid = PageExtra.getMemberId();
			String time = DateUtil.formatDateTime(new Date());
			String keyBefore = uid + bookIds + time + AppConfig.getPersonalKey();
			String key = Md5Util.md5Hex(keyBefore);
			Map<String, String> param = new HashMap<String, String>();
			param.put("pkey", key);
			param.put("time", time);
			param.put("uid", uid);
			param.put("ebookIDs", bookIds);
			String url = StringUtils.buildUrl(
					AppConfig.getMemberApi() + ApiUrls.BOOK_DOWNLOAD_PATH, param);
			Logger.info("DownLoadPathRequest", "url = " + url);
			DownloadPathRequest request = new DownloadPathRequest(url,
					successListener, errorListener);
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			AppUtils.showResToast(context, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}
	// 获取book主体信息成功回调
	Response.Listener<List<DownloadBook>> successListener = new Response.Listener<List<DownloadBook>>() {
		@Override
		public void onResponse(List<DownloadBook> list) {
			Logger.debug("pathSuccessListener", "pathSuccessListener");
			if (list != null && list.size() > 0) {
				Logger.info("pathSuccessListener", "list.size = " + list.size());
				new Thread(new BookSaveTask(context, handler, list, PageExtra
						.getMemberId())).start();
			} else {
				fillData();
			}
		}
	};
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			Logger.debug("BookshelfActivity", "pathErrorListener");
			AppUtils.showResToast(context, R.drawable.tips_error,
					R.string.book_download_fault);
			fillData(); // 获取书籍失败后，显示本地数据
		}
	};
	/**
	 * Nothing happens for an empty list. Downloads, database rows, notes and sync prefs are
	 * handled on a pool thread. Only afterwards, on the handler thread, are the books removed from
	 * the shelf list and removedBooks emptied, which empties the caller's list too, before message
	 * 12 is sent.
	 */
	public void removeBooks(final List<Book> removedBooks) {
		if (!removedBooks.isEmpty()) {
			ThreadPool.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					for (Book book : removedBooks) {
						if (book.getDownLoadBook() != null) {
							// 停止该书的下载(也在离线时; 不在此后台线程中弹提示)
							downloadManager.pauseTask("", book.getDownLoadBook());
						}
						downloadManager.deleteDownload(book.getDownLoadBook());
						bookDao.resetDownload(book.getBookId());
						bookDao.setBookVisible(PageExtra.getMemberId(),
								book.getBookId(), 0);
						// Unbought books lose their row entirely; bought ones are only hidden by
						// the visibility flag set above.
						if (book.getIsBuy() == 0) {
							bookDao.deleteUnpaidBook(book.getBookId());
						}
						removeBookNotes(book);
						// The sync-prefs key is the book id followed by the member id; writing
						// null for it is the last step for each book.
						SyncPrefs.getInstance().putString(
								book.getBookId() + PageExtra.getMemberId(), null);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							for (Book book : removedBooks) {
								books.remove(book);
							}
							removedBooks.clear();
							handler.sendEmptyMessage(12);
						}
					});
					handler.post(new Runnable() {
						
						@Override
						public void run() {
						}
					});
				}
			});
		}
	}
	public List<String> getDownloadedBookIds() {
		return downloadManager.getActiveBookIds();
	}

	/**
	 * The task's result is cast to a map. A tip dialog is built only when SHOULD_SHOW_TIP is true
	 * and no earlier tip dialog is still added, and the error counts and last date are copied into
	 * its arguments.
	 */
	public void checkMistakeReminder() {

		new ReviewTipTask() {
			@Override
			protected void onPostExecute(Object result) {
				Map<String, Object> map = (Map<String, Object>) result;
				showErrorTip(map);

			}

			protected void showErrorTip(Map<String, Object> tipMap) {
				if (tipMap != null && !tipMap.isEmpty()) {
					boolean showtip = (Boolean) tipMap.get("SHOULD_SHOW_TIP");

					if (showtip) {

						if (mistakeDialog == null || !mistakeDialog.isAdded()) {
							mistakeDialog = new ExamCleanDialog();
							Bundle b = new Bundle();

							Integer error_sum = (Integer) tipMap
									.get("ERROR_SUM");
							Integer last_error_sum = (Integer) tipMap
									.get("LAST_ERROR_SUM");
							String last_show_date = (String) tipMap
									.get("LAST_SHOW_DATE");

							b.putInt("ERROR_SUM", error_sum);
							b.putInt("LAST_ERROR_SUM", last_error_sum);
							b.putString("LAST_SHOW_DATE", last_show_date);

							mistakeDialog.setArguments(b);
							mistakeDialog.show(fragment.getChildFragmentManager(), "");

						}
					}
				}

			}
		}.execute();
		
	}
	public void removeDownloadPath(String url) {
		downloadManager.removeActiveId(url);
	}
	/**
	 * Passes the book id and record straight to pauseTask.
	 */
	public void saveDownloadPath(String bookid, DownloadBook downloadBook) {
		downloadManager.pauseTask(bookid, downloadBook);
	}
	/**
	 * Only the first book with this id and a download record is changed: its state becomes 0 and
	 * the manager deletes that record. No handler message is sent.
	 */
	public void resumeDownload(String bookId) {
		if (!StringUtils.isEmpty(bookId) && !books.isEmpty()) {
			DownloadBook book = null;
			for (Book b : books) {
				if (bookId.equals(b.getBookId()) && b.getDownLoadBook() != null) {
					b.getDownLoadBook().setLoadState(0);
					book = b.getDownLoadBook();
					break;
				}
			}
			if (book != null) {
				downloadManager.deleteDownload(book);

			}
		}
	}
	public void clearDownloads() {
		downloadManager.clearActiveIds();
	}
	/**
	 * Every matching book is set to state 2 and retried from 0. Message 15 is sent once whenever
	 * the list is non-empty, even if no book matched.
	 */
	public void markDownloading(String bookId) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			if (books != null && !books.isEmpty()) {
				for (Book b : books) {
					if (bookId != null && bookId.equals(b.getBookId()) && b.getDownLoadBook() != null) {
						b.getDownLoadBook().setLoadState(2);
						downloadManager.retryTask("", b.getDownLoadBook(), 0);
					}
				}
				handler.sendEmptyMessage(15);
			}
		} else {
			AppUtils.showResToast(context, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}
	/**
	 * Unlike the other two mark methods, message 15 goes out once for each matching book and not
	 * at all when none matches.
	 */
	public void markDownloadPaused(String bookId) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			if (books != null && !books.isEmpty()) {
				for (Book b : books) {
					if (bookId != null && bookId.equals(b.getBookId()) && b.getDownLoadBook() != null) {
						b.getDownLoadBook().setLoadState(4);
						downloadManager.pauseTask("", b.getDownLoadBook());
						handler.sendEmptyMessage(15);
					}
				}
			}
		} else {
			AppUtils.showResToast(context, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}
	/**
	 * Same as markDownloading, except that the manager's startTask is called instead of retryTask.
	 */
	public void markDownloadStarted(String bookId) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			if (books != null && !books.isEmpty()) {
				for (Book b : books) {
					if (bookId != null && bookId.equals(b.getBookId()) && b.getDownLoadBook() != null) {
						b.getDownLoadBook().setLoadState(2);
						downloadManager.startTask("", b.getDownLoadBook(), 0);
					}
				}
				handler.sendEmptyMessage(15);
			}
		} else {
			AppUtils.showResToast(context, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}
	/**
	 * With no stored errata times for the member, only local data is loaded. On code "1" the shelf
	 * is refreshed and errata rows are read on a pool thread. The dialog appears one second later
	 * only if the fragment is still added and the settings say the last showing has expired. Any
	 * other code shows the server's text as a toast and then loads local data.
	 */
	public void checkErrataFromServer() {
		Map<String, String> timeMap = bookDao.getErratumTimeMap(PageExtra
				.getMemberId());
		if (timeMap != null && !timeMap.isEmpty()) {
			new CorrigendumSync(context, timeMap,
					new CorrigendumSync.ResultCallback() {
						@Override
						public void onResult(String code, final String result) {
							if ("1".equals(code)) {
								fillData();
								ThreadPool.getInstance().execute(new Runnable() {
									@Override
									public void run() {
										final ArrayList erratumBooks = bookDao
												.getErratumBooks(PageExtra
														.getMemberId());
										if (erratumBooks != null
												&& erratumBooks.size() > 0
												&& AppSettings.getInstance().isErratumDialogExpired(
														PageExtra
																.getMemberId())) {
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													if (fragment.isAdded()) {
														ErratumDialog dialog = ErratumDialog
																.newInstance(erratumBooks);
														dialog.setCallback(fragment);
														dialog.show(
																fragment.getChildFragmentManager(),
																"ErramDia");
														AppSettings.getInstance().markErratumDialogTime(
																PageExtra
																		.getMemberId());
													}
												}
											}, 1000L);
										}
									}
								});

								Logger.debug("dmh", result);
							} else {
								ToastUtils.show(context, result);
								fillData();
							}
						}
					}).requestCorrigendum();
		} else
			fillData();
	}
	/**
	 * Book order is written on a pool thread; there is no callback and no handler message when it
	 * finishes.
	 */
	public void saveBooks(final List<Book> bookList) {
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				bookDao.saveBookRank(bookList);
			}
		});
	}
}
