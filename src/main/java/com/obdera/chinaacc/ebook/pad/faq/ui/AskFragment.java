/*
 * Provides an embeddable screen for asking about one MemberQues, which a host can retarget through
 * setQuestion and leave through a BackListener. onCreateView inflates and styles the header and
 * binds its buttons, onActivityCreated creates the uploader and reads the question from the
 * arguments, and onResume makes sure faqDao exists. A submit tap passes a 2-second debounce and
 * the submitting flag, checks for text and a network, then builds a Faq and hands it to
 * FaqUploader. onMessage receives the outcome, clears submitting, shows a toast and calls the
 * BackListener on success.
 */
package com.obdera.chinaacc.ebook.pad.faq.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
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
 * 功能说明: 提出问题的界面
 */
public class AskFragment extends Fragment implements OnClickListener,
        MessageCallback {

    private View rootView;
    private EditText editText;
    private RelativeLayout headLayout;
    private TextView titleView;
    private ImageView leftButton;
    private TextView rightButton;

    /**
     * Set by the host; when it is null, both the back arrow and a successful submit leave the
     * screen in place.
     */
    private BackListener backListener;
    private UserFaqDao faqDao;
    private MemberQues question;

    private FaqUploader uploader;

    /**
     * The question is stored under the key "question", which onActivityCreated reads back with
     * getArguments.
     */
    public static AskFragment newInstance(MemberQues question) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        AskFragment fragment = new AskFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ask, container, false);
        initViews();
        bindListeners();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
        // The uploader only exists from here on, so the submit path depends on this having run
        // before the first tap.
        uploader = new FaqUploader(getContext());
        // This replaces any question handed to setQuestion before onActivityCreated, so the
        // arguments win at that point.
        question = (MemberQues) getArguments().getSerializable("question");
    }

    private void initViews() {
        rightButton = (TextView) rootView.findViewById(R.id.head_right_tv);
        rightButton.setVisibility(View.VISIBLE);
        titleView = (TextView) rootView.findViewById(R.id.head_title);
        leftButton = (ImageView) rootView.findViewById(R.id.head_left);
        headLayout = (RelativeLayout) rootView
                .findViewById(R.id.head_layout);
        editText = (EditText) rootView.findViewById(R.id.ask_edit);

        // The header is restyled in code with a gray background and white title, button text and
        // back arrow.
        headLayout.setBackgroundResource(R.color.line_gray_color);
        leftButton.setImageResource(R.drawable.btn_white_reverseback);
        leftButton.setBackgroundResource(R.drawable.common_btn_selector);
        titleView.setTextColor(getResources().getColor(R.color.white));
        rightButton.setTextColor(getResources().getColor(R.color.white));

        rightButton.setText("提交");
        titleView.setText("提问");
    }

    /**
     * Retargets the screen to another question and clears any typed text; before onCreateView,
     * editText is still null and only the field changes.
     */
    public void setQuestion(MemberQues question) {
        this.question = question;
        if (editText != null) {
            editText.setText("");
        }
    }

    private void bindListeners() {
        rightButton.setOnClickListener(this);
        // The back arrow has its own listener, so leaving goes to the host through backListener.
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null) {
                    backListener.onBack();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // This is created once and reused on later calls. The submit path dereferences faqDao
        // without a null check.
        if (faqDao == null) {
            faqDao = new UserFaqDao();
        }
        super.onResume();
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * Time of the last accepted submit tap in milliseconds; it starts at zero, so the very first
     * tap always passes the time check.
     */
    long lastClickTime;

    boolean submitting;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                if (backListener != null) {
                    backListener.onBack();
                }
                break;
            case R.id.head_right_tv:
                // 两秒内的重复点击或正在提交时不处理
                if (System.currentTimeMillis() - lastClickTime < 2000
                        || submitting) {
                    break;
                }
                lastClickTime = System.currentTimeMillis();
                String content = editText.getText().toString().trim();
                if (StringUtils.isEmpty(content)) {
                    ToastUtils.show(getActivity(), "请输入提问内容");
                    submitting = false;
                    break;
                }
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    ToastUtils.show(getActivity(), "请检查网络连接");
                    break;
                }
                // Without a question the tap falls through silently, after lastClickTime has
                // already been stamped.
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
                    // Chapter and section names are passed as null here, and only the ids taken
                    // from the question go with the upload.
                    uploader.submitNewQuestion(faq, null, faq.getBookId(), null, faq.getChapterId(), null,
                            faq.getSectionId(), null, faq.getFaqContent(), false);
                    uploader.setCallback(this);
                    // This stays true until onMessage runs, so further submit taps are ignored
                    // while the upload is pending.
                    submitting = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Reset for every callback code, so a failure leaves the typed text in place and lets the
        // user submit again.
        submitting = false;
        switch (msg.what) {
            case 256:// 提交成功
                Toast.makeText(getContext(), "提交成功", Toast.LENGTH_SHORT).show();
                // On success the screen hands control back to the host rather than closing itself.
                if (backListener != null) {
                    backListener.onBack();
                }
                break;
            case 512:
                // 提交失败，返回错误信息
                if (msg.obj != null) {
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "提问失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case 768:
                // 提交失败 网络异常等
                Toast.makeText(getContext(), "网络异常 提交失败 请稍后重试 ",
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }


    }


    /**
     * Implemented by the host to decide what leaving this screen means; it is called from the back
     * arrow and after a successful submit.
     */
    public interface BackListener {
        public void onBack();
    }




}
