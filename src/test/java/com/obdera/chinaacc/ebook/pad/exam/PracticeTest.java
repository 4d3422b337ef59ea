/*
 * Checks that opening practice from the reader's catalog, or from a paper or question link,
 * fetches questions from the server, stores them in the qz_ tables and shows them in
 * DoExamActivity's pager. Each test signs in and buys the book as its own user through
 * signInAndBuy before opening the exam. The offline case clears the active network first, so
 * nothing can be fetched.
 */
package com.obdera.chinaacc.ebook.pad.exam;

import static com.obdera.chinaacc.ebook.pad.exam.ExamScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 从阅读器进入练习: 书的章、节、试卷、题目, 题目和收藏从服务器取得并存入 qz_ 表; 离线且没有存下的题目
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Test
	public void chapterPracticeStoresTheChaptersQuestions() throws Exception {
		signInAndBuy("exam_chapter");
		DoExamActivity exam = open(catalog("2", null));
		// A null section opens the whole of chapter "2", so the pager count matches the three
		// question rows stored with chapterid '2'.
		assertEquals(3, pager(exam).getAdapter().getCount());
		assertEquals(3, count("select * from qz_question where chapterid = '2'"));
		// Options are matched by the questionID prefix '2001', so this counts the options of every
		// chapter-two question stored above: ten across three questions.
		assertEquals(10, count("select * from qz_question_option where questionID like '2001%'"));
		assertTrue(text(page(exam)).contains("现金短缺"));
	}

	@Test
	public void sectionPracticeShowsTheSectionInTypeOrder() throws Exception {
		signInAndBuy("exam_section");
		// Seeds a favourite for question 100101 on the server, dated in the past, before the exam
		// opens.
		serverEvent(server.server, "fav", "100101", "", "2024-03-01 10:00:00");
		DoExamActivity exam = open(catalog("1", "111"));
		assertEquals("第1章练习", ((android.widget.TextView) exam.findViewById(R.id.tv_exam_name)).getText().toString());
		assertEquals(6, pager(exam).getAdapter().getCount());
		String first = text(page(exam));
		assertTrue(first, first.contains("一、单项选择题") && first.contains("会计的基本职能"));
		assertEquals(1, count("select * from QZ_MEMBER_UPDATE where sectionID = '111'"));
		// 服务器上的收藏随题目取得
		assertEquals(1, count("select * from QZ_MEMBER_FAV_QUES where questionID = '100101'"));
		assertNotNull(find(exam.findViewById(R.id.view_doques_actionbar), "取消收藏"));
	}

	@Test
	public void paperLinkShowsThePapersQuestions() throws Exception {
		signInAndBuy("exam_paper");
		// The key passed after chapter and section selects what is shown; here paperID 9101 brings
		// its two questions.
		DoExamActivity exam = open(link("21", "211", "paperID", "9101"));
		assertEquals(2, pager(exam).getAdapter().getCount());
	}

	@Test
	public void questionLinkShowsTheNamedQuestions() throws Exception {
		signInAndBuy("exam_ques");
		// The questionID value is a comma-separated list, so the pager holds just the two named
		// questions.
		DoExamActivity exam = open(link("11", "111", "questionID", "100102,100104"));
		assertEquals(2, pager(exam).getAdapter().getCount());
		assertTrue(text(page(exam)).contains("会计主体假设"));
	}

	@Test
	public void offlineWithoutStoredQuestionsSaysThereAreNone() throws Exception {
		signInAndBuy("exam_offline_open");
		// With no active network when the exam opens, the questions can only come from storage,
		// and none are stored for this user.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		DoExamActivity exam = open(catalog("3", "311"));
		assertTrue(exam.isFinishing());
		assertEquals("没有找到题目", lastToast());
		// Nothing was fetched, so qz_question stays empty.
		assertEquals(0, count("select * from qz_question"));
	}
}
