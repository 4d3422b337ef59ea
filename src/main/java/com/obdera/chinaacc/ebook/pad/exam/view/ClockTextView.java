/*
 * Counts elapsed seconds with a self-reposting one-second Runnable on the view's own queue.
 * Counting starts when the window becomes visible and stops when the window is hidden, on pause,
 * or on finish; after finish, visibility changes never restart it.
 */
package com.obdera.chinaacc.ebook.pad.exam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * 做题计时器，显示为 时:分:秒；窗口可见时走时，pause后停止，交卷后不再走时
 */
public class ClockTextView extends TextView {

	/** 已用秒数 */
	private long seconds = 0;
	private boolean running = false;
	private boolean finished = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			seconds++;
			showTime();
			// Reposting from inside run keeps the clock going until pause removes the callback.
			postDelayed(this, 1000);
		}
	};

	public ClockTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		showTime();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE && !finished) {
			start();
		} else {
			pause();
		}
	}

	private void start() {
		// The running flag stops a repeated visible event from posting a second tick, which would
		// double the speed.
		if (!running) {
			running = true;
			postDelayed(tick, 1000);
		}
	}

	public void pause() {
		running = false;
		removeCallbacks(tick);
	}

	/**
	 * 停止计时，不再继续
	 */
	public void finish() {
		finished = true;
		pause();
	}

	/**
	 * @return 已用秒数
	 */
	public long getNowTime() {
		return seconds;
	}

	/**
	 * @return 已用时间文字，如 00:12:05
	 */
	public String getSpendTime() {
		// For example, 3725 seconds gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, shown
		// as 01:02:05.
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	private void showTime() {
		setText(getSpendTime());
	}
}
