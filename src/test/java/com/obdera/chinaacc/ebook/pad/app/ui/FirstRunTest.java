/*
 * Drives the first-run flow against the stub server. MainActivity with no chosen major hands off
 * to major choice, majors are loaded online or from the table offline, the chosen major is saved,
 * and recommended books go on the shelf before the main screen opens. Each test gets reset static
 * state and its own server.
 */
package com.obdera.chinaacc.ebook.pad.app.ui;

import static com.obdera.chinaacc.ebook.pad.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.dao.MajorDao;
import com.obdera.chinaacc.ebook.pad.app.entity.SmallClass;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.ui.BookShelfFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * 首次启动: 没有专业时进入选专业, 从服务器取专业目录, 选好后推荐图书放入书架, 再进入主界面
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		// Clears singletons and session values left by earlier tests in the same process.
		AppTestState.reset();
	}

	@Test
	public void startWithoutMajorsOpensMajorChoice() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no major selected, MainActivity finishes itself and starts LeadMajorActivity.
		assertTrue(main.isFinishing());
		assertEquals(LeadMajorActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void majorsFromServerAreSavedAndChosen() {
		LeadMajorActivity lead = Robolectric.buildActivity(LeadMajorActivity.class).setup().get();
		GridView grid = lead.findViewById(R.id.gv_leadMajor);
		// The adapter is set only once the server reply arrives, so the test waits for it.
		waitFor(() -> grid.getAdapter() != null);
		// The stub server's catalogue gives three majors.
		assertEquals(3, grid.getAdapter().getCount());

		// 子专业按自己的orderNum排序, 专业的顺序不被子专业覆盖
		MajorDao dao = new MajorDao(lead);
		// Majors are read back in their own order, and index 1 holds major "2".
		assertEquals("2", dao.getMajors().get(1).getMajorId());
		List<SmallClass> topics = dao.getMajorTopics(2);
		// Topics of major 2 come back sorted by orderNum: 201 is first, and the second topic has
		// orderNum 2.
		assertEquals(201, topics.get(0).getSmallClassId());
		assertEquals(2, topics.get(1).getOrderNum());

		// Selecting position 1 and then pressing start stores ["2"] and moves on to book
		// recommendations.
		grid.performItemClick(null, 1, 1);
		lead.findViewById(R.id.rl_startread).performClick();
		assertEquals("[\"2\"]", AppSettings.getInstance().getMajorSelectIdList());
		assertEquals(BookRecommandActivity.class.getName(),
				shadowOf(lead).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineMajorsComeFromTableAndOneMustBeChosen() {
		AppTestState.chooseMajor();
		AppSettings.getInstance().setMajorSelectIdList("");
		// Offline, the grid is filled synchronously from the major table, so no wait is needed.
		AppTestState.goOffline();

		LeadMajorActivity lead = Robolectric.buildActivity(LeadMajorActivity.class).setup().get();
		GridView grid = lead.findViewById(R.id.gv_leadMajor);
		assertEquals(2, grid.getAdapter().getCount());
		lead.findViewById(R.id.rl_startread).performClick();
		// Pressing start with nothing selected starts no activity.
		assertNull(shadowOf(lead).getNextStartedActivity());

		grid.performItemClick(null, 0, 0);
		lead.findViewById(R.id.rl_startread).performClick();
		// Offline with a choice made, the flow goes straight to MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(lead).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recommendedBooksGoOntoShelf() {
		AppTestState.chooseMajor();
		BookRecommandActivity recommend = Robolectric.buildActivity(BookRecommandActivity.class).setup().get();
		GridView grid = recommend.findViewById(R.id.gv_bookrecommand);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());

		recommend.findViewById(R.id.btn_recommend_finish).performClick();
		// Waits until the activity closes, and only then checks the shelf.
		waitFor(recommend::isFinishing);
		BookShelfDao shelf = new BookShelfDao(recommend);
		// Both recommended books are on the shelf, but they are not marked as purchased.
		assertTrue(shelf.existsOnShelf("9001", ""));
		assertTrue(shelf.existsOnShelf("9002", ""));
		assertFalse(shelf.isPurchased("", "9001"));
		Intent next = shadowOf(recommend).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Starting MainActivity with the forwarded intent keeps it open and shows the bookshelf in
		// main_lay.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertFalse(main.isFinishing());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_lay) instanceof BookShelfFragment);
	}
}
