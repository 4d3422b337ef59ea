/*
 * Robolectric tests that open the reader on a tablet configuration against StubServerRule and
 * check four refusals. A paid chapter of trial book 9002, and a paid catalogue entry of the same
 * book, both lead to OrderActivity. Unknown book 9999 shows the load-failure text. Shelf book 9001
 * opened as bought finishes at once with a toast. Every test first calls ReadBooks.reset() and
 * then ReadBooks.signIn().
 */
package com.obdera.chinaacc.ebook.pad.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ExpandableListView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.OrderActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.CatalogActivity2;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * 拒绝的情形: 试读书的付费章节(服务器不给内容)、目录里的付费章节、服务器没有的书、书架上未购的书按已购打开
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ReadBooks.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadRefusalsTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		ReadBooks.reset();
		ReadBooks.signIn();
	}

	/**
	 * Checks only the most recent launch queued by from, reading it through its shadow. The book
	 * id is expected in the selectBooks extra.
	 */
	private static void assertStarted(Activity from, Class<?> screen, String bookId) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(bookId, next.getStringExtra("selectBooks"));
	}

	@Test
	public void paidChapterOfATrialBookLeadsToTheOrder() {
		Intent intent = ReadBooks.intent("9002", false).putExtra("pageIndex", 1);
		ReadActivity read = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
		// The chapter loads asynchronously, so the test polls until the failure label shows the
		// buy prompt before it clicks the failure area.
		StubServerRule.waitFor(() -> "非试读章节，点击去购买。".equals(ReadBooks.text(read, R.id.load_txt_fail)));
		read.findViewById(R.id.load_fail).performClick();
		assertStarted(read, OrderActivity.class, "9002");
	}

	@Test
	public void paidChapterInTheCatalogueOffersPurchase() {
		ReadActivity read = ReadBooks.open("9002", false).get();
		read.findViewById(R.id.catalog).performClick();
		// Robolectric does not start the next screen by itself, so the catalogue is built from the
		// intent the reader queued.
		CatalogActivity2 catalog = Robolectric.buildActivity(CatalogActivity2.class,
				shadowOf(read).getNextStartedActivity()).setup().get();
		ReadBooks.idle(1000);
		ExpandableListView list = catalog.findViewById(R.id.catalog_list);
		// performItemClick and getChildAt work on flat rows, so group 3, child 0 is first
		// converted to its flat position. This is the entry the test expects to be paid.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0));
		list.performItemClick(list.getChildAt(flat), flat, 0);
		ReadBooks.idle(0);
		// The purchase dialog is found by its tag. If the click offered no purchase, this lookup
		// has nothing to return.
		DialogFragment buy = (DialogFragment) catalog.getSupportFragmentManager().findFragmentByTag("buyDialogFragment");
		buy.getDialog().findViewById(R.id.but_read_buy_pay).performClick();
		assertStarted(catalog, OrderActivity.class, "9002");
	}

	@Test
	public void bookTheServerDoesNotHaveFailsToLoad() {
		ReadActivity read = Robolectric.buildActivity(ReadActivity.class, ReadBooks.intent("9999", false)).setup().get();
		StubServerRule.waitFor(() -> "加载失败，请检查网络后重试".equals(ReadBooks.text(read, R.id.load_txt_fail)));
	}

	@Test
	public void bookNotBoughtOnTheShelfIsNotOpenedAsBought() {
		ReadActivity read = Robolectric.buildActivity(ReadActivity.class, ReadBooks.intent("9001", true)).setup().get();
		// No purchase is recorded for 9001, yet the intent asks to open it as bought. The activity
		// must already be finishing when setup returns, and the toast is the only trace it leaves.
		assertTrue(read.isFinishing());
		assertEquals("加载图书失败，请到书架重新阅读", ShadowToast.getTextOfLatestToast());
	}
}
