/*
 * Fills a list of procedure steps, one row per item of the filtered list given to the ArrayAdapter
 * base, while also keeping the original list. Each row shows the step's localized name, a
 * highlight when the user selected it, and a thumbnail read from the scene attached to the
 * activity's renderer. The thumbnail's pixel size is set from the screen density.
 */
package com.sap.ve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CustomStepListViewAdapter extends ArrayAdapter<SDVLStep> {

	/**
	 * The constructor casts the given Context to this type, so any other Context throws
	 * ClassCastException.
	 */
	SurfaceActivity context;
	/**
	 * Stored only, not displayed; the rows come from filteredItems, which goes to the superclass.
	 */
	private List<SDVLStep> originalItems;
	private List<SDVLStep> filteredItems;

	// constructor
	public CustomStepListViewAdapter(Context context,
			int textViewResourceId, List<SDVLStep> originalItems,
			List<SDVLStep> filteredItems) {

		super(context, textViewResourceId, filteredItems);

		this.context = (SurfaceActivity) context;
		setOriginalItems(originalItems);
		setFilteredItems(filteredItems);

	}

	/**
	 * Reuses convertView with its ViewHolder, so every visible property is set on each call to
	 * clear values left from the previous row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;

		SDVLStep item = getItem(position);

		LayoutInflater vi = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (view == null) {
			view = vi.inflate(R.layout.list_content_steps, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) view
					.findViewById(R.id.list_content_text_value);
			holder.imageView = (ImageView) view
					.findViewById(R.id.step_thumbnail);

				view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Both branches set a color because a recycled row keeps its old background.
		if (item.isUserSelected) {
			view.setBackgroundColor(context.getResources().getColor(
					R.color.sky_blue));
		} else {
			view.setBackgroundColor(context.getResources().getColor(
					R.color.white));
		}
		
		holder.txtTitle.setText(context.localizeValue(item.name));
		
		holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		SDVLImage thumbnailInfo = new SDVLImage();
		
		// The thumbnail is read from the attached scene on every bind; with no scene or a failed
		// read the image is cleared so a recycled row shows no other step's picture.
		if (context.getCore().GetRenderer().GetAttachedScene() != null && context.getCore().GetRenderer().GetAttachedScene().RetrieveThumbnail(item.id, thumbnailInfo).Succeeded()) {
			Bitmap bitmap = getThumbnail(thumbnailInfo.data);
			holder.imageView.setImageBitmap(bitmap);
		} else {
			holder.imageView.setImageDrawable(null);
		}

		setLayoutParamsForStepImage(holder.imageView);
		
		return view;
	}

	/**
	 * If the bytes cannot be decoded, BitmapFactory returns null and the image view is cleared.
	 */
	private Bitmap getThumbnail(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private class ViewHolder {
		TextView txtTitle;
		ImageView imageView;
	}

	/**
	 * Only medium and extra-high densities get fixed sizes, 64 and 128 pixels, which are both 64
	 * dp; every other density keeps the layout's own parameters.
	 */
	protected void setLayoutParamsForStepImage(ImageView imageView) {

		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int dpi = metrics.densityDpi;

		switch (dpi) {
		case DisplayMetrics.DENSITY_LOW: // 120
			break;
		case DisplayMetrics.DENSITY_MEDIUM: // 160
			LinearLayout.LayoutParams layoutParamsMDPI = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			layoutParamsMDPI.height = 64;
			layoutParamsMDPI.width = 64;
			imageView.setLayoutParams(layoutParamsMDPI);
			break;
		case DisplayMetrics.DENSITY_HIGH: // 240
			break;
		case DisplayMetrics.DENSITY_TV: // 213
			break;
		case DisplayMetrics.DENSITY_XHIGH: // 320
			LinearLayout.LayoutParams layoutParamsXHDPI = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			layoutParamsXHDPI.height = 128;
			layoutParamsXHDPI.width = 128;
			imageView.setLayoutParams(layoutParamsXHDPI);
			break;
		case DisplayMetrics.DENSITY_XXHIGH: // 480
			break;
		}

	}

	public List<SDVLStep> getOriginalItems() {
		return originalItems;
	}

	public void setOriginalItems(List<SDVLStep> originalItems) {
		this.originalItems = originalItems;
	}

	public List<SDVLStep> getFilteredItems() {
		return filteredItems;
	}

	public void setFilteredItems(List<SDVLStep> filteredItems) {
		this.filteredItems = filteredItems;
	}
}
