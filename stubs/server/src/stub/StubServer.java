/*
 * Stand-in for the app's backend (memberapi), which is not to be had: a small working server on 127.0.0.1,
 * built on the JDK's own HTTP server alone. It checks each pkey as the app computes it, keeps what the app
 * sends in an in-memory store and serves its data from files under stubs/server/data.
 *
 * Run from the project root (port defaults to 18080):
 *   javac -d target/stub stubs/server/src/stub/*.java && java -cp target/stub stub.StubServer 18080
 * Tests start it in-process:  StubServer s = StubServer.start(port, dataDir); ... s.stop();
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The constructor fills the routes map through each area's register before binding, and handle
 * looks up the exact request path there. A path with no route that starts with /files/ falls back
 * to a file under dataDir, and any other path gets a 404 JSON answer. Parameters merge the query
 * and then an urlencoded form body, with the body winning on a repeated name. The tables store is
 * guarded by synchronized add and list, which copy rows in and out, so callers never hold a live
 * row.
 */
public class StubServer {

	/** The app's personal_key (asset @chinaacc.com.properties), appended last to every pkey. */
	public static final String PERSONAL_KEY = "ebookpad_key";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** One endpoint: the merged query and form parameters in, the answer out. */
	public interface Route {
		Response answer(Map<String, String> p, HttpExchange ex) throws IOException;
	}

	public static class Response {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final File dataDir;
	private final Map<String, Route> routes = new HashMap<>();
	private final Map<String, List<Map<String, String>>> tables = new HashMap<>();

	private StubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		routes.put("/api/ping", (p, ex) -> json(Map.of("code", "1")));
		// 各业务区的接口
		AppRoutes.register(this);
		ExamRoutes.register(this);
		FaqRoutes.register(this);
		ShelfRoutes.register(this);
		ReadRoutes.register(this);
		ShopRoutes.register(this);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** Adds one endpoint; each area's routes class calls this from its register(server). */
	public void route(String path, Route r) {
		routes.put(path, r);
	}

	public File dataDir() {
		return dataDir;
	}

	public static StubServer start(int port, File dataDir) throws IOException {
		StubServer s = new StubServer(port, dataDir);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port, new File("stubs/server/data"));
		System.out.println("stand-in server on http://127.0.0.1:" + port);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			Route route = routes.get(path);
			Response r;
			if (route != null) {
				r = route.answer(p, ex);
			} else if (path.startsWith("/files/")) {
				r = dataFile(path.substring("/files/".length()));
			} else {
				r = notFound();
			}
			ex.getResponseHeaders().set("Content-Type", r.contentType);
			ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(r.body);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			throw e;
		} finally {
			ex.close();
		}
	}

	/** Query parameters, then form-body parameters over them. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private Response dataFile(String relative) throws IOException {
		File root = dataDir.getCanonicalFile();
		File f = new File(root, relative).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
			return notFound();
		}
		return file(f);
	}

	// ---- answers ----

	public static Response json(Object value) {
		StringBuilder sb = new StringBuilder();
		writeJson(value, sb);
		return new Response(200, "application/json;charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static Response xml(String text) {
		return new Response(200, "text/xml;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static Response file(File f) throws IOException {
		String type = URLConnection.guessContentTypeFromName(f.getName());
		return new Response(200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	public static Response notFound() {
		Response r = json(Map.of("code", "0"));
		return new Response(404, r.contentType, r.body);
	}

	public static Response fail(String msg) {
		return json(Map.of("code", "0", "msg", msg));
	}

	/** Writes maps, collections, strings, numbers, booleans and null as JSON. */
	private static void writeJson(Object v, StringBuilder sb) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				writeJson(String.valueOf(e.getKey()), sb);
				sb.append(':');
				writeJson(e.getValue(), sb);
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			Iterator<?> it = ((Collection<?>) v).iterator();
			while (it.hasNext()) {
				writeJson(it.next(), sb);
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : v.toString().toCharArray()) {
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
			sb.append('"');
		}
	}

	// ---- helpers of the routes ----

	/** The address the app reached this server at, for links in answers. */
	public static String host(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	public static String now() {
		return LocalDateTime.now().format(TIME);
	}

	public static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	public static String readText(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The properties file, null when it does not exist. */
	public static Properties properties(File f) throws IOException {
		if (!f.isFile()) {
			return null;
		}
		Properties info = new Properties();
		try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			info.load(r);
		}
		return info;
	}

	/** 小型JSON解析: 对象为Map, 数组为List, 字符串、数字、true/false 为String, null 及空文本为 null */
	public static Object parseJson(String s) {
		return new JsonReader(s).value();
	}

	private static final class JsonReader {
		private final String s;
		private int i;

		private JsonReader(String s) {
			this.s = s;
		}

		private Object value() {
			ws();
			if (i >= s.length()) {
				return null;
			}
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<>();
				ws();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					ws();
					String key = string();
					ws();
					i++; // ':'
					m.put(key, value());
					ws();
					if (s.charAt(i++) == '}') {
						return m;
					}
				}
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<>();
				ws();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					ws();
					if (s.charAt(i++) == ']') {
						return l;
					}
				}
			}
			if (c == '"') {
				return string();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			return "null".equals(word) ? null : word;
		}

		private String string() {
			i++;
			StringBuilder b = new StringBuilder();
			while (s.charAt(i) != '"') {
				char c = s.charAt(i++);
				if (c == '\\') {
					c = s.charAt(i++);
					switch (c) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(c);
					}
				} else {
					b.append(c);
				}
			}
			i++;
			return b.toString();
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}
	}

	// ---- pkey ----

	public static String md5Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** pkey = md5 of the named parameters' values, in this order, followed by the personal key. */
	public static boolean pkeyOk(Map<String, String> p, String... fieldsInOrder) {
		StringBuilder sb = new StringBuilder();
		for (String f : fieldsInOrder) {
			String v = p.get(f);
			sb.append(v != null ? v : "");
		}
		return rawPkeyOk(p, sb.append(PERSONAL_KEY).toString());
	}

	/** pkey = md5 of the string the caller built (personal key included or not, as the endpoint has it). */
	public static boolean rawPkeyOk(Map<String, String> p, String raw) {
		return md5Hex(raw).equals(p.get("pkey"));
	}

	// ---- store ----

	public synchronized void add(String table, Map<String, String> row) {
		tables.computeIfAbsent(table, t -> new ArrayList<>()).add(new HashMap<>(row));
	}

	/** A copy of the table's rows, in the order added. */
	public synchronized List<Map<String, String>> list(String table) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> row : tables.getOrDefault(table, new ArrayList<>())) {
			rows.add(new HashMap<>(row));
		}
		return rows;
	}
}
