/*
 * ListView with a pull-down refresh header and a load-more footer, both driven by onTouchEvent.
 * Dragging down at the top grows the header's content height; releasing past its full layout
 * height calls startRefresh and OnLoadListener.onRefresh, and resetHeaderHeight animates it back.
 * Dragging up at the bottom accumulates distance that puts the footer into READY, and release or a
 * footer click calls startLoadMore. refreshing and pullLoading block repeat callbacks until
 * stopRefresh or stopLoadMore.
 */
package com.obdera.chinaacc.ebook.pad.widget.xlist;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;

/**
 * 带下拉刷新头和加载更多尾的列表。头固定在位置0，尾在最后，均不可点选。
 */
public class XListView extends ListView {

	/** 下拉距离与头高度的比例 */
	private static final float OFFSET_RATIO = 1.8f;
	/** 上拉超过此距离松开即加载更多(px) */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * Header and footer share these states: idle hint, release-to-act hint and loading spinner.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private OnLoadListener loadListener;

	// 头
	private View headerContent;
	private int headerContentHeight;
	private TextView headerHintView;
	private ImageView headerArrow;
	private View headerProgress;
	private ValueAnimator headerAnimator;
	private boolean pullRefreshEnable = true;
	private boolean refreshing;

	// 尾
	private View footerContent;
	private TextView footerHintView;
	private ImageView footerIcon;
	private View footerProgress;
	private String footText;
	private boolean pullLoadEnable;
	private boolean pullLoading;
	private int footerState = STATE_NORMAL;

	/**
	 * -1 means no gesture baseline yet; it is set from the first event seen and cleared on
	 * release.
	 */
	private float lastY = -1;
	private float pullUpDistance;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View header = inflate(context, R.layout.xlistview_header, null);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHintView = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		// 头内容的完整高度，取自布局
		headerContentHeight = ((View) headerHintView.getParent()).getLayoutParams().height;
		headerArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// Header and footer are added with isSelectable false, so they cannot be chosen like
		// items.
		addHeaderView(header, null, false);

		View footer = inflate(context, R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHintView = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerIcon = (ImageView) footer.findViewById(R.id.xlistview_footer_icon);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footText = context.getString(R.string.xlistview_footer_hint_normal);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		loadListener = listener;
	}

	/**
	 * 是否可下拉刷新；关闭时头内容隐藏
	 */
	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 是否可加载更多；关闭时尾不显示
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (enable) {
			// Re-enabling clears a pending load, so the footer works again even if stopLoadMore
			// was never called.
			pullLoading = false;
			setFooterState(STATE_NORMAL);
		}
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * 显示刷新中的头，不回调onRefresh
	 */
	public void startRefresh() {
		refreshing = true;
		cancelHeaderAnimation();
		// The header jumps to full height without animation, cancelling any collapse in progress.
		setHeaderHeight(headerContentHeight);
		setHeaderState(STATE_LOADING);
	}

