/*
 * Builds an answer card as a vertical stack of question-type groups, each inflated with a title
 * and a grid of question numbers fed by its own AnswerCardAdapter. Each bindQuestions call
 * discards the previous groups and rebuilds both the child views and the group-id map, so
 * getAllQuesHM reflects only the latest binding.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.exam.adapter.AnswerCardAdapter;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 答题卡：按题型分组，每组一个标题和一个题号网格
 */
public class AnswerCardView extends LinearLayout {

	/** 题型组id -> 该组的题号视图 */
	private HashMap<String, ArrayList<RelativeLayout>> allQuesHM = new HashMap<String, ArrayList<RelativeLayout>>();

	public AnswerCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * 绑定题目，重新生成全部分组
	 *
	 * @param showAnswer 是否显示对错(交卷后)
	 * @param isCommit   是否已交卷
	 */
	public void bindQuestions(Context context, boolean showAnswer, boolean isCommit,
			ArrayList<QuesGroup> groups, AnswerCardAdapter.OnQuesClickListener listener) {
		// Both are cleared together so views and map stay matched; without this, a second binding
		// would stack duplicate groups.
		removeAllViews();
		allQuesHM.clear();
		for (QuesGroup group : groups) {
			View groupView = LayoutInflater.from(context).inflate(R.layout.exam_answer_item, this, false);
			((TextView) groupView.findViewById(R.id.tv_question_type)).setText(group.getName());
			GridView gridView = (GridView) groupView.findViewById(R.id.gv_question_index);
			// Right and wrong colouring is on only when the paper is committed and showing answers
			// is asked for, e.g. isCommit true with showAnswer false gives plain numbers.
			AnswerCardAdapter adapter = new AnswerCardAdapter(context, isCommit && showAnswer, listener,
					group.getQuestions());
			gridView.setAdapter(adapter);
			// A repeated group id replaces the earlier entry here, though both group views stay on
			// screen.
			allQuesHM.put(group.getId(), adapter.getCardViews());
			addView(groupView);
		}
	}

	public HashMap<String, ArrayList<RelativeLayout>> getAllQuesHM() {
		return allQuesHM;
	}

	/**
	 * 不滚动、高度随内容展开的网格，放在答题卡的ScrollView中
	 */
	public static class ExpandGridView extends GridView {

		public ExpandGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// A very large AT_MOST height lets the grid measure every row instead of scrolling;
			// the shift keeps the size inside a measure spec's size bits.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
		}
	}
}
