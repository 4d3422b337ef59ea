/*
 * Keeps up to three rendered two-page spreads (previous, current and next), each as a pair of
 * half-screen bitmaps, with one lazily created instance per mode held in static fields.
 * setPosition takes the current chapter and section index, moves back or forward one spread (two
 * sections) for modes 1 and 3, crossing chapter boundaries, and then either adopts the bitmaps
 * passed in or renders new ones. Rendering reads the chapter's section list and page elements from
 * ReadDataManager, paints the background, lets each page element draw its text in turn and then
 * overlays the TextSelection of the same mode. loadState records the outcome, and recycleBitmaps
 * and recycleAll free the bitmaps.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.read.drawing.PageElement;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import java.io.File;
import java.util.List;

/**
 * 页位图缓存
 */
public class PageBitmapCache {

	/**
	 * Chapter and section position of this spread; -1 marks no position. The left bitmap shows
	 * section pieceIndex and the right one shows pieceIndex + 1 of the chapter's section list.
	 */
	public int chapterIndex = -1;
	public int pieceIndex = -1;
	/**
	 * Outcome of the last setPosition or render: 0 after the reset, 1 once both bitmaps are set
	 * (adopted or rendered), 2 when the chapter's html file is missing, 3 when there is no
	 * neighbouring spread, and 4 for a negative position.
	 */
	public int loadState = 0;
	/**
	 * When rendered here, each bitmap is half the screen wide and the full screen tall.
	 */
	public Bitmap leftBitmap;
	public Bitmap rightBitmap;

	/**
	 * Fixed at construction; it also picks the TextSelection instance used for overlays.
	 */
	private int mode;

	private PageBitmapCache(int mode) {
		this.mode = mode;
	}

	/**
	 * 回收位图
	 */
	public void recycleBitmaps() {
		// The isRecycled checks let this run more than once, and the fields are nulled so that a
		// recycled bitmap is not left behind.
		if (leftBitmap != null && !leftBitmap.isRecycled()) {
			leftBitmap.recycle();
		}
		leftBitmap = null;
		if (rightBitmap != null && !rightBitmap.isRecycled()) {
			rightBitmap.recycle();
		}
		rightBitmap = null;
		System.gc();
	}

	public static void recycleAll() {
		// Frees the bitmaps of every existing instance and drops the static references, so the
		// next getInstance call for any mode builds a new instance at position -1.
		if (firstInstance != null) {
			if (firstInstance.leftBitmap != null
					&& !firstInstance.leftBitmap.isRecycled()) {
				firstInstance.leftBitmap.recycle();
			}
			firstInstance.leftBitmap = null;

			if (firstInstance.rightBitmap != null
					&& !firstInstance.rightBitmap.isRecycled()) {
				firstInstance.rightBitmap.recycle();
			}

			firstInstance.rightBitmap = null;
			firstInstance = null;
		}

		if (secondInstance != null) {
			if (secondInstance.leftBitmap != null
					&& !secondInstance.leftBitmap.isRecycled()) {
				secondInstance.leftBitmap.recycle();
			}
			secondInstance.leftBitmap = null;

			if (secondInstance.rightBitmap != null
					&& !secondInstance.rightBitmap.isRecycled()) {
				secondInstance.rightBitmap.recycle();
			}

			secondInstance.rightBitmap = null;
			secondInstance = null;
		}

		if (thirdInstance != null) {
			if (thirdInstance.leftBitmap != null
					&& !thirdInstance.leftBitmap.isRecycled()) {
				thirdInstance.leftBitmap.recycle();
			}
			thirdInstance.leftBitmap = null;

			if (thirdInstance.rightBitmap != null
					&& !thirdInstance.rightBitmap.isRecycled()) {
				thirdInstance.rightBitmap.recycle();
			}

			thirdInstance.leftBitmap = null;
			thirdInstance = null;
		}
		System.gc();
	}

