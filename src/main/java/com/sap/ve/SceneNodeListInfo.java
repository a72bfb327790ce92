package com.sap.ve;

import java.util.ArrayList;

/**
 * Save the information when the NodeListFragment changed. The need to do that is to restore the past
 * node list information only(in the traverse list, selectable list and clicked item in the traverse list if possible).
 * For filter result, search text and previous node list is be kept here.
 */
public class SceneNodeListInfo {
	
	/**
	 * The title of the screen(and consequently the NodeListFragment)
	 */
	private String title;
	
	/**
	 * The list that this NodeListFragment was reloaded to represent
	 */
	private ArrayList<Long> nodes;
	
	/**
	 * Title of the back button
	 */
	private String backButtonTitle;
	
	/**
	 * Only for restore from filtered result. Show the child list of the parent list in case the actual node list.
	 */
	private boolean childView = false;
	/**
	 * The range index in the full pre-filtered list which represents the unfiltered list presented in this Screen
	 */
	private int selectedParentVisibileIndex = 0;
	/**
	 * The search string for filter
	 */
	private String searchText;
	
	
	/**
	 * The nodes list is stored by reference, not copied, so later changes by the caller also
	 * change this saved state.
	 */
	public SceneNodeListInfo (String title, ArrayList<Long> nodes, String backButtonTitle, boolean childView, String searchText
			,int selectedParentVisibileIndex){
		this.title = title;
		this.nodes = nodes;		
		this.backButtonTitle = backButtonTitle;
		this.setChildView(childView);
		this.searchText = searchText;
		this.setSelectedParentVisibileIndex(selectedParentVisibileIndex);
	}


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the stored list itself, so changes made to it alter what will be restored.
	 */
	public ArrayList<Long> getNodes() {
		return nodes;
	}


	/**
	 * Keeps the given list by reference; no copy is taken.
	 */
	public void setNodes(ArrayList<Long> nodes) {
		this.nodes = nodes;
	}
	
	public String getBackButtonTitle() {
		return backButtonTitle;
	}

	public void setBackButtonTitle(String backButtonTitle) {
		this.backButtonTitle = backButtonTitle;
	}


	public boolean isChildView() {
		return childView;
	}


	public void setChildView(boolean childView) {
		this.childView = childView;
	}


	public String getSearchText() {
		return searchText;
	}


	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}


	/**
	 * An index into the full list from before filtering; it is 0 unless one is set.
	 */
	public int getSelectedParentVisibileIndex() {
		return selectedParentVisibileIndex;
	}


	public void setSelectedParentVisibileIndex(int selectedParentVisibileIndex) {
		this.selectedParentVisibileIndex = selectedParentVisibileIndex;
	}

}
