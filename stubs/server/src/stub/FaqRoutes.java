/*
 * Stand-in routes of the app's Q&A (答疑) calls, for the backend that is not to be had. It keeps the questions that
 * the app submits (table "faq"), the teachers' answers (table "faq_answer", added by a test through /test/answerFaq)
 * and the answers read (table "faq_read"), and serves them back in the shapes the app parses.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FaqRoutes {

	/** 提交答疑时存下的字段：表单参数名 -> 列表接口返回的字段名 */
	private static final String[][] SUBMIT_FIELDS = {
			{ "uid", "uid" }, { "userName", "userName" }, { "content", "content" }, { "title", "title" },
			{ "productID", "productID" }, { "productName", "productName" }, { "chapterID", "chapterID" },
			{ "chapterName", "chapterName" }, { "selectionID", "sectionID" }, { "selectionName", "selectionName" },
			{ "questionID", "questionID" }, { "pointContext", "pointContext" }, { "faqFlag", "faqFlag" },
			{ "startPtag", "startPtag" }, { "startPosition", "startPosition" }, { "endPtag", "endPtag" },
			{ "endPosition", "endPosition" }, { "pieceID", "pieceID" }, { "pieceName", "pieceName" },
			{ "boardID", "boardID" } };

	/** 列表接口返回的字段 */
	private static final String[] LIST_FIELDS = { "createTime", "answerer", "faqID", "content", "isTopic", "boardID",
			"topicID", "categoryID", "isAnswer", "productID", "productName", "chapterID", "chapterName", "sectionID",
			"selectionName", "questionID", "pointContext", "isRead", "answerTime", "faqFlag", "answer1", "startPtag",
			"startPosition", "endPtag", "endPosition", "pieceID", "pieceName", "preContext", "title" };

	static void register(StubServer server) {
		server.route("/api/faq/submit", (p, ex) -> submit(server, p));
		server.route("/api/faq/list", (p, ex) -> list(server, p));
		server.route("/api/faq/bookList", (p, ex) -> list(server, p));
		server.route("/api/faq/answerCount", (p, ex) -> answerCount(server, p));
		server.route("/api/faq/readIds", (p, ex) -> markRead(server, p));
		server.route("/api/faq/sync", (p, ex) -> markRead(server, p));
		server.route("/api/faq/scanUpload", (p, ex) -> scanUpload(server, p));
		server.route("/api/faq/upload", (p, ex) -> upload(server, p, ex));
		// 仅供测试：老师回答一个问题
		server.route("/test/answerFaq", (p, ex) -> answer(server, p));
	}

	private static String get(Map<String, String> p, String name) {
		String v = p.get(name);
		return v != null ? v : "";
	}

	/** SUBMIT_FAQ：pkey = md5(uid + time + key)；追问带 topicID */
	private static StubServer.Response submit(StubServer server, Map<String, String> p) {
		if (!StubServer.pkeyOk(p, "uid", "time")) {
			return StubServer.fail("pkey错误");
		}
		if (get(p, "uid").isEmpty() || get(p, "content").isEmpty()) {
			return StubServer.fail("提问内容不能为空");
		}
		Map<String, String> row = new HashMap<>();
		for (String[] f : SUBMIT_FIELDS) {
			row.put(f[1], get(p, f[0]));
		}
		return store(server, row, get(p, "topicID"));
	}

	/** 存下一个问题，返回 code、faqID、topicID、createTime */
	private static StubServer.Response store(StubServer server, Map<String, String> row, String topicId) {
		List<Map<String, String>> all = server.list("faq");
		String faqId = String.valueOf(10001 + all.size());
		String preContext = "";
		if (topicId.isEmpty()) {
			topicId = faqId;
		} else {
			for (Map<String, String> r : all) {
				if (topicId.equals(r.get("topicID"))) {
					preContext = r.get("content");
				}
			}
		}
		String now = StubServer.now();
		row.put("faqID", faqId);
		row.put("topicID", topicId);
		row.put("isTopic", topicId.equals(faqId) ? "1" : "0");
		row.put("preContext", preContext);
		row.put("createTime", now);
		server.add("faq", row);
		return StubServer.json(Map.of("code", "1", "faqID", faqId, "topicID", topicId, "createTime", now));
	}

	/** 用户的问题，合上老师的回答和已读状态，新的在前 */
	private static List<Map<String, String>> userFaqs(StubServer server, String uid) {
		Map<String, Map<String, String>> answers = new HashMap<>();
		for (Map<String, String> a : server.list("faq_answer")) {
			answers.put(a.get("faqID"), a);
		}
		Set<String> read = new HashSet<>();
		for (Map<String, String> r : server.list("faq_read")) {
			read.add(r.get("faqID"));
		}
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> r : server.list("faq")) {
			if (!uid.equals(r.get("uid"))) {
				continue;
			}
			Map<String, String> a = answers.get(r.get("faqID"));
			r.put("isAnswer", a != null ? "1" : "0");
			r.put("answer1", a != null ? a.get("answer1") : "");
			r.put("answerer", a != null ? a.get("answerer") : "");
			r.put("answerTime", a != null ? a.get("answerTime") : "");
			r.put("isRead", a != null && read.contains(r.get("faqID")) ? "1" : "0");
			rows.add(r);
		}
		rows.sort(Comparator.comparing((Map<String, String> r) -> Integer.valueOf(r.get("faqID"))).reversed());
		return rows;
	}

	/** FAQ_ALL_LIST / GET_FAQ_LIST：pkey = md5(uid + time + key)；startIndex..endIndex 从 1 起，含两端 */
	private static StubServer.Response list(StubServer server, Map<String, String> p) {
		if (!StubServer.pkeyOk(p, "uid", "time")) {
			return StubServer.fail("pkey错误");
		}
		int start;
		int end;
		try {
			start = Math.max(1, Integer.parseInt(get(p, "startIndex")));
			end = p.containsKey("endIndex") ? Integer.parseInt(p.get("endIndex")) : start + 9;
		} catch (NumberFormatException e) {
			return StubServer.fail("参数错误");
		}
		String productId = get(p, "productID");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> r : userFaqs(server, get(p, "uid"))) {
			if (productId.isEmpty() || productId.equals(r.get("productID"))) {
				rows.add(r);
			}
		}
		List<Map<String, String>> page = new ArrayList<>();
		for (int i = start; i <= end && i <= rows.size(); i++) {
			Map<String, String> item = new LinkedHashMap<>();
			for (String f : LIST_FIELDS) {
				item.put(f, rows.get(i - 1).getOrDefault(f, ""));
			}
			page.add(item);
		}
		return StubServer.json(Map.of("code", "1", "faqList", page));
	}

	/** FAQ_ANSWER_COUNT：每本书已回答未读的数量 */
	private static StubServer.Response answerCount(StubServer server, Map<String, String> p) {
		if (!StubServer.pkeyOk(p, "uid", "time")) {
			return StubServer.fail("pkey错误");
		}
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (Map<String, String> r : userFaqs(server, get(p, "uid"))) {
			if ("1".equals(r.get("isAnswer"))) {
				counts.merge(r.getOrDefault("productID", ""), "0".equals(r.get("isRead")) ? 1 : 0, Integer::sum);
			}
		}
		List<Map<String, String>> list = new ArrayList<>();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			list.add(Map.of("productID", e.getKey(), "faqCnt", String.valueOf(e.getValue())));
		}
		return StubServer.json(Map.of("code", "1", "faqCntList", list));
	}

	/** FAQ_IDS_UPLOAD / SYNC_FAQ：pkey = md5(faqIDs + time + key)，faqIDs 以逗号分隔 */
	private static StubServer.Response markRead(StubServer server, Map<String, String> p) {
		if (get(p, "faqIDs").isEmpty() || !StubServer.pkeyOk(p, "faqIDs", "time")) {
			return StubServer.fail("pkey错误");
		}
		for (String id : get(p, "faqIDs").split(",")) {
			server.add("faq_read", Map.of("faqID", id.trim()));
		}
		return StubServer.json(Map.of("code", "1"));
	}

	/**
	 * SCAN_FAQ_UPLOAD：新提问 qpFlag 1（试题）pkey = md5(uid + questionID + boardID + time + "1" + key)，
	 * 其余 pkey = md5(uid + boardID + time + "1" + key)；peakCardFlag 1 为二维码扫描（3/4），2 为蜂博士（5/6）
	 */
	private static StubServer.Response scanUpload(StubServer server, Map<String, String> p) {
		String question = "1".equals(p.get("qpFlag")) ? get(p, "questionID") : "";
		if (!StubServer.rawPkeyOk(p, get(p, "uid") + question + get(p, "boardID") + get(p, "time") + "1"
				+ StubServer.PERSONAL_KEY)) {
			return StubServer.fail("pkey错误");
		}
		if (get(p, "uid").isEmpty() || get(p, "content").isEmpty()) {
			return StubServer.fail("提问内容不能为空");
		}
		String topicId = get(p, "topicID");
		Map<String, String> row = new HashMap<>();
		String flag = "2".equals(p.get("peakCardFlag")) ? "5" : "3";
		if (!"1".equals(p.get("qpFlag"))) {
			flag = String.valueOf(Integer.parseInt(flag) + 1);
		}
		for (Map<String, String> r : server.list("faq")) {
			if (!topicId.isEmpty() && topicId.equals(r.get("faqID"))) {
				// 追问沿用主题的类型和引用
				flag = r.get("faqFlag");
				row.put("pointContext", r.get("pointContext"));
			}
		}
		row.put("uid", get(p, "uid"));
		row.put("userName", get(p, "userName"));
		row.put("content", get(p, "content"));
		row.put("title", get(p, "title"));
		row.put("boardID", get(p, "boardID"));
		row.put("questionID", get(p, "questionID"));
		row.put("faqFlag", flag);
		return store(server, row, topicId);
	}

	/** FAQ_UPLOAD：multipart 图片上传，pkey = md5(time + key)；返回 result = 图片地址 */
	private static StubServer.Response upload(StubServer server, Map<String, String> p, HttpExchange ex)
			throws IOException {
		if (!StubServer.pkeyOk(p, "time")) {
			return StubServer.fail("pkey错误");
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type != null ? type.indexOf("boundary=") : -1;
		if (b < 0) {
			return StubServer.fail("参数错误");
		}
		String boundary = "--" + type.substring(b + "boundary=".length()).trim();
		// ISO-8859-1 一字节一字符，文件内容不变
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		byte[] image = null;
		for (String part : body.split(boundary)) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd >= 0 && part.substring(0, headEnd).contains("filename=")) {
				String data = part.substring(headEnd + 4);
				if (data.endsWith("\r\n")) {
					data = data.substring(0, data.length() - 2);
				}
				image = data.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		if (image == null || image.length == 0) {
			return StubServer.fail("没有图片");
		}
		String path = "/faq/image/" + (10001 + server.list("faq_image").size()) + ".jpg";
		File file = Files.createTempFile("faq-image", ".jpg").toFile();
		file.deleteOnExit();
		Files.write(file.toPath(), image);
		server.add("faq_image", Map.of("path", path));
		server.route(path, (q, e) -> StubServer.file(file));
		String host = ex.getRequestHeaders().getFirst("Host");
		return StubServer.json(Map.of("code", "1", "result", "http://" + host + path));
	}

	/** 仅供测试：/test/answerFaq?faqId=&answer= 老师回答一个问题 */
	private static StubServer.Response answer(StubServer server, Map<String, String> p) {
		String faqId = get(p, "faqId");
		boolean found = false;
		for (Map<String, String> r : server.list("faq")) {
			found |= faqId.equals(r.get("faqID"));
		}
		if (!found || get(p, "answer").isEmpty()) {
			return StubServer.fail("没有这个问题");
		}
		server.add("faq_answer", Map.of("faqID", faqId, "answer1", get(p, "answer"), "answerer", "答疑老师",
				"answerTime", StubServer.now()));
		return StubServer.json(Map.of("code", "1"));
	}
}
