package com.meldavo.map;

import android.content.ContentValues;
import android.graphics.PointF;
import android.graphics.RectF;

import com.meldavo.database.generated.EntityColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One ANNOTATION row: a shape drawn on a floor plan, in page coordinates normalized to 0..1.
 * Each shape field is null when its column is missing or cannot be parsed.
 */
public class AnnotationWrapper {

	/** ANNOTATION columns holding the bounding box ("left top right bottom") and the SVG path ("M x y L x y ... Z"). */
	public static final String BOUNDING_BOX_NORMALIZED = "bounding_box_normalized";
	public static final String SVG_PATH_NORMALIZED = "svg_path_normalized";

	/**
	 * Matches a signed decimal with an optional exponent, such as "0.1", ".5" or "-2e-3"; commas,
	 * spaces and any other text between numbers are skipped.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
	/**
	 * A single letter is one command token. For example, "M0.1,0.2L.3 .4" gives M, 0.1, 0.2, L,
	 * .3, .4.
	 */
	private static final Pattern PATH_TOKEN = Pattern.compile("[A-Za-z]|-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

	public ContentValues annotationValues;
	public PointF centroidNormalized;
	public RectF boundingBoxNormalized;
	/** The outline as polygons, each one x,y pairs. */
	public List<float[]> svgPathNormalized;

	public AnnotationWrapper(ContentValues annotationRow) {
		annotationValues = annotationRow;
		// Only the first two numbers are used; a column with fewer leaves the centroid null.
		float[] c = numbers(annotationRow.getAsString(EntityColumns.ANNOTATION.CENTROID_NORMALIZED));
		if (c != null && c.length >= 2)
			centroidNormalized = new PointF(c[0], c[1]);
		float[] b = numbers(annotationRow.getAsString(BOUNDING_BOX_NORMALIZED));
		if (b != null && b.length >= 4) {
			// a box given as x y width height is told apart by its "right" lying left of its "left"
			boolean sizes = b[2] <= b[0] || b[3] <= b[1];
			// For example, "0.2 0.3 0.1 0.1" has right 0.1 <= left 0.2, so it becomes RectF(0.2,
			// 0.3, 0.3, 0.4).
			boundingBoxNormalized = new RectF(b[0], b[1], sizes ? b[0] + b[2] : b[2], sizes ? b[1] + b[3] : b[3]);
		}
		svgPathNormalized = parsePath(annotationRow.getAsString(SVG_PATH_NORMALIZED));
	}

	public String getUuid() {
		return annotationValues.getAsString(EntityColumns.UUID);
	}

	public RectF getBoundingBoxNormalized(float w, float h) {
		RectF b = boundingBoxNormalized;
		return b == null ? null : new RectF(b.left * w, b.top * h, b.right * w, b.bottom * h);
	}

	/**
	 * Falls back to the centre of the bounding box; null only when neither shape is known.
	 */
	public PointF getCentroidNormalizedPoint(float w, float h) {
		if (centroidNormalized != null)
			return new PointF(centroidNormalized.x * w, centroidNormalized.y * h);
		if (boundingBoxNormalized != null)
			return new PointF(boundingBoxNormalized.centerX() * w, boundingBoxNormalized.centerY() * h);
		return null;
	}

	private static float[] numbers(String s) {
		if (s == null)
			return null;
		List<Float> list = new ArrayList<Float>();
		Matcher m = NUMBER.matcher(s);
		while (m.find())
			list.add(Float.parseFloat(m.group()));
		if (list.isEmpty())
			return null;
		float[] out = new float[list.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = list.get(i);
		return out;
	}

	/** Reads M/L/H/V/Z commands (absolute and relative); other commands count as lines to their last point. */
	private static List<float[]> parsePath(String s) {
		if (s == null)
			return null;
		List<float[]> polygons = new ArrayList<float[]>();
		List<Float> current = new ArrayList<Float>();
		List<String> tokens = new ArrayList<String>();
		Matcher m = PATH_TOKEN.matcher(s);
		while (m.find())
			tokens.add(m.group());
		// Numbers that come before any command are read as a moveto.
		char cmd = 'M';
		float x = 0, y = 0;
		int i = 0;
		while (i < tokens.size()) {
			String t = tokens.get(i);
			if (Character.isLetter(t.charAt(0))) {
				cmd = t.charAt(0);
				i++;
				if (cmd == 'Z' || cmd == 'z') {
					close(polygons, current);
					current = new ArrayList<Float>();
				}
				continue;
			}
			boolean rel = Character.isLowerCase(cmd);
			char c = Character.toUpperCase(cmd);
			if (c == 'H') {
				x = Float.parseFloat(t) + (rel ? x : 0);
				i++;
			} else if (c == 'V') {
				y = Float.parseFloat(t) + (rel ? y : 0);
				i++;
			} else {
				// The number of values each command takes. Only the last pair is used as the new
				// point, so C's control points are dropped.
				int n = c == 'C' ? 6 : c == 'S' || c == 'Q' ? 4 : c == 'A' ? 7 : 2;
				// A truncated command, or a letter among its numbers, discards the whole path
				// rather than part of it.
				if (i + n > tokens.size() || !isNumbers(tokens, i, n))
					return null;
				float nx = Float.parseFloat(tokens.get(i + n - 2)), ny = Float.parseFloat(tokens.get(i + n - 1));
				x = rel ? x + nx : nx;
				y = rel ? y + ny : ny;
				i += n;
				if (c == 'M') {
					close(polygons, current);
					current = new ArrayList<Float>();
					// Further pairs after a moveto are lines, absolute or relative like the moveto
					// itself.
					cmd = rel ? 'l' : 'L';
				}
			}
			current.add(x);
			current.add(y);
		}
		close(polygons, current);
		// Null, not an empty list, when no polygon has at least three points.
		return polygons.isEmpty() ? null : polygons;
	}

	private static boolean isNumbers(List<String> tokens, int from, int n) {
		for (int k = from; k < from + n; k++)
			if (Character.isLetter(tokens.get(k).charAt(0)))
				return false;
		return true;
	}

	private static void close(List<float[]> polygons, List<Float> points) {
		// Fewer than three points (6 floats) cannot enclose an area, so they are dropped silently.
		if (points.size() >= 6) {
			float[] p = new float[points.size()];
			for (int k = 0; k < p.length; k++)
				p[k] = points.get(k);
			polygons.add(p);
		}
	}
}
