/*
 * Same shape as ServiceResponse: a status text and an untyped result object.
 */
package com.seldato.services.responses;

public interface TOSServiceResponse {
	public void onTaskComplete(String status, Object data);
}
