/*
 * Stand-in routes of the app's own calls, for the backend that is not to be had: sign-in (any non-empty name and
 * password signs in, with a stable uid for the name), the majors catalogue (XML), the recommended books of the
 * chosen majors (the bookshelf's sample books, data/shelf/book/<bookId>/book.properties), the recommended apps,
 * the offline allowance, the update check and the feedback (kept in table "feedback").
 *
 * data/app/: classList.xml (majors and their sub-majors), apps.txt (recommended apps, tab-separated),
 * app.properties (latest version, its download address, offline minutes), app_icon.png (icon of the apps).
 */
package stub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class AppRoutes {

	private AppRoutes() {
	}

	static void register(StubServer server) {
		File dir = new File(server.dataDir(), "app");
		File shelfBooks = new File(server.dataDir(), "shelf/book");

		// 登录: pkey = md5(userName + passWord + time + key); 用户名、密码非空即可, uid由用户名决定
		server.route("/api/user/login", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "userName", "passWord", "time")) {
				return StubServer.fail("pkey错误");
			}
			String name = p.getOrDefault("userName", "");
			if (name.isEmpty() || p.getOrDefault("passWord", "").isEmpty()) {
				return StubServer.fail("用户名或密码错误");
			}
			String uid = String.valueOf(100000 + Math.floorMod(name.hashCode(), 900000));
			server.add("login", Map.of("userName", name, "uid", uid));
			return StubServer.json(Map.of("code", "1", "uid", uid, "userName", name, "nick", name));
		});

		// 专业目录(XML): pkey = md5(time + key)
		server.route("/api/major/classList", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "time")) {
				return StubServer.fail("pkey错误");
			}
			return StubServer.xml(StubServer.readText(new File(dir, "classList.xml")));
		});

		// 所选专业的推荐图书: pkey = md5(classIDs + time + key); classIDs 逗号分隔
		server.route("/api/book/recommend", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "classIDs", "time")) {
				return StubServer.fail("pkey错误");
			}
			List<String> classIds = Arrays.asList(p.getOrDefault("classIDs", "").split(","));
			List<Object> books = new ArrayList<>();
			String[] ids = shelfBooks.list();
			if (ids != null) {
				Arrays.sort(ids);
				for (String id : ids) {
					Properties info = StubServer.properties(new File(shelfBooks, id + "/book.properties"));
					if (info != null && classIds.contains(info.getProperty("classID"))) {
						Map<String, Object> b = ShelfRoutes.bookJson(id, info, ex);
						b.put("accountRat", info.getProperty("accountRat", ""));
						books.add(b);
					}
				}
			}
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("code", "1");
			r.put("recommendList", books);
			return StubServer.json(r);
		});

		// 推荐应用(完整地址): pkey = md5(time + appKey + login_personal_key)
		server.route("/recommendApps", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "time", "appKey")) {
				return StubServer.fail("pkey错误");
			}
			List<Object> apps = new ArrayList<>();
			for (String line : StubServer.readText(new File(dir, "apps.txt")).split("\n")) {
				String[] f = line.split("\t");
				if (line.startsWith("#") || f.length < 8) {
					continue;
				}
				Map<String, Object> app = new LinkedHashMap<>();
				app.put("recomid", f[0]);
				app.put("appPackageName", f[1]);
				app.put("appName", f[2]);
				app.put("appNameRecommend", f[3]);
				app.put("platform", f[4]);
				app.put("siteName", f[5]);
				app.put("downloadlink", f[6]);
				app.put("appUrl", StubServer.host(ex) + "/files/app/app_icon.png");
				app.put("orderShow", Integer.parseInt(f[7].trim()));
				apps.add(app);
			}
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("code", "1");
			r.put("preTime", p.getOrDefault("time", ""));
			r.put("reccommendList", apps);
			return StubServer.json(r);
		});

		// 允许离线使用的分钟数: pkey = md5(time + key)
		server.route("/offlineTime", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "time")) {
				return StubServer.fail("pkey错误");
			}
			return StubServer.json(Map.of("code", "1",
					"result", StubServer.properties(new File(dir, "app.properties")).getProperty("offlineTime")));
		});

		// 检查更新: 返回最新版本和下载地址
		server.route("/appVersion", (p, ex) -> {
			Properties app = StubServer.properties(new File(dir, "app.properties"));
			return StubServer.json(Map.of("code", "1", "version", app.getProperty("version"),
					"downloadUrl", app.getProperty("downloadUrl")));
		});

		// 问题反馈: pkey = md5(time + key); 内容6~300字, 联系方式可空
		server.route("/feedback", (p, ex) -> {
			if (!StubServer.pkeyOk(p, "time")) {
				return StubServer.fail("pkey错误");
			}
			String content = p.getOrDefault("content", "");
			if (content.length() < 6 || content.length() > 300) {
				return StubServer.fail("反馈内容应为6~300字");
			}
			server.add("feedback", Map.of("content", content, "contact", p.getOrDefault("contact", ""),
					"time", p.getOrDefault("time", "")));
			return StubServer.json(Map.of("code", "1"));
		});
	}
}
