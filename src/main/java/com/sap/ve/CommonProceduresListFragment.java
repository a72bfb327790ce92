/*
 * Drives a two-level list in one ListView by swapping adapters: first the procedures, then, after
 * one is tapped, that procedure's steps. Tapping a procedure stores it, hands its steps and name
 * to the surface view fragment, makes the first step current and switches to the step list.
 * Tapping a step makes it current, shows its comments and, unless suppressed, plays it. Search
 * filters whichever adapter is installed, matching on localized text. The query typed in the
 * procedure list is saved, so returning to that list restores it. highlightStep reuses the step
 * list's own click handler with playback turned off.
 */
package com.sap.ve;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class CommonProceduresListFragment extends SurfaceListFragment {
	/**
	 * Steps of procItemSelected, reloaded by setProcedureSteps on every procedure or step tap;
	 * null until a procedure is chosen.
	 */
	private ArrayList<SDVLStep> selectedProcedureSteps;
	private SDVLProcedure procItemSelected;
	private ArrayList<SDVLProcedure> procedures;
	private boolean isProcedure;
	/**
	 * Read by the step click listener; highlightStep clears it around its simulated click, so the
	 * step is selected and its comments are shown without playing it.
	 */
	private boolean playStep=true;
	/**
	 * Index in the full getProcedures list, not the filtered one, so the highlight can still be
	 * cleared after a search; -1 means no procedure has been chosen.
	 */
	private int selectedProcedureIndex =-1;
	/**
	 * Id of the chosen procedure's first step, sent to the surface view again on each step tap.
	 */
	private long firstStepId;
	@Override
	protected void populateParentListView(){
		/*
		 * Starts with procedure List view
		 */
		setChildViewMode(false);
		//Set the list for the adapter.
		setProcedureListViewAdapter(this.getProcedures(), this.getProcedures());
		
		// The highlight is cleared after the adapter is built but before refreshListView, so the
		// list the user returns to shows no selected row.
		if(this.selectedProcedureIndex >-1){
		   //deHighlight the previously highlighted procedure.
		   this.getProcedures().get(this.selectedProcedureIndex).isUserSelected=false;
		}
		// Re-applies the query typed before a procedure was opened; passing true submits it as
		// well as filling the box.
		if(this.getParentSearchText() !=null) {
			surfaceActivity.surfaceLeftFragment.inputSearch.setQuery(this.getParentSearchText(), true);
		}
		refreshListView();
	}
	
	/**
	 * Selects a step from outside the list by simulating a click on its row, so the same listener
	 * updates the surface view. If the adapter has no such step, only its comments are shown.
	 * Sound is turned off for the simulated click.
	 */
	protected void highlightStep(SDVLStep step) {
		playStep=false;
		setChildViewMode(true);
		CustomStepListViewAdapter adapter = (CustomStepListViewAdapter) this.listView.getAdapter();
		int position =adapter.getPosition(step);
		if(position >-1){
			View v = this.listView.getChildAt(position);
			this.listView.setSoundEffectsEnabled(false);
			this.listView.performItemClick(v, position, this.listView.getItemIdAtPosition(position));
			}
		else{
			surfaceActivity.surfaceViewFragment.displayComments(step);
		}
        // performItemClick calls the listener synchronously, so playback is re-enabled only after
        // the simulated click has finished.
        playStep=true;
	}
		
	@Override
    protected void searchView(String text){
		// The adapter type tells procedure mode from step mode. Each branch builds a new adapter
		// from the unfiltered originals, so repeated searches never narrow an already filtered
		// list.
		if (listView == null) {
			return;
		}
		if(listView.getAdapter() instanceof CustomListViewAdapter){
			CustomListViewAdapter adapter = (CustomListViewAdapter) listView.getAdapter();
			ArrayList<SDVLProcedure> originalList = (ArrayList<SDVLProcedure>) adapter.getOriginalItems();
			ArrayList<SDVLProcedure> filteredList = new ArrayList<SDVLProcedure>();
			// Search text in main list.
			for (SDVLProcedure proc : originalList) {
				if (containsIgnoreCase(proc.toString(), text)) {
					filteredList.add(proc);
				}
			}
			setProcedureListViewAdapter(originalList, filteredList);
		}
		else if(listView.getAdapter() instanceof CustomStepListViewAdapter){
			CustomStepListViewAdapter adapter = (CustomStepListViewAdapter) listView.getAdapter();
			ArrayList<SDVLStep> originalList = (ArrayList<SDVLStep>) adapter.getOriginalItems();
			ArrayList<SDVLStep> filteredList = new ArrayList<SDVLStep>();
			// Search text in main list.
			for (SDVLStep step : originalList) {
				if (containsIgnoreCase(step.toString(), text)) {
					filteredList.add(step);
				}
			}
			// Rebuilding through populateChildListView also attaches the step click listener
			// again.
			populateChildListView(originalList, filteredList);
		}
		
    }
	/*
	 ********************************************* Procedure List View ********************************************* 
	 */
	private void setProcedureListViewAdapter(ArrayList<SDVLProcedure> originalList ,ArrayList<SDVLProcedure> filteredList) {
		// A null or empty list leaves the previous adapter in place.
		if(originalList == null || originalList.isEmpty()){
			return;
		}
		CustomListViewAdapter adapter = new CustomListViewAdapter(surfaceActivity,
				R.layout.list_content_text_count, originalList, filteredList);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Real taps turn sound back on, because highlightStep may have turned it
						// off.
						listView.setSoundEffectsEnabled(true);
						surfaceActivity.pauseStep();
						procItemSelected = (SDVLProcedure) listView.getAdapter()
								.getItem(position);
						// Set selected procedure with HighLighted row.
						procItemSelected.isUserSelected = true;
						((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
						((ListView) parent).smoothScrollToPosition(position);
						parent.clearFocus();
						// Must run before the steps check below, since it loads
						// selectedProcedureSteps from the tapped procedure.
						setProcedureSteps();
						// Index in the full list, for de-Highlighting this after search.
						selectedProcedureIndex = getProcedures() != null ? getProcedures().indexOf(procItemSelected) : -1;
						//Ensure that there is some steps exist for selected procedure.
						if (selectedProcedureSteps != null && !selectedProcedureSteps.isEmpty()) {
							// The surface view gets index 0, the first step id and the current
							// step before the list is swapped, so its state matches the step list
							// that appears.
							surfaceActivity.surfaceViewFragment.setSelectedStepIndex(0);
							SDVLStep firstStep = selectedProcedureSteps.iterator().next();
							firstStepId = firstStep.id;
							surfaceActivity.surfaceViewFragment.setFirstStepID(firstStepId);
							surfaceActivity.surfaceViewFragment.setCurrentStep(firstStep);
							// populate Child List view
							populateChildListView(selectedProcedureSteps,selectedProcedureSteps);
							//Show the comments of the first step
							surfaceActivity.surfaceViewFragment.displayComments(selectedProcedureSteps.iterator().next());
						}
						// Saves the procedure-level query before clearing the box, so
						// populateParentListView can restore it later; the box is cleared without
						// being submitted.
						setParentSearchText(getSearchText()); //Set it to save the search text typed.
						surfaceActivity.surfaceLeftFragment.inputSearch.setQuery("", false);
					}
				});
	}
	/*
	 ********************************************* Step List View ********************************************* 
	 */
	private void populateChildListView(ArrayList<SDVLStep> orignalList ,ArrayList<SDVLStep> filteredList) {
		setChildViewMode(true);
		CustomStepListViewAdapter stepRowAdapter = new CustomStepListViewAdapter(
				surfaceActivity, R.layout.list_content_steps, orignalList, filteredList);
		this.listView.setAdapter(stepRowAdapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				listView.setSoundEffectsEnabled(true);
				// Reloads the procedure's steps into the surface view on each tap, using
				// procItemSelected, which a procedure tap must already have set.
				setProcedureSteps();
				surfaceActivity.surfaceViewFragment.setFirstStepID(firstStepId);						
				SDVLStep itemSelectedStep = (SDVLStep) listView.getAdapter()
						.getItem(position);
				surfaceActivity.surfaceViewFragment.setCurrentStep(itemSelectedStep);
				((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
				((ListView) parent).smoothScrollToPosition(position);
				parent.clearFocus();
				//Call methods to implement the selected step.
				surfaceActivity.surfaceViewFragment.displayComments(itemSelectedStep);
				if(playStep){
					surfaceActivity.surfaceViewFragment.playStep(itemSelectedStep);
				}
				// The index is set from the step object only after the comments are shown and the
				// step is optionally played.
				surfaceActivity.surfaceViewFragment.setSelectedStepIndex(itemSelectedStep);
			}
		});
	}	

	/**
	 * User selected procedure's related steps.
	 */
	protected void setProcedureSteps() {
		// Needs procItemSelected to have been set by a procedure tap; if it is null, this line
		// throws.
		selectedProcedureSteps = this.procItemSelected.steps;
		surfaceActivity.surfaceViewFragment.setSelectedProcedureName(procItemSelected.name);
		surfaceActivity.surfaceViewFragment.setStepsForSelectedProcedure(selectedProcedureSteps);
		surfaceActivity.surfaceViewFragment.setProcedures(isProcedure);
	}
	public ArrayList<SDVLProcedure> getProcedures() {
		return procedures;
	}
	public void setProcedures(ArrayList<SDVLProcedure> procedures) {
		this.procedures = procedures;
	}
	public void setProcedure(boolean isProcedure) {
		this.isProcedure = isProcedure;
	}

	/**
	 * An empty query matches everything, including null content. A null query or empty content
	 * matches nothing. Content is localized before comparing, so search matches the names as
	 * displayed; for example, text "" returns true straight away.
	 */
	@Override
	public boolean containsIgnoreCase(String content, String text) {
		if(text !=null && text.isEmpty()){
			return true;
		}
		if ((content == null) || (text == null) || (content.isEmpty()) ) {
			return false;
		}
		return containsStringIgnoreCase(surfaceActivity.localizeValue(content), text);
	}

}
