/*
 * Shows a member's marked exam questions in a pull-to-refresh list, or only the recycled ones when
 * built as the recycle bin. Loading goes through loader 11, whose arguments come from the shared
 * static load type and id in ExamCatalogAdapter.ExamParams. Loaded results are flattened and
 * handed to the adapter, and the adapter's count then decides whether a start-exam child fragment
 * or a no-questions child fragment is shown. Pulls, refresh broadcasts and a successful
 * recycle-bin clear all call onRefresh, which restarts the loader after a one-second delay. Filter
 * choices made in the header popup go out as a broadcast that this fragment's own FilterReceiver
 * receives; it filters the list and updates the content state.
 */
package com.obdera.chinaacc.ebook.pad.exam.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.CommonDialogFragment;
import com.obdera.chinaacc.ebook.pad.exam.adapter.ExamCatalogAdapter;
import com.obdera.chinaacc.ebook.pad.exam.adapter.QuesAdapter;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamKillQuesRequest;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamQuesLoader;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionDao;
import com.obdera.chinaacc.ebook.pad.exam.view.NoQuestionFragment;
import com.obdera.chinaacc.ebook.pad.exam.view.StartExamFragment;
import com.obdera.chinaacc.ebook.pad.widget.xlist.XListView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuesListFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<List<MemberQues>>, XListView.OnLoadListener {

	public static final String TAG = QuesListFragment.class.getSimpleName();
	private View rootView;
	private XListView quesListView;
	private QuesAdapter quesAdapter;
	private RelativeLayout titleLayout;
	private ImageView headLeftView;
	private TextView headTitleView;
	private StartExamFragment startExamFragment;
	private NoQuestionFragment noQuesFragment;
	private TextView clearRecycleView;
	/**
	 * Copied from the arguments in onCreateView. It hides the title bar and start-exam area, shows
	 * the clear button when items exist, loads only recycled questions, and swaps the empty-state
	 * texts.
	 */
	private boolean isRecycleBin;
	private View startExamContainer;
	/**
	 * Filter currently applied to the list, set to ALL_QUES in onActivityCreated. FilterReceiver
	 * compares incoming values against it, so choosing the same filter again does nothing. It is
	 * also handed to the start-exam fragment.
	 */
	private String filterText;
	private RefreshReceiver refreshReceiver;
	private ImageView headRightView;
	private QuesClickListener quesClickListener;
	/**
	 * Number of list header rows, subtracted from click positions to turn them into adapter
	 * indexes.
	 */
	int headerCount = 0;
	private FilterReceiver filterReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filterReceiver = new FilterReceiver();
		// Both receivers registered here are unregistered in onDestroy(). Each registerReceiver needs
		// that matching unregister.
		IntentFilter filterFilter = new IntentFilter(
				"com.obdera.chinaacc.ACTION_FILTER_QUES");
		activity.registerReceiver(filterReceiver, filterFilter);

		refreshReceiver = new RefreshReceiver();
		IntentFilter refreshFilter = new IntentFilter(
				"com.obdera.chinaacc.exam.ACTION_REFRESH");
		activity.registerReceiver(refreshReceiver, refreshFilter);
		Logger.log(QuesListFragment.class.getSimpleName(),
				"showOneQuesDetailFragment - " + isAdded());
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(filterReceiver);
		activity.unregisterReceiver(refreshReceiver);
	}

	/**
	 * Supplies the isRecycleBin argument that onCreateView and buildLoadArgs read straight from
	 * getArguments(), so those calls expect an arguments bundle to exist.
	 */
	public static QuesListFragment newInstance(boolean isRecycle) {
		QuesListFragment f = new QuesListFragment();
		Bundle args = new Bundle();
		args.putBoolean("isRecycleBin", isRecycle);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_allques_frag, container,
				false);

		startExamContainer = rootView.findViewById(R.id.start_exam_container);
		// 使用XListView实现
		quesListView = (XListView) rootView.findViewById(R.id.all_ques_list);
		clearRecycleView = (TextView) rootView
				.findViewById(R.id.tv_clear_recycle);
		titleLayout = (RelativeLayout) rootView
				.findViewById(R.id.title_layout);
		quesListView.setOnLoadListener(this);

		// In the recycle bin the start-exam container and title bar stay hidden, because
		// updateContentState only changes the container outside the recycle bin.
		isRecycleBin = getArguments().getBoolean("isRecycleBin");
		startExamContainer.setVisibility(isRecycleBin ? View.GONE
				: View.VISIBLE);
		titleLayout.setVisibility(isRecycleBin ? View.GONE : View.VISIBLE);

		return rootView;
	}

	/**
	 * Outside the recycle bin it shows the back, filter and title views and wires their clicks. In
	 * the recycle bin the title layout is already hidden, so nothing here runs and
	 * setHeadListeners is never reached.
	 */
	private void initHeadView(boolean isRecycleBin) {
		if (!isRecycleBin) {
			headLeftView = (ImageView) rootView.findViewById(R.id.head_left);
			headRightView = (ImageView) rootView.findViewById(R.id.head_right);
			headTitleView = (TextView) rootView.findViewById(R.id.head_title);

			headLeftView.setVisibility(View.VISIBLE);
			headRightView.setVisibility(View.VISIBLE);
			headTitleView.setVisibility(View.VISIBLE);

			headRightView.setImageResource(R.drawable.ic_filter);

			headTitleView.setText("题目详情");

			setHeadListeners();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts empty and is filled only in onLoadFinished.
		quesAdapter = new QuesAdapter(activity, new ArrayList<MemberQues>());
		// 使用ListView显示数据
		quesListView.setAdapter(quesAdapter);
		quesAdapter.setShowFlag(isRecycleBin);
		// 初始化filter文本, 默认全部
		filterText = "ALL_QUES";
		quesListView.setFilterText(filterText);
		// 初始化显示时刷新
		quesListView.post(new Runnable() {
			@Override
			public void run() {
				quesListView.startRefresh();
			}
		});

		// Looks up views in rootView, so it must run after onCreateView.
		initHeadView(isRecycleBin);

		// 初始化loader
		initLoader();
		// 对list的监听
		setListListeners();
	}

	private void setHeadListeners() {

		headLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back pops this fragment's manager back stack.
				getFragmentManager().popBackStack();
			}
		});
		headRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterPopup(v);
			}
		});
	}

	private void initLoader() {
		Bundle args = buildLoadArgs();
		// Id 11 must match the id in onRefresh's restartLoader. initLoader reuses a loader already
		// registered under that id instead of building a new one.
		getLoaderManager().initLoader(11, args, this);
	}

	private void setListListeners() {
		// 清空回收站
		clearRecycleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonDialogFragment dialog = new CommonDialogFragment();
				dialog.setContent("是否清空回收站?").setLeftText("取消")
						.setRightText("确定", R.color.common_blue)
						.setListener(new CommonDialogFragment.DialogClickListener() {

							@Override
							public void onLeftClick() {
							}

							@Override
							public void onRightClick() {
								showLoading("请稍候...");
								clearRecycleBin();
							}
						}).show(getFragmentManager(), "deleteRecycleConfirmDialog");
			}
		});

		// Read once here, after setAdapter in onActivityCreated.
		headerCount = quesListView.getHeaderViewsCount();
		// 题目列表项被点击的事件
		quesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For example, with one header row, a click at list position 3 reads adapter item
				// 2.
				int pos = position - headerCount;
				MemberQues ques = quesAdapter.getQuestion(pos);
				// 回调设置的点击接口
				if (quesClickListener != null) {
					quesClickListener.onQuesClick(ques, isRecycleBin);
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		Logger.log(TAG, TAG + "onRefresh");
		quesListView.startRefresh();

		// The delayed task can run after the fragment is detached, so isAdded is checked before
		// touching the LoaderManager. It then restarts loader 11 with freshly built arguments, so
		// the load uses the current ExamParams values.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 重新加载数据
				if (!isAdded()) {
					return;
				}
				Bundle args = buildLoadArgs();
				getLoaderManager().restartLoader(11, args, QuesListFragment.this);
			}
		}, 1 * 1000);
	}

	/**
	 * Edits the fragment's own arguments bundle in place and returns it. It copies in the shared
	 * load type and writes the shared load id under the key for that type. Only that key is
	 * replaced; ids written earlier for other types stay in the bundle.
	 */
	private Bundle buildLoadArgs() {
		Bundle args = getArguments();
		args.remove("loadType");
		args.putSerializable("loadType",
				ExamCatalogAdapter.ExamParams.loadType);
		args.putBoolean("isRecycleBin", getArguments().getBoolean("isRecycleBin"));
		// For example, loadType CHAPTER_ID with loadId "c1" yields chapterID "c1". Any type
		// outside the three cases adds no id.
		switch (ExamCatalogAdapter.ExamParams.loadType) {
		case CHAPTER_ID:
			args.remove("chapterID");
			args.putString("chapterID",
					ExamCatalogAdapter.ExamParams.loadId);
			break;
		case SECTION_ID:
			args.remove("sectionID");
			args.putString("sectionID",
					ExamCatalogAdapter.ExamParams.loadId);
			break;
		case BOOK_ID:
			args.remove("ebookID");
			args.putString("ebookID",
					ExamCatalogAdapter.ExamParams.loadId);
			break;
		default:
			break;

		}
		return args;
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public Loader<List<MemberQues>> onCreateLoader(int id,
			Bundle args) {
		// buildLoadArgs never writes paperID or questionID, so they are whatever the arguments
		// bundle already holds, or null.
		String ebookID = args.getString("ebookID");
		String paperID = args.getString("paperID");
		String questionID = args.getString("questionID");
		String chapterID = args.getString("chapterID");
		String sectionID = args.getString("sectionID");
		// 是否recycle
		boolean isRecycleBin = args.getBoolean("isRecycleBin");
		ExamQuesLoader loader = new ExamQuesLoader(activity,
				PageExtra.getMemberId(), ebookID, chapterID, sectionID,
				paperID, questionID, false);
		// The query mode comes from the same shared loadType that chose which id key was filled.
		loader.setQueryMode(ExamCatalogAdapter.ExamParams.loadType);
		// The recycle bin keeps only recycled questions. Only favorite or mistake questions are kept.
		loader.setRecycledOnly(isRecycleBin);
		loader.setMarkedOnly(true);
		return loader;
	}

	@Override
	public void onLoadFinished(
			Loader<List<MemberQues>> loader, List<MemberQues> result) {

		List<MemberQues> items = new ArrayList<MemberQues>();

		// Flattens one level: a question with children is replaced by its children. For example,
		// [A(a1, a2), B] becomes [a1, a2, B].
		for (MemberQues m : result) {
			if (m.hasChildren()) {
				items.addAll(m.getChildren());
			} else {
				items.add(m);
			}
		}

		// The clear button is shown only in the recycle bin and only when there is at least one
		// item.
		if (items != null && items.size() != 0) {
			Logger.log(TAG, "onLoadFinished: result.size = " + items.size());
			clearRecycleView.setVisibility(isRecycleBin ? View.VISIBLE
					: View.GONE);
		} else {
			Logger.log(TAG, "onLoadFinished: result is null");
			clearRecycleView.setVisibility(View.GONE);
		}
		quesListView.stopRefresh();
		// 更新adapter
		final List<MemberQues> items2 = items;
		// The adapter swap is posted to the list's queue. updateContentState runs after
		// notifyDataSetChanged so it reads the new count.
		quesListView.post(new Runnable() {
			@Override
			public void run() {
				quesAdapter.setQuestions(items2);
				quesAdapter.notifyDataSetChanged();
				updateContentState();
				Logger.log("onLoadFinished",
						"result.size = " + items2.size()
								+ ", mAdapter.count = " + quesAdapter.getCount());
			}
		});

	}

	/**
	 * Uses the adapter's count to pick what shows under the list. Outside the recycle bin, a
	 * non-empty list shows and updates the start-exam fragment and hides the empty view, while an
	 * empty list hides the container and shows the empty view. In the recycle bin only the empty
	 * view is toggled.
	 */
	private void updateContentState() {
		if (!isRecycleBin) {
			if (quesAdapter.getCount() > 0) {
				startExamContainer.setVisibility(View.VISIBLE);
				// The fragment is looked up by tag first, so repeated loads reuse one instance
				// instead of adding another.
				startExamFragment = (StartExamFragment) getChildFragmentManager()
						.findFragmentByTag("mStartExamFrag");
				if (startExamFragment == null) {
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					startExamFragment = new StartExamFragment();
					Bundle args = new Bundle();
					args.putSerializable("loadType",
							ExamCatalogAdapter.ExamParams.loadType);
					args.putString("loadID",
							ExamCatalogAdapter.ExamParams.loadId);
					args.putString("filter", filterText);
					args.putInt("quesCnt",
							quesAdapter.getCount());
					// Arguments are set only when the fragment is created; later loads pass the
					// same values through the setters below.
					startExamFragment.setArguments(args);
					transaction.add(R.id.start_exam_container,
							startExamFragment, "mStartExamFrag");
					transaction.commit();
				} else {
					startExamFragment
							.setLoadType(ExamCatalogAdapter.ExamParams.loadType);
					startExamFragment.setLoadId(ExamCatalogAdapter.ExamParams.loadId);
					startExamFragment.setFilter(filterText);
					startExamFragment.setQuestionCount(quesAdapter.getCount());
				}
				hideNoQuesFragment();
			} else {
				startExamContainer.setVisibility(View.GONE);
				showNoQuesFragment();
			}

		} else {
			// 在回收站
			if (quesAdapter.getCount() > 0) {
				hideNoQuesFragment();
			} else {
				showNoQuesFragment();
			}
		}

	}

	/**
	 * Adds the empty-state fragment once under tag mNoQuesFrag and only shows it on later calls.
	 * The recycle bin takes its texts from string resources; the normal list uses fixed texts.
	 */
	private void showNoQuesFragment() {
		noQuesFragment = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag(
				"mNoQuesFrag");

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (noQuesFragment == null) {
			if (isRecycleBin) {
				noQuesFragment = NoQuestionFragment.newInstance(activity
						.getResources().getString(R.string.exam_collector_no_ques_tip),
						activity
						.getResources()
						.getString(R.string.exam_collector_no_ques_tip1));
			} else {
				noQuesFragment = NoQuestionFragment.newInstance("您还没有习题记录",
						"这里将自动记录您的错题与收藏题目");
			}
			transaction.add(R.id.all_ques_container, noQuesFragment,
					"mNoQuesFrag");
		} else {
			transaction.show(noQuesFragment);
		}
		transaction.commit();
	}

	/**
	 * Does nothing if the empty-state fragment was never added.
	 */
	private void hideNoQuesFragment() {
		noQuesFragment = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag(
				"mNoQuesFrag");
		if (noQuesFragment != null) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.hide(noQuesFragment);
			transaction.commit();
		}
	}

	@Override
	public void onLoaderReset(
			Loader<List<MemberQues>> loader) {
	}

	/**
	 * 清空回收站
	 */
	private void clearRecycleBin() {
		// Sends the clear request only when the network is available; otherwise it shows a toast
		// and dismisses the loading dialog opened by the confirm button. Every outcome dismisses
		// that dialog.
		if (NetworkUtils.isNetworkAvailable(context)) {
			final String uid = PageExtra.getMemberId();
			// curTime is computed once and used both in the checksum and as the time parameter, so
			// the two values match.
			String curTime = DateUtil.now();
			// 校验串由 uid + time + personalKey 生成
			String pkey = Md5Util.md5Hex(uid + curTime
					+ AppConfig.getPersonalKey());
			String url = AppConfig.getMemberApi() + ApiUrls.QUES_OPERATE;
			ExamKillQuesRequest request = new ExamKillQuesRequest(url,
					new Response.Listener<Map<String, Object>>() {
						@Override
						public void onResponse(Map<String, Object> arg0) {
							// Only code "1" counts as success. Any other string, or a missing
							// code, shows the failure toast.
							if ("1".equals((String) arg0.get("code"))) {
								// Local rows are deleted on a background thread. The toast, dialog
								// dismissal and refresh are then posted back through
								// clearRecycleView to run on the UI thread.
								new Thread() {
									@Override
									public void run() {
										new QuestionDao()
												.deleteFavAndMisQuestions(uid);
										clearRecycleView.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(context, "操作成功",
														Toast.LENGTH_SHORT)
														.show();
												dismissLoading();
												onRefresh();
												// 发送刷新广播
												Intent refresh = new Intent();
												refresh.setAction("com.obdera.chinaacc.exam.ACTION_REFRESH");
												context.sendBroadcast(refresh);
											}
										});
									}
								}.start();
							} else {
								Toast.makeText(context, "清空失败",
										Toast.LENGTH_SHORT).show();
								dismissLoading();
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							Toast.makeText(context, "清空失败", Toast.LENGTH_SHORT)
									.show();
							dismissLoading();
						}
					});
			// Parameters are put into the map returned by getParams before the request is queued.
			// If getParams throws, params stays null and the request is still added.
			Map<String, String> params = null;
			try {
				params = request.getParams();
				params.put("time", curTime);
				params.put("uid", uid);
				params.put("questionID", "");
				params.put("ebookID", "");
				params.put("operateType", "3");
				params.put("pkey", pkey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.log("clearRecycle",
					"clearRecycle url = " + StringUtils.buildUrl(url, params));
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
			dismissLoading();
		}
	}

	/**
	 * Handles every ACTION_REFRESH broadcast, including the one sent after clearing the recycle
	 * bin, by reloading through onRefresh.
	 */
	private final class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}

	}

	/**
	 * Applies the filter named in the broadcast's "filter" extra only when it differs from
	 * filterText. filterText is updated right after filter is started, before the completion
	 * callback refreshes the content state.
	 */
	private final class FilterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context contex, Intent intent) {
			String text = intent.getStringExtra("filter");
			if (!filterText.equals(text)) {
				quesListView.filter(text, new Filter.FilterListener() {
					@Override
					public void onFilterComplete(int count) {
						updateContentState();
					}
				});
				filterText = text;
			}
		}
	}

	/**
	 * Set by the owner through setOnQuesClickListener; receives the tapped question and the
	 * current mode.
	 */
	public interface QuesClickListener {
		void onQuesClick(MemberQues ques, boolean isRecycleBin);
	}

	public void setOnQuesClickListener(QuesClickListener listener) {
		quesClickListener = listener;
	}

	/**
	 * Builds the popup on first use: 200 dp converted to pixels for its width, focusable, and one
	 * click listener shared by all three items. Each call then recolors the items to highlight
	 * filterType and drops the popup below the anchor view.
	 */
	private void showFilterPopup(View parent) {
		if (filterPopup == null) {
			View content = View.inflate(activity,
					R.layout.exam_myques_popup, null);
			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources()
							.getDisplayMetrics());
			filterPopup = new PopupWindow(content, width,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			allQuesItem = (TextView) content
					.findViewById(R.id.exam_myques_popup_all);
			collectQuesItem = (TextView) content
					.findViewById(R.id.exam_myques_popup_collect);
			errorQuesItem = (TextView) content
					.findViewById(R.id.exam_myques_popup_error);

			FilterClickListener listener = new FilterClickListener();
			allQuesItem.setOnClickListener(listener);
			collectQuesItem.setOnClickListener(listener);
			errorQuesItem.setOnClickListener(listener);

			// 设置BackgroundDrawable后可以用back键或点击外部关闭popup
			filterPopup.setBackgroundDrawable(new BitmapDrawable());
		}

		// A filterType outside these three values leaves the item colors as they were.
		if ("ALL_QUES".equals(filterType)) {
			allQuesItem.setTextColor(getResources().getColor(
					R.color.common_blue));
			errorQuesItem.setTextColor(getResources().getColor(
					R.color.c_333333));
			collectQuesItem.setTextColor(getResources().getColor(
					R.color.c_333333));

		} else if ("MEMBER_MIS_QUES".equals(filterType)) {
			allQuesItem.setTextColor(getResources().getColor(
					R.color.c_333333));
			errorQuesItem.setTextColor(getResources().getColor(
					R.color.common_blue));
			collectQuesItem.setTextColor(getResources().getColor(
					R.color.c_333333));

		} else if ("MEMBER_FAV_QUES".equals(filterType)) {
			allQuesItem.setTextColor(getResources().getColor(
					R.color.c_333333));
			errorQuesItem.setTextColor(getResources().getColor(
					R.color.c_333333));
			collectQuesItem.setTextColor(getResources().getColor(
					R.color.common_blue));
		}
		filterPopup.showAsDropDown(parent);
	}

	private PopupWindow filterPopup;
	TextView allQuesItem;
	TextView collectQuesItem;
	TextView errorQuesItem;
	/**
	 * Last choice made in the popup, used to highlight it when the popup opens. The filter
	 * actually applied to the list is kept in filterText.
	 */
	String filterType = "ALL_QUES";

	/**
	 * An unknown view id keeps the previous filterType. The popup is always dismissed and the
	 * broadcast always sent; FilterReceiver drops it when the value is unchanged.
	 */
	private final class FilterClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.exam_myques_popup_all:
				filterType = "ALL_QUES";
				break;
			case R.id.exam_myques_popup_collect:
				filterType = "MEMBER_FAV_QUES";
				break;
			case R.id.exam_myques_popup_error:
				filterType = "MEMBER_MIS_QUES";
				break;
			default:
				break;
			}
			filterPopup.dismiss();
			Intent intent = new Intent("com.obdera.chinaacc.ACTION_FILTER_QUES");
			intent.putExtra("filter", filterType);
			activity.sendBroadcast(intent);
		}

	}

}
