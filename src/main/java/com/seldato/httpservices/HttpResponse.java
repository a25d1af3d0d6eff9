package com.seldato.httpservices;

/**
 * Receives the body of a request on the main thread: null or a text starting "Error" on failure.
 */
public abstract class HttpResponse {
	public abstract void onTaskComplete(String response);
}
