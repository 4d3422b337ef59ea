/*
 * Note editor panel overlaid on a parent view. attachTo adds it hidden at full size, and editNote
 * or showNote fill the title, date and text and show it with the soft keyboard. The save button
 * hands the text to a NotePopupListener. The note field decides which callback fires, so the show
 * call that sets it must come before save is pressed.
 */
package com.obdera.chinaacc.ebook.pad.read.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.read.model.Note;

/**
 * 笔记面板: 为当前选中的文字写新笔记, 或查看、修改已有的笔记
 */
public class NotePopupView implements View.OnClickListener {

	public interface NotePopupListener {
		/** 保存新笔记 */
		void onAddNote(String noteText);

		/** 已有笔记修改后保存, relPath为笔记所在标记的oid */
		void onNoteChanged(String relPath, String text, int total);
	}

	private Context context;
	private View container;
	private TextView titleView;
	private TextView dateView;
	private EditText contentEdit;
	private NotePopupListener listener;
	/** 正在查看的笔记, 新建笔记时为null */
	private Note note;

	public NotePopupView(Context context) {
		this.context = context;
		container = LayoutInflater.from(context).inflate(R.layout.note_popup_view, null);
		titleView = (TextView) container.findViewById(R.id.note_popup_title);
		dateView = (TextView) container.findViewById(R.id.note_popup_date);
		contentEdit = (EditText) container.findViewById(R.id.note_popup_edit);
		Button cancelButton = (Button) container.findViewById(R.id.note_popup_cancel);
		Button saveButton = (Button) container.findViewById(R.id.note_popup_save);
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		// 点击面板外的遮罩关闭(面板本身可点击, 不传给遮罩)
		container.setOnClickListener(this);
	}

	public void setListener(NotePopupListener listener) {
		this.listener = listener;
	}

	public void attachTo(ViewGroup parent) {
		// Must be called before any show call; the panel starts GONE, so it takes no space or
		// touches until shown.
		parent.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.setVisibility(View.GONE);
	}

	/**
	 * 为当前选中的文字写新笔记
	 */
	public void editNote(int relX, String text) {
		// Clearing note makes a later save call onAddNote rather than edit a previously shown
		// note.
		note = null;
		titleView.setText("写笔记");
		dateView.setVisibility(View.GONE);
		show(text);
	}

	/**
	 * 查看、修改已有的笔记
	 */
	public void showNote(Note note, int relX) {
		this.note = note;
		titleView.setText("我的笔记");
		dateView.setVisibility(View.VISIBLE);
		dateView.setText(note.getSubmitDate());
		show(note.getNoteContent());
	}

	public boolean isShowing() {
		return container.getVisibility() == View.VISIBLE;
	}

	public void hide() {
		// The keyboard is dismissed through the edit field's window token before the panel hides.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		container.setVisibility(View.GONE);
	}

	private void show(String text) {
		// Null text shows an empty field; the cursor is put at the end so typing appends.
		contentEdit.setText(text == null ? "" : text);
		contentEdit.setSelection(contentEdit.getText().length());
		container.setVisibility(View.VISIBLE);
		// Raises the panel above siblings added to the parent after it.
		container.bringToFront();
		contentEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(contentEdit, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.note_popup_save) {
			String text = contentEdit.getText().toString().trim();
			if (text.length() == 0) {
				Toast.makeText(context, "请输入笔记内容", Toast.LENGTH_SHORT).show();
				// Blank or whitespace-only text leaves the panel open, because the return skips
				// hide.
				return;
			}
			if (listener != null) {
				if (note == null) {
					listener.onAddNote(text);
				} else if (!text.equals(note.getNoteContent())) {
					note.setNoteContent(text);
					listener.onNoteChanged(note.getOid(), text, 0);
				}
			}
		}
		// Cancel, a backdrop click and a successful save all end here.
		hide();
	}
}
