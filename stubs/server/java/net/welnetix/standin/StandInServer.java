/*
 * Stand-in for the notifications REST service and for Twitter's OAuth and status API, neither of
 * which can be reached here. It runs in-process (com.sun.net.httpserver) on a free loopback port:
 *   GET  /api/Notification/{appId}/{version}  notifications.json items whose version_code is greater
 *                                             (relative URLs made absolute on this server), or 204
 *   GET  /images/{name}                        the PNGs beside this class
 *   POST /oauth/request_token, GET /oauth/authenticate, POST /oauth/access_token
 *   POST /1.1/statuses/update.json             stores the status for the signed-in access token
 * start() points twitter4j at it through system properties; the app's sync reaches it through the
 * sync_service_url preference, which callers set to getSyncServiceUrl().
 */
package net.welnetix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	private static StandInServer sInstance;

	private final HttpServer mServer;
	private final String mBaseUrl;
	private final AtomicInteger mCounter = new AtomicInteger();
	/** request token -> callback URL, and request token -> verifier once the user signed in */
	private final Map<String, String> mCallbacks = new ConcurrentHashMap<>();
	private final Map<String, String> mVerifiers = new ConcurrentHashMap<>();
	private final Map<String, String> mAccessTokens = new ConcurrentHashMap<>();
	private final List<String> mStatuses = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized StandInServer start() throws IOException {
		if (sInstance == null) {
			sInstance = new StandInServer();
		}
		// Each Robolectric sandbox (one per graphics mode) holds its own copy of this class and of
		// twitter4j, which reads these JVM-wide properties once: set them for this copy on every call.
		System.setProperty("twitter4j.oauth.requestTokenURL", sInstance.mBaseUrl + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authenticationURL", sInstance.mBaseUrl + "/oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", sInstance.mBaseUrl + "/oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", sInstance.mBaseUrl + "/1.1/");
		return sInstance;
	}

	private StandInServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mServer.createContext("/api/Notification/", this::notifications);
		mServer.createContext("/images/", this::image);
		mServer.createContext("/oauth/request_token", this::requestToken);
		mServer.createContext("/oauth/authenticate", this::authenticate);
		mServer.createContext("/oauth/access_token", this::accessToken);
		mServer.createContext("/1.1/statuses/update.json", this::updateStatus);
		mServer.start();
	}

	public String getSyncServiceUrl() {
		return mBaseUrl + "/api/Notification/";
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	/** The statuses tweeted so far, oldest first. */
	public List<String> getStatuses() {
		return new ArrayList<>(mStatuses);
	}

	private void notifications(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		int version;
		try {
			version = Integer.parseInt(path[path.length - 1]);
		} catch (NumberFormatException e) {
			send(exchange, 404, "");
			return;
		}
		JsonArray all;
		try (InputStream in = StandInServer.class.getResourceAsStream("notifications.json")) {
			all = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("notifications");
		}
		JsonArray newer = new JsonArray();
		for (JsonElement item : all) {
			if (item.getAsJsonObject().get("version_code").getAsInt() > version) {
				newer.add(absolute(item));
			}
		}
		if (newer.size() == 0) {
			send(exchange, 204, null);
		} else {
			JsonObject body = new JsonObject();
			body.add("notifications", newer);
			send(exchange, 200, body.toString());
		}
	}

	/** Makes every relative URL in the item ("images/a.png") absolute on this server. */
	private JsonElement absolute(JsonElement element) {
		if (element.isJsonObject()) {
			JsonObject copy = new JsonObject();
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				copy.add(entry.getKey(), absolute(entry.getValue()));
			}
			return copy;
		}
		if (element.isJsonArray()) {
			JsonArray copy = new JsonArray();
			for (JsonElement item : element.getAsJsonArray()) {
				copy.add(absolute(item));
			}
			return copy;
		}
		if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("images/")) {
			return new JsonPrimitive(mBaseUrl + "/" + element.getAsString());
		}
		return element;
	}

	private void image(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/images/".length());
		try (InputStream in = name.contains("/") ? null : StandInServer.class.getResourceAsStream("images/" + name)) {
			if (in == null) {
				send(exchange, 404, "");
				return;
			}
			byte[] data = in.readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		}
	}

	/**
	 * Only the oauth_callback parameter is required; the consumer key and the OAuth signature are
	 * never checked, whereas Twitter rejects a request whose signature does not verify.
	 */
	private void requestToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParams(exchange, readBody(exchange));
		String callback = oauth.get("oauth_callback");
		if (callback == null) {
			send(exchange, 401, "oauth_callback missing");
			return;
		}
		String token = "request-" + mCounter.incrementAndGet();
		mCallbacks.put(token, callback);
		send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
	}

	/** The user's sign-in page, answered at once: back to the callback with a verifier. */
	private void authenticate(HttpExchange exchange) throws IOException {
		String token = form(exchange.getRequestURI().getRawQuery()).get("oauth_token");
		String callback = token == null ? null : mCallbacks.get(token);
		if (callback == null) {
			send(exchange, 401, "unknown request token");
			return;
		}
		String verifier = "verifier-" + mCounter.incrementAndGet();
		mVerifiers.put(token, verifier);
		exchange.getResponseHeaders().set("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
		send(exchange, 302, "");
	}

	private void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParams(exchange, readBody(exchange));
		String token = oauth.get("oauth_token");
		// A verifier counts only for the request token it was issued to, and it is removed on
		// first use, so a repeated exchange gets 401. As in the request-token step, the signature
		// is not verified.
		String verifier = token == null ? null : mVerifiers.remove(token);
		if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
			send(exchange, 401, "invalid verifier");
			return;
		}
		mCallbacks.remove(token);
		String access = "access-" + mCounter.incrementAndGet();
		mAccessTokens.put(access, "secret-" + access);
		// Every access token answers for the same fixed user id and screen name, whatever sign-in
		// produced it.
		send(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=secret-" + access + "&user_id=1&screen_name=cliente");
	}

	private void updateStatus(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(readBody(exchange));
		Map<String, String> oauth = oauthParams(exchange, "");
		String status = params.get("status");
		// The only check is that the access token was issued by this server; the signature, nonce,
		// timestamp and consumer key are ignored. Twitter refuses a request whose signature does
		// not verify.
		if (!mAccessTokens.containsKey(String.valueOf(oauth.get("oauth_token")))) {
			send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			return;
		}
		if (status == null || status.isEmpty()) {
			send(exchange, 403, "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
			return;
		}
		// Any non-empty text is stored, including a repeat of an earlier status and text longer
		// than Twitter's length limit; Twitter rejects both with an error.
		mStatuses.add(status);
		JsonObject user = new JsonObject();
		user.addProperty("id", 1);
		user.addProperty("screen_name", "cliente");
		// The user's created_at is a fixed value.
		user.addProperty("created_at", "Tue Dec 01 10:00:00 +0000 2026");
		JsonObject tweet = new JsonObject();
		// The tweet id is the number of statuses stored so far, so the first post gets 1 and the
		// next gets 2. The tweet's created_at is fixed. Twitter gives each tweet its own id and
		// its real posting time.
		tweet.addProperty("id", mStatuses.size());
		tweet.addProperty("text", status);
		tweet.addProperty("created_at", "Wed Dec 16 10:00:00 +0000 2026");
		tweet.add("user", user);
		send(exchange, 200, tweet.toString());
	}

	/** The OAuth parameters of the Authorization header, plus the oauth_ ones of the form body. */
	private static Map<String, String> oauthParams(HttpExchange exchange, String body) {
		Map<String, String> params = new HashMap<>();
		for (Map.Entry<String, String> entry : form(body).entrySet()) {
			if (entry.getKey().startsWith("oauth_")) {
				params.put(entry.getKey(), entry.getValue());
			}
		}
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (matcher.find()) {
				params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static Map<String, String> form(String text) {
		Map<String, String> params = new HashMap<>();
		if (text == null || text.isEmpty()) {
			return params;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
