/*
 * Answers the app's HTTP calls by the last segment of the request path. Calls to interface.php are
 * routed by the type, sync and action query values and handled under the server's lock, on the
 * data that reset loads from shop.json. A Refusal's message becomes the error reply, and any other
 * runtime error gives status 500. Tests read and change the public data, orders and logs fields
 * directly to check or set up a case.
 */
package shop;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * STAND-IN for the shop's server (not the real one): a small HTTP server on 127.0.0.1 that
 * answers the calls the app makes (interface.php, log.php, szorolap.php, get_content.php,
 * filemdate.php and the product pictures) from the data in shop.json beside this file, keeping
 * what it is sent (users, addresses, orders, log lines) in memory. Replies are framed as the app
 * reads them: "<<!ok!>> " and JSON, or "<<!er!>> " and an error code. Start it with
 * {@code ShopServer.main(port)} or, in a test, {@link #start(int)} with port 0 for a free one.
 */
public class ShopServer {
	private static final Gson GSON = new Gson();
	private static final Pattern EMAIL = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

	/** The shop's data as read from shop.json; a test may change it to reach a branch. */
	public static class Data {
		public JsonObject beallitasok;
		public JsonArray meretek;
		public List<JsonObject> kategoriak;
		public List<JsonObject> termekek;
		public JsonArray szallmodok;
		public JsonArray fizmodok;
		public int kupon_kampany;
		public List<JsonObject> kuponok;
		public List<JsonObject> felhasznalok;
		public List<JsonObject> cimek;
	}

	private static class Refusal extends Exception {
		Refusal(String code) {
			super(code);
		}
	}

	private final File dir;
	private final HttpServer http;
	public Data data;
	/** Orders received, each {"id": n, "order": {...}} as also printed on standard output. */
	public final List<JsonObject> orders = new ArrayList<>();
	/** Usage log lines received on log.php. */
	public final List<JsonObject> logs = new ArrayList<>();

	private ShopServer(File dir, int port) throws IOException {
		this.dir = dir;
		reset();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts on the given port (0: a free one) with the data in stubs/shop. */
	public static ShopServer start(int port) throws IOException {
		return new ShopServer(new File(System.getProperty("shop.dir", "stubs/shop")), port);
	}

	public static void main(String[] args) throws IOException {
		ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Shop stand-in listening at " + server.getAddress()
				+ " (run the app with -Dmobilapp_server=" + server.getAddress() + ")");
	}

	/** The value for the app's mobilapp_server setting, e.g. http://127.0.0.1:8080. */
	public String getAddress() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Reloads the data file and forgets everything received. */
	public synchronized void reset() throws IOException {
		try (Reader reader = new InputStreamReader(new java.io.FileInputStream(new File(dir, "shop.json")), StandardCharsets.UTF_8)) {
			data = GSON.fromJson(reader, Data.class);
		}
		orders.clear();
		logs.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			if (path.startsWith("/img/")) {
				sendFile(exchange, new File(new File(dir, "img"), name), "image/png");
			} else if (name.equals("szorolap.php")) {
				sendFile(exchange, new File(dir, "szorolap.png"), "image/png");
			} else if (name.equals("get_content.php")) {
				sendFile(exchange, new File(new File(dir, "content"), query.get("filename") + ".html"), "text/html; charset=utf-8");
			} else if (name.equals("filemdate.php")) {
				File file = new File(new File(dir, "content"), query.get("file") + ".html");
				send(exchange, 200, "<<!ok!>> " + (file.lastModified() / 1000));
			} else if (name.equals("log.php")) {
				synchronized (this) {
					logs.add(JsonParser.parseString(readBody(exchange)).getAsJsonObject());
				}
				send(exchange, 200, "<<!ok!>> 1");
			} else if (name.equals("interface.php")) {
				String reply;
				try {
					JsonElement answer;
					synchronized (this) {
						answer = answer(query, readBody(exchange));
					}
					reply = "<<!ok!>> " + GSON.toJson(answer);
				} catch (Refusal refusal) {
					reply = "<<!er!>> " + refusal.getMessage();
				}
				send(exchange, 200, reply);
			} else {
				send(exchange, 404, "not found");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "error");
		}
	}

	private JsonElement answer(Map<String, String> query, String body) throws Refusal {
		String type = String.valueOf(query.get("type"));
		String sync = query.get("sync");
		String action = query.get("action");
		JsonObject in = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
		switch (type) {
		case "beallitasok":
			if ("meret".equals(sync)) {
				return data.meretek;
			} else if ("szallmod".equals(sync)) {
				return data.szallmodok;
			} else if ("fizmod".equals(sync)) {
				return data.fizmodok;
			}
			return settings(query.get("mezo"));
		case "termek":
			if ("kategoria".equals(sync)) {
				return GSON.toJsonTree(data.kategoriak);
			}
			return products(query);
		case "user":
			return user(action, in);
		case "kupon":
			if (action == null) {
				return new JsonPrimitive(data.kupon_kampany);
			}
			return coupon(in);
		case "rendeles":
			return order(in);
		default:
			throw new Refusal("unknown_type");
		}
	}

	private JsonObject settings(String fields) {
		if (fields == null) {
			return data.beallitasok;
		}
		JsonObject result = new JsonObject();
		for (String field : fields.split(",")) {
			if (data.beallitasok.has(field)) {
				result.add(field, data.beallitasok.get(field));
			}
		}
		return result;
	}

	private JsonArray products(Map<String, String> query) {
		String kategoria = query.get("kategoria");
		List<String> ids = query.containsKey("ids") ? Arrays.asList(query.get("ids").split(",")) : null;
		String keres = query.containsKey("keres") ? query.get("keres").toLowerCase(Locale.ROOT) : null;
		boolean orderableOnly = "true".equals(query.get("kosar"));
		JsonArray result = new JsonArray();
		for (JsonObject product : data.termekek) {
			if (kategoria != null && !kategoria.equals(text(product, "kategoria"))) {
				continue;
			}
			if (ids != null && !ids.contains(text(product, "id"))) {
				continue;
			}
			if (keres != null && !(listedCategory(product) && (text(product, "nev_hu").toLowerCase(Locale.ROOT).contains(keres)
					|| text(product, "leiras_hu").toLowerCase(Locale.ROOT).contains(keres)))) {
				continue;
			}
			if (orderableOnly && number(product, "kosar") != 1) {
				continue;
			}
			result.add(withAddresses(product));
		}
		return result;
	}

	/** Search covers the products of the listed categories, not the toppings and sides. */
	private boolean listedCategory(JsonObject product) {
		for (JsonObject category : data.kategoriak) {
			if (text(category, "id").equals(text(product, "kategoria"))) {
				return true;
			}
		}
		return false;
	}

	/** A copy whose picture addresses on this server ("/img/...") are made whole. */
	private JsonObject withAddresses(JsonObject product) {
		JsonObject copy = product.deepCopy();
		for (String key : new String[] { "image_address", "large_image_address" }) {
			if (text(copy, key).startsWith("/")) {
				copy.addProperty(key, getAddress() + text(copy, key));
			}
		}
		return copy;
	}

	private JsonObject findProduct(int id) {
		for (JsonObject product : data.termekek) {
			if (number(product, "id") == id) {
				return withAddresses(product);
			}
		}
		return null;
	}

	private JsonElement user(String action, JsonObject in) throws Refusal {
		switch (String.valueOf(action)) {
		case "login": {
			JsonObject user = loggedIn(in).deepCopy();
			user.remove("jelszo");
			return user;
		}
		case "register": {
			JsonObject user = in.getAsJsonObject("user");
			require(user, "email", "jelszo", "vezeteknev", "keresztnev", "telefon", "telepules", "utca", "hazszam");
			checkEmail(user, -1);
			JsonObject stored = new JsonObject();
			int id = nextId(data.felhasznalok);
			stored.addProperty("id", id);
			for (String key : new String[] { "email", "jelszo", "username", "vezeteknev", "keresztnev", "telefon", "company" }) {
				stored.addProperty(key, text(user, key));
			}
			stored.addProperty("hirlevel", number(user, "hirlevel"));
			stored.addProperty("erosit", 0);
			stored.addProperty("gdpr_reg", 1);
			data.felhasznalok.add(stored);
			JsonObject address = new JsonObject();
			address.addProperty("id", nextId(data.cimek));
			address.addProperty("user_id", id);
			address.addProperty("alapertelmezett", 1);
			address.addProperty("vez_nev", text(user, "vezeteknev"));
			address.addProperty("ker_nev", text(user, "keresztnev"));
			address.addProperty("megnevezes", text(user, "company"));
			address.addProperty("telepules", text(user, "telepules"));
			address.addProperty("utca", text(user, "utca") + " " + text(user, "hazszam"));
			data.cimek.add(address);
			return new JsonPrimitive(id);
		}
		case "update": {
			JsonObject user = loggedIn(in.getAsJsonObject("login"));
			JsonObject change = in.getAsJsonObject("user");
			require(change, "email", "vezeteknev", "keresztnev", "telefon");
			checkEmail(change, number(user, "id"));
			for (String key : new String[] { "email", "vezeteknev", "keresztnev", "telefon", "company" }) {
				user.addProperty(key, text(change, key));
			}
			user.addProperty("hirlevel", number(change, "hirlevel"));
			if (!text(change, "jelszo").isEmpty()) {
				user.addProperty("jelszo", text(change, "jelszo"));
			}
			return new JsonPrimitive(number(user, "id"));
		}
		case "elfelejtett_jelszo":
			if (findUser(text(in, "email")) == null) {
				throw new Refusal("email_hiba");
			}
			return new JsonPrimitive(1);
		case "cimek": {
			int userId = number(loggedIn(in), "id");
			JsonArray result = new JsonArray();
			for (JsonObject address : data.cimek) {
				if (number(address, "user_id") == userId) {
					result.add(address);
				}
			}
			return result;
		}
		case "ujmodcim": {
			int userId = number(loggedIn(in.getAsJsonObject("login")), "id");
			JsonObject cim = in.getAsJsonObject("cim");
			require(cim, "vez_nev", "ker_nev", "telepules", "utca");
			JsonObject address = findAddress(userId, number(cim, "id"));
			if (address == null) {
				address = new JsonObject();
				address.addProperty("id", nextId(data.cimek));
				address.addProperty("user_id", userId);
				address.addProperty("alapertelmezett", 0);
				data.cimek.add(address);
			}
			for (String key : new String[] { "vez_nev", "ker_nev", "megnevezes", "telepules", "utca" }) {
				address.addProperty(key, text(cim, key));
			}
			return address.get("id");
		}
		case "torolcim": {
			int userId = number(loggedIn(in.getAsJsonObject("login")), "id");
			JsonObject address = findAddress(userId, number(in, "cim_id"));
			if (address == null) {
				throw new Refusal("missing_field");
			}
			if (number(address, "alapertelmezett") == 1) {
				throw new Refusal("cannot_delete_default");
			}
			data.cimek.remove(address);
			return new JsonPrimitive(1);
		}
		default:
			throw new Refusal("unknown_action");
		}
	}

	private JsonObject coupon(JsonObject in) throws Refusal {
		loggedIn(in.getAsJsonObject("login"));
		String code = text(in, "kuponkod").trim();
		for (JsonObject kupon : data.kuponok) {
			if (text(kupon, "kod").equalsIgnoreCase(code)) {
				JsonObject result = kupon.deepCopy();
				result.remove("kod");
				if (kupon.has("ajandektermek_id")) {
					result.add("ajandektermek_termek", findProduct(number(kupon, "ajandektermek_id")));
				}
				return result;
			}
		}
		throw new Refusal("Érvénytelen kuponkód!");
	}

	private JsonPrimitive order(JsonObject in) throws Refusal {
		loggedIn(in.getAsJsonObject("login"));
		if (number(data.beallitasok, "nyitva") != 1) {
			throw new Refusal("store_closed");
		}
		JsonObject record = new JsonObject();
		record.addProperty("id", orders.size() + 1);
		record.add("order", in.getAsJsonObject("order"));
		orders.add(record);
		System.out.println(GSON.toJson(record));
		return new JsonPrimitive(orders.size());
	}

	private JsonObject loggedIn(JsonObject login) throws Refusal {
		JsonObject user = login == null ? null : findUser(text(login, "email"));
		if (user == null || !text(user, "jelszo").equals(text(login, "jelszo"))) {
			throw new Refusal("login_hiba");
		}
		return user;
	}

	private JsonObject findUser(String email) {
		for (JsonObject user : data.felhasznalok) {
			if (text(user, "email").equalsIgnoreCase(email.trim())) {
				return user;
			}
		}
		return null;
	}

	private JsonObject findAddress(int userId, int id) {
		for (JsonObject address : data.cimek) {
			if (number(address, "id") == id && number(address, "user_id") == userId) {
				return address;
			}
		}
		return null;
	}

	/** email_error for a malformed address, email_reserved when another user has it. */
	private void checkEmail(JsonObject user, int ownId) throws Refusal {
		String email = text(user, "email").trim();
		if (!EMAIL.matcher(email).matches()) {
			throw new Refusal("email_error");
		}
		JsonObject holder = findUser(email);
		if (holder != null && number(holder, "id") != ownId) {
			throw new Refusal("email_reserved");
		}
	}

	private static void require(JsonObject object, String... keys) throws Refusal {
		for (String key : keys) {
			if (text(object, key).trim().isEmpty()) {
				throw new Refusal("missing_field");
			}
		}
	}

	private static int nextId(List<JsonObject> rows) {
		int max = 0;
		for (JsonObject row : rows) {
			max = Math.max(max, number(row, "id"));
		}
		return max + 1;
	}

	private static String text(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return (value == null || value.isJsonNull()) ? "" : value.getAsString();
	}

	private static int number(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return (value == null || value.isJsonNull()) ? 0 : value.getAsInt();
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new HashMap<>();
		if (query != null) {
			// the JDK's server hands the raw query over one character per byte; the app sends UTF-8
			query = new String(query.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					value = URLDecoder.decode(value, "UTF-8");
				} catch (Exception e) {
					// the app encodes only the search word; a value that does not decode is kept as sent
				}
				result.put(key, value);
			}
		}
		return result;
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		return new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "not found");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		sendBytes(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		sendBytes(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		exchange.close();
	}
}
