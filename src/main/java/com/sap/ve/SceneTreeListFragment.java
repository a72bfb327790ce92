/*
 * Shows one level of the scene's node hierarchy at a time in a list, with drill-down into children
 * and a back button that returns to the level before. populateListView replaces the level on
 * screen and pushes the level it replaces onto a stack, along with that level's first visible
 * position; the back button pops it again. Item clicks select nodes in the core through Utils.
 * highlightNode works the other way: it rebuilds the path from the top level down to the core's
 * single selected node, then clicks that row. Swipes on a row toggle the node's visibility, and
 * search filters the current level and stores its text on that level.
 */
package com.sap.ve;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Fragment that shows the hierarchy of nodes in the scene tree.
 * 
 */
public class SceneTreeListFragment extends SurfaceListFragment implements ListItemSwipeInterface {

	/**
	 * Levels left behind on drill-down, with the most recent on top; the back button pops from
	 * here.
	 */
	private Stack<SceneNodeListInfo> stack = new Stack<SceneNodeListInfo>();
	/**
	 * The level on screen. It is null only from initializeListView until the first
	 * populateListView, so the first level shown is never pushed.
	 */
	private SceneNodeListInfo oldNode = null;
	private SDVLSceneInfo sceneInfo;
	/**
	 * Position in the current adapter of the row the user selected, or -1 for none; it is cleared
	 * on every level change and search, and read by resetUserSelection.
	 */
	private int selectedIndex = -1;
	/**
	 * When false, the next item click highlights its row without changing the core's selection;
	 * the click handler sets it back to true.
	 */
	private boolean performSelection = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The core and scene info must be set before initializeListView, which reads sceneInfo
		// and, through getSelectedNodeIndex, m_core.
		m_core = surfaceActivity.getCore();
		sceneInfo = surfaceActivity.getSceneTreeInfo();
		initializeListView();
		GestureDetector gestureDetector = new GestureDetector(surfaceActivity, new ListItemSwipeDetector(
				surfaceActivity, this));
		// Every touch on the list passes through the gesture detector first; when the listener
		// returns true, the list's own touch handling is skipped for that event.
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				return gestureDetector.onTouchEvent(event);
			}

		};
		listView.setOnTouchListener(gestureListener);
		return view;
	}

	protected void initializeListView() {
		// A fresh stack, with no level on screen to push, drops every saved level, so back
		// navigation starts again from the top level.
		stack = new Stack<SceneNodeListInfo>();
		oldNode = null;

		// The top level is the only level built with isChildView false and with the current search
		// text; drill-down levels use true and an empty text.
		String topLevelName = getResources().getString(R.string.NodeName_TopLevel);
		String topLevelBackTitle = getResources().getString(R.string.NodeName_TopLevel_Back);

		// list view for top level nodes
		if (sceneInfo != null) {
			// A scene without top-level children shows an empty level.
			SceneNodeListInfo nodeListInfo = new SceneNodeListInfo(topLevelName, sceneInfo.childNodes, topLevelBackTitle, false,
					getSearchText(),
					0);
			populateListView(nodeListInfo, false);
		}
	}

	/**
	 * The previous level is pushed only on forward navigation; with isBack true the popped level
	 * simply replaces it. For example, drilling Top → A → B leaves [Top, A] on the stack with B on
	 * screen, and back then shows A and leaves [Top].
	 */
	protected void populateListView(SceneNodeListInfo node, boolean isBack) {
		if (oldNode != null && !isBack) {
			// The scroll position is read from the list view before setListViewAdapter swaps in
			// the new level's adapter.
			oldNode.setSelectedParentVisibileIndex(getSelectedParentIndex());
			stack.push(oldNode);
		}
		selectedIndex = -1;
		oldNode = node;

		setTitle(node.getTitle());
		setChildListTitle(node.getBackButtonTitle());
		setChildViewMode(node.isChildView());

		// Node IDs become node info objects, and the same list serves as both original and
		// filtered items until a search narrows it.
		ArrayList<SDVLNodeInfo> nodes = surfaceActivity.retrieveNodeInfo(node.getNodes());
		setListViewAdapter(nodes, nodes, false);
		// With submit true, setQuery hands the text to the search view's query listener as on a
		// user submit. Drill-down levels carry "" rather than null, so they also submit an empty
		// query.
		if (node.getSearchText() != null) {
			surfaceActivity.surfaceLeftFragment.inputSearch.setQuery(node.getSearchText(), true);
		}
	}

	@Override
	protected View.OnClickListener getButtonOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popped level is shown with isBack true so it is not pushed again, then
				// scrolled back to the first visible position it had when it was left.
				SceneNodeListInfo nodeListInfo = stack.pop();
				populateListView(nodeListInfo, true);
				listView.setSelection(nodeListInfo.getSelectedParentVisibileIndex());
				// getChildAt indexes only the rows on screen, so the adapter position is offset by
				// the first visible position; if no such child exists yet, the focus request is
				// skipped.
				View selectedView = listView.getChildAt(nodeListInfo.getSelectedParentVisibileIndex() - listView.getFirstVisiblePosition());
				if (selectedView != null) {
					selectedView.requestFocus();
				}
			}
		};
	}

	@Override
	protected void searchView(String searchText) {
		if (null != listView) {
			if (listView.getAdapter() instanceof SceneTreeListViewAdapter) {
				ArrayList<SDVLNodeInfo> originalNodes = (ArrayList<SDVLNodeInfo>) ((SceneTreeListViewAdapter) listView
						.getAdapter()).getOriginalItems();
				ArrayList<SDVLNodeInfo> filteredNodes = new ArrayList<SDVLNodeInfo>();
				for (SDVLNodeInfo node : originalNodes) {
					if (containsIgnoreCase(node.toString(), searchText)) {
						filteredNodes.add(node);
					}
				}
				setListViewAdapter(originalNodes, filteredNodes, true);
			}
			// The text is stored on the level on screen, so returning to that level through
			// populateListView submits it again.
			oldNode.setSearchText(searchText);
		}

	}

	@Override
	public void onSwipe(MotionEvent event, boolean isVisible) {
		// pointToPosition gives a negative value when the point is not over a row, so such swipes
		// are ignored.
		int index = listView.pointToPosition(Math.round(event.getX()), Math.round(event.getY()));
		if (index >= 0) {
			showNode(index, isVisible);
		}

	}

	/**
	 * Highlight the currently selected node in the list, or reset the user
	 * selection if no single node is selected.
	 */
	protected void highlightNode(boolean canResetSelection) {
		if (listView != null) {
			// -1 stands for no single selected node; in that case only the list's own highlight is
			// cleared.
			long selectedNodeId = Utils.getSingleSelectedNode(m_core);
			if (selectedNodeId != -1) {
				SDVLNodeInfo nodeInfo = new SDVLNodeInfo();
				m_core.GetRenderer().GetAttachedScene().RetrieveNodeInfo(selectedNodeId, 59, nodeInfo);
				// With the flag off, the click made by setSelectionOfNode skips both
				// selectSingleNode calls in the click handler, so the core's selection stays as it
				// is.
				performSelection = false;
				setSelectionOfNode(nodeInfo);
				// When a search leaves the node out, no click follows to set the flag back.
				performSelection = true;
			}
			else {

				resetUserSelection();
			}
		}
	}

	protected void resetUserSelection() {
		// Does nothing when no row is remembered. Otherwise the adapter item is cast to
		// ListSelectionItem, so this relies on the items being of that type.
		if (selectedIndex != -1) {
			((ListSelectionItem) listView.getAdapter().getItem(selectedIndex)).isUserSelected = false;
			refreshListView();
		}
	}

	/**
	 * To set the listview with nodes
	 */
	private void setListViewAdapter(ArrayList<SDVLNodeInfo> originalNodes,
			ArrayList<SDVLNodeInfo> filteredNodes, boolean fromSearch) {
		// A new adapter is built on every call: filteredNodes is what the list shows, and
		// originalNodes is kept for the next search.
		SceneTreeListViewAdapter adapterOfList = new SceneTreeListViewAdapter(surfaceActivity, R.layout.scene_tree_list_content,
				originalNodes,
				filteredNodes);
		listView.setAdapter(adapterOfList);
		// After a level change, the row of the core's selected node is looked up. After a search,
		// the index is cleared because positions change: a node at position 3 of the full list may
		// sit at 0 once the list is filtered.
		if (!fromSearch) {
			int index = getSelectedNodeIndex();
			if (index != -1) {
				// If the node is not in this level, selectedIndex keeps the -1 that
				// populateListView set.
				selectedIndex = index;
			}
		}
		else {
			selectedIndex = -1;
		}
		// The highlighter gets selectedIndex at construction, so each adapter needs a fresh
		// listener.
		listView.setOnItemClickListener(new ListItemHighlighterListener(surfaceActivity, selectedIndex) {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				super.onItemClick(parent, view, position, id);
				selectedIndex = position;
				SDVLNodeInfo nodeInfo = ((SDVLNodeInfo) listView.getAdapter().getItem(position));
				// Clicking the node that is already the core's single selection calls
				// selectSingleNode with false, and any other node calls it with true; with
				// performSelection false neither call is made.
				if ((Utils.getSingleSelectedNode(m_core) == nodeInfo.nodeID)
						&& performSelection) {
					Utils.selectSingleNode(m_core, nodeInfo.nodeID, false);
				}
				else if (performSelection) {
					Utils.selectSingleNode(m_core, nodeInfo.nodeID, true);
				}
				// Setting the flag back here means a suppression set by highlightNode lasts for
				// one click only.
				performSelection = true;
				surfaceActivity.adjustMenuItems();
				refreshListView();
			}
		});
	}

	/**
	 * Returns the position of the core's single selected node in the current adapter, or -1 when
	 * none is selected or it is not in this list. ArrayAdapter.getPosition uses indexOf, so the
	 * match depends on SDVLNodeInfo.equals for a freshly retrieved object.
	 */
	protected int getSelectedNodeIndex() {
		int index = -1;
		long selectedNodeId = Utils.getSingleSelectedNode(m_core);
		if (selectedNodeId == -1) {
			return index;
		}
		SDVLNodeInfo selectedNode = new SDVLNodeInfo();
		DVLScene attachedScene = m_core.GetRenderer().GetAttachedScene();
		attachedScene.RetrieveNodeInfo(selectedNodeId, 59,
				selectedNode);
		SceneTreeListViewAdapter adapter = ((SceneTreeListViewAdapter) listView.getAdapter());
		return adapter.getPosition(selectedNode);
	}

	/**
	 * Toggle the visibility of the node on swipe
	 */
	private void showNode(int index, boolean isVisible) {
		// Reads the node's current visibility from the scene, defaulting to visible if the lookup
		// fails, before deciding whether to change flags.
		SDVLNodeInfo nodeInfo = (SDVLNodeInfo) listView.getAdapter().getItem(index);
		DVLScene attachedScene = m_core.GetRenderer().GetAttachedScene();
		SDVLNodeInfo scenenodeInfo = new SDVLNodeInfo();
		boolean visible = true;
		if (attachedScene.RetrieveNodeInfo(nodeInfo.nodeID, 32, scenenodeInfo).Succeeded()) {
			visible = scenenodeInfo.isVisible();
		}
		// XOR is true only when the requested and current states differ. For example, a hide
		// request (false) on a visible node gives false ^ true = true and flips the flags, while a
		// hide request on a node already hidden changes nothing.
		if (isVisible ^ visible) {
			attachedScene.ChangeNodeFlags(nodeInfo.nodeID, 1, 130);
		}

		refreshListView();
		surfaceActivity.adjustMenuItems();
	}

	/**
	 * Rebuilds navigation from the top level: initializeListView clears the stack, then each entry
	 * of parentNodes is shown in order as a child level, pushing the one before it. Ancestors
	 * whose lookup fails are skipped. With parents [P1, P2], P2's children end up on screen, with
	 * the top level and P1's level on the stack.
	 */
	private void setSelectionOfNode(SDVLNodeInfo nodeInfo) {
		initializeListView();
		ArrayList<Long> parentNodes = nodeInfo.parentNodes;
		DVLScene attachedScene = m_core.GetRenderer().GetAttachedScene();
		for (int counter = 0; counter < parentNodes.size(); counter++) {
			SDVLNodeInfo nodeInfoObj = new SDVLNodeInfo();
			if (attachedScene.RetrieveNodeInfo(parentNodes.get(counter), 59, nodeInfoObj).Succeeded()) {
				SceneNodeListInfo nodeListInfo = new SceneNodeListInfo(getChildListTitle(),
						nodeInfoObj.childNodes, nodeInfoObj.nodeName,
						true, "", 0);
				populateListView(nodeListInfo, false);
			}
		}

		SceneTreeListViewAdapter adapterOfList = ((SceneTreeListViewAdapter) listView.getAdapter());
		int index = adapterOfList.getPosition(nodeInfo);

		// A search can leave the node out of its level's list.
		if (index != -1) {
			setSelectionOfNode(index);
		}
	}

	/**
	 * The parameter hides the field of the same name. performItemClick goes through the list's own
	 * click path, so the handler installed in setListViewAdapter runs; the view passed is null
	 * when the row is not on screen.
	 */
	private void setSelectionOfNode(int selectedIndex) {
		View view = listView.getChildAt(selectedIndex - listView.getFirstVisiblePosition());
		listView.performItemClick(view, selectedIndex, listView.getItemIdAtPosition(selectedIndex));
	}

	/**
	 * A level's saved position is the first visible row, not the selected row.
	 */
	protected int getSelectedParentIndex() {
		return listView.getFirstVisiblePosition();
	}
}
