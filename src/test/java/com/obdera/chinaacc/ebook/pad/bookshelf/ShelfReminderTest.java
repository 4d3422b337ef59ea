/*
 * Exercises the bookshelf's three reminders against the server that StubServerRule runs: the
 * expiry dialog for bought books, the erratum flag and update flow, and the daily wrong-question
 * review tip. Each test starts from Shelf.reset(), puts books or question records in place through
 * the Shelf helpers and the DAOs, and opens BookShelfFragment. It then advances the main looper or
 * polls with StubServerRule.waitFor until the fragment's child dialogs, its grid or the database
 * rows reach the expected state. The private helpers build date strings relative to the current
 * clock, find the review dialog among child fragments and read view text by id.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.config.SharedConstants;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.dialog.ExamCleanDialog;
import com.obdera.chinaacc.ebook.pad.bookshelf.ui.BookShelfFragment;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesBase;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionDao;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.read.cache.DesCipher;
import com.obdera.frame.db.DatabaseManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

/**
 * 书架的提醒: 图书到期、勘误检查与更新、每日错题复习
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfReminderTest {

	/**
	 * Being long makes n * DAY in day(int) a long multiplication; in int, 25 days (2,160,000,000
	 * ms) would already pass Integer.MAX_VALUE.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		// Runs before each test; every test then builds its own user, books and rows on top of the
		// reset state.
		Shelf.reset();
	}

	@Test
	public void bookCloseToExpiryIsAnnouncedAndExpiredBookRemoved() throws Exception {
		Shelf.recommendedBooksOnShelf();
		Shelf.signIn("6001", false);
		// 上次同步时服务器给的购买到期日
		BookShelfDao dao = new BookShelfDao(Shelf.app());
		// One book expires in three days and one expired yesterday; the first must be announced,
		// the second removed from the shelf table.
		dao.addToShelf(1, "6001", "9001", "2024-01-01 00:00:00", day(3));
		dao.addToShelf(1, "6001", "9002", "2024-01-01 00:00:00", day(-1));

		BookShelfFragment shelf = Shelf.open(1);
		// Two seconds of main-looper time let delayed posts, such as showing the expiry dialog,
		// run before the test starts polling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		StubServerRule.waitFor(() -> shelf.getChildFragmentManager().findFragmentByTag("bookclose") != null);

		DialogFragment dialog = (DialogFragment) shelf.getChildFragmentManager().findFragmentByTag("bookclose");
		// The expiry dialog is the only child fragment, so no other reminder is shown at the same
		// time.
		assertEquals(1, shelf.getChildFragmentManager().getFragments().size());
		ListView list = (ListView) dialog.getDialog().findViewById(R.id.clostbook_list);
		assertEquals(Shelf.dp(400), Shelf.layoutDialog(dialog.getDialog()));
		assertEquals(1, list.getCount());
		assertEquals("财务会计实务", text(list.getChildAt(0), R.id.bookname));
		// The name column must be wider than 100dp, so the title is not squeezed by the countdown
		// column.
		assertTrue(list.getChildAt(0).findViewById(R.id.bookname).getWidth() > Shelf.dp(100));
		// day(3) gives the expiry date, so the countdown reads three days.
		assertEquals("图书还有 3天到期", text(list.getChildAt(0), R.id.bookclosetime));
		assertEquals(1, Shelf.grid(shelf).getCount());
		assertEquals("9001", Shelf.book(shelf, "9001").getBookId());
		// The expired book is gone from both the grid and the book_shelf table, where the lookup
		// now yields null.
		assertNull(Shelf.value("select bookid from book_shelf where bookid=?", "9002"));
	}

	@Test
	public void errataAreFoundShownAndUpdatedInTheBook() throws Exception {
		BookShelfFragment shelf = Shelf.boughtBooks("6002", "9002");
		Shelf.download(shelf, "9002");

		// Pausing and resuming the activity runs the erratum check; the test then polls until the
		// book model's erratum flag becomes 1.
		Shelf.main.pause().resume();
		StubServerRule.waitFor(() -> Shelf.book(shelf, "9002").getErratumFlag() == 1);
		assertEquals(View.VISIBLE, Shelf.row(shelf, "9002").findViewById(R.id.sheet_error).getVisibility());
		// One more second lets the erratum dialog tagged "ErramDia" be shown before it is looked
		// up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		DialogFragment dialog = (DialogFragment) shelf.getChildFragmentManager().findFragmentByTag("ErramDia");
		ListView errata = (ListView) dialog.getDialog().findViewById(R.id.erratum_list);
		StubServerRule.waitFor(() -> errata.getAdapter() != null && errata.getCount() == 1);
		// Forces the list to lay out so that getChildAt(0) returns a real row.
		Shelf.layout(errata);
		assertEquals("要约是希望和他人订立合同的意思表示。", text(errata.getChildAt(0), R.id.erratum_before));

		// The update button rewrites the affected page; afterwards iserratum turns "0" and
		// erratumtime takes the server's erratum date.
		dialog.getDialog().findViewById(R.id.erratum_later_update).performClick();
		StubServerRule.waitFor(() -> "0".equals(Shelf.value("select iserratum from book_shelf where bookid=?", "9002")));
		assertEquals("2024-06-01 09:00:00", Shelf.value("select erratumtime from book_shelf where bookid=?", "9002"));
		String page = new String(Files.readAllBytes(new File(Shelf.bookDir("9002"), "htm/211.html").toPath()),
				StandardCharsets.UTF_8);
		String fixed = new String(Files.readAllBytes(new File("stubs/server/data/shelf/book/9002/erratum/211.html")
				.toPath()), StandardCharsets.UTF_8);
		// Pages on disk are kept encrypted with DesCipher under SharedConstants.sharedValue, so
		// the page is decrypted before it is compared with the server's plain fixture.
		assertEquals(fixed, DesCipher.decrypt(page, SharedConstants.sharedValue));
		// The in-memory Book on the grid must clear its flag too, not just the database row.
		StubServerRule.waitFor(() -> Shelf.book(shelf, "9002").getErratumFlag() == 0);
	}

	@Test
	public void dailyReviewTipOpensTheWrongQuestions() throws Exception {
		Shelf.signIn("6003", false);
		// 昨天做错的一道题
		QuesBase ques = new QuesBase();
		ques.setQuesId("q1");
		ques.setUid("6003");
		ques.setEbookId("9001");
		new QuestionDao().saveQuestionRecord("QZ_MEMBER_MIS_QUES", ques, false, false);
		// Moves the record's createTime to yesterday at 08:00, so the tip counts it as a question
		// from the previous day.
		DatabaseManager.getInstance().getDatabase().execSQL("update QZ_MEMBER_MIS_QUES set createTime=?",
				new Object[] {day(-1) + " 08:00:00"});

		BookShelfFragment shelf = Shelf.open(0);
		// Waits for both the fragment and its Dialog, because the DialogFragment can be attached
		// before its dialog is created.
		StubServerRule.waitFor(() -> dialog(shelf) != null && dialog(shelf).getDialog() != null);
		ExamCleanDialog tip = dialog(shelf);
		assertTrue(text(tip.getDialog().getWindow().getDecorView(), R.id.exam_clean_info).contains("1"));
		// 红色的只是两个题数
		Spanned info = (Spanned) ((TextView) tip.getDialog().findViewById(R.id.exam_clean_info)).getText();
		ForegroundColorSpan[] reds = info.getSpans(0, info.length(), ForegroundColorSpan.class);
		// With a single wrong question, both counts in the text are "1", and each of the two red
		// spans must cover exactly that digit.
		assertEquals(2, reds.length);
		for (ForegroundColorSpan red : reds) {
			assertEquals("1", info.subSequence(info.getSpanStart(red), info.getSpanEnd(red)).toString());
		}
		tip.getDialog().findViewById(R.id.exam_clean_all).performClick();

		// Clicking the review-all button starts DoExamActivity; the intent's extras are checked as
		// passed.
		Intent exam = shadowOf(shelf.getActivity()).getNextStartedActivity();
		assertEquals(DoExamActivity.class.getName(), exam.getComponent().getClassName());
		assertEquals(14, exam.getIntExtra("source_type", 0));
		assertTrue(exam.getBooleanExtra("SHOULD_SHOULD_ALL_MIS", false));
	}

	/**
	 * Returns the first ExamCleanDialog among the shelf's child fragments, or null while none is
	 * attached, which the waitFor above relies on.
	 */
	private static ExamCleanDialog dialog(BookShelfFragment shelf) {
		for (Fragment f : shelf.getChildFragmentManager().getFragments()) {
			if (f instanceof ExamCleanDialog) {
				return (ExamCleanDialog) f;
			}
		}
		return null;
	}

	/** 今天之后 n 天的日期 */
	private static String day(int n) {
		// Example: with n = -1 this formats the current time minus 86,400,000 ms, that is,
		// yesterday.
		return DateUtil.formatDate(new Date(System.currentTimeMillis() + n * DAY));
	}

	private static String text(View parent, int id) {
		// The view found by id must be a TextView; any other view fails the cast.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
