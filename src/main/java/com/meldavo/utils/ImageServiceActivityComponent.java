package com.meldavo.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

/** Binds a screen to ImageService for its lifetime and holds the screen's image cache. */
public class ImageServiceActivityComponent {

	private final FragmentActivity activity;
	private final MemoryCache memoryCache;
	private ImageService imageService;
	private boolean bound;

	/**
	 * A binder of any other type leaves imageService null.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof ImageService.ServiceBinder) {
				imageService = ((ImageService.ServiceBinder) service).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			imageService = null;
		}
	};

	public ImageServiceActivityComponent(FragmentActivity activity, MemoryCache memoryCache) {
		this.activity = activity;
		this.memoryCache = memoryCache;
	}

	public void onCreate(Bundle savedInstanceState) {
		// Bound through the application context, so onDestroy must unbind through that same
		// context.
		bound = activity.getApplicationContext().bindService(new Intent(activity, ImageService.class), connection, Context.BIND_AUTO_CREATE);
	}

	/** BaseFragment's resume and pause: the binding lasts from onCreate to onDestroy, so nothing to do. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		// Unbinds only after a successful bind, since unbinding an unregistered connection throws.
		if (bound) {
			activity.getApplicationContext().unbindService(connection);
			bound = false;
		}
		// Cleared by hand because unbindService does not call onServiceDisconnected.
		imageService = null;
		// The screen's images go with the screen.
		memoryCache.clear();
	}

	public FragmentActivity getActivity() {
		return activity;
	}

	public MemoryCache getMemoryCache() {
		return memoryCache;
	}

	/** Null until the service is connected. */
	public ImageService getImageService() {
		return imageService;
	}
}
