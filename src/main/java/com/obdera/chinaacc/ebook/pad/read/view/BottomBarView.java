/*
 * Builds the reader's bottom bar. It holds a seek bar that moves through ReadDataManager's chapter
 * items, a restore button, and a floating page-info label that follows the thumb. When the finger
 * lifts, the seek position goes to BottomBarListener.onSeek, and the restore button calls
 * onRestorePosition. show and hide slide the bar with translate animations, and the animating flag
 * guards both. updateMax must run after the items are loaded so the seek range matches the items
 * the reader may reach.
 */
package com.obdera.chinaacc.ebook.pad.read.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.util.EventUtil;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;
import com.obdera.chinaacc.ebook.pad.read.ui.BookmarkActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.CatalogActivity2;
import com.obdera.chinaacc.ebook.pad.read.ui.NoteListActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.SignListActivity;

import java.util.Iterator;

@SuppressLint("NewApi")
public class BottomBarView {
	private Context context;
	private int screenWidth, screenHeight;
	private LinearLayout bar;
	private ImageView freshButton;
	private SeekBar seekBar;
	private LinearLayout pageInfoLayout;
	private TextView chapterText;
	private TextView sectionText;
	BottomBarListener listener;
	private View seekLayout;
	/**
	 * True from the start to the end of either slide. show and hide ignore calls while it is set,
	 * so a second tap during the 300 ms slide is dropped.
	 */
	private boolean animating = false;
	private TranslateAnimation showAnimation;
	private TranslateAnimation hideAnimation;

	/**
	 * onSeek receives the seek bar progress, which is an index into ReadDataManager's items.
	 */
	public interface BottomBarListener {
		public void onRestorePosition();

		public void onSeek(int progress);
	}
	
