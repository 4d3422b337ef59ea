/*
 * Hosts an ExamBookListFragment child in myexrcises_root_view. When a book is opened, it slides a
 * RecycleBinFragment over the list on the child back stack and hides the list. The list child is
 * created in onActivityCreated or picked up by tag after recreation, and its open listener is set
 * either way.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;

public class MyExercisesFragment extends BaseFragment {
	private View rootView;
	private ExamBookListFragment exerciseListFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_myexrcises, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showExerciseList();
	}

	private void showExerciseList() {
		if (exerciseListFragment == null) {
			ExamBookListFragment restored = (ExamBookListFragment) getChildFragmentManager()
					.findFragmentByTag(ExamBookListFragment.class.getSimpleName());
			// A restored child already sits in the FragmentManager, so only its open listener is
			// set again and no transaction is needed.
			if (restored != null) {
				exerciseListFragment = restored;
				exerciseListFragment.setOnBookOpenListener(listener);
				return;
			}
		}
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (exerciseListFragment == null) {
			exerciseListFragment = new ExamBookListFragment();
			exerciseListFragment.setOnBookOpenListener(listener);
			transaction.add(R.id.myexrcises_root_view,
					exerciseListFragment, ExamBookListFragment.class.getSimpleName());
		} else {
			transaction.show(exerciseListFragment);
		}
		transaction.commit();
	}

	/**
	 * 显示错题记录
	 */
	private void showErrorRecords() {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// The four animations cover enter and exit, plus the reverse pair used when the back stack
		// is popped.
		transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left,
				R.anim.in_from_left, R.anim.out_to_right);
		transaction.add(R.id.myexrcises_root_view,
				new RecycleBinFragment(),
				RecycleBinFragment.class.getSimpleName());
		// Because this is on the back stack, popping it removes the RecycleBinFragment and shows
		// the hidden list again.
		transaction.addToBackStack(RecycleBinFragment.class.getSimpleName());
		// Relies on exerciseListFragment being set, which showExerciseList does before its
		// listener can fire.
		transaction.hide(exerciseListFragment);
		transaction.commit();
	}

	public void exitEditMode() {
		// Skipped while the list child is not added.
		if (exerciseListFragment != null && exerciseListFragment.isAdded()) {
			exerciseListFragment.setEditMode(false);
		}
	}

	ExamBookListFragment.OnBookOpenListener listener = new ExamBookListFragment.OnBookOpenListener() {

		@Override
		public void onBookOpen(String bookId) {
			showErrorRecords();
		}
	};
}
