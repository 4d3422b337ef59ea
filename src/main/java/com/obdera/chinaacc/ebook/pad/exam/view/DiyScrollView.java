/*
 * A ScrollView whose touch interception and scrolling can both be switched off while the flag is
 * false.
 */
package com.obdera.chinaacc.ebook.pad.exam.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 题干滚动区域，拖动小题面板把手时不拦截、不滚动
 */
public class DiyScrollView extends ScrollView {

	/** 为false时不处理触摸事件 */
	private boolean needDispatch = true;

	public DiyScrollView(Context context) {
		super(context);
	}

	public void setNeedDispatchTouchEventStatus(boolean needDispatch) {
		this.needDispatch = needDispatch;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With the flag false it neither takes touches from its children nor scrolls on them
		// itself.
		return needDispatch && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return needDispatch && super.onTouchEvent(ev);
	}
}
