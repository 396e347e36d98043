package com.meldavo.map;

import android.content.ContentValues;
import android.text.TextUtils;

import com.meldavo.database.generated.EntityColumns;

/**
 * A directed edge of the navigation graph (each EDGE row gives one edge per direction). Its
 * weight is the distance of its ends on one floor plan, or a fixed cost for a change of floor.
 */
public class Edge {

	/** The cost of going from one floor plan to another (normalized page units). */
	static final double FLOOR_CHANGE_WEIGHT = 0.25;

	public String uuid;
	public Vertex source;
	public Vertex destination;
	private final double weight;

	public Edge(ContentValues edgeRow, Vertex source, Vertex destination) {
		this.uuid = edgeRow != null ? edgeRow.getAsString(EntityColumns.EDGE.UUID) : null;
		this.source = source;
		this.destination = destination;
		// The weight is computed once. Changing source or destination afterwards does not update
		// it.
		this.weight = computeWeight();
	}

	private double computeWeight() {
		// Ends on different plans always cost the fixed weight, whatever their positions.
		// TextUtils.equals counts two nulls as equal.
		if (!TextUtils.equals(source.locationUuid, destination.locationUuid))
			return FLOOR_CHANGE_WEIGHT;
		try {
			// A null position (NullPointerException) and a malformed one (NumberFormatException)
			// both fall to the weight of 1.
			double dx = Double.parseDouble(source.xNormalized) - Double.parseDouble(destination.xNormalized);
			double dy = Double.parseDouble(source.yNormalized) - Double.parseDouble(destination.yNormalized);
			return Math.sqrt(dx * dx + dy * dy);
		} catch (RuntimeException e) {
			// ends without a position (placeholders of unknown nodes)
			return 1;
		}
	}

	public Vertex getDestination() {
		return destination;
	}

	public double getWeight() {
		return weight;
	}

	@Override
	public String toString() {
		return source + " -> " + destination;
	}
}
