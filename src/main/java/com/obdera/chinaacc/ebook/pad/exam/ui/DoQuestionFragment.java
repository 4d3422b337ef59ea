/*
 * Runs a paged exam-practice screen. It reads the fragment arguments, picks a loader query mode
 * from the source type, loads the questions through the LoaderManager and hands them to a
 * filterable ViewPager adapter. Question pages report back through questionCallback, which keeps
 * answers in answeredMap and per-question seconds in durationMap using the action-bar clock. The
 * action-bar listener handles mark, collect, analysis, error-report and judge taps. Switching to
 * show mode saves the visible answer, may store and upload an exam paper with its records, then
 * re-filters the pager to all questions; setCallback must be called before loading, since several
 * paths call the listener directly.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.exam.adapter.QuesPagerAdapter;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamPaper;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamRecord;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamQuesLoader;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamQuesLoader.QueryMode;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamSubmitTask;
import com.obdera.chinaacc.ebook.pad.exam.prefs.MarkSyncTask;
import com.obdera.chinaacc.ebook.pad.exam.service.CommitService;
import com.obdera.chinaacc.ebook.pad.exam.service.ExamHistoryDao;
import com.obdera.chinaacc.ebook.pad.exam.view.DoQuesActionBar;
import com.obdera.chinaacc.ebook.pad.exam.view.FilterableViewPager;
import com.obdera.chinaacc.ebook.pad.read.view.BuyDialogFragment;
import com.obdera.frame.log.Logger;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 主观题/客观题Fragment
 */

public class DoQuestionFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<List<MemberQues>> {

	/**
	 * Set by initArguments when source_type is 14. It is passed to the loader as the marked-only
	 * filter, and it makes showBuyDialog show the burn notice instead of the buy dialog.
	 */
	private boolean isLastMistakeMode;
	/**
	 * Set when source_type is 15 and passed to the loader as the recycled-only filter. Either
	 * mistake flag makes fixLoadBundle copy loadID into the key that matches loadType.
	 */
	private boolean isAllMistakeMode;
	private QuestionMode showType;
	/**
	 * Starts as "do_question_mode" in initArguments and becomes "show_question_mode" in
	 * switchToShowMode. The adapter reads it through adapterCallback, which returns the field's
	 * value at the time of each call.
	 */
	private String mode;
	/**
	 * Read from "ebookID" in onCreateLoader. If it is empty, onLoadFinished takes the first loaded
	 * question's book, and that value then drives checkBookBought and the committed paper.
	 */
	private String ebookId = null;
	private String subjectName = null;
	private Bundle args;
	private DoQuesActionBar actionBar;
	private FilterableViewPager viewPager;
	private ArrayList<MemberQues> questionList;
	/**
	 * Taken from the loader's getTotalCount rather than from the list size; isAllAnswered compares
	 * answeredMap against it.
	 */
	private int totalQuesCount = 0;
	/**
	 * Holds the ids of marked questions. A key being present means marked, and only true is ever
	 * stored as a value.
	 */
	private HashMap<String, Boolean> checkedMap = new HashMap<>();
	private QuesPagerAdapter adapter;
	private int sourceType;
	private DoQuesListener callback;
	private ImageView answerCardButton;
	/**
	 * Maps question id to the saved answer. Entries are removed when an answer becomes empty, so
	 * the map's size is the number of answered questions.
	 */
	private HashMap<String, String> answeredMap = new HashMap<>();
	// 记录每道题的用时
	private HashMap<String, Integer> durationMap = new HashMap<>();
	/**
	 * Holds the clock reading taken when a question was shown; onQuestionHidden reads the entry
	 * and removes it.
	 */
	private HashMap<String, Integer> startTimeMap = new HashMap<>();
	private View rootView;
	/**
	 * Holds the last ViewPager scroll state reported by onPageScrollStateChanged; the starting
	 * value is 0.
	 */
	private int pagerScrollState = 0;
	/**
	 * Holds the last keyword applied in show mode, so jumpToQuestion can skip re-filtering when
	 * the same keyword comes again.
	 */
	private String filterKeyword;

