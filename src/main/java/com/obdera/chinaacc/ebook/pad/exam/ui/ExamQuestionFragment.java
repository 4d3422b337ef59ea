/*
 * Shows one exam question as a page of a pager and reports the user's answers to a
 * QuestionActionListener. newInstance packs the question, position, mode and total count into the
 * arguments, and onCreate reads them back. onCreateView builds a scroll view that holds the
 * question stem. onActivityCreated then calls showQuestion, which needs the views that
 * onCreateView made. A plain question gets a header bar, options or a free-text box, and an
 * optional analysis inside the scroll view. A question with children gets a SubQuesPanel pinned to
 * the bottom, with a drag gesture that splits the height between the two areas. Answers reach the
 * listener through saveAnswer when an option is picked, and for text answers when the page is
 * hidden.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.exam.adapter.QuesPagerAdapter;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.ui.view.OptionPanel;
import com.obdera.chinaacc.ebook.pad.exam.ui.view.QuestionContentPanel;
import com.obdera.chinaacc.ebook.pad.exam.ui.view.SolutionPanel;
import com.obdera.chinaacc.ebook.pad.exam.ui.view.SubQuesPanel;
import com.obdera.chinaacc.ebook.pad.exam.util.QuestionUtils;
import com.obdera.chinaacc.ebook.pad.exam.view.DiyScrollView;
import com.obdera.chinaacc.ebook.pad.exam.view.HandleLinearLayout;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * 试题界面
 */
@SuppressLint("ValidFragment")
public class ExamQuestionFragment extends BaseFragment {

	private static String TAG = ExamQuestionFragment.class.getSimpleName();

	/**
	 * Default handle height in pixels. It is static, so it is shared by every instance.
	 * setupSubQuestions overwrites it with the panel's own handle height whenever that height is
	 * not -1, so later fragments start from the last value stored.
	 */
	private static int handleHeight = 50;

	/**
	 * 当前的题目对象
	 */
	private MemberQues currentQuestion;

	/**
	 * 选项面板
	 */
	private OptionPanel optionPanel;

	/**
	 * 解析面板
	 */
	private SolutionPanel analysisPanel;

	/**
	 * 小分题面板
	 */
	private SubQuesPanel subQuesPanel;

	/**
	 * 题干面板
	 */
	private QuestionContentPanel questionContentPanel;

	/**
	 * 答题事件监听器
	 */
	private QuestionActionListener listener;

	private DiyScrollView scrollView;

	public static ExamQuestionFragment newInstance(MemberQues question, int position, String mode, int totalQuesCount) {
		ExamQuestionFragment f = new ExamQuestionFragment();
		Bundle args = new Bundle();
		args.putSerializable("question", question);
		args.putInt("position", position);
		args.putString("mode", mode);
		args.putInt("totalQuesCount", totalQuesCount);
		f.setArguments(args);
		// 翻页器在加入前就调用setUserVisibleHint，此时onCreate还未读取参数
		f.currentQuestion = question;
		return f;
	}

	/**
	 * Each callback has its own trigger. onSettled comes from scheduleSettleCheck and
	 * onStateChanged from notifyStateChanged. onQuestionShown and onQuestionHidden come from
	 * setUserVisibleHint. saveAnswer and onAutoNext come from the option listener, and
	 * setUserVisibleHint also calls saveAnswer for text answers.
	 */
	public interface QuestionActionListener {
		/**
		 * 页面滑动停止后回调
		 */
		public void onSettled();

		/**
		 * 状态改变时
		 */
		public void onStateChanged();

		/**
		 * 题目切换到前台
		 */
		public void onQuestionShown(String currentQid);

		/**
		 * 题目隐藏到后台
		 */
		public void onQuestionHidden(String currentQid);

		/**
		 * 保存当前做答信息
		 * 
		 * @param qid
		 * @param answer
		 */
		public void saveAnswer(String qid, String answer, boolean submit, String groupId);

		public void onAutoNext();
	}