	private Animation.AnimationListener showEndListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			animating = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		// Visibility changes only when an animation ends, so a hidden bar stays INVISIBLE until
		// the next show slide finishes.
		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
			bar.setVisibility(View.VISIBLE);
		}
	};

	private Animation.AnimationListener hideEndListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			animating = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
			bar.setVisibility(View.INVISIBLE);
		}
	};
	private View.OnClickListener catalogClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, CatalogActivity2.class);
			intent.putExtra("bookId", ReadActivity.bookId);
			((Activity) context).startActivityForResult(intent, 1987);
		}
	};
	private View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((Activity) context).startActivityForResult(new Intent(context,

			BookmarkActivity.class), 1987);
		}
	};

	private View.OnClickListener noteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((Activity) context).startActivityForResult(new Intent(context,

			NoteListActivity.class), 1987);
		}
	};
	private View.OnClickListener signClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((Activity) context).startActivityForResult(new Intent(context,

			SignListActivity.class), 1987);
		}
	};

	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onRestorePosition();
			}
		}
	};

	public BottomBarView(Context context) {
		this.context = context;
		// The context is cast to Activity, so constructing this with any other Context throws
		// ClassCastException.
		Display disp = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		screenWidth = disp.getWidth();
		screenHeight = disp.getHeight();

		bar = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.view_bottombar, null);
		freshButton = (ImageView) bar.findViewById(R.id.fresh);
		seekBar = (SeekBar) bar.findViewById(R.id.seekbar);
		seekLayout = (View) bar.findViewById(R.id.seek_layout);
		freshButton.setOnClickListener(refreshClickListener);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// The event is logged on every release, even when there are no items.
				EventUtil.logEvent(ModelApplication.getContext(), "YD_JD");
				// With an empty item list, releasing neither shows the label nor seeks.
				if (ReadDataManager.getInstance().getItems().size()!= 0) {
					pageInfoLayout.setVisibility(View.GONE);
					int progress = seekBar.getProgress();
					if (listener != null) {
						listener.onSeek(progress);
					}
				}
			}

			

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				if (ReadDataManager.getInstance().getItems().size() != 0) {
					pageInfoLayout.setVisibility(View.VISIBLE);
					int x;
					// On API 16 and later the real thumb bounds are used to centre the 219 dp
					// label on the thumb, shifted 8 dp right. With thumb centre 300, bar left 0
					// and density 2, x = 300 + 16 - 219 = 97.
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN) {
						Rect seekThumb = arg0.getThumb().getBounds();
						int centerX = (seekThumb.left + seekThumb.right) / 2;
						x = (int) (centerX + (arg0.getLeft() + 8 * ReadPaints.density)
								- 219 * ReadPaints.density / 2);
					} else {

						// Before API 16 the thumb centre is estimated from progress, assuming 20
						// dp of padding on each side. With left 0, width 840, density 2 and
						// progress 50 of 100, x = 40 + 760 * 50 / 100 - 218 = 202.
						x = (int) (arg0.getLeft()
								+ 20
								* ReadPaints.density
								+ (arg0.getWidth() - 40 * ReadPaints.density)
								* arg0.getProgress() / arg0.getMax() - 109
								* ReadPaints.density);
					}
					// These clamps keep the label inside the screen. With screenWidth 1280 and
					// density 2, x ends up between 0 and 1280 - 438 = 842.
					if (x < 0) {
						x = 0;
					}
					if (x + 219 * ReadPaints.density > ReadPaints.screenWidth) {
						x = (int) (ReadPaints.screenWidth - 219 * ReadPaints.density);
					}
					// The cast assumes page_info sits in a LinearLayout.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pageInfoLayout
							.getLayoutParams();
					params.setMargins(x, 0, 0, 0);
					pageInfoLayout.setLayoutParams(params);
				}
			}

			// This also fires for programmatic setProgress, because fromUser is not checked, so
			// the label and its text follow those changes too.
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
				 boolean fromUser) {
				if (ReadDataManager.getInstance().getItems().size() != 0) {
					int x;
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN) {
						Rect seekThumb = arg0.getThumb().getBounds();
						int centerX = (seekThumb.left + seekThumb.right) / 2;
						x = (int) (centerX + (arg0.getLeft() + 8 * ReadPaints.density)
								- 219 * ReadPaints.density / 2);
					} else {
						x = (int) (arg0.getLeft()
								+ 20
								* ReadPaints.density
								+ (arg0.getWidth() - 40 * ReadPaints.density)
								* arg0.getProgress() / arg0.getMax() - 109
								* ReadPaints.density);
					}
					if (x < 0) {
						x = 0;
					}
					if (x + 219 * ReadPaints.density > ReadPaints.screenWidth) {
						x = (int) (ReadPaints.screenWidth - 219 * ReadPaints.density);
					}
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pageInfoLayout
							.getLayoutParams();
					params.setMargins(x, 0, 0, 0);
					pageInfoLayout.setLayoutParams(params);
					// A progress value outside the item list throws here and is swallowed, which
					// leaves the previous text showing.
					try {
						chapterText.setText(""
								+ ReadDataManager.getInstance().getItems()
										.get(progress).subtitle);
						sectionText.setText(""
								+ ReadDataManager.getInstance().getItems()
										.get(progress).chapterName);
					} catch (Exception e) {
					}
				}

			}
		});
		// These are looked up after the seek listener is registered. The callbacks that use them
		// only fire on touches or progress changes after construction returns.
		pageInfoLayout = (LinearLayout) bar.findViewById(R.id.page_info);
		chapterText = (TextView) bar.findViewById(R.id.chapter);
		sectionText = (TextView) bar.findViewById(R.id.section);
	}

	public LinearLayout getView() {
		return bar;
	}

	/**
	 * Built once, on first use. Each slide moves 140 px, which is unscaled because
	 * TranslateAnimation takes absolute values, over 300 ms.
	 */
	private void initAnimations() {
		if (showAnimation == null) {
			showAnimation = new TranslateAnimation(0, 0, 140, 0);
			showAnimation.setDuration(300);
			showAnimation.setAnimationListener(showEndListener);
		}

		if (hideAnimation == null) {
			hideAnimation = new TranslateAnimation(0, 0, 0, 140);
			hideAnimation.setDuration(300);
			hideAnimation.setAnimationListener(hideEndListener);
		}
	}

	public void show() {
		if (!animating) {
			initAnimations();
			bar.clearAnimation();
			bar.startAnimation(showAnimation);
		}
	}

	public void hide() {
		if (!animating) {
			initAnimations();
			bar.clearAnimation();
			bar.startAnimation(hideAnimation);
		}
	}

	/**
	 * When the book is bought, every item is reachable and max is size - 1.
	 */
	public void updateMax() {
		if (ReadActivity.isBuy == true) {
			seekBar.setMax(ReadDataManager.getInstance().getItems().size() - 1);
		} else {
			// Otherwise this counts the leading items whose locked is true and stops at the first
			// false one. For flags true, true, false, true, i = 2 and max = 1. An empty list gives
			// max -1.
			Iterator<ChapterModel> iter = ReadDataManager.getInstance()
					.getItems().iterator();
			int i = 0;
			while (iter.hasNext() && iter.next().locked == true) {
				i++;
			}
			seekBar.setMax(i - 1);
		}
	}

	public void setListener(BottomBarListener listener) {
		this.listener = listener;
	}

	/**
	 * This goes through onProgressChanged, so the page-info label also moves.
	 */
	public void setProgress(int progress) {
		seekBar.setProgress(progress);
	}
}
