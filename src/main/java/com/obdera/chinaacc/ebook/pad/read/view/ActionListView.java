/*
 * Manages a panel, inflated from a layout, that lists either FAQ answers or notes and slides in
 * from the bottom and back out. The host calls attachTo once to add the hidden panel to a parent.
 * It then calls showQuestions or showNotes, and each of these builds a new ReadActionAdapter wired
 * to the shared action listener and starts the show animation. hide, or the cancel button, plays
 * the hide animation. The animation listeners keep the animating flag and the static
 * actionListShown flag in step with the end of each animation.
 */
package com.obdera.chinaacc.ebook.pad.read.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.read.adapter.ReadActionAdapter;
import com.obdera.chinaacc.ebook.pad.read.model.Note;

import java.util.ArrayList;

public class ActionListView {
	private TextView titleView;
	private ListView listView;
	private Context context;
	private LinearLayout container;
	private Animation showAnimation;
	private Animation hideAnimation;
	private ImageButton cancelButton;

	private boolean animating = false;
	private int listMode = 0; // 0:答疑模式, 1:笔记模式

	private ArrayList<Faq> questionList;
	private ArrayList<Note> noteList;

	private ReadActionAdapter adapter;
	private ReadView.ReadViewActionListener callback;

	/**
	 * Static, so it is shared by every instance. It turns true only when a show animation ends and
	 * false when a hide animation ends, so it lags behind isShown while the panel is sliding.
	 */
	public static boolean actionListShown = false;

	public ActionListView(Context context, ReadView.ReadViewActionListener listener) {
		this.context = context;
		this.callback = listener;

		// Inflated with no root, so the panel gets its layout params from whatever parent attachTo
		// adds it to.
		container = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.view_actionlist, null);
		cancelButton = (ImageButton) container
				.findViewById(R.id.action_imgb_cancel);
		cancelButton.setOnClickListener(cancelClickListener);
		titleView = (TextView) container.findViewById(R.id.action_txt_title);
		listView = (ListView) container.findViewById(R.id.list_action);
		initAnimations();
	}

	/**
	 * Each animation is loaded only once, so the null checks make repeated calls harmless.
	 */
	private void initAnimations() {
		if (showAnimation == null) {
			showAnimation = AnimationUtils.loadAnimation(context,
					R.anim.push_bottom_in);
			showAnimation.setAnimationListener(showEndListener);
		}

		if (hideAnimation == null) {
			hideAnimation = AnimationUtils.loadAnimation(context,
					R.anim.push_bottom_out);
			hideAnimation.setAnimationListener(hideEndListener);
		}
	}

	/**
	 * This must run before either show method, or the panel never reaches the screen. INVISIBLE
	 * rather than GONE keeps its layout space reserved.
	 */
	public void attachTo(ViewGroup parentGroup) {
		parentGroup.addView(container);
		container.setVisibility(View.INVISIBLE);
	}

	/**
	 * Visibility is set as soon as a show starts, so this is already true during the slide-in,
	 * unlike actionListShown.
	 */
	public boolean isShown() {
		return container.getVisibility() == View.VISIBLE;
	}

	public void showQuestions(ArrayList<Faq> questions) {
		// A null or empty list does nothing and leaves the panel and the old adapter as they were.
		// With 3 questions the title reads "3条答疑".
		if ((questions != null) && (questions.size() > 0)) {
			listMode = 0;
			titleView.setText(questions.size() + "条答疑");
			questionList = questions;

			container.clearAnimation();
			container.startAnimation(showAnimation);
			// Visibility is set right after the animation starts so the panel draws during the
			// slide. The end listener sets it again.
			container.setVisibility(View.VISIBLE);

			// A new adapter is built on every call, and the callback is attached before the list
			// receives it.
			adapter = new ReadActionAdapter(context, questions);
			adapter.setListener(callback);
			adapter.notifyDataSetChanged();

			listView.setAdapter(adapter);
		}
	}

	public void hide() {
		container.clearAnimation();
		container.startAnimation(hideAnimation);
		// The view becomes INVISIBLE at once, but its parent still draws a child with a running
		// animation, so the slide-out still plays.
		container.setVisibility(View.INVISIBLE);
	}

	public void showNotes(ArrayList<Note> notes) {
		if ((notes != null) && (notes.size() > 0)) {
			listMode = 1;
			titleView.setText(notes.size() + "条笔记");
			noteList = notes;

			container.clearAnimation();
			container.startAnimation(showAnimation);
			container.setVisibility(View.VISIBLE);

			// The trailing 1 is the same value listMode takes for notes.
			adapter = new ReadActionAdapter(context, notes, 1);
			adapter.setListener(callback);
			adapter.notifyDataSetChanged();

			listView.setAdapter(adapter);
		}
	}

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hide();
		}
	};

	/**
	 * The end callback confirms VISIBLE and raises the static flag only after the slide-in
	 * completes.
	 */
	private Animation.AnimationListener showEndListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			animating = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
			container.setVisibility(View.VISIBLE);
			actionListShown = true;
		}
	};

	private Animation.AnimationListener hideEndListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			animating = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
			container.setVisibility(View.INVISIBLE);
			actionListShown = false;
		}
	};

}
