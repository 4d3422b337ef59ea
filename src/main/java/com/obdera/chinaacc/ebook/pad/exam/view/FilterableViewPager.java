/*
 * A ViewPager that forwards a filter key to its adapter's Filter. The adapter must implement
 * Filterable and be set before filter is called, or the cast or the call fails. The Filter works
 * off the UI thread and then calls the listener.
 */
package com.obdera.chinaacc.ebook.pad.exam.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.Filter;
import android.widget.Filterable;

/**
 * 可按关键字筛选页面的ViewPager，适配器需实现Filterable
 */
public class FilterableViewPager extends ViewPager {

	public FilterableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 筛选题目，完成后回调listener
	 */
	public void filter(String key, Filter.FilterListener listener) {
		((Filterable) getAdapter()).getFilter().filter(key, listener);
	}
}
