// Stand-in for the modified Volley library's ImageLoader, with its ImageUrl (an image address plus
// placeholder images shown until it arrives). The library is not served. Images are fetched
// through the given queue, decoded with BitmapFactory on its worker threads (scaled down to the
// screen size) and kept in the given memory cache.
package com.android.volley.toolbox;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageLoader {

    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    public static class ImageUrl {
        final String url;
        final List<ImageUrl> placeholders;
        final boolean shouldCache;

        /** The two ints of the original are not used by this stand-in. */
        public ImageUrl(String url, List<ImageUrl> placeholders, int a, int b, boolean shouldCache) {
            this.url = url;
            this.placeholders = placeholders;
            this.shouldCache = shouldCache;
        }

        public ImageUrl(String url, boolean shouldCache) {
            this(url, null, 0, 0, shouldCache);
        }
    }

    interface Callback {
        void onBitmap(Bitmap bitmap);
    }

    private final RequestQueue queue;
    private final ImageCache cache;
    /** Callbacks waiting for each URL being fetched, so one URL is fetched once at a time. */
    private final Map<String, List<Callback>> inFlight = new HashMap<String, List<Callback>>();

    public ImageLoader(RequestQueue queue, ImageCache cache) {
        this.queue = queue;
        this.cache = cache;
    }

    Bitmap getCached(ImageUrl imageUrl) {
        return cache.getBitmap(imageUrl.url);
    }

    /** Main thread only; the callback runs on the main thread, and not at all when the fetch fails. */
    void load(final ImageUrl imageUrl, Callback callback) {
        List<Callback> waiting = inFlight.get(imageUrl.url);
        if (waiting != null) {
            waiting.add(callback);
            return;
        }
        waiting = new ArrayList<Callback>();
        waiting.add(callback);
        inFlight.put(imageUrl.url, waiting);
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        queue.add(new ImageRequest(imageUrl.url, metrics.widthPixels, metrics.heightPixels,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Request<Bitmap> request, Bitmap bitmap, Response<Bitmap> response) {
                        if (imageUrl.shouldCache) {
                            cache.putBitmap(imageUrl.url, bitmap);
                        }
                        for (Callback each : inFlight.remove(imageUrl.url)) {
                            each.onBitmap(bitmap);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(Request request, VolleyError error) {
                        // The waiting callbacks are dropped, while Volley's ImageLoader passes the
                        // error to each listener.
                        inFlight.remove(imageUrl.url);
                    }
                }));
    }

    static class ImageRequest extends Request<Bitmap> {
        private final int maxWidth;
        private final int maxHeight;
        private final Response.Listener<Bitmap> listener;

        ImageRequest(String url, int maxWidth, int maxHeight, Response.Listener<Bitmap> listener,
                Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.listener = listener;
        }

        @Override
        protected Response<Bitmap> parseNetworkResponseUnpacked(NetworkResponse response) {
            byte[] data = response.data;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) {
                return Response.error(new VolleyError("Undecodable image: " + getUrl(), null));
            }
            return Response.success(bitmap);
        }

        @Override
        protected void deliverResponse(Bitmap response, Response<Bitmap> callback) {
            listener.onResponse(this, response, callback);
        }
    }
}
