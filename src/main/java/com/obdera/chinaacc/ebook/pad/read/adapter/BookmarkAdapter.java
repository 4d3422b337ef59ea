/*
 * Builds bookmark rows and keeps a parallel selection list indexed by row position. initSelected
 * resets it, and the row checkbox or a row click in edit mode updates it. Header rows also get an
 * entry, so positions in both lists stay aligned. editMode is read only while a row is being
 * built, so rows already on screen change only after the list redraws them.
 */
package com.obdera.chinaacc.ebook.pad.read.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.read.model.BookmarkNote;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 书签列表。isChapterHeader为true的行是章名分组行, 其余为书签: 显示书签处的文字、添加时间和阅读进度。
 * selectedStates每行一个值, 1为选中(待删除), 0为未选中, 长度须与书签列表相同。
 */
public class BookmarkAdapter extends BaseAdapter {
	public boolean editMode = false;
	private List<BookmarkNote> bookmarks;
	private List<Integer> selectedStates;
	private BookmarkClickListener listener;

	public BookmarkAdapter(List<BookmarkNote> bookmarks) {
		this.bookmarks = bookmarks;
		// Runs after bookmarks is assigned, so the selection list is sized to it; a null list
		// gives an empty selection.
		initSelected();
	}

	public interface BookmarkClickListener {
		void onBookmarkClick(int position);
	}

	public void setListener(BookmarkClickListener listener) {
		this.listener = listener;
	}

	public List<Integer> getSelected() {
		// Returns the live list, so later taps show up in it.
		return selectedStates;
	}

	public void setSelected(List<Integer> selectedStates) {
		// The replacement is used as given and needs an entry for every row, since getView reads
		// it by position.
		this.selectedStates = selectedStates;
	}

	/**
	 * 全部置为未选中; 在原列表上修改, 之前getSelected得到的列表也随之改变
	 */
	public void initSelected() {
		if (selectedStates == null) {
			selectedStates = new ArrayList<Integer>();
		}
		// Reusing the same list object keeps any reference obtained from getSelected valid.
		selectedStates.clear();
		for (int i = 0; i < (bookmarks == null ? 0 : bookmarks.size()); i++) {
			selectedStates.add(0);
		}
	}

	@Override
	public int getCount() {
		return bookmarks != null ? bookmarks.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated for every position, so header and bookmark rows never share
		// leftover visibility or listeners.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_adapter, null);
		TextView groupName = (TextView) view.findViewById(R.id.bookmark_group_name);
		View itemLayout = view.findViewById(R.id.bookmark_item_lay);
		BookmarkNote bookmark = bookmarks.get(position);
		if (bookmark.isChapterHeader) {
			// 分组行
			groupName.setVisibility(View.VISIBLE);
			groupName.setText(bookmark.getChapterTitle());
			itemLayout.setVisibility(View.GONE);
			// Header rows return here with no checkbox or click handling.
			return view;
		}
		groupName.setVisibility(View.GONE);
		itemLayout.setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.bookmark_text)).setText(bookmark.getText());
		((TextView) view.findViewById(R.id.bookmark_time)).setText(bookmark.getCreateTime());
		TextView progress = (TextView) view.findViewById(R.id.bookmark_progress);
		// A progress of "35" shows as "35%"; an empty one shows nothing.
		progress.setText(StringUtils.isNotEmpty(bookmark.getProgress()) ? bookmark.getProgress() + "%" : "");

		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.bookmark_checkbox);
		checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
		checkBox.setChecked(selectedStates.get(position) == 1);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled itself when this runs, so isChecked gives the
				// new state.
				selectedStates.set(position, checkBox.isChecked() ? 1 : 0);
			}
		});
		// 编辑状态下点击切换选中, 否则跳到书签位置
		itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editMode) {
					// A click on the row does not pass through the CheckBox, so the box is toggled
					// by hand before its state is recorded.
					checkBox.setChecked(!checkBox.isChecked());
					selectedStates.set(position, checkBox.isChecked() ? 1 : 0);
				} else if (listener != null) {
					listener.onBookmarkClick(position);
				}
			}
		});
		return view;
	}
}
