/*
 * Adapts a list of scene nodes to rows that show the node name, a disclosure button when the node
 * has children, a background by selection state and a text color by visibility. The adapter
 * displays filteredItems and keeps originalItems for the fragment's search, which builds a new
 * adapter from them. Each row asks the attached scene for fresh node info whenever it is drawn, so
 * selection and visibility changes show once the list refreshes. The disclosure button drives the
 * fragment found through the activity to open the node's children as a new level.
 */
package com.sap.ve;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * This Adaptor is used to customize the list item
 * 
 * 
 */
public class SceneTreeListViewAdapter extends ArrayAdapter<SDVLNodeInfo> {

	// Items after searching based on search text. This is same as the original items if searching is not done
	private List<SDVLNodeInfo> filteredItems;
	/**
	 * Cast from the constructor's Context, so the adapter can only be built with a
	 * SurfaceActivity; any other Context throws ClassCastException.
	 */
	private SurfaceActivity context;

	// Original list items
	private List<SDVLNodeInfo> originalItems;
	/**
	 * Overwritten in each getView call before use, so it carries no state from one row to the
	 * next.
	 */
	private ViewHolder holder = null;

	public SceneTreeListViewAdapter(Context _context, int textViewResourceId,
			List<SDVLNodeInfo> originalItems,
			List<SDVLNodeInfo> filteredItems) {

		// The superclass gets filteredItems, so getCount, getItem and getPosition all work on the
		// filtered list.
		super(_context, textViewResourceId, filteredItems);
		context = (SurfaceActivity) _context;
		this.originalItems = originalItems;
		this.filteredItems = filteredItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		DVLScene attachedScene = context.getCore().GetRenderer().GetAttachedScene();
		SDVLNodeInfo nodeInfo = new SDVLNodeInfo();
		// The stored item supplies only the nodeID; the name, children and flags are read again
		// from the scene each time the row is drawn.
		attachedScene.RetrieveNodeInfo(getItem(position).nodeID, 49,
				nodeInfo);
		// Captured by the click listener below; the cast requires the left fragment's current
		// instance to be a SceneTreeListFragment.
		final SceneTreeListFragment instanceFragment = (SceneTreeListFragment) context.surfaceLeftFragment.instanceFragment;
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A recycled row keeps its holder in the view tag, so only new rows are inflated and have
		// their views looked up.
		if (view == null) {

			view = vi.inflate(R.layout.scene_tree_list_content, null);
			holder = new ViewHolder();

			// List node name
			holder.txtTitle = (TextView) view.findViewById(R.id.list_content_text_value);

			// list disclosure button
			holder.disclosureButton = (ImageView) view.findViewById(R.id.disclosure_button);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		holder.txtTitle.setText(nodeInfo.nodeName);
		if (nodeInfo.childNodes.size() > 0) {
			holder.disclosureButton.setVisibility(View.VISIBLE);

			// A recycled row gets a new listener that replaces the old one, so the button always
			// opens the children of the node now in this row.
			holder.disclosureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The user selection is cleared first because selectedIndex refers to the
					// level being left.
					instanceFragment.resetUserSelection();
					instanceFragment.populateListView(new SceneNodeListInfo(instanceFragment.getChildListTitle(),
							nodeInfo.childNodes, nodeInfo.nodeName, true, "", 0), false);
				}
			});
		}
		else {
			holder.disclosureButton.setVisibility(View.GONE);
		}

		if (nodeInfo.isSelected()) {
			view.setBackgroundColor(context.getResources().getColor(R.color.sky_blue));
		}
		else {
			view.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		// Hidden nodes are drawn with a disabled, gray title.
		if (nodeInfo.isVisible()) {
			holder.txtTitle.setEnabled(true);
			holder.txtTitle.setTextColor(context.getResources().getColor(R.color.black));
		}
		else {
			holder.txtTitle.setEnabled(false);
			holder.txtTitle.setTextColor(context.getResources().getColor(R.color.gray));
		}
		return view;
	}

	private class ViewHolder {
		// Text label for nodes
		TextView txtTitle;
		// Disclosure button for node
		ImageView disclosureButton;
	}

	/**
	 * The fragment's search reads this list to filter from the full level each time.
	 */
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
