/*
 * Opens one e-book and runs its reading screen: it finds the book's catalog file, lays out the
 * current chapter, and hosts the menus, note, question, settings and purchase overlays on top of
 * ReadView. readIntentExtras stores the book, its purchase flag and an optional start chapter in
 * static fields. initBookCatalog loads the catalog from external storage, or requests it over the
 * network and then looks on disk again. HtmlInfoTask picks a chapter on a worker thread and lays
 * out its pages, then posts 255 or 256 to uiHandler, which shows the page and starts background
 * saving of the neighbouring chapters. Settings changes are debounced through message 257, the
 * clock and rest reminder tick through message 428, and the shared singletons and static bitmaps
 * are reset in onDestroy.
 */
package com.obdera.chinaacc.ebook.pad.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.EventUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshop.request.EbookCatalogRequest;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.OrderActivity;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.ui.AskQuestionDialog;
import com.obdera.chinaacc.ebook.pad.read.adapter.ReadThemes;
import com.obdera.chinaacc.ebook.pad.read.cache.ScreenUtil;
import com.obdera.chinaacc.ebook.pad.read.download.HtmlContentLoader;
import com.obdera.chinaacc.ebook.pad.read.download.HtmlFileSaver;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.model.Note;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;
import com.obdera.chinaacc.ebook.pad.read.model.PageBitmapCache;
import com.obdera.chinaacc.ebook.pad.read.model.ReadAction;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadNoteStore;
import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;
import com.obdera.chinaacc.ebook.pad.read.model.TextSelection;
import com.obdera.chinaacc.ebook.pad.read.service.SyncActionService;
import com.obdera.chinaacc.ebook.pad.read.view.ActionListView;
import com.obdera.chinaacc.ebook.pad.read.view.BottomBarView;
import com.obdera.chinaacc.ebook.pad.read.view.BuyDialogFragment;
import com.obdera.chinaacc.ebook.pad.read.view.NotePopupView;
import com.obdera.chinaacc.ebook.pad.read.view.ReadSettingPanel;
import com.obdera.chinaacc.ebook.pad.read.view.ReadTitleBar;
import com.obdera.chinaacc.ebook.pad.read.view.ReadView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReadActivity extends AppBaseActivity {
    /**
     * Tag passed to Logger and Log by the lifecycle, loading and HtmlInfoTask messages.
     */
    public static String logTag = "ReadActivity";
    // 书根目录(每次开书时按当前的存储卡目录重取)
    public static String purchasedBookRoot = AppConfig.getBookDirPath();
    /**
     * Root that HtmlInfoTask uses for chapter files when isBuy is false. readIntentExtras re-reads
     * it together with purchasedBookRoot on every open.
     */
    public static String trialBookRoot = AppConfig.getTryDirPath();
    /**
     * Static, so it is shared by all instances and read by HtmlInfoTask and the loaders on other
     * threads. It comes from the "isBuy" extra, is forced to true when a faq record is found, and
     * onResume checks it against BookShelfDao. It picks between the two book roots and between the
     * purchased and trial catalog paths.
     */
    public static boolean isBuy = false;
    /**
     * Character offset inside the chapter. It is used with pid to pick the section that holds a
     * search hit or a faq position. A section whose startOffset is greater than this value ends
     * the search.
     */
    private int offset = 0;
    /**
     * Section id compared by ReadNoteStore.compareSectionIds in the faq branch of HtmlInfoTask.
     * The value "0" makes that branch open at page 0 without searching.
     */
    private String pid = "";
    /**
     * Chapter index read by the faq branch of HtmlInfoTask. It is set from a search or faq intent,
     * or from the "pageIndex" result extra in onActivityResult.
     */
    private int htmlIndex = 0;

    /**
     * Source of faq actions (findAction), saved reading records (getReadRecord) and note saves
     * (saveNote).
     */
    private NoteManager noteManager = new NoteManager();
    // 主界面布局
    private FrameLayout rootView;
    // 阅读界面
    private ReadView readView;
    // 标题
    private TextView chapterName;
    // 章节进度
    private TextView pageIndexLeft, pageIndexRight;
    // 时间
    private TextView timeView;
    // 电池状态
    private TextView batteryView;

    /**
     * Failure panel. showLoadFailure makes it visible, and each retry path hides it again.
     */
    private LinearLayout progressLoadFail;
    private LinearLayout readProgress;
    private Button loadFailButton;
    /**
     * Its exact text is the dispatch key in errorClickListener, so the strings written in
     * showLoadFailure and the strings compared there must stay identical.
     */
    private TextView loadFailText;
    /**
     * Side strips around the page. applyTheme paints them black at night, hides them for theme 0
     * and paints them with the theme drawable otherwise.
     */
    private View leftBack;
    private View rightBack;

    /**
     * Part of the progress overlay. It is hidden when built and again after every failure or
     * activity result.
     */
    private View progressLayout;
    // 阅读开始时间
    private long lastReadTime;
    // 阅读限制时间（毫秒）
    private int readLimitMillis;

    /**
     * Holds the old backgroundBitmap while a new one is decoded, so the bitmap is not recycled
     * while a page may still draw with it. It is recycled in the 255 and 256 handlers, or at the
     * end of the redraw-only branch of reloadPage.
     */
    private Bitmap previousBitmap;

    /**
     * Spinner animation built in findViews. showLoadingDialog starts it on loadingImage and
     * hideLoadingDialog clears it.
     */
    RotateAnimation rotateAnimation;

    /**
     * Inflated overlay holding the page numbers, clock, battery, chapter name and failure panel.
     * It is added to rootView before the menus, so the menus are stacked above it.
     */
    private View progressView;

    // 阅读器菜单
    private ReadTitleBar menuView;
    // 底部进度条
    private BottomBarView bottomBar;
    // 笔记对话框
    private NotePopupView noteDialog;
    // faq弹窗
    private ActionListView faqPopup;
    // 设置面版
    private ReadSettingPanel settingPanel;

    private ImageView loadingImage;
    private TextView loadingText;

    /**
     * Non-null only while the first-start guide is attached to rootView. Both its touch handler
     * and the back key remove it.
     */
    private View guideView;

    /**
     * 打开指定章节
     */
    public static boolean startFromDetail = false;
    /**
     * 按问答或搜索结果定位打开
     */
    public static boolean startFromFaq = false;

    // 进入阅读前的屏幕超时设置
    private int savedScreenOffTimeout;

    /**
     * Chapter whose content was last requested or failed; -1 means none. HtmlInfoTask retries this
     * chapter when no start flag is set. showLoadFailure uses it to pick the chapter name and the
     * failure text. refreshPageInfo sets it before starting HtmlContentLoader, so the 430 reply
     * reloads that chapter.
     */
    private int failHtmlIndex = -1;
    /**
     * Position saved by bottomBarListener.onSeek; -1 means nothing to restore. Every onSeek call
     * overwrites this pair with the position current at that call.
     */
    private int savedHtmlIndex = -1;
    private int savedPageIndex = -1;

    /**
     * Set by onSettingsChanged and cleared only by the 257 handler, so several quick changes
     * combine into one reloadPage call.
     */
    private boolean needRedraw = false;
    private boolean needRelayout = false;

    /**
     * True only while reloadPage runs. A 257 message that arrives meanwhile is re-posted 500 ms
     * later, so reloads do not nest.
     */
    private boolean reloading = false;

    // 电池颜色图标
    private int[] batteryIcons = {R.drawable.battery0, R.drawable.battery10,
            R.drawable.battery20, R.drawable.battery30, R.drawable.battery40,
            R.drawable.battery50, R.drawable.battery60, R.drawable.battery70,
            R.drawable.battery80, R.drawable.battery90, R.drawable.battery100};

    // 电池白色图标
    private int[] whiteBatteryIcons = {R.drawable.white_battery0,
            R.drawable.white_battery10, R.drawable.white_battery20,
            R.drawable.white_battery30, R.drawable.white_battery40,
            R.drawable.white_battery50, R.drawable.white_battery60,
            R.drawable.white_battery70, R.drawable.white_battery80,
            R.drawable.white_battery90, R.drawable.white_battery100};

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * activity, the main thread. Messages sent from HtmlInfoTask and HtmlContentLoader are
     * therefore handled on the UI thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent after chapter content was fetched. A new HtmlInfoTask then lays out
                // failHtmlIndex, which refreshPageInfo set before it started the loader.
                case 430:
                    // 获取html内容成功
                    Logger.log("TAG", "ReadConfig.GET_HTML_CONTENT_OK");
                    // 加载html
                    new HtmlInfoTask().start();
                    break;
                // The fetch failed, so the per-chapter failure text is shown rather than the
                // catalog failure text.
                case 431:
                    Logger.log("TAG", "ReadConfig.GET_HTML_CONTENT_FAIL");
                    showLoadFailure(false);
                    break;
                // HtmlInfoTask laid out the chapter. The page is shown, the spinner is hidden and
                // the background kept by reloadPage is released, because the page now redraws with
                // the new background.
                case 255:
                    Logger.log(logTag, "CODE_OF_LOAD_COMP");
                    // 加载书籍完毕
                    readView.invalidate();
                    readView.setVisibility(View.VISIBLE);
                    loadFailButton.setVisibility(View.INVISIBLE);
                    hideLoadingDialog();
                    if (previousBitmap != null) {
                        previousBitmap.recycle();
                        previousBitmap = null;
                    }
                    // 判断后台离线
                    if (ReadDataManager.getInstance().getItems().size() > (ReadView.getHtmlIndex() + 1)) {
                        ChapterModel itemNext = ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex() + 1);
                        if ((itemNext == null) || isBuy || itemNext.locked) {
                            // 下一个离线
                            new HtmlFileSaver(activity, isBuy, itemNext)
                                    .start();
                        }
                    }
                    // Background saving of the previous chapter. It is skipped at index 0. The
                    // return below leaves handleMessage early, and because nothing follows in this
                    // case it acts like break.
                    if ((ReadDataManager.getInstance().getItems().size() > (ReadView
                            .getHtmlIndex() - 1))
                            && (ReadView.getHtmlIndex() >= 1)) {
                        ChapterModel itemPre = ReadDataManager.getInstance()
                                .getItems().get(ReadView.getHtmlIndex() - 1);
                        if ((itemPre != null) && (!isBuy && !itemPre.locked)) {
                            // 上一个不离线
                            return;
                        }
                        // 上一个离线
                        new HtmlFileSaver(activity, isBuy, itemPre).start();
                    }
                    break;
                // HtmlInfoTask reported a failed layout. refreshPageInfo then redraws the labels
                // and, when the page cannot be shown, starts HtmlContentLoader for the current
                // chapter.
                case 256:
                    // 加载书籍失败
                    Logger.log("TAG", "CODE_OF_LOAD_FAIL");
                    showLoadFailure(false);
                    refreshPageInfo();
                    if (previousBitmap != null) {
                        previousBitmap.recycle();
                        previousBitmap = null;
                    }
                    break;
                // Debounced settings change. The flags are copied and cleared before reloadPage,
                // so changes made during the reload start a fresh cycle.
                case 257:
                    // 设置变化，重新排版
                    if (reloading) {
                        uiHandler.removeMessages(257);
                        uiHandler.sendEmptyMessageDelayed(257, 500);
                    } else {
                        uiHandler.removeMessages(257);
                        boolean tNeedRedraw = needRedraw;
                        boolean tNeedRelayout = needRelayout;
                        needRedraw = false;
                        needRelayout = false;
                        reloadPage(tNeedRedraw, tNeedRelayout);
                    }
                    break;
                // Clock tick that re-posts itself every 30000 ms. onResume and the rest-setting
                // change remove pending copies before starting it, so only one chain runs. onPause
                // stops it.
                case 428:
                    // 更新时间
                    updateClock();
                    uiHandler.sendEmptyMessageDelayed(428, 30000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives taps, note, faq and chapter-change events from ReadView. It is also handed to
     * ActionListView, so list items call back into these same methods.
     */
    private ReadView.ReadViewActionListener readViewListener = new ReadView.ReadViewActionListener() {
        @Override
        public void onCenterTap() {
            if (isMenuVisible()) {
                hideMenu();
            } else {
                if (faqPopup != null && faqPopup.isShown()) {
                    faqPopup.hide();
                }
                showMenu();
            }
        }

        @Override
        public void editNote(int relX, String noteText) {
            // 编辑笔记
            if (noteDialog == null) {
                noteDialog = new NotePopupView(activity);
                noteDialog.setListener(noteListener);
                noteDialog.attachTo(rootView);
            }
            noteDialog.editNote(relX, noteText);
        }

        @Override
        public void showNote(int relX, Note note) {
            // 显示笔记
            if (noteDialog == null) {
                noteDialog = new NotePopupView(activity);
                noteDialog.setListener(noteListener);
                noteDialog.attachTo(rootView);
            }
            if (faqPopup != null && faqPopup.isShown()) {
                faqPopup.hide();
            }
            noteDialog.showNote(note, relX);
        }

        @Override
        public void onChapterChange(boolean needPurchase) {
            if (needPurchase) {
                // 免费阅读完，提供购买选项
                EventUtil.logEvent(ModelApplication.getContext(), "YD_SDWC_01");
                BuyDialogFragment buyDialog = new BuyDialogFragment();
                Bundle args = new Bundle();
                args.putString("bookid", bookId);
                buyDialog.setArguments(args);
                buyDialog.show(getSupportFragmentManager(), "buyDialogFragment");
            } else {
                // 显示章节名和页码
                ReadNoteStore.getInstance(1)
                        .load(PageExtra.getMemberId());
                ReadNoteStore.getInstance(2)
                        .load(PageExtra.getMemberId());
                ReadNoteStore.getInstance(3)
                        .load(PageExtra.getMemberId());
                refreshPageInfo();
            }
        }

        @Override
        public void onHideMenu() {
            // 显示提问对话框
            AskQuestionDialog dia = AskQuestionDialog.newInstance((Faq) null,
                    257);
            dia.setCallback(faqListener);
            dia.show(getSupportFragmentManager(), "faqDia");
        }

        @Override
        public void showFaqList(final ArrayList<Faq> faqs) {
            // 显示faq列表
            EventUtil.logEvent(ModelApplication.getContext(), "YD_TW");
            if (faqs == null || faqs.size() != 1
                    || !"1".equals(faqs.get(0).getIsDraft())) {
                // 显示问题列表
                if (faqPopup == null) {
                    faqPopup = new ActionListView(activity,
                            readViewListener);
                    faqPopup.attachTo(rootView);
                }
                faqPopup.showQuestions(faqs);
            } else {
                // 显示对话框(填写草稿箱题闻)
                AskQuestionDialog dia = AskQuestionDialog.newInstance(
                        faqs.get(0), 258);
                dia.setCallback(faqListener);
                dia.show(getSupportFragmentManager(), "faqDia");
            }

        }

        @Override
        public void showNoteList(ArrayList<Note> notes) {
            // 显示笔记列表
            if (faqPopup == null) {
                faqPopup = new ActionListView(activity,
                        readViewListener);
                faqPopup.attachTo(rootView);
            }
            faqPopup.showNotes(notes);
        }

        @Override
        public void showFaqAt(Faq faq, int dialogueId) {
            if (faqPopup != null && faqPopup.isShown()) {
                faqPopup.hide();
            }
            // 显示对话框
            AskQuestionDialog dia = AskQuestionDialog.newInstance(faq,
                    dialogueId);
            dia.setCallback(faqListener);
            dia.show(getSupportFragmentManager(), "faqDia");
        }

    };

    /**
     * Retry button. The catalog failure text loads the catalog again. The content failure text
     * fetches the current chapter through HtmlContentLoader, which answers with 430 or 431. The
     * purchase text opens OrderActivity when PageExtra.isAutoPlay() is true and LoginActivity
     * otherwise, then finishes this screen.
     */
    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 加载内容失败
            if (loadFailText.getText().equals("加载失败，请检查网络后重试")) {
                initBookCatalog();
                readView.setVisibility(View.INVISIBLE);
                progressLoadFail.setVisibility(View.INVISIBLE);
                showLoadingDialog();
            } else if (loadFailText.getText().equals("获取内容失败，点击重试。")) {
                readView.setVisibility(View.INVISIBLE);
                progressLoadFail.setVisibility(View.INVISIBLE);
                showLoadingDialog();
                new HtmlContentLoader(activity, uiHandler, isBuy,
                        ReadDataManager.getInstance().getItems()
                                .get(ReadView.getHtmlIndex())).start();
            } else if (loadFailText.getText().equals("非试读章节，点击去购买。")) {
                if (PageExtra.isAutoPlay()) {
                    // 跳转到订购界面
                    Intent intent = new Intent(activity, OrderActivity.class);
                    intent.putExtra("selectBooks", ReadActivity.bookId);
                    activity.startActivity(intent);
                } else {
                    // 跳转到登陆界面
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("selectBooks", bookId);
                    activity.startActivity(intent);
                }
                activity.finish();
            }

        }
    };

    private ReadTitleBar.TitleBarListener menuListener = new ReadTitleBar.TitleBarListener() {
        // Title-bar actions. A touch on the bar itself just closes the menu.
        @Override
        public void onTitleBarTouch(View v) {
            hideMenu();
        }

        @Override
        public void onSettingClick(View btn) {
            if (settingPanel == null) {
                // 显示设置面板
                settingPanel = new ReadSettingPanel(activity);
                FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lps.gravity = Gravity.CENTER;
                lps.setMargins(0, 30, 0, 0);
                settingPanel.setListener(settingsListener);
                rootView.addView(settingPanel.getPanelView(), lps);
            }
            readView.onPause();
            settingPanel.show();
        }

        @Override
        public void onBuyClick(View btn) {
            // 购买
            if (PageExtra.isAutoPlay()) {
                // 显示购买对话框
                BuyDialogFragment buyDialog = new BuyDialogFragment();
                Bundle args = new Bundle();
                args.putString("bookid", bookId);
                buyDialog.setArguments(args);
                buyDialog.show(getSupportFragmentManager(), "buyDialogFragment");
            } else {
                Toast.makeText(activity, R.string.shopping_hasselect_login, Toast.LENGTH_SHORT).show();
                // 跳转到登陆界面
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("isBackSetResult", true);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_anim);
            }

        }

        @Override
        public void onAddMarkClick(View btn) {
            // 添加书签
            readView.addBookmark();
            menuView.setHighlighted(readView.hasBookmarkOnPage());
            Toast.makeText(activity,
                    readView.hasBookmarkOnPage() ? "成功标记书签" : "已取消书签",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBackClick(View btn) {
            // 返回
            finish();
        }
    };

    /**
     * Seeking jumps to page 0 of the chosen chapter. refreshPageInfo then starts loading it when
     * its pages are not ready.
     */
    BottomBarView.BottomBarListener bottomBarListener = new BottomBarView.BottomBarListener() {
        @Override
        public void onSeek(int htmlIndex) {
            // 滑动进度条
            savedHtmlIndex = ReadView.getHtmlIndex();
            savedPageIndex = ReadView.getPageIndex();
            readView.setHtmlIndex(htmlIndex);
            readView.setPageIndex(0);
            readView.invalidate();
            refreshPageInfo();
        }

        @Override
        public void onRestorePosition() {
            // 恢复滑动前的位置
            if (savedHtmlIndex >= 0 && savedPageIndex >= 0) {
                readView.setHtmlIndex(savedHtmlIndex);
                readView.setPageIndex(savedPageIndex);
                savedHtmlIndex = -1;
                savedPageIndex = -1;
                readView.invalidate();
                refreshPageInfo();
            }
        }
    };

    /**
     * 新建或者编辑笔记的回调接口
     */
    NotePopupView.NotePopupListener noteListener = new NotePopupView.NotePopupListener() {
        @Override
        public void onAddNote(String noteText) {
            readView.addNote(noteText);
        }

        @Override
        public void onNoteChanged(String relPath, String text, int total) {
            // 笔记已编辑
            noteManager.saveNote(relPath, text);
            // 刷新笔记状态，刷新readview
            readView.updatePageState();
            readView.invalidate();
        }
    };

    private ReadSettingPanel.ReadSettingListener settingsListener = new ReadSettingPanel.ReadSettingListener() {
        // The page-turn animation is re-applied on every dismissal. A rest-reminder change
        // restarts the reading timer, takes the new limit from restTimeMillis and restarts the
        // clock chain, so updateClock compares against it at once.
        @Override
        public void onSettingsDismissed(boolean displayChanged, boolean layoutChanged, boolean restChanged) {
            readView.setAnimType(AppSettings.getInstance().getModelOfTurnPage());
            if (restChanged) {
                // 休息提醒时间变化
                lastReadTime = System.currentTimeMillis();
                readLimitMillis = ReadSettingPanel.restTimeMillis[AppSettings.getInstance().getRestReminder()];
                uiHandler.removeMessages(428);
                uiHandler.sendEmptyMessage(428);
            }
        }

        @Override
        public void onSettingsChanged(boolean refresh, boolean relayout) {
            // These flags are only set here, never cleared. The 257 handler reads and clears them.
            if (refresh) {
                needRedraw = true;
            }

            if (relayout) {
                needRelayout = true;
            }
            // This debounces settings changes. Each change restarts the 500 ms wait, and the redraw
            // and relayout flags accumulate until message 257 consumes them.
            uiHandler.removeMessages(257);
            uiHandler.sendEmptyMessageDelayed(257,
                    500);
        }
    };

    /**
     * Registered in onStart and removed in onStop. The level is turned into a percentage, for
     * example level 37 with scale 50 gives 37 * 100 / 50 = 74.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int rawlevel = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                updateBattery(rawlevel * 100 / scale);
            }
        }
    };

    /**
     * Result of an AskQuestionDialog. Codes 256 and 1024 both clear the text selection, rebuild
     * the page state and redraw. Other codes are ignored.
     */
    private AskQuestionDialog.Callback faqListener = new AskQuestionDialog.Callback() {
        @Override
        public void onResult(Message msg) {
            switch (msg.what) {
                case 256:
                    // 清空当前选中，刷新readview
                    TextSelection.getInstance().clearSelection();
                    readView.updatePageState();
                    readView.invalidate();
                    break;
                case 1024:
                    TextSelection.getInstance().clearSelection();
                    readView.updatePageState();
                    readView.invalidate();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log(ReadActivity.class.getSimpleName(), "onNewIntent...");
        String from = intent.getStringExtra("from");
        String oid = intent.getStringExtra("oid");
        // This local pid is a different variable from the field of the same name. The search and
        // faq values read below only feed the section lookup in this method, while htmlIndex and
        // offset do update the fields.
        String pid = "";
        if (StringUtils.isNotEmpty(from) && from.equals("search")
                && ReadDataManager.getInstance().getItems()
                .size() > 0) {
            // 搜索进入
            htmlIndex = intent.getIntExtra("pageIndex", -1);
            offset = intent.getIntExtra("offset", 0);
            pid = intent.getStringExtra("pid");
        } else if (StringUtils.isNotEmpty(from) && from.equals("faq")
                && StringUtils.isNotEmpty(oid)
                && ReadDataManager.getInstance().getItems()
                .size() > 0) {
            // 我的问答进入
            String memberId = PageExtra.getMemberId();
            ReadAction readAction = noteManager.findAction(memberId, oid);
            if (readAction != null) {
                htmlIndex = readAction.htmlIndex;
                offset = readAction.startOffSet;
                pid = readAction.pid;
                // A stored action without a chapter index is resolved by looking up its sectionId
                // in the catalog.
                if (htmlIndex == -1
                        && ReadDataManager.getInstance().getItems()
                        .size() > 0) {
                    htmlIndex = ReadDataManager
                            .getInstance().indexOfItem(
                                    readAction.sectionId);
                }
            }
        }
        // Runs only when a branch above produced a non-empty local pid, so an intent matching
        // neither branch changes nothing here.
        if (htmlIndex >= 0 && StringUtils.isNotEmpty(pid)) {
            showLoadingDialog();
            readView.setHtmlIndex(htmlIndex);
            // 根据每个html下的section片段来加载
            int sectionIndex = -1;
            for (int i = 0; i < ReadDataManager.getInstance().getItems()
                    .get(ReadView.getHtmlIndex())
                    .getSections(activity).size(); i++) {
                int index = ReadDataManager.getInstance().getItems()
                        .get(ReadView.getHtmlIndex()).sections.get(i).pieceIndex;
                if (ReadNoteStore.compareSectionIds(ReadDataManager
                        .getInstance().getItems()
                        .get(ReadView.getHtmlIndex())
                        .getPages(activity)
                        .get(index).text, pid) == 0) {
                    if (ReadDataManager.getInstance().getItems()
                            .get(ReadView.getHtmlIndex()).sections.get(i).startOffset > offset) {
                        sectionIndex = i - 1;
                        break;
                    }
                } else if (ReadNoteStore
                        .compareSectionIds(ReadDataManager.getInstance()
                                .getItems()
                                .get(ReadView.getHtmlIndex())
                                .getPages(activity)
                                .get(index).text, pid) > 0) {
                    sectionIndex = i - 1;
                    break;
                }
            }
            readView.setPageIndex(sectionIndex == -1 ? (ReadDataManager
                    .getInstance().getItems()
                    .get(ReadView.getHtmlIndex()).sections.size() - 1)
                    : sectionIndex);
            refreshPageInfo();
            ReadNoteStore.getInstance(1).load(
                    PageExtra.getMemberId());
            ReadNoteStore.getInstance(2).load(
                    PageExtra.getMemberId());
            ReadNoteStore.getInstance(3).load(
                    PageExtra.getMemberId());
            // Page bitmaps are recycled after the notes reload. Setting the current page index
            // again after that applies the new position to the freshly loaded data.
            PageBitmapCache.recycleAll();

            readView.setPageIndex(ReadView.getPageIndex());
            readView.setVisibility(View.VISIBLE);
            readView.invalidate();
            // The bookmark fields are cleared before hasBookmarkOnPage is queried, so the
            // highlight reflects the new page.
            readView.bookmarkBuffer = "";
            readView.bookmarkPids = null;
            menuView.setHighlighted(readView.hasBookmarkOnPage());
            progressLoadFail.setVisibility(View.INVISIBLE);
            readView.updatePageState();
            hideLoadingDialog();
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(ReadActivity.class.getSimpleName(), "onCreate...");
    }

    @Override
    protected void onStart() {
        Log.e(logTag, "ReadAC onStart");
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
        // soon as it is registered.
        registerReceiver(batteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Without a book id the screen closes. Otherwise the stored purchase flag is compared with
        // BookShelfDao. On a mismatch the flag is updated and the activity finishes, yet the
        // statements after finish() in this branch still run.
        if (bookId != null && (!bookId.equalsIgnoreCase(""))) {
            BookShelfDao dao = new BookShelfDao(
                    activity);
            boolean isbuy1 = dao.isPurchased(PageExtra.getMemberId(),
                    bookId);
            if (ReadActivity.isBuy != isbuy1) {
                ReadActivity.isBuy = isbuy1;
                Toast.makeText(activity, "加载图书失败，请到书架重新阅读",
                        Toast.LENGTH_LONG).show();
                this.finish();
            }
            // Reapplies the reader's brightness and screen timeout, because onPause put the system
            // timeout back.
            applyReadSettings();
            lastReadTime = System.currentTimeMillis();
            uiHandler.removeMessages(428);
            uiHandler.sendEmptyMessage(428);
            readView.onResume();
        } else {
            Toast.makeText(activity, "加载图书失败，请到书架重新阅读",
                    Toast.LENGTH_LONG).show();
            this.finish();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Puts back the screen timeout saved in loadReadConfig, so the reader's setting does not
        // stay in effect outside this screen.
        saveReadSettings();
        readView.onPause();
        uiHandler.removeMessages(428);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // 同步数据
        syncBook("synctime_read_out");
        readView.onStop();
        unregisterReceiver(batteryReceiver);
        super.onStop();
    }

    /**
     * Starts SyncActionService only when a network is available, PageExtra.isAutoPlay() is true,
     * the book is purchased and bookId is set. syncTime is "synctime_read_in" from initData and
     * "synctime_read_out" from onStop.
     */
    private void syncBook(String syncTime) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }
        if (PageExtra.isAutoPlay() && isBuy && StringUtils.isNotEmpty(bookId)) {
            Intent intent = new Intent(activity, SyncActionService.class);
            intent.putExtra("bookId", bookId);
            intent.putExtra("bookName", bookName);
            intent.putExtra("syncTime", syncTime);
            activity.startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Static bitmaps, the static book id, the start flags and the singleton caches are all
        // reset here, because they outlive this instance. Removing every handler message last
        // drops pending 257 and 428 messages and loading runnables.
        readView.release();
        bookId = null;
        ReadActivity.startFromDetail = false;
        ReadActivity.startFromFaq = false;
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        if (noteLogoBitmap != null) {
            noteLogoBitmap.recycle();
            noteLogoBitmap = null;
        }
        if (questionButtonBitmap != null) {
            questionButtonBitmap.recycle();
            questionButtonBitmap = null;
        }
        if (waveLineBitmap != null) {
            waveLineBitmap.recycle();
            waveLineBitmap = null;
        }
        PageBitmapCache.recycleAll();
        ReadDataManager.reset();
        ReadNoteStore.clearAll();
        TextSelection.clearAll();
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void findViews() {
        // One full turn per 1000 ms about its own centre, linear and repeated Integer.MAX_VALUE
        // times, so it spins until cleared.
        rotateAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
        rootView = (FrameLayout) findViewById(R.id.root_view);
        readView = (ReadView) findViewById(R.id.read);
        leftBack = findViewById(R.id.left_back);
        rightBack = findViewById(R.id.right_back);
        initProgressViews();

        applyTheme();
        initMenus();
        readProgress = (LinearLayout) findViewById(R.id.read_progress);
        loadingImage = (ImageView) findViewById(R.id.iv_loading);
        loadingText = (TextView) findViewById(R.id.tv_loading_text);
        hideMenu();
        initBookCatalog();
        showReadGuide();
    }

    /**
     * Shown only while isReadFirstStart is set. The first touch removes it and clears the flag, so
     * it appears once. Removing it with the back key leaves the flag set.
     */
    private void showReadGuide() {
        if(AppSettings.getInstance().isReadFirstStart()){
            guideView = View.inflate(activity, R.layout.view_read_guide, null);
            rootView.addView(guideView);
            guideView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    rootView.removeView(guideView);
                    AppSettings.getInstance().setReadFirstStart(false);
                    guideView = null;
                    return true;
                }
            });
        }
    }


    /**
     * The title bar fills rootView at the top and the bottom bar wraps its content at the bottom.
     * Both are added after progressView, so they are drawn above it.
     */
    private void initMenus() {
        menuView = new ReadTitleBar(activity);
        menuView.setListener(menuListener);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP;
        rootView.addView(menuView.getTitleBar(), params);

        bottomBar = new BottomBarView(activity);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.BOTTOM;
        bottomBar.setListener(bottomBarListener);
        rootView.addView(bottomBar.getView(),lp2);
    }

    private void initProgressViews() {
        progressView = LayoutInflater.from(activity).inflate(R.layout.view_read_progress,
                null);

        progressLoadFail = (LinearLayout) progressView
                .findViewById(R.id.progress_loadfail);
        loadFailText = (TextView) progressView
                .findViewById(R.id.load_txt_fail);
        loadFailButton = (Button) progressView.findViewById(R.id.load_fail);
        progressLayout = progressView.findViewById(R.id.progress_lay);
        progressLayout.setVisibility(View.INVISIBLE);

        pageIndexLeft = (TextView) progressView
                .findViewById(R.id.page_index_left);
        pageIndexRight = (TextView) progressView
                .findViewById(R.id.page_index_right);
        timeView = (TextView) progressView.findViewById(R.id.time);
        chapterName = (TextView) progressView
                .findViewById(R.id.chapter_name);
        batteryView = (TextView) progressView.findViewById(R.id.battery);
        rootView.addView(progressView);
    }

    /**
     * Posted through uiHandler, so HtmlInfoTask can call it from its worker thread. The spinner is
     * brought to the front and its text is reset each time.
     */
    private void showLoadingDialog() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.log(logTag, "showZBDialog--------------------------------");
                loadingImage.startAnimation(rotateAnimation);
                readProgress.setVisibility(View.VISIBLE);
                readProgress.bringToFront();
                loadingText.setText("正在加载中...");
            }
        });
    }

    private void hideLoadingDialog() {
        // Also posted through uiHandler, so it runs after any show request posted earlier.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (readProgress != null) {
                    Logger.log(logTag, "hideZBDialog--------------------------------");
                    readProgress.setVisibility(View.GONE);
                    loadingImage.clearAnimation();
                }
            }
        });
    }

    /**
     * 刷新页码页数、章节名、html加载
     */
    public void refreshPageInfo() {
        // The body runs through runOnUiThread, so HtmlInfoTask can call this from its worker
        // thread. Any exception, for example an index outside the catalog, only hides the spinner
        // and is logged.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Logger.log(logTag, "HtmlOrPageChanged run...");
                    bottomBar.setProgress(ReadView.getHtmlIndex());
                    readView.bookmarkBuffer = "";
                    readView.bookmarkPids = null;
                    menuView.setHighlighted(readView.hasBookmarkOnPage());
                    // The page total is the section count rounded up to an even number, (n + 1) /
                    // 2 * 2, for two-page spreads. With 5 sections the total is 6. Page index 4
                    // shows "5/6" on the left and "6/6" on the right. Page index 5 shows "6/6" on
                    // the left and leaves the right blank, because 6 < 7.
                    if ((ReadDataManager.getInstance().getItems()
                            .get(ReadView.getHtmlIndex()).sections.size() + 1) / 2 * 2 < ReadView
                            .getPageIndex() + 1) {
                        pageIndexLeft.setText("");
                    } else {
                        pageIndexLeft.setText((ReadView.getPageIndex() + 1)
                                + "/"
                                + (ReadDataManager.getInstance().getItems()
                                .get(ReadView.getHtmlIndex()).sections.size() + 1)
                                / 2 * 2);
                    }

                    if ((ReadDataManager.getInstance().getItems()
                            .get(ReadView.getHtmlIndex()).sections.size() + 1) / 2 * 2 < ReadView
                            .getPageIndex() + 2) {
                        pageIndexRight.setText("");
                    } else {
                        pageIndexRight.setText((ReadView.getPageIndex() + 2)
                                + "/"
                                + (ReadDataManager.getInstance().getItems()
                                .get(ReadView.getHtmlIndex()).sections.size() + 1)
                                / 2 * 2);
                    }

                    chapterName.setText(ReadDataManager.getInstance()
                            .getItems().get(ReadView.getHtmlIndex()).subtitle);
                    // The page is shown only when ReadDataManager can load it and page cache 2
                    // reports loadState 1. Otherwise the chapter is recorded in failHtmlIndex and
                    // fetched by HtmlContentLoader, whose 430 or 431 reply continues the flow.
                    if (ReadDataManager.canLoadPage(activity,
                            ReadView.getHtmlIndex(),
                            ReadView.getPageIndex())
                            && (PageBitmapCache.getInstance(2).loadState == 1)) {
                        readView.setVisibility(View.VISIBLE);
                        progressLoadFail.setVisibility(View.INVISIBLE);
                        readView.invalidate();
                        hideLoadingDialog();
                    } else {
                        readView.setVisibility(View.INVISIBLE);
                        showLoadingDialog();
                        progressLoadFail.setVisibility(View.INVISIBLE);
                        failHtmlIndex = ReadView.getHtmlIndex();
                        new HtmlContentLoader(activity, uiHandler, isBuy,
                                ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex())).start();
                    }
                } catch (Exception e) {
                    hideLoadingDialog();
                    Logger.log(logTag, "HtmlOrPageChanged... exception = "+ e.getMessage());
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no catalog loaded, nothing below can index chapters, so the catalog failure state
        // is shown instead.
        if (ReadDataManager.getInstance().getItems() == null
                || ReadDataManager.getInstance().getItems().size() == 0) {
            showLoadFailure(true);
            return;
        }
        // For request 1987 with a chapter in "pageIndex", the faq start flag and position fields
        // are set and HtmlInfoTask reopens there. startFromFaq is set whenever data is present,
        // even without a chapter.
        if (requestCode == 1987) {
            if (data != null) {
                startFromFaq = true;
                if (data.getIntExtra("pageIndex", -1) != -1) {
                    htmlIndex = data.getIntExtra("pageIndex", -1);
                    offset = data.getIntExtra("offset", 0);
                    pid = data.getStringExtra("pid");
                    readView.setHtmlIndex(htmlIndex);
                    new HtmlInfoTask().start();
                }
            }
        }
        // Runs for every request code. Notes are reloaded, page bitmaps recycled and the labels
        // refreshed, since the other screen may have changed notes or marks.
        ReadNoteStore.getInstance(1).load(
                PageExtra.getMemberId());
        ReadNoteStore.getInstance(2).load(
                PageExtra.getMemberId());
        ReadNoteStore.getInstance(3).load(
                PageExtra.getMemberId());
        PageBitmapCache.recycleAll();
        readView.setPageIndex(ReadView.getPageIndex());
        readView.setVisibility(View.VISIBLE);
        readView.invalidate();
        readView.bookmarkBuffer = "";
        readView.bookmarkPids = null;
        menuView.setHighlighted(readView.hasBookmarkOnPage());
        refreshPageInfo();
        loadFailButton.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
        // Request 1988 with isCommitPaper reloads page cache 2 and refreshes again, so the page
        // shows the submitted state.
        if (requestCode == 1988 && data != null) {
            if (data.getBooleanExtra("isCommitPaper", false)) {
                PageBitmapCache.getInstance(2).reload(this);
                refreshPageInfo();
            }
        }
    }

    @Override
    protected void setListeners() {
        // Connects ReadView events and the retry button to the listeners defined above.
        readView.setReadViewActionListener(readViewListener);
        loadFailButton.setOnClickListener(errorClickListener);
    }

    @Override
    protected void setContentLayout() {
        Logger.log(ReadActivity.class.getSimpleName(), "setContentView...");
        // Screen metrics are set up first, because loadBitmaps decodes the background at
        // ReadPaints.screenWidth by screenHeight.
        ReadPaints.initScreen(getApplicationContext());

        // 处理开书的参数
        int htmlLoadIndex = readIntentExtras();

        // The system screen timeout must be saved before applyReadSettings overwrites it, since
        // onPause restores this saved value.
        loadReadConfig();
        applyReadSettings();

        loadBitmaps();
        setContentView(R.layout.activity_read_main);
        readView = (ReadView) findViewById(R.id.read);
        // Index 0 is the default. An explicit chapter from the intent replaces it, becomes the
        // failure index and sets startFromDetail, so the first HtmlInfoTask takes its detail
        // branch.
        readView.setHtmlIndex(0);
        ReadActivity.startFromDetail = false;
        if (htmlLoadIndex != -1) {
            // 打开指定的章节
            readView.setHtmlIndex(htmlLoadIndex);
            failHtmlIndex = htmlLoadIndex;
            ReadActivity.startFromDetail = true;
        }
    }

    /**
     * Static and shared by every reader instance. readIntentExtras sets it and onDestroy sets it
     * to null.
     */
    public static String bookId;
    public static String bookName;

    /**
     * Static bitmaps decoded in loadBitmaps and recycled and nulled in onDestroy. reloadPage
     * replaces backgroundBitmap when the theme or night mode changes.
     */
    public static Bitmap backgroundBitmap;
    public static Bitmap noteLogoBitmap;
    public static Bitmap questionButtonBitmap;
    public static Bitmap waveLineBitmap;

    private void loadBitmaps() {
        // The background is black in night mode, otherwise the current theme's drawable. It is
        // sampled down toward screen size, while the three small images are decoded at full size.
        backgroundBitmap = decodeSampledBitmap(
                (AppSettings.getInstance().isNightModel() ? R.drawable.black
                        : ReadThemes.themeBackgroundDrawables[AppSettings.getInstance().getReadTheme()]),
                ReadPaints.screenWidth, ReadPaints.screenHeight);

        noteLogoBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.read_note_logo);

        questionButtonBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.read_btn_put_questions_normal);

        waveLineBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.read_img_waveline);
    }

    /**
     * 处理开书的参数
     *
     * @return 要打开的章节序号，没有指定时为-1
     */
    private int readIntentExtras() {
        // Both roots are read again on each open because the storage directory may have changed.
        // In the faq case a found action overrides the book, chapter, offset and pid and sets
        // isBuy to true. Without a book id the activity finishes, but the chapter index is still
        // returned.
        purchasedBookRoot = AppConfig.getBookDirPath();
        trialBookRoot = AppConfig.getTryDirPath();
        bookName = this.getIntent().getStringExtra("bookName");
        isBuy = this.getIntent().getBooleanExtra("isBuy", false);
        String from = this.getIntent().getStringExtra("from");
        String oid = this.getIntent().getStringExtra("oid");
        String bookId1 = this.getIntent().getStringExtra("bookId");
        // Despite its name, the "pageIndex" extra is a chapter (html) index. Here and in the
        // htmlIndex field above, it is passed to setHtmlIndex.
        int htmlIndex = this.getIntent().getIntExtra("pageIndex", -1);
        if (StringUtils.isNotEmpty(from) && from.equals("faq")
                && StringUtils.isNotEmpty(oid)) {
            startFromFaq = true;
            String memberId = PageExtra.getMemberId();
            ReadAction readAction = noteManager.findAction(memberId, oid);
            if (readAction != null) {
                bookId1 = readAction.bookId;
                htmlIndex = readAction.htmlIndex;
                offset = readAction.startOffSet;
                pid = readAction.pid;
                isBuy = true;
            }
        }
        if (StringUtils.isNotEmpty(bookId1)) {
            bookId = bookId1;
        } else {
            this.finish();
        }
        return htmlIndex;
    }

    @Override
    protected void afterBindListeners() {
        // Starts the rest timer and reads the limit from restTimeMillis at the stored reminder
        // index. updateClock compares elapsed reading time against this limit.
        lastReadTime = System.currentTimeMillis();
        readLimitMillis = ReadSettingPanel.restTimeMillis[AppSettings.getInstance().getRestReminder()];
    }

    private void initBookCatalog() {
        Logger.log(logTag, "initBookCatalog...");
        // The path is external storage + purchased or trial book path + / + bookId, so the right
        // copy depends on isBuy and on bookId already being set by readIntentExtras.
        String parent = Environment.getExternalStorageDirectory().toString()
                + File.separator;
        String child = File.separator + bookId;
        loadBook(parent + (isBuy ? AppConfig.getBookPath() : AppConfig.getTryPath()) + child);
    }

    private void loadBook(String bookPath) {
        Logger.log(logTag, "getBookDirectory...");
        // A local catalog file is parsed right away. Otherwise the catalog is requested, and a
        // successful reply calls initBookCatalog again so it is read from disk.
        File file = findBookFile(bookPath);
        Logger.log(logTag, "getBookDirectory... file = " + file);
        if ((file != null) && file.exists()) {
            Logger.log(logTag, "getBookDirectory... loading from local file");
            // 本地已经存在，加载本地目录
            ReadDataManager.getInstance().load(file.getAbsolutePath(), bookId);
            // The bottom bar's range is updated right after parsing, so seeking uses the new item
            // list.
            bottomBar.updateMax();
            // An empty parse deletes the file, so the next attempt requests the catalog from the
            // network instead of reading the same file again.
            if (ReadDataManager.getInstance().getItems() == null
                    || ReadDataManager.getInstance().getItems().size() == 0) {
                // The path is forgotten too, so the file fetched again is parsed again.
                ReadDataManager.getInstance().filePath = null;
                file.delete();
                showLoadFailure(true);
                return;
            }
            new HtmlInfoTask().start();
        } else {
            Logger.log(logTag, "getBookDirectory... loading from net");
            // The request carries the book id, the current time and an MD5 signature over book id,
            // time and the personal key, built into the query string by StringUtils.buildUrl.
            String time = DateUtil.formatDateTime(new Date());
            // bookid + time + personkey
            String pkey = Md5Util.md5Hex(bookId + time
                    + AppConfig.getPersonalKey());
            Map<String, String> map = new HashMap<>();
            map.put("pkey", pkey);
            map.put("time", time);
            map.put("ebookid", bookId);
            String url = AppConfig.getMemberApi() + ApiUrls.ebookContentApi;
            String httpRequestUrl = StringUtils.buildUrl(url, map);
            EbookCatalogRequest catalogRequest = new EbookCatalogRequest(bookId,
                    PageExtra.isAutoPlay(), isBuy, httpRequestUrl,
                    new Response.Listener<Boolean>() {
                        @Override
                        public void onResponse(Boolean isSucces) {
                            // A false result and a network error both end in the catalog failure
                            // state, whose retry text calls initBookCatalog again.
                            if (isSucces) {
                                initBookCatalog();
                            } else {
                                showLoadFailure(true);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showLoadFailure(true);

                }
            });
            BaseApplication.getInstance().getRequestQueue().add(catalogRequest);
        }
    }

    private void loadReadConfig() {
        // Saves the system screen-off timeout once per open. saveReadSettings restores it.
        savedScreenOffTimeout = ScreenUtil.getScreenOffTimeout(this);
    }

    private void applyReadSettings() {
        // Brightness and timeout come from the stored settings. The timeout is looked up in
        // screenTimeoutMillis by its saved index.
        ScreenUtil
                .setScreenBrightness(this, AppSettings.getInstance().getBrightness());
        ScreenUtil.setScreenOffTimeout(this,
                ReadSettingPanel.screenTimeoutMillis[AppSettings.getInstance().getReadTimeOut()]);
    }

    private void saveReadSettings() {
        ScreenUtil.setScreenOffTimeout(this, savedScreenOffTimeout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // When dismissOverlay returns false the back key is consumed. When it returns
                // true, the settings panel, note popup and list popup are closed one per press in
                // that order. The guide is removed without consuming the key, so the same press
                // also reaches the default back handling.
                if (readView.dismissOverlay()) {
                    if (settingPanel != null && settingPanel.isShowing()) {
                        settingPanel.hide();
                        return true;
                    }
                    if (noteDialog != null && noteDialog.isShowing()) {
                        noteDialog.hide();
                        return true;
                    }
                    if (faqPopup != null && faqPopup.isShown()) {
                        faqPopup.hide();
                        return true;
                    }
                    if (guideView != null) {
                        rootView.removeView(guideView);
                        guideView = null;
                    }
                    return super.onKeyDown(keyCode, event);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Searches the directory tree for the catalog file by comparing each lowercased file name with
     * AppConfig.getListFileName(). It returns null when the directory cannot be listed.
     */
    public File findBookFile(String parent) {
        File list = null;
        File[] files = new File(parent).listFiles();
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                list = findBookFile(files[i].getAbsolutePath());
            } else {
                String fileName = files[i].getName().toLowerCase();
                if (AppConfig.getListFileName().equals(fileName)) {
                    String fullname = files[i].getAbsolutePath();
                    System.out.println("FilePath::" + fullname);
                    list = new File(fullname);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Applies settings changes after the 500 ms debounce. A layout change (needRelayout) clears
     * notes, page bitmaps, selections, item caches and paint caches, then re-lays out the chapter
     * on HtmlInfoTask. A display change alone (needRedraw) re-themes and redraws the current
     * pages in place.
     */
    private void reloadPage(boolean needRedraw, boolean needRelayout) {
        // The flag stays set while this method runs, so the 257 handler defers new changes. It is
        // cleared as soon as HtmlInfoTask has been started, not when the task finishes.
        reloading = true;
        if (needRelayout) {
            if (needRedraw) {
                // The new background is decoded while the old one stays in previousBitmap. In the
                // relayout branch the 255 or 256 handler recycles it after the task ends.
                applyTextColor();
                applyTheme();
                int drawableId = (AppSettings.getInstance()
                        .isNightModel() ? R.drawable.black : ReadThemes.themeBackgroundDrawables[AppSettings
                        .getInstance().getReadTheme()]);
                readView.setVisibility(View.INVISIBLE);
                previousBitmap = backgroundBitmap;
                backgroundBitmap = decodeSampledBitmap(drawableId,
                        ReadPaints.screenWidth, ReadPaints.screenHeight);
                ReadPaints.clearPaints();
            }
            // With no failed chapter and no start flag set, HtmlInfoTask takes its last branch and
            // reopens the chapter and section from the saved reading record.
            failHtmlIndex = -1;
            readView.setVisibility(View.INVISIBLE);
            ReadNoteStore.getInstance(1).load(
                    PageExtra.getMemberId());
            ReadNoteStore.getInstance(2).load(
                    PageExtra.getMemberId());
            ReadNoteStore.getInstance(3).load(
                    PageExtra.getMemberId());
            // A relayout drops every cache that depends on text metrics (page bitmaps, selections,
            // item caches, paint caches) before the chapter is laid out again.
            PageBitmapCache.recycleAll();
            TextSelection.clearAll();
            ReadDataManager.getInstance().clearItemCaches();
            ReadPaints.clearCache();
            new HtmlInfoTask().start();
        } else {
            // A display-only change keeps the current layout. Paints and page bitmaps are rebuilt
            // and the current page is set again, so it redraws with the new colours and
            // background, and then the old background is recycled.
            if (needRedraw) {
                applyTextColor();
                applyTheme();
                int drawableId = (AppSettings.getInstance()
                        .isNightModel() ? R.drawable.black : ReadThemes.themeBackgroundDrawables[AppSettings
                        .getInstance().getReadTheme()]);
                readView.setVisibility(View.INVISIBLE);
                previousBitmap = backgroundBitmap;
                backgroundBitmap = decodeSampledBitmap(drawableId,
                        ReadPaints.screenWidth, ReadPaints.screenHeight);
                ReadPaints.clearPaints();
                ReadNoteStore.getInstance(1).load(
                        PageExtra.getMemberId());
                ReadNoteStore.getInstance(2).load(
                        PageExtra.getMemberId());
                ReadNoteStore.getInstance(3).load(
                        PageExtra.getMemberId());
                PageBitmapCache.recycleAll();
                readView.setPageIndex(ReadView.getPageIndex());
                refreshPageInfo();
                readView.invalidate();
                readView.setVisibility(View.VISIBLE);
                if (previousBitmap != null) {
                    previousBitmap.recycle();
                    previousBitmap = null;
                }
            }
        }
        reloading = false;
    }

    // 更新时间，并按设置提醒休息
    private void updateClock() {
        // "hh" is a 12-hour clock, so 15:07 is shown as 03:07.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm");
        timeView.setText(format.format(new Date()));
        // When the limit has passed, the timer restarts and a toast shows the configured label. An
        // entry of -1 suppresses the toast, and since any elapsed time exceeds -1, the timer is
        // then simply reset on every tick.
        if (System.currentTimeMillis() - lastReadTime > readLimitMillis) {
            lastReadTime = System.currentTimeMillis();
            if (ReadSettingPanel.restTimeMillis[AppSettings.getInstance().getRestReminder()] != -1) {
                Toast.makeText(activity,
                        "你已经连续学习了"
                                + ReadSettingPanel.restTimeLabels[AppSettings.getInstance().getRestReminder()]
                                + ",请注意休息。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The title bar and bottom bar are always shown or hidden together.
     */
    public void hideMenu() {
        bottomBar.hide();
        menuView.hideTitleBar();
    }

    public void showMenu() {
        bottomBar.show();
        menuView.showTitleBar();
    }

    public boolean isMenuVisible() {
        // Reads only the bottom bar, which works because showMenu and hideMenu change both bars
        // together.
        return bottomBar.getView().getVisibility() == View.VISIBLE;
    }

    @Override
    protected void initData() {
        // Starts the entry sync. The exit sync runs in onStop.
        syncBook("synctime_read_in");
    }

    private void showLoadFailure(boolean isNetWorkFail) {
        // Clears the bookmark highlight. Network failure looks up the panel views again and sets
        // the catalog failure text. Otherwise the chapter in failHtmlIndex, when valid, sets the
        // title and picks the purchase text (not bought and not locked) or the retry text with a
        // visible button. These texts must match the ones errorClickListener compares.
        menuView.setHighlighted(false);
        if (isNetWorkFail) {
            progressLoadFail = (LinearLayout) findViewById(R.id.progress_loadfail);
            loadFailText = (TextView) findViewById(R.id.load_txt_fail);
            loadFailButton = (Button) progressView.findViewById(R.id.load_fail);
            loadFailText.setText("加载失败，请检查网络后重试");
        } else {
            if (failHtmlIndex >= 0
                    && failHtmlIndex < ReadDataManager
                    .getInstance().getItems()
                    .size()) {
                chapterName.setText(ReadDataManager.getInstance()
                        .getItems().get(failHtmlIndex).subtitle);
                if (!isBuy
                        && !ReadDataManager.getInstance().getItems()
                        .get(failHtmlIndex).locked) {
                    loadFailText.setText("非试读章节，点击去购买。");
                } else {
                    loadFailText.setText("获取内容失败，点击重试。");
                    loadFailButton.setVisibility(View.VISIBLE);
                }
            } else {
                loadFailText.setText("获取内容失败，点击重试。");
                loadFailButton.setVisibility(View.VISIBLE);
            }
        }
        // In every case the page and progress views are hidden and the failure panel is shown,
        // after the spinner has been hidden.
        readView.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
        hideLoadingDialog();
        progressLoadFail.setVisibility(View.VISIBLE);
    }

    private void applyTheme() {
        // Night mode paints both side strips black. Theme 0 sets the root background and hides the
        // strips. Other themes paint the strips with the theme drawable. Overlay label colours are
        // white at night and otherwise come from themeTextColors.
        int theme = AppSettings.getInstance().getReadTheme();
        if (AppSettings.getInstance().isNightModel()) {
            leftBack.setBackgroundResource(R.drawable.black);
            rightBack.setBackgroundResource(R.drawable.black);
            leftBack.setVisibility(View.VISIBLE);
            rightBack.setVisibility(View.VISIBLE);
        } else if (AppSettings.getInstance().getReadTheme() == 0) {
            rootView.setBackgroundResource(ReadThemes.themeBackgroundDrawables[theme]);
            leftBack.setVisibility(View.INVISIBLE);
            rightBack.setVisibility(View.INVISIBLE);
        } else {
            leftBack.setBackgroundResource(ReadThemes.themeBackgroundDrawables[theme]);
            rightBack.setBackgroundResource(ReadThemes.themeBackgroundDrawables[theme]);
            leftBack.setVisibility(View.VISIBLE);
            rightBack.setVisibility(View.VISIBLE);
        }
        String leftText = "#ffffff";
        if (AppSettings.getInstance().isNightModel()) {
            leftText = "#ffffff";
        } else {
            leftText = ReadThemes.themeTextColors[theme];
        }
        pageIndexLeft.setTextColor(Color.parseColor(leftText));
        pageIndexRight.setTextColor(Color.parseColor(leftText));
        chapterName.setTextColor(Color.parseColor(leftText));
        batteryView.setTextColor(Color.parseColor(leftText));
        timeView.setTextColor(Color.parseColor(leftText));

    }

    private void updateBattery(int batteryLevel) {
        // Picks white icons for night mode and themes 1 and 3. The index rounds to the nearest
        // tenth: level 47 gives (47 + 5) / 10 = 5, and level 100 gives 105 / 10 = 10, the last of
        // the 11 icons.
        if (AppSettings.getInstance().isNightModel()) {
            batteryView
                    .setBackgroundResource(whiteBatteryIcons[((batteryLevel + 5)) / 10]);
        } else if (AppSettings.getInstance().getReadTheme() == 1
                || AppSettings.getInstance().getReadTheme() == 3) {
            batteryView
                    .setBackgroundResource(whiteBatteryIcons[((batteryLevel + 5)) / 10]);
        } else {
            batteryView.setBackgroundResource(batteryIcons[((batteryLevel + 5)) / 10]);
        }
    }

    private void applyTextColor() {
        // Overlay labels get a fixed grey at night, otherwise the theme's entry in
        // themeDividerColors.
        String color = "#bcbfbe";
        if (AppSettings.getInstance().isNightModel()) {
            color = "#bcbfbe";
        } else {
            color = ReadThemes.themeDividerColors[AppSettings.getInstance().getReadTheme()];
        }
        pageIndexLeft.setTextColor(Color.parseColor(color));
        pageIndexRight.setTextColor(Color.parseColor(color));
        timeView.setTextColor(Color.parseColor(color));
        batteryView.setTextColor(Color.parseColor(color));
        chapterName.setTextColor(Color.parseColor(color));
    }


    public Bitmap decodeSampledBitmap(int resId, int reqWidth, int reqHeight) {
        // Two passes: the first only reads the image size into options, and the second decodes
        // using the sample size computed from that size.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(getResources(), resId, options);
    }

    /**
     * Returns 1 when the image fits. Otherwise the shorter dimension sets the ratio: a 2048x1536
     * image for 1280x800 gives round(1536 / 800) = 2, and a 1200x1920 image for 800x1280 gives
     * round(1200 / 800) = 2.
     */
    public int calculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

        }
        return inSampleSize;
    }

    /**
     * Worker thread that chooses one chapter and lays out its pages from the local file rootDir +
     * bookId + "/htm/" + the last path segment of the item's htmlPath. Branches are tried in
     * order: explicit chapter from the intent, faq position, previously failed chapter, saved
     * reading record, first chapter. It then posts 255 on success or 256 on failure. UI changes go
     * through showLoadingDialog and refreshPageInfo, which both move their work to the UI thread.
     */
    class HtmlInfoTask extends Thread {

        @Override
        public void run() {
            boolean loadResult = false;
            Logger.log(logTag, "getCruHtmlInfoTask run...");
            showLoadingDialog();
            // The explicit chapter opens at page 0. The flag is cleared afterwards, so later runs
            // of this task do not reopen that chapter.
            if (ReadView.getHtmlIndex() != -1
                    && ReadActivity.startFromDetail) {
                Logger.log(logTag,
                        "getCruHtmlInfoTask run...if(ReadView.getHtmlIndex() != -1 && START_FROM_DETAIL)");
                // 打开指定章节
                if (ReadDataManager.getInstance().getItems() != null
                        && ReadDataManager.getInstance().getItems().size() > 0) {
                    try {
                        String filename = "";
                        if (ReadDataManager.getInstance().getItems()
                                .get(ReadView.getHtmlIndex()) != null
                                && ReadDataManager.getInstance().getItems()
                                .get(ReadView.getHtmlIndex()).htmlPath != null) {
                            String[] s = ReadDataManager.getInstance().getItems()
                                    .get(ReadView.getHtmlIndex()).htmlPath
                                    .split("/");
                            if (s != null && s.length > 0) {
                                filename = s[s.length - 1];
                            }
                        }
                        String rootDir = (isBuy ? purchasedBookRoot : trialBookRoot)
                                + "/" + bookId + "/htm/";

                        String htmlPath = rootDir + filename;

                        String content = ScreenUtil.readFileText(htmlPath,
                                isBuy);

                        loadResult = ReadDataManager.getInstance().getItems()
                                .get(ReadView.getHtmlIndex())
                                .loadPages(activity, content);
                        readView.setPageIndex(0);
                        refreshPageInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log(logTag, "getCruHtmlInfoTask e = " + e.getMessage());
                    }
                } else {
                    loadResult = false;
                }
                ReadActivity.startFromDetail = false;
            } else if (ReadView.getHtmlIndex() != -1 && ReadActivity.startFromFaq) {
                Logger.log(logTag,
                        "getCruHtmlInfoTask run...else if(ReadView.getHtmlIndex()!=-1&&START_FROM_FAQ)");

                // 从faq进入阅读，按记录位置定位
                failHtmlIndex = htmlIndex;
                readView.setHtmlIndex(htmlIndex);
                if (ReadDataManager.getInstance().getItems() != null
                        && ReadDataManager.getInstance().getItems().size() > htmlIndex) {
                    try {
                        String filename = "";
                        if (ReadDataManager.getInstance().getItems()
                                .get(htmlIndex) != null
                                && ReadDataManager.getInstance().getItems()
                                .get(htmlIndex).htmlPath != null) {
                            String[] s = ReadDataManager.getInstance().getItems()
                                    .get(htmlIndex).htmlPath.split("/");
                            if (s != null && s.length > 0) {
                                filename = s[s.length - 1];
                            }
                        }
                        String rootDir = (isBuy ? purchasedBookRoot : trialBookRoot)
                                + "/" + bookId + "/htm/";

                        String htmlPath = rootDir + filename;

                        String content = ScreenUtil.readFileText(htmlPath,
                                isBuy);
                        loadResult = ReadDataManager.getInstance().getItems()
                                .get(htmlIndex)
                                .loadPages(activity, content);
                        readView.setHtmlIndex(htmlIndex);
                        // pid "0" opens the first page. Any other value runs the same section scan
                        // as onNewIntent.
                        if (pid.equalsIgnoreCase("0")) {
                            readView.setPageIndex(0);
                            refreshPageInfo();
                        } else {
                            // 根据每个html下的section片段来加载
                            int sectionIndex = -1;
                            for (int i = 0; i < ReadDataManager.getInstance().getItems()
                                    .get(ReadView.getHtmlIndex())
                                    .getSections(activity).size(); i++) {
                                int index = ReadDataManager
                                        .getInstance().getItems()
                                        .get(ReadView.getHtmlIndex()).sections.get(i).pieceIndex;
                                if (ReadNoteStore.compareSectionIds(ReadDataManager
                                        .getInstance()
                                        .getItems()
                                        .get(ReadView
                                                .getHtmlIndex())
                                        .getPages(activity)
                                        .get(index).text,
                                        pid) == 0) {
                                    if (ReadDataManager
                                            .getInstance()
                                            .getItems()
                                            .get(ReadView
                                                    .getHtmlIndex()).sections.get(i).startOffset > offset) {
                                        sectionIndex = i - 1;
                                        break;
                                    }
                                } else if (ReadNoteStore.compareSectionIds(
                                        ReadDataManager
                                                .getInstance()
                                                .getItems()
                                                .get(ReadView
                                                        .getHtmlIndex())
                                                .getPages(
                                                        activity)
                                                .get(index).text,
                                        pid) > 0) {
                                    sectionIndex = i - 1;
                                    break;
                                }
                            }

                            readView.setPageIndex(sectionIndex == -1 ? ReadDataManager
                                    .getInstance()
                                    .getItems()
                                    .get(ReadView
                                            .getHtmlIndex()).sections.size() - 1
                                    : sectionIndex);
                            refreshPageInfo();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log(logTag, "getCruHtmlInfoTask run...ex = " + e.getMessage());
                        readView.setHtmlIndex(htmlIndex);
                        readView.setPageIndex(0);
                    }
                } else {
                    loadResult = false;
                }
                // Cleared whatever the result, so the next run falls through to the later
                // branches.
                ReadActivity.startFromFaq = false;
            } else if (failHtmlIndex >= 0
                    && failHtmlIndex < ReadDataManager.getInstance()
                    .getItems().size()) {
                Logger.log(logTag,
                        "getCruHtmlInfoTask run...//加载失败，重新加载     failHtmIndex = "
                                + failHtmlIndex);
                // 加载失败，重新加载
                try {
                    String filename = "";
                    if (ReadDataManager.getInstance().getItems()
                            .get(failHtmlIndex) != null
                            && ReadDataManager.getInstance().getItems()
                            .get(failHtmlIndex).htmlPath != null) {
                        String[] s = ReadDataManager.getInstance().getItems()
                                .get(failHtmlIndex).htmlPath.split("/");
                        if (s != null && s.length > 0) {
                            filename = s[s.length - 1];
                        }
                    }

                    String rootDir = (isBuy ? purchasedBookRoot : trialBookRoot)
                            + "/" + bookId + "/htm/";

                    String htmlPath = rootDir + filename;

                    String content = ScreenUtil.readFileText(htmlPath, isBuy);

                    loadResult = ReadDataManager.getInstance().getItems()
                            .get(failHtmlIndex)
                            .loadPages(activity, content);
                    readView.setHtmlIndex(failHtmlIndex);
                    readView.setPageIndex(0);
                    refreshPageInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log(logTag, "getCruHtmlInfoTask e = " + e.getMessage());
                }
            } else {
                Logger.log(logTag,
                        "getCruHtmlInfoTask run..normal loading else 根据数据库阅读记录加载  failHtmIndex = "
                                + failHtmlIndex);
                // 正常加载阅读记录
                Map<String, Object> record = noteManager.getReadRecord(PageExtra
                        .getMemberId(), bookId);
                Integer html_index = null;
                Integer pid = null;
                if (record != null && record.get("html_index") != null
                        && record.get("pid") != null) {
                    html_index = (Integer) record.get("html_index");
                    pid = Integer.parseInt((String) record.get("pid"));
                }
                if (html_index != null && pid != null && !ReadActivity.startFromDetail) {
                    Logger.log(logTag,
                            "getCruHtmlInfoTask run..if (html_index != null && pid != null && !ReadActivity.START_FROM_DETAIL)");

                    failHtmlIndex = html_index;
                    readView.setHtmlIndex(html_index);
                    if (ReadDataManager.getInstance().getItems() != null
                            && ReadDataManager.getInstance().getItems().size() > html_index) {
                        try {
                            String filename = "";
                            if (ReadDataManager.getInstance().getItems()
                                    .get(html_index) != null
                                    && ReadDataManager.getInstance().getItems()
                                    .get(html_index).htmlPath != null) {
                                String[] s = ReadDataManager.getInstance().getItems()
                                        .get(html_index).htmlPath.split("/");
                                if (s != null && s.length > 0) {
                                    filename = s[s.length - 1];
                                }
                            }
                            String rootDir = (isBuy ? purchasedBookRoot
                                    : trialBookRoot)
                                    + "/" + bookId + "/htm/";

                            String htmlPath = rootDir + filename;

                            String content = ScreenUtil.readFileText(
                                    htmlPath, isBuy);
                            loadResult = ReadDataManager.getInstance()
                                    .getItems().get(html_index)
                                    .loadPages(activity, content);
                            readView.setHtmlIndex(html_index);
                            if (pid == 0) {
                                readView.setPageIndex(0);
                                refreshPageInfo();
                            } else {
                                // Picks the section before the first one whose pieceIndex exceeds
                                // pid. With pieceIndex values 0, 12, 30 and pid 20 the scan stops
                                // at i = 2 and opens section 1. If no section exceeds pid, the
                                // last section is opened.
                                int sectionIndex = -1;
                                for (int i = 0; i < ReadDataManager.getInstance()
                                        .getItems()
                                        .get(ReadView.getHtmlIndex()).sections.size(); i++) {
                                    if (ReadDataManager
                                            .getInstance()
                                            .getItems()
                                            .get(ReadView
                                                    .getHtmlIndex()).sections.get(i).pieceIndex > pid) {
                                        sectionIndex = i - 1;
                                        break;
                                    }
                                }

                                readView.setPageIndex(sectionIndex == -1 ? ReadDataManager
                                        .getInstance()
                                        .getItems()
                                        .get(ReadView
                                                .getHtmlIndex()).sections.size() - 1
                                        : sectionIndex);
                                refreshPageInfo();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.log(logTag, "getCruHtmlInfoTask e = " + e.getMessage());
                            readView.setHtmlIndex(html_index);
                            readView.setPageIndex(0);
                        }
                    }
                } else {
                    Logger.log(logTag,
                            "getCruHtmlInfoTask run..Line 1179 else");
                    // 从开头加载
                    if (ReadDataManager.getInstance().getItems() != null
                            && ReadDataManager.getInstance().getItems().size() > 0) {
                        // Set before the load, so a failure message names chapter 0 and a retry
                        // reloads it.
                        failHtmlIndex = 0;
                        try {
                            String filename = "";
                            if (ReadDataManager.getInstance().getItems()
                                    .get(0) != null
                                    && ReadDataManager.getInstance().getItems()
                                    .get(0).htmlPath != null) {
                                String[] s = ReadDataManager.getInstance().getItems()
                                        .get(0).htmlPath.split("/");
                                if (s != null && s.length > 0) {
                                    filename = s[s.length - 1];
                                }
                            }
                            String rootDir = (isBuy ? purchasedBookRoot
                                    : trialBookRoot)
                                    + "/"
                                    + bookId
                                    + "/htm/";

                            String htmlPath = rootDir + filename;

                            String content = ScreenUtil.readFileText(
                                    htmlPath, isBuy);

                            loadResult = ReadDataManager.getInstance()
                                    .getItems().get(0)
                                    .loadPages(activity, content);
                            readView.setHtmlIndex(0);
                            readView.setPageIndex(0);
                            refreshPageInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.log(logTag, "getCruHtmlInfoTask run..Line 1200 ex = "
                                    + e.getMessage());
                        }
                    }
                }
            }
            Logger.log(logTag, "getCruHtmlInfoTask run...isSuecce = " + loadResult);
            // The result is posted to uiHandler, which handles it on the UI thread.
            if (loadResult == true) {
                uiHandler.sendEmptyMessage(255);
            } else {
                uiHandler.sendEmptyMessage(256);
            }
            // Thread.run with no target Runnable does nothing.
            super.run();
        }

    }

}
