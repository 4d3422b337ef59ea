/*
 * Shows recommended books for the majors saved during major selection, then hands over to
 * MainActivity. afterBindListeners calls requestBooks, which signs the saved major ids with the
 * current time and queues a BookShelfRequest. Its listener fills the grid from the "1" entry of
 * the result, while a null or empty list or any error goes straight to goMain. Pressing finish
 * gives a copy of the adapter's selected books to a BookSyncRunnable on a new thread, and
 * dataHandler waits for its what 6 or 7 message to call goMain.
 */
package com.obdera.chinaacc.ebook.pad.app.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.adapter.BookRecommendAdapter;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.BookShelfRequest;
import com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum.BookSyncRunnable;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图书推荐: 选择专业后显示这些专业的推荐图书(默认全选), 选中的放入书架后进入主界面
 * <p>
 * GET classIDs(逗号分隔), time, pkey=md5(classIDs+time+personal_key), 返回的recommendList为推荐图书。
 */
public class BookRecommandActivity extends AppBaseActivity {

    private GridView bookGrid;
    private View finishButton;
    private BookRecommendAdapter adapter;

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_bookrecommand);
    }

    @Override
    protected void initHandler() {
        // BookSyncRunnable is given this handler and reports back through it from its worker
        // thread; any other what value is ignored, leaving the user here with the finish button
        // disabled.
        dataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 6: 已放入书架; 7: 没有要放入的书
                if (msg.what == 6 || msg.what == 7) {
                    goMain();
                }
            }
        };
    }

    @Override
    protected void findViews() {
        bookGrid = (GridView) findViewById(R.id.gv_bookrecommand);
        // The loading text is the grid's empty view, so it shows until an adapter with books is
        // set.
        bookGrid.setEmptyView(findViewById(R.id.tv_recommend_loading));
        finishButton = findViewById(R.id.btn_recommend_finish);
    }

    @Override
    protected void setListeners() {
        finishButton.setOnClickListener(this);
    }

    @Override
    protected void afterBindListeners() {
        requestBooks();
    }

    /**
     * 请求所选专业的推荐图书
     */
    private void requestBooks() {
        // LeadMajorActivity stores the selection as a JSON array of strings; Gson yields null when
        // nothing is stored, which the next line turns into an empty string.
        List<String> ids = new Gson().fromJson(AppSettings.getInstance().getMajorSelectIdList(),
                new TypeToken<List<String>>() {
                }.getType());
        // Example: ["12","34"] becomes "12,34", the same string that goes into pkey below.
        String classIds = ids == null ? "" : TextUtils.join(",", ids);
        String time = DateUtil.now();
        Map<String, String> params = new HashMap<String, String>();
        params.put("classIDs", classIds);
        params.put("time", time);
        // The signature uses exactly the classIDs and time values sent, in that order, followed by
        // the personal key, so changing either parameter means changing this line too.
        params.put("pkey", Md5Util.md5Hex(classIds + time + AppConfig.getPersonalKey()));
        String url = StringUtils.buildUrl(AppConfig.getMemberApi() + ApiUrls.RECOMMEND_BOOKS, params);
        BaseApplication.getInstance().getRequestQueue()
                .add(new BookShelfRequest(url, bookListener, errorListener));
    }

    private Response.Listener<Map<String, List<Book>>> bookListener = new Response.Listener<Map<String, List<Book>>>() {
        @Override
        public void onResponse(Map<String, List<Book>> response) {
            // "1"为推荐图书
            List<Book> books = response == null ? null : response.get("1");
            // Only the "1" entry is read; with no recommendations the user skips this screen
            // instead of seeing an endless loading text.
            if (books == null || books.isEmpty()) {
                goMain();
                return;
            }
            adapter = new BookRecommendAdapter(activity, books);
            bookGrid.setAdapter(adapter);
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.error(TAG, "推荐图书获取失败 " + error);
            // A failed request also moves on, so this screen cannot block entry to the app.
            goMain();
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_recommend_finish) {
            // No adapter yet means the books have not arrived; finishing then skips the shelf
            // sync.
            if (adapter == null) {
                goMain();
                return;
            }
            // Disabled before the thread starts so repeated taps cannot start a second sync.
            finishButton.setEnabled(false);
            AppSettings.getInstance().setHasShownHotRecommend(true);
            // 选中的书放入书架, 完成后由dataHandler进入主界面
            List<Book> books = new ArrayList<Book>(adapter.getSelectedBooks());
            // The worker receives its own ArrayList copy of the selection, so it does not share
            // the adapter's list across threads.
            new Thread(new BookSyncRunnable(this, dataHandler, books, PageExtra.getMemberId(),
                    "LeadMajorActivity", false)).start();
        }
    }

    private void goMain() {
        // goMain is reached from the handler, both listeners and onClick; after finish() this
        // check stops a second MainActivity from starting.
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
