/*
 * Hosts the sub-questions of a composite question: a drag handle whose touches go to a caller's
 * listener, and a ViewPager filled by a QuesPagerAdapter built in setQuestions. The adapter is
 * null until setQuestions runs, so the methods that go through it need that call first. Moving to
 * the next sub-question, reading the current question or fragment, and filtering all use the
 * pager's current item together with that adapter.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui.view;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.exam.adapter.QuesPagerAdapter;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.ui.ExamQuestionFragment;
import com.obdera.chinaacc.ebook.pad.exam.view.HandleLinearLayout;

import java.util.ArrayList;

/**
 * 小分题面板：顶部拖动把手，下面是小题的ViewPager
 */
public class SubQuesPanel extends LinearLayout {

	private HandleLinearLayout handleLayout;
	private View handleView;
	private ViewPager viewPager;
	private QuesPagerAdapter adapter;

	public SubQuesPanel(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_subques_panel, this, true);
		handleLayout = (HandleLinearLayout) findViewById(R.id.ll_handle);
		handleView = findViewById(R.id.iv_handle);
		viewPager = (ViewPager) findViewById(R.id.vp_subques);
	}

	/**
	 * 设置小题
	 *
	 * @param fm   所在题目Fragment的子FragmentManager
	 * @param mode 做题模式或显示模式
	 */
	public void setQuestions(FragmentManager fm, ArrayList<MemberQues> questions, String mode,
			QuesPagerAdapter.DataProvider dataProvider) {
		adapter = new QuesPagerAdapter(fm, questions, mode, dataProvider);
		viewPager.setAdapter(adapter);
	}

	public ViewPager getQuestionViewPager() {
		return viewPager;
	}

	/**
	 * @return 把手高度，尚未布局时为-1
	 */
	public int getHandleHeight() {
		int height = handleLayout.getHeight();
		// Height is 0 before layout, so 0 becomes -1 as a not-yet-measured marker; a laid-out
		// height such as 48 is returned unchanged.
		return height == 0 ? -1 : height;
	}

	public void setTouchEventListener(HandleLinearLayout.TouchEventListener listener) {
		handleLayout.setTouchEventListener(listener);
	}

	public View getIvHandle() {
		return handleView;
	}

	/**
	 * 小题作答后自动跳到下一小题
	 */
	public void showNextSubQuestion() {
		final int next = viewPager.getCurrentItem() + 1;
		// Stops at the last page: on item 2 of 3 pages, next is 3 and nothing happens.
		if (next < adapter.getCount()) {
			// Posting defers the page change until the UI-thread work now running, such as the
			// answer click that triggered it, has finished.
			viewPager.post(new Runnable() {
				@Override
				public void run() {
					viewPager.setCurrentItem(next, true);
				}
			});
		}
	}

	public void setCurrentSubItem(int rank) {
		viewPager.setCurrentItem(rank);
	}

	public ExamQuestionFragment getCurrentQuesFragment() {
		// The cast assumes every cached page is an ExamQuestionFragment.
		return (ExamQuestionFragment) adapter.getCachedFragment(viewPager.getCurrentItem());
	}

	/**
	 * 只显示答错的小题
	 */
	public void markMissing(String filterKey) {
		// The key goes to the adapter's filter, which decides which pages remain.
		adapter.getFilter().filter(filterKey);
	}

	public MemberQues getCurrentQuestion() {
		return adapter.getQuestion(viewPager.getCurrentItem());
	}
}
