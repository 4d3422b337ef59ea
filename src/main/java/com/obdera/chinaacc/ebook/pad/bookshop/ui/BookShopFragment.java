/*
 * Builds a screen of topic tabs gathered from the stored major ids, a content area holding one
 * child BookListFragment, a cart badge and a fly-to-cart animation. onActivityCreated runs the
 * setup in order: initViews finds the views, refreshTopics refills the shared topics list and
 * calls showFirstTopic, and setupListeners hooks the cart button and tab clicks. topics,
 * selectedIndex, tabAdapter and detailFragment are shared by these paths. The adapter and the
 * detail fragment are each created once, then reset or pointed at a new topic on later refreshes.
 * The static cartChanged flag links a cart click to the next onResume.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.dao.MajorDao;
import com.obdera.chinaacc.ebook.pad.app.entity.SmallClass;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.app.util.EventUtil;
import com.obdera.chinaacc.ebook.pad.bookshop.adapter.BookShopTabAdapter;
import com.obdera.chinaacc.ebook.pad.bookshop.cart.CartUtils;
import com.obdera.frame.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class BookShopFragment extends BaseFragment implements OnClickListener {

	/**
	 * Set when the cart screen is opened. onResume checks it, clears it, and refreshes the badge
	 * and the detail list once.
	 */
	public static boolean cartChanged = false;
	/**
	 * Created in onCreateView with the view context; refreshTopics queries it once for each stored
	 * major id.
	 */
	private MajorDao majorDao;
	private TextView titleTv;
	private ImageView cartIcon;
	BookShopTabAdapter tabAdapter;
	/**
	 * Captured in onCreateView; flyToCart and createOverlayLayer build their views with it, so
	 * both need onCreateView to have run first.
	 */
	private Context viewContext;
	private FrameLayout cartLayout;
	private TextView cartCountTv;
	/**
	 * Replaced with a new layer on each flyToCart call; the animation's end listener reads this
	 * field when it clears the layer.
	 */
	private ViewGroup overlayLayer;
	private ListView tabListView;
	/**
	 * Null until showFirstTopic first runs with a non-empty topics list; tab clicks and onResume
	 * skip their work while it is null.
	 */
	BookListFragment detailFragment = null;
	private List<SmallClass> topics = new ArrayList<SmallClass>();
	private ArrayList<Integer> majorIds;
	private LinearLayout contentLayout;
	/**
	 * Position in topics of the tab row last clicked (reset to 0 by showFirstTopic). onResume uses it
	 * to point the detail list back at that topic.
	 */
	private int selectedIndex = 0;
	/**
	 * Milliseconds shared by the scale and the translate step of flyToCart, so both end at the
	 * same moment.
	 */
	private int animDuration = 800;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 初始化View视图的控件
		rootView = inflater.inflate(R.layout.fragment_bookshop, container, false);
		this.viewContext = getContext();
		majorDao = new MajorDao(viewContext);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		// Order matters: refreshTopics needs the badge views and the tab list found by initViews,
		// and setupListeners needs cartLayout and tabListView already set.
		initViews();//初始化视图
		refreshTopics();//刷新课题
		setupListeners();//设置事件监听
	}

	public void initViews() {
		cartIcon = (ImageView) rootView.findViewById(R.id.shopping_cart_iv);
		titleTv = (TextView) rootView.findViewById(R.id.head_title);
		cartCountTv = (TextView) rootView.findViewById(R.id.shopping_cart_book_count);
		cartLayout = (FrameLayout) rootView.findViewById(R.id.shopping_cart_rl);
		tabListView = (ListView) rootView.findViewById(R.id.tab_listview);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);
	}

	/**
	 * topics is the list handed to the tab adapter, so it is cleared and refilled here rather than
	 * reassigned. It must stay an ArrayList for the cast in showFirstTopic.
	 */
	public void refreshTopics() {
		//刷新购物车的数量
		CartUtils.updateCartBadge(getContext(), cartCountTv, cartLayout);
		// Cleared first, so topics from an earlier refresh never carry over into the new list.
		topics.clear();
		// 获取所有有所购专业数据
		String idListStr = AppSettings.getInstance().getMajorSelectIdList();
		// 解析出专业ID集合，并查找每个专业的数据
		if (StringUtils.isNotEmpty(idListStr) && idListStr != null) {
			// The setting holds a JSON array of integers such as [3,7]; the TypeToken tells Gson
			// to build a list of Integer from it.
			majorIds = new Gson().fromJson(idListStr,
					new TypeToken<List<Integer>>() {
					}.getType());
			if (majorIds != null && majorIds.size() > 0) {
				// Topics are appended in stored id order, so with ids [3,7] all of major 3's
				// topics come before major 7's, and tab 0 is major 3's first topic.
				for (int i = 0; i < majorIds.size(); i++) {
					List<SmallClass> temps = majorDao.getMajorTopics(majorIds.get(i).intValue());
					if (temps != null && temps.size() > 0) {
						this.topics.addAll(temps);
					}
				}
			}
			// Runs even when no topics were found. showFirstTopic then only creates or resets the
			// tab adapter.
			showFirstTopic();//显示第一个课题
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(cartChanged){ 
			cartChanged = false; 
			CartUtils.updateCartBadge(getContext(), cartCountTv, cartLayout);//刷新购物车数量 
			// The size check matters because topics may have been cleared or refilled with fewer
			// rows since the tab was clicked.
			if(detailFragment!=null && selectedIndex < topics.size()){ 
			   detailFragment.setCategory(topics.get(selectedIndex));
			   detailFragment.refresh();
			} 
	    }
	}

	// 设置点击监听
	public void setupListeners() {
		cartLayout.setOnClickListener(this);
		tabListView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks do nothing until showFirstTopic has created both the adapter and the
				// detail fragment.
				if (tabAdapter != null&&detailFragment!=null) {
					// position indexes topics directly because the adapter was built over this
					// same list object.
					selectedIndex = position;
					tabAdapter.setSelectedIndex(selectedIndex);
					tabAdapter.notifyDataSetChanged();
					detailFragment.setCategory(topics.get(position));
					detailFragment.refresh();
				}
			}
		});
	}
	
	@Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 刷新界面
        if (!hidden) {
            // Coming back into view re-reads the stored majors and returns the selection to the
            // first topic.
            refreshTopics();
        }
    }


	// 显示第一个课题的书籍列表
	private void showFirstTopic() {
		selectedIndex = 0;
		// Created only on the first call; later calls keep the same adapter and just move its
		// highlight back to row 0.
		if (tabAdapter == null) {
			tabAdapter = new BookShopTabAdapter(getContext(),
					(ArrayList<SmallClass>) topics);
			tabListView.setAdapter(tabAdapter);
		} else {
			tabAdapter.setSelectedIndex(0);
			tabAdapter.notifyDataSetChanged();
		}
		if (topics != null && topics.size() > 0) {
			// The child fragment is added to ll_content only once; later refreshes point it at the
			// first topic and reload it instead of adding another.
			if (detailFragment == null) {
				FragmentTransaction replacement = getChildFragmentManager().beginTransaction();
				detailFragment = new BookListFragment();
				detailFragment.setCategory(topics.get(0));
				replacement.add(R.id.ll_content, detailFragment,
						BookListFragment.class.getSimpleName());
				// commitAllowingStateLoss lets the add go through even after the host's state has
				// been saved, in which case the add is not part of that saved state.
				replacement.commitAllowingStateLoss();
			} else {
				detailFragment.setCategory(topics.get(0));
				detailFragment.refresh();
			}
			// Logged only when at least one topic exists.
			EventUtil.logEvent(ModelApplication.getContext(), "SC_LIST");
		}

	}

	// 控件的点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shopping_cart_rl: // 进入购物车按钮
			// Set before leaving, so that the next onResume refreshes the badge and the detail list.
			cartChanged = true;
			EventUtil.logEvent(ModelApplication.getContext(), "SC_GWC");
			startActivity(new Intent(getActivity(),
					HasSelectedActivity.class));
			break;
		}
	}

	/**
	 * Redraws the badge the same way refreshTopics and onResume do.
	 */
	public void refreshCartBadge() {
		CartUtils.updateCartBadge(getContext(), cartCountTv, cartLayout);
	}

	/**
	 * Flies a copy of drawable from location, an int[2] in window coordinates, to the cart count
	 * view: the image is placed on a new transparent overlay at location, then shrinks from 1.5 to
	 * 0.1 while moving by the gap to the cart. Needs onCreateView and initViews to have run and
	 * the fragment to be attached to an activity.
	 */
	public void flyToCart(Drawable drawable, int[] location) {
		ImageView imgAnim = new ImageView(viewContext);
		// 设置动画view的图片
		imgAnim.setImageDrawable(drawable);
		overlayLayer = null;// 清除前一个view
		overlayLayer = createOverlayLayer();

		// 获取购物车在屏幕上的坐标
		View endView = placeViewAt(overlayLayer, imgAnim, location);
		int[] endLocation = new int[2];
		cartCountTv.getLocationInWindow(endLocation);

		// 计算坐标差
		int endX = endLocation[0] - location[0];
		// Example: starting at (100, 400) with the cart count at (900, 50), the image moves by
		// (800, -350).
		int endY = endLocation[1] - location[1];

		Animation translateAnimation = new TranslateAnimation(0, endX, 0, endY);
		translateAnimation.setDuration(animDuration);
		// The pivot is at 10% of the view's own width and height, close to its top-left corner.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 0.1f, 1.5f,
				0.1f, Animation.RELATIVE_TO_SELF, 0.1f,
				Animation.RELATIVE_TO_SELF, 0.1f);
		scaleAnimation.setDuration(animDuration);
		scaleAnimation.setFillAfter(true);

		// 动画集合setFillAfter 表示在动画结束后的状态置为动画结果的状态
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(scaleAnimation);
		// 与缩放效果级联
		set.addAnimation(translateAnimation);
		endView.startAnimation(set);

		final ImageView imageView = imgAnim;
		set.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imageView.setVisibility(View.GONE);
				overlayLayer.removeAllViews();
			}
		});

	}

	/**
	 * 在窗口上创建一个透明的动画图层
	 */
	private ViewGroup createOverlayLayer() {
		// The layer is added to the decor view after its existing children, so it draws over the
		// whole window and the image can cross any part of it.
		ViewGroup contentView = (ViewGroup) getActivity().getWindow()
				.getDecorView();
		LinearLayout overLayer = new LinearLayout(viewContext);
		overLayer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		overLayer.setId(Integer.MAX_VALUE);
		overLayer.setBackgroundResource(android.R.color.transparent);
		contentView.addView(overLayer);
		return overLayer;
	}

	/**
	 * 把视图添加到窗口位置和视图的位置进行匹配
	 */
	private View placeViewAt(ViewGroup parent, View view, int[] location) {

		int x = location[0];
		int y = location[1];
		parent.addView(view);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins inside the full-window layer put the view's top-left at location, in the same
		// window coordinates used for the cart.
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

}
