/*
 * Keeps the text selection and annotation state for a page drawn as two halves of the screen, with
 * one static instance for each page slot (1, 2 and 3) and slot 2 as the default. Callers fill the
 * left and right item lists with NoteAnchor boxes. Left boxes are in screen coordinates, while
 * right boxes are relative to the right half and get screenWidth / 2 added wherever they are
 * compared with touch points or the selection. selectAtLine and extendSelection set the four sel
 * fields, drawHandles paints the handles and stores their hit rectangles for hitTestHandle, and
 * drawSelection dims the items in between. buildNote turns the current selection into a
 * ReadAction, and hitTestContent maps a tap to page elements, annotated items or the badges that
 * drawItems recorded.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.obdera.chinaacc.ebook.pad.read.drawing.HighlightButtonElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.IconElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.ImageElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.PageElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.RecordElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.TableLayout;
import com.obdera.chinaacc.ebook.pad.read.drawing.TextElement;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.read.view.ReadView;
import com.obdera.frame.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TextSelection {
	/**
	 * The three slots back getInstance(page): 1 is firstInstance, 3 is thirdInstance and 2 is
	 * mainInstance, which is also what getInstance() and unknown page values return.
	 */
	private static TextSelection mainInstance;
	private static TextSelection firstInstance;
	private static TextSelection thirdInstance;

	/**
	 * Hit areas of the start and end handles, set only by drawHandles. Until then both are empty
	 * rectangles at the origin, for which hitTestHandle returns 0. clearSelection and clearAll
	 * leave them unchanged.
	 */
	private Rect startRect = new Rect();
	private Rect endRect = new Rect();

	/**
	 * Selection corners in screen coordinates: selLeft/selTop is the top-left of the first
	 * selected item and selRight/selBottom is the bottom-right of the last. -1 means no selection.
	 * hasSelection, drawSelection and drawHandles require all four to be greater than 0.
	 */
	public int selLeft = -1;
	public int selTop = -1;
	public int selRight = -1;
	public int selBottom = -1;

	/**
	 * Set to false by the add methods and back to true only by clearAll; a new instance starts
	 * with both true.
	 */
	private boolean leftEmpty = true;
	private boolean rightEmpty = true;

	/**
	 * Items are expected in reading order, because drawSelection and buildNote walk each list from
	 * the start point to the end point. Right-column bounds are relative to the right half of the
	 * screen.
	 */
	private List<NoteAnchor> leftItems = new ArrayList<NoteAnchor>();
	private List<NoteAnchor> rightItems = new ArrayList<NoteAnchor>();
	/**
	 * Hit areas of the note and question badges drawn by drawItems, already in screen coordinates;
	 * hitTestContent tests them after the text items.
	 */
	private List<NoteAnchor> noteBadges = new ArrayList<NoteAnchor>();
	private List<NoteAnchor> questionBadges = new ArrayList<NoteAnchor>();

	private TextSelection() {
	};

	/**
	 * Lazily creates the slot-2 instance; gives the same result as getInstance(2).
	 */
	public static TextSelection getInstance() {
		if (mainInstance == null) {
			mainInstance = new TextSelection();
		}
		return mainInstance;
	}

	/**
	 * Creates the requested slot on first use. A page value other than 1, 2 or 3 returns
	 * mainInstance without creating it, so the result is null if slot 2 was never made.
	 */
	public static TextSelection getInstance(int page) {
		switch (page) {
		case 1:
			if (firstInstance == null) {
				firstInstance = new TextSelection();
			}
			return firstInstance;
		case 2:
			if (mainInstance == null) {
				mainInstance = new TextSelection();
			}
			return mainInstance;
		case 3:
			if (thirdInstance == null) {
				thirdInstance = new TextSelection();
			}
			return thirdInstance;
		}
		return mainInstance;
	}

	/**
	 * Stores the object as given, null included, after which getInstance(page) creates a fresh one
	 * for that slot; other page values are ignored.
	 */
	public static void setInstance(int page, TextSelection object) {
		switch (page) {
		case 1:
			firstInstance = object;
			break;
		case 2:
			mainInstance = object;
			break;
		case 3:
			thirdInstance = object;
			break;
		}
	}

	/**
	 * Replaces the slot with a new instance, so its items, badges, selection and handle rectangles
	 * all start over; other page values are ignored.
	 */
	public static void resetInstance(int page) {
		switch (page) {
		case 1:
			firstInstance = new TextSelection();
			break;
		case 2:
			mainInstance = new TextSelection();
			break;
		case 3:
			thirdInstance = new TextSelection();
			break;
		}
	}

	/**
	 * Empties the item and badge lists of every slot that exists and marks both columns empty,
	 * recreating any list that is null. The selection fields and handle rectangles are kept, and
	 * slots that were never created stay null.
	 */
	public static void clearAll() {
		if (mainInstance != null) {
			if (mainInstance.leftItems != null) {
				mainInstance.leftItems.clear();
			} else {
				mainInstance.leftItems = new ArrayList<NoteAnchor>();
			}
			if (mainInstance.rightItems != null) {
				mainInstance.rightItems.clear();
			} else {
				mainInstance.rightItems = new ArrayList<NoteAnchor>();
			}
			if (mainInstance.noteBadges != null) {
				mainInstance.noteBadges.clear();
			} else {
				mainInstance.noteBadges = new ArrayList<NoteAnchor>();
			}
			if (mainInstance.questionBadges != null) {
				mainInstance.questionBadges.clear();
			} else {
				mainInstance.questionBadges = new ArrayList<NoteAnchor>();
			}
			mainInstance.leftEmpty = true;
			mainInstance.rightEmpty = true;
		}
		if (firstInstance != null) {
			if (firstInstance.leftItems != null) {
				firstInstance.leftItems.clear();
			} else {
				firstInstance.leftItems = new ArrayList<NoteAnchor>();
			}
			if (firstInstance.rightItems != null) {
				firstInstance.rightItems.clear();
			} else {
				firstInstance.rightItems = new ArrayList<NoteAnchor>();
			}
			if (firstInstance.noteBadges != null) {
				firstInstance.noteBadges.clear();
			} else {
				firstInstance.noteBadges = new ArrayList<NoteAnchor>();
			}
			if (firstInstance.questionBadges != null) {
				firstInstance.questionBadges.clear();
			} else {
				firstInstance.questionBadges = new ArrayList<NoteAnchor>();
			}
			firstInstance.leftEmpty = true;
			firstInstance.rightEmpty = true;
		}
		if (thirdInstance != null) {
			if (thirdInstance.leftItems != null) {
				thirdInstance.leftItems.clear();
			} else {
				thirdInstance.leftItems = new ArrayList<NoteAnchor>();
			}
			if (thirdInstance.rightItems != null) {
				thirdInstance.rightItems.clear();
			} else {
				thirdInstance.rightItems = new ArrayList<NoteAnchor>();
			}
			if (thirdInstance.noteBadges != null) {
				thirdInstance.noteBadges.clear();
			} else {
				thirdInstance.noteBadges = new ArrayList<NoteAnchor>();
			}
			if (thirdInstance.questionBadges != null) {
				thirdInstance.questionBadges.clear();
			} else {
				thirdInstance.questionBadges = new ArrayList<NoteAnchor>();
			}
			thirdInstance.leftEmpty = true;
			thirdInstance.rightEmpty = true;
		}
	}

	/**
	 * Appends in call order, which becomes the reading order used for selection and note building.
	 */
	public void addLeftItem(NoteAnchor item) {
		this.leftEmpty = false;
		this.leftItems.add(item);
	}

	public void addRightItem(NoteAnchor item) {
		this.rightEmpty = false;
		this.rightItems.add(item);
	}
	/**
	 * Selects the whole line nearest to y in the half of the screen that x falls in. An item is on
	 * that line when y lies strictly inside its bounds widened by half a line height above and
	 * below; with a line height of 40, an item spanning 100 to 130 matches y from 81 to 149. The
	 * first matching item gives left, top and bottom, and the last one gives right. If no item
	 * matches, the current selection is left as it was.
	 */
	public void  selectAtLine(int x, int y){
		Rect selection = new Rect(0, 0, 0, 0);
		if (x < ReadPaints.screenWidth / 2) {
			int rightEdge = 0;
			for (int i = 0; i < leftItems.size(); i++) {
				if (leftItems.get(i).bounds.top - ReadPaints.getLineHeight() / 2 < y
						&& leftItems.get(i).bounds.bottom + ReadPaints.getLineHeight() / 2 > y) {
					// 0 doubles as the unset marker, so only the first item on the line sets left,
					// top and bottom.
					if (selection.left == 0) {
						selection.left = leftItems.get(i).bounds.left;
						selection.top = leftItems.get(i).bounds.top;
						selection.bottom = leftItems.get(i).bounds.bottom;
					}
					rightEdge =leftItems.get(i).bounds.right;
				}else if(leftItems.get(i).bounds.bottom + ReadPaints.getLineHeight() / 2 > y&&rightEdge!=0){
					selection.right = rightEdge;
				}
			}
			if (selection.left != 0) {
				// No item followed the line, so the last matched right edge is taken directly.
				if(selection.right == 0){
					selection.right = rightEdge;
				}
				selLeft = selection.left;
				selTop = selection.top;
				selRight = selection.right;
				selBottom = selection.bottom;
			}
		} else {
			int rightEdge = 0;
			for (int i = 0; i < rightItems.size(); i++) {
				if (rightItems.get(i).bounds.top - ReadPaints.getLineHeight() / 2 < y
						&& rightItems.get(i).bounds.bottom + ReadPaints.getLineHeight() / 2 > y) {
					if (selection.left == 0) {
						// Right-column boxes are shifted by half the screen width into screen
						// coordinates; top and bottom need no shift because both halves share the
						// vertical axis.
						selection.left = rightItems.get(i).bounds.left + ReadPaints.screenWidth / 2;
						selection.top = rightItems.get(i).bounds.top;
						selection.bottom = rightItems.get(i).bounds.bottom;
					}
					rightEdge = rightItems.get(i).bounds.right+ ReadPaints.screenWidth / 2;
				}else if(rightItems.get(i).bounds.bottom + ReadPaints.getLineHeight() / 2 > y&&rightEdge!=0){
					selection.right = rightEdge;
				}
			}
			if (selection.left != 0) {
				if(selection.right == 0){
					selection.right = rightEdge;
				}
				selLeft = selection.left;
				selTop = selection.top;
				selRight = selection.right;
				selBottom = selection.bottom;
			}
		}
	}

	/**
	 * Moves one end of the selection to the item under (x, y): type 1 moves the start (selLeft,
	 * selTop), and any other value moves the end (selRight, selBottom). If x lands on an item,
	 * that item's edge is used and the method returns. If x lands on the line but between items,
	 * the start snaps to the line's first item or the end to its last, as in selectAtLine. A move
	 * that would put the start after the end, or the end before the start, is dropped and the
	 * selection stays as it was.
	 */
	public void extendSelection(int type, int x, int y) {
		Rect selection = new Rect(0, 0, 0, 0);
		if (x < ReadPaints.screenWidth / 2) {
			// The end cannot move into the left half while the start lies in the right half.
			if (type == 2 && selLeft > ReadPaints.screenWidth / 2)
				return;
			int rightEdge = 0;
			for (int i = 0; i < leftItems.size(); i++) {
				if (leftItems.get(i).bounds.top - ReadPaints.getLineHeight() / 2 < y
						&& leftItems.get(i).bounds.bottom + ReadPaints.getLineHeight() / 2 > y) {
					if (leftItems.get(i).bounds.left <= x && leftItems.get(i).bounds.right >= x) {
						if (type == 1) {
							// The start is refused when the touched item is on a lower line than
							// the end while the end is still in the left half, or on the end's
							// line but further right.
							if ((leftItems.get(i).bounds.bottom > selBottom && selRight < ReadPaints.screenWidth / 2)
									|| (leftItems.get(i).bounds.bottom == selBottom && leftItems.get(i).bounds.right > selRight))
								return;
							selLeft = leftItems.get(i).bounds.left;
							selTop = leftItems.get(i).bounds.top;
						} else {
							// The end is accepted only on the start's line at or right of the
							// start, or on a later line, and only while the start is in the left
							// half.
							if (leftItems.get(i).bounds.top >= selTop
									&& (leftItems.get(i).bounds.top != selTop || leftItems.get(i).bounds.left >= selLeft)
									&& selLeft <= ReadPaints.screenWidth / 2) {
								selRight = leftItems.get(i).bounds.right;
								selBottom = leftItems.get(i).bounds.bottom;
							}
						}
						return;
					} else {
						if (selection.left == 0) {
							selection.left = leftItems.get(i).bounds.left;
							selection.top = leftItems.get(i).bounds.top;
							selection.bottom = leftItems.get(i).bounds.bottom;
						}
						rightEdge =leftItems.get(i).bounds.right;
					}
				}else if(leftItems.get(i).bounds.bottom + ReadPaints.getLineHeight() / 2 > y&&rightEdge!=0){
					selection.right = rightEdge;
				}
			}
			if (selection.left != 0) {
				if(selection.right == 0){
					selection.right = rightEdge;
				}
				if (type == 1) {
					// Snap to the line's start when that line is not below the end, or whenever
					// the end is in the right half, since any left-half line comes before it.
					if (selection.bottom <= selBottom || selRight >= ReadPaints.screenWidth / 2) {
						selLeft = selection.left;
						selTop = selection.top;
					}
				} else {
					// Snapping the end to a line's last item needs only that the line is not above
					// the start's line.
					if (selection.top >= selTop) {
						selRight = selection.right;
						selBottom = selection.bottom;
					}
				}
			}
		} else {
			// The start cannot move into the right half while the end lies in the left half.
			if (type == 1 && selRight < ReadPaints.screenWidth / 2)
				return;
			int rightEdge = 0;
			for (int i = 0; i < rightItems.size(); i++) {
				if (rightItems.get(i).bounds.top - ReadPaints.getLineHeight() / 2 < y
						&& rightItems.get(i).bounds.bottom + ReadPaints.getLineHeight() / 2 > y) {
					if (rightItems.get(i).bounds.left + ReadPaints.screenWidth / 2 <= x
							&& rightItems.get(i).bounds.right + ReadPaints.screenWidth / 2 >= x) {
						if (type == 1) {
							// Refused when the item is below the end's line, on the end's line
							// past the end, or when the end is in the left half.
							if (rightItems.get(i).bounds.bottom > selBottom
									|| (rightItems.get(i).bounds.bottom == selBottom
											&& rightItems.get(i).bounds.right + ReadPaints.screenWidth / 2 > selRight)
									|| selRight < ReadPaints.screenWidth / 2) {
								return;
							}
							selLeft = rightItems.get(i).bounds.left + ReadPaints.screenWidth / 2;
							selTop = rightItems.get(i).bounds.top;
						} else {
							// Refused when the item is on a line above the start while the start
							// is in the right half, or on the start's line but left of it.
							if ((rightItems.get(i).bounds.top < selTop && selLeft > ReadPaints.screenWidth / 2)
									|| (rightItems.get(i).bounds.top == selTop && rightItems.get(i).bounds.left
											+ ReadPaints.screenWidth / 2 < selLeft)) {
								return;
							}
							selRight = rightItems.get(i).bounds.right + ReadPaints.screenWidth / 2;
							selBottom = rightItems.get(i).bounds.bottom;
						}
						return;
					} else {
						if (selection.left == 0) {
							selection.left = rightItems.get(i).bounds.left + ReadPaints.screenWidth / 2;
							selection.top = rightItems.get(i).bounds.top;
							selection.bottom = rightItems.get(i).bounds.bottom;
						}
						rightEdge = rightItems.get(i).bounds.right + ReadPaints.screenWidth / 2;
					}
				}else if(rightItems.get(i).bounds.bottom + ReadPaints.getLineHeight() / 2 > y&&rightEdge!=0){
					selection.right = rightEdge;
				}
			}
			if (selection.left != 0) {
				if(selection.right == 0){
					selection.right = rightEdge;
				}
				if (type == 1) {
					// The start snaps to the line's first item only when the line is not below the
					// end.
					if (selection.bottom <= selBottom) {
						selLeft = selection.left;
						selTop = selection.top;
					}
				} else {
					// A line above the start is refused only when the start is also in the right
					// half; a start in the left half always precedes this column.
					if (selection.top < selTop && selLeft > ReadPaints.screenWidth / 2)
						return;
					selRight = selection.right;
					selBottom = selection.bottom;
				}
			}
		}
	}

	/**
	 * Draws the highlight, underline wave, note line and question marks for one column (1 left, 2 right)
	 * and records the badges it draws.
	 */
	public void drawItems(Canvas canvas, int side) {
		// Holds this instance's lock while the items are read and the badge lists are appended to.
		synchronized (this) {
			// Source rectangle into the wave bitmap; its left edge carries over from one item to
			// the next, so a run of underlined items shows one continuous wave.
			Rect bitmapRect = new Rect(0, 0, ReadActivity.waveLineBitmap.getWidth(), ReadActivity.waveLineBitmap
					.getHeight());
			int lineSpace = ReadPaints.getTextSize() / 20;
			int markLine = lineSpace + (int) (6 * ReadPaints.density);
			int questionLine = lineSpace + (int) (9 * ReadPaints.density);

			if (side == 1) {
				for (int i = 0; i < leftItems.size(); i++) {
					if (leftItems.get(i).highlightOid != null) {
						canvas.drawRect(leftItems.get(i).bounds, ReadPaints.getLightPaint());
					}
					// The partial-tile branch shrinks right, so it is restored to the full bitmap
					// width for every item.
					bitmapRect.right = ReadActivity.waveLineBitmap.getWidth();
					if (leftItems.get(i).underlineOid != null) {
						Rect wave = new Rect(leftItems.get(i).bounds);
						// The wave strip starts lineSpace below the item and is exactly one bitmap
						// tall.
						wave.top = wave.bottom + lineSpace;
						wave.bottom = wave.bottom + lineSpace + bitmapRect.bottom;
						while (wave.left < wave.right) {
							if (bitmapRect.right - bitmapRect.left > wave.right - wave.left) {
								bitmapRect.right = bitmapRect.left + wave.right - wave.left;
								canvas.drawBitmap(ReadActivity.waveLineBitmap, bitmapRect, wave, null);
								// bitmapRect.left is kept where the tiling stopped, so the next
								// underlined item continues the wave from the same phase. With a 30
								// pixel bitmap and a 70 pixel item, this draws 30, 30 and 10
								// pixels and leaves left at 10.
								bitmapRect.left += (wave.right - wave.left);

								break;
							} else {
								// Draws the rest of the current tile, from bitmapRect.left to the
								// bitmap's end, then moves the target on and starts the next tile
								// at column 0.
								wave.right = wave.left + bitmapRect.right - bitmapRect.left;
								canvas.drawBitmap(ReadActivity.waveLineBitmap, bitmapRect, wave, null);
								wave.right = leftItems.get(i).bounds.right;
								wave.left += (bitmapRect.right - bitmapRect.left);

								bitmapRect.left = 0;
							}
						}
					} else {
						// An item without an underline breaks the run, so the next wave starts again
						// from the bitmap's first column.
						bitmapRect.left = 0;
					}
					if (leftItems.get(i).noteOid != null) {
						canvas.drawLine(leftItems.get(i).bounds.left, leftItems.get(i).bounds.bottom + markLine,
								leftItems.get(i).bounds.right, leftItems.get(i).bounds.bottom + markLine,
								ReadPaints.getAccentPaint());
						// The badge is drawn only on the item flagged as the note's end. In the
						// left half the note logo sits 7 dp from the left edge, with a
						// 100-pixel-wide hit area starting at x 0.
						if (leftItems.get(i).noteEnd) {
							canvas.drawBitmap(ReadActivity.noteLogoBitmap, ReadPaints.density * 7,
									leftItems.get(i).bounds.top, null);
							Rect badgeRect = new Rect(0, leftItems.get(i).bounds.top, 100,
									leftItems.get(i).bounds.bottom);
							NoteAnchor badge = new NoteAnchor(leftItems.get(i).label, badgeRect,
									leftItems.get(i).offset);
							badge.noteOid = leftItems.get(i).noteOid;
							// Badges are sorted by kind, not by column: note badges always go
							// to noteBadges and question badges always to questionBadges, which
							// hitTestContent reports as keys 4 and 8.
							// Badges are appended on every draw, so the lists grow until clearAll
							// empties them.
							noteBadges.add(badge);
						}
					}
					if (leftItems.get(i).questionOid != null) {
						canvas.drawLine(leftItems.get(i).bounds.left, leftItems.get(i).bounds.bottom + questionLine,
								leftItems.get(i).bounds.right, leftItems.get(i).bounds.bottom + questionLine,
								ReadPaints.getMarkPaint());
						if (leftItems.get(i).questionEnd) {
							// Question buttons in the left half sit 43 dp in from that half's
							// right edge, next to the screen center, with a hit area covering the
							// 100 pixels left of center.
							canvas.drawBitmap(ReadActivity.questionButtonBitmap, ReadPaints.screenWidth / 2
									- ReadPaints.density * 43, leftItems.get(i).bounds.top, null);
							Rect badgeRect = new Rect(ReadPaints.screenWidth / 2 - 100, leftItems.get(i).bounds.top,
									ReadPaints.screenWidth / 2, leftItems.get(i).bounds.bottom);
							NoteAnchor badge = new NoteAnchor(leftItems.get(i).label, badgeRect, leftItems.get(i).offset);
							badge.questionOid = leftItems.get(i).questionOid;
							questionBadges.add(badge);
						}
					}
				}
				return;
			} else if (side == 2) {
				for (int i = 0; i < rightItems.size(); i++) {
					if (rightItems.get(i).highlightOid != null) {
						canvas.drawRect(rightItems.get(i).bounds, ReadPaints.getLightPaint());
					}
					bitmapRect.right = ReadActivity.waveLineBitmap.getWidth();
					if (rightItems.get(i).underlineOid != null) {
						Rect wave = new Rect(rightItems.get(i).bounds);
						wave.top = wave.bottom + lineSpace;
						wave.bottom = wave.bottom + lineSpace + bitmapRect.bottom;
						while (wave.left < wave.right) {
							if ((bitmapRect.right - bitmapRect.left) > (wave.right - wave.left)) {
								bitmapRect.right = bitmapRect.left + wave.right - wave.left;
								canvas.drawBitmap(ReadActivity.waveLineBitmap, bitmapRect, wave, null);
								bitmapRect.left += (wave.right - wave.left);

								break;
							} else {
								wave.right = wave.left + bitmapRect.right - bitmapRect.left;
								canvas.drawBitmap(ReadActivity.waveLineBitmap, bitmapRect, wave, null);
								wave.right = rightItems.get(i).bounds.right;
								wave.left += (bitmapRect.right - bitmapRect.left);

								bitmapRect.left = 0;
							}
						}
					} else {
						bitmapRect.left = 0;
					}
					if (rightItems.get(i).noteOid != null) {
						canvas.drawLine(rightItems.get(i).bounds.left, rightItems.get(i).bounds.bottom + markLine,
								rightItems.get(i).bounds.right, rightItems.get(i).bounds.bottom + markLine,
								ReadPaints.getAccentPaint());
						if (rightItems.get(i).noteEnd) {
							// In the right half the sides swap: the note logo goes 43 dp in from
							// that half's right edge, and its hit area is the base margin at the
							// screen's right edge, in screen coordinates.
							canvas.drawBitmap(ReadActivity.noteLogoBitmap, ReadPaints.screenWidth / 2
									- ReadPaints.density * 43, rightItems.get(i).bounds.top, null);

							Rect badgeRect = new Rect(ReadPaints.screenWidth - ReadPaints.getBaseMargin(),
									rightItems.get(i).bounds.top, ReadPaints.screenWidth, rightItems.get(i).bounds.bottom);
							NoteAnchor badge = new NoteAnchor(rightItems.get(i).label, badgeRect, rightItems.get(i).offset);
							badge.noteOid = rightItems.get(i).noteOid;
							noteBadges.add(badge);
						}
					}
					if (rightItems.get(i).questionOid != null) {
						canvas.drawLine(rightItems.get(i).bounds.left, rightItems.get(i).bounds.bottom + questionLine,
								rightItems.get(i).bounds.right, rightItems.get(i).bounds.bottom + questionLine,
								ReadPaints.getMarkPaint());
						if (rightItems.get(i).questionEnd) {
							// The question button sits 7 dp into the right half, and its hit area
							// runs from the screen center for the button's width plus 10 pixels.
							canvas.drawBitmap(ReadActivity.questionButtonBitmap, ReadPaints.density * 7,
									rightItems.get(i).bounds.top, null);

							Rect badgeRect = new Rect(ReadPaints.screenWidth / 2, rightItems.get(i).bounds.top,
									ReadPaints.screenWidth / 2 + ReadActivity.questionButtonBitmap.getWidth() + 10,
									rightItems.get(i).bounds.bottom);
							NoteAnchor badge = new NoteAnchor(rightItems.get(i).label, badgeRect, rightItems.get(i).offset);
							badge.questionOid = rightItems.get(i).questionOid;
							questionBadges.add(badge);
						}
					}
				}
			}
		}
	}

	/**
	 * Dims every item from the one containing the start point to the one containing the end point,
	 * left column first and then right. Rect.contains excludes the right and bottom edges, so the
	 * end is tested one pixel inside selRight and selBottom. If the start point is on no item,
	 * nothing is dimmed; if the end is on no item, dimming runs to the end of the lists.
	 */
	public void drawSelection(Canvas canvas) {
		if (selLeft > 0 && selTop > 0 && selRight > 0 && selBottom > 0) {
			boolean top = false;
			for (int i = 0; i < leftItems.size(); i++) {
				if (leftItems.get(i).bounds.contains(selLeft, selTop)) {
					top = true;
				}
				if (top)
					canvas.drawRect(leftItems.get(i).bounds, ReadPaints.getDimPaint());
				if (leftItems.get(i).bounds.contains(selRight - 1, selBottom - 1))
					return;
			}
			// top carries over from the left loop, so a selection that starts in the left half
			// keeps dimming into the right half up to the end item. Right items are drawn shifted
			// by half the screen width here, unlike drawItems, which draws them unshifted.
			for (int i = 0; i < rightItems.size(); i++) {
				if (rightItems.get(i).bounds.contains(selLeft - ReadPaints.screenWidth / 2, selTop)) {
					top = true;
				}
				if (top)
					canvas.drawRect(rightItems.get(i).bounds.left + ReadPaints.screenWidth / 2,
							rightItems.get(i).bounds.top, rightItems.get(i).bounds.right + ReadPaints.screenWidth / 2,
							rightItems.get(i).bounds.bottom, ReadPaints.getDimPaint());
				if (rightItems.get(i).bounds.contains(selRight - ReadPaints.screenWidth / 2 - 1, selBottom - 1))
					return;
			}
		}
	}

	/**
	 * The start bitmap is centered on selLeft and sits on top of selTop; the end bitmap is
	 * centered on selRight and hangs below selBottom. With a 40 by 60 start bitmap at selLeft 200
	 * and selTop 300, it is drawn at (180, 240) and its hit area is 180, 240 to 220, 300. The
	 * handle rectangles change only while a selection exists, and the dimming is drawn after the
	 * handles.
	 */
	public void drawHandles(Canvas canvas, Bitmap startBmp, Bitmap endBmp) {
		if (selLeft > 0 && selTop > 0 && selRight > 0 && selBottom > 0) {
			canvas.drawBitmap(startBmp, selLeft - startBmp.getWidth() / 2, selTop - startBmp.getHeight(), null);
			canvas.drawBitmap(endBmp, selRight - endBmp.getWidth() / 2, selBottom, null);
			startRect = new Rect(selLeft - startBmp.getWidth() / 2, selTop - startBmp.getHeight(), selLeft
					+ startBmp.getWidth() / 2, selTop);
			endRect = new Rect(selRight - endBmp.getWidth() / 2, selBottom, selRight + endBmp.getWidth() / 2, selBottom
					+ endBmp.getHeight());
			drawSelection(canvas);
		}
	}

	public boolean hasSelection() {
		if (selLeft > 0 && selTop > 0 && selRight > 0 && selBottom > 0) {
			return true;
		}
		return false;
	}

	// 返回：0-无，1-Start， 2-End， 3-选区
	public int hitTestHandle(int x, int y) {
		// The start handle is tested first, so it wins where the two overlap.
		if (startRect.contains(x, y))
			return 1;
		if (endRect.contains(x, y))
			return 2;
		// Both handles and the tap are in the left half: any y between the top of the start handle
		// and the bottom of the end handle counts, whatever x is within that half.
		if (startRect.left < ReadPaints.screenWidth / 2 && endRect.left < ReadPaints.screenWidth / 2
				&& x < ReadPaints.screenWidth / 2) {
			if (y > startRect.top && y < endRect.bottom) {
				return 3;
			}
		} else if (startRect.left > ReadPaints.screenWidth / 2 && endRect.left > ReadPaints.screenWidth / 2
				&& x > ReadPaints.screenWidth / 2) {
			// The same vertical band test applies when both handles and the tap are in the right
			// half.
			if (y > startRect.top && y < endRect.bottom) {
				return 3;
			}
		} else if (startRect.left < ReadPaints.screenWidth / 2 && endRect.left > ReadPaints.screenWidth / 2) {
			// Start in the left half and end in the right half: a tap below the start handle's top
			// in the left half, or above the end handle's bottom in the right half, counts. A
			// handle whose left edge is exactly at the center matches none of these cases.
			if ((x < ReadPaints.screenWidth / 2 && y > startRect.top) || (x > ReadPaints.screenWidth / 2 && y < endRect.bottom)) {
				return 3;
			}
		}
		return 0;
	}

	/**
	 * Only the corners are reset; hasSelection becomes false, but the items and handle rectangles
	 * stay.
	 */
	public void clearSelection() {
		selLeft = -1;
		selTop = -1;
		selRight = -1;
		selBottom = -1;
	}

	public boolean isLeftEmpty() {
		return leftEmpty;
	}

	public boolean isRightEmpty() {
		return rightEmpty;
	}

	/**
	 * Builds a ReadAction for the selected text in the current chapter, or returns null when the
	 * start or end point is not on any item. type chooses which annotation oid each item is asked
	 * for through getOidByType. Existing annotations of that type that touch the selection are
	 * listed in deleteOid, separated by semicolons, and the new range is widened to cover them.
	 * jsonText holds the range as "startLabel:startOffset;endLabel:endOffset", the same format
	 * read back from getJsonText.
	 */
	public ReadAction buildNote(String userID, int type) {
		ReadAction readNoteItem = new ReadAction();
		readNoteItem.oid = UUID.randomUUID().toString();
		ChapterModel htmlItem = ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex());
		readNoteItem.chapterName = htmlItem.subtitle;
		readNoteItem.chapterId = htmlItem.cover;
		readNoteItem.pieceName = htmlItem.summary;
		// sectionId takes the chapter's bookId only when the chapter's index is 0, and is empty
		// otherwise.
		if(htmlItem.index==0){
			readNoteItem.sectionId = htmlItem.bookId;
		}else{
			readNoteItem.sectionId="";
		}
		readNoteItem.pieceId = htmlItem.getTag();
		// Local time, formatted to the minute.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String date = sDateFormat.format(new Date());
		readNoteItem.date = date;
		readNoteItem.bookId = ReadActivity.bookId;
		readNoteItem.userId = userID;
		readNoteItem.position = "";
		readNoteItem.deleteOid = "";
		boolean startOK = false;
		boolean endOK = false;
		String start = null;
		String end = null;
		for (int i = 0; i < leftItems.size(); i++) {

			// Start item: if it already carries an annotation of this type, the start moves to
			// that annotation's own start, the part before the semicolon in its stored text. Any
			// failure while reading or parsing that text keeps the item's own label and offset.
			if (leftItems.get(i).bounds.contains(selLeft, selTop)) {
				startOK = true;
				start = leftItems.get(i).label + ":" + leftItems.get(i).offset;
				readNoteItem.startLabel = leftItems.get(i).label;
				readNoteItem.startOffSet = leftItems.get(i).offset;
				String oid = leftItems.get(i).getOidByType(type);
				if (oid != null) {
					// The oid is checked against the joined string, so an oid already present is
					// not added again.
					if (!readNoteItem.deleteOid.contains(oid)) {
						readNoteItem.deleteOid += (readNoteItem.deleteOid.length() == 0 ? "" : ";") + oid;
						try {
							String extra = new NoteManager().getJsonText(oid);
							String added = extra.split(";")[0];
							String[] addedNodes = added.split(":");
							start = addedNodes[0] + ":" + addedNodes[1];
							readNoteItem.startLabel = addedNodes[0];
							readNoteItem.startOffSet = Integer.parseInt(addedNodes[1]);
						} catch (Exception e) {

						}
					}
				}
			}
			// Every item from the start onwards, the start item included, adds its annotation oid
			// of this type, so annotations lying wholly inside the range are listed too.
			if (startOK) {
				String oid = leftItems.get(i).getOidByType(type);
				if (oid != null) {
					if (!readNoteItem.deleteOid.contains(oid)) {
						readNoteItem.deleteOid += (readNoteItem.deleteOid.length() == 0 ? "" : ";") + oid;
					}
				}
			}
			// End item: the end takes the item's label and offset, or the stored end of an
			// existing annotation there, the part after the semicolon. Finding the end stops the
			// walk and skips the right column.
			if (leftItems.get(i).bounds.contains(selRight - 1, selBottom - 1)) {
				end = leftItems.get(i).label + ":" + leftItems.get(i).offset;
				readNoteItem.endLabel = leftItems.get(i).label;
				readNoteItem.endOffSet = leftItems.get(i).offset;
				String oid = leftItems.get(i).getOidByType(type);
				if (oid != null) {
					if (!readNoteItem.deleteOid.contains(oid)) {
						readNoteItem.deleteOid += (readNoteItem.deleteOid.length() == 0 ? "" : ";") + oid;
					}
					try {
						String extra = new NoteManager().getJsonText(oid);
						String added = extra.split(";")[1];
						String[] addedNodes = added.split(":");
						end = addedNodes[0] + ":" + addedNodes[1];
						readNoteItem.endLabel = addedNodes[0];
						readNoteItem.endOffSet = Integer.parseInt(addedNodes[1]);
					} catch (Exception e) {

					}

				}
				endOK = true;
				startOK = false;
				break;
			}
		}
		// The right column is searched only when the end was not in the left column. startOK
		// carries over, so a selection that began in the left half keeps collecting oids here.
		if (!endOK) {
			for (int i = 0; i < rightItems.size(); i++) {
				// Right-column boxes are column-relative, so the selection corners are shifted
				// back by half the screen width before testing.
				if (rightItems.get(i).bounds.contains(selLeft - ReadPaints.screenWidth / 2, selTop)) {
					startOK = true;
					start = rightItems.get(i).label + ":" + rightItems.get(i).offset;
					readNoteItem.startLabel = rightItems.get(i).label;
					readNoteItem.startOffSet = rightItems.get(i).offset;
					String oid = rightItems.get(i).getOidByType(type);
					if (oid != null) {
						if (!readNoteItem.deleteOid.contains(oid)) {
							readNoteItem.deleteOid += (readNoteItem.deleteOid.length() == 0 ? "" : ";") + oid;
							try {
								String extra = new NoteManager().getJsonText(oid);
								String added = extra.split(";")[0];
								String[] addedNodes = added.split(":");
								start = addedNodes[0] + ":" + addedNodes[1];
								readNoteItem.startLabel = addedNodes[0];
								readNoteItem.startOffSet = Integer.parseInt(addedNodes[1]);
							} catch (Exception e) {

							}
						}
					}
				}
				if (startOK) {
					String oid = rightItems.get(i).getOidByType(type);
					if (oid != null) {
						if (!readNoteItem.deleteOid.contains(oid)) {
							readNoteItem.deleteOid += (readNoteItem.deleteOid.length() == 0 ? "" : ";") + oid;
						}
					}
				}

				if (rightItems.get(i).bounds.contains(selRight - ReadPaints.screenWidth / 2 - 1, selBottom - 1)) {
					end = rightItems.get(i).label + ":" + rightItems.get(i).offset;
					readNoteItem.endLabel = rightItems.get(i).label;
					readNoteItem.endOffSet = rightItems.get(i).offset;
					String oid = rightItems.get(i).getOidByType(type);
					if (oid != null) {
						if (!readNoteItem.deleteOid.contains(oid)) {
							readNoteItem.deleteOid += (readNoteItem.deleteOid.length() == 0 ? "" : ";") + oid;
						}
						try {
							String extra = new NoteManager().getJsonText(oid);
							String added = extra.split(";")[1];
							String[] addedNodes = added.split(":");
							end = addedNodes[0] + ":" + addedNodes[1];
							readNoteItem.endLabel = addedNodes[0];
							readNoteItem.endOffSet = Integer.parseInt(addedNodes[1]);
						} catch (Exception e) {

						}
					}

					endOK = true;
					startOK = false;
					break;
				}
			}
		}
		// Second pass: walks the chapter's page elements to collect the selected text and the
		// context around it; flag stays true from the start element up to the end element.
		String lastLabel = "";
		int nodePosition = 0;
		String text = "";
		// 选中文字前后各最多20个字, 与选中文字以<gg>相连存入signContent
		String prevText = "";
		String afterText = "";
		boolean flag = false;

		List<PageElement> items = ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).pages;

		for (int i = 0; i < items.size(); i++) {
			// element type 2 is a table whose cells hold text elements
			if (items.get(i).index == 2) {
				TableLayout table = (TableLayout) items.get(i);
				// Any exception while reading the table ends its scan and keeps what was gathered
				// so far.
				try{
				for (int row = 0; row < table.rows.size(); row++) {
					for (int cell = 0; cell < table.rows.get(row).cells.size(); cell++) {
						if (table.rows.get(row).cells.get(cell).children != null
								&& table.rows.get(row).cells.get(cell).children.size() > 0) {
							for (int textelement = 0; textelement < table.rows.get(row).cells.get(cell).children.size(); textelement++) {
								lastLabel = table.rows.get(row).cells.get(cell).children.get(textelement).text;
								if ((readNoteItem.startLabel.equals(lastLabel) && table.rows.get(row).cells.get(cell).children
										.get(textelement).index == 0)) {
									flag = true;
									nodePosition = ((TextElement) table.rows.get(row).cells.get(cell).children.get(textelement)).content
											.length();
									if (readNoteItem.startOffSet <= 20) {
										prevText = ((TextElement) table.rows.get(row).cells.get(cell).children.get(textelement)).content
												.substring(0, readNoteItem.startOffSet);
									} else {
										prevText = ((TextElement) table.rows.get(row).cells.get(cell).children.get(textelement)).content
												.substring(readNoteItem.startOffSet - 20, readNoteItem.startOffSet);
									}
									if (!readNoteItem.startLabel.equals(readNoteItem.endLabel)) {
										text = ((TextElement) table.rows.get(row).cells.get(cell).children.get(textelement)).content
												.substring(readNoteItem.startOffSet, nodePosition);
									}
								}

								if (flag) {
									if (!readNoteItem.endLabel.equals(lastLabel) && !lastLabel.equals(readNoteItem.startLabel)
											&& table.rows.get(row).cells.get(cell).children.get(textelement).index == 0)
										text += ((TextElement) table.rows.get(row).cells.get(cell).children.get(textelement)).content;
								}
								if ((readNoteItem.endLabel.equals(lastLabel) && table.rows.get(row).cells.get(cell).children
										.get(textelement).index == 0)) {
									flag = false;
									nodePosition = ((TextElement) table.rows.get(row).cells.get(cell).children.get(textelement)).content
											.length();
									if ((nodePosition - readNoteItem.endOffSet) <= 20) {
										afterText = ((TextElement) table.rows.get(row).cells.get(cell).children.get(textelement)).content
												.substring(readNoteItem.endOffSet + 1, nodePosition);
									} else {
										afterText = ((TextElement) table.rows.get(row).cells.get(cell).children.get(textelement)).content
												.substring(readNoteItem.endOffSet + 1, readNoteItem.endOffSet + 20);
									}
									if (!readNoteItem.startLabel.equals(readNoteItem.endLabel)) {
										text += ((TextElement) table.rows.get(row).cells.get(cell).children.get(textelement)).content
												.substring(0, readNoteItem.endOffSet + 1);
									} else {
										text = ((TextElement) table.rows.get(row).cells.get(cell).children.get(textelement)).content
												.substring(readNoteItem.startOffSet, readNoteItem.endOffSet + 1);
									}

									// This break leaves only the current cell; later cells and
									// elements are still scanned, but with flag cleared they add
									// nothing unless the start label turns up again.
									break;
								}
							}
						}
					}
				}
				}catch(Exception e){
					
				}

			} else {
				// Elements of kind 0 are read as TextElement, and their text field is the label
				// matched against the start and end labels.
				if (items.get(i).text.equals(readNoteItem.startLabel) && items.get(i).index == 0) {
					flag = true;
					nodePosition = ((TextElement) items.get(i)).content.length();
					// Up to 20 characters before the start: with startOffset 35 this is content 15
					// to 35, and with startOffset 12 it is content 0 to 12.
					if (readNoteItem.startOffSet <= 20) {
						prevText = ((TextElement) items.get(i)).content.substring(0, readNoteItem.startOffSet);
					} else {
						prevText = ((TextElement) items.get(i)).content.substring(readNoteItem.startOffSet - 20,
								readNoteItem.startOffSet);
					}
					// When start and end are in different elements, the start element contributes
					// from startOffset to its end.
					if (!readNoteItem.startLabel.equals(readNoteItem.endLabel)) {
						text = ((TextElement) items.get(i)).content.substring(readNoteItem.startOffSet, nodePosition);
					}
				}
				// Elements strictly between the start and end elements are added whole.
				if (flag) {
					if (!items.get(i).text.equals(readNoteItem.endLabel) && !items.get(i).text.equals(readNoteItem.startLabel)
							&& items.get(i).index == 0)
						text += ((TextElement) items.get(i)).content;
				}
				if (items.get(i).text.equals(readNoteItem.endLabel) && items.get(i).index == 0) {
					flag = false;
					nodePosition = ((TextElement) items.get(i)).content.length();
					// End offsets are inclusive, so the trailing context starts at endOffset + 1.
					// With a 50-character element and endOffset 10, afterText is content 11 to 30,
					// 19 characters; with a 25-character element it runs from 11 to the end.
					if ((nodePosition - readNoteItem.endOffSet) <= 20) {
						afterText = ((TextElement) items.get(i)).content.substring(readNoteItem.endOffSet + 1, nodePosition);
					} else {
						afterText = ((TextElement) items.get(i)).content.substring(readNoteItem.endOffSet + 1,
								readNoteItem.endOffSet + 20);
					}
					// Same element: text is content startOffset to endOffset inclusive, so offsets
					// 5 and 9 give 5 characters.
					if (!readNoteItem.startLabel.equals(readNoteItem.endLabel)) {
						text += ((TextElement) items.get(i)).content.substring(0, readNoteItem.endOffSet + 1);
					} else {
						text = ((TextElement) items.get(i)).content.substring(readNoteItem.startOffSet, readNoteItem.endOffSet + 1);
					}
					// Unlike the table branch, this break ends the whole walk.
					break;
				}
			}
		}
		readNoteItem.signContent = prevText + "<gg>" + text + "<gg>" + afterText;
		// Without both ends the built note is dropped and null is returned, even though
		// signContent was filled.
		if (start != null && end != null) {
			readNoteItem.jsonText = start + ";" + end;
		} else {
			readNoteItem = null;
		}
		return readNoteItem;
	}

	/**
	 * Hit-tests a tap and returns one kind of hit, keyed by code: 5 image, 7 question, 6 paper, 71
	 * section exam, 9 icon, 10 record. For text items the codes are 3 highlight, 2 underline, 4
	 * note and 8 question, with 18 and 19 holding the center x and top of the hit line as strings.
	 * Page elements are checked first, then left and right text items, then note and question
	 * badges, and the first match wins. An empty map means no hit, or that the page cannot be
	 * loaded.
	 */
	public Map<Integer, Object> hitTestContent(Context context, int x, int y) {
		// Stays empty when canLoadPage reports that the current page cannot be loaded.
		Map<Integer, Object> result = new HashMap<Integer, Object>();
		if (ReadDataManager.canLoadPage(context, ReadView.getHtmlIndex(), ReadView.getPageIndex())) {
			// The first element range runs from this section's pieceIndex to the next section's,
			// and the second from there to the section after next. The end of the chapter's pages
			// is used when a section is missing. The first range is tested with the tap as is, the
			// second with the tap shifted by half the screen width.
			int start = ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).sections.get(ReadView.getPageIndex()).pieceIndex;
			int end = ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).pages.size();
			if (ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).sections.size() > ReadView.getPageIndex() + 1) {
				end = ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).sections.get(ReadView.getPageIndex() + 1).pieceIndex;
			}
			int end2 = ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).sections.size() > ReadView.getPageIndex() + 2 ? ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).sections
					.get(ReadView.getPageIndex() + 2).pieceIndex : ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).pages.size();

			// i is shared, so the second loop continues where the first stopped.
			int i = start;
			for (; i < end; i++) {
				PageElement item = ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).pages.get(i);
				if (item != null) {
					// Element kinds tested here are 1 image, 3 button (told apart by its type
					// string), 4 icon and 5 record; other kinds are skipped.
					if (item.index == 1) {
						if (((ImageElement) item).bounds != null) {
							if (((ImageElement) item).bounds.contains(x, y)) {
								result.put(5, (ImageElement) item);
								return result;
							}
						}
					}
					if (item.index == 3) {
						if (item.type.equals("cdel_question")) {
							if (((HighlightButtonElement) item).bounds != null) {
								if (((HighlightButtonElement) item).bounds.contains(x, y)) {
									result.put(7, ((HighlightButtonElement) item).tag);
									return result;
								}
							}
						} else if (item.type.equals("cdel_paper")) {
							if (((HighlightButtonElement) item).bounds != null) {
								if (((HighlightButtonElement) item).bounds.contains(x, y)) {
									result.put(6, ((HighlightButtonElement) item).tag);
									return result;
								}
							}
						} else if (item.type.equals("cdel_section_exam")) {
							if (((HighlightButtonElement) item).bounds != null) {
								if (((HighlightButtonElement) item).bounds.contains(x, y)) {
									result.put(71, ((HighlightButtonElement) item).tag);
									return result;
								}
							}
						}
					}
					
					if (item.index == 4) {
						if (((IconElement) item).bounds != null) {
							if (((IconElement) item).bounds.contains(x, y)) {
								result.put(9, ((IconElement) item));
								return result;
							}
						}
					}
					if (item.index == 5) {
						if (((RecordElement) item).bounds != null) {
							if (((RecordElement) item).bounds.contains(x, y)) {
								result.put(10, item);
								return result;
							}
						}
					}
				}
			}
			// Elements in this range hold bounds relative to the right half, so the tap is shifted
			// left by half the screen width.
			for (; i < end2; i++) {
				PageElement item = ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).pages.get(i);
				if (item != null) {
					if (item.index == 1) {
						if (((ImageElement) item).bounds != null) {
							if (((ImageElement) item).bounds.contains(x - ReadPaints.screenWidth / 2, y)) {
								result.put(5, (ImageElement) item);
								return result;
							}
						}
					}
					if (item.index == 3) {
						if (item.type.equals("cdel_question")) {
							if (((HighlightButtonElement) item).bounds != null) {
								if (((HighlightButtonElement) item).bounds.contains(x - ReadPaints.screenWidth / 2, y)) {
									result.put(7, ((HighlightButtonElement) item).tag);
									return result;
								}
							}
						} else if (item.type.equals("cdel_paper")) {
							if (((HighlightButtonElement) item).bounds != null) {
								if (((HighlightButtonElement) item).bounds.contains(x - ReadPaints.screenWidth / 2, y)) {
									result.put(6, ((HighlightButtonElement) item).tag);
									return result;
								}
							}
						} else if (item.type.equals("cdel_section_exam")) {
							if (((HighlightButtonElement) item).bounds != null) {
								if (((HighlightButtonElement) item).bounds.contains(x - ReadPaints.screenWidth / 2, y)) {
									result.put(71, ((HighlightButtonElement) item).tag);
									return result;
								}
							}
						}
					}
					
					if (item.index == 4) {
						if (((IconElement) item).bounds != null) {
							if (((IconElement) item).bounds.contains(x - ReadPaints.screenWidth / 2, y)) {
								result.put(9, ((IconElement) item));
								return result;
							}
						}
					}
					if (item.index == 5) {
						if (((RecordElement) item).bounds != null) {
							if (((RecordElement) item).bounds.contains(x - ReadPaints.screenWidth / 2, y)) {
								result.put(10, item);
								return result;
							}
						}
					}
				}
			}

			// Text items are hit with their box widened by half a line height above and below;
			// every annotation on the first item hit is reported together.
			for (int j = 0; j < leftItems.size(); j++) {
				Rect bounds = new Rect(leftItems.get(j).bounds);
				bounds.top -= ReadPaints.getLineHeight() / 2;
				bounds.bottom += ReadPaints.getLineHeight() / 2;
				if (bounds.contains(x, y)) {
					if (StringUtils.isNotEmpty(leftItems.get(j).highlightOid)) {
						result.put(3, leftItems.get(j).highlightOid);
					}
					if (StringUtils.isNotEmpty(leftItems.get(j).underlineOid)) {
						result.put(2, leftItems.get(j).underlineOid);
					}
					if (StringUtils.isNotEmpty(leftItems.get(j).noteOid)) {
						result.put(4, leftItems.get(j).noteOid);
					}
					if (StringUtils.isNotEmpty(leftItems.get(j).questionOid)) {
						result.put(8, leftItems.get(j).questionOid);
					}

					// With an item from x 100 to 300, top 500 and a line height of 40, key 18 is
					// "200" and key 19 is "480", the widened top.
					result.put(18, "" + (bounds.left + bounds.right) / 2);
					result.put(19, "" + bounds.top);
					return result;
				}
			}
			for (int j = 0; j < rightItems.size(); j++) {
				Rect bounds = new Rect(rightItems.get(j).bounds);
				// Shifted into screen coordinates, so key 18 is a screen x as well.
				bounds.left += ReadPaints.screenWidth / 2;
				bounds.right += ReadPaints.screenWidth / 2;
				bounds.top -= ReadPaints.getLineHeight() / 2;
				bounds.bottom += ReadPaints.getLineHeight() / 2;
				if (bounds.contains(x, y)) {
					if (StringUtils.isNotEmpty(rightItems.get(j).highlightOid)) {
						result.put(3, rightItems.get(j).highlightOid);
					}
					if (StringUtils.isNotEmpty(rightItems.get(j).underlineOid)) {
						result.put(2, rightItems.get(j).underlineOid);
					}
					if (StringUtils.isNotEmpty(rightItems.get(j).noteOid)) {
						result.put(4, rightItems.get(j).noteOid);
					}
					if (StringUtils.isNotEmpty(rightItems.get(j).questionOid)) {
						result.put(8, rightItems.get(j).questionOid);
					}
					result.put(18, "" + (bounds.left + bounds.right) / 2);
					result.put(19, "" + bounds.top);
					return result;
				}
			}
			// Badges are tested last with the same vertical widening, and only their note or
			// question oid is reported.
			for (NoteAnchor badge : noteBadges) {
				Rect bounds = new Rect(badge.bounds);
				bounds.top -= ReadPaints.getLineHeight() / 2;
				bounds.bottom += ReadPaints.getLineHeight() / 2;
				if (bounds.contains(x, y)) {
					result.put(4, badge.noteOid);
					return result;
				}
			}
			for (NoteAnchor badge : questionBadges) {
				Rect bounds = new Rect(badge.bounds);
				bounds.top -= ReadPaints.getLineHeight() / 2;
				bounds.bottom += ReadPaints.getLineHeight() / 2;
				if (bounds.contains(x, y)) {
					result.put(8, badge.questionOid);
					return result;
				}
			}
		}
		return result;
	}
}
