package com.cynovo.mainPackage;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: the stand-in server, the push service's delivery, the device's media framework. */
public final class Host {

	/**
	 * Set only when this JVM started the process. It stays null when another process already
	 * answers, so no shutdown hook is added for that one.
	 */
	private static Process server;

	private Host() {
	}

	/** Starts stubs/server once per test run unless it is already up, waits until it answers, and trusts its certificate. */
	public static synchronized void startServer() throws Exception {
		if (!up()) {
			// Launches at most once per JVM. A process that is started but not yet answering is
			// waited on again by a later call instead of being started twice.
			if (server == null) {
				new File("target").mkdirs();
				// Uses the running JVM's own java launcher on the source file. The relative paths
				// assume the project root as working directory, and all output goes to
				// target/server.log.
				server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/server/Server.java")
						.redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
				// The hook captures this process object, not the field, so it destroys exactly the
				// process started here.
				Process p = server;
				Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			}
			// 600 tries at 100 ms sleep each give at least 60 s, plus up to 500 ms per connect
			// attempt in up().
			for (int i = 0; i < 600 && !up(); i++) {
				// Fails at once when the process has died, rather than waiting out the full loop.
				if (!server.isAlive()) throw new IllegalStateException("stand-in server exited, see target/server.log");
				Thread.sleep(100);
			}
			if (!up()) throw new IllegalStateException("stand-in server did not answer, see target/server.log");
		}
		// Runs on every call, also when some other process was already up, so each caller's
		// connections trust the current key store.
		trustServer();
	}

	/**
	 * The JVM reads its trust store (argLine) at its first TLS use; on a clean build that can come before
	 * the server has made target/server.p12, so the connections' default is set from the file here.
	 */
	private static void trustServer() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/server.p12")) {
			// The password has to match the one the store was written with, or load throws.
			keys.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is sent; the null random source takes the
		// default.
		tls.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(tls);
		// HttpsURLConnection keeps its own default factory once it has taken one, so setting only
		// SSLContext's default would not reach URL connections.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/** Up means listening, with the key store the test JVM trusts (made by the server at its first start). */
	private static boolean up() {
		// A listener that has not yet written the key store still counts as down, because
		// trustServer needs the file.
		if (!new File("target/server.p12").exists()) return false;
		try (Socket s = new Socket()) {
			// Any failure (refused, 500 ms timeout) counts as down; only a completed connect on
			// loopback port 443 counts as up.
			s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Fetches the pushes queued for a device token and hands each to the given FirebaseMessagingService subclass. */
	public static int deliverPushes(String token, Class<? extends Service> service) throws Exception {
		startServer();
		String body;
		try (InputStream in = new URL("https://appserver.example/push/queue?token=" + URLEncoder.encode(token, "UTF-8")).openStream()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The answer must be a JSON array of flat objects. An empty array delivers nothing and
		// returns 0.
		JSONArray pushes = new JSONArray(body);
		for (int i = 0; i < pushes.length(); i++) {
			JSONObject data = pushes.getJSONObject(i);
			// "from" is put before the push's own keys, so a push field named "from" replaces it.
			Intent intent = new Intent().putExtra("from", "appserver.example");
			for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
				String key = keys.next();
				intent.putExtra(key, data.getString(key));
			}
			// Each push gets a freshly built service instance, created and started with flags 0
			// and start id 1.
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
		return pushes.length();
	}

	/** Runs the main looper until the condition holds (AsyncTasks and the app's sender work on other threads); fails after 20 s. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds of 50 ms sleep give the 20 s limit, plus the time spent idling and checking.
		for (int i = 0; i < 400; i++) {
			// The looper is idled before each check, so results posted back to the main thread
			// count before the first sleep.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("condition not reached in 20 s");
	}

	/** A GET to the stand-in server, its answer as text. */
	public static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A form POST (name, value, ...) to the stand-in server, its answer as text. */
	public static String postTo(String url, Object... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		// Fields come in name/value pairs; an odd count throws on the missing value. Only values
		// are URL-encoded, and a null value is sent as "null".
		for (int i = 0; i < fields.length; i += 2) {
			if (form.length() > 0) form.append('&');
			form.append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// An error status makes getInputStream throw, so a refused POST fails the caller.
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** What the stand-in server has received of one kind (users, logs, feedback, recoveries, spam, upstream). */
	public static JSONArray records(String kind) throws Exception {
		startServer();
		// The kind goes into the query unencoded, so it must be URL-safe as given.
		return new JSONObject(get("https://appserver.example/admin/records?kind=" + kind)).getJSONArray("records");
	}

	/** The record the server makes after the given count of that kind. */
	public static JSONObject newRecord(String kind, int before) throws Exception {
		// Waits up to 20 s. A failing fetch is rethrown as an AssertionError and ends the wait.
		until(() -> {
			try {
				return records(kind).length() > before;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Records are taken as appended in order, so index before is the first record added after
		// the count was taken.
		return records(kind).getJSONObject(before);
	}

	/** The media framework's buffering report for a player, which ShadowMediaPlayer never makes. */
	public static void buffered(MediaPlayer mp, int percent) {
		// Reads the player's private listener field by name; if no listener was set, the call
		// below throws.
		MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener");
		listener.onBufferingUpdate(mp, percent);
	}

	/** Tells the media framework how long each URL plays, so the players can open it. */
	public static void addMedia(int durationMs, String... urls) {
		for (String url : urls)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}
}
