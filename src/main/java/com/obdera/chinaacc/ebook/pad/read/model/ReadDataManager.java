/*
 * Holds the catalog of the book being read as a process-wide singleton. load parses the catalog
 * XML into a tree of chapters, their sections and the sections' ChapterModel items, and drops the
 * cached flat list. getItems then flattens that tree once into the list the reader pages through,
 * adding saved reading positions from NoteManager and the audition lock flags. The page-release,
 * cache, page-check, progress and lookup methods all address that flat list by index or id, so
 * load must run before getItems for a new book. reset discards the instance, so the next
 * getInstance starts empty.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import android.content.Context;

import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.read.drawing.PageElement;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 书籍目录数据的单例，解析目录文件并生成章节的展开表
 */
public class ReadDataManager {

	public String bookId;
	public String name;
	public String creator;
	public String audition;
	public List<CatalogChapter> sections = new ArrayList<CatalogChapter>();
	/**
	 * A null value means the list is not yet built. getItems builds it, and load sets it back to
	 * null.
	 */
	private List<ChapterModel> items; // 目录的展开表
	public String filePath;
	public String sourceTag;

	public String type;
	public String padUrl;
	public String pathUrl;

	private static ReadDataManager instance; // 单例

	private ReadDataManager() {

	}

	public static ReadDataManager getInstance() {
		if (instance == null)
			instance = new ReadDataManager();
		return instance;
	}

