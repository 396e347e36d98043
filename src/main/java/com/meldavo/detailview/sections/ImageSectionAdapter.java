/*
 * Shows one image taken from the cursor's first row. The entity alias parsed from meglink chooses
 * the column: a MORE_TAB entity uses its VALUE column, and other entities use the detail image,
 * falling back to the basic detail image. The bitmap from LoadImageManager is passed through the
 * handler to the image view. When a full-image URL exists, tapping the image pushes a
 * DetailImageViewFragment. setMeglink must be called before getView, because configureImage and
 * the click listener both parse meglink.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailImageViewFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.widget.TwoImageView;

public class ImageSectionAdapter extends MegCursorAdapter {

	Context context;
	int layout;
	View view;
	/**
	 * to[0] is the id of the view that shows the image.
	 */
	private int[] to;
	private String[] from;
	String meglink;
	ContentValues contentValues;

	/**
	 * Handler() binds to the looper of the thread that creates it. The handler sets the bitmap on
	 * the image in the latest inflated view and ignores messages whose obj is not a Bitmap,
	 * including null.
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

	public ImageSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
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
		Cursor cursor = this.getCursor();

		int dbItemsCount = cursor == null || cursor.getCount() <= 0 ? 0 : 1;
		return dbItemsCount;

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
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view field is replaced on every call, so the handler always updates the latest view.
		view = inflater.inflate(layout, null);

		final Cursor cursor = this.getCursor();

		if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				contentValues = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(cursor, contentValues);

				// Both steps work on the same view. The second one adds click handling only when a
				// full-image URL is present.
				configureImage(view, contentValues);
				configureFullImage(view, contentValues);
			}
		}

		return view;
	}

	private void configureFullImage(View view, ContentValues contentValues) {
		String fullImageUrl = contentValues.getAsString(EntityColumns.MEG_FULL_IMAGE_FULL_URL);
		if (!android.text.TextUtils.isEmpty(fullImageUrl)) {
			// This cast requires the R.id.image view to be a TwoImageView.
			TwoImageView iv = (TwoImageView) view.findViewById(R.id.image);
			iv.setOnClickListener(imageClickListener);
			iv.showEnlargeButton(true);
		}
	}

	/**
	 * Reads the contentValues field when clicked, so it uses the row from the latest getView.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.image) {
				String path = contentValues.getAsString(EntityColumns.MEG_FULL_IMAGE_FULL_URL);
				if (path != null) {
					// The uuid and entity alias come from meglink and identify the entity shown in
					// the full-image screen.
					String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
					DatabaseEntityHelper.DatabaseEntityAliases entityAlias = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);

					BaseFragment fragment = DetailImageViewFragment.newInstance(context, path, entityAlias, uuid, false, null);
					BaseFragment.pushFragmentToBackStack(((FragmentActivity)context).getSupportFragmentManager(), fragment, meglink, context);
				}

			}
		}
	};

	private void configureImage(View view, ContentValues contentValues) {
		TwoImageView imageView = (TwoImageView) view.findViewById(to[0]);
		if (imageView != null) {
			String imageUrl = null;
			DatabaseEntityHelper.DatabaseEntityAliases entityAlias = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
			// Aliases are compared by enum name without regard to case.
			if (entityAlias.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB.name())) {
				imageUrl = contentValues.getAsString(EntityColumns.MORE_TAB.VALUE);
			} else {
				imageUrl = contentValues.getAsString(EntityColumns.MEG_DETAIL_IMAGE_FULL_URL);
				if (TextUtils.isEmpty(imageUrl)) {
					imageUrl = contentValues.getAsString(EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL);
				}
			}

			if (!TextUtils.isEmpty(imageUrl)) {
				// A URL that contains "http" anywhere is left unchanged. Any other URL is treated
				// as a relative path and prefixed with a fixed host, so "/img/a.png" becomes that
				// host followed by "/img/a.png".
				if (!imageUrl.contains("http")) {
					imageUrl = "https://cms.example".concat(imageUrl);
				}

				// The returned bitmap is posted through the handler, so it is applied after this
				// call returns. If the result is null, the view is left unchanged.
				Bitmap bitmap = LoadImageManager.loadImage(context, imageUrl, handler, 0, true);
				Message msg = Message.obtain();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		}
	}
}
