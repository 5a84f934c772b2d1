/*
 * StubServer: a STAND-IN, for tests and local runs only, for the three hosts the app talks to:
 * the protocols site (www.protocols.example: getIndexDB.php, getTocDB.php, getToc.php, files/),
 * the REST API (api.protocolapp.example: rest-auth/login/, api/v1/...) and the portal
 * (portal.protocolapp.example: signup, requests). It listens HTTPS on 127.0.0.1:443 only; the
 * JVM's host-name file stubs/hosts points those names there and the build makes its key store
 * (target/stub-server.p12) with keytool. Every answer is computed from the request and the data
 * folder (stubs/data: index.plist, users.plist, sets/<id>/set.plist, content.plist and the
 * optional toc.plist); the sets' PDFs (iText) and icons (PNG) are drawn in memory at start.
 */
package stubs;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.conscrypt.Conscrypt;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the app's three hosts from one HTTPS listener: handle answers each request by its path,
 * using the plists read from the data folder at start and the PDFs and PNG icons drawn then. The
 * sets, TOC overrides, login tokens and acknowledgment and download logs live in maps that handle
 * and the public methods other than start and stop reach under the instance lock, so a test can
 * change them between requests. The protocols site gets XML property lists and the API gets JSON,
 * each built by a small recursive writer in this class.
 */
@SuppressWarnings("unchecked")
public final class StubServer {
	public static final String KEY_STORE = System.getProperty("stub.keystore", "target/stub-server.p12");
	private static final char[] PASSWORD = "stubstub".toCharArray();
	private static final String FILES = "https://www.protocols.example/files/";

	private final HttpsServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, Object> index;
	private final List<Map<String, Object>> users;
	private final Map<Integer, Map<String, Object>> sets = new TreeMap<>();
	private final Map<Integer, Map<String, Object>> tocExtras = new HashMap<>();
	private final Map<Integer, Map<String, Object>> contents = new HashMap<>();
	private final Map<Integer, Map<String, byte[]>> files = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, List<Integer>> acks = new HashMap<>();
	private final Map<String, List<Integer>> downloadLogs = new HashMap<>();

