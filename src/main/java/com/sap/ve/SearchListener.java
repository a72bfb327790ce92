package com.sap.ve;

import android.content.Context;
import android.graphics.Color;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

/**
 * A simple listener for search view
 * 
 * When the user types text in the search view widget, the current fragment is
 * asked to search with that text
 * 
 * 
 */
public class SearchListener implements SearchView.OnQueryTextListener {

	// Search widget
	private SearchView searchView;

	// The fragment for which the search is happening currently
	private BarFragment instanceFragment;

	/**
	 * Constructor
	 * 
	 * @param fragment
	 *            The fragment for which the search done now
	 * @param currentSearchView
	 *            The search widget
	 */
	public SearchListener(BarFragment fragment, SearchView currentSearchView) {
		instanceFragment = fragment;
		searchView = currentSearchView;
		// An alpha of 122 out of 255 gives white at about 48% opacity.
		searchView.setBackgroundColor(Color.argb(122, 255, 255, 255));
	}

	@Override
	public boolean onQueryTextChange(String query) {
		instanceFragment.doSearchQuery(query);
		// Filtering runs on every keystroke. Returning false lets SearchView keep its default
		// handling.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		instanceFragment.doSearchQuery(query);
		InputMethodManager inputMgr = (InputMethodManager) instanceFragment.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden and focus cleared only on submit, not while typing.
		inputMgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		searchView.clearFocus();
		// Returning true tells SearchView the submit was handled.
		return true;
	}

}
