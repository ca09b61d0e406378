// Stand-in for the artist's app server and its push relay (stubs/server): JDK only, run as `java stubs/server/Server.java`.

import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

public class Server {

	static final Path ROOT = Paths.get(System.getProperty("server.root", "."));
	static final Path DATA = ROOT.resolve("stubs/server/data");
	static final Path KEYSTORE = ROOT.resolve("target/server.p12");
	static final String PASS = "changeit";
	static final String[] TREES = {"/web/artist/", "/web/artistapp/", "/web/demoartist/", "/web/sampleartist/"};
	static final String[] KINDS = {"", "a", "t", "v"}; // vote kinds: 1 album, 2 track, 3 video

	static class User {
		int id, online, artist;
		String email, pwd, provider = "";
		Map<String, Object> info = new LinkedHashMap<>();
		Map<String, Object> prefs = new LinkedHashMap<>(Map.of("chatActive", 1, "statusPublic", 1, "newsletterOn", 0, "chatPush", 2, "chatPrivate", 1));
		Set<Integer> myMusic = new LinkedHashSet<>();
		Map<Integer, String> friends = new LinkedHashMap<>(); // friend id -> since
		List<Map<String, Object>> hidden = new ArrayList<>();
	}

	static Map<String, Object> catalogue, ads, interstitial;
	/**
	 * All state lives in memory and is rebuilt from the data files at each start; handle and the
	 * reminder task change it only under the Server class lock.
	 */
	static final Map<Integer, User> users = new LinkedHashMap<>();
	/**
	 * Unlike Firebase Cloud Messaging, which issues registration tokens, any non-empty string a
	 * client sends is taken as a token here; 0 marks a device not yet tied to a user.
	 */
	static final Map<String, Integer> tokens = new LinkedHashMap<>(); // device token -> user id (0 unknown)
	/**
	 * Replaces push delivery: each token's data messages wait here in order until the device polls
	 * /push/queue, so nothing reaches a device that never polls.
	 */
	static final Map<String, List<Map<String, String>>> queues = new HashMap<>();
	static final List<Map<String, Object>> chat = new ArrayList<>();
	static final Map<String, byte[]> uploads = new ConcurrentHashMap<>(); // path relative to /web/ or the artist tree
	static final Map<String, int[]> sizes = new HashMap<>();
	static final Map<String, Integer> votes = new HashMap<>(); // "user/kind/id" -> vote
	static final Map<String, Integer> plays = new HashMap<>(); // "t/id" or "v/id" -> start count
	static final Map<String, Long> millis = new HashMap<>();
	static final Map<String, List<Map<String, Object>>> records = new LinkedHashMap<>();
	static final Map<String, ScheduledFuture<?>> reminders = new HashMap<>();
	static final Map<String, List<Map<Integer, Integer>>> ranks = new HashMap<>(); // list -> [current, before]
	static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
	static int nextMsg = 1, nextUpload = 1, nextCard = 1, adTurn;

	public static void main(String[] args) throws Exception {
		// Catalogue, ads, interstitial and users come only from the JSON files under DATA; user
		// ids follow the order of users.json, starting at 1.
		catalogue = obj(parse(read(DATA.resolve("catalogue.json"))));
		ads = obj(parse(read(DATA.resolve("ads.json"))));
		interstitial = obj(parse(read(DATA.resolve("interstitial.json"))));
		for (Object o : (List<?>) parse(read(DATA.resolve("users.json")))) {
			Map<String, Object> m = obj(o);
			User u = newUser(str(m.get("email")), str(m.get("pwd")), str(m.get("Name")));
			u.info.put("Town", str(m.get("Town")));
			u.artist = num(m.get("artist"));
		}
		HttpHandler h = Server::handle;
		Executor pool = Executors.newCachedThreadPool();
		SSLContext ssl = ssl(); // before binding, so that a listening port means the key store is there
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", h);
		https.setExecutor(pool);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", h);
		http.setExecutor(pool);
		https.start();
		http.start();
		System.out.println("Server: https://127.0.0.1:443 and http://127.0.0.1:80, data " + DATA.toAbsolutePath());
	}

