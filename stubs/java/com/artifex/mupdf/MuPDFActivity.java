package com.artifex.mupdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meldavo.R;
import com.meldavo.fragments.DocumentDownloadProgressFragment;
import com.meldavo.map.HotSpot;
import com.meldavo.map.MapBoothNamesLayer;
import com.meldavo.map.MapFavoriteView;
import com.meldavo.map.MapMarkerLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the MuPDF document viewer that the map screen embeds (the real one is a native PDF
 * renderer that can't be had here). It shows page 1 of a floor plan without rendering it: a PDF as
 * a plain page of the document's page size (its first /MediaBox), an image plan as the image,
 * with the hotspot outlines drawn on it. The page can be panned, pinch-zoomed and zoomed to a
 * rectangle; overlays handed to {@link #getAdapter()} are laid over the page at its current size,
 * so they place their contents in page coordinates normalized to 0..1. A tap reports the hotspots
 * under it; once a document is loaded the "pdf_loaded" broadcast is sent.
 */
public class MuPDFActivity {

	public interface OnClickHotspots {
		void onClickHotSpots(Vector<HotSpot> hotspots);

		void onLongPressHotSpots(Vector<HotSpot> hotspots);
	}

	private static final float MIN_ZOOM = 1f, MAX_ZOOM = 64f;
	private static final Pattern MEDIA_BOX = Pattern.compile(
			"/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Vector<HotSpot> hotSpots = new Vector<HotSpot>();
	private OnClickHotspots listener;
	private ReaderView readerView;
	private PageAdapter adapter;
	private String currentUrl;
	private boolean pdfLoaded;

	public MuPDFActivity(Context context) {
		this.context = context;
		readerView = new ReaderView(context);
		adapter = new PageAdapter();
	}

	/** The floor plan on the device: a local path as it is, a URL where its download is kept. */
	private static File getLocalFile(String url) {
		if (url.startsWith("file://"))
			return new File(url.substring("file://".length()));
		if (url.startsWith("/"))
			return new File(url);
		return DocumentDownloadProgressFragment.getMapFile(url);
	}

	public void setHotspotClickListener(OnClickHotspots listener) {
		this.listener = listener;
	}

	/**
	 * The page view of the floor plan at this URL (or local path), or null while it isn't on the
	 * device. A new URL replaces the shown document.
	 */
	public View getView(String url) {
		if (TextUtils.isEmpty(url))
			return null;
		File file = getLocalFile(url);
		if (!file.isFile())
			return null;
		if (!url.equals(currentUrl)) {
			currentUrl = url;
			pdfLoaded = false;
			readerView.page.load(file);
			readerView.resetZoom();
			handler.post(new Runnable() {
				@Override
				public void run() {
					context.sendBroadcast(new Intent("pdf_loaded"));
				}
			});
		}
		return readerView;
	}

	public PageAdapter getAdapter() {
		return adapter;
	}

	public void clearAllHotSpots() {
		hotSpots.clear();
		readerView.page.invalidate();
	}

	public void addHotSpot(HotSpot hotSpot) {
		hotSpots.add(hotSpot);
		readerView.page.invalidate();
	}

	public boolean isPDFLoaded() {
		return pdfLoaded;
	}

	public void setPDFLoaded(boolean pdfLoaded) {
		this.pdfLoaded = pdfLoaded;
	}

	/** Zooms and pans so that this part of the page (normalized 0..1) fills the view, centred. */
	public void setCenterAndScale(RectF normalized) {
		if (normalized != null)
			readerView.centerOn(new RectF(normalized));
	}

	public void onDestroy() {
		readerView.page.release();
		hotSpots.clear();
		listener = null;
		currentUrl = null;
	}

	/** Puts the map overlays on the page, in a fixed order from bottom to top. */
	public class PageAdapter {
		private MapBoothNamesLayer boothNamesLayer;
		private MapFavoriteView favoritesView;
		private RouteView navigationView;
		private MapMarkerLayer markerLayer;

		public void setNavigationView(RouteView view) {
			navigationView = view;
			attachOverlays();
		}

		public void setMarkerLayer(MapMarkerLayer layer) {
			markerLayer = layer;
			attachOverlays();
		}

		public void setMapBoothNamesLayer(MapBoothNamesLayer layer) {
			boothNamesLayer = layer;
			attachOverlays();
		}

		public void setFavoritesView(MapFavoriteView view) {
			favoritesView = view;
			attachOverlays();
		}

		private void attachOverlays() {
			PageView page = readerView.page;
			while (page.getChildCount() > 0)
				page.removeViewAt(0);
			for (View overlay : new View[] { boothNamesLayer, favoritesView, navigationView, markerLayer }) {
				if (overlay == null)
					continue;
				if (overlay.getParent() instanceof ViewGroup)
					((ViewGroup) overlay.getParent()).removeView(overlay);
				page.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
	}

	/** The page: the plan (or a plain sheet) and the hotspot outlines, with the overlays as children. */
	private class PageView extends FrameLayout {
		private Bitmap bitmap;
		float pageWidth = 842, pageHeight = 595;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Path path = new Path();
		private final RectF rect = new RectF();

		PageView(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		void load(File file) {
			release();
			pageWidth = 842;
			pageHeight = 595;
			if (isPdf(file)) {
				float[] box = mediaBox(file);
				if (box != null && box[2] - box[0] > 0 && box[3] - box[1] > 0) {
					pageWidth = box[2] - box[0];
					pageHeight = box[3] - box[1];
				}
			} else {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), bounds);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048)
					options.inSampleSize *= 2;
				bitmap = BitmapFactory.decodeFile(file.getPath(), options);
				if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
					pageWidth = bitmap.getWidth();
					pageHeight = bitmap.getHeight();
				}
			}
			requestLayout();
			invalidate();
		}

		void release() {
			if (bitmap != null)
				bitmap.recycle();
			bitmap = null;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			rect.set(0, 0, w, h);
			if (bitmap != null && !bitmap.isRecycled()) {
				canvas.drawBitmap(bitmap, null, rect, paint);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(getResources().getColor(R.color.map_page_background));
				canvas.drawRect(rect, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				paint.setColor(getResources().getColor(R.color.map_page_border));
				canvas.drawRect(rect, paint);
			}
			for (HotSpot hotSpot : hotSpots.toArray(new HotSpot[0])) {
				path.reset();
				List<float[]> polygons = hotSpot.getPolygons();
				if (polygons != null) {
					for (float[] p : polygons) {
						path.moveTo(p[0] * w, p[1] * h);
						for (int i = 2; i < p.length; i += 2)
							path.lineTo(p[i] * w, p[i + 1] * h);
						path.close();
					}
				} else if (hotSpot.getAnnotation().boundingBoxNormalized != null) {
					path.addRect(hotSpot.getAnnotation().getBoundingBoxNormalized(w, h), Path.Direction.CW);
				}
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(getResources().getColor(R.color.map_hotspot_fill));
				canvas.drawPath(path, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(getResources().getColor(R.color.map_hotspot_stroke));
				canvas.drawPath(path, paint);
			}
		}
	}

	/** The viewport: holds the page at its zoomed size and moves it with the user's gestures. */
	private class ReaderView extends FrameLayout {
		final PageView page;
		private float zoom = 1, offsetX, offsetY;
		private boolean centre = true;
		private RectF pending;
		private boolean childHasGesture, dragging, cancelled;
		private final GestureDetector gestures;
		private final ScaleGestureDetector scales;

		ReaderView(Context context) {
			super(context);
			page = new PageView(context);
			addView(page);
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					dragging = true;
					offsetX -= dx;
					offsetY -= dy;
					requestLayout();
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					if (!childHasGesture && listener != null)
						listener.onClickHotSpots(hotSpotsAt(e));
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					if (!childHasGesture && !dragging && listener != null)
						listener.onLongPressHotSpots(hotSpotsAt(e));
				}
			});
			scales = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					float z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
					float f = z / zoom;
					offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * f;
					offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * f;
					zoom = z;
					requestLayout();
					return true;
				}
			});
		}

		void resetZoom() {
			zoom = 1;
			centre = true;
			pending = null;
			requestLayout();
		}

		void centerOn(RectF rect) {
			pending = rect;
			requestLayout();
		}

		private Vector<HotSpot> hotSpotsAt(MotionEvent e) {
			float x = (e.getX() - page.getLeft()) / Math.max(1, page.getWidth());
			float y = (e.getY() - page.getTop()) / Math.max(1, page.getHeight());
			Vector<HotSpot> hits = new Vector<HotSpot>();
			for (HotSpot hotSpot : hotSpots.toArray(new HotSpot[0]))
				if (hotSpot.contains(x, y))
					hits.add(hotSpot);
			// enclosing shapes (a hall around its booths) first
			Collections.sort(hits, new Comparator<HotSpot>() {
				@Override
				public int compare(HotSpot a, HotSpot b) {
					return Float.compare(b.getArea(), a.getArea());
				}
			});
			return hits;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				dragging = false;
				cancelled = false;
			}
			scales.onTouchEvent(ev);
			gestures.onTouchEvent(ev);
			if (dragging || scales.isInProgress() || ev.getPointerCount() > 1) {
				if (!cancelled) {
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					cancelled = true;
				}
				return true;
			}
			boolean handled = super.dispatchTouchEvent(ev);
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
				childHasGesture = handled;
			return true;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(w, h);
			if (w == 0 || h == 0)
				return;
			float fit = Math.min(w / page.pageWidth, h / page.pageHeight);
			float fitW = page.pageWidth * fit, fitH = page.pageHeight * fit;
			// a rectangle to show is applied on the final (exact) measure, when the size is known
			if (pending != null && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
					&& MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				float rw = Math.max(pending.width(), 1e-4f), rh = Math.max(pending.height(), 1e-4f);
				zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(w / (rw * fitW), h / (rh * fitH))));
				offsetX = w / 2f - pending.centerX() * fitW * zoom;
				offsetY = h / 2f - pending.centerY() * fitH * zoom;
				pending = null;
				centre = false;
			}
			int pw = Math.round(fitW * zoom), ph = Math.round(fitH * zoom);
			// the page is kept inside the view; a page smaller than the view stays centred
			offsetX = pw <= w || centre ? (w - pw) / 2f : Math.max(w - pw, Math.min(0, offsetX));
			offsetY = ph <= h || centre ? (h - ph) / 2f : Math.max(h - ph, Math.min(0, offsetY));
			centre = false;
			page.measure(MeasureSpec.makeMeasureSpec(pw, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(ph, MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int x = Math.round(offsetX), y = Math.round(offsetY);
			page.layout(x, y, x + page.getMeasuredWidth(), y + page.getMeasuredHeight());
		}
	}

	private static boolean isPdf(File file) {
		byte[] head = new byte[4];
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return in.read(head) == 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F';
		} catch (IOException e) {
			return file.getName().toLowerCase().endsWith(".pdf");
		} finally {
			close(in);
		}
	}

	/** The first /MediaBox of the file (x1 y1 x2 y2), read from its first 256 KB. */
	private static float[] mediaBox(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[(int) Math.min(file.length(), 256 * 1024)];
			int n = 0, r;
			while (n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) > 0)
				n += r;
			Matcher m = MEDIA_BOX.matcher(new String(buffer, 0, n, "ISO-8859-1"));
			if (m.find())
				return new float[] { Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)),
						Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4)) };
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			close(in);
		}
		return null;
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
