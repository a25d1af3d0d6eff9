package com.seldato.httpservices;

import android.os.AsyncTask;

/**
 * The asynchronous twin of HttpRequestSync: the request runs through HttpRequestSync on a
 * background thread and its result reaches the callback on the main thread.
 */
public class HttpRequest extends AsyncTask<String, Void, String> {

	private final HttpRequestSync mRequest;
	private HttpResponse mCallback;

	public HttpRequest(String url) {
		mRequest = new HttpRequestSync(url);
	}

	@Override
	protected String doInBackground(String... params) {
		return mRequest.doInBackground(params);
	}

	@Override
	protected void onPostExecute(String result) {
		if (mCallback != null) {
			mCallback.onTaskComplete(result);
		}
	}

	public void enableFullResponseFlag() {
		mRequest.enableFullResponseFlag();
	}

	public void setHttpHeader(String name, String value) {
		mRequest.setHttpHeader(name, value);
	}

	public void setmCallback(HttpResponse callback) {
		this.mCallback = callback;
	}

	public void setmHttpMethod(String mHttpMethod) {
		mRequest.setmHttpMethod(mHttpMethod);
	}

	public void setmRequestBody(String mRequestBody) {
		mRequest.setmRequestBody(mRequestBody);
	}
}
