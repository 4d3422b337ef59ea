/*
 * Hosts one practice session. DoQuestionFragment shows the questions and calls back through
 * DoQuesListener, AnswerCardFragment shows the answer card, and a right panel holds either the
 * calculator or an ErrorRecordFragment. The intent's extras, possibly with ebookID filled in, feed
 * QuestionCommitter and are handed whole to DoQuestionFragment. The committed flag splits the
 * session. Before commit, the card is rebuilt from current answers on each open and back asks for
 * confirmation. After commit, the card is the score card built at commit time and back just
 * finishes. A receiver registered in initData and removed in release places a one-time tip.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.CommonDialogFragment;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesGroup;
import com.obdera.chinaacc.ebook.pad.exam.entity.Question;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamQuesLoader;
import com.obdera.chinaacc.ebook.pad.exam.ui.view.AnswerCardItemView;
import com.obdera.chinaacc.ebook.pad.exam.ui.view.AnswerCardView;
import com.obdera.chinaacc.ebook.pad.exam.util.QuestionCommitter;
import com.obdera.chinaacc.ebook.pad.exam.util.QuestionUtils;
import com.obdera.chinaacc.ebook.pad.exam.view.CalculatorDialog;
import com.obdera.chinaacc.ebook.pad.exam.view.DoQuesActionBar;
import com.obdera.chinaacc.ebook.pad.faq.ui.AskDialog;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 做题界面
 * <p>
 * extras: source_type 10(书的章、节) 11(试卷、题目) 14(我的习题)，及 ebookID、chapterID、sectionID、paperID、
 * questionID、sectionName、subjectName、loadType、loadID、filter、showType、SHOULD_SHOULD_LAST_MIS、
 * SHOULD_SHOULD_ALL_MIS。交卷后返回 isCommitPaper = true
 */
