/*
 * Stand-in for Twitter's OAuth 1.0a and REST 1.1 server, on loopback (127.0.0.1, a free port).
 * One app (consumer key and secret) is registered and one local user signs in. Every request's
 * HMAC-SHA1 signature is checked against the consumer secret and the token secret it issued.
 *   POST /oauth/request_token                 -> request token (an unknown app gets 401)
 *   GET  /oauth/authorize?oauth_token=T       -> redirect to the callback with oauth_verifier
 *   POST /oauth/access_token                  -> access token for the verified request token
 *   GET  /1.1/account/verify_credentials.json -> the user
 *   POST /1.1/statuses/update.json            -> a status ("status")
 *   POST /1.1/statuses/update_with_media.json -> a status with a picture (multipart "media[]")
 * Point the app at it with the system property "twitter.server" = url().
 */
package com.calranor.redlynx.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterServer {
    public static final String PROPERTY = "twitter.server";
    public static final long USER_ID = 4242;
    public static final String USER_NAME = "Alex Rider";
    public static final String SCREEN_NAME = "alexrider";

    /** A posted status: its text and its picture (null when none). */
    public static class Tweet {
        public final long id;
        public final String text;
        public final byte[] media;

        Tweet(long id, String text, byte[] media) {
            this.id = id;
            this.text = text;
            this.media = media;
        }
    }

    private static class Token {
        final String secret;
        final String callback;
        String verifier;

        Token(String callback) {
            this.secret = UUID.randomUUID().toString();
            this.callback = callback;
        }
    }

    public final List<Tweet> statuses = Collections.synchronizedList(new ArrayList<Tweet>());
    private final String consumerKey;
    private final String consumerSecret;
    private final Map<String, Token> requestTokens = new HashMap<String, Token>();
    private final Map<String, Token> accessTokens = new HashMap<String, Token>();
    private HttpServer server;

    public TwitterServer(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public TwitterServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** scheme://host:port, the value of the system property PROPERTY. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/form-data");
            Map<String, String> params = new HashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if (!multipart && "POST".equals(ex.getRequestMethod()))
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            if (path.equals("/oauth/authorize")) {
                Token token = requestTokens.get(params.get("oauth_token"));
                if (token == null) {
                    send(ex, 404, "text/html", "<html><body>This page is no longer valid.</body></html>");
                    return;
                }
                // Stamps a verifier and redirects at once, with no sign-in page; Twitter would
                // first show its own page where the user signs in and approves the app before
                // redirecting with oauth_verifier.
                token.verifier = UUID.randomUUID().toString().substring(0, 8);
                ex.getResponseHeaders().set("Location", token.callback + (token.callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + params.get("oauth_token") + "&oauth_verifier=" + token.verifier);
                send(ex, 302, "text/html", "<html><body>Redirecting back to the app.</body></html>");
                return;
            }
            Map<String, String> oauth = oauthHeader(ex.getRequestHeaders().getFirst("Authorization"));
            if (!consumerKey.equals(oauth.get("oauth_consumer_key"))) {
                error(ex, 401, 32, "Could not authenticate you.");
                return;
            }
            String tokenKey = oauth.get("oauth_token");
            Map<String, Token> tokens = path.equals("/oauth/access_token") ? requestTokens : accessTokens;
            Token token = tokenKey == null ? null : tokens.get(tokenKey);
            if (!path.equals("/oauth/request_token") && token == null) {
                error(ex, 401, 89, "Invalid or expired token.");
                return;
            }
            // Only the signature is checked: oauth_timestamp and oauth_nonce are never read, so a
            // request resent later still passes in this stub, unlike Twitter, which rejects a
            // timestamp too far from its clock (code 135).
            if (!signature(ex, oauth, params, token == null ? "" : token.secret).equals(oauth.get("oauth_signature"))) {
                error(ex, 401, 32, "Could not authenticate you.");
                return;
            }
            switch (path) {
                case "/oauth/request_token": {
                    String key = UUID.randomUUID().toString();
                    Token issued = new Token(oauth.get("oauth_callback"));
                    requestTokens.put(key, issued);
                    send(ex, 200, "text/plain", "oauth_token=" + key + "&oauth_token_secret=" + issued.secret
                            + "&oauth_callback_confirmed=true");
                    return;
                }
                case "/oauth/access_token": {
                    String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
                    if (token.verifier == null || !token.verifier.equals(verifier)) {
                        error(ex, 401, 32, "Invalid oauth_verifier parameter");
                        return;
                    }
                    requestTokens.remove(tokenKey);
                    String key = USER_ID + "-" + UUID.randomUUID();
                    Token issued = new Token(null);
                    accessTokens.put(key, issued);
                    send(ex, 200, "text/plain", "oauth_token=" + key + "&oauth_token_secret=" + issued.secret
                            + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
                    return;
                }
                case "/1.1/account/verify_credentials.json":
                    send(ex, 200, "application/json", user());
                    return;
                case "/1.1/statuses/update.json":
                case "/1.1/statuses/update_with_media.json": {
                    byte[] media = null;
                    if (multipart) {
                        Map<String, byte[]> parts = parseMultipart(body, type);
                        media = parts.get("media[]");
                        params.put("status", parts.containsKey("status") ? new String(parts.get("status"), StandardCharsets.UTF_8) : null);
                        if (media == null) {
                            error(ex, 400, 44, "media parameter is missing.");
                            return;
                        }
                    }
                    String text = params.get("status");
                    // Any non-empty text is accepted here, with no length limit and no duplicate
                    // check; Twitter refuses text over its length limit (code 186) and a status
                    // that repeats a recent one (code 187), both with 403.
                    if (text == null || text.isEmpty()) {
                        error(ex, 403, 170, "Missing required parameter: status.");
                        return;
                    }
                    // Ids are 1000, 1001, and so on in posting order, so posting order sets each
                    // id; Twitter's ids are large time-based numbers.
                    Tweet tweet = new Tweet(1000 + statuses.size(), text, media);
                    statuses.add(tweet);
                    send(ex, 200, "application/json", "{\"id\":" + tweet.id + ",\"id_str\":\"" + tweet.id + "\",\"text\":"
                            + quote(text) + ",\"created_at\":\"" + now() + "\",\"user\":" + user() + "}");
                    return;
                }
                default:
                    error(ex, 404, 34, "Sorry, that page does not exist.");
            }
        } catch (RuntimeException e) {
            error(ex, 500, 131, "Internal error: " + e);
        } finally {
            ex.close();
        }
    }

    private String user() {
        // Carries only id, name, screen name and creation time; Twitter's user object has many
        // more fields, such as followers_count and profile_image_url.
        return "{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":" + quote(USER_NAME) + ",\"screen_name\":"
                + quote(SCREEN_NAME) + ",\"created_at\":\"" + now() + "\"}";
    }

    private static String now() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** The HMAC-SHA1 signature (OAuth 1.0a, section 3.4) the client should have sent. */
    private String signature(HttpExchange ex, Map<String, String> oauth, Map<String, String> params, String tokenSecret) {
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> p : params.entrySet())
            pairs.add(encode(p.getKey()) + "=" + encode(p.getValue()));
        for (Map.Entry<String, String> p : oauth.entrySet())
            if (!p.getKey().equals("oauth_signature") && !p.getKey().equals("realm"))
                pairs.add(encode(p.getKey()) + "=" + encode(p.getValue()));
        Collections.sort(pairs);
        String url = "http://" + ex.getRequestHeaders().getFirst("Host").toLowerCase(Locale.US) + ex.getRequestURI().getRawPath();
        String base = ex.getRequestMethod() + "&" + encode(url) + "&" + encode(String.join("&", pairs));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static Map<String, String> oauthHeader(String header) {
        Map<String, String> oauth = new HashMap<String, String>();
        if (header == null || !header.startsWith("OAuth "))
            return oauth;
        Matcher m = Pattern.compile("([\\w.-]+)=\"([^\"]*)\"").matcher(header);
        while (m.find())
            oauth.put(decode(m.group(1)), decode(m.group(2)));
        return oauth;
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, String type) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headers = start + boundary.length + 2;
            int next = indexOf(body, boundary, headers);
            if (next < 0)
                break;
            int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            String head = new String(body, headers, blank - headers, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                byte[] content = new byte[next - 2 - (blank + 4)];
                System.arraycopy(body, blank + 4, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        send(ex, status, "application/json", "{\"errors\":[{\"message\":" + quote(message) + ",\"code\":" + code + "}]}");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