	/** The key store with a self-signed certificate for every host in stubs/hosts, made at the first start. */
	static SSLContext ssl() throws Exception {
		// The certificate is self-signed and made once with the JDK's keytool, so a device or
		// emulator accepts it only after trusting it; the key store is reused afterwards, so hosts
		// added to stubs/hosts need target/server.p12 deleted first.
		if (!Files.exists(KEYSTORE)) {
			StringBuilder san = new StringBuilder("ip:127.0.0.1");
			for (String l : Files.readAllLines(ROOT.resolve("stubs/hosts"))) {
				String[] f = l.replaceAll("#.*", "").trim().split("\\s+");
				for (int i = 1; i < f.length; i++) if (f[i].endsWith(".example")) san.append(",dns:").append(f[i]);
			}
			Files.createDirectories(KEYSTORE.getParent());
			// keytool writes to a fresh path in the same folder and the result is moved into place
			// atomically, so an interrupted first start leaves no half-written key store to be
			// loaded later.
			Path tmp = Files.createTempFile(KEYSTORE.getParent(), "server", ".p12");
			Files.delete(tmp);
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=appserver.example", "-ext", "SAN=" + san, "-keystore", tmp.toString(), "-storetype", "PKCS12",
					"-storepass", PASS, "-keypass", PASS).inheritIO().start();
			if (p.waitFor() != 0) throw new IOException("keytool failed");
			Files.move(tmp, KEYSTORE, StandardCopyOption.ATOMIC_MOVE);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(KEYSTORE)) { ks.load(in, PASS.toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---- requests ----

	static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.endsWith(".php") || path.startsWith("/push/") || path.startsWith("/admin/")) {
				Map<String, String> p = new HashMap<>();
				Map<String, byte[]> files = new HashMap<>();
				// update_profile builds its query raw: a '+' there is a plus, not a space
				form(ex.getRequestURI().getRawQuery(), p, name.equals("update_profile.php"));
				String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				if (type.startsWith("multipart/")) multipart(body, type, p, files);
				else form(new String(body, StandardCharsets.ISO_8859_1), p, false);
				String reply;
				synchronized (Server.class) {
					Object r = api(path, name.replace(".php", ""), p, files);
					reply = r == null ? null : r instanceof String ? (String) r : json(r);
				}
				if (reply == null) send(ex, 404, "{\"code\":404}".getBytes(), "application/json");
				else send(ex, 200, reply.getBytes(StandardCharsets.US_ASCII), "application/json");
			} else {
				file(ex, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "{\"code\":500}".getBytes(), "application/json");
		}
	}

	static void form(String s, Map<String, String> into, boolean keepPlus) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			if (keepPlus) v = v.replace("+", "%2B");
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static void multipart(byte[] body, String type, Map<String, String> into, Map<String, byte[]> files) {
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) continue;
			String headers = part.substring(0, head), content = part.substring(head + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			String n = headers.replaceAll("(?s).*[; ]name=\"([^\"]*)\".*", "$1");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) files.put(n, bytes);
			else into.put(n, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
	}

