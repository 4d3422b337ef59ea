/*
 * Drives the exercise screen for chapter 1, section 111 of book 9001, and each test signs in under
 * its own user name. Most tests use openSection, which signs in, has the server grant the book,
 * and opens the section through a catalog intent; the unbought-book test only signs in. Actions go
 * through ExamScreens.click, which idles 600 ms after each click. Results are checked on views,
 * toasts, rows in the local database and the stub server's exam_event list.
 */
package com.obdera.chinaacc.ebook.pad.exam;

import static com.obdera.chinaacc.ebook.pad.exam.ExamScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.ImageZoomAct;
import com.obdera.chinaacc.ebook.pad.exam.service.CommitService;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.chinaacc.ebook.pad.faq.ui.AskDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * 做题页(第一章第一节): 作答各类题目、标记、收藏、解析、判断、纠错、答题卡、计算器、出错记录、题目中的图片;
 * 未购买的书不能收藏
 */
@RunWith(RobolectricTestRunner.class)
public class AnsweringTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private DoExamActivity openSection(String user) throws Exception {
		signInAndBuy(user);
		return open(catalog("1", "111"));
	}

	@Test
	public void everyKindOfQuestionIsAnsweredAndSent() throws Exception {
		DoExamActivity exam = openSection("exam_answer");
		// 单选 A(对)、单选 A(错)、多选 AB(错)、判断 B(错)、简答、复合题的单选 C(对) 与多选 A(错)
		click(page(exam), "A");
		assertEquals(1, pager(exam).getCurrentItem()); // 单选题作答后自动下一题
		click(page(exam), "A");
		click(page(exam), "A");
		click(page(exam), "B");
		// The multiple-choice question does not advance by itself, so the pager is moved to the
		// true/false question.
		pager(exam).setCurrentItem(3);
		idle(600);
		click(page(exam), "B");
		// No pager move comes before this line, so answering B on the true/false question is
		// expected to bring up the short-answer page.
		first(page(exam), EditText.class).setText("八项");
		pager(exam).setCurrentItem(5);
		idle(600);
		// On the compound question, page() returns the current sub-question, so C and A go to its
		// two sub-questions in turn.
		click(page(exam), "C");
		click(page(exam), "A");
		// Every question is answered, so no confirm dialog appears here, unlike the tests that
		// must press the commitDialog button.
		exam.findViewById(R.id.tv_submit).performClick(); // 全部作答, 直接交卷
		// Only the four wrong answers produce events; the correct answers and the short answer
		// send none. The TreeMap orders entries by question id, which makes the string comparison
		// stable.
		StubServerRule.waitFor(() -> server.server.list("exam_event").size() == 4);
		Map<String, String> wrong = new TreeMap<>();
		for (Map<String, String> e : server.server.list("exam_event")) {
			wrong.put(e.get("questionID"), e.get("userAnswer"));
		}
		assertEquals("{100102=A, 100103=AB, 100104=B, 100108=A}", wrong.toString());
	}

	@Test
	public void markShowsAQuestionMarkOnTheAnswerCard() throws Exception {
		DoExamActivity exam = openSection("exam_mark");
		click(exam.findViewById(R.id.view_doques_actionbar), "标记");
		exam.findViewById(R.id.ic_open_answercard).performClick();
		idle(600);
		View card = exam.findViewById(R.id.container_answercard);
		assertEquals(View.VISIBLE, card.getVisibility());
		// The answer card shows "?" for the question that was just marked.
		assertNotNull(find(card, "?"));
	}

	@Test
	public void favouriteUnfavouriteAndFavouriteAgain() throws Exception {
		DoExamActivity exam = openSection("exam_fav");
		View bar = exam.findViewById(R.id.view_doques_actionbar);
		click(bar, "收藏");
		// Favouriting stores a row with isDelete 0, unfavouriting sets the same row to isDelete 1,
		// and favouriting again sets it back. A count of exactly 1 each time also rules out a
		// duplicate row.
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_FAV_QUES where questionID = '100101' and isDelete = 0") == 1);
		click(bar, "取消收藏");
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_FAV_QUES where questionID = '100101' and isDelete = 1") == 1);
		click(bar, "收藏");
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_FAV_QUES where questionID = '100101' and isDelete = 0") == 1);
	}

	@Test
	public void favouritesAndErrorRecordsAreUploaded() throws Exception {
		DoExamActivity exam = openSection("exam_upload");
		// Moves to the second question, 100102, before favouriting it.
		pager(exam).setCurrentItem(1);
		idle(600);
		click(exam.findViewById(R.id.view_doques_actionbar), "收藏");
		// The favourite stays at isUpload 0 until CommitService sends it.
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_FAV_QUES where questionID = '100102' and isUpload = 0") == 1);
		click(page(exam), "A"); // 收藏的题答错, 交卷时记下出错记录
		exam.findViewById(R.id.tv_submit).performClick();
		idle(600);
		// Not every question is answered, so submitting first asks for confirmation in
		// commitDialog.
		click(dialog(exam, "commitDialog"), "交卷");
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_ERROR_RECORD") == 1);

		Intent service = new Intent(exam, CommitService.class);
		// The service is built and started by hand, because Robolectric only records started
		// services. Once it runs, the error record is sent and removed, and the favourite is
		// marked uploaded.
		Robolectric.buildService(CommitService.class, service).create().get().onStartCommand(service, 0, 1);
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_ERROR_RECORD") == 0
				&& count("select * from QZ_MEMBER_FAV_QUES where questionID = '100102' and isUpload = 1") == 1);
		// Keyed by event type, so a later event of the same type replaces an earlier one.
		Map<String, String> sent = new TreeMap<>();
		for (Map<String, String> e : server.server.list("exam_event")) {
			sent.put(e.get("type"), e.get("questionID") + e.get("userAnswer"));
		}
		assertEquals("100102", sent.get("fav"));
		assertEquals("100102A", sent.get("error"));
	}

	@Test
	public void analysisShowsTheExplanation() throws Exception {
		DoExamActivity exam = openSection("exam_analysis");
		click(exam.findViewById(R.id.view_doques_actionbar), "解析");
		assertTrue(text(page(exam)).contains("会计核算和会计监督"));
	}

	@Test
	public void judgeTellsWhetherTheAnswerIsRight() throws Exception {
		DoExamActivity exam = openSection("exam_judge");
		pager(exam).setCurrentItem(2);
		idle(600);
		// Answers A, B and C on the multiple-choice question at index 2; the judge button is then
		// expected to call them correct.
		click(page(exam), "A");
		click(page(exam), "B");
		click(page(exam), "C");
		click(exam.findViewById(R.id.view_doques_actionbar), "判断");
		assertEquals("回答正确", lastToast());
	}

	@Test
	public void reportErrorOpensTheQuestionDialog() throws Exception {
		DoExamActivity exam = openSection("exam_report");
		click(exam.findViewById(R.id.view_doques_actionbar), "纠错");
		assertTrue(exam.getSupportFragmentManager().findFragmentByTag(AskDialog.class.getSimpleName()).isAdded());
	}

	@Test
	public void answerCardJumpsToTheChosenQuestion() throws Exception {
		DoExamActivity exam = openSection("exam_card");
		exam.findViewById(R.id.ic_open_answercard).performClick();
		idle(600);
		View card = exam.findViewById(R.id.container_answercard);
		assertTrue(text(card).contains("三、判断题"));
		// Card numbers start at 1, so tapping "4" moves the pager to index 3, and the card closes.
		click(card, "4");
		assertEquals(3, pager(exam).getCurrentItem());
		assertEquals(View.GONE, card.getVisibility());
	}

	@Test
	public void calculatorAddsTwoNumbers() throws Exception {
		DoExamActivity exam = openSection("exam_calc");
		click(exam.findViewById(R.id.view_doques_actionbar), "计算器");
		View panel = exam.findViewById(R.id.container_right);
		// Enters 12, the full-width plus sign shown on the key, then 3: 12 + 3 = 15.
		for (String key : new String[] {"1", "2", "＋", "3", "="}) {
			click(panel, key);
		}
		assertEquals("15", ((TextView) panel.findViewById(R.id.tv_cal_value)).getText().toString());
	}

	@Test
	public void errorHistoryListsTheServersRecords() throws Exception {
		DoExamActivity exam = openSection("exam_history");
		// The record is seeded before the panel opens, so the panel's fetch returns it. The test
		// expects one row showing answer C and a matching local mistake row.
		serverEvent(server.server, "wrong", "100101", "C", "2024-03-01 10:00:00");
		click(exam.findViewById(R.id.view_doques_actionbar), "出错记录");
		View panel = exam.findViewById(R.id.container_right);
		StubServerRule.waitFor(() -> ((ListView) panel.findViewById(R.id.lv_error_list)).getCount() == 1);
		idle(600);
		assertTrue(text(panel).contains("C"));
		StubServerRule.waitFor(() -> count("select * from qz_question_mistake_record where questionId = '100101'") == 1);
	}

	@Test
	public void questionImageIsCachedAndOpensZoomed() throws Exception {
		DoExamActivity exam = openSection("exam_image");
		pager(exam).setCurrentItem(5);
		idle(600);
		String src = AppConfig.getMemberApi() + "/files/exam/img/t_account.png";
		// The image is expected in the image loader's cache directory, named by the MD5 hex of its
		// full URL plus ".png". The file's existence shows the download finished.
		File cached = new File(StorageUtils.getCacheDirectory(exam), Md5Util.md5Hex(src) + ".png");
		StubServerRule.waitFor(cached::exists);
		idle(600);
		TextView stem = containing(questions(exam).getCurrentFragment().getView(), "T形账户");
		Spanned text = (Spanned) stem.getText();
		// Tapping the first clickable span in the question stem should start the zoom screen with
		// the cached file's path.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(stem);
		Intent zoom = shadowOf(exam.getApplication()).getNextStartedActivity();
		assertEquals(cached.getPath(), zoom.getStringExtra("path"));
		ImageZoomAct act = Robolectric.buildActivity(ImageZoomAct.class, zoom).setup().get();
		assertFalse(act.isFinishing());
		assertNotNull(((ImageView) act.findViewById(R.id.show_image)).getDrawable());
	}

	@Test
	public void favouriteOnAnUnboughtBookAsksToBuy() throws Exception {
		// Signs in without a server grant, so book 9001 stays unbought.
		signIn("exam_unbought_fav");
		DoExamActivity exam = open(catalog("1", "111"));
		click(exam.findViewById(R.id.view_doques_actionbar), "收藏");
		assertEquals("购买本书后才能使用此功能", lastToast());
		assertNotNull(exam.getSupportFragmentManager().findFragmentByTag("buyDialogFragment"));
		// After a further second, the count confirms that no favourite was stored later.
		idle(1000);
		assertEquals(0, count("select * from QZ_MEMBER_FAV_QUES"));
	}
}
