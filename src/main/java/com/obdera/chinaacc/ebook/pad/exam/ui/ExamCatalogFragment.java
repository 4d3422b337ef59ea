/*
 * Loads one ExamEbook through a QuestionSyncLoader on loader id 0 and shows its chapters and
 * sections in an expandable list. onLoadFinished builds an ExamCatalogAdapter over the chapters
 * and shows a StartExamFragment child set up with the book's question count and id. For a null
 * result it hides both and shows a NoQuestionFragment empty state instead. List clicks go to an
 * OnCatalogClickListener as chapter or section ids, while adapter callbacks expand groups or open
 * DoExamActivity. The loadFinished flag is shared by the posted loading overlay and
 * onLoadFinished, and refresh restarts the loader.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.exam.adapter.ExamCatalogAdapter;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamEbook;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamQuesLoader;
import com.obdera.chinaacc.ebook.pad.exam.prefs.QuestionSyncLoader;
import com.obdera.chinaacc.ebook.pad.exam.view.NoQuestionFragment;
import com.obdera.chinaacc.ebook.pad.exam.view.StartExamFragment;
import com.obdera.frame.log.Logger;

public class ExamCatalogFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<ExamEbook> {
	public static final String TAG = ExamCatalogFragment.class.getSimpleName();

	public interface OnCatalogClickListener {
		// 点击目录中的一个节点
		void onSectionSelected(String sectionId);

		// 章被选中
		void onChapterSelected(String chapterId);
	}

	private ExpandableListView catalogList;

	private ExamCatalogAdapter catalogAdapter;

	private StartExamFragment startExamFragment;

	private OnCatalogClickListener catalogListener;

	/**
	 * The book from the last load; the click handlers index its chapters with list positions,
	 * which match because the adapter is built from this same chapter list.
	 */
	private ExamEbook catalogData;

	/**
	 * Set by the first delivered result and never cleared; only the posted check in
	 * onActivityCreated reads it.
	 */
	private boolean loadFinished;

	/**
	 * Shared Universal Image Loader options: the default book background while loading and on
	 * failure, RGB_565 bitmaps, memory and disk caching, exact scaling, and the view reset before
	 * each load.
	 */
	public static com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.defaultbackground_book)
			.showImageOnFail(R.drawable.defaultbackground_book)
			.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc().imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
			.resetViewBeforeLoading().build();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_book_category, container,
				false);
		catalogList = (ExpandableListView) view
				.findViewById(R.id.exam_catalog_list);
		initViews();
		return view;
	}

	private void initViews() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Posted rather than called directly, so the overlay is shown from the list's message
		// queue after this callback returns, unless a result has already been delivered by then.
		// The loader below is started without waiting for it.
		catalogList.post(new Runnable() {
			@Override
			public void run() {
				if (!loadFinished) {
					showLoadingFragment(R.id.rl_category_container);
				}
			}
		});
		// onCreateLoader ignores the id and args; a loader the LoaderManager already holds for id
		// 0 is reused rather than recreated.
		getLoaderManager().initLoader(0, null, this);
		catalogList
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						if (catalogListener != null) {
							catalogListener.onChapterSelected(catalogData
									.getChapters().get(groupPosition)
									.getChapterId());
						}
						// Returning true consumes the click, so the list never expands or
						// collapses a group by itself. Expansion is driven only through
						// adapterListener.onGroupToggled.
						return true;
					}

				});
		catalogList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						if (catalogListener != null) {
							catalogListener.onSectionSelected(catalogData
									.getChapters().get(groupPosition)
									.getSections().get(childPosition)
									.getSectionId());
						}
						// Returning false leaves the child click to the list's default handling.
						return false;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Toast.makeText(context, "onActivityResult", Toast.LENGTH_SHORT).show();
	}

	// 多线程处理方法

	@Override
	public Loader<ExamEbook> onCreateLoader(
			int id, Bundle args) {
		// Each call makes a new QuestionSyncLoader, so restartLoader in refresh runs a fresh load.
		return new QuestionSyncLoader(activity);
	}

	@Override
	public void onLoadFinished(
			Loader<ExamEbook> loader,
			ExamEbook ebook) {
		loadFinished = true;
		catalogData = ebook;

		if (ebook != null) {
			catalogAdapter = new ExamCatalogAdapter(activity,
					ebook.getChapters());
			catalogAdapter.setListener(adapterListener);
			catalogList.setAdapter(catalogAdapter);
			catalogList.setVisibility(View.VISIBLE);
			showStartExamFragment(ebook);
			hideEmptyState();
		} else if (catalogData == null) {
			catalogList.setVisibility(View.GONE);
			hideStartExamFragment();
			showEmptyState();
		}
		// The overlay is removed whichever branch ran.
		hideLoadingFragment();
	}
	
	private void showStartExamFragment(ExamEbook ebook) {
		// The field is a cache; the tag lookup finds a child the FragmentManager kept across
		// recreation.
		if(startExamFragment == null){
			startExamFragment = (StartExamFragment) getChildFragmentManager().findFragmentByTag(
				"mStartExamFrag");
		}

		// The first display passes the count, the BOOK_ID mode and the book id as arguments; later
		// displays set the same values through setters and show the child again.
		if (startExamFragment == null) {
			// 显示答题情况
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			startExamFragment = new StartExamFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("quesCnt", ebook.getQuesCount());
			bundle.putSerializable("loadType",
					ExamQuesLoader.QueryMode.BOOK_ID);
			bundle.putString("loadID", ebook.getEbookId());

			startExamFragment.setArguments(bundle);
			transaction.add(R.id.start_exam_container, startExamFragment,
					"mStartExamFrag");
			transaction.commit();
		} else {
			startExamFragment.setQuestionCount(ebook.getQuesCount());
			startExamFragment.setLoadType(ExamQuesLoader.QueryMode.BOOK_ID);
			startExamFragment.setLoadId(ebook.getEbookId());
			getChildFragmentManager().beginTransaction().show(startExamFragment).commit();
		}
	}
	
	private void hideStartExamFragment() {
		// Only the cached field is checked, so nothing is hidden if this instance never showed the
		// child.
		if(startExamFragment != null){
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.hide(startExamFragment);
			transaction.commit();
		}
	}

	@Override
	public void onLoaderReset(
			Loader<ExamEbook> loader) {
	}

	public void refresh() {
		Logger.log(TAG, TAG + "onRefresh");
		// Unlike the first load, the overlay is shown here directly rather than posted.
		showLoadingFragment(R.id.rl_category_container);
		getLoaderManager().restartLoader(0, null, this);
	}

	private void showEmptyState() {
		// Uses the container of the loading overlay and the tag "mNoQuesFrag", so repeated calls
		// reuse one child instead of adding another.
		NoQuestionFragment noQuestionFragment = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag(
				"mNoQuesFrag");
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (noQuestionFragment == null) {
			transaction.add(
					R.id.rl_category_container,
					NoQuestionFragment.newInstance("您还没有习题记录",
							"这里将自动记录您的错题与收藏题目"), "mNoQuesFrag");
		} else {
			transaction.show(noQuestionFragment);
		}
		transaction.commit();
	}

	private void hideEmptyState() {
		NoQuestionFragment noQuestionFragment = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag(
				"mNoQuesFrag");
		if (noQuestionFragment != null) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.hide(noQuestionFragment);
			transaction.commit();
		}
	}
	
	public void setCatalogListener(OnCatalogClickListener catalogListener) {
		this.catalogListener = catalogListener;
	}

	/**
	 * onGroupToggled is the only place groups expand or collapse, because group clicks are
	 * consumed in onActivityCreated.
	 */
	ExamCatalogAdapter.OnCatalogClickListener adapterListener = new ExamCatalogAdapter.OnCatalogClickListener() {

		@Override
		public void onGroupToggled(boolean isExpanded, int groupPostion) {
			if (isExpanded) {
				catalogList.expandGroup(groupPostion);
			} else {
				catalogList.collapseGroup(groupPostion);
			}
		}

		@Override
		public void onChapterExercise(String chapterId) {
			// Chapter and section exercises differ only in query mode and id; both use the
			// "ALL_QUES" filter.
			startDoExam(ExamQuesLoader.QueryMode.CHAPTER_ID, chapterId,
					"ALL_QUES");
		}

		@Override
		public void onSectionExercise(String sectionId) {
			startDoExam(ExamQuesLoader.QueryMode.SECTION_ID, sectionId,
					"ALL_QUES");
		}

	};

	private void startDoExam(ExamQuesLoader.QueryMode loadType, String loadId,
			String filter) {
		// Packs the query mode, id and filter with a fixed source_type and the DO_MEMBER_QUES show
		// mode, and starts DoExamActivity with them as extras.
		Intent intent = new Intent(activity, DoExamActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("loadType", loadType);
		bundle.putString("loadID", loadId);
		bundle.putString("filter", filter);
		bundle.putInt("source_type", 14);
		bundle.putSerializable("showType",
				DoQuestionFragment.QuestionMode.DO_MEMBER_QUES);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
