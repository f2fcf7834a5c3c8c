/*
 * Background task that fetches one image over HTTP and passes the decoded Bitmap, or null, to the
 * callback on the main thread. doInBackground resolves the path with HttpUtils.serverUrl, decodes
 * the response body, optionally scales the image down, and always disconnects. onPostExecute then
 * delivers the result.
 */
package com.jallebex.patient.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jallebex.patient.utils.HttpUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载图片：参数为图片 URL，成功回调 Bitmap，失败回调 null。
 * 设置了 setMaxShowingHeight 时，高度超出的图片按比例缩小到该高度。
 */
public class ImageDownloader extends AbstractTask<String, Void, Bitmap> {

	private static final String TAG = "ImageDownloader";

	private final TaskCallBack<? super Bitmap> callback;

	private int maxShowingHeight;

	public ImageDownloader(TaskCallBack<? super Bitmap> callback) {
		this.callback = callback;
	}

	public void setMaxShowingHeight(int maxShowingHeight) {
		this.maxShowingHeight = maxShowingHeight;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		// A missing or empty path returns null without any network call, so the callback still
		// runs, with null.
		if (urls == null || urls.length == 0 || urls[0] == null || urls[0].length() == 0) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(HttpUtils.serverUrl(urls[0])).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any final status other than 200 yields null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			Bitmap bitmap;
			InputStream in = conn.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (bitmap != null && maxShowingHeight > 0 && bitmap.getHeight() > maxShowingHeight) {
				// Keeps the aspect ratio using integer math: a 1000x3000 image with a limit of
				// 1500 becomes 500x1500. Math.max keeps the width at least 1 for very tall, thin
				// images.
				int width = Math.max(1, bitmap.getWidth() * maxShowingHeight / bitmap.getHeight());
				bitmap = Bitmap.createScaledBitmap(bitmap, width, maxShowingHeight, true);
			}
			return bitmap;
		} catch (Exception e) {
			// Every failure, including timeouts, malformed URLs and IO errors, is logged and
			// reported as null rather than thrown.
			Log.i(TAG, "download failed: " + urls[0] + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		if (callback != null) {
			callback.callback(bitmap);
		}
	}
}
