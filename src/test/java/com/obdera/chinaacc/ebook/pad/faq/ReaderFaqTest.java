/*
 * Robolectric tests of asking questions from the reader, run in a landscape 1280x800dp
 * configuration with native graphics. Before every test, openBook signs in, buys book 9001 and
 * opens the reader. After every test, closeBook tears the reader down, unless the test already
 * destroyed it. Tests work through the ask dialog held by the fragment tagged faqDia, or through
 * BookListFaqAct started from the title bar. They then check two things: the requests the stub
 * server recorded under faq or faq_read, and the local records returned by FaqFixture.localFaqs.
 * Anything that finishes later, such as a post, an id being written back or a draft flag changing,
 * is awaited with StubServerRule.waitFor rather than asserted at once.
 */
package com.obdera.chinaacc.ebook.pad.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.ui.BookListFaqAct;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.read.view.ReadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

/**
 * 阅读器里的答疑：选中文字提问、存草稿、改草稿再发、正文上的问题标记、本书答疑列表与打开问题出处、追问
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderFaqTest {

	/**
	 * Stub server for the whole test; server.server.list(name) returns the recorded requests of
	 * that name as field maps, in the order they were sent.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * Kept alongside the activity so tests can destroy the reader themselves or hand it a new
	 * intent.
	 */
	private ActivityController<ReadActivity> readerController;
	private ReadActivity reader;
	/**
	 * The page view that FaqFixture.tap hits at TEXT_X/TEXT_Y to reach the question mark drawn on
	 * the text.
	 */
	private ReadView readView;

	@Before
	public void openBook() {
		FaqFixture.signIn();
		FaqFixture.buyBook("9001");
		readerController = FaqFixture.openReader();
		reader = readerController.get();
		readView = reader.findViewById(R.id.read);
	}

	@After
	public void closeBook() {
		// leavingTheReaderBeforeTheAnswerStillShowsIt destroys the reader itself, so this check
		// stops it from going through pause, stop and destroy a second time.
		if (!reader.isDestroyed()) {
			readerController.pause().stop().destroy();
		}
	}

	@Test
	public void askAboutSelectedText() {
		FaqFixture.selectTextAndAsk(reader);
		Dialog dialog = askDialog();
		// The dialog quotes the selected passage, and the same passage later goes out as
		// pointContext.
		assertTrue(text(dialog.findViewById(R.id.ask_reference)).contains("会计是以货币为主要计量单位"));
		commit(dialog, "这句话是什么意思");

		// The post runs off the main thread, so the test waits for the first faq request before
		// reading its fields.
		StubServerRule.waitFor(() -> !server.server.list("faq").isEmpty());
		Map<String, String> sent = server.server.list("faq").get(0);
		assertEquals("这句话是什么意思", sent.get("content"));
		assertEquals("2", sent.get("faqFlag"));
		assertEquals("9001", sent.get("productID"));
		assertTrue(sent.get("pointContext").startsWith("会计是以货币为主要计量单位"));
		// 服务器接受后本地记录不再是草稿
		StubServerRule.waitFor(() -> sent.get("faqID").equals(FaqFixture.localFaqs("9001").get(0).getFaqId()));
		assertEquals(1, FaqFixture.localFaqs("9001").size());
		assertEquals("0", FaqFixture.localFaqs("9001").get(0).getIsDraft());
		// A successful commit also closes the ask dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void leavingTheReaderBeforeTheAnswerStillShowsIt() {
		FaqFixture.selectTextAndAsk(reader);
		commit(askDialog(), "先问再走");
		// The reader is destroyed right after commit, before the reply can arrive; the success
		// toast must still appear with no live activity.
		readerController.pause().stop().destroy();
		StubServerRule.waitFor(() -> "提交成功".equals(AppTestState.latestToast()));
	}

	@Test
	public void saveDraftThenEditAndSendIt() {
		FaqFixture.selectTextAndAsk(reader);
		Dialog dialog = askDialog();
		((TextView) dialog.findViewById(R.id.ask_content)).setText("先存起来");
		// Saving a draft stores it locally only: the local record has isDraft "1" and the server
		// has received no faq request.
		dialog.findViewById(R.id.ask_draft).performClick();
		FaqFixture.settle();
		List<Faq> local = FaqFixture.localFaqs("9001");
		assertEquals(1, local.size());
		assertEquals("1", local.get(0).getIsDraft());
		assertEquals("先存起来", local.get(0).getFaqContent());
		assertTrue(server.server.list("faq").isEmpty());

		// 点正文上的问题标记：只有一个草稿时打开编辑
		FaqFixture.untilShown(() -> FaqFixture.tap(readView, FaqFixture.TEXT_X, FaqFixture.TEXT_Y),
				() -> reader.getSupportFragmentManager().findFragmentByTag("faqDia") != null);
		// Looked up again because the tap on the mark shows a fresh faqDia dialog, and the
		// reference from the draft step is stale.
		dialog = askDialog();
		assertEquals("先存起来", text(dialog.findViewById(R.id.ask_content)));
		// Sending the edited draft posts the new text once and rewrites the same record: one local
		// row, isDraft "0", new content.
		commit(dialog, "改好了再发");
		StubServerRule.waitFor(() -> !server.server.list("faq").isEmpty());
		assertEquals("改好了再发", server.server.list("faq").get(0).get("content"));
		StubServerRule.waitFor(() -> "0".equals(FaqFixture.localFaqs("9001").get(0).getIsDraft()));
		assertEquals(1, FaqFixture.localFaqs("9001").size());
		assertEquals("改好了再发", FaqFixture.localFaqs("9001").get(0).getFaqContent());
	}

	@Test
	public void questionMarkListsTheQuestionsOfTheText() {
		FaqFixture.selectTextAndAsk(reader);
		commit(askDialog(), "这句话是什么意思");
		// Waits until the local question has an id. String.valueOf turns a null id into "null",
		// and the replace strips that to "", so a null id counts as missing.
		StubServerRule.waitFor(() -> !"".equals(String.valueOf(FaqFixture.localFaqs("9001").get(0).getFaqId()).replace("null", "")));
		FaqFixture.settle();

		// The tap is repeated until list_action is shown, because a tap that lands while the page
		// is being laid out does nothing.
		FaqFixture.untilShown(() -> FaqFixture.tap(readView, FaqFixture.TEXT_X, FaqFixture.TEXT_Y),
				() -> reader.findViewById(R.id.list_action) != null && reader.findViewById(R.id.list_action).isShown());
		ListView list = reader.findViewById(R.id.list_action);
		// The mark lists exactly one question: the one just committed.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("这句话是什么意思", text(list.getAdapter().getView(0, null, list).findViewById(R.id.read_action_content)));
	}

	@Test
	public void bookFaqListShowsDraftsFirstAndMarksAnswersRead() {
		// Sets up three questions. One is answered for this book, one belongs to book 9002, and
		// one is a draft saved through the dialog. Only the two for book 9001 should be listed.
		String answered = FaqFixture.askedAboutText("会计的概念是什么");
		FaqFixture.answer(answered, "以货币为主要计量单位的经济管理工作");
		FaqFixture.asked("9002", "1", "别的书的问题");
		FaqFixture.selectTextAndAsk(reader);
		((TextView) askDialog().findViewById(R.id.ask_content)).setText("还没想好");
		askDialog().findViewById(R.id.ask_draft).performClick();
		FaqFixture.settle();

		ActivityController<BookListFaqAct> list = openBookFaqList();
		ListView listView = list.get().findViewById(R.id.faq_book_list);
		// Row 0 is the draft, which shows the edit hint in place of a read state. Row 1 is the
		// answered question, still unread.
		FaqFixture.waitForRows(listView, 2);
		View draft = FaqFixture.row(listView, 0);
		assertEquals("问：还没想好", text(draft.findViewById(R.id.faq_content)));
		assertEquals("点击后编辑", text(draft.findViewById(R.id.faq_is_read)));
		View answer = FaqFixture.row(listView, 1);
		assertEquals("问：会计的概念是什么", text(answer.findViewById(R.id.faq_content)));
		assertEquals("未读", text(answer.findViewById(R.id.faq_is_read)));

		// 展开回答即已读，关闭列表时同步已读状态
		answer.findViewById(R.id.root_view).performClick();
		FaqFixture.settle();
		// The row view is fetched again after the click because the adapter rebuilds rows when the
		// answer expands.
		answer = FaqFixture.row(listView, 1);
		assertEquals(View.VISIBLE, answer.findViewById(R.id.detail_ll).getVisibility());
		assertEquals("答：以货币为主要计量单位的经济管理工作", text(answer.findViewById(R.id.answer_content)));
		// Expanding sets the local isRead to "2" straight away. It becomes "1" only after the
		// faq_read request has been recorded.
		assertEquals("2", FaqFixture.localFaqs("9001").get(1).getIsRead());
		list.get().findViewById(R.id.back).performClick();
		// Back finishes the list with RESULT_OK, which the reader gets as the result of the
		// request made in openBookFaqList.
		assertTrue(list.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
		list.destroy();
		// Exactly one faq_read request, carrying the id of the answered question and not the
		// draft.
		StubServerRule.waitFor(() -> server.server.list("faq_read").size() == 1);
		assertEquals(answered, server.server.list("faq_read").get(0).get("faqID"));
		StubServerRule.waitFor(() -> "1".equals(FaqFixture.localFaqs("9001").get(1).getIsRead()));
	}

	@Test
	public void bookFaqListOpensTheReaderPageOfAQuestion() {
		// Trailing arguments are key/value pairs giving where the question sits in the book:
		// section 112, paragraph tag 3, characters 0 to 10.
		FaqFixture.asked("9001", "2", "职能有哪些", "selectionID", "112", "selectionName", "二、会计的职能",
				"pointContext", "会计的基本职能", "startPtag", "3", "startPosition", "0", "endPtag", "3",
				"endPosition", "10", "pieceID", "1", "pieceName", "第一章 总论");
		ActivityController<BookListFaqAct> list = openBookFaqList();
		ListView listView = list.get().findViewById(R.id.faq_book_list);
		FaqFixture.waitForRows(listView, 1);
		FaqFixture.row(listView, 0).findViewById(R.id.quote_content_ll).performClick();

		// Tapping the quote starts the reader with from=faq and the question's oid, and finishes
		// the list.
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		assertEquals("faq", intent.getStringExtra("from"));
		assertEquals(FaqFixture.localFaqs("9001").get(0).getOid(), intent.getStringExtra("oid"));
		assertTrue(list.get().isFinishing());
		// 阅读器只有一个（singleTask），跳到提问所在的章节
		readerController.newIntent(intent);
		// Index 1 is the unit that holds section 112, so reaching it shows the reader jumped to
		// the question's place.
		StubServerRule.waitFor(() -> ReadView.getHtmlIndex() == 1);
	}

	@Test
	public void followUpOnAnAnsweredQuestion() {
		String topic = FaqFixture.askedAboutText("会计的概念是什么");
		FaqFixture.answer(topic, "以货币为主要计量单位的经济管理工作");
		ActivityController<BookListFaqAct> list = openBookFaqList();
		ListView listView = list.get().findViewById(R.id.faq_book_list);
		FaqFixture.waitForRows(listView, 1);
		// The follow-up button opens a dialog owned by the list activity, under fragment tag
		// booklistAct.
		FaqFixture.row(listView, 0).findViewById(R.id.zw_faq_btn).performClick();
		FaqFixture.settle();
		Dialog dialog = ((DialogFragment) list.get().getSupportFragmentManager().findFragmentByTag("booklistAct"))
				.getDialog();
		commit(dialog, "那会计的对象呢");

		// The follow-up is the second faq request. It points at the first question through topicID
		// and is marked with isTopic "0".
		StubServerRule.waitFor(() -> server.server.list("faq").size() == 2);
		Map<String, String> sent = server.server.list("faq").get(1);
		assertEquals("那会计的对象呢", sent.get("content"));
		assertEquals(topic, sent.get("topicID"));
		assertEquals("0", sent.get("isTopic"));
		// Row 0 is replaced by the follow-up and shows the earlier question beneath it; the waits
		// guard against rows that are not laid out yet.
		StubServerRule.waitFor(() -> FaqFixture.row(listView, 0) != null
				&& "问：那会计的对象呢".equals(text(FaqFixture.row(listView, 0).findViewById(R.id.faq_content))));
		assertEquals("此前提问：会计的概念是什么", text(FaqFixture.row(listView, 0).findViewById(R.id.item_txt_lastfaq)));
		assertEquals(2, FaqFixture.localFaqs("9001").size());
	}

	/**
	 * Clicks the title-bar button, checks that it asked for BookListFaqAct with
	 * startActivityForResult, and builds that activity from the same intent, since Robolectric
	 * starts nothing by itself.
	 */
	private ActivityController<BookListFaqAct> openBookFaqList() {
		reader.findViewById(R.id.title_faq).performClick();
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(BookListFaqAct.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BookListFaqAct.class, intent).setup();
	}

	/**
	 * Settles pending work so the faqDia fragment added by the preceding click is found; if it is
	 * missing, the call on null throws.
	 */
	private Dialog askDialog() {
		FaqFixture.settle();
		return ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("faqDia")).getDialog();
	}

	/**
	 * Fills in the question and clicks commit without waiting; callers wait on the server list or
	 * local records.
	 */
	private static void commit(Dialog dialog, String question) {
		((TextView) dialog.findViewById(R.id.ask_content)).setText(question);
		dialog.findViewById(R.id.ask_commit).performClick();
	}

	/**
	 * Works only on TextView subclasses; any other view throws ClassCastException.
	 */
	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
