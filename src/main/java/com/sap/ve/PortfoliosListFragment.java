/*
 * Reuses the common procedures list screen for portfolios. After the base view is built, it marks
 * the list as not a procedure and sets the portfolio titles. When procedure info is loaded, it
 * fills the parent list from its portfolios.
 */
package com.sap.ve;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PortfoliosListFragment extends CommonProceduresListFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		//for portfolio, it's not the procedure
		setProcedure(false);
		
		setTitle(getResources().getString(R.string.Portfolios_Title));
	
		setChildListTitle(getResources().getString(R.string.Portfolios_ModelViewsTitle));
		
		if(surfaceActivity.getProcedureInfo() != null) {
			setProcedures(surfaceActivity.getProcedureInfo().portfolios);
			populateParentListView();
		}		
		
		return rootView;
	}
	
}
