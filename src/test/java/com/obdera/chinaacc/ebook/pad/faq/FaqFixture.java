/*
 * Shared setup for the FAQ tests. It fakes the signed-in state through PageExtra, drives the
 * first-run major choice, grants a book and syncs it as purchased, opens the reader, sends
 * touches, and seeds or answers asks on the server over HTTP. Seeding builds a sorted form post
 * with a pkey made from UID, the time and StubServer.PERSONAL_KEY, and returns the faqID parsed
 * from the reply. Touch and wait helpers advance Robolectric's main looper themselves, because the
 * reader lays out pages on background threads. buyBook and asked both use UID, so callers sign in
 * first.
 */
package com.obdera.chinaacc.ebook.pad.faq;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.LeadMajorActivity;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.BookOrderFetcher;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.read.model.PageBitmapCache;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * 答疑测试共用：登录状态、购买样书、打开阅读器并触摸正文、服务器上已有的提问和老师回答
 */
final class FaqFixture {

	/**
	 * One member id is used for signing in, granting, syncing and seeding, and every helper here
	 * assumes this one user.
	 */
	static final String UID = "100001";
	/** 样书9001第一页第二行的正文 */
	static final int TEXT_X = 100;
	static final int TEXT_Y = 90;

	private FaqFixture() {
	}

	/** 登录后应用保存的状态（LoginActivity保存的那几项） */
	static void signIn() {
		PageExtra.setMemberId(UID);
		PageExtra.setUserName("zhangsan");
		PageExtra.setUserNick("zhangsan");
		PageExtra.setAutoPlay(true);
	}

	/** 首次启动选专业（LeadMajorActivity），之后主界面才会打开 */
	static void chooseMajor() {
		// The grid's adapter is set asynchronously, so the item click waits for it. Item 0 is
		// chosen, then the start button is pressed.
		LeadMajorActivity lead = Robolectric.buildActivity(LeadMajorActivity.class).setup().get();
		GridView grid = lead.findViewById(R.id.gv_leadMajor);
		StubServerRule.waitFor(() -> grid.getAdapter() != null);
		grid.performItemClick(null, 0, 0);
		lead.findViewById(R.id.rl_startread).performClick();
	}

	/** 服务器授予样书，再由书架的同步把已购状态写入本地 */
	static void buyBook(String bookId) {
		// Only the server side is changed here; the app learns of the purchase through the
		// BookOrderFetcher sync below.
		call("GET", "/test/grantBook?uid=" + UID + "&bookId=" + bookId, null);
		Context ctx = RuntimeEnvironment.getApplication();
		// The fetcher is given a main-looper Handler, and the purchased flag is then polled from
		// BookShelfDao until it is set.
		new BookOrderFetcher(ctx, UID, new Handler(Looper.getMainLooper())).fetch();
		StubServerRule.waitFor(() -> new BookShelfDao(ctx).isPurchased(UID, bookId));
	}

