/*
 * Shows one saved question with its teacher answer, and lets the user resubmit an unsent question,
 * open the ask screen for a follow-up, or jump to the quoted reading. The question arrives as a
 * serialized Faq under the "faq" argument. onViewCreated binds the views, fills them through
 * showFaqDetail, then marks an answered question as read in the local store and the preference
 * counters. Resubmission goes through FaqSubmitter, and the shared submitListener reads the
 * faqMode field to decide whether the server's ids and time go onto the shown question or onto
 * replyItem, which buildReplyItem creates lazily.
 */
package com.obdera.chinaacc.ebook.pad.faq.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.model.FaqInfo;
import com.obdera.chinaacc.ebook.pad.faq.model.FaqPageInfo;
import com.obdera.chinaacc.ebook.pad.faq.model.FaqStat;
import com.obdera.chinaacc.ebook.pad.faq.model.ScanFaq;
import com.obdera.chinaacc.ebook.pad.faq.prefs.FaqPrefs;
import com.obdera.chinaacc.ebook.pad.faq.util.FaqSubmitter;
import com.obdera.chinaacc.ebook.pad.faq.util.TimeFormatter;
import com.obdera.chinaacc.ebook.pad.read.model.ReadAction;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

import java.net.URL;
import java.util.Date;
import java.util.Map;

/**
 * Acts as its own click listener for the two header images, the quote row and the resubmit label,
 * and onClick dispatches on the view id.
 */
public class FaqDetailFragment extends BaseFragment implements View.OnClickListener {

	private FrameLayout rootView;
	private ImageView leftImage;
	private ImageView rightImage;
	private TextView titleView;
	private View contentView;

	/**
	 * Created anew on each resubmit click and dismissed by both the success and the error
	 * callback; it stays null until the first click.
	 */
	private LoadingDialog sendingDialog;// 加载框 处理重复上传的缓冲
	Animation animOut;
	Animation animIn;
	private Faq faqItem;
	private Faq replyItem;
	private UserFaqDao faqDao;
	/**
	 * Set by submitFaq before the request starts and read in submitListener: "0" means the shown
	 * question, any other value means replyItem. It is null until the first submit.
	 */
	String faqMode ;
	/**用户名*/
	private TextView userNameView;
	/**章节名*/
	private TextView chapterView;
	/**问题内容*/
	private TextView questionView;
	/**旧版本内容布局*/
	private LinearLayout oldContentLayout;
	/**旧版本内容*/
	private TextView oldContentView;
	/**引用内容布局*/
	private LinearLayout quoteLayout;
	/**引用内容*/
	private TextView quoteView;
	/***去做题/* 去阅读*/
	private TextView readOrExamView;
	/**提交时间*/
	private TextView createTimeView;
	/**
	 * Visible only while the question has no server faqId, i.e. it is still a draft.
	 */
	private TextView repeatUploadView;

	/**
	 * Shown only when the question's isAnswer flag is "1".
	 */
	private FrameLayout answerLayout;
	/**回答老师*/
	private TextView answerTeacherView;
	/**回答章节*/
	private TextView answerChapterView;
	/**回答内容*/
	private TextView answerContentView;
	/**回答时间*/
	private TextView answerTimeView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in contentView because initViews looks every child up through it; with a null
		// parent the root's layout params from XML are not applied.
		contentView = inflater.inflate(R.layout.activity_faq_detail, null);

