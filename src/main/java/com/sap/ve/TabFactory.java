/*
 * Gives every tab of a TabHost the same placeholder, whatever the tag: a new bare View made from
 * the stored context.
 */
package com.sap.ve;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

// Supplies the TabHost's per-tab content: an empty view, since the fragments go into realtabcontent
public class TabFactory implements TabHost.TabContentFactory {

	private final Context context;

	public TabFactory(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		View view = new View(context);
		// Zero minimum size, so the placeholder claims no room of its own.
		view.setMinimumWidth(0);
		view.setMinimumHeight(0);
		return view;
	}
}
