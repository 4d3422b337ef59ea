/*
 * Shared steps for the shelf tests. reset() clears static download state and sets mounted storage
 * and WiFi, grant() calls the stub server's test endpoint, signIn() writes the signed-in fields
 * the login page would, and open() builds MainActivity and waits for the shelf grid to reach a
 * count. Grid lookups go through grid(shelf), and row() lays the grid out at 1280x800 first so
 * child views exist. runService() turns the shelf's start-service intent into a
 * BookDownloadService command, and loadState() and value() read results from the app database.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.BookRecommandActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.bookshelf.download.BookDownloadService;
import com.obdera.chinaacc.ebook.pad.bookshelf.download.DownloadManager;
import com.obdera.chinaacc.ebook.pad.bookshelf.download.DownloadQueue;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshelf.ui.BookShelfFragment;
import com.obdera.frame.db.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * 书架测试的共用步骤: 选专业、登录状态、服务器授予图书、打开主界面的书架页、读数据库
 */
final class Shelf {

	private Shelf() {
	}

	/** 上一个测试留下的静态状态清掉; 存储卡可用，WiFi，已选专业(与专业选择页保存的一样) */
	static void reset() throws Exception {
		// The queue, current task and active ids are static, so they are cleared or one test's
		// download carries into the next.
		AppTestState.reset();
		AppTestState.chooseMajor();
		DownloadQueue.clearQueue();
		DownloadQueue.setCurrentTask(null);
		DownloadManager.getInstance(app()).clearActiveIds();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		wifi(true);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** 登录后的状态，与登录页保存的一样(resync: 书架需从服务器同步) */
	static void signIn(String uid, boolean resync) {
		// The member id, a user name built from it and setAutoPlay(true) make up the signed-in
		// state; resync records whether the shelf must sync from the server on open.
		PageExtra.setMemberId(uid);
		PageExtra.setUserName("user" + uid);
		PageExtra.setAutoPlay(true);
		PageExtra.setShelfSyncPending(resync);
	}

	/** 服务器的测试接口: 授予用户一本书 */
	static void grant(String uid, String bookId, String closeDate) throws Exception {
		// closeDate is appended only when given, e.g. grant("3006", "9001", "2099-12-31") adds
		// &closeDate=2099-12-31.
		String url = "http://127.0.0.1:18080/test/grantBook?uid=" + uid + "&bookId=" + bookId
				+ (closeDate == null ? "" : "&closeDate=" + closeDate);
		try (InputStream in = new URL(url).openStream()) {
			// The body is read fully so the grant has completed before the method returns.
			in.readAllBytes();
		}
	}

	/** 当前网络: WiFi 或移动网络 */
	static void wifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(ConnectivityManager.class);
		// Replaces the active network with a connected WiFi or mobile NetworkInfo.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** 最近启动的主界面 */
	static ActivityController<MainActivity> main;

	/** 启动主界面(默认显示书架页)，等书架显示出 count 本书 */
	static BookShelfFragment open(int count) {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		BookShelfFragment shelf = (BookShelfFragment) main.get().getSupportFragmentManager()
				.findFragmentByTag("bookshelf");
		// Waits until the grid shows count books, since the shelf fills asynchronously.
		StubServerRule.waitFor(() -> grid(shelf).getCount() == count);
		return shelf;
	}

	static GridView grid(BookShelfFragment shelf) {
		return (GridView) shelf.getView().findViewById(R.id.grid);
	}

	/** 书架上第 i 本书的格子(先布局一次) */
	static View row(BookShelfFragment shelf, int i) {
		GridView grid = grid(shelf);
		// Children exist only for visible positions after layout, so the index is offset by the
		// first visible position.
		layout(grid);
		return grid.getChildAt(i - grid.getFirstVisiblePosition());
	}

	/** 按平板屏幕大小布局一次，列表生成各行 */
	static void layout(View view) {
		// Exact 1280x800 pixel specs make the view lay out its rows as on the tablet screen.
		view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1280, 800);
	}

	/** 对话框按其窗口(包裹内容)在平板屏幕上布局一次, 返回内容宽度 */
	static int layoutDialog(Dialog dialog) {
		View root = dialog.getWindow().getDecorView();
		// AT_MOST lets the wrap-content window take its own size up to the screen; the width of
		// the content view is what the dialog used.
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		return dialog.findViewById(android.R.id.content).getWidth();
	}

	static int dp(int value) {
		// Converts dp to pixels with the current density, rounded; e.g. 160 dp at density 2.0 is
		// 320.
		return Math.round(value * app().getResources().getDisplayMetrics().density);
	}

