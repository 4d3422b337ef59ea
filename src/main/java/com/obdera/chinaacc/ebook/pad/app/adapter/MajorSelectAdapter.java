/*
 * Feeds a list of majors in which rows whose id is in selectedCodes show a blue name and a visible
 * check mark, and all other rows show a black name with the mark hidden. selectedCodes stays null
 * until setSelectedCodes is called, and getView calls contains on it, so setSelectedCodes must run
 * before any row is bound.
 */
package com.obdera.chinaacc.ebook.pad.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.LeadMajor;

import java.util.List;

/***
 * 体系/专业 列表适配器
 * 
 */
public class MajorSelectAdapter extends BaseAdapter {
	private Context context;
	private List<LeadMajor> majors;

	private List<String> selectedCodes;// 已经被选中的专业ID集合
	private String majorCode;// 该view对应的专业code

	public MajorSelectAdapter(Context _context, List<LeadMajor> majors) {
		this.context = _context;
		this.majors = majors;
	}

	@Override
	public int getCount() {
		return (majors == null) ? 0 : majors.size();
	}

	@Override
	public Object getItem(int position) {
		// Every position returns a null item and an id of 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MajorSelectViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_major_select, null);
			holder = new MajorSelectViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_major_name);
			holder.checkedView = (ImageView) convertView
					.findViewById(R.id.iv_major_selected);
			convertView.setTag(holder);
		} else {
			holder = (MajorSelectViewHolder) convertView.getTag();
		}

		holder.nameView.setText(majors.get(position).getMajorName());
		majorCode = majors.get(position).getMajorId();
		// 处理选中状态
		if (selectedCodes.contains(majorCode)) {
			holder.nameView.setTextColor(convertView.getResources().getColor(
					R.color.blue));
			holder.checkedView.setVisibility(View.VISIBLE);
		} else {
			holder.nameView.setTextColor(convertView.getResources().getColor(
					R.color.black));
			holder.checkedView.setVisibility(View.GONE);
		}

		return convertView;
	}

	private class MajorSelectViewHolder {
		TextView nameView;
		ImageView checkedView;
	}

	public void setSelectedCodes(List<String> selectedCodes) {
		// The list is kept by reference and no refresh is triggered; rows update only when they
		// are next rebound.
		this.selectedCodes = selectedCodes;
	}
}
