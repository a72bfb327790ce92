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
 * One row layout shared by procedures, parts-list items and node infos. Only the filtered items
 * are shown; the original items are kept so searches can refilter.
 */
public class CustomListViewAdapter extends ArrayAdapter {

	SurfaceActivity context;
	private List originalItems;
	private List filteredItems;

	public CustomListViewAdapter(Context context, int resource, List originalItems, List filteredItems) {
		// ArrayAdapter displays the filtered list. The context must be a SurfaceActivity or the
		// cast below fails.
		super(context, resource, filteredItems);
		this.context = (SurfaceActivity) context;
		this.setOriginalItems(originalItems);
		this.setFilteredItems(filteredItems);
	}

	/**
	 * This holds the references to UI elements on the row.
	 */
	private class ViewHolder {
		TextView txtTitle;
		TextView count;
		ImageView disclosureButton;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SDVLNodeInfo nodeInfo = null;
		// Items must be ListSelectionItem. Any other subtype gets null text and a count of 0.
		ListSelectionItem currentItem = (ListSelectionItem) getItem(position);
		String text = null;
		int size = 0;
		int childNodeSize = 0;
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates once and reuses the row through the holder stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_content_text_count,
					null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.list_content_text_value);
			holder.count = (TextView) convertView
					.findViewById(R.id.list_content_count_value);
			holder.disclosureButton = (ImageView) convertView
					.findViewById(R.id.disclosure_button);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (currentItem instanceof SDVLProcedure) {
			SDVLProcedure proc = (SDVLProcedure) currentItem;
			text = proc.name;
			// Localize the Procedure name if it available in the localization bundle.
			text = context.localizeValue(text);
			size = proc.steps.size();
			holder.disclosureButton.setFocusable(false);
		} else if (currentItem instanceof SDVLPartsListItem) {
			SDVLPartsListItem part = (SDVLPartsListItem) currentItem;
			text = part.partName;
			size = part.nodesList.size();
			// A part's disclosure appears only with more than one node. For example, a part with 1
			// node gives 1 > 1, so the button is hidden; with 2 nodes it shows. Procedures and
			// nodes show it whenever size > 0.
			childNodeSize = 1;
			// Only a single-node part is looked up in the scene. Multi-node parts keep nodeInfo
			// null and are drawn enabled.
			if (size == 1) {
				// get current scene
				DVLScene scene = context.getCore().GetRenderer().GetAttachedScene();
				nodeInfo = new SDVLNodeInfo();
				// get node info to set the status for item in a part list
				scene.RetrieveNodeInfo(part.nodesList.iterator().next(),
						59, nodeInfo);
			}
			holder.disclosureButton.setFocusable(false);
		} else if (currentItem instanceof SDVLNodeInfo) {
			nodeInfo = (SDVLNodeInfo) currentItem;
			text = nodeInfo.nodeName;
			size = nodeInfo.childNodes.size();
		}

		holder.txtTitle.setText(text);

		// Default highlight comes from the user flag. For nodes and single-node parts, scene
		// selection overrides it below.
		highLightRowItem(convertView, holder, currentItem.isUserSelected);

		holder.disclosureButton
				.setVisibility(size > childNodeSize ? View.VISIBLE : View.GONE);
		// set color of text by getting visibility information of the node and
		// highlight the item if is selected in the scene
		if (currentItem instanceof SDVLNodeInfo
				|| currentItem instanceof SDVLPartsListItem) {
			if (nodeInfo != null) {
				if (nodeInfo.isVisible()) {
					holder.txtTitle.setTextColor(context.getResources().getColor(R.color.black));
					holder.txtTitle.setEnabled(true);
				} else {
					holder.txtTitle.setTextColor(context.getResources().getColor(R.color.gray));
					holder.txtTitle.setEnabled(false);
				}
				highLightRowItem(convertView, holder,nodeInfo.isSelected());
			} else {
				// No single node to query, show the item as enabled.
				holder.txtTitle.setTextColor(context.getResources().getColor(R.color.black));
				holder.txtTitle.setEnabled(true);
			}
		}

		// The count is shown even when the disclosure button is hidden.
		holder.count.setText(Integer.toString(size));

		return convertView;
	}

	/**
	 * 
	 * @param convertView
	 *            : row layout which has to be high lighted or not.
	 * @param isSelected
	 *            : object is selected or not.
	 * @param holder
	 *            : ViewHolder
	 */
	protected void highLightRowItem(View convertView, ViewHolder holder,
			boolean isSelected) {
		convertView.setBackgroundColor(isSelected ? context.getResources().getColor(R.color.sky_blue) : context.getResources().getColor(R.color.white));
	}

	public List getOriginalItems() {
		return originalItems;
	}

	public void setOriginalItems(List originalItems) {
		this.originalItems = originalItems;
	}

	public List getFilteredItems() {
		return filteredItems;
	}

	public void setFilteredItems(List filteredItems) {
		this.filteredItems = filteredItems;
	}
}
