/*
 * Stand-in routes of the reader, for the backend that is not to be had: the text of one catalogue unit of the
 * sample books under data/shelf/book/<bookId>/ (list.xml and plain htm/<file>, the bookshelf's data), and the
 * store of the user's marks (highlights, wavy lines, notes) that the reader uploads and fetches back
 * (table "read_action", one row per upload of a mark; the last row of an actionID is its state).
 *
 * A unit is served when it lies in the book's trial part (the first <Audition> sections, counted as the app
 * counts them) or when the user was granted the book (the bookshelf's table "shelf_grant", filled by
 * /test/grantBook).
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ReadRoutes {

	private static final String ACTIONS = "read_action";

	/** 上传时存下的标记字段, 取回时原样返回(actionType、位置和isVal为数字) */
	private static final String[] FIELDS = { "actionID", "actionType", "chapterID", "chapterName", "content",
			"ebookInnerID", "endPosition", "endPtag", "pieceID", "pieceName", "productID", "productName",
			"quoteContent", "sectionID", "startPosition", "startPtag", "userID", "phoneKeyID" };
	private static final String[] NUMBERS = { "actionType", "endPosition", "startPosition", "isVal" };

	private ReadRoutes() {
	}

	static void register(StubServer server) {
		File books = new File(server.dataDir(), "shelf/book");

		// 章节内容: pkey = md5(uid + ebookID + chapterID + sectionID + time + key)
		server.route("/api/ebook/chapterContent", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "uid", "ebookID", "chapterID", "sectionID", "time")) {
				return StubServer.fail("pkey错误");
			}
			String bookId = p.getOrDefault("ebookID", "");
			File list = new File(books, bookId + "/list.xml");
			if (!bookId.matches("\\w+") || !list.isFile()) {
				return StubServer.fail("没有此书");
			}
			String[] unit = findUnit(list, p.getOrDefault("chapterID", ""), p.getOrDefault("sectionID", ""));
			if (unit == null) {
				return StubServer.fail("没有此章节");
			}
			if (!"free".equals(unit[1]) && !ShelfRoutes.granted(server, p.get("uid")).containsKey(bookId)) {
				return StubServer.fail("未购买此书");
			}
			String name = unit[0].substring(unit[0].lastIndexOf('/') + 1);
			File html = new File(books, bookId + "/htm/" + name);
			if (!name.matches("[\\w.-]+") || !html.isFile()) {
				return StubServer.fail("没有此章节");
			}
			return StubServer.json(Map.of("code", "1", "fileContext",
					StubServer.readText(html)));
		});

		// 上传标记: pkey = md5(platformSource + version + time + key);
		// actionList = {"actionList":[{...}]}, 没有actionID的是新标记, 由服务器编号
		server.route("/api/ebook/uploadActionNotes", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "platformSource", "version", "time")) {
				return StubServer.fail("pkey错误");
			}
			Object parsed = StubServer.parseJson(p.getOrDefault("actionList", ""));
			Object items = parsed instanceof Map ? ((Map<?, ?>) parsed).get("actionList") : null;
			if (!(items instanceof List)) {
				return StubServer.fail("actionList错误");
			}
			List<Object> answer = new ArrayList<>();
			for (Object o : (List<?>) items) {
				Map<?, ?> item = (Map<?, ?>) o;
				Map<String, String> row = new LinkedHashMap<>();
				for (String f : FIELDS) {
					row.put(f, text(item.get(f)));
				}
				synchronized (server) {
					if (row.get("actionID").isEmpty()) {
						row.put("actionID", "A" + (server.list(ACTIONS).size() + 1));
					}
					if (row.get("ebookInnerID").isEmpty()) {
						row.put("ebookInnerID", row.get("productID") + "-" + row.get("actionID"));
					}
					row.put("isVal", text(item.get("execFlag")));
					row.put("updateTime", StubServer.now());
					server.add(ACTIONS, row);
				}
				answer.add(Map.of("phoneKeyID", row.get("phoneKeyID"), "actionID", row.get("actionID"),
						"ebookInnerID", row.get("ebookInnerID"), "uid", row.get("userID")));
			}
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("code", 1);
			r.put("msg", "");
			r.put("actionList", answer);
			return StubServer.json(r);
		});

		// 取回标记: pkey = md5(productID + userID + startIndex + endIndex + platformSource + version + time + key);
		// 每个标记的最后状态, 按更新先后排列, 只要updateTime(有时)及之后更新的, 取第startIndex到endIndex-1条
		server.route("/api/ebook/actionNotes", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "productID", "userID", "startIndex", "endIndex", "platformSource", "version",
					"time")) {
				return StubServer.fail("pkey错误");
			}
			String since = p.getOrDefault("updateTime", "");
			Map<String, Map<String, String>> latest = new LinkedHashMap<>();
			for (Map<String, String> row : server.list(ACTIONS)) {
				if (row.get("userID").equals(p.get("userID")) && row.get("productID").equals(p.get("productID"))) {
					latest.remove(row.get("actionID"));
					latest.put(row.get("actionID"), row);
				}
			}
			List<Object> actions = new ArrayList<>();
			for (Map<String, String> row : latest.values()) {
				if (since.isEmpty() || row.get("updateTime").compareTo(since) >= 0) {
					Map<String, Object> item = new LinkedHashMap<>(row);
					item.remove("updateTime");
					item.put("sectionName", "");
					for (String f : NUMBERS) {
						item.put(f, number(row.get(f)));
					}
					actions.add(item);
				}
			}
			int from = Math.max(number(p.get("startIndex")), 0);
			int to = Math.min(number(p.get("endIndex")), actions.size());
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("code", 1);
			r.put("msg", "");
			r.put("currentDate", StubServer.now());
			r.put("ActionList", from < to ? actions.subList(from, to) : new ArrayList<>());
			return StubServer.json(r);
		});
	}

	/**
	 * The unit's link and "free"/"" for the request's ids: an item has chapterID = its section's id and
	 * sectionID = its own id; a section or chapter with its own page has chapterID = its id, sectionID "".
	 * The trial part: each section, and each chapter without sections that has a page, takes one of the
	 * <Audition> places, in catalogue order.
	 */
	private static String[] findUnit(File list, String chapterId, String sectionId) throws IOException {
		Element book;
		try {
			book = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(list).getDocumentElement();
		} catch (Exception e) {
			throw new IOException(e);
		}
		int free = number(childText(book, "Audition"));
		Element catalog = null;
		for (Element e : children(book)) {
			if (e.getTagName().equals("Catalog")) {
				catalog = e;
			}
		}
		if (catalog == null) {
			return null;
		}
		for (Element chapter : children(catalog)) {
			List<Element> sections = children(chapter);
			if (sections.isEmpty() && !chapter.getAttribute("link").isEmpty()) {
				boolean inTrial = free-- > 0;
				if (sectionId.isEmpty() && chapter.getAttribute("id").equals(chapterId)) {
					return new String[] { chapter.getAttribute("link"), inTrial ? "free" : "" };
				}
			}
			for (Element section : sections) {
				boolean inTrial = free-- > 0;
				List<Element> items = children(section);
				if (items.isEmpty() && sectionId.isEmpty() && section.getAttribute("id").equals(chapterId)
						&& !section.getAttribute("link").isEmpty()) {
					return new String[] { section.getAttribute("link"), inTrial ? "free" : "" };
				}
				for (Element item : items) {
					if (section.getAttribute("id").equals(chapterId) && item.getAttribute("id").equals(sectionId)
							&& !item.getAttribute("link").isEmpty()) {
						return new String[] { item.getAttribute("link"), inTrial ? "free" : "" };
					}
				}
			}
		}
		return null;
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	private static String childText(Element parent, String tag) {
		for (Element e : children(parent)) {
			if (e.getTagName().equals(tag)) {
				return e.getTextContent().trim();
			}
		}
		return "";
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
