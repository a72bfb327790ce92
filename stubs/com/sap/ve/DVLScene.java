package com.sap.ve;

import android.content.Context;

import com.sap.ve.DVLClient.DVLSTEPEVENT;
import com.sap.ve.DVLTypes.DVLEXECUTE;
import com.sap.ve.DVLTypes.DVLPARTSLISTSORT;
import com.sap.ve.DVLTypes.DVLPARTSLISTTYPE;
import com.sap.ve.DVLTypes.DVLRESULT;
import com.sap.ve.DVLTypes.DVLSCENEACTION;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the 3D rendering library's scene: the model that DVLCore.LoadScene read from its
 * file (see ModelFile for the format), and the state the app changes and reads back: each node's
 * visibility and selection, and the current step. Every answer comes from that model. It is
 * called from the GL thread and the UI thread, so its methods lock the scene.
 */
public class DVLScene {

	/** Node flag of ChangeNodeFlags and RetrieveNodeInfo: the node is visible. */
	static final int FLAG_VISIBLE = 1;
	/** Node flag of ChangeNodeFlags and RetrieveNodeInfo: the node is selected. */
	static final int FLAG_SELECTED = 2;

	/** ChangeNodeFlags operation: set the flags. */
	private static final int OPERATION_SET = 0;
	/** ChangeNodeFlags operation: clear the flags. */
	private static final int OPERATION_CLEAR = 1;
	/** ChangeNodeFlags operation: invert the flags. */
	private static final int OPERATION_TOGGLE = 2;
	/** Added to a ChangeNodeFlags operation: the node's descendants take the node's new value. */
	private static final int OPERATION_RECURSIVE = 0x80;

	/** RetrieveSceneInfo flag: the top-level nodes. */
	private static final int SCENEINFO_CHILDREN = 1;
	/** RetrieveSceneInfo flag: the selected nodes. */
	private static final int SCENEINFO_SELECTED = 2;
	/** RetrieveSceneInfo flag: the prefix of localized names. */
	private static final int SCENEINFO_LOCALIZATION = 4;

	/** The application context, set at start. The stand-in needs none. */
	public static Context m_static_context;

	private ModelFile m_model = new ModelFile("");
	private long m_currentStep = -1;
	private boolean m_playing = false;
	/** The steps still to play after the current one, in order. */
	private final List<Long> m_toPlay = new ArrayList<Long>();
	/** The renderer this scene is attached to, told when something to draw changes. */
	volatile DVLRenderer m_renderer;

	public DVLScene(long handle, Context context) {
	}

	/** Takes the model that a load read, with every node visible and none selected. */
	synchronized void setModel(ModelFile model) {
		m_model = model;
		m_currentStep = -1;
		m_playing = false;
		m_toPlay.clear();
		changed();
	}

	/**
	 * Drops the app's reference; the renderer it is attached to keeps the scene, so nothing is
	 * released.
	 */
	public void Release() {
	}

	/** Flags: 1 the top-level nodes, 2 the selected nodes, 4 the prefix of localized names. */
	public synchronized DVLRESULT RetrieveSceneInfo(int flags, SDVLSceneInfo info) {
		if ((flags & SCENEINFO_CHILDREN) != 0) {
			info.childNodes.clear();
			info.childNodes.addAll(m_model.topLevel);
		}
		if ((flags & SCENEINFO_SELECTED) != 0) {
			info.selectedNodes.clear();
			for (ModelFile.Node node : m_model.nodes.values()) {
				if (node.selected) {
					info.selectedNodes.add(node.id);
				}
			}
		}
		if ((flags & SCENEINFO_LOCALIZATION) != 0) {
			info.locationPrefix = m_model.locationPrefix;
		}
		return DVLRESULT.OK;
	}

