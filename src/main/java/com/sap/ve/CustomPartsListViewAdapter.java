/*
 * Shows scene nodes in a list whose rows follow the live scene. Each getView reads the node's
 * current info from the renderer's attached scene. A selected node gets a sky-blue row; the text
 * is black, or gray and disabled, depending on visibility. The adapter displays filteredItems and
 * keeps originalItems, so a search can rebuild from the full set.
 */
package com.sap.ve;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomPartsListViewAdapter extends ArrayAdapter<SDVLNodeInfo> {
	private SurfaceActivity context;
	private List<SDVLNodeInfo> originalItems;
	private List<SDVLNodeInfo> filteredItems;

	public CustomPartsListViewAdapter(Context context, int resource, int textViewResourceId,
			List<SDVLNodeInfo> originalItems, List<SDVLNodeInfo> filteredItems) {	
		super(context, resource, textViewResourceId, filteredItems);
		this.context = (SurfaceActivity) context;
		this.originalItems = originalItems;
		this.filteredItems = filteredItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DVLScene scene = context.getCore().GetRenderer().GetAttachedScene();
		SDVLNodeInfo nodeInfo = new SDVLNodeInfo();
		SDVLNodeInfo info = getItem(position);
		// Info is read into a fresh SDVLNodeInfo on each row draw, so the list item is left
		// unchanged and rows redraw with current state after notifyDataSetChanged.
		scene.RetrieveNodeInfo(info.nodeID, 32, nodeInfo);
		// The base ArrayAdapter inflates or reuses the row and sets its text from the item before
		// the colors are applied.
		View row = super.getView(position, convertView, parent);
		row.setBackgroundColor(nodeInfo.isSelected() ? context.getResources().getColor(R.color.sky_blue) : context.getResources().getColor(R.color.white));
		TextView text = (TextView) row.findViewById(R.id.list_content_text_value);
		text.setTextColor(nodeInfo.isVisible() ? context.getResources().getColor(R.color.black) : context.getResources().getColor(R.color.gray));
		text.setEnabled(nodeInfo.isVisible());
		return row;
	}

	public List<SDVLNodeInfo> getOriginalItems() {
		return originalItems;
	}

	public void setOriginalItems(List<SDVLNodeInfo> originalItems) {
		this.originalItems = originalItems;
	}

	public List<SDVLNodeInfo> getFilteredItems() {
		return filteredItems;
	}

	public void setFilteredItems(List<SDVLNodeInfo> filteredItems) {
		this.filteredItems = filteredItems;
	}
}
