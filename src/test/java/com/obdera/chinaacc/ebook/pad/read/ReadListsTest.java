/*
 * Tests of the title-bar list screens against book 9001, which every test buys and opens afresh.
 * openList clicks a button, checks which activity was started, keeps the intent in started and
 * builds that activity by hand. back then hands the list's result code and intent to the reader as
 * the result of that same request, and waits for the reader to show the given chapter index.
 * Because started is shared state, back must follow the openList that produced the list. Marks
 * come from mark, which long-presses the first text line and then clicks a popup button.
 */
package com.obdera.chinaacc.ebook.pad.read;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.faq.ui.BookListFaqAct;
import com.obdera.chinaacc.ebook.pad.read.ui.BookmarkActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.CatalogActivity2;
import com.obdera.chinaacc.ebook.pad.read.ui.NoteListActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.SeachActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.SignListActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * 标题栏打开的列表: 目录、书签、笔记、高亮和波浪线、全文搜索、本书答疑; 选中一项回到阅读页的位置
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ReadBooks.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadListsTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private ActivityController<ReadActivity> controller;
	private ReadActivity read;
	/**
	 * Intent of the last list started; back needs it to match the result to its request.
	 */
	private Intent started;

	@Before
	public void setUp() throws Exception {
		ReadBooks.reset();
		ReadBooks.buy("9001");
		controller = ReadBooks.open("9001", true);
		read = controller.get();
	}

	/** 点标题栏按钮, 打开它启动的列表界面 */
	private <T extends Activity> T openList(int button, Class<T> type) {
		read.findViewById(button).performClick();
		started = shadowOf(read).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// Builds the list from the intent the reader started, then runs one second of looper time
		// so its rows load.
		T list = Robolectric.buildActivity(type, started).setup().get();
		ReadBooks.idle(1000);
		return list;
	}

	/** 列表界面的结果交回阅读页 */
	private void back(Activity list, int htmlIndex) {
		// Robolectric does not return results between hand-built activities, so the result is
		// delivered here.
		shadowOf(read).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		ReadBooks.waitChapter(read, htmlIndex);
	}

	/** 选中正文第一行, 点弹出框的按钮 */
	private void mark(int button) {
		ReadBooks.longPress(read, 150, 92);
		read.findViewById(button).performClick();
	}

	@Test
	public void catalogueJumpsToTheChosenSection() {
		Activity catalog = openList(R.id.catalog, CatalogActivity2.class);
		ExpandableListView list = catalog.findViewById(R.id.catalog_list);
		// 组: 章、节交替; 节下是条目(阅读单位)
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(5, 0));
		list.performItemClick(list.getChildAt(flat), flat, 0);
		back(catalog, 3);
		assertEquals("第一节 流动负债", ReadBooks.text(read, R.id.chapter_name));
	}

	@Test
	public void bookmarkListJumpsToABookmarkAndDeletesIt() {
		// Forward to index 1 with a right-edge tap, bookmark it, then back to index 0, so the jump
		// has somewhere to go.
		ReadBooks.tap(read, 1000, 300);
		ReadBooks.waitChapter(read, 1);
		read.findViewById(R.id.addmark).performClick();
		ReadBooks.tap(read, 20, 300);
		ReadBooks.waitChapter(read, 0);
		Activity marks = openList(R.id.bookmark, BookmarkActivity.class);
		assertEquals("共找到1条书签", ReadBooks.text(marks, R.id.total_num));
		ListView list = marks.findViewById(R.id.mark_all);
		list.getChildAt(1).findViewById(R.id.bookmark_item_lay).performClick();
		back(marks, 1);

		marks = openList(R.id.bookmark, BookmarkActivity.class);
		// After manager, clicking the row and then delete_btn must leave no bookmark row whose
		// execflag is other than 3.
		marks.findViewById(R.id.manager).performClick();
		ReadBooks.idle(0);
		list = marks.findViewById(R.id.mark_all);
		list.getChildAt(1).findViewById(R.id.bookmark_item_lay).performClick();
		marks.findViewById(R.id.delete_btn).performClick();
		assertEquals("0", ReadBooks.query("select count(*) from bookmark where execflag<>3"));
	}

	@Test
	public void noteListShowsTheNoteAndJumpsToIt() {
		ReadBooks.tap(read, 1000, 300);
		ReadBooks.waitChapter(read, 1);
		// The note is written in index 1 and the reader goes back to 0, so choosing the note must
		// bring index 1 back.
		mark(R.id.note_btn);
		((EditText) read.findViewById(R.id.note_popup_edit)).setText("两大职能");
		read.findViewById(R.id.note_popup_save).performClick();
		ReadBooks.tap(read, 20, 300);
		ReadBooks.waitChapter(read, 0);
		Activity notes = openList(R.id.note, NoteListActivity.class);
		// Switches to the all filter before counting, then idles so the list refills.
		notes.findViewById(R.id.all).performClick();
		ReadBooks.idle(0);
		assertEquals("共找到1条笔记", ReadBooks.text(notes, R.id.total_num));
		// 第0行是章名
		((ListView) notes.findViewById(R.id.all_list)).getChildAt(1).findViewById(R.id.note_lay).performClick();
		back(notes, 1);
	}

	@Test
	public void highlightAndWavyLineListsShowTheirMarks() {
		mark(R.id.high_btn);
		Activity highlights = openList(R.id.highlight, SignListActivity.class);
		assertEquals("共找到1条高亮", ReadBooks.text(highlights, R.id.total_num));
		// The second mark is made on the same line and lands in its own list; each list counts
		// one.
		mark(R.id.line_btn);
		Activity waves = openList(R.id.wavylines, SignListActivity.class);
		assertEquals("共找到1条波浪线", ReadBooks.text(waves, R.id.total_num));
	}

	@Test
	public void searchFindsTextAndOpensItsChapter() {
		Activity search = openList(R.id.seach, SeachActivity.class);
		EditText query = search.findViewById(R.id.seach_edit);
		// 用户点了输入框(替身的 getCurrentFocus 不跟随焦点)
		shadowOf(search).setCurrentFocus(query);
		query.setText("会计监督");
		search.findViewById(R.id.seachbtn).performClick();
		ListView results = search.findViewById(R.id.result);
		// Waits for more than two result rows before clicking position 1.
		StubServerRule.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 2);
		results.performItemClick(null, 1, 0);
		// Search opens its hit with startActivity, not as a result, so the intent goes to the
		// existing reader through newIntent.
		controller.newIntent(shadowOf(search).getNextStartedActivity());
		ReadBooks.waitChapter(read, 1);
	}

	@Test
	public void faqListShowsTheBooksQuestions() {
		// Submits a question on the selected line and waits for the server to record it before
		// opening the book's question list, which must show its text.
		mark(R.id.pop_faq_btn);
		ReadBooks.idle(0);
		DialogFragment ask = (DialogFragment) read.getSupportFragmentManager().findFragmentByTag("faqDia");
		((EditText) ask.getDialog().findViewById(R.id.ask_content)).setText("货币计量指什么?");
		ask.getDialog().findViewById(R.id.ask_commit).performClick();
		StubServerRule.waitFor(() -> !server.server.list("faq").isEmpty());
		Activity faqs = openList(R.id.title_faq, BookListFaqAct.class);
		StubServerRule.waitFor(() -> ReadBooks.viewWithText(faqs, "货币计量指什么?") != null);
	}
}
