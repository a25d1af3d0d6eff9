package com.samsung.carnival.sdk;

import com.samsung.carnival.sdk.http.HttpMethod;
import com.samsung.carnival.sdk.http.Request;
import com.samsung.carnival.sdk.http.RequestAsyncTask;

import org.json.JSONObject;

/**
 * Sends requests in the background; the callback runs on the UI thread.
 */
public class ApiClient {

	public void execute(Request request) {
		new RequestAsyncTask(request).execute();
	}

	public void get(String path, JSONObject parameters, Request.ResponseCallback callback) {
		execute(new Request(path, HttpMethod.GET, parameters, callback));
	}

	public void post(String path, JSONObject body, Request.ResponseCallback callback) {
		execute(new Request(path, HttpMethod.POST, body, callback));
	}
}