	public void setPosition(Context context, int chapterIndex, int pieceIndex,
			Bitmap left, Bitmap right) {
		// Cleared up front: a negative position, a missing neighbour or success overwrites it
		// below, while an unknown mode returns with 0.
		loadState = 0;

		// A negative input is stored as given with state 4, and the bitmap references are cleared
		// without being recycled.
		if (chapterIndex < 0 || pieceIndex < 0) {
			this.chapterIndex = chapterIndex;
			this.pieceIndex = pieceIndex;
			loadState = 4;
			leftBitmap = null;
			rightBitmap = null;
			return;
		}

		switch (mode) {
		case 1:// 上一页
			// Sections are shown in pairs, so the previous spread starts two sections back, e.g. 4
			// gives 2.
			if (pieceIndex > 1) {// 当前页成屏>1, 即可直接生成上一页
				this.chapterIndex = chapterIndex;
				this.pieceIndex = pieceIndex - 2;
			} else if (pieceIndex <= 1 && chapterIndex > 0) {
				// 跳到上一章
				this.chapterIndex = chapterIndex - 1;
				// Start of the last pair in the previous chapter is (size - 1) / 2 * 2: 5 sections
				// give 4, and 6 sections also give 4 (sections 4 and 5). A result below 0 is
				// clamped to 0.
				this.pieceIndex = (ReadDataManager.getInstance().getItems()
						.get(this.chapterIndex).getSections(context).size() - 1) / 2 * 2;
				this.pieceIndex = this.pieceIndex < 0 ? 0 : this.pieceIndex;
			} else {
				// This is the first spread of the first chapter, so there is no previous spread
				// and the state is 3.
				this.chapterIndex = -1;
				this.pieceIndex = -1;
				loadState = 3;
				leftBitmap = null;
				rightBitmap = null;
				return;
			}
			break;
		case 2:
			// The current spread keeps the given position.
			this.chapterIndex = chapterIndex;
			this.pieceIndex = pieceIndex;
			break;
		case 3:
			// The next spread starts two sections on while one exists in this chapter: with 6
			// sections, 2 gives 4, but 4 moves to section 0 of the next chapter.
			if (pieceIndex < ReadDataManager.getInstance().getItems()
					.get(chapterIndex)
					.getSections(context).size() - 2) {// 当前页成屏-2, 即可直接生成下一页
				this.chapterIndex = chapterIndex;
				this.pieceIndex = pieceIndex + 2;
			} else if (pieceIndex >= ReadDataManager.getInstance().getItems()
					.get(chapterIndex)
					.getSections(context).size() - 2
					&& chapterIndex < ReadDataManager.getInstance().getItems()
							.size() - 1) {
				// 跳到下一章
				this.chapterIndex = chapterIndex + 1;
				this.pieceIndex = 0;
			} else {
				// This is the last spread of the last chapter, so there is no next spread and the
				// state is 3.
				this.chapterIndex = -1;
				this.pieceIndex = -1;
				loadState = 3;
				leftBitmap = null;
				rightBitmap = null;
				return;
			}
			break;
		default:
			return;
		}

		// Bitmaps are adopted only when both are given; if only one is passed, the spread is
		// rendered from the chapter data.
		if (left != null && right != null) {
			this.leftBitmap = left;
			this.rightBitmap = right;
			loadState = 1;
		} else {
			renderPages(context);
		}
	}

	/**
	 * @param mode
	 *            1 为前一页缓存，2 为当前页缓存，3 为后一页缓存
	 */
	public static PageBitmapCache getInstance(int mode) {
		// Creates at most one instance per mode, on the first request; any mode other than 1 to 3
		// yields null.
		PageBitmapCache instance = null;

		switch (mode) {
		case 1:
			if (firstInstance == null)
				firstInstance = new PageBitmapCache(mode);
			instance = firstInstance;
			break;
		case 2:
			if (secondInstance == null)
				secondInstance = new PageBitmapCache(mode);
			instance = secondInstance;
			break;
		case 3:
			if (thirdInstance == null)
				thirdInstance = new PageBitmapCache(mode);
			instance = thirdInstance;
			break;
		default:
			break;
		}

		return instance;
	}