	/**
	 * Gives the pager adapter live access to this fragment's count, mode and question action
	 * listener.
	 */
	public QuesPagerAdapter.DataProvider adapterCallback = new QuesPagerAdapter.DataProvider() {

		@Override
		public int getTotalQuesCount() {
			return totalQuesCount;
		}

		@Override
		public String getMode() {
			return mode;
		}

		@Override
		public ExamQuestionFragment.QuestionActionListener getActionListener() {
			return questionCallback;
		}
	};

	// 提供给ExamQuestionFragment为事件接口实现
	public ExamQuestionFragment.QuestionActionListener questionCallback = new ExamQuestionFragment.QuestionActionListener() {
		@Override
		public void saveAnswer(String quesId, String json, boolean autoNext,
				String groupId) {
			// Clearing an answer removes it from answeredMap, so it stops counting as answered,
			// and the listener gets isDone false.
			boolean isEmpty = StringUtils.isEmpty(json);
			if (isEmpty) {
				answeredMap.remove(quesId);
			} else {
				answeredMap.put(quesId, json);
			}

			// This flag comes from the page; scrollToNext also checks the fragment's own autoNext
			// setting before it moves.
			if (autoNext) {
				scrollToNext();
			}

			callback.onAnswerSaved(quesId, groupId, !isEmpty);
		}

		@Override
		public void onQuestionShown(String mQuesId) {
			// The clock's current reading is cast to int and stored as the question's start.
			startTimeMap.put(mQuesId, (int) actionBar.getTvClock()
					.getNowTime());

		}

		@Override
		public void onQuestionHidden(String mQuesId) {
			// Example: a question shown at clock 30 and hidden at 42 adds 12 to its earlier total.
			// When no start was recorded, start stays 0, so the whole clock reading is counted.
			int start = 0;
			if (startTimeMap.get(mQuesId) != null) {
				start = startTimeMap.get(mQuesId);
			}
			startTimeMap.remove(mQuesId);

			int duration = ((int) Math.abs(actionBar.getTvClock()
					.getNowTime() - start));
			// A question shown and hidden within the same clock reading is still counted as 1
			// second.
			if (duration == 0) {
				// 如果duration为０，则默认为用时１秒
				duration = 1;
			}
			int oldDuration = 0;
			if (durationMap.get(mQuesId) != null) {
				oldDuration = durationMap.get(mQuesId);
			}
			if ((duration + oldDuration) > 0) {
				durationMap.put(mQuesId, (duration + oldDuration));
			}

		}

		// Moves to the next sub-question inside the current page, not to the next page.
		@Override
		public void onAutoNext() {
			((ExamQuestionFragment) adapter.getCachedFragment(viewPager
					.getCurrentItem())).showNextSubQuestion();
		}

		@Override
		public void onStateChanged() {
			// Refreshes the collect icon for the current item. The listener gets -1 because this
			// is a state change, not a page change.
			int currentItem = viewPager.getCurrentItem();
			updateCollectStatus(currentItem);
			callback.onPositionChanged(-1);
		}

		@Override
		public void onSettled() {
			callback.onSettled();
		}

	};

	private boolean autoNext = true; // 是否自动跳转下一题

	/**
	 * Returns the adapter's questions that are visible after filtering.
	 */
	public ArrayList<MemberQues> getAdapterQuestions() {
		return adapter.getVisibleQuestions();
	}

	public static DoQuestionFragment newInstance(Bundle extras) {
		DoQuestionFragment fragment = new DoQuestionFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	/**
	 * The touch-down point on the answer-card button, used by touchListener to detect a swipe.
	 */
	float downX, downY;
	float deltaX = 0, deltaY = 0;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Only the views are looked up here; their listeners are set in onActivityCreated once the
		// activity exists.
		rootView = inflater.inflate(R.layout.fragment_do_question, container,
				false);
		actionBar = (DoQuesActionBar) rootView
				.findViewById(R.id.view_doques_actionbar);
		viewPager = (FilterableViewPager) rootView
				.findViewById(R.id.question_viewpager);
		answerCardButton = (ImageView) rootView
				.findViewById(R.id.ic_open_answercard);
		return rootView;
	}

