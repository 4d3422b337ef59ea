/*
 * Shows a right-anchored question panel for the MemberQues passed in its arguments and uploads the
 * typed text as a new Faq through FaqUploader. handleArguments reads the question and prepares the
 * uploader and faqDao. initData binds the header views, and initListener wires them. A submit tap
 * is gated by lastClickTime and submitting, then validated, then turned into a Faq and handed to
 * the uploader. The result comes back through onMessage, which clears submitting, shows a toast
 * and dismisses the panel on success.
 */
package com.obdera.chinaacc.ebook.pad.faq.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseDialogFragment;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.prefs.MessageCallback;
import com.obdera.chinaacc.ebook.pad.faq.request.FaqUploader;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

/**
 * 功能说明:提出问题的对话框
 */
public class AskDialog extends BaseDialogFragment implements View.OnClickListener,MessageCallback{



    private EditText editText;
    private RelativeLayout headLayout;
    private TextView titleView;
    private ImageView leftButton;
    private TextView rightButton;

    /**
     * Supplies the quoted question title when the Faq is built, looked up by the question's id.
     */
    private UserFaqDao faqDao;
    private MemberQues question;
    private FaqUploader uploader;
    /**
     * Together with submitting, this gates submit taps: one by time since the last accepted tap,
     * the other by an upload still in flight.
     */
    private long lastClickTime;
    boolean submitting;

    /**
     * The question travels in the argument Bundle under "question", the same key handleArguments
     * reads back, so the two must stay in step.
     */
    public static AskDialog newInstance(MemberQues question) {
        AskDialog askDialog = new AskDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        askDialog.setArguments(bundle);
        return askDialog;
    }

    @Override
    protected int getGravity() {
        return Gravity.RIGHT;
    }

    @Override
    protected int getDialogTheme() {
        return R.style.common_right_dia;
    }

    @Override
    protected View createDialogContent() {
        return View.inflate(getContext(), R.layout.fragment_ask, null);
    }

    @Override
    protected void initView() {

    }


    @Override
    protected int getDialogWidth(int displayWidth) {
        // Half the display width and the full height, with right gravity, gives a right-half
        // panel; a 1280-pixel-wide display yields a 640-pixel-wide dialog.
        return displayWidth/2;
    }

    @Override
    protected int getDialogHeight(int displayHeight) {
        return displayHeight;
    }

    @Override
    protected void initListener() {
        // rightButton and leftButton are only assigned in initData, so this wiring must run after
        // it or these calls fail on null.
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        rightButton = (TextView) findDialogView(R.id.head_right_tv);
        rightButton.setVisibility(View.VISIBLE);
        titleView = (TextView) findDialogView(R.id.head_title);
        leftButton = (ImageView) findDialogView(R.id.head_left);
        // The back arrow is hidden here, so the listener set in initListener is not reachable by
        // tapping until something makes it visible again.
        leftButton.setVisibility(View.GONE);
        headLayout = (RelativeLayout) findDialogView(R.id.head_layout);
        editText = (EditText) findDialogView(R.id.ask_edit);
        rightButton.setText("提交");
        titleView.setText("提问");

    }

    @Override
    protected void handleArguments(Bundle args) {
        // If the Bundle has no "question" entry this stays null, and a submit tap then passes
        // validation but uploads nothing.
        question = (MemberQues)args.getSerializable("question");
        // onClick uses uploader and faqDao with no null check, so both must exist before the
        // first tap.
        uploader = new FaqUploader(getContext());
        if (faqDao == null) {
            faqDao = new UserFaqDao();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                dismiss();
                break;

            case R.id.head_right_tv:
                // 两秒内的重复点击或正在提交时不处理
                if (System.currentTimeMillis() - lastClickTime < 2000
                        || submitting) {
                    break;
                }
                // The stamp is taken before the text and network checks, so a tap rejected for
                // empty text or no network still opens a new 2-second window.
                lastClickTime = System.currentTimeMillis();
                String content = editText.getText().toString().trim();
                if (StringUtils.isEmpty(content)) {
                    ToastUtils.show(getActivity(), "请输入提问内容");
                    break;
                }
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    ToastUtils.show(getActivity(), "请检查网络连接");
                    break;
                }
                // Only reached with non-empty trimmed text and a network; the Faq copies the
                // question's id, book, chapter and section so the upload is tied to that question.
                if (question != null) {
                    AppUtils.hideKeyboard(getContext());
                    Faq faq = new Faq();
                    faq.setFaqType("1");
                    faq.setQuestionId(question.getQuesId());
                    faq.setQuoteContent(faqDao.getQuestionTitle(question.getQuesId()));
                    faq.setBookId(question.getEbookId());
                    faq.setChapterId(question.getChapterId());
                    faq.setSectionId(question.getSectionId());
                    faq.setIsRead("0");
                    faq.setFaqContent(content);
                    // The chapter and section names come straight from the question rather than
                    // from the Faq, which has no fields set for them.
                    uploader.submitNewQuestion(faq, null, faq.getBookId(), null, faq.getChapterId(), question.getChapterName(),
                            faq.getSectionId(), question.getSectionName(), faq.getFaqContent(), false);
                    uploader.setCallback(AskDialog.this);
                    // While true, every later submit tap is ignored whatever the elapsed time,
                    // until onMessage clears it.
                    submitting = true;
                }
                break;
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Cleared before the switch, so any callback, including an unrecognised code, allows the
        // next submission.
        submitting = false;
        switch (msg.what) {
            case 256:// 提交成功
                Toast.makeText(getHostContext(), "提交成功", Toast.LENGTH_SHORT).show();
                // Dismissal is skipped when the dialog is already being removed.
                if(!isRemoving()){
                    dismiss();
                }
                break;
            case 512:
                // 提交失败，返回错误信息
                if (msg.obj != null) {
                    Toast.makeText(getHostContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getHostContext(), "提问失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case 768:
                // 提交失败 网络异常等
                Toast.makeText(getHostContext(), "网络异常 提交失败 请稍后重试 ",
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}
