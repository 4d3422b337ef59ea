/*
 * Shows the signed-in member's exam ebooks in a pull-to-refresh list backed by a CursorLoader over
 * ExamEbookProvider, with an edit mode that turns item taps into delete requests. A refresh either
 * runs EbookListSyncTask online, whose completion message to loaderHandler restarts loader 0, or
 * restarts the loader directly from local rows when offline. onLoadFinished swaps the cursor into
 * the adapter, toggles a child empty-state fragment and stops the refresh indicator. Deleting goes
 * through a confirmation dialog and BookDeleter, whose callback refreshes the list and then clears
 * the member's question data for that book on a background thread. Refreshes are also triggered on
 * every resume and by a broadcast receiver registered for the fragment's lifetime.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.app.util.CommonDialogFragment;
import com.obdera.chinaacc.ebook.pad.exam.adapter.ExamBookAdapter;
import com.obdera.chinaacc.ebook.pad.exam.prefs.BookDeleter;
import com.obdera.chinaacc.ebook.pad.exam.prefs.EbookListSyncTask;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionDao;
import com.obdera.chinaacc.ebook.pad.exam.util.ExamEbookProvider;
import com.obdera.chinaacc.ebook.pad.exam.view.NoQuestionFragment;
import com.obdera.chinaacc.ebook.pad.faq.prefs.MessageCallback;
import com.obdera.chinaacc.ebook.pad.widget.xlist.XListView;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;

public class ExamBookListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, XListView.OnLoadListener {

    private View rootView;
    private XListView bookList;
    private ExamBookAdapter adapter;
    private TextView titleView;
    private TextView editView;
    private ImageView headLeftIcon;
    private Handler loaderHandler;

    private BookDeleter deleteTask;
    private RefreshReceiver refreshReceiver;

    private OnBookOpenListener bookOpenListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so inflation and receiver registration happen only on the
        // first call, even if the view is requested again later.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_exam_book, container, false);
            bookList = (XListView) rootView.findViewById(R.id.all_book_list);

            titleView = (TextView) rootView.findViewById(R.id.head_title);
            editView = (TextView) rootView.findViewById(R.id.head_right_tv);
            headLeftIcon = (ImageView) rootView.findViewById(R.id.head_left);

            // Only pull-down refresh is used; load-more is switched off, matching the empty
            // onLoadMore.
            bookList.setPullLoadEnable(false);
            bookList.setOnLoadListener(this);

            headLeftIcon.setVisibility(View.GONE);

            titleView.setVisibility(View.VISIBLE);
            editView.setVisibility(View.VISIBLE);

            titleView.setText("我的习题");
            editView.setText("编辑");
            editView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The edit button flips between the two modes, using the adapter's current
                    // delete flag as the source of truth.
                    setEditMode(!adapter.isDeleteMode());
                }
            });
            // 注册刷新接收器
            refreshReceiver = new RefreshReceiver();
            IntentFilter filter = new IntentFilter("com.obdera.chinaacc.exam.ACTION_REFRESH");
            activity.registerReceiver(refreshReceiver, filter);
        }

        return rootView;
    }

    /**
     * Does nothing until both the list and the adapter exist. Re-setting the adapter after
     * changing its delete mode makes the list rebuild every row in the new mode.
     */
    public void setEditMode(boolean isEditMode) {
        if (bookList != null && adapter != null) {
            if (isEditMode) {
                editView.setText("完成");
            } else {
                editView.setText("编辑");
            }
            adapter.setDeleteMode(isEditMode);
            bookList.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows the refresh indicator straight away; it is hidden again only after a load
        // finishes, when finishLoadRunnable runs.
        bookList.startRefresh();

        if (adapter == null) {
            // Starts with no cursor; rows appear once onLoadFinished swaps one in, and the
            // observer flag lets the adapter react to content changes.
            adapter = new ExamBookAdapter(getContext(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            adapter.setOnItemClickListener(new ExamBookAdapter.OnItemDeleteListener() {

                @Override
                public void onItemClick(String bookid) {
                    onBookClicked(bookid);

                }
            });
        }
        bookList.setAdapter(adapter);

        // 同步完成后重新加载列表
        loaderHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any message from the sync task restarts loader 0 so the list requeries the
                // provider; msg.what is not inspected.
                getLoaderManager().restartLoader(0, null, ExamBookListFragment.this);
            }
        };

        // loaderHandler must exist before onRefresh runs, because an online reload hands it to
        // EbookListSyncTask; with this order swapped the sync task would get a null handler.
        onRefresh();
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Receives the result of a BookDeleter run. Edit mode is always left first. Code 100 reloads
     * the list and then clears the server data for the book id carried in msg.obj; code 101 only
     * shows a failure toast; other codes are ignored.
     */
    private MessageCallback deleteCallback = new MessageCallback() {

        @Override
        public void onMessage(Message msg) {
            setEditMode(false);
            switch (msg.what) {
                case 100:
                    Logger.info("ExamAllBookFrag", "删除我的习题 网络请求成功");
                    onRefresh();
                    deleteBookOnServer(msg.obj.toString());
                    break;
                case 101:
                    Toast.makeText(getContext(), "删除失败！当前网络不稳定，请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 确认删除此书的全部习题
     */
    private void confirmDelete(final String bookid) {
        // Deleting is refused offline, before any dialog is shown.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.please_online, Toast.LENGTH_SHORT).show();
        } else {
            new CommonDialogFragment().setContent("是否删除此书的全部习题?").setLeftText("取消")
                    .setRightText("确定", R.color.common_blue)
                    .setListener(new CommonDialogFragment.DialogClickListener() {

                        @Override
                        public void onRightClick() {
                            // A new BookDeleter is created and stored in deleteTask on each
                            // confirmation, and its result arrives in deleteCallback.
                            deleteTask = new BookDeleter(bookid, deleteCallback);
                            deleteTask.deleteBook();
                            setEditMode(false);
                        }

                        @Override
                        public void onLeftClick() {

                        }
                    }).show(getFragmentManager(), "deleteBookConfirmDialog");
        }
    }

    /**
     * Taps are ignored when no open listener is set. In delete mode a tap asks for deletion;
     * otherwise the id is saved as the current exam ebook before the listener opens it.
     */
    private void onBookClicked(String bookid) {
        if (bookOpenListener != null) {
            if (adapter.isDeleteMode()) {
                confirmDelete(bookid);
            } else {
                AppSettings.getInstance().setExamEbookId(bookid);
                bookOpenListener.onBookOpen(bookid);
            }
        }
    }

    private void deleteBookOnServer(final String bookid) {
        // The DAO call runs on a new plain thread, keeping this work off the UI thread; nothing
        // reports back when it finishes.
        new Thread(new Runnable() {

            @Override
            public void run() {
                new QuestionDao().deleteMemberData(PageExtra.getMemberId(), bookid, true);
            }
        }).start();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both the loader id and args are ignored. Rows are limited to those whose uid equals the
        // current member id, for example uid = "42" when PageExtra.getMemberId() returns "42".
        String[] selArgs = new String[]{PageExtra.getMemberId()};
        String sel = "uid = ?";
        return new CursorLoader(getContext(), ExamEbookProvider.CONTENT_URI, null, sel, selArgs, null);
    }

    /**
     * 刷新列表进度
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor or one with zero rows counts as empty. In both branches the cursor is
        // swapped in and the title is reset. Only the empty view and the edit button's visibility
        // differ, so edit mode cannot be entered on an empty list.
        if (data != null && data.getCount() > 0) {
            adapter.swapCursor(data);
            titleView.setText("我的习题");
            hideEmptyView();
            editView.setVisibility(View.VISIBLE);
        } else {
            adapter.swapCursor(data);
            titleView.setText("我的习题");
            showEmptyView();
            editView.setVisibility(View.GONE);
        }

        // Stopping the refresh is posted to the list's message queue rather than called directly,
        // so it runs after the current UI work.
        bookList.post(finishLoadRunnable);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor so it holds no reference to the cursor the loader is
        // releasing.
        adapter.swapCursor(null);
    }

    Runnable finishLoadRunnable = new Runnable() {

        @Override
        public void run() {
            bookList.stopRefresh();
        }
    };

    private void showEmptyView() {
        // The empty-state fragment is looked up by tag, so it is added to list_container only once
        // and is later just shown or hidden.
        NoQuestionFragment noQuesFrag = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag("mNoQuesFrag");
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (noQuesFrag == null) {
            noQuesFrag = NoQuestionFragment.newInstance("您还没有习题记录", "这里将自动记录您的错题与收藏题目");
            ft.add(R.id.list_container, noQuesFrag, "mNoQuesFrag");
        } else {
            ft.show(noQuesFrag);
        }
        ft.commit();
    }

    private void hideEmptyView() {
        NoQuestionFragment noQuesFrag = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag("mNoQuesFrag");
        // If the empty-state fragment was never added, there is nothing to hide and no transaction
        // is started.
        if (noQuesFrag != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.hide(noQuesFrag);
            ft.commit();
        }
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        // When online, the list is updated after the sync task sends its message to loaderHandler;
        // when offline, the provider is requeried immediately with the data already stored on the
        // device.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            new EbookListSyncTask(loaderHandler).execute();
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list refreshes every time the fragment resumes, including the first time, right
        // after onActivityCreated has already started a refresh.
        onRefresh();
    }

    /**
     * 设置打开书的监听
     */
    public void setOnBookOpenListener(OnBookOpenListener bookOpenListener) {
        this.bookOpenListener = bookOpenListener;
    }

    public interface OnBookOpenListener {
        /**
         * 打开书
         */
        void onBookOpen(String bookid);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(ExamBookListFragment.class.getSimpleName(), "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(ExamBookListFragment.class.getSimpleName(), "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(ExamBookListFragment.class.getSimpleName(), "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消注册
        activity.unregisterReceiver(refreshReceiver);
    }

    /**
     * Every broadcast with the refresh action runs onRefresh, whatever extras the intent carries.
     */
    private final class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }

    }
}
