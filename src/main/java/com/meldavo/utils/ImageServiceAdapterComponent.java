package com.meldavo.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Puts list images into an adapter's rows: cached images at once, others through ImageService,
 * updating the row when its image arrives if the row is still on screen.
 */
public class ImageServiceAdapterComponent implements ImageServiceListener {

	private final ImageServiceActivityComponent activityComponent;
	private final int imageViewId;
	private final int defaultIconResourceId;
	private AdapterView<?> adapterView;
	private int headerSize;
	/**
	 * Maps a URL to the adapter positions waiting for it, so each URL is requested only once at a
	 * time.
	 */
	private final Map<String, Set<Integer>> pending = new HashMap<String, Set<Integer>>();

	public ImageServiceAdapterComponent(ImageServiceActivityComponent activityComponent, AdapterView<?> adapterView,
			int imageViewId, int defaultIconResourceId, int headerSize) {
		this.activityComponent = activityComponent;
		this.adapterView = adapterView;
		this.imageViewId = imageViewId;
		this.defaultIconResourceId = defaultIconResourceId;
		this.headerSize = headerSize;
	}

	/** headerSize: the list position of the adapter's first row. */
	public void setTopViews(int headerSize, AdapterView<?> adapterView) {
		this.headerSize = headerSize;
		this.adapterView = adapterView;
	}

	/** Shows the cached image (true), or the default icon (false, the image must be requested); no URL counts as applied. */
	public boolean applyCachedImage(String url, View row) {
		ImageView imageView = (ImageView) row.findViewById(imageViewId);
		if (imageView == null) {
			// A row without the image view counts as done, so no request is made for it.
			return true;
		}
		Bitmap bitmap = TextUtils.isEmpty(url) ? null : activityComponent.getMemoryCache().get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return true;
		}
		if (defaultIconResourceId != 0) {
			imageView.setImageResource(defaultIconResourceId);
		} else {
			imageView.setImageDrawable(null);
		}
		// False only when a URL exists but is not cached yet.
		return TextUtils.isEmpty(url);
	}

	public void addManagedImageRequest(String url, int position) {
		ImageService service = activityComponent.getImageService();
		// Without a connected service the request is dropped, not queued.
		if (TextUtils.isEmpty(url) || service == null) {
			return;
		}
		Set<Integer> positions = pending.get(url);
		if (positions == null) {
			positions = new HashSet<Integer>();
			// Only the first position for a URL starts a request; later ones join its set.
			pending.put(url, positions);
			service.addImageRequest(url, this);
		}
		positions.add(position);
	}

	@Override
	public void onImageDownloaded(String url, Bitmap bitmap) {
		activityComponent.getMemoryCache().put(url, bitmap);
		// Removed before the rows are updated, so a later request for this URL starts a fresh
		// download.
		Set<Integer> positions = pending.remove(url);
		if (positions == null || adapterView == null) {
			return;
		}
		for (int position : positions) {
			// Example: position 5, headerSize 1, first visible 4 gives child index 2. Rows
			// scrolled off are skipped and get the image from the cache when rebound.
			int index = position + headerSize - adapterView.getFirstVisiblePosition();
			if (index >= 0 && index < adapterView.getChildCount()) {
				ImageView imageView = (ImageView) adapterView.getChildAt(index).findViewById(imageViewId);
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
