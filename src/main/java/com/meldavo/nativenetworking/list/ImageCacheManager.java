package com.meldavo.nativenetworking.list;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache of the networking image loader, sized to an eighth of the heap.
 */
public class ImageCacheManager extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public ImageCacheManager() {
		// The limit is in KB: an eighth of the maximum heap. For example, a 64 MB heap gives 65536
		// / 8 = 8192 KB.
		super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Entry sizes are in KB to match the unit of the limit.
		return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
