/*
 * Builds the reading screen's title bar from an inflated layout and turns taps on its controls
 * into either calls on a TitleBarListener or direct activity launches from the hosting Activity.
 * Back, add-bookmark, setting and buy taps go through the listener. Catalog, bookmark list, note
 * list, highlight list, wavy-line list, search and FAQ start their screens here with request code
 * 1987, and most of them call onTitleBarTouch first. Showing and hiding slide the bar 80 pixels
 * vertically, and an isAnimating flag shared by both animation listeners drops any show or hide
 * request that arrives mid-slide. setListener must run before the bar is touched, because several
 * handlers call the listener without a null check.
 */
package com.obdera.chinaacc.ebook.pad.read.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.util.EventUtil;
import com.obdera.chinaacc.ebook.pad.app.util.FeatureFlags;
import com.obdera.chinaacc.ebook.pad.faq.ui.BookListFaqAct;
import com.obdera.chinaacc.ebook.pad.read.ui.BookmarkActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.CatalogActivity2;
import com.obdera.chinaacc.ebook.pad.read.ui.NoteListActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.SeachActivity;
import com.obdera.chinaacc.ebook.pad.read.ui.SignListActivity;
import com.obdera.frame.activity.BaseActivity;

/**
 * 阅读界面的标题栏
 *
 */
public class ReadTitleBar {

    /**
     * Root view handed out by getTitleBar. The caller must add it to a layout, since it is
     * inflated without a parent.
     */
    private RelativeLayout titleBarView;
    private ImageButton backButton, searchButton, addMarkButton, settingButton, buyButton;
    private TextView catalogText, bookmarkText, noteText;
    private View searchResultView;

    // 荧光笔、波浪线和答疑按钮
    private TextView highlightText, wavyLinesText, faqText;

    /**
     * Set through setListener. The back, add-mark, setting and buy handlers check it for null, but
     * the touch handler and the list-screen handlers call it directly.
     */
    private TitleBarListener listener;

    /**
     * Used to build intents and also cast to Activity and BaseActivity, so it must be an Activity
     * instance of that kind.
     */
    private Context context;

    // 显示和隐藏标题栏的动画
    private TranslateAnimation showAnimation, hideAnimation;

    // 动画是否正在运行中
    private boolean isAnimating = false;

