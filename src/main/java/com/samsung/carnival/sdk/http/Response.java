/*
 * Holds the result of one HTTP call: either a status line with its body text, or the exception
 * that stopped the call. Callers can read the body as a JSON object or array, which yields null
 * when the text does not parse as that type.
 */
package com.samsung.carnival.sdk.http;

import com.samsung.carnival.sdk.Carnival;

import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class Response {

	/**
	 * Error type carrying a status line and an optional parsed JSON body.
	 */
	public static class ResponseException extends Carnival.CarnivalException {

		private JSONObject mResponse = null;
		private StatusLine mStatus = null;

		public ResponseException(StatusLine status) {

			this(status, null);

		}

		public ResponseException(StatusLine status, JSONObject response) {
			this.mStatus = status;
			this.mResponse = response;

		}

		public JSONObject getResponse() {
			return this.mResponse;
		}

		public StatusLine getStatus() {
			return mStatus;
		}

	}

	private StatusLine mStatus;
	private String mResult = null;
	private Exception mException = null;

	public Response(Exception exception) {
		mException = exception;
	}

	public Response(StatusLine status, String result) {
		this.mStatus = status;
		this.mResult = result;
	}

	public Exception getException() {
		return mException;
	}

	public JSONObject getJSON() {
		JSONObject json = null;
		try {
			json = new JSONObject(mResult);
		} catch (JSONException ex) {
		}

		return json;
	}

	public JSONArray getJSONArray() {

		JSONArray json = null;
		try {
			json = new JSONArray(mResult);
		} catch (JSONException ex) {
		}

		return json;
	}

	public String getResult() {
		return mResult;
	}

	public StatusLine getStatus() {
		return mStatus;
	}

	/**
	 * A non-200 status or a stored exception counts as failure; for example 201 Created is a
	 * failure, while 200 with no exception is a success.
	 */
	public boolean isFailure() {
		return (mStatus != null && mStatus.getStatusCode() != HttpURLConnection.HTTP_OK)
				|| mException != null;

	}

	public boolean isSuccess() {
		return !isFailure();
	}

}
