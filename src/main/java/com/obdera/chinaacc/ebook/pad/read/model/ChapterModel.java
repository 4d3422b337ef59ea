/*
 * Holds one chapter's fields and lazily parses its HTML into a list of page elements and a list of
 * section indexes. loadPages parses HTML the caller passes in. getPages and getSections read the
 * chapter file from the purchased or trial book root, chosen by ReadActivity.isBuy. Each of these
 * three fills both lists through ReadContentParser while holding a lock on the instance.
 * buildPages parses into separate lists without touching the cached ones or taking the lock, and
 * releasePages drops the page list so that the next getPages parses again.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import android.content.Context;

import com.obdera.chinaacc.ebook.pad.read.cache.ReadContentParser;
import com.obdera.chinaacc.ebook.pad.read.cache.ScreenUtil;
import com.obdera.chinaacc.ebook.pad.read.drawing.PageElement;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import java.util.ArrayList;
import java.util.List;

public class ChapterModel {

	public String cover;
	public String summary;
	public boolean loaded;
	/** 书页数据列表 */
	public List<PageElement> pages;
	/** 目录列表 */
	public List<PageIndex> sections;
	public String chapterName;
	public String subtitle;
	/** HTML文件路径 */
	public String htmlPath;
	public String url;
	public String bookId;
	private boolean dirty;
	private boolean visible;

	public int index = 0;
	private String tag = "aaaa";
	public boolean locked = false;
	public int lastPosition = -1;
	/**
	 * Alias of this. It is the lock for every synchronized block and is passed to
	 * ReadContentParser with each parse.
	 */
	private ChapterModel self = this;
	public long timestamp = 0L;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * 释放页面
	 */
	public void releasePages() {
		// Only pages is dropped. sections stays, so getSections keeps returning the old index
		// list, while getPages will parse again and replace both lists.
		synchronized (self) {
			if (pages != null) {
				pages.clear();
				pages = null;
				System.gc();
			}
		}
	}

	/**
	 * 加载页面，返回是否有页面数据
	 */
	public boolean loadPages(Context context, String html) {
		synchronized (self) {
			// Parses only when there are no pages. An existing list is kept, and html is ignored.
			if (pages == null || pages.size() == 0) {
				pages = new ArrayList<PageElement>();
				sections = new ArrayList<PageIndex>();
				// The prefix is htmlPath up to its first "htm". For "book/htm/ch1.html" the split
				// gives ["book/", "/ch1.", "l"], so the prefix is "book/". A null htmlPath gives
				// "".
				String[] prefixParts = htmlPath == null ? null : htmlPath
						.split("htm");
				String prefix = prefixParts != null && prefixParts.length > 0 ? htmlPath
						.split("htm")[0] : "";
				ReadContentParser.parseHtmlContent(context, html, pages,
						sections, prefix, self);
				// True only if the parse added at least one page.
				return pages != null && pages.size() != 0;
			} else {
				return true;
			}
		}
	}

	/**
	 * 检查页面是否为空
	 */
	public boolean isPagesEmpty() {
		synchronized (self) {
			return pages == null || pages.size() == 0;
		}
	}

	public List<PageIndex> getSections(Context context) {
		synchronized (self) {
			// Parses only when sections is empty, and the parse also replaces pages, discarding
			// any page list already loaded.
			if (sections == null || sections.size() == 0) {
				try {
					String prefix = "";
					String fileName = "";
					if (htmlPath != null) {
						String[] index = htmlPath.split("/");
						if (index != null && index.length > 0) {
							// Only the last path segment is kept, so "book/htm/ch1.html" gives
							// "ch1.html". The file is looked up under the book's htm folder
							// whatever directory htmlPath names.
							fileName = index[index.length - 1];
						}
						String[] prefixStr = htmlPath.split("htm");
						prefix = prefixStr != null && prefixStr.length > 0 ? htmlPath
								.split("htm")[0] : "";
					}
					// Both lists are created before the file is read. If reading or parsing
					// throws, the exception is printed and the lists are returned empty or with
					// whatever the parser had added.
					pages = new ArrayList<PageElement>();
					sections = new ArrayList<PageIndex>();
					// The path is root/bookId/htm/fileName. It uses the static
					// ReadActivity.bookId, not this chapter's bookId field, and isBuy is also
					// passed on to readFileText.
					String dom = ScreenUtil.readFileText(
							(ReadActivity.isBuy ? ReadActivity.purchasedBookRoot
									: ReadActivity.trialBookRoot)
									+ "/" + ReadActivity.bookId + "/htm/"
									+ fileName, ReadActivity.isBuy);

					ReadContentParser.parseHtmlContent(context, dom, pages,
							sections, prefix, self);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return sections;
		}
	}

	/**
	 * 加载页面
	 */
	public List<PageElement> getPages(Context context) {
		synchronized (self) {
			// Same read and parse as getSections, run when pages is empty. It also replaces
			// sections with a fresh list.
			if (pages == null || pages.size() == 0) {
				try {
					String fileName = "";
					if (htmlPath != null) {
						String[] index = htmlPath.split("/");
						if (index != null && index.length > 0) {
							fileName = index[index.length - 1];
						}
					}
					String[] prefixParts = htmlPath == null ? null : htmlPath
							.split("htm");
					String prefix = prefixParts != null && prefixParts.length > 0 ? htmlPath
							.split("htm")[0] : "";
					pages = new ArrayList<PageElement>();
					sections = new ArrayList<PageIndex>();
					String dom = ScreenUtil.readFileText(
							(ReadActivity.isBuy ? ReadActivity.purchasedBookRoot
									: ReadActivity.trialBookRoot)
									+ "/" + ReadActivity.bookId + "/htm/"
									+ fileName, ReadActivity.isBuy);
					ReadContentParser.parseHtmlContent(context, dom, pages,
							sections, prefix, self);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return pages;
		}
	}

	/**
	 * Parses into local lists and never touches pages or sections, so it needs no lock. Each call
	 * reads and parses the file again, and the section list it builds is discarded.
	 */
	public List<PageElement> buildPages(Context context) {
		List<PageElement> list = new ArrayList<PageElement>();
		List<PageIndex> l2 = new ArrayList<PageIndex>();
		try {
			String fileName = "";
			if (htmlPath != null) {
				String[] index = htmlPath.split("/");
				if (index != null && index.length > 0) {
					fileName = index[index.length - 1];
				}

			}
			String[] prefixParts = htmlPath == null ? null : htmlPath.split("htm");
			String prefix = prefixParts != null && prefixParts.length > 0 ? htmlPath
					.split("htm")[0] : "";
			String dom = ScreenUtil
					.readFileText(
							(ReadActivity.isBuy ? ReadActivity.purchasedBookRoot
									: ReadActivity.trialBookRoot)
									+ "/" + ReadActivity.bookId + "/htm/"
									+ fileName, ReadActivity.isBuy);
			ReadContentParser.parseHtmlContent(context, dom, list, l2, prefix,
					self);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

}