	/**
	 * Becomes true only when mode equals "show_question_mode". It then forces the analysis panel
	 * to appear and suppresses the free-text answer box.
	 */
	private boolean showQuestionMode;
	/**
	 * Upper limit on the scroll view's height while the splitter is dragged. It is set in
	 * setupSubQuestions and on ACTION_DOWN.
	 */
	int maxScrollHeight;

	/**
	 * Created only for a question without options when not in show mode. Otherwise it stays null
	 * and getAnswerText returns null.
	 */
	private EditText answerEdit;

	/**
	 * Restores the fields from the arguments. mode must come out non-null, because onCreateView
	 * calls mode.equals on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			currentQuestion = (MemberQues) args.getSerializable("question");
			position = args.getInt("position");
			mode = args.getString("mode");
			totalQuesCount = args.getInt("totalQuesCount");
		}

	}

	public int getPosition() {
		return position;
	}

	private int totalQuesCount = 0;
	private String quesTypeIdText;
	private LinearLayout contentLayout;
	private RelativeLayout currentQuestionBar;
	private int position;
	private boolean analysisVisible = false;
	private String mode;
	private RelativeLayout rootView;
	private boolean isSubjective = false;

	/**
	 * A parent question delegates to the sub-question page that is currently shown. Otherwise the
	 * first call builds the panel and later calls switch it between VISIBLE and GONE.
	 */
	public void toggleAnalysis() {
		if (currentQuestion.hasChildren()) {
			getCurrentQuesFragment().toggleAnalysis();
			return;
		}
		if (analysisPanel == null) {
			// The flag must be set before the call, because showAnalysis builds the panel only
			// when analysisVisible or showQuestionMode is true.
			analysisVisible = true;
			showAnalysis(currentQuestion);
		} else {
			if (analysisPanel.getVisibility() == View.VISIBLE) {
				analysisPanel.setVisibility(View.GONE);
				analysisVisible = false;
			} else {
				analysisPanel.setVisibility(View.VISIBLE);
				analysisVisible = true;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 初始化画面
		showLoadingFragment(R.id.frag_ques_rootview);
		// Must run after onCreateView, since bindHeader and showOptions use currentQuestionBar and
		// contentLayout, which are created there.
		showQuestion(currentQuestion);
		hideLoadingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_question, container,
				false);
		questionContentPanel = new QuestionContentPanel(context);

		scrollView = new DiyScrollView(context);
		scrollView.setBackgroundResource(R.color.white);
		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// quesTypeIdText holds the question type id as text. It is what
		// OptionPanel.createPanel parses. getQuestionId returns the question id.
		quesTypeIdText = "" + currentQuestion.getQuesTypeId();

		if (mode.equals("show_question_mode")) {
			showQuestionMode = true;
		}

		// A plain question stacks a header bar, the stem and later the answer widgets in
		// contentLayout. A parent question puts only the stem in the scroll view, and
		// setupSubQuestions adds the sub-question panel to rootView.
		if (!currentQuestion.hasChildren()) {
			contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			currentQuestionBar = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_current_question_bar, null);
			contentLayout.addView(currentQuestionBar);
			contentLayout.addView(questionContentPanel);
			LayoutParams lp2 = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp2.weight = 1;
			scrollView.addView(contentLayout, lp2);
			rootView.addView(scrollView, lp);
		}
		else {
			scrollView.addView(questionContentPanel);
			rootView.addView(scrollView, lp);
		}
		return rootView;
	}

	/**
	 * 显示问题
	 * 
	 * @param question
	 *            问题
	 */
	public void showQuestion(MemberQues question) {
		if (question.hasChildren()) {// 有小分题直接渲染小分题面板
			showQuestionContent(question);
			setupSubQuestions(question.getChildren());
		}
		else {// 普通
			bindHeader(question);
			showQuestionContent(question);
			showOptions(question);
			showAnalysis(question);
		}
	}

