/*
 * Lists SectionParser entries as chapter-header rows or note rows, inflating a new row view on
 * every getView call. A note row shows the part of rawContent after the first "<gg>", the
 * noteContent with each voice element drawn as an icon followed by a formatted timestamp, the
 * date, and a delete checkbox that is visible only in editMode. checkedStates stores 1 or 0 per
 * position. In edit mode a tap flips that entry; outside edit mode the tap passes the position to
 * the OnItemClickListener, which setListener must supply first. initCheckedStates and
 * resetCheckedStates rebuild checkedStates as all zeros to the current notes length.
 */
package com.obdera.chinaacc.ebook.pad.read.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.app.util.ViewHelper;
import com.obdera.chinaacc.ebook.pad.read.model.ResourceInfo;
import com.obdera.chinaacc.ebook.pad.read.model.SectionParser;
import com.obdera.frame.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Note list. Rows whose isChapterHeader flag is set are chapter headers showing chapterName. All other rows
 * are notes. checkedStates holds 1 (checked) or 0 per position and must be as long as notes.
 */
public class NoteAdapter extends BaseAdapter {
	/**
	 * Read both when a row is bound (checkbox visibility) and when it is tapped (toggle or
	 * forward). A change shows in checkbox visibility only after the rows are bound again.
	 */
	public boolean editMode = false;
	private List<SectionParser> notes;
	private List<Integer> checkedStates;
	/**
	 * Stays null until setListener is called, and a tap outside edit mode calls it directly.
	 */
	OnItemClickListener listener;
	private Context context;

	public NoteAdapter(List<SectionParser> notes) {
		this.notes = notes;
		// This application context is used only to load the voice icon drawable.
		this.context = ModelApplication.getContext();
		// 初始化复选框状态
		initCheckedStates();
	}

	public List<Integer> getCheckedStates() {
		return checkedStates;
	}

	public void setCheckedStates(List<Integer> checkedStates) {
		this.checkedStates = checkedStates;
	}

