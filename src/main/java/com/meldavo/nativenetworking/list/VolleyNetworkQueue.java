/*
 * Shares one lazily created holder for Volley networking: a started queue for JSON requests, and a
 * separate started image queue behind an ImageLoader backed by ImageCacheManager.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyNetworkQueue {
	private ImageLoader imageLoader;

	private RequestQueue requestQueue;

	private ImageLoader.ImageCache imageCache;
	private static VolleyNetworkQueue instance;

	public static VolleyNetworkQueue getInstance(Context ctx) {
		if (instance == null) {
			synchronized (VolleyNetworkQueue.class) {
				if (instance == null) {
					// Built from the application context, so the shared instance holds no
					// reference to an activity.
					instance = new VolleyNetworkQueue(ctx.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private VolleyNetworkQueue(Context ctx) {
		requestQueue = Volley.newRequestQueue(ctx.getApplicationContext(), "responses", 3, false, false);
		requestQueue.start();
		RequestQueue imageRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext(), "images", 3, false, false);
		imageRequestQueue.start();
		this.imageCache = new ImageCacheManager();
		imageLoader = new ImageLoader(imageRequestQueue, imageCache);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Requests go to the response queue only; images use the separate queue through
	 * getImageLoader.
	 */
	public void sendJSONRequest(Request<?> jsonRequest) {
		requestQueue.add(jsonRequest);

	}

}
