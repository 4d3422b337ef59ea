/*
 * Shows the push history from JPushHistoryContentProvider, newest first, in a plain two-line list
 * built in code with an empty-state label. Each refresh queries the provider, swaps the new cursor
 * into the adapter and closes the old one. If the list is on screen, it then marks each row with
 * state 0 as read. onResume posts the refresh so that it runs after the window is shown, and
 * onDestroyView releases the last cursor.
 */
package com.obdera.frame.jpush.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.jpush.JPushHistoryContentProvider;

/**
 * 推送消息历史记录列表，按时间倒序；显示时把未读消息标为已读
 */
public class PushHistoryFragment extends Fragment {

    private ListView listView;
    private SimpleCursorAdapter adapter;

    /**
     * The framework needs an empty constructor to recreate the fragment.
     */
    public PushHistoryFragment() {
    }

    /**
     * 历史记录按设备保存，不区分用户
     */
    public PushHistoryFragment(Context context, String memberId) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        listView = new ListView(getContext());
        TextView emptyView = new TextView(getContext());
        emptyView.setText("暂无消息");
        emptyView.setGravity(Gravity.CENTER);
        root.addView(listView);
        root.addView(emptyView);
        // The label shows only while the adapter has no rows.
        listView.setEmptyView(emptyView);
        // Starts with no cursor; refreshHistory supplies one. Flag 0 turns off automatic requery,
        // so the list changes only when a new cursor is swapped in.
        adapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_2, null,
                new String[]{"title", "content"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 回到前台时窗口在onResume之后才再显示, 显示后再读取
        getView().post(new Runnable() {
            @Override
            public void run() {
                // Runs on a later pass of the main loop, when the isShown check in refreshHistory
                // can see the window.
                refreshHistory();
            }
        });
    }

    /**
     * 重新读取历史记录, 列表正显示时把未读消息标为已读
     */
    public void refreshHistory() {
        // Skips calls made before onCreateView or after detach, when there is no adapter or no
        // context.
        if (adapter == null || getContext() == null) {
            return;
        }
        // CursorAdapter needs _id, so it stays in the projection even though only title and
        // content are displayed.
        Cursor cursor = getContext().getContentResolver().query(JPushHistoryContentProvider.CONTENT_URI,
                new String[]{"_id", "title", "content"}, null, null, "date desc");
        // swapCursor returns the previous cursor without closing it, so it is closed here.
        Cursor old = adapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
        // 列表正显示时才算看过
        if (getView() == null || !getView().isShown()) {
            return;
        }
        // Runs after the query, so the rows already loaded keep their old state; only rows whose
        // state is 0 are updated.
        ContentValues read = new ContentValues();
        read.put("state", true);
        getContext().getContentResolver().update(JPushHistoryContentProvider.CONTENT_URI, read,
                "state=?", new String[]{"0"});
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the cursor together with the view; the adapter stays set.
        Cursor old = adapter.swapCursor(null);
        if (old != null) {
            old.close();
        }
    }
}
