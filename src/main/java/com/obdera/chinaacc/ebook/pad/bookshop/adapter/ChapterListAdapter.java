/*
 * Supplies an expandable catalog. groups holds chapter entries, and children holds, at the same
 * index, the list of section entries under each chapter. Group and child rows inflate the same
 * layout and show different parts of it: a group's part is chosen by its fontSize, and a child
 * always shows the section part. Entries with the full-screen flag get an exam icon. The icon
 * opens DoExamActivity with the entry's fields as extras when the book is purchased or the entry's
 * getPageTurn is true, and otherwise shows a buy-book toast.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.read.model.CatalogItem;
import com.obdera.frame.util.ViewUtil;

import java.util.List;

/**
 * 章节列表的适配器
 */

public class ChapterListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private List<CatalogItem> groups;
	/**
	 * Needs one entry per group, in the same order as groups; getChildrenCount treats a null entry
	 * as zero children.
	 */
	private List<List<CatalogItem>> children;
	private Context context;
	private String ebookId;
	private Book book;
	/**
	 * Decides exam access together with each entry's getPageTurn flag; when true, it also hides
	 * the free label.
	 */
	private Boolean purchased;

	public ChapterListAdapter(Context context, List<CatalogItem> groups,
			List<List<CatalogItem>> children, Boolean purchased, String ebookId, Book book) {
		this.context = context;
		this.groups = groups;
		this.children = children;
		this.inflater = LayoutInflater.from(this.context);
		this.purchased = purchased;
		this.ebookId = ebookId;
		this.book = book;
	}

	/**
	 * Chapter views only; the section part of the shared layout is hidden in group rows.
	 */
	private static class GroupHolder {
		private TextView titleOne;
		private TextView titleTwo;
		private LinearLayout twoLayout;
		private LinearLayout threeLayout;
		private ImageView examIcon;
		private ImageView groupIcon;
		private TextView freeLabel;
	}

	private static class ChildHolder {
		private TextView title;
		private LinearLayout layout;
		private ImageView examIcon;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildItem(groupPosition, childPosition);
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, in line with hasStableIds returning false.
		return childPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupItem(groupPosition);
	}

	public CatalogItem getChildItem(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.book_catalog_item_layout,
					null);
			holder = new ChildHolder();
			holder.title = (TextView) convertView.findViewById(R.id.type_three);
			holder.examIcon = (ImageView) convertView
					.findViewById(R.id.exam_able_section);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.type_three_layout);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		// Section rows always show the third-level part of the shared layout.
		holder.layout.setVisibility(View.VISIBLE);
		final CatalogItem item = children.get(groupPosition).get(childPosition);
		holder.title.setText(item.getFileName());
		// Applied on every bind, enlarging the exam icon's touch area by 50 on each side so it is
		// easier to tap.
		ViewUtil.expandTouchArea(holder.examIcon, 50, 50, 50, 50);
		// Only full-screen entries have an exam. Other entries hide the icon with INVISIBLE, which
		// keeps its space so titles stay aligned.
		if (children.get(groupPosition).get(childPosition).getFullScreen()) {
			holder.examIcon.setVisibility(View.VISIBLE);
			holder.examIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A purchased book opens every exam; an unpurchased one opens only exams on
					// entries whose getPageTurn is true. For example, purchased false with
					// getPageTurn false shows the toast.
					if (purchased || item.getPageTurn()) {
						Intent intent = new Intent(context, DoExamActivity.class);
						// The catalog fields carry the exam ids under other names: getFontName
						// gives the chapter id, getBgImage the subject name and getFontPath the
						// section id.
						intent.putExtra("chapterID", item.getFontName());
						intent.putExtra("subjectName", item.getBgImage());
						intent.putExtra("sectionID", item.getFontPath());
						intent.putExtra("sectionName", item.getFileName());
						intent.putExtra("ebookID", ebookId);
						intent.putExtra("source_type", 10);
						context.startActivity(intent);
					} else {
						AppUtils.showBuyBookToast(context);
					}
				}
			});
		} else {
			holder.examIcon.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition) == null ? 0 : children.get(
				groupPosition).size();
	}

	public CatalogItem getGroupItem(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.book_catalog_item_layout,
					null);
			holder = new GroupHolder();
			holder.titleOne = (TextView) convertView.findViewById(R.id.type_one);
			holder.titleTwo = (TextView) convertView.findViewById(R.id.type_two);
			holder.twoLayout = (LinearLayout) convertView
					.findViewById(R.id.type_two_layout);
			holder.threeLayout = (LinearLayout) convertView
					.findViewById(R.id.type_three_layout);
			holder.examIcon = (ImageView) convertView
					.findViewById(R.id.exam_able_chapter);
			holder.groupIcon = (ImageView) convertView.findViewById(R.id.group_icon);
			holder.freeLabel = (TextView) convertView.findViewById(R.id.type_two_free);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		final CatalogItem item = groups.get(groupPosition);
		// fontSize 1 shows only the plain title, and 2 shows the second-level layout with its
		// expand icon and free label. Any other value leaves visibility as it was after inflation
		// or the previous bind.
		if (groups.get(groupPosition).getFontSize() == 1) {
			holder.titleOne.setVisibility(View.VISIBLE);
			holder.twoLayout.setVisibility(View.GONE);
			holder.threeLayout.setVisibility(View.GONE);
			holder.titleOne.setText(item.getFileName());
		}
		if (item.getFontSize() == 2) {
			holder.titleOne.setVisibility(View.GONE);
			holder.twoLayout.setVisibility(View.VISIBLE);
			holder.threeLayout.setVisibility(View.GONE);
			holder.titleTwo.setText(item.getFileName());
			// A chapter with sections shows the expanded or collapsed icon according to
			// isExpanded; one without sections always shows the expanded icon.
			if (children.get(groupPosition).size() > 0) {
				if (isExpanded) {
					holder.groupIcon.setImageResource(R.drawable.xiangqing_mulu_zhankai_icon);
				} else {
					holder.groupIcon.setImageResource(R.drawable.xiangqing_mulu_shouqi_icon);
				}
			} else {
				holder.groupIcon.setImageResource(R.drawable.xiangqing_mulu_zhankai_icon);
			}
			// The free label appears only on free entries of an unbought book, for example
			// getPageTurn true with purchased false.
			if (item.getPageTurn() && !purchased) {
				holder.freeLabel.setVisibility(View.VISIBLE);
			} else {
				holder.freeLabel.setVisibility(View.GONE);
			}
		}
		ViewUtil.expandTouchArea(holder.examIcon, 50, 50, 50, 50);
		if (groups.get(groupPosition).getFullScreen()) {
			holder.examIcon.setVisibility(View.VISIBLE);
			holder.examIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Uses the same access rule as section rows, but this intent carries no
					// sectionID extra.
					if (purchased || item.getPageTurn()) {
						Intent intent = new Intent(context, DoExamActivity.class);
						intent.putExtra("chapterID", item.getFontName());
						intent.putExtra("subjectName", item.getBgImage());
						intent.putExtra("ebookID", ebookId);

						intent.putExtra("sectionName", item.getFileName());
						intent.putExtra("source_type", 10);
						context.startActivity(intent);
					} else {
						AppUtils.showBuyBookToast(context);
					}
				}
			});
		} else {
			// Unlike section rows, GONE is used here, so the icon's space is released.
			holder.examIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets section rows receive clicks from the list.
		return true;
	}

}
