/*
 * Keeps a single highlighted row in a ListView of ListSelectionItem objects. A click clears the
 * previous item's isUserSelected flag, sets the flag on the clicked item and redraws the list.
 * When the clicked item is not among the visible rows, the list is scrolled to it afterwards and
 * the row is given focus.
 */
package com.sap.ve;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class ListItemHighlighterListener implements OnItemClickListener {

	protected SurfaceActivity context;

	protected ListSelectionItem lastSelectedItem = null;

	/**
	 * A value of -1 means there is no default. A value of 0 or more lets the first click clear the
	 * highlight of the item at that position, even though it was never clicked.
	 */
	protected int defaultPosition = -1; /*
	 * The first data item in the list need not be the default selected
	 * item.
	 */

	public ListItemHighlighterListener(SurfaceActivity context,
			int defaultPosition) {
		this.context = context;
		this.defaultPosition = defaultPosition;
	}

	public ListItemHighlighterListener(SurfaceActivity context) {
		this.context = context;
	}

	/**
	 * Mark as IsUserSelected=false to all non-selected Item (non-highlighted
	 * Item).
	 */
	public void clearSelection() {

		// clear the last selection if it exists.
		if (lastSelectedItem != null)
			lastSelectedItem.isUserSelected = false;

	}

	public void onItemClick(final AdapterView<?> adpterView, View v,
			final int position, long id) {
		final ListSelectionItem selectedItemModel = (ListSelectionItem) adpterView
				.getAdapter().getItem(position);

		// On the first click, the default item stands in as the previous selection so that its
		// highlight gets cleared.
		if (lastSelectedItem == null && defaultPosition > -1)
			lastSelectedItem = (ListSelectionItem) adpterView.getAdapter()
					.getItem(defaultPosition);

		// Mark as IsUserSelected=false to all non-selected Item (non-highlighted
		// Item).
		clearSelection();

		selectedItemModel.isUserSelected = true;

		((BaseAdapter) adpterView.getAdapter()).notifyDataSetChanged();

		final ListView listView = (ListView) adpterView;

		if (requestFocus(adpterView, position)) {
			// Posted so that the selection and focus run after the list has handled the data
			// change.
			listView.post(new Runnable() {
				public void run() {
					listView.setSelection(position);
					View selectedView = listView.getChildAt(position - listView.getFirstVisiblePosition());
					if (selectedView != null) {
						selectedView.requestFocus();
					}
				}
			});
		}

		lastSelectedItem = selectedItemModel;

	}

	/**
	 * Returns false when the clicked item equals any item in the visible range, so scrolling is
	 * requested only for items off screen.
	 */
	private boolean requestFocus(AdapterView<?> parent, int position) {
		boolean requestFocus = true;
		int first = parent.getFirstVisiblePosition();
		int last = parent.getLastVisiblePosition();

		for (int i = first; i <= last; i++) {
			if (parent.getItemAtPosition(i).equals(
					parent.getAdapter().getItem(position))) {
				requestFocus = false;
				break;
			}

		}

		return requestFocus;
	}

}
