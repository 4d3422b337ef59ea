/*
 * Shows the reader's saved wavy underlines or highlights for the open book in two lists, one for
 * the current chapter and one for the whole book, and lets the user jump to one or delete several.
 * The intent extra "result" picks the kind: 2 for waves, 3 for highlights. initSignData then loads
 * both lists through NoteManager, builds one SignAdapter per list and wires item clicks that hand
 * a reading position back through setResult. The currentTab field, set by the tab handlers,
 * decides which list the manage, select-all, cancel and delete buttons act on. Each list mixes
 * chapter header rows with sign rows, and delete keeps both lists and their headers in step by
 * matching oid.
 */
package com.obdera.chinaacc.ebook.pad.read.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.read.adapter.SignAdapter;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.model.SectionParser;
import com.obdera.chinaacc.ebook.pad.read.view.ReadView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.util.List;

/**
 * Overrides the base activity's hooks setContentLayout, findViews and setListeners to build the
 * screen; the view fields below are assigned in findViews and the data fields in initSignData.
 */
public class SignListActivity extends AppBaseActivity {

    /**
     * Refers to this activity from inside the anonymous listeners and for the toast and transition
     * calls.
     */
    private SignListActivity activity;

    private Button backButton, manageButton;
    private TextView chapterTab, allTab;
    private ListView chapterListView, allListView;
    private TextView totalNumText,managerTitleText;

    private LinearLayout noDataLayout;

    private TextView noDataTitleText, noDataHintText;

    /**
     * One adapter per list; each keeps an editMode flag and a per-row checked-state list that the
     * batch buttons read and replace.
     */
    private SignAdapter chapterAdapter, allAdapter;
    /**
     * Loads signs by member id and book id and deletes a stored sign by its oid.
     */
    private NoteManager signManager = new NoteManager();

    /**
     * Either list may be null when loading fails or the kind is unknown. Header rows with
     * isChapterHeader set sit before each chapter's signs. The delete handler edits both lists in
     * place and then notifies the adapters.
     */
    private List<SectionParser> chapterSigns, allSigns;

    /**
     * Clicking this area closes the screen the same way the back button does.
     */
    private View transparentView;
    private int signType; // 2波浪线，3高亮

    //批量管理
    private Button selectAllButton, deleteButton, cancelSelectAllButton;

    /**
     * Its background is swapped to mark the active tab, and it is hidden while manage mode is
     * shown.
     */
    private LinearLayout titleLayout;

