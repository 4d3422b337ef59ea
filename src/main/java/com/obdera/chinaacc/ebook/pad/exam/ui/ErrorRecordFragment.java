/*
 * Lists the timed error records for one question, first from the local store and then from the
 * network. onActivityCreated reads the question id from the arguments, builds a MistakeRecordDao
 * and runs refreshList. refreshList fills errorItems from queryRecords, then either starts a
 * QuestionErrorRecordTask or settles the empty view at once. The task answers through onResult,
 * which replaces errorItems with the deduplicated network list and writes it back with
 * syncRecords. The loading overlay and a tagged NoQuestionFragment empty view are switched along
 * the way, and back clicks go to whatever OnBackListener was set.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.exam.adapter.ErrorRecordAdapter;
import com.obdera.chinaacc.ebook.pad.exam.entity.TimeInfo;
import com.obdera.chinaacc.ebook.pad.exam.prefs.QuestionErrorRecordTask;
import com.obdera.chinaacc.ebook.pad.exam.service.MistakeRecordDao;
import com.obdera.chinaacc.ebook.pad.exam.view.NoQuestionFragment;
import com.obdera.frame.widget.ToastUtils;
import com.obdera.frame.util.NetworkUtils;

import java.util.ArrayList;

public class ErrorRecordFragment extends BaseFragment implements
		QuestionErrorRecordTask.ErrorRecordCallback {
	private TextView titleView;
	private ImageView backButton;
	private ListView errorListView;
	private NoQuestionFragment emptyFragment;
	RelativeLayout headLayout;

	private ErrorRecordAdapter errorAdapter;
	private String questionId;
	private MistakeRecordDao errorService;
	private OnBackListener backListener;
	/**
	 * The latest records, from the local query until a non-empty network answer replaces them;
	 * loadRecords and onResult test this for null or empty to decide on the empty view.
	 */
	private ArrayList<TimeInfo> errorItems;
	private View rootView;

	/**
	 * 获取一个 ErrorRecordFragment 实例
	 */
	public static ErrorRecordFragment newInstance(String questionId) {
		ErrorRecordFragment fragment = new ErrorRecordFragment();
		Bundle bundle = new Bundle();
		bundle.putString("questionId", questionId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * 更换题目后重新加载出错记录
	 */
	public void setQuestionId(String questionId) {
		// Compares with the id read in onActivityCreated, so passing the current id again causes
		// no reload.
		if (!this.questionId.equals(questionId)) {
			this.questionId = questionId;
			if (errorItems != null) {
				errorItems.clear();
				if (errorAdapter != null) {
					errorAdapter.notifyDataSetChanged();
				}
			}

			showLoadingFragment(R.id.root_view);

			refreshList();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_error_record, container,
				false);
		headLayout = (RelativeLayout) rootView.findViewById(R.id.head_layout);
		titleView = (TextView) rootView.findViewById(R.id.head_title);
		backButton = (ImageView) rootView.findViewById(R.id.head_left);

		headLayout.setBackgroundResource(R.color.line_gray_color);
		backButton
				.setBackgroundResource(R.drawable.common_btn_selector);
		backButton.setImageResource(R.drawable.btn_white_reverseback);

		titleView.setTextColor(getResources().getColor(R.color.white));

		errorListView = (ListView) rootView.findViewById(R.id.lv_error_list);

		return rootView;
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle save = getArguments();
		this.questionId = save.getString("questionId");

		errorService = new MistakeRecordDao();

		showTitle();
		setupBackButton();
		// hideLoadingFragment is called in every branch of loadRecords and onResult, which ends
		// this overlay.
		showLoadingFragment(R.id.root_view);
		refreshList();
	}

	/**
	 * 先加载本地记录，再从网络拉取记录
	 */
	private void refreshList() {
		// Local rows go first so errorItems already holds them when loadRecords handles the
		// offline case or onResult must fall back on them.
		loadLocalRecords();
		loadRecords();
	}

	/**
	 * 显示标题
	 */
	private void showTitle() {
		titleView.setText("出错记录");
		titleView.setVisibility(View.VISIBLE);

		backButton.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置返回按钮
	 */
	protected void setupBackButton() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backListener != null) {
					backListener.onBackClicked();
				}
			}
		});
	}

	/**
	 * 有网络时从网络加载出错记录，否则根据本地记录显示或隐藏空视图
	 */
	private void loadRecords() {
		// When PageExtra.isAutoPlay() is false there is no network fetch and no empty-view
		// handling; only the overlay is removed.
		if(!PageExtra.isAutoPlay()){
			hideLoadingFragment();
			return;
		}
		if (NetworkUtils.isNetworkAvailable(context)) {
			QuestionErrorRecordTask task = new QuestionErrorRecordTask(context, questionId, this);
			task.fetchErrorRecords();
		} else {
			if (errorItems == null || errorItems.size() == 0) {
				showEmptyView();
			} else {
				hideEmptyView();
			}
			hideLoadingFragment();
		}
	}

	/**
	 * 从本地拉取记录
	 */
	private void loadLocalRecords() {
		// errorItems takes the query result even when it is null or empty; in that case the
		// adapter is left as it was and the later checks show the empty view.
		errorItems = errorService.queryRecords(questionId);
		if (errorItems == null || errorItems.isEmpty()) {
			return;
		}
		if (errorAdapter == null) {
			errorAdapter = new ErrorRecordAdapter(context, errorItems);
			errorListView.setAdapter(errorAdapter);
		} else {
			errorAdapter.setRecords(errorItems);
		}
	}

	/**
	 * 从网络拉取记录回调
	 */
	@Override
	public void onResult(String countFlag, ArrayList<TimeInfo> timeInfos,
			String errorMsg) {
		// Any countFlag other than "1", null included, is handled as failure: the message is
		// toasted and any local rows stay on screen.
		if (countFlag == null || !"1".equals(countFlag)) {
			if (errorItems == null || errorItems.size() == 0) {
				errorListView.setVisibility(View.GONE);
				showEmptyView();
			}
			ToastUtils.show(context, errorMsg);
			hideLoadingFragment();
		} else {
			// A successful but empty answer keeps the local rows and shows the empty view only
			// when there are none.
			if (timeInfos == null || timeInfos.isEmpty()) {
				if (errorItems == null || errorItems.size() == 0) {
					errorListView.setVisibility(View.GONE);
					showEmptyView();
				}
				hideLoadingFragment();
				return;
			}

			// removeDuplicates edits timeInfos in place and returns it, so errorItems and the list
			// passed to syncRecords below are the same deduplicated list.
			errorItems = removeDuplicates(timeInfos);

			if (errorAdapter == null) {
				errorAdapter = new ErrorRecordAdapter(context, errorItems);
				errorListView.setAdapter(errorAdapter);
			} else {
				errorAdapter.setRecords(errorItems);
			}

			errorService.syncRecords(timeInfos);

			hideEmptyView();
			// Made visible again because an earlier failing or empty answer may have set it to
			// GONE.
			errorListView.setVisibility(View.VISIBLE);
			hideLoadingFragment();
		}
	}

	// 去掉时间相同的重复记录，直接修改传入的列表
	private ArrayList removeDuplicates(ArrayList<TimeInfo> data) {
		// Keeps the first record for each dateTime and drops later ones, using O(n²) comparisons.
		// j is stepped back after a removal because the next element shifts into slot j. For
		// dateTimes [A, B, A, A] with i = 0: j = 2 removes an A, j goes back to 2, the last A is
		// removed, and [A, B] remains.
		for (int i = 0; i < data.size() - 1; i++) {
			for (int j = i + 1; j < data.size(); j++) {
				if (data.get(i).getDateTime().equals(data.get(j).getDateTime())) {
					data.remove(j);
					j--;
				}
			}
		}
		return data;
	}

	// 设置返回事件
	public void setBackListener(OnBackListener backListener) {
		this.backListener = backListener;
	}

	/**
	 * 返回按钮接口
	 */
	public static interface OnBackListener {
		public void onBackClicked();
	}

	private void showEmptyView() {
		// Reusing the child found by tag "mNoQuesFrag" keeps repeated calls from adding a second
		// copy; the first call adds it into error_record_nodata.
		emptyFragment = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag("mNoQuesFrag");

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (emptyFragment == null) {
			emptyFragment = NoQuestionFragment.newInstance("暂无记录", null);
			transaction.add(R.id.error_record_nodata,
					emptyFragment, "mNoQuesFrag");
		} else {
			transaction.show(emptyFragment);
		}

		transaction.commit();
	}

	private void hideEmptyView() {
		emptyFragment = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag("mNoQuesFrag");

		if (emptyFragment != null) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.hide(emptyFragment);
			transaction.commit();
		}
	}
}
