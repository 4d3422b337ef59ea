/*
 * Shows the question-and-answer list for the book currently open in the reader, or every question
 * when that book id is empty. The list always comes from the local database. Server pages are
 * fetched with Volley, saved on a background FaqSaveTask thread, and that task's message 1 to the
 * handler triggers a reload from the database. pageStart, pageEnd and loadMode are shared by the
 * fetch, the response listeners and the local load, and set which window is requested and how many
 * rows are shown. On destroy, questions marked read but not yet synced are posted to the server,
 * and the server's reply marks them synced.
 */
package com.obdera.chinaacc.ebook.pad.faq.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.app.network.ParamsStringRequest;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.faq.adapter.FaqAdapter;
import com.obdera.chinaacc.ebook.pad.faq.service.FaqSaveTask;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.request.FaqGetAllListRequest;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.widget.xlist.XListView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示当前书籍的答疑
 * 
 */
public class BookListFaqAct extends AppBaseActivity implements
        AskQuestionDialog.Callback, XListView.OnLoadListener {

	private FrameLayout rootView;
	ImageView backButton;//返回按钮
	XListView listView;//显示列表
	FaqAdapter adapter; //列表适配器
	Animation slideInAnimation;
	Animation slideOutAnimation;
	
	LinearLayout noDataLayout;//列表背景
	//问题详细信息
	FaqQuestionFragment detailFragment;
	/**
	 * Clicks here close an attached overlay or else the whole screen, and the question detail
	 * fragment is added into this layout.
	 */
	private LinearLayout transparentLayout;//点击为透明
	private Faq selectedQuestion;
	
	private String bookId;//书籍id
	private UserFaqDao faqDao;
	/**
	 * Holds the last result of loadLocalData and is handed to the adapter; it is null when the DAO
	 * returned null.
	 */
	ArrayList<Faq> questionList = null;
	/**
	 * pageStart is the 1-based start index of the next server page, and pageEnd is the row limit
	 * passed to the local query; after one successful load-more they go from 1 and 10 to 11 and
	 * 20.
	 */
	private int pageStart = 1;
	private int pageEnd = 10;
	View overlayView = null;

	/**
	 * Gets message 1 from FaqSaveTask once fetched rows are stored, then stops both spinners and
	 * re-reads the database so the new rows appear.
	 */
	private Handler handler = new Handler() { //数据库操作回调处理类
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {//保存完成
					listView.stopRefresh();
					listView.stopLoadMore();
					loadLocalData();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Set just before each fetch; the success listener advances the page window only in
	 * MODE_LOAD_MORE, while the error and offline paths reset it to MODE_IDLE.
	 */
	private final int MODE_REFRESH = 0;
	private final int MODE_LOAD_MORE = 1;
	private final int MODE_IDLE = 2;
	private int loadMode = MODE_IDLE;

	/**
	 * 网络请求回调监听器
	 */
	Response.Listener<List<Faq>> listListener = new Response.Listener<List<Faq>>() {
		@Override
		public void onResponse(List<Faq> list) {
			// A null list leaves paging alone; an empty list also turns off pull-to-load, since
			// the server returned no further rows.
			if (list == null) {
				Logger.info(TAG, "");
				listView.stopRefresh();
				listView.stopLoadMore();
			} else {
				if (list.size() == 0) {
					Logger.info(TAG, "");
					listView.stopRefresh();
					listView.stopLoadMore();
					listView.setPullLoadEnable(false);
				} else {
					Logger.info(TAG,
					        "list.size = "
					                + list.size());
					// Saving runs off the main thread, so the list is refreshed only when the
					// handler receives the task's completion message.
					new Thread(new FaqSaveTask(activity, handler, list)).start();
					if (loadMode == MODE_LOAD_MORE) {
						// Moves the window forward one page of 10, e.g. start 1 becomes 11 and end
						// becomes 20; loadMode is left as is here.
						pageStart = pageStart + 10;
						pageEnd = pageStart + 10 - 1;
					}
				}
			}
		}
	};

	/**
	 * 网络请求错误回调监听器
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			Logger.error(TAG, "onErrorResponse");
			listView.stopRefresh();
			listView.stopLoadMore();
			// A failed load-more still widens the local limit by 10 and shows whatever extra rows
			// the database already holds.
			if (loadMode == MODE_LOAD_MORE) {
				pageEnd += 10;
				loadMode = MODE_IDLE;
				loadLocalData();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slideOutAnimation = AnimationUtils.loadAnimation(activity,
		        R.anim.push_bottom_out);
		slideInAnimation = AnimationUtils
		        .loadAnimation(activity, R.anim.push_bottom_in);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		listView.release();
		new Thread() {
			public void run() {
				syncPendingFaqs();
			}
		}.start();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void setContentLayout() {
		super.setContentLayout();
		this.setContentView(R.layout.book_faq_list_);
	}

	@Override
	protected void initData() {
		super.initData();
		faqDao = new UserFaqDao();
	}

	@Override
	protected void findViews() {
		super.findViews();
		rootView = (FrameLayout) findViewById(R.id.root_view);
		backButton = (ImageView) this.findViewById(R.id.back);// 返回按钮
		listView = ((XListView) findViewById(R.id.faq_book_list));// 列表
		transparentLayout = ((LinearLayout) findViewById(R.id.book_faq_list_tran));
		noDataLayout = ((LinearLayout) findViewById(R.id.no_data_lay));
		listView.setOnLoadListener(this);// 添加 xlist的
		listView.setPullRefreshEnable(true);//刷新
		listView.setPullLoadEnable(false);

		backButton.setOnClickListener(this);
		transparentLayout.setOnClickListener(this);

		// Reads the book id from a static field on ReadActivity; when it is empty, all questions
		// are listed and no productID is sent.
		bookId = ReadActivity.bookId;
		// Local rows are shown first so the screen has content before the network answers.
		loadLocalData();

		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {//网络可用
			listView.startRefresh();
			// The first fetch runs in load-more mode, so success advances the window to 11..20 for
			// the next pull.
			loadMode = MODE_LOAD_MORE;
			fetchFaqList(pageStart, pageStart + 10 - 1);
		}
	}

	@Override
	protected void setListeners() {
		super.setListeners();
	}

	@Override
	protected void loadExtras() {
		super.loadExtras();
	}

	@Override
	protected void afterBindListeners() {
		super.afterBindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int vid = v.getId();
		switch (vid) {
			case R.id.back://返回
				closeActivity();
				break;
			case R.id.book_faq_list_tran:
				// The first tap removes an attached overlay with a slide-right animation; with no
				// overlay attached, the tap closes the screen.
				if (overlayView != null
						&& overlayView.getParent() != null) {
					Animation anim = AnimationUtils.loadAnimation(activity,
					        R.anim.out_to_right);
					overlayView.startAnimation(anim);
					transparentLayout.removeView(overlayView);
				} else {
					closeActivity();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	/**
	 *从数据库获取已读未同步的答疑列表，并批量提交已读状态到服务器
	 */
	private void syncPendingFaqs() {
		if (!PageExtra.isAutoPlay()) {//是否自动播放
			return;
		}
		final List<Faq> pending;
		try {
			pending = faqDao.getReadUnsyncedFaqs();
			if (pending == null) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		StringBuilder builder = new StringBuilder();
		final int size = pending.size();
		if (size == 0) {
			return;
		}
		for (int i = 0; i < size; i++) {
			builder.append(pending.get(i).getFaqId());
			if (i != size - 1) {
				builder.append(",");
			}
		}
		if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {//网络不可用
			return;
		}
		String faqIds = builder.toString();
		final String currentTime = DateUtil.formatDateTime(new Date());
		String apiPath = ApiUrls.SYNC_FAQ;
		// The signature is the MD5 of the joined ids, the timestamp and the personal key, and the
		// server checks it against the same "time" value sent below.
		String pkey = Md5Util.md5Hex(faqIds + currentTime + AppConfig.getPersonalKey());
		String requestUrl = AppConfig.getMemberApi() + apiPath;
		ParamsStringRequest postRequest = new ParamsStringRequest(Request.Method.POST, requestUrl,
		        new Response.Listener<String>() {
			        @Override
			        public void onResponse(String response) {
				        handleSyncResponse(pending, response);
			        }
		        }, new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
				        error.printStackTrace();
			        }
	        });
		try {
			// Volley's getParams declares AuthFailureError, and the returned map is filled in
			// after the request is built.
			Map<String, String> params = postRequest.getParams();
			params.put("pkey", pkey);
			params.put("time", currentTime);
			params.put("faqIDs", faqIds);
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(postRequest);
	}

	private void handleSyncResponse(List<Faq> pending, String response) {
		// Code "1" marks every id that was sent as synced; any other code only logs the server
		// message, and malformed JSON is printed and ignored.
		JSONObject jo;
		try {
			jo = new JSONObject(response);
			String msg = jo.optString("msg");
			String code = jo.optString("code");
			if ("1".equals(code)) {
				for (Faq faq : pending) {
					faqDao.markReadSynced(faq.getFaqId());
				}
			} else {
				Logger.info(TAG, msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		listView.startRefresh();
		loadMode = MODE_REFRESH;
		fetchFaqList(1, 10);
	}

	@Override
	public void onLoadMore() {
		loadMode = MODE_LOAD_MORE;
		fetchFaqList(pageStart, pageStart + 10 - 1);
	}

	private void updateAdapter() {
		// The adapter is built once and then only handed the new list, so later loads reuse the
		// same adapter.
		if (adapter == null) {//第一次加载数据
			adapter = new FaqAdapter(this, questionList);
			listView.setAdapter(adapter);
		} else {//刷新数据
			adapter.setItems(questionList);
		}
	}

	private void loadLocalData() {
		// Asks the database for at most pageEnd rows, for this book or for all books.
		if (StringUtils.isEmpty(bookId)) {// 全部答疑
			Logger.info(TAG,
			        "method...getLocalDbData all");
			questionList = faqDao.getFaqs(String.valueOf(pageEnd));
		} else {
			Logger.info(TAG,
			        "method...getLocalDbData bookId = "
			                + bookId);
			questionList =  faqDao.getFaqsByBook(bookId, String.valueOf(pageEnd));
		}

		if (questionList != null) {
			Logger.info(TAG, "getLocalDbData list.size = "
			        + questionList.size());
			// If the rows returned do not exceed the previous page's limit, the last widening
			// found nothing new, so the limit drops back; e.g. pageEnd 20 with 8 rows becomes 10.
			if (questionList.size() <= pageEnd - 10) {
				pageEnd = pageEnd - 10;// 已全部加载
			}
			// Pull-to-load is offered only when at least one full page of 10 rows is on screen.
			if (questionList.size() >= 10) {
				listView.setPullLoadEnable(true);
			} else {
				listView.setPullLoadEnable(false);
			}
			updateAdapter();
			noDataLayout.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		} else {
			listView.setPullLoadEnable(false);
			noDataLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
	}

	private void fetchFaqList(int startIndex, int endIndex) {
		Logger.info(TAG, "method...getListDataFromNet startIndex = "
		        + startIndex + " endIndex = " + endIndex);
		// Offline, a load-more widens the local limit and reloads, while a refresh shows a warning
		// toast; both then return to idle without sending anything.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			listView.stopRefresh();
			listView.stopLoadMore();
			if (loadMode == MODE_LOAD_MORE) {
				pageEnd += 10;
				loadLocalData();
			} else if (loadMode == MODE_REFRESH) {
				AppUtils
				        .showResToast(getApplicationContext(),
				                R.drawable.tips_warning, R.string.please_online_fault);
			}
			loadMode = MODE_IDLE;
			return;
		}
		final String currentTime = DateUtil.formatDateTime(new Date());
		String apiPath = ApiUrls.GET_FAQ_LIST;
		// The list request is signed with the MD5 of member id, timestamp and personal key, the
		// same scheme used for submit.
		String pkey = Md5Util.md5Hex(PageExtra.getMemberId() + currentTime
		        + AppConfig.getPersonalKey());
		String requestUrl = AppConfig.getMemberApi() + apiPath;

		FaqGetAllListRequest faqAllrequest = new FaqGetAllListRequest(requestUrl, listListener, errorListener);//获取所有答疑列表
		try {
			Map<String, String> params = faqAllrequest.getParams();
			params.put("pkey", pkey);
			params.put("time", currentTime);
			params.put("uid", PageExtra.getMemberId());
			if (!StringUtils.isEmpty(bookId)) {
				params.put("productID", bookId);
			}
			params.put("startIndex", String.valueOf(startIndex));
			params.put("endIndex", String.valueOf(endIndex));
			Logger.info(TAG, "FaqGetAllListRequest url = " + StringUtils.buildUrl(requestUrl, params));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(faqAllrequest);
	}

	private void closeActivity() {
		Intent intent = new Intent();
		// Returns RESULT_OK with an empty intent before finishing, and the exit uses the
		// slide-left animation.
		setResult(RESULT_OK, intent);
		this.finish();
		activity.overridePendingTransition(0, com.obdera.chinaacc.ebook.pad.R.anim.push_left_out);
	}

	private Faq pendingQuestion = null;

	/**
	 * The dialog reports its outcome back through onResult on this activity.
	 */
	public void showReplyDialog(int type, Faq faq) {//回复答疑
		AskQuestionDialog dialog = AskQuestionDialog.newInstance(
		        faq, type);
		dialog.setCallback(this);
		dialog.show(getSupportFragmentManager(), "booklistAct");
	}

	public void openQuestion(Faq faq) {//打开答疑详情
		selectedQuestion = faq;
		String faqType = selectedQuestion.getFaqType();
		// Type "2" opens the reader at the question's oid and closes this screen; type "1" shows
		// the detail fragment; any other type does nothing.
		if ("2".equals(faqType)) {
			Intent intent = new Intent(this, ReadActivity.class);
			intent.putExtra("from", "faq");
			intent.putExtra("oid", faq.getOid());
			intent.putExtra("bookName", faq.getBookName());
			startActivity(intent);
			finish();
			activity.overridePendingTransition(0,
			        R.anim.push_left_out);
		} else if ("1".equals(faqType)) {
			showDetailFragment();
		}
	}

	private void showDetailFragment() {
		// The first call adds the fragment into the transparent layout. Later calls reuse it, swap
		// in the question only when its question id differs, and show it again.
		// commitAllowingStateLoss lets this commit even after the state has been saved.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (detailFragment == null) {
			detailFragment = FaqQuestionFragment.newInstance(selectedQuestion);
			detailFragment.setBackListener(new FaqQuestionFragment.BackListener() {
				@Override
				public void onBack() {
					hideDetailFragment();
				}
			});
			ft.add(R.id.book_faq_list_tran, detailFragment, FaqQuestionFragment.class.getSimpleName());
		} else {
			if (!detailFragment.getQuestionId().equals(selectedQuestion.getQuestionId())) {
				detailFragment.setFaq(selectedQuestion);
			}
			ft.show(detailFragment);
		}
		ft.commitAllowingStateLoss();
	}

	private void hideDetailFragment() {
		// It needs detailFragment to exist already; it is called only from that fragment's back
		// listener.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(detailFragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onResult(Message msg) {
		switch (msg.what) {
			case 256: 
				loadLocalData();
				break;
			case 768: {// 提交出错
				AppUtils
				        .showResToast(this,
				                R.drawable.tips_warning, R.string.please_online_fault);
				Toast.makeText(this, R.string.save_draft_to_list,
				        Toast.LENGTH_SHORT).show();
			}
			break;
			case 1024: {
				AppUtils
				        .showResToastAt(
				                getApplicationContext(),
				                R.drawable.verify_success,
				                R.string.savedraft,
				                R.drawable.bookshelf_addbook_dialog);
				loadLocalData();
				break;
			}
		}
	}
}
