/*
 * Shows the book passed as the "book" extra and lets the user read it, add it to the cart or
 * browse its catalog. afterBindListeners fills the texts and cover, computes purchased once, sets
 * the buttons and calls loadCatalog. loadCatalog parses a cached catalog file, or first fetches
 * one with EbookCatalogRequest. Parsing runs on its own thread, which fills groups and children
 * and posts message 0. showCatalog then binds them to the expandable list on the main thread.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshop.adapter.ChapterListAdapter;
import com.obdera.chinaacc.ebook.pad.bookshop.cart.CartUtils;
import com.obdera.chinaacc.ebook.pad.bookshop.db.CartStore;
import com.obdera.chinaacc.ebook.pad.bookshop.request.EbookCatalogRequest;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.chinaacc.ebook.pad.read.model.CatalogChapter;
import com.obdera.chinaacc.ebook.pad.read.model.CatalogItem;
import com.obdera.chinaacc.ebook.pad.read.model.CatalogSection;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书籍详情: 书籍信息、目录(可做题的章节进入做题)、试读、加入购物车
 */
public class BookDetailsActivity extends AppBaseActivity {

	/**
	 * Read from the intent; the screen finishes when it is missing.
	 */
	private Book book;
	/** 已登录且已购买 */
	private boolean purchased;
	private BookShelfDao bookshelfStore;

	private View backView;
	private TextView titleText, nameText, authorText, publisherText, priceText, oldPriceText,
			descText, catalogHint;
	private ImageView coverImage;
	private ExpandableListView catalogList;
	private Button tryReadButton, cartButton;

	/**
	 * Top rows of the catalog; children.get(i) holds the rows under groups.get(i). Written by the
	 * parsing thread and read on the main thread after message 0.
	 */
	private List<CatalogItem> groups;
	private List<List<CatalogItem>> children;

