/*
 * Resolves an image URL to a bitmap through three tiers in order: a static LRU map, a file in the
 * app cache directory named from the URL's hash code, and an HTTP download. download writes that
 * file and, when it decodes, fills the map, so the next call for the URL returns from memory or
 * disk. Both tiers are static and shared by all callers and worker threads.
 */
package com.meldavo.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL, keeping them in memory and in the app's cache folder. With async set, a
 * missing image is fetched in the background and handed to the handler (message what, obj =
 * bitmap); the call then returns null. Without async the image is fetched on the calling thread.
 */
public class LoadImageManager {

	/**
	 * With sizeOf not overridden each entry counts as one, so at most 32 bitmaps stay in memory.
	 */
	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(32);
	/**
	 * Two worker threads; async requests beyond two wait in the executor's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	public static Bitmap loadImage(final Context context, final String url, final Handler handler, final int what, boolean async) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		Bitmap bitmap = memory.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		// The name is the hex hash code, e.g. a hashCode of -1 gives img_ffffffff.
		final File file = new File(context.getCacheDir(), "img_" + Integer.toHexString(url.hashCode()));
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				memory.put(url, bitmap);
				return bitmap;
			}
		}
		if (!async) {
			return download(url, file);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap loaded = download(url, file);
				if (loaded != null && handler != null) {
					handler.sendMessage(handler.obtainMessage(what, loaded));
				}
			}
		});
		// Async callers get null here and receive the bitmap later through the handler; a failed
		// download sends no message.
		return null;
	}

	private static Bitmap download(String url, File file) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				memory.put(url, bitmap);
			} else {
				// A body that doesn't decode is removed so the next call downloads again instead
				// of reading it.
				file.delete();
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
