/*
 * Drives a two-level expandable catalog list of CatalogItem rows, where the group at index i owns
 * the child list at index i of children. Group and child rows inflate the same layout and show or
 * hide parts of it. Each row compares its file URL with the htmlPath of the read-data item at
 * ReadView.getHtmlIndex() to highlight the current reading position. Rows whose getFullScreen() is
 * true get an exam button whose art depends on whether QuestionRecordDao has a record for them.
 * Tapping the button opens DoExamActivity if ReadActivity.isBuy or the row's getPageTurn() is true
 * and the network is up, and otherwise shows BuyDialogFragment.
 */
package com.obdera.chinaacc.ebook.pad.read.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionRecordDao;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.read.model.CatalogItem;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.read.view.BuyDialogFragment;
import com.obdera.chinaacc.ebook.pad.read.view.ReadView;
import com.obdera.frame.activity.BaseActivity;
import com.obdera.frame.util.NetworkUtils;

import java.util.List;

public class CatalogAdapter2 extends BaseExpandableListAdapter {
	/**
	 * Parallel to children: children.get(i) holds the child rows shown under groups.get(i), so
	 * both lists must keep the same order and length.
	 */
	private List<CatalogItem> groups;
	private List<List<CatalogItem>> children;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Used only to choose the exam button background for a row, by asking whether a chapter or
	 * section record exists.
	 */
	private QuestionRecordDao examService;

	// 构造函数，调用时传入父项和子项集合
	public CatalogAdapter2(Context context, List<CatalogItem> groups, List<List<CatalogItem>> children, String examID) {
		this.context = context;
		this.groups = groups;
		this.children = children;
		this.inflater = LayoutInflater.from(this.context);
		// Record lookups are scoped to the member id from PageExtra and the examID passed in.
		examService = new QuestionRecordDao(PageExtra.getMemberId(), examID, context);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildItem(groupPosition, childPosition);
	}

