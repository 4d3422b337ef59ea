/*
 * Slide-up entrance: each new list item rises from half the parent's height below, e.g. 400 px for
 * an 800 px list, alongside the base class's fade-in.
 */
package com.obdera.chinaacc.ebook.pad.widget.animalistview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 列表项从下方滑入
 */
public class ListAnimationAdapter extends AnimationAdapter {

	public ListAnimationAdapter(BaseAdapter adapter) {
		super(adapter);
	}

	@Override
	protected Animator[] getAnimators(ViewGroup parent, View view) {
		return new Animator[] { ObjectAnimator.ofFloat(view, "translationY",
				parent.getHeight() / 2f, 0) };
	}
}