	/** Static files: the artist tree under its prefixes, uploads, pictures under /web/ and /web/apis/, promo files. */
	static void file(HttpExchange ex, String path) throws IOException {
		byte[] b = null;
		if (!path.contains("..")) {
			String rel = null;
			for (String t : TREES) if (path.startsWith(t)) rel = path.substring(t.length());
			if (rel != null) b = uploads.containsKey(rel) ? uploads.get(rel) : bytes(DATA.resolve("artist").resolve(rel));
			else if (path.startsWith("/web/")) b = uploads.get(path.substring(path.startsWith("/web/apis/") ? 10 : 5));
			else if (path.startsWith("/promo/")) b = bytes(DATA.resolve("promo").resolve(path.substring(7)));
			else if (path.matches("/share/[^/]+/ecard/\\d+")) b = uploads.get("ecards/sent/" + path.replaceAll(".*/", "") + ".jpg");
		}
		if (b == null) { send(ex, 404, "Not found".getBytes(), "text/plain"); return; }
		String ext = path.replaceAll(".*\\.", "");
		String type = Map.of("jpg", "image/jpeg", "png", "image/png", "mp3", "audio/mpeg", "mp4", "video/mp4", "html", "text/html", "txt", "text/plain").getOrDefault(ext, "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=(\\d+-\\d*|-\\d+)")) {
			String[] r = range.substring(6).split("-", -1);
			long n = b.length, from = r[0].isEmpty() ? n - Long.parseLong(r[1]) : Long.parseLong(r[0]);
			long to = r[0].isEmpty() || r[1].isEmpty() ? n - 1 : Math.min(Long.parseLong(r[1]), n - 1);
			if (from < 0 || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
				send(ex, 416, new byte[0], type);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + n);
			send(ex, 206, Arrays.copyOfRange(b, (int) from, (int) to + 1), type);
			return;
		}
		send(ex, 200, b, type);
	}

	// ---- the endpoints ----

	static Object api(String path, String name, Map<String, String> p, Map<String, byte[]> files) throws Exception {
		if (path.startsWith("/push/")) return push(name, p);
		// what the server keeps, for tests: kind = users, logs, feedback, recoveries, spam, upstream, watch, plays, listened
		if (path.equals("/admin/records"))
			return Map.of("records", "users".equals(p.get("kind")) ? usersRecord() : records.getOrDefault(p.getOrDefault("kind", ""), List.of()));
		// a user's devices go quiet, for tests: friends get push 24 (status 0) until the user's next request
		if (path.equals("/admin/offline")) return offline(users.get(num(p.get("user"))));
		User u = users.get(num(p.getOrDefault("user_id", p.get("user"))));
		// Any request with user_id, and get_db, marks the user online and tells their friends;
		// nothing here times out, so only /admin/offline sets them offline again.
		if (u != null && (p.containsKey("user_id") || name.equals("get_db"))) touch(u);
		switch (name) {
			case "add_user": return addUser(p);
			case "login_user": return login(p);
			case "pwd_recover": return recover(p.getOrDefault("email", ""));
			case "get_db": return getDb(u, "true".equals(p.get("first")));
			case "get_ranks_update": return ranks();
			case "getUserInfo":
				return Map.of("aboutme", u == null || num(u.prefs.get("statusPublic")) == 0 ? "" : u.info.get("AboutMe"));
			case "logFromAndroid": record("logs", p, "user_id", "log"); return ok();
			case "send_advice":
				Map<String, Object> f = record("feedback", p, "which", "user_id");
				for (String k : new String[]{"text", "object"})
					f.put(k, new String(Base64.getMimeDecoder().decode(p.getOrDefault(k, "")), Charset.defaultCharset()));
				return ok();
			case "uploadChatContentVideo": return uploadVideo(p, files);
			case "update_profile": return u == null ? "Code400" : updateProfile(u, p);
		}
		if (u == null) return code(400);
		switch (name) {
			case "uploadProfilePic": {
				String rel = store("profile/" + u.id + "_" + nextUpload++ + ".jpg", p.get("picImage"));
				if (rel == null) return code(400);
				u.info.put("ProfilePicUrl", rel);
				return Map.of("URL", rel);
			}
			case "uploadChatContent": {
				String rel = store("chat/" + nextUpload++ + ".jpg", p.get("picImage"));
				return rel == null ? code(400) : Map.of("URL", rel);
			}
			case "uploadEcard": {
				int id = nextCard++;
				return store("ecards/sent/" + id + ".jpg", p.get("picImage")) == null ? code(400) : Map.of("Card_ID", String.valueOf(id));
			}
			case "sendGlobalMessage": return message(u, null, p);
			case "sendPrivateMessage": {
				User to = users.get(num(p.get("receiver")));
				return to == null ? code(400) : message(u, to, p);
			}
			case "sendPrivateDisabled": queue(null, num(p.get("receiver")), data("action", 54)); return ok();
			case "sendMakeFriend": {
				User fr = users.get(num(p.get("friend_id")));
				if (fr == null || fr == u) return code(400);
				u.friends.put(fr.id, now());
				queue(null, u.id, data("action", 27, "name", fr.info.get("Name"), "user", fr.id, "town", fr.info.get("Town"),
						"path", fr.info.get("ProfilePicUrl"), "status", fr.online, "since", u.friends.get(fr.id)));
				return ok();
			}
			case "sendDeleteFriend":
				u.friends.remove(num(p.get("friend_id")));
				queue(null, u.id, data("action", 38, "oldFriend", num(p.get("friend_id"))));
				return ok();
			case "sendSpamReport": record("spam", p, "user_id", "msg_id", "class"); return ok();
			case "sendAndSaveVote": votes.put(u.id + "/" + num(p.get("kind")) + "/" + num(p.get("release_id")), num(p.get("vote"))); return ok();
			case "deleteVote": votes.remove(u.id + "/" + num(p.get("kind")) + "/" + num(p.get("release_id"))); return ok();
			case "sendAudioClickLog":
				plays.merge("t/" + num(p.get("track_id")), 1, Integer::sum);
				record("plays", p, "user_id", "track_id");
				return ok();
			case "sendVideoClickLog": plays.merge("v/" + num(p.get("video_id")), 1, Integer::sum); return ok();
			case "sendAudioLog":
				millis.merge("t/" + num(p.get("track_id")), (long) num(p.get("millis")), Long::sum);
				record("listened", p, "user_id", "track_id", "millis");
				return ok();
			case "sendVideoLog":
				millis.merge("v/" + num(p.get("video_id")), (long) num(p.get("millis")), Long::sum);
				record("watch", p, "video_id", "millis");
				return ok();
			case "sendSetTourNotification": return reminder(u, num(p.get("tour_id")), p.getOrDefault("when", ""));
			case "sendUnSetTourNotification": {
				ScheduledFuture<?> r = reminders.remove(u.id + "/" + num(p.get("tour_id")));
				if (r != null) r.cancel(false);
				return ok();
			}
			case "sendPicUrlUpdate": u.info.put("ProfilePicUrl", p.getOrDefault("pic_url", "")); return ok();
			case "sendFirebaseIDToServer":
				if (p.getOrDefault("token", "").isEmpty()) return code(400);
				tokens.put(p.get("token"), u.id);
				return ok();
			case "updatePreferences":
				for (String k : u.prefs.keySet()) if (p.containsKey(k)) u.prefs.put(k, num(p.get(k)));
				return ok();
		}
		return null;
	}

	static Object addUser(Map<String, String> p) {
		String email = p.getOrDefault("email", ""), pwd = p.getOrDefault("pwd", "");
		boolean social = pwd.equals("GOOGLE") || pwd.equals("FACEBOOK");
		User u = byEmail(email);
		if (u != null && !social) return code(300);
		if (email.isEmpty()) return code(400);
		if (u == null) {
			u = newUser(email, social ? null : pwd, p.getOrDefault("name", "").replace("%20", " "));
			if (social) u.provider = pwd;
		}
		return new LinkedHashMap<>(Map.of("code", 200, "user_id", String.valueOf(u.id)));
	}

	static Object login(Map<String, String> p) {
		User u = byEmail(p.getOrDefault("email", ""));
		if (u == null || u.pwd == null || !u.pwd.equals(p.get("pwd"))) return code(301);
		touch(u);
		String pic = str(u.info.get("ProfilePicUrl"));
		Map<String, Object> m = code(200);
		m.put("user_id", String.valueOf(u.id));
		m.put("user_name", u.info.get("Name"));
		m.put("pic_path", pic.contains("http") ? "" : pic);
		return m;
	}

	static Object recover(String email) {
		User u = byEmail(email);
		if (u == null || u.pwd == null) return code(400);
		// The new password goes nowhere but the recoveries record, which tests read through
		// /admin/records.
		u.pwd = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);
		record("recoveries", Map.of("email", u.email, "user_id", String.valueOf(u.id), "password", u.pwd));
		return code(200);
	}

	static Object getDb(User u, boolean first) {
		Map<String, Object> db = new LinkedHashMap<>(catalogue);
		List<Object> tracks = new ArrayList<>();
		for (Object o : (List<?>) catalogue.get("tracks")) {
			Map<String, Object> t = new LinkedHashMap<>(obj(o));
			t.put("Ascolti", listens(t));
			tracks.add(t);
		}
		db.put("tracks", tracks);
		if (first) db.put("interstitial", interstitial);
		List<Object> global = new ArrayList<>(), priv = new ArrayList<>(), friends = new ArrayList<>();
		for (Map<String, Object> m : chat) {
			int to = num(m.get("Receiver"));
			if (to == 0) global.add(row(m, "Msg_ID", "Text", "ContentUrl", "WhenStamp", "Sender", "fromArtist", "ProfilePicUrl", "Name", "isAd", "picHeight", "picWidth"));
			else if (u != null && (to == u.id || num(m.get("Sender")) == u.id))
				priv.add(row(m, "Msg_ID", "Text", "ContentUrl", "WhenStamp", "Sender", "Receiver", "fromArtist", "ProfilePicUrl", "picHeight", "picWidth"));
		}
		db.put("my_music", u == null ? List.of() : new ArrayList<>(u.myMusic));
		if (u != null) {
			db.put("userInfo", u.info);
			db.put("preferences", u.prefs);
			for (Map.Entry<Integer, String> e : u.friends.entrySet()) {
				User fr = users.get(e.getKey());
				friends.add(Map.of("Name", fr.info.get("Name"), "User_ID", fr.id, "Town", fr.info.get("Town"),
						"ProfilePicUrl", fr.info.get("ProfilePicUrl"), "Status", fr.online, "Since", e.getValue()));
			}
		}
		db.put("global_chat", global);
		db.put("private_chat", priv);
		db.put("friends", friends);
		db.put("hidden_chat", u == null ? List.of() : u.hidden);
		return db;
	}

	/** Averages of the votes received and the six top lists, each with its trend against the list before it changed. */
	@SuppressWarnings("unchecked")
	static Object ranks() {
		Map<String, Object> out = new LinkedHashMap<>();
		String[] ids = {"", "Album_ID", "Track_ID", "Video_ID"};
		Map<String, double[]> sum = new TreeMap<>(); // "kind/id" -> {total, count}
		for (Map.Entry<String, Integer> e : votes.entrySet()) {
			String key = e.getKey().substring(e.getKey().indexOf('/') + 1);
			double[] s = sum.computeIfAbsent(key, k -> new double[2]);
			s[0] += e.getValue();
			s[1]++;
		}
		Map<Integer, List<double[]>> voted = new HashMap<>(); // kind -> {id, average, count}
		for (int k = 1; k <= 3; k++) {
			out.put(KINDS[k] + "_vote", new ArrayList<>());
			voted.put(k, new ArrayList<>());
		}
		for (Map.Entry<String, double[]> e : sum.entrySet()) {
			String[] kv = e.getKey().split("/");
			int kind = Integer.parseInt(kv[0]), id = Integer.parseInt(kv[1]);
			if (kind < 1 || kind > 3) continue;
			double avg = Math.round(e.getValue()[0] / e.getValue()[1] * 10) / 10.0;
			((List<Object>) out.get(KINDS[kind] + "_vote")).add(Map.of(ids[kind], id, "Vote", avg));
			voted.get(kind).add(new double[]{id, avg, e.getValue()[1]});
		}
		Map<Integer, Double> albumPlays = new HashMap<>();
		List<double[]> tracks = new ArrayList<>(), videos = new ArrayList<>();
		for (Object o : (List<?>) catalogue.get("tracks")) {
			Map<String, Object> t = obj(o);
			double n = listens(t);
			tracks.add(new double[]{num(t.get("Track_ID")), n});
			albumPlays.merge(num(t.get("Album_ID")), n, Double::sum);
		}
		List<double[]> albums = new ArrayList<>();
		albumPlays.forEach((id, n) -> albums.add(new double[]{id, n}));
		for (Object o : (List<?>) catalogue.get("videos")) {
			int id = num(obj(o).get("Video_ID"));
			if (plays.containsKey("v/" + id)) videos.add(new double[]{id, plays.get("v/" + id)});
		}
		top(out, "a_most_voted", ids[1], voted.get(1));
		top(out, "t_most_voted", ids[2], voted.get(2));
		top(out, "v_most_voted", ids[3], voted.get(3));
		top(out, "a_most_listened", ids[1], albums);
		top(out, "t_most_listened", ids[2], tracks);
		top(out, "v_most_watched", ids[3], videos);
		return out;
	}

	/** A track's plays: the catalogue's base count plus the starts logged here. */
	static int listens(Map<String, Object> track) {
		return num(track.get("Ascolti")) + plays.getOrDefault("t/" + num(track.get("Track_ID")), 0);
	}

	static void top(Map<String, Object> out, String list, String idKey, List<double[]> items) {
		items.removeIf(i -> i[0] == 0 || i[1] <= 0);
		items.sort((a, b) -> a[1] != b[1] ? Double.compare(b[1], a[1]) : a.length > 2 && a[2] != b[2] ? Double.compare(b[2], a[2]) : Double.compare(a[0], b[0]));
		Map<Integer, Integer> spots = new LinkedHashMap<>();
		for (int i = 0; i < items.size() && i < 10; i++) spots.put((int) items.get(i)[0], i + 1);
		List<Map<Integer, Integer>> hist = ranks.computeIfAbsent(list, k -> new ArrayList<>(List.of(Map.of(), Map.of())));
		if (!hist.get(0).equals(spots)) { hist.set(1, hist.get(0)); hist.set(0, spots); }
		List<Object> rows = new ArrayList<>();
		spots.forEach((id, spot) -> {
			Integer was = hist.get(1).get(id);
			rows.add(Map.of(idKey, id, "Spot", spot, "Trend", was == null || was.equals(spot) ? 0 : spot < was ? 2 : 1));
		});
		out.put(list, rows);
	}

	static Object updateProfile(User u, Map<String, String> p) {
		String email = p.get("email");
		User owner = email == null ? null : byEmail(email);
		if (owner != null && owner != u) return "Code400";
		String[][] map = {{"stato", "State"}, {"regione", "Region"}, {"town", "Town"}, {"age", "Age"}, {"sex", "Sex"}, {"email", "Email"}, {"aboutme", "AboutMe"}};
		for (String[] m : map) if (p.containsKey(m[0])) u.info.put(m[1], p.get(m[0]));
		if (p.containsKey("nome")) u.info.put("Name", p.get("nome") + (p.containsKey("cognome") ? " " + p.get("cognome") : ""));
		if (email != null) u.email = email;
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("nome", u.info.get("Name"));
		for (String[] m : map) r.put(m[1].equals("Email") ? "email" : m[1], u.info.get(m[1]));
		return r;
	}

	static Object uploadVideo(Map<String, String> p, Map<String, byte[]> files) throws IOException {
		String payload = p.getOrDefault("payload", "");
		User u = users.get(num(payload.substring(payload.lastIndexOf('-') + 1)));
		if (u == null || files.get("content") == null) return code(400);
		String base = "chat/" + nextUpload++;
		uploads.put(base + ".mp4", files.get("content"));
		String frame = p.getOrDefault("frame", "");
		// A missing or invalid frame is replaced by a fixed picture read from the data folder.
		if (store(base + "_framePic.jpg", frame) == null) store(base + "_framePic.jpg", Base64.getEncoder().encodeToString(bytes(DATA.resolve("artist/videos/1.jpg"))));
		return Map.of("FrameUrl", base + "_framePic.jpg");
	}

	/** A chat message: stored, then pushed (25 to every device, or 31 to both parties). */
	static Object message(User from, User to, Map<String, String> p) {
		String url = p.getOrDefault("url", ""), stamp = now();
		// Only images stored through store have a measured size; any other non-empty URL is
		// reported as 100 by 100.
		int[] wh = url.isEmpty() ? new int[]{0, 0} : sizes.getOrDefault(url, new int[]{100, 100});
		Map<String, Object> m = new LinkedHashMap<>();
		int id = nextMsg++;
		m.putAll(Map.of("Msg_ID", id, "Text", p.getOrDefault("text", ""), "ContentUrl", url, "WhenStamp", stamp, "Sender", from.id,
				"Receiver", to == null ? 0 : to.id, "fromArtist", from.artist, "ProfilePicUrl", from.info.get("ProfilePicUrl"), "Name", from.info.get("Name"), "isAd", 0));
		m.put("picHeight", wh[1]);
		m.put("picWidth", wh[0]);
		chat.add(m);
		Map<String, String> d = data("msg_id", id, "text", m.get("Text"), "url", url, "timeStamp", stamp, "sender", from.id, "fromArtist", from.artist,
				"profilePic", m.get("ProfilePicUrl"), "picHeight", wh[1], "picWidth", wh[0]);
		if (to == null) {
			d.putAll(data("action", 25, "senderName", m.get("Name"), "isAd", 0));
			for (String t : tokens.keySet()) queue(t, 0, d);
		} else {
			d.putAll(data("action", 31, "receiver", to.id));
			queue(null, from.id, d);
			if (to != from) queue(null, to.id, d);
		}
		return ok();
	}

	/** sendSetTourNotification: push 10 to the user's devices at "yyyy-M-dhH:m" (device-local, here the server's zone). */
	static Object reminder(User u, int tourId, String when) {
		Map<String, Object> tour = null;
		for (Object o : (List<?>) catalogue.get("tours")) if (num(obj(o).get("Tour_ID")) == tourId) tour = obj(o);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d'h'H:m");
		f.setLenient(false);
		Date at;
		try { at = f.parse(when); } catch (Exception e) { at = null; }
		if (tour == null || at == null) return code(400);
		Map<String, String> d = data("action", 10, "tour_id", tourId, "title", "Promemoria concerto",
				"text", "<b>" + tour.get("Indirizzo_A") + "</b> - " + tour.get("Indirizzo_B") + ", " + tour.get("WhenStamp"));
		String key = u.id + "/" + tourId;
		// Reminders run on the in-process daemon timer, so they are lost when the server stops;
		// setting the same tour again cancels the earlier one.
		ScheduledFuture<?> old = reminders.put(key, timer.schedule(() -> {
			synchronized (Server.class) { reminders.remove(key); queue(null, u.id, d); }
		}, Math.max(0, at.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
		if (old != null) old.cancel(false);
		return ok();
	}

	// ---- pushes ----

	static Object push(String name, Map<String, String> p) {
		String token = p.getOrDefault("token", "");
		switch (name) {
			// A poll hands back the token's waiting messages once and drops them, so a second poll
			// gives an empty list until something new is queued; an unknown token gets an empty
			// list.
			case "queue": {
				List<Map<String, String>> q = queues.getOrDefault(token, new ArrayList<>());
				queues.remove(token);
				return new ArrayList<>(q);
			}
			// A test hook for injecting pushes: every field except token, user and all becomes the
			// data, queued for each known token when all is present, else for the given token or
			// every device of user.
			case "send": {
				Map<String, String> d = new LinkedHashMap<>(p);
				d.keySet().removeAll(List.of("token", "user", "all"));
				if (p.containsKey("all")) for (String t : tokens.keySet()) queue(t, 0, d);
				else queue(p.containsKey("token") ? token : null, num(p.get("user")), d);
				return ok();
			}
			// Device-to-server messages arrive as a plain form instead of through Firebase; the
			// token is bound to user_id when that user exists, otherwise kept as unknown without
			// replacing an earlier binding.
			case "upstream": {
				User u = users.get(num(p.get("user_id")));
				if (!token.isEmpty()) {
					if (u != null) tokens.put(token, u.id);
					else tokens.putIfAbsent(token, 0);
				}
				if (u != null) touch(u);
				record("upstream", p);
				int action = num(p.get("action"));
				// Ad requests are answered at once from ads.json: 33 gets an audio ad as action
				// 35, 34 a video ad as 36, each at index adTurn modulo the list size; one counter
				// serves both kinds, so audio, video, audio requests read audio items 0 and 2
				// modulo the audio list's size.
				if (action == 33 || action == 34) {
					List<?> list = (List<?>) ads.get(action == 33 ? "audio" : "video");
					Map<String, String> d = data("action", action == 33 ? 35 : 36);
					obj(list.get(adTurn++ % list.size())).forEach((k, v) -> d.put(k, str(v)));
					queue(token, 0, d);
				} else if (u != null && action == 70) {
					u.hidden.add(Map.of("Msg_ID", num(p.get("msg_id")), "Class", num(p.get("class"))));
				} else if (u != null && action == 73) {
					u.myMusic.add(num(p.get("track_id")));
				} else if (u != null && action == 74) {
					u.myMusic.remove(num(p.get("track_id")));
				}
				return ok();
			}
		}
		return null;
	}

	/** Queues a data message for one token, or for every device of a user. */
	static void queue(String token, int user, Map<String, String> d) {
		// Each queued message is a copy of d, so one map can be queued to many tokens; a user
		// without any bound token receives nothing and no error is reported.
		if (token != null && !token.isEmpty()) queues.computeIfAbsent(token, k -> new ArrayList<>()).add(new LinkedHashMap<>(d));
		else tokens.forEach((t, id) -> { if (id == user) queue(t, 0, d); });
	}

	/** A user seen active goes online; everyone listing them as a friend gets push 24. */
	static void touch(User u) {
		if (u.online == 1) return;
		u.online = 1;
		for (User o : users.values()) if (o.friends.containsKey(u.id)) queue(null, o.id, data("action", 24, "status", 1, "user", u.id));
	}

	static Object offline(User u) {
		if (u == null) return code(400);
		u.online = 0;
		for (User o : users.values()) if (o.friends.containsKey(u.id)) queue(null, o.id, data("action", 24, "status", 0, "user", u.id));
		return ok();
	}

	// ---- helpers ----

	static User newUser(String email, String pwd, String name) {
		User u = new User();
		u.id = users.size() + 1;
		u.email = email;
		u.pwd = pwd;
		for (String k : new String[]{"Name", "Email", "AboutMe", "Age", "ProfilePicUrl", "Region", "Sex", "Town", "State"}) u.info.put(k, "");
		u.info.put("Name", name);
		u.info.put("Email", email);
		users.put(u.id, u);
		return u;
	}

	static User byEmail(String email) {
		for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	/** Stores a Base64 JPEG upload (line breaks allowed) and its pixel size; null when it isn't one. */
	static String store(String rel, String b64) {
		byte[] b;
		try { b = Base64.getMimeDecoder().decode(b64 == null ? "" : b64); } catch (IllegalArgumentException e) { return null; }
		int[] wh = jpegSize(b);
		if (wh[0] <= 0 || wh[1] <= 0) return null;
		uploads.put(rel, b);
		sizes.put(rel, wh);
		return rel;
	}

	/** Width and height from a JPEG's SOF header. */
	static int[] jpegSize(byte[] b) {
		int i = 2;
		if (b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) return new int[2];
		while (i + 8 < b.length) {
			if ((b[i] & 0xFF) != 0xFF) { i++; continue; }
			int m = b[i + 1] & 0xFF;
			if (m == 0xFF || m == 0x01 || (m >= 0xD0 && m <= 0xD8)) { i += m == 0xFF ? 1 : 2; continue; }
			if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC)
				return new int[]{(b[i + 7] & 0xFF) << 8 | b[i + 8] & 0xFF, (b[i + 5] & 0xFF) << 8 | b[i + 6] & 0xFF};
			i += 2 + ((b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF);
		}
		return new int[2];
	}

	static Map<String, Object> record(String kind, Map<String, ?> p, String... keys) {
		Map<String, Object> r = new LinkedHashMap<>();
		if (keys.length == 0) r.putAll(p);
		for (String k : keys) r.put(k, p.get(k) == null ? "" : p.get(k));
		r.put("when", now());
		records.computeIfAbsent(kind, k -> new ArrayList<>()).add(r);
		return r;
	}

	static List<Object> usersRecord() {
		List<Object> l = new ArrayList<>();
		for (User u : users.values())
			l.add(Map.of("user_id", u.id, "email", u.email, "provider", u.provider, "online", u.online, "userInfo", u.info, "preferences", u.prefs,
					"tokens", tokens.entrySet().stream().filter(e -> e.getValue() == u.id).map(Map.Entry::getKey).toList()));
		return l;
	}

	static Map<String, Object> row(Map<String, Object> m, String... keys) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String k : keys) r.put(k, m.get(k));
		return r;
	}

	static Map<String, String> data(Object... kv) {
		Map<String, String> d = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) d.put((String) kv[i], str(kv[i + 1]));
		return d;
	}

	static Map<String, Object> code(int c) { return new LinkedHashMap<>(Map.of("code", c)); }

	static Map<String, Object> ok() { return code(200); }

	static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	static String str(Object o) { return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : o.toString(); }

	static int num(Object o) {
		try { return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(str(o).trim()); } catch (NumberFormatException e) { return 0; }
	}

	static String read(Path f) throws IOException { return Files.readString(f, StandardCharsets.UTF_8); }

	static byte[] bytes(Path f) throws IOException { return Files.isRegularFile(f) ? Files.readAllBytes(f) : null; }

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }

	// ---- JSON: out as ASCII with \\u escapes and no null; in, a small parser for the data files ----

	static String json(Object o) {
		StringBuilder s = new StringBuilder();
		if (o instanceof Map) {
			s.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) s.append(s.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
			return s.append('}').toString();
		}
		if (o instanceof Collection) {
			s.append('[');
			for (Object e : (Collection<?>) o) s.append(s.length() > 1 ? "," : "").append(json(e));
			return s.append(']').toString();
		}
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		s.append('"');
		for (char c : str(o).toCharArray()) {
			if (c == '"' || c == '\\') s.append('\\').append(c);
			else if (c < 0x20 || c > 0x7E) s.append(String.format("\\u%04x", (int) c));
			else s.append(c);
		}
		return s.append('"').toString();
	}

	static Object parse(String s) { return new Object() {
		int i;

		Object value() {
			while (Character.isWhitespace(s.charAt(i))) i++;
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				for (i++; skip() != '}'; ) {
					String k = (String) value();
					skip();
					i++;
					m.put(k, value());
					if (skip() == ',') i++;
				}
				i++;
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				for (i++; skip() != ']'; ) {
					l.add(value());
					if (skip() == ',') i++;
				}
				i++;
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char d = s.charAt(i);
					if (d == '\\') {
						d = s.charAt(++i);
						if (d == 'u') { d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
						else d = "\"\\/bfnrt".indexOf(d) < 0 ? d : "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(d));
					}
					b.append(d);
				}
				i++;
				return b.toString();
			}
			int start = i;
			while (i < s.length() && "{}[],: \r\n\t".indexOf(s.charAt(i)) < 0) i++;
			String w = s.substring(start, i);
			if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
			if (w.equals("null")) return null;
			return w.matches("-?\\d+") ? (Object) Integer.valueOf(w) : (Object) Double.valueOf(w);
		}

		char skip() {
			while (Character.isWhitespace(s.charAt(i))) i++;
			return s.charAt(i);
		}
	}.value(); }
}
