/*
 * Shows a start button labelled with the question count. Tapping it opens DoExamActivity to
 * practise member questions with the stored query mode, id and filter. onActivityCreated reads the
 * count and all three values from the arguments; the setters only replace the stored values.
 */
package com.obdera.chinaacc.ebook.pad.exam.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamQuesLoader;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoQuestionFragment;

/**
 * 开始考试的头界面
 */
public class StartExamFragment extends BaseFragment {
	private TextView tvStartExam;
	private ExamQuesLoader.QueryMode loadType;
	private String loadID;
	private String filter;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				com.obdera.chinaacc.ebook.pad.R.layout.holder_exam_start,
				container, false);
		tvStartExam = (TextView) root
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_start_exam);
		bindStartClick();
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments are required and read without checks, so any value given earlier through a
		// setter is overwritten, with null for a missing key.
		Bundle args = this.getArguments();
		int quesCnt = args.getInt("quesCnt");
		loadType = (ExamQuesLoader.QueryMode) args
				.getSerializable("loadType");
		loadID = args.getString("loadID");
		filter = args.getString("filter");
		setQuestionCount(quesCnt);
	}

	private void bindStartClick() {
		tvStartExam.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All values travel in one Bundle, and the activity is started for a result with
				// request code 101.
				Intent i = new Intent(activity,
						DoExamActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("loadType", loadType);
				b.putString("loadID", loadID);
				b.putString("filter", filter);
				b.putInt("source_type", 14);
				b.putSerializable("showType",
						DoQuestionFragment.QuestionMode.DO_MEMBER_QUES);
				i.putExtras(b);
				startActivityForResult(i, 101);
			}
		});
	}

	/**
	 * 
	 * @Description: 设置组卷的题目数量
	 */
	public void setQuestionCount(int result) {
		// tvStartExam is null until onCreateView runs, so this must not be called before then. For
		// 20 the label reads 组卷练习（20题）.
		tvStartExam.setText("组卷练习（" + result + "题）");
	}

	public void setLoadType(ExamQuesLoader.QueryMode loadType) {
		this.loadType = loadType;
	}

	public void setLoadId(String loadID) {
		this.loadID = loadID;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}
}
