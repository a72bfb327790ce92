/*
 * Shows a list inside the activity's left panel and keeps its title, a child-list mode flag and
 * the search text in step with the activity's custom action bar. onCreateView must run first,
 * because it sets surfaceActivity, m_core and listView, which the setters and refreshListView use.
 * In child mode the action-bar button calls populateParentListView, which is empty here and is
 * filled in by subclasses along with searchView. Search text is kept twice, once for the top-level
 * list and once for the child list, chosen by the current mode. containsIgnoreCase gives
 * subclasses a case-insensitive substring test for filtering rows.
 */
package com.sap.ve;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class SurfaceListFragment extends Fragment {

	/**
	 * Subclasses that override onCreateView without calling super must assign this field,
	 * surfaceActivity and listView themselves.
	 */
	protected DVLCore m_core;
	protected SurfaceActivity surfaceActivity;
	protected ListView listView;
	private String title;
	/**
	 * False while the list shows top-level items and true while it shows the children of one item;
	 * setSearchText uses it to decide which stored text to update.
	 */
	private boolean childViewMode = false;
	private String childListTitle;
	private String searchText = null;
	private String parentSearchText;
	private String childSearchText;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.list_view_layout, container, false);
		surfaceActivity = (SurfaceActivity) getActivity();
		m_core = surfaceActivity.getCore();
		listView = (ListView) rootView.findViewById(R.id.ListView1);

		return rootView;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Uses surfaceActivity, so it is valid only after onCreateView; the action-bar flags (true,
	 * false, false) match the ones used when leaving child mode.
	 */
	public void setTitle(String title) {
		surfaceActivity.setChildViewTitle(title);
		surfaceActivity.displayCustomActionBar(true, false, false);
		this.title = title;
	}

	public boolean isChildViewMode() {
		return childViewMode;
	}

	/**
	 * The caller must set childListTitle before passing true, since it becomes the bar title and
	 * the parent title becomes the button label. Leaving child mode also hides the left fragment's
	 * title button.
	 */
	public void setChildViewMode(boolean childViewMode) {
		if(childViewMode ) {			
			surfaceActivity.setChildViewTitle(this.getChildListTitle());
			surfaceActivity.setChildViewButtonTitle(title);
			surfaceActivity.displayCustomActionBar(true, false, true);
			surfaceActivity.getChildViewButton().setOnClickListener(getButtonOnClickListener());
		} else {
			surfaceActivity.surfaceLeftFragment.titleButton.setVisibility(View.GONE);
			surfaceActivity.setChildViewTitle(title);			
			surfaceActivity.displayCustomActionBar(true, false, false);
		}
		// The flag is stored only after the bar is updated, so isChildViewMode still reports the
		// old mode while the bar changes.
		this.childViewMode = childViewMode;
	}

	public String getChildListTitle() {
		return childListTitle;
	}

	public void setChildListTitle(String childListTitle) {
		this.childListTitle = childListTitle;
	}

	protected View.OnClickListener getButtonOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				populateParentListView();
			}
		};
	}

	public String getSearchText() {
		return searchText;
	}

	/**
	 * searchText always holds the latest query; the copy goes to the parent or child field
	 * according to the mode at the time of the call, so switching mode first changes which one is
	 * kept.
	 */
	public void setSearchText(String searchText) {
		this.searchText = searchText;
		if(!isChildViewMode()){
			parentSearchText = searchText;
		}else{
			setChildSearchText(searchText);
		}

	}

	public String getParentSearchText() {
		return parentSearchText;
	}

	public void setParentSearchText(String parentSearchText) {
		this.parentSearchText = parentSearchText;
	}
	public String getChildSearchText() {
		return childSearchText;
	}

	public void setChildSearchText(String childSearchText) {
		this.childSearchText = childSearchText;
	}

	protected void populateParentListView() {

	}

	protected void searchView(String query) {

	}

	/**
	 * Does nothing before a view or adapter exists; the cast requires the adapter to be a
	 * BaseAdapter.
	 */
	public void refreshListView() {
		if(listView != null && listView.getAdapter() != null) {
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			listView.clearFocus();
		}		
	}	

	/**
	 * An empty search string matches anything, even a null str: ("", "") and (null, "") give true.
	 * A null or empty str with a non-empty search gives false, and so does a null search string.
	 */
	public boolean containsIgnoreCase(String str, String searchStr)     {
		if(searchStr != null && searchStr.equals(""))
			return true;
		if(str == null || searchStr== null || str.equals(""))
			return false;
		return containsStringIgnoreCase(str,searchStr);						
	}

	protected boolean containsStringIgnoreCase(String str, String searchStr){
		// Tries each start offset. Example: str "Bolt", searchStr "OL": max = 4 - 2 = 2; i=0
		// compares "Bo" (no), i=1 compares "ol" (yes), so true. A search longer than str makes max
		// negative, so the loop is skipped and the result is false.
		final int length = searchStr.length();
		final int max = str.length() - length;
		for (int i = 0; i <= max; i++) {
			if (str.regionMatches(true, i, searchStr, 0, length)){
				return true;
			}
		}
		return false;
	}
}
