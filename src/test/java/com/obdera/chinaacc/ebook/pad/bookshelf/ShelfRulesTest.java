/*
 * Checks rules the bookshelf relies on by calling the lower-level classes directly rather than
 * through the screens. It covers AppUtils.unZipFile's failure results, how CorrigendumSync,
 * ErratumFetcher and ErratumManager treat a stored erratum time, and what each fetcher reports
 * when the server from StubServerRule is stopped. Each test resets shelf state and signs in a user
 * that Shelf.grant has given books to. The callbacks arrive asynchronously, so they write into
 * one-element arrays or a map that StubServerRule.waitFor polls.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.BookOrderFetcher;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.CorrigendumSync;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.ErratumFetcher;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.ErratumManager;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书架所依赖的规则: 解压失败的判断、勘误时间的上送、网络失败时的回调
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfRulesTest {

	/** 服务器上 9002 的勘误时间(book.properties 的 erratumDate) */
	private static final String ERRATUM_DATE = "2024-06-01 09:00:00";

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		Shelf.reset();
	}

	@Test
	public void unzipFailsForMissingFileAndWrongKey() throws Exception {
		File zip = new File(Shelf.app().getCacheDir(), "9001.zip");
		// Saves book 9001's zip from the server into the app cache so unZipFile has a real archive
		// to open.
		try (InputStream in = new URL("http://127.0.0.1:18080/shelf/zip/9001.zip").openStream()) {
			Files.write(zip.toPath(), in.readAllBytes());
		}
		File dir = Shelf.bookDir("9001");

		// A path that does not exist and a wrong key must both return false.
		assertFalse(AppUtils.unZipFile(zip.getPath() + ".missing", dir.getPath(), "shelokey"));
		assertFalse(AppUtils.unZipFile(zip.getPath(), dir.getPath(), "wrongkey"));
		// A failed unzip must leave no extracted page behind in the book directory.
		assertFalse(new File(dir, "htm/111.html").exists());
	}

	@Test
	public void storedErratumTimeIsSentSoNoOldErrataComeBack() throws Exception {
		Shelf.recommendedBooksOnShelf();
		Shelf.grant("7002", "9002", null);
		Shelf.signIn("7002", false);

		// A one-element array lets the lambda store its result, since lambdas may only capture
		// effectively final locals.
		String[] flagged = new String[1];
		new CorrigendumSync(Shelf.app(), Collections.singletonMap("9002", ERRATUM_DATE),
				(code, msg) -> flagged[0] = code).requestCorrigendum();
		StubServerRule.waitFor(() -> flagged[0] != null);
		// Sending the date the server already holds brings back a reply but no newer errata, so
		// iserratum stays unset.
		assertNull(Shelf.value("select iserratum from book_shelf where bookid=?", "9002"));
		new CorrigendumSync(Shelf.app(), Collections.singletonMap("9002", ""),
				(code, msg) -> flagged[0] = "done").requestCorrigendum();
		StubServerRule.waitFor(() -> "done".equals(flagged[0]));
		// Sending an empty time makes every erratum new, so the book is flagged "1".
		assertEquals("1", Shelf.value("select iserratum from book_shelf where bookid=?", "9002"));

		String[] listed = new String[1];
		new ErratumFetcher(Shelf.app(), "9002", ERRATUM_DATE, (code, msg, list) -> listed[0] = code).fetch();
		StubServerRule.waitFor(() -> listed[0] != null);
		assertNotEquals("2", listed[0]);

		// 更新勘误时带上已存的勘误时间: 没有更新的勘误，不写页面
		Book book = new Book();
		book.setBookId("9002");
		book.setErratumTime(ERRATUM_DATE);
		// 0 means "not reported yet"; the wait loops until any other value arrives, so a listener
		// that reported 0 would never end the wait.
		int[] what = {0};
		ErratumManager.getInstance().addBooks(Collections.singletonList(book))
				.setListener(message -> what[0] = message.what).startSync();
		StubServerRule.waitFor(() -> what[0] != 0);
		// With the stored time sent, the run ends with what 2 and writes no page to disk.
		assertEquals(2, what[0]);
		assertFalse(new File(Shelf.bookDir("9002"), "htm/211.html").exists());
	}

	@Test
	public void erratumRunThatFailedHalfwayDoesNotHoldBackTheNext() throws Exception {
		Shelf.recommendedBooksOnShelf();
		Shelf.grant("7004", "9002", null);
		Shelf.signIn("7004", false);
		Book book = new Book();
		book.setBookId("9002");
		book.setErratumTime(ERRATUM_DATE);
		Book unknown = new Book();
		unknown.setBookId("9999");
		int[] what = {0};
		// 9002 完成后 9999 取不到书钥, 整轮失败
		ErratumManager.getInstance().addBooks(Arrays.asList(book, unknown))
				.setListener(message -> what[0] = message.what).startSync();
		StubServerRule.waitFor(() -> what[0] != 0);
		// The second book has no key, so the whole run ends with what 1 even though 9002 was
		// handled first.
		assertEquals(1, what[0]);

		// Cleared so the next wait sees the second run's result, not the first run's.
		what[0] = 0;
		ErratumManager.getInstance().addBooks(Collections.singletonList(book))
				.setListener(message -> what[0] = message.what).startSync();
		StubServerRule.waitFor(() -> what[0] != 0);
		// A fresh run through getInstance() ends with what 2, as in the normal run above, so the
		// failed run left nothing that blocks it.
		assertEquals(2, what[0]);
	}

	@Test
	public void fetchesCallBackWhenTheServerIsDown() throws Exception {
		// Stopping the server makes every request below fail.
		server.server.stop();
		Shelf.signIn("7003", false);
		Map<String, String> results = new HashMap<>();

		BookOrderFetcher orders = new BookOrderFetcher(Shelf.app(), "BookshelfActivity", null);
		orders.setCallback(new BookOrderFetcher.BookOrderListener() {
			@Override
			public void onResult(List<Book> purchasedBooks, List<Book> freeBooks) {
				results.put("orders", "ok");
			}

			@Override
			public void onError(String msg) {
				results.put("orders", "error");
			}
		});
		orders.fetch();
		new CorrigendumSync(Shelf.app(), Collections.singletonMap("9002", ""),
				(code, msg) -> results.put("corrigendum", code)).requestCorrigendum();
		new ErratumFetcher(Shelf.app(), "9002", "", (code, msg, list) -> results.put("errata", code)).fetch();
		ErratumManager.getInstance().addBooks(Collections.singletonList(new Book()))
				.setListener(message -> results.put("update", String.valueOf(message.what))).startSync();

		// All four calls must report even with no server; the wait ends once each has put its key
		// in the map.
		StubServerRule.waitFor(() -> results.size() == 4);
		assertEquals("error", results.get("orders"));
		assertEquals("0", results.get("corrigendum"));
		assertEquals("0", results.get("errata"));
		// The fetchers report "0", the order fetch goes to onError, and the update run reports
		// what 1, as with the failed run above.
		assertEquals("1", results.get("update"));
	}
}
