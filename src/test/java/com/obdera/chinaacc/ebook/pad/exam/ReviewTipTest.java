/*
 * Exercises the bookshelf mistake tip. Two practice runs each submit one wrong answer.
 * ExamCleanDialog's buttons then start DoExamActivity with either the latest mistakes or all of
 * them. ReviewTipTask is also run directly to check the counts the shelf reads. Mistakes and
 * submits are written asynchronously, so each step waits on table counts or server events before
 * going on, and the setup waits for qz_submit_exam_history to drain.
 */
package com.obdera.chinaacc.ebook.pad.exam;

import static com.obdera.chinaacc.ebook.pad.exam.ExamScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.ReviewTipTask;
import com.obdera.chinaacc.ebook.pad.bookshelf.dialog.ExamCleanDialog;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * 书架的错题提醒: 最近一次的错题或全部错题练习; 提醒的计数(未删除、未回收的错题)
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewTipTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * Set by makeMistakesTwice. startFromTip needs it to find the bookshelf fragment and read the
	 * started intent, so makeMistakesTwice must run first.
	 */
	private MainActivity main;

	/** 两次练习各答错一题: 先第三章第一节的300101, 一秒多后第二章第一节的200101 */
	private void makeMistakesTwice() throws Exception {
		main = signInAndBuy("tip_user");
		answerFirstWrong("3", "311");
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_MIS_QUES") == 1);
		// Spacing the runs by more than a second gives the two mistakes distinct times. The
		// recent-mistakes practice then holds only the second one, 200101, whose page contains
		// "现金短缺".
		Thread.sleep(1100);
		answerFirstWrong("2", "211");
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_MIS_QUES") == 2);
		// The pending-submit table empties once every submit is answered, so no submit still in
		// flight reaches the tests' own assertions.
		StubServerRule.waitFor(() -> count("select * from qz_submit_exam_history") == 0);
	}

	private void answerFirstWrong(String chapter, String section) {
		DoExamActivity exam = open(catalog(chapter, section));
		// A is wrong on the first question of each section used, so each run records exactly one
		// mistake.
		click(page(exam), "A");
		exam.findViewById(R.id.tv_submit).performClick();
		// Lets the confirm dialog appear before it is looked up by its tag.
		idle(600);
		click(dialog(exam, "commitDialog"), "交卷");
	}

	/** 书架显示错题提醒(参数如书架所给), 点击 button, 打开它启动的做题页 */
	private DoExamActivity startFromTip(int button) {
		ExamCleanDialog tip = new ExamCleanDialog();
		Bundle args = new Bundle();
		// Two mistakes in total, one of them from the latest run, and an empty last-shown date,
		// matching what makeMistakesTwice produced.
		args.putInt("ERROR_SUM", 2);
		args.putInt("LAST_ERROR_SUM", 1);
		args.putString("LAST_SHOW_DATE", "");
		tip.setArguments(args);
		Fragment shelf = main.getSupportFragmentManager().findFragmentByTag("bookshelf");
		// Shown through the bookshelf fragment's child manager, so the button's startActivity is
		// recorded on main.
		tip.show(shelf.getChildFragmentManager(), "");
		idle(600);
		tip.getDialog().findViewById(button).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so two calls of
		// startFromTip each get their own button's intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull(intent);
		return open(intent);
	}

	@Test
	public void tipPractisesTheRecentOrAllMistakes() throws Exception {
		makeMistakesTwice();
		DoExamActivity recent = startFromTip(R.id.exam_clean_last);
		assertEquals(1, pager(recent).getAdapter().getCount());
		assertTrue(text(page(recent)).contains("现金短缺"));
		DoExamActivity all = startFromTip(R.id.exam_clean_all);
		assertEquals(2, pager(all).getAdapter().getCount());
	}

	@Test
	public void tipPracticeIsRecorded() throws Exception {
		makeMistakesTwice();
		DoExamActivity all = startFromTip(R.id.exam_clean_all);
		click(page(all), "A");
		all.findViewById(R.id.tv_submit).performClick();
		idle(600);
		click(dialog(all, "commitDialog"), "交卷");
		// 再次答错, 服务器记下第三个错题
		StubServerRule.waitFor(() -> server.server.list("exam_event").size() == 3);
		// 交卷的回复到了才结束, 不留给下一个测试
		StubServerRule.waitFor(() -> count("select * from qz_submit_exam_history") == 0);
	}

	@Test
	public void tipCountsLiveMistakes() throws Exception {
		makeMistakesTwice();
		Map<String, Object> tip = new HashMap<>();
		// An anonymous subclass overrides onPostExecute to copy the result map out, so the test
		// can read the counts the shelf would get.
		new ReviewTipTask() { // 书架检查错题的方式
			@Override
			@SuppressWarnings("unchecked")
			protected void onPostExecute(Object result) {
				tip.putAll((Map<String, Object>) result);
			}
		}.execute();
		// The task's background work finishes later, so the test polls until the map is filled.
		StubServerRule.waitFor(() -> !tip.isEmpty());
		// ERROR_SUM counts both stored mistakes. LAST_ERROR_SUM counts only the later run's one,
		// which the sleep separated in time.
		assertEquals(2, tip.get("ERROR_SUM"));
		assertEquals(1, tip.get("LAST_ERROR_SUM"));
		assertEquals(false, tip.get("SHOULD_SHOW_TIP")); // 错题都是今天的
	}
}
