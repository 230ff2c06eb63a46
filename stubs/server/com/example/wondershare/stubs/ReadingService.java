// Stand-in for the reading service (the app's backend): an in-memory HTTP server seeded from stubs/data/reading.json.
package com.example.wondershare.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers POST /reading_interface/interface (a json=...&chn=... form, or a multipart form with a
 * json part and an image part) with {c:200, msg, data:[one reply per request item]}, and GET
 * /files/NAME with an uploaded file or one from stubs/data/reading/.
 */
public class ReadingService implements HttpHandler {

	public static final String BASE = "http://service.example:8081/";

	private static boolean started = false;

	static JSONObject db;

	static Map<String, byte[]> uploads = new HashMap<String, byte[]>();

	/** Starts the server once per JVM (a second class loader finds the port taken and uses that one). */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			db = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/reading.json").toPath()), "UTF-8"));
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
			s.createContext("/", new ReadingService());
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		} catch (BindException e) {
			// already served by this JVM
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		started = true;
	}

	@Override
	public void handle(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath();
			byte[] out;
			if (path.startsWith("/files/")) {
				out = file(path.substring(7));
				if (out == null) {
					x.sendResponseHeaders(404, -1);
					return;
				}
			} else {
				byte[] body = readAll(x.getRequestBody());
				String ct = x.getRequestHeaders().getFirst("Content-Type"), chn = "";
				Map<String, byte[]> parts = new HashMap<String, byte[]>();
				String form = x.getRequestURI().getRawQuery() != null && body.length == 0 ? x.getRequestURI().getRawQuery() : new String(body, "UTF-8");
				if (ct != null && ct.startsWith("multipart/")) {
					parts = multipart(body, ct.substring(ct.indexOf("boundary=") + 9));
					form = new String(parts.get("json"), "UTF-8");
				}
				form = form.startsWith("json=") ? form.substring(5) : form;
				int k = form.lastIndexOf("&chn=");
				if (k >= 0) {
					chn = form.substring(k + 5);
					form = form.substring(0, k);
				}
				JSONArray items;
				try {
					items = new JSONObject(form).getJSONArray("data");
				} catch (JSONException e) {
					items = new JSONObject(URLDecoder.decode(form, "UTF-8")).getJSONArray("data");
				}
				JSONArray data = new JSONArray();
				synchronized (ReadingService.class) {
					for (int i = 0; i < items.length(); i++) {
						JSONObject q = items.getJSONObject(i);
						data.put(ReadingInos.reply(q, chn, q.has("file") ? parts.get("image") : null));
					}
				}
				out = o("c", 200, "msg", "", "data", data).toString().getBytes("UTF-8");
				x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			}
			x.sendResponseHeaders(200, out.length);
			x.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				x.sendResponseHeaders(500, -1);
			} catch (Exception e2) {
			}
		} finally {
			x.close();
		}
	}

	static Map<String, byte[]> multipart(byte[] body, String boundary) throws Exception {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for (String p : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = p.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(p);
			if (h > 0 && m.find() && m.start() < h) {
				parts.put(m.group(1), p.substring(h + 4, p.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** An uploaded file, else a file of stubs/data/reading/, else null. */
	static byte[] file(String name) throws Exception {
		synchronized (ReadingService.class) {
			if (uploads.containsKey(name)) {
				return uploads.get(name);
			}
		}
		File f = new File("stubs/data/reading", name);
		return name.contains("..") || !f.isFile() ? null : Files.readAllBytes(f.toPath());
	}

	// ---- helpers over the tables of db (JSON arrays of rows, oldest first) ----

	static JSONObject o(Object... kv) throws JSONException {
		JSONObject r = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			r.put((String) kv[i], kv[i + 1]);
		}
		return r;
	}

	static JSONArray table(String t) throws JSONException {
		if (!db.has(t)) {
			db.put(t, new JSONArray());
		}
		return db.getJSONArray(t);
	}

	/** Rows of t, newest first, whose key k equals v for each pair whose v is not null. */
	static List<JSONObject> rows(String t, String... kv) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = table(t);
		next: for (int i = a.length() - 1; i >= 0; i--) {
			for (int j = 0; j < kv.length; j += 2) {
				if (kv[j + 1] != null && !kv[j + 1].equals(a.getJSONObject(i).optString(kv[j]))) {
					continue next;
				}
			}
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	static JSONObject row(String t, String k, String v) throws JSONException {
		List<JSONObject> l = rows(t, k, v);
		return v == null || v.isEmpty() || l.isEmpty() ? null : l.get(0);
	}

	static int count(String t, String... kv) throws JSONException {
		return rows(t, kv).size();
	}

	/** Appends a row with the next integer id. */
	static JSONObject add(String t, Object... kv) throws JSONException {
		int id = 0;
		for (JSONObject r : rows(t)) {
			id = Math.max(id, r.optInt("id"));
		}
		JSONObject r = o(kv).put("id", id + 1);
		table(t).put(r);
		return r;
	}

	static void remove(String t, JSONObject r) throws JSONException {
		JSONArray a = table(t);
		for (int i = 0; i < a.length(); i++) {
			if (a.get(i) == r) {
				a.remove(i);
				return;
			}
		}
	}

	/** A page of l (newest first) after the row whose k is cur (action 1: older; 0: newer), at most n. */
	static List<JSONObject> page(List<JSONObject> l, String k, String cur, int action, int n) {
		int from = 0, to = l.size();
		for (int i = 0; i < l.size(); i++) {
			if (!cur.isEmpty() && l.get(i).optString(k).equals(cur)) {
				if (action == 1) {
					from = i + 1;
				} else {
					to = i;
				}
			}
		}
		return l.subList(from, Math.max(from, Math.min(to, from + (n > 0 ? n : 15))));
	}

	static int more(List<JSONObject> all, List<JSONObject> page) {
		return !page.isEmpty() && all.indexOf(page.get(page.size() - 1)) < all.size() - 1 ? 1 : 0;
	}

	/** Puts the page as Model, or c 205 when it is empty. */
	static JSONObject list(JSONObject r, List<JSONObject> page) throws JSONException {
		return page.isEmpty() ? r.put("c", 205).put("msg", "没有更多数据了") : r.put("Model", new JSONArray(page));
	}

	static String url(String name) {
		return name.isEmpty() || name.startsWith("http") ? name : BASE + "files/" + name;
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** A picture with the size read from its PNG or GIF header. */
	static JSONObject pic(String name) throws Exception {
		byte[] b = name.isEmpty() ? null : file(name);
		int w = 0, h = 0;
		if (b != null && b.length > 24 && b[1] == 'P') {
			w = (b[16] & 0xff) << 24 | (b[17] & 0xff) << 16 | (b[18] & 0xff) << 8 | b[19] & 0xff;
			h = (b[20] & 0xff) << 24 | (b[21] & 0xff) << 16 | (b[22] & 0xff) << 8 | b[23] & 0xff;
		} else if (b != null && b.length > 10 && b[0] == 'G') {
			w = (b[6] & 0xff) | (b[7] & 0xff) << 8;
			h = (b[8] & 0xff) | (b[9] & 0xff) << 8;
		}
		return o("pic", url(name), "picmd5", name.isEmpty() ? "" : md5(name),
				"pictype", name.substring(name.lastIndexOf('.') + 1), "picwidth", w, "picheight", h);
	}

	static JSONArray pics(JSONObject r) throws Exception {
		JSONArray a = new JSONArray(), names = r.optJSONArray("pics");
		for (int i = 0; names != null && i < names.length(); i++) {
			a.put(pic(names.getString(i)));
		}
		return a;
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static boolean ended(JSONObject a) {
		return a.optString("aendtime").compareTo(time(System.currentTimeMillis())) < 0;
	}

	static void sort(List<JSONObject> l, final String k) {
		Collections.sort(l, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt(k) - a.optInt(k);
			}
		});
	}
}
