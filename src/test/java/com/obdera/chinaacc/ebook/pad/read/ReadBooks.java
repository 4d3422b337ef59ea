/*
 * Shared setup and gesture helpers for the reader tests in this package. A test calls reset, then
 * buy, then open. Buy signs in, has the stub server grant the book and records it on the shelf the
 * way a sync would. Open builds ReadActivity from a shelf-style intent and blocks in waitShown
 * until the page is visible, the chapter name is set and no reader loader thread is alive.
 * Gestures are MotionEvents dispatched straight to the ReadView, followed by idle, which moves the
 * paused main looper forward. longPress and tapUntilShown repeat their gesture until a given view
 * appears. query reads single values from the app database for assertions.
 */
package com.obdera.chinaacc.ebook.pad.read;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.read.model.PageBitmapCache;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadNoteStore;
import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;
import com.obdera.chinaacc.ebook.pad.read.model.TextSelection;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.read.view.ReadView;
import com.obdera.frame.db.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

/**
 * 阅读测试的共同前提: 会话、购书(替身服务器授予, 书架按同步的方式记为已购)、书架发出的阅读意图、触摸
 */
final class ReadBooks {

	/**
	 * Member id used for the session, the stub server grant, the shelf row and the database
	 * queries.
	 */
	static final String UID = "700001";
	/** 横屏平板 */
	static final String TABLET = "w1024dp-h600dp-land-mdpi";

	private ReadBooks() {
	}

	/** 新的进程状态; 阅读引导已看过 */
	static void reset() throws Exception {
		// Reader statics outlive an activity that was never destroyed, so each one is cleared here
		// as well as in the app state.
		AppTestState.reset();
		AppSettings.getInstance().setReadFirstStart(false);
		// 上一个测试的阅读页没有关闭: 像它的 onDestroy 那样清掉阅读器的静态状态
		ReadActivity.startFromDetail = false;
		ReadActivity.startFromFaq = false;
		PageBitmapCache.recycleAll();
		ReadDataManager.reset();
		ReadNoteStore.clearAll();
		TextSelection.clearAll();
		ReadPaints.clearCache();
		ReadPaints.clearPaints();
	}

	/** 已登录(登录页保存会话的方式) */
	static void signIn() {
		PageExtra.setMemberId(UID);
		PageExtra.setUserName("reader");
		PageExtra.setAutoPlay(true);
	}

	/** 已登录, 服务器授予此书, 书架同步后记为已购 */
	static void buy(String bookId) throws Exception {
		signIn();
		// The body is read to the end so the grant is complete before the shelf row is written;
		// try-with-resources closes the stream.
		try (InputStream in = new URL("http://127.0.0.1:18080/test/grantBook?uid=" + UID + "&bookId=" + bookId)
				.openStream()) {
			in.readAllBytes();
		}
		new BookShelfDao(RuntimeEnvironment.getApplication()).addToShelf(1, UID, bookId,
				DateUtil.formatDateTime(new Date()), "");
	}

