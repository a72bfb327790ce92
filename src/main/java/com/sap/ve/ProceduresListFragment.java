/*
 * Works like the portfolios screen but is flagged as procedures and uses procedure titles. When
 * procedure info is present, the parent list is filled from its procedures once the base view has
 * been created.
 */
package com.sap.ve;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ProceduresListFragment extends CommonProceduresListFragment {		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		//for procedure
		setProcedure(true);
		setTitle(getResources().getString(R.string.Procedures_Title));
		setChildListTitle(getResources().getString(R.string.Procedures_StepsTitle));
		
		if(surfaceActivity.getProcedureInfo() != null) {
			setProcedures(surfaceActivity.getProcedureInfo().procedures);
			populateParentListView();
		}
		
		return rootView;
	}
	
}
