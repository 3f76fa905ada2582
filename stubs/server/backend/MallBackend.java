/*
 * Stands in for the mall's backend server, which can't be reached from here. A JDK HttpServer on
 * 127.0.0.1 serves the paths the app calls from a JSON data file (stubs/server/mall.json) and the
 * images in the media folder beside it. Likes, page views, shares, reviews, contest answers, users,
 * sessions, devices and ad clicks are kept in memory until reset() or stop().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request runs on a pool thread. handle decodes the query and body outside any lock, and
 * media files are read without one. route and every handler below run while holding this
 * instance's monitor, as do reset, update and the snapshot getters, so the plain HashMaps and the
 * JSONObject tree are only touched by one thread at a time.
 */
public class MallBackend {
	private static final String COOKIE = "sessionid";
	/**
	 * Fourteen days in milliseconds: 14 × 24 × 3600 × 1000 = 1,209,600,000, computed as a long
	 * because of the L.
	 */
	private static final long SESSION_MILLIS = 14L * 24 * 3600 * 1000;
	/**
	 * Record times such as start_time, end_time and creation_date are read and written in this
	 * form, in the JVM's default time zone, so their text order is also their time order.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String JSON = "application/json; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8";
	// The feeds the app syncs with ?updated=, by collection, with the first part of their path.
	private static final Map<String, String> FEEDS = Map.of("floors", "mall", "categories", "mall",
			"brands", "mall", "facilitytypes", "mall", "facilities", "mall", "stores", "mall",
			"events", "latest", "offers", "latest", "contests", "contest");

	private final File dataFile;
	private final File mediaDir;
	/**
	 * server and pool are set only by start, so stop needs a backend made by start.
	 */
	private HttpServer server;
	private ExecutorService pool;
	private JSONObject data;
	/**
	 * Session token to the e-mail from the user's record; filled by login and read by user(ex).
	 * Entries stay until reset, whatever the cookie's expiry.
	 */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/**
	 * Phileo key to the e-mails that liked it; a set, so a second like by the same user leaves
	 * likes_count unchanged.
	 */
	private final Map<String, Set<String>> likes = new HashMap<String, Set<String>>();
	private final Map<String, Integer> pageViews = new HashMap<String, Integer>();
	private final Map<String, Integer> shares = new HashMap<String, Integer>();
	/**
	 * Ad id to the number of clicks reported with what=click.
	 */
	private final Map<Integer, Integer> adClicks = new HashMap<Integer, Integer>();
	/**
	 * dev_id to reg_id, in registration order; registering a dev_id again replaces its reg_id.
	 */
	private final Map<String, String> devices = new LinkedHashMap<String, String>();
	/**
	 * Contest id to a map of user e-mail to the answer text given.
	 */
	private final Map<Integer, Map<String, String>> participations = new HashMap<Integer, Map<String, String>>();

	/**
	 * A finished answer that handle writes: status code, Content-Type value and body bytes.
	 */
	private static class Reply {
		final int code;
		final String type;
		final byte[] body;

