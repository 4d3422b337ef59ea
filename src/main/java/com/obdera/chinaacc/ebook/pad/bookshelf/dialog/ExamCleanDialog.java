/*
 * Shows at the bottom of the shelf how many wrong answers the user has in total and since the last
 * showing, and offers to practise either set. initData reads the counts and the last-show date
 * from the arguments. It also records the current time through AppSettings as the new last-show
 * time, so the next showing measures from now. Either button starts DoExamActivity in
 * member-question mode with UID loading, the two intents differing only in the flag extra, and
 * every click dismisses.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseDialogFragment;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamQuesLoader;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoQuestionFragment;

import java.util.Date;

public class ExamCleanDialog extends BaseDialogFragment implements
		View.OnClickListener {

	private int allErrorCount;
	private int lastErrorCount;
	private String lastShowDate;
	/**
	 * Kept from onAttach because the inflater, both intents and startActivity all use this
	 * activity.
	 */
	private Activity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	protected int getGravity() {

		return Gravity.BOTTOM;
	}

	@Override
	protected int getDialogTheme() {

		return R.style.read_buy_dialog_style;
	}

	@Override
	protected View createDialogContent() {

		return View.inflate(activity, R.layout.shelf_clean, null);
	}

	@Override
	protected int getDialogWidth(int screenWidth) {

		return screenWidth;
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void initData() {
		Bundle bd = getArguments();
		allErrorCount = bd.getInt("ERROR_SUM", 0);
		lastErrorCount = bd.getInt("LAST_ERROR_SUM", 0);
		lastShowDate = bd.getString("LAST_SHOW_DATE");
		// An empty date is replaced by a fixed word; otherwise the value must have at least ten
		// characters, and only the first ten are shown.
		lastShowDate = "".equals(lastShowDate) ? "之前" : lastShowDate.substring(0,
				10);
		TextView textView = (TextView) findDialogView(R.id.exam_clean_info);

		Resources res = getResources();
		String str = String.format(
				res.getString(R.string.view_exam_toast), lastShowDate,
				lastErrorCount, allErrorCount);

		// 设置红色
		SpannableStringBuilder redTextBuilder = new SpannableStringBuilder(str);
		// Colors the text strictly between the first "有" and the first "道": with "有" at index 4
		// and "道" at index 7, only indexes 5 and 6 turn red. The formatted template must contain
		// these characters in this order for the range to be valid.
		redTextBuilder.setSpan(new ForegroundColorSpan(Color.RED),
				str.indexOf("有") + 1, str.indexOf("道"),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The second span runs from just after "洞" up to the last "道" in the string.
		redTextBuilder.setSpan(new ForegroundColorSpan(Color.RED),
				str.indexOf("洞") + 1, str.lastIndexOf("道"),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// 按钮文字
		String allText = String
				.format(res.getString(R.string.clean_erro_toast_all),
						allErrorCount);
		String lastText = String.format(
				res.getString(R.string.clean_erro_toast_last), lastErrorCount);

		textView.setText(redTextBuilder);

		Button allBtn = (Button) findDialogView(R.id.exam_clean_all);
		Button lastBtn = (Button) findDialogView(R.id.exam_clean_last);
		allBtn.setText(allText);
		lastBtn.setText(lastText);

		allBtn.setOnClickListener(this);
		lastBtn.setOnClickListener(this);
		AppSettings.getInstance().setLastShowTime(new Date());
	}

	@Override
	protected void handleArguments(Bundle arguments) {

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.exam_clean_all:
			startAllMistakesExam();
			break;
		case R.id.exam_clean_last:
			// With no recent mistakes this button starts nothing, but dismiss() below still runs.
			if (lastErrorCount != 0) {
				startLastMistakesExam();
			}
			break;
		}
		dismiss();
	}

	private void startLastMistakesExam() {
		Intent intent = new Intent(activity, DoExamActivity.class);
		// Both intents share these first three extras; only the boolean key chooses which mistake
		// set to load.
		intent.putExtra("source_type", 14);
		intent.putExtra("showType", DoQuestionFragment.QuestionMode.DO_MEMBER_QUES);
		intent.putExtra("loadType", ExamQuesLoader.QueryMode.UID);
		intent.putExtra("SHOULD_SHOULD_LAST_MIS", true);
		activity.startActivity(intent);
	}

	private void startAllMistakesExam() {
		Intent intent = new Intent(activity, DoExamActivity.class);
		intent.putExtra("source_type", 14);
		intent.putExtra("showType", DoQuestionFragment.QuestionMode.DO_MEMBER_QUES);
		intent.putExtra("loadType", ExamQuesLoader.QueryMode.UID);
		intent.putExtra("SHOULD_SHOULD_ALL_MIS", true);
		activity.startActivity(intent);
	}

}
