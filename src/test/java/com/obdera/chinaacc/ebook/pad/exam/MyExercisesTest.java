/*
 * Covers "My exercises" under the main screen's My tab. Each test first calls openMyExercises,
 * which signs in with the book granted, seeds four server events and opens the panel; main and
 * right are set only by that call. Catalog, list and detail views are reached through the helpers
 * here, which add waits on the stub server. Exercise screens started from the panel are rebuilt
 * from the recorded intent. Results are checked in the right-hand panel, in local tables and in
 * the order of the server's exam_event list.
 */
package com.obdera.chinaacc.ebook.pad.exam;

import static com.obdera.chinaacc.ebook.pad.exam.ExamScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.exam.service.CommitService;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.faq.ui.AskDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stub.StubServer;

/**
 * 主界面"我的"中的我的习题: 书的列表和删除、书的章节目录及题数、按章/节/书练习、题目列表的筛选
 */
@RunWith(RobolectricTestRunner.class)
public class MyExercisesTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private MainActivity main;
	/**
	 * The right-hand container that all panel lookups search in.
	 */
	private View right;

	/** 服务器上: 收藏100101、200101, 错题100102(答A)、300101(答A); 打开"我的"中的我的习题 */
	private void openMyExercises(String user) throws Exception {
		main = signInAndBuy(user);
		// Events are seeded after sign-in, when the member id is known, and before the tab opens,
		// so the first load counts all four.
		serverEvent(server.server, "fav", "100101", "", "2024-03-01 10:00:00");
		serverEvent(server.server, "wrong", "100102", "A", "2024-03-01 10:00:00");
		serverEvent(server.server, "fav", "200101", "", "2024-03-01 10:00:00");
		serverEvent(server.server, "wrong", "300101", "A", "2024-03-01 10:00:00");
		main.findViewById(R.id.tv_my).performClick();
		right = main.findViewById(R.id.container_right);
		StubServerRule.waitFor(() -> find(right, "共4道题") != null);
	}

	/** 打开书9001, 等章节目录显示 */
	private void openBook() {
		click(right, "财务会计实务");
		StubServerRule.waitFor(() -> find(right, "第一章 总论") != null);
		idle(600);
	}

	/** 我的习题启动的做题页 */
	private DoExamActivity startedExam() {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull(intent);
		// Source type 14 marks an exercise screen started from My exercises, as opposed to 10 and
		// 11 from the reader.
		assertEquals(14, intent.getIntExtra("source_type", 0));
		return open(intent);
	}

	private List<Map<String, String>> events() {
		return server.server.list("exam_event");
	}

	@Test
	public void bookListShowsEachBookWithItsCount() throws Exception {
		openMyExercises("my_list");
		assertTrue(text(right).contains("财务会计实务"));
		// 书目经清单中登记的内容提供者存取
		try (Cursor books = main.getContentResolver().query(
				Uri.parse("content://com.obdera.zikao.ebook.pad.exam.ebook/QZ_MEMBER_EBOOK"), null, null, null, null)) {
			assertTrue(books.moveToFirst());
			assertEquals("财务会计实务", books.getString(books.getColumnIndex("ebookName")));
			assertEquals(4, books.getInt(books.getColumnIndex("quesCnt")));
		}
	}

	@Test
	public void deletingABookRemovesItsExercises() throws Exception {
		openMyExercises("my_delete");
		click(right, "编辑");
		click(right, "财务会计实务");
		// Deleting in edit mode needs the confirm dialog. The server's last event must be
		// deleteBook, and the local book table must end up empty.
		click(dialog(main, "deleteBookConfirmDialog"), "确定");
		StubServerRule.waitFor(() -> find(right, "您还没有习题记录") != null);
		assertEquals("deleteBook", events().get(events().size() - 1).get("type"));
		assertEquals(0, count("select * from QZ_MEMBER_EBOOK"));
	}

	@Test
	public void catalogShowsChaptersAndSectionsWithCounts() throws Exception {
		openMyExercises("my_catalog");
		openBook();
		// Chapter 1 holds the two seeded questions 100101 and 100102.
		assertNotNull(find(right, "共2道"));
		right.findViewById(R.id.exam_expanded_icon).performClick();
		idle(600);
		assertTrue(text(right).contains("一、会计的概念"));
		assertEquals(1, count("select * from QZ_MEMBER_CHAPTER where chapterID = '1'"));
	}

	@Test
	public void practiseAChaptersExercises() throws Exception {
		openMyExercises("my_chapter");
		openBook();
		right.findViewById(R.id.exam_start_chapter_exercise).performClick();
		DoExamActivity exam = startedExam();
		// Chapter practice holds only that chapter's two questions.
		assertEquals(2, pager(exam).getAdapter().getCount());
		assertTrue(text(page(exam)).contains("会计的基本职能"));
	}

	@Test
	public void practiseASectionsExercises() throws Exception {
		openMyExercises("my_section");
		openBook();
		right.findViewById(R.id.exam_expanded_icon).performClick();
		idle(600);
		right.findViewById(R.id.exam_start_section_exercise).performClick();
		DoExamActivity exam = startedExam();
		assertEquals(2, pager(exam).getAdapter().getCount());
	}

	@Test
	public void practisingTheBookRemovesCorrectlyAnsweredQuestions() throws Exception {
		openMyExercises("my_book");
		openBook();
		click(right, "组卷练习（4题）");
		DoExamActivity exam = startedExam();
		assertEquals(4, pager(exam).getAdapter().getCount());
		pager(exam).setCurrentItem(1);
		idle(600);
		// Answers the second question with B; the later checks expect 100102, which the seed marks
		// as answered A, to be recycled.
		click(page(exam), "B");
		exam.findViewById(R.id.tv_submit).performClick();
		idle(600);
		click(dialog(exam, "commitDialog"), "交卷");
		// A corrected mistake is sent as a recycle event and marked isRecycle 1 locally.
		StubServerRule.waitFor(() -> "recycle".equals(events().get(events().size() - 1).get("type")));
		assertEquals("100102", events().get(events().size() - 1).get("questionID"));
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_MIS_QUES where questionID = '100102' and isRecycle = 1") == 1);
	}

	/** 目录中点第一章, 等它的题目列表(全部)显示 */
	private ListView openChapterList() {
		openBook();
		click(right.findViewById(R.id.exam_catalog_list), "第一章 总论");
		// The list view is created on demand, so its presence is checked before its rows are
		// counted.
		StubServerRule.waitFor(() -> right.findViewById(R.id.all_ques_list) != null
				&& rows((ListView) right.findViewById(R.id.all_ques_list)) == 2);
		idle(600);
		return (ListView) right.findViewById(R.id.all_ques_list);
	}

	private static int rows(ListView list) {
		// Counts only data rows, leaving out header and footer views.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** 列表中题目 text 的详情 */
	private void openDetail(ListView list, String text) {
		click(list, text);
		StubServerRule.waitFor(() -> find(right, "提问") != null);
		idle(600);
	}

	@Test
	public void questionListFiltersFavouritesAndMistakes() throws Exception {
		openMyExercises("my_filter");
		ListView list = openChapterList();
		shown(right, R.id.head_right).performClick();
		// head_right opens a popup window, and choosing the mistakes filter should leave only
		// 100102.
		click(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), "错题");
		StubServerRule.waitFor(() -> rows(list) == 1);
		assertTrue(text(list).contains("会计主体假设"));
	}

	@Test
	public void leavingTheListRightAfterARefreshGoesBackToTheCatalog() throws Exception {
		openMyExercises("my_refresh");
		openChapterList();
		// The refresh broadcast is sent and the list is left at once. The 1500 ms idle runs past
		// the delayed reload, and the catalog must still be the view shown.
		main.sendBroadcast(new Intent("com.obdera.chinaacc.exam.ACTION_REFRESH"));
		shown(right, R.id.head_left).performClick();
		// 刷新在一秒后重新加载, 那时列表已离开
		idle(1500);
		assertNotNull(find(right, "第一章 总论"));
	}

	@Test
	public void questionDetailShowsAnalysisAndAsks() throws Exception {
		openMyExercises("my_detail");
		openDetail(openChapterList(), "会计的基本职能是（　）。");
		assertTrue(text(right).contains("会计核算和会计监督"));
		click(right, "解析");
		// Tapping the analysis label hides the explanation that was shown before.
		assertFalse(text(right).contains("会计核算和会计监督"));
		click(right, "提问");
		assertNotNull(findFragment(main, AskDialog.class.getSimpleName()));
	}

	@Test
	public void recycleAQuestionThenEmptyTheBin() throws Exception {
		openMyExercises("my_recycle");
		openDetail(openChapterList(), "会计的基本职能是（　）。");
		click(right, "删除");
		click(dialog(main, "notRecycleDeleteDialog"), "放入回收站");
		// Putting the question in the bin marks isRecycle 1 locally and sends a recycle event.
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_FAV_QUES where questionID = '100101' and isRecycle = 1") == 1);
		assertEquals("recycle", events().get(events().size() - 1).get("type"));
		idle(1500);
		shown(right, R.id.head_left).performClick(); // 题目列表返回目录
		idle(1500);
		click(right, "回收站");
		StubServerRule.waitFor(() -> find(right, "清空回收站") != null);
		click(right, "清空回收站");
		click(dialog(main, "deleteRecycleConfirmDialog"), "确定");
		// Emptying the bin removes every local row for 100101 and sends emptyBin.
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_FAV_QUES where questionID = '100101'") == 0);
		assertEquals("emptyBin", events().get(events().size() - 1).get("type"));
	}

	@Test
	public void recycleTheServerRefusesClosesTheProgressDialog() throws Exception {
		openMyExercises("my_recycle_refused");
		openDetail(openChapterList(), "会计的基本职能是（　）。");
		// Overrides the kill route so that the server refuses. The progress dialog must still
		// close, and no local row may be marked recycled.
		server.server.route("/api/exam/killQuestions", (p, ex) -> StubServer.fail("不能回收"));
		click(right, "删除");
		click(dialog(main, "notRecycleDeleteDialog"), "放入回收站");
		StubServerRule.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, count("select * from QZ_MEMBER_FAV_QUES where questionID = '100101' and isRecycle = 1"));
	}

	@Test
	public void deleteAQuestionForGood() throws Exception {
		openMyExercises("my_delete_ques");
		openDetail(openChapterList(), "会计主体假设规定了会计核算的（　）。");
		click(right, "删除");
		click(dialog(main, "notRecycleDeleteDialog"), "永久删除");
		// Permanent deletion marks isDelete 1 locally at once, so no wait is needed before this
		// check.
		assertEquals(1, count("select * from QZ_MEMBER_MIS_QUES where questionID = '100102' and isDelete = 1"));
		// 删除后随即启动的提交服务
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(CommitService.class.getName(), service.getComponent().getClassName());
		// The recorded service intent is run by hand. Afterwards the row is gone and delete is the
		// server's last event.
		Robolectric.buildService(CommitService.class, service).create().get().onStartCommand(service, 0, 1);
		StubServerRule.waitFor(() -> count("select * from QZ_MEMBER_MIS_QUES where questionID = '100102'") == 0);
		assertEquals("delete", events().get(events().size() - 1).get("type"));
	}
}
