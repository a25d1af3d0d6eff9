/*
 * Turns a failure into one CarnivalException that callers can read or rethrow: a CarnivalException
 * passes through, other exceptions are wrapped as InternalException, and a status with its body
 * becomes a ResponseException.
 */
package com.samsung.carnival.sdk.http;

import com.samsung.carnival.sdk.Carnival;

import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseError {

	private Carnival.CarnivalException mException = null;

	public ResponseError(Exception exception) {
		if (exception instanceof Carnival.CarnivalException) {
			this.mException = (Carnival.CarnivalException) exception;

		} else {
			this.mException = new Carnival.InternalException(exception);
		}

	}

	public ResponseError(StatusLine status) {
		init(status, null);
	}

	public ResponseError(StatusLine status, String result) {
		init(status, result);
	}

	private void init(StatusLine status, String result) {
		try {
			// A body that is not a JSON object makes the error an InternalException holding the
			// parse failure, so the status is lost.
			mException = new Response.ResponseException(status,
					result == null ? null : new JSONObject(result));
		} catch (JSONException jsonex) {
			mException = new Carnival.InternalException(jsonex);
		}

	}

	/**
	 * Throws the exception held by this error.
	 * 
	 * @throws Carnival.CarnivalException
	 */
	public void flushErrors() throws Carnival.CarnivalException {

		// Every constructor stores an exception, so this always throws and never returns normally.
		throw mException;

	}

	public Exception getException() {
		return mException;
	}

	public String getMessage() {
		return getException().getMessage();
	}

	@Override
	public String toString() {
		return getMessage();
	}

}
