/*
 * Shows one image full screen and lets the user zoom it with two fingers and drag it with one.
 * loadImage asks LoadImageManager for the URL given in the arguments; the bitmap arrives either as
 * the return value or later as a message to the handler, and both paths end in showBitmap.
 * fitImage, the scale listener and the drag code share one Matrix, and every change goes through
 * applyMatrix, which pulls the image back into view. The bitmap field outlives the view, so a
 * recreated view shows it again without loading.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.service.LoadImageManager;

/**
 * Full-screen image that can be zoomed with two fingers and moved with one. It shows the enlarged
 * image of a detail view, or a More-tab page of type "image", which also carries its bar title.
 */
public class DetailImageViewFragment extends BaseFragment {

	private static final String PARAM_IMAGE_URL = "image_url";
	private static final String PARAM_ALIAS = "alias";
	private static final String PARAM_UUID = "uuid";
	private static final String PARAM_SHOW_TITLE = "show_title";
	private static final String PARAM_TITLE = "title";

	/**
	 * The zoom limit is a multiple of the fitted scale, not of the bitmap's pixels.
	 */
	private static final float MAX_ZOOM = 5f;

	private ImageView imageView;
	private View progressView;
	private Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	/**
	 * The scale at which the whole image fits; fitImage sets it, and it is the lower zoom bound.
	 */
	private float minScale = 1f;
	private ScaleGestureDetector scaleGestureDetector;
	private float lastTouchX;
	private float lastTouchY;
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;