    /**
     * Wires every control once. ReadActivity.isBuy and FeatureFlags.isAskEnabled() are read only
     * here, so later changes to them do not change the visibility of the buy or FAQ buttons.
     */
    public ReadTitleBar(Context context) {
        this.context = context;
        // With a null parent, the root's layout_* attributes are not applied until the caller
        // attaches the view.
        titleBarView = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.view_titlebar, null);
        titleBarView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN reaches the listener, so one press gives one onTitleBarTouch
                // call instead of one per move or up event. Returning false leaves the event
                // unconsumed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        listener.onTitleBarTouch(v);
                        break;
                }
                return false;
            }
        });
        backButton = (ImageButton) titleBarView.findViewById(R.id.back);
        searchButton = (ImageButton) titleBarView.findViewById(R.id.seach);
        buyButton = (ImageButton) titleBarView.findViewById(R.id.buy);
        addMarkButton = (ImageButton) titleBarView.findViewById(R.id.addmark);
        settingButton = (ImageButton) titleBarView.findViewById(R.id.setting);

        // 已购买的图书隐藏购买按钮
        if (ReadActivity.isBuy) {
            // INVISIBLE rather than GONE keeps the buy button's space in the layout, so views
            // positioned relative to it do not shift.
            buyButton.setVisibility(View.INVISIBLE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
        }

        // 添加点击事件
        backButton.setOnClickListener(backClickListener);
        searchButton.setOnClickListener(searchClickListener);
        addMarkButton.setOnClickListener(addMarkClickListener);
        settingButton.setOnClickListener(settingClickListener);
        buyButton.setOnClickListener(buyClickListener);

        catalogText = (TextView) titleBarView.findViewById(R.id.catalog);
        bookmarkText = (TextView) titleBarView.findViewById(R.id.bookmark);
        noteText = (TextView) titleBarView.findViewById(R.id.note);
        searchResultView = LayoutInflater.from(context).inflate(R.layout.activity_read_seach_result, null);
        // 荧光笔和波浪线
        highlightText = (TextView) titleBarView.findViewById(R.id.highlight);
        wavyLinesText = (TextView) titleBarView.findViewById(R.id.wavylines);

        // 答疑按钮
        faqText = (TextView) titleBarView.findViewById(R.id.title_faq);

        catalogText.setOnClickListener(catalogClickListener);
        bookmarkText.setOnClickListener(bookmarkClickListener);
        noteText.setOnClickListener(noteClickListener);

        // 荧光笔和波浪线
        highlightText.setOnClickListener(highlightClickListener);
        wavyLinesText.setOnClickListener(wavyLinesClickListener);

        faqText.setOnClickListener(faqClickListener);

        // When the ask feature is off, the FAQ entry is removed with GONE and takes no space. Its
        // click listener stays attached but cannot be reached.
        if (!FeatureFlags.isAskEnabled()) {
            faqText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the same view on every call. showTitleBar and hideTitleBar animate this view, so it
     * is the one that must be placed on screen.
     */
    public RelativeLayout getTitleBar() {
        return titleBarView;
    }

    // 返回按钮的点击监听器
    private OnClickListener backClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Without a listener the tap is ignored and nothing is logged, because logging sits
            // inside the null check after the callback.
            if (listener != null) {
                listener.onBackClick(v);
                EventUtil
                        .logEvent(ModelApplication.getContext(), "YD_FH");
            }
        }
    };

    // 搜索按钮的点击监听器
    private OnClickListener searchClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Unlike the list screens, search does not notify onTitleBarTouch and keeps the
            // default transition. It passes the current ReadActivity.bookId.
            Intent intent = new Intent(context, SeachActivity.class);

            intent.putExtra("bookId", ReadActivity.bookId);
            ((Activity) context).startActivityForResult(intent,
                    1987);

            EventUtil
                    .logEvent(ModelApplication.getContext(), "YD_SS_CX");

        }
    };

    // 添加书签的点击监听器
    private OnClickListener addMarkClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onAddMarkClick(v);
                EventUtil
                        .logEvent(ModelApplication.getContext(), "YD_BJSQ");
            }
        }
    };

    // 设置按钮的点击监听器
    private OnClickListener settingClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onSettingClick(v);
            }
        }
    };

    // 购买按钮的点击监听器
    private OnClickListener buyClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Here the event is logged before the callback, the reverse of the order in the back
            // and add-mark handlers.
            if (listener != null) {
                EventUtil
                        .logEvent(ModelApplication.getContext(), "YD_GM_01");
                listener.onBuyClick(v);
            }
        }
    };

    // 目录按钮的点击监听器
    private OnClickListener catalogClickListener = new OnClickListener() {
        public void onClick(View v) {
            EventUtil
                    .logEvent(ModelApplication.getContext(), "YD_ML");

            // Notifies the listener before CatalogActivity2 starts, so the host sees the tap
            // first. This line needs setListener to have run.
            listener.onTitleBarTouch(v);
            Intent intent = new Intent(context, CatalogActivity2.class);
            intent.putExtra("bookId", ReadActivity.bookId);
            ((Activity) context).startActivityForResult(intent,
                    1987);
            ((Activity) context).overridePendingTransition(R.anim.push_left_in, 0);
        }
    };

    // 书签按钮的点击监听器
    private OnClickListener bookmarkClickListener = new OnClickListener() {
        public void onClick(View v) {
            EventUtil
                    .logEvent(ModelApplication.getContext(), "YD_SQ");

            listener.onTitleBarTouch(v);
            ((Activity) context).startActivityForResult(new Intent(context,
                    BookmarkActivity.class), 1987);
            ((Activity) context).overridePendingTransition(R.anim.push_left_in, 0);
        }

    };

    // 笔记按钮的点击监听器
    private OnClickListener noteClickListener = new OnClickListener() {
        public void onClick(View v) {
            EventUtil
                    .logEvent(ModelApplication.getContext(), "YD_BJ");

            listener.onTitleBarTouch(v);
            ((Activity) context).startActivityForResult(new Intent(context,
                    NoteListActivity.class), 1987);
            ((Activity) context).overridePendingTransition(R.anim.push_left_in, 0);
        }
    };

    // 荧光笔列表的点击监听器，和书签、笔记的点击监听方式类似
    private OnClickListener highlightClickListener = new OnClickListener() {
        public void onClick(View v) {
            EventUtil
                    .logEvent(ModelApplication.getContext(), "YD_GL");

            listener.onTitleBarTouch(v);
            Intent intent = new Intent(context,
                    SignListActivity.class);
            // Opens the same SignListActivity as the wavy-line list. Only the result extra
            // differs: 3 here and 2 there.
            intent.putExtra("result", 3);
            ((Activity) context).startActivityForResult(intent,
                    1987);
            ((Activity) context).overridePendingTransition(R.anim.push_left_in, 0);
        }
    };

    // 波浪线列表的点击监听器
    private OnClickListener wavyLinesClickListener = new OnClickListener() {
        public void onClick(View v) {
            EventUtil
                    .logEvent(ModelApplication.getContext(), "YD_BLX");

            listener.onTitleBarTouch(v);
            Intent intent = new Intent(context,
                    SignListActivity.class);
            intent.putExtra("result", 2);
            ((Activity) context).startActivityForResult(intent,
                    1987);
            ((Activity) context).overridePendingTransition(R.anim.push_left_in, 0);
        }
    };

    // 答疑列表的点击监听器
    private OnClickListener faqClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            EventUtil
                    .logEvent(ModelApplication.getContext(), "YD_DYB");

            // Three outcomes in order. When PageExtra.isAutoPlay() is false, a toast is shown and
            // LoginActivity opens. Otherwise, an unbought book gets a BuyDialogFragment. Only a
            // bought book with that check true opens BookListFaqAct.
            if (!PageExtra.isAutoPlay()) {
                // 没有登陆
                Toast.makeText(context,
                        R.string.shopping_hasselect_login, Toast.LENGTH_SHORT)
                        .show();
                Intent intent = new Intent(context,
                        LoginActivity.class);
                intent.putExtra("isBackSetResult", true);
                // Started with startActivity, not for a result, so no onActivityResult callback
                // comes back for this launch.
                context.startActivity(intent);
                ((BaseActivity) context).overridePendingTransition(
                        R.anim.activity_left_in, R.anim.activity_anim);
            } else if (!ReadActivity.isBuy) {
                Toast.makeText(context, R.string.please_buy_book, Toast.LENGTH_SHORT).show();
                BuyDialogFragment buyDialog = new BuyDialogFragment();
                Bundle bundle = new Bundle();
                // The dialog gets the book id under the lowercase key "bookid", unlike the
                // "bookId" key used in the activity intents.
                bundle.putString("bookid", ReadActivity.bookId);
                buyDialog.setArguments(bundle);
                buyDialog.show(((BaseActivity) context).getSupportFragmentManager(),
                        "buyDialogFragment");
            } else {
                listener.onTitleBarTouch(v);
                Intent intent = new Intent(context,
                        BookListFaqAct.class);
                intent.putExtra("result", 8);
                ((Activity) context).startActivityForResult(intent,
                        1987);
                ((Activity) context).overridePendingTransition(R.anim.push_left_in, 0);

            }

        }
    };

    private OnClickListener dismissClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onTitleBarTouch(v);

        }
    };


    // 显示和隐藏动画的监听器
    private AnimationListener showAnimationListener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Both animation listeners write this flag, so it covers whichever slide is running.
            isAnimating = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isAnimating = false;
            // Visibility is set only when the slide ends, which leaves the bar in its final state
            // instead of relying on the animation's last frame.
            titleBarView.setVisibility(View.VISIBLE);
        }
    };

    private AnimationListener hideAnimationListener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            isAnimating = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isAnimating = false;
            // INVISIBLE keeps the bar's layout space, so content below it does not jump when it
            // hides.
            titleBarView.setVisibility(View.INVISIBLE);
        }
    };

    private void initAnimations() {
        // Animations are built on the first show or hide and then reused, so each listener is
        // attached once.
        if (showAnimation == null) {
            // Slides from 80 above its laid-out position down into place in 300 ms. This
            // constructor takes offsets in absolute pixels, not dp.
            showAnimation = new TranslateAnimation(0, 0, -80, 0);
            showAnimation.setDuration(300);
            showAnimation.setAnimationListener(showAnimationListener);
        }
        if (hideAnimation == null) {
            hideAnimation = new TranslateAnimation(0, 0, 0, -80);
            hideAnimation.setDuration(300);
            hideAnimation.setAnimationListener(hideAnimationListener);
        }
    }

    public void showTitleBar() {
        // A request during a running slide is dropped, not queued. For example, calling
        // hideTitleBar while the show slide runs leaves the bar shown once that slide ends.
        if (isAnimating) {
            return;
        }
        initAnimations();
        // Removes any animation still attached to the view before the next one starts.
        titleBarView.clearAnimation();
        titleBarView.startAnimation(showAnimation);
    }

    public void hideTitleBar() {
        if (isAnimating) {
            return;
        }
        initAnimations();
        titleBarView.clearAnimation();
        titleBarView.startAnimation(hideAnimation);
    }

    /**
     * A new listener takes effect on the next tap, because every handler reads the field at click
     * time.
     */
    public void setListener(TitleBarListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks the host implements. onTitleBarTouch fires on a press on the bar and also before
     * each list screen opens.
     */
    public interface TitleBarListener {

        void onBackClick(View v);

        void onAddMarkClick(View v);

        void onSettingClick(View v);

        void onBuyClick(View v);

        void onTitleBarTouch(View v);
    }

    /**
     * Swaps only the add-bookmark icon between the highlighted and normal drawables. Listener and
     * bookmark data are left untouched.
     */
    public void setHighlighted(boolean isHighlighted) {
        if (isHighlighted) {
            addMarkButton.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.btn_read_bookmarker_highlight));
        } else {
            addMarkButton.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.btn_read_bookmarker_normal));
        }
    }

}
