// Stand-in for the modified Volley library's NetworkImageView (the library is not served): shows
// the default drawable, then the first of the URL's placeholder images to arrive, then the image.
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NetworkImageView extends ImageView {
    private ImageLoader.ImageUrl imageUrl;
    private Drawable defaultDrawable;
    /** Placeholder depth of the image on show (0 = the image itself); a deeper one never replaces it. */
    private int shownDepth;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImageDrawable(Drawable defaultDrawable) {
        this.defaultDrawable = defaultDrawable;
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        setImageUrl(new ImageLoader.ImageUrl(url, true), imageLoader);
    }

    public void setImageUrl(ImageLoader.ImageUrl url, ImageLoader imageLoader) {
        imageUrl = url;
        shownDepth = Integer.MAX_VALUE;
        setImageDrawable(defaultDrawable);
        if (url != null && imageLoader != null) {
            request(url, url, 0, imageLoader);
        }
    }

    private void request(final ImageLoader.ImageUrl wanted, ImageLoader.ImageUrl url, final int depth,
            ImageLoader imageLoader) {
        boolean hasAddress = !TextUtils.isEmpty(url.url);
        Bitmap cached = hasAddress ? imageLoader.getCached(url) : null;
        if (cached != null) {
            show(wanted, depth, cached);
            return;
        }
        if (url.placeholders != null) {
            for (ImageLoader.ImageUrl placeholder : url.placeholders) {
                request(wanted, placeholder, depth + 1, imageLoader);
            }
        }
        if (hasAddress) {
            imageLoader.load(url, new ImageLoader.Callback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    show(wanted, depth, bitmap);
                }
            });
        }
    }

    private void show(ImageLoader.ImageUrl wanted, int depth, Bitmap bitmap) {
        if (wanted == imageUrl && depth < shownDepth) {
            shownDepth = depth;
            setImageBitmap(bitmap);
        }
    }
}
