// Stand-in for the account servers the SDK (com.seldato) talks to: the JSON v2 API (sessions,
// users, policies, profiles, friends), the online-user and sign-up services, the XML profile and
// win services, the welcome and UTC time services, and the static files (credits, ads config,
// avatars, icons, reward files). One HTTP server on loopback with a small in-memory store seeded
// from account-seed.json beside this file; what the SDK sends changes what it reads next.
// Start it with AccountServer.start(): it sets the system property UplayData.SERVER_PROPERTY, so
// UplayData.refreshUrls points every base URL at it.
package com.calranor.redlynx.servers;

import com.facebook.LocalGraph;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {

	public static final String PROPERTY = com.seldato.general.UplayData.SERVER_PROPERTY;
	public static final String SEED = "stubs/com/calranor/redlynx/servers/account-seed.json";

	static final String XML_NS = "http://schemas.microsoft.com/2003/10/Serialization/";
	static final String V2 = "/v2/";
	static final String ONLINE = "/PublicOnlineUserService.svc/REST/";
	static final String SIGNUP = "/PublicSignupService.svc/REST/";
	static final String PROFILE = "/ProfileServicesFacadeRESTXML.svc/REST/XML/";
	static final String CLIENT = "/ClientServices.svc/REST/XML/";
	static final String WIN = "/GameClientServices.svc/REST/JSON/";

	/** A request that ends with a status other than 200. Refusals answer 403, not 401: the JVM's
	 * HttpURLConnection cannot read a 401 reply to a POST sent in fixed-length streaming mode. */
	static class Fail extends Exception {
		final int status;
		final String body;

		Fail(int status, String body) {
			super(body);
			this.status = status;
			this.body = body;
		}
	}

	static class Session {
		String token, ticket, sessionId, accountId, fbId;
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private String base;

	// the store
	final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> facebook = new LinkedHashMap<String, JSONObject>();
	final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	/** Friend requests from [0] to [1]; a pair asked both ways is a friendship. */
	final List<String[]> relations = new ArrayList<String[]>();
	final Map<String, String> relationDates = new HashMap<String, String>();
	final List<JSONObject> games = new ArrayList<JSONObject>();
	final List<JSONObject> actions = new ArrayList<JSONObject>();
	final List<JSONObject> rewards = new ArrayList<JSONObject>();
	/** [account, code, platform, ISO date] of completed actions and purchased rewards. */
	final List<String[]> completed = new ArrayList<String[]>();
	final List<String[]> purchased = new ArrayList<String[]>();
	final List<String[]> secureLinks = new ArrayList<String[]>();
	JSONObject seed;

	private AccountServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> handle(exchange));
	}

	/** Starts a server with the seeded store on a free loopback port and points the SDK at it. */
	public static AccountServer start() {
		try {
			AccountServer s = new AccountServer();
			s.load(new String(Files.readAllBytes(new File(SEED).toPath()), StandardCharsets.UTF_8));
			s.server.start();
			s.base = "http://127.0.0.1:" + s.server.getAddress().getPort();
			System.setProperty(PROPERTY, s.base);
			return s;
		} catch (Exception e) {
			throw new IllegalStateException("account server stand-in: " + e, e);
		}
	}

	public String getBase() {
		return base;
	}

	public void stop() {
		server.stop(0);
		if (base.equals(System.getProperty(PROPERTY))) {
			System.clearProperty(PROPERTY);
		}
	}

	private void load(String text) throws JSONException {
		seed = new JSONObject(text);
		JSONArray a = seed.getJSONArray("accounts");
		for (int i = 0; i < a.length(); i++) {
			accounts.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
		}
		a = seed.getJSONArray("facebook");
		for (int i = 0; i < a.length(); i++) {
			facebook.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
		}
		for (String key : new String[] {"friends", "requests"}) {
			a = seed.getJSONArray(key);
			for (int i = 0; i < a.length(); i++) {
				String from = a.getJSONArray(i).getString(0), to = a.getJSONArray(i).getString(1);
				ask(from, to);
				if (key.equals("friends")) {
					ask(to, from);
				}
			}
		}
		fill(games, seed.getJSONArray("games"));
		fill(actions, seed.getJSONArray("actions"));
		fill(rewards, seed.getJSONArray("rewards"));
		rows(completed, seed.getJSONArray("completed"));
		rows(purchased, seed.getJSONArray("purchased"));
	}

	private static void fill(List<JSONObject> list, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
	}

	private static void rows(List<String[]> list, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONArray row = array.getJSONArray(i);
			String[] r = new String[row.length()];
			for (int j = 0; j < r.length; j++) {
				r[j] = row.getString(j);
			}
			list.add(r);
		}
	}

	// ===== HTTP =====

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "text/plain; charset=utf-8";
		byte[] out;
		try {
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object reply;
			synchronized (this) {
				reply = route(ex, ex.getRequestMethod(), path, query == null ? "" : query, body);
			}
			if (reply instanceof byte[]) {
				out = (byte[]) reply;
				type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
			} else {
				String text = reply.toString();
				out = text.getBytes(StandardCharsets.UTF_8);
				type = text.startsWith("<") ? (text.startsWith("<html") ? "text/html" : "text/xml") + "; charset=utf-8"
						: "application/json; charset=utf-8";
			}
		} catch (Fail f) {
			status = f.status;
			out = f.body.getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 400;
			out = ("{\"errorCode\":1,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private Object route(HttpExchange ex, String method, String path, String query, String body) throws Exception {
		Map<String, String> q = params(query);
		int i;
		if ((i = path.indexOf(V2)) == 0) {
			return v2(ex, method, path.substring(V2.length()), q, body);
		} else if ((i = path.indexOf(ONLINE)) >= 0) {
			return online(path.substring(i + ONLINE.length()), body);
		} else if ((i = path.indexOf(SIGNUP)) >= 0) {
			return signup(path.substring(i + SIGNUP.length()), q, body);
		} else if ((i = path.indexOf(PROFILE)) >= 0) {
			return profile(ex, method, path.substring(i + PROFILE.length()), q, body);
		} else if ((i = path.indexOf(CLIENT)) >= 0 && path.endsWith("GetUtcDateTime/")) {
			SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return "<string xmlns=\"" + XML_NS + "\">" + f.format(new Date()) + "</string>";
		} else if ((i = path.indexOf(WIN)) >= 0) {
			return welcome(path.substring(i + WIN.length()), q);
		} else if (path.startsWith("/secure/")) {
			for (String[] link : secureLinks) {
				if (link[0].equals(path) && link[1].equals(q.get("sig"))) {
					return png("rewards", "");
				}
			}
			throw new Fail(403, "Forbidden");
		} else if (path.endsWith("AdsConfig_2.txt")) {
			return seed.getJSONObject("ads").toString().replace("{server}", base);
		} else if (path.endsWith(".png")) {
			String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
			for (String kind : new String[] {"avatar", "ads", "games", "rewards"}) {
				if (path.contains("/" + kind + "/")) {
					return png(kind, name);
				}
			}
			return png("icons", name);
		} else if (path.endsWith(".html") || path.endsWith(".aspx")) {
			return "<html><body><h1>" + path.substring(path.lastIndexOf('/') + 1) + "</h1></body></html>";
		}
		throw new Fail(404, "Not found");
	}

	// ===== v2 JSON API =====

	private Object v2(HttpExchange ex, String method, String p, Map<String, String> q, String body) throws Exception {
		String auth = header(ex, "Authorization");
		if (p.equals("profiles/sessions") && method.equals("POST")) {
			JSONObject account = null;
			if (auth.startsWith("Basic ")) {
				String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
				account = findLogin(up[0]);
				if (account == null || up.length < 2 || !account.getString("password").equals(up[1])) {
					throw new Fail(403, "{\"errorCode\":3,\"message\":\"Invalid credentials\"}");
				}
				return sessionReply(newSession(account.getString("id"), null), account);
			} else if (auth.startsWith("Fb t=")) {
				JSONObject fb = facebookUser(auth.substring(5).trim());
				if (fb == null) {
					throw new Fail(403, "{\"errorCode\":3,\"message\":\"Invalid Facebook token\"}");
				}
				if (fb.isNull("account")) {
					throw new Fail(403, "{\"errorCode\":1208,\"message\":\"Profile not linked\"}");
				}
				account = accounts.get(fb.getString("account"));
				return sessionReply(newSession(account.getString("id"), fb.getString("id")), account);
			}
			throw new Fail(403, "{\"errorCode\":3,\"message\":\"No credentials\"}");
		} else if (p.equals("users/validateCreation") && method.equals("POST")) {
			JSONArray reports = validateUser(new JSONObject(body));
			return reports.length() == 0 ? "{\"validationReports\":null}" : new JSONObject().put("validationReports", reports).toString();
		} else if (p.equals("users") && method.equals("POST")) {
			JSONObject u = new JSONObject(body);
			JSONArray reports = validateUser(u);
			if (reports.length() > 0) {
				throw new Fail(400, new JSONObject().put("validationReports", reports).toString());
			}
			JSONObject account = createAccount(u.getString("email"), u.getString("username"), u.getString("password"),
					u.optString("country"), "", "");
			Session s = newSession(account.getString("id"), null);
			JSONObject reply = sessionReply(s, account);
			return reply.put("hasAcceptedLegalOptins", true).put("profileId", account.getString("id"))
					.put("expiration", iso(System.currentTimeMillis() + 3600000L));
		} else if (p.startsWith("policies/")) {
			return seed.getJSONObject("policies").toString();
		}
		// the rest needs a session: "<scheme> t=<ticket>"
		Session s = null;
		int t = auth.indexOf("t=");
		for (Session each : sessions.values()) {
			if (t >= 0 && each.ticket.equals(auth.substring(t + 2).trim())) {
				s = each;
			}
		}
		if (s == null || s.accountId == null) {
			throw new Fail(403, "{\"errorCode\":3,\"message\":\"Invalid ticket\"}");
		}
		String me = s.accountId;
		if (p.equals("profiles") && method.equals("GET")) {
			JSONArray profiles = new JSONArray();
			for (JSONObject a : accounts.values()) {
				if (a.getString("nameOnPlatform").equalsIgnoreCase(q.get("nameOnPlatform"))) {
					profiles.put(profileJson(a));
				}
			}
			return new JSONObject().put("profiles", profiles).toString();
		} else if (p.equals("profiles/me/friends") && method.equals("GET")) {
			JSONArray friends = new JSONArray();
			for (JSONObject a : accounts.values()) {
				String other = a.getString("id");
				boolean out = asked(me, other), in = asked(other, me);
				if (out || in) {
					friends.put(new JSONObject().put("pid", other).put("profileId", other)
							.put("nameOnPlatform", a.getString("nameOnPlatform"))
							.put("state", out && in ? "Friends" : in ? "PendingReceivedInvite" : "PendingSentInvite")
							.put("lastModified", relationDates.get(me.compareTo(other) < 0 ? me + other : other + me))
							.put("UbiAccountPresenceTo", presence(a)));
				}
			}
			return new JSONObject().put("friends", friends).toString();
		} else if (p.equals("profiles/me/friends") && method.equals("POST")) {
			JSONArray names = new JSONObject(body).getJSONArray("friends");
			JSONArray failures = new JSONArray();
			for (int i = 0; i < names.length(); i++) {
				JSONObject other = findProfile(names.getString(i));
				if (other == null || other.getString("id").equals(me)) {
					failures.put(names.getString(i));
				} else {
					ask(me, other.getString("id"));
				}
			}
			return failures.length() == 0 ? "{\"failures\":null}" : new JSONObject().put("failures", failures).toString();
		} else if (p.startsWith("profiles/me/friends/")) {
			JSONObject other = findProfile(URLDecoder.decode(p.substring("profiles/me/friends/".length()), "UTF-8"));
			if (other == null) {
				throw new Fail(404, "{\"errorCode\":2,\"message\":\"Unknown profile\"}");
			}
			String id = other.getString("id");
			if (method.equals("PUT")) {
				if (!asked(id, me)) {
					throw new Fail(409, "{\"errorCode\":2,\"message\":\"No request to accept\"}");
				}
				ask(me, id);
			} else if (method.equals("DELETE")) {
				unask(me, id);
				unask(id, me);
			}
			return "{}";
		}
		throw new Fail(404, "{\"errorCode\":2,\"message\":\"Unknown route\"}");
	}

	private JSONArray validateUser(JSONObject u) throws JSONException {
		JSONArray reports = new JSONArray();
		String email = u.optString("email"), name = u.optString("username"), password = u.optString("password");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			reports.put(report(1002, "email", "", "E-mail has a wrong format"));
		} else if (findLogin(email) != null) {
			reports.put(report(1003, "email", "", "E-mail is not available"));
		}
		if (!name.matches("[a-zA-Z][a-zA-Z0-9_.-]{2,14}")) {
			reports.put(report(1010, "username", "", "Username has a wrong format"));
		} else if (findLogin(name) != null) {
			reports.put(report(1011, "username", name + "1," + name + "2," + name + "3", "Username is not available"));
		}
		if (password.length() < 8) {
			reports.put(report(1005, "password", "", "Password has a wrong format"));
		} else if (name.length() > 0 && password.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))) {
			reports.put(report(1012, "password", "", "Username within password"));
		}
		if (u.optString("country").length() == 0) {
			reports.put(report(1006, "country", "", "Country required"));
		}
		try {
			if (Integer.parseInt(u.optString("age")) < 13) {
				reports.put(report(1016, "age", "", "User under age"));
			}
		} catch (NumberFormatException e) {
			reports.put(report(1009, "age", "", "Date of birth invalid"));
		}
		if (!seed.getJSONObject("policies").getString("legalOptinsKey").equals(u.optString("legalOptinsKey"))) {
			reports.put(report(1207, "legalOptinsKey", "", "Legal opt-ins key invalid"));
		}
		return reports;
	}

	private static JSONObject report(int code, String field, String suggestion, String message) throws JSONException {
		return new JSONObject().put("ErrorCode", code).put("Field", field).put("FieldValueSuggestion", suggestion).put("Message", message);
	}

	// ===== online-user service =====

	private Object online(String p, String body) throws Exception {
		if (p.equals("ValidateToken")) {
			Session s = sessions.get(tokenOfBytes(new JSONObject(body).getJSONArray("token")));
			if (s == null) {
				return "{\"ValidateTokenResult\":null}";
			}
			return "{\"ValidateTokenResult\":{\"TokenId\":" + bytesOfToken(s.token) + "}}";
		} else if (p.equals("LogIn")) {
			JSONObject fb = facebookUser(new JSONObject(body).optString("externalAccountTicket"));
			if (fb == null) {
				throw new Fail(403, "{\"errorCode\":3,\"message\":\"Invalid external ticket\"}");
			}
			Session s = newSession(null, fb.getString("id"));
			return "{\"LogInResult\":{\"Token\":\"" + s.token + "\"}}";
		}
		throw new Fail(404, "Not found");
	}

	// ===== sign-up service =====

	private Object signup(String p, Map<String, String> q, String body) throws Exception {
		if (p.equals("Logout")) {
			// org.json reads unquoted words too, so the JSON strings are checked here
			if (!body.matches("\\{\\s*\"genomeId\"\\s*:\\s*\"[^\"]*\"\\s*,\\s*\"token\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\"\\s*\\}")) {
				throw new Fail(400, "{\"ErrorNumber\":1,\"Message\":\"Invalid JSON\"}");
			}
			Session s = sessions.remove(new JSONObject(body).getString("token").trim());
			return "{\"LogoutResult\":" + (s != null) + "}";
		} else if (p.equals("GetAllCountries")) {
			return seed.getJSONArray("countries").toString();
		} else if (p.equals("ValidateEmail")) {
			String email = q.getOrDefault("email", "");
			String id = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "3" : findLogin(email) != null ? "10" : null;
			return "{\"ValidateEmailResult\":[" + (id == null ? "" : "{\"ValidationId\":" + id + "}") + "]}";
		} else if (p.equals("ValidatePassword")) {
			String password = q.getOrDefault("password", ""), name = q.getOrDefault("userName", "");
			String id = password.length() < 8 ? "2"
					: name.length() > 0 && password.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US)) ? "7" : null;
			return "{\"ValidatePasswordResult\":[" + (id == null ? "" : "{\"ValidationId\":" + id + "}") + "]}";
		} else if (p.equals("ValidateUsername")) {
			String name = q.getOrDefault("username", "");
			String suggestions = "";
			String id = null;
			if (!name.matches("[a-zA-Z][a-zA-Z0-9_.-]{2,14}")) {
				id = "0";
			} else if (findLogin(name) != null) {
				id = "8";
				suggestions = "\"" + name + "1\",\"" + name + "2\",\"" + name + "3\"";
			}
			return "{\"ValidateUsernameResult\":{\"Suggestions\":[" + suggestions + "],\"ValidationFailedReasons\":["
					+ (id == null ? "" : "{\"ValidationId\":" + id + "}") + "]}}";
		} else if (p.endsWith("/getTOS")) {
			return new JSONObject().put("GetTOSResult", new JSONObject().put("Content",
					seed.getJSONObject("policies").getString("termOfUseContent"))).toString();
		}
		JSONObject json = new JSONObject(body);
		if (p.equals("Search")) {
			JSONObject a = findLogin(json.optString("searchString"));
			return a == null ? "{\"SearchResult\":null}" : "{\"SearchResult\":{\"Key\":\"AccountId\",\"Value\":\"" + a.getString("id") + "\"}}";
		} else if (p.equals("LookupUsernamesByUbiAccountIDs")) {
			JSONArray ids = json.getJSONArray("ubiaccountIds");
			JSONArray result = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				JSONObject a = accounts.get(ids.getString(i));
				if (a != null) {
					result.put(new JSONObject().put("Key", a.getString("id")).put("Value", a.getString("username")));
				}
			}
			return new JSONObject().put("LookupUsernamesByUbiAccountIDsResult", result).toString();
		} else if (p.equals("Link")) {
			Session external = sessions.get(tokenOfBytes(json.getJSONArray("externalAccountUserToken")));
			Session account = sessions.get(tokenOfBytes(json.getJSONArray("ubiAccountToken")));
			if (external == null || external.fbId == null || account == null || account.accountId == null) {
				throw new Fail(403, "{\"ErrorNumber\":3}");
			}
			facebook.get(external.fbId).put("account", account.accountId);
			return "{\"LinkResult\":true}";
		} else if (p.equals("CreateAndLink")) {
			Session external = sessions.get(tokenOfBytes(json.getJSONArray("externalAccountUserToken")));
			JSONObject a = json.getJSONObject("account");
			long born = 0;
			Matcher m = Pattern.compile("Date\\((-?\\d+)").matcher(a.optString("DateOfBirth"));
			if (m.find()) {
				born = Long.parseLong(m.group(1));
			}
			List<String> failed = new ArrayList<String>();
			if (System.currentTimeMillis() - born < 13L * 365 * 24 * 3600 * 1000) {
				failed.add("5");
			}
			if (findLogin(a.optString("Email")) != null) {
				failed.add("10");
			}
			if (findLogin(a.optString("UserName")) != null) {
				failed.add("8");
			}
			if (external == null || external.fbId == null) {
				failed.add("1");
			}
			if (!failed.isEmpty()) {
				StringBuilder reasons = new StringBuilder();
				for (String id : failed) {
					reasons.append(reasons.length() == 0 ? "" : ",").append("{\"ValidationId\":").append(id).append("}");
				}
				throw new Fail(400, "{\"ErrorNumber\":1,\"ValidationFailedReasons\":[" + reasons + "]}");
			}
			JSONObject account = createAccount(a.getString("Email"), a.getString("UserName"), a.getString("Password"),
					a.optString("CountryCode"), a.optString("FirstName"), a.optString("LastName"));
			facebook.get(external.fbId).put("account", account.getString("id"));
			return "{\"CreateResult\":{\"AccountId\":\"" + account.getString("id") + "\",\"UserName\":"
					+ JSONObject.quote(account.getString("username")) + "}}";
		}
		throw new Fail(404, "Not found");
	}

	// ===== XML profile and win services =====

	private Object profile(HttpExchange ex, String method, String p, Map<String, String> q, String body) throws Exception {
		Session s = sessions.get(header(ex, "Token").trim());
		if (s == null || s.accountId == null) {
			throw new Fail(403, "<FaultContract><FaultNum>22</FaultNum><Message>Invalid token</Message></FaultContract>");
		}
		String me = s.accountId;
		String[] seg = p.split("/");
		if (p.startsWith("GetSecureUrl/")) {
			String url = q.getOrDefault("url", "");
			for (JSONObject r : rewards) {
				Iterator<?> platforms = r.getJSONObject("files").keys();
				while (platforms.hasNext()) {
					String file = r.getJSONObject("files").getString((String) platforms.next());
					if ((url.equals(r.getString("Code")) || url.endsWith(file)) && isPurchased(me, r.getString("Code"))) {
						String sig = Long.toHexString(random.nextLong());
						secureLinks.add(new String[] {"/secure/" + file, sig});
						return "<string xmlns=\"" + XML_NS + "\">" + base + "/secure/" + file + "?sig=" + sig + "</string>";
					}
				}
			}
			throw new Fail(403, "<FaultContract><FaultNum>3</FaultNum><Message>Not purchased</Message></FaultContract>");
		} else if (p.startsWith("PurchaseReward/")) {
			// PurchaseReward/<user>/<pCode>/<gCode>/<reward>/ANDROID/
			JSONObject account = accounts.get(seg[1]);
			JSONObject reward = find(rewards, seg[4]);
			if (account == null || !seg[1].equals(me) || reward == null) {
				throw new Fail(404, "<FaultContract><FaultNum>2</FaultNum><Message>Unknown reward</Message></FaultContract>");
			}
			int price = Integer.parseInt(reward.getString("Value"));
			if (!isPurchased(me, seg[4])) {
				if (account.getInt("units") < price) {
					throw new Fail(402, "<FaultContract><FaultNum>5</FaultNum><Message>Not enough units</Message></FaultContract>");
				}
				account.put("units", account.getInt("units") - price);
				purchased.add(new String[] {me, seg[4], seg[2], iso(System.currentTimeMillis())});
			}
			return intXml(account.getInt("units"));
		} else if (p.startsWith("GetAllCounts/")) {
			String who = q.containsKey("subjectId") ? q.get("subjectId") : seg[1];
			return counts(who);
		} else if (p.startsWith("GetShareUsersGlobalStats/")) {
			StringBuilder xml = new StringBuilder("<ArrayOfUserGlobalStatsClient>");
			for (String id : values(body, "UserId")) {
				xml.append(globalStats(id));
			}
			return xml.append("</ArrayOfUserGlobalStatsClient>");
		} else if (p.startsWith("GetShareUsersAccounts/")) {
			StringBuilder xml = new StringBuilder("<ArrayOfExternalAccountInfoClient>");
			for (String id : values(body, "ExternalAccountId")) {
				JSONObject a = accounts.get(id);
				if (a != null) {
					xml.append("<ExternalAccountInfoClient><UserId>").append(id).append("</UserId><Quote>")
							.append(URLEncoder.encode(a.getString("quote"), "UTF-8")).append("</Quote></ExternalAccountInfoClient>");
				}
			}
			return xml.append("</ArrayOfExternalAccountInfoClient>");
		} else if (seg.length >= 2 && seg[1].equals("Games")) {
			// <user>/Games/<locale>/, or /Games/<locale>/ for the caller
			StringBuilder xml = new StringBuilder("<ArrayOfGame>");
			String owner = seg[0].length() == 0 ? me : seg[0];
			for (JSONObject g : games) {
				if (g.getJSONArray("owners").toString().contains("\"" + owner + "\"")) {
					xml.append("<Game><Code>").append(g.getString("Code")).append("</Code><Id>").append(g.getString("Id"))
							.append("</Id><Name>").append(esc(g.getString("Name"))).append("</Name><State>Owned</State><platformCode>")
							.append(g.getString("platformCode")).append("</platformCode><ImagesLocalized><ImageLocalized><Code>iPhone</Code><Description>")
							.append(esc(g.getString("Name"))).append("</Description><Url>").append(base).append("/").append(g.getString("icon"))
							.append("</Url></ImageLocalized></ImagesLocalized></Game>");
				}
			}
			return xml.append("</ArrayOfGame>");
		} else if (p.contains("/ConsoleKeys/") && method.equals("POST")) {
			// <user>/Actions/<pCode>/<gCode>/ConsoleKeys/<locale>
			int done = 0;
			for (String key : values(body, "string")) {
				for (JSONObject a : actions) {
					if (key.equals(a.getJSONObject("keys").optString(seg[2])) && !isCompleted(me, a.getString("Code"), seg[2])) {
						completed.add(new String[] {me, a.getString("Code"), seg[2], iso(System.currentTimeMillis())});
						JSONObject account = accounts.get(me);
						account.put("units", account.getInt("units") + Integer.parseInt(a.getString("Value")));
						done++;
					}
				}
			}
			return intXml(done);
		} else if (seg.length >= 2 && (seg[0].equals("Actions") || seg[0].equals("Rewards") || seg[1].equals("Actions") || seg[1].equals("Rewards"))) {
			boolean named = seg[1].equals("Actions") || seg[1].equals("Rewards");
			String who = named ? seg[0] : null;
			return catalogue(named ? seg[1] : seg[0], who, q.get("pCode"), q.get("gCode"));
		} else if (seg.length >= 3 && seg[1].equals("Accounts") && seg[2].equals("Balance")) {
			JSONObject a = accounts.get(seg[0]);
			if (a == null) {
				throw new Fail(404, "Unknown user");
			}
			return intXml(a.getInt("units"));
		} else if (seg.length >= 2 && seg[1].equals("History")) {
			return history(seg[0]);
		} else if (seg.length == 2 && seg[1].equals("Profile") && method.equals("POST")) {
			if (!seg[0].equals(me)) {
				throw new Fail(403, "<FaultContract><FaultNum>22</FaultNum><Message>Not your profile</Message></FaultContract>");
			}
			List<String> fields = values(body, "Field"), vals = values(body, "Value");
			for (int i = 0; i < fields.size() && i < vals.size(); i++) {
				if (fields.get(i).equals("Quote")) {
					accounts.get(me).put("quote", URLDecoder.decode(vals.get(i), "UTF-8"));
				}
			}
			return intXml(0);
		} else if (seg.length == 1 && accounts.containsKey(seg[0])) {
			JSONObject a = accounts.get(seg[0]);
			return "<User><BirthDate>" + a.getString("birthDate") + "</BirthDate><CountryCode>" + a.getString("country")
					+ "</CountryCode><Email>" + esc(a.getString("email")) + "</Email><FirstName>" + esc(a.getString("firstName"))
					+ "</FirstName><LastName>" + esc(a.getString("lastName")) + "</LastName><Id>" + a.getString("id") + "</Id><UserName>"
					+ esc(a.getString("username")) + "</UserName><PreferredLanguage>en</PreferredLanguage>"
					+ "<Profile><UserProfileData><Field>Quote</Field><Value>" + URLEncoder.encode(a.getString("quote"), "UTF-8")
					+ "</Value></UserProfileData></Profile></User>";
		}
		throw new Fail(404, "<FaultContract><FaultNum>2</FaultNum><Message>Unknown route</Message></FaultContract>");
	}

	private String catalogue(String kind, String who, String pCode, String gCode) throws Exception {
		boolean isActions = kind.equals("Actions");
		StringBuilder xml = new StringBuilder(isActions ? "<ArrayOfAchievement>" : "<ArrayOfReward>");
		for (JSONObject item : isActions ? actions : rewards) {
			if (gCode != null && !gCode.equals(item.getString("GameCode"))) {
				continue;
			}
			String code = item.getString("Code");
			xml.append(isActions ? "<Achievement>" : "<Reward>").append("<Code>").append(code).append("</Code><Name>")
					.append(esc(item.getString("Name"))).append("</Name><Description>").append(esc(item.getString("Description")))
					.append("</Description><GameCode>").append(item.getString("GameCode")).append("</GameCode><Value>")
					.append(item.getString("Value")).append("</Value>");
			if (!isActions) {
				xml.append("<RewardTypeName>").append(item.getString("RewardTypeName")).append("</RewardTypeName>");
			}
			xml.append("<ImagesLocalized><ImageLocalized><Code>iPhone</Code><Url>").append(item.getString("icon"))
					.append("</Url></ImageLocalized></ImagesLocalized><Platforms>");
			JSONObject perPlatform = item.getJSONObject(isActions ? "keys" : "files");
			List<String> platforms = new ArrayList<String>();
			for (Iterator<?> it = perPlatform.keys(); it.hasNext();) {
				platforms.add((String) it.next());
			}
			if (!isActions && platforms.isEmpty() && pCode != null) {
				platforms.add(pCode);
			}
			for (String platform : platforms) {
				if (isActions) {
					xml.append("<AchievementPlatform><PlatformCode>").append(platform).append("</PlatformCode><SpecificKey>")
							.append(perPlatform.getString(platform)).append("</SpecificKey><Completed>")
							.append(who != null && isCompleted(who, code, platform)).append("</Completed></AchievementPlatform>");
				} else {
					xml.append("<RewardPlatformDataContract><PlatformCode>").append(platform).append("</PlatformCode><Purchased>")
							.append(who != null && isPurchased(who, code)).append("</Purchased></RewardPlatformDataContract>");
				}
			}
			xml.append("</Platforms>");
			if (!isActions) {
				xml.append("<DownloadSpecifications>");
				for (Iterator<?> it = perPlatform.keys(); it.hasNext();) {
					String platform = (String) it.next();
					xml.append("<RewardDownloadSpecification><PlatformCode>").append(platform).append("</PlatformCode><Localisation>")
							.append(perPlatform.getString(platform)).append("</Localisation></RewardDownloadSpecification>");
				}
				xml.append("</DownloadSpecifications>");
			}
			xml.append(isActions ? "</Achievement>" : "</Reward>");
		}
		return xml.append(isActions ? "</ArrayOfAchievement>" : "</ArrayOfReward>").toString();
	}

	private String counts(String who) throws JSONException {
		Map<String, int[]> perPlatform = new LinkedHashMap<String, int[]>();
		for (JSONObject a : actions) {
			for (Iterator<?> it = a.getJSONObject("keys").keys(); it.hasNext();) {
				String platform = (String) it.next();
				slot(perPlatform, platform)[0]++;
				if (isCompleted(who, a.getString("Code"), platform)) {
					slot(perPlatform, platform)[1]++;
				}
			}
		}
		for (JSONObject g : games) {
			if (g.getJSONArray("owners").toString().contains("\"" + who + "\"")) {
				slot(perPlatform, g.getString("platformCode"))[2]++;
			}
		}
		for (JSONObject r : rewards) {
			for (Iterator<?> it = r.getJSONObject("files").keys(); it.hasNext();) {
				slot(perPlatform, (String) it.next())[3]++;
			}
		}
		for (String[] row : purchased) {
			if (row[0].equals(who)) {
				slot(perPlatform, row[2])[4]++;
			}
		}
		String[] sections = {"Actions", "ActionsCompleted", "GamesOwned", "Rewards", "RewardsPurchased"};
		StringBuilder xml = new StringBuilder("<AllCountsPerPlatform>");
		for (int i = 0; i < sections.length; i++) {
			xml.append("<").append(sections[i]).append(">");
			for (Map.Entry<String, int[]> e : perPlatform.entrySet()) {
				xml.append("<CountPerPlatform><Count>").append(e.getValue()[i]).append("</Count><PlatformCode>").append(e.getKey())
						.append("</PlatformCode></CountPerPlatform>");
			}
			xml.append("</").append(sections[i]).append(">");
		}
		return xml.append("</AllCountsPerPlatform>").toString();
	}

	private static int[] slot(Map<String, int[]> map, String platform) {
		if (!map.containsKey(platform)) {
			map.put(platform, new int[5]);
		}
		return map.get(platform);
	}

	private String globalStats(String id) throws JSONException {
		StringBuilder xml = new StringBuilder("<UserGlobalStatsClient><UserId>").append(id).append("</UserId>");
		String[] lastAction = last(completed, id), lastReward = last(purchased, id);
		if (lastAction != null) {
			xml.append(lastEntry("LastActionCompleted", find(actions, lastAction[1]), lastAction));
		}
		if (lastReward != null) {
			xml.append(lastEntry("LastRewardBought", find(rewards, lastReward[1]), lastReward));
		}
		return xml.append("</UserGlobalStatsClient>").toString();
	}

	private static String lastEntry(String tag, JSONObject item, String[] row) throws JSONException {
		return "<" + tag + "><PlatformCode>" + row[2] + "</PlatformCode><GameCode>" + item.getString("GameCode") + "</GameCode><Name>"
				+ esc(item.getString("Name")) + "</Name><Code>" + row[1] + "</Code><Date>" + row[3] + "</Date></" + tag + ">";
	}

	private String history(String id) throws JSONException {
		StringBuilder xml = new StringBuilder("<ArrayOfUserHistory>");
		for (List<String[]> list : java.util.Arrays.asList(completed, purchased)) {
			for (String[] row : list) {
				if (!row[0].equals(id)) {
					continue;
				}
				boolean isAction = list == completed;
				JSONObject item = find(isAction ? actions : rewards, row[1]);
				String game = "";
				for (JSONObject g : games) {
					if (g.getString("Code").equals(item.getString("GameCode"))) {
						game = g.getString("Name");
					}
				}
				xml.append("<UserHistory><Code>").append(row[1]).append("</Code><Date>").append(row[3]).append("</Date><Description>")
						.append(esc(item.getString("Description"))).append("</Description><GameCode>").append(item.getString("GameCode"))
						.append("</GameCode><GameName>").append(esc(game)).append("</GameName><Name>").append(esc(item.getString("Name")))
						.append("</Name><PlatformCode>").append(row[2]).append("</PlatformCode><PlatformName>").append(row[2])
						.append("</PlatformName><Type>").append(isAction ? "Action" : "Reward").append("</Type><Value>")
						.append(isAction ? "" : "-").append(item.getString("Value")).append("</Value></UserHistory>");
			}
		}
		return xml.append("</ArrayOfUserHistory>").toString();
	}

	// ===== welcome =====

	private Object welcome(String p, Map<String, String> q) throws Exception {
		// GetAchievementByUserId/<account>/WELCOMEPLATFORM/<locale>/
		String[] seg = p.split("/");
		JSONObject account = accounts.get(seg.length > 1 ? seg[1] : "");
		if (!p.startsWith("GetAchievementByUserId/") || account == null) {
			throw new Fail(404, "{\"errorCode\":2}");
		}
		String platform = q.getOrDefault("pCode", "");
		JSONObject welcome = account.getJSONObject("welcome");
		if (!welcome.has(platform)) {
			welcome.put(platform, iso(System.currentTimeMillis()));
		}
		long when = isoFormat().parse(welcome.getString(platform)).getTime();
		return "{\"Code\":\"WELCOMEPLATFORM\",\"Platforms\":[{\"PlatformCode\":\"" + platform + "\",\"CompletedDates\":[\"\\/Date("
				+ when + "+0000)\\/\"]}]}";
	}

	// ===== store helpers =====

	private JSONObject findLogin(String login) throws JSONException {
		for (JSONObject a : accounts.values()) {
			if (a.getString("email").equalsIgnoreCase(login) || a.getString("username").equalsIgnoreCase(login)) {
				return a;
			}
		}
		return null;
	}

	private JSONObject findProfile(String idOrName) throws JSONException {
		for (JSONObject a : accounts.values()) {
			if (a.getString("id").equals(idOrName) || a.getString("nameOnPlatform").equalsIgnoreCase(idOrName)) {
				return a;
			}
		}
		return null;
	}

	private static JSONObject find(List<JSONObject> list, String code) throws JSONException {
		for (JSONObject item : list) {
			if (item.getString("Code").equals(code)) {
				return item;
			}
		}
		return null;
	}

	private JSONObject createAccount(String email, String username, String password, String country, String first, String last)
			throws JSONException {
		String id = java.util.UUID.randomUUID().toString();
		JSONObject a = new JSONObject().put("id", id).put("email", email).put("username", username).put("password", password)
				.put("nameOnPlatform", username).put("firstName", first).put("lastName", last).put("quote", "").put("units", 0)
				.put("country", country).put("birthDate", "").put("welcome", new JSONObject());
		accounts.put(id, a);
		return a;
	}

	/**
	 * The Facebook user a token belongs to, as Facebook's Graph (its stand-in) tells; a user this
	 * store has not seen is not linked to an account. Null for a token Facebook never issued.
	 */
	private JSONObject facebookUser(String token) throws JSONException {
		String id = LocalGraph.userOfToken(token);
		if (id != null && !facebook.containsKey(id)) {
			facebook.put(id, new JSONObject().put("id", id).put("account", JSONObject.NULL));
		}
		return id == null ? null : facebook.get(id);
	}

	/** Presence of a friend (the older API's names the friends list reads): a game the account owns and its last login. */
	private JSONObject presence(JSONObject account) throws JSONException {
		JSONObject product = new JSONObject();
		for (JSONObject g : games) {
			if (g.getJSONArray("owners").toString().contains("\"" + account.getString("id") + "\"")) {
				product.put("ProductName", g.getString("Name"));
				break;
			}
		}
		return new JSONObject().put("ProductInfo", product).put("LastSeen", account.optString("lastSeen"));
	}

	private Session newSession(String accountId, String fbId) {
		byte[] bytes = new byte[12];
		random.nextBytes(bytes);
		Session s = new Session();
		s.token = Base64.getEncoder().encodeToString(bytes);
		s.ticket = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		s.sessionId = java.util.UUID.randomUUID().toString();
		s.accountId = accountId;
		s.fbId = fbId;
		sessions.put(s.token, s);
		if (accountId != null) {
			try {
				accounts.get(accountId).put("lastSeen", iso(System.currentTimeMillis()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return s;
	}

	private static JSONObject sessionReply(Session s, JSONObject account) throws JSONException {
		return new JSONObject().put("token", s.token).put("ticket", s.ticket).put("userId", account.getString("id"))
				.put("username", account.getString("username")).put("sessionId", s.sessionId)
				.put("nameOnPlatform", account.getString("nameOnPlatform"));
	}

	private static JSONObject profileJson(JSONObject a) throws JSONException {
		return new JSONObject().put("profileId", a.getString("id")).put("userId", a.getString("id")).put("platformType", "uplay")
				.put("idOnPlatform", a.getString("id")).put("nameOnPlatform", a.getString("nameOnPlatform"));
	}

	private void ask(String from, String to) {
		if (!asked(from, to)) {
			relations.add(new String[] {from, to});
		}
		relationDates.put(from.compareTo(to) < 0 ? from + to : to + from, iso(System.currentTimeMillis()));
	}

	private boolean asked(String from, String to) {
		for (String[] r : relations) {
			if (r[0].equals(from) && r[1].equals(to)) {
				return true;
			}
		}
		return false;
	}

	private void unask(String from, String to) {
		for (Iterator<String[]> it = relations.iterator(); it.hasNext();) {
			String[] r = it.next();
			if (r[0].equals(from) && r[1].equals(to)) {
				it.remove();
			}
		}
	}

	boolean isCompleted(String who, String code, String platform) {
		for (String[] r : completed) {
			if (r[0].equals(who) && r[1].equals(code) && r[2].equals(platform)) {
				return true;
			}
		}
		return false;
	}

	boolean isPurchased(String who, String code) {
		return last(purchased, who, code) != null;
	}

	private static String[] last(List<String[]> rows, String who, String... code) {
		String[] found = null;
		for (String[] r : rows) {
			if (r[0].equals(who) && (code.length == 0 || r[1].equals(code[0]))) {
				found = r;
			}
		}
		return found;
	}

	// ===== format helpers =====

	private static String header(HttpExchange ex, String name) {
		String value = ex.getRequestHeaders().getFirst(name);
		return value == null ? "" : value;
	}

	private static Map<String, String> params(String query) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	/** The texts of every element with this local name, in order. */
	private static List<String> values(String xml, String localName) {
		List<String> list = new ArrayList<String>();
		Matcher m = Pattern.compile("<(?:\\w+:)?" + localName + "(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?" + localName + ">").matcher(xml);
		while (m.find()) {
			list.add(m.group(1));
		}
		return list;
	}

	private static String tokenOfBytes(JSONArray bytes) throws JSONException {
		byte[] b = new byte[bytes.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) bytes.getInt(i);
		}
		return Base64.getEncoder().encodeToString(b);
	}

	private static String bytesOfToken(String token) {
		StringBuilder list = new StringBuilder("[");
		for (byte b : Base64.getDecoder().decode(token)) {
			list.append(list.length() > 1 ? "," : "").append(b & 0xFF);
		}
		return list.append("]").toString();
	}

	private static String intXml(int value) {
		return "<int xmlns=\"" + XML_NS + "\">" + value + "</int>";
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static SimpleDateFormat isoFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	static String iso(long millis) {
		return isoFormat().format(new Date(millis));
	}

	/** A small solid PNG in the colour the seed gives this image by its file name, else its kind. */
	private byte[] png(String kind, String name) throws Exception {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		JSONObject colors = seed.getJSONObject("colors");
		int rgb = Color.decode(colors.optString(name, colors.getString(kind))).getRGB();
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
