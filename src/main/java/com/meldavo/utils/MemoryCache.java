package com.meldavo.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/** The in-memory cache of list images, keyed by URL, holding up to an eighth of the heap. */
public class MemoryCache {

	private final LruCache<String, Bitmap> cache;

	public MemoryCache() {
		// Measured in KB. Example: a 64 MB heap gives 65536 / 8 = 8192 KB.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// In KB to match the limit. Every bitmap counts at least 1, so tiny ones still
				// count.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	public Bitmap get(String url) {
		return url == null ? null : cache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			cache.put(url, bitmap);
		}
	}

	public void clear() {
		cache.evictAll();
	}
}
