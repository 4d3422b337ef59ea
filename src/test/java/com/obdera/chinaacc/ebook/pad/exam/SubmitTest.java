/*
 * Exercises submitting the section-211 exam and what follows: the answer card's counts, the
 * wrong-answer and full analysis, the reader's done mark, mistakes copied into QZ_MEMBER_MIS_QUES,
 * and the activity result. Offline, the paper and each answer stay in the qz_submit_exam_ tables
 * and no event reaches the server. For an unbought book the results are shown but nothing is
 * stored or sent.
 */
package com.obdera.chinaacc.ebook.pad.exam;

import static com.obdera.chinaacc.ebook.pad.exam.ExamScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionRecordDao;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * 交卷(第二章第一节: 单选 D、多选 ABD、判断 A): 成绩、全部/错题解析、阅读器的已做标记、错题自动收集,
 * 离线和未购买时的交卷
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	/** 单选答错(A), 多选答对(ABD), 判断不答, 交卷并确认 */
	private DoExamActivity answerAndSubmit() {
		DoExamActivity exam = open(catalog("2", "211"));
		// The single choice takes A, which is wrong because its answer is D. The multiple choice
		// then takes A, B and D.
		click(page(exam), "A");
		for (String label : new String[] {"A", "B", "D"}) {
			click(page(exam), label);
		}
		exam.findViewById(R.id.tv_submit).performClick();
		// Gives the confirm dialog time to appear before dialog() looks it up by tag.
		idle(600);
		click(dialog(exam, "commitDialog"), "交卷");
		// A longer idle so the result card is built after confirming.
		idle(1500);
		return exam;
	}

	@Test
	public void submitShowsTheResultAndTheWrongAnalysis() throws Exception {
		signInAndBuy("exam_submit");
		DoExamActivity exam = answerAndSubmit();
		View card = exam.findViewById(R.id.container_answercard);
		// Two answered, because the true/false was skipped, and one wrong, A on 200101.
		assertTrue(text(card), text(card).contains("已答：2题") && text(card).contains("答错：1题"));
		// Waits for the server's reply to clear the pending submit before reading the recorded
		// events.
		StubServerRule.waitFor(() -> count("select * from qz_submit_exam_history") == 0);
		// The first exam event names the wrong question.
		assertEquals("200101", server.server.list("exam_event").get(0).get("questionID"));
		click(card, "错题解析");
		// Wrong-answer analysis holds only the one mistake, while full analysis brings back all
		// three questions.
		assertEquals(1, pager(exam).getAdapter().getCount());
		assertTrue(text(page(exam)).contains("管理费用"));
		click(card, "全部解析");
		assertEquals(3, pager(exam).getAdapter().getCount());
		// The activity result tells the caller that a paper was submitted.
		assertTrue(shadowOf(exam).getResultIntent().getBooleanExtra("isCommitPaper", false));
		assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());
	}

	@Test
	public void submittedSectionIsTickedInTheReader() throws Exception {
		signInAndBuy("exam_tick");
		answerAndSubmit();
		// Reads this member's records for the book. Only the submitted section 211 is marked, not
		// 111.
		QuestionRecordDao records = new QuestionRecordDao(PageExtra.getMemberId(), BOOK, null);
		assertTrue(records.hasSectionRecord("211"));
		assertFalse(records.hasSectionRecord("111"));
	}

	@Test
	public void wrongAnswersAreCollectedAsMistakes() throws Exception {
		signInAndBuy("exam_collect");
		answerAndSubmit();
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_MIS_QUES") == 1);
		// The stored mistake keeps the user's wrong answer A.
		assertEquals(1, count("select * from QZ_MEMBER_MIS_QUES where questionID = '200101' and user_answer = 'A'"));
		assertEquals(1, count("select * from QZ_EXERCISE_RECORD where sectionID = '211'"));
	}

	@Test
	public void offlineSubmitKeepsThePaperWithEachQuestionsTime() throws Exception {
		signInAndBuy("exam_offline");
		DoExamActivity exam = open(catalog("2", "211"));
		// The network is cut only after the exam has opened, so the questions are already loaded
		// but the submit cannot reach the server.
		ShadowConnectivityManager network = shadowOf(exam.getSystemService(android.net.ConnectivityManager.class));
		network.setActiveNetworkInfo(null);
		idle(3000);
		click(page(exam), "D");
		for (String label : new String[] {"A", "B", "D"}) {
			click(page(exam), label);
		}
		// Moves to the third page explicitly to answer the true/false, so all three questions get
		// answers here, unlike in answerAndSubmit.
		pager(exam).setCurrentItem(2);
		idle(600);
		click(page(exam), "A");
		exam.findViewById(R.id.tv_submit).performClick();
		idle(1500);
		// Exactly one paper is kept locally.
		assertEquals(1, count("select * from qz_submit_exam_history"));
		// Each of the three answers carries a spendTime of at least one second. The cast makes the
		// comparison numeric whatever type the column holds.
		assertEquals(3, count("select * from qz_submit_exam_useranswer where cast(spendTime as integer) >= 1"));
		// The stored answer for 200101 is D, as clicked.
		assertEquals(1, count("select * from qz_submit_exam_useranswer where questionId = '200101' and userAnswer = 'D'"));
		// No exam event reached the server while offline.
		assertTrue(server.server.list("exam_event").isEmpty());
	}

	@Test
	public void unboughtBookOnlyShowsTheAnswers() throws Exception {
		// Only signs in, without buying, so the book is not purchased.
		signIn("exam_unbought");
		DoExamActivity exam = answerAndSubmit();
		// The card still counts the wrong answer.
		assertTrue(text(exam.findViewById(R.id.container_answercard)).contains("答错：1题"));
		// Waits long enough for any background submit to have run, so the zero counts below mean
		// nothing was stored, not merely nothing yet.
		idle(2000);
		assertEquals(0, count("select * from qz_submit_exam_history"));
		assertEquals(0, count("select * from QZ_MEMBER_MIS_QUES"));
		assertTrue(server.server.list("exam_event").isEmpty());
	}
}
