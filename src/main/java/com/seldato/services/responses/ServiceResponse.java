/*
 * General service callback, passing a status text and an untyped result object.
 */
package com.seldato.services.responses;

public interface ServiceResponse {
	public void onTaskComplete(String status, Object data);
}
