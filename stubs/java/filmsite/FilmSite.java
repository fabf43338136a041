// Stand-in for the film site and its JSON API: a small local HTTP server answering from
// films.json, serving cover images and generated episode files (with Range and throttling).
package filmsite;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public class FilmSite {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final int CHUNK = 32 * 1024;
	private static final long PAUSE_MS = 100;
	private static final Map<String, FilmSite> STARTED = new HashMap<String, FilmSite>();

	/** Parameters of each /api/favor request, in arrival order. */
	public final List<Map<String, String>> favours = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Form fields of each /api/feedback request, in arrival order. */
	public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** False when the port was already taken, so this instance answers nothing. */
	public final boolean serving;

	private final String host;
	private final Data data;

	static class Data {
		Version version;
		List<Film> films;
	}

	static class Version {
		String versionName;
		int versionCode;
		int level;
		String url;
		String content;
	}

	static class Film {
		String id, name, descriple, typeDescrible, doubanScore;
		List<String> related;
		List<Episode> episodes;
	}

	static class Episode {
		String title, file;
		long size;
	}

	/** Starts the site on the host and port of siteAddress, e.g. "http://127.0.0.1:18089/"; once per address. */
	public static synchronized FilmSite start(String siteAddress) {
		URI u = URI.create(siteAddress);
		int port = u.getPort() < 0 ? 80 : u.getPort();
		String key = u.getHost() + ":" + port;
		FilmSite site = STARTED.get(key);
		if (site == null) {
			site = new FilmSite(u.getHost(), port);
			STARTED.put(key, site);
		}
		return site;
	}

	public static void main(String[] args) throws InterruptedException {
		FilmSite site = start(args[0]);
		if (!site.serving) {
			System.err.println("port in use: " + args[0]);
			System.exit(1);
		}
		System.out.println("film site on http://" + site.host + "/");
		Thread.currentThread().join();
	}

	private FilmSite(String hostName, int port) {
		host = hostName + ":" + port;
		data = load();
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(hostName, port), 0);
		} catch (BindException e) {
			server = null;
		} catch (IOException e) {
			throw new IllegalStateException("cannot start film site on " + host, e);
		}
		serving = server != null;
		if (server != null) {
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) {
					try {
						route(ex);
					} catch (IOException e) {
						// client went away
					} finally {
						ex.close();
					}
				}
			});
			server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "FilmSite");
					t.setDaemon(true);
					return t;
				}
			}));
			server.start();
		}
	}

	private static Data load() {
		File f = new File(System.getProperty("filmsite.data", "stubs/java/filmsite/films.json"));
		try {
			InputStream in = f.isFile() ? new FileInputStream(f) : FilmSite.class.getResourceAsStream("films.json");
			if (in == null) {
				throw new IllegalStateException("film data not found: " + f.getAbsolutePath());
			}
			Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
			try {
				return GSON.fromJson(r, Data.class);
			} finally {
				r.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read film data " + f.getAbsolutePath(), e);
		}
	}

	private void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery(), "UTF-8");
		if ("POST".equals(method) && "/api/feedback".equals(path)) {
			feedback.add(parseForm(readBody(ex), charsetOf(ex)));
			json(ex, ok());
			return;
		}
		if (!"GET".equals(method)) {
			notFound(ex);
		} else if ("/api/drama".equals(path)) {
			json(ex, drama(film(q.get("id"))));
		} else if ("/api/other".equals(path)) {
			json(ex, other(film(q.get("id"))));
		} else if ("/api/version".equals(path)) {
			Map<String, Object> m = ok();
			m.put("data", data.version);
			json(ex, m);
		} else if ("/api/favor".equals(path)) {
			favours.add(q);
			json(ex, ok());
		} else if (path.startsWith("/img/") && path.endsWith(".png")) {
			Film film = film(path.substring(5, path.length() - 4));
			if (film == null) {
				notFound(ex);
			} else {
				send(ex, 200, "image/png", cover(film.id));
			}
		} else {
			Episode e = episode(path.substring(1));
			if (e == null) {
				notFound(ex);
			} else {
				sendFile(ex, e);
			}
		}
	}

	private Map<String, Object> drama(Film film) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (film != null) {
			for (Episode e : film.episodes) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("title", e.title);
				m.put("url", "xg://" + host + "/" + e.file);
				list.add(m);
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("count", list.size());
		m.put("name", film == null ? "" : film.name);
		m.put("data", list);
		return m;
	}

	private Map<String, Object> other(Film film) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		if (film == null) {
			m.put("code", 1);
			m.put("count", 0);
			m.put("type", "");
			m.put("data", null);
			return m;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String id : film.related) {
			Film r = film(id);
			if (r == null) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", r.id);
			item.put("title", r.name);
			item.put("descriple", r.descriple);
			item.put("typeDescrible", r.typeDescrible);
			item.put("img", "img/" + r.id + ".png");
			item.put("url", "http://" + host + "/vod-read-id-" + r.id + ".html");
			item.put("doubanScore", r.doubanScore);
			list.add(item);
		}
		m.put("code", 0);
		m.put("count", list.size());
		m.put("type", "相关影片");
		m.put("data", list);
		return m;
	}

	private static Map<String, Object> ok() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", 0);
		return m;
	}

	private Film film(String id) {
		for (Film f : data.films) {
			if (f.id.equals(id)) {
				return f;
			}
		}
		return null;
	}

	private Episode episode(String file) {
		for (Film f : data.films) {
			for (Episode e : f.episodes) {
				if (e.file.equals(file)) {
					return e;
				}
			}
		}
		return null;
	}

	private static byte[] cover(String id) throws IOException {
		int rgb = (id.hashCode() * 0x9E3779B1) & 0xFFFFFF;
		BufferedImage img = new BufferedImage(80, 100, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 80; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Streams the generated bytes of an episode, honouring "Range: bytes=N-" (or N-M). */
	private static void sendFile(HttpExchange ex, Episode e) throws IOException {
		long size = e.size;
		long start = 0;
		long end = size - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring(6).split("-", 2);
			try {
				start = Long.parseLong(se[0].trim());
				if (se.length > 1 && se[1].trim().length() > 0) {
					end = Math.min(end, Long.parseLong(se[1].trim()));
				}
			} catch (NumberFormatException nfe) {
				start = 0;
			}
			if (start >= size || end < start) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		ex.getResponseHeaders().set("Content-Type", "video/mp4");
		ex.sendResponseHeaders(code, end - start + 1);
		OutputStream out = ex.getResponseBody();
		int seed = e.file.hashCode();
		byte[] buf = new byte[CHUNK];
		for (long pos = start; pos <= end; ) {
			int n = (int) Math.min(CHUNK, end - pos + 1);
			for (int i = 0; i < n; i++) {
				long p = pos + i;
				buf[i] = (byte) (p * 7 + (p >>> 9) + seed);
			}
			out.write(buf, 0, n);
			out.flush();
			pos += n;
			if (pos <= end) {
				try {
					Thread.sleep(PAUSE_MS);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		out.close();
	}

	private void json(HttpExchange ex, Object body) throws IOException {
		String text = GSON.toJson(body).replace("{host}", host);
		send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		return buf.toString(charsetOf(ex));
	}

	private static String charsetOf(HttpExchange ex) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		return i < 0 ? "UTF-8" : type.substring(i + 8).trim();
	}

	private static Map<String, String> parseForm(String text, String charset) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (text == null || text.length() == 0) {
			return m;
		}
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			m.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
		}
		return m;
	}
}
