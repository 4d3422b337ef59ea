/*
 * Drives the "my FAQ" screen reached from MainActivity. It covers asks from two books listed ten
 * per page, and a detail view with the question, the quoted text, the earlier question and the
 * teacher's answer. It also covers read state uploaded when the screen closes, per-book answer
 * counts kept in SharedPreferences, a follow-up to a scan ask, and local asks cleared on sign-out.
 * Each test seeds the server through FaqFixture, then opens MyFaqActivity with openMyFaq.
 * openMyFaq clicks the "my" tab and entry and builds the activity from the intent MainActivity
 * started.
 */
package com.obdera.chinaacc.ebook.pad.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.MyFaqActivity;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.faq.ui.CommonFaqAskActivity;
import com.obdera.chinaacc.ebook.pad.faq.ui.FaqDetailFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * "我的答疑"：全部图书的提问列表（每页十条）、答疑详情与已读、各书回答数、扫描提问的追问、注销时清空
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MyFaqTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private ActivityController<MainActivity> main;

	@Before
	public void signIn() {
		FaqFixture.signIn();
		FaqFixture.chooseMajor();
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void listsTheQuestionsOfAllBooksTenAPage() {
		// Even i goes to 9001 and odd i to 9002. The questionID is "1001" followed by i.
		for (int i = 1; i <= 12; i++) {
			FaqFixture.asked(i % 2 == 0 ? "9001" : "9002", "1", "问题" + i, "questionID", "1001" + i);
		}
		ActivityController<MyFaqActivity> myFaq = openMyFaq();
		ListView list = myFaq.get().findViewById(R.id.faq_list);
		FaqFixture.waitForRows(list, 10);
		// Newest comes first. Row 0 is ask 12, shown with the "问：" prefix, and row 9 is ask 3, the
		// tenth newest. The footer click loads the remaining two, so row 11 is ask 1.
		assertEquals("问：问题12", content(list, 0));
		assertEquals("问题3", item(list, 9).getFaqContent());

		myFaq.get().findViewById(R.id.xlistview_footer_content).performClick();
		FaqFixture.waitForRows(list, 12);
		assertEquals("问题1", item(list, 11).getFaqContent());
	}

	@Test
	public void detailShowsQuestionQuoteEarlierQuestionAndAnswerAndSyncsReadState() {
		String topic = FaqFixture.askedAboutText("会计的概念是什么");
		// topicID links the follow-up to the first ask, which the detail then shows as the earlier
		// question.
		String followUp = FaqFixture.askedAboutText("那会计的对象呢", "topicID", topic);
		FaqFixture.answer(followUp, "社会再生产过程中的资金运动");
		ActivityController<MyFaqActivity> myFaq = openMyFaq();
		ListView list = myFaq.get().findViewById(R.id.faq_list);
		FaqFixture.waitForRows(list, 2);
		// The position includes the header count, so it targets data row 0, the newer follow-up.
		list.performItemClick(FaqFixture.row(list, 0), list.getHeaderViewsCount(), 0);
		FaqFixture.settle();

		View detail = myFaq.get().getSupportFragmentManager().findFragmentByTag(FaqDetailFragment.class.getName()).getView();
		assertEquals("那会计的对象呢", text(detail, R.id.faq_detail_content));
		assertEquals("会计是以货币为主要计量单位", text(detail, R.id.faq_detail_quote_content));
		assertEquals("会计的概念是什么", text(detail, R.id.faq_detail_old_content));
		assertEquals("社会再生产过程中的资金运动", text(detail, R.id.faq_detail_answer_content));
		assertEquals("答疑老师", text(detail, R.id.faq_detail_answer_teacher_name));
		// Opening the detail sets isRead to "2" locally. After the upload when the screen closes,
		// it becomes "1".
		assertEquals("2", new UserFaqDao().getFaqByFaqId(followUp).getIsRead());

		// 返回列表，关闭"我的答疑"时上传已读
		detail.findViewById(R.id.head_left).performClick();
		FaqFixture.settle();
		// Closing and destroying MyFaqActivity uploads read ids to faq_read, and only the opened
		// follow-up is sent.
		myFaq.get().findViewById(R.id.head_left).performClick();
		assertTrue(myFaq.get().isFinishing());
		myFaq.pause().stop().destroy();
		StubServerRule.waitFor(() -> server.server.list("faq_read").size() == 1);
		assertEquals(followUp, server.server.list("faq_read").get(0).get("faqID"));
		StubServerRule.waitFor(() -> "1".equals(new UserFaqDao().getFaqByFaqId(followUp).getIsRead()));
	}

	@Test
	public void fetchesTheAnswerCountOfEachBook() {
		// Three answered asks across two books and one unanswered. The expected counts are 2 for
		// 9001, 1 for 9002 and 3 in total, so the unanswered ask is not counted.
		FaqFixture.answer(FaqFixture.asked("9001", "1", "一"), "答一");
		FaqFixture.answer(FaqFixture.asked("9001", "1", "二"), "答二");
		FaqFixture.answer(FaqFixture.asked("9002", "1", "三"), "答三");
		FaqFixture.asked("9002", "1", "没回答的");
		openMyFaq();
		// Counts land in the "faq_pre" preferences, keyed by book id, plus a total key. The test
		// waits for the total key before reading.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("faq_pre", Context.MODE_PRIVATE);
		StubServerRule.waitFor(() -> prefs.contains("faq_all_answer_count"));
		assertEquals("2", prefs.getString("9001", null));
		assertEquals("1", prefs.getString("9002", null));
		assertEquals("3", prefs.getString("faq_all_answer_count", null));
	}

	@Test
	public void followUpOnAScanQuestion() {
		// faqFlag "3" with a boardID and title makes a scan ask. Its pointContext holds HTML with
		// a <br>.
		String topic = FaqFixture.asked("9001", "3", "扫码看到的题不会", "boardID", "501", "title", "财务会计实务二维码扫描",
				"pointContext", "下列属于会计要素的是<br>A.资产");
		FaqFixture.answer(topic, "资产、负债都是");
		ActivityController<MyFaqActivity> myFaq = openMyFaq();
		ListView list = myFaq.get().findViewById(R.id.faq_list);
		FaqFixture.waitForRows(list, 1);
		list.performItemClick(FaqFixture.row(list, 0), list.getHeaderViewsCount(), 0);
		FaqFixture.settle();
		View detail = myFaq.get().getSupportFragmentManager().findFragmentByTag(FaqDetailFragment.class.getName()).getView();
		// The quote shows only the part before <br>, not the option line.
		assertEquals("下列属于会计要素的是", text(detail, R.id.faq_detail_quote_content));
		// head_right on the detail starts CommonFaqAskActivity, taken from the activity's started
		// intents.
		detail.findViewById(R.id.head_right).performClick();

		Intent intent = shadowOf(myFaq.get()).getNextStartedActivity();
		CommonFaqAskActivity ask = Robolectric.buildActivity(CommonFaqAskActivity.class, intent).setup().get();
		((TextView) ask.findViewById(R.id.ask_content)).setText("负债呢");
		ask.findViewById(R.id.head_right_tv).performClick();
		StubServerRule.waitFor(() -> server.server.list("faq").size() == 2);
		// Index 1, because the seeded topic was the first faq post. The follow-up carries the
		// topic's id, boardID and flag "3".
		Map<String, String> sent = server.server.list("faq").get(1);
		assertEquals("负债呢", sent.get("content"));
		assertEquals(topic, sent.get("topicID"));
		assertEquals("501", sent.get("boardID"));
		assertEquals("3", sent.get("faqFlag"));
		// The ask screen finishes once the post has gone through.
		StubServerRule.waitFor(ask::isFinishing);
	}

	@Test
	public void signingOutClearsTheQuestions() {
		// Inserted straight into the local table without the server, so only the sign-out below
		// can remove it.
		Faq faq = new Faq();
		faq.setFaqId("10001");
		faq.setBookId("9001");
		faq.setFaqContent("会计的概念是什么");
		new UserFaqDao().insert(faq);
		main.get().findViewById(R.id.tv_my).performClick();
		main.get().findViewById(R.id.tv_setting).performClick();
		FaqFixture.settle();
		main.get().findViewById(R.id.quit).performClick();
		FaqFixture.settle();
		// The confirm dialog sits in the fragment manager of the fragment in container_right, not
		// in the activity's own manager.
		android.support.v4.app.DialogFragment confirm = (android.support.v4.app.DialogFragment) main.get()
				.getSupportFragmentManager().findFragmentById(R.id.container_right).getFragmentManager()
				.findFragmentByTag("cancelLoginDialog");
		confirm.getDialog().findViewById(R.id.dialog_bottom_right_btn).performClick();
		// Clearing happens asynchronously after confirming, so this polls until the book's local
		// list is empty.
		StubServerRule.waitFor(() -> FaqFixture.localFaqs("9001").isEmpty());
	}

	private ActivityController<MyFaqActivity> openMyFaq() {
		main.get().findViewById(R.id.tv_my).performClick();
		main.get().findViewById(R.id.tv_my_faq).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MyFaqActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MyFaqActivity> myFaq = Robolectric.buildActivity(MyFaqActivity.class, intent).setup();
		// Runs pending main-looper work so the screen's startup is done before callers touch the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
		return myFaq;
	}

	private static Faq item(ListView list, int row) {
		// Adapter positions include headers, so the row is offset by the header count. Unlike
		// FaqFixture.row, the first visible position is not subtracted.
		return (Faq) list.getAdapter().getItem(list.getHeaderViewsCount() + row);
	}

	private static String content(ListView list, int row) {
		return text(FaqFixture.row(list, row), R.id.faq_content);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
