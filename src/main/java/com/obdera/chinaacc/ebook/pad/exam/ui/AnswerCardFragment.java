/*
 * Shows an answer card for a list of question groups and, after a commit, the result summary and
 * two analysis tabs. The two static factories put the list and the commit values into the
 * arguments, and onCreate reads them back. onCreateView inflates the views, and onActivityCreated
 * binds the list into AnswerCardView. Question taps, analysis buttons, the close icon and a left
 * swipe are all forwarded to the AnswerCardListener. updateQuesAnalysis and setQuesMarked find a
 * single item view through a map keyed by group id, which is fetched lazily from AnswerCardView.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.exam.adapter.AnswerCardAdapter.OnQuesClickListener;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesGroup;
import com.obdera.chinaacc.ebook.pad.exam.prefs.OnlineQuesCommitter;
import com.obdera.chinaacc.ebook.pad.exam.prefs.OnlineQuesCommitter.CommitCallback;
import com.obdera.chinaacc.ebook.pad.exam.ui.view.AnswerCardItemView;
import com.obdera.chinaacc.ebook.pad.exam.ui.view.AnswerCardView;
import com.obdera.chinaacc.ebook.pad.exam.view.ExamResultView;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 答题卡<br>
 * <h2>使用指南</h2> 使用静态方法创建实例<br>
 * 有两个公共方法:<br>
 * setAnswerCardListener()//设置回调 <br>
 * setQuestions(ArrayList<QuesGroup> questions)//设置问题
 * 
 */
public class AnswerCardFragment extends BaseFragment {
	private ViewGroup rootView;
	private ExamResultView resultView;
	private AnswerCardView answerCardView;
	private ImageView closeButton;
	/**
	 * Filled in onCreate from the "bundles" argument and bound in onActivityCreated.
	 */
	public ArrayList<QuesGroup> questions;
	/**
	 * Selects between the plain card and the result view with analysis tabs. It is also passed to
	 * bindQuestions.
	 */
	public boolean isCommit = false;
	/**
	 * Passed together with isCommit to bindQuestions.
	 */
	public boolean showAnswer = true;
	private boolean isFromExamSource;
	private String spendTime;
	/**
	 * Kept as text. errorQuesCount is parsed only when the error analysis tab is clicked.
	 */
	private String answerQuesCount;
	private String errorQuesCount;
	private AnswerCardListener listener;
	private LinearLayout quesParseLayout;
	private TextView errorAnalysisButton;
	private TextView allAnalysisButton;
	ScrollView scrollView;
	/**
	 * Fetched from answerCardView on first use and kept afterwards. setQuestions does not reset
	 * it.
	 */
	HashMap<String, ArrayList<RelativeLayout>> quesViewsMap;
	/**
	 * Several callbacks below call listener without a null check, so this must be set before the
	 * user can tap a question or an analysis tab.
	 */
	public void setAnswerCardListener(AnswerCardListener listener) {
		this.listener = listener;
	}

	/**
	 * Stores no spendTime or counts, so onCreate reads them back as null.
	 */
	public static AnswerCardFragment createInstance(ArrayList<QuesGroup> questions) {
		AnswerCardFragment answerCard = new AnswerCardFragment();
		Bundle bundles = new Bundle();
		// The same keys are read back in onCreate(). Renaming one here alone loses the value.
		bundles.putSerializable("bundles", questions);
		bundles.putBoolean("isCommit", false);
		answerCard.setArguments(bundles);
		return answerCard;
	}

