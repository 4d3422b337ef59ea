/*
 * Tests of the reading page for book 9001, which every test buys in setUp. Tests open the reader
 * themselves, because some set the page-turn mode first and one closes and reopens the book.
 * Progress is read from ReadView.getHtmlIndex through ReadBooks.waitChapter. Taps at fixed points
 * in the TABLET configuration reach page edges, an image, a video link and an exercise link.
 * image() scans the page elements of unit index 1 for the picture's load state and bounds.
 */
package com.obdera.chinaacc.ebook.pad.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.read.drawing.ImageElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.PageElement;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.player.PlayController;
import com.obdera.chinaacc.ebook.pad.read.player.entity.MediaItem;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 阅读页: 三种翻页方式、按章拖动进度、书签按钮、图片查看缩放、缺失图片点击获取、正文视频、正文试题
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ReadBooks.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadPagesTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		ReadBooks.reset();
		ReadBooks.buy("9001");
	}

	/** 进度条拖到第 htmlIndex 章 */
	@Test
	public void edgeTapsTurnPagesWithOverlay() {
		ReadActivity read = ReadBooks.open("9001", true).get();
		// x 1000 is near the right edge and turns forward to index 1; x 20 near the left edge
		// turns back.
		ReadBooks.tap(read, 1000, 300);
		ReadBooks.waitChapter(read, 1);
		ReadBooks.tap(read, 20, 300);
		ReadBooks.waitChapter(read, 0);
	}

	@Test
	public void swipesTurnPagesWithoutAnimation() {
		// The mode is stored before open so the reader starts with it; swiping 800 to 200 goes
		// forward and 200 to 800 goes back.
		AppSettings.getInstance().setModelOfTurnPage(0);
		ReadActivity read = ReadBooks.open("9001", true).get();
		ReadBooks.swipe(read, 800, 200);
		ReadBooks.waitChapter(read, 1);
		ReadBooks.swipe(read, 200, 800);
		ReadBooks.waitChapter(read, 0);
	}

	@Test
	public void swipeTurnsPageWithCurl() {
		AppSettings.getInstance().setModelOfTurnPage(2);
		ReadActivity read = ReadBooks.open("9001", true).get();
		ReadBooks.swipe(read, 800, 200);
		ReadBooks.waitChapter(read, 1);
	}

	@Test
	public void seekBarJumpsToChapterAndRefreshReturns() {
		ReadActivity read = ReadBooks.open("9001", true).get();
		ReadBooks.seek(read, 3);
		assertEquals("第一节 流动负债", ReadBooks.text(read, R.id.chapter_name));
		// The refresh button brings the reader back to index 0 and its first section.
		read.findViewById(R.id.fresh).performClick();
		ReadBooks.waitChapter(read, 0);
		assertEquals("第一节 会计概述", ReadBooks.text(read, R.id.chapter_name));
	}

	@Test
	public void bookmarkButtonAddsAndRemovesBookmark() {
		ReadActivity read = ReadBooks.open("9001", true).get();
		// The same button toggles: the first click stores one bookmark row, the second removes it,
		// and each click shows its own toast.
		read.findViewById(R.id.addmark).performClick();
		assertEquals("成功标记书签", ShadowToast.getTextOfLatestToast());
		assertEquals("1", ReadBooks.query("select count(*) from bookmark where uid=? and book_id=?", ReadBooks.UID, "9001"));
		read.findViewById(R.id.addmark).performClick();
		assertEquals("已取消书签", ShadowToast.getTextOfLatestToast());
		assertEquals("0", ReadBooks.query("select count(*) from bookmark where uid=? and book_id=?", ReadBooks.UID, "9001"));
	}

	@Test
	public void imageOpensAndPinchZoomsIn() {
		ReadActivity read = ReadBooks.open("9001", true).get();
		ReadBooks.tap(read, 80, 255);
		View image = read.findViewById(R.id.show_image);
		assertTrue(image.isShown());
		// Height before the pinch, compared after the fingers spread apart.
		int height = image.getLayoutParams().height;
		View viewer = (View) image.getParent();
		// One finger goes down at x 300, a second at x 400, then the move puts them at 300 and
		// 500, so the spacing grows from 100 to 200.
		pinch(viewer, MotionEvent.ACTION_DOWN, 1, 100);
		// Pointer index 1 is encoded into the action above ACTION_POINTER_INDEX_SHIFT.
		pinch(viewer, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100);
		pinch(viewer, MotionEvent.ACTION_MOVE, 2, 200);
		assertTrue(image.getLayoutParams().height > height);
	}

	@Test
	public void missingImageIsFetchedOnTapAndDrawnInTheReopenedBook() throws Exception {
		ActivityController<ReadActivity> c = ReadBooks.open("9001", true);
		ReadBooks.tap(c.get(), 1000, 300);
		ReadBooks.waitChapter(c.get(), 1);
		assertTrue(image().loaded);
		c.pause().stop().destroy();
		// delete must return true, which proves the reader had saved the picture under
		// purchasedBookRoot.
		File file = new File(ReadActivity.purchasedBookRoot, "9001/Images/fig2.png");
		assertTrue(file.delete());
		ReadActivity read = ReadBooks.open("9001", true).get();
		ReadBooks.waitChapter(read, 1);
		assertFalse(image().loaded);
		Rect at = image().bounds;
		// The current network info is kept so it can be restored after goOffline.
		ConnectivityManager network = read.getSystemService(ConnectivityManager.class);
		NetworkInfo online = network.getActiveNetworkInfo();
		AppTestState.goOffline();
		ReadBooks.tap(read, at.centerX(), at.centerY());
		assertEquals("亲，请检查您的网络！", ShadowToast.getTextOfLatestToast());
		shadowOf(network).setActiveNetworkInfo(online);
		ReadBooks.tap(read, at.centerX(), at.centerY());
		assertEquals("图片获取中。。。", ShadowToast.getTextOfLatestToast());
		// Each poll runs 100 ms of looper time, because the finished download is applied on the
		// main thread.
		StubServerRule.waitFor(() -> {
			ReadBooks.idle(100);
			ImageElement image = image();
			return image != null && image.loaded;
		});
		// Bounds are read again because the loaded image may be laid out differently.
		at = image().bounds;
		ReadBooks.tap(read, at.centerX(), at.centerY());
		assertTrue(read.findViewById(R.id.show_image).isShown());
	}

	/** 第二单元(112)的图片 */
	private static ImageElement image() {
		// Returns the first ImageElement in a copy of unit 1's page elements, or null when pages
		// is not built yet or holds no image.
		List<PageElement> pages = ReadDataManager.getInstance().getItems().get(1).pages;
		if (pages != null) {
			for (PageElement e : new ArrayList<>(pages)) {
				if (e instanceof ImageElement) {
					return (ImageElement) e;
				}
			}
		}
		return null;
	}

	/** 手指 pointers 个, 两指相距 spacing */
	private static void pinch(View v, int action, int pointers, int spacing) {
		// Pointer i sits at x 300 + i*spacing and y 300. For example, 2 pointers with spacing 200
		// give x 300 and 500.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 300 + i * spacing;
			coords[i].y = 300;
		}
		long now = SystemClock.uptimeMillis();
		// Metadata after the coordinates: meta and button state 0, precision 1 on both axes,
		// device, edge flags, source and flags all 0.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void videoInTheTextPlaysInThePlayer() {
		ReadActivity read = ReadBooks.open("9001", true).get();
		ReadBooks.seek(read, 3);
		// Tapping the video in index 3 starts the player with a serializable MediaItem; the player
		// is then built from that intent to check its title.
		ReadBooks.tap(read, 60, 275);
		Intent play = shadowOf(read).getNextStartedActivity();
		MediaItem video = (MediaItem) play.getSerializableExtra("video");
		assertEquals("http://127.0.0.1:18080/files/shelf/book/9001/video/311.mp4", video.getUrl());
		Activity player = Robolectric.buildActivity(PlayController.class, play).setup().get();
		assertEquals("短期借款讲解", ReadBooks.text(player, R.id.player_title));
	}

	@Test
	public void exerciseInTheTextOpensTheExamAndComesBack() {
		ReadActivity read = ReadBooks.open("9001", true).get();
		ReadBooks.seek(read, 3);
		// Tapping the exercise link starts DoExamActivity for question 300101.
		ReadBooks.tap(read, 424, 276);
		Intent exam = shadowOf(read).getNextStartedActivity();
		assertEquals(DoExamActivity.class.getName(), exam.getComponent().getClassName());
		assertEquals("300101", exam.getStringExtra("questionID"));
		Activity doExam = Robolectric.buildActivity(DoExamActivity.class, exam).setup().get();
		assertEquals("一、短期借款", ReadBooks.text(doExam, R.id.tv_exam_name));
		// 新装的应用: 题目由链接所给的节从服务器取得
		StubServerRule.waitFor(() -> {
			ReadBooks.idle(100);
			return ReadBooks.viewWithText(doExam, "企业短期借款的利息") != null;
		});
		// The exam stays open once its questions have loaded.
		assertFalse(doExam.isFinishing());
		// Returning RESULT_OK with isCommitPaper true; the reader must redraw and still show the
		// same section.
		shadowOf(read).receiveResult(exam, Activity.RESULT_OK, new Intent().putExtra("isCommitPaper", true));
		ReadBooks.waitShown(read);
		assertEquals("第一节 流动负债", ReadBooks.text(read, R.id.chapter_name));
	}
}
