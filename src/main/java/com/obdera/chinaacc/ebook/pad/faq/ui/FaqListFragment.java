/*
 * Lists the current member's questions, for one book or for all books, by reading rows from the
 * local database and refreshing them from the member API. Every network request goes through
 * requestFaqs. A non-empty reply is written to the database by FaqSaveTask on a worker thread,
 * which then signals the handler, and the handler reloads the list from the database, so the
 * screen only ever shows database rows. The fields startIndex, endIndex and loadState are shared
 * across these callbacks: endIndex is also the row limit for the local query, and loadState
 * decides whether a reply or a failure moves the paging window. Tapping a row opens a detail
 * fragment on top of this list.
 */
package com.obdera.chinaacc.ebook.pad.faq.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.faq.adapter.FaqAdapter;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.request.FaqGetAllListRequest;
import com.obdera.chinaacc.ebook.pad.faq.service.AnswerCountTask;
import com.obdera.chinaacc.ebook.pad.faq.service.FaqSaveTask;
import com.obdera.chinaacc.ebook.pad.faq.service.FaqUploadTask;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.widget.xlist.XListView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 全部提问列表页
 *
 */
@SuppressLint("ValidFragment")
public class FaqListFragment extends BaseFragment implements XListView.OnLoadListener {

	/**
	 * Builds the adapter on the first call and only swaps its items afterwards, so the list keeps
	 * one adapter; loadLocalData is the only caller.
	 */
	private void onDataChanged() {
		if (faqAdapter == null) {// 第一次加载数据
			faqAdapter = new FaqAdapter(activityContext, faqList);
			listView.setAdapter(faqAdapter);
		} else {// 刷新数据
			faqAdapter.setItems(faqList);
		}
	}

	// 数据库操作
	private UserFaqDao faqDao;

	/**
	 * Index of the first row that the next load-more request asks for, counted from 1.
	 */
	private int startIndex = 1; // 起始页

	/**
	 * Also the row limit for the local query in loadLocalData; it grows by 10 for each loaded page
	 * and shrinks by 10 when the database holds too few rows.
	 */
	private int endIndex = 10; // 结束页

	private String bookId; // 当前图书id

	private Context activityContext;

	private ImageView leftButton;

	// 标题
	private TextView titleView;

	// 全部提问列表的控件
	private XListView listView;

	// 适配器，数据源
	private FaqAdapter faqAdapter;

	private ArrayList<Faq> faqList; // faq集合

	// 加载列表的状态
	private final int stateRefresh = 0, stateLoadMore = 1, stateIdle = 2;

	/**
	 * Set before each request so the reply and error listeners know whether to advance or roll
	 * back the paging window; initViews starts it at stateLoadMore, so the first successful fetch
	 * from onResume advances the window.
	 */
	private int loadState = stateIdle; // 正常状态

	/**
	 * The DAO must exist before loadLocalData runs at the end of onActivityCreated; answer counts
	 * are fetched on a separate thread whose result isn't read here.
	 */
	protected void initDataSource() {
		faqDao = new UserFaqDao();
		fetchAnswerCountsAsync();
	}

	 /**
	  * Inflated in onCreateView and searched by initViews, which runs later in onActivityCreated.
	  */
	 View rootView;

