/*
 * Shows two lines of tip text on a screen with no questions. newInstance puts the tips into the
 * arguments and onCreateView binds the two TextViews. onActivityCreated then copies the tips into
 * the TextViews, so they are filled only once the views exist.
 */
package com.obdera.chinaacc.ebook.pad.exam.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.frame.util.StringUtils;

/**
 * 没有试题的界面
 */
public class NoQuestionFragment extends BaseFragment {
	private TextView tip1, tip2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				com.obdera.chinaacc.ebook.pad.R.layout.frag_no_ques, container,
				false);
		tip1 = (TextView) root
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.exam_tv_no_ques);
		tip2 = (TextView) root
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.exam_tv_no_ques1);
		return root;
	}

	public static NoQuestionFragment newInstance(String tip1, String tip2) {
		Bundle args = new Bundle();
		// Null or empty tips are left out, so their keys are absent from the arguments.
		if (StringUtils.isNotEmpty(tip1)) {
			args.putString("tip1", tip1);
		}
		if (StringUtils.isNotEmpty(tip2)) {
			args.putString("tip2", tip2);
		}
		NoQuestionFragment frag = new NoQuestionFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If arguments are absent, both tips stay empty. A missing key gives null, which setText
		// shows as empty text.
		String t1 = "";
		String t2 = "";
		try {
			Bundle args = getArguments();
			if (args != null) {
				t1 = args.getString("tip1");
				t2 = args.getString("tip2");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		tip1.setText(t1);
		tip2.setText(t2);
	}
}
