/*
 * Converts org.json values recursively. toMap walks an object's keys and fromJson dispatches on
 * each value's type, so nested objects and arrays become nested HashMaps and ArrayLists at any
 * depth.
 */
package com.seldato.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON into plain collections: objects into HashMaps, arrays into lists.
 */
public class JsonHelper {

	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<?> keys = object.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			map.put(key, fromJson(object.get(key)));
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	private static Object fromJson(Object json) throws JSONException {
		// JSONObject.NULL becomes a real null, so a key holding a JSON null is still present in
		// the map, with a null value.
		if (json == JSONObject.NULL) {
			return null;
		} else if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		} else if (json instanceof JSONArray) {
			return toList((JSONArray) json);
		}
		// Strings, numbers and booleans pass through unchanged.
		return json;
	}
}