	/**
	 * Always sets info.nodeID. Fills the name, the children, the ancestors (top-level first), the
	 * visible and selected flags and the links, whatever flags ask for: the stand-in has them all
	 * at hand. NOTFOUND for an id that names no node.
	 */
	public synchronized DVLRESULT RetrieveNodeInfo(long nodeId, int flags, SDVLNodeInfo info) {
		info.nodeID = nodeId;
		ModelFile.Node node = m_model.nodes.get(nodeId);
		if (node == null) {
			return DVLRESULT.NOTFOUND;
		}
		info.nodeName = node.name;
		info.childNodes = new ArrayList<Long>(node.children);
		info.parentNodes = new ArrayList<Long>();
		for (long id = node.parent; id != -1; id = m_model.nodes.get(id).parent) {
			info.parentNodes.add(0, id);
		}
		info.flags = (node.visible ? FLAG_VISIBLE : 0) | (node.selected ? FLAG_SELECTED : 0);
		info.uriList = new ArrayList<SDVLURI>();
		for (String[] link : node.links) {
			SDVLURI uri = new SDVLURI();
			uri.title = link[0];
			uri.destination = link[1];
			info.uriList.add(uri);
		}
		return DVLRESULT.OK;
	}

	/** Appends the node's metadata pairs. */
	public synchronized void RetrieveMetadata(long nodeId, ArrayList<SDVLMetadataNameValuePair> out) {
		ModelFile.Node node = m_model.nodes.get(nodeId);
		if (node != null) {
			appendPairs(node.metadata, out);
		}
	}

	/** Appends the node's VEID pairs. */
	public synchronized void RetrieveVEIDs(long nodeId, ArrayList<SDVLMetadataNameValuePair> out) {
		ModelFile.Node node = m_model.nodes.get(nodeId);
		if (node != null) {
			appendPairs(node.veids, out);
		}
	}

	private static void appendPairs(List<String[]> pairs, ArrayList<SDVLMetadataNameValuePair> out) {
		for (String[] pair : pairs) {
			SDVLMetadataNameValuePair item = new SDVLMetadataNameValuePair();
			item.name = pair[0];
			item.value = pair[1];
			out.add(item);
		}
	}

	/** The step's thumbnail; NOTFOUND when the step has none. */
	public synchronized DVLRESULT RetrieveThumbnail(long stepId, SDVLImage image) {
		ModelFile.Step step = m_model.steps.get(stepId);
		if (step == null || step.thumbnail == null) {
			return DVLRESULT.NOTFOUND;
		}
		image.data = step.thumbnail.clone();
		return DVLRESULT.OK;
	}

	/** The procedures and portfolios with their steps, in file order. */
	public synchronized DVLRESULT RetrieveProcedures(SDVLProceduresInfo info) {
		info.procedures.clear();
		info.portfolios.clear();
		copyProcedures(m_model.procedures, info.procedures);
		copyProcedures(m_model.portfolios, info.portfolios);
		return DVLRESULT.OK;
	}

	private static void copyProcedures(List<ModelFile.Procedure> from, ArrayList<SDVLProcedure> to) {
		for (ModelFile.Procedure procedure : from) {
			SDVLProcedure item = new SDVLProcedure();
			item.name = procedure.name;
			for (ModelFile.Step step : procedure.steps) {
				SDVLStep stepItem = new SDVLStep();
				stepItem.id = step.id;
				stepItem.name = step.name;
				stepItem.description = step.description;
				item.steps.add(stepItem);
			}
			to.add(item);
		}
	}

