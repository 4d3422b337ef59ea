/*
 * Shows exam chapters as groups and their sections as children of an expandable list, each row
 * with its question count. Group rows carry a toggle icon and a chapter-exercise button, child
 * rows a section-exercise button, and all three taps go to one OnCatalogClickListener; with no
 * listener set, the taps do nothing. The adapter never expands or collapses a group itself: it
 * reports the wanted state and leaves the change to the listener. Each time a group row is drawn,
 * the list's expanded flag is copied into that chapter.
 */
package com.obdera.chinaacc.ebook.pad.exam.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamChapter;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamSection;
import com.obdera.chinaacc.ebook.pad.exam.prefs.ExamQuesLoader;

import java.util.ArrayList;

/**
 * 题库目录，支持分组展开与收缩
 */
public class ExamCatalogAdapter extends BaseExpandableListAdapter {

	/**
	 * Static settings shared across the whole process rather than held by an adapter instance;
	 * loadType starts as UID and loadId starts as null.
	 */
	public static final class ExamParams {

		/**
		 * 查询方式
		 * */
		public static ExamQuesLoader.QueryMode loadType = ExamQuesLoader.QueryMode.UID;
		public static String loadId;
	}

	public static class ViewHolder {

		/**
		 * Row child-view cache kept in the row's tag, as in the other adapters.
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

	/**
	 * Held by reference; getGroupCount treats a null list as no groups.
	 */
	private ArrayList<ExamChapter> chapters;// 全部章节数据信息
	private Context activity;
	private OnCatalogClickListener listener;// 目录点击事件监听器

	public ExamCatalogAdapter(Context context, ArrayList<ExamChapter> chapters) {
		this.activity = context;
		this.chapters = chapters;
	}

	@Override
	public int getGroupCount() {
		return chapters != null ? chapters.size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return chapters.get(groupPosition).getSections().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return chapters.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return chapters.get(groupPosition).getSections().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds is false, so the list does not rely on ids to
		// track rows across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {
		final ExamChapter chapter = (ExamChapter) getGroup(groupPosition);
		// Updated on every draw, so the chapter's open flag matches the expanded state its row was
		// last drawn with.
		chapter.setOpen(isExpanded);
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.exam_chapter_item, parent, false);
		}
		// 获取当前对象，设置值
		TextView chapterNameTv = ViewHolder.findView(convertView,
				R.id.exam_chapter_name);
		chapterNameTv.setText(chapter.getChapterName());

		TextView quesCntTv = ViewHolder.findView(convertView,
				R.id.exam_chapter_quesCnt);
		quesCntTv.setText("共" + chapter.getQuesCount() + "道");

		ImageView iv = ViewHolder.findView(convertView,
				R.id.exam_expanded_icon);
		// 判断isExpanded就可以控制是按下还是关闭，同时更换图片
		iv.setImageResource((isExpanded) ? R.drawable.list_open
				: R.drawable.list_packup);
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					ArrayList<ExamSection> sections = chapter.getSections();
					// A chapter with no sections only shows a toast, so the listener is never
					// asked to open an empty group.
					if (sections == null || sections.size() == 0) {
						Toast.makeText(activity, "没有节信息", Toast.LENGTH_SHORT)
								.show();
					} else {
						// Passes the opposite of the current state: a collapsed group (isExpanded
						// false) reports true, meaning it should open.
						listener.onGroupToggled(!isExpanded, groupPosition);
					}
				}
			}
		});

		ImageView startExercise = ViewHolder.findView(convertView,
				R.id.exam_start_chapter_exercise);
		// Listeners are set again on every bind, so a reused row reports the chapter it now shows
		// rather than the one it was built for.
		startExercise.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onChapterExercise(chapter.getChapterId());
				}
			}
		});

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ExamSection section = (ExamSection) getChild(groupPosition,
				childPosition);
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.exam_section_item, parent, false);
		}

		TextView secNameTv = ViewHolder.findView(convertView,
				R.id.exam_section_name);
		String name = section.getSectionName();
		// A section with no usable name (null, blank, or the text "null") is labelled with its
		// chapter's name instead.
		if (name == null || name.trim().equals("") || name.trim().equals("null")) {
			secNameTv.setText(chapters.get(groupPosition).getChapterName());
		} else {
			secNameTv.setText(name);
		}

		TextView quesCnt = ViewHolder.findView(convertView,
				R.id.exam_section_quesCnt);
		quesCnt.setText("共" + section.getQuesCount() + "道");

		ImageView startExercise = ViewHolder.findView(convertView,
				R.id.exam_start_section_exercise);
		startExercise.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSectionExercise(section.getSectionId());
				}
			}
		});
		return convertView;
	}

	/**
	 * 设置点击事件监听器
	 * 
	 * */
	public void setListener(OnCatalogClickListener listener) {
		// May be set after the adapter is attached: click handlers read this field when tapped,
		// not when bound.
		this.listener = listener;
	}

	/**
	 * 目录的点击事件监听器
	 * 
	 * */
	public interface OnCatalogClickListener {

		/**
		 * 点击某个展开按钮时触发
		 * 
		 * @param isExpanded
		 *            即将展开还是合上,true：展开，false：合上
		 * @param groupPosition
		 *            发生事件的组下标
		 * */
		void onGroupToggled(boolean isExpanded, int groupPosition);

		/**
		 * 点击某个节的练习按钮时触发
		 * 
		 * @param sectionId
		 *            发生事件的节编号
		 * */
		void onSectionExercise(String sectionId);

		/**
		 * 点击某个章的练习按钮时触发
		 * 
		 * @param chapterId
		 *            发生事件的章编号
		 * */
		void onChapterExercise(String chapterId);
	}

}