	/**
	 * 画面头部试题信息绑定
	 * 
	 * @param q
	 */
	private void bindHeader(MemberQues q) {
		TextView type = (TextView) currentQuestionBar.findViewById(R.id.tv_question_type);
		TextView currentIndex = (TextView) currentQuestionBar
				.findViewById(R.id.tv_currentIndex);

		TextView totalQuesCountView = (TextView) currentQuestionBar.findViewById(R.id.tv_totalQuesCount);
		// The header shows the group heading of the question, or of its parent for a sub-question,
		// and the position within the section.
		if (!q.hasParent()) { // [普通题]
			// The type heading number is one more than getTypeGroupIndex. For example, 2 gives the
			// numeral for 3.
			int typePos = q.getTypeGroupIndex() + 1;
			type.setText(QuestionUtils.toChineseNumeral(typePos) + "、" + q.getLabel());

			// getSectionQuesCount is zero-based, so a value of 4 displays "5".
			currentIndex.setText(String.valueOf(q.getSectionQuesCount() + 1));
		} else { // [小分题]
			int typePos = q.getParent().getTypeGroupIndex() + 1;
			type.setText(QuestionUtils.toChineseNumeral(typePos) + "、" + q.getParent().getLabel());
			currentIndex.setText(String.valueOf(q.getSectionQuesCount() + 1));

		}

		totalQuesCountView.setText(String.valueOf(totalQuesCount));
		// A total count of 0 hides the whole index block instead of showing "0".
		if (totalQuesCount == 0) {
			currentQuestionBar.findViewById(R.id.ll_question_index).setVisibility(View.GONE);
		}
	}

	/**
	 *  显示题干
	 */
	private void showQuestionContent(MemberQues question) {
		if (question.hasParent()) {
			// A sub-question is numbered level+1, a dash, then rank+1. For example, level 1 and
			// rank 0 give "2-1 . title". Only level -1 with rank -1 gives "0-0", which shows the
			// bare title.
			String idx = (question.getLevel() + 1) + "-" + (question.getRank() + 1);
			if (idx.equals("0-0")) {
				questionContentPanel.setContent(question.getTitle());
			} else {
				questionContentPanel.setContent(idx + " . " + question.getTitle());
			}
		} else {
			// For example, a section count of 2 gives "3 . title". Only -1 gives "0", which shows
			// the bare title.
			String idx = (question.getSectionQuesCount() + 1) + "";
			if (idx.equals("0")) {
				questionContentPanel.setContent(question.getTitle());
			} else {
				questionContentPanel.setContent(idx + " . " + question.getTitle());
			}
		}
		questionContentPanel.setBackgroundResource(R.color.white);
	}

	public String getAnswerText() {
		if (answerEdit != null) {
			return answerEdit.getText().toString();
		}
		return null;
	}

	public String getQuestionId() {
		if (currentQuestion != null)
			return currentQuestion.getQuesId();
		return null;
	}

	public String getSerialNumber() {
		if (currentQuestion != null)
			return "" + currentQuestion.getQuesViewType();
		return null;
	}
	
	public boolean isSubjective() {
		return isSubjective;
	}