	/**
	 * 加载成屏.
	 */
	private void renderPages(Context context) {
		// Failures while fetching the section or page lists are swallowed, which leaves them null
		// and sends the code to the blank-page branch.
		List<PageIndex> sections = null;
		List<PageElement> pages = null;
		try {
			sections = ReadDataManager.getInstance().getItems()
					.get(chapterIndex).getSections(context);
			pages = ReadDataManager.getInstance().getItems().get(chapterIndex)
					.getPages(context);
		} catch (Exception e) {
		}

		// No usable layout: two background-only pages are produced, and state 2 is flagged when
		// the chapter's html file is absent.
		if (sections == null || sections.size() == 0 || pages == null
				|| pages.size() == 0 || pieceIndex < 0
				|| pieceIndex > sections.size()) {

			String localPath = "";
			if (ReadDataManager.getInstance().getItems().size() > chapterIndex
					&& ReadDataManager.getInstance().getItems()
							.get(chapterIndex) != null
					&& ReadDataManager.getInstance().getItems()
							.get(chapterIndex).htmlPath != null) {
				String tempPath = ReadDataManager.getInstance()
						.getItems().get(chapterIndex).htmlPath;
				// Only the file name after the last '/' of htmlPath is kept. It is looked up in
				// bookId/htm under the purchased or the trial book root, depending on isBuy.
				String[] tempFiles = tempPath.split("/");
				if (tempFiles != null && tempFiles.length > 0) {
					localPath = tempFiles[tempFiles.length - 1];
				}
			}

			File localFile = new File((ReadActivity.isBuy ? ReadActivity.purchasedBookRoot
					: ReadActivity.trialBookRoot)
					+ "/" + ReadActivity.bookId + "/htm/" + localPath);
			if (localFile == null || !localFile.exists()) {
				loadState = 2;
			}

			// When the file exists, loadState keeps the value it had before this call.
			leftBitmap = Bitmap.createBitmap(ReadPaints.screenWidth / 2,
					ReadPaints.screenHeight, Bitmap.Config.RGB_565);
			rightBitmap = Bitmap.createBitmap(ReadPaints.screenWidth / 2,
					ReadPaints.screenHeight, Bitmap.Config.RGB_565);

			// Night mode, or any theme other than 0, stretches the whole background image onto
			// each half. Otherwise the image is split, its left half going to the left page and
			// its right half to the right page.
			if (AppSettings.getInstance().isNightModel()
					|| AppSettings.getInstance().getReadTheme() != 0) {
				Canvas leftCanvas = new Canvas(leftBitmap);
				drawPageHalf(leftCanvas, 0);

				leftCanvas = new Canvas(rightBitmap);
				drawPageHalf(leftCanvas, 0);
			} else {
				Canvas leftCanvas = new Canvas(leftBitmap);
				drawPageHalf(leftCanvas, 1);

				leftCanvas = new Canvas(rightBitmap);
				drawPageHalf(leftCanvas, 2);
			}
			return;
		}

		leftBitmap = Bitmap.createBitmap(ReadPaints.screenWidth / 2,
				ReadPaints.screenHeight, Bitmap.Config.RGB_565);
		rightBitmap = Bitmap.createBitmap(ReadPaints.screenWidth / 2,
				ReadPaints.screenHeight, Bitmap.Config.RGB_565);

		Canvas leftCanvas = new Canvas(leftBitmap);
		Canvas rightCanvas = new Canvas(rightBitmap);

		if (AppSettings.getInstance().isNightModel()
				|| AppSettings.getInstance().getReadTheme() != 0) {
			drawPageHalf(leftCanvas, 0);
			drawPageHalf(new Canvas(rightBitmap), 0);
		} else {
			drawPageHalf(leftCanvas, 1);
			drawPageHalf(new Canvas(rightBitmap), 2);
		}
		// The left page draws section pieceIndex and the right page draws pieceIndex + 1. Each is
		// followed by the selection overlay for this mode, so selections sit on top of the text.
		drawPieces(context, leftCanvas, chapterIndex, pieceIndex, mode, 1);
		TextSelection.getInstance(mode).drawItems(leftCanvas, 1);

		drawPieces(context, rightCanvas, chapterIndex, pieceIndex + 1, mode, 2);
		TextSelection.getInstance(mode).drawItems(rightCanvas, 2);
		loadState = 1;
	}