    /**
     * The manage button treats every value other than 1 as the all tab, while select-all, cancel
     * and delete act only when the value is 1 or 2.
     */
    private int currentTab = 0;// 跳转哪个Tab，1为本章，2为全部  不为1,2都为一开始的显示的页面，这个标识用在要全选或者取消全选或者删除的时候判断

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // initSignData writes to view fields such as chapterTab and managerTitleText that only
        // findViews assigns, so findViews must already have run when this is called.
        initSignData();
    }

    // 设置加载数据

    private void initSignData() {
        // A value other than 2 or 3 only shows an error toast. Both lists then stay null, and the
        // adapters are built on null lists.
        signType = getIntent().getIntExtra("result", 0);
        if (2 == signType) {
            allSigns = loadAllWaves();
            chapterSigns = loadChapterWaves();
            chapterTab.setText("本章波浪线");
            allTab.setText("全部波浪线");
            managerTitleText.setText("波浪线管理");
        } else if (3 == signType) {
            allSigns = loadAllHighlights();
            chapterSigns = loadChapterHighlights();
            chapterTab.setText("本章高亮");
            allTab.setText("全部高亮");
            managerTitleText.setText("高亮管理");
        } else {
            AppUtils.showResToast(activity, R.drawable.tips_error,
                    R.string.read_sign_date_error);
        }

        // Gray marks the selected tab and brown the other. This matches showChapterTab, because
        // findViews opens the screen on the chapter tab.
        chapterTab.setTextColor(Color.parseColor("#666666"));
        allTab.setTextColor(Color.parseColor("#806241"));
        chapterAdapter = new SignAdapter(chapterSigns);
        allAdapter = new SignAdapter(allSigns);
        chapterAdapter.setListener(new SignAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
            	// jsonText holds position entries separated by ';' and the first entry is read as
            	// "pid:offset". For example, "p12:340;p12:400" gives pid "p12" and offset 340. Any
            	// parsing failure leaves both values null.
            	String pid = null,offset = null;
            	try {
                    String[] localPiontList = chapterSigns.get(position).jsonText.split(";");
                    String[] point = localPiontList[0].split(":");
                    pid = point[0];
                    offset = point[1];
                } catch (Exception e) {
                }
            	
                // If htmlIndex or offset is not an integer, parseInt throws, the exception is
                // swallowed before setResult, and the screen stays open.
                try {
                    Intent intent = new Intent();
                    if (StringUtils.isNotEmpty(pid) && StringUtils.isNotEmpty(offset)) {
                        intent.putExtra("pid", pid);
                        intent.putExtra("pageIndex", Integer.parseInt(chapterSigns.get(position).htmlIndex));
                        intent.putExtra("offset", Integer.parseInt(offset));
                    }
                    // When pid or offset is empty, the intent carries no extras but is still
                    // returned as RESULT_OK.
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                }
            }
        });

        // Works like the chapter listener but reads allSigns, so the position indexes the
        // whole-book list.
        allAdapter.setListener(new SignAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
            	String pid = null,offset = null;
            	try {
                    String[] localPiontList = allSigns.get(position).jsonText.split(";");
                    String[] point = localPiontList[0].split(":");
                    pid = point[0];
                    offset = point[1];
                } catch (Exception e) {
                }
                try {
                    Intent intent = new Intent();
                    if (StringUtils.isNotEmpty(pid) && StringUtils.isNotEmpty(offset)) {
                        intent.putExtra("pid", pid);
                        intent.putExtra("pageIndex", Integer.parseInt(allSigns.get(position).htmlIndex));
                        intent.putExtra("offset", Integer.parseInt(offset));
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                }
            }
        });

        chapterListView.setAdapter(chapterAdapter);
        allListView.setAdapter(allAdapter);

        // Only the chapter tab's empty state and count are drawn here, since that tab is the one
        // shown. The all tab's state is drawn when showAllTab runs.
        if (chapterSigns == null || chapterSigns.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            totalNumText.setVisibility(View.INVISIBLE);
            // 这里分波浪线和高亮
            if (2 == signType) {
                noDataTitleText.setText("本章暂无波浪线");
                noDataHintText.setText("你可长按文字画波浪线");
            } else if (3 == signType) {
                noDataTitleText.setText("本章暂无高亮");
                noDataHintText.setText("你可长按文字添加高亮");
            }

        } else {
            noDataLayout.setVisibility(View.INVISIBLE);
            // Only rows with isChapterHeader false are counted, so group headers do not add to the total.
            int count = 0;
            for (SectionParser data : chapterSigns) {
                if (!data.isChapterHeader)
                    count = count + 1;
            }
            totalNumText.setText("共找到" + count
                    + (2 == signType ? "条波浪线" : "条高亮"));
            totalNumText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scoped to the signed-in member and the book id held statically by ReadActivity.
     */
    private List<SectionParser> loadAllHighlights() {
        return signManager.getAllHighlights(PageExtra.getMemberId(), ReadActivity.bookId);
    }

    /**
     * The current chapter is the ReadDataManager item at ReadView's html index. The guard requires
     * the item list to exist and the index to lie in 0 to size-1. For example, index 5 with 5
     * items fails the guard.
     */
    private List<SectionParser> loadChapterHighlights() {
        if ((ReadDataManager.getInstance().getItems() != null)
                && (ReadView.getHtmlIndex() >= 0)
                && (ReadDataManager.getInstance().getItems().size() > ReadView
                .getHtmlIndex())) {
            ChapterModel cp = ReadDataManager.getInstance().getItems()
                    .get(ReadView.getHtmlIndex());
            // The chapter's cover field is passed as the key that selects this chapter's
            // highlights.
            return signManager.getChapterHighlights(PageExtra.getMemberId(), cp.cover,
                    ReadActivity.bookId);
        }
        // A null result makes the chapter tab show its empty-state texts instead of a count.
        return null;
    }

    private List<SectionParser> loadAllWaves() {
        return signManager.getAllWaves(PageExtra.getMemberId(), ReadActivity.bookId);
    }

    /**
     * Same guard and index lookup as loadChapterHighlights, but it asks NoteManager for waves.
     */
    private List<SectionParser> loadChapterWaves() {
        if ((ReadDataManager.getInstance().getItems() != null)
                && (ReadView.getHtmlIndex() >= 0)
                && (ReadDataManager.getInstance().getItems().size() > ReadView
                .getHtmlIndex())) {
            ChapterModel cp = ReadDataManager.getInstance().getItems()
                    .get(ReadView.getHtmlIndex());
            return signManager.getChapterWaves(PageExtra.getMemberId(), cp.cover,
                    ReadActivity.bookId);
        }
        return null;
    }

    /**
     * Shared by the back button and the transparent area, so both leave with an empty RESULT_OK
     * intent.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            exitWithResult();
        }
    };

    /**
     * Toggles edit mode only on the adapter of the active tab and swaps the title bar to match.
     */
    private View.OnClickListener manageClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            if (currentTab == 1) {
                // Called on every toggle, both when entering and when leaving edit mode, before
                // editMode is flipped.
                chapterAdapter.initCheckedStates();
                if (chapterAdapter.editMode) {
                    showNormalTitle();
                    chapterAdapter.editMode = false;
                    chapterAdapter.notifyDataSetChanged();
                } else {
                    showManageTitle();
                    chapterAdapter.editMode = true;
                    chapterAdapter.notifyDataSetChanged();
                }
            } else {
                allAdapter.initCheckedStates();
                if (allAdapter.editMode) {
                    showNormalTitle();
                    allAdapter.editMode = false;
                    allAdapter.notifyDataSetChanged();
                } else {
                    showManageTitle();
                    allAdapter.editMode = true;
                    allAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Both tab labels share this listener, so the view id tells them apart.
            if (v.getId() == R.id.chapter) {
                showChapterTab();

            } else if (v.getId() == R.id.all) {
                showAllTab();
            }

        }
    };

    /**
     * The back key is consumed here so the screen closes through exitWithResult with its exit
     * animation. Other keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exitWithResult();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The result intent has no extras, so the caller receives RESULT_OK without a pid, unlike an
     * item click.
     */
    private void exitWithResult() {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
        // Passing 0 as the enter animation shows only the push_left_out exit animation after
        // finish.
        activity.overridePendingTransition(0, R.anim.push_left_out);
    }

    // 显示本章Tab

    private void showChapterTab() {
        // Marks the chapter tab active so the batch buttons work on chapterSigns and
        // chapterAdapter.
        currentTab = 1;
        titleLayout.setBackgroundResource(R.drawable.read_tab_chapter);
        chapterTab.setTextColor(Color.parseColor("#666666"));
        allTab.setTextColor(Color.parseColor("#806241"));
        chapterListView.setVisibility(View.VISIBLE);
        allListView.setVisibility(View.INVISIBLE);
        // The null check lets this run before initSignData has created the adapters. The button
        // label then shows whether this tab's adapter is in edit mode.
        if (chapterAdapter != null) {
            if (chapterAdapter.editMode) {
                manageButton.setText("完成");
            } else {
                manageButton.setText("管理");
            }
        }
        // The count skips header rows. For example, [H1, A, B] shows 2.
        if (chapterSigns == null || chapterSigns.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            totalNumText.setVisibility(View.INVISIBLE);
            // 这里分波浪线和高亮
            if (2 == signType) {
                noDataTitleText.setText("本章暂无波浪线");
                noDataHintText.setText("你可长按文字画波浪线");
            } else if (3 == signType) {
                noDataTitleText.setText("本章暂无高亮");
                noDataHintText.setText("你可长按文字添加高亮");
            }
        } else {
            noDataLayout.setVisibility(View.INVISIBLE);
            int count = 0;
            for (SectionParser data : chapterSigns) {
                if (!data.isChapterHeader)
                    count = count + 1;
            }
            totalNumText.setText("共找到" + count
                    + (2 == signType ? "条波浪线" : "条高亮"));
            totalNumText.setVisibility(View.VISIBLE);
        }
    }

    // 显示全部Tab

    private void showAllTab() {
        // Marks the all tab active so the batch buttons work on allSigns and allAdapter.
        currentTab = 2;
        titleLayout.setBackgroundResource(R.drawable.read_tab_all);
        chapterTab.setTextColor(Color.parseColor("#806241"));
        allTab.setTextColor(Color.parseColor("#666666"));
        allListView.setVisibility(View.VISIBLE);
        chapterListView.setVisibility(View.INVISIBLE);
        if (chapterAdapter != null) {
            if (allAdapter.editMode) {
                manageButton.setText("完成");
            } else {
                manageButton.setText("管理");
            }
        }
        // The empty texts here drop the chapter prefix used on the chapter tab, since this list
        // covers the whole book.
        if (allSigns == null || allSigns.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            totalNumText.setVisibility(View.INVISIBLE);
            // 这里分波浪线和高亮
            if (2 == signType) {
                noDataTitleText.setText("暂无波浪线");
                noDataHintText.setText("你可长按文字画波浪线");
            } else if (3 == signType) {
                noDataTitleText.setText("暂无高亮");
                noDataHintText.setText("你可长按文字添加高亮");
            }
        } else {
            noDataLayout.setVisibility(View.INVISIBLE);
            int count = 0;
            for (SectionParser data : allSigns) {
                if (!data.isChapterHeader)
                    count = count + 1;
            }
            totalNumText.setText("共找到" + count
                    + (2 == signType ? "条波浪线" : "条高亮"));
            totalNumText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setContentLayout() {
        // Inflates the layout that holds both lists, the title bar and the batch buttons.
        setContentView(R.layout.activity_read_signlist);
    }

    @Override
    protected void loadExtras() {

    }

    /**
     * Looks up every view this screen uses, then sets the starting title bar: back visible and the
     * manage title and batch buttons hidden.
     */
    @Override
    protected void findViews() {
        chapterListView = (ListView) findViewById(R.id.chapter_list);
        allListView = (ListView) findViewById(R.id.all_list);
        backButton = (Button) findViewById(R.id.back);
        chapterTab = (TextView) findViewById(R.id.chapter);
        allTab = (TextView) findViewById(R.id.all);
        totalNumText = (TextView) findViewById(R.id.total_num);
        manageButton = (Button) findViewById(R.id.manager);
        transparentView = findViewById(R.id.signlist_tran);
        managerTitleText=(TextView) findViewById(R.id.manager_signlist);

        noDataTitleText = (TextView) findViewById(R.id.no_data_text1);
        noDataHintText = (TextView) findViewById(R.id.no_data_text2);
        noDataLayout = (LinearLayout) findViewById(R.id.no_data_lay);

        selectAllButton = (Button) findViewById(R.id.selsect_all);
        deleteButton = (Button) findViewById(R.id.delete_btn);
        cancelSelectAllButton = (Button) findViewById(R.id.selsect_all_against);
        titleLayout = (LinearLayout) findViewById(R.id.signlist_title_layout);

        backButton.setVisibility(View.VISIBLE);
        managerTitleText.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        cancelSelectAllButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        // Opens on the chapter tab, which also sets currentTab to 1.
        showChapterTab();

    }

    @Override
    protected void setListeners() {
        // Both tab labels share one listener, and the back button and transparent area share
        // another.
        chapterTab.setOnClickListener(tabClickListener);
        allTab.setOnClickListener(tabClickListener);
        backButton.setOnClickListener(backClickListener);
        manageButton.setOnClickListener(manageClickListener);
        transparentView.setOnClickListener(backClickListener);
        // Clears the selection on the active tab by writing 0 into every checked-state slot, then
        // offers select-all again.
        cancelSelectAllButton.setOnClickListener(new View.OnClickListener() {

            
            public void onClick(View v) {

                if (currentTab == 1) {
                    List<Integer> state = chapterAdapter.getCheckedStates();
                    // Removing and re-adding at the same index replaces the value in place, so the
                    // list keeps its size and row order. For example, [1,0,1] becomes [0,0,0].
                    for (int i = 0; i < state.size(); i++) {
                        state.remove(i);
                        state.add(i, 0);
                    }
                    chapterAdapter.setCheckedStates(state);
                    chapterAdapter.notifyDataSetChanged();
                    cancelSelectAllButton.setVisibility(View.GONE);
                    selectAllButton.setVisibility(View.VISIBLE);
                }
                if (currentTab == 2) {
                    List<Integer> state = allAdapter.getCheckedStates();
                    for (int i = 0; i < state.size(); i++) {
                        state.remove(i);
                        state.add(i, 0);
                    }
                    allAdapter.setCheckedStates(state);
                    allAdapter.notifyDataSetChanged();
                    cancelSelectAllButton.setVisibility(View.GONE);
                    selectAllButton.setVisibility(View.VISIBLE);
                }

            }
        });

        // Marks every sign row as checked (1) but leaves header rows unchanged. The checked-state
        // list must be as long as the list of rows, since index i is used in both.
        selectAllButton.setOnClickListener(new View.OnClickListener() {

            
            public void onClick(View v) {
                if (currentTab == 1) {
                    List<Integer> state = chapterAdapter.getCheckedStates();
                    for (int i = 0; i < state.size(); i++) {
                        // With rows [H1, A, B] and states [0,0,0], the result is [0,1,1]; the
                        // header slot stays 0.
                        if (!chapterSigns.get(i).isChapterHeader) {
                            state.remove(i);
                            state.add(i, 1);
                        }
                    }
                    chapterAdapter.setCheckedStates(state);
                    chapterAdapter.notifyDataSetChanged();
                    selectAllButton.setVisibility(View.GONE);
                    cancelSelectAllButton.setVisibility(View.VISIBLE);
                }
                if (currentTab == 2) {
                    List<Integer> state = allAdapter.getCheckedStates();
                    for (int i = 0; i < state.size(); i++) {
                        if (!allSigns.get(i).isChapterHeader) {
                            state.remove(i);
                            state.add(i, 1);
                        }
                    }
                    allAdapter.setCheckedStates(state);
                    allAdapter.notifyDataSetChanged();
                    selectAllButton.setVisibility(View.GONE);
                    cancelSelectAllButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Deletes the checked rows of the active tab from storage, from that tab's list and from
        // the other tab's list, and then refreshes both adapters and the empty state or count.
        deleteButton.setOnClickListener(new View.OnClickListener() {

            
            public void onClick(View v) {

                if (currentTab == 1) {

                    List<Integer> state = chapterAdapter.getCheckedStates();
                    if (state != null && !state.isEmpty()) {
                        // Walking from the last index down keeps the rows still to be visited at
                        // their old indexes while later rows are removed.
                        for (int i = state.size() - 1; i >= 0; i--) {
                            if (1 == state.get(i)) {

                                // Keep the other tab's list in step by removing the row with the
                                // same oid there. Header rows are skipped because only rows
                                // with isChapterHeader false are compared.
                                String deletedOid = chapterSigns.get(i).oid;
                                for (int j = 0; j < allSigns.size(); j++) {
                                    if (!allSigns.get(j).isChapterHeader
                                            && allSigns.get(j).oid.equals(deletedOid)) {
                                        // 同时移除全部列表中的同一条
                                        if (j > 0) {
                                            // Rows with isChapterHeader set act as chapter group headers.
                                            // If this row is the only one under its header (the
                                            // next row is missing, is a header, or is in another
                                            // chapter), remove the header as well. Example: [H1,
                                            // A, H2, B] with B matched at j=3 becomes [H1, A].
                                            if (allSigns.get(j - 1).isChapterHeader
                                                    && (allSigns.size() <= j + 1
                                                    || allSigns.get(j + 1).isChapterHeader || !allSigns
                                                    .get(j + 1).chapterId
                                                    .equals(allSigns.get(j).chapterId))) {
                                                // Both removals use j-1: the first takes the header,
                                                // and the matched row then slides into that index
                                                // and is taken by the second.
                                                allSigns.remove(j - 1);
                                                allSigns.remove(j - 1);
                                            } else {
                                                allSigns.remove(j);
                                            }
                                        } else {
                                            allSigns.remove(j);
                                        }
                                    }
                                }
                                // The stored sign is deleted by oid before the row leaves the
                                // list, while chapterSigns.get(i) still points at it.
                                signManager.deleteNote(chapterSigns.get(i).oid);
                                if (i > 0) {
                                    // 分组中只剩这一条时，连同分组标题一起移除
                                    if (chapterSigns.get(i - 1).isChapterHeader
                                            && (chapterSigns.size() <= i + 1
                                            || chapterSigns.get(i + 1).isChapterHeader || !chapterSigns
                                            .get(i + 1).chapterId
                                            .equals(chapterSigns.get(i).chapterId))) {

                                        // With [H1, A, H2, B] and B checked at i=3, both removals
                                        // at index 2 leave [H1, A]. i becomes 2, and the loop's
                                        // decrement then moves to 1, so state slot 2, which
                                        // belonged to the removed header, is never read.
                                        chapterSigns.remove(i - 1);
                                        chapterSigns.remove(i - 1);
                                        i = i - 1; // 跳过已移除的分组标题
                                    } else {
                                        chapterSigns.remove(i);
                                    }
                                } else {
                                    chapterSigns.remove(i);
                                }

                            }
                        }

                        // Both adapters are reset because either list may have lost rows, so the
                        // old checked-state indexes no longer match.
                        allAdapter.resetCheckedStates();
                        chapterAdapter.resetCheckedStates();
                        allAdapter.notifyDataSetChanged();
                        chapterAdapter.notifyDataSetChanged();
                        // The chapter tab's empty state or count is redrawn from the list left
                        // after the deletion.
                        if (chapterSigns == null || chapterSigns.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                            totalNumText.setVisibility(View.INVISIBLE);
                            // 这里分波浪线和高亮
                            if (2 == signType) {
                                noDataTitleText.setText("本章暂无波浪线");
                                noDataHintText.setText("你可长按文字画波浪线");
                            } else if (3 == signType) {
                                noDataTitleText.setText("本章暂无高亮");
                                noDataHintText.setText("你可长按文字添加高亮");
                            }

                        } else {
                            noDataLayout.setVisibility(View.INVISIBLE);
                            int count = 0;
                            for (SectionParser data : chapterSigns) {
                                if (!data.isChapterHeader)
                                    count = count + 1;
                            }
                            totalNumText.setText("共找到"
                                    + count
                                    + (2 == signType ? "条波浪线"
                                    : "条高亮"));
                            totalNumText.setVisibility(View.VISIBLE);
                        }
                    }

                }
                // Mirror of the chapter branch with the roles of the lists swapped: allSigns
                // drives the loop and chapterSigns is kept in step.
                if (currentTab == 2) {
                    List<Integer> state = allAdapter.getCheckedStates();
                    if (state != null && !state.isEmpty()) {
                        for (int i = state.size() - 1; i >= 0; i--) {
                            if (1 == state.get(i)) {

                                String deletedOid = allSigns.get(i).oid;
                                // chapterSigns can be null when the current chapter index was out
                                // of range at load time, so the loop checks for it before each
                                // step.
                                for (int j = 0; chapterSigns != null && j < chapterSigns.size(); j++) {
                                    if (!chapterSigns.get(j).isChapterHeader
                                            && chapterSigns.get(j).oid
                                            .equals(deletedOid)) {

                                        if (j > 0) {

                                            if (chapterSigns.get(j - 1).isChapterHeader
                                                    && (chapterSigns.size() <= j + 1
                                                    || chapterSigns.get(j + 1).isChapterHeader || !chapterSigns
                                                    .get(j + 1).chapterId
                                                    .equals(chapterSigns.get(j).chapterId))) {
                                                chapterSigns.remove(j - 1);
                                                chapterSigns.remove(j - 1);

                                            } else {
                                                chapterSigns.remove(j);
                                            }
                                        } else {
                                            chapterSigns.remove(j);
                                        }
                                    }
                                }
                                // Deleted from storage before the row is removed, while
                                // allSigns.get(i) still refers to it.
                                signManager.deleteNote(allSigns.get(i).oid);
                                if (i > 0) {
                                    // 分组中只剩这一条时，连同分组标题一起移除
                                    if (allSigns.get(i - 1).isChapterHeader
                                            && (allSigns.size() <= i + 1
                                            || allSigns.get(i + 1).isChapterHeader || !allSigns
                                            .get(i + 1).chapterId
                                            .equals(allSigns.get(i).chapterId))) {

                                        // Removes the header and then the row that slid into its
                                        // index; i is then lowered so the header's state slot is
                                        // skipped, as in the chapter branch.
                                        allSigns.remove(i - 1);
                                        allSigns.remove(i - 1);
                                        i = i - 1; // 跳过已移除的分组标题
                                    } else {
                                        allSigns.remove(i);
                                    }
                                } else {
                                    allSigns.remove(i);
                                }

                            }
                        }
                        // Both adapters are reset because the chapter list may also have shrunk
                        // through the oid match.
                        allAdapter.resetCheckedStates();
                        chapterAdapter.resetCheckedStates();
                        allAdapter.notifyDataSetChanged();
                        chapterAdapter.notifyDataSetChanged();

                        // The all tab's empty state or count is redrawn from the list left after
                        // the deletion.
                        if (allSigns == null || allSigns.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                            totalNumText.setVisibility(View.INVISIBLE);
                            // 这里分波浪线和高亮
                            if (2 == signType) {
                                noDataTitleText.setText("暂无波浪线");
                                noDataHintText.setText("你可长按文字画波浪线");
                            } else if (3 == signType) {
                                noDataTitleText.setText("暂无高亮");
                                noDataHintText.setText("你可长按文字添加高亮");
                            }

                        } else {
                            noDataLayout.setVisibility(View.INVISIBLE);
                            int count = 0;
                            for (SectionParser data : allSigns) {
                                if (!data.isChapterHeader)
                                    count = count + 1;
                            }
                            totalNumText.setText("共找到"
                                    + count
                                    + (2 == signType ? "条波浪线"
                                    : "条高亮"));
                            totalNumText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void afterBindListeners() {

    }

    /**
     * Restores the tab bar: manage reads "管理", the tabs, back button and title layout are shown,
     * and the manage title and all batch buttons are hidden.
     */
    private void showNormalTitle() {
        manageButton.setText("管理");
        chapterTab.setVisibility(View.VISIBLE);
        allTab.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        managerTitleText.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        cancelSelectAllButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps in the batch bar: manage reads "完成", and the tabs, back button and title layout are
     * hidden. Select-all and delete are shown, and cancel stays hidden until select-all is
     * pressed.
     */
    private void showManageTitle() {
        manageButton.setText("完成");
        chapterTab.setVisibility(View.GONE);
        allTab.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        managerTitleText.setVisibility(View.VISIBLE);
        selectAllButton.setVisibility(View.VISIBLE);
        cancelSelectAllButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.GONE);
    }



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the base teardown, the screen is logged and removed from the application's
		// activity stack.
		Logger.info(TAG, "onDestroy");
		((BaseApplication) getApplication()).getActivityStack()
				.removeActivity(this);
	}


}