	/**
	 * Stores the selection on the question and forwards it. For a finished sub-question that is
	 * not the last, it asks the listener to move on and reports finished as false. Only the last
	 * sub-question passes its finished state through. The group id is the parent's view type for a
	 * sub-question and the question's own view type otherwise.
	 */
	private OptionPanel.OptionPanelListener optionPanelListener = new OptionPanel.OptionPanelListener() {
		@Override
		public void onOptionSelected(String answerText, boolean finished) {
			currentQuestion.setAnswerText(answerText); // 保存用户答案到内存中
			if (currentQuestion.hasParent()) {
				if (finished && !isLastSubQuestion()) {
					listener.onAutoNext();
					finished = false;
				}
			}

			String serialNumber = "";
			if (currentQuestion.hasParent()) {
				// A question with a parent is a sub-question, so its serial number comes from its
				// parent's view type.
				serialNumber += currentQuestion.getParent().getQuesViewType();
				listener.saveAnswer(currentQuestion.getQuesId(), answerText, finished, serialNumber);
			} else {
				serialNumber += currentQuestion.getQuesViewType();
				listener.saveAnswer(currentQuestion.getQuesId(), answerText, finished, serialNumber);
			}
		}
	};
	/**
	 * 显示选项
	 */
	private void showOptions(MemberQues question) {
		// Null options count as zero, which routes the question to the free-text branch.
		int optionCount = question.getOptions() == null ? 0 : question
				.getOptions().size();
		if (optionCount > 0) {
			optionPanel = OptionPanel.createPanel(context,
					Integer.parseInt(quesTypeIdText));
			optionPanel.setOptions(question.getOptions(), quesTypeIdText,
					question.getUserAnswer(), question.getRightAnswer(), showQuestionMode);
			optionPanel.setOptionPanelListener(optionPanelListener);
			LayoutParams lp = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			if (question.getParentId().equals("0") || showQuestionMode) {
				contentLayout.addView(optionPanel, lp);
			} else {
				contentLayout.addView(optionPanel, lp);
			}
		} else if (optionCount == 0) {
			// Marked subjective even in show mode, where no edit box is made.
			isSubjective = true;
			if (!showQuestionMode) {
				answerEdit = (EditText) LayoutInflater.from(context).inflate(R.layout.zhuguan_ques_edit, null);
				answerEdit.setText(question.getUserAnswer());
				answerEdit.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				answerEdit.setGravity(Gravity.BOTTOM);
				answerEdit.setSingleLine(false);
				answerEdit.setHorizontallyScrolling(false);
				LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp2.topMargin = 15;
				lp2.bottomMargin = 15;
				lp2.leftMargin = 15;
				lp2.rightMargin = 15;
				// Places the cursor after any prefilled answer so typing continues at the end.
				if (!StringUtils.isEmpty(question.getUserAnswer())) {
					answerEdit.setText(question.getUserAnswer());
					answerEdit.setSelection(question.getUserAnswer().length());
				}
				contentLayout.addView(answerEdit, lp2);
			}
		}
	}

	/**
	 * 显示解析
	 */
	private void showAnalysis(MemberQues question) {
		// 解析展现
		if (analysisVisible || showQuestionMode) {
			analysisPanel = new SolutionPanel(context);
			analysisPanel.showSolution(question);

			LayoutParams lp = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			if (!question.getParentId().equals("0")) {
				contentLayout.addView(analysisPanel, lp);
			} else {
				contentLayout.addView(analysisPanel);
			}
		}
	}
	
