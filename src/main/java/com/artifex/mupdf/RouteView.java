package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import com.meldavo.R;
import com.meldavo.map.Edge;
import com.meldavo.map.NavigationUtils;
import com.meldavo.map.Vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * The route overlay of a floor plan page: holds the origin and destination, the shortest route
 * between them, and the steps the user goes through with previous / next. A step is either an
 * overview of one floor (an edge from a vertex to itself, framing the route on that floor) or a
 * real edge (the view zooms to its destination); floor changes are steps of their own. It draws
 * the route edges of the floor of the current step, in page coordinates scaled to its size.
 */
public class RouteView extends View {

	/**
	 * The step list's index; setCurrent accepts any value, so every read of it is bounds-checked.
	 */
	private NavigationUtils navigationUtils;
	private boolean isSwitching;
	private Vertex nodeStart;
	private Vertex nodeEnd;
	private List<Edge> routeMap = new ArrayList<Edge>();
	private List<Edge> navigationEdges = new ArrayList<Edge>();
	private int current;
	public boolean routeNotFound;

	private final Paint routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint stepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RouteView(Context context) {
		super(context);
		// Stroke widths are in dp: on a density of 2 the route is 8 px wide and the step highlight
		// 12 px.
		float density = context.getResources().getDisplayMetrics().density;
		routePaint.setColor(context.getResources().getColor(R.color.map_route));
		routePaint.setStyle(Paint.Style.STROKE);
		routePaint.setStrokeCap(Paint.Cap.ROUND);
		routePaint.setStrokeWidth(4 * density);
		// Copies style, cap and anti-aliasing from routePaint, so routePaint must be set up first;
		// only colour and width differ.
		stepPaint.set(routePaint);
		stepPaint.setColor(context.getResources().getColor(R.color.map_route_step));
		stepPaint.setStrokeWidth(6 * density);
	}

	public void setNavigationUtils(NavigationUtils navigationUtils) {
		this.navigationUtils = navigationUtils;
	}

	/** Whether the next start/end pair is the two ends swapped rather than a new pick. */
	public void setIsSwitching(boolean isSwitching) {
		this.isSwitching = isSwitching;
	}

	public void setStartNode(Vertex node) {
		nodeStart = node;
		dropRouteUnlessSwitching();
	}

	public void setEndNode(Vertex node) {
		nodeEnd = node;
		dropRouteUnlessSwitching();
	}

	/**
	 * While switching, the old route and step index stay until preCalculatePath replaces them.
	 */
	private void dropRouteUnlessSwitching() {
		if (!isSwitching) {
			routeMap = new ArrayList<Edge>();
			navigationEdges = new ArrayList<Edge>();
			current = 0;
			postInvalidate();
		}
	}

	public Vertex getNodeStart() {
		return nodeStart;
	}

	public Vertex getNodeEnd() {
		return nodeEnd;
	}

	/** Works out the route and its steps; runs off the main thread. */
	public void preCalculatePath() {
		routeNotFound = false;
		// Each field is read once into a local, so a setter or reset running meanwhile cannot
		// change the ends between the null check and the search.
		Vertex start = nodeStart, end = nodeEnd;
		NavigationUtils utils = navigationUtils;
		if (start == null || end == null || utils == null)
			return;
		List<Edge> route = utils.calculateShortestPath(start, end);
		if (route == null)
			route = new ArrayList<Edge>();
		// The steps are built before either field is replaced, so neither field ever holds a
		// half-built list.
		List<Edge> steps = buildSteps(route);
		routeMap = route;
		navigationEdges = steps;
		current = 0;
		// A null route and an empty route both give no steps, so both count as not found.
		routeNotFound = steps.isEmpty();
		postInvalidate();
	}

	/** An overview of each floor the route crosses, each floor change, and the last edge. */
	private static List<Edge> buildSteps(List<Edge> route) {
		List<Edge> steps = new ArrayList<Edge>();
		String floor = null;
		for (int i = 0; i < route.size(); i++) {
			Edge edge = route.get(i);
			// i == 0 is needed because floor starts as null, and a first edge whose floor is null
			// would otherwise get no overview. Example: A1→A2 on floor a, then A2→B1, then B1→B2
			// on floor b give the steps overview A1, A2→B1, overview B1, B1→B2.
			if (i == 0 || !TextUtils.equals(edge.source.locationUuid, floor)) {
				floor = edge.source.locationUuid;
				steps.add(new Edge(null, edge.source, edge.source));
			}
			boolean floorChange = !TextUtils.equals(edge.source.locationUuid, edge.destination.locationUuid);
			// A last edge that also changes floor is added only once.
			if (floorChange || i == route.size() - 1)
				steps.add(edge);
		}
		return steps;
	}

	public List<Edge> getRouteMap() {
		return routeMap;
	}

	public List<Edge> getNavigationEdges() {
		return navigationEdges;
	}

	public void setNavigationEdges(List<Edge> navigationEdges) {
		this.navigationEdges = navigationEdges;
		invalidate();
	}

	public void setCurrent(int current) {
		this.current = current;
		invalidate();
	}

	/** The step shown now; null when there is no route. */
	public Edge getCurrent() {
		List<Edge> steps = navigationEdges;
		// Bounds-checked because setCurrent takes any index and setNavigationEdges may hand in a
		// shorter list.
		return current >= 0 && current < steps.size() ? steps.get(current) : null;
	}

	public boolean hasNextStep() {
		// False on an empty list, since size - 1 is then -1.
		return current < navigationEdges.size() - 1;
	}

	public boolean hasPreviousStep() {
		// The upper bound guards an index left over from a longer step list.
		return current > 0 && current < navigationEdges.size();
	}

	public Edge moveToNext() {
		if (hasNextStep())
			current++;
		// Redraws even when the step did not move.
		invalidate();
		return getCurrent();
	}

	public Edge moveToPrevious() {
		if (hasPreviousStep())
			current--;
		invalidate();
		return getCurrent();
	}

	/** Drops the route, its steps and both ends. */
	public void reset() {
		nodeStart = null;
		nodeEnd = null;
		routeMap = new ArrayList<Edge>();
		navigationEdges = new ArrayList<Edge>();
		current = 0;
		routeNotFound = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Edge step = getCurrent();
		if (step == null)
			return;
		// For a floor-change step this is the floor it leads to, so that floor is the one shown.
		String floor = step.destination.locationUuid;
		int w = getWidth(), h = getHeight();
		for (Edge edge : routeMap)
			drawEdge(canvas, edge, floor, w, h, routePaint);
		// An overview step has the same vertex at both ends and nothing to highlight.
		if (step.source != step.destination)
			drawEdge(canvas, step, floor, w, h, stepPaint);
	}

	private static void drawEdge(Canvas canvas, Edge edge, String floor, int w, int h, Paint paint) {
		// Only edges with both ends on the shown floor are drawn; floor-change edges never are.
		if (floor == null || !floor.equals(edge.source.locationUuid) || !floor.equals(edge.destination.locationUuid))
			return;
		try {
			// Positions are fractions of the page: x 0.25 on an 800 px wide view is 200 px. A
			// missing or malformed value makes parseFloat throw, which the catch below absorbs.
			canvas.drawLine(Float.parseFloat(edge.source.xNormalized) * w, Float.parseFloat(edge.source.yNormalized) * h,
					Float.parseFloat(edge.destination.xNormalized) * w, Float.parseFloat(edge.destination.yNormalized) * h, paint);
		} catch (RuntimeException e) {
			// an end without a position is not drawn
		}
	}
}
