/*
 * Shows an e-book's table of contents as an expandable list of unit and section groups with page
 * children, plus a second tab that lists exam entries, and returns the chosen page to the caller.
 * prepareCatalog picks the trial or full book folder under external storage. loadCatalog then
 * either parses the list file found there on a worker thread, or asks the server for it and calls
 * prepareCatalog again on success. buildCatalogItems turns the parsed data into three lists, which
 * are handed to the main thread through handler; its message 0 then redraws whichever tab
 * currentTab names. For a reader without access, entries open a buy dialog or the login screen
 * instead of a page.
 */
package com.obdera.chinaacc.ebook.pad.read.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshop.request.EbookCatalogRequest;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.read.adapter.CatalogAdapter;
import com.obdera.chinaacc.ebook.pad.read.adapter.CatalogAdapter2;
import com.obdera.chinaacc.ebook.pad.read.model.CatalogChapter;
import com.obdera.chinaacc.ebook.pad.read.model.CatalogItem;
import com.obdera.chinaacc.ebook.pad.read.model.CatalogSection;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.view.BuyDialogFragment;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogActivity2 extends AppBaseActivity {
	private Button backButton;
	private TextView catalogTab, examTab; // 目录和试题的标签页
	private View titleLayout; // 标题布局
	/**
	 * 0 means the catalog tab and 1 the exam tab; tab clicks set it and the redraw message reads
	 * it, so the first load shows the catalog.
	 */
	private int currentTab; // 当前标签页
	private final int defaultTab = 0; // 默认的标签页
	private ExpandableListView catalogList;
	private ListView examList;
	private View translateView;
	private CatalogAdapter2 catalogAdapter;
	private CatalogAdapter examAdapter;
	private List<CatalogItem> catalogItems; // 目录中的单元信息
	/**
	 * Parallel to catalogItems: index g holds the children of group g. A group with no children
	 * but a file URL stands for a single page.
	 */
	private List<List<CatalogItem>> chapterChildren; // 目录中的章节信息
	private ArrayList<CatalogItem> examItems; // 试题中的知识点信息
	String storageRoot; // 存储根路径
	String bookDirName; // 书籍所在的文件夹名称
	private CatalogActivity2 activity;
	/**
	 * Saved by the scroll listener when scrolling stops, and restored whenever a catalog adapter
	 * is attached.
	 */
	private int scrollPosition = 0; // 目录列表停止滑动时第一个可见的位置
	private BookShelfDao bookshelfStore; // 书架
	private String bookId; // 书籍的id
	/**
	 * Set from the bookshelf database in prepareCatalog and compared again in onStart, to catch a
	 * purchase made while another screen was on top.
	 */
	private boolean purchased; // 书籍是否被购买了
	/**
	 * Created with the activity on the main thread, so both the list hand-over and the redraw
	 * message sent from the parsing thread run there, in the order they were sent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (currentTab == 0) {
						showCatalogTab();
					} else {
						showExamTab();
					}
					break;
				default:
					break;
			}
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
			activity.overridePendingTransition(0,
					R.anim.push_left_out);
		}
	};
	private ReadDataManager catalogParser;
	private ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		// Only a group with no children and a file URL acts as a direct page link; expanding any
		// other group just shows its children.
		@Override
		public void onGroupExpand(int groupPosition) {
			// 判断是否是过期的目录
			if (chapterChildren.get(groupPosition).size() == 0
					&& StringUtils.isNotEmpty(catalogItems.get(groupPosition)
							.getFileUrl())) {
				// Access is open when ReadActivity's static isBuy flag is set, or when
				// buildCatalogItems marked this group as a trial entry.
				if (ReadActivity.isBuy
						|| catalogItems.get(groupPosition).getPageTurn()) {
					// Counts the pages before this group: an empty group with a URL counts as one
					// page, and any other group adds its child count. Example: with groups A
					// (empty, URL) and B (3 children), expanding empty group C gives 1 + 3 = 4.
					int position = 0;
					for (int i = 0; i < groupPosition; i++) {
						if (chapterChildren.get(i).size() == 0
								&& StringUtils
										.isNotEmpty(catalogItems.get(i).getFileUrl())) {
							position++;
						} else {
							position += chapterChildren.get(i).size();
						}
					}
					Intent intent = new Intent();
					intent.putExtra("position", 0);
					intent.putExtra("pageIndex", position);
					// pageIndex is the flat page number computed above.
					setResult(RESULT_OK, intent);
					finish();
					activity.overridePendingTransition(0,
							R.anim.push_left_out);
				} else {
					// Without access, the purchase dialog opens for the book id held in
					// ReadActivity.
					BuyDialogFragment buyDialog = new BuyDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putString("bookid", ReadActivity.bookId);
					buyDialog.setArguments(bundle);
					buyDialog.show(getSupportFragmentManager(), "buyDialogFragment");
				}
			}
		}
	};

	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			// Checks the group's flag; buildCatalogItems sets a section and its pages from the
			// same counter, so they always agree.
			if (ReadActivity.isBuy
					|| catalogItems.get(groupPosition).getPageTurn()) {
				// Uses the same flat count as the expand listener, then adds the child's offset.
				// With A (empty, URL) and B (3 children), child 1 of group C yields 1 + 3 + 1 = 5.
				int position = 0;
				for (int i = 0; i < groupPosition; i++) {
					if (chapterChildren.get(i).size() == 0
							&& StringUtils
									.isNotEmpty(catalogItems.get(i).getFileUrl())) {
						position++;
					} else {
						position += chapterChildren.get(i).size();
					}
				}
				Intent intent = new Intent();
				intent.putExtra("position", 0);
				intent.putExtra("pageIndex", position + childPosition);
				setResult(RESULT_OK, intent);

				finish();
				activity.overridePendingTransition(0,
						R.anim.push_left_out);
			} else {
				// When PageExtra.isAutoPlay() is true the purchase dialog opens; otherwise a toast
				// shows and LoginActivity starts with isBackSetResult set.
				if (PageExtra.isAutoPlay()) {
					BuyDialogFragment buyDialog = new BuyDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putString("bookid", ReadActivity.bookId);
					buyDialog.setArguments(bundle);
					buyDialog.show(getSupportFragmentManager(), "buyDialogFragment");
				} else {
					Toast.makeText(activity, R.string.shopping_hasselect_login,
							Toast.LENGTH_SHORT).show();
					Intent intent_login = new Intent(activity, LoginActivity.class);
					intent_login.putExtra("isBackSetResult", true);
					activity.startActivity(intent_login);
					activity.overridePendingTransition(R.anim.activity_left_in,
							R.anim.activity_anim);
				}
			}

			// Returning false leaves the click unconsumed, so the list's default handling still
			// runs.
			return false;
		}
	};

	private AdapterView.OnItemClickListener examItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Exam entries carry the same trial flag as catalog entries. The extras reuse
			// CatalogItem fields filled in buildCatalogItems: fontName holds the section's chapter
			// id, bgImage the section name, and fontPath the page's book id, which stays unset for
			// section-level entries.
			if (ReadActivity.isBuy || examItems.get(position).getPageTurn()) {
				Intent intent_hande = new Intent(CatalogActivity2.this,
						DoExamActivity.class);
				intent_hande.putExtra("chapterID",
						examItems.get(position).getFontName());
				intent_hande.putExtra("subjectName", examItems.get(position).getBgImage());
				intent_hande.putExtra("ebookID", ReadActivity.bookId);
				intent_hande.putExtra("sectionName", examItems.get(position).getFileName());
				intent_hande.putExtra("sectionID", examItems.get(position).getFontPath());
				intent_hande.putExtra("source_type", 10);
				startActivity(intent_hande);
			} else {
				BuyDialogFragment buyDialog = new BuyDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putString("bookid", ReadActivity.bookId);
				buyDialog.setArguments(bundle);
				buyDialog.show(getSupportFragmentManager(), "buyDialogFragment");
			}

		}

	};
	/**
	 * Set by onStart after a purchase, so the next catalog redraw builds a fresh adapter over the
	 * new lists.
	 */
	boolean needsRefresh = false;

	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Switching tabs only redraws from the lists already built; no data is reloaded.
			switch (v.getId()) {
				case R.id.tv_catalog:
					currentTab = 0;
					showCatalogTab();
					break;
				case R.id.tv_exam:
					currentTab = 1;
					showExamTab();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		// prepareCatalog reads bookId and bookshelfStore, which initData sets, so both must be
		// ready by this point.
		prepareCatalog();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This also runs right after onCreate, but purchased then already matches the database.
		// Only a purchase recorded while this screen was hidden triggers a reload.
		BookShelfDao sqlite = new BookShelfDao(activity);
		boolean boughtNow = sqlite.isPurchased(PageExtra.getMemberId(), bookId);
		// Only a change to bought counts; if the database later says not bought, the flag is left
		// as it was.
		if (purchased != boughtNow && boughtNow) {
			purchased = true;
			if (PageExtra.isAutoPlay()) {
				// Passing true makes loadCatalog skip the local file and send the catalog request.
				// On success that request runs prepareCatalog, which, with purchased now true,
				// picks the full book folder.
				loadCatalog(storageRoot + AppConfig.getBookPath() + bookDirName,true);
				// Makes showCatalogTab replace its adapter once the new lists arrive.
				needsRefresh = true;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 准备目录列表
	 */
	private void prepareCatalog() {

		// The paths are the storage root, plus the trial or book folder from AppConfig, plus a
		// separator and the bookId.
		storageRoot = Environment.getExternalStorageDirectory().toString()
				+ File.separator;
		bookDirName = File.separator + bookId;
		this.purchased = bookshelfStore.isPurchased(PageExtra.getMemberId(),
				bookId);

		// The trial folder is used unless isAutoPlay holds and the book is bought.
		if (!PageExtra.isAutoPlay() || !purchased) {
			loadCatalog(storageRoot + AppConfig.getTryPath() + bookDirName,false);
		} else {
			loadCatalog(storageRoot + AppConfig.getBookPath() + bookDirName,false);
		}
	}

	/**
	 * 载入目录
	 * 
	 * @param dirPath
	 *            目录路径
	 */
	private void loadCatalog(String dirPath,boolean readfromSD) {
		File listFile = findCatalogFile(dirPath);
		
		// A local file is parsed only when it is found and readfromSD is false. In every other
		// case, including a missing folder or file, the catalog is fetched from the server.
		if (listFile != null && listFile.exists()&&(!readfromSD)) {
			catalogParser = ReadDataManager.getInstance();
			final String filePath = listFile.getAbsolutePath();
			// 开启新的线程解析本地的目录文件
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Parsing and item building run off the main thread; views are touched only
					// through handler.
					catalogParser.load(filePath, bookId);
					buildCatalogItems();
					handler.sendEmptyMessage(0);
				}
			}).start();

		} else {
			// The request is signed: pkey is the MD5 hex of bookId, the formatted current time and
			// the personal key, and the same time string is sent alongside it.
			String time = DateUtil.formatDateTime(new Date());
			String pkey = Md5Util.md5Hex(bookId + time
					+ AppConfig.getPersonalKey());
			// 获取Map集合
			Map<String, String> params = new HashMap<String, String>();
			params.put("pkey", pkey);
			params.put("time", time);
			params.put("ebookid", bookId);

			String url = StringUtils.buildUrl(AppConfig.getMemberApi()
					+ ApiUrls.catalogUrl, params);

			BaseApplication.getInstance().getRequestQueue()
					.add(new EbookCatalogRequest(bookId,PageExtra.isAutoPlay(),purchased,url,new Response.Listener<Boolean>() {
				    @Override
					public void onResponse(Boolean response) {
						// A true response reruns prepareCatalog to look for the list file again; a
						// false response and a network error both only show a toast.
						if (response) {
							prepareCatalog();
						} else {
							ToastUtils.show(CatalogActivity2.this,
									   "获取目录失败");
						}
					}
				},new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.show(CatalogActivity2.this,
							   "获取目录失败");
					}
				}));
		}
	}

	/**
	 * 显示目录标签页
	 */
	private void showCatalogTab() {
		// The tab styling is applied before the data check, so with no data the tabs still switch
		// but the catalog list is left as it was.
		examList.setVisibility(View.GONE);
		titleLayout.setBackgroundResource(R.drawable.read_tab_chapter);
		catalogTab.setTextColor(Color.parseColor("#666666"));
		examTab.setTextColor(Color.parseColor("#806241"));
		// 设置目录的信息
		if (catalogItems == null || catalogItems.size() <= 0
				|| chapterChildren == null || chapterChildren.size() <= 0) {
			return;
		}
		catalogList.setVisibility(View.VISIBLE);
		// The adapter is built once and then reused unless onStart flagged a refresh; setSelection
		// restores the position saved by the scroll listener.
		if (catalogAdapter == null) {
			catalogAdapter = new CatalogAdapter2(this, catalogItems,
					chapterChildren, bookId);
			// 把适配器设置到目录列表中
			catalogList.setAdapter(catalogAdapter);
			// 恢复上次停止滑动时的位置
			catalogList.setSelection(this.scrollPosition);
		} else {
			if (needsRefresh) {
				catalogAdapter = new CatalogAdapter2(this, catalogItems,
						chapterChildren, bookId);
				needsRefresh = false;
				// 把适配器设置到目录列表中
				catalogList.setAdapter(catalogAdapter);
				// 恢复上次停止滑动时的位置
				catalogList.setSelection(this.scrollPosition);
			}
		}
		// 设置默认显示全部的目录
		int groupCount = catalogAdapter.getGroupCount();
		// Expands every group except empty groups with a URL; expanding one of those would fire
		// the expand listener and leave this screen.
		for (int i = 0; i < groupCount; i++) {
			if (chapterChildren.get(i).size() != 0
					|| !StringUtils.isNotEmpty(catalogItems.get(i)
							.getFileUrl())) {
				catalogList.expandGroup(i);
			}
		}
	}

	/**
	 * 在指定的路径下递归查找目录文件
	 * 
	 * @param path
	 * @return
	 */
	public File findCatalogFile(String path) {
		// listFiles returns null when the path is not a readable directory, which ends this branch
		// of the search with null.
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		// 文件
		File file = null;
		// 尝试查找目录文件
		for (int i = 0; i < files.length; i++) {
			// 尝试递归遍历子目录
			if (files[i].isDirectory()) {
				// Depth-first: a match inside a subdirectory ends the search before later entries
				// are checked, so the result follows listFiles order.
				file = findCatalogFile(files[i].getAbsolutePath());
				if (file != null) {
					break;
				}
			} else {
				// 如果是文件，则判断文件名是否为目录文件名
				String name = files[i].getName().toLowerCase();
				// Only the file name is lower-cased before the comparison, so the configured name
				// must be lower case to match.
				if (AppConfig.getListFileName().equals(name)) {
					String filePath = files[i].getAbsolutePath();
					System.out.println("FilePath::" + filePath);
					file = new File(filePath);
					break;
				}
			}
		}

		return file;
	}

	/**
	 * 根据目录信息构造要显示的对象
	 */
	private void buildCatalogItems() {
		// Builds into local lists so the UI never reads half-filled fields; the fields are
		// replaced only in the runnable posted below.
		final List<CatalogItem> catalogItems = new ArrayList<CatalogItem>();
		final List<List<CatalogItem>> chapterChildren = new ArrayList<List<CatalogItem>>();
		final ArrayList<CatalogItem> examItems = new ArrayList<CatalogItem>();

		// i counts the remaining trial sections, starting from the parser's audition value. While
		// it is above zero and the book is not bought, new items get pageTurn set.
		int i = StringUtils.isNotEmpty(catalogParser.audition) ? Integer
				.parseInt(catalogParser.audition) : 0;
		int unitCount = catalogParser == null ? 0
				: catalogParser.sections == null ? 0
						: catalogParser.sections.size();
		for (int j = 0; j < unitCount; j++) {
			CatalogChapter chapter = catalogParser.sections.get(j);
			if (StringUtils.isNotEmpty(chapter.name)) {
				// A named chapter becomes a group of font size 1 with an empty child list, which
				// keeps the two lists aligned. It acts as a page only if it has a link.
				CatalogItem unit = new CatalogItem();
				unit.setFontSize(1);
				unit.setFileName(chapter.name);
				unit.setFileUrl(chapter.link);
				if (i > 0 && !this.purchased) {
					unit.setPageTurn(true);
				}
				catalogItems.add(unit);
				chapterChildren.add(new ArrayList());
			}
			for (CatalogSection section : chapter.children) {
				if (StringUtils.isNotEmpty(section.name)) {
					// Each named section becomes a group of font size 2 whose children are its
					// named pages, at font size 3. Sections with qflag and pages with loaded also
					// go to the exam list.
					CatalogItem knowledge = new CatalogItem();
					knowledge.setFontSize(2);
					knowledge.setFileName(section.name);
					knowledge.setFileUrl(section.link);
					knowledge.setFullScreen(section.qflag);
					knowledge.setFontName(section.chapterId);
					knowledge.setBgImage(section.name);
					if (i > 0 && !this.purchased) {
						knowledge.setPageTurn(true);
					}
					if (section.qflag) {
						examItems.add(knowledge);
					}
					catalogItems.add(knowledge);

					ArrayList<CatalogItem> children = new ArrayList<CatalogItem>();
					for (ChapterModel chapterModel : section.items) {
						if (StringUtils.isNotEmpty(chapterModel.chapterName)) {
							CatalogItem child = new CatalogItem();
							child.setFontSize(3);
							child.setFileName(chapterModel.chapterName);
							child.setFileUrl(chapterModel.htmlPath);
							child.setFullScreen(chapterModel.loaded);
							child.setFontName(section.chapterId);
							child.setBgImage(section.name);
							child.setFontPath(chapterModel.bookId);
							if (i > 0 && !this.purchased) {
								child.setPageTurn(true);
							}
							if (chapterModel.loaded) {
								examItems.add(child);
							}
							children.add(child);
						}
					}
					chapterChildren.add(children);
				}
				// i drops once for every section, named or not, and once for a chapter with no
				// sections but a link. Example: with audition 2, chapter X holding s1 and s2, and
				// chapter Y holding s3, X, s1 and s2 with their pages are marked; i is then 0, so
				// Y and s3 are not.
				i--;
			}
			if ((chapter.children == null || chapter.children.size() == 0)
					&& StringUtils
							.isNotEmpty(chapter.link)) {
				i--;
			}
		}
		// The finished lists are handed over on the main thread, before the redraw message; the exam
		// adapter is then built again for the new list.
		handler.post(new Runnable() {
			@Override
			public void run() {
				CatalogActivity2.this.catalogItems = catalogItems;
				CatalogActivity2.this.chapterChildren = chapterChildren;
				CatalogActivity2.this.examItems = examItems;
				examAdapter = null;
			}
		});
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_read_catalog_two);
	}

	@Override
	protected void initData() {
		// bookId comes from the launching intent's bookId extra; every path and database lookup
		// here uses it.
		this.bookId = getIntent().getStringExtra("bookId");
		bookshelfStore = new BookShelfDao(this);
	}

	@Override
	protected void findViews() {
		catalogList = (ExpandableListView) findViewById(R.id.catalog_list);
		examList = (ListView) findViewById(R.id.catalog_exam_list);
		translateView = (View) findViewById(R.id.catalog_tran);
		backButton = (Button) findViewById(R.id.back);
		catalogTab = (TextView) findViewById(R.id.tv_catalog);
		examTab = (TextView) findViewById(R.id.tv_exam);
		titleLayout = findViewById(R.id.catalog_title_layout);
	}

	@Override
	protected void setListeners() {
		catalogList.setOnChildClickListener(childClickListener);
		catalogList.setOnGroupExpandListener(groupExpandListener);
		translateView.setOnClickListener(backClickListener);
		backButton.setOnClickListener(backClickListener);
		examList.setOnItemClickListener(examItemClickListener);

		catalogTab.setOnClickListener(tabClickListener);
		examTab.setOnClickListener(tabClickListener);

		catalogList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Records only the idle state, so the saved position is where scrolling stopped.
				if (scrollState == SCROLL_STATE_IDLE) {
					CatalogActivity2.this.scrollPosition = catalogList
							.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	protected void initHandler() {
		// Message 36 reruns prepareCatalog and message 37 shows the failure toast.
		dataHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 36:
						prepareCatalog();
						break;
					case 37:
						ToastUtils.show(CatalogActivity2.this,
								"获取目录失败");
						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		};

	}

	@Override
	protected void onDestroy() {
		// The activity also removes itself from the application's activity stack.
		super.onDestroy();
		Logger.info(TAG, "onDestroy");
		((BaseApplication) getApplication()).getActivityStack().removeActivity(this);
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, the slide-out animation replaces the standard one.
		super.onBackPressed();
		finish();
		activity.overridePendingTransition(0,
				R.anim.push_left_out);
	}

	/**
	 * 显示试题的标签
	 */
	private void showExamTab() {
		// Both lists are hidden first. The exam list becomes visible only if there are exam items,
		// so with none the tab shows an empty area.
		examList.setVisibility(View.GONE);
		catalogList.setVisibility(View.GONE);
		titleLayout.setBackgroundResource(R.drawable.read_tab_all);
		catalogTab.setTextColor(Color.parseColor("#806241"));
		examTab.setTextColor(Color.parseColor("#666666"));
		if (examItems == null || examItems.size() <= 0) {
			return;
		}
		examList.setVisibility(View.VISIBLE);
		// The adapter is reused across tab switches and rebuilt only after buildCatalogItems
		// clears it.
		if (examAdapter == null) {
			examAdapter = new CatalogAdapter(this, examItems);
		}
		examList.setAdapter(examAdapter);
	}
}
