/*
 * Stand-in routes of the exam practice: a book's question bank by chapter or section, the member's
 * favourite ids, submitted papers, the member's mistakes and favourites ("my exercises") with the recycle
 * bin, a question's error history, and the list and deletion of the books that hold member questions.
 *
 * data/exam/<bookId>.json: ebookID, ebookName, picPath (under /files/), quesTypeList, chapters (with their
 * sections: a chapter is a chapter of the book's catalogue, a section one of its items, as the reader's links
 * and catalogue send them) and questions (sectionID, paperID of a paper that holds it, parentID of a sub-question, quesTypeID, quesViewType, score,
 * content html, answer, analysis, options as texts labelled A, B, C ...). Images under data/exam/img/.
 *
 * What the app sends is kept as events in the store table "exam_event" (type, uid, questionID, ebookID,
 * userAnswer, time): "wrong" (a wrong answer of a submitted paper), "fav" (an uploaded favourite), "error"
 * (an uploaded error record: a mistake, not repeated in the question's error history), "recycle", "delete",
 * "emptyBin", "deleteBook". The member's questions are those events replayed in order.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ExamRoutes {

	private static final String EVENTS = "exam_event";

	private ExamRoutes() {
	}

	static void register(StubServer server) {
		File dir = new File(server.dataDir(), "exam");

		// 收藏题id: pkey = md5(uid + ebookID + chapterID + sectionID + time + key)
		server.route("/api/exam/favQuesIds", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "uid", "ebookID", "chapterID", "sectionID", "time")) {
				return StubServer.fail("pkey错误");
			}
			Map<String, Map<String, Object>> bank = questions(dir);
			List<Map<String, Object>> ids = new ArrayList<>();
			for (Map.Entry<String, Member> e : members(server, p.get("uid"), bank).entrySet()) {
				Map<String, Object> q = bank.get(e.getKey());
				if (e.getValue().fav && e.getValue().recycled == 0 && inScope(q, p.get("chapterID"), p.get("sectionID"))) {
					ids.add(Map.of("questionID", e.getKey()));
				}
			}
			return StubServer.json(Map.of("code", "1", "favQuesStatusList", ids));
		});

		// 章节试题, 分页 [startIndex, endIndex): pkey = md5(chapterID + sectionID + time + key)
		server.route("/api/exam/questions", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "chapterID", "sectionID", "time")) {
				return StubServer.json(Map.of("code", 0, "msg", "pkey错误"));
			}
			Map<String, Map<String, Object>> bank = questions(dir);
			List<Map<String, Object>> leaves = new ArrayList<>();
			for (Map<String, Object> q : bank.values()) {
				if (!isParent(q, bank) && inScope(q, p.get("chapterID"), p.get("sectionID"))) {
					leaves.add(q);
				}
			}
			int start = Math.max(0, Integer.parseInt(p.getOrDefault("startIndex", "0")));
			int end = Math.min(leaves.size(), Integer.parseInt(p.getOrDefault("endIndex", "200")));
			List<Map<String, Object>> page = start < end ? leaves.subList(start, end) : new ArrayList<>();
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("code", 1);
			body.put("ebookQuesInfo", quesJson(page, false));
			body.put("ebookParentQues", quesJson(parents(page, bank), false));
			body.put("ebookQuesOption", options(page));
			body.put("quesTypeList", types(dir));
			body.put("currentDate", StubServer.now());
			return StubServer.json(body);
		});

		// 交卷: pkey = md5(userID + questionList + platformSource + version + time + key); 答错的题记为错题
		server.route("/api/exam/submit", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "userID", "questionList", "platformSource", "version", "time")) {
				return StubServer.fail("pkey错误");
			}
			Map<String, Map<String, Object>> bank = questions(dir);
			Map<?, ?> list = (Map<?, ?>) StubServer.parseJson(p.get("questionList"));
			for (Object paper : (List<?>) list.get("paperScores")) {
				for (Object a : (List<?>) ((Map<?, ?>) paper).get("answers")) {
					Map<?, ?> answer = (Map<?, ?>) a;
					String qid = (String) answer.get("questionID");
					Map<String, Object> q = bank.get(qid);
					if (q != null && !q.get("answer").equals(answer.get("userAnswer"))) {
						event(server, "wrong", p.get("userID"), qid, (String) q.get("ebookID"),
								(String) answer.get("userAnswer"), p.get("time"));
					}
				}
			}
			return StubServer.json(Map.of("code", "1"));
		});

		// 上传收藏题(favQues)和出错记录(errorRecords), 均为JSON数组: pkey = md5(uid + time + key)
		server.route("/api/exam/uploadMemberQues", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "uid", "time")) {
				return StubServer.fail("pkey错误");
			}
			for (String[] kind : new String[][] {{"favQues", "fav"}, {"errorRecords", "error"}}) {
				for (Object item : (List<?>) StubServer.parseJson(p.getOrDefault(kind[0], "[]"))) {
					Map<?, ?> q = (Map<?, ?>) item;
					event(server, kind[1], p.get("uid"), (String) q.get("questionID"), (String) q.get("ebookID"),
							(String) q.get("userAnswer"), (String) q.get("createTime"));
				}
			}
			return StubServer.json(Map.of("code", "1", "msg", "上传成功"));
		});

		// 移入回收站(operateType 1): pkey = md5(uid + questionID + time + key), questionID以","分隔
		server.route("/api/exam/killQuestions", (p, ex) -> operate(server, p));
		// 永久删除(2)、清空回收站(3): 同上
		server.route("/api/exam/operate", (p, ex) -> operate(server, p));

		// 一道题的出错记录: pkey = md5(userID + questionID + platformSource + version + time + key)
		server.route("/api/exam/errorRecord", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "userID", "questionID", "platformSource", "version", "time")) {
				return StubServer.fail("pkey错误");
			}
			List<Map<String, Object>> errors = new ArrayList<>();
			for (Map<String, String> e : server.list(EVENTS)) {
				if ("wrong".equals(e.get("type")) && e.get("uid").equals(p.get("userID"))
						&& e.get("questionID").equals(p.get("questionID"))) {
					errors.add(Map.of("userAnswer", e.get("userAnswer"), "time", e.get("time")));
				}
			}
			return StubServer.json(Map.of("code", "1", "msg", "", "errorList", errors));
		});

		// 我的习题: 第isRecycled遍(0 未回收, 1 已回收或已删除), 分页 [startindex, endindex] 从1开始;
		// pkey = md5(uid + time + key)
		server.route("/api/exam/memberQuestions", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "uid", "time")) {
				return StubServer.fail("pkey错误");
			}
			Map<String, Map<String, Object>> bank = questions(dir);
			boolean recycledPass = "1".equals(p.get("isRecycled"));
			String ebookId = p.get("ebookID");
			List<Map<String, Object>> rows = new ArrayList<>();
			List<Map<String, Object>> qs = new ArrayList<>();
			for (Map.Entry<String, Member> e : members(server, p.get("uid"), bank).entrySet()) {
				Member m = e.getValue();
				Map<String, Object> q = bank.get(e.getKey());
				if ((m.recycled != 0) != recycledPass
						|| (!StubServer.empty(ebookId) && !ebookId.equals(q.get("ebookID")))) {
					continue;
				}
				for (int cFlag : new int[] {1, 2}) {
					if (cFlag == 1 ? m.mis : m.fav) {
						Map<String, Object> row = quesJson(List.of(q), true).get(0);
						row.put("cFlag", cFlag);
						row.put("isRecycled", m.recycled);
						row.put("userAnswer", m.userAnswer);
						row.put("createTime", m.time);
						rows.add(row);
						qs.add(q);
					}
				}
			}
			int start = Math.max(0, Integer.parseInt(p.getOrDefault("startindex", "1")) - 1);
			int end = Math.min(rows.size(), Integer.parseInt(p.getOrDefault("endindex", "100")));
			List<Map<String, Object>> page = start < end ? rows.subList(start, end) : new ArrayList<>();
			List<Map<String, Object>> pageQs = start < end ? qs.subList(start, end) : new ArrayList<>();
			List<Map<String, Object>> sections = new ArrayList<>();
			for (Map<String, Object> q : pageQs) {
				Map<String, Object> s = new LinkedHashMap<>();
				for (String k : new String[] {"ebookID", "ebookName", "chapterID", "chapterName", "sectionID", "sectionName"}) {
					s.put(k, q.get(k));
				}
				if (!sections.contains(s)) {
					sections.add(s);
				}
			}
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("code", "1");
			body.put("questionsInfo", page);
			body.put("ebookParentQues", quesJson(parents(pageQs, bank), false));
			body.put("ebookQuesOption", options(pageQs));
			body.put("quesTypeList", types(dir));
			body.put("ebookList", sections);
			body.put("serverTime", StubServer.now());
			return StubServer.json(body);
		});

		// 有我的习题的书及题数: pkey = md5(uid + time + key)
		server.route("/api/book/myBooks", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "uid", "time")) {
				return StubServer.json(Map.of("code", 0, "msg", "pkey错误"));
			}
			Map<String, Map<String, Object>> bank = questions(dir);
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (Map.Entry<String, Member> e : members(server, p.get("uid"), bank).entrySet()) {
				Member m = e.getValue();
				if (m.recycled == 0) {
					counts.merge((String) bank.get(e.getKey()).get("ebookID"), (m.mis ? 1 : 0) + (m.fav ? 1 : 0), Integer::sum);
				}
			}
			List<Map<String, Object>> books = new ArrayList<>();
			for (Map<String, Object> book : books(dir)) {
				Integer count = counts.get(book.get("ebookID"));
				if (count != null) {
					books.add(Map.of("ebookID", book.get("ebookID"), "ebookName", book.get("ebookName"),
							"quesCnt", count, "picPath", StubServer.host(ex) + "/files/" + book.get("picPath")));
				}
			}
			return StubServer.json(Map.of("code", 1, "ebookInfo", books));
		});

		// 删除一本书的全部习题(参数在URL中): pkey = md5(sid(用户名) + bookID + time + key)
		server.route("/api/book/delete", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "sid", "bookID", "time")) {
				return StubServer.fail("pkey错误");
			}
			event(server, "deleteBook", uidOf(server, p.get("sid")), "", p.get("bookID"), "", StubServer.now());
			return StubServer.json(Map.of("code", "1"));
		});
	}

	/** 回收、删除、清空回收站 */
	private static StubServer.Response operate(StubServer server, Map<String, String> p) {
		if (!StubServer.pkeyOk(p, "uid", "questionID", "time")) {
			return StubServer.fail("pkey错误");
		}
		String type = Map.of("1", "recycle", "2", "delete", "3", "emptyBin").get(p.get("operateType"));
		if (type == null) {
			return StubServer.fail("操作类型错误");
		}
		List<String> ids = "3".equals(p.get("operateType")) ? List.of("") : Arrays.asList(p.get("questionID").split(","));
		for (String qid : ids) {
			event(server, type, p.get("uid"), qid, p.getOrDefault("ebookID", ""), "", StubServer.now());
		}
		return StubServer.json(Map.of("code", "1", "msg", "操作成功"));
	}

	/** 用户的一道习题 */
	private static final class Member {
		boolean mis;
		boolean fav;
		/** 0 正常, 1 在回收站, 2 已删除 */
		int recycled;
		String userAnswer = "";
		String time = "";
	}

	/** 按顺序重放用户的事件, 得到每道题的状态 */
	private static Map<String, Member> members(StubServer server, String uid, Map<String, Map<String, Object>> bank) {
		Map<String, Member> members = new LinkedHashMap<>();
		for (Map<String, String> e : server.list(EVENTS)) {
			if (uid == null || !uid.equals(e.get("uid"))) {
				continue;
			}
			String qid = e.get("questionID");
			Member m = members.get(qid);
			switch (e.get("type")) {
			case "wrong":
			case "error":
			case "fav":
				if (!bank.containsKey(qid)) {
					break;
				}
				if (m == null) {
					m = new Member();
					members.put(qid, m);
				}
				if (!"fav".equals(e.get("type"))) {
					m.mis = true;
					m.userAnswer = e.get("userAnswer");
				} else {
					m.fav = true;
				}
				m.recycled = 0;
				m.time = e.get("time");
				break;
			case "recycle":
			case "delete":
				if (m != null) {
					m.recycled = "recycle".equals(e.get("type")) ? 1 : 2;
				}
				break;
			default:
				for (Map.Entry<String, Member> entry : members.entrySet()) {
					boolean emptyBin = "emptyBin".equals(e.get("type")) && entry.getValue().recycled == 1;
					boolean ofBook = "deleteBook".equals(e.get("type"))
							&& e.get("ebookID").equals(bank.get(entry.getKey()).get("ebookID"));
					if (emptyBin || ofBook) {
						entry.getValue().recycled = 2;
					}
				}
			}
		}
		return members;
	}

	private static void event(StubServer server, String type, String uid, String qid, String ebookId,
			String userAnswer, String time) {
		Map<String, String> row = new LinkedHashMap<>();
		row.put("type", type);
		row.put("uid", uid == null ? "" : uid);
		row.put("questionID", qid == null ? "" : qid);
		row.put("ebookID", ebookId == null ? "" : ebookId);
		row.put("userAnswer", userAnswer == null ? "" : userAnswer);
		row.put("time", time == null ? "" : time);
		server.add(EVENTS, row);
	}

	/** 登录时按用户名分配的uid(与登录接口相同) */
	private static String uidOf(StubServer server, String userName) {
		for (Map<String, String> row : server.list("login")) {
			if (row.get("userName").equals(userName)) {
				return row.get("uid");
			}
		}
		return userName == null ? "" : String.valueOf(100000 + Math.floorMod(userName.hashCode(), 900000));
	}

	// ---- 题库 ----

	private static List<Map<String, Object>> books(File dir) throws IOException {
		List<Map<String, Object>> books = new ArrayList<>();
		String[] names = dir.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				if (name.endsWith(".json")) {
					@SuppressWarnings("unchecked")
					Map<String, Object> book = (Map<String, Object>) StubServer.parseJson(
							StubServer.readText(new File(dir, name)));
					books.add(book);
				}
			}
		}
		return books;
	}

	/** 全部题目, 按题库顺序; 每道题补上书、章、节的id和名称及顺序号 */
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> questions(File dir) throws IOException {
		Map<String, Map<String, Object>> all = new LinkedHashMap<>();
		for (Map<String, Object> book : books(dir)) {
			Map<String, Map<String, Object>> sections = new LinkedHashMap<>();
			for (Object c : (List<Object>) book.get("chapters")) {
				Map<String, Object> chapter = (Map<String, Object>) c;
				for (Object s : (List<Object>) chapter.get("sections")) {
					Map<String, Object> section = new LinkedHashMap<>((Map<String, Object>) s);
					section.put("chapterID", chapter.get("chapterID"));
					section.put("chapterName", chapter.get("chapterName"));
					sections.put((String) section.get("sectionID"), section);
				}
			}
			for (Object o : (List<Object>) book.get("questions")) {
				Map<String, Object> q = new LinkedHashMap<>((Map<String, Object>) o);
				q.putAll(sections.get(q.get("sectionID")));
				q.put("ebookID", book.get("ebookID"));
				q.put("ebookName", book.get("ebookName"));
				q.put("sequence", String.valueOf(all.size() + 1));
				all.put((String) q.get("questionID"), q);
			}
		}
		return all;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> types(File dir) throws IOException {
		List<Map<String, Object>> types = new ArrayList<>();
		for (Map<String, Object> book : books(dir)) {
			for (Object t : (List<Object>) book.get("quesTypeList")) {
				Map<String, Object> type = new LinkedHashMap<>((Map<String, Object>) t);
				if (!types.contains(type)) {
					types.add(type);
				}
			}
		}
		return types;
	}

	/** 本章(sectionID为空、"null"或"0"时)或本节的题 */
	private static boolean inScope(Map<String, Object> q, String chapterId, String sectionId) {
		if (StubServer.empty(sectionId) || "null".equals(sectionId) || "0".equals(sectionId)) {
			return q.get("chapterID").equals(chapterId);
		}
		return q.get("sectionID").equals(sectionId);
	}

	private static boolean isParent(Map<String, Object> q, Map<String, Map<String, Object>> bank) {
		for (Map<String, Object> other : bank.values()) {
			if (q.get("questionID").equals(other.get("parentID"))) {
				return true;
			}
		}
		return false;
	}

	private static List<Map<String, Object>> parents(List<Map<String, Object>> qs, Map<String, Map<String, Object>> bank) {
		List<Map<String, Object>> parents = new ArrayList<>();
		for (Map<String, Object> q : qs) {
			Map<String, Object> parent = bank.get(q.get("parentID"));
			if (parent != null && !parents.contains(parent)) {
				parents.add(parent);
			}
		}
		return parents;
	}

	/**
	 * 题目JSON. member: 我的习题中的题(chapterID、ebookID大写并带章节名), 否则(题库的题、父题) chapterid、ebookid
	 */
	private static List<Map<String, Object>> quesJson(List<Map<String, Object>> qs, boolean member) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> q : qs) {
			Map<String, Object> j = new LinkedHashMap<>();
			j.put("questionID", q.get("questionID"));
			j.put("quesTypeID", Integer.parseInt((String) q.get("quesTypeID")));
			j.put("quesViewType", Integer.parseInt((String) q.get("quesViewType")));
			j.put("createTime", "");
			j.put("limitMinute", "");
			j.put("lecture", "");
			j.put("answer", q.get("answer"));
			j.put("score", q.get("score"));
			j.put("analysis", q.get("analysis"));
			j.put("splitScore", "");
			j.put("creator", "");
			j.put("content", q.get("content"));
			j.put("modifyStatus", "");
			j.put("parentID", q.containsKey("parentID") ? q.get("parentID") : "0");
			j.put(member ? "chapterID" : "chapterid", q.get("chapterID"));
			j.put("sectionID", q.get("sectionID"));
			j.put(member ? "ebookID" : "ebookid", q.get("ebookID"));
			if (member) {
				j.put("chapterName", q.get("chapterName"));
				j.put("sectionName", q.get("sectionName"));
			}
			j.put("sequence", q.get("sequence"));
			j.put("paperviewid", q.containsKey("paperID") ? q.get("paperID") : "");
			list.add(j);
		}
		return list;
	}

	/** 选项: 标签 A、B、C… 依次对应题库中的选项文字 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> options(List<Map<String, Object>> qs) {
		List<Map<String, Object>> options = new ArrayList<>();
		for (Map<String, Object> q : qs) {
			List<Object> texts = (List<Object>) q.get("options");
			for (int i = 0; texts != null && i < texts.size(); i++) {
				options.add(Map.of("questionID", q.get("questionID"), "sequence", String.valueOf(i + 1),
						"quesValue", String.valueOf((char) ('A' + i)), "quesOption", texts.get(i)));
			}
		}
		return options;
	}

}