	/** 书架发出的阅读意图: bookId、bookName、isBuy */
	static Intent intent(String bookId, boolean isBuy) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class);
		intent.putExtra("bookId", bookId);
		intent.putExtra("bookName", "书" + bookId);
		intent.putExtra("isBuy", isBuy);
		return intent;
	}

	/** 书架打开书, 等第一页显示 */
	static ActivityController<ReadActivity> open(String bookId, boolean isBuy) {
		// setup takes the activity through create, start and resume; the first page is then
		// awaited in waitShown.
		ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class, intent(bookId, isBuy)).setup();
		waitShown(c.get());
		return c;
	}

	/** 等页面显示出来(目录从网络取来时, 先等章节名), 且阅读器的加载线程(章节内容、预取)都已结束 */
	static void waitShown(ReadActivity read) {
		// Four conditions must hold together: page view visible, progress view hidden, no loader
		// thread, non-empty chapter name. Afterwards one more second of main-looper time runs the
		// posted drawing work.
		StubServerRule.waitFor(() -> read.findViewById(R.id.read).getVisibility() == View.VISIBLE
				&& read.findViewById(R.id.read_progress).getVisibility() != View.VISIBLE && !loading()
				&& !text(read, R.id.chapter_name).isEmpty());
		idle(1000);
	}

	private static boolean loading() {
		// Detects loaders by class name. Only Thread subclasses declared under the reader package
		// match; a plain java.lang.Thread running a reader Runnable is not counted.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith("com.obdera.chinaacc.ebook.pad.read.")) {
				return true;
			}
		}
		return false;
	}

	/** 等显示第 htmlIndex 章 */
	static void waitChapter(ReadActivity read, int htmlIndex) {
		// getHtmlIndex is static on ReadView, so this watches whichever reader is current.
		StubServerRule.waitFor(() -> ReadView.getHtmlIndex() == htmlIndex);
		waitShown(read);
	}

	/** 拖动进度条到第 htmlIndex 章 */
	static void seek(ReadActivity read, int htmlIndex) {
		SeekBar bar = read.findViewById(R.id.seekbar);
		bar.setProgress(htmlIndex);
		// setProgress does not deliver onStopTrackingTouch, so the registered listener is called
		// directly, as at the end of a drag.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		waitChapter(read, htmlIndex);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 窗口中显示此文字的视图, 没有时为null */
	static View viewWithText(android.app.Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Matches views whose text contains the string, ignoring case, and returns the first one
		// in traversal order.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	static ReadView page(ReadActivity read) {
		return (ReadView) read.findViewById(R.id.read);
	}

	/**
	 * Down and up at the same point with the same time, then one second of looper time so click
	 * handling and redraws run.
	 */
	static void tap(ReadActivity read, int x, int y) {
		touch(read, MotionEvent.ACTION_DOWN, x, y);
		touch(read, MotionEvent.ACTION_UP, x, y);
		idle(1000);
	}

	/** 点一处，直到出现视图 id：页面在后台线程上重排时点击会落空 */
	static void tapUntilShown(ReadActivity read, int x, int y, int id) {
		// Taps only while the view is still hidden, so a tap that already worked is not repeated.
		StubServerRule.waitFor(() -> {
			if (!shown(read, id)) {
				tap(read, x, y);
			}
			return shown(read, id);
		});
	}

	/** 长按选中文字，直到出现选择弹出框：页面在后台线程上重排时长按会落空 */
	static void longPress(ReadActivity read, int x, int y) {
		// Holding DOWN for 1000 ms of looper time before UP lets the long-press timeout fire;
		// high_btn shows that the selection popup is up.
		StubServerRule.waitFor(() -> {
			if (!shown(read, R.id.high_btn)) {
				touch(read, MotionEvent.ACTION_DOWN, x, y);
				idle(1000);
				touch(read, MotionEvent.ACTION_UP, x, y);
				idle(0);
			}
			return shown(read, R.id.high_btn);
		});
	}

	private static boolean shown(ReadActivity read, int id) {
		View view = read.findViewById(id);
		return view != null && view.isShown();
	}

	/** 从 fromX 划到 toX */
	static void swipe(ReadActivity read, int fromX, int toX) {
		// Ten MOVE steps along y 300, each computed in integer steps. For example, from 800 to 200
		// each step is (200-800)*i/10 = -60i, giving 740, 680 and so on down to 200.
		touch(read, MotionEvent.ACTION_DOWN, fromX, 300);
		for (int i = 1; i <= 10; i++) {
			touch(read, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 300);
		}
		touch(read, MotionEvent.ACTION_UP, toX, 300);
		// 屏幕按帧重画(替身不画界面): 卷页动画在重画时推进
		View root = read.getWindow().getDecorView();
		// 60 frames of 16 ms, about one second, each drawn into an offscreen RGB_565 bitmap the
		// size of the window.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.RGB_565));
		for (int i = 0; i < 60; i++) {
			idle(16);
			root.draw(canvas);
		}
		idle(1000);
	}

	private static void touch(ReadActivity read, int action, int x, int y) {
		// Down time and event time are both now, and the event is recycled once dispatched.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		page(read).dispatchTouchEvent(e);
		e.recycle();
	}

	static void idle(long ms) {
		// Moves the main looper clock forward by ms and runs the tasks that fall due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** 数据库查询的第一行第一列, 没有时为null */
	static String query(String sql, String... args) {
		// args fill the ? placeholders in order; the cursor is closed even when there are no rows,
		// and null is returned in that case.
		try (Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
