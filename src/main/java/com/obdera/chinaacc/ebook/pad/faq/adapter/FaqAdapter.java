/*
 * Shows a list of Faq records in rows built from item_faq_list, drawing each one as either a draft
 * (empty faqId) or a submitted question with its answer or waiting state, a read marker and a
 * detail section that folds open and shut. getView and the inner FaqClickListener share
 * expandedItems, keyed by row id. A tap stores its row as the only open entry, marks an answered
 * unread item as read through faqDao, then calls notifyDataSetChanged so that getView redraws
 * every row. Recycled rows pass through resetViewHolder before binding, so parts that only some
 * branches set start from the same defaults.
 */
package com.obdera.chinaacc.ebook.pad.faq.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.ui.BookListFaqAct;
import com.obdera.chinaacc.ebook.pad.faq.util.TimeFormatter;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * BaseAdapter over an ArrayList of Faq whose item id is simply the list position.
 */
public class FaqAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The constructor turns a null list into an empty one, but setItems stores whatever it is
	 * given, so getCount still checks for null.
	 */
	private ArrayList<Faq> items = null;

	/**
	 * Used only by FaqClickListener to save the read flag once an answered item is opened.
	 */
	public UserFaqDao faqDao;
	/**
	 * Maps a Faq row id to whether its detail section is open; a missing key means closed, and the
	 * click logic keeps at most one entry.
	 */
	public HashMap<String, Boolean> expandedItems;

	public FaqAdapter(Context context, ArrayList<Faq> items) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (items == null) {
			this.items = new ArrayList<Faq>();
		} else {
			this.items = items;
		}

		expandedItems = new HashMap<String, Boolean>();
		faqDao = new UserFaqDao();
	}

	public int getCount() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}
 
	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates and caches a ViewHolder on first use, otherwise reuses and resets the recycled one,
	 * then fills it by branching on draft versus submitted and on answered versus waiting.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, so layout params from the list are not applied at
			// inflate time.
			convertView = inflater.inflate(R.layout.item_faq_list, null);
			holder = new ViewHolder();
			holder.rootView = (FrameLayout) convertView
					.findViewById(R.id.root_view);
			holder.detailLayout = (LinearLayout) convertView
					.findViewById(R.id.detail_ll);

			holder.stateIcon = (ImageView) convertView
					.findViewById(R.id.faq_state);
			holder.readStatus = (TextView) convertView
					.findViewById(R.id.faq_is_read);
			holder.submitTime = (TextView) convertView
					.findViewById(R.id.submit_time);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.faq_content);
			holder.lastFaqText = (TextView) convertView
					.findViewById(R.id.item_txt_lastfaq);
			holder.checkDetailLayout = (LinearLayout) convertView
					.findViewById(R.id.check_detail_ll);
			holder.checkDetailIcon = (ImageView) convertView
					.findViewById(R.id.check_detail);

			holder.quoteContentLayout = (LinearLayout) convertView
					.findViewById(R.id.quote_content_ll);
			holder.quoteTypeText = (TextView) convertView
					.findViewById(R.id.quote_type);

			holder.quoteText = (TextView) convertView
					.findViewById(R.id.quote_content);

			holder.noAnswerLayout = (LinearLayout) convertView
					.findViewById(R.id.no_answer_toast_ll);
			holder.answerLayout = (LinearLayout) convertView
					.findViewById(R.id.answer_content_ll);
			holder.answerTimeText = (TextView) convertView
					.findViewById(R.id.answer_time);
			holder.answerText = (TextView) convertView
					.findViewById(R.id.answer_content);
			holder.replyButton = (Button) convertView
					.findViewById(R.id.zw_faq_btn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled view still carries the previous row's texts, visibilities and icons,
			// which the branches below only partly overwrite.
			resetViewHolder(holder);
		}

		// Set again on every bind because a recycled view may now show a different position.
		holder.quoteContentLayout.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(context instanceof BookListFaqAct){
					((BookListFaqAct)context).openQuestion(items.get(position));
				}
			}
		});
		
		Faq faq = items.get(position);
		holder.contentText.setText("问："+ faq.getFaqContent());
		// An empty or missing faqId marks a draft: draft icon, a tap-to-edit label and no
		// check-detail row.
		if (StringUtils.isEmpty(faq.getFaqId())) {
			holder.stateIcon
					.setImageResource(R.drawable.answer_questions_icon_label_draft);
			holder.readStatus.setTextColor(context.getResources().getColor(
					R.color.book_faq_item_state));
			holder.readStatus.setText("点击后编辑");
			// 只在图书答疑页展开/编辑；其他页面（全部提问）由列表的点击打开详情
			if (context instanceof BookListFaqAct)
				holder.rootView.setOnClickListener(new FaqClickListener(context, holder, faq, FaqClickListener.DRAFT_ITEM));
			holder.readStatus.setBackgroundColor(context.getResources()
					.getColor(R.color.transparent));
			holder.checkDetailLayout.setVisibility(View.GONE);

			// The earlier question text appears only when isTopic is not "1" and oldContent is
			// non-empty; otherwise the line is hidden.
			if ((!"1".equals(faq.getIsTopic())) && !StringUtils.isEmpty(faq.getOldContent())) {
				holder.lastFaqText.setVisibility(View.VISIBLE);
				holder.lastFaqText.setText("此前提问：" +  faq.getOldContent());
			}else {
				holder.lastFaqText.setVisibility(View.GONE);
			}

		} else {
			holder.submitTime.setVisibility(View.VISIBLE);
			holder.submitTime.setText(TimeFormatter.describeDateString(faq
					.getSubmitDate()) + " 提问");

			
			if (!"1".equals(faq.getIsTopic()) && !StringUtils.isEmpty(faq.getOldContent())) {
				holder.lastFaqText.setVisibility(View.VISIBLE);
				holder.lastFaqText.setText("此前提问：" +faq.getOldContent());
			}else {
				holder.lastFaqText.setVisibility(View.GONE);
			}
			
			if ("1".equals(faq.getIsAnswer())) {
				holder.stateIcon
						.setImageResource(R.drawable.answer_questions_icon_label_answer);
				// Any isRead value except "0" counts as read, including null and the "2" written
				// by the click listener.
				if (!"0".equals(faq.getIsRead())) {
					holder.readStatus.setText("已读");
					holder.readStatus.setBackgroundColor(context.getResources()
							.getColor(R.color.transparent));
					holder.readStatus.setTextColor(context.getResources()
							.getColor(R.color.book_faq_item_state));
				} else {
					holder.readStatus
							.setBackgroundResource(R.drawable.answer_questions_icon_haveread);
					holder.readStatus.setText("未读");
					holder.readStatus.setTextColor(context.getResources()
							.getColor(R.color.white));
				}

				holder.answerLayout.setVisibility(View.VISIBLE);
				// Joining the fromHtml result to a String keeps only its text, so the HTML tags
				// are removed from the answer.
				holder.answerText.setText("答：" + Html.fromHtml(faq.getAnswerContent()));
				holder.answerTimeText.setText(TimeFormatter
						.describeDateString(faq.getAnswerDate()) + " 回答");
				holder.noAnswerLayout.setVisibility(View.GONE);
			} else {
				if (!StringUtils.isEmpty(faq.getFaqId())
						&& !"1".equals(faq.getIsAnswer())) {
					holder.stateIcon
							.setImageResource(R.drawable.answer_questions_icon_label_noanswer);
					holder.readStatus.setTextColor(context.getResources()
							.getColor(R.color.book_faq_item_state));
					holder.readStatus.setText("等待回答");
					holder.noAnswerLayout.setVisibility(View.VISIBLE);
				}
			}
			holder.checkDetailLayout.setVisibility(View.VISIBLE);

			// Open only when expandedItems holds true for this row id; no entry or false leaves it
			// closed.
			Boolean isShow = false;
			Boolean value = this.expandedItems.get(faq.getRowId());
			if (value != null) {
				isShow = value;
			}
			if (!isShow) {
				holder.detailLayout.setVisibility(View.GONE);
				holder.checkDetailIcon.setImageResource(R.drawable.answer_questions_arrow_down);
			} else {
				Logger.log("isShow", "faq_id = " + faq.getRowId() + " faq.faqContent = " + faq.getFaqContent());
				holder.detailLayout.setVisibility(View.VISIBLE);
				holder.checkDetailIcon.setImageResource(R.drawable.answer_questions_arrow_up);
			}
			
			// 只在图书答疑页展开/编辑；其他页面（全部提问）由列表的点击打开详情
			if (context instanceof BookListFaqAct)
				holder.rootView.setOnClickListener(new FaqClickListener(context, holder, faq, FaqClickListener.FINISH_ITEM));

			// faqType "2" selects the quote_read label; any other value, null included, selects
			// quote_exam.
			if("2".equals(faq.getFaqType())){
				holder.quoteTypeText.setText(context.getString(R.string.quote_read));
			}else{
				holder.quoteTypeText.setText(context.getString(R.string.quote_exam));
			}
			holder.quoteText.setText(Html.fromHtml(faq.getQuoteContent()));	
			holder.quoteContentLayout.setVisibility(View.VISIBLE);
			
			// The reply button is bound for every submitted item, answered or not.
			holder.replyButton.setOnClickListener(new FaqClickListener(context, holder, faq, FaqClickListener.REPLY_ACTION));
			
		}
		return convertView;
	}
	
	/**
	 * Returns the parts that branches set only sometimes to their defaults: read label empty with
	 * a transparent background, answer and waiting blocks hidden, submit time hidden, state icon
	 * cleared, details closed with the down arrow.
	 */
	private void resetViewHolder(ViewHolder holder) {
		holder.readStatus.setText(null);
		holder.readStatus.setBackgroundColor(context.getResources().getColor(
				R.color.transparent));
		holder.readStatus.setOnClickListener(null);
		holder.noAnswerLayout.setVisibility(View.GONE);
		holder.answerLayout.setVisibility(View.GONE);

		holder.submitTime.setVisibility(View.GONE);
		holder.stateIcon.setImageDrawable(null);
		holder.detailLayout.setVisibility(View.GONE);
		holder.checkDetailIcon.setImageResource(R.drawable.answer_questions_arrow_down);
	}

	/**
	 * notifyDataSetChanged makes the list call getCount and getView again for the new data.
	 */
	public void setItems(ArrayList<Faq> items) {
		this.items = items;
		super.notifyDataSetChanged();	
	}
			 

	/**
	 * Caches the findViewById results for one row so a recycled view does not search its layout
	 * again.
	 */
	static class ViewHolder {
		FrameLayout rootView;
		LinearLayout detailLayout;
		
		ImageView stateIcon;
		TextView readStatus;
		TextView submitTime;
		TextView contentText;
		TextView lastFaqText;
		LinearLayout checkDetailLayout;
		ImageView checkDetailIcon;

		LinearLayout quoteContentLayout;
		TextView quoteTypeText;
		TextView quoteText;
		LinearLayout noAnswerLayout;
		LinearLayout answerLayout;
		TextView answerTimeText;
		TextView answerText;
		Button replyButton;
	}
	
	/**
	 * One listener per bound view and action; it keeps the holder and Faq from bind time and sends
	 * each action code to its own handling.
	 */
	class FaqClickListener implements OnClickListener{
		public final static int  FINISH_ITEM = 1;
		public final static int  DRAFT_ITEM = 0;
		public final static int  REPLY_ACTION = 2;
		
		Context context;
		ViewHolder holder;
		Faq faq;
		int action;
		
		public FaqClickListener(Context context, ViewHolder holder, Faq faq, int action) {
			this.context = context;
			this.holder = holder;
			this.faq = faq;
			this.action = action;
		}

		public void onClick(View v) {
			switch(action){
			case DRAFT_ITEM:
				((BookListFaqAct)context).showReplyDialog(258, faq);
				break;
			case FINISH_ITEM:
				// Toggles the tapped row, reading the same expandedItems state that getView uses.
				Boolean isShow = false;
				Boolean value = expandedItems.get(faq.getRowId());
				if (value != null) {
					isShow = value;
				}
				
				if (!isShow) {
					// Clearing before the put keeps only one row open: if A is open and B is
					// tapped, the map becomes {B: true}.
					expandedItems.clear();	
					expandedItems.put(faq.getRowId(), true);
					// opening an answered, unread item marks it as read
					if("1".equals(faq.getIsAnswer()) && !"1".equals(faq.getIsRead())){
						// isRead becomes "2", which is not "0", so the next bind shows the row as
						// read. The change is also persisted through faqDao.
						faq.setIsRead("2");
						faqDao.updateByFaqId(faq);
					}
					// Redraws every row, so A closes and B opens and shows its new read state.
					notifyDataSetChanged();	
				} else {
					// Closes the row directly on its holder without a redraw; the emptied map
					// keeps every row closed on its next bind.
					holder.detailLayout.setVisibility(View.GONE);
					expandedItems.clear();	
					holder.checkDetailIcon.setImageResource(R.drawable.answer_questions_arrow_down);	
				}
				
			
				break;	
			case REPLY_ACTION:
				((BookListFaqAct)context).showReplyDialog(259, faq);
				break;
			}
		}		
	}
}
