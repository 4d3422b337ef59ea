/*
 * Covers asking about an exam question from DoExamActivity, and finding that question again from
 * the book's FAQ list opened in the reader. Setup signs in, buys book 9001 and starts
 * DoExamActivity with the intent the reader's catalog sends for section 111, then waits until the
 * first question is shown. The ask test checks the fields the server receives. The list test seeds
 * an exam-question ask and checks that the question appears in BookListFaqAct's overlay.
 */
package com.obdera.chinaacc.ebook.pad.faq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.faq.ui.BookListFaqAct;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * 对试题提问，在本书答疑列表里打开提问的试题
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ExamFaqTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private DoExamActivity exam;

	@Before
	public void openSectionExercise() {
		FaqFixture.signIn();
		FaqFixture.buyBook("9001");
		// 阅读器目录里"本节练习"发出的intent
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoExamActivity.class)
				.putExtra("chapterID", "1").putExtra("sectionID", "111").putExtra("subjectName", "第一章 总论")
				.putExtra("ebookID", "9001").putExtra("source_type", 10);
		exam = Robolectric.buildActivity(DoExamActivity.class, intent).setup().get();
		// The question loads asynchronously, so this polls until its text is visible. Tests must
		// not touch the page before then.
		StubServerRule.waitFor(() -> showsText(exam.getWindow().getDecorView(), "会计的基本职能是"));
	}

	@Test
	public void askAboutAnExamQuestion() {
		// The corect button opens the dialog tagged "AskDialog". Idling the main looper lets the
		// fragment transaction run before the lookup.
		exam.findViewById(R.id.corect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ((DialogFragment) exam.getSupportFragmentManager().findFragmentByTag("AskDialog")).getDialog();
		((TextView) dialog.findViewById(R.id.ask_edit)).setText("为什么选A");
		// The post goes out asynchronously, hence the wait on the server's faq list.
		dialog.findViewById(R.id.head_right_tv).performClick();

		StubServerRule.waitFor(() -> !server.server.list("faq").isEmpty());
		Map<String, String> sent = server.server.list("faq").get(0);
		assertEquals("为什么选A", sent.get("content"));
		// Exam-question asks carry faqFlag "1" here, against "2" for text asks and "3" for scan
		// asks in FaqFixture and MyFaqTest.
		assertEquals("1", sent.get("faqFlag"));
		assertEquals("100101", sent.get("questionID"));
		assertEquals("会计的基本职能是（\u3000）。", sent.get("pointContext"));
		// The title joins the book name and the subjectName extra with ">".
		assertEquals("财务会计实务>第一章 总论", sent.get("title"));
	}

	@Test
	public void bookFaqListOpensTheExamQuestion() {
		// Extra arguments go in as key/value pairs. The chapterID given here replaces the
		// fixture's default.
		FaqFixture.asked("9001", "1", "这题为什么选A", "questionID", "100101", "chapterID", "1", "selectionID", "111",
				"pointContext", "会计的基本职能是（\u3000）。");
		ReadActivity reader = FaqFixture.openReader().get();
		// title_faq starts BookListFaqAct for a result. The activity is built from that recorded
		// intent.
		reader.findViewById(R.id.title_faq).performClick();
		BookListFaqAct list = Robolectric.buildActivity(BookListFaqAct.class,
				shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
		ListView listView = list.findViewById(R.id.faq_book_list);
		FaqFixture.waitForRows(listView, 1);
		// Tapping the quoted area of the first row loads its question into faq_ques_content.
		FaqFixture.row(listView, 0).findViewById(R.id.quote_content_ll).performClick();

		// 试题显示在列表上面的浮层里
		StubServerRule.waitFor(() -> showsText(list.findViewById(R.id.faq_ques_content), "会计的基本职能是"));
	}

	/**
	 * Searches the view tree recursively for a TextView that contains text. isShown needs the view
	 * and all its ancestors visible, so hidden overlays never match. Views that are neither
	 * TextView nor ViewGroup give false.
	 */
	private static boolean showsText(View view, String text) {
		if (view instanceof TextView) {
			return view.isShown() && ((TextView) view).getText().toString().contains(text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (showsText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
