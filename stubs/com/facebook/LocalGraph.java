/*
 * Stand-in for Facebook's Graph server: one small local user with friends and liked pages, the
 * tokens the sign-in screen issued (each with its permissions), and the photos posted. Requests
 * are answered from here: "me", "me/likes" (needs user_likes), POST "me/photos" (needs
 * publish_actions); a closed session or an unknown token gets an OAuth error.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class LocalGraph {
    public static final JSONObject user = object("{\"id\":\"100001\",\"name\":\"Alex Rider\","
            + "\"first_name\":\"Alex\",\"last_name\":\"Rider\",\"email\":\"alex@example.com\"}");
    /** Friend ids and names. */
    public static final Map<String, String> friends = new LinkedHashMap<String, String>();
    /** Ids and names of the pages the user likes. */
    public static final Map<String, String> likes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Photos posted to "me/photos": their parameters (message, picture). */
    public static final List<Bundle> photos = Collections.synchronizedList(new ArrayList<Bundle>());
    private static final Map<String, List<String>> tokens = new HashMap<String, List<String>>();

    static {
        friends.put("100002", "Sam Hill");
        friends.put("100003", "Kim Stone");
    }

    private LocalGraph() {
    }

    private static JSONObject object(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The id of the user a token was issued to (Graph's token check), or null for a token never issued. */
    public static synchronized String userOfToken(String token) {
        return tokens.containsKey(token) ? user.optString("id") : null;
    }

    static synchronized String issueToken(List<String> permissions) {
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new ArrayList<String>(permissions));
        return token;
    }

    static synchronized Response answer(Session session, String graphPath, Bundle parameters, HttpMethod method) {
        List<String> granted = session == null || !session.isOpened() ? null : tokens.get(session.getAccessToken());
        if (granted == null)
            return error(190, "Error validating access token: the session is not open.");
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            if (path.equals("me") && method == HttpMethod.GET)
                return new Response(user);
            if (path.equals("me/likes") && method == HttpMethod.GET) {
                if (!granted.contains("user_likes"))
                    return error(200, "Requires extended permission: user_likes");
                JSONArray data = new JSONArray();
                for (Map.Entry<String, String> page : likes.entrySet())
                    data.put(new JSONObject().put("id", page.getKey()).put("name", page.getValue()));
                return new Response(new JSONObject().put("data", data));
            }
            if (path.equals("me/photos") && method == HttpMethod.POST) {
                if (!granted.contains("publish_actions"))
                    return error(200, "Requires extended permission: publish_actions");
                if (parameters == null || parameters.getByteArray("picture") == null)
                    return error(324, "Requires upload file");
                photos.add(new Bundle(parameters));
                String id = String.valueOf(200000 + photos.size());
                return new Response(new JSONObject().put("id", id).put("post_id", user.getString("id") + "_" + id));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return error(2500, "Unknown path components: /" + path);
    }

    private static Response error(int code, String message) {
        return new Response(new FacebookRequestError(code, message));
    }
}
