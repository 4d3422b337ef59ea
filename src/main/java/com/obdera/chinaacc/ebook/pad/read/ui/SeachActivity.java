/*
 * Searches the open book chapter by chapter for a keyword and lists each hit as a snippet that
 * reopens the reader at that match. The search button resets state and starts searchRunnable on a
 * new thread for chapter 0. The runnable reads that chapter's HTML, collects hits from text
 * paragraphs and table cells into pendingResults, and then posts appendPendingResults to the UI
 * thread. That method moves on to the next chapter until at least 20 hits are pending or the last
 * chapter is done, then copies them into the listed results; a pull-up load resumes the scan. The
 * searching flag, chapterIndex, keyword and both lists are shared by the worker thread and the UI
 * thread.
 */
package com.obdera.chinaacc.ebook.pad.read.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.read.adapter.SearchResultAdapter;
import com.obdera.chinaacc.ebook.pad.read.cache.ScreenUtil;
import com.obdera.chinaacc.ebook.pad.read.drawing.PageElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.TableCell;
import com.obdera.chinaacc.ebook.pad.read.drawing.TableLayout;
import com.obdera.chinaacc.ebook.pad.read.drawing.TableRow;
import com.obdera.chinaacc.ebook.pad.read.drawing.TextElement;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadRecord;
import com.obdera.chinaacc.ebook.pad.read.view.ReadView;
import com.obdera.chinaacc.ebook.pad.widget.xlist.XListView;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果列表页
 */
public class SeachActivity extends AppBaseActivity implements XListView.OnLoadListener {

    /** 当前书籍的章节数据加载器 **/
   public ReadDataManager bookLoader;
    /** 当前阅读书籍ID **/
    private String bookId;
    /** 搜索结果 **/
    private List<ReadRecord> results = new ArrayList<ReadRecord>();
    /**
     * Filled by the worker thread and emptied into results by appendPendingResults; it can hold
     * hits from several chapters, because scanning goes on while fewer than 20 are pending.
     */
    private List<ReadRecord> pendingResults = new ArrayList<ReadRecord>();// 尚未加入列表的搜索结果
    /**
     * Static and set by loadBooks from the ReadDataManager instance; the runnable, the search
     * button and appendPendingResults all index into it with chapterIndex.
     */
    public static List<ChapterModel> chapters;

    /** 当前展示结果的总数 ***/
    private int resultCount = 0;
    /** 当前搜索章节的索引 **/
    public int chapterIndex = 0;
    /** 控件定义 **/
    private EditText searchEdit;// 搜索关键字
    /**
     * A pull-up load on this list calls onLoadMore, which resumes the scan at the next chapter.
     */
    private XListView resultList;
    private SearchResultAdapter adapter;// 列表适配器
    /**
     * Its visibility is also a guard: the search button does nothing while it is visible.
     */
    private LinearLayout waitLayout;// 等待搜索数据画面
    private Button searchButton;// 搜索按钮
    private TextView clearText;// 取消字符
    /**
     * Empty means no search is active; clearing it during a scan makes appendPendingResults throw
     * away that chapter's hits.
     */
    private String keyword = "";// 搜索关键字
    /**
     * Position of the current hit in the text being scanned; the worker thread writes it, and
     * clearing resets it to -1.
     */
    private int matchIndex = -1;

    /**
     * True from the start of a chapter scan until its results are handled on the UI thread.
     * onLoadMore does nothing while it is set, so a second scan cannot start.
     */
    private boolean searching = false;
    /**
     * Set in onDestroy so that a scan finishing later neither touches views nor starts another
     * chapter.
     */
    private boolean destroyed = false;

