/*
 * Lets the user choose one or more majors and saves the choice. afterBindListeners loads the list
 * from the server through ClassListRequest when a network is available, otherwise straight from
 * MajorDao. A non-empty server reply replaces the stored rows, and every path ends with showMajors
 * reading the table. Grid taps toggle ids in selectedCodes, which the adapter receives so it can
 * mark them. startRead needs at least one id, stores them as JSON, clears the first-start flag and
 * opens BookRecommandActivity when online or MainActivity otherwise, then finishes.
 */
package com.obdera.chinaacc.ebook.pad.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.adapter.LeadMajorAdapter;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.dao.MajorDao;
import com.obdera.chinaacc.ebook.pad.app.entity.LeadMajor;
import com.obdera.chinaacc.ebook.pad.app.network.ClassListRequest;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 引导选择专业: 首次启动和注销后进入
 * <p>
 * 有网时从服务器取专业及子专业目录(XML), 存入major表(子专业在解析时存入major_topic表);
 * 无网或请求失败时读本地major表。选好后保存所选专业, 有网时进入图书推荐, 否则进入主界面。
 */
public class LeadMajorActivity extends AppBaseActivity implements AdapterView.OnItemClickListener {

    private GridView majorGrid;
    private LeadMajorAdapter adapter;
    /**
     * Grid positions index into this list, so showMajors replaces it together with the adapter.
     */
    private List<LeadMajor> majors;
    private MajorDao majorDao;

    /** 已选的专业id */
    private ArrayList<String> selectedCodes = new ArrayList<String>();

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_leadmajor_main);
    }

    @Override
    protected void initData() {
        majorDao = new MajorDao(this);
    }

    @Override
    protected void findViews() {
        majorGrid = (GridView) findViewById(R.id.gv_leadMajor);
    }

    @Override
    protected void setListeners() {
        majorGrid.setOnItemClickListener(this);
        findViewById(R.id.rl_startread).setOnClickListener(this);
        findViewById(R.id.major_login_button).setOnClickListener(this);
    }

    @Override
    protected void afterBindListeners() {
        // Network state is checked once here; a connection lost later is covered by the error
        // listener's fallback to the table.
        if (NetworkUtils.isNetworkAvailable(this)) {
            requestMajors();
        } else {
            showMajors(majorDao.getMajors());
        }
    }

    /**
     * 请求专业目录: time, pkey=md5(time+personal_key)
     */
    private void requestMajors() {
        String time = DateUtil.now();
        Map<String, String> params = new HashMap<String, String>();
        params.put("time", time);
        // pkey is md5 of the same time string that is sent, followed by the personal key.
        params.put("pkey", Md5Util.md5Hex(time + AppConfig.getPersonalKey()));
        String url = StringUtils.buildUrl(AppConfig.getMemberApi() + ApiUrls.CLASS_LIST, params);
        BaseApplication.getInstance().getRequestQueue()
                .add(new ClassListRequest(url, majorListener, errorListener, this));
    }

    private Response.Listener<List<LeadMajor>> majorListener = new Response.Listener<List<LeadMajor>>() {
        @Override
        public void onResponse(List<LeadMajor> response) {
            // A null or empty reply leaves the stored majors alone, so a bad download never wipes
            // the local list.
            if (response != null && response.size() > 0) {
                // Old rows are cleared first so majors the server no longer sends do not stay next
                // to the new ones.
                majorDao.clearMajors();
                for (LeadMajor major : response) {
                    majorDao.insertMajor(major);
                }
            }
            // 按专业顺序从表中读出
            showMajors(majorDao.getMajors());
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.error(TAG, "专业目录获取失败 " + error);
            // Falls back to whatever the table holds; if that is empty too, showMajors only shows
            // the error toast.
            showMajors(majorDao.getMajors());
        }
    };

    /**
     * 显示专业列表, 没有专业数据时提示
     */
    private void showMajors(List<LeadMajor> list) {
        majors = list;
        // With no majors no adapter is set, so the grid stays empty and there is nothing to tap.
        if (majors == null || majors.isEmpty()) {
            AppUtils.showResToast(this, R.drawable.tips_error, R.string.please_major_date_fault);
            return;
        }
        adapter = new LeadMajorAdapter(this, majors);
        // Ids chosen before a reload are handed to the new adapter so their marks carry over.
        adapter.setSelectedCodes(selectedCodes);
        majorGrid.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String code = majors.get(position).getMajorId();
        // An id is added only when absent, so the list never holds duplicates and remove clears it
        // fully; tapping A, B, A leaves only B's id.
        if (selectedCodes.contains(code)) {
            selectedCodes.remove(code);
        } else {
            selectedCodes.add(code);
        }
        // Redraws the grid so the adapter can show the changed selection.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_startread:
                startRead();
                break;
            case R.id.major_login_button:
                AppUtils.startLoginActivity(this);
                break;
            default:
                break;
        }
    }

    /**
     * 保存所选专业, 有网时进入图书推荐, 否则进入主界面
     */
    private void startRead() {
        // Nothing is saved until at least one major is chosen.
        if (selectedCodes.isEmpty()) {
            AppUtils.showResToast(this, R.drawable.tips_warning, R.string.please_booklean_chose);
            return;
        }
        // Stored as a JSON array such as ["12","34"], the form BookRecommandActivity parses and
        // MainActivity checks when deciding whether to come back here.
        AppSettings.getInstance().setMajorSelectIdList(new Gson().toJson(selectedCodes));
        AppSettings.getInstance().setAppFirstStart(false);
        // Recommendations come from the server, so without a network that screen is skipped.
        if (NetworkUtils.isNetworkAvailable(this)) {
            startActivity(new Intent(this, BookRecommandActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Finished so Back does not return to major selection.
        finish();
    }
}
