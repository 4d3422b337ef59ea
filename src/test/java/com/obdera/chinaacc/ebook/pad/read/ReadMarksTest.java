/*
 * Tests of marks on the reading page, each starting from book 9001 with the first text line
 * already selected. The long press in setUp leaves the selection popup up, so each test only
 * clicks a popup button. Stored marks are read back from the app database with marks. The question
 * test also checks the stub server's faq requests.
 */
package com.obdera.chinaacc.ebook.pad.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * 阅读页上的标记: 选中一行文字加荧光笔、波浪线、笔记或提问; 点标记查看或删除
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ReadBooks.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadMarksTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private ReadActivity read;

	@Before
	public void setUp() throws Exception {
		ReadBooks.reset();
		ReadBooks.buy("9001");
		read = ReadBooks.open("9001", true).get();
		// 正文第一行
		ReadBooks.longPress(read, 150, 92);
	}

	/**
	 * Joins sign_content over every record of this user with the given type. SQLite's group_concat
	 * gives null when no row matches, which is how deletion is checked.
	 */
	private static String marks(int type) {
		return ReadBooks.query("select group_concat(sign_content) from user_action_record where user_id=? and type=?",
				ReadBooks.UID, String.valueOf(type));
	}

	@Test
	public void highlightIsStoredAndDeletedByTappingIt() {
		read.findViewById(R.id.high_btn).performClick();
		// 前文<gg>选中的文字<gg>后文
		assertTrue(marks(3).contains("<gg>会计是以货币为主要计量单位"));
		// Tapping the highlighted spot is retried until delete_high is shown, because early taps
		// can fall during re-layout.
		ReadBooks.tapUntilShown(read, 150, 92, R.id.delete_high);
		read.findViewById(R.id.delete_high).performClick();
		assertNull(marks(3));
	}

	@Test
	public void wavyLineIsStored() {
		read.findViewById(R.id.line_btn).performClick();
		assertTrue(marks(2).contains("会计是以货币为主要计量单位"));
	}

	@Test
	public void noteIsStoredAndShownByTappingIt() {
		read.findViewById(R.id.note_btn).performClick();
		((EditText) read.findViewById(R.id.note_popup_edit)).setText("货币计量");
		read.findViewById(R.id.note_popup_save).performClick();
		// The note text is read from user_note; only this one note exists in a fresh state.
		assertEquals("货币计量", ReadBooks.query("select note_content from user_note"));
		// Tapping the noted spot reopens the note popup with its saved text.
		ReadBooks.tapUntilShown(read, 150, 92, R.id.note_popup_title);
		assertEquals("我的笔记", ReadBooks.text(read, R.id.note_popup_title));
		assertEquals("货币计量", ReadBooks.text(read, R.id.note_popup_edit));
	}

	@Test
	public void questionIsSubmittedToTheServer() {
		read.findViewById(R.id.pop_faq_btn).performClick();
		ReadBooks.idle(0);
		DialogFragment ask = (DialogFragment) read.getSupportFragmentManager().findFragmentByTag("faqDia");
		((EditText) ask.getDialog().findViewById(R.id.ask_content)).setText("货币计量是什么意思?");
		ask.getDialog().findViewById(R.id.ask_commit).performClick();
		StubServerRule.waitFor(() -> !server.server.list("faq").isEmpty());
		assertEquals("货币计量是什么意思?", server.server.list("faq").get(0).get("content"));
		// Besides the server post, the question leaves a local record of type 8 holding the
		// selected text.
		assertTrue(marks(8).contains("会计是以货币为主要计量单位"));
	}
}
