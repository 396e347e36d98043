/*
 * Computes shortest paths from one source with Dijkstra's method. execute fills the distance and
 * predecessor maps from the graph's outgoing edges, and getPath walks them backwards from a
 * target. Both maps belong to the last execute call, so getPath answers only for that source and
 * must follow it.
 */
package com.meldavo.map;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/** Shortest paths from one source over the non-negative edge weights of a {@link Graph}. */
public class DijkstraAlgorithm {

	private final Graph graph;
	private Map<Vertex, Double> distance;
	private Map<Vertex, Vertex> predecessors;
	private Vertex source;

	public DijkstraAlgorithm(Graph graph) {
		this.graph = graph;
	}

	private static class Entry implements Comparable<Entry> {
		final Vertex vertex;
		final double distance;

		Entry(Vertex vertex, double distance) {
			this.vertex = vertex;
			this.distance = distance;
		}

		@Override
		public int compareTo(Entry o) {
			return Double.compare(distance, o.distance);
		}
	}

	public void execute(Vertex source) {
		this.source = source;
		distance = new HashMap<Vertex, Double>();
		predecessors = new HashMap<Vertex, Vertex>();
		Set<Vertex> settled = new HashSet<Vertex>();
		PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
		if (source == null)
			return;
		distance.put(source, 0d);
		queue.add(new Entry(source, 0));
		while (!queue.isEmpty()) {
			Entry entry = queue.poll();
			// A vertex can be queued once per improvement, so only its first and smallest entry is
			// expanded; later stale entries are skipped.
			if (!settled.add(entry.vertex))
				continue;
			for (Edge edge : graph.getEdgesFrom(entry.vertex)) {
				Vertex target = edge.destination;
				double d = entry.distance + edge.getWeight();
				Double known = distance.get(target);
				// A settled target is final, and any other target is updated only on a strictly
				// shorter distance: a known 0.5 gives way to 0.3 but not to 0.5.
				if (!settled.contains(target) && (known == null || d < known)) {
					distance.put(target, d);
					predecessors.put(target, entry.vertex);
					queue.add(new Entry(target, d));
				}
			}
		}
	}

	/** The vertices from the source to the target, both included; null when the target can't be reached. */
	public LinkedList<Vertex> getPath(Vertex target) {
		if (source == null || target == null || !distance.containsKey(target))
			return null;
		LinkedList<Vertex> path = new LinkedList<Vertex>();
		Vertex step = target;
		path.add(step);
		// The walk stops at the source because it has no predecessor, so a target equal to the
		// source gives a one-vertex path.
		while (predecessors.get(step) != null) {
			step = predecessors.get(step);
			path.addFirst(step);
		}
		return path;
	}
}