	@Override
	public int getCount() {
		return notes != null ? notes.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		// convertView is ignored, so every call builds a new row and no text, tag or listener
		// carries over from another position.
		View view = LayoutInflater.from(arg2.getContext()).inflate(R.layout.item_read_note, null);

		TextView chapterName = (TextView) ViewHelper.findView(view, R.id.chapter_name);
		final LinearLayout noteLay = (LinearLayout) ViewHelper.findView(view, R.id.note_lay);
		if (notes.get(position).isChapterHeader) {
			chapterName.setVisibility(View.VISIBLE);
			chapterName.setText(notes.get(position).chapterName);
			noteLay.setVisibility(View.GONE);
		} else {
			chapterName.setVisibility(View.GONE);
			noteLay.setVisibility(View.VISIBLE);
			TextView chooseText = (TextView) ViewHelper.findView(view, R.id.note_choose_text);
			// Example: "a<gg>b<gg>c" splits into a, b, c and "b" is shown. Content with no "<gg>"
			// is shown whole. "a<gg>" splits to just "a" because split drops trailing empty
			// strings, and since it contains "<gg>" the text is left unset.
			String[] result = notes.get(position).rawContent.split("<gg>");
			if (result != null && result.length > 1) {
				chooseText.setText(notes.get(position).rawContent.split("<gg>")[1]);
			} else {
				if (!notes.get(position).rawContent.contains("<gg>")) {
					chooseText.setText(notes.get(position).rawContent);
				}
			}
			TextView content = (TextView) ViewHelper.findView(view, R.id.note_content);
			content.requestFocus();
			content.setBackgroundColor(0);
			
			String noteContent = notes.get(position).noteContent;
			// originStr is read only for the log lines below.
			String originStr = content.getTag() == null ? null : content.getTag().toString();
			
			Logger.log(NoteAdapter.class.getSimpleName(), "position = " + position + ", tag = " + originStr);
			Logger.log(NoteAdapter.class.getSimpleName(), "position = " + position + ", noteContent = " + content.getText().toString());
			// Note contents holding a voice tag are rebuilt node by node. Text nodes are kept, and every
			// other node becomes an icon marker. Attributes of voice elements are gathered into
			// info.
			if (noteContent.contains("<cdel_voice") && noteContent.contains("</cdel_voice>")) {

				Resources res = context.getResources();
				Drawable gif = res.getDrawable(R.drawable.record_icon);
				gif.setBounds(0, 0, gif.getMinimumWidth(), gif.getMinimumHeight());

				// Only the direct children of the parsed body are walked. Every non-text node adds
				// a marker, but only cdel_voice elements add a ResourceInfo, so the two lists can
				// differ in length.
				Element e = Jsoup.parse(noteContent).body();
				List<String> str = new ArrayList<String>();
				List<ResourceInfo> info = new ArrayList<ResourceInfo>();
				for (Node node : e.childNodes()) {
					if (node instanceof TextNode) {
						TextNode text = (TextNode) node;
						str.add(text.text());
					} else {
						// 如果是其他的节点类型, 如 <cdel_voice语音节点, 则将这个信息补上; 
						str.add("<cdel_voice>");
						if(node instanceof Element) {
							Element el = (Element) node;
							if("cdel_voice".equals(el.tagName())) {
								ResourceInfo resInfo = new ResourceInfo();
								Attributes attrs = el.attributes();
								// The element's name attribute becomes the title that is later
								// formatted as a timestamp. localUrl, size and the element text
								// fill the remaining fields, with attribute names matched
								// case-insensitively.
								resInfo.title = attrs.getIgnoreCase("name");
								resInfo.path = attrs.getIgnoreCase("localUrl");
								resInfo.sizeBytes = attrs.getIgnoreCase("size");
								resInfo.checksum = el.text();
								info.add(resInfo);
							}
						}
					}
				}
				if (str.size() > 0) {
					int voiceIndex = 0;
					for (String string : str) {
						if ("<cdel_voice>".equals(string)) {
							// The image span covers index 2 to the end, so the two leading spaces
							// stay as a gap and the word "cdel_voice" is drawn as the icon.
							SpannableString spannableString = new SpannableString("  cdel_voice");
							spannableString.setSpan(new ImageSpan(gif, ImageSpan.ALIGN_BASELINE), 2, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							content.append(spannableString);
							// voiceIndex pairs markers with the voice infos in order, and Math.min
							// holds it at the last entry. For example, 3 markers with 2 infos use
							// infos 0, 1, 1.
							content.append(" " + DateUtil.formatTimestamp(info.get(Math.min(voiceIndex++, info.size() - 1)).title));
						} else {
							content.append(string);
						}
					}
					// The raw noteContent is stored as the tag, not the rendered text.
					content.setTag(noteContent);
				}
			} else {
				content.setText(noteContent);
				content.setTag(noteContent);
			}
			TextView date = (TextView) ViewHelper.findView(view, R.id.date);
			date.setText(notes.get(position).date);
			final CheckBox checkBox = (CheckBox) ViewHelper.findView(view, R.id.read_delete_checkbox);
			// checkedStates must be at least position + 1 long here, or get() throws.
			if (checkedStates.get(position) == 1) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
			if (editMode) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			// In edit mode, tapping the note body flips both the checkbox and its stored state.
			// Outside edit mode the tap opens the note through the listener.
			noteLay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editMode) {
						if (checkBox.isChecked()) {
							checkBox.setChecked(false);
							uncheckItem(position);
						} else {
							checkBox.setChecked(true);
							checkItem(position);
						}
					} else {
						listener.onItemClick(position);
					}
				}
			});
			// A tapped CheckBox has already toggled itself, so isChecked() here is the new state
			// that gets stored.
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean checked = ((CheckBox)v).isChecked();
					if(checked){
						checkItem(position);
					} else {
						uncheckItem(position);
					}
				}
			});

		}
		return view;
	}

	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * 初始化复选框状态
	 */
	public void initCheckedStates() {
		// The existing list object is cleared in place, so a list handed out by getCheckedStates
		// or set through setCheckedStates sees the reset.
		if (checkedStates == null) {
			checkedStates = new ArrayList<Integer>();
		}
		checkedStates.clear();
		for (int i = 0; i < (notes == null ? 0 : notes.size()); i++) {
			checkedStates.add(0);
		}
	}

	/**
	 * 重置复选框状态
	 */
	public void resetCheckedStates() {
		// Unlike initCheckedStates, this swaps in a new list and leaves any earlier reference
		// holding its old values.
		checkedStates = new ArrayList<Integer>();
		for (int i = 0; i < (notes == null ? 0 : notes.size()); i++) {
			checkedStates.add(0);
		}
	}

	public void checkItem(int position) {
		// Removing and reinserting at the same index replaces the entry. A position at or past the
		// list size is ignored.
		if (null != checkedStates && position < checkedStates.size()) {
			checkedStates.remove(position);
			checkedStates.add(position, 1);
		}
	}

	public void uncheckItem(int position) {
		if (null != checkedStates && position < checkedStates.size()) {
			checkedStates.remove(position);
			checkedStates.add(position, 0);
		}
	}
}
