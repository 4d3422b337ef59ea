/*
 * Shows a two-tab screen: a chapter and section catalog, and a recycle-bin question list. Both
 * tabs are child fragments that share one container and are switched by hiding one and showing the
 * other. Picking a chapter or section writes the query mode and id into the static ExamParams,
 * then pushes a new question list onto the parent fragment manager. Picking a question pushes a
 * detail screen the same way. A refresh broadcast makes whichever tab fragments exist reload.
 * onCreate registers the receiver, onViewCreated finds the views, and onActivityCreated restores
 * fragments and opens tab 0.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.app.util.EventUtil;
import com.obdera.chinaacc.ebook.pad.exam.adapter.ExamCatalogAdapter.ExamParams;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamQuesLoader.QueryMode;
import com.obdera.chinaacc.ebook.pad.exam.ui.ExamCatalogFragment.OnCatalogClickListener;
import com.obdera.chinaacc.ebook.pad.exam.ui.QuesListFragment.QuesClickListener;
import com.obdera.chinaacc.ebook.pad.exam.view.SingleQuestionDetailFragment;

public class RecycleBinFragment extends BaseFragment {

	private RelativeLayout headLayout;
	private ImageView headLeft;
	private TextView headTitle;

	private TextView tvCata;
	private TextView tvRecycleBin;

	private View leftLine;
	private View rightLine;

	private LinearLayout contentLayout;

	private View rootView;

	private FragmentManager fragmentManager;
	private ExamCatalogFragment chapterSectionFragment;
	private QuesListFragment exerciseListFragment;
	private boolean firstLoad = true;
	/**
	 * -1 means no tab has been shown yet. selectTab uses it to skip the switch animation on the
	 * first display and to ignore clicks on the tab already shown.
	 */
	private int currentTab = -1;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so registration and removal happen
	 * once each over the fragment's life.
	 */
	private RefreshReceiver refreshReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_ques_recyclebin,
				container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		headLayout = (RelativeLayout) rootView.findViewById(R.id.head_layout);
		headLeft = (ImageView) rootView.findViewById(R.id.head_left);
		headTitle = (TextView) rootView.findViewById(R.id.head_title);
		headTitle.setText("我的习题");
		tvCata = (TextView) rootView.findViewById(R.id.tv_cata);
		tvRecycleBin = (TextView) rootView.findViewById(R.id.tv_recyclebin);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);
		leftLine = rootView.findViewById(R.id.view_left_line);
		rightLine = rootView.findViewById(R.id.view_right_line);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refreshReceiver = new RefreshReceiver();
		// Only broadcasts with exactly this action string reach the receiver.
		IntentFilter filter = new IntentFilter("com.obdera.chinaacc.exam.ACTION_REFRESH");
		activity.registerReceiver(refreshReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(refreshReceiver);
	}

	private final class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshAll();
		}
	}

	/**
	 * A fragment is null until its tab has been opened once. For example, if only tab 0 was ever
	 * opened, only the catalog refreshes.
	 */
	private void refreshAll() {
		// Refresh both the catalog and the recycle bin list
		if (chapterSectionFragment != null) {
			chapterSectionFragment.refresh();
		}
		if (exerciseListFragment != null) {
			exerciseListFragment.onRefresh();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The two tab fragments live in this child manager. The question list and detail screens
		// go through the parent manager from getFragmentManager instead.
		fragmentManager = getChildFragmentManager();
		// After recreation, the recycle list may already exist under the tag
		// "QuesListFragment.true". The restored instance is given this fragment's click listener
		// again.
		exerciseListFragment = (QuesListFragment) fragmentManager.findFragmentByTag(
				QuesListFragment.class.getSimpleName() + "." + true);
		if (exerciseListFragment != null) {
			exerciseListFragment.setOnQuesClickListener(exerciseClickListener);
		}
		bindListeners();
		// Always opens on the catalog tab. Because currentTab is still -1 here, this first
		// transaction runs without animation.
		selectTab(0);
		firstLoad = false;
	}

	private void bindListeners() {
		tvCata.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(0);
			}
		});
		tvRecycleBin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(1);
			}
		});
		headLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the parent manager's back stack, leaving this screen.
				getFragmentManager().popBackStack();
			}
		});
	}

	private void selectTab(final int tab) {
		// Clicking the tab already shown builds no transaction at all.
		if (tab != currentTab) {
			final FragmentTransaction ft = fragmentManager
					.beginTransaction();
			switch (tab) {
			case 0:
				EventUtil.logEvent(ModelApplication.getContext(),
						"WDXT_XT");
				// Slides in from the left only when switching from the other tab, not on the first
				// display.
				if (currentTab != -1) {
					ft.setCustomAnimations(R.anim.in_from_left, R.anim.out_to_right);
				}
				showChapterList(ft);
				// The recycle list may still be null here if tab 1 was never opened.
				hideFragment(ft, exerciseListFragment);
				break;
			case 1:
				EventUtil.logEvent(ModelApplication.getContext(),
						"WDXT_HSZ");
				if (currentTab != -1) {
					ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
				}
				showBookList(ft);
				hideFragment(ft, chapterSectionFragment);
				break;
			}
			ft.commit();
		}
	}

	private void showChapterList(
			FragmentTransaction ft) {
		leftLine.setVisibility(View.VISIBLE);
		rightLine.setVisibility(View.GONE);
		currentTab = 0;
		// Looks up the catalog by tag before creating one, so an instance restored by the child
		// manager is reused and gets its listener back. A new fragment is added only when neither
		// the field nor the tag lookup finds one.
		if (chapterSectionFragment == null) {
			chapterSectionFragment = (ExamCatalogFragment) fragmentManager.findFragmentByTag(
					ExamCatalogFragment.class.getSimpleName());
			if (chapterSectionFragment != null) {
				chapterSectionFragment.setCatalogListener(chapterSectionListener);
			}
		}
		if (chapterSectionFragment == null) {
			chapterSectionFragment = new ExamCatalogFragment();
			chapterSectionFragment.setCatalogListener(chapterSectionListener);
			ft.add(R.id.ll_recycle_content, chapterSectionFragment,
					ExamCatalogFragment.class.getSimpleName());
		} else {
			ft.show(chapterSectionFragment);
		}
	}

	private void showBookList(FragmentTransaction ft) {
		leftLine.setVisibility(View.GONE);
		rightLine.setVisibility(View.VISIBLE);
		currentTab = 1;
		// The recycle list is created only on the first visit to tab 1, unless onActivityCreated
		// already restored it by tag.
		if (exerciseListFragment == null) {
			// The static query parameters are set to this book's id before the list fragment is
			// created.
			ExamParams.loadType = QueryMode.BOOK_ID;
			ExamParams.loadId = AppSettings.getInstance().getExamEbookId();
			exerciseListFragment = QuesListFragment
					.newInstance(true);
			exerciseListFragment.setOnQuesClickListener(exerciseClickListener);
			ft.add(R.id.ll_recycle_content, exerciseListFragment,
					QuesListFragment.class.getSimpleName()
							+ "." + true);
		} else {
			ft.show(exerciseListFragment);
		}
	}

	/**
	 * Adds the detail screen to the parent manager on the back stack, so Back removes it and shows
	 * the hidden fragment again. From the recycle bin this whole fragment is hidden. From a
	 * chapter or section list, the list added by showExerciseList under the tag
	 * "QuesListFragment.false" is hidden instead.
	 */
	private void showExercise(MemberQues question, final boolean recycleBin) {
		final FragmentTransaction ft = getFragmentManager()
				.beginTransaction();
		// The four animations are enter, exit, pop enter and pop exit, so Back plays the reverse
		// slide.
		ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left,
				R.anim.out_to_right);
		ft.add(R.id.myexrcises_root_view,
				SingleQuestionDetailFragment.newInstance(question, recycleBin),
				SingleQuestionDetailFragment.class.getSimpleName());
		ft.addToBackStack((String) null);
		if (recycleBin) {
			ft.hide(this);
		} else {
			ft.hide(getFragmentManager().findFragmentByTag(
					QuesListFragment.class.getSimpleName()
							+ "." + false));
		}
		ft.commit();
	}

	QuesClickListener exerciseClickListener = new QuesClickListener() {
		@Override
		public void onQuesClick(MemberQues question, boolean recycleBin) {
			showExercise(question, recycleBin);
		}
	};

	/**
	 * Both callbacks overwrite the shared static ExamParams just before a new list is created. The
	 * last selection therefore decides what the next list is given.
	 */
	OnCatalogClickListener chapterSectionListener = new OnCatalogClickListener() {

		@Override
		public void onSectionSelected(String sectionId) {
			ExamParams.loadType = QueryMode.SECTION_ID;
			ExamParams.loadId = sectionId;
			showExerciseList();

		}

		@Override
		public void onChapterSelected(String chapterId) {
			ExamParams.loadType = QueryMode.CHAPTER_ID;
			ExamParams.loadId = chapterId;
			showExerciseList();
		}
	};

	/**
	 * Builds a fresh list on every selection and hides this whole fragment. Because the
	 * transaction is on the back stack, Back restores the tabs.
	 */
	private void showExerciseList() {
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left,
				R.anim.out_to_right);
		QuesListFragment listFragment = QuesListFragment
				.newInstance(false);
		listFragment.setOnQuesClickListener(exerciseClickListener);
		ft.add(R.id.myexrcises_root_view, listFragment,
				QuesListFragment.class.getSimpleName()
						+ "." + false);
		ft.addToBackStack((String) null);
		ft.hide(this);
		ft.commit();

	}


	/**
	 * Adds nothing beyond the base class's pause handling.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

}
