/*
 * doInBackground downloads on a background thread, and onPostExecute passes the result string to
 * the callback on the main thread; with no callback set, the result is dropped. Any status other
 * than 200 or 202, and any exception, becomes an "Error" text. The connection is disconnected in
 * finally on every path once it has been opened.
 */
package com.seldato.tools;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a reward file into the app's files folder and reports the saved path to its
 * callback, or a text starting "Error" on failure. Mode 1 keeps the file under its own name.
 */
public class BitmapLoader extends AsyncTask<Void, Void, String> {

	private final Context mContext;
	private final String mUrl;
	private final int mMode;
	private HttpResponse mCallback;

	public BitmapLoader(Context context, String url, int mode) {
		this.mContext = context;
		this.mUrl = url;
		this.mMode = mode;
	}

	public void setmCallback(HttpResponse callback) {
		this.mCallback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(HttpRequestSync.TIMEOUT_CONNECT);
			connection.setReadTimeout(HttpRequestSync.TIMEOUT_READ);
			int code = connection.getResponseCode();
			// For example, a 404 returns "Error 404" before any file is created.
			if (code != 200 && code != 202) {
				return "Error " + code;
			}
			String name = Uri.parse(mUrl).getLastPathSegment();
			// Any mode other than 1, or a URL with no last path segment, writes to the fixed name
			// "reward". Each such download therefore overwrites the one before it.
			if (mMode != 1 || name == null || name.length() == 0) {
				name = "reward";
			}
			File file = new File(mContext.getFilesDir(), name);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			Utils.CopyStream(in, out);
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			return "Error " + e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (mCallback != null) {
			mCallback.onTaskComplete(result);
		}
	}
}
