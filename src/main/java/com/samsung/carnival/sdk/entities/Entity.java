package com.samsung.carnival.sdk.entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * An object of the carnival api, kept as the JSON it came in.
 */
public class Entity {
	private final JSONObject mBundle;

	public Entity(JSONObject bundle) {
		mBundle = bundle;
	}

	public JSONObject getBundle() {
		return mBundle;
	}

	public String getString(String key) {
		return mBundle.optString(key, null);
	}

	/**
	 * A JSON array holding a copy of each entity's JSON.
	 */
	public static JSONArray convertListToJsonArray(List<? extends Entity> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (Entity entity : list) {
			JSONObject copy = new JSONObject();
			for (Iterator<String> keys = entity.getBundle().keys(); keys.hasNext();) {
				String key = keys.next();
				copy.put(key, entity.getBundle().get(key));
			}
			array.put(copy);
		}
		return array;
	}
}
