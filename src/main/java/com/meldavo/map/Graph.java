package com.meldavo.map;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The navigation graph: the outgoing edges of each vertex. */
public class Graph {

	private final Hashtable<Vertex, ArrayList<Edge>> nodeEdges;

	public Graph(List<Vertex> vertexes, Hashtable<Vertex, ArrayList<Edge>> nodeEdges, List<Edge> edges) {
		this.nodeEdges = nodeEdges;
	}

	/** The edges leaving a vertex. */
	public List<Edge> getEdgesFrom(Vertex vertex) {
		// Hashtable throws on a null key, so a null vertex fails here.
		List<Edge> out = nodeEdges.get(vertex);
		// A vertex without an entry gets a new empty list that is not stored.
		return out != null ? out : new ArrayList<Edge>();
	}
}
