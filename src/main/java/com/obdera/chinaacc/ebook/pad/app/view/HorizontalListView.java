/*
 * Lays out every adapter item at once in one horizontal LinearLayout inside the scroll view, with
 * no view recycling. Any data change clears the row and asks the adapter for all views again,
 * passing null as the convert view.
 */
package com.obdera.chinaacc.ebook.pad.app.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向滚动的列表，项由适配器生成，数据变化时重建
 */
public class HorizontalListView extends HorizontalScrollView {

	private LinearLayout container;
	private ListAdapter adapter;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}

		@Override
		public void onInvalidated() {
			fillViews();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered so its later changes no longer rebuild this view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fillViews();
	}

	private void fillViews() {
		container.removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are added in adapter order, so item 0 is leftmost.
			container.addView(adapter.getView(i, null, container));
		}
	}
}
