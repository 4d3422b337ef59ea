/*
 * Draws the current two-page spread of a book from three shared page-bitmap slots and turns
 * spreads by touch, with a shift, cover or curl animation. Touch events go from onTouchEvent into
 * updatePageOffset, which tracks the drag in pageOffset. A turn ends in snapPage, in the curl
 * scroller checked by computeScroll, or in a direct goNextPage/goPrevPage call. Those calls move
 * the static htmlIndex and pageIndex through setHtmlIndex and setPageIndex, which rotate the left,
 * middle and right PageBitmapCache slots and the matching TextSelection and ReadNoteStore
 * instances so that a neighbour's rendering is reused. Taps are routed to images, videos, exam
 * links, notes and answers, and long presses open a popup that adds notes, highlights or
 * underlines to the selected text.
 */
package com.obdera.chinaacc.ebook.pad.read.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.util.EventUtil;
import com.obdera.chinaacc.ebook.pad.app.util.FeatureFlags;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.read.cache.ScreenUtils;
import com.obdera.chinaacc.ebook.pad.read.download.ResourceDownloader;
import com.obdera.chinaacc.ebook.pad.read.drawing.IconElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.ImageElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.PageElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.RecordElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.TextElement;
import com.obdera.chinaacc.ebook.pad.read.model.BookmarkNote;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.model.Note;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;
import com.obdera.chinaacc.ebook.pad.read.model.PageBitmapCache;
import com.obdera.chinaacc.ebook.pad.read.model.PageCurlView;
import com.obdera.chinaacc.ebook.pad.read.model.PageIndex;
import com.obdera.chinaacc.ebook.pad.read.model.ReadAction;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadNoteStore;
import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;
import com.obdera.chinaacc.ebook.pad.read.model.TextSelection;
import com.obdera.chinaacc.ebook.pad.read.player.PlayController;
import com.obdera.chinaacc.ebook.pad.read.player.entity.MediaItem;
import com.obdera.chinaacc.ebook.pad.read.service.MobileClassLauncher;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.frame.activity.BaseActivity;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("NewApi")
public class ReadView extends View implements GestureDetector.OnGestureListener, ResourceDownloader.DownloadListener {
	/**
	 * Callbacks that hand menus, note editing and list display to the host screen. goNextPage,
	 * goPrevPage and several tap paths call the listener without a null check, so it must be set
	 * through setReadViewActionListener before pages are turned.
	 */
	public interface ReadViewActionListener {
		/**
		 * Called with false after each spread or chapter turn. Called with true when a reader
		 * without a purchase drags or taps past the last spread of a chapter whose next item
		 * exists and is not locked; in that case this view does not turn the page itself.
		 */
		void onChapterChange(boolean auto);

		void onCenterTap();

		/**
		 * The popup's note button calls this with type 0 and empty content; the selection is left
		 * in place so addNote can build the note from it.
		 */
		void editNote(int type, String noteContent);

		/**
		 * Called with tag 1 when exactly one note is found for the tapped id.
		 */
		void showNote(int tag, Note note);

		void showFaqAt(Faq faq, int type);

		void onHideMenu();

		/**
		 * Receives the answers stored for a tapped answer id, whether the id came straight from a
		 * tap or from the multi-choice menu.
		 */
		void showFaqList(ArrayList<Faq> faqList);

		/**
		 * Used instead of showNote when the tapped id has more than one note.
		 */
		void showNoteList(ArrayList<Note> noteList);

	}

	/**
	 * Static, so every ReadView shares it; setPageIndex keeps it even, pointing at the left page
	 * of the two-page spread.
	 */
	private static int pageIndex = 0;
	/**
	 * Static index into ReadDataManager's item list for the chapter shown; the setters and
	 * getHtmlIndex clamp negatives to 0.
	 */
	private static int htmlIndex = 0;
	/**
	 * Position of the last ACTION_DOWN; each drag distance and pageOffset is measured from it.
	 */
	private int downX;
	private int downY;
	private Context context;
	/**
	 * Set by onLongPress. While set, updatePageOffset turns no pages, and the next ACTION_UP only
	 * clears it, so lifting the finger after a long press is not read as a tap.
	 */
	private boolean isLongPress = false;
	/**
	 * Bitmap shown in the full-screen image overlay; it is recycled when showImage replaces it and
	 * in release.
	 */
	private Bitmap imageBitmap;
	/**
	 * Decoded size of the shown image; it is the 1x size that zoomIn and zoomOut scale from and
	 * limit against.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Image view bounds captured at ACTION_DOWN in the overlay; moveImage applies each drag
	 * relative to these, not to the bounds set by the last move.
	 */
	private int imageLeft;
	private int imageTop;
	private int imageRight;
	private int imageBottom;
	/**
	 * First-finger down point in the image overlay; the offsets passed to moveImage are measured
	 * from it.
	 */
	private float[] touchPoints;
	/**
	 * One of the IMAGE_TOUCH_ constants; it decides whether a move zooms, drags, or whether the
	 * lift closes the overlay.
	 */
	private int imageTouchMode = 0;
	private static final int IMAGE_TOUCH_NONE = 0;// 初始状态
	private static final int IMAGE_TOUCH_PINCH = 1;// 多点触控
	private static final int IMAGE_TOUCH_DRAG = 2;// 单点触控按下移动
	private LinearLayout.LayoutParams imageLayoutParams;
	/**
	 * Finger spacing at the last zoom step and on the current move; -1 from getPointerDistance is
	 * treated as no reading.
	 */
	private float lastSpacing;
	private float currentSpacing;
	/**
	 * Result of hitTestHandle at ACTION_DOWN. 0 means no handle was hit; any positive value makes
	 * later moves and the lift extend the selection until clickListener resets it.
	 */
	private int draggedHandle;
	private GestureDetector gestureDetector;
	private Bitmap markTopBitmap;
	private Bitmap markBottomBitmap;
	private LinearLayout popView;
	/**
	 * Largest distance from the down point reached in the current gesture, reset on ACTION_DOWN.
	 * Below touchSlop times density on both axes the gesture counts as a tap.
	 */
	private int maxMoveX = 0;
	private int maxMoveY = 0;
	private boolean isReady = false;
	/**
	 * Horizontal drag of a turn in pixels: positive moves toward the previous spread (finger
	 * dragged right), negative toward the next one, and 0 means no turn is in progress.
	 */
	public int pageOffset = 0;
	/**
	 * Last pageOffset drawn in cover mode, so a move that does not change the offset does not
	 * trigger a redraw.
	 */
	private int lastPageOffset = 0;
	// 翻页动画：0 平移，1 覆盖，2 卷页
	private int animType = 1;
	PageCurlView pageCurl;
	/**
	 * Cover mode: the spread drawn with the offset. It is the previous spread when turning back
	 * and the current one when turning forward. snapPage clears these fields once the turn is
	 * done.
	 */
	Bitmap firstBitmap;
	Bitmap secondBitmap;
	Bitmap firstBitmapRight;
	Bitmap secondBitmapRight;
	/**
	 * Cleared while the curl scroller animates, which stops onDraw from painting the middle slot's
	 * cached spread under the curl.
	 */
	boolean drawBitmaps = true;
	/**
	 * Entries of the form "sectionId:offset;" for the bookmarks that hasBookmarkOnPage found on
	 * this spread. It is emptied on each turn, and while it is non-empty addBookmark removes these
	 * bookmarks instead of adding one.
	 */
	public String bookmarkBuffer = "";
	/**
	 * Bookmark positions of the current chapter, loaded lazily by getBookMarkPids; null forces a
	 * reload. It is cleared only on chapter changes, since the list is per chapter.
	 */
	public List<String> bookmarkPids;
	/**
	 * Scaled by ReadPaints.density as the tap/drag threshold. In tap-to-turn it is also the count
	 * and pixel size of the synthetic move steps.
	 */
	private int touchSlop = 10;
	private NoteManager noteManager = new NoteManager();
	ReadViewActionListener actionListener;
	/**
	 * Set when a drag has already turned a page or changed chapter, so the rest of that gesture's
	 * moves and its lift are swallowed.
	 */
	private boolean ignoreTouch = false;