	public void load(String filePath, String sourceTag) {
		// Skips reparsing only when the path equals the last loaded path. The same book from
		// another path (the purchased copy after buying) is parsed again.
		if (this.filePath != null && this.filePath.equals(filePath)) {
			return;
		}

		try {
			// filePath is stored before parsing; a failed parse clears it again, so a repeat call
			// with the same path parses the file anew.
			this.filePath = filePath;
			if (items != null)
				items = null;
			// The whole file is read into a DOM. Only direct children of the root element are
			// examined, and names match case-sensitively.
			NodeList nodes = XmlUtils.parseDocument(XmlUtils.readStream(new FileInputStream(new File(filePath))))
					.getDocumentElement().getChildNodes();

			for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if ("Id".equals(node.getNodeName())) {
					instance.bookId = node.getTextContent();
					// sourceTag is stored only when the file has an Id element. getItems uses it
					// to look up saved positions.
					instance.sourceTag = sourceTag;
				} else if ("Name".equals(node.getNodeName())) {
					instance.name = node.getTextContent();
				} else if ("Audition".equals(node.getNodeName())) {
					instance.audition = node.getTextContent();
				} else if ("Creator".equals(node.getNodeName())) {
					instance.creator = node.getTextContent();
				} else if ("Catalog".equals(node.getNodeName())) {
					instance.sections = new ArrayList<CatalogChapter>();
					NodeList nodesChapter = node.getChildNodes();
					for (int j = 0; nodesChapter != null && j < nodesChapter.getLength(); j++) {
						// Only element children are parsed, which skips the whitespace text nodes
						// between tags.
						if (nodesChapter.item(j).getNodeType() == Node.ELEMENT_NODE)
							instance.sections.add(parseSection(nodesChapter
									.item(j)));
					}
				} else if ("type".equals(node.getNodeName())) {
					instance.type = node.getTextContent();
				} else if ("padUrl".equals(node.getNodeName())) {
					instance.padUrl = node.getTextContent();
				} else if ("pathurl".equals(node.getNodeName())) {
					instance.pathUrl = node.getTextContent();
				}
			}

		} catch (Exception e) {
			this.filePath = null;
			e.printStackTrace();
			Logger.log("BookCatalog", "setData... exception = " + e.getMessage());
		}

	}

	private CatalogChapter parseSection(Node subNode) {
		CatalogChapter chapter = new CatalogChapter();
		NamedNodeMap att = subNode.getAttributes();
		NodeList items = subNode.getChildNodes();
		chapter.children = new ArrayList<CatalogSection>();

		if (att != null) {
			for (int i = 0; i < att.getLength(); i++) {
				if ("id".equals(att.item(i).getNodeName()))
					chapter.id = att.item(i).getNodeValue();
				else if ("name".equals(att.item(i).getNodeName()))
					chapter.name = att.item(i).getNodeValue();
				else if ("link".equals(att.item(i).getNodeName()))
					chapter.link = att.item(i).getNodeValue();
				else if ("size".equals(att.item(i).getNodeName()))
					chapter.size = att.item(i).getNodeValue();
			}
		}

		// Attributes are read first so that chapter.name and chapter.id are already set when they
		// are passed down to each section.
		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i).getNodeType() == Node.ELEMENT_NODE) {
				chapter.children.add(parseSubsection(items.item(i), chapter.name, chapter.id));
			}
		}

		return chapter;
	}

	private CatalogSection parseSubsection(Node subNode, String chapter, String chapterId) {
		CatalogSection section = new CatalogSection();
		section.chapterId = chapterId;
		section.chapterName = chapter;
		NamedNodeMap att = subNode.getAttributes();
		NodeList items = subNode.getChildNodes();
		section.items = new ArrayList<ChapterModel>();

		if (att != null) {
			// qflag is true only for the exact value "true". Any other value, or a missing
			// attribute, gives false.
			for (int i = 0; i < att.getLength(); i++) {
				if ("id".equals(att.item(i).getNodeName()))
					section.id = att.item(i).getNodeValue();
				else if ("name".equals(att.item(i).getNodeName()))
					section.name = att.item(i).getNodeValue();
				else if ("qflag".equals(att.item(i).getNodeName()))
					section.qflag = "true".equals(att.item(i).getNodeValue()) ? true : false;
				else if ("link".equals(att.item(i).getNodeName()))
					section.link = att.item(i).getNodeValue();
				else if ("size".equals(att.item(i).getNodeName()))
					section.size = att.item(i).getNodeValue();
			}
		}

		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i).getNodeType() == Node.ELEMENT_NODE)
				section.items.add(parseItem(items.item(i), section.name, chapter, section.id, chapterId));
		}

		return section;
	}

	/**
	 * Arguments arrive as (section name, chapter name, section id, chapter id). The item's
	 * subtitle is the section name, its summary the chapter name, its cover the section id, and
	 * its tag the chapter id, or "" when that is null. The id, qflag, link and size attributes
	 * fill bookId, loaded, htmlPath and url, so url holds a size, which getProgressPercent sums.
	 */
	private ChapterModel parseItem(Node subNode, String name, String chapter, String section, String setionId) {
		ChapterModel item = null;
		if (subNode.getNodeType() == Node.ELEMENT_NODE) {
			item = new ChapterModel();
			if (setionId == null) {
				item.setTag("");
			} else {
				item.setTag(setionId);
			}
			item.chapterName = subNode.getTextContent();
			item.subtitle = name;
			item.summary = chapter;
			item.cover = section;
			NamedNodeMap att = subNode.getAttributes();
			if (att != null) {
				for (int i = 0; i < att.getLength(); i++) {
					if ("id".equals(att.item(i).getNodeName()))
						item.bookId = att.item(i).getNodeValue();
					else if ("qflag".equals(att.item(i).getNodeName()))
						item.loaded = "true".equals(att.item(i).getNodeValue()) ? true : false;
					else if ("link".equals(att.item(i).getNodeName()))
						item.htmlPath = att.item(i).getNodeValue();
					else if ("size".equals(att.item(i).getNodeName()))
						item.url = att.item(i).getNodeValue();
				}
			}
		}
		return item;
	}

	public List<ChapterModel> getItems() {
		// freeCount is the number of leading chapter entries and sections to mark locked. A
		// non-numeric audition makes parseInt throw NumberFormatException.
		int freeCount = 0;
		if (StringUtils.isNotEmpty(audition)) {
			freeCount = Integer.parseInt(audition);
		}
		if (items == null) {
			// Saved positions depend on layout, so they are looked up under a key built from the
			// current text size and line spacing, and only for this book's sourceTag.
			String key = "size"
					+ AppSettings.getInstance().getReadTextSize()
					+ "line"
					+ AppSettings.getInstance().getLineSpacing();
			NoteManager noteManager = new NoteManager();
			Map<String, Integer> map = noteManager.queryLastPositions(sourceTag, "" + key);
			items = new ArrayList<ChapterModel>();
			for (int i = 0; i < sections.size(); i++) {
				// A chapter with no sections but its own link becomes one entry with index 2,
				// keyed and tagged by the chapter id. A chapter with neither is skipped.
				if (sections.get(i).children.size() == 0
						&& StringUtils.isNotEmpty(sections.get(i).link)) {
					ChapterModel itemOne = new ChapterModel();
					itemOne.subtitle = sections.get(i).name;
					itemOne.bookId = sections.get(i).id;
					itemOne.cover = sections.get(i).id;
					itemOne.htmlPath = sections.get(i).link;
					itemOne.url = sections.get(i).size;
					itemOne.chapterName = sections.get(i).name;
					itemOne.index = 2;
					itemOne.summary = sections.get(i).name;
					itemOne.setTag(sections.get(i).id);
					Integer position = map.get(itemOne.bookId);
					// Only positive saved positions are applied, so 0 or a missing entry leaves
					// lastPosition as it was.
					if(position!=null && position>0){
						itemOne.lastPosition = position;
					}
					if (freeCount > 0) {
						itemOne.locked = true;
						freeCount--;
					}
					items.add(itemOne);
				}
				for (int j = 0; j < sections.get(i).children.size(); j++) {
					// The lock is decided once per section and shared by the section's own entry
					// and all its items, so freeCount counts sections, not items. Example: with
					// audition "2", chapter A with only a link, then chapter B with section B1
					// (items x, y) and section B2. A takes the count from 2 to 1, and B1 takes it
					// from 1 to 0, so x and y are locked. B2 is not locked.
					boolean locked = false;
					if (freeCount > 0) {
						freeCount--;
						locked = true;
					}
					// A section with no items but its own link becomes an entry with index 1,
					// tagged with its chapter id.
					if (sections.get(i).children.get(j).items.size() == 0 && StringUtils.isNotEmpty(sections.get(i).children.get(j).link)) {
						ChapterModel itemOne = new ChapterModel();
						itemOne.subtitle = sections.get(i).children.get(j).name;
						itemOne.bookId = sections.get(i).children.get(j).id;
						itemOne.cover = sections.get(i).children.get(j).id;
						itemOne.htmlPath = sections.get(i).children.get(j).link;
						itemOne.url = sections.get(i).children.get(j).size;
						itemOne.chapterName = sections.get(i).children.get(j).name;
						itemOne.loaded = sections.get(i).children.get(j).qflag;
						itemOne.index = 1;
						itemOne.summary = sections.get(i).children.get(j).name;
						itemOne.setTag(sections.get(i).children.get(j).chapterId);
						Integer position = map.get(itemOne.bookId);
						if(position!=null && position>0){
							itemOne.lastPosition = position;
						}
						if (locked) {
							itemOne.locked = true;
						}
						items.add(itemOne);
					}
					for (int k = 0; k < sections.get(i).children.get(j).items.size(); k++) {
						// Parsed items are added as the same objects held in sections, so the
						// lastPosition and locked values set here also show in the tree.
						ChapterModel item = sections.get(i).children.get(j).items.get(k);
						Integer position = map.get(item.bookId);
						if(position!=null && position>0){
							item.lastPosition = position;
						}
						if (locked) {
							item.locked = true;
						}
						items.add(item);
					}
				}
			}
		}
		return items;
	}

	/**
	 * 清除各章节已生成的分页内容
	 */
	public void clearItemCaches() {
		// Requires items to have been built by getItems, because this method does not build them.
		for (ChapterModel item : this.items) {
			item.pages = null;
			item.sections = null;
		}
	}

	/**
	 * 释放与当前pager索引相距超过一页的数据内存
	 * 
	 * @param pagerIndex 当前pager索引
	 */
	public void releaseDistantItems(int pagerIndex) {
		int count = items != null ? items.size() : 0;
		for (int i = 0; i < count; i++) {
			// Keeps the current index and its two neighbours. With pagerIndex 5, items 4, 5 and 6
			// keep their pages.
			if (i < pagerIndex - 1 || i > pagerIndex + 1) {
				items.get(i).releasePages();
			}
		}
	}

	/**
	 * 释放所有章节数据并清除单例
	 */
	public static void reset() {
		if (instance != null) {
			if(instance.items!=null){
				// Clearing empties the very list getItems returned, so callers still holding it
				// see it empty. The next getInstance creates a fresh instance whose null filePath
				// lets load parse again.
				instance.items.clear();
			}
			if(instance.sections!=null){
				instance.sections.clear();
			}
		}
		instance = null;
	}
	
	/**
	 * True only when the item at position yields non-empty section and page lists and section lies
	 * within the section list. Exceptions from either call count as false. getItems builds the
	 * flat list if needed.
	 */
	public static boolean canLoadPage(Context context,int position,int section){
		boolean b = false;
		List<PageIndex> sc = null;
		List<PageElement> pages = null;
		if(ReadDataManager.getInstance().getItems()!=null && ReadDataManager.getInstance().getItems().size()>position && position>=0 && section >= 0){
			try{
				sc = ReadDataManager.getInstance().getItems().get(position).getSections(context);
				try{
					pages = ReadDataManager.getInstance().getItems().get(position).getPages(context);
				}catch(Exception e){
					
				}
			}catch(Exception e){
				
			}
			if(sc!=null && sc.size()!=0 && pages!=null && pages.size()!=0 && section>=0 && section<sc.size()){
				b = true;
			}
		}
		return b;
	}
	
	/**
	 * 
	 * @param context
	 * @param position 章节
	 * @param section 节
	 * @return 阅读进度百分比，无法计算时为空串
	 */
	public String getProgressPercent(Context context,int position,int section){
		String value = "";
		try{
			if(position>=0 && section>=0){
				if(getInstance().getItems()!=null && getInstance().getItems().size()>position){
					// Checks the cached sections field rather than calling getSections, so an item
					// that has not been paged yet gives "".
					if(getInstance().getItems().get(position).sections!=null && getInstance().getItems().get(position).sections.size()>section){
						float preSize = 0;
						float selfSize = 0;
						float allSize = 0;
						boolean allSizeIsLong = false;
						for(int i=0;i<getInstance().getItems().size();i++){
							// url holds the size attribute. If any item lacks it, the loop stops
							// and the result is "".
							if(StringUtils.isNotEmpty(getInstance().getItems().get(i).url)){
								allSizeIsLong = true;
								allSize = allSize + Long.parseLong(getInstance().getItems().get(i).url);
								if(position>i){
									preSize = preSize + Long.parseLong(getInstance().getItems().get(i).url);
								}else if(position == i){
									selfSize = Long.parseLong(getInstance().getItems().get(i).url);
								}
								
							}else{
								allSizeIsLong = false;
								break;
							}
						}
						if(allSizeIsLong){
							float disPercent;
							// The last section of the last item is pinned to 100.00.
							if(position==getInstance().getItems().size()-1 && getInstance().getItems().get(position).getSections(context).size()-1==section){
								disPercent =  100.00f;
							}else{
								// Progress is (sizes before this item + this item's size × section
								// / section count) / total size × 100. Example: sizes 100, 300 and
								// 600, position 1, section 2 of 4 gives (100 + 300 × 0.5) / 1000 ×
								// 100 = 25.00.
								float percentPre = preSize/allSize;
								float percentSelf = selfSize/allSize;
								float percentDisPre = ((float)section)/(getInstance().getItems().get(position).getSections(context).size());
								disPercent = (percentPre + percentSelf*percentDisPre)*100;
							}
							value = new DecimalFormat("##0.00").format(disPercent);
						}
					}
				}
			}
			// A zero total size makes the division NaN, and that formatted value is turned into ""
			// here.
			if(value.toLowerCase().contains("nan")){
				value = "";
			}
		}catch(Exception e){
			// A non-numeric size or any other exception also yields "".
			value = "";
		}
		return value;
	}

	/**
	 * Matches bookId ignoring case. Returns -1 when nothing matches or the list has not been
	 * built.
	 */
	public int indexOfItem(String bookId) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).bookId.equalsIgnoreCase(bookId)) {
					return i;
				}
			}
		}
		return -1;
	}
}
