/*
 * Right-anchored, full-height dialog listing the current member's purchased books, each with a
 * switch that sets the book's isShow flag. handleArguments creates the DAO and initData finds the
 * views and attaches the adapter. initView then loads the books on ThreadPool and posts back
 * through handler, either to refresh the list or to show an empty message. Toggling a row changes
 * only the Book objects in bookList. On cancel, the whole list is saved through saveBooksShowState
 * on a pool thread, and then CancelCallback is invoked from that same thread. Books with a close
 * date are shown as expired and not toggleable when the day count is 0 or less.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseDialogFragment;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.widget.LoadErrLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.frame.log.Logger;
import com.obdera.frame.thread.ThreadPool;
import com.obdera.frame.util.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * 已购书籍显示/隐藏控制
 */
public class BuyBookDialog extends BaseDialogFragment {

    private RecyclerView recyclerView;
    /**
     * Replaced on a pool thread by initView and read by the adapter on the main thread. The Book
     * objects in it carry the user's toggles until onCancel saves them.
     */
    List<Book> bookList;
    private BookAdapter adapter;
    private BookShelfDao bookshelfDao;
    private LoadErrLayout errLayout;
    /**
     * Counts onCreateView calls on this instance; it is used only in the debug log.
     */
    private int createCount;//调试-生命周期代码
    private CancelCallback callback;
    /**
     * Bound to the looper of the thread that constructs the fragment. Load results are posted
     * through it so that view changes happen there.
     */
    private Handler handler = new Handler();

    public void setCallback(CancelCallback callback) {
        this.callback = callback;
    }