	/**
	 * initView runs before the context field is assigned; initView itself uses getContext(), so
	 * the order does not matter to it.
	 */
	public ReadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		this.context = context;
	}

	public ReadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		this.context = context;
	}

	public ReadView(Context context) {
		super(context);
		initView();
		this.context = context;
	}

	/**
	 * 长按游标处理
	 */
	private Runnable mLongPressRunnable;
	/** 保存长按次数 */
	private int mCounter;
	/** 保存是否手指已松开事件 */
	private boolean isReleased;
	/** 保存是否手指移动事件 */
	private boolean isMoved;

	private void initView() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		// Posted on every ACTION_DOWN with the system long-press timeout; it fires only for the
		// newest press that is still held and has not moved.
		mLongPressRunnable = new Runnable() {

			@Override
			public void run() {
				// Each ACTION_DOWN adds one to mCounter and each run subtracts one. Example: press
				// A posts a run (counter 1) and lifts, press B posts another (counter 2); A's run
				// leaves 1 and does nothing, B's run reaches 0 and may fire.
				mCounter--;
				Logger.debug("ReadView", "mLongPressRunnable run...mCounter = " + mCounter + " isReleased = "
						+ isReleased + " isMoved = " + isMoved);
				if (mCounter <= 0 && !isReleased && !isMoved) {
					performLongClick();
					Logger.debug("ReadView", "performLongClick()");
				}
			}
		};

		// Registers this view to receive onDownloaded for images queued by handleLinkClick.
		ResourceDownloader.getInstance().setListener(this);
		// Turn mode from settings: 0 shift, 1 cover, 2 curl. drawPages draws only for 1 and 2,
		// while in mode 0 a release turns the spread at once.
		animType = AppSettings.getInstance().getModelOfTurnPage();
		pageOffset = 0;
		pageCurl = new PageCurlView(getContext());
		// The gesture detector supplies onLongPress; onTouchEvent feeds it every event it handles
		// itself.
		gestureDetector = new GestureDetector(this);
		// Selection handle images; their heights also offset handle drags and the popup's
		// position.
		markTopBitmap = loadBitmap(getContext(), R.drawable.btn_read_mark_top);
		markBottomBitmap = loadBitmap(getContext(), R.drawable.btn_read_mark_bottom);
	}

	public static Bitmap loadBitmap(Context context, int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	/**
	 * Draws nothing of the book when ReadDataManager reports the current page cannot be loaded.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// 当前页不可加载时只做默认绘制
		if (!ReadDataManager.canLoadPage(getContext(), htmlIndex, pageIndex)) {
			super.onDraw(canvas);
			return;
		}
		// While a turn is in progress the frame comes entirely from drawPages; at rest the middle
		// slot's two halves are drawn side by side.
		if (pageOffset < 0) {
			drawPages(canvas, pageOffset);
		} else if (pageOffset > 0) {
			drawPages(canvas, pageOffset);
		} else {
			// Nothing is drawn at rest until the middle slot reports loadState 1 with both halves
			// present.
			if (PageBitmapCache.getInstance(2).loadState != 1
					|| PageBitmapCache.getInstance(2).leftBitmap == null
					|| PageBitmapCache.getInstance(2).rightBitmap == null) {
				return;
			}
			// The right half starts at half the screen width, e.g. x = 640 on a 1280-pixel screen.
			if (drawBitmaps) {
				canvas.drawBitmap(PageBitmapCache.getInstance(2).leftBitmap, 0f, 0f,
						new Paint());
				canvas.drawBitmap(PageBitmapCache.getInstance(2).rightBitmap,
						ReadPaints.screenWidth / 2, 0, new Paint());
			}
			// Selection handles are drawn over the spread even while drawBitmaps is false.
			TextSelection.getInstance().drawHandles(canvas, markTopBitmap, markBottomBitmap);

		}
		super.onDraw(canvas);
	}

	private void drawPages(Canvas canvas, int offset) {
		// A positive offset is shifted left by a full screen width so the previous spread slides
		// in from the left. Example with width 1280 and offset 300: it is drawn at -980. A
		// negative offset such as -300 draws the current spread at -300, uncovering the next one
		// beneath it.
		if (offset > 0) {
			offset = offset - ReadPaints.screenWidth;
		}

		if (animType == 1) {
			// The fixed spread is drawn first so that the moving spread covers it; swapping the
			// order would hide the sliding page.
			if (secondBitmap != null && !secondBitmap.isRecycled()) {
				canvas.drawBitmap(secondBitmap, 0f, 0f, new Paint());
				canvas.drawBitmap(secondBitmapRight, ReadPaints.screenWidth / 2, 0, new Paint());
			}

			if (firstBitmap != null && !firstBitmap.isRecycled()) {
				canvas.drawBitmap(firstBitmap, offset, 0, new Paint());
				canvas.drawBitmap(firstBitmapRight, ReadPaints.screenWidth / 2 + offset, 0, new Paint());
			}
		} else if (animType == 2) {

			// The curl view draws from the bitmaps and touch point given to it in updatePageOffset
			// and computeScroll.
			pageCurl.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag = false;
		// A gesture marked to be ignored is swallowed up to its lift; a new ACTION_DOWN clears the
		// mark and is then handled normally.
		if (ignoreTouch) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				ignoreTouch = false;
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ignoreTouch = false;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Logger.debug("ReadView", "ACTION_DOWN");
			maxMoveX = 0;
			maxMoveY = 0;
		}
		// With a selection shown, a down either grabs a handle or, when it hits none, clears the
		// selection and its popup.
		if (event.getAction() == MotionEvent.ACTION_DOWN && TextSelection.getInstance().hasSelection()) {
			draggedHandle = TextSelection.getInstance().hitTestHandle((int) event.getX(), (int) event.getY());
			if (draggedHandle == 0) {
				TextSelection.getInstance().clearSelection();
				removePopView();
				invalidate();
			} else {
				flag = true;
			}
		} else if (draggedHandle > 0 && (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)) {
			int y = 0;
			if (draggedHandle != 3) {
				if (draggedHandle == 1) {
					y = (int) event.getY() - markTopBitmap.getHeight() / 2;
				} else if (draggedHandle == 2) {
					y = (int) event.getY() + markTopBitmap.getHeight() / 2;
				}
				// The target y is shifted by one mark height, plus for handle 1 and minus for the
				// others. With a 48-pixel mark and the finger at y 400, handle 1 extends to 448
				// and handle 2 to 352. Handle 3 skips extending.
				TextSelection.getInstance().extendSelection(
						draggedHandle,
						(int) event.getX(),
						(int) event.getY()
								+ (draggedHandle == 1 ? markTopBitmap.getHeight() : 0 - markTopBitmap
										.getHeight()));
				invalidate();
			}

			// The popup is hidden while a handle moves and placed again at the new selection on
			// lift.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				removePopView();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				showPopView();
			}
			flag = true;
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A down during a turn in progress: in curl mode the curl is finished at once, and
				// the turn is kept when the scroller's final x lies past half the width on the
				// drag's side. Other modes return false, so the rest of this gesture is not
				// delivered and the running snap finishes.
				if (pageOffset != 0) {
					if (animType == 2) {
						if (PageBitmapCache.getInstance(2).loadState == 1
								|| PageBitmapCache.getInstance(2).loadState == 2) {
							pageCurl.reset();
							drawBitmaps = true;
							if (pageOffset > 0 && pageCurl.scroller.getFinalX() > ReadPaints.screenWidth / 2) {
								goPrevPage();
							} else if (pageOffset < 0 && pageCurl.scroller.getFinalX() < ReadPaints.screenWidth / 2) {
								goNextPage();
							}
							pageOffset = 0;
							lastPageOffset = 0;
						}
					} else {
						return flag;
					}
				}
			}
			// Starts the long-press timer. isReleased and isMoved are reset so only this press
			// decides whether the runnable fires.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Logger.debug("ReadView", "ACTION_DOWN downX = " + downX + " downY = " + downY);
				downX = (int) event.getX();
				downY = (int) event.getY();
				mCounter += 1;
				isReleased = false;
				isMoved = false;
				postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Logger.debug("ReadView", "ACTION_UP isLongPress = " + isLongPress);
				// Marking the release stops any long-press runnable still pending from firing.
				isReleased = true;
				if (isLongPress) {
					isLongPress = false;
					return true;
				} else {
					// With no drag under way the lift is tested as a tap; otherwise the drag is
					// finished below.
					if (pageOffset == 0) {
						// 这里将检测上页，下页，翻页，和超链接
						if (maxMoveX < touchSlop * ReadPaints.density && maxMoveY < touchSlop * ReadPaints.density) {
							// Links at the tapped point come first; only when none is handled does
							// the tap open the menu or turn the page.
							if (!handleLinkClick(TextSelection.getInstance().hitTestContent(getContext(), (int) event.getX(),
									(int) event.getY()), (int) event.getY())) {
								if (actionListener != null) {
									// Taps inside the content rectangle go to the host as a centre
									// tap; other taps outside it turn the page.
									if (ReadPaints.contentRect.contains((int) event.getX(), (int) event.getY())) {
										actionListener.onCenterTap();
									} else {
										// 这里调用翻页
										boolean result = false;
										// Beyond three quarters of the width the tap turns forward
										// by feeding updatePageOffset ten synthetic moves stepping
										// 10 pixels left. Example at density 2 with a tap at x
										// 1100: the steps run 1100, 1090 … 1010, and the offset
										// starts at -30 once it passes -20, ending at -90.
										if (event.getX() > ReadPaints.screenWidth / 4 * 3) {
											MotionEvent temp = MotionEvent.obtain(SystemClock.uptimeMillis(),
													SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, event.getX()
															- touchSlop, event.getY(), 0);
											result = true;
											// The loop stops on the first false, which means there
											// is no page that way or a chapter change already took
											// over.
											for (int i = 0; i < touchSlop; i++) {
												temp.setLocation(event.getX() - i * touchSlop, event.getY());
												result = updatePageOffset(temp);
												if (!result) {
													break;
												}
											}
										} else {
											// Any other tap outside the content rectangle steps
											// right in the same way and turns back.
											MotionEvent temp = MotionEvent.obtain(SystemClock.uptimeMillis(),
													SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, event.getX()
															+ touchSlop, event.getY(), 0);
											result = true;
											for (int i = 0; i < touchSlop; i++) {
												temp.setLocation(event.getX() + i * touchSlop, event.getY());
												result = updatePageOffset(temp);
												if (!result) {
													break;
												}
											}
										}
										// Once the synthetic drag has started a turn, it ends the
										// same way as a real drag: cover mode snaps, curl mode
										// hands over to the curl, shift mode turns at once.
										if (result) {
											if (animType == 1) {
												snapPage();
											} else if (animType == 2) {
												if (pageCurl.onDrag(this, event, pageOffset)) {

												}
											} else {

												// 简单模式
												if (pageOffset < 0) {
													// Shift mode: a reader without a purchase on the
													// last spread of a chapter is sent to the host by
													// onChapterChange(true) when the next chapter exists
													// and is not locked. Example: 10 sections and
													// pageIndex 8 gives 10 − 2 ≤ 8, so the check
													// applies.
													if (!ReadActivity.isBuy) {
														if (ReadDataManager.getInstance().getItems().get(htmlIndex).sections.size() - 2 <= pageIndex) {
															if (ReadDataManager.getInstance().getItems().size() > htmlIndex + 1
																	&& !ReadDataManager.getInstance().getItems().get(htmlIndex + 1).locked) {
																actionListener.onChapterChange(true);
																drawBitmaps = true;
																pageOffset = 0;
																lastPageOffset = 0;
																return flag;
															}
														}
													}
													goNextPage();
												} else if (pageOffset > 0) {
													goPrevPage();
												}
												pageOffset = 0;
												lastPageOffset = 0;
												invalidate();
											}
										}
									}
								}
							}
						}
					} else {
						// A real drag that started a turn finishes by the same rules as the tap
						// path above.
						if (animType == 1) {
							snapPage();
						} else if (animType == 2) {
							if (pageCurl.onDrag(this, event, pageOffset)) {

							}
						} else {

							// 简单模式
							if (pageOffset < 0) {
								if (!ReadActivity.isBuy) {
									if (ReadDataManager.getInstance().getItems().get(htmlIndex).sections.size() - 2 <= pageIndex) {
										if (ReadDataManager.getInstance().getItems().size() > htmlIndex + 1
												&& !ReadDataManager.getInstance().getItems().get(htmlIndex + 1).locked) {
											actionListener.onChapterChange(true);
											drawBitmaps = true;
											pageOffset = 0;
											lastPageOffset = 0;
											return flag;
										}
									}
								}
								goNextPage();
							} else if (pageOffset > 0) {
								goPrevPage();
							}
							pageOffset = 0;
							lastPageOffset = 0;
							invalidate();
						}
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Moves past the threshold set isMoved, which keeps the pending long-press
				// runnable from firing.
				updatePageOffset(event);
				if (!isMoved) {
					if (maxMoveX >= touchSlop * ReadPaints.density || maxMoveY >= touchSlop * ReadPaints.density) {
						isMoved = true;
						Logger.debug("ReadView", "isMoved = true");
					}

				}
			}
			// Every event not taken by a handle drag also reaches the gesture detector, which
			// supplies onLongPress.
			gestureDetector.onTouchEvent(event);
			flag = true;
		}

		return flag;
	}

	// 跳到下一页
	public void goNextPage() {

		// When the right slot holds no loaded spread, the turn goes straight to the first spread
		// of the next chapter item.
		if (PageBitmapCache.getInstance(3).loadState != 1) {

			getCruPageBitmap();
			bookmarkBuffer = "";
			bookmarkPids = null;

			setHtmlIndex(htmlIndex + 1);
			setPageIndex(0);
			ReadDataManager.getInstance().releaseDistantItems(htmlIndex);

			// 章节改变
			actionListener.onChapterChange(false);
			afterPageTurn();
			return;
		}
		// Another spread exists in this chapter while sections.size() − 2 > pageIndex. With 7
		// sections, pageIndex 4 moves to 6; at 6 the test is 5 > 6, so the chapter is left.
		if (ReadDataManager.getInstance().getItems().get(htmlIndex).sections.size() - 2 > pageIndex) {

			getCruPageBitmap();

			bookmarkBuffer = "";
			// bookmarkPids is kept here because the cached list covers the whole chapter.
			setPageIndex(pageIndex + 2);

			// 状态没改变，但页面改变了
			actionListener.onChapterChange(false);

		} else {
			// The next chapter is entered only when one exists and the current one has sections;
			// otherwise the call stays on the last spread.
			if (ReadDataManager.getInstance().getItems().size() - 1 > htmlIndex
					&& ReadDataManager.getInstance().getItems().get(htmlIndex).sections.size() > 0) {
				getCruPageBitmap();
				bookmarkBuffer = "";
				bookmarkPids = null;
				setHtmlIndex(htmlIndex + 1);
				setPageIndex(0);
				ReadDataManager.getInstance().releaseDistantItems(htmlIndex);

				actionListener.onChapterChange(false);
			}
		}
		afterPageTurn();
	}

	/**
	 * Returns false when the drag cannot go on: there is no page that way, the turn already
	 * happened, or a chapter change was handed to the host. Otherwise it updates pageOffset and
	 * returns true.
	 */
	public boolean updatePageOffset(MotionEvent event) {
		// During a long press no page turns, but true is returned so tap-to-turn loops keep going.
		if (isLongPress) {
			return true;
		} else {
			// Keeps the largest distance from the down point on each axis for the tap and
			// long-press tests.
			maxMoveX = (int) (maxMoveX > Math.abs(downX - event.getX()) ? maxMoveX : Math.abs(downX - event.getX()));
			maxMoveY = (int) (maxMoveY > Math.abs(downY - event.getY()) ? maxMoveY : Math.abs(downY - event.getY()));
			if (animType == 0) {
				// A turn starts only after the threshold is passed, and only toward a slot in
				// loadState 1 or 2. loadState 3 posts the no-page message after 300 ms, removing
				// any queued copy first so repeated moves show it once.
				if (pageOffset == 0) {
					if (event.getX() - downX > touchSlop * ReadPaints.density) {
						if (PageBitmapCache.getInstance(1).loadState == 1
								|| PageBitmapCache.getInstance(1).loadState == 2) {
							pageOffset = (int) (event.getX() - downX);
						} else if (PageBitmapCache.getInstance(1).loadState == 3) {
							handler.removeMessages(HANDLER_MESSAGE_NO_LEFT_PAGE);
							handler.sendEmptyMessageDelayed(HANDLER_MESSAGE_NO_LEFT_PAGE, 300);
							return false;
						}
					} else if (event.getX() - downX < -touchSlop * ReadPaints.density) {
						if (PageBitmapCache.getInstance(3).loadState == 1
								|| PageBitmapCache.getInstance(3).loadState == 2) {
							pageOffset = (int) (event.getX() - downX);
						} else if (PageBitmapCache.getInstance(3).loadState == 3) {
							handler.removeMessages(HANDLER_MESSAGE_NO_RIGHT_PAGE);
							handler.sendEmptyMessageDelayed(HANDLER_MESSAGE_NO_RIGHT_PAGE, 300);
							return false;
						}
					}
				} else if (pageOffset > 0) {
					// Once started, the side is fixed: dragging back past the start point clamps
					// the offset to 1 or -1 instead of switching spreads. Example: down at 500 and
					// now at 480 gives -20, which becomes 1.
					pageOffset = (int) (event.getX() - downX);
					if (pageOffset <= 0) {
						pageOffset = 1;
					}
				} else if (pageOffset < 0) {
					pageOffset = (int) (event.getX() - downX);
					if (pageOffset >= 0) {
						pageOffset = -1;
					}
				}
			} else if (animType == 1 || animType == 2) {
				if (pageOffset == 0) {
					if (event.getX() - downX > touchSlop * ReadPaints.density) {
						if (PageBitmapCache.getInstance(1).loadState == 1
								|| PageBitmapCache.getInstance(1).loadState == 2) {

							// Cover mode takes the bitmaps from the slots at the start of the
							// drag; drawPages paints from these fields until snapPage clears them.
							if (animType == 1) {
								firstBitmap = PageBitmapCache.getInstance(1).leftBitmap;
								secondBitmap = PageBitmapCache.getInstance(2).leftBitmap;
								firstBitmapRight = PageBitmapCache.getInstance(1).rightBitmap;
								secondBitmapRight = PageBitmapCache.getInstance(2).rightBitmap;
								pageOffset = (int) (event.getX() - downX);
							} else {
								// Curl mode with the previous slot in loadState 2 turns at once
								// without animation and ignores the rest of the gesture.
								if (PageBitmapCache.getInstance(1).loadState == 2) {
									goPrevPage();
									invalidate();
									ignoreTouch = true;
									return false;

								}
								firstBitmap = PageBitmapCache.getInstance(1).leftBitmap;
								secondBitmap = PageBitmapCache.getInstance(2).leftBitmap;
								firstBitmapRight = PageBitmapCache.getInstance(1).rightBitmap;
								secondBitmapRight = PageBitmapCache.getInstance(2).rightBitmap;
								pageOffset = (int) (event.getX() - downX);
								// The curl view gets bitmaps only when all four halves exist, but
								// it always gets the touch point and the drag.
								if (firstBitmap != null && secondBitmap != null && firstBitmapRight != null && secondBitmapRight != null) {
									pageCurl.setBitmaps(firstBitmap, firstBitmapRight, secondBitmap, secondBitmapRight);
									invalidate();
								}
								pageCurl.setTouchPoint(event.getX(), event.getY(), pageOffset);
								pageCurl.onDrag(this, event, pageOffset);
							}

						} else if (PageBitmapCache.getInstance(1).loadState == 3) {
							handler.removeMessages(HANDLER_MESSAGE_NO_LEFT_PAGE);
							handler.sendEmptyMessageDelayed(HANDLER_MESSAGE_NO_LEFT_PAGE, 300);
							return false;
						}
					} else if (event.getX() - downX < -touchSlop * ReadPaints.density) {
						// 覆盖模式下先检查下一章是否需要购买
						if (animType == 1 && !ReadActivity.isBuy
								&& ReadDataManager.getInstance().getItems().get(htmlIndex).sections.size() - 2 <= pageIndex
								&& ReadDataManager.getInstance().getItems().size() > htmlIndex + 1
								&& !ReadDataManager.getInstance().getItems().get(htmlIndex + 1).locked) {
							// Cover mode runs this purchase check before the slot's load state, so
							// the host is told of the chapter change even when the next slot is
							// not loaded.
							actionListener.onChapterChange(true);
							drawBitmaps = true;
							pageOffset = 0;
							lastPageOffset = 0;
							ignoreTouch = true;
							return false;
						}
						if (PageBitmapCache.getInstance(3).loadState == 1
								|| PageBitmapCache.getInstance(3).loadState == 2) {

							if (!ReadActivity.isBuy) {
								if (ReadDataManager.getInstance().getItems().get(htmlIndex).sections.size() - 2 <= pageIndex) {
									if (ReadDataManager.getInstance().getItems().size() > htmlIndex + 1
											&& !ReadDataManager.getInstance().getItems().get(htmlIndex + 1).locked) {
										actionListener.onChapterChange(true);
										drawBitmaps = true;
										pageOffset = 0;
										lastPageOffset = 0;
										ignoreTouch = true;
										return false;
									}
								}
							}

							// Turning forward, the current spread is the one that moves and the
							// next spread lies beneath it.
							if (animType == 1) {
								firstBitmap = PageBitmapCache.getInstance(2).leftBitmap;
								secondBitmap = PageBitmapCache.getInstance(3).leftBitmap;
								firstBitmapRight = PageBitmapCache.getInstance(2).rightBitmap;
								secondBitmapRight = PageBitmapCache.getInstance(3).rightBitmap;
								pageOffset = (int) (event.getX() - downX);
							} else {
								// Curl mode with the next slot in loadState 2 turns at once, as in
								// the backward case.
								if (PageBitmapCache.getInstance(3).loadState == 2) {
									goNextPage();
									invalidate();
									ignoreTouch = true;
									return false;
								}
								firstBitmap = PageBitmapCache.getInstance(2).leftBitmap;
								secondBitmap = PageBitmapCache.getInstance(3).leftBitmap;
								firstBitmapRight = PageBitmapCache.getInstance(2).rightBitmap;
								secondBitmapRight = PageBitmapCache.getInstance(3).rightBitmap;
								pageOffset = (int) (event.getX() - downX);
								if (firstBitmap != null && secondBitmap != null && firstBitmapRight != null && secondBitmapRight != null) {
									pageCurl.setBitmaps(firstBitmap, firstBitmapRight, secondBitmap, secondBitmapRight);
									invalidate();
								}
								pageCurl.setTouchPoint(event.getX(), event.getY(), pageOffset);
								pageCurl.onDrag(this, event, pageOffset);
							}
						} else if (PageBitmapCache.getInstance(3).loadState == 3) {
							handler.removeMessages(HANDLER_MESSAGE_NO_RIGHT_PAGE);
							handler.sendEmptyMessageDelayed(HANDLER_MESSAGE_NO_RIGHT_PAGE, 300);
							return false;
						}
					}
				} else if (pageOffset > 0) {
					// After the start, moves only update the offset, clamped so it keeps its sign,
					// and feed the curl in mode 2.
					pageOffset = (int) (event.getX() - downX);
					if (pageOffset <= 0) {
						pageOffset = 1;
					}
					if (animType == 2) {
						pageCurl.onDrag(this, event, pageOffset);
					}

				} else if (pageOffset < 0) {
					pageOffset = (int) (event.getX() - downX);
					if (pageOffset >= 0) {
						pageOffset = -1;
					}
					if (animType == 2) {
						pageCurl.onDrag(this, event, pageOffset);
					}
				}

				// Cover mode redraws only when the offset changed since the last frame.
				if (animType == 1 && lastPageOffset != pageOffset) {
					lastPageOffset = pageOffset;
					invalidate();
				}
			}
			return true;
		}

	}

	// 跳到前一页
	public void goPrevPage() {

		// When the left slot has no loaded spread, the turn goes to the first spread of the
		// previous chapter item, not to its last one.
		if (PageBitmapCache.getInstance(1).loadState != 1) {

			getCruPageBitmap();

			bookmarkBuffer = "";
			bookmarkPids = null;

			setHtmlIndex(htmlIndex - 1);
			setPageIndex(0);
			ReadDataManager.getInstance().releaseDistantItems(htmlIndex);
			actionListener.onChapterChange(false);
			return;
		}
		// pageIndex is even, so any positive value has an earlier spread in this chapter two pages
		// back.
		if (pageIndex > 0) {

			getCruPageBitmap();
			bookmarkBuffer = "";

			setPageIndex(pageIndex - 2);
			actionListener.onChapterChange(false);
		} else {
			// From the first spread of a chapter, the turn enters the previous chapter only when
			// one exists.
			if (htmlIndex > 0) {
				getCruPageBitmap();
				bookmarkBuffer = "";
				bookmarkPids = null;
				setHtmlIndex(htmlIndex - 1);
				// The last spread of the previous chapter is found by rounding its last section
				// index down to even. With 7 sections 6 stays 6; with 8 sections 7 becomes 6.
				int tempa = ReadDataManager.getInstance().getItems().get(htmlIndex).getSections(getContext()).size() - 1;
				setPageIndex(tempa / 2 * 2);
				ReadDataManager.getInstance().releaseDistantItems(htmlIndex);
				actionListener.onChapterChange(false);
			}
		}
	}

	private void getCruPageBitmap() {
	}

	private void afterPageTurn() {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/*
	 * Long press 长按事件
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		// Text is selected only when the finger has moved less than the threshold horizontally;
		// isLongPress then swallows the coming lift.
		Logger.debug("ReadView", "onLongPress");
		if (maxMoveX < touchSlop * ReadPaints.density) {
			Logger.debug("ReadView", "onLongPress showPopView");
			isLongPress = true;
			TextSelection.getInstance().selectAtLine((int) e.getX(), (int) e.getY());
			invalidate();

			showPopView();
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	/**
	 * Detaches the selection popup if it is attached; it stays inflated for reuse.
	 */
	private void removePopView() {
		if (popView != null && popView.getParent() != null) {
			((ViewGroup) popView.getParent()).removeView(popView);
		}
	}

	/**
	 * Popup size in pixels, worked out from 340 × 60 dp each time the popup is attached.
	 */
	private int popupWidth;
	private int popupHeight;

	/*
	 * 长按选中文字弹出框
	 */
	private void showPopView() {

		// Without a selection nothing is shown; the popup is placed around the selection's bounds.
		if (!TextSelection.getInstance().hasSelection()) {
			return;
		}
		// Horizontal centre of the selection, which the popup is centred on when it fits.
		int cx = (TextSelection.getInstance().selLeft + TextSelection.getInstance().selRight) / 2;
		int selTop = TextSelection.getInstance().selTop;
		int selBottom = TextSelection.getInstance().selBottom;

		// The popup is inflated once and reused. When asking is disabled, the ask button is hidden
		// and the note button takes a different background.
		if (popView == null) {
			popView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_popview, null);
			popView.findViewById(R.id.pop_faq_btn).setOnClickListener(clickListener);
			popView.findViewById(R.id.note_btn).setOnClickListener(clickListener);
			popView.findViewById(R.id.high_btn).setOnClickListener(clickListener);
			popView.findViewById(R.id.line_btn).setOnClickListener(clickListener);
			if (!FeatureFlags.isAskEnabled()) {
				popView.findViewById(R.id.pop_faq_btn).setVisibility(View.GONE);
				popView.findViewById(R.id.note_btn).setBackgroundResource(R.drawable.read_btn_notes);
			}
		}

		// Placement runs only when the popup is detached. It fills the parent, and its left and
		// top padding act as the popup's top-left corner.
		if (popView.getParent() == null) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// At density 2 the popup is 680 × 120 pixels.
			popupWidth = (int) (340 * ReadPaints.density);
			popupHeight = (int) (60 * ReadPaints.density);

			// A selection shorter than the popup goes below it when selTop + selBottom is less
			// than the view height, i.e. when its centre is in the upper half; otherwise it goes
			// above. Example: height 1600 and a selection from 300 to 360 gives 660, so below, at
			// 360 plus the mark height.
			if (selBottom - selTop < popupHeight) {
				// 在选中下方
				if (selTop + selBottom < getHeight()) {
					// Horizontally the popup is clamped to the view: left edge at 0, or right edge
					// at the view's width, or else centred on cx. Example: cx 200 with a 680-pixel
					// popup gives 200 − 340 < 0, so 0.
					if (cx - popupWidth / 2 < 0) {
						popView.setPadding(0, selBottom + markBottomBitmap.getHeight(), 0, 0);
					} else if (cx + popupWidth / 2 > getWidth()) {
						popView.setPadding(getWidth() - popupWidth, selBottom + markBottomBitmap.getHeight(), 0, 0);
					} else {
						popView.setPadding(cx - popupWidth / 2, selBottom + markBottomBitmap.getHeight(), 0, 0);
					}
				} else {
					// 在选中上方
					if (cx - popupWidth / 2 < 0) {
						// Placed above, the popup clears the selection's top by its own height
						// plus one handle image.
						popView.setPadding(0, selTop - popupHeight - markBottomBitmap.getHeight(), 0, 0);
					} else if (cx + popupWidth / 2 > getWidth()) {
						popView.setPadding(getWidth() - popupWidth, selTop - popupHeight - markBottomBitmap.getHeight(), 0, 0);
					} else {
						popView.setPadding(cx - popupWidth / 2, selTop - popupHeight - markBottomBitmap.getHeight(), 0, 0);
					}
				}
			} else {
				// 在选中中间
				if (cx - popupWidth / 2 < 0) {
					// A selection taller than the popup gets it centred on the selection's
					// vertical middle.
					popView.setPadding(0, selTop + (selBottom - selTop) / 2 - popupHeight / 2, 0, 0);
				} else if (cx + popupWidth / 2 > getWidth()) {
					popView.setPadding(getWidth() - popupWidth, selTop + (selBottom - selTop) / 2 - popupHeight / 2, 0, 0);
				} else {
					popView.setPadding(cx - popupWidth / 2, selTop + (selBottom - selTop) / 2 - popupHeight / 2, 0, 0);
				}
			}

			((ViewGroup) getParent()).addView(popView, layoutParams);
		}
	}

	/**
	 * Handles both the selection popup's buttons and the rows of the menu built by
	 * handleLinkClick. Paths that fall through to the end clear the selection and reload page
	 * marks.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Resetting draggedHandle keeps later moves from being read as handle drags.
			draggedHandle = 0;
			if (v.getId() == R.id.pop_faq_btn) {
				// Asking requires a purchase; otherwise a buy dialog is shown. The context must be
				// a BaseActivity for its fragment manager.
				if (ReadActivity.isBuy) {
					removePopView();
					actionListener.onHideMenu();
				} else {
					Toast.makeText(getContext(), R.string.please_buy_book, Toast.LENGTH_SHORT).show();
					BuyDialogFragment buyDialog = new BuyDialogFragment();
					Bundle args = new Bundle();
					args.putString("bookid", ReadActivity.bookId);
					buyDialog.setArguments(args);

					buyDialog.show(((BaseActivity) getContext()).getSupportFragmentManager(), "buyDialogFragment");
				}
				return;
			} else if (v.getId() == R.id.note_btn) {
				// Returns before clearSelection so that the host's editor can later call addNote,
				// which builds the note from the selection still held.
				removePopView();
				actionListener.editNote(0, "");
				return;
			} else if (v.getId() == R.id.high_btn) {
				// Highlights use type 3 and underlines type 2; each goes to its ReadNoteStore list
				// and to NoteManager for storage.
				ReadAction action = TextSelection.getInstance().buildNote(getUid(), 3);
				action.htmlIndex = htmlIndex;
				action.type = 3;
				ReadNoteStore.getInstance().highlights.add(action);
				noteManager.addAction(action);
			} else if (v.getId() == R.id.line_btn) {
				ReadAction action = TextSelection.getInstance().buildNote(getUid(), 2);
				action.htmlIndex = htmlIndex;
				action.type = 2;
				ReadNoteStore.getInstance().underlines.add(action);
				noteManager.addAction(action);
			} else if (v.getId() == R.id.look_note) {
				// The menu rows carry the ids set as tags in handleLinkClick.
				removeDeletePopView();
				ArrayList<Note> noteList = noteManager.getNotesById((String) v.getTag());
				if (noteList != null) {
					if (noteList.size() == 1) {
						actionListener.showNote(1, noteList.get(0));
					} else {
						actionListener.showNoteList(noteList);
					}
				}
				return;
			} else if (v.getId() == R.id.delete_high) {
				// Highlight and underline rows delete by the id in their tag; the shared tail then
				// reloads the page so the mark disappears.
				removeDeletePopView();
				if (v.getTag() != null) {
					noteManager.deleteNote((String) v.getTag());
				}
			} else if (v.getId() == R.id.delete_wave) {
				removeDeletePopView();
				if (v.getTag() != null) {
					noteManager.deleteNote((String) v.getTag());
				}
			} else if (v.getId() == R.id.del) {
				removeDeletePopView();
			} else if (v.getId() == R.id.look_faq) {
				removeDeletePopView();
				if (v.getTag() != null) {
					// Answers are looked up by the id in the row's tag.
					UserFaqDao dao = new UserFaqDao();
					ArrayList<Faq> itemList = dao.getFaqsByOid((String) v.getTag());
					if (itemList != null && itemList != null) {
						actionListener.showFaqList(itemList);
					}
				}
			}

			// Common tail: drops the selection and popup, then reloads notes and all three slots
			// so new or deleted marks show.
			TextSelection.getInstance().clearSelection();
			removePopView();
			updatePageState();
			invalidate();

		}
	};

	private static final int HANDLER_MESSAGE_SNAP_PAGE = 1506;
	private static final int HANDLER_MESSAGE_NO_LEFT_PAGE = 1517;
	private static final int HANDLER_MESSAGE_NO_RIGHT_PAGE = 1518;

	/**
	 * Created on the thread that constructs the view. A snap message steps the cover animation one
	 * frame per message; the two no-page messages show feedback.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_MESSAGE_SNAP_PAGE) {
				snapPage();
			} else if (msg.what == HANDLER_MESSAGE_NO_LEFT_PAGE) {
				Toast.makeText(getContext(), "已经是第一页", Toast.LENGTH_SHORT).show();
			} else if (msg.what == HANDLER_MESSAGE_NO_RIGHT_PAGE) {
				// No next page: a share popup is shown at the bottom centre instead of a toast.
				popupWindow = new SharePopupWindow(getContext());
				popupWindow.showAtLocation(ReadView.this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		}
	};

	/**
	 * Builds a note from the current selection; when buildNote returns null nothing is stored and
	 * the selection is kept.
	 */
	public void addNote(String noteContent) {
		ReadAction noteAction = TextSelection.getInstance().buildNote(getUid(), 4);
		if (noteAction != null) {
			noteAction.noteContent = noteContent;
			noteAction.htmlIndex = htmlIndex;
			noteAction.type = 4;
			ReadNoteStore.getInstance().notes.add(noteAction);
			noteManager.addAction(noteAction);
			Note note = new Note();
			note.setBookId(noteAction.bookId);
			note.setBookName(ReadDataManager.getInstance().name);
			note.setChapterId(noteAction.chapterId);
			note.setChapterName(noteAction.chapterName);
			note.setNoteContent(noteContent);
			// Each note gets a random id. The section id and name come from the current chapter
			// item, and the book name from ReadDataManager.
			note.setNoteId(UUID.randomUUID().toString());
			note.setOid(noteAction.oid);
			note.setSelectionId(ReadDataManager.getInstance().getItems().get(getHtmlIndex()).bookId);
			note.setSelectionName(ReadDataManager.getInstance().getItems().get(getHtmlIndex()).chapterName);
			note.setSubmitDate(noteAction.date);

			noteManager.addNote(note);
			TextSelection.getInstance().clearSelection();
			updatePageState();
			invalidate();
		}
	}

	/**
	 * Share popup shown when there is no next page; release and dismissOverlay close it.
	 */
	private SharePopupWindow popupWindow;

	// 处理点击到的图片、视频、试题、笔记、划线和问答链接
	private boolean handleLinkClick(Map<Integer, Object> links, int type) {
		// An empty map returns false, so the caller treats the tap as a menu tap or a page turn.
		if (links.size() == 0) {
			return false;
		}
		// Keys are checked in a fixed order: image at 5, icon at 9, record at 10, exam ids, then
		// note, highlight, underline and answer ids. The first match wins.
		ImageElement image = null;
		Object temp = links.get(5);
		if (temp != null && (temp instanceof ImageElement)) {
			image = (ImageElement) links.get(5);
		}

		// Paths of three characters or fewer are not treated as images.
		if (image != null && StringUtils.isNotEmpty(image.imagePath) && image.imagePath.length() > 3) {
			if (image.loaded) {
				// A loaded image is opened from the local book folder, dropping the path's first
				// two characters. Example: "../img/a.png" becomes "<root>/<bookId>/img/a.png".
				showImage((ReadActivity.isBuy ? ReadActivity.purchasedBookRoot : ReadActivity.trialBookRoot) + "/"
						+ ReadActivity.bookId + image.imagePath.substring(2));
			} else {
				// Images not yet stored need the network. The download is queued under the key
				// "htmlIndex-text", which onDownloaded compares with the slots' section ids to
				// pick the spread to redraw.
				if (!NetworkUtils.isNetworkAvailable(getContext())) {
					Toast.makeText(getContext(), "亲，请检查您的网络！", Toast.LENGTH_SHORT).show();
					return true;
				}
				Toast.makeText(getContext(), "图片获取中。。。", Toast.LENGTH_SHORT).show();
				String tag = htmlIndex + "-" + image.text;
				String baseUrl = image.baseUrl;
				// Every "../" is removed so the same relative path works both after baseUrl and
				// under the local book folder.
				String resourceUrl = image.imagePath.replace("../", "");
				String local = ReadActivity.isBuy ? ReadActivity.purchasedBookRoot : ReadActivity.trialBookRoot;
				local = local + "/" + ReadActivity.bookId + "/" + resourceUrl;
				ResourceDownloader.getInstance().enqueue(tag, baseUrl + resourceUrl, local);
			}
			return true;
		} else {
			IconElement icon = null;
			// An icon launches its class through MobileClassLauncher; a record at key 10 plays its
			// video.
			temp = links.get(9);
			if (temp != null && (temp instanceof IconElement)) {
				icon = (IconElement) links.get(9);
				if (icon != null) {
					MobileClassLauncher launcher = new MobileClassLauncher(context);
					launcher.launch(icon);
					return true;
				}
			}

			RecordElement record = null;
			temp = links.get(10);
			if (temp != null && (temp instanceof RecordElement)) {
				record = (RecordElement) links.get(10);
				if (record != null) {
					playVideo(record);
					return true;
				}
			}

			// Exam links open the exam screen and log an event; handleExamLink returns true even
			// when there is no network.
			if (handleExamLink(links)) {
				EventUtil.logEvent(ModelApplication.getContext(), "YD_TM");
				return true;
			}

			// The four ids default to empty strings when their keys are missing or are not
			// strings.
			String noteId = "";
			temp = links.get(4);
			if (temp != null && (temp instanceof String)) {
				noteId = (String) temp;
			}

			String highId = "";
			temp = links.get(3);
			if (temp != null && (temp instanceof String)) {
				highId = (String) temp;
			}

			String underlineId = "";
			temp = links.get(2);
			if (temp != null && (temp instanceof String)) {
				underlineId = (String) temp;
			}

			String answerId = "";
			temp = links.get(8);
			if (temp != null && (temp instanceof String)) {
				answerId = (String) temp;
			}

			if (StringUtils.isNotEmpty(noteId) || StringUtils.isNotEmpty(highId) || StringUtils.isNotEmpty(underlineId)
					|| StringUtils.isNotEmpty(answerId)) {
				// A tap on a note alone opens it directly, one note or a list.
				if (StringUtils.isNotEmpty(noteId) && !StringUtils.isNotEmpty(highId) && !StringUtils.isNotEmpty(underlineId)
						&& !StringUtils.isNotEmpty(answerId)) {
					ArrayList<Note> noteList = noteManager.getNotesById(noteId);
					if (noteList != null) {
						if (noteList.size() == 1) {
							actionListener.showNote(1, noteList.get(0));
						} else {
							actionListener.showNoteList(noteList);
						}
					}
					return true;
				}
				// A tap on an answer alone opens its list directly, without the menu.
				if (StringUtils.isNotEmpty(answerId) && !StringUtils.isNotEmpty(highId) && !StringUtils.isNotEmpty(underlineId)
						&& !StringUtils.isNotEmpty(noteId)) {
					UserFaqDao dao = new UserFaqDao();
					ArrayList<Faq> itemList = dao.getFaqsByOid(answerId);
					if (itemList != null) {
						actionListener.showFaqList(itemList);
					}
					return true;
				}

				// Several kinds of marks overlap here: a menu is built with one row per id
				// present, inflated once and reused.
				if (deletePopView == null) {
					deletePopView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_delview, null);
				}

				LinearLayout layoutLookNote = (LinearLayout) deletePopView.findViewById(R.id.look_note);
				TextView layoutLookFaq = (TextView) deletePopView.findViewById(R.id.look_faq);
				LinearLayout layoutDelH = (LinearLayout) deletePopView.findViewById(R.id.delete_high);
				LinearLayout layoutDelU = (LinearLayout) deletePopView.findViewById(R.id.delete_wave);
				View lineLookNote = deletePopView.findViewById(R.id.look_note_line);
				View lineDelH = deletePopView.findViewById(R.id.delete_high_line);
				View lineDelU = deletePopView.findViewById(R.id.delete_wave_line);

				// All separators are shown and all rows hidden first, so that nothing is left over
				// from the previous menu.
				lineLookNote.setVisibility(View.VISIBLE);
				lineDelH.setVisibility(View.VISIBLE);
				lineDelU.setVisibility(View.VISIBLE);

				layoutLookNote.setVisibility(View.GONE);
				layoutLookFaq.setVisibility(View.GONE);
				layoutDelH.setVisibility(View.GONE);
				layoutDelU.setVisibility(View.GONE);

				layoutLookNote.setOnClickListener(clickListener);
				layoutLookFaq.setOnClickListener(clickListener);
				layoutDelH.setOnClickListener(clickListener);
				layoutDelU.setOnClickListener(clickListener);
				deletePopView.setOnClickListener(clickListener);

				// The menu is detached before it is added again to the parent.
				if (deletePopView.getParent() != null) {
					((ViewGroup) deletePopView.getParent()).removeView(deletePopView);
				}

				// Rows come in the order answer, note, highlight, underline. The first visible row
				// hides its separator. Example: note and highlight only, so the note's line is
				// hidden and the highlight's stays.
				int layoutCount = 0;

				boolean ifFaq = false;
				if (StringUtils.isNotEmpty(answerId)) {
					layoutLookFaq.setVisibility(View.VISIBLE);
					layoutLookFaq.setTag(answerId);
					ifFaq = true;
					layoutCount++;
				}

				boolean ifNote = false;
				if (StringUtils.isNotEmpty(noteId)) {
					layoutLookNote.setVisibility(View.VISIBLE);
					layoutLookNote.setTag(noteId);
					layoutCount++;
					ifNote = true;
					if (!ifFaq) {
						lineLookNote.setVisibility(View.GONE);
					}
				}

				boolean ifH = false;
				if (StringUtils.isNotEmpty(highId)) {
					layoutDelH.setVisibility(View.VISIBLE);
					layoutDelH.setTag(highId);
					ifH = true;
					layoutCount++;
					if (!ifFaq && !ifNote) {
						lineDelH.setVisibility(View.GONE);
					}
				}
				if (StringUtils.isNotEmpty(underlineId)) {
					layoutDelU.setVisibility(View.VISIBLE);
					layoutDelU.setTag(underlineId);
					layoutCount++;
					if (!ifFaq && !ifNote && !ifH) {
						lineDelU.setVisibility(View.GONE);
					}
				}

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				// Keys 18 and 19 must hold the tap's x and y as decimal strings, since parseInt of
				// an empty string throws.
				temp = links.get(18);
				String x = "";
				if (temp != null && (temp instanceof String)) {
					x = (String) temp;
				}

				temp = links.get(19);
				String y = "";
				if (temp != null && (temp instanceof String)) {
					y = (String) temp;
				}
				int xi = Integer.parseInt(x);
				// The menu is raised 60 dp above the tap and clamped at the top edge.
				int yi = Integer.parseInt(y) - (int) (60 * ReadPaints.density);
				// A tap in the right half puts the left padding at three quarters of the width
				// less 90 per row; one in the left half uses the negated value. Example: width
				// 1280 and two rows give 780 or -780.
				if (xi >= 0 && xi > ReadPaints.screenWidth / 2) {
					xi = ReadPaints.screenWidth / 4 * 3 - layoutCount * 90;
				} else {
					xi = -(ReadPaints.screenWidth / 4) * 3 + layoutCount * 90;
				}
				if (yi < 0) {
					yi = 0;
				}
				deletePopView.setPadding(xi, yi, 0, 0);
				((ViewGroup) getParent()).addView(deletePopView, layoutParams);
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Local videos play without the network; remote ones first require it.
	 */
	private void playVideo(RecordElement record) {
		if (!record.hasVideo) {
			if (!NetworkUtils.isNetworkAvailable(getContext())) {
				Toast.makeText(getContext(), "亲，请检查您的网络！", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		MediaItem targetItem = new MediaItem();
		// A local video is read from the purchased book's video folder, whatever the book's
		// purchase state.
		if (record.hasVideo) {
			targetItem.setUrl(ReadActivity.purchasedBookRoot + "/" + ReadActivity.bookId + "/" + "video/" + record.videoName);
			targetItem.setTitle(record.videoTitle);
			targetItem.setPath(record.videoUrl);
		} else {
			targetItem.setUrl(record.videoUrl);
			targetItem.setTitle(record.videoTitle);
			targetItem.setPath(record.videoUrl);
		}

		Intent intent_video = new Intent(context, PlayController.class);
		intent_video.putExtra("video", targetItem);
		context.startActivity(intent_video);
	}

	/**
	 * Returns true when any of keys 6, 7 or 71 holds a non-empty id, after starting the exam
	 * screen or showing a network toast; returns false otherwise.
	 */
	private boolean handleExamLink(Map<Integer, Object> links) {
		String paperId = "";
		Object temp = links.get(6);
		if (temp != null && (temp instanceof String)) {
			paperId = (String) temp;
		}

		String questionId = "";
		temp = links.get(7);
		if (temp != null && (temp instanceof String)) {
			questionId = (String) temp;
		}

		String simpePaperId = "";
		temp = links.get(71);
		if (temp != null && (temp instanceof String)) {
			simpePaperId = (String) temp;
		}

		if (!StringUtils.isNotEmpty(paperId) && !StringUtils.isNotEmpty(questionId) && !StringUtils.isNotEmpty(simpePaperId)) {
			return false;
		}

		ChapterModel item = ReadDataManager.getInstance().getItems().get(htmlIndex);

		Intent intent = new Intent(getContext(), DoExamActivity.class);
		// Items with index 0 send section extras with source_type 11; others send chapter extras
		// with source_type 10. A paper id takes precedence over a question id.
		if (item.index == 0) {
			intent.putExtra("sectionID", item.bookId);
			if (StringUtils.isNotEmpty(paperId)) {
				intent.putExtra("paperID", paperId);
			} else if (StringUtils.isNotEmpty(questionId)) {
				intent.putExtra("questionID", questionId);
			}
			intent.putExtra("chapterID", item.cover);
			intent.putExtra("subjectName", item.subtitle);
			intent.putExtra("ebookID", ReadActivity.bookId);
			intent.putExtra("sectionName", item.chapterName);
			intent.putExtra("source_type", 11);

		} else {
			intent.putExtra("chapterID", item.bookId);
			if (StringUtils.isNotEmpty(paperId)) {
				intent.putExtra("paperID", paperId);
			} else if (StringUtils.isNotEmpty(questionId)) {
				intent.putExtra("questionID", questionId);
			}
			intent.putExtra("subjectName", item.subtitle);
			intent.putExtra("paperID", paperId);
			intent.putExtra("ebookID", ReadActivity.bookId);
			intent.putExtra("source_type", 10);
		}

		// An id under key 71 overrides the paper id and sets source_type 10.
		if (StringUtils.isNotEmpty(simpePaperId)) {
			intent.putExtra("paperID", simpePaperId);
			intent.putExtra("source_type", 10);
		}
		// Without the network only a toast is shown; the context must be an Activity to start the
		// exam screen for a result.
		if (!NetworkUtils.isNetworkAvailable(getContext())) {
			Toast.makeText(getContext(), "亲，请检查您的网络！", Toast.LENGTH_SHORT).show();
		} else {
			((Activity) getContext()).startActivityForResult(intent, 1988);
		}

		return true;
	}

	/**
	 * Menu built by handleLinkClick for overlapping marks; clickListener removes it after each
	 * choice.
	 */
	private LinearLayout deletePopView;

	/**
	 * The view's parent must be a ViewGroup.
	 */
	public void removeDeletePopView() {
		((ViewGroup) getParent()).removeView(deletePopView);
	}

	/**
	 * Closes the share popup, saves the position, recycles the handle and image bitmaps, and
	 * clears the shared selection, slot and download state. The view should not draw or handle
	 * touches after this.
	 */
	public void release() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		saveReadingState();
		if (markTopBitmap != null) {
			markTopBitmap.recycle();
			markTopBitmap = null;
		}

		if (markBottomBitmap != null) {
			markBottomBitmap.recycle();
			markBottomBitmap = null;
		}

		if (imageBitmap != null) {
			imageBitmap.recycle();
			imageBitmap = null;
		}

		TextSelection.clearAll();
		PageBitmapCache.recycleAll();
		ResourceDownloader.getInstance().clear();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void setReadViewActionListener(ReadViewActionListener listener) {
		this.actionListener = listener;
	}

	public void saveReadingState() {
		// Out-of-range indices skip saving instead of throwing.
		if (htmlIndex < 0 || pageIndex < 0) {
			return;
		}
		if (ReadDataManager.getInstance().getItems() == null || ReadDataManager.getInstance().getItems().size() <= htmlIndex
				|| ReadDataManager.getInstance().getItems().get(htmlIndex).sections == null
				|| ReadDataManager.getInstance().getItems().get(htmlIndex).sections.size() <= pageIndex) {
			return;
		}
		// Saves the chapter index, the first piece of the spread's left page as a string, and the
		// reading percentage.
		String percent = ReadDataManager.getInstance().getProgressPercent(getContext(), htmlIndex, pageIndex);
		noteManager.saveReadPosition(getUid(), ReadActivity.bookId, htmlIndex,
				"" + ReadDataManager.getInstance().getItems().get(htmlIndex).sections.get(pageIndex).pieceIndex, percent);
	}

	/**
	 * 当前页无书签时添加书签，否则移除书签
	 */
	public void addBookmark() {

		// Toggles the bookmark on this spread. Removal depends on hasBookmarkOnPage having filled
		// bookmarkBuffer.
		List<PageIndex> sections = null;
		List<PageElement> pages = null;
		try {
			sections = ReadDataManager.getInstance().getItems().get(htmlIndex).getSections(getContext());
			pages = ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Missing sections or pages, or a pageIndex out of range, leave bookmarks unchanged.
		if ((sections == null || sections.size() == 0) || pages == null || pages.size() == 0 || (pageIndex < 0)
				|| (pageIndex > sections.size())) {
			return;
		}
		// A non-empty buffer means the spread already has bookmarks; all of those found are
		// removed and the caches reset.
		if (StringUtils.isNotEmpty(bookmarkBuffer)) {
			noteManager.removeBookmark(getUid(), ReadActivity.bookId, htmlIndex, bookmarkBuffer);
			bookmarkBuffer = "";
			bookmarkPids = null;
			return;
		}
		// A bookmark marks the start of the spread: its first piece and the character offset
		// within it.
		int sectionIndex = ReadDataManager.getInstance().getItems().get(htmlIndex).sections.get(pageIndex).pieceIndex;
		int startIndex = ReadDataManager.getInstance().getItems().get(htmlIndex).sections.get(pageIndex).startOffset;

		BookmarkNote book = new BookmarkNote();

		book.setOid(ReadActivity.bookId);
		// 阅读百分比
		book.setProgress(ReadDataManager.getInstance().getProgressPercent(getContext(), htmlIndex, pageIndex));
		book.pieceId = ReadDataManager.getInstance().getItems().get(htmlIndex).getTag();
		// 章ID
		book.chapterId = ReadDataManager.getInstance().getItems().get(htmlIndex).cover;
		// 节ID
		book.sectionId = ReadDataManager.getInstance().getItems().get(htmlIndex).bookId;

		// Scans forward from the start piece for the first blank-free text piece, picture or
		// table, and uses it for the label.
		for (; sectionIndex < ReadDataManager.getInstance().getItems().get(htmlIndex).pages.size(); sectionIndex++) {

			if (ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext()).get(sectionIndex).index == 0) {
				if (StringUtils.isNotEmpty(((TextElement) ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext())
						.get(sectionIndex)).content.trim())) {
					String temp1 = ((TextElement) ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext())
							.get(sectionIndex)).content;
					// The label is up to 50 characters from the start offset. Example: 120
					// characters with offset 30 give characters 30 to 79.
					if (temp1.length() > startIndex + 50) {
						book.setText(temp1.substring(startIndex, startIndex + 50));
					} else {
						book.setText(temp1.substring(startIndex, temp1.length()));
					}
					break;
				}
			} else if (ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext()).get(sectionIndex).index == 1) {
				book.setText("图片");
				break;
			} else if (ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext()).get(sectionIndex).index == 2) {
				book.setText("表格");
				break;
			}
		}
		// The creation time is stored in minute precision in the createTime field.
		book.setCreateTime((new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(new Date()));
		// The "text:offset" format is the one hasBookmarkOnPage splits on ":" when matching
		// bookmarks to a spread.
		book.setPidOffset(ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext()).get(sectionIndex).text + ":"
				+ startIndex);
		// 章节位置
		book.setPosition(htmlIndex);
		book.setUid(getUid());
		book.markId = UUID.randomUUID().toString();
		book.fontMode = BookmarkNote.MODE_NONE;

		noteManager.addBookmarkNote(book);
		bookmarkPids = null;

	}

	/**
	 * Returns whether any stored bookmark falls on this spread and collects them in
	 * bookmarkBuffer. A non-empty buffer is returned at once, so the scan runs again only after a
	 * turn clears it.
	 */
	public boolean hasBookmarkOnPage() {
		List<PageIndex> sections = null;
		List<PageElement> pages = null;
		try {
			sections = ReadDataManager.getInstance().getItems().get(htmlIndex).getSections(getContext());
		} catch (Exception e1) {
		}
		try {
			pages = ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext());
		} catch (Exception e) {
		}
		// The same guards as addBookmark; failures to load sections or pages return false.
		if ((sections == null || sections.size() == 0) || pages == null || pages.size() == 0 || (pageIndex < 0)
				|| (pageIndex > sections.size())) {
			return false;
		}

		if (StringUtils.isNotEmpty(bookmarkBuffer)) {
			return true;
		}
		// Bookmark positions are loaded once per chapter and reused while bookmarkPids stays
		// non-null.
		if (bookmarkPids == null) {
			getBookMarkPids();
		}
		// The range starts at the start piece and offset of section pageIndex and ends before
		// section pageIndex + 1. -1 means there is no later section, so the range is open-ended.
		int pageStartPid = ReadDataManager.getInstance().getItems().get(htmlIndex).sections.get(pageIndex).pieceIndex;
		int pageEndPid = -1;
		if (ReadDataManager.getInstance().getItems().get(htmlIndex).sections.size() > pageIndex + 1) {
			pageEndPid = ReadDataManager.getInstance().getItems().get(htmlIndex).sections.get(pageIndex + 1).pieceIndex;
		}
		// A bookmark matches when it is in the start piece at or after the start offset, or in a
		// later piece. It must also be before the end piece, or in the end piece before its
		// offset.
		for (String bookmark : bookmarkPids) {
			try {
				String bookmarkSectionId = bookmark.split(":")[0];
				int bookmarkOffset = Integer.parseInt(bookmark.split(":")[1]);
				if (ReadNoteStore.compareSectionIds(bookmarkSectionId,
						ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext()).get(pageStartPid).text) == 0) {
					if (bookmarkOffset >= ReadDataManager.getInstance().getItems().get(htmlIndex).sections.get(pageIndex).startOffset) {
						if (pageEndPid == -1) {
							bookmarkBuffer += bookmark + ";";
						} else if (ReadNoteStore.compareSectionIds(bookmarkSectionId,
								ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext()).get(pageEndPid).text) < 0) {
							bookmarkBuffer += bookmark + ";";
						} else if (ReadNoteStore.compareSectionIds(bookmarkSectionId,
								ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext()).get(pageEndPid).text) == 0) {
							if (bookmarkOffset < ReadDataManager.getInstance().getItems().get(htmlIndex).sections.get(pageIndex + 1).startOffset) {
								bookmarkBuffer += bookmark + ";";
							}
						} else {
							continue;
						}
					} else {
						continue;
					}
				} else if (ReadNoteStore.compareSectionIds(bookmarkSectionId,
						ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext()).get(pageStartPid).text) > 0) {
					if (pageEndPid == -1) {
						bookmarkBuffer += bookmark + ";";
					} else if (ReadNoteStore.compareSectionIds(bookmarkSectionId,
							ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext()).get(pageEndPid).text) < 0) {
						bookmarkBuffer += bookmark + ";";
					} else if (ReadNoteStore.compareSectionIds(bookmarkSectionId,
							ReadDataManager.getInstance().getItems().get(htmlIndex).getPages(getContext()).get(pageEndPid).text) == 0) {
						if (bookmarkOffset < ReadDataManager.getInstance().getItems().get(htmlIndex).sections.get(pageIndex + 1).startOffset) {
							bookmarkBuffer += bookmark + ";";
						}
					} else {
						continue;
					}
				} else {
					continue;
				}
			} catch (Exception e) {
				// Entries that cannot be split or parsed are skipped.
				continue;
			}
		}

		// True when at least one bookmark was appended to the buffer.
		return StringUtils.isNotEmpty(bookmarkBuffer);
	}

	/**
	 * Loads the bookmark positions stored for the current user, book and chapter.
	 */
	public void getBookMarkPids() {
		bookmarkPids = noteManager.getBookmarkPids(getUid(), ReadActivity.bookId, htmlIndex);
	}

	/**
	 * Overlay for tapped images: inflated once, attached to the parent on show and detached on
	 * close.
	 */
	private LinearLayout imageContainer;
	private ImageView imageView;

	/**
	 * Decodes the file and shows it at natural size; a file that fails to decode leaves the
	 * overlay unchanged.
	 */
	public void showImage(String path) {

		if (imageContainer == null) {
			imageContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_read_show_image, null);
			imageView = (ImageView) imageContainer.findViewById(R.id.show_image);
			// One listener handles pinch zoom, drag and tap-to-close for the overlay.
			imageContainer.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Masking the action lets second-finger downs arrive as ACTION_POINTER_DOWN.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						imageTouchMode = IMAGE_TOUCH_NONE;

						touchPoints = new float[2];
						touchPoints[0] = event.getX();
						touchPoints[1] = event.getY();

						// Bounds are captured at each down so the drag offsets apply from where
						// the image was laid out.
						imageLeft = imageView.getLeft();
						imageTop = imageView.getTop();
						imageRight = imageView.getRight();
						imageBottom = imageView.getBottom();
						break;
					// A second finger switches to pinch mode, which stays until the next
					// first-finger down.
					case MotionEvent.ACTION_POINTER_DOWN:
						imageTouchMode = IMAGE_TOUCH_PINCH;
						lastSpacing = ScreenUtils.getPointerDistance(event);
						break;
					case MotionEvent.ACTION_MOVE:
						if (imageTouchMode == IMAGE_TOUCH_PINCH) {
							currentSpacing = ScreenUtils.getPointerDistance(event);
							if (currentSpacing != -1) {
								if (lastSpacing == -1) {
									lastSpacing = currentSpacing;
								} else {
									// Spacing must change by more than 3 pixels for one zoom step,
									// and then becomes the new baseline. Example: 200 to 205 zooms
									// in once.
									float tempF = currentSpacing - lastSpacing;
									if (Math.abs(tempF) > 3) {
										if (tempF > 0) {
											zoomIn();
										} else {
											zoomOut();
										}

										lastSpacing = currentSpacing;
									}
								}
							}
						} else if (imageTouchMode == IMAGE_TOUCH_NONE || imageTouchMode == IMAGE_TOUCH_DRAG) {

							// The image follows the finger from the start; past 5 pixels the
							// gesture counts as a drag, so the lift no longer closes the overlay.
							int moveX = (int) Math.abs(event.getX() - touchPoints[0]);
							int moveY = (int) Math.abs(event.getY() - touchPoints[1]);

							moveImage((int) (event.getX() - touchPoints[0]), (int) (event.getY() - touchPoints[1]));
							if (moveX > 5 || moveY > 5) {
								imageTouchMode = IMAGE_TOUCH_DRAG;
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						// A lift with no drag or pinch closes the overlay.
						if (imageTouchMode == IMAGE_TOUCH_NONE) {
							imageContainer.setVisibility(View.INVISIBLE);
							((ViewGroup) getParent()).removeView(imageContainer);
						}
						break;
					}

					return false;
				}
			});
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, halving memory for large
		// images.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap tempBitmap = BitmapFactory.decodeFile(path, opts);
		if (tempBitmap != null) {
			imageHeight = tempBitmap.getHeight();
			imageWidth = tempBitmap.getWidth();

			// The view is sized to the image's natural size before the bitmap is set.
			resetImageSize();
			imageView.setImageBitmap(tempBitmap);
			// The previous bitmap is recycled only after the view has switched to the new one.
			if (imageBitmap != null) {
				imageBitmap.recycle();
			}
			imageBitmap = tempBitmap;

			this.imageContainer.setVisibility(View.VISIBLE);
			// An attached overlay is removed and added again so it ends up last among the parent's
			// children and is drawn on top.
			if (imageContainer.getParent() == null) {
				((ViewGroup) getParent()).addView(imageContainer);
			} else {
				((ViewGroup) imageContainer.getParent()).removeView(imageContainer);
				((ViewGroup) getParent()).addView(imageContainer);
			}
		}
	}

	/**
	 * Shrinks the image one step, never below half its natural size on either axis.
	 */
	private void zoomOut() {
		if (imageLayoutParams == null) {
			imageLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		}

		if (imageLayoutParams.width <= imageWidth / 2 || imageLayoutParams.height <= imageHeight / 2) {
			return;
		}

		// Each step is 1/50 of the natural height for images at least 50 pixels tall, else 1/5.
		// Width follows by integer math. Example: 800 × 600 tall steps 12 pixels in height and 16
		// in width.
		if (imageHeight >= 50) {
			imageLayoutParams.height -= imageHeight / 50;
			imageLayoutParams.width = imageLayoutParams.height * imageWidth / imageHeight;
		} else {
			imageLayoutParams.height -= imageHeight / 5;
			imageLayoutParams.width = imageLayoutParams.height * imageWidth / imageHeight;
		}

		imageView.setLayoutParams(imageLayoutParams);
	}

	/**
	 * Enlarges one step, up to twice the natural size, with the same step sizes as zoomOut.
	 */
	private void zoomIn() {
		if (imageLayoutParams == null) {
			imageLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		}
		if (imageLayoutParams.width >= imageWidth * 2 || imageLayoutParams.height >= imageHeight * 2) {
			return;
		}

		if (imageHeight >= 50) {
			imageLayoutParams.height += imageHeight / 50;
			imageLayoutParams.width = imageLayoutParams.height * imageWidth / imageHeight;
		} else {
			imageLayoutParams.height += imageHeight / 5;
			imageLayoutParams.width = imageLayoutParams.height * imageWidth / imageHeight;
		}

		imageView.setLayoutParams(imageLayoutParams);
	}

	/**
	 * Restores the natural size.
	 */
	private void resetImageSize() {
		if (imageLayoutParams == null) {
			imageLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		}
		imageLayoutParams.height = imageHeight;
		imageLayoutParams.width = imageWidth;
		imageView.setLayoutParams(imageLayoutParams);
	}

	/**
	 * Moves only along axes where the image is larger than this view, so an image that fits stays
	 * put. Edges may not come closer to the view's edges than touchSlop × density² pixels, e.g. 40
	 * at density 2.
	 */
	private void moveImage(int moveX, int moveY) {
		if (imageLayoutParams == null) {
			imageLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		}
		int currentWidth = imageLayoutParams.width;
		int currentHeight = imageLayoutParams.height;

		if (currentWidth > getWidth() && currentHeight > getHeight()) {
			// Example with a 40-pixel margin: a left edge at 0 dragged 100 right would land at
			// 100, so the move is cut to 40.
			if (imageLeft + moveX >= touchSlop * ReadPaints.density * ReadPaints.density) {
				moveX = (int) (touchSlop * ReadPaints.density * ReadPaints.density - imageLeft);
			}
			if (imageRight + moveX <= getWidth() - touchSlop * ReadPaints.density * ReadPaints.density) {
				moveX = (int) (getWidth() - touchSlop * ReadPaints.density * ReadPaints.density - imageRight);
			}
			if (imageTop + moveY >= touchSlop * ReadPaints.density * ReadPaints.density) {
				moveY = (int) (touchSlop * ReadPaints.density * ReadPaints.density - imageTop);
			}
			if (imageBottom + moveY <= getHeight() - touchSlop * ReadPaints.density * ReadPaints.density) {
				moveY = (int) (getHeight() - touchSlop * ReadPaints.density * ReadPaints.density - imageBottom);
			}

			imageView.layout(imageLeft + moveX, imageTop + moveY, imageRight + moveX, imageBottom + moveY);
			return;
		}

		if (currentWidth > getWidth()) {
			if (imageLeft + moveX >= touchSlop * ReadPaints.density * ReadPaints.density) {
				moveX = (int) (touchSlop * ReadPaints.density * ReadPaints.density - imageLeft);
			}
			if (imageRight + moveX <= getWidth() - touchSlop * ReadPaints.density * ReadPaints.density) {
				moveX = (int) (getWidth() - touchSlop * ReadPaints.density * ReadPaints.density - imageRight);
			}

			imageView.layout(imageLeft + moveX, imageTop, imageRight + moveX, imageBottom);
			return;
		}

		if (currentHeight > getHeight()) {
			if (imageTop + moveY >= touchSlop * ReadPaints.density * ReadPaints.density) {
				moveY = (int) (touchSlop * ReadPaints.density * ReadPaints.density - imageTop);
			}
			if (imageBottom + moveY <= getHeight() - touchSlop * ReadPaints.density * ReadPaints.density) {
				moveY = (int) (getHeight() - touchSlop * ReadPaints.density * ReadPaints.density - imageBottom);
			}
			imageView.layout(imageLeft, imageTop + moveY, imageRight, imageBottom + moveY);
			return;
		}
	}

	/**
	 * Negative values become 0; page slots are not updated here, so setPageIndex has to follow.
	 */
	public void setHtmlIndex(int htmlIndex) {
		if (ReadView.htmlIndex != htmlIndex) {
			ReadView.htmlIndex = htmlIndex < 0 ? 0 : htmlIndex;
		}
	}

	/**
	 * Static form of setHtmlIndex, usable before any ReadView exists.
	 */
	public static void setHtmlIndexOnCreat(int htmlIndex) {
		if (ReadView.htmlIndex != htmlIndex) {
			ReadView.htmlIndex = htmlIndex < 0 ? 0 : htmlIndex;
		}
	}

	/**
	 * Clamps a negative index to 0 before returning it.
	 */
	public static int getHtmlIndex() {
		if (htmlIndex < 0) {
			htmlIndex = 0;
		}
		return htmlIndex;
	}

	/**
	 * Sets the spread and rotates the three page slots, their text selections and note stores to
	 * match. Calls from other threads are reposted to the main thread.
	 */
	public void setPageIndex(final int pageIndex) {
		// 页面位图只在主线程上绘制和回收; HtmlInfoTask在后台线程调用时转到主线程, 排在它随后的refreshPageInfo之前
		// (View.post在视图附加到窗口之前不执行)
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Reposting through a main-looper Handler rather than View.post keeps the call from
			// being lost before the view is attached.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					setPageIndex(pageIndex);
				}
			});
			return;
		}

		try {
			// Does nothing once the activity is finishing; the context must be an Activity.
			if (((Activity) getContext()).isFinishing()) {
				return;
			}

			ReadView.pageIndex = pageIndex < 0 ? 0 : pageIndex;
			// Rounded down to even so the index is always the left page of a spread, e.g. 5
			// becomes 4.
			ReadView.pageIndex = ReadView.pageIndex / 2 * 2;

			if (htmlIndex < 0 || ReadView.pageIndex < 0) {
				TextSelection.clearAll();
				PageBitmapCache.getInstance(1).recycleBitmaps();
				PageBitmapCache.getInstance(2).recycleBitmaps();
				PageBitmapCache.getInstance(3).recycleBitmaps();
				PageBitmapCache.getInstance(1).setPosition(getContext(), htmlIndex, ReadView.pageIndex,
						null, null);
				PageBitmapCache.getInstance(2).setPosition(getContext(), htmlIndex, ReadView.pageIndex,
						null, null);
				PageBitmapCache.getInstance(3).setPosition(getContext(), htmlIndex, ReadView.pageIndex,
						null, null);

				return;
			}
			// Notes for the current chapter are reloaded. The side slots load their neighbouring
			// chapter only at the chapter's first or last spread; otherwise they copy the current
			// chapter's notes.
			ReadNoteStore.getInstance(2).loadForIndex(getUid(), getHtmlIndex());

			if (ReadView.pageIndex == 0) {
				ReadNoteStore.getInstance(1).loadForIndex(getUid(), getHtmlIndex() - 1);
			} else {
				ReadNoteStore.getInstance(1).copyFrom(ReadNoteStore.getInstance(2));
			}

			if (ReadView.pageIndex >= ReadDataManager.getInstance().getItems().get(htmlIndex).getSections(getContext()).size() - 2) {
				ReadNoteStore.getInstance(3).loadForIndex(getUid(), getHtmlIndex() + 1);
			} else {
				ReadNoteStore.getInstance(3).copyFrom(ReadNoteStore.getInstance(2));
			}

			PageBitmapCache left = PageBitmapCache.getInstance(1);
			PageBitmapCache middle = PageBitmapCache.getInstance(2);
			PageBitmapCache right = PageBitmapCache.getInstance(3);
			// Turning back to the spread held by the left slot: middle content moves to the right
			// slot and left content to the middle, reusing bitmaps already loaded. Only the left
			// slot is rebuilt.
			if (left.chapterIndex == htmlIndex && left.pieceIndex == ReadView.pageIndex) {

				TextSelection.setInstance(3, TextSelection.getInstance(2));
				TextSelection.setInstance(2, TextSelection.getInstance(1));
				TextSelection.resetInstance(1);

				right.recycleBitmaps();
				if (middle.loadState == 1) {
					right.setPosition(getContext(), htmlIndex, ReadView.pageIndex, middle.leftBitmap, middle.rightBitmap);
				} else {
					right.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				}

				if (left.loadState == 1) {
					middle.setPosition(getContext(), htmlIndex, ReadView.pageIndex, left.leftBitmap, left.rightBitmap);
				} else {
					middle.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				}

				left.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
			} else if (middle.chapterIndex == htmlIndex && middle.pieceIndex == ReadView.pageIndex) {
				// The position held by the middle slot again: every slot is recycled and rebuilt.
				TextSelection.clearAll();
				left.recycleBitmaps();
				middle.recycleBitmaps();
				right.recycleBitmaps();

				left.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				middle.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				right.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);

			} else if (right.chapterIndex == htmlIndex && right.pieceIndex == ReadView.pageIndex) {
				// Turning forward to the spread held by the right slot: middle moves to left and
				// right to middle, and only the right slot is rebuilt.
				TextSelection.setInstance(1, TextSelection.getInstance(2));
				TextSelection.setInstance(2, TextSelection.getInstance(3));
				TextSelection.resetInstance(3);

				left.recycleBitmaps();

				if (middle.loadState == 1) {
					left.setPosition(getContext(), htmlIndex, ReadView.pageIndex, middle.leftBitmap, middle.rightBitmap);
				} else {
					left.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				}

				if (right.loadState == 1) {
					middle.setPosition(getContext(), htmlIndex, ReadView.pageIndex, right.leftBitmap, right.rightBitmap);
				} else {
					middle.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				}
				right.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
			} else if (right.chapterIndex == htmlIndex && right.pieceIndex == ReadView.pageIndex - 1 && ReadView.pageIndex >= 1) {
				TextSelection.setInstance(1, TextSelection.getInstance(3));
				TextSelection.resetInstance(2);
				TextSelection.resetInstance(3);

				left.recycleBitmaps();
				middle.recycleBitmaps();

				if (right.loadState == 1) {
					left.setPosition(getContext(), htmlIndex, ReadView.pageIndex, right.leftBitmap, right.rightBitmap);
				} else {
					left.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				}
				middle.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				right.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);

			} else if (left.chapterIndex == htmlIndex && left.pieceIndex == ReadView.pageIndex + 1) {
				// The mirror case: the left slot's content goes to the right slot.
				TextSelection.setInstance(3, TextSelection.getInstance(1));
				TextSelection.resetInstance(1);
				TextSelection.resetInstance(2);

				right.recycleBitmaps();
				middle.recycleBitmaps();

				if (left.loadState == 1) {
					right.setPosition(getContext(), htmlIndex, ReadView.pageIndex, left.leftBitmap, left.rightBitmap);
				} else {
					right.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				}
				left.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				middle.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
			} else {
				// Any other jump rebuilds all three slots from nothing.
				TextSelection.clearAll();
				left.recycleBitmaps();
				middle.recycleBitmaps();
				right.recycleBitmaps();

				left.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				middle.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
				right.setPosition(getContext(), htmlIndex, ReadView.pageIndex, null, null);
			}
		} catch (Exception e) {
		}
	}

	public static int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Reloads notes and redraws all three slots at the current position, so that marks just added
	 * or deleted show. With no items it does nothing.
	 */
	public void updatePageState() {
		if (ReadDataManager.getInstance().getItems().size() == 0) {
			return;
		}
		TextSelection.clearAll();
		ReadNoteStore.getInstance(2).load(getUid());
		// At the first spread of a later chapter the left slot keeps its previous chapter's notes;
		// otherwise it copies the current ones.
		if (pageIndex == 0 && getHtmlIndex() > 0) {

		} else {
			ReadNoteStore.getInstance(1).copyFrom(ReadNoteStore.getInstance(2));
		}
		// The right slot copies the current notes except at the last spread of a chapter that has
		// a next chapter.
		if (pageIndex < ReadDataManager.getInstance().getItems().get(htmlIndex).getSections(getContext()).size() - 2
				|| getHtmlIndex() >= ReadDataManager.getInstance().getItems().size() - 1) {
			ReadNoteStore.getInstance(3).copyFrom(ReadNoteStore.getInstance(2));
		}

		PageBitmapCache.getInstance(2).setPosition(getContext(), htmlIndex, pageIndex, null, null);
		PageBitmapCache.getInstance(1).setPosition(getContext(), htmlIndex, pageIndex, null, null);
		PageBitmapCache.getInstance(3).setPosition(getContext(), htmlIndex, pageIndex, null, null);
	}

	/**
	 * Moves a cover-mode turn one step further per message. It only ever completes the turn, never
	 * pulls the page back.
	 */
	public void snapPage() {
		// The step is a twelfth of the width. Example on 1280: 300 grows by 106 each call until it
		// reaches 1174 or more, is then set to 1280, and the next call turns back.
		int step = ReadPaints.screenWidth / 12;
		if (pageOffset > 0 && pageOffset < ReadPaints.screenWidth - step) {
			pageOffset += step;
		} else if (pageOffset < 0 && pageOffset > step - ReadPaints.screenWidth) {
			pageOffset -= step;
		} else if (pageOffset >= ReadPaints.screenWidth - step && pageOffset < ReadPaints.screenWidth) {
			pageOffset = ReadPaints.screenWidth;
		} else if (pageOffset <= step - ReadPaints.screenWidth && pageOffset > -ReadPaints.screenWidth) {
			pageOffset = -ReadPaints.screenWidth;
		} else {
			// At ±screenWidth, or at 0, the turn is committed: a positive offset goes back,
			// anything else goes forward. The cover bitmaps are then dropped.
			handler.removeMessages(HANDLER_MESSAGE_SNAP_PAGE);
			if (pageOffset > 0) {
				goPrevPage();
			} else {
				goNextPage();
			}
			pageOffset = 0;
			lastPageOffset = 0;
			invalidate();

			firstBitmap = null;
			secondBitmap = null;
			firstBitmapRight = null;
			secondBitmapRight = null;
			return;
		}
		invalidate();
		handler.removeMessages(HANDLER_MESSAGE_SNAP_PAGE);
		// The next step waits for the message to come back through the handler, so each frame runs
		// as its own message.
		handler.sendEmptyMessage(HANDLER_MESSAGE_SNAP_PAGE);
	}

	/**
	 * Drives the curl animation and commits the curl turn when the scroller stops.
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		if (pageCurl.scroller.computeScrollOffset()) {
			// The scroller counts as done within 1 dp of a final x left of centre, or 1 pixel
			// right of it. The turn is kept only when the final x is on the drag's side, and the
			// offset then returns to 0.
			if ((pageCurl.scroller.getFinalX() < ReadPaints.screenWidth / 2
					&& pageCurl.scroller.getFinalX() + 1 * ReadPaints.density >= pageCurl.scroller.getCurrX())
					|| (pageCurl.scroller.getFinalX() > ReadPaints.screenWidth / 2
							&& pageCurl.scroller.getFinalX() - 1 <= pageCurl.scroller.getCurrX())) {
				pageCurl.scroller.abortAnimation();
				drawBitmaps = true;
				if (pageOffset > 0 && pageCurl.scroller.getFinalX() > ReadPaints.screenWidth / 2) {
					goPrevPage();
				} else if (pageOffset < 0 && pageCurl.scroller.getFinalX() < ReadPaints.screenWidth / 2) {
					goNextPage();
				}
				pageOffset = 0;
				lastPageOffset = 0;

				postInvalidate();
			} else {
				// While the curl runs, the cached spread is not painted and the curl point follows
				// the scroller.
				drawBitmaps = false;
				float x = pageCurl.scroller.getCurrX();
				float y = pageCurl.scroller.getCurrY() + 0.01f;
				pageCurl.curlPoint.x = x;
				pageCurl.curlPoint.y = y;
				postInvalidate();
				return;
			}
		} else if (!drawBitmaps) {
			// The scroller stopped on its own while the curl was still showing: the turn is
			// settled by the same side rule.
			pageCurl.scroller.abortAnimation();
			drawBitmaps = true;

			if (pageOffset > 0 && pageCurl.scroller.getFinalX() > ReadPaints.screenWidth / 2) {
				goPrevPage();
			} else if (pageOffset < 0 && pageCurl.scroller.getFinalX() < ReadPaints.screenWidth / 2) {
				goNextPage();
			}
			pageOffset = 0;
			lastPageOffset = 0;
			postInvalidate();
		}
	}

	public void setAnimType(int animType) {
		this.animType = animType;
	}

	/**
	 * Closes the image overlay first, else the share popup. Returns false when something was
	 * closed and true when nothing was open.
	 */
	public boolean dismissOverlay() {
		boolean flag = true;
		if (imageContainer != null && imageContainer.getVisibility() == View.VISIBLE && imageContainer.getParent() != null) {
			imageContainer.setVisibility(View.INVISIBLE);
			((ViewGroup) imageContainer.getParent()).removeView(imageContainer);
			flag = false;
		} else if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			flag = false;
		}

		// Only one overlay closes per call.
		return flag;

	}

	/**
	 * Member id of the user signed in; notes, bookmarks and reading position are stored under it.
	 */
	private String getUid() {
		return PageExtra.getMemberId();
	}

	@Override
	public void onDownloaded(final boolean success, final String key) {
		// The update runs on the view's thread. The downloaded key is compared with the
		// "chapterIndex-text" ids of each slot's first piece, and only the slot whose range
		// contains it is redrawn.
		post(new Runnable() {

			@Override
			public void run() {
				// Section ids are built only for slots whose chapter and section indices still
				// exist.
				if (success) {
					String leftSectionId = null;
					String middleSectionId = null;
					String rightSectionId = null;
					String lastSectionId = null;
					try {
						int left = ReadDataManager.getInstance().getItems().get(PageBitmapCache.getInstance(1).chapterIndex).sections
								.get(PageBitmapCache.getInstance(1).pieceIndex).pieceIndex;
						int middle = ReadDataManager.getInstance().getItems().get(PageBitmapCache.getInstance(2).chapterIndex).sections
								.get(PageBitmapCache.getInstance(2).pieceIndex).pieceIndex;
						int right = ReadDataManager.getInstance().getItems().get(PageBitmapCache.getInstance(3).chapterIndex).sections
								.get(PageBitmapCache.getInstance(3).pieceIndex).pieceIndex;
						// The right slot's range ends at the first piece of the section after it,
						// or at the last piece of its chapter when none follows.
						int last = ReadDataManager.getInstance().getItems().get(PageBitmapCache.getInstance(3).chapterIndex).sections
								.size() > PageBitmapCache.getInstance(3).pieceIndex + 1 ? ReadDataManager
								.getInstance().getItems().get(PageBitmapCache.getInstance(3).chapterIndex).sections
								.get(PageBitmapCache.getInstance(3).pieceIndex + 1).pieceIndex : ReadDataManager
								.getInstance().getItems().get(PageBitmapCache.getInstance(3).chapterIndex).pages
								.size() - 1;

						leftSectionId = PageBitmapCache.getInstance(1).chapterIndex
								+ "-"
								+ ReadDataManager.getInstance().getItems().get(PageBitmapCache.getInstance(1).chapterIndex).pages
										.get(left).text;
						middleSectionId = PageBitmapCache.getInstance(2).chapterIndex
								+ "-"
								+ ReadDataManager.getInstance().getItems().get(PageBitmapCache.getInstance(2).chapterIndex).pages
										.get(middle).text;
						rightSectionId = PageBitmapCache.getInstance(3).chapterIndex
								+ "-"
								+ ReadDataManager.getInstance().getItems().get(PageBitmapCache.getInstance(3).chapterIndex).pages
										.get(right).text;
						lastSectionId = PageBitmapCache.getInstance(3).chapterIndex
								+ "-"
								+ ReadDataManager.getInstance().getItems().get(PageBitmapCache.getInstance(3).chapterIndex).pages
										.get(last).text;
					} catch (Exception e) {
						// Any index failure leaves the ids null: a slot without a spread (the book's first or
						// last one) or a neighbouring chapter laid out before its file was stored. The tapped
						// picture is on the spread shown, so that slot is reloaded.
						lastSectionId = null;
						PageBitmapCache.getInstance(2).reload(getContext());
						invalidate();
					}

					// Nothing more is redrawn unless all three ids were built; a key outside every
					// range leaves the slots unchanged.
					if (StringUtils.isNotEmpty(leftSectionId) && StringUtils.isNotEmpty(middleSectionId)
							&& StringUtils.isNotEmpty(rightSectionId)) {
						if (ReadNoteStore.compareSectionIds(key, leftSectionId) >= 0
								&& ReadNoteStore.compareSectionIds(key, middleSectionId) < 0) {
							PageBitmapCache.getInstance(1).reload(getContext());
							invalidate();
						} else if (ReadNoteStore.compareSectionIds(key, middleSectionId) >= 0
								&& ReadNoteStore.compareSectionIds(key, rightSectionId) < 0) {
							PageBitmapCache.getInstance(2).reload(getContext());
							invalidate();
						} else if (ReadNoteStore.compareSectionIds(key, rightSectionId) >= 0
								&& ReadNoteStore.compareSectionIds(key, lastSectionId) < 0) {
							PageBitmapCache.getInstance(3).reload(getContext());
							invalidate();
						}
					}

				} else {
					// A failed download only shows a toast; the tap can be retried.
					Toast.makeText(getContext(), "图片获取失败。", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private List<Bitmap> bitmapList = new ArrayList<>();

}
