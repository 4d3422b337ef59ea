/*
 * Animation listener that, when the animation ends, clears the animation from the view and makes
 * the view INVISIBLE, which keeps its layout space.
 */
package com.obdera.chinaacc.ebook.pad.read.player.anim;

import android.view.View;
import android.view.animation.Animation;

public class HideAnimationListener implements Animation.AnimationListener {
	private View view;

	public HideAnimationListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.clearAnimation();
		view.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

}