	/**
	 * Lists the parts: the nodes without children, grouped by name, each part with the ids of its
	 * nodes in file order. type ALL lists every one, VISIBLE the ones shown (the node and all its
	 * ancestors visible), CONSUMED_BY_STEP those that step stepId consumes (a consumed node with
	 * children stands for the nodes under it; none when stepId is -1). search, when neither null
	 * nor empty, keeps the parts whose name holds it, in any case. maxParts and maxNodesPerPart
	 * limit the list when above 0; part names are cut at maxNameLength characters when above 0.
	 */
	public synchronized DVLRESULT BuildPartsList(int maxParts, int maxNodesPerPart, int maxNameLength,
			DVLPARTSLISTTYPE type, DVLPARTSLISTSORT sort, long stepId, String search,
			SDVLPartsListInfo info) {
		List<ModelFile.Node> candidates = new ArrayList<ModelFile.Node>();
		if (type == DVLPARTSLISTTYPE.CONSUMED_BY_STEP) {
			ModelFile.Step step = m_model.steps.get(stepId);
			if (step != null) {
				for (Long id : step.consumes) {
					addLeaves(m_model.nodes.get(id), candidates);
				}
			}
		} else {
			for (ModelFile.Node node : m_model.nodes.values()) {
				if (node.children.isEmpty() && (type != DVLPARTSLISTTYPE.VISIBLE || isShown(node))) {
					candidates.add(node);
				}
			}
		}

		Map<String, SDVLPartsListItem> parts = new LinkedHashMap<String, SDVLPartsListItem>();
		for (ModelFile.Node node : candidates) {
			String name = node.name;
			if (maxNameLength > 0 && name.length() > maxNameLength) {
				name = name.substring(0, maxNameLength);
			}
			if (search != null && !search.isEmpty()
					&& !name.toLowerCase().contains(search.toLowerCase())) {
				continue;
			}
			SDVLPartsListItem part = parts.get(name);
			if (part == null) {
				part = new SDVLPartsListItem();
				part.partName = name;
				parts.put(name, part);
			}
			if (!part.nodesList.contains(node.id)
					&& (maxNodesPerPart <= 0 || part.nodesList.size() < maxNodesPerPart)) {
				part.nodesList.add(node.id);
			}
		}

		ArrayList<SDVLPartsListItem> list = new ArrayList<SDVLPartsListItem>(parts.values());
		Comparator<SDVLPartsListItem> byName = new Comparator<SDVLPartsListItem>() {
			public int compare(SDVLPartsListItem a, SDVLPartsListItem b) {
				return a.partName.compareToIgnoreCase(b.partName);
			}
		};
		Comparator<SDVLPartsListItem> byCount = new Comparator<SDVLPartsListItem>() {
			public int compare(SDVLPartsListItem a, SDVLPartsListItem b) {
				return Integer.compare(a.nodesList.size(), b.nodesList.size());
			}
		};
		switch (sort) {
		case NAME_ASCENDING:
			Collections.sort(list, byName);
			break;
		case NAME_DESCENDING:
			Collections.sort(list, Collections.reverseOrder(byName));
			break;
		case COUNT_ASCENDING:
			Collections.sort(list, byCount.thenComparing(byName));
			break;
		case COUNT_DESCENDING:
			Collections.sort(list, Collections.reverseOrder(byCount).thenComparing(byName));
			break;
		}
		if (maxParts > 0 && list.size() > maxParts) {
			list.subList(maxParts, list.size()).clear();
		}
		info.parts = list;
		return DVLRESULT.OK;
	}

	private void addLeaves(ModelFile.Node node, List<ModelFile.Node> out) {
		if (node.children.isEmpty()) {
			if (!out.contains(node)) {
				out.add(node);
			}
		} else {
			for (Long id : node.children) {
				addLeaves(m_model.nodes.get(id), out);
			}
		}
	}

	/** True when the node and all its ancestors are visible. */
	boolean isShown(ModelFile.Node node) {
		for (ModelFile.Node n = node; n != null; n = m_model.nodes.get(n.parent)) {
			if (!n.visible) {
				return false;
			}
		}
		return true;
	}

	/**
	 * flags: 1 visibility, 2 selection. operation: 0 sets them, 1 clears them, 2 inverts them;
	 * plus 0x80, the node's descendants take the node's new value too.
	 */
	public synchronized void ChangeNodeFlags(long nodeId, int flags, int operation) {
		ModelFile.Node node = m_model.nodes.get(nodeId);
		if (node == null) {
			return;
		}
		boolean recursive = (operation & OPERATION_RECURSIVE) != 0;
		int op = operation & ~OPERATION_RECURSIVE;
		if ((flags & FLAG_VISIBLE) != 0) {
			boolean value = op == OPERATION_SET || (op == OPERATION_TOGGLE && !node.visible);
			if (op == OPERATION_SET || op == OPERATION_CLEAR || op == OPERATION_TOGGLE) {
				setVisible(node, value, recursive);
			}
		}
		if ((flags & FLAG_SELECTED) != 0) {
			boolean value = op == OPERATION_SET || (op == OPERATION_TOGGLE && !node.selected);
			if (op == OPERATION_SET || op == OPERATION_CLEAR || op == OPERATION_TOGGLE) {
				setSelected(node, value, recursive);
			}
		}
		changed();
	}

