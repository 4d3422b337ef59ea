/*
 * Robolectric tests of the shelf page on a 1280x800 landscape tablet configuration, using the
 * Shelf helpers with a different user id per test. They check how bought and trial books are
 * drawn, that moving a book to the front in edit mode stores ranks in book_shelf, and that hiding
 * a bought book from the bought-books dialog sets isshow to 0. They also check that a reused grid
 * row or list row shows the new book's state, and that deleting a downloaded book removes its
 * files, shelf row, download state and reading position.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.bookshelf.adapter.ShelfAdapter;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshelf.ui.BookShelfFragment;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * 书架页: 显示书架、保存顺序、显示/隐藏已购书籍、删除书籍
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ShelfDisplayTest {

	/**
	 * JUnit rule around every test; the stub server supplies the granted books.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		// Clears static download state and restores mounted storage and WiFi before each test.
		Shelf.reset();
	}

	@Test
	public void showsBoughtBookWithDownloadTipAndTrialBookLabelled() throws Exception {
		// Recommended trial books go on the shelf first; with 9002 granted, the synced shelf shows
		// two books.
		Shelf.recommendedBooksOnShelf();
		Shelf.grant("3001", "9002", null);
		Shelf.signIn("3001", true);

		BookShelfFragment shelf = Shelf.open(2);
		StubServerRule.waitFor(() -> Shelf.book(shelf, "9002").getDownLoadBook() != null);

		View bought = Shelf.row(shelf, "9002");
		// 格子保持封面的大小
		assertEquals(Shelf.dp(160), bought.findViewById(R.id.iv_book_main).getHeight());
		// The bought book hides the trial label and shows the download tip.
		assertEquals(View.INVISIBLE, bought.findViewById(R.id.tv_try_read).getVisibility());
		assertEquals(View.VISIBLE, bought.findViewById(R.id.rl_download).getVisibility());
		assertEquals(View.VISIBLE, bought.findViewById(R.id.tv_to_download).getVisibility());
		View trial = Shelf.row(shelf, "9001");
		// The trial book shows its label and has no download area.
		assertEquals(View.VISIBLE, trial.findViewById(R.id.tv_try_read).getVisibility());
		assertEquals(View.GONE, trial.findViewById(R.id.rl_download).getVisibility());
	}

	@Test
	public void movingABookToTheFrontSavesTheShelfOrder() throws Exception {
		BookShelfFragment shelf = Shelf.boughtBooks("3002", "9001", "9002");
		GridView grid = Shelf.grid(shelf);
		String first = ((Book) grid.getItemAtPosition(0)).getBookId();
		String second = ((Book) grid.getItemAtPosition(1)).getBookId();

		shelf.getView().findViewById(R.id.edit).performClick();
		// In edit mode, long-pressing position 1 moves that book to the front.
		grid.getOnItemLongClickListener().onItemLongClick(grid, Shelf.row(shelf, 1), 1, 1);

		assertEquals(second, ((Book) grid.getItemAtPosition(0)).getBookId());
		// Ranks are saved asynchronously: 1 for the moved book and 2 for the former first.
		StubServerRule.waitFor(() -> "1".equals(rank("3002", second)) && "2".equals(rank("3002", first)));
	}

	@Test
	public void hidingABoughtBookTakesItOffTheShelf() throws Exception {
		BookShelfFragment shelf = Shelf.boughtBooks("3003", "9001", "9002");

		shelf.getView().findViewById(R.id.shelf_buy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The bought-books dialog is added with an empty tag; its list loads both bought books.
		DialogFragment dialog = (DialogFragment) shelf.getChildFragmentManager().findFragmentByTag("");
		RecyclerView list = (RecyclerView) dialog.getDialog().findViewById(R.id.rv);
		StubServerRule.waitFor(() -> list.getAdapter().getItemCount() == 2);
		// After layout, the dialog content and each row are 400 dp wide.
		assertEquals(Shelf.dp(400), Shelf.layoutDialog(dialog.getDialog()));
		assertEquals(Shelf.dp(400), list.getChildAt(0).getWidth());
		for (int i = 0; i < list.getChildCount(); i++) {
			View item = list.getChildAt(i);
			// Tapping 财务会计实务 marks it hidden; cancelling the dialog applies this, leaving only
			// 9002 on the shelf and isshow 0 for 9001.
			if ("财务会计实务".equals(((TextView) item.findViewById(R.id.tv_bookName)).getText().toString())) {
				item.performClick();
			}
		}
		dialog.getDialog().cancel();

		StubServerRule.waitFor(() -> Shelf.grid(shelf).getCount() == 1);
		assertEquals("9002", ((Book) Shelf.grid(shelf).getItemAtPosition(0)).getBookId());
		assertEquals("0", Shelf.value("select isshow from book_shelf where uid=? and bookid=?", "3003", "9001"));
	}

	@Test
	public void aRowHandedToAnotherBookNoLongerShowsTheFirstBooksProgress() throws Exception {
		BookShelfFragment shelf = Shelf.boughtBooks("3005", "9001", "9002");
		GridView grid = Shelf.grid(shelf);
		// Downloads the book at position 1 so the two books differ in state.
		Shelf.download(shelf, ((Book) grid.getItemAtPosition(1)).getBookId());
		List<Book> books = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++) {
			books.add((Book) grid.getItemAtPosition(i));
		}
		// A separate adapter over the same books; the row made for book 0 is then rebound to book
		// 1.
		ShelfAdapter adapter = new ShelfAdapter(shelf.getContext(), books, shelf);
		View row = adapter.getView(0, null, grid);
		// 列表滚动时这一格改显示还没显示过的第二本书(已下载, 不显示进度)
		adapter.getView(1, row, grid);
		// A progress update for book 0 must not show on a row now showing the downloaded book 1.
		adapter.updateProgress(books.get(0).getBookId(), 50);
		assertEquals(View.GONE, row.findViewById(R.id.rl_download).getVisibility());
	}

	@Test
	public void aBoughtBookRowReusedForABookWithACloseDateShowsTheDate() throws Exception {
		// Only 9001 has a close date.
		Shelf.grant("3006", "9001", "2099-12-31");
		Shelf.grant("3006", "9002", null);
		Shelf.signIn("3006", true);
		BookShelfFragment shelf = Shelf.open(2);
		Shelf.awaitPath(shelf, "9001");

		shelf.getView().findViewById(R.id.shelf_buy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) shelf.getChildFragmentManager().findFragmentByTag("");
		RecyclerView list = (RecyclerView) dialog.getDialog().findViewById(R.id.rv);
		StubServerRule.waitFor(() -> list.getAdapter().getItemCount() == 2);
		// Layout makes the RecyclerView create both rows.
		Shelf.layoutDialog(dialog.getDialog());
		for (int i = 0; i < 2; i++) {
			RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
			if (holder.itemView.findViewById(R.id.tv_date).getVisibility() == View.GONE) {
				// 没有到期日的那一行改显示另一本书
				list.getAdapter().bindViewHolder(holder, 1 - holder.getAdapterPosition());
				assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.tv_date).getVisibility());
				assertEquals("2099-12-31", ((TextView) holder.itemView.findViewById(R.id.tv_date)).getText().toString());
				return;
			}
		}
		// Reached only if neither row had its date hidden.
		throw new AssertionError("没有无到期日的行");
	}

	@Test
	public void removingADownloadedBookDeletesFilesRowsAndNotes() throws Exception {
		BookShelfFragment shelf = Shelf.boughtBooks("3004", "9001", "9002");
		Shelf.download(shelf, "9001");
		// A saved reading position gives the removal a record to delete.
		new NoteManager().saveReadPosition("3004", "9001", 1, "p1", "10");

		shelf.getView().findViewById(R.id.edit).performClick();
		// In edit mode the click selects the book; delete then asks in the deleteBook dialog,
		// whose left button confirms.
		Shelf.click(shelf, "9001");
		shelf.getView().findViewById(R.id.shelf_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment confirm = (DialogFragment) shelf.getChildFragmentManager().findFragmentByTag("deleteBook");
		confirm.getDialog().findViewById(R.id.dialog_bottom_left_btn).performClick();

		// After removal the grid shows one book, the folder is gone, isshow and loadState are 0
		// and no reading position is left.
		StubServerRule.waitFor(() -> Shelf.grid(shelf).getCount() == 1);
		assertFalse(Shelf.bookDir("9001").exists());
		assertEquals("0", Shelf.value("select isshow from book_shelf where uid=? and bookid=?", "3004", "9001"));
		assertEquals("0", Shelf.loadState("9001"));
		assertNull(Shelf.value("select pid from read_position_record where user_id=? and book_id=?", "3004", "9001"));
	}

	/**
	 * The book's place in the user's shelf order, read as text.
	 */
	private static String rank(String uid, String bookId) {
		return Shelf.value("select rank from book_shelf where uid=? and bookid=?", uid, bookId);
	}
}
