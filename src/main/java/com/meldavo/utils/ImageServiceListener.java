package com.meldavo.utils;

import android.graphics.Bitmap;

/** Told on the main thread when ImageService has loaded an image. */
public interface ImageServiceListener {
	/**
	 * Runs on the main thread, so implementations may update views directly.
	 */
	void onImageDownloaded(String url, Bitmap bitmap);
}