	/** 这本书的格子 */
	static View row(BookShelfFragment shelf, String bookId) {
		return row(shelf, position(shelf, bookId));
	}

	static int position(BookShelfFragment shelf, String bookId) {
		GridView grid = grid(shelf);
		// Linear search of the adapter items; fails the test instead of returning an index when
		// the book is missing.
		for (int i = 0; i < grid.getCount(); i++) {
			if (bookId.equals(((Book) grid.getItemAtPosition(i)).getBookId())) {
				return i;
			}
		}
		throw new AssertionError("书架上没有 " + bookId);
	}

	/** 书架上的这本书，不在书架上时为null */
	static Book book(BookShelfFragment shelf, String bookId) {
		// Unlike position(), returns null so it can be polled inside waitFor before the book
		// appears.
		for (int i = 0; i < grid(shelf).getCount(); i++) {
			if (bookId.equals(((Book) grid(shelf).getItemAtPosition(i)).getBookId())) {
				return (Book) grid(shelf).getItemAtPosition(i);
			}
		}
		return null;
	}

	static void click(BookShelfFragment shelf, String bookId) {
		click(shelf, position(shelf, bookId));
	}

	static void click(BookShelfFragment shelf, int i) {
		GridView grid = grid(shelf);
		// The click goes through the grid's item listener with the laid-out row as the view;
		// idling runs what the click posted.
		grid.performItemClick(row(shelf, i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 书架发出的启动下载服务的请求，交给下载服务执行 */
	static ServiceController<BookDownloadService> runService(ServiceController<BookDownloadService> service) {
		// Takes the intent the shelf sent; a new service is built only when none is passed, so a
		// retry can reuse the same instance. Each call sends one start command.
		Intent intent = shadowOf(app()).getNextStartedService();
		if (service == null) {
			service = Robolectric.buildService(BookDownloadService.class, intent).create();
		}
		return service.startCommand(0, 1);
	}

	/** 首次启动: 专业选择后的推荐图书页，推荐的书(默认全选)放入书架试读 */
	static void recommendedBooksOnShelf() {
		BookRecommandActivity activity = Robolectric.buildActivity(BookRecommandActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.gv_bookrecommand);
		// Waits for the two recommended books before finishing, and returns once the activity is
		// finishing.
		StubServerRule.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		activity.findViewById(R.id.btn_recommend_finish).performClick();
		StubServerRule.waitFor(activity::isFinishing);
	}

	/** 服务器授予这些书, 登录后打开书架, 等与服务器同步完(书架上只有这些书) */
	static BookShelfFragment boughtBooks(String uid, String... bookIds) throws Exception {
		// Grants come first so the sync requested by signIn(uid, true) finds them; then each
		// book's download path is awaited.
		for (String bookId : bookIds) {
			grant(uid, bookId, null);
		}
		signIn(uid, true);
		BookShelfFragment shelf = open(bookIds.length);
		for (String bookId : bookIds) {
			awaitPath(shelf, bookId);
		}
		return shelf;
	}

	/** 等书架拿到这本书的下载地址(与服务器同步完) */
	static void awaitPath(BookShelfFragment shelf, String bookId) {
		StubServerRule.waitFor(() -> book(shelf, bookId) != null && book(shelf, bookId).getDownLoadBook() != null);
	}

	/** 点书开始下载，交给下载服务，等下载、解压完成并且书架已刷新 */
	static ServiceController<BookDownloadService> download(BookShelfFragment shelf, String bookId) {
		click(shelf, bookId);
		ServiceController<BookDownloadService> service = runService(null);
		// Waits for both the database row and the shelf's own Book to reach state 1, so the grid
		// has refreshed as well.
		StubServerRule.waitFor(() -> "1".equals(loadState(bookId))
				&& book(shelf, bookId).getDownLoadBook().getLoadState() == 1);
		return service;
	}

	static String loadState(String bookId) {
		// Scoped to the current member id, so it reads the signed-in user's row; null when there
		// is none.
		return value("select loadState from book_download where bookid=? and uid=?", bookId, PageExtra.getMemberId());
	}

	/** 书籍解压后的目录 */
	static File bookDir(String bookId) {
		return new File(AppConfig.getBookDirPath(), bookId);
	}

	/** 一个查询结果的第一行第一列，没有时为null */
	static String value(String sql, String... args) {
		Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(sql, args);
		try {
			// First column of the first row, or null for an empty result; the cursor is closed in
			// finally even if reading throws.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
