/*
 * Reports each touch-down on this layout to an optional listener, then leaves the return value to
 * LinearLayout's default touch handling.
 */
package com.obdera.chinaacc.ebook.pad.exam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 小题面板的拖动把手，按下时通知监听器；事件不消费，交给外层布局处理拖动
 */
public class HandleLinearLayout extends LinearLayout {

	private TouchEventListener listener;

	public HandleLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchEventListener(TouchEventListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
			listener.onTouchEvent();
		}
		// Whether later events of the gesture still reach this view depends on that default
		// result, which follows the view's clickable state.
		return super.onTouchEvent(event);
	}

	public interface TouchEventListener {
		void onTouchEvent();
	}
}