		/**
		 * String bodies are encoded as UTF-8, the charset the JSON and TEXT types declare.
		 */
		Reply(int code, String type, String body) {
			this(code, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	public MallBackend(File dataFile) throws IOException {
		this.dataFile = dataFile;
		// The absolute path is taken first, so a relative name like mall.json still has a parent
		// folder and media resolves beside it.
		this.mediaDir = new File(dataFile.getAbsoluteFile().getParentFile(), "media");
		reset();
	}

	public static MallBackend start(int port, File dataFile) throws IOException {
		MallBackend backend = new MallBackend(dataFile);
		// A backlog of 0 lets the system pick its default.
		backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Several threads, so images load while API calls run.
		backend.pool = Executors.newFixedThreadPool(4);
		backend.server.setExecutor(backend.pool);
		// A single context on "/" sends every path to handle, which does its own routing.
		backend.server.createContext("/", backend::handle);
		backend.server.start();
		return backend;
	}

	public void stop() {
		// A delay of 0 closes at once, without waiting for open exchanges; shutdownNow then
		// interrupts the pool's threads.
		server.stop(0);
		pool.shutdownNow();
	}

	/**
	 * Reloads the data file and forgets everything the app did, so tests start alike.
	 */
	public synchronized void reset() throws IOException {
		try {
			// The file is parsed before anything is cleared. If it is not valid JSON, the
			// IOException carries the file name, and the previous data and maps stay as they were.
			data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(dataFile + ": " + e.getMessage(), e);
		}
		sessions.clear();
		likes.clear();
		pageViews.clear();
		shares.clear();
		adClicks.clear();
		devices.clear();
		participations.clear();
	}

	/**
	 * Changes one field of a record as the admin would, which marks the record as updated now.
	 * collection is named as in the paths ("mall", "floors", "stores", "offers", ...); the mall
	 * ignores id.
	 */
	public synchronized void update(String collection, int id, String key, Object value) {
		try {
			// The mall is a single object; every other collection is an array searched by id. An
			// unknown collection makes getJSONArray throw, which surfaces as
			// IllegalArgumentException.
			JSONObject record = collection.equals("mall") ? data.getJSONObject("mall") : find(collection, id);
			if (record == null)
				throw new IllegalArgumentException("no " + collection + " " + id);
			record.put(key, value);
			// The stamp is in seconds since the epoch, the unit the feeds compare ?updated= with.
			// A client syncing with any earlier since value therefore gets this record on its next
			// call.
			record.put("updated", System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public synchronized Map<Integer, Integer> adClicks() {
		// Map.copyOf gives an unmodifiable snapshot, so the caller's map does not change as later
		// requests arrive.
		return Map.copyOf(adClicks);
	}

	public synchronized Map<String, Integer> shares() {
		return Map.copyOf(shares);
	}

	public synchronized Map<String, Integer> pageViews() {
		return Map.copyOf(pageViews);
	}

	/**
	 * The e-mails of the users who liked each key.
	 */
	public synchronized Map<String, Set<String>> likes() {
		Map<String, Set<String>> copy = new HashMap<String, Set<String>>();
		// The inner sets are copied too, so neither the map nor its sets track later likes.
		for (Map.Entry<String, Set<String>> e : likes.entrySet())
			copy.put(e.getKey(), Set.copyOf(e.getValue()));
		return copy;
	}

	/**
	 * Registered devices, dev_id to reg_id.
	 */
	public synchronized Map<String, String> devices() {
		return Map.copyOf(devices);
	}

	/**
	 * Contest id to the answers given, by user e-mail.
	 */
	public synchronized Map<Integer, Map<String, String>> participations() {
		Map<Integer, Map<String, String>> copy = new HashMap<Integer, Map<String, String>>();
		// The inner answer maps are copied as well as the outer map.
		for (Map.Entry<Integer, Map<String, String>> e : participations.entrySet())
			copy.put(e.getKey(), Map.copyOf(e.getValue()));
		return copy;
	}

	/**
	 * Every user, from the data file and registered since, as copies of their records.
	 */
	public synchronized List<JSONObject> users() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			JSONArray users = data.getJSONArray("users");
			for (int i = 0; i < users.length(); i++)
				list.add(new JSONObject(users.getJSONObject(i).toString()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			// The leading slash is dropped, so "/mall/floors/1/" is routed as "mall/floors/1/".
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> query = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			String[] media = match("media/([^/]+)", path);
			// Media requests skip the body and the lock, so images can load while an API call
			// holds the monitor.
			if (media != null) {
				reply = media(media[0]);
			} else {
				// The body's bytes are mapped one to one to chars as ISO-8859-1. Percent-escapes
				// are then decoded with the charset named in Content-Type.
				Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
						charset(ex.getRequestHeaders().getFirst("Content-Type")));
				synchronized (this) {
					reply = route(ex, path, query, form);
				}
			}
		} catch (NumberFormatException e) {
			reply = new Reply(400, TEXT, "Bad number: " + e.getMessage());
		} catch (Exception e) {
			reply = new Reply(500, TEXT, e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body. The empty
		// latestdb answer takes the -1 path.
		ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private Reply route(HttpExchange ex, String path, Map<String, String> query, Map<String, String> form) throws Exception {
		String[] m;
		// since is parsed for every path, even those that don't use it, so a malformed ?updated=
		// gives 400 anywhere.
		long since = Long.parseLong(query.getOrDefault("updated", "0"));
		// Patterns are tried in order and the first that matches wins. Each must match the whole
		// path, trailing slash included.
		if ((m = match("mall/mall/(\\d+)/", path)) != null)
			return mall(Integer.parseInt(m[0]), since);
		// A feed is served only when the first segment is the prefix FEEDS gives its collection.
		// "latest/offers/1/" is served, while "mall/offers/1/" falls through to 404, as does any
		// collection FEEDS lacks.
		if ((m = match("(\\w+)/(\\w+)/(\\d+)/", path)) != null && m[0].equals(FEEDS.get(m[1])))
			return feed(m[1], Integer.parseInt(m[2]), since);
		if ((m = match("download/latestdb/(\\d+)/", path)) != null)
			return isMall(Integer.parseInt(m[0])) ? new Reply(200, "application/octet-stream", new byte[0]) : notFound();
		if (match("customauth/login/", path) != null)
			return login(ex, form);
		if (match("customauth/register/", path) != null)
			return register(form);
		if (match("accounts/password/reset/", path) != null)
			return new Reply(200, "text/html; charset=utf-8", "<html><head><title>Password reset</title></head><body>"
					+ "<h2>Password reset</h2><p>To reset your password, write to "
					+ data.getJSONObject("mall").getString("email") + " from your account's e-mail address.</p></body></html>");
		// The key is any single path segment, such as mall:store:12.
		if ((m = match("phileo/(pageview|like|share)/([^/]+)/", path)) != null)
			return phileo(user(ex), m[0], m[1]);
		// The last segment is offset:count, as in reviews/store/3/0:10.
		if ((m = match("reviews/store/(\\d+)/(\\d+):(\\d+)", path)) != null)
			return reviews(Integer.parseInt(m[0]), Integer.parseInt(m[1]), Integer.parseInt(m[2]));
		// Only a POST is taken here, so a GET of reviews/store/3/ falls through to 404.
		if ((m = match("reviews/store/(\\d+)/", path)) != null && ex.getRequestMethod().equals("POST"))
			return postReview(user(ex), Integer.parseInt(m[0]), form);
		if ((m = match("latest/newarrivals/(\\d+)/", path)) != null)
			return newArrivals(Integer.parseInt(m[0]));
		if ((m = match("contest/contest/(\\d+)/", path)) != null && ex.getRequestMethod().equals("POST"))
			return participate(user(ex), Integer.parseInt(m[0]), form.get("answer"));
		if ((m = match("admodule/ads/(\\d+)/", path)) != null)
			return ad(Integer.parseInt(m[0]), query.get("exclude"));
		if ((m = match("admodule/updatead/(\\d+)/", path)) != null)
			return click(Integer.parseInt(m[0]), query.get("what"));
		if ((m = match("gcm/v1/device/(register|unregister)/", path)) != null && ex.getRequestMethod().equals("POST"))
			return device(m[0], form);
		return notFound();
	}

	/**
	 * mall is read before the id check, so a data file without a mall object gives 500 rather than
	 * 404.
	 */
	private Reply mall(int mallId, long since) throws JSONException {
		JSONObject mall = data.getJSONObject("mall");
		if (!isMall(mallId))
			return notFound();
		// The app applies no record when the body is the word null.
		return new Reply(200, JSON, mall.optLong("updated") >= since ? mall.toString() : "null");
	}

	/**
	 * The records of a collection changed at or after since, hidden ones included, so a client
	 * learns of removals.
	 */
	private Reply feed(String collection, int mallId, long since) throws JSONException, ParseException {
		if (!isMall(mallId))
			return notFound();
		JSONArray list = data.getJSONArray(collection);
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject record = list.getJSONObject(i);
			// A record without updated counts as 0, so it is sent only when since is 0.
			if (record.optLong("updated") < since)
				continue;
			// The added fields go on a copy, so the stored record never gains rating, expired or
			// store_name.
			record = new JSONObject(record.toString());
			if (collection.equals("stores"))
				record.put("rating", rating(record.getInt("id")));
			if (record.has("end_time"))
				record.put("expired", parseDate(record.getString("end_time")).before(new Date()));
			if (collection.equals("offers") || collection.equals("contests")) {
				JSONObject store = find("stores", record.getInt("store_id"));
				// An offer or contest whose store id is not found gets an empty store_name.
				record.put("store_name", store == null ? "" : store.getString("name"));
			}
			out.put(record);
		}
		return new Reply(200, JSON, out.toString());
	}

	private Reply login(HttpExchange ex, Map<String, String> form) throws JSONException {
		String email = form.get("email");
		String password = form.get("password");
		if (blank(email) || blank(password))
			return new Reply(200, TEXT, "FORM ERROR");
		// findUser matches the trimmed e-mail without regard to case.
		JSONObject user = findUser(email);
		if (user == null || !user.getString("password").equals(password))
			return new Reply(200, TEXT, "INVALID CREDENCIALS");
		if (!user.getBoolean("active"))
			return new Reply(200, TEXT, "ACCOUNT INACTIVE");
		// A random UUID without its dashes: 32 hex digits.
		String token = UUID.randomUUID().toString().replace("-", "");
		// The e-mail stored is the one from the record, not the one typed, so likes, reviews and
		// answers key on one spelling whatever case the user logged in with.
		sessions.put(token, user.getString("email"));
		// Netscape-style expiry in GMT, which the app's HttpClient keeps as the cookie's expiry date.
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String expires = df.format(new Date(System.currentTimeMillis() + SESSION_MILLIS));
		// path=/ makes the client send the cookie with every path, including the phileo, review
		// and contest calls that need a user.
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; expires=" + expires + "; path=/");
		return new Reply(200, TEXT, "LOGIN SUCCESS");
	}

	/**
	 * A new user waits for activation, so it can't log in yet.
	 */
	private Reply register(Map<String, String> form) throws JSONException {
		String[] fields = { "username", "email", "password1", "password2", "name", "birthday", "gender" };
		for (String field : fields) {
			// Each of the seven fields must be present and not just spaces.
			if (blank(form.get(field)))
				return new Reply(200, TEXT, "FORM ERROR");
		}
		if (!form.get("password1").equals(form.get("password2")))
			return new Reply(200, TEXT, "FORM ERROR");
		// The duplicate check ignores case, like login.
		if (findUser(form.get("email")) != null)
			return new Reply(200, TEXT, "EMAIL IN USE");
		JSONObject user = new JSONObject();
		user.put("email", form.get("email"));
		user.put("password", form.get("password1"));
		user.put("name", form.get("name"));
		// The user is stored inactive, so login answers ACCOUNT INACTIVE.
		user.put("active", false);
		user.put("username", form.get("username"));
		user.put("birthday", form.get("birthday"));
		user.put("gender", form.get("gender"));
		// The user is appended to the live data, so users() lists them until reset reloads the
		// file.
		data.getJSONArray("users").put(user);
		return new Reply(200, TEXT, "SUCCESS");
	}

	private Reply phileo(String user, String action, String key) throws JSONException {
		if (action.equals("share")) {
			// Shares count for anyone, logged in or not, and the answer holds only the new total.
			shares.merge(key, 1, Integer::sum);
			return new Reply(200, JSON, new JSONObject().put("shares", shares.get(key)).toString());
		}
		if (action.equals("like")) {
			if (user == null)
				return new Reply(403, TEXT, "Login required");
			// Liking again adds nothing, and a like is never removed here.
			likes.computeIfAbsent(key, k -> new LinkedHashSet<String>()).add(user);
		} else {
			// Page views count for anyone, logged in or not.
			pageViews.merge(key, 1, Integer::sum);
		}
		Set<String> users = likes.getOrDefault(key, Set.of());
		JSONObject out = new JSONObject();
		// liked is false without a session.
		out.put("liked", user != null && users.contains(user));
		out.put("likes_count", users.size());
		// "mall:store:" is 11 chars long, so mall:store:12 gives substring "12" and the rating of
		// store 12. A key like mall:store:x throws NumberFormatException, which handle answers
		// with 400.
		out.put("rating", key.startsWith("mall:store:") ? rating(Integer.parseInt(key.substring(11))) : 0);
		return new Reply(200, JSON, out.toString());
	}

	/**
	 * One page of a store's reviews, newest first.
	 */
	private Reply reviews(int storeId, int offset, int count) throws JSONException {
		if (find("stores", storeId) == null)
			return notFound();
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray("reviews");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("store_id") == storeId)
				list.add(all.getJSONObject(i));
		}
		// Reviews sort newest first by the creation_date text, and equal dates by higher id first.
		list.sort((a, b) -> {
			int order = b.optString("creation_date").compareTo(a.optString("creation_date"));
			return order != 0 ? order : b.optInt("id") - a.optInt("id");
		});
		JSONArray out = new JSONArray();
		// Items from offset up to offset + count, clipped at the end. With 7 reviews, 5:10 gives
		// indexes 5 and 6, and an offset of 7 or more gives [].
		for (int i = offset; i < Math.min(list.size(), offset + count); i++)
			out.put(list.get(i));
		return new Reply(200, JSON, out.toString());
	}

	private Reply postReview(String user, int storeId, Map<String, String> form) throws JSONException {
		if (user == null)
			return new Reply(403, TEXT, "Login required");
		if (find("stores", storeId) == null)
			return notFound();
		String comment = form.get("comment");
		int rating;
		try {
			// A missing or non-numeric rating becomes 0, which the range check below turns into
			// this handler's own 400.
			rating = Integer.parseInt(form.getOrDefault("rating", ""));
		} catch (NumberFormatException e) {
			rating = 0;
		}
		if (rating < 1 || rating > 5 || blank(comment))
			return new Reply(400, TEXT, "A rating of 1 to 5 and a comment are needed");
		JSONArray all = data.getJSONArray("reviews");
		// The new id is one past the highest present: ids 3 and 7 give 8, and no reviews at all
		// gives 1.
		int id = 0;
		for (int i = 0; i < all.length(); i++)
			id = Math.max(id, all.getJSONObject(i).getInt("id"));
		JSONObject review = new JSONObject();
		review.put("id", id + 1);
		review.put("store_id", storeId);
		review.put("rating", rating);
		review.put("comment", comment);
		// user is the e-mail login stored from a record, and reset clears the sessions along with
		// the data, so the record is there.
		review.put("user_name", findUser(user).getString("name"));
		// The date is written in DATE_FORMAT so it sorts among the file's reviews.
		review.put("creation_date", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		review.put("storecomment_set", new JSONArray());
		all.put(review);
		return new Reply(200, JSON, review.toString());
	}

	private Reply newArrivals(int storeId) throws JSONException {
		// Unlike reviews, no store check is made: an unknown store id gives [].
		JSONArray all = data.getJSONArray("newarrivals");
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("store_id") == storeId)
				out.put(all.getJSONObject(i));
		}
		return new Reply(200, JSON, out.toString());
	}

	/**
	 * The answer is a JSON string; a user takes part in a contest once.
	 */
	private Reply participate(String user, int contestId, String answer) throws JSONException {
		if (user == null)
			return new Reply(403, TEXT, "Login required");
		if (find("contests", contestId) == null)
			return notFound();
		if (blank(answer))
			return new Reply(400, TEXT, "No answer");
		// The answer map is made only after every check has passed.
		Map<String, String> answers = participations.computeIfAbsent(contestId, k -> new LinkedHashMap<String, String>());
		if (answers.containsKey(user))
			return new Reply(200, JSON, "\"ALREADY PARTICIPATED\"");
		answers.put(user, answer);
		return new Reply(200, JSON, "\"DONE\"");
	}

	/**
	 * The first running ad not excluded; when every running ad is excluded, the first running one,
	 * so the app's rotation starts over.
	 */
	private Reply ad(int mallId, String exclude) throws JSONException, ParseException {
		if (!isMall(mallId))
			return notFound();
		Set<Integer> excluded = new LinkedHashSet<Integer>();
		if (exclude != null) {
			// Items are comma-separated and trimmed, so "3, 5" excludes 3 and 5. An item that is
			// not an integer gives 400 through handle.
			for (String id : exclude.split(","))
				excluded.add(Integer.parseInt(id.trim()));
		}
		Date now = new Date();
		JSONObject any = null;
		JSONObject fresh = null;
		JSONArray ads = data.getJSONArray("ads");
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			// An ad is running when now lies from start_time to end_time inclusive.
			if (parseDate(ad.getString("start_time")).after(now) || parseDate(ad.getString("end_time")).before(now))
				continue;
			if (any == null)
				any = ad;
			if (fresh == null && !excluded.contains(ad.getInt("id")))
				fresh = ad;
		}
		// With running ads 1, 2 and 3, exclude=1,2 gives 3, and exclude=1,2,3 gives 1.
		JSONObject ad = fresh != null ? fresh : any;
		return ad == null ? notFound() : new Reply(200, JSON, ad.toString());
	}

	private Reply click(int adId, String what) throws JSONException {
		// The ad id is looked up in the ads list regardless of any mall id.
		if (find("ads", adId) == null)
			return notFound();
		// Any value of what other than click only reads the count back.
		if ("click".equals(what))
			adClicks.merge(adId, 1, Integer::sum);
		return new Reply(200, JSON, new JSONObject().put("clicks", adClicks.getOrDefault(adId, 0)).toString());
	}

	private Reply device(String action, Map<String, String> form) {
		String devId = form.get("dev_id");
		// unregister needs only dev_id; register also needs reg_id.
		if (blank(devId) || (action.equals("register") && blank(form.get("reg_id"))))
			return new Reply(400, TEXT, "dev_id and reg_id are needed");
		if (action.equals("register"))
			devices.put(devId, form.get("reg_id"));
		else
			devices.remove(devId);
		return new Reply(200, TEXT, "OK");
	}

	private Reply media(String name) throws IOException {
		File file = new File(mediaDir, name);
		// The route's [^/]+ keeps the name to a single segment, and names starting with "." (such
		// as "..") are refused, as is anything that is not a regular file.
		if (name.startsWith(".") || !file.isFile())
			return notFound();
		// The type is guessed from the file extension, with image/png when there is no guess.
		String type = URLConnection.guessContentTypeFromName(name);
		return new Reply(200, type != null ? type : "image/png", Files.readAllBytes(file.toPath()));
	}

	/**
	 * The mean of the store's review ratings, 0 without reviews.
	 */
	private double rating(int storeId) throws JSONException {
		JSONArray all = data.getJSONArray("reviews");
		int sum = 0;
		int count = 0;
		for (int i = 0; i < all.length(); i++) {
			JSONObject review = all.getJSONObject(i);
			if (review.getInt("store_id") == storeId) {
				sum += review.getInt("rating");
				count++;
			}
		}
		// Ratings 4, 5 and 5 give 14 / 3, about 4.67.
		return count == 0 ? 0 : (double) sum / count;
	}

	private JSONObject find(String collection, int id) throws JSONException {
		JSONArray list = data.getJSONArray(collection);
		for (int i = 0; i < list.length(); i++) {
			// The search is linear and the first record with the id wins. A record lacking id
			// makes getInt throw.
			if (list.getJSONObject(i).getInt("id") == id)
				return list.getJSONObject(i);
		}
		return null;
	}

	private JSONObject findUser(String email) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			// Only the argument is trimmed, not the stored e-mail.
			if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email.trim()))
				return users.getJSONObject(i);
		}
		return null;
	}

	/**
	 * The e-mail of the session's user, or null without a known session cookie.
	 */
	private String user(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers == null)
			return null;
		for (String header : headers) {
			for (String cookie : header.split(";")) {
				// The split stops at the first "=", so a value that itself contains "=" stays
				// whole. Every Cookie header and every pair is tried until a known token is found.
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.containsKey(pair[1]))
					return sessions.get(pair[1]);
			}
		}
		return null;
	}

	private boolean isMall(int mallId) throws JSONException {
		// The data holds a single mall, so any other id is unknown.
		return data.getJSONObject("mall").getInt("id") == mallId;
	}

	private static Reply notFound() {
		return new Reply(404, TEXT, "Not found");
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static Date parseDate(String s) throws ParseException {
		// A new SimpleDateFormat is made on each call, using the default time zone and lenient
		// parsing.
		return new SimpleDateFormat(DATE_FORMAT).parse(s);
	}

	/**
	 * The groups of regex when it matches the whole path, else null.
	 */
	private static String[] match(String regex, String path) {
		// The pattern is compiled on every call; matches() needs the whole path, so
		// "mall/floors/1" without the trailing slash matches nothing.
		Matcher m = Pattern.compile(regex).matcher(path);
		if (!m.matches())
			return null;
		String[] groups = new String[m.groupCount()];
		for (int i = 0; i < groups.length; i++)
			groups[i] = m.group(i + 1);
		return groups;
	}

	/**
	 * A form without a charset is read as ISO-8859-1, the charset HttpClient's UrlEncodedFormEntity
	 * encodes with when it is given none.
	 */
	private static Charset charset(String contentType) {
		// A type of "application/x-www-form-urlencoded; charset=UTF-8" yields "UTF-8". An unknown
		// charset name makes Charset.forName throw, which handle answers with 500.
		int at = contentType == null ? -1 : contentType.indexOf("charset=");
		return at < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(contentType.substring(at + 8).trim());
	}

	/**
	 * Decodes a query string or a form body.
	 */
	private static Map<String, String> form(String text, Charset charset) {
		Map<String, String> fields = new HashMap<String, String>();
		if (text == null || text.isEmpty())
			return fields;
		for (String pair : text.split("&")) {
			// The split stops at the first "=". A pair without "=" maps to "", and a repeated key
			// keeps its last value. URLDecoder also turns "+" into a space.
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
		}
		return fields;
	}

	/**
	 * Arguments: port and data file; the system properties backend.port and backend.data, then
	 * 8000 and stubs/server/mall.json, stand in for missing ones.
	 */
	public static void main(String[] args) throws IOException {
		// A port argument that is not a number throws NumberFormatException before anything
		// starts.
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8000"));
		File file = new File(args.length > 1 ? args[1] : System.getProperty("backend.data", "stubs/server/mall.json"));
		// start returns once the server is listening; the message follows.
		start(port, file);
		System.out.println("Mall backend on http://127.0.0.1:" + port + "/ serving " + file);
	}
}
