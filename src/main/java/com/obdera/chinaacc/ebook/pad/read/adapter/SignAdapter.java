/*
 * Lists SectionParser entries as chapter-header rows or sign rows, reusing convertView. A sign row
 * shows the chapterName of the read-data item chosen by its htmlIndex, a SignShowView given the
 * whole entry, the date, and a delete checkbox that is visible only in editMode. checkedStates
 * stores 1 or 0 per position and must be as long as signs. In edit mode a tap on the row layout or
 * on the content view flips it; outside edit mode the position is passed to the
 * OnItemClickListener set through setListener. initCheckedStates and resetCheckedStates rebuild it
 * as all zeros.
 */
package com.obdera.chinaacc.ebook.pad.read.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.model.SectionParser;
import com.obdera.chinaacc.ebook.pad.read.view.SignShowView;

import java.util.ArrayList;
import java.util.List;

public class SignAdapter extends BaseAdapter{

	private List<SectionParser> signs;
	private List<Integer> checkedStates;
	/**
	 * Read both when a row is bound and when it is tapped, so a change shows in checkbox
	 * visibility only after the rows are bound again.
	 */
	public boolean editMode = false;
	OnItemClickListener listener;

	public SignAdapter(List<SectionParser> signs) {
		this.signs = signs;
		// 初始化复选框状态
		initCheckedStates();
	}

	public List<Integer> getCheckedStates() {
		return checkedStates;
	}

	public void setCheckedStates(List<Integer> checkedStates) {
		this.checkedStates = checkedStates;
	}

	@Override
	public int getCount() {
		return signs != null ? signs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return signs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		if (convertView == null) {
			convertView = LayoutInflater.from(arg2.getContext()).inflate(R.layout.item_read_sign, null);
		}
		final TextView chapterName = (TextView) convertView.findViewById(R.id.chapter_name);
		final LinearLayout sign = (LinearLayout) convertView.findViewById(R.id.sesion_content);
		
		if (signs.get(position).isChapterHeader) {
			chapterName.setVisibility(View.VISIBLE);
			chapterName.setText(signs.get(position).chapterName);
			sign.setVisibility(View.GONE);
			// Header rows hide the checkbox. Because views are recycled, the sign branch sets its
			// visibility again from editMode.
			convertView.findViewById(R.id.read_delete_checkbox).setVisibility(View.GONE);
		} else {
			chapterName.setVisibility(View.GONE);
			sign.setVisibility(View.VISIBLE);
			TextView sessionName = (TextView) convertView.findViewById(R.id.sesion_name);
			// htmlIndex holds a chapter index as decimal text, for example "3" gives item 3 of the
			// read data. Negative values leave the name unset.
			int chapterPos = Integer.valueOf(signs.get(position).htmlIndex);
			if (chapterPos > -1) {
				sessionName.setText(ReadDataManager.getInstance().getItems().get(chapterPos).chapterName);
			}
			SignShowView content = (SignShowView) convertView.findViewById(R.id.content);
			content.requestFocus();
			content.setBackgroundColor(0);
			TextView date = (TextView) convertView.findViewById(R.id.date);
			content.setSign(signs.get(position));
			date.setText(signs.get(position).date);
			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.read_delete_checkbox);
			// checkedStates must be at least position + 1 long here, or get() throws.
			if (checkedStates.get(position) == 1) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
			if (editMode) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			sign.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editMode) {
						if (checkBox.isChecked()) {
							checkBox.setChecked(false);
							uncheckItem(position);
						} else {
							checkBox.setChecked(true);
							checkItem(position);
						}
					} else {
						listener.onItemClick(position);
					}
				}
			});
			// The content view repeats the layout's handler, so a tap on it toggles or forwards
			// the same way.
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editMode) {
						if (checkBox.isChecked()) {
							checkBox.setChecked(false);
							uncheckItem(position);
						} else {
							checkBox.setChecked(true);
							checkItem(position);
						}
					} else {
						listener.onItemClick(position);
					}
				}
			});
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tapped CheckBox has already toggled itself, so isChecked() gives the new
					// state to store.
					boolean checked = ((CheckBox)v).isChecked();
					if(checked){
						checkItem(position);
					} else {
						uncheckItem(position);
					}
				}
			});
		}
		return convertView;
	}

	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * 初始化复选框状态
	 */
	public void initCheckedStates() {
		// The existing list object is cleared in place, so outside references to it see the reset.
		if (checkedStates == null) {
			checkedStates = new ArrayList<Integer>();
		}
		checkedStates.clear();
		for (int i = 0; i < (signs == null ? 0 : signs.size()); i++) {
			checkedStates.add(0);
		}
	}

	/**
	 * 重置复选框状态
	 */
	public void resetCheckedStates() {
		// This swaps in a new list, leaving earlier references with their old values.
		checkedStates = new ArrayList<Integer>();
		for (int i = 0; i < (signs == null ? 0 : signs.size()); i++) {
			checkedStates.add(0);
		}
	}

	public void checkItem(int position) {
		// Removing and reinserting at the same index replaces the entry. Positions at or past the
		// list size are ignored.
		if (null != checkedStates && position < checkedStates.size()) {
			checkedStates.remove(position);
			checkedStates.add(position, 1);
		}
	}

	public void uncheckItem(int position) {
		if (null != checkedStates && position < checkedStates.size()) {
			checkedStates.remove(position);
			checkedStates.add(position, 0);
		}
	}
}
