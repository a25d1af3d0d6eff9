/*
 * Callback for authentication calls, giving a status text and a map of returned data.
 */
package com.seldato.services.responses;

import java.util.Map;

public interface AuthenticationServiceResponse {
	public void onTaskComplete(String status, Map<String, Object> data);
}
