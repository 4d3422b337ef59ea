/*
 * Builds the about page as a plain view. The constructor inflates about_layout, hides the left
 * header button, fills the text from the about.txt asset and shows the version name, then wires
 * two rows. The update row checks the network and starts UpdateChecker, and the score row opens
 * the app's store page. Callers take the root from getView and place it themselves.
 */
package com.obdera.chinaacc.ebook.pad.app.ui.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.util.ClickThrottle;
import com.obdera.frame.update.UpdateChecker;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.widget.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AboutView {
    private Context context;
    private View view;
    private RelativeLayout updateApkLayout, toScoreLayout;
    private TextView aboutTextView, versionView, titleView;

    public AboutView(Context context) {
        this.context = context;
        initViews();
        setListeners();
    }

    public View getView() {
        return view;
    }

    private void initViews() {
        view = LayoutInflater.from(context).inflate(
                R.layout.about_layout, null);
        view.findViewById(R.id.head_left).setVisibility(View.GONE);
        titleView = (TextView) view.findViewById(R.id.head_title);
        updateApkLayout = (RelativeLayout) view.findViewById(R.id.update_apk);
        toScoreLayout = (RelativeLayout) view.findViewById(R.id.to_score);
        versionView = (TextView) view.findViewById(R.id.tv_version);
        aboutTextView = (TextView) view.findViewById(R.id.about_text);
        // Runs after aboutTextView has been looked up, since loadAboutText writes into it.
        loadAboutText();
        titleView.setText("");
        versionView.setText("" + AppInfoUtil.getVersionName(context));
    }

    private void setListeners() {
        updateApkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check starts only when ClickThrottle.isRapidClick(1500) returns false, so
                // taps that it judges too rapid are dropped.
                if (!ClickThrottle.isRapidClick(1500)) {
                    checkUpdate();
                }
            }
        });
        toScoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarket();
            }
        });
    }

    private void checkUpdate() {
        boolean isConn = NetworkUtils.isNetworkAvailable(context);
        // When offline, only a toast is shown and no update request is made.
        if (!isConn) {
            Toast.makeText(context, "请联网后再试!", Toast.LENGTH_SHORT).show();
        } else {
            ToastUtils.show(context.getApplicationContext(), "正在检查更新...");
            UpdateChecker updateChecker = new UpdateChecker(context, "SETTING");
            updateChecker.checkUpdate();
        }
    }

    /**
     * 打开应用商店
     */
    private void openMarket() {
        String uri = "market://details?id=" + context.getPackageName();
        try {
            Intent it = new Intent("android.intent.action.VIEW", Uri.parse(uri));
            // NEW_TASK lets startActivity work when the context is not an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadAboutText() {
        InputStream is;
        ByteArrayOutputStream output;
        String text;
        try {
            is = context.getResources().getAssets().open("about.txt");
            output = new ByteArrayOutputStream();
            int in = 0;
            // Copies the asset one byte at a time. toString then decodes the collected bytes with
            // the platform default charset.
            while ((in = is.read()) != -1) {
                output.write(in);
            }
            text = output.toString();
            aboutTextView.setText(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
