/*
 * Builds a routing graph from the node and edge tables and finds routes with DijkstraAlgorithm.
 * The constructor loads the nodes into static collections shared by every instance, plus a
 * per-instance UUID lookup. initializeNavigation must run after it, because it resolves edge
 * endpoints through that lookup; it stores each edge row twice, once per direction.
 * calculateShortestPath runs Dijkstra over the shared collections and maps the returned vertex
 * path back to edges.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class NavigationUtils {
	
	Context context;
    /**
     * Static, so constructing any new instance clears and refills these for all callers.
     */
    private static List<Vertex> nodes =new ArrayList<Vertex>();
    private static List<Edge> edges =new ArrayList<Edge>();
    private static Hashtable<Vertex, ArrayList<Edge>> nodeEdges = new Hashtable<Vertex, ArrayList<Edge>>();
	/**
	 * Filled only by initializeNodes; initializeNavigation resolves edge endpoints through it.
	 */
	private Hashtable<String, Vertex> nodeUuidtable;

	public NavigationUtils(Context c) {
		context = c;
		initializeNodes();
	}


	/**
	 * This function must be called explicitly to reload the graph.
	 */
	public void initializeNodes() {
		// Clearing edges here is what lets the next initializeNavigation call pass its guard and
		// reload.
		nodeUuidtable = new Hashtable<String, Vertex>();
		nodes.clear();
		edges.clear();
		nodeEdges.clear();

		Cursor cursor = DBQueriesProvider.getNodeQuery(context, null, null, null).toCursor(context);
        if (cursor != null) {
            while (cursor.moveToNext()) {
    			ContentValues nodeValues = new ContentValues();
    			DatabaseUtils.copyCursorToContentValues(cursor, nodeValues);
    			Vertex node  =new Vertex(nodeValues);
                nodeUuidtable.put(node.getUuid(), node);
                nodes.add(node);
                // Every node starts with an empty adjacency list, so edges can later be appended
                // without a missing-key check.
                nodeEdges.put(node, new ArrayList<Edge>());
            }
            cursor.close();      
        }			
	}


	public void initializeNavigation() {
		try {
        	// Loads only when nodes or edges is empty: after one load, repeat calls do nothing
        	// until initializeNodes clears the lists, while an empty edge table makes every call
        	// query again.
        	if (nodes.size() == 0 || edges.size() == 0) {
        		long startTime = System.currentTimeMillis();
        		
                Cursor c = DBQueriesProvider.getEdgesQuery(context).toCursor(context);
                if (c != null) {
		            while (c.moveToNext()) {
		    			ContentValues edgeValues = new ContentValues();
		    			DatabaseUtils.copyCursorToContentValues(c, edgeValues);
		    			
		    			String nodeAUuid = edgeValues.getAsString(EntityColumns.EDGE.NODE_A);
		    			Vertex nodeA = nodeUuidtable.get(nodeAUuid);
		    			
		    			String nodeBUuid = edgeValues.getAsString(EntityColumns.EDGE.NODE_B);
		    			Vertex nodeB = nodeUuidtable.get(nodeBUuid);
		    			Edge edge;
		    			Edge reverseEdge;
		    			// Both endpoints known: the forward edge goes on A's list and the reversed
		    			// copy on B's, and each list is put back as a fresh copy.
		    			if (nodeA != null && nodeB != null)	{
		    				edge = new Edge(edgeValues, nodeA, nodeB);
		    				reverseEdge = new Edge(edgeValues, nodeB, nodeA);
		    				
		    				ArrayList<Edge> ar = nodeEdges.get(nodeA);
		    				ar.add(edge);
		                    nodeEdges.put(nodeA, new ArrayList<Edge>(ar));

		    				ar = nodeEdges.get(nodeB);
		    				ar.add(reverseEdge);
		                    nodeEdges.put(nodeB, new ArrayList<Edge>(ar));
		    			}
		    			else {
		    				ContentValues cvA =new ContentValues();
		    				cvA.put(EntityColumns.EDGE.UUID, nodeAUuid);

		    				ContentValues cvB =new ContentValues();
		    				cvB.put(EntityColumns.EDGE.UUID, nodeBUuid);

		    				Vertex placeholderA = new Vertex(cvA);
		    				Vertex placeholderB = new Vertex(cvB);
		    				edge  =  new Edge(edgeValues, placeholderA, placeholderB);
		    				reverseEdge = new Edge(edgeValues, placeholderB, placeholderA);
		    				
		    				if (nodeUuidtable.get(nodeAUuid) != null) {
		                        ArrayList<Edge> ar = nodeEdges.get(placeholderA);
		                        ar.add(edge);
		                        nodeEdges.put(placeholderA, new ArrayList<Edge>(ar));
		    				}
		    				else {
		                        nodeEdges.put(placeholderA, new ArrayList<Edge>());
		                        
		                        ArrayList<Edge> ar = nodeEdges.get(placeholderA);
		    	                ar.add(edge);
		    	                nodeEdges.put(placeholderA, new ArrayList<Edge>(ar));
		    				}

		    				if (nodeUuidtable.get(nodeBUuid)!=null) {
		                        ArrayList<Edge> ar = nodeEdges.get(placeholderB);
		                        ar.add(reverseEdge);
		                        nodeEdges.put(placeholderB, new ArrayList<Edge>(ar));
		    				}
		    				else {
		                        nodeEdges.put(placeholderB, new ArrayList<Edge>());
		                        
		                        ArrayList<Edge> ar = nodeEdges.get(placeholderB);
		    	                ar.add(reverseEdge);
		    	                nodeEdges.put(placeholderB, new ArrayList<Edge>(ar));
		    				}
		    			}
		    			// Both directions go into the flat list for every row, matched or not, so
		    			// it holds two entries per edge row.
		    			edges.add(edge);
		    			edges.add(reverseEdge);
		            }
	                c.close();
		        }
		        
		        long endTime =System.currentTimeMillis();
		        System.out.println("Difference in mili seconds: "+(endTime-startTime));
		        System.out.println("Differencce in Seconds: "+(endTime-startTime)/1000);
        	}
        }
        catch (Exception e){
        	// Errors are printed and swallowed; edges read before the failure stay, and because
        	// the list is then non-empty the guard skips a reload.
        	e.printStackTrace();
        }		
	}



	/**
	 * This method calculates the shortest path between two nodes, using the {@link DijkstraAlgorithm}
	 * 
	 * @param sourceNode starting point
	 * @param destNode destination
	 */
	public List<Edge> calculateShortestPath(Vertex sourceNode, Vertex destNode) {
		long startTime = System.currentTimeMillis();
		// Built from the static collections at call time, so it reflects whatever was last loaded.
		Graph graph = new Graph(nodes, nodeEdges, edges);
		DijkstraAlgorithm dijkstra = new DijkstraAlgorithm(graph);
		dijkstra.execute(sourceNode);
		List<Vertex> path = dijkstra.getPath(destNode);
		
		// This local list shadows the static edges field.
		List<Edge> edges = new ArrayList<Edge>();
		
    	// A path [A, B, C] yields the pairs (A, B) and (B, C); a pair with no stored edge is
    	// dropped, and a null or empty path returns an empty list.
    	if (path!=null && path.size() >0) {
    		for (int k=0; k<path.size(); k++) {
               	if (k<path.size()-1){
               		Vertex vA = path.get(k);
               		Vertex vB = path.get(k+1);
               		Edge edge = getEdge(vA, vB);
               		
                   	if (edge != null) {
                   		edges.add(edge);
                   		
                   	}
               	}
    		}
    	}
    	long endTime = System.currentTimeMillis();
    	System.out.println("calculateShortestPath--> mili: "+(endTime-startTime) + "....sec: " + (endTime-startTime)/1000);
    	return edges;
	}

	
	/**
	 * Scans the source's adjacency list and returns the first edge whose both end UUIDs match, or
	 * null.
	 */
	private Edge getEdge(Vertex source, Vertex destination) {
        Edge edge = null;
        List<Edge> arEdges =  nodeEdges.get(source);
        if (arEdges.size() >0) {
            Iterator<Edge> iterator = arEdges.iterator();
            while (iterator.hasNext()) {
                Edge e = iterator.next();
                if (e.source.getUuid().equals(source.getUuid()) && e.destination.getUuid().equals(destination.getUuid())) {
                    edge = e;
                    break;
                }
            }
        }
        return edge;
    }
	
    public static int getNodesSize() {
        return nodeEdges.size();
    }
	
	/**
	 * Linear search over the in-memory graph's vertices; returns null when none matches, and which
	 * match wins is unspecified because Hashtable key order is unspecified.
	 */
	public static Vertex getNodeForAnnotation(String annotation)
	{
		Vertex v = null;
		for (Vertex node : nodeEdges.keySet())
		{
			if (annotation.equals(node.annotationUuid))
			{
				v = node;
				break;
			}
		}
		return v;
	}
	
    public static Vertex getNodeForAnnotation(Context context, String annotation) {
        Vertex vertex = null;
        // Queries the node table directly and keeps only the first row, giving a new Vertex that
        // is not the instance held in the graph.
        Cursor cursor = DBQueriesProvider.getNodeQuery(context, EntityColumns.ANNOTATION_UUID, annotation, null).toCursor(context);
        if (cursor != null) {
            if (cursor.moveToNext()) {
    			ContentValues nodeValues = new ContentValues();
    			DatabaseUtils.copyCursorToContentValues(cursor, nodeValues);
    			vertex = new Vertex(nodeValues);
            }
            cursor.close();
        }	        

        return vertex;
    }	

}
