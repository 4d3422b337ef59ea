/*
 * Shows the exam question linked to one Faq inside a child container. loadQuestion reads the Faq's
 * question ids through ExamQuesLoader on a worker thread. It then posts either the first loaded
 * question (message 3) or a no-data notice (message 2) to the handler, which runs on the thread
 * that created the fragment. Message 3 embeds an ExamQuestionFragment in show-question mode, and
 * message 2 hides the loading view and shows a toast. The back button forwards to whatever
 * BackListener the host has set.
 */
package com.obdera.chinaacc.ebook.pad.faq.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.service.ExamQuesLoader;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionRecordDao;
import com.obdera.chinaacc.ebook.pad.exam.ui.ExamQuestionFragment;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;

import java.util.ArrayList;
import java.util.List;

public class FaqQuestionFragment extends BaseFragment {
	private Faq faq;

	private String userId;

	private View rootView;

	private ImageView backButton;

	private BackListener backListener;

	private ExamQuesLoader questionService;

	private ArrayList<MemberQues> questions = new ArrayList<>();

	private QuestionRecordDao examService;

	/**
	 * The Faq travels in the arguments and is read back in onActivityCreated, so it survives the
	 * fragment being recreated.
	 */
	public static FaqQuestionFragment newInstance(Faq faq) {
		Bundle args = new Bundle();
		args.putSerializable("faq", faq);
		FaqQuestionFragment faqQuestionFragment = new FaqQuestionFragment();
		faqQuestionFragment.setArguments(args);
		return faqQuestionFragment;
	}

	public String getQuestionId() {
		return faq.getQuestionId();
	}

	/**
	 * Replaces the Faq and starts a fresh load, so a fragment that is already shown can display
	 * another question.
	 */
	public void setFaq(Faq faq) {
		this.faq = faq;
		loadQuestion();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_faq_ques, container,
				false);

		backButton = (ImageView) rootView.findViewById(R.id.faq_exam_back);

		return rootView;
	}

	public void setBackListener(BackListener backListener) {
		this.backListener = backListener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		faq = (Faq) getArguments().getSerializable("faq");

		loadQuestion();

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (backListener != null) {
					backListener.onBack();
				}
			}
		});
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				// 无数据
				hideLoadingFragment();
				AppUtils.showResToast(context, R.drawable.tips_error,
						R.string.faq_no_question);
				break;
			case 3:
				MemberQues detail = (MemberQues) msg.obj;
				showQuestion(detail);
				break;
			default:
				break;
			}
		}
	};

	ExamQuestionFragment examFragment; // 做题界面

	/**
	 * replace swaps out any earlier fragment in the container, and commitAllowingStateLoss avoids
	 * an exception when the message arrives after the host has saved its state.
	 */
	private void showQuestion(MemberQues question) {
		FragmentTransaction fth = getChildFragmentManager().beginTransaction();
		examFragment = ExamQuestionFragment.newInstance(question,
				0, "show_question_mode", 0);
		fth.replace(R.id.faq_ques_content, examFragment,
				ExamQuestionFragment.class.getSimpleName());
		fth.commitAllowingStateLoss();
	}

	private void loadQuestion() {
		userId = PageExtra.getMemberId();
		// The record DAO is built once per fragment, while the loader is rebuilt on every load so
		// that it uses the current Faq's book and chapter.
		if (examService == null) {
			examService = new QuestionRecordDao(userId, faq.getBookId(), context);
		}
		questionService = new ExamQuesLoader(context, userId,
				faq.getBookId(), faq.getChapterId(), false);

		showLoadingFragment(R.id.faq_ques_content);
		new Thread() {

			@Override
			public void run() {
				MemberQues first = null;
				// Locking on the list keeps two overlapping loads, for example one started by
				// setFaq, from clearing and filling it at the same time; the first item is taken
				// before the lock is released.
				synchronized (questions) {
					loadExamQuestions();
					if (!questions.isEmpty()) {
						first = questions.get(0);
					}
				}
				// Only the first loaded question is shown; an empty id string or an empty or null
				// result leads to message 2.
				if (first == null) {
					handler.sendEmptyMessage(2);
				} else {
					handler.obtainMessage(3, first).sendToTarget();
				}
			}
		}.start();
	}

	private void loadExamQuestions() {
		// Cleared first so that a failed or empty load leaves no question from an earlier Faq.
		questions.clear();

		String questionIds = faq.getQuestionId();

		if (TextUtils.isEmpty(questionIds))
			return;

		List<MemberQues> memberQuestions = questionService
				.loadQuesByIds(questionIds, faq.getSectionId(), false, false);
		if (memberQuestions != null) {
			questions.addAll(memberQuestions);
		}

	}

	/**
	 * Implemented by the host to leave this view; onBack is called only when a listener has been
	 * set.
	 */
	public interface BackListener {
		void onBack();
	}
}
