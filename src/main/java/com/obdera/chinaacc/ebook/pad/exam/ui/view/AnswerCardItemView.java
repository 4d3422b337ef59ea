/*
 * Shows one answer-card cell for a Question. bind stores the question and the result mode,
 * inflates the cell layout into this view, picks a done or undone background, and in result mode
 * adds a right or wrong icon. The number text is built once while binding and kept in numberStr,
 * so setQuesMarkStatu can later switch between it and "?" while the view or the question is
 * marked. setAnswered, setAnalysisStatus and setQuesMarkStatu use child views that only exist
 * after bind has run. Equality and hash follow the bound question.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.exam.entity.Question;

/**
 * 答题卡的item条目<br/>
 * 
 */
public class AnswerCardItemView extends RelativeLayout {
	private Question question;
	Resources r;

	/** 题的序号 **/
	private TextView numberView;
	private boolean showResult;
	private LinearLayout cardLayout;
	private ImageView statusIcon;
	/** 标记 **/
	boolean isMark = false;
	private String numberStr;

	public AnswerCardItemView(Context context) {
		super(context);
	}

	/**
	 * Must run before the other public methods, since init is where the child views are found;
	 * each call inflates and adds a new child layout.
	 */
	public void bind(Question question, boolean showResult) {
		this.showResult = showResult;
		this.question = question;
		init();
	}

	@SuppressLint("ResourceAsColor")
	private void init() {
		r = getResources();
		// Inflated with no parent, so layout params are built by hand below before the view is
		// added.
		View view = View.inflate(getContext(), R.layout.exam_answer_card_itemview, null);
		cardLayout = (LinearLayout) view.findViewById(R.id.answer_card_layout);
		numberView = (TextView) view.findViewById(R.id.answer_card_num);
		statusIcon = (ImageView) view.findViewById(R.id.ic_isright);
		// In result mode, favorite questions only show done or undone. Other questions read answer
		// status 3 as right, 4 as wrong, and any other value as undone.
		if (showResult) {
			if (question.isFavorite()) {
				if (question.getAnswerStatus() == 0)
					showUndone();
				else
					showDone();
			} else {
				// 3：答对，4：答错
				if (3 == question.getAnswerStatus()) {
					showDone();
					statusIcon.setVisibility(View.VISIBLE);
					statusIcon.setImageResource(R.drawable.ic_right_answer);
				} else if (4 == question.getAnswerStatus()) {
					showDone();
					statusIcon.setVisibility(View.VISIBLE);
					statusIcon.setImageResource(R.drawable.ic_error_answer);
				} else {
					showUndone();
				}
			}
		} else {
			// Outside result mode, any nonzero answer status shows as done.
			if (question.getAnswerStatus() == 0)
				showUndone();
			else
				showDone();
		}
		// Width matches this view and height comes from a dimension resource, so every cell has
		// the same fixed height.
		int height = r.getDimensionPixelSize(R.dimen.height_item_answercard);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		view.setLayoutParams(lp);
		this.addView(view);
		// Runs only after numberView is found and the background is set; it also reapplies the
		// current isMark state.
		setTextIndexAndSize(showResult);
	}

	// 给子item设置序号文字和字号
	private void setTextIndexAndSize(boolean showResult) {
		// These plain setTextSize values are in scaled pixels; result mode uses the smaller pair
		// (14 and 12), answering mode the larger (16 and 14).
		int titleTextSize = 14, orderTextSize = 12;
		if (!showResult) {
			titleTextSize = 16;
			orderTextSize = 14;
		}

		// A negative position shows a number from the index, e.g. index 2 shows "3". Otherwise
		// position and section are shown one-based, e.g. position 4, section 0 shows "5<1>".
		if (question.position < 0) {
			numberView.setTextSize(titleTextSize);
			numberStr = question.getIndex() + 1 + "";
		} else {
			numberView.setTextSize(orderTextSize);
			numberStr = (question.getPosition() + 1) + "<" + (question.getSectionIndex() + 1) + ">";
		}
		setQuesMarkStatu(isMark);
	}

	/**
	 * Two cells are equal when their bound questions are equal, whatever their view state;
	 * hashCode below uses the same question so the two stay consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		AnswerCardItemView incoming = (AnswerCardItemView) obj;
		return question.equals(incoming.question);

	}

	@Override
	public int hashCode() {
		return question.hashCode();
	}

	public String getQuestionId() {
		return question.getQuesId();
	}

	public void setAnswered(boolean hasAnswer) {
		if (hasAnswer)
			showDone();
		else
			showUndone();
	}

	/**
	 * 已看过解析的题目序号加下划线
	 */
	public void setAnalysisStatus(boolean isAnalysis) {
		// The underline is a paint flag, and changing it does not redraw on its own, hence the
		// invalidate.
		numberView.getPaint().setUnderlineText(isAnalysis);
		numberView.invalidate();
	}

	private void showUndone() {
		cardLayout.setBackgroundResource(R.drawable.answer_card_undone_bg);
	}

	private void showDone() {
		cardLayout.setBackgroundResource(R.drawable.answer_card_done_bg);
	}

	/**
	 * While marked, the number is replaced by "?". Unmarking restores numberStr unless the
	 * question is marked.
	 */
	public void setQuesMarkStatu(boolean isMark) {
		this.isMark = isMark;
		if (isMark) {
			numberView.setText("?");
		} else {
			if (question.isMarked()) {
				numberView.setText("?");
			} else {
				numberView.setText(numberStr);
			}
		}
	}

}
