/*
 * Feeds a list of recommended apps in which each row shows an icon and a title, and tapping the
 * icon installs that app through an AppInstaller. getView reuses rows through an AppViewHolder
 * kept in the view tag. It also stores the row position in the icon's tag, which onClick reads
 * back to find the AppInfo. Remote icons load through Universal Image Loader with a launcher-icon
 * placeholder. The static listener fades in each URI only on its first successful load.
 */
package com.obdera.chinaacc.ebook.pad.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.frame.entity.AppInfo;
import com.obdera.frame.tool.AppInstaller;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 推荐应用列表适配器
 * 
 */
public class AppRecommendAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private List<AppInfo> apps;// 应用列表
	private AppInstaller appInstaller;// 安装器
	private DisplayImageOptions imageOptions;
	private ImageLoadingListener imageListener;

	private static class AppViewHolder {
		TextView titleView;
		ImageView iconView;
	}

	public AppRecommendAdapter(Context context, List<AppInfo> apps) {
		this.context = context;
		this.apps = apps;
		// One installer serves the adapter's whole life; install points it at a new app before
		// each install call.
		appInstaller = new AppInstaller(context);
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so a 96x96 icon takes about
		// 18 KB instead of 36 KB; loaded bitmaps are cached in memory and on disc.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		imageListener = new RecommendImageListener();
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so code that needs an AppInfo must read it from the
		// apps list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_app_recommend,
					null);
			holder = new AppViewHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_appname1);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.iv_appicon1);
			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder) convertView.getTag();
		}

		AppInfo app = apps.get(position);
		if (app != null) {
			// With a non-zero resource id, the icon comes from resources and the title from
			// getNameRes. Otherwise the icon loads from getAppUrl and the title is getAppName trimmed,
			// so getAppName must be non-null there.
			if (app.getIconRes() != 0) {
				holder.iconView.setImageResource(app.getIconRes());
				holder.titleView.setText(app.getNameRes());
			} else {
				String absAppIcon = app.getAppUrl();
				ImageLoader.getInstance().displayImage(absAppIcon, holder.iconView,
						imageOptions, imageListener);
				holder.titleView.setText(app.getAppName().trim());
			}
			// The position tag lets one shared listener serve every row. For example, tapping the
			// icon in row 3 makes onClick install apps.get(3).
			holder.iconView.setOnClickListener(this);
			holder.iconView.setTag(position);
		}

		return convertView;
	}

	/**
	 * 安装
	 */
	private void install(AppInfo app) {
		// A null app is ignored, so nothing is installed and no error is raised.
		if (app != null) {
			appInstaller.setApp(app);
			appInstaller.install();
		}
	}

	/**
	 * 推荐应用图片监听
	 * 
	 */
	private static class RecommendImageListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every instance and never cleared. FadeInBitmapDisplayer.animate runs at most once per
		 * distinct URI, and the list grows by one entry per new URI.
		 */
		static final List<String> shownUris = Collections
				.synchronizedList(new LinkedList<String>());

		/**
		 * contains scans the whole linked list. The first successful load of a URI fades it in
		 * over 1000 ms and records it, and later loads of the same URI, such as after scrolling
		 * back, show it without a fade.
		 */
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !shownUris.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 1000);
					shownUris.add(imageUri);// 标记此图片为已显示图片
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is unboxed as an Integer; only icon views get this listener, and getView sets
		// their tag to the row position first.
		int position = (Integer) v.getTag();
		switch (v.getId()) {
		case R.id.iv_appicon1:// 第一个应用图标
			install(apps.get(position));
			break;

		default:
			break;
		}
	}
}
