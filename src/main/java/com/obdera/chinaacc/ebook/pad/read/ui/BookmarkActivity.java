/*
 * Shows the current book's bookmarks as a flat list in which chapter header rows sit before the
 * bookmarks they group, with a count of real bookmarks or an empty-state message. Tapping a
 * bookmark parses its pid and offset and finishes with RESULT_OK carrying pid, pageIndex and
 * offset. The manage button toggles the adapter's edit mode, in which select-all,
 * cancel-select-all and delete work on the adapter's list of 0/1 flags, indexed like bookmarks.
 * Deleting removes each selected bookmark through NoteManager and from the list, also dropping a
 * header left with no bookmarks.
 */
package com.obdera.chinaacc.ebook.pad.read.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.read.adapter.BookmarkAdapter;
import com.obdera.chinaacc.ebook.pad.read.model.BookmarkNote;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.frame.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 书签列表界面
 */
public class BookmarkActivity extends AppBaseActivity {

    /**
     * Mixed list of header and bookmark rows, handed to the adapter in setupList; the delete
     * handler edits it in place and then calls notifyDataSetChanged so the list view follows.
     */
    private List<BookmarkNote> bookmarks;
    private Button selectAllButton;
    private Button cancelSelectAllButton;
    private Button deleteButton;
    /**
     * Set to this in onCreate; the back handlers use it for the exit animation.
     */
    private BookmarkActivity activity;
    private ListView markList;
    private BookmarkAdapter bookmarkAdapter;
    /**
     * Starts at 0; showBookmarkList sets it to 2, and the select-all, cancel and delete handlers
     * do nothing unless it is 2.
     */
    private int mode = 0;
    private NoteManager bookmarkManager;
    private Button manageButton;
    private TextView totalNumText;
    private Button backButton;
    private View transparentView;
    private TextView allBookmarkText;
    private TextView noDataText1;
    private TextView noDataText2;
    private LinearLayout noDataLayout;

