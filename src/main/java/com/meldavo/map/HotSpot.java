package com.meldavo.map;

import android.graphics.RectF;

import java.util.List;

/**
 * A tappable area of a floor plan: the outline of one annotation (its SVG path, or else its
 * bounding box), in normalized page coordinates.
 */
public class HotSpot {

	private final AnnotationWrapper annotation;
	private final List<float[]> polygons;

	/** A null outline takes the annotation's own path. */
	public HotSpot(AnnotationWrapper annotation, List<float[]> outline) {
		this.annotation = annotation;
		this.polygons = outline != null ? outline : annotation.svgPathNormalized;
	}

	public AnnotationWrapper getAnnotation() {
		return annotation;
	}

	public List<float[]> getPolygons() {
		return polygons;
	}

	/** Whether the normalized point lies inside the outline (even-odd rule). */
	public boolean contains(float x, float y) {
		if (polygons != null) {
			boolean inside = false;
			// One flag runs across all polygons, so a polygon lying inside another cuts a hole.
			for (float[] p : polygons) {
				// j starts at the last point, so the closing edge from the last point back to the
				// first is tested too.
				for (int i = 0, j = p.length - 2; i < p.length; j = i, i += 2) {
					// The division runs only when the edge straddles y, so its two y values differ
					// and the divisor is never zero.
					if ((p[i + 1] > y) != (p[j + 1] > y)
							&& x < (p[j] - p[i]) * (y - p[i + 1]) / (p[j + 1] - p[i + 1]) + p[i])
						inside = !inside;
				}
			}
			return inside;
		}
		// The bounding box is used only when there is no outline at all.
		RectF box = annotation.boundingBoxNormalized;
		return box != null && box.contains(x, y);
	}

	/** The area of the bounding box, so that enclosing shapes can be put first. */
	public float getArea() {
		RectF box = annotation.boundingBoxNormalized;
		if (box == null && polygons != null) {
			// An inverted box, so that the first point sets every side.
			box = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
			for (float[] p : polygons)
				for (int i = 0; i < p.length; i += 2)
					box.set(Math.min(box.left, p[i]), Math.min(box.top, p[i + 1]),
							Math.max(box.right, p[i]), Math.max(box.bottom, p[i + 1]));
		}
		return box == null ? 0 : box.width() * box.height();
	}
}
