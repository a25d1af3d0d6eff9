/*
 * Profile callback, passing a status text and a result of any type.
 */
package com.seldato.services.responses;

public interface ProfileServiceResponse {
	public void onTaskComplete(String status, Object data);
}
