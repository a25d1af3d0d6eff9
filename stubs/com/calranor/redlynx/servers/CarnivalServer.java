/*
 * Stand-in for the carnival server: a small HTTP server on loopback with an in-memory store.
 * It answers the live check by country, logs in with a Samsung token (one the server was told
 * belongs to a Samsung account), gives the current activity, completes it (which awards its prize)
 * and claims prizes, which then no longer show as unclaimed. Point the client at it with the system
 * property carnival.server (Carnival.SERVER_PROPERTY) set to the address start() returns.
 */
package com.calranor.redlynx.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarnivalServer {
    private static final Pattern COMPLETE = Pattern.compile(".*/activity/([^/]+)/complete");

    /** Every request the server got, as "METHOD path", oldest first. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private final Set<String> liveCountries;
    private final Map<String, String> samsungIds = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final List<String[]> activities = new ArrayList<>();
    private int nextPrizeId = 1;
    private HttpServer server;

    private static class User {
        final String samsungId;
        String carnToken;
        int logins;
        int activitiesDone;
        final List<JSONObject> prizes = new ArrayList<>();

        User(String samsungId) {
            this.samsungId = samsungId;
        }
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String title) {
            super(title);
            this.status = status;
        }
    }

    /** @param liveCountries ISO 3166 two-letter codes where the service is live */
    public CarnivalServer(String... liveCountries) {
        this.liveCountries = new HashSet<>(Arrays.asList(liveCountries));
    }

    /** Starts on a free loopback port and returns the server's address, "http://127.0.0.1:port". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Tells the server which Samsung account a Samsung access token belongs to. */
    public synchronized void addSamsungToken(String samsungToken, String samsungId) {
        samsungIds.put(samsungToken, samsungId);
    }

    /** Adds an activity; each user gets the activities in the order added, completing one at a time. */
    public synchronized void addActivity(String slug, String message, String prizeMessage) {
        activities.add(new String[] {slug, message, prizeMessage});
    }

    /** Awards a prize to a Samsung account; it shows as unclaimed until claimed. */
    public synchronized void awardPrize(String samsungId, String message) {
        user(samsungId).prizes.add(prize(message));
    }

    private User user(String samsungId) {
        User user = users.get(samsungId);
        if (user == null) {
            user = new User(samsungId);
            users.put(samsungId, user);
        }
        return user;
    }

    private JSONObject prize(String message) {
        try {
            return new JSONObject().put("id", nextPrizeId++).put("message", message).put("status", "unclaimed")
                    .put("awarded_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod();
        String path = uri.getPath();
        received.add(method + " " + path);
        int status = 200;
        String body;
        try {
            String text = read(exchange.getRequestBody());
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Map<String, String> query = query(uri.getRawQuery());
            synchronized (this) {
                body = answer(method, path, query, json, exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Failure failure) {
            status = failure.status;
            body = "{\"title\":" + JSONObject.quote(failure.getMessage()) + "}";
        } catch (JSONException e) {
            status = 400;
            body = "{\"title\":" + JSONObject.quote("Bad JSON: " + e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String method, String path, Map<String, String> query, JSONObject json, String auth)
            throws Failure, JSONException {
        if (method.equals("GET") && path.endsWith("/live")) {
            String country = query.get("country");
            if (country == null) {
                throw new Failure(400, "Missing country");
            }
            return new JSONObject().put("live", liveCountries.contains(country)).toString();
        }
        if (method.equals("POST") && path.endsWith("/auth/login")) {
            return login(json);
        }
        if (method.equals("GET") && path.endsWith("/activity/current")) {
            User user = authorised(auth, query.get("sdk_api_key"));
            String[] activity = currentActivity(user);
            return new JSONObject().put("slug", activity[0]).put("message", activity[1]).toString();
        }
        Matcher complete = COMPLETE.matcher(path);
        if (method.equals("POST") && complete.matches()) {
            User user = authorised(auth, json.optString("sdk_api_key", null));
            String[] activity = currentActivity(user);
            if (!activity[0].equals(complete.group(1))) {
                throw new Failure(409, "Activity " + complete.group(1) + " is not the current one");
            }
            user.activitiesDone++;
            user.prizes.add(prize(activity[2]));
            return new JSONObject().put("slug", activity[0]).put("message", activity[2]).toString();
        }
        if (method.equals("POST") && path.endsWith("/virtual_prizes/claim")) {
            User user = authorised(auth, json.optString("sdk_api_key", null));
            JSONArray wanted = json.optJSONArray("unclaimed_virtual_prizes");
            if (wanted == null) {
                throw new Failure(400, "Missing unclaimed_virtual_prizes");
            }
            JSONArray claimed = new JSONArray();
            for (int i = 0; i < wanted.length(); i++) {
                int id = wanted.getJSONObject(i).optInt("id", -1);
                for (JSONObject prize : user.prizes) {
                    if (prize.getInt("id") == id && prize.getString("status").equals("unclaimed")) {
                        prize.put("status", "claimed");
                        claimed.put(prize);
                    }
                }
            }
            return claimed.toString();
        }
        throw new Failure(404, "No such api: " + method + " " + path);
    }

    private String login(JSONObject json) throws Failure, JSONException {
        if (json.optString("sdk_api_key", "").isEmpty()) {
            throw new Failure(400, "Missing sdk_api_key");
        }
        String samsungId = samsungIds.get(json.optString("samsung_token", ""));
        if (samsungId == null) {
            throw new Failure(401, "Samsung token not accepted");
        }
        User user = user(samsungId);
        user.carnToken = UUID.randomUUID().toString();
        user.logins++;
        JSONArray unclaimed = new JSONArray();
        for (JSONObject prize : user.prizes) {
            if (prize.getString("status").equals("unclaimed")) {
                unclaimed.put(prize);
            }
        }
        String welcome = (user.logins == 1 ? "Welcome" : "Welcome back") + ", " + unclaimed.length()
                + (unclaimed.length() == 1 ? " prize is" : " prizes are") + " waiting";
        return new JSONObject().put("samsung_id", samsungId).put("carn_token", user.carnToken)
                .put("unclaimed_virtual_prizes", unclaimed).put("welcome_msg", welcome).toString();
    }

    private User authorised(String auth, String sdkKey) throws Failure {
        if (sdkKey == null || sdkKey.isEmpty()) {
            throw new Failure(400, "Missing sdk_api_key");
        }
        if (auth != null && auth.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            User user = users.get(credentials[0]);
            if (user != null && credentials.length == 2 && credentials[1].equals(user.carnToken)) {
                return user;
            }
        }
        throw new Failure(401, "Not logged in");
    }

    private String[] currentActivity(User user) throws Failure {
        if (user.activitiesDone >= activities.size()) {
            throw new Failure(500, "No activity is running right now");
        }
        return activities.get(user.activitiesDone);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