	public static AnswerCardFragment createCommitInstance(ArrayList<QuesGroup> questions, String spendTime, String answerQuesCount,
			String errorQuesCount) {
		AnswerCardFragment answerCard = new AnswerCardFragment();
		Bundle bundles = new Bundle();
		bundles.putSerializable("bundles", questions);
		bundles.putBoolean("isCommit", true);
		bundles.putString("spendTime", spendTime);
		bundles.putString("answerQuesCount", answerQuesCount);
		bundles.putString("errorQuesCount", errorQuesCount);
		answerCard.setArguments(bundles);
		return answerCard;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments set by a factory. A fragment made with the bare constructor has null
		// arguments and fails here.
		questions = (ArrayList<QuesGroup>) getArguments().getSerializable("bundles");
		isCommit = getArguments().getBoolean("isCommit");
		spendTime = getArguments().getString("spendTime");
		answerQuesCount = getArguments().getString("answerQuesCount");
		errorQuesCount = getArguments().getString("errorQuesCount");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(
				R.layout.exam_answer_card, container, false);
		resultView = (ExamResultView) rootView
				.findViewById(R.id.view_exam_result);
		answerCardView = (AnswerCardView) rootView
				.findViewById(R.id.view_answercard);
		closeButton = (ImageView) rootView
				.findViewById(R.id.ic_close_answercard);
		scrollView = (ScrollView)rootView.findViewById(R.id.sc);
		// The swipe-to-close detection below is attached to the scroll view rather than the root.
		scrollView.setOnTouchListener(swipeListener);
		updateParseView(isCommit);
		if (isCommit) {
			// String concatenation turns a null count into the text "null". For example, "10" and
			// "2" are shown as given.
			resultView.showResult(spendTime, "" + answerQuesCount, "" + errorQuesCount);
		}
		return rootView;
	}

	private void updateParseView(boolean commit) {
		if(commit){
			setupParseViews();
		}
	}
	
