/*
 * Stand-in for the app's outside hosts: the data server (data.example: table feeds, reminder and
 * check-in posts), the news feed (news.example), the banner and thumbnail image hosts and Twitter
 * search (search.twitter.com). One small HTTP server on 127.0.0.1 that works on the files of its
 * data directory (stubs/data); useAsProxy() makes the JDK's HttpURLConnection send every http URL
 * to it, so it sees absolute URIs and tells the hosts apart by them.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	/** feeds answered from the data file <feed>.json */
	private static final Set<String> FILE_FEEDS = Set.of("acts", "acts_info", "performances",
			"places", "clients", "festivals", "trivia", "checkin_locations");

	private final Path dataDir;
	private final HttpServer server;
	private final ExecutorService pool;
	private final int port;
	/** users by FBID: users.json's seed data plus what they posted */
	private final Map<String, User> users = new LinkedHashMap<>();
	/** when users.json changed: the time of the friends' info and of the seed data */
	private final long usersChanged;

	private static class User {
		String fbid, name, pic, token;
		List<String> friends = new ArrayList<>();
		/** performance NID -> time set, kept in the order they came */
		Map<Long, Long> reminders = new LinkedHashMap<>(), checkins = new LinkedHashMap<>();
		/** when this user's reminders or check-ins last changed */
		long changed;
	}

	/** Starts on a free port with the data in stubs/data under the working directory. */
	public static StubServer start() throws IOException {
		return start(Paths.get("stubs", "data"));
	}

	/** Starts on a free port with the data files of dataDir (e.g. a test's edited copy). */
	public static StubServer start(Path dataDir) throws IOException {
		return new StubServer(dataDir);
	}

	private StubServer(Path dir) throws IOException {
		dataDir = dir.toAbsolutePath();
		Path usersFile = dataDir.resolve("users.json");
		usersChanged = Files.getLastModifiedTime(usersFile).toMillis();
		JSONArray all = array(usersFile);
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.optJSONObject(i);
			User u = new User();
			u.fbid = (String) m.opt("FBID");
			u.name = (String) m.opt("NAME");
			u.pic = (String) m.opt("PIC");
			u.token = (String) m.opt("TOKEN");
			JSONArray friends = m.optJSONArray("FRIENDS");
			for (int j = 0; j < friends.length(); j++) u.friends.add((String) friends.opt(j));
			seed(u.reminders, m.optJSONArray("CALENDAR"));
			seed(u.checkins, m.optJSONArray("CHECKINS"));
			u.changed = usersChanged;
			users.put(u.fbid, u);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.start();
		port = server.getAddress().getPort();
	}

	private static void seed(Map<Long, Long> into, JSONArray rows) {
		if (rows == null) return;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.optJSONObject(i);
			into.put(((Number) r.opt("NID")).longValue(), ((Number) r.opt("TIMESTAMP")).longValue());
		}
	}

	/** the JSON array in file f; bad JSON is an IllegalArgumentException */
	private static JSONArray array(Path f) throws IOException {
		try {
			return new JSONArray(Files.readString(f));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public int port() {
		return port;
	}

	/** Points the JDK's http proxy at this server, so every http URL opened comes here. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Stops the server; the proxy settings are cleared when they point at it. */
	public void stop() {
		server.stop(0);
		pool.shutdownNow();
		if ("127.0.0.1".equals(System.getProperty("http.proxyHost"))
				&& String.valueOf(port).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// a proxy-form request names its host; a plain path is a request to this address
			URI uri = ex.getRequestURI();
			String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
			String path = uri.getPath() == null ? "/" : uri.getPath();
			boolean own = host.isEmpty() || host.equals("127.0.0.1") || host.equals("localhost");
			Map<String, String> query = form(uri.getRawQuery());
			if ((host.equals("data.example") || own) && path.startsWith("/api/")) {
				data(ex, path.substring("/api/".length()), query);
			} else if (host.equals("search.twitter.com") || own && path.equals("/search.json")) {
				twitter(ex, query);
			} else if (host.equals("news.example") || own && !isImage(path)) {
				file(ex, dataDir, path);
			} else if (isImage(path)) {
				file(ex, dataDir.resolve("images"), path);
			} else {
				text(ex, 404, "no such host here: " + host);
			}
		} catch (RuntimeException e) {
			text(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private static boolean isImage(String path) {
		return path.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif)");
	}

	/** Answers the file of the path's base name in dir, or 404. */
	private void file(HttpExchange ex, Path dir, String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		Path f = dir.resolve(name);
		if (name.isEmpty() || name.startsWith(".") || !Files.isRegularFile(f)) {
			text(ex, 404, "not found: " + path);
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String type = ext.equals("xml") ? "application/rss+xml; charset=utf-8"
				: ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif"
				: ext.startsWith("jp") ? "image/jpeg" : ext.equals("html") ? "text/html; charset=utf-8"
				: "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f));
	}

	/** The data server: GET <feed>?since=, POST calendar and checkins. */
	private void data(HttpExchange ex, String feed, Map<String, String> query) throws IOException {
		String method = ex.getRequestMethod();
		if (method.equals("POST") && (feed.equals("calendar") || feed.equals("checkins"))) {
			post(ex, feed, query);
			return;
		}
		if (!method.equals("GET")) {
			text(ex, 405, "method not allowed: " + method);
			return;
		}
		long since;
		try {
			since = Long.parseLong(query.getOrDefault("since", "0"));
		} catch (NumberFormatException e) {
			text(ex, 400, "bad since: " + query.get("since"));
			return;
		}
		if (FILE_FEEDS.contains(feed)) {
			Path f = dataDir.resolve(feed + ".json");
			if (!Files.isRegularFile(f)) {
				text(ex, 404, "no data for " + feed);
				return;
			}
			// the whole table when its file changed after since, else nothing new
			json(ex, 200, Files.getLastModifiedTime(f).toMillis() > since ? Files.readString(f) : "[]");
			return;
		}
		if (!Set.of("calendar", "friend_calendar", "friend_info", "friend_checkins").contains(feed)) {
			text(ex, 404, "no feed " + feed);
			return;
		}
		List<Object> rows = new ArrayList<>();
		long changed = 0;
		synchronized (users) {
			User u = user(query);
			if (u == null) {
				text(ex, 403, "unknown user or bad token");
				return;
			}
			if (feed.equals("calendar")) {
				changed = u.changed;
				u.reminders.forEach((nid, ts) -> rows.add(row("NID", nid, "STATE", 2, "TIMESTAMP", ts)));
			} else if (feed.equals("friend_info")) {
				changed = usersChanged;
				for (User f : friends(u)) rows.add(row("FBID", f.fbid, "NAME", f.name, "PIC", f.pic));
			} else {
				for (User f : friends(u)) {
					changed = Math.max(changed, f.changed);
					if (feed.equals("friend_calendar")) {
						f.reminders.forEach((nid, ts) -> rows.add(row("ID", f.fbid + "_" + nid, "NID", nid,
								"FBID", f.fbid, "TIMESTAMP_FAVORITED", ts)));
					} else {
						f.checkins.forEach((nid, ts) -> rows.add(row("NID", nid, "FBID", f.fbid,
								"TIMESTAMP_CHECKEDIN", ts)));
					}
				}
			}
		}
		json(ex, 200, changed > since ? new JSONArray(rows).toString() : "[]");
	}

	/** POST calendar (fbid, token, nid, action=add|remove, timestamp) or checkins (fbid, token, nid, timestamp). */
	private void post(HttpExchange ex, String feed, Map<String, String> query) throws IOException {
		Map<String, String> f = new HashMap<>(query);
		f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		boolean calendar = feed.equals("calendar");
		for (String k : calendar ? new String[] { "fbid", "token", "nid", "action", "timestamp" }
				: new String[] { "fbid", "token", "nid", "timestamp" }) {
			if (f.get(k) == null || f.get(k).isEmpty()) {
				text(ex, 400, "missing " + k);
				return;
			}
		}
		String action = calendar ? f.get("action") : "checkin";
		long nid, ts;
		try {
			nid = Long.parseLong(f.get("nid"));
			ts = Long.parseLong(f.get("timestamp"));
		} catch (NumberFormatException e) {
			text(ex, 400, "nid and timestamp must be numbers");
			return;
		}
		if (calendar && !action.equals("add") && !action.equals("remove")) {
			text(ex, 400, "action must be add or remove");
			return;
		}
		synchronized (users) {
			User u = user(f);
			if (u == null) {
				text(ex, 403, "unknown user or bad token");
				return;
			}
			if (!calendar) u.checkins.put(nid, ts);
			else if (action.equals("add")) u.reminders.put(nid, ts);
			else u.reminders.remove(nid);
			u.changed = System.currentTimeMillis();
		}
		json(ex, 200, new JSONObject(row("status", "ok", "fbid", f.get("fbid"), "nid", nid, "action", action)).toString());
	}

	/** the user named by fbid when token is theirs, else null */
	private User user(Map<String, String> q) {
		User u = users.get(q.get("fbid"));
		return u != null && u.token.equals(q.get("token")) ? u : null;
	}

	private List<User> friends(User u) {
		List<User> l = new ArrayList<>();
		for (String id : u.friends) if (users.containsKey(id)) l.add(users.get(id));
		return l;
	}

	/** Twitter search: the tweets whose text holds q, newest first. */
	private void twitter(HttpExchange ex, Map<String, String> query) throws IOException {
		String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
		List<JSONObject> hits = new ArrayList<>();
		JSONArray all = array(dataDir.resolve("tweets.json"));
		for (int i = 0; i < all.length(); i++) {
			JSONObject t = all.optJSONObject(i);
			if (((String) t.opt("text")).toLowerCase(Locale.ROOT).contains(q)) hits.add(t);
		}
		hits.sort(Comparator.comparingLong((JSONObject t) -> t.isNull("created_at") ? Long.MIN_VALUE
				: ((Number) t.opt("created_at")).longValue()).reversed());
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<Object> results = new ArrayList<>();
		for (JSONObject t : hits) {
			// from_user must come before id_str: the app's parser builds the link from both
			Map<String, Object> r = row("from_user", t.opt("from_user"), "text", t.opt("text"));
			if (!t.isNull("created_at")) r.put("created_at", fmt.format(((Number) t.opt("created_at")).longValue()));
			// on this server's own address: the app fetches avatars with a client that ignores the proxy
			r.put("profile_image_url", "http://127.0.0.1:" + port + "/images/" + t.opt("avatar"));
			r.put("id_str", t.opt("id_str"));
			results.add(r);
		}
		json(ex, 200, new JSONObject(row("results", results)).toString());
	}

	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** the decoded fields of a query string or form body */
	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void json(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}
}
