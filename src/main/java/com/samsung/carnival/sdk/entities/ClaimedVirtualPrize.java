/*
 * Extends the unclaimed prize with a status string read from the payload.
 */
package com.samsung.carnival.sdk.entities;

import org.json.JSONObject;

public class ClaimedVirtualPrize extends UnclaimedVirtualPrize {
	
	public ClaimedVirtualPrize(JSONObject payload) {
		super(payload);
		
	}
	
	public String getStatus(){
		return getString("status");
		
	}

	
	
}
