/*
 * Callback receiving a status and the friends list, with each entry as a key-value map.
 */
package com.seldato.services.responses;

import java.util.ArrayList;
import java.util.HashMap;

public interface FriendsServiceResponse {
	public void onFriendsDataReceived(String status, ArrayList<HashMap<String, Object>> list);
}