	private void drawPageHalf(Canvas canvas, int page) {
		// Page 0 draws the full background image, 1 its left half and 2 its right half, each
		// scaled into a half-screen rectangle; any other value draws nothing.
		if (page == 0) {
			canvas.drawBitmap(ReadActivity.backgroundBitmap, new Rect(0, 0,
					ReadActivity.backgroundBitmap.getWidth(),
					ReadActivity.backgroundBitmap.getHeight()), new Rect(0, 0,
					ReadPaints.screenWidth / 2, ReadPaints.screenHeight),
					new Paint());
		} else if (page == 1) {
			canvas.drawBitmap(ReadActivity.backgroundBitmap, new Rect(0, 0,
					ReadActivity.backgroundBitmap.getWidth() / 2,
					ReadActivity.backgroundBitmap.getHeight()), new Rect(0, 0,
					ReadPaints.screenWidth / 2, ReadPaints.screenHeight),
					new Paint());
		} else if (page == 2) {
			canvas.drawBitmap(ReadActivity.backgroundBitmap,
					new Rect(
							ReadActivity.backgroundBitmap.getWidth() / 2,
							0,
							ReadActivity.backgroundBitmap.getWidth(),
							ReadActivity.backgroundBitmap.getHeight()),
					new Rect(0, 0, ReadPaints.screenWidth / 2,
							ReadPaints.screenHeight), new Paint());
		}
	}

	private void drawPieces(Context context, Canvas canvas, int chapterIndex,
			int pieceIndex, int mode, int position) {
		// The TextSelection emptiness flag for this side is passed through to every drawPiece
		// call.
		boolean find = false;
		if (position == 1) {
			find = TextSelection.getInstance(mode).isLeftEmpty();
		} else if (position == 2) {
			find = TextSelection.getInstance(mode).isRightEmpty();
		}

		// Nothing is drawn unless ReadDataManager allows this chapter and section to be loaded.
		if (!ReadDataManager.canLoadPage(context, chapterIndex, pieceIndex)) {
			return;
		}

		List<PageIndex> sections = ReadDataManager.getInstance().getItems()
				.get(chapterIndex).getSections(context);
		List<PageElement> pages = ReadDataManager.getInstance().getItems()
				.get(chapterIndex).getPages(context);
		if (sections == null || pages == null || sections.size() == 0
				|| pages.size() == 0) {
			return;
		}

		// A section names the page element it starts in and the offset within that element, and
		// drawing resumes there.
		int pageIndex = sections.get(pieceIndex).pieceIndex;
		int startOffset = sections.get(pieceIndex).startOffset;

		if (sections == null || sections.size() <= pieceIndex || pages == null) {
			return;
		}

		// Drawing starts at the base margin on the top edge, and each drawPiece returns the point
		// where the next element continues.
		Point nextPoint = new Point();
		nextPoint.x = ReadPaints.getBaseMargin();
		nextPoint.y = 0;

		do {
			nextPoint = pages.get(pageIndex).drawPiece(context, canvas,
					nextPoint, startOffset, find, mode, position);
			// 页面已满
			if (nextPoint.x == -1987) {
				break;
			}
			// Later elements are drawn from their beginning until the page fills or the chapter's
			// elements run out.
			pageIndex++;
			startOffset = 0;
		} while (pageIndex < pages.size());
	}

	public void reload(Context context) {
		// Drops the chapter's page elements through releasePages and then renders again at the
		// same position.
		List<ChapterModel> items = ReadDataManager.getInstance().getItems();
		if (items != null && chapterIndex < items.size()) {
			items.get(chapterIndex).releasePages();
		}
		renderPages(context);
	}

	/**
	 * One lazily created instance per mode, reached through getInstance.
	 */
	private static PageBitmapCache firstInstance = null;
	private static PageBitmapCache secondInstance = null;
	private static PageBitmapCache thirdInstance = null;
}
