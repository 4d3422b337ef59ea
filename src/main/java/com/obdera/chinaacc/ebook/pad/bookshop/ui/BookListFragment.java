/*
 * Shows a paged list of books for one small class, fetched from the member API, and lets the user
 * open a book's details or add it to the cart. onCreate sets up an empty books list with a page
 * size of 12. onResume starts the first load, and onLoadMore asks for the next row window. Each
 * page is merged into books, which the adapter shares, and rowOffset moves past it before the
 * adapter and footer are updated. setCategory has to run before the first load because
 * smallClassId feeds both the signature and the query. Cart adds go through the parent
 * BookShopFragment, which also runs the badge refresh and the fly animation.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.entity.SmallClass;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.app.util.EventUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshop.adapter.BookListAdapter;
import com.obdera.chinaacc.ebook.pad.bookshop.cart.CartUtils;
import com.obdera.chinaacc.ebook.pad.bookshop.request.BookListRequest;
import com.obdera.chinaacc.ebook.pad.widget.LoadErrLayout;
import com.obdera.chinaacc.ebook.pad.widget.animalistview.AnimationAdapter;
import com.obdera.chinaacc.ebook.pad.widget.animalistview.ListAnimationAdapter;
import com.obdera.chinaacc.ebook.pad.widget.xlist.XListView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 书籍列表
 * 
 */
public class BookListFragment extends BaseFragment implements XListView.OnLoadListener {

	private Context appContext;
	
	private BookShopFragment flyHost;
	