    /**
     * Shared by the back button and the transparent area, so tapping either closes the screen with
     * no enter animation and push_left_out as the exit animation.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BookmarkActivity.this.finish();
            activity.overridePendingTransition(0, R.anim.push_left_out);
        }
    };

    private View.OnClickListener manageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Selection is reset on every toggle so flags from a previous edit session never carry
            // over.
            bookmarkAdapter.initSelected();
            // Leaving edit mode restores the normal buttons, entering shows select-all and delete
            // and hides back; notifyDataSetChanged redraws rows for the new mode.
            if (bookmarkAdapter.editMode) {
                exitEditMode();
                bookmarkAdapter.editMode = false;
                bookmarkAdapter.notifyDataSetChanged();
            } else {
                enterEditMode();
                bookmarkAdapter.editMode = true;
                bookmarkAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_read_bookmark);
    }

    @Override
    protected void findViews() {
        markList = (ListView) findViewById(R.id.mark_all);
        backButton = (Button) findViewById(R.id.back);
        manageButton = (Button) findViewById(R.id.manager);
        transparentView = findViewById(R.id.bookmark_tran);
        allBookmarkText = (TextView) findViewById(R.id.all_bookmark);
        totalNumText = (TextView) findViewById(R.id.total_num);

        selectAllButton = (Button) this.findViewById(R.id.selsect_all);
        deleteButton = (Button) this.findViewById(R.id.delete_btn);
        noDataText1 = (TextView) findViewById(R.id.no_data_text1);
        noDataText2 = (TextView) findViewById(R.id.no_data_text2);
        noDataLayout = (LinearLayout) findViewById(R.id.no_data_lay);
        cancelSelectAllButton = (Button) this
                .findViewById(R.id.selsect_all_against);

        // Starts in the normal, non-edit state: only back and the title are shown among these
        // views.
        allBookmarkText.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        selectAllButton.setVisibility(View.GONE);
        cancelSelectAllButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        // Sets mode to 2, which the edit handlers require; if bookmarks is still null at this
        // point it shows the empty state, and setupList sets the count or empty state again for
        // the loaded list.
        showBookmarkList();
    }

    @Override
    protected void setListeners() {
        backButton.setOnClickListener(backClickListener);
        transparentView.setOnClickListener(backClickListener);
        manageButton.setOnClickListener(manageClickListener);

        // 取消全选按钮的监听事件
        cancelSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 如果是书签状态，则取消所有板签
                if (mode == 2) {
                    List<Integer> list = bookmarkAdapter.getSelected();
                    // Each flag is overwritten with 0 in place (remove, then add at the same
                    // index), so the list keeps its length and stays aligned with bookmarks.
                    for (int i = 0; i < list.size(); i++) {
                        list.remove(i);
                        list.add(i, 0);

                    }
                    bookmarkAdapter.setSelected(list);
                    bookmarkAdapter.notifyDataSetChanged();
                    // After clearing, select-all is offered again.
                    cancelSelectAllButton.setVisibility(View.GONE);
                    selectAllButton.setVisibility(View.VISIBLE);

                }
            }
        });

        // 全选按钮的监听事件
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 如果是书签状态，则全选所有板签
                if (mode == 2) {
                    List<Integer> list = bookmarkAdapter.getSelected();
                    // For example, rows [H, A, B] with flags [0, 0, 0] end with [0, 1, 1].
                    for (int i = 0; i < list.size(); i++) {
                        // Entries with the isChapterHeader flag set act as grouping rows, not bookmarks.
                        // They keep 0, so delete never targets them directly. The flag list must
                        // be as long as bookmarks, or get(i) goes out of range.
                        if (!bookmarks.get(i).isChapterHeader) {
                            list.remove(i);
                            list.add(i, 1);
                        }
                    }
                    bookmarkAdapter.setSelected(list);
                    bookmarkAdapter.notifyDataSetChanged();
                    cancelSelectAllButton.setVisibility(View.VISIBLE);
                    selectAllButton.setVisibility(View.GONE);
                }
            }
        });
        // 删除按钮的监听事件
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 如果是书签状态，则删除所有选中的书签
                if (mode == 2) {
                    List<Integer> list = bookmarkAdapter.getSelected();
                    // Nothing to delete when no selection list exists or it is empty.
                    if (list == null || list.isEmpty()) {
                        return;
                    } else {
                        // Walks from the end so removing rows never shifts the indices still to be
                        // visited; lower indices of both lists stay aligned.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            if (1 == list.get(i)) {
                                // The bookmark is deleted through bookmarkManager before it leaves
                                // the shown list.
                                bookmarkManager.deleteBookmark(bookmarks.get(i));
                                if (i > 0) {
                                    // The header stays when the row above is not a header, or when
                                    // the next row is a bookmark with the same chapter title;
                                    // otherwise this bookmark is the only one under the header at
                                    // i - 1. Example: in [H, A, B], deleting B at 2 removes only
                                    // B.
                                    if (!bookmarks.get(i - 1).isChapterHeader
                                            || (bookmarks.size() > i + 1
                                            && !bookmarks.get(i + 1).isChapterHeader && bookmarks.get(
                                            i + 1)
                                            .getChapterTitle().equals(
                                                            bookmarks.get(i).getChapterTitle()))) {
                                        bookmarks.remove(i);
                                    } else {
                                        // Removes the header, then the bookmark that shifted into
                                        // i - 1; i-- makes the loop resume at i - 2, skipping the
                                        // header's flag, which select-all never sets to 1.
                                        // Example: [H1, A, H2, B] deleting B at 3 leaves [H1, A]
                                        // and resumes at index 1.
                                        bookmarks.remove(i - 1);
                                        bookmarks.remove(i - 1);
                                        i--;
                                    }
                                } else {
                                    // At index 0 there is no row above to inspect, so only this
                                    // row goes.
                                    bookmarks.remove(i);
                                }
                            }

                        }
                        // The flags no longer match the shortened list, so they are reset before
                        // redrawing.
                        bookmarkAdapter.initSelected();
                        bookmarkAdapter.notifyDataSetChanged();

                        // Recounts after deletion, counting only non-header rows; for example,
                        // [H1, A, H2, B, C] shows 3.
                        if (bookmarks != null && bookmarks.size() != 0) {
                            noDataLayout.setVisibility(View.INVISIBLE);
                            int size = 0;
                            for (BookmarkNote note : bookmarks) {
                                if (!note.isChapterHeader) {
                                    size++;
                                }
                            }
                            totalNumText.setText("共找到" + size + "条书签");
                            totalNumText.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.VISIBLE);
                            totalNumText.setVisibility(View.INVISIBLE);
                            noDataText1.setText("暂无书签");
                            noDataText2.setText("你可在右上角点击书签按钮添加");
                        }

                    }
                }
            }
        });
    }

    private void exitEditMode() {
        manageButton.setText("管理");
        backButton.setVisibility(View.VISIBLE);
        selectAllButton.setVisibility(View.GONE);
        cancelSelectAllButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }

    private void enterEditMode() {
        manageButton.setText("完成");
        backButton.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.VISIBLE);
        cancelSelectAllButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void release() {
    }

    @Override
    protected void initData() {
        // Created here and used by loadBookmarks and the delete handler.
        bookmarkManager = new NoteManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // setupList needs bookmarkManager and the views, so super.onCreate must already have run
        // initData and findViews.
        setupList();
    }

    /**
     * 设置书签列表
     */
    private void setupList() {
        loadBookmarks();
        bookmarkAdapter = new BookmarkAdapter(bookmarks);
        // Rows call back with their list position, which indexes bookmarks directly.
        bookmarkAdapter.setListener(new BookmarkAdapter.BookmarkClickListener() {
            @Override
            public void onBookmarkClick(int position) {
                String pid = null;
                String offset = null;
                try {

                    // pidOffset holds "pid:offset" before the first ';'. For example, "12:340;x"
                    // gives pid "12" and offset 340.
                    String chapterNoteString = bookmarks.get(position).getPidOffset().split(";")[0];
                    String[] chapterNoteStrings = chapterNoteString.split(":");
                    pid = chapterNoteStrings[0];
                    offset = chapterNoteStrings[1];

                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                    return;
                }

                // Handed back to the activity that started this screen for a result: pid as a
                // string, the stored page position as pageIndex, and offset as an int.
                Intent intent = new Intent();
                intent.putExtra("pid", pid);
                intent.putExtra("pageIndex",
                        bookmarks.get(position).getPosition());
                intent.putExtra("offset", Integer.parseInt(offset));
                setResult(Activity.RESULT_OK, intent);
                BookmarkActivity.this.finish();
            }
        });

        markList.setAdapter(bookmarkAdapter);

        // Same empty-state or count display as showBookmarkList, now for the loaded list.
        if (bookmarks == null || bookmarks.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            totalNumText.setVisibility(View.INVISIBLE);
            noDataText1.setText("暂无书签");
            noDataText2.setText("你可在右上角点击书签按钮添加");
        } else {
            noDataLayout.setVisibility(View.INVISIBLE);
            int size = 0;
            for (BookmarkNote note : bookmarks) {
                if (!note.isChapterHeader) {
                    size++;
                }
            }
            totalNumText.setText("共找到" + size + "条书签");
            totalNumText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 加载当前书籍的书签列表
     */
    private void loadBookmarks() {
        // Bookmarks are queried, by the current member id and ReadActivity.bookId, only when
        // ReadDataManager has chapter items; otherwise an empty list leads to the empty-state
        // message.
        boolean hasChapter = ReadDataManager.getInstance().getItems() != null &&
                ReadDataManager.getInstance().getItems().size() != 0;

        if (hasChapter)
            bookmarks = bookmarkManager.getBookmarks(PageExtra.getMemberId(), ReadActivity.bookId);
        else
            bookmarks = new ArrayList<>();
    }

    @Override
    public void onBackPressed() {
        // Closes with the same exit animation as the back button.
        super.onBackPressed();
        BookmarkActivity.this.finish();
        activity.overridePendingTransition(0, R.anim.push_left_out);
    }

    /**
     * 计算记录总数
     *
     */
    private void showBookmarkList() {
        mode = 2;
        markList.setVisibility(View.VISIBLE);
        if (bookmarks == null || bookmarks.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            totalNumText.setVisibility(View.INVISIBLE);
            noDataText1.setText("暂无书签");
            noDataText2.setText("你可在右上角点击书签按钮添加");
        } else {
            noDataLayout.setVisibility(View.INVISIBLE);
            int size = 0;
            for (BookmarkNote note : bookmarks) {
                if (!note.isChapterHeader) {
                    size++;
                }
            }
            totalNumText.setText("共找到" + size + "条书签");
            totalNumText.setVisibility(View.VISIBLE);
        }
    }

}
