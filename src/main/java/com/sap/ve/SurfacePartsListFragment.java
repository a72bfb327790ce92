/*
 * Lists the parts of the loaded scene, grouped by part. A part with several nodes opens a child
 * list of those nodes, and a part with one node selects that node in the core when clicked.
 * refreshView asks the activity to load the parts list with its current sorting, filter and
 * optional search text, and stores the result in partsList. setPartsListItemAdapter and
 * populateChildListView each swap the adapter and install a click listener. highlightNode matches
 * the list to the core's selection by simulating clicks with performSelection off. Swipes on a row
 * change the node's flags in the attached scene.
 */
package com.sap.ve;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.ve.utils.LogWriter;

import java.util.ArrayList;

public class SurfacePartsListFragment extends SurfaceListFragment implements ListItemSwipeInterface{

	/**
	 * Replaced on each refreshView that finds parts info; passed as both the original and the
	 * filtered list when no search is applied.
	 */
	private ArrayList<SDVLPartsListItem> partsList;
	private String partsTitle;
	private TextView headerTextView;
	private TextView headerCountView;
	private LinearLayout headerTextLayout;
	/**
	 * Row of the last click in the current adapter; reset to -1 every time the adapter is swapped.
	 */
	private int selectedIndex = -1;
	/**
	 * When false, the next row click only highlights the row and leaves the core selection alone;
	 * every click sets it back to true.
	 */
	private boolean performSelection = true;
	/**
	 * The parent part whose child list is open; searching the child list reads its partName and
	 * node count.
	 */
	protected SDVLPartsListItem itemSelected;
	/**
	 * Index in the original parts list of the top visible row when the child list was opened, used
	 * to scroll back on return.
	 */
	protected int selectedParentVisibileIndex = 0;

	/**
	 * Does not call super, so it sets surfaceActivity, m_core and listView itself; setTitle must
	 * come after surfaceActivity is set.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		LogWriter.getLogWriter("ERROR", "CollapsibleLeftPanelFragment").logError("SurfacePartList fragment onCreateView start");
		View rootView = inflater.inflate(R.layout.parts_sub_list_view_layout, container, false);
		surfaceActivity = (SurfaceActivity) getActivity();
		m_core = surfaceActivity.getCore();
		listView = (ListView) rootView.findViewById(R.id.ListView1);
		headerTextView = (TextView) rootView.findViewById(R.id.headerView);
		headerCountView = (TextView) rootView.findViewById(R.id.headerCount);
		partsTitle = getResources().getString(R.string.PartsList_Title);
		headerTextLayout = (LinearLayout)rootView.findViewById(R.id.header_listcontent);
		setTitle(partsTitle);
		// Swipes are passed to ListItemSwipeDetector with this fragment as the callback, which
		// ends in onSwipe. The listener returns true only when the detector consumes the event, so
		// ordinary taps and scrolls still reach the list.
		final GestureDetector gestureDetector = new GestureDetector(surfaceActivity, new ListItemSwipeDetector(surfaceActivity,this));
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {    
					return true;
				}
				return false;
			}
		};
		listView.setOnTouchListener(touchListener);
		
		// A fragment that the activity restores is made before the scene loads; it fills its list
		// when its tab attaches it again.
		if(surfaceActivity.getSceneTreeInfo() != null) {
			refreshView(false);
			setPartsListItemAdapter(partsList,partsList);
		}
		
		LogWriter.getLogWriter("ERROR", "CollapsibleLeftPanelFragment").logError("SurfacePartList fragment onCreateView");
		return rootView;
	}

	/**
	 * Rebuilding the parts adapter also leaves child mode. The search box gets the stored query
	 * back without submitting it (false).
	 */
	protected void populateParentListView(){
		refreshPartsList();
		listView.setSelection(selectedParentVisibileIndex);
		// getChildAt indexes visible children only, hence the subtraction; the result is null when
		// the row is off screen, so no focus is requested.
		View view = listView.getChildAt(selectedParentVisibileIndex - listView.getFirstVisiblePosition());
		if(view != null){
			view.requestFocus();
		}
		surfaceActivity.surfaceLeftFragment.inputSearch.setQuery(getSearchText(), false);
	}
	