	/**
	 * The views are looked up once and cached, but the click listeners are set again on each call.
	 */
	private void setupParseViews(){
		if(quesParseLayout == null){
			quesParseLayout = (LinearLayout)rootView.findViewById(R.id.ques_parse_ll);
		}
		quesParseLayout.setVisibility(View.VISIBLE);
		
		if(errorAnalysisButton == null || allAnalysisButton == null){
			errorAnalysisButton = (TextView)rootView.findViewById(R.id.error_ques_analysis);
			allAnalysisButton = (TextView)rootView.findViewById(R.id.all_ques_analysis);
		}
		errorAnalysisButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The empty check runs first so Integer.valueOf never gets "". For example, "0"
				// shows the toast and "3" calls the listener. Non-numeric text throws
				// NumberFormatException.
				if (StringUtils.isEmpty(errorQuesCount) || Integer.valueOf(errorQuesCount) == 0) {
					Toast.makeText(activity, "您没有错题哦.", Toast.LENGTH_SHORT).show();
				} else {
					listener.onErrorAnalysisClick();
				}
			}
		});
		allAnalysisButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAllAnalysisClick();
			}
		});
		// The all-questions tab starts out highlighted.
		selectAllAnalysisTab();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Neither factory puts "source_type". Unless the caller adds it, getInt returns 0 and the
		// flag is false.
		isFromExamSource = 14 == getArguments().getInt("source_type");
		// Runs after onCreateView, so answerCardView already exists when binding.
		setQuestions(questions);
		setupCloseButton();
	}

	public void setQuestions(ArrayList<QuesGroup> questions) {
		// A null or empty list leaves the card unbound.
		if(questions != null && !questions.isEmpty()){
			bindAnswerCard(questions);
		}
	}

	private void setupCloseButton() {
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCloseClick();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	OnQuesClickListener answerCardCallback = new OnQuesClickListener() {

		// Passes the adapter's group position and sub-item index through unchanged.
		@Override
		public void onQuesClick(int position, int subIndex) {
			listener.onQuesSelected(position, subIndex);
		}
	};

	public void bindAnswerCard(ArrayList<QuesGroup> answerItems) {
		answerCardView.bindQuestions(context, showAnswer, isCommit, answerItems, answerCardCallback);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Clears the Fragment field mChildFragmentManager by reflection. A missing field or refused access
			// surfaces as a RuntimeException.
			Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
			field.setAccessible(true);
			field.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 提交答案
	 */
	public void submitAnswers() {
		// When offline nothing is committed and only a toast appears. The result toast uses
		// Toast.LENGTH_SHORT.
		if (NetworkUtils.isNetworkAvailable(activity)) {
			// The items to commit are taken from the listener at the moment of submission.
			new OnlineQuesCommitter(listener.getAnswerItems(), new CommitCallback() {
				
				@Override
				public void onFinished(boolean isSuccess) {
					// 提交完成后
					Toast.makeText(getActivity().getApplicationContext(),
							"操作" + (isSuccess ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
				}
			}).startCommit();
		} else {
			Toast.makeText(activity, R.string.please_online_fault,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public interface AnswerCardListener {

		public void onQuesSelected(int position, int subIndex);
		public void onErrorAnalysisClick();
		public void onAllAnalysisClick();
		public List<MemberQues> getAnswerItems();
		public void onCloseClick();
	}
	
	public void updateQuesAnalysis(String memberQuesID, String groupId, boolean isAnalysis){
		if(quesViewsMap == null){
			quesViewsMap = answerCardView.getAllQuesHM();
		}
		Set<Entry<String, ArrayList<RelativeLayout>>>set = quesViewsMap.entrySet();
		boolean isFind = false;
		Iterator<Entry<String, ArrayList<RelativeLayout>>>itor = set.iterator();
		while(itor.hasNext() && !isFind){
			Entry<String, ArrayList<RelativeLayout>> item = itor.next();
			// The map key is groupId. Within its list, memberQuesID is compared with each
			// view's getQuestionId(), and the search stops at the first match.
			if(item.getKey().equals(groupId)){
				ArrayList<RelativeLayout> value = item.getValue();
				for (RelativeLayout relativeLayout : value) {
					AnswerCardItemView quesItemView = (AnswerCardItemView)relativeLayout;
					if(memberQuesID.equals(quesItemView.getQuestionId())){
						quesItemView.setAnalysisStatus(isAnalysis);
						isFind = true;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Uses the same group-then-question-id lookup as updateQuesAnalysis, but updates the marked
	 * state. An unknown id changes nothing.
	 */
	public void setQuesMarked(String memberQuesID, String groupId, boolean isMarked){
		if(quesViewsMap == null){
			quesViewsMap = answerCardView.getAllQuesHM();
		}
		Set<Entry<String, ArrayList<RelativeLayout>>>set = quesViewsMap.entrySet();
		boolean isFind = false;
		Iterator<Entry<String, ArrayList<RelativeLayout>>>itor = set.iterator();
		while(itor.hasNext() && !isFind){
			Entry<String, ArrayList<RelativeLayout>> item = itor.next();
			if(item.getKey().equals(groupId)){
				ArrayList<RelativeLayout> value = item.getValue();
				for (RelativeLayout relativeLayout : value) {
					AnswerCardItemView quesItemView = (AnswerCardItemView)relativeLayout;
					if(memberQuesID.equals(quesItemView.getQuestionId())){
						quesItemView.setQuesMarkStatu(isMarked);
						isFind = true;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Highlights one tab by swapping backgrounds. The buttons are found only in setupParseViews,
	 * so this must not be called before a commit-mode view exists.
	 */
	public void selectAllAnalysisTab(){
		allAnalysisButton.setBackgroundResource(R.color.cccccc);
		errorAnalysisButton.setBackgroundResource(R.drawable.common_btn_gray_selector);
	}
	
	public void selectErrorAnalysisTab(){
		errorAnalysisButton.setBackgroundResource(R.color.cccccc);
		allAnalysisButton.setBackgroundResource(R.drawable.common_btn_gray_selector);
	}
	
	// 向左滑动关闭答题卡
	OnTouchListener swipeListener = new OnTouchListener() {
		// Kept across the events of a single gesture because the listener object is reused.
		float downX = 0f;
		float downY = 0f;
		float moveX = 0f;
		float moveY = 0f;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Resetting to zero marks that no gesture start is recorded.
				downX = 0f;
				downY = 0f;
				break;
			case MotionEvent.ACTION_MOVE:
				// Zero means no recorded start, so the first MOVE after that becomes the origin.
				if (downX == 0f || downY == 0f) {
					downX = event.getX();
					downY = event.getY();
				}
				moveX = event.getX() - downX;
				moveY = event.getY() - downY;
				// Example: from (500,300) to (380,350) gives moveX -120 and moveY 50, which closes
				// the card and consumes the event. A rightward drag or a vertical drift of 200 or
				// more does not close it.
				if (Math.abs(moveY) < 200 && moveX < -100) {
					if (listener != null) {
						listener.onCloseClick();
					}
					return true;
				}
				break;

			default:
				break;
			}
			// Returning false lets the scroll view keep handling normal scrolling.
			return false;
		}
	};
}
