/*
 * Shows one image and one or more titles from the cursor's first row. from and to are paired by
 * index: index 0 is the image column and view, and indices 1 and up are title columns and views.
 * For a NetworkImageView, the image is built as an ImageLoader.ImageUrl and loaded through the
 * supplied imageLoader. For any other ImageView, it goes through LoadImageManager and the handler.
 * The view is inflated once and reused, so a drawable already shown can serve as the default while
 * a new image loads. Set the title, placeholder text and image loader before getView.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class ImageTitleSectionAdapter extends MegCursorAdapter {

	Context context;
	int layout;
	View view;
	private int[] to;
	private String[] from;
	String meglink;
	/**
	 * When non-empty, this text replaces the column value in every title view.
	 */
	String title;
	private Drawable imagePlaceHolder;
	private String imagePlaceHolderText;
	private boolean placeholderEnabled;
	private ImageLoader imageLoader;

	/**
	 * Sets a bitmap from a message on the image in the cached view; any other message content is
	 * ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (view != null) {
				ImageView imageView = ((ImageView) view.findViewById(R.id.image));
				if (imageView != null && msg.obj instanceof Bitmap) {
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(((Bitmap) msg.obj));
				}
			}
		}
	};

	public ImageTitleSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.layout = layout;
		this.from = from;
		this.to = to;
	}

	public void setMeglink(String meglink) {
		this.meglink = meglink;
	}

	@Override
	public int getCount() {
		// One row when the base class's hasDataToDisplay returns true, otherwise none.
		return super.hasDataToDisplay() ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The view is inflated only on the first call and then reused; convertView is ignored.
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layout, null);
		}

		final Cursor cursor = this.getCursor();

		if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				ContentValues contentValues = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(cursor, contentValues);

				configureImage(view, contentValues);
				configureTitle(view, contentValues, title);
			}
		}

		return view;
	}

	private void configureImage(View view, ContentValues contentValues) {
		ImageView imageView = (ImageView) view.findViewById(to[0]);
		if (imageView != null) {
			if (imageView instanceof NetworkImageView) {
				String imageUrl = contentValues.getAsString(from[0]);
				// The text "null" counts as missing in the same way as an empty value. Only
				// relative paths get the fixed host prefix.
				if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equalsIgnoreCase("null") && !imageUrl.contains("http")) {
					imageUrl = "https://cms.example".concat(imageUrl);
				}

				String tableImageUrl = contentValues.getAsString("TABLE_IMAGE_URL");
				ImageLoader.ImageUrl imageUrlWithPlaceholder = null;
				// When TABLE_IMAGE_URL is present, it becomes the main URL and the column image,
				// if any, becomes its one placeholder. Otherwise the column image is used alone.
				if (!TextUtils.isEmpty(tableImageUrl)) {
					List<ImageLoader.ImageUrl> firstPlaceholders = TextUtils.isEmpty(imageUrl) ? null : Arrays.asList(new ImageLoader.ImageUrl[]{ new ImageLoader.ImageUrl(imageUrl, null, 20, 20, true)});
					imageUrlWithPlaceholder = new ImageLoader.ImageUrl(tableImageUrl, firstPlaceholders, 5, 5, true);
				} else {
					imageUrlWithPlaceholder = new ImageLoader.ImageUrl(imageUrl, true);
				}

				Drawable imageInitialized = imageView.getDrawable();
				String placeHolderText = imagePlaceHolderText;
				// If the view already shows a drawable and some URL exists, that drawable becomes
				// the default and the placeholder text is dropped, so the old image stays visible
				// while the new one loads.
				if (imageInitialized != null && (!TextUtils.isEmpty(tableImageUrl) || !TextUtils.isEmpty(imageUrl))) {
					((NetworkImageView)imageView).setDefaultImageDrawable(imageInitialized);
					placeHolderText = null;
				} else {
					((NetworkImageView)imageView).setDefaultImageDrawable(null);
				}
				Utils.setupItemImageUrlWithPlaceHolder(imageLoader, (NetworkImageView)imageView, placeHolderText, imageUrlWithPlaceholder, 42);

			} else {
				String imageUrl = contentValues.getAsString(from[0]);
				if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equalsIgnoreCase("null")) {
					if (!imageUrl.contains("http")) {
						imageUrl = "https://cms.example".concat(imageUrl);
					}

					Bitmap bitmap = LoadImageManager.loadImage(context, imageUrl, handler, 0, true);
					Message msg = Message.obtain();
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
			}
		}
	}

	private void configureTitle(View view, ContentValues contentValues, String title) {
		// The loop starts at 1 because index 0 is the image.
		for (int i = 1; i < to.length; i++) {
			TextView titleTextView = (TextView) view.findViewById(to[i]);

			if (titleTextView != null) {
				String newTitle = null;
				// With the title "Keynote", every title view shows "Keynote". With no title, view
				// i shows the value of column from[i].
				if (TextUtils.isEmpty(title)) {
					newTitle = contentValues.getAsString(from[i]);
				} else {
					newTitle = title;
				}

				// When the text is empty, the view's visibility and text are left as they are.
				if (!TextUtils.isEmpty(newTitle)) {
					titleTextView.setVisibility(View.VISIBLE);
					titleTextView.setText(newTitle);
				}
			}
		}
	}

	public void setImagePlaceHolderText(String imagePlaceHolderText) {
		this.imagePlaceHolderText = imagePlaceHolderText;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Must be set before getView when to[0] is a NetworkImageView, because that branch passes this
	 * loader on.
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

}