	// set the list view items
	private void setPartsListItemAdapter(final ArrayList<SDVLPartsListItem> originalPartsList, ArrayList<SDVLPartsListItem> filteredPartsList){
		
		LogWriter.getLogWriter("ERROR", "CollapsibleLeftPanelFragment").logError("SurfacePartList fragment setPartsListItemAdapter start");
		// Building a parts adapter always leaves child mode, and the old row index means nothing in
		// the new list.
		setChildViewMode(false);
		selectedIndex = -1;
		surfaceActivity.surfaceLeftFragment.setOptionsMenuVisibility();
		headerTextLayout.setVisibility(View.GONE);
		// The original list is kept in the adapter so that later searches filter from it, not from
		// rows that were already filtered.
		CustomListViewAdapter partsListViewAdapter = new CustomListViewAdapter(surfaceActivity, R.layout.list_content_text_count, originalPartsList, filteredPartsList);
		listView.setPadding(0, 0, 0, 0);
		listView.setAdapter(partsListViewAdapter);
		ListItemHighlighterListener listener = new ListItemHighlighterListener(surfaceActivity){
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				super.onItemClick(parent, view, position, id);
				itemSelected = (SDVLPartsListItem) listView.getAdapter().getItem(position);
				ArrayList<SDVLNodeInfo> nodeList = surfaceActivity.retrieveNodeInfo(itemSelected.nodesList);
				
				if (nodeList != null && nodeList.size() != 0) {
					
					// More than one node opens the child list; one node selects directly; a null
					// or empty result does nothing.
					if ( nodeList.size() > 1) {//multiple parts items
						setChildListTitle(itemSelected.partName);
						// Stores the item in the top visible row, not the clicked row. Example:
						// rows 10 to 20 on screen, row 15 clicked: the index of the row-10 item in
						// the original list is stored, and the list returns to that spot.
						selectedParentVisibileIndex = originalPartsList.indexOf(parent.getAdapter().getItem(parent.getFirstVisiblePosition()));
						// The header count is the number of node ids on the part, not the number
						// of rows retrieveNodeInfo returned.
						populateChildListView(nodeList, nodeList, itemSelected.partName,itemSelected.nodesList.size());
					}else{//Single part item in list
						selectedIndex = position;
						
						SDVLNodeInfo node = nodeList.iterator().next();
						long singelSelectedNodeId = Utils.getSingleSelectedNode(m_core);
						
						// Passes false when the node is already the single selected node and true
						// otherwise; neither call runs while performSelection is false.
						if (singelSelectedNodeId == node.nodeID && performSelection) {
							Utils.selectSingleNode(m_core,node.nodeID, false);
						} else if(performSelection) {
							Utils.selectSingleNode(m_core,node.nodeID, true);
						}
						performSelection = true;
						surfaceActivity.adjustMenuItems();
						refreshListView();
					}
				}
			}
		};

