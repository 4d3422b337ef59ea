/*
 * Lists member questions marked as favorites or mistakes, each row with a plain-text title, a type
 * icon and label, and a time. allQuestions holds every question, and visibleQuestions is what the
 * list shows: either that same list or a filtered copy. getFilter narrows the view to favorites or
 * mistakes, building the result on Filter's worker thread and publishing it on the UI thread.
 * setQuestions refills allQuestions and reapplies the last filter text.
 */
package com.obdera.chinaacc.ebook.pad.exam.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

/**
 * 全部试题列表适配器
 */
public class QuesAdapter extends BaseAdapter implements Filterable {
	/**
	 * Created by the adapter and only ever filled by copying from callers' lists, never replaced
	 * by one of them.
	 */
	private List<MemberQues> allQuestions;
	/**
	 * Either the same object as allQuestions, while no filter has run, or a list built by
	 * filterQuestions.
	 */
	private List<MemberQues> visibleQuestions;// 当前显示的试题
	private Context context;
	private boolean showFlag;
	/**
	 * Null until the first filtering; afterwards it holds the last constraint so setQuestions can
	 * reapply the same choice.
	 */
	private String filterText;

	@Override
	public Object getItem(int position) {
		return getQuestion(position);
	}

	public static class ViewHolder {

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

	public QuesAdapter(Context context, List<MemberQues> questions) {
		this.context = context;
		this.allQuestions = new ArrayList<MemberQues>();
		allQuestions.addAll(questions);
		visibleQuestions = allQuestions;
	}

	@Override
	public int getCount() {
		return visibleQuestions != null ? visibleQuestions.size() : 0;
	}

	public MemberQues getQuestion(int position) {
		// A position at or past the visible count gives null instead of throwing.
		return visibleQuestions != null && position < getCount() ? visibleQuestions
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberQues mq = visibleQuestions.get(position);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_exam_allques,
					null);
		}

		TextView contentTv = ViewHolder.findView(convertView,
				R.id.exam_ques_content);
		ImageView ivType = ViewHolder.findView(convertView,
				R.id.exam_ques_type_iv);

		TextView typeTv = ViewHolder.findView(convertView,
				R.id.exam_ques_type_tv);
		TextView timeTv = ViewHolder.findView(convertView, R.id.exam_ques_time);

		// Titles are HTML; Jsoup keeps only the text, so <p>1+1=<b>?</b></p> shows as 1+1=?.
		contentTv.setText(Jsoup.parse(mq.getTitle()).text());
		// Any question that is not a favorite gets the mistake icon and label.
		ivType.setBackgroundResource(mq.isFavorite() ? R.drawable.ic_fav_ques
				: R.drawable.ic_error_ques);

		typeTv.setText(mq.isFavorite() ? "收藏" : "错题");
		timeTv.setText(mq.getTimeText());

		return convertView;
	}

	/**
	 * 设置试题，已有筛选条件时按条件重新筛选
	 * */
	public void setQuestions(List<MemberQues> questions) {
		if (questions != null) {
			// Locks the same monitor as the synchronized filterQuestions, so a filter running on
			// the worker thread never walks allQuestions while it is being refilled.
			synchronized (this) {
				allQuestions.clear();
				allQuestions.addAll(questions);
			}
			if (filterText != null) {// 筛选操作
				visibleQuestions = filterQuestions(filterText);
			} else {
				// With no filter yet, the visible list is the same object as allQuestions, so it
				// already holds the new questions.
				visibleQuestions = allQuestions;
			}
		}
	}

	@Override
	public Filter getFilter() {
		return new QuestionFilter();
	}

	/**
	 * 筛选逻辑
	 * 
	 * */
	@SuppressLint("DefaultLocale")
	private synchronized List<MemberQues> filterQuestions(CharSequence constraint) {
		List<MemberQues> filterList = new ArrayList<MemberQues>();
		// Matching ignores case: member_fav_ques and MEMBER_FAV_QUES both select favorites, and
		// any other text, including an empty one, shows every question.
		if ("MEMBER_FAV_QUES".equals(constraint.toString()
				.toUpperCase())) {// 我的收藏
			for (MemberQues mq : allQuestions) {
				if (mq.isFavorite()) {
					filterList.add(mq);
				}
			}
		} else if ("MEMBER_MIS_QUES".equals(constraint.toString()
				.toUpperCase())) {// 我的错题
			for (MemberQues mq : allQuestions) {
				if (mq.isMistake()) {
					filterList.add(mq);
				}
			}
		} else {// 全部试题
			filterList.addAll(allQuestions);
		}
		return filterList;
	}

	/**
	 * 问题过滤器
	 * */
	private class QuestionFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Saved before filtering so that a later setQuestions applies the same choice to the
			// new questions.
			filterText = constraint.toString();
			FilterResults filterResults = new FilterResults();
			List<MemberQues> filterList = filterQuestions(constraint);
			filterResults.values = filterList;
			filterResults.count = filterList.size();
			return filterResults;
		}

		// 在这里已经用错题或收藏的集合赋值给了visibleQuestions
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread, so the list swap and the redraw happen on the thread that
			// reads the list.
			visibleQuestions = (List<MemberQues>) results.values;
			notifyDataSetChanged();
		}
	}

	public void setShowFlag(boolean showFlag) {
		this.showFlag = showFlag;
	}
}
