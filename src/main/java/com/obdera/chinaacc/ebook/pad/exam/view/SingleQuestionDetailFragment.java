/*
 * Shows one saved question in a child ExamQuestionFragment under a header, with buttons to toggle
 * its analysis, ask about it and delete it. newInstance passes in the question and the recycle-bin
 * flag, and onActivityCreated reads them after onCreateView binds the views. Deleting marks the
 * local row deleted and starts CommitService. Recycling asks the server first and marks the row
 * recycled only on success. Both paths broadcast a refresh and pop this fragment.
 */
package com.obdera.chinaacc.ebook.pad.exam.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.CommonDialogFragment;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.app.util.FeatureFlags;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamKillQuesRequest;
import com.obdera.chinaacc.ebook.pad.exam.service.CommitService;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionDao;
import com.obdera.chinaacc.ebook.pad.exam.ui.ExamQuestionFragment;
import com.obdera.chinaacc.ebook.pad.faq.ui.AskDialog;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleQuestionDetailFragment extends BaseFragment {
	private View rootView;
	private MemberQues question;
	/**
	 * Created in showQuestion; the analysis button calls into it.
	 */
	ExamQuestionFragment examQuestionFrgment;
	private ImageView headLeft;
	private TextView headTitle;
	private LinearLayout llWrapperAnalysis;
	private LinearLayout llWrapperAsk, llWrapperDelete;
	/**
	 * True for a question already in the recycle bin; its delete then offers only permanent
	 * deletion.
	 */
	private boolean isRecycleBin;

	/**
	 * 
	 * @param isRecycleBin 是否是回收站中的题目，是的话不能再执行回收操作
	 */
	public static SingleQuestionDetailFragment newInstance(MemberQues qs,
			boolean isRecycleBin) {
		Bundle data = new Bundle();
		data.putSerializable("question", qs);
		data.putBoolean("isRecycleBin", isRecycleBin);
		SingleQuestionDetailFragment frag = new SingleQuestionDetailFragment();
		frag.setArguments(data);
		return frag;
	}

	 /**
	  * Adds the question view into single_ques_content through the child fragment manager, tagged
	  * with its class name. Each call adds another instance.
	  */
	 private void showQuestion(MemberQues qs) {
	            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
	        examQuestionFrgment=ExamQuestionFragment.newInstance(qs,0,"show_question_mode",0);
	        transaction.add(com.obdera.chinaacc.ebook.pad.R.id.single_ques_content,
	   		 examQuestionFrgment, ExamQuestionFragment.class.getSimpleName());
	            transaction.commit();
	    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_single_ques_detail,
				container, false);
		headLeft = (ImageView) rootView.findViewById(R.id.head_left);
		headTitle = (TextView) rootView.findViewById(R.id.head_title);
		llWrapperAnalysis = (LinearLayout) rootView
				.findViewById(R.id.ll_wrapper_analysis);
		llWrapperAsk = (LinearLayout) rootView.findViewById(R.id.ll_wrapper_ask);
		llWrapperDelete = (LinearLayout) rootView
				.findViewById(R.id.ll_wrapper_delete);
		// The ask button is removed when the feature flag is off.
		if(!FeatureFlags.isAskEnabled()){
			llWrapperAsk.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		headLeft.setVisibility(View.VISIBLE);
		headTitle.setVisibility(View.VISIBLE);
		headTitle.setText("题目详情");
		bindListeners();
		// getArguments() is null unless arguments were set, as newInstance does, and then this
		// line throws. The listeners bound above read question only on click, so binding them
		// first is fine.
		question = (MemberQues) getArguments().getSerializable("question");
		isRecycleBin = getArguments().getBoolean("isRecycleBin");
		showQuestion(question);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	/**
	 * 
	 * @Description: 绑定button的监听事件
	 */
	private void bindListeners() {
		headLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		llWrapperAnalysis.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the analysis inside the child question fragment.
				examQuestionFrgment.toggleAnalysis();
			}
		});
		// Asking is allowed only when isFavorited returns true; otherwise the book_is_burn toast
		// shows.
		llWrapperAsk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果这道题所属的教材已经被烧库则不能进行提问
				if (isFavorited(question)) {
					showFaqDialog(question);
				} else {
					showBurnedToast();
				}
			}
		});
		llWrapperDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In the recycle bin the user only confirms a permanent delete. Elsewhere the left
				// choice deletes for good and the right moves the question to the recycle bin.
				if (isRecycleBin) {
					confirmPermanentDelete();
				}else {
					showDeleteOptions();
				}
			}
		});
	}

	/**
	 * 
	 * @Description: 判断题目所在的书籍以被收藏
	 * @param question
	 *            当前操作题目
	 * @return true 可以提问，false 不可提问（题目所在书籍被烧）
	 */
	private boolean isFavorited(MemberQues question) {
		// Returns whether BookShelfDao reports the question's book as purchased by the current
		// member.
		return new BookShelfDao(context).isPurchased(
				PageExtra.getMemberId(),
				question.getEbookId());
	}

	/**
	 * @Description:提示题目所在书籍已被烧库的提示
	 */
	private void showBurnedToast() {
		Toast.makeText(context,
				R.string.book_is_burn, Toast.LENGTH_SHORT).show();
	}

	private void showFaqDialog(MemberQues question) {
		AskDialog dialog = AskDialog.newInstance(question);
		dialog.show(getFragmentManager(),
				AskDialog.class.getSimpleName());
	}

	private void confirmPermanentDelete() {
		CommonDialogFragment dialog = new CommonDialogFragment();
		dialog.setContent("永久删除题目?").setLeftText("取消").setRightText("确定", R.color.common_blue)
				.setListener(new CommonDialogFragment.DialogClickListener() {
					
					@Override
					public void onRightClick() {
						deleteQuestion(question);
					}
					
					@Override
					public void onLeftClick() {
					}
				} ).show(getFragmentManager(), "recycleDeleteDialog");
	}

	private void showDeleteOptions() {
		CommonDialogFragment dialog = new CommonDialogFragment();
		dialog.setContent("请选择操作").setLeftText("永久删除").setRightText("放入回收站")
				.setListener(new CommonDialogFragment.DialogClickListener() {

					@Override
					public void onRightClick() {
						moveToRecycleBin(question);
					}

					@Override
					public void onLeftClick() {
						deleteQuestion(question);
					}
				}).show(getFragmentManager(), "notRecycleDeleteDialog");
	}

	/**
	 * Sets isDelete to 1 on the question's row, in the favourite or mistake table chosen by
	 * isFavorite. The row is picked by the question's uid and quesId. updateQuestion takes a list
	 * of maps, each holding a column "key" and its "value", so one call can set several columns.
	 */
	private void deleteQuestion(MemberQues question) {
		showLoading("操作中...");
		QuestionDao questionDao = new QuestionDao();
		String tableName = question.isFavorite() == true ? "QZ_MEMBER_FAV_QUES"
				: "QZ_MEMBER_MIS_QUES";
		List<Map<String, String>> keyvalueList = new ArrayList<Map<String, String>>();
		Map<String, String> keyvalue1 = new HashMap<String, String>();
		keyvalue1.put("key", "isDelete");
		keyvalue1.put("value", "1");
		keyvalueList.add(keyvalue1);
		questionDao.updateQuestion(tableName, question.getUid(),
				question.getQuesId(), keyvalueList);

		// 启动提交服务，将用户操作提交到服务器
		try {
			// Any failure to start CommitService is printed and ignored, so the refresh and close
			// below still happen.
			Intent service = new Intent(getContext(),
					CommitService.class);
			context.startService(service);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After one second the fragment broadcasts a refresh, hides the loading view and, if still
		// added, runs getFragmentManager().popBackStack().
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				sendRefreshBroadcast();
				dismissLoading();
				if (isAdded()) {
					getFragmentManager().popBackStack();
				}
			}
		}, 1000);
	}

	/**
	 * 回收题目到回收站
	 */
	private void moveToRecycleBin(final MemberQues question) {
		// Without a network only a toast shows and nothing changes.
		if (NetworkUtils.isNetworkAvailable(context)) {
			showLoading("操作中...");
			final String memberId = PageExtra.getMemberId();
			// 接口需要的几个参数
			final String time = DateUtil.now();
			// pkey is the MD5 hex of memberId, quesId, time and the personal key joined with no
			// separator. The same time string is also sent as the time parameter, so both must
			// come from the one DateUtil.now() call above.
			String plainText = memberId + question.getQuesId() + time
					+ AppConfig.getPersonalKey();
			String pkey = Md5Util.md5Hex(plainText);
			String url = AppConfig.getMemberApi()
					+ ApiUrls.KILL_QUES;
			ExamKillQuesRequest request = new ExamKillQuesRequest(url,
					new Response.Listener<Map<String, Object>>() {
						// One QuestionDao per listener, used only on a successful response.
						QuestionDao questionDao = new QuestionDao();

						@Override
						public void onResponse(Map<String, Object> result) {
							dismissLoading();
							// Only code "1" marks the row recycled, broadcasts, toasts and closes;
							// any other code just hides the loading view. Here the row is picked
							// by memberId rather than the question's uid.
							if ("1"
									.equals((String) result.get("code"))) {
								// 更新数据库为已回收状态
								String tableName = question.isFavorite() == true ? "QZ_MEMBER_FAV_QUES"
										: "QZ_MEMBER_MIS_QUES";
								List<Map<String, String>> keyvalueList = new ArrayList<Map<String, String>>();
								Map<String, String> keyvalue1 = new HashMap<String, String>();
								keyvalue1.put("key", "isRecycle");
								keyvalue1.put("value", "1");
								keyvalueList.add(keyvalue1);
								questionDao.updateQuestion(tableName,
										memberId, question.getQuesId(),
										keyvalueList);
								sendRefreshBroadcast();
								Toast.makeText(
										context
												.getApplicationContext(),
										"回收成功", Toast.LENGTH_SHORT)
										.show();
								// The response may arrive after the fragment is detached, and then
								// the pop is skipped.
								if (isAdded()) {
									getFragmentManager().popBackStack();
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On a network or server error the loading view hides and a failure
							// toast shows.
							dismissLoading();
							Toast.makeText(
									context,
									"回收失败", Toast.LENGTH_SHORT).show();
						}
					});
			// Parameters go into the map returned by getParams. If that throws, the error is
			// printed and the request is still queued.
			Map params = null;
			try {
				params = request.getParams();
				params.put("time", time);
				params.put("uid", memberId);
				params.put("questionID", question.getQuesId());
				params.put("ebookID", question.getEbookId());
				params.put("operateType", "1");
				params.put("pkey", pkey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.log("killQues",
					"MyQuesSubmitRequest url = " + url);
			// Volley runs the request off the main thread and calls the listeners back on it.
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			Toast.makeText(context, "网络不可用",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sent after each successful delete or recycle.
	 */
	private void sendRefreshBroadcast() {
		// 发送广播，提示刷新
		Intent intent = new Intent();
		intent.setAction("com.obdera.chinaacc.exam.ACTION_REFRESH");
		context.sendBroadcast(intent);
	}
}