		listView.setOnItemClickListener(listener);
		LogWriter.getLogWriter("ERROR", "CollapsibleLeftPanelFragment").logError("SurfacePartList fragment setPartsListItemAdapter end");
	}

	/**
	 * Finds the part whose only node is nodeID; returns -1 when there is none, including when the
	 * node belongs to a multi-node part.
	 */
	protected int getPositionOfParentNode(Long nodeID) {
		
		for (int i = 0; i < partsList.size(); i++) {
			ArrayList<Long> nodes = partsList.get(i).nodesList;
			if (nodes.size() == 1 && nodes.iterator().next().equals(nodeID))
				return i;
		}
		return -1;
	}

	/**
	 * Reloads the list with the current search and goes back to the parent list if a child list is
	 * open. For a single-node part it clicks the part's row. For a multi-node part it clicks the
	 * part row, which opens the child list, then clicks row j, the node's index in the part, if
	 * the child adapter has that many rows.
	 */
	protected void setSelectionOfChildNode(Long nodeID) {
		
		refreshView(true);
		for (int i = 0; i < partsList.size(); i++) {
			ArrayList<Long> nodes = partsList.get(i).nodesList;
			for (int j = 0; j < partsList.get(i).nodesList.size(); j++) {
				if (nodes.get(j).equals(nodeID)) {
					
					if(isChildViewMode()){
						populateParentListView();
						
					}
					
					if (nodes.size() == 1){
						setSelectionOfNode(i);
					}else {
						setSelectionOfNode(i);
						if(listView.getAdapter().getCount() > j){
							setSelectionOfNode(j);
						}
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * Runs the current click listener as if the user tapped the adapter position; the view is
	 * looked up among visible children.
	 */
	protected void setSelectionOfNode(int selectionIndex){
		View selectView = listView.getChildAt(selectionIndex - listView.getFirstVisiblePosition());
		long id = listView.getItemIdAtPosition(selectionIndex);
		listView.performItemClick(selectView, selectionIndex, id);
	}

	/**
	 * Takes the core's single selected node (-1 when none) and selects its row without changing
	 * the core selection. With no selection, the highlight on the last clicked row is cleared
	 * instead.
	 */
	protected void highlightNode(boolean isSearch) {
		if (listView != null) {
				
			long selectedNodeId = Utils.getSingleSelectedNode(m_core);
			if (selectedNodeId != -1) {
				SDVLNodeInfo nodeinfo = new SDVLNodeInfo();
				m_core.GetRenderer().GetAttachedScene().RetrieveNodeInfo(selectedNodeId, 59, nodeinfo);
				performSelection = false;
				setSelectionOfChildNode(nodeinfo.nodeID); 
				// When the list leaves the node out, no click follows to set the flag back.
				performSelection = true;
				
			} else {
				resetUserSelection();		
			}
		}
	}

	/**
	 * selectedIndex of -1 means no row of the current list was clicked yet.
	 */
	protected void resetUserSelection() {
		// The cast requires the items of the current adapter to be ListSelectionItem.
		if (selectedIndex != -1) {
			((ListSelectionItem) listView.getAdapter().getItem(selectedIndex)).isUserSelected = false;
			refreshListView();
		}
	}

	// Populates list view of corresponding parts item
	private void populateChildListView(ArrayList<SDVLNodeInfo> originalNodeList, ArrayList<SDVLNodeInfo> filteredNodeList, String listTitle,int count) {
		// Entering child mode first puts childListTitle on the action bar. Searches also come
		// here, passing the filtered node list.
		setChildViewMode(true);
		selectedIndex = -1;
		surfaceActivity.surfaceLeftFragment.setOptionsMenuVisibility();
		CustomPartsListViewAdapter partNameListViewAdapter = new CustomPartsListViewAdapter(surfaceActivity, R.layout.list_content_text, R.id.list_content_text_value, originalNodeList, filteredNodeList);
		listView.setAdapter(partNameListViewAdapter);
		headerTextLayout.setVisibility(View.VISIBLE);
		headerTextView.setText(listTitle);
		// Shows the count passed by the caller, so it stays the same while a search narrows the
		// rows.
		headerCountView.setText(Integer.toString(count));
		// Uses the same selection rule as a single-node part row.
		ListItemHighlighterListener clickListener = new ListItemHighlighterListener(surfaceActivity){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				super.onItemClick(parent, view, position, id);
				selectedIndex = position;
				SDVLNodeInfo node = (SDVLNodeInfo) listView.getAdapter().getItem(position);
				long singelSelectedNodeId = Utils.getSingleSelectedNode(m_core);
				if (singelSelectedNodeId == node.nodeID && performSelection) {
					Utils.selectSingleNode(m_core,node.nodeID, false);
				} else if(performSelection) {
					Utils.selectSingleNode(m_core,node.nodeID, true);
				}
				performSelection = true;
				surfaceActivity.adjustMenuItems();
				refreshListView();
			}

		};

		listView.setOnItemClickListener(clickListener);
		

	}
	
	/**
	 * Search text is passed only when isSearch is true and the text is non-empty; otherwise null
	 * loads the whole list. If the activity returns no parts info, partsList keeps its previous
	 * value.
	 */
	protected void refreshView(boolean isSearch){
		if(isSearch && getSearchText()!= null && !getSearchText().isEmpty()){
			surfaceActivity.loadPartsListInfo(surfaceActivity.partListSorting, surfaceActivity.partListFilter , getSearchText());
		}else{
			surfaceActivity.loadPartsListInfo(surfaceActivity.partListSorting, surfaceActivity.partListFilter , null);
		}
		if(surfaceActivity.getPartsListInfo() != null){
			partsList = surfaceActivity.getPartsListInfo().parts;
		}
	}
	
	/**
	 * Reloads only under the CONSUMED_BY_STEP filter; other filters leave the list as it is.
	 */
	protected void refreshConsumedPartsList(){
		if(surfaceActivity.partListFilter == DVLTypes.DVLPARTSLISTTYPE.CONSUMED_BY_STEP){			
			refreshPartsList();
		}		
	}
	
	/**
	 * Reloads only under the VISIBLE filter.
	 */
	protected void refreshVisiblePartsList(){
		if(surfaceActivity.partListFilter == DVLTypes.DVLPARTSLISTTYPE.VISIBLE){
			refreshPartsList();
		}		
	}
	
	/**
	 * Reloads under either the CONSUMED_BY_STEP or the VISIBLE filter.
	 */
	protected void refreshConsumedAndVisibleParts(){
		if(surfaceActivity.partListFilter == DVLTypes.DVLPARTSLISTTYPE.CONSUMED_BY_STEP || surfaceActivity.partListFilter == DVLTypes.DVLPARTSLISTTYPE.VISIBLE){
			refreshPartsList();
		}
	}
	/**
	 * Reloads with the current search, rebuilds the parts adapter (which leaves child mode), then
	 * notifies the new adapter.
	 */
	private void refreshPartsList(){
			refreshView(true);
			setPartsListItemAdapter(partsList,partsList);
			refreshListView();
		
	}

	/**
	 * Filters the current adapter's original items by case-insensitive match on toString. Example:
	 * query "nut" over "Hex Nut" and "Bolt" keeps only "Hex Nut". A null or empty query on the
	 * parts list reloads the full list. On the child list a null query matches no node and an
	 * empty one matches all.
	 */
	protected void searchView(String query) {

		if(listView != null) {
			if (listView.getAdapter() instanceof CustomListViewAdapter) {
				if (query != null && !query.isEmpty()) {
					ArrayList<SDVLPartsListItem> originalSearchedList =(ArrayList<SDVLPartsListItem>) ((CustomListViewAdapter) listView.getAdapter()).getOriginalItems();
					ArrayList<SDVLPartsListItem> filteredList = new ArrayList<SDVLPartsListItem>();
					for(SDVLPartsListItem item:originalSearchedList){
						if(containsIgnoreCase(item.toString(), query)){
							filteredList.add(item);
						}
					}					
					 setPartsListItemAdapter(originalSearchedList,filteredList);

				}  else{ 					
						refreshView(false);
						setPartsListItemAdapter(partsList,partsList);
				}
			} else if(listView.getAdapter() instanceof CustomPartsListViewAdapter) {
				ArrayList<SDVLNodeInfo> originalSearchedList =(ArrayList<SDVLNodeInfo>) ((CustomPartsListViewAdapter) listView.getAdapter()).getOriginalItems();
				ArrayList<SDVLNodeInfo> filteredList = new ArrayList<SDVLNodeInfo>();
				for(SDVLNodeInfo item:originalSearchedList){
					if(containsIgnoreCase(item.toString(), query)){
						filteredList.add(item);
					}
				}
				// Rebuilds the child list with the title and count of the part that opened it.
				populateChildListView(originalSearchedList,filteredList, itemSelected.partName, itemSelected.nodesList.size());
			}
		}
	}
	
	@Override
	public void onSwipe(MotionEvent swipeEvent,boolean hide) {
		// pointToPosition gives a negative value when the point is not on a row, so such swipes
		// are ignored.
		int position = listView.pointToPosition(Math.round(swipeEvent.getX()), Math.round(swipeEvent.getY()));
		if (position >= 0) {
			showNode(position, hide, true);
		}
	}
	
	/**
	 * Flag 1 is set to 1 when showing and 0 when hiding. A part row changes flags only when it has
	 * exactly one node; a child row always does.
	 */
	private void showNode(int position, boolean hide, boolean isRedraw) {

		Object item = listView.getAdapter().getItem(position);
		long nodeId = 0;
		if(item instanceof SDVLPartsListItem){
			SDVLPartsListItem partListItem = (SDVLPartsListItem)item;
			if(partListItem.nodesList.size() == 1){
				nodeId = partListItem.nodesList.iterator().next();
				m_core.GetRenderer().GetAttachedScene().ChangeNodeFlags(nodeId, 1,!hide ? 1:0);
				if(!hide && surfaceActivity.partListFilter == DVLTypes.DVLPARTSLISTTYPE.VISIBLE){
					((CustomListViewAdapter)listView.getAdapter()).getOriginalItems().remove(partListItem);
					((CustomListViewAdapter)listView.getAdapter()).getFilteredItems().remove(partListItem);
				}
			}			
		} else {
			// Any row that is not a parts item must be an SDVLNodeInfo, or this cast fails.
			nodeId = ((SDVLNodeInfo)item).nodeID;
			m_core.GetRenderer().GetAttachedScene().ChangeNodeFlags(nodeId, 1, !hide ? 1:0);
		}

		// Redraws the rows, then lets the activity update its menu items to match.
		refreshListView();
		surfaceActivity.adjustMenuItems();
	}

}
