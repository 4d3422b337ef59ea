/*
 * Decorator adapter that forwards every data call and observer registration to the wrapped
 * BaseAdapter and adds entrance animations in getView. Each position is animated once, when
 * getView is first asked for a position beyond the highest one animated so far. The animation
 * plays a subclass's animators together with a fade-in, staggered by calculateDelay, and is kept
 * per view so a recycled view can end it.
 */
package com.obdera.chinaacc.ebook.pad.widget.animalistview;

import java.util.HashMap;
import java.util.Map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * 包装一个适配器，列表项第一次出现时播放淡入动画及子类给出的动画。
 * 数据、视图都来自被包装的适配器；使用前须调用setListView。
 */
public abstract class AnimationAdapter extends BaseAdapter {

	private static final long DELAY_MILLIS = 100;
	private static final long DURATION_MILLIS = 300;

	private final BaseAdapter adapter;
	private ListView listView;
	/** 正在播放动画的列表项视图 */
	private final Map<View, Animator> animators = new HashMap<View, Animator>();
	/**
	 * Position and time of the first animated item; every later stagger is measured from them.
	 */
	private int firstAnimatedPosition = -1;
	private int lastAnimatedPosition = -1;
	private long animationStartMillis;

	public AnimationAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * 列表项出现时与淡入同时播放的动画
	 */
	protected abstract Animator[] getAnimators(ViewGroup parent, View view);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			// 复用的视图：结束它上次的动画
			Animator running = animators.remove(convertView);
			if (running != null) {
				running.end();
			}
		}
		View view = adapter.getView(position, convertView, parent);
		// Scrolling back never replays: a position at or below the highest one animated is shown
		// as is.
		if (position > lastAnimatedPosition) {
			animateView(position, view, parent);
			lastAnimatedPosition = position;
		}
		return view;
	}

	private void animateView(int position, View view, ViewGroup parent) {
		if (firstAnimatedPosition == -1) {
			firstAnimatedPosition = position;
			animationStartMillis = SystemClock.uptimeMillis();
		}
		Animator[] childAnimators = getAnimators(parent, view);
		Animator[] all = new Animator[childAnimators.length + 1];
		System.arraycopy(childAnimators, 0, all, 0, childAnimators.length);
		all[childAnimators.length] = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
		// Alpha is zeroed before start so the item stays invisible during the start delay.
		view.setAlpha(0);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(all);
		set.setStartDelay(calculateDelay(position));
		set.setDuration(DURATION_MILLIS);
		set.start();
		animators.put(view, set);
	}

	/**
	 * 同屏出现的项依次延迟；快速滑动超过一屏后每项固定延迟
	 */
	private long calculateDelay(int position) {
		// With items 0 to 5 visible, itemsOnScreen is 5; positions more than 6 past the first
		// animated one get a flat 100 ms.
		int itemsOnScreen = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
		if (itemsOnScreen + 1 < position - firstAnimatedPosition) {
			return DELAY_MILLIS;
		}
		// Otherwise items are staggered 100 ms apart from the first one's start. Position 3 aims
		// for start + 300 ms, so if 120 ms have passed it waits 180 ms, and an overdue target
		// gives 0.
		long start = animationStartMillis + (position - firstAnimatedPosition) * DELAY_MILLIS;
		return Math.max(0, start - SystemClock.uptimeMillis());
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	// 数据变化由被包装的适配器通知
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
}
