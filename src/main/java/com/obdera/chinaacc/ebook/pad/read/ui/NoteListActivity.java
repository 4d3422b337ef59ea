/*
 * Shows the reader's notes in two lists, the current chapter's notes and all notes of the book,
 * with two tabs to switch between them. Both lists are loaded once from NoteManager when the
 * activity is created. A row click turns the note's jsonText into pid and offset, puts them with
 * pageIndex into the result intent and finishes. The manage button toggles the active adapter's
 * editMode and hides the tabs, so checking, selecting all and deleting act on one fixed tab.
 * Deleting removes the checked notes from both in-memory lists, drops chapter headers left with no
 * notes, records the deletion through NoteManager and refreshes the count text.
 */
package com.obdera.chinaacc.ebook.pad.read.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.read.adapter.NoteAdapter;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadAction;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.model.SectionParser;
import com.obdera.chinaacc.ebook.pad.read.view.ReadView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.util.List;

/**
 * 章节笔记和所有笔记的列表Activity
 */
public class NoteListActivity extends AppBaseActivity {

	private ListView chapterListView;
	private ListView allListView;
	private TextView totalNumText;
	private Button backButton;
	private LinearLayout tabLayout;

	/**
	 * Stays 0 until showChapterTab first runs. The manage listener treats any value other than 1
	 * as the all tab, while the select and delete handlers act only on 1 or 2.
	 */
	private int currentTab = 0; // 1:本章笔记 2:全部笔记
	private TextView chapterTab;
	private TextView allTab;

	private LinearLayout noDataLayout;
	private TextView noDataText1;
	private TextView noDataText2;
	private Button manageButton;

	private TextView manageNoteText;
	private Button selectAllButton;
	private Button selectAllAgainstButton;
	private Button deleteButton;
	/**
	 * Can be null when loadChapterNotes finds no valid chapter, and every display path treats null
	 * like an empty list. Positions in both lists are assumed to line up with the matching
	 * adapter's checkedStates.
	 */
	private List<SectionParser> chapterNotes;
	private List<SectionParser> allNotes;
	private NoteAdapter chapterAdapter;
	private NoteAdapter allAdapter;
	/**
	 * This one instance serves both loads and every delete.
	 */
	private NoteManager noteManager = new NoteManager();
	private View transparentArea;

