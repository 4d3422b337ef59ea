/*
 * Turns a list of questions into answer-card cells, each an AnswerCardItemView bound to its
 * question with or without the right/wrong marks, and reports cell taps through
 * OnQuesClickListener. Each created cell is also kept in cardViews, which getCardViews hands out.
 */
package com.obdera.chinaacc.ebook.pad.exam.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.obdera.chinaacc.ebook.pad.exam.entity.Question;
import com.obdera.chinaacc.ebook.pad.exam.ui.view.AnswerCardItemView;

import java.util.ArrayList;

/**
 * 答题卡适配器
 * 
 * */
public class AnswerCardAdapter extends BaseAdapter{
	private Context context;//上下文
	/**
	 * 是否显示对错标记
	 * */
	private boolean showStatus;
	private ArrayList<Question> questions;//试题集
	private OnQuesClickListener listener;
	private String tag = AnswerCardAdapter.class.getSimpleName();
	/**
	 * Gains one entry for each new cell built in getView; the contains check keeps a view from
	 * being listed twice.
	 */
	private ArrayList<RelativeLayout> cardViews = new ArrayList<RelativeLayout>();

	public AnswerCardAdapter(Context context,boolean showStatus,OnQuesClickListener listener,ArrayList<Question> questions) {
		this.context=context;
		this.showStatus = showStatus;
		this.listener = listener;
		this.questions=questions;
	}

	@Override
	public int getCount() {
		// A null question list counts as empty.
		return questions!=null?questions.size():0;
	}

	@Override
	public Object getItem(int position) {
		return questions!=null?questions.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			// Binding and the click listener are set only when a new cell is created, using the
			// question at the position it was created for.
			convertView=new AnswerCardItemView(context);
			final Question question=questions.get(position);
			//绑定数据
			AnswerCardItemView cardItem = (AnswerCardItemView) convertView;
			cardItem.bind(question, showStatus);
			//增加监听
			cardItem.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A position below 0 means the listener receives the question index with -1
					// instead of a position.
					if(question.getPosition()>-1){
						// Example: a question at position 4 in section 2 is reported as
						// onQuesClick(4, 2).
						listener.onQuesClick(question.getPosition(),question.getSectionIndex());
					}else{
						listener.onQuesClick(question.getIndex(),-1);
					}
				}
			});
			if(!cardViews.contains(cardItem)){
				cardViews.add(cardItem);
			}
		}
		return convertView;
	}

	/**
	 * 设置题目
	 * */
	public void setQuestions(ArrayList<Question> questions){
		// The list reference is stored as given, not copied, and the grid is then redrawn.
		this.questions=questions;
		super.notifyDataSetChanged();
	}
	
	public ArrayList<RelativeLayout> getCardViews(){
		return cardViews;
	}
	
	/**
	 * 答题卡某道题的点击事件接口
	 * */
	public interface OnQuesClickListener{
		/**
		 * subQuesIndex is -1 when quesIndex carries a question index rather than a position.
		 */
		void onQuesClick(int quesIndex,int subQuesIndex);
	}
}