	/**
	 * Must be called before the pager makes the page visible, because setUserVisibleHint uses
	 * listener without a null check.
	 */
	public void setListener(QuestionActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Ensures onQuestionHidden fires only after a matching onQuestionShown, even when the hint is
	 * set to false for a page that was never shown.
	 */
	private boolean wasShownToUser = false;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) { // 滑到此页
			wasShownToUser = true;
			listener.onQuestionShown(currentQuestion.getQuesId());
		} else {
			if (wasShownToUser) {
				listener.onQuestionHidden(currentQuestion.getQuesId());
				wasShownToUser = false;
				// For a subjective question, the typed text is saved to the question and sent to
				// the listener with submit false each time the page is hidden.
				if (isSubjective && answerEdit != null) {
					String answerText = answerEdit.getText().toString();
					currentQuestion.setAnswerText(answerText);
					String serialNumber = null;
					if (currentQuestion.hasParent()) {
						serialNumber = "" + currentQuestion.getParent().getQuesViewType();
					}
					else {
						serialNumber = "" + currentQuestion.getQuesViewType();
					}
					listener.saveAnswer(currentQuestion.getQuesId(), answerText, false, serialNumber);
				}
			}
		}
	}

	/**
	 * Updates only the in-memory question. No listener is notified.
	 */
	public void setAnswer(String answer) {
		if (currentQuestion != null) {
			currentQuestion.setAnswerText(answer);
		}
	}

	/**
	 * Runs the settle polling. onPageSelected clears all pending callbacks here before starting a
	 * new poll, so only one chain runs at a time.
	 */
	private Handler handler = new Handler();

	/**
	 * Holds the last state value passed to the sub-pager's onPageScrollStateChanged.
	 */
	private int subPagerScrollState;

	/**
	 * Pixel heights of the root, the upper scroll area and the bottom sub-question panel. Zero
	 * means not yet measured.
	 */
	private int rootHeight = 0;
	private int scrollHeight = 0;
	private int panelHeight = 0;

	private String inputMode = "touch";

	/**
	 * Maps a question id to the maximum scroll height stored for it, for this instance only.
	 */
	HashMap<String, Integer> scrollHeights = new HashMap<String, Integer>();

	/**
	 * Checks every 500 ms. Once the sub-pager is idle it calls onSettled a single time; otherwise
	 * it schedules itself again.
	 */
	private void scheduleSettleCheck() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// subPagerScrollState holds the last state value stored by the pager callback, not a
				// page index.
				if (subPagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
					if (listener != null) {
						listener.onSettled();
					}
				} else {
					scheduleSettleCheck();
				}

			}
		}, 500);
	}

	QuesPagerAdapter.DataProvider dataProvider = new QuesPagerAdapter.DataProvider() {
		@Override
		public QuestionActionListener getActionListener() {
			return listener;
		}

		@Override
		public String getMode() {
			return mode;
		}

		@Override
		public int getTotalQuesCount() {
			return totalQuesCount;
		}
	};

	private void setupSubQuestions(ArrayList<MemberQues> subQuestion) {
		subQuesPanel = new SubQuesPanel(context);
		subQuesPanel.setQuestions(getChildFragmentManager(), subQuestion, mode,
				dataProvider);
		// Selecting a sub-question notifies a state change and restarts the settle check.
		subQuesPanel.getQuestionViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				subPagerScrollState = state;
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				notifyStateChanged();
				handler.removeCallbacksAndMessages(null);
				scheduleSettleCheck();
			}
		});

		// Posted so that it runs after layout, when the measured heights are available.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				int tipHeight = subQuesPanel.getHandleHeight();
				if (tipHeight != -1) {
					handleHeight = tipHeight;
				}
				rootHeight = rootView.getHeight();
				scrollHeight = scrollView.getHeight();
				// For example, with root 1000, scroll 600 and handle 50, the scroll view becomes
				// 650, the panel 400 and the maximum 650, unless a maximum is already stored. A
				// scroll of 950 instead gets 550, with the panel at 500 and a stored maximum of
				// 910.
				if (scrollHeight <= (rootHeight - 80) && scrollHeight != 0) {
					// 根据假定大小调整布局
					scrollView.getLayoutParams().height = scrollHeight + handleHeight;
					panelHeight = rootHeight - scrollHeight;
					scrollHeight += handleHeight;
					if (scrollHeights.containsKey(currentQuestion.getQuesId())) {
						maxScrollHeight = scrollHeights.get(currentQuestion.getQuesId());
					} else {
						maxScrollHeight = scrollHeight;
					}
				} else {
					// 重新调整布局
					scrollView.getLayoutParams().height = rootHeight / 2 + handleHeight;
					scrollView.requestLayout();
					panelHeight = rootHeight / 2;
					scrollHeights.put(currentQuestion.getQuesId(), maxScrollHeight = rootHeight - 80 - 10);
				}
				// Adds bottom padding of half the handle height to the stem.
				questionContentPanel.setPadding(0, 0, 0, handleHeight / 2);
				subQuesPanel.getLayoutParams().height = panelHeight;
				subQuesPanel.requestLayout();
			}
		});
		
		// The sub-question panel is pinned to the bottom of the root, below the scroll view.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootView.addView(subQuesPanel, lp);
		
		// A touch on the panel's handle switches off the scroll view's dispatch status. ACTION_UP
		// and any unhandled action switch it back on.
		subQuesPanel.setTouchEventListener(new HandleLinearLayout.TouchEventListener() {
			@Override
			public void onTouchEvent() {
				scrollView.setNeedDispatchTouchEventStatus(false);
			}
		});
		
		// Drag splitter between the two areas. DOWN records the start Y and measures any height
		// still unknown. MOVE shifts both heights by the same distance in opposite directions from
		// their values at the start. For example, dragging 100 px down from panel 400 and scroll
		// 650 gives 300 and 750, which is rejected if the maximum is 650. Every accepted size
		// keeps both areas at 80 px or more. UP stores the heights actually laid out as the new
		// base.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			float startY = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (MotionEventCompat.getActionMasked(event)) {
				case MotionEvent.ACTION_DOWN:
					startY = event.getY();
					if (scrollHeight == 0) {
						scrollHeight = scrollView.getHeight();
						if (scrollHeights.containsKey(currentQuestion.getQuesId())) {
							maxScrollHeight = scrollHeights.get(currentQuestion.getQuesId());
						}
						else {
							maxScrollHeight = scrollHeight;
						}
					}
					if (panelHeight == 0 || panelHeight == rootHeight) {
						panelHeight = subQuesPanel.getHeight();
					}
					return true;
				case MotionEvent.ACTION_MOVE:
					float deltaY = event.getY() - startY;
					int newPanelHeight = (int) (panelHeight - deltaY);
					int newScrollHeight = (int) (scrollHeight + deltaY);
					if (newScrollHeight <= maxScrollHeight && newScrollHeight >= 80 && newPanelHeight >= 80) {
						if (newPanelHeight >= 80 && newScrollHeight >= 80) {
							subQuesPanel.getLayoutParams().height = newPanelHeight;
							subQuesPanel.requestLayout();
							scrollView.getLayoutParams().height = newScrollHeight;
							scrollView.requestLayout();
						}
					}
					return true;
				case MotionEvent.ACTION_UP:
					panelHeight = subQuesPanel.getHeight();
					scrollHeight = scrollView.getHeight();
					scrollView.setNeedDispatchTouchEventStatus(true);
					return true;
				// Any other action is not consumed.
				default:
					scrollView.setNeedDispatchTouchEventStatus(true);
					break;
				}
				return false;
			}
		});
		// The missing mark applies only if setMissingFlag was called before this runs.
		notifyStateChanged();
		if (missingFlag) {
			markMissing("MIS_QUES");
		}
	}

	/**
	 * After 500 ms, broadcasts "showParentSubQuesTips" with the handle's window position and size.
	 * It needs subQuesPanel, so it applies to parent questions only.
	 */
	public void sendSubQuesTipsBroadcast() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction("showParentSubQuesTips");
				int[] location = new int[2];
				subQuesPanel.getIvHandle().getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
				intent.putExtra("x", location[0]);
				intent.putExtra("y", location[1]);
				intent.putExtra("width", subQuesPanel.getIvHandle()
						.getWidth());
				intent.putExtra("height", subQuesPanel.getIvHandle()
						.getHeight());
				activity.sendBroadcast(intent);
			}
		}, 500);
	}
	
	private void notifyStateChanged() {
		if (listener != null) {
			listener.onStateChanged();
		}
	}
	
	/**
	 * Rank is zero-based and compared with the sibling count.
	 */
	public boolean isLastSubQuestion() {
		// With siblingCount 4, only rank 3 counts as last.
		return currentQuestion.getRank() == currentQuestion.getSiblingCount() - 1;
	}

	public void showNextSubQuestion() {
		if (subQuesPanel != null) {
			subQuesPanel.showNextSubQuestion();
		}
	}

	public void setSubItem(int rank) {
		if (subQuesPanel != null) {
			subQuesPanel.setCurrentSubItem(rank);
		}
	}
	
	public boolean hasSubQuestions() {
		return currentQuestion.hasChildren();
	}

	/**
	 * Returns the fragment of the sub-question currently shown, or null for a plain question.
	 */
	public ExamQuestionFragment getCurrentQuesFragment() {
		if (subQuesPanel != null) {
			return subQuesPanel.getCurrentQuesFragment();
		}
		return null;
	}
	
	private boolean missingFlag = false;
	
	/**
	 * Takes effect only when set before setupSubQuestions runs.
	 */
	public void setMissingFlag(boolean flag) {
		this.missingFlag = flag;
	}
	
	private void markMissing(String missMask) {
		if (subQuesPanel != null) {
			subQuesPanel.markMissing(missMask);
		}
	}
	
	/**
	 * Returns the sub-question currently shown, not currentQuestion, and null for a plain
	 * question.
	 */
	public MemberQues getCurrentQuestion() {
		if (subQuesPanel != null) {
			return subQuesPanel.getCurrentQuestion();
		}
		return null;
	}
}