	/**
	 * 获取组位置的子项
	 */
	public CatalogItem getChildItem(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are only the position inside a group, so they repeat across groups, which matches
		// hasStableIds() returning false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Rows are recycled, so every branch below sets visibility, background and text again
		// instead of relying on the inflated defaults.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_read_catalog_two, null);
		}
		TextView typeOne = (TextView) convertView.findViewById(R.id.type_one);
		TextView typeTwo = (TextView) convertView.findViewById(R.id.type_two);
		TextView typeThree = (TextView) convertView.findViewById(R.id.type_three);
		LinearLayout typeTwoLayout = (LinearLayout) convertView.findViewById(R.id.type_two_layout);
		TextView readChildFree = (TextView) convertView.findViewById(R.id.readchildfree);
		// A child row shows only typeThree. The background reset to 0 clears a highlight left over
		// from the row this view last showed.
		typeOne.setVisibility(View.GONE);
		typeTwoLayout.setVisibility(View.GONE);
		typeThree.setVisibility(View.VISIBLE);
		typeThree.setBackgroundColor(0);
		typeThree.setText(children.get(groupPosition).get(childPosition).getFileName());
		if (children.get(groupPosition).get(childPosition).getPageTurn()) {
			readChildFree.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so child titles stay aligned
			// whether or not the marker shows.
			readChildFree.setVisibility(View.INVISIBLE);
		}
		// 标记当前正在阅读的小节
		if (ReadView.getHtmlIndex() >= 0 && ReadView.getHtmlIndex() < ReadDataManager.getInstance().getItems().size()) {
			// The match is plain string equality between the child's file URL and the htmlPath of
			// the item being read. The range check above keeps the get() call inside the item
			// list.
			if (children.get(groupPosition).get(childPosition).getFileUrl().equals(ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).htmlPath)) {
				typeThree.setBackgroundColor(Color.parseColor("#E6D9CF"));
			} 
		}
		if (children.get(groupPosition).get(childPosition).getFullScreen()) {
			View examAbleSection = convertView.findViewById(R.id.exam_able_section);
			examAbleSection.setVisibility(View.VISIBLE);
			// Section records are keyed by getFontPath(), the same value sent to the exam screen
			// as sectionID.
			if (examService.hasSectionRecord(children.get(groupPosition).get(childPosition).getFontPath())) {
				examAbleSection.setBackgroundResource(R.drawable.read_btn_write_exam);
			} else {
				examAbleSection.setBackgroundResource(R.drawable.read_btn_toexam);
			}
			// The listener is set again on every bind so that a recycled view captures the current
			// groupPosition and childPosition.
			convertView.findViewById(R.id.exam_able_section).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opening the exam is allowed if the whole book is bought or this row's
					// getPageTurn() is true. Otherwise the tap always ends in the buy dialog,
					// whatever the network state.
					if (ReadActivity.isBuy || children.get(groupPosition).get(childPosition).getPageTurn()) {
						// 如果网络可用
						if (NetworkUtils.isNetworkAvailable(v.getContext())) {
							Intent intent = new Intent(context, DoExamActivity.class);
							// The extras come from the row: chapterID from getFontName(),
							// subjectName from getBgImage(), sectionID from getFontPath(). The
							// book id comes from ReadActivity.
							intent.putExtra("chapterID", children.get(groupPosition).get(childPosition).getFontName());
							intent.putExtra("subjectName", children.get(groupPosition).get(childPosition).getBgImage());
							intent.putExtra("sectionID", children.get(groupPosition).get(childPosition).getFontPath());
							intent.putExtra("ebookID", ReadActivity.bookId);
							intent.putExtra("source_type", 10);
							context.startActivity(intent);
						} else {
							Toast.makeText(v.getContext(), "亲，请检查您的网络！", Toast.LENGTH_SHORT).show();
						}
					} else {
							// 弹出购买对话框
							BuyDialogFragment newFragment = new BuyDialogFragment();

							Bundle arg = new Bundle();
							arg.putString("bookid", ReadActivity.bookId);

							newFragment.setArguments(arg);
							// The cast needs the adapter's context to be a BaseActivity, otherwise
							// it throws ClassCastException at tap time.
							newFragment.show(((BaseActivity) context).getSupportFragmentManager(),
									"buyDialogFragment");
					}
				}

			});
		} else {
			convertView.findViewById(R.id.exam_able_section).setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null child list counts as zero children.
		return children.get(groupPosition) == null ? 0 : children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupItem(groupPosition);
	}

	/**
	 * 获取组位置的父项
	 */
	public CatalogItem getGroupItem(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// A null group list gives an empty catalog.
		return groups == null ? 0 : groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_read_catalog_two, null);
		}
		TextView typeOne = (TextView) convertView.findViewById(R.id.type_one);
		TextView typeTwo = (TextView) convertView.findViewById(R.id.type_two);
		// The default text color is reset first because the highlight below may have colored this
		// recycled view earlier.
		typeTwo.setTextColor(Color.parseColor("#4a4a4a"));
		LinearLayout typeTwoLayout = (LinearLayout) convertView.findViewById(R.id.type_two_layout);
		TextView typeThree = (TextView) convertView.findViewById(R.id.type_three);
		TextView readGroupFree = (TextView) convertView.findViewById(R.id.readgroupfree);
		ImageView groupIcon = (ImageView) convertView.findViewById(R.id.group_icon);
		// A getFontSize() of 1 shows typeOne alone. A value of 2 shows the typeTwo layout with its
		// expand icon and marker.
		if (groups.get(groupPosition).getFontSize() == 1) {
			typeOne.setVisibility(View.VISIBLE);
			typeTwoLayout.setVisibility(View.GONE);
			typeThree.setVisibility(View.GONE);
			typeOne.setText(groups.get(groupPosition).getFileName());
		}

		if (groups.get(groupPosition).getFontSize() == 2) {
			typeOne.setVisibility(View.GONE);
			typeTwoLayout.setVisibility(View.VISIBLE);
			typeThree.setVisibility(View.GONE);
			typeTwo.setText(groups.get(groupPosition).getFileName());
			// The icon shows horizontal while the group is expanded and vertical while it is
			// collapsed.
			if (isExpanded) {
				groupIcon.setImageResource(R.drawable.icon_read_zk_horizontal);
			} else {
				groupIcon.setImageResource(R.drawable.icon_read_zk_vertical);
			}
			if(groups.get(groupPosition).getPageTurn()){
				readGroupFree.setVisibility(View.VISIBLE);
			}else{
				readGroupFree.setVisibility(View.GONE);
			}
		
		}

		// A group with an empty child list gets no expand icon.
		if (children.get(groupPosition).size() == 0) {
			groupIcon.setVisibility(View.GONE);
		} else {
			groupIcon.setVisibility(View.VISIBLE);
		}

		if (groups.get(groupPosition).getFullScreen()) {
			View examAbleChapter = convertView.findViewById(R.id.exam_able_chapter);
			examAbleChapter.setVisibility(View.VISIBLE);
			// Chapter records are keyed by getFontName(), the same value sent as chapterID. A
			// chapter exam, unlike a section exam, sends no sectionID.
			if (examService.hasChapterRecord(groups.get(groupPosition).getFontName())) {
				examAbleChapter.setBackgroundResource(R.drawable.read_btn_write_exam);
			} else {
				examAbleChapter.setBackgroundResource(R.drawable.read_btn_toexam);
			}
			convertView.findViewById(R.id.exam_able_chapter).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ReadActivity.isBuy || groups.get(groupPosition).getPageTurn()) {
						// 如果网络可用
						if (NetworkUtils.isNetworkAvailable(v.getContext())) {
							Intent intent = new Intent(context, DoExamActivity.class);
							intent.putExtra("chapterID", groups.get(groupPosition).getFontName());
							intent.putExtra("subjectName", groups.get(groupPosition).getBgImage());
							intent.putExtra("ebookID", ReadActivity.bookId);
							intent.putExtra("source_type", 10);
							context.startActivity(intent);
						} else {
							Toast.makeText(v.getContext(), "亲，请检查您的网络！", Toast.LENGTH_SHORT).show();
						}
					} else {
							// 弹出购买对话框
							BuyDialogFragment newFragment = new BuyDialogFragment();

							Bundle arg = new Bundle();
							arg.putString("bookid", ReadActivity.bookId);

							newFragment.setArguments(arg);
							newFragment.show(((BaseActivity) context).getSupportFragmentManager(),
									"buyDialogFragment");
					}
				}

			});
		} else {
			convertView.findViewById(R.id.exam_able_chapter).setVisibility(View.GONE);
		}
		// 当前阅读位置所在的章用高亮色显示
		if (ReadView.getHtmlIndex() >= 0 && ReadView.getHtmlIndex() < ReadDataManager.getInstance().getItems().size()) {
			// A group is highlighted when any of its children is the item being read. For example,
			// if the read index is 3 and item 3's htmlPath equals the second child's file URL,
			// typeTwo turns the highlight color and the loop stops there.
			for(CatalogItem item : children.get(groupPosition)){
				if (item.getFileUrl().equals(ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).htmlPath)) {
					typeTwo.setTextColor(Color.parseColor("#a15601"));
					break;
				} 
			}
			// A group with no children is compared on its own file URL instead.
			if(children.get(groupPosition).size() == 0 && groups.get(groupPosition).getFileUrl().equals(ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex()).htmlPath)){
				typeTwo.setTextColor(Color.parseColor("#a15601"));
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
