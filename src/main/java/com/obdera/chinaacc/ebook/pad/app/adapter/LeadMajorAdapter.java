/*
 * Feeds a list of majors in which each row shows a circular icon, a name and a check mark. The
 * mark is visible when the major's id is in selectedCodes. The adapter only reads selectedCodes
 * and never changes it, so selection is supplied from outside through setSelectedCodes. Icons load
 * through Universal Image Loader, and the static listener fades each URI in only on its first
 * successful load.
 */
package com.obdera.chinaacc.ebook.pad.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.LeadMajor;
import com.obdera.chinaacc.ebook.pad.widget.circle.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/***
 * 引导专业
 * 
 */
public class LeadMajorAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
    private String tag = "LeadMajorActAdapter";
	private Context context;
	private List<LeadMajor> majors;
	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;
	private ImageLoadingListener imageListener;

	/**
	 * Starts empty, so no check marks appear until setSelectedCodes supplies a list.
	 */
	private ArrayList<String> selectedCodes;// 已经被选中的专业ID集合
	/**
	 * Overwritten by every getView call, so after a call it holds only the id of the row just
	 * bound.
	 */
	private String majorCode;// 该view对应的专业code

	public LeadMajorAdapter(Context _context, List<LeadMajor> majors) {
		this.context = _context;
		this.majors = majors;
		selectedCodes = new ArrayList<String>();
		this.inflater = LayoutInflater.from(_context);
		// resetViewBeforeLoading clears a recycled row's icon before the next one loads. The same
		// placeholder appears while loading, on failure and for an empty URI.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.major_loding)
				.showImageOnFail(R.drawable.major_loding)
				.showImageForEmptyUri(R.drawable.major_loding).bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY)
				.resetViewBeforeLoading()
				.build();
		imageListener = new LeadMajorImageListener();
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LeadMajorViewHolder holder = null;
		if (convertView == null) {
			// 通过LayoutInflater实例化布局  ，获取到item每个view
			convertView = inflater.inflate(R.layout.item_activity_lead_major_select, null);
			holder = new LeadMajorViewHolder();
			holder.root = (RelativeLayout) convertView.findViewById(R.id.ll_lead_major_root_view);
			holder.iconView = (CircleImageView) convertView.findViewById(R.id.iv_lead_major);
			holder.checkedView = (ImageView) convertView.findViewById(R.id.iv_lead_major_selected);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_lead_major);

			convertView.setTag(holder);
		} else {
			holder = (LeadMajorViewHolder) convertView.getTag();
		}
		LeadMajor major = majors.get(position);
		if (major != null) {
			String majoricon = major.getImagePath();
			imageLoader.displayImage(majoricon, holder.iconView, displayOptions,
					imageListener);
			holder.nameView.setText(major.getMajorName());
		}
		majorCode = major.getMajorId();
		
		// 处理选中状态
		if (selectedCodes.contains(majorCode)) {
			holder.checkedView.setVisibility(View.VISIBLE);
		} else {
			holder.checkedView.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return majors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		// A null list yields 0 rows instead of an exception.
		return (majors == null) ? 0 : majors.size();
	}

	class LeadMajorViewHolder {
		RelativeLayout root;
		TextView nameView;
		ImageView iconView;
		ImageView checkedView;
	}
	
	/**
	 * 图片监听 
	 *
	 */
	private static class LeadMajorImageListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared across instances and never cleared.
		 * FadeInBitmapDisplayer.animate runs once per distinct
		 * URI for the life of the process.
		 */
		static final List<String> shownUris = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The first successful load of a URI fades it in over 1000 ms, and later loads of
				// the same URI appear without a fade.
				boolean firstDisplay = !shownUris.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 1000);
					shownUris.add(imageUri);// 标记此图片为已显示图片
				}
			}
		}
	}

	public void setSelectedCodes(ArrayList<String> selectedCodes) {
		// Keeps the caller's list by reference and does not refresh rows itself, so the marks
		// change only when rows are next rebound, for example after notifyDataSetChanged.
		this.selectedCodes = selectedCodes;
	}

}