	/**
	 * Guarded against null, since this can be called before onCreateView has run.
	 */
	public void hideAnswerCard() {
		if (answerCardButton != null)
			if (answerCardButton.getVisibility() == View.VISIBLE)
				answerCardButton.setVisibility(View.GONE);
	}

	public void showAnswerCard() {
		if (answerCardButton != null)
			if (answerCardButton.getVisibility() == View.GONE)
				answerCardButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		actionBar.setDoQuesActionBarListener(actionBarListener);
		answerCardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (callback != null) {
					callback.openAnswerCard();
				}
			}
		});
		answerCardButton.setOnTouchListener(touchListener);
		// initArguments must run before loadQuestions, because fixLoadBundle and onCreateLoader
		// read args and the two mistake flags it sets.
		initArguments();
		loadQuestions();

	}

	public HashMap<String, Boolean> getCheckedMap() {
		return checkedMap;
	}

	/**
	 * Flips a question's mark and tells the listener before updating checkedMap; when no callback
	 * is set, the mark does not change.
	 */
	private void toggleChecked(String mId, String groupId) {
		if (checkedMap.containsKey(mId)) {
			if (callback != null) {
				callback.onQuestionMarked(mId, groupId, false);
				checkedMap.remove(mId);
			}
		} else {
			if (callback != null) {
				callback.onQuestionMarked(mId, groupId, true);
				checkedMap.put(mId, true);
			}
		}
	}

	@Override
	public Loader<List<MemberQues>> onCreateLoader(int id, Bundle args) {

		String uid = PageExtra.getMemberId();

		// Also stores ebookId and subjectName on the fragment, for the purchase check and the
		// error-report fallback.
		ebookId = args.getString("ebookID");
		subjectName = args.getString("subjectName");
		String paperId = args.getString("paperID");
		String questionId = args.getString("questionID");
		String chapterId = args.getString("chapterID");
		String sectionId = args.getString("sectionID");
		ExamQuesLoader loader = new ExamQuesLoader(getContext(), uid, ebookId,
				chapterId, sectionId, paperId, questionId, true);
		// The field set here is also read by showBuyDialog. Example: source_type 10 with both
		// sectionID and chapterID picks SECTION_ID, and with neither one loadType stays null.
		sourceType = args.getInt("source_type", 0);
		QueryMode loadType = null;
		switch (sourceType) {
		case 10:
			if (!TextUtils.isEmpty(sectionId)) {
				loadType = QueryMode.SECTION_ID;
			} else if (!TextUtils.isEmpty(chapterId)) {
				loadType = QueryMode.CHAPTER_ID;
			}
			break;
		case 11:
			if (!TextUtils.isEmpty(paperId)) {
				loadType = QueryMode.PAPER_ID;
			} else if (!TextUtils.isEmpty(questionId)) {
				loadType = QueryMode.QUESTION_ID;
			}
			break;

		case 13:
			if (!TextUtils.isEmpty(questionId)) {
				loadType = QueryMode.QUESTION_ID;
			}
			break;
		case 14:
			// For 14 and 15 the mode comes from the arguments, and fixLoadBundle has already
			// copied loadID into the matching id key.
			loadType = (QueryMode) args.getSerializable("loadType");
			loader.setLatestMistakesOnly(args.getBoolean("SHOULD_SHOULD_LAST_MIS"));
			loader.setMistakesOnly(args.getBoolean("SHOULD_SHOULD_ALL_MIS"));
			break;

		case 15:
			loadType = (QueryMode) args.getSerializable("loadType");
			break;

		}
		loader.setQueryMode(loadType);
		// These flags were set by initArguments, which runs before initLoader.
		loader.setMarkedOnly(isLastMistakeMode);
		loader.setRecycledOnly(isAllMistakeMode);
		return loader;
	}

	/**
	 * 判断当前题是否已经全部完成
	 *
	 * @return
	 */
	public boolean isAllAnswered() {
		// Example: with 20 questions in total and 20 entries in answeredMap, this returns true.
		return answeredMap != null && totalQuesCount == answeredMap.size();
	}

	@Override
	public void onLoadFinished(Loader<List<MemberQues>> arg0,
			List<MemberQues> arg1) {
		// An empty or null result shows a toast and finishes the host activity.
		if (arg1 == null || arg1.isEmpty()) {
			AppUtils.showResToast(getContext(), R.drawable.tips_error,
					R.string.exam_no_item);
			getActivity().finish();
			return;
		}
		// The cast holds because onCreateLoader always returns an ExamQuesLoader.
		totalQuesCount = ((ExamQuesLoader) arg0).getTotalCount();
		questionList = (ArrayList<MemberQues>) arg1;
		// 不带书id的练习以所做题目的书为准
		if (StringUtils.isEmpty(ebookId)) {
			ebookId = arg1.get(0).getEbookId();
		}
		// The adapter is set up before the listener is told the questions are loaded, and the
		// loading view is hidden last.
		setupAdapter((ArrayList<MemberQues>) arg1);
		if (callback != null)
			callback.onQuestionsLoaded();
		hideLoadingFragment();
	}

	@Override
	public void onLoaderReset(Loader<List<MemberQues>> arg0) {
		// nothing
	}

	public void setCallback(DoQuesListener callback) {
		this.callback = callback;
	}

	protected void initArguments() {
		args = getArguments();

		// This local shadows the field of the same name; the field is set in onCreateLoader. A
		// missing key reads as 0, which sets both flags false.
		int sourceType = args.getInt("source_type");
		if (14 == sourceType) {
			isLastMistakeMode = true;
		} else {
			isLastMistakeMode = false;
		}
		if (15 == sourceType) {
			isAllMistakeMode = true;
		} else {
			isAllMistakeMode = false;
		}
		showType = (QuestionMode) args.getSerializable("showType");
		mode = "do_question_mode";
	}

	public boolean isLastMistakeMode() {
		return isLastMistakeMode;
	}

	/**
	 * Uses loader id 0. initLoader reuses an existing loader with that id and delivers its last
	 * result instead of querying again.
	 */
	private void loadQuestions() {
		showLoadingFragment(R.id.fragment_do_ques_root_view);
		Bundle loadBundle = fixLoadBundle(args);
		getLoaderManager().initLoader(0, loadBundle, this);
	}

	/**
	 * 错题模式下按loadType把loadID写入对应的键
	 *
	 * @param loadBundle
	 * @return
	 */
	private Bundle fixLoadBundle(Bundle loadBundle) {
		// Changes the arguments bundle itself and returns the same object. Example: loadType
		// SECTION_ID with loadID "a" puts "a" under sectionID; other modes leave the bundle as it
		// is.
		if (isLastMistakeMode || isAllMistakeMode) {
			QueryMode loadType = (QueryMode) loadBundle
					.getSerializable("loadType");
			switch (loadType) {
			case CHAPTER_ID:
				loadBundle.putString("chapterID",
						loadBundle.getString("loadID"));
				break;
			case SECTION_ID:
				loadBundle.putString("sectionID",
						loadBundle.getString("loadID"));
				break;
			case BOOK_ID:
				loadBundle.putString("ebookID", loadBundle.getString("loadID"));
				break;
			case QUESTION_ID:
				loadBundle.putString("questionID",
						loadBundle.getString("loadID"));
				break;

			}
		}

		return loadBundle;
	}

	/**
	 * The first load creates the adapter. A later load swaps in the new list and keeps the current
	 * index, so the visible page stays in place.
	 */
	private void setupAdapter(ArrayList<MemberQues> questions) {
		if (adapter == null) {
			adapter = new QuesPagerAdapter(getFragmentManager(), questions, mode,
					adapterCallback);
			viewPager.setAdapter(adapter);
		} else {
			adapter.setQuestions(questions);
			adapter.setCurrentIndex(viewPager.getCurrentItem());
			adapter.notifyDataSetChanged();
		}
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				pagerScrollState = arg0;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Local handling runs first, then the listener is told. When the
				// parent-sub-question setting is on, the new page broadcasts its sub-question tip
				// if it has sub-questions.
				DoQuestionFragment.this.onPageSelected(arg0);
				callback.onPositionChanged(arg0);
				if (AppSettings.getInstance().isParentSubQuesShow()) {
					ExamQuestionFragment fragment = (ExamQuestionFragment) adapter
							.getCachedFragment(viewPager.getCurrentItem());
					if (fragment.hasSubQuestions()) {
						fragment.sendSubQuesTipsBroadcast();
					}

				}

			}
		});
		// Called by hand because ViewPager does not fire onPageSelected for the page shown at
		// first.
		onPageSelected(0);
	}

	public int getPagerScrollState() {
		return pagerScrollState;
	}

	/**
	 * For a question with children the collect icon is not set here; onStateChanged later reads
	 * the current sub-question through getQuestion.
	 */
	private void onPageSelected(int position) {
		warnMultiChoice(position);
		boolean hasChildren = adapter.getQuestion(position)
				.hasChildren();
		if (!hasChildren) {
			updateCollectStatus(position);
		}
	}

	/**
	 * The multi-choice tip appears once, because the setting is turned off the first time it is
	 * shown.
	 */
	private void warnMultiChoice(int position) {
		if (AppSettings.getInstance().isMoreTipsShow()
				&& adapter.isPlainMultiChoice(position)) {
			AppSettings.getInstance().setMoreTipsShow(false);
			Toast.makeText(context, "本题是多选题噢", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The icon is lit only for a question that is a favorite and is neither recycled nor deleted.
	 */
	private void updateCollectStatus(int position) {
		MemberQues question = getQuestion(position);
		if (question != null) {
			if (question.isFavorite() && !question.isRecycled()
					&& !question.isDeleted()) {
				actionBar.setCollectStatu(true);
			} else {
				actionBar.setCollectStatu(false);
			}
		}
	}

	/**
	 * The page change is posted so it runs after the current event has been handled. The bound
	 * check stops it at the last page.
	 */
	private void scrollToNext() {
		if (autoNext) {
			final int next = viewPager.getCurrentItem() + 1;
			if (next < adapter.getCount()) {
				viewPager.post(new Runnable() {
					@Override
					public void run() {
						viewPager.setCurrentItem(next, true);
					}
				});
			}
		}
	}

	public void setAutoNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	// 供外部调用控制ViewPager状态
	public FilterableViewPager getViewPager() {
		return viewPager;
	}

	public ExamQuestionFragment getCurrentFragment() {
		return (ExamQuestionFragment) adapter.getCachedFragment(viewPager
				.getCurrentItem());
	}

	public void pauseClock() {
		actionBar.getTvClock().pause();
	}

	public String getMode() {
		return mode;
	}

	/**
	 * The visible answer is saved first, so answeredMap and durationMap include it. Marks are
	 * synced and answers committed only with auto play on and the book bought. mode changes after
	 * jumpToQuestion, so this call does not store "ALL_QUES" as filterKeyword.
	 */
	public void switchToShowMode() {
		showLoading("");
		saveCurrentAnswer();
		if (PageExtra.isAutoPlay() && checkBookBought()) {
			submitAnswers(true, -1);
			commitAnswers();
		}
		showLoadingFragment(R.id.fragment_do_ques_root_view);
		jumpToQuestion("ALL_QUES", 0, -1);
		mode = "show_question_mode";
		actionBar.switchToShowMode();
	}

	public boolean isShowMode() {
		return "show_question_mode".equals(mode);
	}

	/**
	 * For a group question, the active sub-question page is the one that is timed and saved.
	 */
	private void saveCurrentAnswer() {
		ExamQuestionFragment fragment = (ExamQuestionFragment) adapter
				.getCachedFragment(viewPager.getCurrentItem());
		if (fragment.hasSubQuestions()) {
			fragment = fragment.getCurrentQuesFragment();
		}
		// 交卷时当前题仍在显示，计入它到此为止的用时
		questionCallback.onQuestionHidden(fragment.getQuestionId());
		saveAnswer(fragment);
	}

	/**
	 * Only subjective answers are read from the page's text here; other answers reach answeredMap
	 * through the saveAnswer callback.
	 */
	private void saveAnswer(ExamQuestionFragment fragment) {
		if (fragment.isSubjective()) {
			String answerText = fragment.getAnswerText();
			fragment.setAnswer(answerText);
			if (!StringUtils.isEmpty(answerText)) {
				answeredMap.put(fragment.getQuestionId(), answerText);
			} else {
				answeredMap.remove(fragment.getQuestionId());
			}
		}
	}

	// 收集题目数据
	public ArrayList<MemberQues> getCurrentQuestions() {
		return adapter.flattenQuestions();
	}

	// 提交答案
	private void commitAnswers() {
		// With nothing answered, no paper is created.
		if (answeredMap.size() == 0) {
			return;
		}
		ExamPaper paper = new ExamPaper();
		paper.setUserId(PageExtra.getMemberId());
		paper.setSyncState("0");
		paper.setCreateTime(DateUtil.now());
		paper.setSpendTime("" + actionBar.getTvClock().getSpendTime());
		if (StringUtils.isNotEmpty(ebookId)) {
			paper.setEbookId(ebookId);
		}
		ArrayList<MemberQues> questions = adapter.flattenQuestions();
		ArrayList<ExamRecord> records = new ArrayList<>();
		ExamHistoryDao historyDao = new ExamHistoryDao();
		// The history row is inserted first, so its id can become the historyId of the paper and
		// of every record.
		int commitId = historyDao.insertExamHistory(paper);
		paper.setHistoryId(commitId + "");
		for (MemberQues question : questions) {
			// 未完成的题目不提交考试记录
			if (question.getOptions().size() == 0
					|| StringUtils.isEmpty(question.getUserAnswer())) {
				continue;
			}
			ExamRecord record = new ExamRecord();
			record.setHistoryId(commitId + "");
			record.setUserId(PageExtra.getMemberId());
			record.setUserAnswer(question.getUserAnswer());
			// 设置做题用时
			record.setSpendTime(String.valueOf(durationMap.get(question
					.getQuesId())));
			record.setCreateTime(DateUtil.now());
			record.setChapterId(question.getChapterId());
			record.setSectionId(question.getSectionId());
			record.setPaperId(question.getPaperId());
			record.setQuestionId(question.getQuesId());
			// Full score needs an exact string match between the right answer and the user answer;
			// anything else scores "0".
			if (question.getRightAnswer().equals(question.getUserAnswer())) {
				record.setUserScore(question.getScore() + "");
			} else {
				record.setUserScore("0");
			}
			records.add(record);
		}
		paper.setRecords(records);
		historyDao.insertAnswers(records);
		// Upload and CommitService start only when a network is available; without one, the
		// records stay local with sync state "0".
		if (NetworkUtils.isNetworkAvailable(context)) {
			ArrayList<ExamPaper> papers = new ArrayList<ExamPaper>();
			papers.add(paper);
			uploadAnswers(papers);
			Intent mIntent = new Intent(getContext(),
					CommitService.class);
			getContext().startService(mIntent);
		}
	}

	// 上传答案
	private void uploadAnswers(ArrayList<ExamPaper> papers) {
		// The task gets the application context and is started at once.
		ExamSubmitTask submit = new ExamSubmitTask(
				ModelApplication.getContext(), papers);
		submit.start();
	}

	/**
	 * Example: a new keyword such as "ALL_QUES" re-filters the pager and then moves to position.
	 * The same keyword again only moves the page and dismisses loading.
	 */
	public void jumpToQuestion(String keyword, final int position,
			final int subIndex) {
		if (keyword == null)
			return;
		if (StringUtils.isEmpty(filterKeyword)
				|| !keyword.equals(filterKeyword)) {

			if(!TextUtils.isEmpty(keyword))
			{
				if (mode.equals("show_question_mode")) {
					filterKeyword = keyword;
				}
				// 筛选后当前页及相邻页重建，避免显示筛选前的题目
				adapter.setCurrentIndex(viewPager.getCurrentItem());
				viewPager.filter(keyword, new Filter.FilterListener() {
					@Override
					public void onFilterComplete(int count) {
						viewPager.setCurrentItem(position);
						if (subIndex > -1) {
							getCurrentFragment().setSubItem(subIndex);
						}
						// The loading views are removed one second after the filter completes and
						// the page has been set.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								dismissLoading();
								hideLoadingFragment();
							}
						}, 1000);
					}
				});
			}
		} else {
			if (position != viewPager.getCurrentItem()) {
				viewPager.setCurrentItem(position);
			}
			dismissLoading();
		}
	}


	/**
	 * 收藏该题目
	 */
	private void toggleCollect() {
		// Needs the question's book to be bought. A recycled question is refused. Uncollecting
		// always goes ahead, but collecting is refused for a mistake question. The sync gets the
		// question's index in the flattened list.
		boolean isModeShow = "show_question_mode".equals(mode);
		MemberQues question = getQuestion(viewPager.getCurrentItem());
		if (isQuestionPurchased(question)) {
			// 已经购买
			if (question.isRecycled()) {
				Toast.makeText(context, "这道题已经在“我的习题”中", Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (question.isFavorite()) {
				question.setFavorite(false);
				boolean isCollected = question.isFavorite() && !question.isRecycled();
				actionBar.setCollectStatu(isCollected);
				submitAnswers(isModeShow, adapter.flattenQuestions().indexOf(question));
				AppUtils.showTextToast(context, R.drawable.toast_error, "");
			} else {
				if (question.isMistake()) {
					Toast.makeText(context, "这道题已经在“我的习题”中",
							Toast.LENGTH_LONG).show();
					return;
				}
				question.setFavorite(true);
				boolean isCollected = question.isFavorite() && !question.isRecycled();
				actionBar.setCollectStatu(isCollected);
				submitAnswers(isModeShow, adapter.flattenQuestions().indexOf(question));
				AppUtils.showTextToast(context, R.drawable.toast_success, "");
			}
		} else {
			showBuyDialog(question);
		}
	}

	private boolean isQuestionPurchased(MemberQues question) {
		// Checks the bookshelf for the current member and the book this question belongs to.
		return new BookShelfDao(context).isPurchased(PageExtra.getMemberId(), question.getEbookId());
	}

	/*
	 * 判断当前书是否已购买
	 */
	public boolean checkBookBought() {
		// Unlike isQuestionPurchased, this checks the fragment's ebookId and not each question's
		// book.
		Logger.log("checkCurrentBookIsBuy", ""
				+ new BookShelfDao(context).isPurchased(PageExtra.getMemberId(), ebookId));
		return new BookShelfDao(context).isPurchased(
				PageExtra.getMemberId(), ebookId);
	}

	/**
	 * 异步更新题目记录
	 *
	 * @param position
	 *            当前题目所在实际位置
	 */
	private void submitAnswers(boolean isModeShow, int position) {
		// Any exception from creating or running the sync task is printed and not thrown again.
		try {
			MarkSyncTask syncTask = new MarkSyncTask(isModeShow, args, position);
			syncTask.execute(adapter.flattenQuestions());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void showBuyDialog(MemberQues question) {
		// source_type 13 counts as subjective here. Like the last-mistake mode, it gets the burn
		// notice instead of a buy dialog.
		boolean isSubjective = sourceType == 13;
		if (isLastMistakeMode || isSubjective) {
			Toast.makeText(context, R.string.book_is_burn, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(context, R.string.please_buy_book, Toast.LENGTH_SHORT)
					.show();
			BuyDialogFragment buyDialog = new BuyDialogFragment();
			Bundle args = new Bundle();
			args.putString("bookid", question.getEbookId());
			buyDialog.setArguments(args);
			buyDialog.show(getFragmentManager(), "buyDialogFragment");
		}
	}

	DoQuesActionBar.ActionBarListener actionBarListener = new DoQuesActionBar.ActionBarListener() {
		@Override
		public void onMarkClick() {
			// 设置选中状态
			ExamQuestionFragment fragment = (ExamQuestionFragment) adapter
					.getCachedFragment(viewPager.getCurrentItem());
			// For a group page, the mark goes to the active sub-question, with the parent's serial
			// number as the group id.
			if (fragment.hasSubQuestions()) {
				ExamQuestionFragment f = fragment.getCurrentQuesFragment();
				toggleChecked(f.getQuestionId(), fragment.getSerialNumber());
			} else {
				toggleChecked(fragment.getQuestionId(),
						fragment.getSerialNumber());
			}
		}

		@Override
		public void onCollectClick() {
			// 收藏
			toggleCollect();
		}

		@Override
		public void onAnalysisClick() {
			((ExamQuestionFragment) adapter.getCachedFragment(viewPager
					.getCurrentItem())).toggleAnalysis();
		}

		@Override
		public void onCorrectClick() {
			// 纠错
			final MemberQues q = getQuestion(viewPager.getCurrentItem());
			// Error reports need the question's book to be bought. An empty chapter name falls
			// back to the subject name before the report is sent.
			if (isQuestionPurchased(q)) {
				if (callback != null) {
					if(StringUtils.isEmpty(q.getChapterName())) {
						q.setChapterName(subjectName);
					}
					callback.onReportError(q);
				}
			} else {
				showBuyDialog(q);
			}
		}

		@Override
		public void onBackClick() {
			if (callback != null) {
				callback.onBack();
			}
		}

		@Override
		public void onJudgeClick() {
			MemberQues question = getQuestion(viewPager.getCurrentItem());
			// Questions with no options are not judged, and a tip is shown instead.
			if (question.isOptionsEmpty()) {
				Toast.makeText(context, "主观题不判对错噢", Toast.LENGTH_SHORT).show();
			} else {
				if (callback != null) {
					callback.onJudgeAnswer(question.getQuesId());
				}
			}
		}

	};

	/**
	 * 获取用户点击所选题目
	 *
	 * @param position
	 * @return
	 */
	private MemberQues getQuestion(int position) {
		// For a parent with children, this returns the active child from the page's cached
		// fragment, so that page must already be built.
		MemberQues question = adapter.getQuestion(position);
		if (question.hasChildren()) {
			ExamQuestionFragment f = (ExamQuestionFragment) adapter
					.getCachedFragment(position);
			return f.getCurrentQuestion();
		}
		return question;
	}

	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A move of more than 100 to the right with under 50 vertically opens the answer card
			// and consumes the event. Otherwise false is returned, so the click listener still
			// handles taps.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				downX = event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				deltaY = event.getY() - downY;
				deltaX = event.getX() - downX;
				if (Math.abs(deltaY) < 50 && deltaX > 100 ) {
					if (callback != null) {
						callback.openAnswerCard();
					}
					return true;
				}
				break;

			}

			return false;
		}
	};

	/**
	 * Callbacks to the host screen. onPositionChanged gets -1 when a page's state changes without
	 * a page change.
	 */
	public interface DoQuesListener {
		void onBack();

		void onQuestionsLoaded();

		void onJudgeAnswer(String quesID);

		void onPositionChanged(int position);

		void onQuestionMarked(String mQuesId, String groupId,
									   boolean isChecked);

		void onReportError(MemberQues question);

		void onAnswerSaved(String quesID, String groupId,
									 boolean isDone);

		void onSettled();

		void openAnswerCard();
	}

	/**
	 * Read from the "showType" argument in initArguments.
	 */
	public enum QuestionMode {
		QUESTION, DO_MEMBER_QUES, SHOW_RECYCLE_QUES, SHOW_MEMBER_QUES, ShowType
	}
}
