/*
 * Checks that signing in copies bought books and their download addresses from the server into the
 * book_shelf and book_download tables, and that BookShelfDao.isPurchased follows the server's list
 * rather than a local row. The first test drives the real screens: MainActivity, the LoginActivity
 * it starts, then the shelf tab. The second puts rows in place directly and opens the shelf with
 * Shelf.open. Both wait with Shelf.awaitPath for book 9001 before asserting.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.ui.BookShelfFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * 登录后从服务器同步已购书籍和下载地址; 其他模块用的"是否已购买"只认服务器
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfSyncTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		Shelf.reset();
	}

	@Test
	public void signingInSyncsBoughtBooksAndTheirDownloadAddresses() throws Exception {
		// setup() carries the activity through create, start and resume, so its views exist for
		// the clicks below.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.tv_my).performClick();
		main.findViewById(R.id.btn_user_login_txt).performClick();
		// LoginActivity is built from the intent MainActivity just started, so any extras it set
		// are kept.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		((EditText) login.findViewById(R.id.userNameEditText)).setText("wangwu");
		((EditText) login.findViewById(R.id.userPswEditText)).setText("secret");
		login.findViewById(R.id.login_btn).performClick();
		StubServerRule.waitFor(login::isFinishing);
		String uid = PageExtra.getMemberId();
		// The member id is known only after sign-in, so the server is given the book for that id
		// at this point.
		Shelf.grant(uid, "9001", null);

		// Pause and resume make the main screen refresh with the signed-in user before the shelf
		// tab is opened.
		controller.pause().resume();
		main.findViewById(R.id.tv_bookshelf).performClick();
		BookShelfFragment shelf = (BookShelfFragment) main.getSupportFragmentManager().findFragmentByTag("bookshelf");
		Shelf.awaitPath(shelf, "9001");

		assertEquals(1, Shelf.grid(shelf).getCount());
		// The download marker shows because the book is bought but not yet downloaded.
		assertEquals(View.VISIBLE, Shelf.row(shelf, "9001").findViewById(R.id.tv_to_download).getVisibility());
		assertEquals("1", Shelf.value("select isbuy from book_shelf where uid=? and bookid=?", uid, "9001"));
		assertEquals("http://127.0.0.1:18080/shelf/zip/9001.zip",
				Shelf.value("select downloadurl from book_download where uid=? and bookid=?", uid, "9001"));
	}

	@Test
	public void onlyBooksTheServerListsCountAsBought() throws Exception {
		Shelf.recommendedBooksOnShelf();
		Shelf.grant("5002", "9001", null);
		Shelf.signIn("5002", true);
		// 本地记为已购，服务器的已购列表里却没有
		BookShelfDao dao = new BookShelfDao(Shelf.app());
		// A local row records 9002 as bought; before any sync isPurchased believes it.
		dao.addToShelf(1, "5002", "9002", "2024-01-01 00:00:00", "");
		assertTrue(dao.isPurchased("5002", "9002"));

		BookShelfFragment shelf = Shelf.open(1);
		Shelf.awaitPath(shelf, "9001");

		// After the shelf syncs, only the server's book counts as bought, and only for the user it
		// was granted to.
		assertTrue(dao.isPurchased("5002", "9001"));
		assertFalse(dao.isPurchased("5002", "9002"));
		assertFalse(dao.isPurchased("5003", "9001"));
	}
}
