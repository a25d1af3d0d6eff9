/*
 * Callback receiving a status and a list of win records, each one a key-value map.
 */
package com.seldato.services.responses;

import java.util.ArrayList;
import java.util.HashMap;

public interface WinServiceResponse {
	public void onWinDataReceived(String status, ArrayList<HashMap<String, Object>> data);
}
