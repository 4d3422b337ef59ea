/*
 * Lets the user write a follow-up question that quotes an earlier question, a reading passage or a
 * knowledge point, then submits it. Extras are read before views are found, so findViews can pick
 * the quote from whichever object arrived. send either fills the Faq and submits it through
 * FaqUploader, or fills the ScanFaq and uploads it. Both paths report back through onMessage,
 * which clears the in-flight flag and closes the screen on success or when a draft is saved.
 */
package com.obdera.chinaacc.ebook.pad.faq.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.model.FaqInfo;
import com.obdera.chinaacc.ebook.pad.faq.model.FaqPageInfo;
import com.obdera.chinaacc.ebook.pad.faq.model.FaqStat;
import com.obdera.chinaacc.ebook.pad.faq.model.ScanFaq;
import com.obdera.chinaacc.ebook.pad.faq.prefs.MessageCallback;
import com.obdera.chinaacc.ebook.pad.faq.request.FaqUploader;
import com.obdera.chinaacc.ebook.pad.faq.request.ScanFaqUploader;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

/**
 * 追问界面：Intent参数"value"中的Bundle带faqType，
 * 类型1/2带"faq"，类型3/5带"scanFaq"、"scanQuestion"、"scanResult"，类型4/6带"scanFaq"、"scanPoint"、"scanResult"
 */
public class CommonFaqAskActivity extends AppBaseActivity implements MessageCallback {

	private String faqType;
	private Faq faq;
	private ScanFaq scanFaq;
	private FaqStat scanQuestion;
	private FaqInfo scanPoint;
	private FaqPageInfo scanResult;

	private EditText contentEdit;
	private boolean submitting;

	@Override
	protected void loadExtras() {
		// The "value" bundle is required; any key that is absent reads as null.
		Bundle bundle = getIntent().getBundleExtra("value");
		faqType = bundle.getString("faqType");
		faq = (Faq) bundle.getSerializable("faq");
		scanFaq = (ScanFaq) bundle.getSerializable("scanFaq");
		scanQuestion = (FaqStat) bundle.getSerializable("scanQuestion");
		scanPoint = (FaqInfo) bundle.getSerializable("scanPoint");
		scanResult = (FaqPageInfo) bundle.getSerializable("scanResult");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.act_faq);
	}

	@Override
	protected void findViews() {
		contentEdit = (EditText) findViewById(R.id.ask_content);
		TextView typeView = (TextView) findViewById(R.id.faq_type);
		TextView quoteView = (TextView) findViewById(R.id.faq_quote);
		// 引用内容
		if (faq != null) {
			// faqType "2" marks a reading quote; any other type that comes with a faq is shown as
			// an exam quote.
			typeView.setText("2".equals(faqType) ? R.string.quote_read : R.string.quote_exam);
			quoteView.setText(Html.fromHtml(faq.getQuoteContent()));
		} else if (scanQuestion != null) {
			typeView.setText(R.string.quote_exam);
			quoteView.setText(scanQuestion.getName());
		} else if (scanPoint != null) {
			typeView.setText(R.string.quote_point);
			quoteView.setText(scanPoint.getQuoteText());
		}
	}

	@Override
	protected void setListeners() {
		findViewById(R.id.head_left).setOnClickListener(this);
		findViewById(R.id.head_right_tv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.head_left:
				finish();
				break;
			case R.id.head_right_tv:
				send();
				break;
		}
	}

	/**
	 * 发送追问：类型1/2走答疑提交，类型3-6走扫描答疑上传
	 */
	private void send() {
		String content = contentEdit.getText().toString().trim();
		// The flag stops a second tap from sending twice while a request is pending.
		if (submitting) {
			return;
		}
		if (StringUtils.isEmpty(content)) {
			Toast.makeText(this, R.string.exam_ask_question_tip, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.please_online_fault, Toast.LENGTH_SHORT).show();
			return;
		}
		// The flag is set only after validation, so empty text or no network leaves the user free
		// to retry.
		submitting = true;
		if (faq != null) {
			faq.setFaqContent(content);
			FaqUploader uploader = new FaqUploader(this);
			uploader.setCallback(this);
			uploader.submit(faq);
		} else {
			scanFaq.setContent(content);
			new ScanFaqUploader(this, scanFaq, faqType, scanQuestion, scanPoint, true, this, scanResult).upload();
		}
	}

	@Override
	public void onMessage(Message msg) {
		// Cleared for every result, so after a failure message the screen stays open and can send
		// again.
		submitting = false;
		switch (msg.what) {
			case 0:// 扫描答疑提交成功
			case 256:// 答疑提交成功
				Toast.makeText(this, R.string.send_success, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 768:// 网络异常，已存为草稿
				Toast.makeText(this, R.string.save_draft_to_list, Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:// 1、512：服务器返回的提示；-2：请求失败
				// Falls back to a generic failure text when no message object came back.
				Toast.makeText(this, msg.obj != null ? msg.obj.toString() : "提问失败", Toast.LENGTH_SHORT).show();
				break;
		}
	}
}
