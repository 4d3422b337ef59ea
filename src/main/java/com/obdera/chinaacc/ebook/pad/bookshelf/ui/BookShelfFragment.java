/*
 * Runs the bookshelf grid. BookShelfPresenter fills the shared books list and posts codes to
 * handler, which either asks it to reload (fillData) or copies books into ShelfAdapter through
 * showBooks. BookDownloadService broadcasts either move one book's progress bar or trigger a
 * reload. Taps go through onBookClick, which picks reading, selection toggling, pausing or a
 * download start; long presses and the edit button switch modes through setEditMode.
 * onActivityCreated creates the views, adapter, presenter and receiver that everything else uses,
 * and onDestroyView releases the receiver and pending messages.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.bookshelf.adapter.ShelfAdapter;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.ErratumManager;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.dialog.DeleteConfirmDialog;
import com.obdera.chinaacc.ebook.pad.bookshelf.dialog.ErratumDialog;
import com.obdera.chinaacc.ebook.pad.bookshelf.dialog.WifiWarnDialog;
import com.obdera.chinaacc.ebook.pad.bookshelf.download.BookDownloadService;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.BookResource;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.chinaacc.ebook.pad.bookshelf.presenter.BookShelfPresenter;
import com.obdera.chinaacc.ebook.pad.bookshelf.view.LoadingDialog;
import com.obdera.chinaacc.ebook.pad.faq.prefs.MessageCallback;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.frame.thread.ThreadPool;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.widget.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架: 主界面的书架页
 * <p>
 * 显示书架上的书(已购和试读)及下载状态。点击试读书或已下载的书打开阅读；点击未下载的已购书开始、暂停或继续下载。
 * 编辑模式下点选要删除的书，长按把书移到最前。下载进度由BookDownloadService广播。
 */