	private StubServer(File dataDir) throws Exception {
		index = (Map<String, Object>) read(new File(dataDir, "index.plist"));
		users = (List<Map<String, Object>>) read(new File(dataDir, "users.plist"));
		for (File dir : new File(dataDir, "sets").listFiles(File::isDirectory)) {
			int id = Integer.parseInt(dir.getName());
			sets.put(id, (Map<String, Object>) read(new File(dir, "set.plist")));
			contents.put(id, (Map<String, Object>) read(new File(dir, "content.plist")));
			if (new File(dir, "toc.plist").exists()) {
				tocExtras.put(id, (Map<String, Object>) read(new File(dir, "toc.plist")));
			}
			Map<String, byte[]> f = new LinkedHashMap<>();
			f.put("content.plist", Files.readAllBytes(new File(dir, "content.plist").toPath()));
			for (String kind : new String[] {"groups", "protocols"}) {
				for (Map<String, Object> item : (List<Map<String, Object>>) contents.get(id).get(kind)) {
					f.put((String) item.get("icon"), png((Integer) item.get("color")));
				}
			}
			files.put(id, f);
			drawPdfs(id);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, PASSWORD);
		// Conscrypt's TLS, as Robolectric's clients use, works whatever providers the app puts first.
		SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.protocols.example"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the stand-in on port 443 of the loopback address that the host-name file gives. */
	public static StubServer start(File dataDir) throws Exception {
		return new StubServer(dataDir);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Publishes a new revision of a set: its version and dates move on and its first PDF changes. */
	public synchronized void bumpVersion(int setId) throws Exception {
		Map<String, Object> set = sets.get(setId);
		set.put("versionRevision", (Integer) set.get("versionRevision") + 1);
		set.put("lastUpdated", (Integer) set.get("lastUpdated") + 1);
		set.put("updatedDate", LocalDate.now().toString());
		drawPdfs(setId);
	}

	/** Revokes every token given to the user, so my_info answers 401 until the user signs in again. */
	public synchronized void revoke(String username) {
		tokens.values().removeIf(username::equals);
	}

	/** Adds an app message for Android to the index, shown from today for a year. */
	public synchronized void postMessage(int id, String text) {
		((List<Object>) index.get("messages")).add(new LinkedHashMap<>(Map.of("id", id, "date", LocalDate.now().toString(),
				"expiredate", LocalDate.now().plusYears(1).toString(), "message", text, "platforms", List.of("android"))));
	}

	/** Takes the app message with that id out of the index again. */
	public synchronized void withdrawMessage(int id) {
		((List<Map<String, Object>>) index.get("messages")).removeIf(m -> Integer.valueOf(id).equals(m.get("id")));
	}

	/** Puts a key of the index (e.g. "online"); null takes it out. */
	public synchronized void setIndex(String key, Object value) {
		if (value == null) {
			index.remove(key);
		} else {
			index.put(key, value);
		}
	}

	/** Puts a key of a set's dict in the index (e.g. to take back a bumpVersion). */
	public synchronized void setSet(int setId, String key, Object value) {
		sets.get(setId).put(key, value);
	}

	/** Puts a key of a set's TOC over the computed one (e.g. "files", as maps of name, url, hash, size); null takes it out. */
	public synchronized void setToc(int setId, String key, Object value) {
		Map<String, Object> extras = new LinkedHashMap<>(tocExtras.getOrDefault(setId, Map.of()));
		if (value == null) {
			extras.remove(key);
		} else {
			extras.put(key, value);
		}
		tocExtras.put(setId, extras);
	}

	/** Forgets every user's acknowledgments and download logs. */
	public synchronized void forgetLogs() {
		acks.clear();
		downloadLogs.clear();
	}

	/** The set ids acknowledged by the user through set_acknowledgment_log. */
	public synchronized List<Integer> acks(String username) {
		return new ArrayList<>(acks.getOrDefault(username, List.of()));
	}

	/** The set ids logged as downloaded by the user through set_download_log. */
	public synchronized List<Integer> downloadLogs(String username) {
		return new ArrayList<>(downloadLogs.getOrDefault(username, List.of()));
	}

	/** One PDF per protocol (a page per links array of its document, one at least); the first shows the revision and is redrawn on each call. */
	private void drawPdfs(int id) throws Exception {
		Map<String, Object> documents = (Map<String, Object>) contents.get(id).get("documents");
		int revision = (Integer) sets.get(id).get("versionRevision");
		boolean first = true;
		for (Map<String, Object> protocol : (List<Map<String, Object>>) contents.get(id).get("protocols")) {
			String name = (String) protocol.get("fileName");
			if (!first && files.get(id).containsKey(name)) {
				continue;
			}
			Map<String, Object> doc = (Map<String, Object>) documents.get(name);
			int pages = doc == null || doc.get("links") == null ? 1 : Math.max(1, ((List<Object>) doc.get("links")).size());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Document pdf = new Document(PageSize.LETTER);
			PdfWriter.getInstance(pdf, out);
			pdf.open();
			for (int page = 1; page <= pages; page++) {
				pdf.newPage();
				pdf.add(new Paragraph(protocol.get("name") + " " + protocol.get("title") + " - page " + page + " of " + pages
						+ (first ? " - revision " + revision : "")));
			}
			pdf.close();
			files.get(id).put(name, out.toByteArray());
			first = false;
		}
	}

	private static byte[] png(int argb) throws Exception {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(argb, true));
		g.fillOval(2, 2, 28, 28);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private synchronized void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String user = user(ex.getRequestHeaders().getFirst("X-Auth-Token"));
			if (path.equals("/getIndexDB.php")) {
				Map<String, Object> answer = new LinkedHashMap<>(index);
				answer.put("protocolList", sets.values().stream().filter(s -> q.get("setMeta") == null
						|| q.get("setMeta").equals(String.valueOf(s.get("setMeta")))).collect(Collectors.toList()));
				send(ex, 200, "application/x-plist", plist(answer));
			} else if (path.equals("/getTocDB.php")) {
				send(ex, 200, "application/x-plist", toc(find("setPk", q.get("setPK")), "content.plist"));
			} else if (path.equals("/getToc.php") && "replacefiles".equals(q.get("op"))) {
				send(ex, 200, "application/x-plist", toc(find("id", q.get("protocol")), q.getOrDefault("indexFile", "content.plist")));
			} else if (path.startsWith("/files/")) {
				String[] part = path.split("/", 4);
				byte[] file = files.getOrDefault(Integer.valueOf(part[2]), Map.of()).get(part[3]);
				send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
			} else if (path.equals("/rest-auth/login/")) {
				Map<String, Object> u = users.stream().filter(x -> x.get("username").equals(field(body, "username"))
						&& x.get("password").equals(field(body, "password"))).findFirst().orElse(null);
				if (u == null) {
					json(ex, 400, Map.of("non_field_errors", List.of("Unable to log in with provided credentials.")));
				} else {
					String token = UUID.randomUUID().toString().replace("-", "");
					tokens.put(token, (String) u.get("username"));
					json(ex, 200, Map.of("key", token, "my_info", myInfo(u)));
				}
			} else if (path.startsWith("/api/v1/") && user == null) {
				json(ex, 401, Map.of("detail", "Invalid token."));
			} else if (path.equals("/api/v1/my_info/")) {
				json(ex, 200, myInfo(users.stream().filter(x -> x.get("username").equals(user)).findFirst().get()));
			} else if (path.equals("/api/v1/set_acknowledgment_log/") || path.equals("/api/v1/set_download_log/")) {
				int set = Integer.parseInt(field(body, "set"));
				(path.contains("ack") ? acks : downloadLogs).computeIfAbsent(user, k -> new ArrayList<>()).add(set);
				json(ex, 201, Map.of("set", set));
			} else if (path.equals("/signup") || path.equals("/requests")) {
				String title = path.equals("/signup") ? "Sign up" : "Access requests";
				send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>"
						+ title + "</h1><p>Protocol portal stand-in.</p></body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
				ex.close();
			}
		}
	}