	@Override
	protected void loadExtras() {
		book = (Book) getIntent().getSerializableExtra("book");
		// finish() only schedules closing, so afterBindListeners and onResume check book again.
		if (book == null) {
			finish();
		}
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.shopping_book_details);
	}

	@Override
	protected void initHandler() {
		dataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 0: 目录解析完成
				if (msg.what == 0) {
					showCatalog();
				}
			}
		};
	}

	@Override
	protected void initData() {
		bookshelfStore = new BookShelfDao(this);
	}

	@Override
	protected void findViews() {
		backView = findViewById(R.id.head_left);
		titleText = (TextView) findViewById(R.id.head_title);
		coverImage = (ImageView) findViewById(R.id.iv_book_cover);
		nameText = (TextView) findViewById(R.id.tv_bookName);
		authorText = (TextView) findViewById(R.id.tv_book_author);
		publisherText = (TextView) findViewById(R.id.tv_book_publisher);
		priceText = (TextView) findViewById(R.id.tv_price);
		oldPriceText = (TextView) findViewById(R.id.original_price);
		descText = (TextView) findViewById(R.id.book_detail_desc);
		catalogHint = (TextView) findViewById(R.id.tv_catalog_hint);
		catalogList = (ExpandableListView) findViewById(R.id.book_catalog_list);
		tryReadButton = (Button) findViewById(R.id.bt_tryRead);
		cartButton = (Button) findViewById(R.id.bt_putShoppingCar);
	}

	@Override
	protected void setListeners() {
		backView.setOnClickListener(this);
		tryReadButton.setOnClickListener(this);
		cartButton.setOnClickListener(this);
	}

	@Override
	protected void afterBindListeners() {
		if (book == null) {
			return;
		}
		titleText.setText(book.getBookName());
		nameText.setText(book.getBookName());
		authorText.setText("作者: " + nonNull(book.getBookAuthor()));
		publisherText.setText("出版社: " + nonNull(book.getBookPublisher()) + "  "
				+ nonNull(book.getBookPublishDate()));
		priceText.setText("¥" + nonNull(book.getBookPrice()));
		oldPriceText.setText("¥" + nonNull(book.getBookInitPrice()));
		// setFlags replaces all paint flags, leaving strike-through and anti-aliasing as the only
		// ones set.
		oldPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// The old price shows only when it differs: price "25" with initial "30" shows a struck
		// "¥30", while equal strings hide it. A null price compares as "" and then matches only an
		// empty initial price.
		oldPriceText.setVisibility(nonNull(book.getBookPrice()).equals(book.getBookInitPrice())
				? View.GONE : View.VISIBLE);
		descText.setText(nonNull(book.getBookContent()));
		// The placeholder cover shows while loading and on failure. RGB_565 uses two bytes per
		// pixel against four for ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_book).showImageOnFail(R.drawable.img_book)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(book.getCoverUrl(), coverImage, options);
		// purchased needs PageExtra.isAutoPlay() to be true, and then either isBuy of 1 or a
		// purchase record for the current member in BookShelfDao. It also picks the catalog folder
		// and the reader's isBuy flag.
		purchased = PageExtra.isAutoPlay()
				&& (book.getIsBuy() == 1 || bookshelfStore.isPurchased(PageExtra.getMemberId(),
						book.getBookId()));
		// Both calls read purchased, so it must be set first.
		updateButtons();
		loadCatalog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// purchased is not recomputed here, so on return only the cart state can change the
		// buttons.
		if (book != null) {
			updateButtons();
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * 已购: 阅读、已购买; 未购: 试读、加入购物车或已在购物车
	 */
	private void updateButtons() {
		// A new CartStore reads the cart table on every call, so additions made on this screen
		// show up.
		tryReadButton.setText(purchased ? R.string.shopping_item_read : R.string.shopping_item_tryread);
		if (purchased) {
			cartButton.setText(R.string.shopping_item_has_buy);
			cartButton.setEnabled(false);
		} else if (new CartStore(this).isInCart(book.getBookId())) {
			cartButton.setText(R.string.shopping_item_in_cart);
			cartButton.setEnabled(false);
		} else {
			cartButton.setText(R.string.shopping_item_put_cart);
			cartButton.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			finish();
			break;
		case R.id.bt_tryRead:
			Intent intent = new Intent(this, ReadActivity.class);
			intent.putExtra("bookId", book.getBookId());
			intent.putExtra("bookName", book.getBookName());
			intent.putExtra("isBuy", purchased);
			startActivity(intent);
			break;
		case R.id.bt_putShoppingCar:
			CartUtils.addToCart(this, book.getBookName(), book.getBookId(), book.getListNum(),
					book.getBookPrice(), book.getBookInitPrice());
			// Marks the cart as changed in BookShopFragment's static field. updateButtons then
			// reads the cart table again.
			BookShopFragment.cartChanged = true;
			AppUtils.showResToast(this, R.drawable.tips_smile,
					R.string.shopping_booklist_successhas);
			updateButtons();
			break;
		}
	}

	/**
	 * 本地有目录文件时直接解析, 否则先从服务器获取(写入同一目录)
	 */
	private void loadCatalog() {
		// The cached file is root/bookId/list file name, where purchased chooses the bought or
		// trial root; if it exists, no request is sent.
		String root = purchased ? AppConfig.getBookDirPath() : AppConfig.getTryDirPath();
		final File listFile = new File(root, book.getBookId() + File.separator
				+ AppConfig.getListFileName());
		if (listFile.exists()) {
			parseCatalog(listFile);
			return;
		}
		// pkey is the MD5 hex of bookId, this time string and the personal key. The same string is
		// sent as the time parameter, so both come from this one value.
		String time = DateUtil.formatDateTime(new Date());
		String pkey = Md5Util.md5Hex(book.getBookId() + time + AppConfig.getPersonalKey());
		Map<String, String> params = new HashMap<String, String>();
		params.put("pkey", pkey);
		params.put("time", time);
		params.put("ebookid", book.getBookId());
		String url = StringUtils.buildUrl(AppConfig.getMemberApi() + ApiUrls.catalogUrl, params);
		// The request writes the file itself and is given the login state and purchased, so it can
		// choose the folder.
		BaseApplication.getInstance().getRequestQueue().add(new EbookCatalogRequest(
				book.getBookId(), PageExtra.isAutoPlay(), purchased, url,
				new Response.Listener<Boolean>() {
					@Override
					public void onResponse(Boolean response) {
						// Volley calls these on the main thread, so hints are set directly. True
						// means the catalog was saved, and the file is checked again before
						// parsing. False shows the no-data hint, and a network error shows the
						// offline hint.
						if (response && listFile.exists()) {
							parseCatalog(listFile);
						} else {
							catalogHint.setText(R.string.shopping_catalog_have_no_data);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						catalogHint.setText(R.string.please_online_fault);
					}
				}));
	}

	private void parseCatalog(final File listFile) {
		// Parsing runs on a new thread, with the shared ReadDataManager instance holding the
		// result. buildCatalogItems copies that result into groups and children before message 0
		// lets the main thread show them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ReadDataManager catalogParser = ReadDataManager.getInstance();
				catalogParser.load(listFile.getAbsolutePath(), book.getBookId());
				buildCatalogItems(catalogParser);
				dataHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * 章(字号1, 无子项)、节(字号2, 子项为知识点); 未购时前Audition个节免费
	 */
	private void buildCatalogItems(ReadDataManager catalogParser) {
		List<CatalogItem> groupList = new ArrayList<CatalogItem>();
		List<List<CatalogItem>> childList = new ArrayList<List<CatalogItem>>();
		// The catalog's audition value gives the count of free sections, and an empty value means
		// none are free. A non-empty value must parse as an integer after trimming, or parseInt
		// throws.
		int free = StringUtils.isNotEmpty(catalogParser.audition) ? Integer
				.parseInt(catalogParser.audition.trim()) : 0;
		for (CatalogChapter chapter : catalogParser.sections) {
			if (StringUtils.isNotEmpty(chapter.name)) {
				CatalogItem unit = new CatalogItem();
				unit.setFontSize(1);
				unit.setFileName(chapter.name);
				// Example with audition "2" and one chapter of three sections, for an unbought
				// book: free goes 2, 1, 0, so the chapter row and the first two sections and their
				// items get pageTurn true, and the third gets false. When purchased, every row
				// gets false.
				unit.setPageTurn(free > 0 && !purchased);
				groupList.add(unit);
				// A chapter row always gets a child list, even an empty one, so groups and
				// children stay aligned by index.
				childList.add(new ArrayList<CatalogItem>());
			}
			for (CatalogSection section : chapter.children) {
				if (StringUtils.isNotEmpty(section.name)) {
					CatalogItem knowledge = new CatalogItem();
					knowledge.setFontSize(2);
					knowledge.setFileName(section.name);
					knowledge.setFullScreen(section.qflag);
					knowledge.setFontName(section.chapterId);
					knowledge.setBgImage(section.name);
					knowledge.setPageTurn(free > 0 && !purchased);
					groupList.add(knowledge);
					List<CatalogItem> items = new ArrayList<CatalogItem>();
					for (ChapterModel chapterModel : section.items) {
						if (StringUtils.isNotEmpty(chapterModel.chapterName)) {
							CatalogItem child = new CatalogItem();
							child.setFontSize(3);
							child.setFileName(chapterModel.chapterName);
							child.setFullScreen(chapterModel.loaded);
							child.setFontName(section.chapterId);
							child.setBgImage(section.name);
							child.setFontPath(chapterModel.bookId);
							child.setPageTurn(free > 0 && !purchased);
							items.add(child);
						}
					}
					childList.add(items);
				}
				// free drops once per section, including sections with an empty name that add no
				// row.
				free--;
			}
			// A chapter with no sections but a link also uses up one free slot.
			if ((chapter.children == null || chapter.children.size() == 0)
					&& StringUtils.isNotEmpty(chapter.link)) {
				free--;
			}
		}
		// The fields are assigned only after both lists are complete and before message 0 is sent.
		groups = groupList;
		children = childList;
	}

	private void showCatalog() {
		// Missing or empty groups show the no-data hint instead of an empty list.
		if (groups == null || groups.size() == 0) {
			catalogHint.setText(R.string.shopping_catalog_have_no_data);
			return;
		}
		catalogHint.setVisibility(View.GONE);
		catalogList.setAdapter(new ChapterListAdapter(this, groups, children, purchased,
				book.getBookId(), book));
		// Every group is expanded, so the items of each section show without taps.
		for (int i = 0; i < groups.size(); i++) {
			catalogList.expandGroup(i);
		}
	}
}