public class BookShelfFragment extends BaseFragment implements View.OnClickListener,
		ErratumDialog.ErratumBooksCallback {

	private View rootView;
	private GridView gridView;
	private View emptyView;
	private TextView editButton;
	private TextView deleteButton;
	private ShelfAdapter adapter;
	private BookShelfPresenter presenter;
	private BookShelfDao shelfDao;
	/** 书架上的书，presenter在后台线程中原地刷新后发送消息15；adapter持有它的副本 */
	private final List<Book> books = new ArrayList<Book>();
	/**
	 * Handed to the presenter alongside books; no other code in this class reads it.
	 */
	private final ArrayList<BookResource> closeBooks = new ArrayList<BookResource>();
	/**
	 * While true, taps toggle a book's checked flag, and long presses move a book to the front
	 * instead of entering edit mode.
	 */
	private boolean editMode;
	/**
	 * Set while an errata sync runs; the sync callback dismisses it and clears the field.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * Built with the looper of the thread that creates the fragment, so presenter messages are
	 * handled on that thread and may touch views.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped while presenter is unset.
			if (presenter == null) {
				return;
			}
			switch (msg.what) {
			case 6:// 已购书籍已同步到数据库
			case 30:// 下载地址已保存
			case 31:
				presenter.fillData();
				break;
			case 12:// 删除完成
				// Leaving edit mode first clears every checked flag and hides the delete button;
				// showBooks then shows the list without the removed books.
				setEditMode(false);
				showBooks();
				break;
			case 15:// 书架数据已加载
				showBooks();
				break;
			}
		}
	};

	/** 下载进度: 下载中更新进度条，结束(完成、失败、暂停)后按数据库中的状态刷新 */
	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// loadState 2 is the downloading state, and only that book's bar moves. Any other
			// state reloads through the presenter so the cell shows the stored state. adapter and
			// presenter are needed here, and they exist because the receiver is registered after
			// both are created.
			if (intent.getIntExtra("loadState", 0) == 2) {
				adapter.updateProgress(intent.getStringExtra("bookid"), intent.getIntExtra("percent", 0));
			} else {
				presenter.fillData();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_bookshelf, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gridView = (GridView) rootView.findViewById(R.id.grid);
		emptyView = rootView.findViewById(R.id.ll_no_book);
		editButton = (TextView) rootView.findViewById(R.id.edit);
		deleteButton = (TextView) rootView.findViewById(R.id.shelf_delete);
		shelfDao = new BookShelfDao(context);
		// The adapter starts with its own empty list and only ever receives copies of books,
		// through showBooks.
		adapter = new ShelfAdapter(context, new ArrayList<Book>(), this);
		gridView.setAdapter(adapter);
		// books is passed by reference, so the presenter's changes are visible here but reach the
		// grid only after showBooks.
		presenter = new BookShelfPresenter(context, handler, this, books, closeBooks);

		editButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		rootView.findViewById(R.id.shelf_buy).setOnClickListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onBookClick(adapter.getBook(position));
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The first long press only enters edit mode. Returning true consumes the press,
				// so no item click follows.
				if (!editMode) {
					setEditMode(true);
				} else if (position > 0) {
					// 移到最前并保存书架顺序
					Book book = adapter.getBook(position);
					// Example: the shelf [A, B, C] with a long press on C at position 2 gives [C,
					// A, B]. Position 0 is skipped because it is already first. Adapter positions
					// match books because the adapter holds the copy made by the last showBooks.
					books.remove(book);
					books.add(0, book);
					showBooks();
					// saveBooks gets a separate copy, so later changes to books do not alter the
					// list being saved.
					presenter.saveBooks(new ArrayList<Book>(books));
				}
				return true;
			}
		});

		IntentFilter filter = new IntentFilter(BookDownloadService.ACTION_PROGRESS);
		// From API 33 the registration takes an export flag, and RECEIVER_NOT_EXPORTED limits it
		// to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(progressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(progressReceiver, filter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A hidden fragment is refreshed later, in onHiddenChanged, when it is shown.
		if (!isHidden()) {
			refresh();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Show and hide do not call onResume, so becoming visible refreshes here. Hiding leaves
		// edit mode so the shelf comes back in normal mode.
		if (!hidden) {
			refresh();
		} else if (editMode) {
			setEditMode(false);
		}
	}

	@Override
	public void onDestroyView() {
		// Undoes the registration from onActivityCreated and drops pending presenter messages, so
		// none reaches views after they are gone.
		context.unregisterReceiver(progressReceiver);
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	/**
	 * 刷新书架；登录后同时检查勘误和错题提醒
	 */
	private void refresh() {
		// Skips the call until onActivityCreated has created presenter.
		if (presenter == null) {
			return;
		}
		presenter.refreshBooks();
		// The shelf reloads in every case; errata and mistake checks run only when
		// PageExtra.isAutoPlay() is true and a network is available.
		if (PageExtra.isAutoPlay() && NetworkUtils.isNetworkAvailable(context)) {
			presenter.checkErrataFromServer();
			presenter.checkMistakeReminder();
		}
	}

	private void showBooks() {
		// Only the list is copied, not the Book objects, so checked flags are shared with the
		// adapter. Adds, removes and reorders of books reach the grid only through the next call.
		adapter.setBooks(new ArrayList<Book>(books));
		emptyView.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void setEditMode(boolean edit) {
		editMode = edit;
		if (edit) {
			ToastUtils.show(context, R.string.bookshelf_edit_tip);
		} else {
			// Leaving edit mode clears the selection on every book the adapter shows.
			for (int i = 0; i < adapter.getCount(); i++) {
				adapter.getBook(i).checked = false;
			}
		}
		editButton.setText(edit ? R.string.bookshelf_done : R.string.bookshelf_edit);
		deleteButton.setVisibility(edit ? View.VISIBLE : View.GONE);
		// The adapter takes the mode as 1 for edit and 0 for normal.
		adapter.setEditMode(edit ? 1 : 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit:
			setEditMode(!editMode);
			break;
		case R.id.shelf_delete:
			confirmDelete();
			break;
		case R.id.shelf_buy:
			// 已购书籍的显示/隐藏，关闭时保存并刷新书架
			BuyBookDialog buyDialog = new BuyBookDialog();
			buyDialog.setCallback(new BuyBookDialog.CancelCallback() {
				@Override
				public void onDialogCancel() {
					presenter.fillData();
				}
			});
			buyDialog.showBuyDialog(getChildFragmentManager());
			break;
		}
	}

	private void onBookClick(Book book) {
		if (editMode) {
			// In edit mode a tap only flips the selection that confirmDelete later collects.
			book.checked = !book.checked;
			adapter.notifyDataSetChanged();
			return;
		}
		// isBuy 0 opens the reader at once with isBuy false; other books continue to the download
		// states below.
		if (book.getIsBuy() == 0) {
			openBook(book, false);
			return;
		}
		// State 1 opens the downloaded copy as bought. State 2 with the id in getDownloadedBookIds
		// pauses the download. Every other case, including state 2 without the id, goes to
		// confirmDownload; for example, a state 0 book on mobile data shows the WiFi warning
		// first.
		DownloadBook download = book.getDownLoadBook();
		if (download == null) {
			// 还没有下载地址，先从网络同步已购书籍
			ToastUtils.show(context, R.string.bookshelf_no_path);
			presenter.fillFromNet();
		} else if (download.getLoadState() == 1) {
			openBook(book, true);
		} else if (download.getLoadState() == 2
				&& presenter.getDownloadedBookIds().contains(book.getBookId())) {
			presenter.markDownloadPaused(book.getBookId());
		} else {
			confirmDownload(book);
		}
	}

	/**
	 * 打开阅读并记录阅读次数(书移到最前)
	 */
	private void openBook(final Book book, boolean isBuy) {
		// The reader is started before the read is recorded, and recordRead runs on the thread
		// pool so the database write stays off the main thread.
		Intent intent = new Intent(getActivity(), ReadActivity.class);
		intent.putExtra("bookId", book.getBookId());
		intent.putExtra("bookName", book.getBookName());
		intent.putExtra("isBuy", isBuy);
		startActivity(intent);
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				shelfDao.recordRead(book.getBookId());
			}
		});
	}

	/**
	 * 非WiFi网络下先提示再下载
	 */
	private void confirmDownload(final Book book) {
		// Only an active, connected network that is not WiFi shows the warning, and the download
		// then starts only on confirm. WiFi and no active network both start right away.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI) {
			WifiWarnDialog dialog = WifiWarnDialog.newInstance();
			dialog.setCallback(new WifiWarnDialog.DownloadConfirmListener() {
				@Override
				public void onConfirm() {
					startDownload(book);
				}
			});
			dialog.show(getChildFragmentManager(), "wifiWarn");
		} else {
			startDownload(book);
		}
	}

	private void startDownload(Book book) {
		// Precondition: getDownLoadBook() is non-null. onBookClick handles the null case before
		// any path reaches here. State 0 starts a fresh download.
		if (book.getDownLoadBook().getLoadState() == 0) {
			presenter.markDownloadStarted(book.getBookId());
		} else {
			// 暂停过或上次未下完，继续下载
			presenter.markDownloading(book.getBookId());
		}
	}

	private void confirmDelete() {
		// Collects checked books from the adapter, whose Book objects are those in books. With
		// none checked, only a toast is shown and no dialog opens.
		final List<Book> selected = new ArrayList<Book>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getBook(i).checked) {
				selected.add(adapter.getBook(i));
			}
		}
		if (selected.isEmpty()) {
			ToastUtils.show(context, R.string.bookshelf_no_romove);
			return;
		}
		DeleteConfirmDialog dialog = new DeleteConfirmDialog();
		dialog.setListener(new DeleteConfirmDialog.ConfirmResultListener() {
			@Override
			public void onResult(boolean confirmed) {
				if (confirmed) {
					// Only a confirmed dialog removes books. selected is fixed when the dialog
					// opens, so later taps do not change it.
					presenter.removeBooks(selected);
				}
			}
		});
		dialog.show(getChildFragmentManager(), "deleteBook");
	}

	/**
	 * 勘误角标: 显示这本书的勘误，确认后更新
	 */
	public void showErratumDialog(Book book) {
		// ErratumDialog takes a list, so the single book is wrapped. A choice made in the dialog
		// calls back onBooksSelected.
		ArrayList<Book> list = new ArrayList<Book>();
		list.add(book);
		ErratumDialog dialog = ErratumDialog.newInstance(list);
		dialog.setCallback(this);
		dialog.show(getChildFragmentManager(), "ErramDia");
	}

	@Override
	public void onBooksSelected(List<Book> selectedBooks) {
		// The loading dialog is shown before the sync starts and is dismissed first in the
		// callback, whatever the result.
		loadingDialog = new LoadingDialog();
		loadingDialog.show(getChildFragmentManager(), "erratumLoading");
		ErratumManager.getInstance().addBooks(selectedBooks).setListener(new MessageCallback() {
			@Override
			public void onMessage(Message message) {
				if (loadingDialog != null) {
					// dismissAllowingStateLoss avoids the exception a plain dismiss throws after
					// the state has been saved.
					loadingDialog.dismissAllowingStateLoss();
					loadingDialog = null;
				}
				// Once the fragment is no longer added, the callback only closes the dialog and
				// skips toasts and reloads.
				if (!isAdded()) {
					return;
				}
				// A what of 2 is success and reloads the shelf, 1 is an error, and any other value
				// is reported as abnormal.
				if (message.what == 2) {
					ToastUtils.show(context, R.string.book_shelf_erratum_success);
					presenter.fillData();
				} else if (message.what == 1) {
					ToastUtils.show(context, R.string.book_shelf_erratum_error);
				} else {
					ToastUtils.show(context, R.string.book_shelf_erratum_abnormal);
				}
			}
		}).startSync();
	}
}
