package com.samsung.carnival.sdk.entities;

import org.json.JSONObject;

/**
 * A carnival activity (quest): its slug names it in the api, its message is shown to the user.
 */
public class Activity extends Entity {
	public Activity(JSONObject bundle) {
		super(bundle);
	}

	public String getSlug() {
		return getString("slug");
	}

	public String getMessage() {
		return getString("message");
	}
}
