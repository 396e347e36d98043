package com.meldavo.map;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The navigation graph: its vertices, the outgoing edges of each vertex, and all edges. */
public class Graph {

	private final List<Vertex> vertexes;
	private final Hashtable<Vertex, ArrayList<Edge>> nodeEdges;
	private final List<Edge> edges;

	public Graph(List<Vertex> vertexes, Hashtable<Vertex, ArrayList<Edge>> nodeEdges, List<Edge> edges) {
		this.vertexes = vertexes;
		this.nodeEdges = nodeEdges;
		this.edges = edges;
	}

	public List<Vertex> getVertexes() {
		return vertexes;
	}

	public Hashtable<Vertex, ArrayList<Edge>> getNodeEdges() {
		return nodeEdges;
	}

	public List<Edge> getEdges() {
		return edges;
	}

	/** The edges leaving a vertex. */
	public List<Edge> getEdgesFrom(Vertex vertex) {
		List<Edge> out = nodeEdges.get(vertex);
		return out != null ? out : new ArrayList<Edge>();
	}
}