	private void setVisible(ModelFile.Node node, boolean value, boolean recursive) {
		node.visible = value;
		if (recursive) {
			for (Long id : node.children) {
				setVisible(m_model.nodes.get(id), value, true);
			}
		}
	}

	private void setSelected(ModelFile.Node node, boolean value, boolean recursive) {
		node.selected = value;
		if (recursive) {
			for (Long id : node.children) {
				setSelected(m_model.nodes.get(id), value, true);
			}
		}
	}

	/**
	 * HIDE_SELECTED hides the selected nodes with what is under them, SHOW_SELECTED shows them,
	 * SHOW_ALL shows every node.
	 */
	public synchronized void PerformAction(DVLSCENEACTION action) {
		for (ModelFile.Node node : m_model.nodes.values()) {
			if (action == DVLSCENEACTION.SHOW_ALL) {
				node.visible = true;
			} else if (node.selected) {
				setVisible(node, action == DVLSCENEACTION.SHOW_SELECTED, true);
			}
		}
		changed();
	}

	/** The number of selected nodes that are hidden. */
	public synchronized int GetHiddenSelectedNodesCount() {
		int count = 0;
		for (ModelFile.Node node : m_model.nodes.values()) {
			if (node.selected && !node.visible) {
				count++;
			}
		}
		return count;
	}

	/** The number of selected nodes. */
	public synchronized int GetTotalSelectedNodesCount() {
		int count = 0;
		for (ModelFile.Node node : m_model.nodes.values()) {
			if (node.selected) {
				count++;
			}
		}
		return count;
	}

	/**
	 * CGMNAVIGATEACTION goes to the node whose name (in any case) or id is the fragment: it
	 * becomes the only selected node and the view zooms to it. A fragment that names no node
	 * changes nothing.
	 */
	public void Execute(DVLEXECUTE command, String fragment) {
		long target = -1;
		synchronized (this) {
			if (command != DVLEXECUTE.CGMNAVIGATEACTION || fragment == null) {
				return;
			}
			for (ModelFile.Node node : m_model.nodes.values()) {
				if (node.name.equalsIgnoreCase(fragment) || String.valueOf(node.id).equals(fragment)) {
					target = node.id;
					break;
				}
			}
			if (target == -1) {
				return;
			}
			selectOnly(target);
		}
		DVLRenderer renderer = m_renderer;
		if (renderer != null) {
			renderer.zoomToNode(target);
		}
	}

	/**
	 * Makes stepId the current step and plays it: STARTED for it at once, then, when
	 * playFollowing is set, STARTED for each following step of its procedure or portfolio in
	 * turn, and FINISHED for the last one played. fromFirst starts at the first step of the
	 * procedure or portfolio. The stand-in has no animation: a step plays for one frame, so each
	 * frame that the renderer draws after this (DVLRenderer.RenderFrame, on the GL thread) ends
	 * the step playing and starts the next one or reports FINISHED, as the library's own
	 * callbacks would while it animates. The events reach the viewer
	 * (SurfaceViewFragment.notifyStepChanged) on the thread that causes them. A step id that names
	 * no step plays nothing and gives FINISHED at once.
	 */
	public void ActivateStep(long stepId, boolean fromFirst, boolean playFollowing) {
		long first;
		synchronized (this) {
			m_toPlay.clear();
			ModelFile.Step step = m_model.steps.get(stepId);
			if (step == null) {
				m_playing = false;
				first = -1;
			} else {
				List<ModelFile.Step> steps = step.owner.steps;
				int from = fromFirst ? 0 : steps.indexOf(step);
				int end = playFollowing ? steps.size() : from + 1;
				for (int i = from; i < end; i++) {
					m_toPlay.add(steps.get(i).id);
				}
				first = m_toPlay.remove(0);
				m_currentStep = first;
				m_playing = true;
				changed();
			}
		}
		if (first == -1) {
			// Nothing to play.
			DVLClient.reportStep(DVLSTEPEVENT.FINISHED, stepId);
			return;
		}
		DVLClient.reportStep(DVLSTEPEVENT.STARTED, first);
	}

	/** Stops playing and reports FINISHED for the current step. */
	public void PauseCurrentStep() {
		long current;
		synchronized (this) {
			m_playing = false;
			m_toPlay.clear();
			current = m_currentStep;
		}
		DVLClient.reportStep(DVLSTEPEVENT.FINISHED, current);
	}