	protected void initViews() {

		leftButton = (ImageView) rootView.findViewById(R.id.head_left);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}

		});
		leftButton.setVisibility(View.VISIBLE);
		titleView = (TextView) rootView.findViewById(R.id.head_title);
		titleView.setText(R.string.my_faq);

		listView = (XListView) rootView.findViewById(R.id.faq_list);
		listView.setOnLoadListener(this);
		listView.setPullRefreshEnable(true);
		// 首先刷网络
		loadState = stateLoadMore;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment must be created with arguments; an empty bookId lists all of the member's
		// questions and sends no productID.
		bookId = getArguments().getString("bookId");
		initDataSource();
		initViews();
		initItemClick();
		loadLocalData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.info(tag, "onCreateView");
		rootView = inflater.inflate(R.layout.fragment_faqs_list,
				container, false);
		return rootView;
	}


	@Override
	public void onResume() {
		Logger.info(tag, "onResume");
		super.onResume();
		showLoading("正在加载");
		loadLocalData();
		if (NetworkUtils.isNetworkAvailable(activityContext)) {
			// Worked example: with endIndex 10, startIndex becomes 1 and rows 1 to 10 are
			// requested in one call; if loadState is still stateLoadMore, a non-empty reply then
			// moves startIndex to 11 and endIndex to 20.
			startIndex = endIndex - 9;
			requestFaqs(1, endIndex);
		} else {
			dismissLoading();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.info(tag, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.info(tag, "onStop");
	}

	// 全部提问列表点击事件
	protected void initItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				FaqDetailFragment faqDetailFragment=new FaqDetailFragment();
				Bundle bundle = new Bundle();
				// Row positions are one higher than faqList indexes, so position 1 maps to the
				// first item.
				Faq faq = faqList.get(position - 1);
				bundle.putSerializable("faq", faq);

				// 未读的提问标记为已读
				if ("0".equals(faq.getIsRead())) {
					// Only the in-memory item changes here, and the adapter is notified so the row
					// redraws as read.
					faqList.get(position - 1).setIsRead("2");
					faqAdapter.notifyDataSetChanged();
				}


				faqDetailFragment.setArguments(bundle);
				FragmentTransaction tx = FaqListFragment.this.getFragmentManager().beginTransaction();
				// The detail is added over fl_root and this list is hidden rather than replaced;
				// the back-stack entry lets the back key remove the detail and show the list
				// again.
				tx.add( R.id.fl_root,faqDetailFragment , faqDetailFragment.getClass().getName()).hide(FaqListFragment.this);
				tx.addToBackStack(faqDetailFragment.getClass().getName());
				tx.commit();

			}
		});
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		listView.startRefresh();
		// 再次从网络加载数据
		loadState = stateRefresh;
		// A refresh always asks for rows 1 to 10, and stateRefresh keeps the reply from moving the
		// paging window.
		requestFaqs(1, 10);
	}

	// 加载更多
	@Override
	public void onLoadMore() {
		// 再次从网络加载数据
		loadState = stateLoadMore;
		// Asks for the ten rows starting at startIndex, for example rows 11 to 20 after the first
		// page has loaded.
		requestFaqs(startIndex, startIndex + 10 - 1);
	}

	private void loadLocalData() {
		if (StringUtils.isEmpty(bookId)) {
			Logger.debug(tag, "method...getLocalDbData all");
			// Both queries are capped at endIndex rows, which is passed as a string.
			faqList = faqDao.getFaqs(String.valueOf(endIndex));
		} else {
			Logger.debug(tag, "method...getLocalDbData bookId = " + bookId);
			faqList = faqDao.getFaqsByBook(bookId, String.valueOf(endIndex));
		}

		if (faqList != null) {
			Logger.debug(tag, "getLocalDbData list.size = " + faqList.size());
			// If the database holds no more than endIndex - 10 rows, the last page added nothing
			// and endIndex drops back by 10; for example, endIndex 20 with 8 rows becomes 10,
			// while 15 rows keeps it at 20.
			if (faqList.size() > (endIndex - 10)) {
			} else {
				endIndex = endIndex - 10;
			}

			// Load-more is offered only when at least one full page of ten rows is shown.
			if (faqList.size() >= 10) {
				listView.setPullLoadEnable(true);
				listView.setVisibility(View.VISIBLE);
			} else {
				listView.setPullLoadEnable(false);
				if (faqList.size() == 0) {
					// 如果没有本地数据，提示用户
					ToastUtils
							.show(activityContext, "还没有提问哦,马上阅读书籍，提出自己的问题吧");
				}
			}
			onDataChanged();
		}

	}

	// 获取全部提问信息
	Response.Listener<List<Faq>> listResponseListener = new Response.Listener<List<Faq>>() {
		@Override
		public void onResponse(List<Faq> list) {
			dismissLoading();
			if (list == null) {
				Logger.debug(tag, "参数错误");
				listView.reset();
				listView.stopRefresh();
				listView.stopLoadMore();
			} else {
				// An empty reply saves nothing, so the list is rebuilt straight from the database
				// instead of waiting for the handler.
				if (list.size() == 0) {
					Logger.debug(tag, "无提问数据");
					listView.reset();
					listView.stopRefresh();
					listView.stopLoadMore();

					loadLocalData();
				} else {
					Logger.debug(tag, "list.size = " + list.size());
					// Saving runs off the main thread; FaqSaveTask reports back through handler,
					// whose message 1 reloads the list from the database.
					new Thread(new FaqSaveTask(activityContext, handler, list)).start();
					// Only a load-more success advances the window by one page; for example,
					// startIndex 11 becomes 21 and endIndex becomes 30.
					if (loadState == stateLoadMore) {
						startIndex = startIndex + 10;
						endIndex = startIndex + 9;
					}
				}
			}
		}
	};

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// 异常处理
			error.printStackTrace();
			Logger.error(tag, "onErrorResponse");
			listView.stopRefresh();
			listView.stopLoadMore();
			// A failed load-more raises endIndex by 10 and reloads; loadLocalData lowers it again
			// if the database has no rows for that page.
			if (loadState == stateLoadMore) {
				endIndex = endIndex + 10;
				loadState = stateIdle;
				loadLocalData();
			}
		}
	};

	/**
	 * The parameters hide the fields with the same names, so the offline branch writes
	 * this.endIndex explicitly.
	 */
	private void requestFaqs(int startIndex, int endIndex) {

		if (NetworkUtils.isNetworkAvailable(activityContext)) {
			String time = DateUtil.formatDateTime(new Date());
			// The request is signed with an MD5 hex of the member id, the formatted current time
			// and the personal key, and the same time string is sent as a parameter.
			String pkey = Md5Util.md5Hex(PageExtra.getMemberId() + time
					+ AppConfig.getPersonalKey());
			String url = AppConfig.getMemberApi() + ApiUrls.FAQ_ALL_LIST;
			FaqGetAllListRequest request = new FaqGetAllListRequest(url,
					listResponseListener, errorListener);
			try {
				// Parameters go into the map that the request's getParams returns; an
				// AuthFailureError is only printed, and the request is still queued.
				Map<String, String> map = request.getParams();
				map.put("pkey", pkey);
				map.put("time", time);
				map.put("uid", PageExtra.getMemberId());
				if (!StringUtils.isEmpty(bookId)) {
					map.put("productID", bookId);
				}
				map.put("startIndex", String.valueOf(startIndex));
				map.put("endIndex", String.valueOf(endIndex));
				Logger.info(tag, "FaqGetAllListRequest url = "
						+ StringUtils.buildUrl(url, map));
			} catch (AuthFailureError e1) {
				e1.printStackTrace();
			}

			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			dismissLoading();
			listView.stopRefresh();
			listView.stopLoadMore();
			// When offline, a load-more falls back to the database with endIndex raised by 10,
			// while a refresh only shows a warning toast; both end in stateIdle.
			if (loadState == stateLoadMore) {
				this.endIndex = this.endIndex + 10;
				loadLocalData();
			} else if (loadState == this.stateRefresh) {
				AppUtils.showResToast(activityContext, R.drawable.tips_warning,
						R.string.please_online_fault);
			}
			loadState = stateIdle;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info(tag, "onDestroy");
		listView.reset();

		// The upload runs on its own thread so that destroying the fragment does not wait for it.
		new Thread() {
			@Override
			public void run() {
				FaqUploadTask.getInstance(activityContext).uploadUnsynced();
			}
		}.start();

		// Dropping queued messages stops a late FaqSaveTask signal from reloading into a destroyed
		// list.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Used as the context for the DAO tasks, toasts, adapter and network checks; it is set
		// here before onActivityCreated needs it.
		activityContext = activity;
	}

	private void fetchAnswerCountsAsync() {
		new Thread() {
			@Override
			public void run() {
				AnswerCountTask.getInstance(activityContext).fetchAnswerCounts();
			}
		}.start();
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.info(tag, "onStart");
	}

	/**
	 * Tag used for every log line from this fragment.
	 */
	String tag = "FaqListActivity"; // log输出的类标识

	/**
	 * A Handler built with no looper argument runs its messages on the thread that constructs the
	 * fragment; code 1 is the only code handled.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 异步任务完毕
				listView.stopRefresh();
				listView.stopLoadMore();
				// The reload picks up the rows FaqSaveTask just wrote, using the endIndex already
				// set by the reply listener.
				loadLocalData();
				break;
			}
			super.handleMessage(msg);
		}

	};
}