	/** The set whose key holds the given value (a number). */
	private int find(String key, String value) {
		return sets.entrySet().stream().filter(e -> String.valueOf(e.getValue().get(key)).equals(value))
				.findFirst().orElseThrow(() -> new IllegalArgumentException("no set with " + key + " " + value)).getKey();
	}

	/** The set's table of contents: its files with url, MD5 and size, no directories, and its toc.plist keys. */
	private byte[] toc(int id, String indexFile) throws Exception {
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, byte[]> file : files.get(id).entrySet()) {
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(file.getValue())) {
				md5.append(String.format("%02x", b));
			}
			String name = file.getKey().equals("content.plist") ? indexFile : file.getKey();
			list.add(Map.of("name", name, "url", FILES + id + "/" + file.getKey(), "hash", md5.toString(), "size", file.getValue().length));
		}
		Map<String, Object> toc = new LinkedHashMap<>(Map.of("files", list, "directories", List.of()));
		toc.putAll(tocExtras.getOrDefault(id, Map.of()));
		return plist(toc);
	}

	private Map<String, Object> myInfo(Map<String, Object> u) {
		Map<String, Object> user = new LinkedHashMap<>();
		for (String key : new String[] {"first_name", "last_name", "username", "ack_exempt"}) {
			user.put(key, u.get(key));
		}
		Map<String, Object> permissions = new LinkedHashMap<>();
		for (String list : new String[] {"canQA", "isVerified", "isPending"}) {
			permissions.put(list, ((List<Integer>) u.get(list)).stream().map(this::site).collect(Collectors.toList()));
		}
		String name = (String) u.get("username");
		return Map.of("user", user, "my_permissions", permissions,
				"my_acks", acks.getOrDefault(name, List.of()), "my_download_logs", downloadLogs.getOrDefault(name, List.of()));
	}

	/** A permission entry: the site of the sets with that siteKey. */
	private Map<String, Object> site(int siteKey) {
		Map<String, Object> set = sets.values().stream().filter(s -> s.get("siteKey").equals(siteKey)).findFirst().orElse(Map.of());
		return Map.of("id", siteKey, "name", set.getOrDefault("name", "Site " + siteKey), "region", set.getOrDefault("category", ""));
	}

	private String user(String header) {
		return header == null ? null : tokens.get(header.replaceFirst("^Token ", ""));
	}

	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	private static void json(HttpExchange ex, int status, Object value) throws Exception {
		send(ex, status, "application/json", json(value).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static String json(Object o) {
		if (o instanceof Map) {
			return ((Map<String, Object>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
					.collect(Collectors.joining(",", "{", "}"));
		} else if (o instanceof List) {
			return ((List<Object>) o).stream().map(StubServer::json).collect(Collectors.joining(",", "[", "]"));
		} else if (o instanceof String) {
			return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
		}
		return String.valueOf(o);
	}

	private static byte[] plist(Object o) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n" + xml(o) + "</plist>\n")
				.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Unlike a full property-list writer, which also has real, date and data elements, this one
	 * writes any value that is not a map, list, Boolean or Integer as a string, so a Long or
	 * Double comes out as a string element.
	 */
	private static String xml(Object o) {
		if (o instanceof Map) {
			return ((Map<String, Object>) o).entrySet().stream().map(e -> "<key>" + esc(e.getKey()) + "</key>" + xml(e.getValue()))
					.collect(Collectors.joining("", "<dict>\n", "</dict>\n"));
		} else if (o instanceof List) {
			return ((List<Object>) o).stream().map(StubServer::xml).collect(Collectors.joining("", "<array>\n", "</array>\n"));
		} else if (o instanceof Boolean) {
			return (Boolean) o ? "<true/>\n" : "<false/>\n";
		} else if (o instanceof Integer) {
			return "<integer>" + o + "</integer>\n";
		}
		return "<string>" + esc(String.valueOf(o)) + "</string>\n";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Object read(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return value(elements(factory.newDocumentBuilder().parse(file).getDocumentElement()).get(0));
	}

	private static List<Element> elements(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * Unlike a full property-list reader, this one returns real, date and data elements as their
	 * raw text, the default branch, and reads a dict as key and value pairs in order, skipping a
	 * last unpaired child.
	 */
	private static Object value(Element e) {
		List<Element> children = elements(e);
		switch (e.getTagName()) {
		case "dict":
			Map<String, Object> map = new LinkedHashMap<>();
			for (int i = 0; i + 1 < children.size(); i += 2) {
				map.put(children.get(i).getTextContent(), value(children.get(i + 1)));
			}
			return map;
		case "array":
			return children.stream().map(StubServer::value).collect(Collectors.toList());
		case "integer":
			return Integer.valueOf(e.getTextContent().trim());
		case "true":
		case "false":
			return e.getTagName().equals("true");
		default:
			return e.getTextContent();
		}
	}
}
