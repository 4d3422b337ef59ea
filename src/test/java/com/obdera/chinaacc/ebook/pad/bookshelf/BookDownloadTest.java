/*
 * Robolectric tests of downloading bought books from the shelf, built on the Shelf helpers. Each
 * test grants books to its own user id on the stub server, clicks the book on the shelf, hands the
 * start-service intent the shelf sent to BookDownloadService through Shelf.runService, and waits
 * on loadState in book_download. From these waits, "1" follows a finished download and unpack and
 * "4" a paused one, while "2" is written as soon as the mobile-network warning is accepted. A
 * failed key grant leaves the book paused and unpacked nowhere.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.config.SharedConstants;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookDownloadDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.download.BookDownloadService;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.chinaacc.ebook.pad.bookshelf.ui.BookShelfFragment;
import com.obdera.chinaacc.ebook.pad.read.cache.DesCipher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * 下载已购书籍: 取密钥、下载zip、解压并按本机密钥重新加密; 进度; 暂停与继续; 非WiFi提示; 服务器不给密钥
 */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {

	/**
	 * JUnit rule around every test; the stub server grants books, serves keys and zips.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		// Clears the static download queue and restores mounted storage and WiFi before each test.
		Shelf.reset();
	}

	@Test
	public void downloadUnpacksBookWhereReaderExpectsIt() throws Exception {
		BookShelfFragment shelf = Shelf.boughtBooks("4001", "9001");

		Shelf.click(shelf, "9001");
		// The percent view appears right after the click; the download itself runs only when
		// runService hands the intent to the service.
		assertEquals(View.VISIBLE, Shelf.row(shelf, "9001").findViewById(R.id.tv_percent).getVisibility());
		Shelf.runService(null);
		StubServerRule.waitFor(() -> "1".equals(Shelf.loadState("9001")));

		File dir = Shelf.bookDir("9001");
		assertTrue(new File(dir, "list.xml").isFile());
		assertTrue(new File(dir, "Images/fig1.png").isFile());
		// The stored html is re-encrypted: decrypting it with SharedConstants.sharedValue must
		// give back the plain file from the stub data.
		String stored = new String(Files.readAllBytes(new File(dir, "htm/111.html").toPath()), StandardCharsets.UTF_8);
		String plain = new String(Files.readAllBytes(new File("stubs/server/data/shelf/book/9001/htm/111.html").toPath()),
				StandardCharsets.UTF_8);
		assertEquals(plain, DesCipher.decrypt(stored, SharedConstants.sharedValue));
		// The downloaded zip is removed after unpacking.
		assertFalse(new File(AppUtils.getExternalStoragePath() + "/" + AppConfig.getDownloadPath(), "9001.zip").exists());
		// The row refreshes asynchronously, so the test waits for the download area to be hidden.
		StubServerRule.waitFor(() -> Shelf.row(shelf, "9001").findViewById(R.id.rl_download).getVisibility() == View.GONE);
	}

	@Test
	public void pausedDownloadResumesAndCompletes() throws Exception {
		BookShelfFragment shelf = Shelf.boughtBooks("4002", "9001");
		// 暂停排队等待中的下载(小文件下得太快, 下载中途来不及暂停)
		Shelf.click(shelf, "9001");
		Shelf.click(shelf, "9001");
		StubServerRule.waitFor(() -> "4".equals(Shelf.loadState("9001")));
		StubServerRule.waitFor(() -> Shelf.row(shelf, "9001").findViewById(R.id.tv_goon).getVisibility() == View.VISIBLE);

		// A third click resumes, and the pending request is then run to completion.
		Shelf.click(shelf, "9001");
		Shelf.runService(null);
		StubServerRule.waitFor(() -> "1".equals(Shelf.loadState("9001")));
		assertTrue(new File(Shelf.bookDir("9001"), "htm/111.html").isFile());
	}

	@Test
	public void mobileNetworkAsksBeforeDownloading() throws Exception {
		BookShelfFragment shelf = Shelf.boughtBooks("4003", "9001");
		// Switches the active network to mobile before clicking.
		Shelf.wifi(false);

		Shelf.click(shelf, "9001");
		DialogFragment warn = (DialogFragment) shelf.getChildFragmentManager().findFragmentByTag("wifiWarn");
		assertEquals("当前为非WiFi环境下，是否继续下载？",
				((TextView) warn.getDialog().findViewById(R.id.dialog_content)).getText().toString());
		// No service has been started while the wifiWarn dialog waits for an answer.
		assertNull(shadowOf(Shelf.app()).peekNextStartedService());

		// The left button continues: state "2" is written at once and the service then completes
		// the download.
		warn.getDialog().findViewById(R.id.dialog_bottom_left_btn).performClick();
		assertEquals("2", Shelf.loadState("9001"));
		Shelf.runService(null);
		StubServerRule.waitFor(() -> "1".equals(Shelf.loadState("9001")));
	}

	@Test
	public void withoutServerGrantNoKeyIsGivenAndRetryWorksOnceGranted() throws Exception {
		// 本地记为已购(如支付页写入)，服务器却没有授予: 不给密钥，下载停在暂停，不解压
		Shelf.recommendedBooksOnShelf();
		// Signed in without resync, the shelf row and download path are written straight into the
		// local tables, so the shelf has the book without a server grant.
		Shelf.signIn("4004", false);
		new BookShelfDao(Shelf.app()).addToShelf(1, "4004", "9002", "2024-01-01 00:00:00", "");
		DownloadBook path = new DownloadBook();
		path.setBookId("9002");
		path.setBookName("经济法基础");
		path.setDownLoadPath("http://127.0.0.1:18080/shelf/zip/9002.zip");
		new BookDownloadDao(Shelf.app()).saveDownloads("4004", Collections.singletonList(path));
		BookShelfFragment shelf = Shelf.open(2);
		Shelf.awaitPath(shelf, "9002");

		Shelf.click(shelf, "9002");
		ServiceController<BookDownloadService> service = Shelf.runService(null);
		// Without a grant no key is given: the download stops at state 4 and nothing is unpacked.
		StubServerRule.waitFor(() -> Shelf.book(shelf, "9002").getDownLoadBook().getLoadState() == 4);
		assertEquals("4", Shelf.loadState("9002"));
		assertFalse(Shelf.bookDir("9002").exists());

		// Once granted, clicking again and reusing the same service controller finishes the
		// download.
		Shelf.grant("4004", "9002", null);
		Shelf.click(shelf, "9002");
		Shelf.runService(service);
		StubServerRule.waitFor(() -> "1".equals(Shelf.loadState("9002")));
		assertTrue(new File(Shelf.bookDir("9002"), "htm/211.html").isFile());
	}
}
