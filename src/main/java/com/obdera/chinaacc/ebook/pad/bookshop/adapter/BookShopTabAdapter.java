/*
 * Draws a row of category tabs, one per SmallClass. The tab at selectedIndex gets a white
 * background, a blue label and a visible indicator image, while the others get the plain
 * background, a dark label and a hidden image. A single tab is always drawn highlighted, whatever
 * the index.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.SmallClass;

import java.util.ArrayList;

public class BookShopTabAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<SmallClass> tabs;
	/**
	 * Starts at 0, so the first tab is highlighted until setSelectedIndex is called.
	 */
	private int selectedIndex = 0;

	public BookShopTabAdapter(Context context, ArrayList<SmallClass> tabs) {
		this.context = context;
		this.tabs = tabs;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return tabs == null ? 0 : tabs.size();
	}

	@Override
	public Object getItem(int position) {
		return tabs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class TabViewHolder {
		public TextView label;
		public ImageView image;
		public LinearLayout layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TabViewHolder holder = null;
		if (convertView == null) {
			holder = new TabViewHolder();
			convertView = inflater.inflate(R.layout.book_shop_tab_item, null);
			holder.label = (TextView) convertView.findViewById(R.id.tab_tv);
			holder.image = (ImageView) convertView.findViewById(R.id.tab_img);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.tab_layout);
			convertView.setTag(holder);
		} else {
			holder = (TabViewHolder) convertView.getTag();
		}

		// With exactly one tab, the selection index is not checked.
		if (tabs.size() == 1) {
			holder.label.setTextColor(context.getResources().getColor(R.color.common_blue));
			holder.image.setVisibility(View.VISIBLE);
			holder.layout.setBackgroundResource(R.drawable.bookshop_tab_white_bg);
		} else {
			// Every branch sets the background, the image visibility and the label color, so a
			// recycled tab view never keeps another tab's highlight.
			if (this.selectedIndex == position) {
				holder.image.setVisibility(View.VISIBLE);
				holder.layout.setBackgroundResource(R.drawable.bookshop_tab_white_bg);
				holder.label.setTextColor(context.getResources().getColor(R.color.common_blue));
			} else {
				holder.layout.setBackgroundResource(R.drawable.bookshop_tab_bg);
				holder.image.setVisibility(View.INVISIBLE);
				holder.label.setTextColor(context.getResources().getColor(R.color.c_333333));
			}
		}
		holder.label.setText(tabs.get(position).getSmallClassName());
		return convertView;
	}

	/**
	 * Only stores the index; the tabs change on screen only after the adapter is refreshed, for
	 * example with notifyDataSetChanged.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
}
