/*
 * Shows ReadRecord search results in recycled rows with the section name and the HTML snippet
 * rendered through Html.fromHtml. A chapter title appears only on the first row of each run of
 * equal chapterTitle, so results must arrive grouped by chapter for each chapter to get a single
 * header.
 */
package com.obdera.chinaacc.ebook.pad.read.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.read.model.ReadRecord;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
	private List<ReadRecord> items;

	public SearchResultAdapter(List<ReadRecord> itemArray) {
		this.items = itemArray;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_read_seach_result, null);
		}
		// Any exception while binding, such as a null chapterTitle, is swallowed and the row is
		// returned as bound so far.
		try {
			TextView result = (TextView) convertView.findViewById(R.id.result_txt);
			TextView sectionName = (TextView) convertView.findViewById(R.id.section_name);
			sectionName.setText(items.get(position).sectionName);
			TextView chapterName = (TextView) convertView.findViewById(R.id.chapter_name);
			// Example: titles A, A, B show a header on rows 0 and 2 only. Position 0 is tested
			// first so that position - 1 is never read there.
			if(position == 0 || !items.get(position).chapterTitle.equals(items.get(position-1).chapterTitle)){
				chapterName.setVisibility(View.VISIBLE);
				chapterName.setText(items.get(position).chapterTitle);
			} else {
				chapterName.setVisibility(View.GONE);
			}
			result.setText(Html.fromHtml(items.get(position).snippetHtml));
		} catch (Exception e) {
		}
		return convertView;
	}
}
