package com.samsung.carnival.sdk.http;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to the carnival api: url, method, headers, a JSON body and the callback.
 */
public class Request {

	public interface ResponseCallback {
		void onCompleted(Response response);
	}

	private String mUrl;
	private final HttpMethod mMethod;
	private JSONObject mBundle;
	private final ResponseCallback mCallback;
	private final List<Header> mHeaders = new ArrayList<Header>();

	public Request(String url, HttpMethod method, JSONObject bundle, ResponseCallback callback) {
		mUrl = url;
		mMethod = method;
		mBundle = bundle;
		mCallback = callback;
	}

	public Request(Request request) {
		this(request.mUrl, request.mMethod, request.mBundle, request.mCallback);
		mHeaders.addAll(request.mHeaders);
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public HttpMethod getMethod() {
		return mMethod;
	}

	public void addHeader(String name, String value) {
		mHeaders.add(new BasicHeader(name, value));
	}

	public Iterable<Header> getHeaders() {
		return mHeaders;
	}

	public JSONObject getBundle() {
		return mBundle;
	}

	public void addToBundle(String key, String value) {
		if (mBundle == null) {
			mBundle = new JSONObject();
		}
		try {
			mBundle.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public ResponseCallback getCallback() {
		return mCallback;
	}
}
