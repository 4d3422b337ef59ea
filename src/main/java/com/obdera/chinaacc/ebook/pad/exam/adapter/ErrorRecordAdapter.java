/*
 * Lists answer records as rows, each showing a record's wrong option, date and time, reusing row
 * views and caching their child views through ViewHolder. setRecords swaps in a new list and
 * redraws.
 */
package com.obdera.chinaacc.ebook.pad.exam.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.exam.entity.TimeInfo;

import java.util.ArrayList;

/**
 * 答题错误历史记录
 */
public class ErrorRecordAdapter extends BaseAdapter {

	public static class ViewHolder {

		/**
		 * Caches child views in a SparseArray stored as the row's tag, so each id costs one
		 * findViewById per row; the row's tag must not be used for anything else. An id that is
		 * not found is stored as null and looked up again next time.
		 */
		@SuppressWarnings("unchecked")
		public static <T extends View> T findView(View view, int id) {
			SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
				view.setTag(viewHolder);
			}
			View childView = viewHolder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}

	private Context context;
	private Resources resources;
	private ArrayList<TimeInfo> records;// 保存着历史记录选项的list

	public ErrorRecordAdapter(Context context, ArrayList<TimeInfo> records) {
		super();
		this.context = context;
		this.records = records;
		this.resources = context.getResources();
	}

	@Override
	public int getCount() {
		// records is read without a null check, so it has to be a list, possibly empty.
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_error_record, null);
		}
		TimeInfo item = (TimeInfo) getItem(position);
		TextView valueTv = ViewHolder.findView(convertView, R.id.tv_item_value);
		TextView dateTv = ViewHolder.findView(convertView, R.id.tv_item_date);
		TextView timeTv = ViewHolder.findView(convertView, R.id.tv_item_time);
		View lineView = ViewHolder.findView(convertView, R.id.line);
		// The label is followed by the record's wrong answer.
		valueTv.setText("错误选项 " + item.getUserAnswer());
		dateTv.setText(item.getDate());
		timeTv.setText(item.getTime());
		return convertView;
	}

	public void setRecords(ArrayList<TimeInfo> records) {
		this.records = records;
		super.notifyDataSetChanged();
	}

}