	/**
	 * 刷新结束，收起头
	 */
	public void stopRefresh() {
		// Ignored unless refreshing, so a repeated call does nothing.
		if (refreshing) {
			refreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	/**
	 * 尾在普通状态下显示的文字
	 */
	public void setFootViewText(String text) {
		footText = text;
		// While READY or LOADING, the new text is only stored; it is shown once the footer returns
		// to NORMAL.
		if (footerState == STATE_NORMAL) {
			footerHintView.setText(text);
		}
	}

	/**
	 * 尾部图标的可见性
	 */
	public void setImgVisibility(int visibility) {
		footerIcon.setVisibility(visibility);
	}

	/**
	 * 用适配器的过滤器过滤列表，适配器须实现Filterable
	 */
	public void filter(String text, Filter.FilterListener listener) {
		((Filterable) getAdapter()).getFilter().filter(text, listener);
	}

	/**
	 * 头、尾立即回到初始状态
	 */
	public void reset() {
		cancelHeaderAnimation();
		refreshing = false;
		pullLoading = false;
		// Collapses at once; unlike stopRefresh, no animation runs.
		setHeaderHeight(0);
		setHeaderState(STATE_NORMAL);
		setFooterState(STATE_NORMAL);
	}

	/**
	 * 界面销毁时调用：停止动画，不再回调监听
	 */
	public void release() {
		cancelHeaderAnimation();
		// onTouchEvent and startLoadMore check for null, so later gestures still animate but call
		// back nobody.
		loadListener = null;
	}

	private void startLoadMore() {
		// Also guards footer clicks: a second click during loading does nothing.
		if (pullLoadEnable && !pullLoading) {
			pullLoading = true;
			setFooterState(STATE_LOADING);
			if (loadListener != null) {
				loadListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A MOVE that arrives before any DOWN starts with a zero delta instead of a jump from a
		// stale value.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pullUpDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int visibleHeight = headerContent.getLayoutParams().height;
			// The pull-down branch keeps applying while the header is open, even when the finger
			// moves back up, so dragging up shrinks it again.
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (visibleHeight > 0 || deltaY > 0)) {
				// 下拉：头随手指变高
				cancelHeaderAnimation();
				// The header grows slower than the finger: a 90 px drag adds 50 px.
				setHeaderHeight((int) (visibleHeight + deltaY / OFFSET_RATIO));
				setHeaderState(headerContent.getLayoutParams().height > headerContentHeight
						? STATE_READY : STATE_NORMAL);
				// Keeps the list pinned at the header while it grows.
				setSelection(0);
			} else if (pullLoadEnable && !pullLoading
					&& getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				// 上拉：记录距离
				pullUpDistance -= deltaY;
				// pullUpDistance sums upward motion (deltaY is negative). Moves of 30 px and 25 px
				// give 55 px, past the 50 px threshold, so the footer reads READY.
				setFooterState(pullUpDistance > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			// Release past full height starts a refresh; startRefresh leaves the header at full
			// height, so the following reset has nothing to animate.
			if (!refreshing && headerContent.getLayoutParams().height > headerContentHeight) {
				startRefresh();
				if (loadListener != null) {
					loadListener.onRefresh();
				}
			}
			// Runs on every release, collapsing a short pull to 0 or settling a refresh at full
			// height.
			resetHeaderHeight();
			// footerState still holds the READY set during the drag.
			if (footerState == STATE_READY) {
				startLoadMore();
			}
			pullUpDistance = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderState(int state) {
		headerArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		headerArrow.setRotation(state == STATE_READY ? 180 : 0);
		headerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		if (state == STATE_NORMAL) {
			headerHintView.setText(R.string.xlistview_header_hint_normal);
		} else if (state == STATE_READY) {
			headerHintView.setText(R.string.xlistview_header_hint_ready);
		} else {
			headerHintView.setText(R.string.xlistview_header_hint_loading);
		}
	}

	private void setFooterState(int state) {
		// Stored so a release and setFootViewText can read the current footer state.
		footerState = state;
		footerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		if (state == STATE_NORMAL) {
			footerHintView.setText(footText);
		} else if (state == STATE_READY) {
			footerHintView.setText(R.string.xlistview_footer_hint_ready);
		} else {
			footerHintView.setText(R.string.xlistview_header_hint_loading);
		}
	}

	private void setHeaderHeight(int height) {
		// Negative heights from a fast upward drag are clamped to 0.
		headerContent.getLayoutParams().height = Math.max(height, 0);
		headerContent.requestLayout();
	}

	/**
	 * 松手后头缩回：刷新中停在完整高度，否则收起
	 */
	private void resetHeaderHeight() {
		int height = headerContent.getLayoutParams().height;
		// Refreshing keeps the header open at full height; anything else, or a header already at
		// 0, collapses to 0.
		int target = refreshing && height > 0 ? headerContentHeight : 0;
		if (height == target) {
			return;
		}
		cancelHeaderAnimation();
		// A new 300 ms animator replaces any running one, and each frame writes the height through
		// setHeaderHeight.
		headerAnimator = ValueAnimator.ofInt(height, target).setDuration(300);
		headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderHeight((Integer) animation.getAnimatedValue());
			}
		});
		headerAnimator.start();
	}

	private void cancelHeaderAnimation() {
		if (headerAnimator != null) {
			headerAnimator.cancel();
			headerAnimator = null;
		}
	}

	/**
	 * 下拉刷新、加载更多的回调
	 */
	public interface OnLoadListener {
		void onRefresh();

		void onLoadMore();
	}
}
