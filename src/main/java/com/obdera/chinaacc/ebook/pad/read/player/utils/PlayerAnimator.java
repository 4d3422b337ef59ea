/*
 * Builds 500 ms slide animations for a player's header, content and footer views. bindViews then
 * attaches listeners that leave each view VISIBLE or INVISIBLE when its slide ends. bindViews must
 * run before showControls or hideControls, since the views are null until then. showControls
 * slides all three views into place, and hideControls slides them out together.
 */
package com.obdera.chinaacc.ebook.pad.read.player.utils;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.obdera.chinaacc.ebook.pad.read.player.anim.HideAnimationListener;
import com.obdera.chinaacc.ebook.pad.read.player.anim.ShowAnimationListener;

public class PlayerAnimator {
	private View headerView;
	private View contentView;
	private View footerView;
	// header
	private TranslateAnimation headerShowAnim; // 缓入动画
	private TranslateAnimation headerHideAnim; // 缓出动画
	// content
	private TranslateAnimation contentSlideInAnim, contentSlideOutAnim;// 平滑移动动画
	// footer
	private TranslateAnimation footerShowAnim;
	private TranslateAnimation footerHideAnim;

	// 列表
	private TranslateAnimation contentWideInAnim, contentWideOutAnim;// 平滑隐藏动画

	public PlayerAnimator() {
		// 缓入
		if (headerShowAnim == null) {
			// Deltas are in pixels. The header enters from 80 px above and leaves upward by 80 px,
			// the footer mirrors this from below, and the content slides horizontally from the
			// right.
			headerShowAnim = new TranslateAnimation(0.0f, 0.0f, -80.0f, 0.0f);
			headerShowAnim.setDuration(500);
		}
		// 缓出
		if (headerHideAnim == null) {
			headerHideAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -80.0f);
			headerHideAnim.setDuration(500);
		}
		// 移动
		// 缓入
		if (contentSlideInAnim == null) {
			contentSlideInAnim = new TranslateAnimation(80.0f, 0.0f, 0.0f, 0.0f);
			contentSlideInAnim.setDuration(500);
		}
		// 缓出
		if (contentSlideOutAnim == null) {
			contentSlideOutAnim = new TranslateAnimation(0.0f, 80.0f, 0.0f, 0.0f);
			contentSlideOutAnim.setDuration(500);
		}
		// 缓入
		if (footerShowAnim == null) {
			footerShowAnim = new TranslateAnimation(0.0f, 0.0f, 80.0f, 0.0f);
			footerShowAnim.setDuration(500);
		}
		// 底层UI缓出动画
		if (footerHideAnim == null) {
			footerHideAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, 80.0f);
			footerHideAnim.setDuration(500);
		}
		// 列表
		// 缓入
		if (contentWideInAnim == null) {
			// The wide pair moves the content 300 px instead of 80, with the same show and hide
			// listeners as the slide pair.
			contentWideInAnim = new TranslateAnimation(300.0f, 0.0f, 0.0f, 0.0f);
			contentWideInAnim.setDuration(500);
		}
		// 缓出
		if (contentWideOutAnim == null) {
			contentWideOutAnim = new TranslateAnimation(0.0f, 300.0f, 0.0f, 0.0f);
			contentWideOutAnim.setDuration(500);
		}
	}


	public void bindViews(View header, View content, View footer) {
		headerView = header;
		contentView = content;
		footerView = footer;


		// Each animation keeps only one listener, so calling bindViews again moves all eight of
		// them to the new views.
		contentSlideOutAnim.setAnimationListener(new HideAnimationListener(contentView));
		contentSlideInAnim.setAnimationListener(new ShowAnimationListener(contentView));

		headerHideAnim.setAnimationListener(new HideAnimationListener(headerView));
		headerShowAnim.setAnimationListener(new ShowAnimationListener(headerView));

		footerHideAnim.setAnimationListener(new HideAnimationListener(footerView));
		footerShowAnim.setAnimationListener(new ShowAnimationListener(footerView));

		contentWideOutAnim.setAnimationListener(new HideAnimationListener(contentView));
		contentWideInAnim.setAnimationListener(new ShowAnimationListener(contentView));
	}

	/** 显示控制面板 */
	public void showControls() {
		// The three views start together and share the 500 ms duration, so they finish at the same
		// time.
		footerView.startAnimation(footerShowAnim);
		headerView.startAnimation(headerShowAnim);
		contentView.startAnimation(contentSlideInAnim);
	}

	/** 隐藏控制面板 */
	public void hideControls() {
		footerView.startAnimation(footerHideAnim);
		headerView.startAnimation(headerHideAnim);
		contentView.startAnimation(contentSlideOutAnim);
	}


}
