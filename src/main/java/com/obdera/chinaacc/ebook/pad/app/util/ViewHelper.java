package com.obdera.chinaacc.ebook.pad.app.util;

import android.util.SparseArray;
import android.view.View;

/**
 * 使用setTag和getTag缓存findViewById查找到的子View
 * 
 * 
 */
public class ViewHelper {
	/**
	 * The root view's tag must be unused or already this SparseArray, or the cast fails. A null
	 * lookup is cached, but it is still looked up again on the next call.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View view, int id) {
		// get the tag cache from the root view 获取view的标签
		SparseArray<View> tagCache = (SparseArray<View>) view.getTag();
		// if tag cache is null, set tag cache
		if (tagCache == null) {
			tagCache = new SparseArray<View>();
			view.setTag(tagCache);
		}

		// get the view from id
		View child = tagCache.get(id);
		// this is if view be found
		if (child != null) {
			return (T) child;
		} else {
			// else find view and cache
			child = view.findViewById(id);
			tagCache.put(id, child);
			return (T) child;
		}
	}
}
