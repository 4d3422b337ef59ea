/*
 * Stand-in routes of the bookshop: the book list of a topic, a book's catalogue (list.xml), the order and its
 * amounts, the payment order (create, external query), the Alipay order string and the order check. Billing is
 * not rebuilt: no order is ever paid.
 *
 * Books: those of the bookshelf (data/shelf/book/<bookId>/book.properties and list.xml, shared with ShelfRoutes
 * so that the shop and the shelf agree), then the shop-only books of data/shop/books.txt (no catalogue, no
 * download). A book counts as bought for the list when ShelfRoutes' grant table holds it for the uid.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class ShopRoutes {

	/** Orders placed: orderID, sid, bookIDs, countMoney, payMoney, status ("0" unpaid). */
	private static final String ORDERS = "shop_order";
	/** Payment steps asked for, in order: step (create, queryExternal, alipaySign, check), orderID. */
	private static final String PAYS = "shop_pay";
	/** 书城每页最多12本 */
	private static final int PAGE = 12;

	/** books.txt columns, tab-separated. */
	private static final String[] SHOP_FIELDS = { "productID", "smallClassID", "productName", "author",
			"publisher", "publishDate", "price", "initPrice", "saleNum", "content" };

	private ShopRoutes() {
	}

	static void register(StubServer server) {
		File shelfBooks = new File(server.dataDir(), "shelf/book");
		File shopBooks = new File(server.dataDir(), "shop/books.txt");

		// 书城书籍列表(按专业小类, 行号从1起, 含rowNumStart..rowNumEnd, 每页最多12本):
		// pkey = md5(smallClassID + time + key)
		server.route("/api/book/list", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "smallClassID", "time")) {
				return StubServer.fail("pkey错误");
			}
			String topic = p.getOrDefault("smallClassID", "");
			List<Map<String, Object>> all = new ArrayList<>();
			for (Map<String, Object> b : books(shelfBooks, shopBooks, ex)) {
				if (topic.equals(b.get("smallClassID"))) {
					all.add(b);
				}
			}
			int from = Math.max(number(p.get("rowNumStart")), 1);
			int to = Math.min(Math.min(number(p.get("rowNumEnd")), from + PAGE - 1), all.size());
			Map<String, String> owned = ShelfRoutes.granted(server, p.get("uid"));
			List<Object> page = new ArrayList<>();
			for (int i = from; i <= to; i++) {
				Map<String, Object> b = all.get(i - 1);
				b.put("isBuy", owned.containsKey(b.get("productID")) ? 1 : 0);
				page.add(b);
			}
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("code", "1");
			r.put("msg", "");
			r.put("bookListInfo", page);
			return StubServer.json(r);
		});

		// 书籍目录: 书架样书的list.xml; pkey = md5(ebookid + time + key)
		StubServer.Route catalog = (p, ex) -> {
			if (!StubServer.pkeyOk(p, "ebookid", "time")) {
				return StubServer.fail("pkey错误");
			}
			String id = p.getOrDefault("ebookid", "");
			File list = new File(shelfBooks, id + "/list.xml");
			if (!id.matches("\\w+") || !list.isFile()) {
				return StubServer.fail("暂无目录");
			}
			return StubServer.json(Map.of("code", "1", "catalog",
					StubServer.readText(list)));
		};
		server.route("/api/ebook/catalog", catalog);
		server.route("/api/ebook/content", catalog);

		// 订单中的书籍及金额(学习卡余额为0, 不抵扣): pkey = md5(bookIDs + sid + time + key)
		server.route("/api/order/books", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "bookIDs", "sid", "time")) {
				return StubServer.fail("pkey错误");
			}
			List<Map<String, Object>> all = books(shelfBooks, shopBooks, ex);
			double count = 0;
			for (String id : p.getOrDefault("bookIDs", "").split(",")) {
				Map<String, Object> b = find(all, id);
				if (b == null) {
					return StubServer.fail("没有此书: " + id);
				}
				count += number((String) b.get("price"), 0);
			}
			String money = String.format(Locale.ROOT, "%.2f", count);
			Map<String, String> order = new LinkedHashMap<>();
			order.put("orderID", "SO" + (100001 + server.list(ORDERS).size()));
			order.put("sid", p.get("sid"));
			order.put("bookIDs", p.get("bookIDs"));
			order.put("countMoney", money);
			order.put("payMoney", money);
			order.put("status", "0");
			server.add(ORDERS, order);
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("code", "1");
			r.put("cardMoney", "0.00");
			r.put("countMoney", money);
			r.put("payMoney", money);
			r.put("usercard", "0.00");
			r.put("orderID", order.get("orderID"));
			return StubServer.json(r);
		});

		// 创建支付订单: pkey = md5(orderID + totalMoney + sid + time + key); 回复外部订单号
		server.route("/api/order/create", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "orderID", "totalMoney", "sid", "time")) {
				return StubServer.fail("pkey错误");
			}
			Map<String, String> order = order(server, p.get("orderID"), p.get("sid"));
			if (order == null) {
				return StubServer.fail("没有此订单");
			}
			server.add(PAYS, Map.of("step", "create", "orderID", order.get("orderID")));
			return StubServer.json(Map.of("code", "1", "exterNalId", "EX" + order.get("orderID")));
		});

		// 查询外部订单: pkey = md5(sid + time + exterNalId + key)
		server.route("/api/order/queryExternal", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "sid", "time", "exterNalId")) {
				return StubServer.fail("pkey错误");
			}
			String external = p.getOrDefault("exterNalId", "");
			Map<String, String> order = external.startsWith("EX")
					? order(server, external.substring(2), p.get("sid")) : null;
			if (order == null) {
				return StubServer.fail("没有此订单");
			}
			server.add(PAYS, Map.of("step", "queryExternal", "orderID", order.get("orderID")));
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("code", "1");
			r.put("exterNalId", external);
			r.put("orderID", order.get("orderID"));
			r.put("payMoney", order.get("payMoney"));
			r.put("payStatus", order.get("status"));
			return StubServer.json(r);
		});

		// 支付宝订单串: pkey = md5(subject + orderID + totalFee + time + key), subject为"CDEL_PRODUCT"
		server.route("/api/alipay/sign", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "subject", "orderID", "totalFee", "time")) {
				return StubServer.fail("pkey错误");
			}
			server.add(PAYS, Map.of("step", "alipaySign", "orderID", p.getOrDefault("orderID", "")));
			String sign = "partner=\"stub\"&out_trade_no=\"" + p.get("orderID") + "\"&subject=\""
					+ p.get("subject") + "\"&body=\"" + p.get("body") + "\"&total_fee=\"" + p.get("totalFee")
					+ "\"&notify_url=\"" + p.get("notifyUrl") + "\"&sign=\"stub\"";
			return StubServer.json(Map.of("code", "1", "signBack", sign));
		});

		// 订单是否已付款: 从不付款; pkey = md5(sid + time + key)
		server.route("/api/order/check", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "sid", "time")) {
				return StubServer.fail("pkey错误");
			}
			server.add(PAYS, Map.of("step", "check", "orderID", p.getOrDefault("orderID", "")));
			return StubServer.fail("订单未支付");
		});
	}

	/** Shelf books, then shop-only books, in the shape BookListRequest reads. */
	private static List<Map<String, Object>> books(File shelfBooks, File shopBooks, HttpExchange ex)
			throws IOException {
		List<Map<String, Object>> books = new ArrayList<>();
		String[] names = shelfBooks.list();
		if (names != null) {
			Arrays.sort(names);
			for (String id : names) {
				Properties info = StubServer.properties(new File(shelfBooks, id + "/book.properties"));
				if (info == null) {
					continue;
				}
				Map<String, Object> b = new LinkedHashMap<>();
				b.put("productID", id);
				for (String k : new String[] { "classID", "smallClassID", "productName", "author", "introAuthor",
						"publisher", "publishDate", "page", "content", "initPrice", "price", "recommend", "isbn",
						"accountRat", "saleNum" }) {
					b.put(k, info.getProperty(k, ""));
				}
				b.put("picPath", StubServer.host(ex) + "/files/shelf/book/" + id + "/cover.png");
				books.add(b);
			}
		}
		if (shopBooks.isFile()) {
			for (String line : Files.readAllLines(shopBooks.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split("\t");
				if (line.startsWith("#") || f.length < SHOP_FIELDS.length) {
					continue;
				}
				Map<String, Object> b = new LinkedHashMap<>();
				for (int i = 0; i < SHOP_FIELDS.length; i++) {
					b.put(SHOP_FIELDS[i], f[i]);
				}
				b.put("picPath", StubServer.host(ex) + "/files/shop/cover.png");
				books.add(b);
			}
		}
		return books;
	}

	private static Map<String, Object> find(List<Map<String, Object>> books, String id) {
		for (Map<String, Object> b : books) {
			if (b.get("productID").equals(id)) {
				return b;
			}
		}
		return null;
	}

	/** The order with this id placed by this sid, or null. */
	private static Map<String, String> order(StubServer server, String orderId, String sid) {
		for (Map<String, String> row : server.list(ORDERS)) {
			if (row.get("orderID").equals(orderId) && String.valueOf(row.get("sid")).equals(sid)) {
				return row;
			}
		}
		return null;
	}

	private static int number(String s) {
		return (int) number(s, 0);
	}

	private static double number(String s, double otherwise) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return otherwise;
		}
	}
}
