package com.meldavo.map;

import android.content.ContentValues;
import android.graphics.PointF;

import com.meldavo.database.generated.EntityColumns;

/**
 * A node of the indoor navigation graph: one NODE row. Two vertices are equal when their uuids
 * are, so that freshly read rows find their entries in the graph tables.
 */
public class Vertex {

	/** NODE columns of the point: the floor (LOCATION uuid) it is on and its normalized position. */
	public static final String X_NORMALIZED = "x_normalized";
	public static final String Y_NORMALIZED = "y_normalized";

	public String uuid;
	public String label;
	public String nodeType;
	public String annotationUuid;
	public String locationUuid;
	public String xNormalized;
	public String yNormalized;

	/**
	 * Every field is read as a string; a missing column leaves it null.
	 */
	public Vertex(ContentValues nodeRow) {
		uuid = nodeRow.getAsString(EntityColumns.NODE.UUID);
		label = nodeRow.getAsString(EntityColumns.NODE.LABEL);
		nodeType = nodeRow.getAsString(EntityColumns.NODE.NODE_TYPE);
		annotationUuid = nodeRow.getAsString(EntityColumns.NODE.ANNOTATION_UUID);
		locationUuid = nodeRow.getAsString(EntityColumns.LOCATION_UUID);
		xNormalized = nodeRow.getAsString(X_NORMALIZED);
		yNormalized = nodeRow.getAsString(Y_NORMALIZED);
	}

	public String getUuid() {
		return uuid;
	}

	public String getxNormalized() {
		return xNormalized;
	}

	public String getyNormalized() {
		return yNormalized;
	}

	/**
	 * Throws NullPointerException for a null coordinate and NumberFormatException for a
	 * non-number. Example: x "0.5" with w 1000 gives 500.
	 */
	public PointF getCentroidNormalizedPoint(float w, float h) {
		return new PointF(Float.parseFloat(xNormalized) * w, Float.parseFloat(yNormalized) * h);
	}

	@Override
	public boolean equals(Object o) {
		// Only the uuid counts; two vertices without a uuid are equal.
		return o instanceof Vertex && (uuid == null ? ((Vertex) o).uuid == null : uuid.equals(((Vertex) o).uuid));
	}

	@Override
	public int hashCode() {
		// Matches equals: equal uuids give equal hashes, a null uuid gives 0.
		return uuid == null ? 0 : uuid.hashCode();
	}

	@Override
	public String toString() {
		return uuid;
	}
}