		return contentView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// 标题名称
		initViews();
		// The fragment needs an arguments bundle holding a Serializable Faq under "faq"; without a
		// bundle this line throws.
		faqItem = (Faq) getArguments().getSerializable("faq");
		if (faqItem != null) {
			showFaqDetail(faqItem);
			markRead();

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before onViewCreated runs, so showFaqDetail and markRead can already use
		// faqDao.
		faqDao = new UserFaqDao();
		animOut = AnimationUtils.loadAnimation(activity, R.anim.push_bottom_out);
		animIn = AnimationUtils.loadAnimation(activity,R.anim.push_bottom_in);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 提问按钮
		case R.id.head_right:
			openAskActivity();
			break;
		// 重新提交
		case R.id.faq_detail_repeat_upload_tv:
			// 检查网络连接
			if (NetworkUtils.isNetworkAvailable(activity)) {
				sendingDialog = new LoadingDialog(getActivity(),
						R.string.sending);//显示上传的缓冲框
				sendingDialog.show();
				// Mode "0" resends the shown question itself rather than a reply.
				submitFaq("0");
			} else {
				// 网络未连接
				AppUtils.showResToast(activity, R.drawable.tips_warning,
						R.string.please_online_fault);
			}

			break;

		// 去阅读
		case R.id.faq_detail_quote_ll:
			// 教材题
			if ("1".equals(faqItem.getFaqType())) {

			} else if ("2".equals(faqItem.getFaqType())) {
				Intent intent = new Intent(activity, ReadActivity.class);
				intent.putExtra("from", "faq");
				intent.putExtra("oid", faqItem.getOid());
				intent.putExtra("bookName", faqItem.getBookName());

				startActivity(intent);
			}else if("3,4".contains(faqItem.getFaqType())){
				Toast.makeText(activity, "用户您好，书籍扫描内容暂不支持查看", Toast.LENGTH_SHORT).show();
			}else if("5,6".contains(faqItem.getFaqType())){
				Toast.makeText(activity, "用户您好，蜂博士搜索内容暂不支持查看", Toast.LENGTH_SHORT).show();
			}
			break;
		// 返回按钮
		case R.id.head_left:
			// Returns to the previous fragment on the back stack.
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}

	}

	/**
	 * Needs contentView from onCreateView; the listeners are bound last, after every view has been
	 * looked up.
	 */
	public void initViews() {
		rootView = (FrameLayout) contentView.findViewById(R.id.rootview);
		leftImage = (ImageView) contentView.findViewById(R.id.head_left);
		rightImage = (ImageView) contentView.findViewById(R.id.head_right);
		titleView = (TextView) contentView.findViewById(R.id.head_title);
		// 标题显示 ，字体大小
		rightImage.setVisibility(View.VISIBLE);
		rightImage
				.setImageResource(R.mipmap.faq_btn_zweng_highlight);
		titleView.setText(R.string.faq_answer);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimension(R.dimen.common_title_size));
		userNameView = (TextView) contentView.findViewById(R.id.faq_detail_user_name);
		chapterView = (TextView) contentView.findViewById(R.id.faq_detail_chapter_name);
		questionView = (TextView) contentView.findViewById(R.id.faq_detail_content);
		oldContentLayout= (LinearLayout) contentView.findViewById(R.id.faq_detail_old_content_ll);
		oldContentView = (TextView) contentView.findViewById(R.id.faq_detail_old_content);
		quoteLayout = (LinearLayout) contentView.findViewById(R.id.faq_detail_quote_ll);
		quoteView = (TextView) contentView.findViewById(R.id.faq_detail_quote_content);
		readOrExamView = (TextView) contentView.findViewById(R.id.faq_detail_read_or_exam);
		createTimeView = (TextView)contentView.findViewById(R.id.faq_detail_create_time);
		repeatUploadView = (TextView)contentView.findViewById(R.id.faq_detail_repeat_upload_tv);

		answerLayout = (FrameLayout) contentView.findViewById(R.id.faq_detail_answer_fl);
		answerTeacherView = (TextView) contentView.findViewById(R.id.faq_detail_answer_teacher_name);
		answerChapterView = (TextView) contentView.findViewById(R.id.faq_detail_answer_chapter_name);
		answerContentView = (TextView) contentView.findViewById(R.id.faq_detail_answer_content);
		answerTimeView = (TextView) contentView.findViewById(R.id.faq_detail_answer_create_time);
		bindClickListeners();
	}
	/**绑定监听*/
	private void bindClickListeners(){

		leftImage.setOnClickListener(this);
		rightImage.setOnClickListener(this);
		quoteLayout.setOnClickListener(this);
		repeatUploadView.setOnClickListener(this);

	}


	/**
	 * Fills the question header, quote, old content, status and answer views from faq, and may
	 * write the old content and the draft flag back onto the same object.
	 */
	public void showFaqDetail(Faq faq) {

		if (faq != null) {
			userNameView.setText(PageExtra.getUserNick());
			// Substring test on "3456", so types "3" to "6" show the book name instead of chapter
			// and section.
			if("3456".contains(faq.getFaqType())){
				chapterView.setText(faq.getBookName());
			}else{
				// getChapterName must not be null here. When the section equals the chapter or is
				// the literal "null", only the chapter is shown; otherwise both are, e.g. chapter
				// "Ch1", section "S2" gives the prefix plus "Ch1 S2".
				if (faq.getChapterName().equals(faq.getSectionName())) {
					chapterView.setText(getResources().getString(
							R.string.chatper_section)
							+ faq.getChapterName());
				} else if ("null".equals(faq.getSectionName())) {
					chapterView.setText(getResources().getString(
							R.string.chatper_section)
							+ faq.getChapterName());
				} else {
					chapterView.setText(getResources().getString(
							R.string.chatper_section)
							+ faq.getChapterName() + " " + faq.getSectionName());
				}
			}
			questionView.setText(faq.getFaqContent());
			// The quote row is hidden when the text is empty or the literal string "null".
			if("null".equals(faq.getQuoteContent()) || StringUtils.isEmpty(faq.getQuoteContent())){
				quoteLayout.setVisibility(View.GONE);
			}else {
				if("3456".contains(faq.getFaqType())){
					try {
						// Types 3 to 6 show only the part before the first "<br>", e.g. "A<br>B"
						// shows "A"; the catch falls back to the whole text.
						String[] sc_content = faq.getQuoteContent().split("<br>");
						quoteView.setText(Html.fromHtml(sc_content[0]));
					}catch (Exception e){
						quoteView.setText(Html.fromHtml(faq.getQuoteContent()));
					}

				}else{
					// For other types every "null" substring is removed before HTML rendering,
					// e.g. "nullabc" becomes "abc".
					if(!StringUtils.isEmpty(faq.getQuoteContent()) && faq.getQuoteContent().contains("null") ){
						quoteView.setText(Html.fromHtml(faq.getQuoteContent().replace("null","")));
					}else{
						quoteView.setText(Html.fromHtml(faq.getQuoteContent()));
					}

				}
			}
			// Old content applies only to non-topic entries (isTopic not "1") that belong to a
			// topic.
			if (!"1".equals(faq.getIsTopic()) && !StringUtils.isEmpty(faq.getTopicId())) {
				oldContentLayout.setVisibility(View.VISIBLE);
				String oldContent = "";
				if (StringUtils.isEmpty(faq.getOldContent())) {
					// Not cached yet, so the topic's own text is looked up by topicId; when found
					// it is stored on faq and saved, so later openings skip this lookup.
					Faq tempFaq = faqDao.getTopicByTopicId(faq.getTopicId());
					//再做一次验证是空  则将布局隐藏
					if (tempFaq == null) {
						// No topic found: the row is hidden and oldContent stays empty.
						oldContentLayout.setVisibility(View.GONE);
					} else {
						oldContent = tempFaq.getFaqContent();
						faq.setOldContent(oldContent);
						faqDao.updateByFaqId(faq);
					}
				} else {//不为空则直接显示
					oldContent = faq.getOldContent();
				}
				faq.setOldContent(oldContent);
				oldContentView.setText(oldContent);
			}

			// 反馈的 问题
			if (!StringUtils.isEmpty(faq.getFaqId())) {
				rightImage.setVisibility(View.VISIBLE);
				createTimeView.setVisibility(View.VISIBLE);
				repeatUploadView.setVisibility(View.GONE);
				String time = TimeFormatter
						.formatDateString(faq.getSubmitDate());
				createTimeView.setText(time + " ");

			} else {
				rightImage.setVisibility(View.GONE);
				repeatUploadView.setVisibility(View.VISIBLE);
				createTimeView.setVisibility(View.GONE);
				// The draft flag is only set on the in-memory object here; nothing is saved.
				faq.setIsDraft("1");
			}
			// 老师是否回答了
			if (faq.getIsAnswer() != null && "1".equals(faq.getIsAnswer())) {
				// Types 3 to 6 again show the book name in place of the chapter.
				answerTeacherView.setText(faq.getAnswerer());
				if("3456".contains(faq.getFaqType())){
					answerChapterView.setText(faq.getBookName());
				}else{
					answerChapterView.setText(faq.getChapterName());
				}
				answerContentView.setText(Html.fromHtml(faq.getAnswerContent()));
				String time = TimeFormatter
						.formatDateString(faq.getAnswerDate());
				answerLayout.setVisibility(View.VISIBLE);
				answerTimeView.setText(time + " ");
			} else {
				answerLayout.setVisibility(View.GONE);
			}
			// 书籍扫描及【去阅读】的 引用实现
			if ("2".equals(faq.getFaqType())) {
				// For reading questions, a found record overwrites the quote position fields on
				// faq, which buildReplyItem later copies into a reply.
				ReadAction record = findReadRecord(faq.getOid());
				// 有记录则读取
				if (record != null) {
					faq.setStartPtag(record.startLabel);
					faq.setStartPosition(String.valueOf(record.startOffSet));
					faq.setEndPtag(record.endLabel);
					faq.setEndPosition(String.valueOf(record.endOffSet));
					faq.setPieceId(record.pieceId);
					faq.setPieceName(record.pieceName);
				}
				readOrExamView.setText(R.string.to_read);
			} else if ("1".equals(faq.getFaqType())) {
				readOrExamView.setText(R.string.to_exam);

			} else if("3".equals(faq.getFaqType()) || "5".equals(faq.getFaqType())){
				readOrExamView.setText(R.string.to_exam);
			}else if("4".equals(faq.getFaqType()) || "6".equals(faq.getFaqType())){
				readOrExamView.setText(R.string.to_point);

			}
		}

	}
	/**
	 * 提交问题的结果回调
	 */
	Response.Listener<Map<String, Object>> submitListener = new Response.Listener<Map<String, Object>>() {

		@Override
		public void onResponse(Map<String, Object> result) {
			// A null result or any code other than "1" is handled as a failure; on success the map
			// is read for faqID, topicID and createTime.
			String code = result == null ? null : (String) result.get("code");
			if (code != null &&  code.equals("1")) {
				String faqId = (String) result.get("faqID");
				String topicId = (String) result.get("topicID");
				String createTime = (String) result.get("createTime");
				// Relies on submitFaq having set faqMode before the request was sent.
				if(faqMode.equals("0")){
					// 更新原问题数据库记录
					faqItem.setSubmitDate(createTime);
					// The answer date starts equal to the submit date, matching what
					// buildReplyItem does for new replies.
					faqItem.setAnswerDate(faqItem.getSubmitDate());
					faqItem.setFaqId(faqId);
					faqItem.setIsDraft("0");
					faqItem.setTopicId(topicId);
					// Saved with updateById; before this response the question had no faqId to
					// match on.
					faqDao.updateById(faqItem);
					// 更新主题时间显示
					rightImage.setVisibility(View.VISIBLE);
					createTimeView.setVisibility(View.VISIBLE);
					repeatUploadView.setVisibility(View.GONE);
					// Shows the raw server time, while showFaqDetail formats it through
					// TimeFormatter.
					createTimeView.setText(faqItem.getSubmitDate());

				}else{
					// 更新数据库回复记录
					replyItem.setSubmitDate(createTime);
					replyItem.setAnswerDate(replyItem.getSubmitDate());
					replyItem.setFaqId(faqId);
					replyItem.setIsDraft("0");
					// A reply's old content is the topic text: the shown item's own content if it
					// is the topic, or its stored old content if it is itself a reply.
					if("1".equals(faqItem.getIsTopic())){
						replyItem.setOldContent(faqItem.getFaqContent());
					}else if("0".equals(faqItem.getIsTopic())){
						replyItem.setOldContent(faqItem.getOldContent());
					}
					faqDao.updateById(replyItem);
					// Cleared so the next buildReplyItem starts a fresh reply.
					replyItem = null;
				}
				dismissSendingDialog();
				AppUtils.showResToast(activity, R.drawable.icon_new, R.string.send_success);


			} else {
				// The server's msg, when present and non-empty, is shown after the dialog closes.
				String message = result == null ? null : (String) result.get("msg");
				dismissSendingDialog();
				if (!StringUtils.isEmpty(message)) {// 显示服务器返回的错误提示消息
					ToastUtils.show(FaqDetailFragment.this.activity, message);
				}

			}

		}
	};

	/**
	 * 重新提交当前问题数据
	 */
	private void submitFaq(String mode) {
		// Stored first so the shared listener can tell the two modes apart when the response
		// arrives.
		faqMode = mode;
		// 主信息问题
		if (faqMode.equals("0")) {
			FaqSubmitter.submitFaq(activity, faqItem, submitListener, errorListener);
		} else {// 回复
			FaqSubmitter.submitFaq(activity, replyItem, submitListener, errorListener);
			// The reply is marked as a draft after the request is queued; Volley delivers the
			// response on the main thread after this returns, and the success callback then sets
			// the flag to "0".
			if(replyItem != null){
				replyItem.setIsDraft("1");
			}
		}
	}

	protected void onRequestFailed() {

	}

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// The dialog is closed first, then the onRequestFailed hook runs, which does nothing
			// in this class.
			dismissSendingDialog();
			FaqDetailFragment.this.onRequestFailed();
		}
	};


	/** 问题被阅读 */
	private void markRead() {
		// 有回复且未读, 则更新数据库
		if ("1".equals(faqItem.getIsAnswer())
				&& !"1".equals(faqItem.getIsRead())) {
			// Runs only for answered questions whose isRead isn't "1"; the new flag is saved
			// through updateByFaqId.
			faqItem.setIsRead("2");
			faqDao.updateByFaqId(faqItem);
			// Two answer counters drop by one: the one for this book and the one kept under a null
			// book id.
			FaqPrefs.decrementAnswerCount(getActivity(), faqItem.getBookId());

			FaqPrefs.decrementAnswerCount(getActivity(), null);

		}
	}

	private void dismissSendingDialog() {
		// The dialog exists only after a resubmit click, so callbacks may arrive with it still
		// null.
		if (sendingDialog != null) {
			sendingDialog.dismiss();
		}
	}

	final Html.ImageGetter imageGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {

			try {
				Drawable mDrawable = Drawable.createFromStream(
						new URL(source).openStream(), "");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			Drawable drawable = activity.getResources().getDrawable(R.mipmap.ic_launcher);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			return drawable;
		}

	};

	// 获取该笔记对应的阅读记录
	private ReadAction findReadRecord(String oid) {
		return null;
	};

	private void openAskActivity() {
		Bundle bundle = new Bundle();
		// The ask screen receives everything inside one Bundle passed as the "value" extra.
		bundle.putString("askOrAgainAsk", "1");
		bundle.putString("faqType", faqItem.getFaqType());
		// Types 3/5 pass the board id and the quote as a name. Types 4/6 pass them as board id
		// and quote text. Types 1/2 pass a reply Faq.
		if(("3").equals(faqItem.getFaqType()) || "5".equals(faqItem.getFaqType())){
			ScanFaq faq = new ScanFaq();
			faq.setTopicId(faqItem.getTopicId());
			FaqStat question =new FaqStat();
			// boardId must be a numeric string for these types, or parseInt throws
			// NumberFormatException.
			question.setBoardId(Integer.parseInt(faqItem.getBoardId()));
			question.setName(faqItem.getQuoteContent());
			FaqPageInfo  result =new FaqPageInfo ();
			result.setTitle(faqItem.getBookName());
			bundle.putSerializable("scanResult", result);
			bundle.putSerializable("scanQuestion", question);
			bundle.putSerializable("scanFaq", faq);
		}else if(("4").equals(faqItem.getFaqType()) || "6".equals(faqItem.getFaqType())){
			ScanFaq faq = new ScanFaq();
			faq.setTopicId(faqItem.getTopicId());
			FaqInfo point = new FaqInfo();
			point.setBoardId(faqItem.getBoardId());
			point.setQuoteText(faqItem.getQuoteContent());
			FaqPageInfo  result =new FaqPageInfo ();
			result.setTitle(faqItem.getBookName());
			bundle.putSerializable("scanResult", result);
			bundle.putSerializable("scanPoint", point);
			bundle.putSerializable("scanFaq", faq);
		}else if("1".equals(faqItem.getFaqType())){
			// Types 1 and 2 pass the reply object held in replyItem, so a later reply-mode
			// response can update that same instance.
			bundle.putSerializable("faq", buildReplyItem());
		}else if("2".equals(faqItem.getFaqType())){
			bundle.putSerializable("faq", buildReplyItem());
		}
		Intent intent = new Intent(activity, CommonFaqAskActivity.class);
		intent.putExtra("value", bundle);
		activity.startActivity(intent);
	}
	/* 创建回复问题的对象 */
	private Faq buildReplyItem() {
		if (replyItem == null) {
			replyItem = new Faq();
			replyItem.setIsTopic("0");
			replyItem.setBookId(faqItem.getBookId());
			replyItem.setTopicId(faqItem.getTopicId());
			replyItem.setBookName(faqItem.getBookName());
			replyItem.setChapterId(faqItem.getChapterId());
			replyItem.setChapterName(faqItem.getChapterName());
			replyItem.setSectionId(faqItem.getSectionId());
			replyItem.setSectionName(faqItem.getSectionName());
			replyItem.setQuestionId(faqItem.getQuestionId());
			replyItem.setQuoteContent(faqItem.getQuoteContent());
			replyItem.setFaqType(faqItem.getFaqType());
			replyItem.setOid(faqItem.getOid());
			// 阅读时
			replyItem.setStartPtag(faqItem.getStartPtag());
			replyItem.setStartPosition(faqItem.getStartPosition());
			replyItem.setEndPtag(faqItem.getEndPtag());
			replyItem.setEndPosition(faqItem.getEndPosition());
			replyItem.setPieceId(faqItem.getPieceId());
			replyItem.setPieceName(faqItem.getPieceName());
		} else {
			replyItem.setIsDraft("1");
		}
		// 设置提交时间 新建显示时间
		replyItem.setSubmitDate(DateUtil.formatDateTime(new Date()));
		replyItem.setAnswerDate(replyItem.getSubmitDate());

		return replyItem;
	}
}
