/*
 * Layout and mark rules checked without a running reader. HTML bodies are parsed by
 * ReadContentParser into PageElement lists, and a TextElement is measured against half the screen
 * width. PagePositioner merges overlapping ranges into NoteManager, ReadDataManager reloads a
 * catalogue after a broken one, and a fetched server mark must not undo a pending local delete.
 * setUp resets shared state and re-initialises ReadPaints from the tablet screen before each test,
 * because measurement depends on its screen width and cached sizes.
 */
package com.obdera.chinaacc.ebook.pad.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;

import com.obdera.chinaacc.ebook.pad.read.cache.ReadContentParser;
import com.obdera.chinaacc.ebook.pad.read.drawing.HighlightButtonElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.PageElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.TableLayout;
import com.obdera.chinaacc.ebook.pad.read.drawing.TextElement;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;
import com.obdera.chinaacc.ebook.pad.read.model.PageIndex;
import com.obdera.chinaacc.ebook.pad.read.model.PagePositioner;
import com.obdera.chinaacc.ebook.pad.read.model.ReadAction;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * 排版规则: 正文解析(实体、表格行、换行、试题按钮)、左括号不落行尾、问答标记合并
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ReadBooks.TABLET)
public class ReadRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		ReadBooks.reset();
		ReadPaints.initScreen(context);
		ReadPaints.clearCache();
	}

	/**
	 * Wraps the fragment in html and body tags and parses it with an empty string argument and a
	 * throwaway PageIndex list. Only the element list is returned, so page indexing is not checked
	 * here.
	 */
	private List<PageElement> parse(String body) {
		List<PageElement> elements = new ArrayList<>();
		ChapterModel chapter = new ChapterModel();
		chapter.chapterName = "无";
		ReadContentParser.parseHtmlContent(context, "<html><body>" + body + "</body></html>", elements,
				new ArrayList<PageIndex>(), "", chapter);
		return elements;
	}

	/** 找不到标题时, 本节试题标题插在元素0之后 */
	private static String text(PageElement e) {
		return ((TextElement) e).content;
	}

	@Test
	public void entitiesInTextAreRestored() {
		// Indices 0 and 2 hold the leading text of the two paragraphs. The element between them is
		// not checked.
		List<PageElement> els = parse("<p>a &lt; b &amp;&amp; c &gt; d</p><p>x &lt; y<b>粗</b></p>");
		assertEquals("a < b && c > d", text(els.get(0)));
		assertEquals("x < y", text(els.get(2)));
	}

	@Test
	public void tableRowsBreaksAndExamButtonsAreRead() {
		List<PageElement> els = parse("<table><tr><td>借方</td><td>贷方</td></tr><tr><td>1</td><td>2</td></tr></table>"
				+ "<br><cdel_question src=\"练习\" id=\"q1,q2\"></cdel_question>");
		// Expected order is the table at 0, an unchecked element at 1, the br at 2 and the
		// question button at 3. The button's tag keeps the id list exactly as written.
		TableLayout table = (TableLayout) els.get(0);
		assertEquals(2, table.rows.size());
		assertEquals("贷方", table.rows.get(0).cells.get(1).text);
		assertEquals("br", els.get(2).type);
		assertEquals("q1,q2", ((HighlightButtonElement) els.get(3)).tag);
	}

	@Test
	public void openingBracketsWrapWithTheCharacterAfterThem() {
		Paint paint = new Paint();
		paint.setTextSize(ReadPaints.getTextSize());
		float[] w = new float[3];
		paint.getTextWidths("((中", w);
		TextElement el = new TextElement();
		el.type = "span";
		el.text = "0";
		el.content = "((中";
		// The right edge used for wrapping is half the screen width minus the base margin.
		int limit = ReadPaints.screenWidth / 2 - ReadPaints.getBaseMargin();
		// 两个括号放得下, 加上"中"放不下: 括号随"中"一起换行
		int x = (int) (limit - w[0] - w[1] - w[2] / 2);
		Point end = el.measure(context, new Point(x, 100), 0);
		// After wrapping, the whole run restarts at the base margin and ends after all three
		// glyphs. end.x is therefore the margin plus the sum of the widths, within 1 pixel for int
		// truncation.
		assertEquals(ReadPaints.getBaseMargin() + (int) (w[0] + w[1] + w[2]), end.x, 1);
	}

	@Test
	public void mergedFaqMarkRemovesEveryMarkItCovers() {
		NoteManager notes = new NoteManager();
		notes.addAction(mark("o2", "4:0;5:9"));
		notes.addAction(mark("o1", "3:0;4:0"));
		// 新标记与o1相交; 合并到o1后又与o2相交
		new PagePositioner().mergeAndSave(mark("o3", "2:0;3:5"));
		// All three marks share user, book, chapter and section from mark(), so only their ranges
		// decide overlap. o3 is the survivor of the merge chain.
		assertNull(notes.findAction(ReadBooks.UID, "o1"));
		assertNull(notes.findAction(ReadBooks.UID, "o2"));
		assertNotNull(notes.findAction(ReadBooks.UID, "o3"));
	}

	@Test
	public void mergingGoesOnPastAMarkAlreadyMerged() {
		NoteManager notes = new NoteManager();
		notes.addAction(mark("o1", "3:0;4:0"));
		notes.addAction(mark("o2", "4:5;5:0"));
		// 新标记与两条都相交; 第二遍先遇到已合并的o1
		new PagePositioner().mergeAndSave(mark("o3", "3:5;4:8"));
		assertNull(notes.findAction(ReadBooks.UID, "o1"));
		assertNull(notes.findAction(ReadBooks.UID, "o2"));
	}

	@Test
	public void catalogueThatFailedToParseIsReadWhenFetchedAgain() throws Exception {
		File file = new File(context.getCacheDir(), "list.xml");
		// An unterminated XML fragment makes the first load fail to parse. The second load of the
		// same path must then read the real file.
		Files.write(file.toPath(), "<Book><Catalog>".getBytes());
		// Clears the singleton so no catalogue from an earlier test is already held.
		ReadDataManager.reset();
		ReadDataManager.getInstance().load(file.getPath(), "9001");
		// The path is relative, so the test must run from the directory that holds stubs/.
		Files.copy(Paths.get("stubs/server/data/shelf/book/9001/list.xml"), file.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ReadDataManager.getInstance().load(file.getPath(), "9001");
		assertNotNull(ReadDataManager.getInstance().getItems());
		assertFalse(ReadDataManager.getInstance().getItems().isEmpty());
	}

	@Test
	public void fetchedMarkLeavesAnUnuploadedLocalChangeAlone() {
		NoteManager notes = new NoteManager();
		ReadAction fetched = mark("o1", "3:0;4:0");
		// The record is merged twice with the same content, and the local delete falls in between.
		// The second merge must not bring the mark back.
		fetched.type = 2;
		fetched.actionId = "A1";
		notes.mergeServerAction(ReadBooks.UID, fetched);
		// 取回过程中删掉了这条波浪线
		notes.deleteNote("o1");
		notes.mergeServerAction(ReadBooks.UID, fetched);
		// The only unsynced row must be the delete, so the local change is still queued for
		// upload.
		List<ReadAction> unsynced = notes.getUnsynced(ReadBooks.UID, "9001");
		assertEquals(1, unsynced.size());
		assertEquals(ReadAction.EXEC_DELETE, unsynced.get(0).execFlag);
	}

	/**
	 * Builds a type-8 mark in book 9001, chapter 11, section 111 from a string such as "3:0;4:0".
	 * Splitting on colon or semicolon gives start label 3, start offset 0, end label 4 and end
	 * offset 0, and the raw string is also kept as jsonText. A string with fewer than four parts
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static ReadAction mark(String oid, String range) {
		ReadAction a = new ReadAction();
		a.oid = oid;
		a.userId = ReadBooks.UID;
		a.bookId = "9001";
		a.chapterId = "11";
		a.sectionId = "111";
		a.type = 8;
		a.jsonText = range;
		String[] p = range.split("[:;]");
		a.startLabel = p[0];
		a.startOffSet = Integer.parseInt(p[1]);
		a.endLabel = p[2];
		a.endOffSet = Integer.parseInt(p[3]);
		return a;
	}
}