    /**
     * One instance is reused for every chapter, and synchronizing on it stops two threads from
     * scanning at once; it scans the chapter at chapterIndex.
     */
    Runnable searchRunnable = new Runnable() {
        public void run() {
            synchronized (this) {
                // Copied once so that every hit in this chapter uses the same keyword even if the
                // field is cleared meanwhile.
                final String keyword = SeachActivity.this.keyword;
                try {
                    searching = true;
                    // Only the last path segment is kept: "a/b/c1.htm" splits into [a, b, c1.htm],
                    // giving "c1.htm", which is read from the purchased or trial root under
                    // bookId/htm.
                    String path = chapters.get(chapterIndex).htmlPath;
                    String[] TemArray = path.split("/");
                    path = TemArray[TemArray.length - 1];
                    // 获取需加载的次级文件内容
                    String html = ScreenUtil.readFileText(
                            (ReadActivity.isBuy ? ReadActivity.purchasedBookRoot : ReadActivity.trialBookRoot) + "/"
                                    + ReadActivity.bookId + "/htm/" + path, ReadActivity.isBuy);
                    // Pages must be loaded before isPagesEmpty and buildPages can report anything
                    // for this chapter.
                    chapters.get(chapterIndex).loadPages(SeachActivity.this,
                            html);

                    if (!chapters.get(chapterIndex).isPagesEmpty()) {
                        List<PageElement> elements = chapters.get(chapterIndex)
                                .buildPages(activity);
                        for (int i = 0; i < elements.size(); i++) {
                            PageElement e = elements.get(i);
                            // 文本段落
                            if (e.index == 0) {
                                // Elements with index 0 are treated as TextElement paragraphs.
                                matchIndex = ((TextElement) e).content
                                        .indexOf(keyword);

                                while (matchIndex >= 0) {
                                    ReadRecord r = new ReadRecord();
                                    // The snippet is up to 15 characters on each side of the hit,
                                    // with the keyword in red. A hit at 20 with a 2-character
                                    // keyword in 50 characters takes characters 5–19, the keyword,
                                    // then 22–36; a hit at 3 takes 0–2, because substringSafe
                                    // raises the negative start to 0.
                                    r.snippetHtml = substringSafe(
                                            ((TextElement) e).content,
                                            matchIndex - 15, matchIndex)
                                            + "<font color=\"red\">"
                                            + keyword
                                            + "</font>"
                                            + substringSafe(
                                                    ((TextElement) e).content,
                                                    matchIndex + keyword.length(),
                                                    matchIndex
                                                            + keyword.length()
                                                            + 15);
                                    // The element's text becomes the pid that the reader receives.
                                    r.pid = e.text;
                                    // 文件内容的索引
                                    r.htmlIndex = chapterIndex;
                                    // matchOffset holds the character position of the match; the item
                                    // click sends it as the "offset" extra.
                                    r.matchOffset = matchIndex;
                                    r.sectionName = chapters.get(chapterIndex).chapterName;
                                    r.chapterTitle = chapters.get(chapterIndex).subtitle;
                                    pendingResults.add(r);
                                    // The next search starts one character after this hit, so
                                    // overlapping hits each count: "aa" in "aaa" yields 0 and 1.
                                    // The loop ends when indexOf returns -1.
                                    matchIndex = ((TextElement) e).content.indexOf(
                                            keyword,
                                            matchIndex < 0 ? 0
                                                    : matchIndex + 1);
                                }
                            }
                            // 表格
                            if (e.index == 2) {
                                // Elements with index 2 are tables; an exception in one table is
                                // logged and the scan continues with the next element.
                                try {
                                    TableLayout table = (TableLayout) e;
                                    // A table without rows is skipped by continuing the element
                                    // loop.
                                    if (table.rows == null)
                                        continue;
                                    for (TableRow r1 : table.rows) {
                                        if (r1.cells == null)
                                            continue;
                                        for (TableCell c : r1.cells) {
                                            matchIndex = c.text.indexOf(keyword);
                                            while (matchIndex >= 0) {
                                                ReadRecord r = new ReadRecord();
                                                r.snippetHtml = substringSafe(c.text,
                                                        matchIndex - 15, matchIndex)
                                                        + "<font color=\"red\">"
                                                        + keyword
                                                        + "</font>"
                                                        + substringSafe(
                                                                c.text,
                                                                matchIndex
                                                                        + keyword.length(),
                                                                matchIndex
                                                                        + keyword.length()
                                                                        + 15);
                                                // Table hits are identified by the cell key rather
                                                // than by element text.
                                                r.pid = c.key;
                                                r.htmlIndex = chapterIndex;
                                                r.matchOffset = matchIndex;
                                                r.sectionName = chapters.get(chapterIndex).chapterName;
                                                r.chapterTitle = chapters.get(chapterIndex).subtitle;
                                                pendingResults.add(r);
                                                matchIndex = c.text
                                                        .indexOf(
                                                                keyword,
                                                                matchIndex < 0 ? 0
                                                                        : matchIndex + 1);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    Log.d("seach", ex.toString());
                                }
                            }
                        }
                        // Pages built for the scan are dropped, unless ReadView is showing this
                        // chapter and still needs its pages.
                        if (ReadView.getHtmlIndex() != chapterIndex) {
                            chapters.get(chapterIndex).getPages(activity).clear();
                        }

                    }

                    // Posted to the UI thread because appendPendingResults changes views and may
                    // start the next chapter.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            appendPendingResults();
                        }
                    });

                } catch (Exception e) {
                    Log.d("seach", String.valueOf(e));
                    e.printStackTrace();
                    // The same callback runs on failure, so searching is reset and the search
                    // moves on to the next chapter instead of stopping.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            appendPendingResults();
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadBooks sets the adapter on resultList, so resultList must already be found when it
        // runs.
        loadBooks();
    }

    /**
     * Runs on the UI thread after each chapter scan and from onLoadMore; it clears searching first
     * so that a later load can start.
     */
    private void appendPendingResults() {
        searching = false;
        if (destroyed) return;
        // A keyword cleared while a chapter was scanned ends the search here.
        if (StringUtils.isEmpty(keyword)) {
            pendingResults.clear();
            waitLayout.setVisibility(View.INVISIBLE);
            return;
        }
        // With fewer than 20 pending, the next chapter is scanned while one remains and the hits
        // keep building up: 8 hits in chapter 0 and 15 in chapter 1 give 23 pending, which are
        // then shown together.
        if (pendingResults.size() < 20) {
            if (chapterIndex < chapters.size() - 1) {
                chapterIndex++;
                searchChapter(chapters.get(chapterIndex));
            } else {
                // At the last chapter every pending hit is published, and a toast says either that
                // everything was found or that nothing was.
                for (ReadRecord r : pendingResults)
                    results.add(r);
                pendingResults.clear();
                resultCount = results.size();
                if (resultCount>0){
                	Toast.makeText(this,"已查找出全部数据", Toast.LENGTH_SHORT).show();
                }else{
                	 Toast.makeText(this, "很抱歉，没有找到相关内容哦", Toast.LENGTH_SHORT).show();
                }
               
                waitLayout.setVisibility(View.INVISIBLE);
                resultList.setFootViewText("共找到" + resultCount + "条结果");
                resultList.stopLoadMore();
                updateLoadState();
            }
        } else {
            // With 20 or more pending, the hits are published and scanning pauses until
            // onLoadMore.
            for (ReadRecord r : pendingResults)
                results.add(r);
            pendingResults.clear();
            resultCount = results.size();
            resultList.setFootViewText("共找到" + resultCount + "条结果");
            resultList.stopLoadMore();
            waitLayout.setVisibility(View.INVISIBLE);
            updateLoadState();
        }
    }

    /**
     * Sets searching before the thread starts, so a load or button press in between cannot start a
     * second scan.
     */
    private void searchChapter(ChapterModel chapter) {
        searching = true;
        new Thread(searchRunnable).start();
    }

    /**
     * Pull-up loading is turned on only when the list has at least one result.
     */
    private void updateLoadState() {
        adapter.notifyDataSetChanged();
        if (adapter.getCount() > 0) {
            resultList.setPullLoadEnable(true);
        } else {
            resultList.setPullLoadEnable(false);
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Ignored while a scan is running; otherwise appendPendingResults takes the next step from
        // the current chapterIndex.
        if (!searching) {
            Log.d(TAG, "onLoadMore...");

            appendPendingResults();
        }
    }

    private void hideKeyboard() {
        // Hides the soft keyboard using the window token of the focused view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // 返回监听
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
        	hideKeyboard();
            finish();
        }
    };

    // 搜索监听
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// A search starts only when chapters are loaded, the text is non-empty and differs
        	// from the current keyword, and no search is showing or running; the same keyword
        	// again does nothing until it is cleared.
        	if (chapters != null && chapters.size()>chapterIndex
        			&& StringUtils.isNotEmpty(searchEdit.getText().toString()) && 
        			!searchEdit.getText().toString().equals(keyword) &&
        			waitLayout.getVisibility() != View.VISIBLE && !searching) {
                keyword = searchEdit.getText().toString();
                // Counters and the list are reset before scanning from chapter 0, and pull-up
                // loading stays off until the first batch arrives.
                resultCount = 0;
                chapterIndex = 0;
                results.clear();
                resultList.setPullLoadEnable(false);
                resultList.setFootViewText("点击查看更多");
                adapter.notifyDataSetChanged();
                searchChapter(chapters.get(chapterIndex));
                waitLayout.setVisibility(View.VISIBLE);
                hideKeyboard();
            }
        }
    };

    // 清除关键字
    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Empties the field and both lists and resets keyword; a scan still running keeps its
            // own keyword copy, and its hits are discarded when it returns because keyword is now
            // empty.
            searchEdit.setText("");
            searchEdit.setHint("请输入搜索内容");
            results.clear();
            pendingResults.clear();
            adapter.notifyDataSetChanged();
            resultList.setPullLoadEnable(false);
            keyword = "";
            matchIndex = -1;
        }
    };

    /**
     * Raises start to 0 and lowers end to the length, returning "" when nothing is left; for text
     * of length 10, start -5 and end 30 give substring(0, 10), and start 12 gives "".
     */
    private String substringSafe(String text, int start, int end) {
        if (start < 0) start = 0;
        if (end > text.length()) end = text.length();
        if (end <= start) return "";
        else return text.substring(start, end);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_read_seach_result);
    }

    @Override
    protected void loadExtras() {
        // The book id is used for the purchase lookup and passed on to the reader.
        this.bookId = getIntent().getStringExtra("bookId");
    }

    @Override
    protected void findViews() {
        searchEdit = (EditText) this.findViewById(R.id.seach_edit);
        resultList = (XListView) this.findViewById(R.id.result);
        waitLayout = (LinearLayout) this.findViewById(R.id.wait);
        searchButton = (Button) this.findViewById(R.id.seachbtn);
        clearText = (TextView) this.findViewById(R.id.text_clear);
        // 设置下拉刷新属性
        resultList.setPullRefreshEnable(false);
        // 设置是否可以上拉加载
        resultList.setPullLoadEnable(false);
      
        // Shown on the footer until a batch of results replaces it with the total count.
        resultList.setFootViewText("点击查看更多");
    }

    @Override
    protected void setListeners() {
        searchButton.setOnClickListener(searchClickListener);
        clearText.setOnClickListener(clearClickListener);
        resultList.setOnLoadListener(this);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SeachActivity.this, ReadActivity.class);
                // The list position is reduced by one and limited to the range of results, so
                // position 0 maps to the first result and a position past the end maps to the
                // last.
                int realPos = position -1;
                if (realPos < 0) realPos = 0;
                if (realPos > results.size() - 1) realPos = results.size() - 1;
                String pid = results.get(realPos).pid;
                intent.putExtra("from", "search");
                // The match position goes out as "offset" and the chapter index as "pageIndex".
                intent.putExtra("offset",
                        results.get(realPos).matchOffset);
                intent.putExtra("pid", pid);
                intent.putExtra("pageIndex",results.get(realPos).htmlIndex);
                // The purchase flag comes from the shelf record for the current member and this
                // book.
                intent.putExtra("isBuy", new BookShelfDao(activity).isPurchased(PageExtra.getMemberId(), bookId));
                intent.putExtra("bookId", bookId);
                startActivity(intent);
                // The search screen closes once the reader has been started.
                finish();
            }

        });
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear label appears on focus; when focus is lost it is hidden only if the
                // field has text.
                if (hasFocus) clearText.setVisibility(View.VISIBLE);
                else if(StringUtils.isNotEmpty(searchEdit.getText().toString()))
                	clearText.setVisibility(View.INVISIBLE);
            }
        });
        // A click on the root view hides the keyboard and closes the screen.
        findViewById(R.id.root_seach).setOnClickListener(backListener) ;
    }

    @Override
    protected void initData() {

    }

    // 初始化本书的目录及其内容
    private void loadBooks() {
        // 显示内容
        adapter = new SearchResultAdapter(results);
        // The adapter is built over results; this code changes results and then calls
        // notifyDataSetChanged.
        resultList.setAdapter(adapter);
        bookLoader = ReadDataManager.getInstance();
        // The list.xml path uses ReadActivity's static book id and purchase flag, the same root
        // the runnable uses for chapter files.
        bookLoader.load((ReadActivity.isBuy ? ReadActivity.purchasedBookRoot : ReadActivity.trialBookRoot) + "/" + ReadActivity.bookId + "/list.xml", bookId);// 加载章节数据
        chapters = bookLoader.getItems();// 获取章节数据
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that scan results arriving afterwards are ignored.
        destroyed = true;
        super.onDestroy();
    }
}
