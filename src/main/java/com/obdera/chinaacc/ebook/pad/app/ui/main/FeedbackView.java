/*
 * Feedback form shown inside FeedbackFragment. It inflates feedback_layout, turns the header's
 * right text into a submit control and sends the form through AnalysisClient when that control is
 * tapped. submitFeedback checks the network first, then the trimmed content length, and only then
 * sends. After a send it dismisses the owning dialog and clears both fields.
 */
package com.obdera.chinaacc.ebook.pad.app.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.frame.analysis.AnalysisClient;
import com.obdera.frame.bean.Feedback;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

public class FeedbackView {
    private Context context;
    private FeedbackFragment feedbackFragment;
    private View view;
    private TextView ideaEditText, phoneEditText, rightTextView, titleView;

    /**
     * Hold the trimmed values read on the latest submit attempt made while a network was
     * available.
     */
    private String content, phone;

    public FeedbackView(Context context, FeedbackFragment feedbackFragment) {
        this.context = context;
        this.feedbackFragment = feedbackFragment;
        initViews();
        setListeners();
    }

    public View getView() {
        return view;
    }

    private void initViews() {
        view = LayoutInflater.from(context).inflate(
                R.layout.feedback_layout, null);
        view.findViewById(R.id.head_left).setVisibility(View.GONE);
        titleView = (TextView) view.findViewById(R.id.head_title);
        rightTextView = (TextView) view.findViewById(R.id.head_right_tv);
        // The header's right text becomes the submit control, shown with a white background and
        // black "提交" text.
        rightTextView.setBackgroundColor(Color.WHITE);
        rightTextView.setVisibility(View.VISIBLE);
        phoneEditText = (TextView) view.findViewById(R.id.phoneEditText);
        ideaEditText = (TextView) view.findViewById(R.id.ideaEditText);
        titleView.setText("");
        rightTextView.setText("提交");
        rightTextView.setTextColor(Color.BLACK);
    }

    private void setListeners() {
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitFeedback();

            }
        });
    }

    private void submitFeedback() {
        boolean isConn = NetworkUtils.isNetworkAvailable(context);
        // With no network, nothing is read or validated; only the network warning toast appears.
        if (isConn) {
            content = ideaEditText.getText().toString().trim();
            phone = phoneEditText.getText().toString().trim();
            // The length is counted on the trimmed text, so surrounding spaces do not count toward
            // the 6 to 300 limits.
            int contentSize = content.length();

            // Checks run in this order: empty, over 300, then under 6 characters. For example, "
            // hello  " trims to 5 characters and gets content_few, while exactly 6 or exactly 300
            // characters pass.
            if (!StringUtils.isNotEmpty(content)) {
                AppUtils.showResToast(context, R.drawable.tips_warning,
                        R.string.feedback_warning);
            } else if (300 < contentSize) {
                AppUtils.showResToast(context, R.drawable.tips_warning,
                        R.string.content_more);
            } else if (6 > contentSize) {
                AppUtils.showResToast(context, R.drawable.tips_warning,
                        R.string.content_few);
            } else {
                // An empty phone is sent as "". Apart from that, both branches send, dismiss and
                // clear in the same way.
                if (StringUtils.isEmpty(phone)) {

                    AnalysisClient client = new AnalysisClient(context);
                    Feedback feedback = new Feedback(content, "");
                    client.sendFeedback(feedback);
                    feedbackFragment.dismissDialog();
                    phoneEditText.setText("");
                    ideaEditText.setText("");
                } else {
                    AnalysisClient client = new AnalysisClient(context);
                    Feedback feedback = new Feedback(content, phone);
                    client.sendFeedback(feedback);
                    feedbackFragment.dismissDialog();
                    phoneEditText.setText("");
                    ideaEditText.setText("");
                }

            }

        } else {
            AppUtils.showResToast(context, R.drawable.tips_warning,
                    R.string.please_check_network);
        }
    }

}
