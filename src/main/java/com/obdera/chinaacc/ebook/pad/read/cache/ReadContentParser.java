/*
 * Turns an HTML chapter into a flat list of drawable page elements and then splits that list into
 * pages. parseHtmlContent parses the HTML with Jsoup and walks the body through the recursive
 * parseElement, which emits text, table, image, question-button, video-icon and record elements,
 * each tagged with a label. layoutElements then may insert an exam header and measures every
 * element in order, recording a PageIndex at each page break. The static examService is replaced
 * on every parseHtmlContent call and read by both helpers, so parseHtmlContent must run first.
 * Both lists belong to the caller and are only appended to.
 */
package com.obdera.chinaacc.ebook.pad.read.cache;

import android.content.Context;
import android.graphics.Point;

import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionRecordDao;
import com.obdera.chinaacc.ebook.pad.read.drawing.HighlightButtonElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.IconElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.ImageElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.PageElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.RecordElement;
import com.obdera.chinaacc.ebook.pad.read.drawing.TableCell;
import com.obdera.chinaacc.ebook.pad.read.drawing.TableLayout;
import com.obdera.chinaacc.ebook.pad.read.drawing.TableRow;
import com.obdera.chinaacc.ebook.pad.read.drawing.TextElement;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.model.PageIndex;
import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class ReadContentParser {

	/**
	 * Shared between parseElement and layoutElements; set freshly for the current member and book
	 * on each parse.
	 */
	private static QuestionRecordDao examService = null;

	public static void parseHtmlContent(Context context, String html,
			List<PageElement> elements, List<PageIndex> pageIndexes,
			String baseUrl, ChapterModel chapter) {

		// Null, empty or literal "null" input returns at once, leaving both lists untouched and no
		// pages laid out.
		if (html == null || "".equals(html) || "null".equals(html)) {
			return;
		}

		examService = null;
		examService = new QuestionRecordDao(PageExtra.getMemberId(), ReadActivity.bookId,
				context);

		Document doc = Jsoup.parse(html);
		Element body = doc.body();

		// When the body's plabel is a non-negative integer, every element takes its label from its
		// own plabel attribute instead of a generated position path; a non-numeric value throws,
		// the exception is swallowed, and the flag stays false.
		String plabel = body.attr("plabel");
		boolean indexed = false;
		try {
			if (StringUtils.isNotEmpty(plabel) && Integer.parseInt(plabel) >= 0) {
				indexed = true;
			}
		} catch (Exception ex) {

		}

		List<Element> roots = body.children();

		// Mixed content: the body holds bare text nodes besides elements. All nodes are walked in
		// order, and c advances through the element list in step with them. For example,
		// "a<p>b</p>c" gives the labels "0", "1" and "2".
		if (roots != null && body.childNodeSize() > roots.size() && roots.size() > 0 && !indexed) {
			List<Node> nodes = body.childNodes();
			int c = 0;
			for (int i = 0; i < nodes.size(); i++) {
				if (nodes.get(i).nodeName() != null
						&& nodes.get(i).nodeName().toLowerCase().equals("#text")) {
					TextElement element = new TextElement();
					element.text = i + "";
					element.index = 0;
					element.blockStart = false;
					element.blockEnd = false;
					element.type = nodes.get(i).nodeName().toLowerCase();
					element.content = cleanHtml(nodes.get(i).toString().trim());
					elements.add(element);
				} else {
					if (c < roots.size()) {
						parseElement(roots.get(c), i + "", elements, baseUrl,
								indexed, false, false);
						c++;
					}
				}
			}
		} else if (roots != null && roots.size() > 0) {
			for (int i = 0; i < roots.size(); i++) {
				parseElement(roots.get(i), i + "", elements, baseUrl, indexed,
						false, false);
			}
		} else {
			TextElement element = new TextElement();
			element.text = plabel;
			element.index = 0;
			element.type = body.nodeName().toLowerCase();
			element.content = cleanHtml(body.text());
			elements.add(element);
		}

		layoutElements(context, elements, pageIndexes, chapter);

	}

	/**
	 * Header insertion happens only while pageIndexes is empty, that is on the first layout of
	 * this list; pagination then always runs.
	 */
	private static void layoutElements(Context context,
			List<PageElement> elements, List<PageIndex> pageIndexes,
			ChapterModel chapter) {
		if (elements != null && elements.size() != 0) {

			// This branch needs at least two elements because it reads index + 1, and the casts
			// assume that any element with index 0 is a TextElement.
			if (chapter.loaded) {
				examService.applyProgressStatus(chapter);

				if (pageIndexes != null && pageIndexes.size() == 0
						&& elements != null && elements.size() > 1) {
					int index = 0;
					for (index = 0; index < elements.size(); index++) {
						if (elements.get(index).index == 0
								&& ((TextElement) elements.get(index)).content
										.equalsIgnoreCase(chapter.chapterName)) {
							break;
						}
					}
					// 未找到标题时取第一个元素
					if (index >= elements.size()) {
						index = 0;
					}

					// When the title is not followed by a question button (index 3), a header goes
					// in at position 1 and a button at position 2. The header text is empty when
					// the chapter is visible and dirty, and is the unfinished-questions notice
					// otherwise; the button is flagged as having a record when the chapter is
					// dirty.
					if (elements.get(index).index == 0
							&& elements.get(index + 1).index != 3
							&& ((TextElement) elements.get(index)).content
									.equalsIgnoreCase(chapter.chapterName)) {
						TextElement header = new TextElement();
						header.index = 0;
						header.text = chapter.bookId;
						header.type = "cdel_section_exam";
						if (chapter.isVisible() && chapter.isDirty()) {
							header.content = "";
						} else {
							header.content = "还有未做完试题";
						}
						header.blockStart = true;
						header.blockEnd = false;
						elements.add(1, header);

						HighlightButtonElement hbe = new HighlightButtonElement();
						hbe.index = 3;
						hbe.text = chapter.bookId;
						hbe.type = "cdel_section_exam";
						hbe.tag = chapter.bookId;
						if (chapter.isDirty()) {
							hbe.setHasRecord(true);
						}
						elements.add(2, hbe);
					}

					// When the title is already followed by a question button, only the header is
					// added, at position 1.
					if (elements.get(index).index == 0
							&& elements.get(index + 1).index == 3
							&& ((TextElement) elements.get(index)).content
									.equalsIgnoreCase(chapter.chapterName)) {
						TextElement header = new TextElement();
						header.index = 0;
						header.text = chapter.bookId;
						header.type = "cdel_section_exam";
						if (chapter.isVisible() && chapter.isDirty()) {
							header.content = "";
						} else {
							header.content = "还有未做完试题";
						}
						header.blockStart = true;
						header.blockEnd = false;
						elements.add(1, header);
					}

				}

			} else {
				// For a chapter that is not loaded, an empty header goes right after the title, or
				// after the first element; a single element is enough here.
				if (pageIndexes != null && pageIndexes.size() == 0
						&& elements != null && elements.size() > 0) {
					int index = 0;
					for (index = 0; index < elements.size(); index++) {
						if (elements.get(index).index == 0
								&& ((TextElement) elements.get(index)).content
										.equalsIgnoreCase(chapter.chapterName)) {
							break;
						}
					}
					// 未找到标题时取第一个元素
					if (index >= elements.size()) {
						index = 0;
					}
					TextElement header = new TextElement();
					header.blockStart = true;
					header.index = 0;
					header.text = chapter.bookId;
					header.type = "cdel_section_exam";
					header.content = "";
					header.blockEnd = false;
					elements.add(index + 1, header);
				}
			}

			float baseMarginLeft = ReadPaints.getBaseMargin();
			float baseMarginTop = ReadPaints.getBasePadding();

			// 保存位置
			Point position = new Point();
			position.x = ReadPaints.getBaseMargin();
			position.y = 0;

			int lastIndex = 0;
			// The first page always starts at element 0, offset 0.
			pageIndexes.add(new PageIndex(0, 0));

			// 分页时同一元素从断点处继续测量
			int i = 0;
			// measure returns x == -1988 when the element overflows the page, and y then holds the
			// offset inside it to resume from. That break is recorded and the same element is
			// measured again on a fresh page. For example, an element 5 that splits twice records
			// (5, a) and (5, b) before element 6 starts with offset 0.
			do {
				PageElement element = elements.get(i); // 获取对应的元素
				position = element.measure(context, position, lastIndex);
				if (position.x == -1988) {
					lastIndex = position.y;
					pageIndexes.add(new PageIndex(i, lastIndex));
					position.x = (int) baseMarginLeft;
					position.y = 0;
				} else {
					i++;
					lastIndex = 0;
				}
			} while (i < elements.size());
		}
	}

	/**
	 * Dispatches on the tag name. label is a dash-joined position path, and isStart and isEnd mark
	 * whether this element opens or closes a block, so that its text gets line breaks.
	 */
	private static void parseElement(Element el, String label,
			List<PageElement> elements, String baseUrl, boolean indexed,
			boolean isStart, boolean isEnd) {

		// The layout is added before its rows are filled. Only the first tbody child is unwrapped,
		// only tr children become rows, and every child of a row becomes a cell. For example,
		// table "3", row 0, cell 1 gets the key "3-0-1", and its first nested element gets
		// "3-0-1-0".
		if (el.nodeName().toLowerCase().equals("table")) {
			TableLayout layout = new TableLayout();
			layout.index = 2;
			if (indexed) {
				layout.text = el.attr("plabel");
			} else {
				layout.text = label;
			}
			layout.type = el.nodeName().toLowerCase();
			layout.rows = new ArrayList<TableRow>();
			elements.add(layout);

			// 解析内容
			List<Element> child = el.children();
			if (child != null && child.size() > 0) {
				for (int j = 0; j < child.size(); j++) {
					String tag = child.get(j).nodeName().toLowerCase();
					if (tag.equals("tbody")) {
						child = el.child(j).children();
						break;
					}
				}
			}

			if (child != null && child.size() > 0) {
				for (int j = 0; j < child.size(); j++) {
					String tag = child.get(j).nodeName().toLowerCase();
					if (tag.equals("tr")) {
						TableRow row = new TableRow();
						row.cells = new ArrayList<TableCell>();

						if (indexed) {
							row.label = child.get(j).attr("plabel");
						} else {
							row.label = label + "-" + j;
						}
						List<Element> child2 = child.get(j).children();
						for (int k = 0; k < child2.size(); k++) {
							TableCell cell = new TableCell();
							cell.text = cleanHtml(child2.get(k).text());

							if (indexed) {
								cell.key = child2.get(k).attr("plabel");
							} else {
								cell.key = row.label + "-" + k;
							}
							// A cell keeps its full text and also has its child elements parsed
							// into cell.children.
							List<Element> grandchild = child2.get(k).children();
							if (grandchild != null && grandchild.size() > 0) {
								for (int x = 0; x < grandchild.size(); x++) {
									parseElement(grandchild.get(x), cell.key
											+ "-" + x, cell.children, baseUrl,
											indexed, false, false);
								}
							}
							row.cells.add(cell);
						}
						layout.rows.add(row);
					}
				}
			}
		} else if (el.nodeName().toLowerCase().equals("img")) {
			// The src value is stored as written, next to baseUrl.
			ImageElement image = new ImageElement();
			image.baseUrl = baseUrl;
			image.index = 1;
			if (indexed) {
				image.text = el.attr("plabel");
			} else {
				image.text = label;
			}
			image.type = el.nodeName().toLowerCase();
			image.imagePath = el.attr("src");
			elements.add(image);
		} else if (el.nodeName().toLowerCase().equals("cdel_question")
				|| el.nodeName().toLowerCase().equals("cdel_paper")) {
			// updateQuestionStatus needs examService, which parseHtmlContent sets. Tag type 1
			// marks questions and 0 marks papers.
			HighlightButtonElement bl = new HighlightButtonElement();
			bl.index = 3;
			if (indexed) {
				bl.text = el.attr("plabel");
			} else {
				bl.text = label;
			}
			bl.type = el.nodeName().toLowerCase();
			bl.caption = el.attr("src");
			// 试题id(多个以逗号分隔)或试卷id
			bl.tag = el.attr("id");
			if (el.nodeName().toLowerCase().equals("cdel_question")) {
				bl.setTagType(1);
			} else {
				bl.setTagType(0);
			}
			examService.updateQuestionStatus(bl);
			elements.add(bl);
		} else if (el.nodeName().toLowerCase().equals("cdel_mobileclass")) {
			Logger.log("html", "-------------cdel_mobileclass");
			// Attributes are read under the exact names shown, "vodeoname" included. A non-blank
			// name also adds a caption text element that shares the icon's label and closes the
			// block.
			IconElement pl = new IconElement();
			pl.index = 4;
			if (indexed) {
				pl.text = el.attr("plabel");
			} else {
				pl.text = label;
			}
			pl.type = el.nodeName().toLowerCase();
			pl.cwId = el.attr("cwid");
			pl.videoId = el.attr("videoid");
			pl.pointId = el.attr("pointid");
			pl.videoName = el.attr("vodeoname");
			Logger.log("VideoLabel", "bl.cwid:" + pl.cwId + "" + pl.videoId + ""
					+ pl.pointId + "bl.videoName:" + pl.videoName);
			elements.add(pl);

			// 添加文字
			if (pl.videoName != null && pl.videoName.trim().length() > 0) {
				TextElement element = new TextElement();
				element.index = 0;
				element.text = pl.text;
				element.type = "cdel_video";
				element.content = pl.videoName;
				element.blockStart = false;
				element.blockEnd = true;
				elements.add(element);
			}
		} else if (el.nodeName().equalsIgnoreCase("cdel_videoes")) {
			RecordElement vl = new RecordElement();
			vl.index = 5;
			// Unlike the other branches, a non-empty plabel is used here whatever the indexed flag
			// says.
			if (!StringUtils.isEmpty(el.attr("plabel"))) {
				vl.text = el.attr("plabel");
			} else {
				vl.text = label;
			}
			vl.type = el.nodeName().toLowerCase(Locale.getDefault());
			vl.videoUrl = el.attr("videourl");
			vl.videoTitle = el.attr("videoname");
			vl.videoName = el.attr("oldname");
			elements.add(vl);
		} else if (el.nodeName().equalsIgnoreCase("br")) {
			// A br becomes an empty text element that starts a new block.
			TextElement element = new TextElement();
			element.index = 0;
			element.type = el.nodeName().toLowerCase(Locale.getDefault());
			element.blockStart = true;
			element.blockEnd = false;
			element.text = label;
			element.content = "";
			elements.add(element);
		} else {

			List<Element> child = el.children();
			// 块级标签: 其中的文字另起一行开始, 并在结尾换行
			String outer = ",p,div,h1,h2,h3,h4,h5,h6,li,blockquote,";
			if (!outer.contains("," + el.nodeName().toLowerCase() + ",")) {
			} else {
				isStart = true;
				isEnd = true;
			}

			// Same interleaving as for the body. Blank text nodes are skipped, and only the node
			// at position 0 can start the block and only the last node can end it.
			if (el.childNodeSize() > child.size() && child.size() > 0 && !indexed) {
				List<Node> nodes = el.childNodes();
				int c = 0;
				for (int i = 0; i < nodes.size(); i++) {
					if (nodes.get(i).nodeName() != null
							&& nodes.get(i).nodeName().toLowerCase().equals("#text")) {
						String text = cleanHtml(nodes.get(i).toString());
						if (StringUtils.isNotEmpty(text.trim())) {
							TextElement element = new TextElement();
							element.text = label + "-" + i;
							element.index = 0;
							element.type = nodes.get(i).nodeName().toLowerCase();
							element.blockStart = isStart == true && i == 0;
							element.blockEnd = isEnd == true
									&& i == nodes.size() - 1;
							element.content = text;
							elements.add(element);
						}
					} else {
						if (c < child.size()) {
							parseElement(child.get(c), label + "-" + i,
									elements, baseUrl, indexed, isStart
											&& i == 0, isEnd
											&& (i == nodes.size() - 1));
							c++;
						}
					}
				}
			} else if (child != null && child.size() > 0) {
				// The block flags pass only to the first and last child.
				for (int i = 0; i < child.size(); i++) {
					parseElement(child.get(i), label + "-" + i, elements,
							baseUrl, indexed, isStart && i == 0, isEnd
									&& i == child.size() - 1);
				}
			} else {
				// A leaf keeps its href in the label field, so links keep their target.
				String text = cleanHtml(el.text());
				if (StringUtils.isNotEmpty(text.trim())) {
					TextElement element = new TextElement();
					if (indexed) {
						element.text = el.attr("plabel");
					} else {
						element.text = label;
					}
					element.index = 0;
					element.type = el.nodeName().toLowerCase();
					element.blockStart = isStart;
					element.blockEnd = isEnd;
					element.content = text;
					element.label = el.attr("href");
					elements.add(element);
				}
			}
		}
	}

	/**
	 * Decodes only this fixed set of entities. &amp; is handled after &lt; and &gt;, so "&amp;lt;"
	 * becomes "&lt;" and is not decoded twice. Null or empty input returns an empty string.
	 */
	public static String cleanHtml(String paragraph) {
		String html = "";
		if (StringUtils.isNotEmpty(paragraph)) {
			html = paragraph.replace("&lt;", "<");
			html = html.replace("&gt;", ">");
			html = html.replace("&amp;", "&");
			html = html.replace("&times;", "×");
			html = html.replace("&divide;", "÷");
			html = html.replace("&middot;", "·");
		}
		return html;
	}

}
