/*
 * Binds each BookDetail in the list to an erratum_item row that shows its location and its before
 * and after content. The list is held by reference, so changes to it appear after
 * notifyDataSetChanged.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.BookDetail;

import java.util.List;

public class ErratumAdapter extends BaseAdapter {

	private List<BookDetail> items;
	private Context context;
	private LayoutInflater inflater;

	public ErratumAdapter(Context context, List<BookDetail> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// items must not be null, because size() is called on it directly.
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ErratumViewHolder holder=null;
		// A new row is inflated and its three TextViews are stored in a holder in the row's tag.
		// Recycled rows take that holder back instead of searching for the views again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.erratum_item, null);
			holder=new ErratumViewHolder();
			holder.locationView=(TextView) convertView.findViewById(R.id.erratum_location);
			holder.beforeView=(TextView) convertView.findViewById(R.id.erratum_before);
			holder.afterView=(TextView) convertView.findViewById(R.id.erratum_after);
			convertView.setTag(holder);
		}else {
			holder=(ErratumViewHolder) convertView.getTag();
		}
		BookDetail item = items.get(position);
		// A null entry leaves the row showing the texts of whatever item it held before.
		if (item != null) {
			// Piece, chapter and section names are joined with no separator.
			holder.locationView.setText(item.getPieceName() + item.getChapterName() + item.getSectionName());
			holder.beforeView.setText(item.getBeforeContent());
			holder.afterView.setText(item.getAfterContent());
		}
		return convertView;
	}

	static class ErratumViewHolder {
		TextView locationView;
		TextView beforeView;
		TextView afterView;
	}

}