	/**
	 * Registered on the adapter in setupAdapter. position indexes straight into books.
	 */
	private BookListAdapter.AddToCartListener itemListener = new BookListAdapter.AddToCartListener() {
		@Override
		public void onAddClick(View view, final int position) {

			final Book book = books.get(position);
			// The toast shows right away. The cart write, badge refresh and list redraw follow 800
			// ms later on handler, and onDestroy removes them if they are still pending.
			AppUtils.showResToast(appContext, R.drawable.tips_smile,
					R.string.shopping_booklist_successhas);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The book is taken at click time, so later list changes do not change which
					// book is added.
					if (book != null) {
						CartUtils.addToCart(appContext, book.getBookName(),
								book.getBookId(), book
										.getListNum(), book.getBookPrice(), book
										.getBookInitPrice());
						flyHost.refreshCartBadge();
						adapter.notifyDataSetChanged();
					}

				}
			}, 800);
		}

		@Override
		public void animateToCart(Drawable bookCover, int[] location) {

			flyToCart(bookCover, location);
		}
	};
	/**
	 * Set by onLoadMore and cleared only when an empty page arrives.
	 */
	private boolean loadingMore = false;
	/**
	 * Snapshot of PageExtra.isAutoPlay() taken when the view is built; onResume reloads when it
	 * later turns true.
	 */
	private boolean loggedInAtCreate = false;

	private TextView loadingText;

	private XListView listView;

	private BookShelfDao bookshelfStore;

	/**
	 * pageSize and rowOffset make the rowNumStart..rowNumEnd window: with 0 and 12 the first
	 * request asks for rows 0 to 12.
	 */
	private int pageSize;

	private int rowOffset;

	private LoadErrLayout errorLayout;

	private BookListAdapter adapter;

	private List<Book> books;

	private View rootView;

	private String smallClassId;

	private String categoryName;

	/**
	 * Used only to post delayed runnables; it handles no messages of its own.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	int pageIndex = 0;
	// 自定义头布局
	View headerView;
	boolean refreshing;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_item, container, false);
		listView = (XListView) rootView.findViewById(R.id.lv_book);
		headerView = inflater.inflate(R.layout.header, null);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(true);
		listView.setOnLoadListener(this);

		loadingText = (TextView) rootView.findViewById(R.id.tv_loading_text);
		errorLayout = (LoadErrLayout) rootView.findViewById(R.id.loadErrLayout);
		// Read here, before onResume, so the comparison in onResume can see a change made while
		// the fragment was away.
		loggedInAtCreate = PageExtra.isAutoPlay();

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		appContext = ModelApplication.getContext();
		bookshelfStore = new BookShelfDao(appContext);

		// The parent fragment must be a BookShopFragment, or this cast throws.
		flyHost = (BookShopFragment) getParentFragment();

	}

	/**
	 * Falls back to the application context when onActivityCreated has not yet set appContext.
	 */
	private void ensureContext() {
		if (appContext == null)
			appContext = ModelApplication.getContext();
	}

	/**
	 * A refresh shows the loading view, rewinds the window and clears books in place. The adapter
	 * holds the same list, so it empties too.
	 */
	private void loadBooks(final boolean refresh) {
		if (refresh) {
			showLoadingFragment(R.id.fragment_item_root);
			rowOffset = 0;
			pageSize = 12;
			if (books != null) {
				books.clear();
			}
		}

		ensureContext();
		// With no network the method stops before sending anything: the loading view is hidden,
		// the empty view is chosen from the current books and a warning toast is shown.
		if (!NetworkUtils.isNetworkAvailable(appContext)) {
			hideLoadingFragment();
			updateEmptyView();
			if (appContext != null) {
				AppUtils.showResToast(appContext, R.drawable.tips_warning,
						R.string.please_online_fault);
			}
			return;
		}

		// 初始化接口参数
		Map<String, String> params = new HashMap<String, String>();
		String currentTime = DateUtil.formatDateTime(new Date());
		// pkey is the MD5 hex of smallClassId, the formatted time and the personal key. The same
		// currentTime string is sent as time, so both parameters carry one timestamp.
		String pKey = Md5Util.md5Hex(smallClassId + currentTime
				+ AppConfig.getPersonalKey());

		params.put("pkey", pKey);
		params.put("time", currentTime);
		params.put("smallClassID", smallClassId);
		params.put("uid", PageExtra.getMemberId());
		params.put("rowNumStart", String.valueOf(rowOffset));
		Logger.debug("dmh", String.valueOf(rowOffset));
		params.put("rowNumEnd", String.valueOf(rowOffset + pageSize));
		Logger.debug("dmh", String.valueOf(rowOffset + pageSize));
		params.put("version", AppInfoUtil.getVersionName(appContext));
		params.put("platformSource", "1");
		params.put("phoneType", "1");

		String urlWithParams = StringUtils.buildUrl(
				AppConfig.getMemberApi() + ApiUrls.BOOK_LIST, params);

		Logger.info("BookListRequest", urlWithParams);

		BookListRequest bookListRequest = new BookListRequest(urlWithParams,
				new Response.Listener<Map<String, Object>>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onResponse(Map<String, Object> response) {
						// A null response, as CardPayRequest-style parsing gives on a charset
						// failure, is handled like a failed request.
						if (response == null) {
							handleLoadError(response);
						} else {
							String code = (String) response.get("code");
							if (code != null && "1".equals(code)) {
								hideLoadingFragment();
								Logger.debug("dmh", ""
										+ ((List<Book>) response
												.get("bookListInfo")).size());
								// An empty page marks the end of the list: the footer says all
								// books are shown and the footer image is hidden. Pull-load stays
								// enabled here.
								if (((List<Book>) response.get("bookListInfo"))
										.size() == 0) {
									if (loadingMore) {
										loadingMore = false;
									}
									listView.setFootViewText("已经是全部书籍了,新书陆续上架中");
									listView.setImgVisibility(View.GONE);
								} else {
									List<Book> list = (List<Book>) response
											.get("bookListInfo");
									addBooks(list);
									// The next window starts one past the list size: after 12
									// books rowOffset becomes 13 and the next request asks for
									// rows 13 to 25.
									rowOffset = books.size() + 1;
									setupAdapter();
									// Runs after setupAdapter, so the footer text chosen from this
									// page's size replaces the one setupAdapter set.
									updateFootText(list);
								}

							} else {
								handleLoadError(response);
							}
						}
						// Runs after every response, success or not, so the list and the empty
						// message always match books.
						updateEmptyView();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Transport errors get the generic error toast because no map is passed.
						handleLoadError(null);
					}
				});

		BaseApplication.getInstance().getRequestQueue().add(bookListRequest);
	}

	private void updateEmptyView() {
		if (books != null && books.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			errorLayout.setMessage("该科目下暂无相关书籍", "");
			errorLayout.setRetryEnabled(false);
		}
	}

	private void updateFootText(List<Book> list) {
		// A short page means the server has no more rows: 7 books against a pageSize of 12 gives
		// the end text.
		if (list.size() < pageSize)
			listView.setFootViewText("已经是全部书籍了,新书陆续上架中");
		else
			listView.setFootViewText("查看更多");
	}

	/**
	 * Shows the server's msg when there is one, otherwise the generic error. Pull-load is turned
	 * off, and only a later setupAdapter with at least 3 books turns it back on.
	 */
	private void handleLoadError(Map<String, Object> map) {
		hideLoadingFragment();
		if (map != null && map.get("msg") != null) {
			ToastUtils.show(appContext, (String) map.get("msg"));
		} else {
			AppUtils.showResToast(appContext, R.drawable.tips_error,
					R.string.please_date_fault);
		}
		listView.setPullLoadEnable(false);
		listView.stopLoadMore();
	}

	private void setupAdapter() {
		// The first call wraps the adapter in ListAnimationAdapter and wires the cart listener.
		// Later calls only pass books again.
		if (adapter == null) {
			adapter = new BookListAdapter(appContext, books);
			AnimationAdapter animAdapter1 = new ListAnimationAdapter(adapter);
			animAdapter1.setListView(listView);
			listView.setAdapter(animAdapter1);
			adapter.setCartListener(itemListener);
		} else {
			adapter.setBooks(books);
		}

		// With fewer than 3 books in total, load-more is disabled.
		if (books.size() < 3) {
			// 全部书籍小于3本时，设置为不能加载，并显示全部书籍已显示。
			listView.setFootViewText("已经是全部书籍了,新书陆续上架中");
			listView.setPullLoadEnable(false);
		} else {
			listView.setFootViewText("查看更多");
			listView.setPullLoadEnable(true);
		}
		listView.setImgVisibility(View.GONE);

		// 单项被点击时的监听器
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are offset by one from indices into books.
				int postionItem = position - 1;
				if (books != null && books.size() > 0
						&& books.get(postionItem) != null) {
					openBookDetail(books.get(postionItem));
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Waits 2 s, then requests the next window. stopLoadMore runs right after the request is
		// queued, not when the response arrives.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingMore = true;
				loadBooks(false);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				listView.stopLoadMore();
			}
		}, 2000);

	}

	private void openBookDetail(Book book) {
		// Static flag on BookShopFragment, set before the detail screen opens.
		BookShopFragment.cartChanged = true;
		Intent intent = new Intent(appContext, BookDetailsActivity.class);
		intent.putExtra("book", book);
		startActivity(intent);
		EventUtil.logEvent(ModelApplication.getContext(), "SC_TSXQ");
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info("ItemFragment", "onDestory");
		if (handler != null) {
			// Drops pending add-to-cart and load-more runnables so they cannot touch views after
			// destroy.
			handler.removeCallbacksAndMessages(null);
		}
		if (listView != null) {
			listView.setAdapter(null);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Clears the Fragment field mChildFragmentManager by reflection. If that field does not
			// exist, the RuntimeException ends the detach.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	/**
	 * The first resume with no adapter starts a full load; later resumes rebind the existing
	 * books. With auto play on and loggedInAtCreate false, both branches call loadBooks(true).
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			setupAdapter();
		} else {
			loadBooks(true);
		}
		if (!loggedInAtCreate && PageExtra.isAutoPlay()) {
			loadBooks(true);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Called from onCreate, so books exists before onResume triggers any load.
	 */
	protected void initData() {
		getArguments();
		rowOffset = 0;
		pageSize = 12;
		books = new ArrayList<Book>();
	}

	/**
	 * Must be called before the first load; smallClassId goes into both pkey and the smallClassID
	 * parameter.
	 */
	public void setCategory(SmallClass smallClass) {
		smallClassId = String.valueOf(smallClass.getSmallClassId());
		categoryName = smallClass.getSmallClassName();

	}

	public void flyToCart(Drawable bookCover, int[] location) {
		EventUtil.logEvent(ModelApplication.getContext(), "SC_JR");
		flyHost.flyToCart(bookCover, location);// 飞入购物车动画
	}

	public void refresh() {
		// refreshing is true only while loadBooks queues the request; the response comes later,
		// after it is back to false.
		refreshing = true;
		loadBooks(true);
		refreshing = false;
	}

	/**
	 * Skips any book that books already contains under Book's equals, so an overlapping page adds
	 * no duplicates.
	 */
	private void addBooks(List<Book> booksResponse) {
		for (Book book : booksResponse) {
			if (!books.contains(book)) {
				books.add(book);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Same reflective clearing of mChildFragmentManager as onDetach, with the same
		// RuntimeException when the field is missing.
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