	/**
	 * Same object as this. It is used by closeWithoutResult and by the activity-stack removal in
	 * onDestroy.
	 */
	private NoteListActivity self;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.self = this;
		// loadNotes sets adapters on both list views and writes the count views, so findViews must
		// already have assigned them by this point.
		loadNotes();
	}

	/**
	 * Builds one adapter per list and wires row clicks to return a reading position. It then fills
	 * the no-data or count view for the chapter list, which is the tab shown first.
	 */
	private void loadNotes() {
		allNotes = loadAllNotes();
		chapterNotes = loadChapterNotes();

		chapterAdapter = new NoteAdapter(chapterNotes);
		allAdapter = new NoteAdapter(allNotes);
		chapterAdapter.setListener(new NoteAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				String offset = null;
				String pid = null;
				try {
					// The first ';' segment of jsonText is read as "pid:offset"; for "p1:120;x"
					// pid is "p1" and offset "120". A missing ':' throws here and leaves both
					// null.
					pid = chapterNotes.get(position).jsonText
							.split(";")[0].split(":")[0];
					offset = chapterNotes.get(position).jsonText
							.split(";")[0].split(":")[1];
				} catch (Exception e) {
				}

				try {
					Intent intent = new Intent();
					// Without pid and offset the result carries no extras but is still RESULT_OK.
					// An htmlIndex or offset that is not an integer throws before setResult, so the
					// list stays open.
					if (StringUtils.isNotEmpty(pid)
							&& StringUtils.isNotEmpty(offset)) {
						intent.putExtra("pid", pid);
						intent.putExtra("pageIndex",
								Integer.parseInt(chapterNotes
										.get(position).htmlIndex));
						intent.putExtra("offset",
								Integer.parseInt(offset));
					}
					setResult(RESULT_OK, intent);
					NoteListActivity.this.finish();
				} catch (Exception e) {
				}
			}
		});
		// Works the same way as the chapter listener but reads allNotes at the clicked position.
		// pageIndex comes from that note's own htmlIndex, not from the chapter currently open.
		allAdapter.setListener(new NoteAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(int position) {
				String offset = null;
				String pid = null;
				try {
					pid = allNotes.get(position).jsonText
							.split(";")[0].split(":")[0];
					offset = allNotes.get(position).jsonText
							.split(";")[0].split(":")[1];
				} catch (Exception e) {
				}

				try {
					Intent intent = new Intent();
					if (StringUtils.isNotEmpty(pid)
							&& StringUtils.isNotEmpty(offset)) {
						intent.putExtra("pid", pid);
						intent.putExtra("pageIndex", Integer
								.parseInt(allNotes.get(
										position).htmlIndex));
						intent.putExtra("offset",
								Integer.parseInt(offset));
					}
					setResult(RESULT_OK, intent);
					NoteListActivity.this.finish();
				} catch (Exception e) {
				}
			}
		});

		chapterListView.setAdapter(chapterAdapter);
		allListView.setAdapter(allAdapter);

		// A null chapter list gets the same empty texts as an empty one. The count text is hidden,
		// not cleared.
		if (chapterNotes == null || chapterNotes.size() == 0) {
			noDataLayout.setVisibility(View.VISIBLE);
			totalNumText.setVisibility(View.INVISIBLE);
			noDataText1.setText("本章暂无笔记");
			noDataText2.setText("你可长按文字添加笔记");
		} else {
			noDataLayout.setVisibility(View.INVISIBLE);
			// Header entries are chapter headers and are left out of the count: [H, n1, n2, H, n3]
			// shows 3.
			int unParseCount = 0;
			for (SectionParser snote : chapterNotes) {
				if (!snote.isChapterHeader) {
					unParseCount++;
				}
			}
			totalNumText.setText("共找到" + unParseCount + "条笔记");
			totalNumText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 读取所有笔记
	 */
	private List<SectionParser> loadAllNotes() {
		// Filters only by member id and the static ReadActivity.bookId, with no chapter filter.
		return noteManager
				.getAllNotes(PageExtra.getMemberId(), ReadActivity.bookId);
	}

	/**
	 * 读取章笔记
	 */
	private List<SectionParser> loadChapterNotes() {
		// Returns null rather than an empty list when the guard fails and makes no query. For
		// example, with 5 items and htmlIndex 5 the size check fails.
		List<SectionParser> notes = null;
		if (ReadDataManager.getInstance().getItems() != null
				&& ReadView.getHtmlIndex() >= 0
				&& ReadDataManager.getInstance().getItems().size() > ReadView
						.getHtmlIndex()) {
			// The chapter is identified by the cover field of the item at the current html index.
			notes = noteManager.getChapterNotes(
					PageExtra.getMemberId(),
					ReadDataManager.getInstance().getItems()
							.get(ReadView.getHtmlIndex()).cover,
					ReadActivity.bookId);
		}
		return notes;
	}

	/**
	 * Marks tab 1, swaps the tab background and text colours, and shows the chapter list. The all
	 * list is made INVISIBLE, so it still takes layout space. The manage label is set from this
	 * adapter's editMode, and the count is recomputed because each tab keeps its own count.
	 */
	private void showChapterTab() {
		currentTab = 1;
		tabLayout
				.setBackgroundResource(R.drawable.read_tab_chapter);
		chapterTab.setTextColor(Color.parseColor("#666666"));
		allTab.setTextColor(Color.parseColor("#806241"));

		chapterListView.setVisibility(View.VISIBLE);
		allListView.setVisibility(View.INVISIBLE);
		// Null when this runs from findViews before loadNotes has built the adapters, and the
		// label is then left unchanged.
		if (chapterAdapter != null) {
			if (chapterAdapter.editMode) {
				manageButton.setText("完成");
			} else {
				manageButton.setText("管理");
			}
		}
		if (chapterNotes == null || chapterNotes.size() == 0) {
			noDataLayout.setVisibility(View.VISIBLE);
			totalNumText.setVisibility(View.INVISIBLE);
			noDataText1.setText("本章暂无笔记");
			noDataText2.setText("你可长按文字添加笔记");
		} else {
			noDataLayout.setVisibility(View.INVISIBLE);
			int unParseCount = 0;
			for (SectionParser snote : chapterNotes) {
				if (!snote.isChapterHeader) {
					unParseCount++;
				}
			}
			totalNumText.setText("共找到" + (unParseCount) + "条笔记");
			totalNumText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mirrors showChapterTab for tab 2. Its empty text says there are no notes at all rather than
	 * none in this chapter.
	 */
	private void showAllTab() {
		currentTab = 2;
		tabLayout
				.setBackgroundResource(R.drawable.read_tab_all);
		chapterTab.setTextColor(Color.parseColor("#806241"));
		allTab.setTextColor(Color.parseColor("#666666"));

		allListView.setVisibility(View.VISIBLE);
		chapterListView.setVisibility(View.INVISIBLE);
		if (chapterAdapter != null) {
			if (allAdapter.editMode) {
				manageButton.setText("完成");
			} else {
				manageButton.setText("管理");
			}
		}
		if (allNotes == null || allNotes.size() == 0) {
			noDataLayout.setVisibility(View.VISIBLE);
			totalNumText.setVisibility(View.INVISIBLE);
			noDataText1.setText("暂无笔记");
			noDataText2.setText("你可长按文字添加笔记");
		} else {
			noDataLayout.setVisibility(View.INVISIBLE);
			int unParseCount = 0;
			for (SectionParser snote : allNotes) {
				if (!snote.isChapterHeader) {
					unParseCount++;
				}
			}
			totalNumText.setText("共找到" + (unParseCount) + "条笔记");
			totalNumText.setVisibility(View.VISIBLE);
		}
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The back button and the transparent area share this listener.
			closeWithoutResult();
		}
	};

	private View.OnClickListener manageClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// initCheckedStates runs on every toggle, before editMode flips and before the list is
			// redrawn.
			if (currentTab == 1) {
				chapterAdapter.initCheckedStates();
				if (chapterAdapter.editMode) {
					// Manage mode hides the tabs and tabLayout, so currentTab cannot change until
					// the button is pressed again.
					NoteListActivity.this.showNormalMode();
					chapterAdapter.editMode = false;
					chapterAdapter.notifyDataSetChanged();
				} else {
					NoteListActivity.this.showManageMode();
					chapterAdapter.editMode = true;
					chapterAdapter.notifyDataSetChanged();
				}
			} else {
				allAdapter.initCheckedStates();
				if (allAdapter.editMode) {
					NoteListActivity.this.showNormalMode();
					allAdapter.editMode = false;
					allAdapter.notifyDataSetChanged();
				} else {
					NoteListActivity.this.showManageMode();
					allAdapter.editMode = true;
					allAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Views other than the two tab ids are ignored.
			if (v.getId() == R.id.chapter) {
				showChapterTab();
			} else if (v.getId() == R.id.all) {
				showAllTab();
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and returns true without reaching super. Every other key goes
		// to super.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			closeWithoutResult();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	private void closeWithoutResult() {
		// An empty intent still returns RESULT_OK, the same result as a note click whose jsonText
		// couldn't be read.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		NoteListActivity.this.finish();
		// Runs after finish: no enter animation, and push_left_out as the exit animation.
		self.overridePendingTransition(0,
				R.anim.push_left_out);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_read_notelist);
	}

	@Override
	protected void release() {

	}

	@Override
	protected void findViews() {
		// Each cast must match the view type in activity_read_notelist, or it throws here.
		chapterListView = (ListView) findViewById(R.id.chapter_list);
		allListView = (ListView) findViewById(R.id.all_list);
		backButton = (Button) findViewById(R.id.back);
		chapterTab = (TextView) findViewById(R.id.chapter);
		allTab = (TextView) findViewById(R.id.all);
		totalNumText = (TextView) findViewById(R.id.total_num);
		tabLayout = (LinearLayout) findViewById(R.id.notelist_title_layout);
		manageButton = (Button) findViewById(R.id.manager);
		transparentArea = findViewById(R.id.notelisttran_tran);
		manageNoteText = (TextView) findViewById(R.id.manager_note);
		noDataText1 = (TextView) findViewById(R.id.no_data_text1);
		noDataText2 = (TextView) findViewById(R.id.no_data_text2);
		noDataLayout = (LinearLayout) findViewById(R.id.no_data_lay);
		selectAllButton = (Button) findViewById(R.id.selsect_all);
		deleteButton = (Button) findViewById(R.id.delete_btn);
		selectAllAgainstButton = (Button) findViewById(R.id.selsect_all_against);

		// Sets normal-mode visibility, with the manage-only controls hidden, then makes the
		// chapter tab the default through showChapterTab.
		chapterTab.setTextColor(Color.parseColor("#666666"));
		allTab.setTextColor(Color.parseColor("#806241"));
		backButton.setVisibility(View.VISIBLE);
		manageNoteText.setVisibility(View.GONE);
		selectAllButton.setVisibility(View.GONE);
		selectAllAgainstButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		showChapterTab();

	}

	@Override
	protected void setListeners() {
		chapterTab.setOnClickListener(tabClickListener);
		allTab.setOnClickListener(tabClickListener);
		backButton.setOnClickListener(backClickListener);
		// Tapping the transparent area closes the list just like the back button.
		transparentArea.setOnClickListener(backClickListener);
		manageButton.setOnClickListener(manageClickListener);

		selectAllAgainstButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentTab == 1) {
					List<Integer> checkedStates = chapterAdapter
							.getCheckedStates();
					// The remove(i) and add(i, 0) pair replaces the value in place and keeps the
					// size. For example, [1,0,1] becomes [0,0,0], and header rows are cleared too.
					for (int i = 0; i < checkedStates.size(); i++) {
						checkedStates.remove(i);
						checkedStates.add(i, 0);
					}
					chapterAdapter.setCheckedStates(checkedStates);
					chapterAdapter.notifyDataSetChanged();

					// The two buttons swap, so only one of select-all and clear-all is shown.
					selectAllAgainstButton.setVisibility(View.GONE);
					selectAllButton.setVisibility(View.VISIBLE);
				}

				if (currentTab == 2) {
					List<Integer> checkedStates = allAdapter
							.getCheckedStates();
					for (int i = 0; i < checkedStates.size(); i++) {
						checkedStates.remove(i);
						checkedStates.add(i, 0);
					}
					allAdapter.setCheckedStates(checkedStates);
					allAdapter.notifyDataSetChanged();

					selectAllAgainstButton.setVisibility(View.GONE);
					selectAllButton.setVisibility(View.VISIBLE);

				}
			}
		});

		selectAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (currentTab == 1) {
					List<Integer> checkedStates = chapterAdapter
							.getCheckedStates();
					// Index i of checkedStates is used as index i of chapterNotes. Header rows
					// keep their old value. For example, [H, n1, n2] with [0,0,0] becomes [0,1,1].
					for (int i = 0; i < checkedStates.size(); i++) {
						if (!chapterNotes.get(i).isChapterHeader) {

							checkedStates.remove(i);
							checkedStates.add(i, 1);
						}
					}
					chapterAdapter.setCheckedStates(checkedStates);
					chapterAdapter.notifyDataSetChanged();

					selectAllButton.setVisibility(View.GONE);
					selectAllAgainstButton.setVisibility(View.VISIBLE);
				}

				if (currentTab == 2) {
					List<Integer> checkedStates = allAdapter
							.getCheckedStates();
					for (int i = 0; i < checkedStates.size(); i++) {
						if (!allNotes.get(i).isChapterHeader) {
							checkedStates.remove(i);
							checkedStates.add(i, 1);
						}
					}
					allAdapter.setCheckedStates(checkedStates);
					allAdapter.notifyDataSetChanged();

					selectAllButton.setVisibility(View.GONE);
					selectAllAgainstButton.setVisibility(View.VISIBLE);
				}

			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (currentTab == 1) {
					List<Integer> checkedStates = chapterAdapter
							.getCheckedStates();
					if (checkedStates != null && !checkedStates.isEmpty()) {
						// The loop runs backwards because removals happen only at i or i-1, which
						// leaves lower indices unchanged. That keeps checkedStates.get(i) matched
						// to the rows still ahead. When a header is dropped, i = i - 1 plus the
						// loop's i-- skips it. In [H1, n1, H2, n2], deleting n2 at 3 next visits
						// 1.
						for (int i = checkedStates.size() - 1; i >= 0; i--) {
							// Only rows flagged 1 are deleted. The same note is found in the full
							// list by its noteId and removed there too, so both lists stay in
							// step.
							if (1 == checkedStates.get(i)) {
								String noteId = chapterNotes.get(i).noteId;
								// Header rows are skipped before their noteId is compared. The
								// scan keeps going over the shortened list after a match.
								for (int temp = 0; temp < allNotes.size(); temp++) {
									if (!allNotes.get(temp).isChapterHeader
											&& allNotes.get(temp).noteId
													.equals(noteId)) {
										if (temp > 0) {
											// 前一项为章节标题且该章下再无其他笔记时，标题一并删除
											if (allNotes.get(temp - 1).isChapterHeader
													&& (allNotes.size() <= temp + 1
													|| allNotes.get(temp + 1).isChapterHeader
													|| !allNotes.get(temp + 1).chapterId
															.equals(allNotes
																	.get(temp).chapterId))) {
												allNotes.remove(temp - 1);
												allNotes.remove(temp - 1);
											} else {
												allNotes.remove(temp);
											}
										} else {
											allNotes.remove(temp);
										}
									}
								}

								noteManager.updateDeleteState(
										chapterNotes.get(i).oid,
										chapterNotes.get(i).noteId, 1);
								// Header rows are the isChapterHeader entries. When the row before is a
								// header and this note is the last of its chapter (end of list,
								// next row is a header, or next row has another chapterId), the
								// two remove(i - 1) calls drop the header and then the note that
								// slid into its place. Example: [H1, n1, H2, n2] with n2 at 3
								// deleted leaves [H1, n1].
								if (i > 0) {
									if (chapterNotes.get(i - 1).isChapterHeader
											&& (chapterNotes.size() <= i + 1
											|| chapterNotes.get(i + 1).isChapterHeader
											|| !chapterNotes.get(i + 1).chapterId
													.equals(chapterNotes
															.get(i).chapterId))) {
										chapterNotes.remove(i - 1);
										chapterNotes.remove(i - 1);
										i = i - 1;
									} else {
										chapterNotes.remove(i);
									}
								} else {
									chapterNotes.remove(i);
								}
							}
						}
						// Both lists may have changed, so both adapters reset their checked states
						// and redraw.
						chapterAdapter.resetCheckedStates();
						allAdapter.resetCheckedStates();
						chapterAdapter.notifyDataSetChanged();
						allAdapter.notifyDataSetChanged();
						// Recomputes the chapter tab's empty or count view after the deletions.
						if (chapterNotes == null || chapterNotes.size() == 0) {
							noDataLayout.setVisibility(View.VISIBLE);
							totalNumText.setVisibility(View.INVISIBLE);
							noDataText1.setText("本章暂无笔记");
							noDataText2.setText("你可长按文字添加笔记");
						} else {
							noDataLayout.setVisibility(View.INVISIBLE);
							int unParseCount = 0;
							for (SectionParser snote : chapterNotes) {
								if (!snote.isChapterHeader) {
									unParseCount++;
								}
							}
							totalNumText.setText("共找到" + unParseCount + "条笔记");
							totalNumText.setVisibility(View.VISIBLE);
						}
					}
				}

				if (currentTab == 2) {
					List<Integer> checkedStates = allAdapter
							.getCheckedStates();
					if (checkedStates != null && !checkedStates.isEmpty()) {
						// Mirrors the chapter-tab delete with the roles swapped. Each checked note
						// is first removed from chapterNotes by noteId, and the scan is guarded
						// because chapterNotes can be null.
						for (int i = checkedStates.size() - 1; i >= 0; i--) {
							if (1 == checkedStates.get(i)) {
								String noteId = allNotes.get(i).noteId;
								for (int temp = 0; chapterNotes != null
										&& temp < chapterNotes.size(); temp++) {
									if (!chapterNotes.get(temp).isChapterHeader
											&& chapterNotes.get(temp).noteId
													.equals(noteId)) {
										if (temp > 0) {
											if (chapterNotes.get(temp - 1).isChapterHeader
													&& (chapterNotes.size() <= temp + 1
													|| chapterNotes.get(temp + 1).isChapterHeader
													|| !chapterNotes.get(temp + 1).chapterId
															.equals(chapterNotes
																	.get(temp).chapterId))) {
												chapterNotes.remove(temp - 1);
												chapterNotes.remove(temp - 1);
											} else {
												chapterNotes.remove(temp);
											}
										} else {
											chapterNotes.remove(temp);
										}
									}
								}
								// A note whose syncState equals ReadAction.SYNC_NONE is only flagged
								// with delete state 1; any other note goes through deleteNote.
								// Deleting from the chapter tab always uses the flag.
								if (allNotes.get(i).syncState == ReadAction.SYNC_NONE) {
									noteManager.updateDeleteState(
											allNotes.get(i).oid,
											allNotes.get(i).noteId, 1);
								} else {
									noteManager.deleteNote(allNotes.get(i)
											.oid);
								}
								// Same header pruning as in the chapter branch. Its i = i - 1 step
								// keeps the backward loop aligned with checkedStates.
								if (i > 0) {
									if (allNotes.get(i - 1).isChapterHeader
											&& (allNotes.size() <= i + 1
											|| allNotes.get(i + 1).isChapterHeader
											|| !allNotes.get(i + 1).chapterId
													.equals(allNotes.get(i).chapterId))) {
										allNotes.remove(i - 1);
										allNotes.remove(i - 1);
										i = i - 1;
									} else {
										allNotes.remove(i);
									}

								} else {
									allNotes.remove(i);
								}
							}
						}
						// Both adapters reset and redraw because chapterNotes may have lost
						// entries too.
						chapterAdapter.resetCheckedStates();
						allAdapter.resetCheckedStates();
						allAdapter.notifyDataSetChanged();
						chapterAdapter.notifyDataSetChanged();
						// The count shown is for the all tab, counting only rows that aren't
						// headers.
						if (allNotes == null || allNotes.size() == 0) {
							noDataLayout.setVisibility(View.VISIBLE);
							totalNumText.setVisibility(View.INVISIBLE);
							noDataText1.setText("暂无笔记");
							noDataText2.setText("你可长按文字添加笔记");
						} else {
							noDataLayout.setVisibility(View.INVISIBLE);
							int unParseCount = 0;
							for (SectionParser snote : allNotes) {
								if (!snote.isChapterHeader) {
									unParseCount++;
								}
							}
							totalNumText.setText("共找到" + unParseCount + "条笔记");
							totalNumText.setVisibility(View.VISIBLE);
						}
					}
				}

			}
		});

	}

	@Override
	protected void initData() {

	}

	/**
	 * Restores the tabs, back button and tabLayout, and hides every manage-only control, including
	 * both select buttons.
	 */
	private void showNormalMode() {
		manageButton.setText("管理");
		chapterTab.setVisibility(View.VISIBLE);
		allTab.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		manageNoteText.setVisibility(View.GONE);
		selectAllButton.setVisibility(View.GONE);
		selectAllAgainstButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		tabLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Starts with select-all showing and clear-all hidden. Their handlers swap the pair after each
	 * use.
	 */
	private void showManageMode() {
		manageButton.setText("完成");
		chapterTab.setVisibility(View.GONE);
		allTab.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		manageNoteText.setVisibility(View.VISIBLE);
		selectAllButton.setVisibility(View.VISIBLE);
		selectAllAgainstButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
		tabLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After logging, self is removed from the BaseApplication activity stack.
		Logger.info(TAG, "onDestroy");
		((BaseApplication) getApplication()).getActivityStack()
				.removeActivity(self);
	}
}
