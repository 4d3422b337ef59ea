/*
 * Stand-in routes of the bookshelf: the user's bought books, download addresses, book keys, the book zip
 * (packed from the plain files under data/shelf/book/<bookId>/ with the key handed out), errata, and a
 * test-only route that grants a book to a user. A book counts as bought only after that grant.
 *
 * data/shelf/book/<bookId>/: book.properties (book info, key, erratumDate), cover.png, list.xml,
 * htm/<itemId>.html (plain), Images/*, erratum/erratum.txt + erratum/<sectionID>.html.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every /api route first checks its pkey through StubServer.pkeyOk, then reads book.properties
 * through info, which gives null for ids that are not all word characters, and asks granted for
 * the uid's rows of the shelf_grant table. The zip routes are registered once for each book
 * directory present when register runs, so a book added later has no zip route until a new
 * StubServer is built.
 */
final class ShelfRoutes {

	/** Store table of grants: uid, bookId, closeDate ("" = no expiry). */
	private static final String GRANTS = "shelf_grant";

	private ShelfRoutes() {
	}

	static void register(StubServer server) {
		File books = new File(server.dataDir(), "shelf/book");

		// 测试用: 授予用户一本书 (/test/grantBook?uid=&bookId=[&closeDate=yyyy-MM-dd])
		server.route("/test/grantBook", (p, ex) -> {
			String uid = p.get("uid");
			String bookId = p.get("bookId");
			if (StubServer.empty(uid) || info(books, bookId) == null) {
				return StubServer.notFound();
			}
			Map<String, String> row = new LinkedHashMap<>();
			row.put("uid", uid);
			row.put("bookId", bookId);
			row.put("closeDate", p.getOrDefault("closeDate", ""));
			server.add(GRANTS, row);
			return StubServer.json(Map.of("code", "1"));
		});

		// 已购书籍 + 推荐书籍: pkey = md5(uid + time + key)
		server.route("/api/book/userOrderBooks", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "uid", "time")) {
				return StubServer.fail("pkey错误");
			}
			Map<String, String> owned = granted(server, p.get("uid"));
			List<Object> orders = new ArrayList<>();
			List<Object> recommends = new ArrayList<>();
			for (String id : bookIds(books)) {
				Properties info = info(books, id);
				Map<String, Object> b = bookJson(id, info, ex);
				if (owned.containsKey(id)) {
					b.put("closeDate", owned.get(id));
					orders.add(b);
				} else {
					b.put("accountRat", info.getProperty("accountRat", ""));
					recommends.add(b);
				}
			}
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("code", "1");
			r.put("userOrderList", orders);
			r.put("recommendList", recommends);
			return StubServer.json(r);
		});

		// 书籍下载地址(只给已购的书): pkey = md5(uid + ebookIDs + time + key)
		server.route("/api/book/downloadPath", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "uid", "ebookIDs", "time")) {
				return StubServer.fail("pkey错误");
			}
			Map<String, String> owned = granted(server, p.get("uid"));
			List<Object> list = new ArrayList<>();
			for (String id : p.getOrDefault("ebookIDs", "").split(",")) {
				if (owned.containsKey(id)) {
					Map<String, Object> e = new LinkedHashMap<>();
					e.put("ebookID", id);
					e.put("ebookName", info(books, id).getProperty("productName"));
					e.put("downURL", StubServer.host(ex) + "/shelf/zip/" + id + ".zip");
					e.put("videoURL", "");
					list.add(e);
				}
			}
			return StubServer.json(Map.of("code", "1", "ebookList", list));
		});

		// 书籍密钥(只给已购的书): pkey = md5(ebookid + time + key)
		server.route("/api/book/key", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "ebookid", "time")) {
				return StubServer.fail("pkey错误");
			}
			String id = p.get("ebookid");
			if (!granted(server, p.get("uid")).containsKey(id)) {
				return StubServer.fail("未购买此书");
			}
			return StubServer.json(Map.of("code", "1", "key", info(books, id).getProperty("key")));
		});

		// 每本书一个zip: 顶层目录<bookId>/, html用书籍密钥(前4位+后4位) DES加密后Base64, 其余原样
		for (String id : bookIds(books)) {
			server.route("/shelf/zip/" + id + ".zip", (p, ex) -> new StubServer.Response(200, "application/zip",
					zip(new File(books, id), id, key8(info(books, id)))));
		}

		// 有勘误的书: corrigendMessage = {"corrigendumList":[{"productID","corrigendumTime"}]};
		// pkey = md5(platformSource + version + time + key)
		server.route("/api/book/corrigendumSubmit", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "platformSource", "version", "time")) {
				return StubServer.fail("pkey错误");
			}
			List<Object> products = new ArrayList<>();
			Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(p.getOrDefault("corrigendMessage", ""));
			while (m.find()) {
				String id = field(m.group(), "productID");
				Properties info = info(books, id);
				if (info != null && newer(info, field(m.group(), "corrigendumTime"))) {
					products.add(Map.of("productID", id));
				}
			}
			return StubServer.json(Map.of("code", "1", "productList", products));
		});

		// 一本书在corrigendumTime之后的勘误: pkey = md5(productID + platformSource + version + time + key)
		server.route("/api/book/corrigendum", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "productID", "platformSource", "version", "time")) {
				return StubServer.fail("pkey错误");
			}
			String id = p.get("productID");
			Properties info = info(books, id);
			if (info == null) {
				return StubServer.fail("没有此书");
			}
			List<Object> list = new ArrayList<>();
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("code", "1");
			if (newer(info, p.get("corrigendumTime"))) {
				r.put("currentDate", info.getProperty("erratumDate"));
				File txt = new File(books, id + "/erratum/erratum.txt");
				for (String line : Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8)) {
					String[] f = line.split("\t");
					if (line.startsWith("#") || f.length < 8) {
						continue;
					}
					Map<String, Object> e = new LinkedHashMap<>();
					e.put("productID", id);
					e.put("pieceID", f[0]);
					e.put("pieceName", f[1]);
					e.put("chapterID", f[2]);
					e.put("chapterName", f[3]);
					e.put("sectionID", f[4]);
					e.put("sectionName", f[5]);
					e.put("contextBefore", f[6]);
					e.put("contextAfter", f[7]);
					e.put("hrmlUrl", StubServer.host(ex) + "/shelf/erratumHtml?ebookid=" + id + "&sectionID=" + f[4]);
					list.add(e);
				}
			}
			r.put("corrigendumList", list);
			return StubServer.json(r);
		});

		// 更正后的页面, 与zip中的html一样用书籍密钥加密
		server.route("/shelf/erratumHtml", (p, ex) -> {
			String id = p.get("ebookid");
			String section = p.getOrDefault("sectionID", "");
			Properties info = info(books, id);
			File f = new File(books, id + "/erratum/" + section + ".html");
			if (info == null || !section.matches("\\w+") || !f.isFile()) {
				return StubServer.notFound();
			}
			String text = encrypt(Files.readAllBytes(f.toPath()), key8(info));
			return new StubServer.Response(200, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		});
	}

	/** bookId -> closeDate of the user's grants, later grants win; the shop and the reader ask it too. */
	static Map<String, String> granted(StubServer server, String uid) {
		Map<String, String> owned = new LinkedHashMap<>();
		for (Map<String, String> row : server.list(GRANTS)) {
			if (!StubServer.empty(uid) && uid.equals(row.get("uid"))) {
				owned.put(row.get("bookId"), row.get("closeDate"));
			}
		}
		return owned;
	}

	private static List<String> bookIds(File books) {
		List<String> ids = new ArrayList<>();
		String[] names = books.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				if (new File(books, name + "/book.properties").isFile()) {
					ids.add(name);
				}
			}
		}
		return ids;
	}

	/** book.properties of a book, null when there is no such book. */
	private static Properties info(File books, String bookId) throws IOException {
		if (StubServer.empty(bookId) || !bookId.matches("\\w+")) {
			return null;
		}
		return StubServer.properties(new File(books, bookId + "/book.properties"));
	}

	/** A book in the shape BookShelfRequest reads (also the app's recommended books). */
	static Map<String, Object> bookJson(String id, Properties info, HttpExchange ex) {
		Map<String, Object> b = new LinkedHashMap<>();
		b.put("productID", id);
		b.put("classID", info.getProperty("classID", ""));
		b.put("smallClassID", info.getProperty("smallClassID", ""));
		b.put("productName", info.getProperty("productName", ""));
		b.put("picPath", StubServer.host(ex) + "/files/shelf/book/" + id + "/cover.png");
		for (String k : new String[] {"author", "introAuthor", "publisher", "publishDate", "page", "content",
				"initPrice", "price", "recommend", "isbn"}) {
			b.put(k, info.getProperty(k, ""));
		}
		b.put("canUseCard", true);
		b.put("oos", false);
		return b;
	}

	/** True when the book has errata later than the given time ("" or absent: any errata). */
	private static boolean newer(Properties info, String time) {
		String date = info.getProperty("erratumDate", "");
		return !date.isEmpty() && (StubServer.empty(time) || time.compareTo(date) < 0);
	}

	/** The app's DES key: first four and last four characters of the key handed out. */
	private static String key8(Properties info) {
		String k = info.getProperty("key");
		return k.substring(0, 4) + k.substring(k.length() - 4);
	}

	/** Base64(DES/ECB/PKCS5Padding(data, key8)), as the app's DesCipher reads it. */
	private static String encrypt(byte[] data, String key8) throws IOException {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key8.getBytes(StandardCharsets.UTF_8), "DES"));
			return Base64.getEncoder().encodeToString(c.doFinal(data));
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static byte[] zip(File dir, String top, String key8) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addEntries(zip, dir, "", top, key8);
		}
		return bytes.toByteArray();
	}

	private static void addEntries(ZipOutputStream zip, File dir, String path, String top, String key8)
			throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			String name = path + f.getName();
			if (f.isDirectory()) {
				addEntries(zip, f, name + "/", top, key8);
			} else if (name.equals("list.xml") || name.startsWith("htm/") || name.startsWith("Images/")) {
				byte[] data = Files.readAllBytes(f.toPath());
				if (name.endsWith(".html")) {
					data = encrypt(data, key8).getBytes(StandardCharsets.US_ASCII);
				}
				zip.putNextEntry(new ZipEntry(top + "/" + name));
				zip.write(data);
				zip.closeEntry();
			}
		}
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}
}
