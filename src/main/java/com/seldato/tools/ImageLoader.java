package com.seldato.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.seldato.httpservices.HttpRequestSync;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into image views, keeping them in a MemoryCache. The view's tag is set
 * to the image id, so a late download only reaches a view that still shows the same id.
 */
public class ImageLoader {

	private static final MemoryCache sCache = new MemoryCache();
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

	private final Handler mHandler;

	public ImageLoader(Context context) {
		mHandler = new Handler(Looper.getMainLooper());
	}

	public void DisplayImage(String url, int placeholderRes, ImageView imageView, int id) {
		DisplayImage(url, placeholderRes, imageView, id, false);
	}

	/**
	 * The flag's meaning is not shown by its only caller (which passes false); the image is shown
	 * the same way either way.
	 */
	public void DisplayImage(final String url, int placeholderRes, final ImageView imageView, final int id, boolean flag) {
		imageView.setTag(Integer.valueOf(id));
		Bitmap cached = url == null ? null : sCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(placeholderRes);
		if (url == null) {
			return;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadAvatar(url);
				if (bitmap == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (Integer.valueOf(id).equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Downloads the image on the calling thread into the cache; null when it cannot be had.
	 */
	public Bitmap loadAvatar(String url) {
		Bitmap bitmap = sCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(HttpRequestSync.TIMEOUT_CONNECT);
			connection.setReadTimeout(HttpRequestSync.TIMEOUT_READ);
			if (connection.getResponseCode() != 200) {
				return null;
			}
			InputStream in = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null) {
				sCache.put(url, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public void clearCache() {
		sCache.clear();
	}
}