	/**
	 * A Handler made with no Looper uses the Looper of the thread that creates the fragment, so
	 * showBitmap runs on that thread. Messages whose obj is not a Bitmap are ignored.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Bitmap) {
				showBitmap((Bitmap) msg.obj);
			}
		}
	};

	public DetailImageViewFragment() {
		setLayout(R.layout.detail_image_view_fragment);
	}

	/**
	 * @param showTitle true when the image is a page of its own with the given bar title, false when
	 *                  it is opened from a detail view, which shows no bar title
	 */
	public static DetailImageViewFragment newInstance(Context context, String imageUrlOrPath, DatabaseEntityAliases alias, String uuid,
			boolean showTitle, String title) {
		DetailImageViewFragment fragment = new DetailImageViewFragment();
		Bundle parameters = fragment.getParameters();
		parameters.putInt("layout", R.layout.detail_image_view_fragment);
		parameters.putString(PARAM_IMAGE_URL, imageUrlOrPath);
		parameters.putString(PARAM_ALIAS, alias != null ? alias.name() : null);
		parameters.putString(PARAM_UUID, uuid);
		parameters.putBoolean(PARAM_SHOW_TITLE, showTitle);
		parameters.putString(PARAM_TITLE, title);
		fragment.setTitle(showTitle ? title : null);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		LoggingUtils.logViewInGA("Image view (" + getParameters().getString(PARAM_ALIAS) + "):" + getParameters().getString(PARAM_UUID));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		imageView = (ImageView) view.findViewById(R.id.detail_image);
		progressView = view.findViewById(R.id.detail_image_progress);

		scaleGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getCurrentScale();
				// Clamps the step so the result stays between minScale and MAX_ZOOM times
				// minScale. With minScale 0.5 and scale 2.4, a factor of 1.2 is cut to about 1.04,
				// which reaches 2.5, five times the fit.
				float factor = Math.max(minScale / scale, Math.min(detector.getScaleFactor(), MAX_ZOOM * minScale / scale));
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onImageTouch(event);
			}
		});
		imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Only a change of size refits; moving the view alone keeps the user's zoom.
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
					fitImage();
				}
			}
		});

		if (bitmap != null) {
			showBitmap(bitmap);
		} else {
			loadImage();
		}
		return view;
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		boolean showTitle = getParameters().getBoolean(PARAM_SHOW_TITLE);
		getActivity().setTitle(showTitle ? getParameters().getString(PARAM_TITLE) : null);
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}

	private void loadImage() {
		String imageUrl = getParameters().getString(PARAM_IMAGE_URL);
		if (!TextUtils.isEmpty(imageUrl)) {
			// relative paths are on the content server, as in the detail view's image section
			if (!imageUrl.contains("http")) {
				imageUrl = "https://cms.example".concat(imageUrl);
			}
			// A bitmap returned at once is shown now; a Bitmap sent later to the handler goes to
			// showBitmap as well.
			Bitmap loaded = LoadImageManager.loadImage(getActivity(), imageUrl, handler, 0, true);
			if (loaded != null) {
				showBitmap(loaded);
			}
		} else {
			progressView.setVisibility(View.GONE);
		}
	}

	private void showBitmap(Bitmap loaded) {
		bitmap = loaded;
		// When there is no view, the bitmap is only stored for onCreateView to show.
		if (imageView != null) {
			progressView.setVisibility(View.GONE);
			imageView.setImageBitmap(loaded);
			fitImage();
		}
	}

	/**
	 * The whole image is shown centred in the view, which is the smallest zoom allowed.
	 */
	private void fitImage() {
		// Before the first layout the view has no size; the layout-change listener calls this
		// again once it has one.
		if (bitmap == null || imageView.getWidth() == 0 || imageView.getHeight() == 0) {
			return;
		}
		RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF target = new RectF(0, 0, imageView.getWidth(), imageView.getHeight());
		// CENTER scales both axes by the same factor, which getCurrentScale relies on when it
		// reads only the X scale.
		matrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
		minScale = getCurrentScale();
		applyMatrix();
	}

	private float getCurrentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private boolean onImageTouch(MotionEvent event) {
		if (bitmap == null) {
			// Without a bitmap the touch is not consumed, and applyMatrix, which reads the bitmap,
			// is never reached.
			return false;
		}
		scaleGestureDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			activePointerId = event.getPointerId(0);
			break;
		case MotionEvent.ACTION_MOVE:
			int index = event.findPointerIndex(activePointerId);
			// While scaling, the position is only updated, so the image does not jump by the
			// distance moved during the pinch when dragging resumes.
			if (index >= 0 && !scaleGestureDetector.isInProgress()) {
				float x = event.getX(index);
				float y = event.getY(index);
				matrix.postTranslate(x - lastTouchX, y - lastTouchY);
				applyMatrix();
				lastTouchX = x;
				lastTouchY = y;
			} else if (index >= 0) {
				lastTouchX = event.getX(index);
				lastTouchY = event.getY(index);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int pointerIndex = event.getActionIndex();
			if (event.getPointerId(pointerIndex) == activePointerId) {
				// When the active finger lifts, the other of the first two takes over: if index 0
				// goes, index 1 leads.
				int newIndex = pointerIndex == 0 ? 1 : 0;
				lastTouchX = event.getX(newIndex);
				lastTouchY = event.getY(newIndex);
				activePointerId = event.getPointerId(newIndex);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Keeps the image from being moved out of view: a side smaller than the view stays centred, a
	 * larger one keeps covering the view.
	 */
	private void applyMatrix() {
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		// Example: in a 1000-wide view, an 800-wide image with left 30 gets dx 70, which centres
		// it at left 100. A 1500-wide image with left 20 gets dx -20, so its left edge meets the
		// view's.
		if (rect.width() <= width) {
			dx = (width - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < width) {
			dx = width - rect.right;
		}
		if (rect.height() <= height) {
			dy = (height - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < height) {
			dy = height - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
		imageView.setImageMatrix(matrix);
	}

	@Override
	public void onDestroyView() {
		// Pending messages are dropped and imageView is cleared, so no bitmap is set on a detached
		// view; the bitmap itself is kept.
		handler.removeCallbacksAndMessages(null);
		imageView = null;
		super.onDestroyView();
	}
}
