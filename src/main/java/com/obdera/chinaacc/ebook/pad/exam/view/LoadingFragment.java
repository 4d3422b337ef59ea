/*
 * Shows the exam loading layout with its icon spinning, and moves input focus onto its root view.
 */
package com.obdera.chinaacc.ebook.pad.exam.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.obdera.chinaacc.ebook.pad.R;

public class LoadingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_exam_loading, container, false);
		ImageView ivLoading = (ImageView) root.findViewById(R.id.iv_loading);
		// Turns the icon about its own center one full turn per second with no end. The linear
		// interpolator keeps the speed constant.
		RotateAnimation rotate = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotate.setDuration(1000);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		ivLoading.startAnimation(rotate);
		// The root is made focusable first because requestFocus has no effect on a view that
		// cannot take focus.
		root.setFocusable(true);
		root.requestFocus();
		return root;
	}
}