	/**
	 * A frame was drawn: the step playing has played; the next one to play starts, or FINISHED
	 * is reported for it when it was the last. Does nothing when no step plays.
	 */
	void frameDrawn() {
		DVLSTEPEVENT event;
		long stepId;
		synchronized (this) {
			if (!m_playing) {
				return;
			}
			if (m_toPlay.isEmpty()) {
				m_playing = false;
				event = DVLSTEPEVENT.FINISHED;
			} else {
				m_currentStep = m_toPlay.remove(0);
				changed();
				event = DVLSTEPEVENT.STARTED;
			}
			stepId = m_currentStep;
		}
		DVLClient.reportStep(event, stepId);
	}

	// Used by DVLRenderer.

	/** True for a 2D drawing (a .cgm file). */
	synchronized boolean isDrawing() {
		return m_model.drawing;
	}

	/**
	 * The shown node whose rectangle holds the point, the smallest one, the later in the file on
	 * a tie; only the isolated node and the nodes under it count when isolated is not -1. -1 for
	 * none.
	 */
	synchronized long nodeAt(float x, float y, long isolated) {
		long found = -1;
		float foundArea = Float.MAX_VALUE;
		for (ModelFile.Node node : m_model.nodes.values()) {
			float[] r = node.rect;
			if (r == null || !isShown(node) || (isolated != -1 && !isUnder(node, isolated))) {
				continue;
			}
			if (x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3]
					&& r[2] * r[3] <= foundArea) {
				found = node.id;
				foundArea = r[2] * r[3];
			}
		}
		return found;
	}

	/** True when the node is the given one or lies under it. */
	private boolean isUnder(ModelFile.Node node, long ancestor) {
		for (ModelFile.Node n = node; n != null; n = m_model.nodes.get(n.parent)) {
			if (n.id == ancestor) {
				return true;
			}
		}
		return false;
	}

	/** Selects only this node; -1 clears the selection. */
	synchronized void selectOnly(long nodeId) {
		for (ModelFile.Node node : m_model.nodes.values()) {
			node.selected = node.id == nodeId;
		}
		changed();
	}

	/** The destination of the node's first link to another place than "#name", or null. */
	synchronized String firstLink(long nodeId) {
		ModelFile.Node node = m_model.nodes.get(nodeId);
		if (node != null) {
			for (String[] link : node.links) {
				if (!link[1].startsWith("#")) {
					return link[1];
				}
			}
		}
		return null;
	}

	/**
	 * The rectangle (left, top, right, bottom) around the nodes that are selected
	 * (SELECTED), shown (VISIBLE) or under nodeId (any other), or null when none has a rectangle.
	 */
	synchronized float[] bounds(DVLTypes.DVLZOOMTO what, long nodeId) {
		float[] bounds = null;
		for (ModelFile.Node node : m_model.nodes.values()) {
			boolean counts;
			if (what == DVLTypes.DVLZOOMTO.SELECTED) {
				counts = isUnderSelected(node);
			} else if (what == DVLTypes.DVLZOOMTO.VISIBLE) {
				counts = isShown(node);
			} else {
				counts = isUnder(node, nodeId);
			}
			float[] r = node.rect;
			if (!counts || r == null) {
				continue;
			}
			if (bounds == null) {
				bounds = new float[] { r[0], r[1], r[0] + r[2], r[1] + r[3] };
			} else {
				bounds[0] = Math.min(bounds[0], r[0]);
				bounds[1] = Math.min(bounds[1], r[1]);
				bounds[2] = Math.max(bounds[2], r[0] + r[2]);
				bounds[3] = Math.max(bounds[3], r[1] + r[3]);
			}
		}
		return bounds;
	}

	private boolean isUnderSelected(ModelFile.Node node) {
		for (ModelFile.Node n = node; n != null; n = m_model.nodes.get(n.parent)) {
			if (n.selected) {
				return true;
			}
		}
		return false;
	}

	/** Tells the renderer that there is something new to draw. */
	private void changed() {
		DVLRenderer renderer = m_renderer;
		if (renderer != null) {
			renderer.invalidate();
		}
	}
}
