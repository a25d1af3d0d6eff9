package com.samsung.carnival.sdk.entities;

import org.json.JSONObject;

public class VirtualPrize extends Entity {
	public VirtualPrize(JSONObject bundle) {
		super(bundle);
	}
}