    @Override
    protected int getDialogHeight(int displayHeight) {
        // Returning the full display height makes the dialog span the screen vertically.
        return displayHeight;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("lifeTag", "onCreateView");
        createCount++;//调试-生命周期代码
        Logger.debug("lifeTag", "onCreateView time=" + createCount);//调试-生命周期代码
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        Logger.debug("lifeTag", "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.debug("lifeTag", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("lifeTag", "onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug("lifeTag", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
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
        return View.inflate(getContext(), R.layout.dia_shelf_buy, null);
    }

    @Override
    protected void initView() {
        // The DAO query runs on a pool thread. It needs bookshelfDao from handleArguments and
        // adapter, recyclerView and errLayout from initData to exist before it runs.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                bookList = bookshelfDao.getPurchasedBooks(PageExtra.getMemberId());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result hides the list and shows a non-retryable "no
                        // purchased books" message instead.
                        if (bookList != null && !bookList.isEmpty()) {
                            Logger.debug("loadview", "true");
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        } else {
                            Logger.debug("loadview", "null");
                            recyclerView.setVisibility(View.GONE);
                            errLayout.setVisibility(View.VISIBLE);
                            errLayout.setMessage("暂无购买书籍",
                                    "");
                            errLayout.setRetryEnabled(false);
                        }
                    }
                });
            }
        });

    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {
        // The header's left control is hidden and the title is cleared for this dialog.
        findDialogView(R.id.head_left).setVisibility(View.GONE);
        errLayout = (LoadErrLayout) findDialogView(R.id.error);
        ((TextView) findDialogView(R.id.head_title)).setText("");
        recyclerView = (RecyclerView) findDialogView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BookAdapter();
        recyclerView.setAdapter(adapter);
    }


    @Override
    protected void handleArguments(Bundle args) {
        // The DAO is created only once, even if arguments are handled again.
        if (bookshelfDao == null) {
            bookshelfDao = new BookShelfDao(getContext());
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.debug("lifeTag", "onCancel");
        // Saving runs off the main thread, so onDialogCancel is called on a pool thread after the
        // save returns. If the load has not finished, bookList may still be null here.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                bookshelfDao.saveBooksShowState(PageExtra.getMemberId(), bookList);
                if (callback != null) {
                    callback.onDialogCancel();
                }
            }
        });
        super.onCancel(dialog);
    }

    @Override
    public void onDestroy() {
        Logger.debug("lifeTag", "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug("lifeTag", "onDestroyView");

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.debug("lifeTag", "onDismiss");
        super.onDismiss(dialog);
    }

    @Override
    public void onDetach() {
        Logger.debug("lifeTag", " onDetach");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.debug("lifeTag", "BuyBook isHidden=" + hidden);
        super.onHiddenChanged(hidden);
    }

    public void showBuyDialog(FragmentManager fm) {
        // The dialog is shown under an empty tag.
        show(fm, "");
    }

    private class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView bookName;
        TextView date;
        TextView addStr;
        TextView outFade;
        ImageView selectIcon;

        public BookViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.iv);
            bookName = (TextView) itemView.findViewById(R.id.tv_bookName);
            date = (TextView) itemView.findViewById(R.id.tv_date);
            addStr = (TextView) itemView.findViewById(R.id.tv_addstr);
            outFade = (TextView) itemView.findViewById(R.id.tv_outFade);
            selectIcon = (ImageView) itemView.findViewById(R.id.iv_select);
        }
    }

    public class BookAdapter extends RecyclerView.Adapter<BookViewHolder> {


        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
            // 找到条目根元素
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(BookViewHolder holder,
                                   final int position) {
            // 绑定数据
            bindBook(holder, position);

        }

        public BookViewHolder createItemHolder(ViewGroup parent, int viewType) {

            // Rows are inflated from item_shelf_buyed with no parent view.
            return new BookViewHolder(LayoutInflater.from(BuyBookDialog.this.getContext()).inflate(R.layout.item_shelf_buyed, null));

        }

        public void bindBook(BookViewHolder holder,
                             final int position) {



            // A position maps directly to a bookList index, so the list must not change between
            // getItemCount and binding.
            final Book book = bookList.get(position);
            // 加载封面
            ImageLoader.getInstance().displayImage(book.getCoverUrl(), holder.cover);

            holder.bookName.setText(book.getBookName());
            // Today's date is formatted by DateUtil and passed with the close time to
            // AppUtils.daysBetween.
            String time = DateUtil.formatDate(new Date());
            Logger.debug("closeTime", book.getCloseTime() + "");
            // A close time counts as absent when it is empty or the literal text "null" or "NULL";
            // such rows take the else branch.
            if (!StringUtils.isEmpty(book.getCloseTime()) && !"null".equals(book.getCloseTime()) && !"NULL".equals(book.getCloseTime())) {
                holder.date.setVisibility(View.VISIBLE);
                long days = AppUtils.daysBetween(time,
                        book.getCloseTime());
                // For example, days of 0 or -3 marks the row expired: the switch and add text are
                // hidden, the expired label is shown, and the row is made non-clickable.
                if (days <= 0) {
                    holder.itemView.setClickable(false);
                    holder.selectIcon.setVisibility(View.GONE);
                    holder.addStr.setVisibility(View.GONE);
                    holder.outFade.setVisibility(View.VISIBLE);
                    holder.date.setEnabled(true);
                    holder.date.setText(book.getCloseTime() + "");
                } else {
                    holder.itemView.setClickable(true);
                    holder.addStr.setEnabled(true);
                    holder.selectIcon.setVisibility(View.VISIBLE);
                    holder.addStr.setVisibility(View.VISIBLE);
                    holder.outFade.setVisibility(View.GONE);
                    holder.date.setText(book.getCloseTime() + "");
                    if (book.getIsShow() == 1) {
                        holder.selectIcon.setImageResource(R.drawable.switch_on);
                    } else {
                        holder.selectIcon.setImageResource(R.drawable.switch_off);
                    }
                    // A days value of 15 disables the date text (for example, 15 is 20 or less),
                    // while 30 enables it. The 20-day boundary itself falls in the disabled case.
                    if (days <= 20) {
                        holder.date.setEnabled(false);
                    } else if (days > 20) {
                        holder.date.setEnabled(true);
                    }
                    // A new listener is set on every bind, so a recycled holder always toggles the
                    // book at its current position.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The icon is looked up from the clicked row rather than the holder.
                            // The change reaches the database only when the dialog is cancelled.
                            ImageView iv = (ImageView) v.findViewById(R.id.iv_select);
                            if (book.getIsShow() == 1) {
                                book.setIsShow(0);
                                iv.setImageResource(R.drawable.switch_off);
                            } else {
                                book.setIsShow(1);
                                iv.setImageResource(R.drawable.switch_on);
                            }
                        }
                    });
                }
            } else {
                // Books without a close date are always toggleable, and their date line is hidden.
                if (book.getIsShow() == 1) {
                    holder.selectIcon.setImageResource(R.drawable.switch_on);
                } else {
                    holder.selectIcon.setImageResource(R.drawable.switch_off);
                }
                holder.itemView.setClickable(true);
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.addStr.setVisibility(View.VISIBLE);
                holder.outFade.setVisibility(View.GONE);
                holder.date.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView iv = (ImageView) v.findViewById(R.id.iv_select);
                        if (book.getIsShow() == 1) {
                            book.setIsShow(0);
                            iv.setImageResource(R.drawable.switch_off);
                        } else {
                            book.setIsShow(1);
                            iv.setImageResource(R.drawable.switch_on);
                        }
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // Before the background load completes, bookList is null and the list shows no rows.
            return bookList == null ? 0 : bookList.size();
        }
    }

    /**
     * Implemented by the caller to learn that show states were saved after a cancel. It is called
     * from a pool thread, not the main thread.
     */
    public interface CancelCallback {
        void onDialogCancel();
    }



}
