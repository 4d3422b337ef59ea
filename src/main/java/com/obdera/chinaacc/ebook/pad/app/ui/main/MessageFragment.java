/*
 * Message screen that hosts a PushHistoryFragment for the current member in its container and
 * keeps it up to date. A content observer, given the handler, watches the push-history provider
 * URI, and the handler reloads the history on message 12357001. The list is also reloaded whenever
 * this fragment is shown again after being hidden.
 */
package com.obdera.chinaacc.ebook.pad.app.ui.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.jpush.JPushHistoryContentProvider;
import com.obdera.frame.jpush.ui.PushHistoryFragment;
import com.obdera.frame.jpush.ui.PushHistoryObserver;

public class MessageFragment extends Fragment{

    private View view;

    private PushHistoryFragment historyFragment;

    private PushHistoryObserver observer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message, container, false);
        ((TextView) view.findViewById(R.id.head_title)).setText("");
        view.findViewById(R.id.head_left).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //历史记录fragment
        historyFragment = new PushHistoryFragment(getContext(), PageExtra.getMemberId());
        // On recreation, the child fragment manager restores the earlier child, so adding only on
        // a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(
                    R.id.container,
                    historyFragment).commit();
        }
        // 监听有消息推送到来需要更新历史消息数据
        observer = new PushHistoryObserver(handler);
        // The true flag also reports changes to URIs below CONTENT_URI, not just to that URI
        // itself.
        getActivity().getContentResolver()
                .registerContentObserver(JPushHistoryContentProvider.CONTENT_URI,
                        true, observer);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 再次显示时把隐藏期间到来的消息标为已读
        if (!hidden) {
            historyFragment.refreshHistory();
        }
    }

    /**
     * Created in a field initialiser, so it uses the looper of the thread that creates the
     * fragment. Codes other than 12357001 are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 刷新极光推送消息历史记录
                case 12357001:
                    historyFragment.refreshHistory();
                    break;
                default:
                    break;
            }
        }
        ;
    };
}
