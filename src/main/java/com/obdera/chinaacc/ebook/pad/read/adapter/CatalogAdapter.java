/*
 * Binds catalog items to recycled rows that show a name, an optional section name taken from
 * getBgImage, and a free-trial marker.
 */
package com.obdera.chinaacc.ebook.pad.read.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.read.model.CatalogItem;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import java.util.ArrayList;

/**
 * 目录中的试题列表: 每行一个带试题的节或知识点, 显示名称和所属的节; 点击由CatalogActivity2处理
 */
public class CatalogAdapter extends BaseAdapter {
	private ArrayList<CatalogItem> items;
	private LayoutInflater inflater;

	public CatalogAdapter(Context context, ArrayList<CatalogItem> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, so each branch below sets visibility explicitly to clear the
		// previous item's state.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.catalog_adapter, null);
		}
		CatalogItem item = items.get(position);
		TextView nameText = (TextView) convertView.findViewById(R.id.catalog_exam_name);
		TextView subjectText = (TextView) convertView.findViewById(R.id.catalog_exam_subject);
		TextView freeText = (TextView) convertView.findViewById(R.id.catalog_exam_free);
		nameText.setText(item.getFileName());
		// 知识点显示所属的节, 节本身不再重复
		if (item.getBgImage() != null && !item.getBgImage().equals(item.getFileName())) {
			subjectText.setVisibility(View.VISIBLE);
			subjectText.setText(item.getBgImage());
		} else {
			subjectText.setVisibility(View.GONE);
		}
		// 未购买时标出可试做的题
		freeText.setVisibility(!ReadActivity.isBuy && item.getPageTurn() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
