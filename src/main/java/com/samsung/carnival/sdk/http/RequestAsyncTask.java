/*
 * Runs one Request off the main thread and hands the outcome to its callback. doInBackground
 * builds an Apache HttpClient request from the Request's URL, method, headers and JSON bundle,
 * executes it and reads the body into a Response; any exception becomes a Response carrying that
 * exception instead. onPostExecute then delivers that Response on the main thread. Each task owns
 * a fresh client that is shut down after its single call.
 */
package com.samsung.carnival.sdk.http;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
	private static String TAG = "RequestAsyncTask";

	private Request mRequest = null;

	public RequestAsyncTask(Request request) {
		super();
		mRequest = request;

	}

	/**
	 * Maps the method to its Apache request type; any other value falls back to GET.
	 */
	protected HttpUriRequest createMethod(String url, HttpMethod method) {

		HttpUriRequest request = null;
		switch (method) {
		case GET:
			request = new HttpGet(url);
			break;
		case PUT:
			request = new HttpPut(url);
			break;
		case POST:
			request = new HttpPost(url);
			break;
		case DELETE:
			request = new HttpDelete(url);
			break;
		default:
			request = new HttpGet(url);
		}

		return request;

	}

	@Override
	protected Response doInBackground(Void... params) {

		HttpClient client = new DefaultHttpClient();
		HttpResponse httpresponse = null;
		HttpContext context = new BasicHttpContext();
		Response response = null;
		try {

			HttpUriRequest request = createMethod(mRequest.getUrl(),
					mRequest.getMethod());
			// JSON headers are set first, so headers from the Request are added alongside them
			// rather than replacing them.
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Accept", "application/json");

			for (Header header : mRequest.getHeaders()) {
				request.addHeader(header);
			}

			// Only PUT and POST carry a body here; the bundle is sent as its string form encoded
			// in UTF-8.
			if (request instanceof HttpEntityEnclosingRequestBase
					&& mRequest.getBundle() != null) {
				HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
				StringEntity json = new StringEntity(mRequest.getBundle()
						.toString(), HTTP.UTF_8);
				entityRequest.setEntity(json);
			}

			Log.d(TAG,
					"Sending Request Url - " + request.getURI() + " Method - "
							+ request.getMethod());
			httpresponse = client.execute(request, context);
			String result = EntityUtils.toString(httpresponse.getEntity());

			Log.d(TAG, "Receiving response for request Url - "
					+ request.getURI() + " Method - " + request.getMethod());
			Log.d(TAG, "Status - " + httpresponse.getStatusLine() + " Result - "
					+ result);

			response = new Response(httpresponse.getStatusLine(), result);

		} catch (Exception e) {
			e.printStackTrace();

			// Failures are not thrown to the caller; they travel inside the Response, so isFailure
			// reports them.
			response = new Response(e);
		} finally {
			// Releases the connection manager on success and failure alike, since each task
			// creates its own client.
			client.getConnectionManager().shutdown();
		}

		return response;

	}

	@Override
	protected void onPostExecute(Response result) {
		super.onPostExecute(result);

		if (mRequest.getCallback() != null) {
			mRequest.getCallback().onCompleted(result);
		}
	}
}