	/** 从书架打开已购的样书9001，等第一页排好 */
	static ActivityController<ReadActivity> openReader() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
				.putExtra("bookId", "9001").putExtra("bookName", "财务会计实务").putExtra("isBuy", true);
		ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class, intent).setup();
		// Building the reader returns before its first page is laid out, so this polls the shared
		// page cache's loadState.
		StubServerRule.waitFor(() -> PageBitmapCache.getInstance(2).loadState == 1);
		return reader;
	}

	static void longPress(View view, int x, int y) {
		// Both events share down time t. The looper runs a full second between down and up, longer
		// than Android's long-press timeout. Up's event time is read after the idle.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Up comes 50 ms after down, well under the long-press delay. The looper then runs a
		// second so delayed click handling fires.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** 长按正文选中一行，点"提问"（页面还在后台重排时再按一次） */
	static void selectTextAndAsk(ReadActivity reader) {
		// Repeats the long press at the text position until the reader's ask button exists.
		untilShown(() -> longPress(reader.findViewById(R.id.read), TEXT_X, TEXT_Y),
				() -> reader.findViewById(R.id.pop_faq_btn) != null);
		reader.findViewById(R.id.pop_faq_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 触摸直到出现要的界面：阅读页在后台线程上重排时触摸会落空 */
	static void untilShown(Runnable touch, BooleanSupplier shown) {
		// Checks first, so a screen already shown is not touched again. Each poll that still fails
		// sends one more touch.
		StubServerRule.waitFor(() -> {
			if (!shown.getAsBoolean()) {
				touch.run();
			}
			return shown.getAsBoolean();
		});
	}

	/** 等列表有 rows 行（不算表头表尾） */
	static void waitForRows(ListView list, int rows) {
		// The adapter count includes header and footer views, so the wanted row count is offset by
		// both. The settle lets the ListView lay out the new rows.
		StubServerRule.waitFor(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() == rows + list.getHeaderViewsCount() + list.getFooterViewsCount());
		settle();
	}

	/** 列表第i行（不算表头） */
	static View row(ListView list, int i) {
		settle();
		// getChildAt indexes only visible children, so the first visible position is subtracted. A
		// row scrolled off screen gives null.
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	/** 主线程处理半秒的消息 */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** 服务器上已有的提问（如在别的设备上提的）；返回faqID */
	static String asked(String bookId, String faqFlag, String content, String... more) {
		Map<String, String> p = new TreeMap<>();
		// The pkey is an MD5 hex of UID, time and the personal key, so time and pkey must change
		// together.
		String time = "2024-03-01 10:00:00";
		p.put("uid", UID);
		p.put("time", time);
		p.put("pkey", StubServer.md5Hex(UID + time + StubServer.PERSONAL_KEY));
		p.put("productID", bookId);
		// Any id other than 9001 gets the second book's name.
		p.put("productName", "9001".equals(bookId) ? "财务会计实务" : "经济法基础");
		// These are defaults. A TreeMap put replaces, so pairs in more override them; ExamFaqTest
		// passes chapterID "1", for example.
		p.put("chapterID", "11");
		p.put("chapterName", "第一节 会计概述");
		p.put("faqFlag", faqFlag);
		p.put("content", content);
		// more is read as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < more.length; i += 2) {
			p.put(more[i], more[i + 1]);
		}
		// The TreeMap yields keys in sorted order. Values are URL-encoded as UTF-8 and joined with
		// "&", with no leading separator.
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) {
			form.append(form.length() == 0 ? "" : "&").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		String body = call("POST", "/api/faq/submit", form.toString());
		// Extracts the digits of "faqID". If the pattern does not match, for instance because the
		// body spans lines, replaceAll returns the whole body as the id.
		return body.replaceAll(".*\"faqID\":\"(\\d+)\".*", "$1");
	}

	/** 服务器上已有的阅读提问：样书第一页第二行 */
	static String askedAboutText(String content, String... more) {
		String[] text = { "selectionID", "111", "selectionName", "一、会计的概念", "pointContext", "会计是以货币为主要计量单位",
				"startPtag", "3", "startPosition", "0", "endPtag", "3", "endPosition", "21", "pieceID", "1",
				"pieceName", "第一章 总论" };
		// Caller pairs are appended after the fixed text fields, so a repeated key such as
		// selectionID replaces the fixed value in asked's map.
		String[] all = Arrays.copyOf(text, text.length + more.length);
		System.arraycopy(more, 0, all, text.length, more.length);
		return asked("9001", "2", content, all);
	}

	/** 老师回答一个问题 */
	static void answer(String faqId, String answer) {
		// Only the answer is URL-encoded; faqId is used as given.
		call("GET", "/test/answerFaq?faqId=" + faqId + "&answer=" + URLEncoder.encode(answer, StandardCharsets.UTF_8),
				null);
	}

	/** 本地一本书的提问，顺序同列表（草稿在前） */
	static List<Faq> localFaqs(String bookId) {
		// A null from the DAO becomes an empty list, so callers can use size() and isEmpty()
		// directly.
		List<Faq> faqs = new UserFaqDao().getFaqsByBook(bookId, "100");
		return faqs != null ? faqs : new ArrayList<>();
	}

	private static String call(String method, String path, String form) {
		try {
			// Calls the local server directly, bypassing the app. A request body is written only
			// when form is given.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
			c.setRequestMethod(method);
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Reads the whole reply as UTF-8. Error statuses make getInputStream throw, which
			// becomes an AssertionError that fails the test.
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