public class DoExamActivity extends AppBaseActivity implements DoQuestionFragment.DoQuesListener,
		AnswerCardFragment.AnswerCardListener, ErrorRecordFragment.OnBackListener, CalculatorDialog.CloseListener {

	/**
	 * Only 14 changes behaviour here: it triggers the ebookID default in loadExtras and
	 * submitAnswers in commitPaper.
	 */
	private int sourceType;
	/** 答题卡对应的题目筛选，点击答题卡按此筛选跳转 */
	private String cardFilter;
	/** 是否已交卷 */
	private boolean committed = false;

	private DoQuestionFragment doQuestionFragment;
	private AnswerCardFragment answerCard;
	private ErrorRecordFragment errorRecordFragment;
	private QuestionCommitter questionCommitter;

	private FrameLayout rootView;
	private View answerCardContainer;
	private View rightContainer;
	private TextView submitView;
	private View subQuesTipsView;

	@Override
	protected void loadExtras() {
		Intent intent = getIntent();
		sourceType = intent.getIntExtra("source_type", 0);
		// 我的习题中的练习不带书id，使用当前打开的书; 按用户的练习(书架的错题提醒)由所做题目定书
		if (14 == sourceType && StringUtils.isEmpty(intent.getStringExtra("ebookID"))
				&& ExamQuesLoader.QueryMode.UID != intent.getSerializableExtra("loadType")) {
			// This writes into getIntent() itself, so later reads, including initData and the
			// bundle given to DoQuestionFragment, see the filled-in id.
			intent.putExtra("ebookID", AppSettings.getInstance().getExamEbookId());
		}
		cardFilter = intent.getStringExtra("filter");
		// A missing or empty filter becomes "ALL_QUES", which onQuestionsLoaded treats as needing
		// no jump.
		if (StringUtils.isEmpty(cardFilter)) {
			cardFilter = "ALL_QUES";
		}
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_do_exam);
	}

	@Override
	protected void initData() {
		// ebookID is read from the intent, which loadExtras may have filled in for source type 14.
		questionCommitter = new QuestionCommitter(PageExtra.getMemberId(),
				getIntent().getStringExtra("ebookID"), this);
		questionCommitter.handleIntent(getIntent());
		// This receiver must be unregistered in release, which pairs with this call.
		registerReceiver(subQuesTipsReceiver, new IntentFilter("showParentSubQuesTips"));
	}

	@Override
	protected void findViews() {
		rootView = (FrameLayout) findViewById(R.id.root_view);
		answerCardContainer = findViewById(R.id.container_answercard);
		rightContainer = findViewById(R.id.container_right);
		submitView = (TextView) findViewById(R.id.tv_submit);
		TextView titleView = (TextView) findViewById(R.id.tv_exam_name);
		String title = getIntent().getStringExtra("sectionName");
		// The title falls back from sectionName to subjectName, then to the fixed text.
		if (StringUtils.isEmpty(title)) {
			title = getIntent().getStringExtra("subjectName");
		}
		titleView.setText(StringUtils.isEmpty(title) ? "习题练习" : title);
	}

	@Override
	protected void setListeners() {
		submitView.setOnClickListener(this);
	}

	@Override
	protected void afterBindListeners() {
		doQuestionFragment = DoQuestionFragment.newInstance(getIntent().getExtras());
		doQuestionFragment.setCallback(this);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container_doquestion, doQuestionFragment).commit();
	}

	@Override
	protected void release() {
		unregisterReceiver(subQuesTipsReceiver);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_submit) {
			// With every question answered it commits at once; otherwise only the dialog's right
			// button commits.
			if (doQuestionFragment.isAllAnswered()) {
				commitPaper();
			} else {
				new CommonDialogFragment().setContent("还有题目未作答，确定交卷吗?").setLeftText("取消")
						.setRightText("交卷", R.color.common_blue)
						.setListener(new CommonDialogFragment.DialogClickListener() {
							@Override
							public void onRightClick() {
								commitPaper();
							}

							@Override
							public void onLeftClick() {
							}
						}).show(getSupportFragmentManager(), "commitDialog");
			}
		} else if (id == R.id.tv_calculator) {
			// The button toggles: if the calculator is showing it closes the panel, otherwise the
			// calculator replaces whatever the panel holds.
			if (getSupportFragmentManager().findFragmentById(R.id.container_right) instanceof CalculatorDialog) {
				closeRightPanel();
			} else {
				CalculatorDialog calculator = CalculatorDialog.newInstance();
				calculator.setCloseListener(this);
				showRightPanel(calculator);
			}
		} else if (id == R.id.tv_error_record) {
			String quesId = getCurrentQuesId();
			// An open error record closes on a second click; when there is no current question id,
			// nothing opens.
			if (errorRecordFragment != null) {
				closeRightPanel();
			} else if (quesId != null) {
				errorRecordFragment = ErrorRecordFragment.newInstance(quesId);
				errorRecordFragment.setBackListener(this);
				showRightPanel(errorRecordFragment);
			}
		}
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/**
	 * 交卷：切换到显示答案模式，显示成绩和答题卡，记录做题
	 */
	private void commitPaper() {
		// commitPaper can be reached both directly and from the dialog; the flag makes it run
		// once.
		if (committed) {
			return;
		}
		committed = true;
		submitView.setVisibility(View.GONE);
		doQuestionFragment.switchToShowMode();
		ArrayList<QuesGroup> groups = buildGroups();
		int answered = 0;
		int wrong = 0;
		// Answered means a non-empty user answer, and status 4 counts as wrong; for example, 10
		// questions with 7 answered and 2 at status 4 pass "7" and "2".
		for (MemberQues question : doQuestionFragment.getCurrentQuestions()) {
			if (!StringUtils.isEmpty(question.getUserAnswer())) {
				answered++;
			}
			if (question.getAnswerStatus() == 4) {
				wrong++;
			}
		}
		DoQuesActionBar actionBar = (DoQuesActionBar) findViewById(R.id.view_doques_actionbar);
		answerCard = AnswerCardFragment.createCommitInstance(groups, actionBar.getTvClock().getSpendTime(),
				"" + answered, "" + wrong);
		answerCard.setAnswerCardListener(this);
		// commitNow attaches the card synchronously, so openAnswerCard and submitAnswers below
		// work on an attached fragment; with committed already true, openAnswerCard only shows it.
		getSupportFragmentManager().beginTransaction().replace(R.id.container_answercard, answerCard).commitNow();
		openAnswerCard();
		questionCommitter.commit();
		// 我的习题：答对的题目从错题、收藏中移除
		if (14 == sourceType) {
			answerCard.submitAnswers();
		}
		setResult(RESULT_OK, new Intent().putExtra("isCommitPaper", true));
	}

	/**
	 * 按当前显示的题目生成答题卡分组：同一题型(quesViewType)一组，组id即题型
	 */
	private ArrayList<QuesGroup> buildGroups() {
		// LinkedHashMap keeps groups in first-seen order of view type; for example, types 1, 1, 2
		// give two groups, the first with two items, named from typeGroupIndex + 1 as a Chinese
		// numeral.
		LinkedHashMap<String, QuesGroup> groups = new LinkedHashMap<String, QuesGroup>();
		ArrayList<MemberQues> questions = doQuestionFragment.getAdapterQuestions();
		for (int i = 0; i < questions.size(); i++) {
			MemberQues top = questions.get(i);
			String groupId = String.valueOf(top.getQuesViewType());
			QuesGroup group = groups.get(groupId);
			if (group == null) {
				group = new QuesGroup();
				group.setId(groupId);
				group.setName(QuestionUtils.toChineseNumeral(top.getTypeGroupIndex() + 1) + "、" + top.getLabel());
				groups.put(groupId, group);
			}
			// A child item carries its parent's list position and its own rank as section index; a
			// question without children carries its list index instead.
			if (top.hasChildren()) {
				for (MemberQues child : top.getChildren()) {
					Question item = toCardItem(child);
					item.setPosition(i);
					item.setSectionIndex(child.getRank());
					group.addQuestion(item);
				}
			} else {
				Question item = toCardItem(top);
				item.setIndex(i);
				group.addQuestion(item);
			}
		}
		return new ArrayList<QuesGroup>(groups.values());
	}

	private Question toCardItem(MemberQues question) {
		Question item = new Question();
		item.setQuesId(question.getQuesId());
		item.setAnswerStatus(question.getAnswerStatus());
		item.setFavorite(question.isFavorite());
		// A question counts as marked when its id is a key in the fragment's checked map.
		item.setMarked(doQuestionFragment.getCheckedMap().containsKey(question.getQuesId()));
		return item;
	}

	private String getCurrentQuesId() {
		ExamQuestionFragment fragment = doQuestionFragment.getCurrentFragment();
		// For a question with sub-questions, the id is the current sub-question's.
		if (fragment != null && fragment.hasSubQuestions()) {
			fragment = fragment.getCurrentQuesFragment();
		}
		return fragment == null ? null : fragment.getQuestionId();
	}

	private void showRightPanel(Fragment fragment) {
		// Showing any other fragment drops the error record reference, so the next error-record
		// click opens a fresh one instead of closing.
		if (!(fragment instanceof ErrorRecordFragment)) {
			errorRecordFragment = null;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.container_right, fragment).commit();
		rightContainer.setVisibility(View.VISIBLE);
	}

	private void closeRightPanel() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.container_right);
		if (fragment != null) {
			fm.beginTransaction().remove(fragment).commit();
		}
		// The reference is cleared even when the panel was already empty, keeping the toggle in
		// onClick consistent.
		errorRecordFragment = null;
		rightContainer.setVisibility(View.GONE);
	}

	// ---------------- DoQuestionFragment.DoQuesListener ----------------

	@Override
	public void onBack() {
		// After commit, back finishes without asking.
		if (committed) {
			finish();
			return;
		}
		new CommonDialogFragment().setContent("确定退出练习吗?").setLeftText("取消")
				.setRightText("退出", R.color.common_blue)
				.setListener(new CommonDialogFragment.DialogClickListener() {
					@Override
					public void onRightClick() {
						finish();
					}

					@Override
					public void onLeftClick() {
					}
				}).show(getSupportFragmentManager(), "exitDialog");
	}

	@Override
	public void onQuestionsLoaded() {
		findViewById(R.id.tv_calculator).setOnClickListener(this);
		findViewById(R.id.tv_error_record).setOnClickListener(this);
		// Any other filter jumps to the first question of that filter once the questions exist.
		if (!"ALL_QUES".equals(cardFilter)) {
			doQuestionFragment.jumpToQuestion(cardFilter, 0, -1);
		}
	}

	@Override
	public void onJudgeAnswer(String quesID) {
		// The question is found by id; status 3 is shown as correct, 4 as wrong with the right
		// answer, anything else as unanswered, and an unknown id shows nothing.
		for (MemberQues question : doQuestionFragment.getCurrentQuestions()) {
			if (question.getQuesId().equals(quesID)) {
				int status = question.getAnswerStatus();
				if (status == 3) {
					AppUtils.showTextToast(this, R.drawable.toast_success, "回答正确");
				} else if (status == 4) {
					AppUtils.showTextToast(this, R.drawable.toast_error, "回答错误，正确答案：" + question.getRightAnswer());
				} else {
					AppUtils.showTextToast(this, R.drawable.toast_error, "您还没有作答");
				}
				return;
			}
		}
	}

	@Override
	public void onPositionChanged(int position) {
		String quesId = getCurrentQuesId();
		// An open error record follows the current question as the user pages.
		if (errorRecordFragment != null && errorRecordFragment.isAdded() && quesId != null) {
			errorRecordFragment.setQuestionId(quesId);
		}
	}

	@Override
	public void onQuestionMarked(String mQuesId, String groupId, boolean isChecked) {
		// The card is updated only while its view exists, that is, after it has been opened at
		// least once.
		if (answerCard != null && answerCard.getView() != null) {
			answerCard.setQuesMarked(mQuesId, groupId, isChecked);
		}
	}

	@Override
	public void onReportError(MemberQues question) {
		AskDialog.newInstance(question).show(getSupportFragmentManager(), AskDialog.class.getSimpleName());
	}

	@Override
	public void onAnswerSaved(String quesID, String groupId, boolean isDone) {
		AnswerCardView cardView = (AnswerCardView) findViewById(R.id.view_answercard);
		// The card view or the group may not exist yet; in either case there is nothing to update.
		if (cardView == null || cardView.getAllQuesHM().get(groupId) == null) {
			return;
		}
		for (RelativeLayout view : cardView.getAllQuesHM().get(groupId)) {
			AnswerCardItemView itemView = (AnswerCardItemView) view;
			if (quesID.equals(itemView.getQuestionId())) {
				itemView.setAnswered(isDone);
			}
		}
	}

	@Override
	public void onSettled() {
	}

	@Override
	public void openAnswerCard() {
		// 做题中每次打开都按最新的作答状态重新生成；交卷后保留交卷时的答题卡
		if (!committed) {
			if (answerCard == null) {
				answerCard = AnswerCardFragment.createInstance(buildGroups());
				answerCard.setAnswerCardListener(this);
				getSupportFragmentManager().beginTransaction().add(R.id.container_answercard, answerCard).commit();
			} else {
				answerCard.setQuestions(buildGroups());
			}
		}
		answerCardContainer.setVisibility(View.VISIBLE);
		// The card panel is shown and the fragment's own card entry hidden; onCloseClick reverses
		// both.
		doQuestionFragment.hideAnswerCard();
	}

	// ---------------- AnswerCardFragment.AnswerCardListener ----------------

	@Override
	public void onQuesSelected(int position, int subIndex) {
		// The position is read within the list that cardFilter selects, then the card closes.
		doQuestionFragment.jumpToQuestion(cardFilter, position, subIndex);
		onCloseClick();
	}

	@Override
	public void onErrorAnalysisClick() {
		// The error tab jumps to the first wrong question and keeps the card open.
		doQuestionFragment.jumpToQuestion("MIS_QUES", 0, -1);
		answerCard.selectErrorAnalysisTab();
	}

	@Override
	public void onAllAnalysisClick() {
		doQuestionFragment.jumpToQuestion("ALL_QUES", 0, -1);
		answerCard.selectAllAnalysisTab();
	}

	@Override
	public List<MemberQues> getAnswerItems() {
		return doQuestionFragment.getCurrentQuestions();
	}

	@Override
	public void onCloseClick() {
		answerCardContainer.setVisibility(View.GONE);
		doQuestionFragment.showAnswerCard();
	}

	// ---------------- 出错记录、计算器 ----------------

	@Override
	public void onBackClicked() {
		closeRightPanel();
	}

	@Override
	public void onClose() {
		closeRightPanel();
	}

	/**
	 * 第一次遇到有小题的题目时，在小题拖动把手下方显示一次提示
	 */
	private BroadcastReceiver subQuesTipsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The tip shows at most once per activity, because subQuesTipsView stays set after
			// removal, and only while the setting still allows it.
			if (subQuesTipsView != null || !AppSettings.getInstance().isParentSubQuesShow()) {
				return;
			}
			int[] location = new int[2];
			rootView.getLocationInWindow(location);
			TextView tipsView = (TextView) View.inflate(DoExamActivity.this, R.layout.view_subques_tips, null);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// Window coordinates become offsets in rootView; for example, x 300 with the root at
			// 100 gives a left margin of 200, and the height is added to y so the tip sits below
			// the handle.
			lp.leftMargin = intent.getIntExtra("x", 0) - location[0];
			lp.topMargin = intent.getIntExtra("y", 0) - location[1] + intent.getIntExtra("height", 0);
			tipsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing the tip also turns the setting off, so later sessions skip it.
					rootView.removeView(subQuesTipsView);
					AppSettings.getInstance().setParentSubQuesShow(false);
				}
			});
			subQuesTipsView = tipsView;
			rootView.addView(tipsView, lp);
		}
	};
}
