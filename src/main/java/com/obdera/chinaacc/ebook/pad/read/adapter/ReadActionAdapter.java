/*
 * Lists the Q&A entries or the notes attached to one mark in the text, choosing the list by mode.
 * Mode 0 is set by the Faq constructor and mode 1 by the Note constructor. getCount, getItem and
 * getView all branch on mode. Row and button clicks are passed to the ReadViewActionListener given
 * through setListener; with no listener set, clicks do nothing. A draft question opens with code
 * 258 and an answered question's follow-up button with code 259; a note row calls showNote.
 */
package com.obdera.chinaacc.ebook.pad.read.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.read.model.Note;
import com.obdera.chinaacc.ebook.pad.read.view.ReadView;

import java.util.ArrayList;

/**
 * 正文中一处标记的答疑列表或笔记列表。
 * 答疑: 草稿点击后继续编辑(258), 已回答的可追问(259); 笔记: 点击查看、修改。
 */
public class ReadActionAdapter extends BaseAdapter {
	/** 0:答疑模式, 1:笔记模式 */
	private int mode;
	/**
	 * Only filled by the first constructor; null in note mode.
	 */
	private ArrayList<Faq> questions;
	/**
	 * Only filled by the second constructor; null in Q&A mode.
	 */
	private ArrayList<Note> notes;
	private LayoutInflater inflater;
	private ReadView.ReadViewActionListener listener;

	public ReadActionAdapter(Context context, ArrayList<Faq> questions) {
		this.inflater = LayoutInflater.from(context);
		this.questions = questions;
		this.mode = 0;
	}

	/**
	 * If mode is anything but 1, questions stays null, so getCount returns 0 and the notes passed
	 * in are never shown.
	 */
	public ReadActionAdapter(Context context, ArrayList<Note> notes, int mode) {
		this.inflater = LayoutInflater.from(context);
		this.notes = notes;
		this.mode = mode;
	}

	public void setListener(ReadView.ReadViewActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		if (mode == 1) {
			return notes != null ? notes.size() : 0;
		}
		return questions != null ? questions.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this does not check for null; it is only safe for positions below
		// getCount.
		return mode == 1 ? notes.get(position) : questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled, so every branch below must reset each child's visibility and
			// listeners rather than assume the inflated defaults.
			convertView = inflater.inflate(R.layout.read_action_adapter, null);
		}
		TextView contentText = (TextView) convertView.findViewById(R.id.read_action_content);
		TextView answerText = (TextView) convertView.findViewById(R.id.read_action_answer);
		TextView dateText = (TextView) convertView.findViewById(R.id.read_action_date);
		TextView stateText = (TextView) convertView.findViewById(R.id.read_action_state);
		Button askMoreButton = (Button) convertView.findViewById(R.id.read_action_askmore);
		View row = convertView.findViewById(R.id.read_action_lay);

		if (mode == 1) {
			final Note note = notes.get(position);
			contentText.setText(note.getNoteContent());
			dateText.setText(note.getSubmitDate());
			answerText.setVisibility(View.GONE);
			stateText.setVisibility(View.GONE);
			askMoreButton.setVisibility(View.GONE);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The first argument 1 is passed as-is to the listener along with the
						// tapped note.
						listener.showNote(1, note);
					}
				}
			});
			return convertView;
		}

		final Faq faq = questions.get(position);
		contentText.setText(faq.getFaqContent());
		// Only the string "1" counts as true; null or any other value means not a draft or not
		// answered.
		boolean draft = "1".equals(faq.getIsDraft());
		boolean answered = "1".equals(faq.getIsAnswer());
		// An answered question shows the answer text and answer date; this branch wins even if the
		// draft flag is also "1".
		if (answered) {
			answerText.setVisibility(View.VISIBLE);
			answerText.setText("答：" + faq.getAnswerContent());
			dateText.setText(faq.getAnswerDate());
			stateText.setVisibility(View.GONE);
		} else {
			answerText.setVisibility(View.GONE);
			dateText.setText(faq.getSubmitDate());
			stateText.setVisibility(View.VISIBLE);
			// Unanswered rows show the submit date and a state label, "草稿" for drafts and "等待回答"
			// otherwise.
			stateText.setText(draft ? "草稿" : "等待回答");
		}
		askMoreButton.setVisibility(answered ? View.VISIBLE : View.GONE);
		// The listener is attached on every row but only reachable when the button is visible,
		// that is when the question is answered; it sends code 259.
		askMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.showFaqAt(faq, 259);
				}
			}
		});
		// 草稿点击后继续编辑提交
		row.setOnClickListener(draft ? new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.showFaqAt(faq, 258);
				}
			}
		} : null);
		return convertView;
	}
}
