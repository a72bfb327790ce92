/*
 * Shows a collapsible left panel with a TabHost of four list tabs: scene tree, parts, portfolios
 * and procedures. Each tab's fragment is created when the tab is first opened and is hidden or
 * shown after that. onCreateView must run first, because it stores the inflated view, the
 * action-bar buttons and the saved state that initialiseTabHost uses. initialiseTabHost then
 * registers the tabs, picks and loads a starting tab, and only then listens for tab changes. Every
 * tab switch updates instanceFragment, which the search box, the titles, the options button and
 * the parts popup menu all act on.
 */
package com.sap.ve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sap.ve.utils.ViewChildrenFinder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CollapsibleLeftPanelFragment extends Fragment implements TabHost.OnTabChangeListener, SearchView.OnQueryTextListener{
    
	private TabHost tabHost;

    private static final String PROCEDURES_TAB = "Procedures";
    private static final String PORTFOLIOS_TAB = "Portfolios";
    private static final String PARTS_TAB = "Parts";
    private static final String SCENE_TAB = "SceneTree";
    
    /**
     * The list fragment now on screen. It stays null until onTabChanged gets a known tag, so the
     * query callbacks check for null before using it.
     */
    protected SurfaceListFragment instanceFragment;
    
    private SurfaceActivity surfaceActivity;
    
    protected SearchView inputSearch;
    /**
     * Kept from onCreateView because initialiseTabHost runs later. It passes this bundle into each
     * TabInformation, and onTabChanged later uses it as the new fragment's arguments.
     */
    private Bundle savedInstanceState;
    /**
     * Both indices follow the order of the addTab calls in initialiseTabHost: scene 0, parts 1,
     * portfolios 2, procedures 3. Reordering those calls would disable the wrong tabs.
     */
    private static final int PROCEDURES_TAB_IDX = 3;
    private static final int PORTFOLIOS_TAB_IDX = 2;
    private PopupMenu popup;
    private ImageButton optionsButton;
    protected TextView titleText;
    protected Button titleButton;
    private View view;
    
    /**
     * Maps a Tab to a TabInformation object
    */
    private HashMap<String, TabInformation> mapTabInfo = new HashMap<String, TabInformation>();
    /**
     * Compared by reference with the looked-up tab, so selecting the tab already shown does
     * nothing.
     */
    private TabInformation previousTab;
    
 // onCreateView is called when the fragment layout is going to be displayed
    @Override
    public View onCreateView(
      LayoutInflater inflater, ViewGroup container, 
      Bundle savedInstanceState ) {
      
      super.onCreateView( inflater, container, 
        savedInstanceState );
      
      // we call this because we are returning the
      // container with the tabcontent id
      // to inflate the different view tabs
      view = inflater.inflate(
        R.layout.surface_left_panel_layout, container, false );
      
      
      // The hosting activity must be a SurfaceActivity. The title and options buttons come from
      // its custom action bar, not from this fragment's layout.
      surfaceActivity = (SurfaceActivity)this.getActivity();
      titleButton = (Button) surfaceActivity.getNewActionBar().findViewById(R.id.button_title);      
      optionsButton = (ImageButton) surfaceActivity.getNewActionBar().findViewById(R.id.partsOptionsButton);
      
      optionsButton.setOnClickListener( optionsButtonListener );
      
      inputSearch = (SearchView) view.findViewById( R.id.inputSearch);
      inputSearch.setOnQueryTextListener( this );
      inputSearch.setBackgroundColor( surfaceActivity.getResources().getColor( R.color.white) );
      // Keeps the search field expanded instead of collapsing it to an icon.
      inputSearch.setIconified( false );
      inputSearch.setIconifiedByDefault( false );
      inputSearch.setFocusable( false );
      // Searches the SearchView's child views for TextViews and makes their text black, so it
      // stays readable on the white background set above.
      List<TextView> txtViews = ViewChildrenFinder.findChildrenByClass( inputSearch, TextView.class );
      Iterator<TextView> iter = txtViews.iterator();
         while( iter.hasNext()){
        	 TextView txt = iter.next();
        	 txt.setTextColor( Color.BLACK );
         }
          
      this.savedInstanceState = savedInstanceState; 
      
      return view;
    }
    
    

    /**
    * Step 2: This is the stub of the onTabChanged callback we had
    * specified during the creation of the TabHost
    */
    @Override
    public void onTabChanged(String tag) {
    	
    	try {
    		
    	// An unknown tag gives null. The previous fragment is then still hidden, and
    	// instanceFragment keeps its old value.
    	TabInformation newTab = mapTabInfo.get( tag );
    	
      if(previousTab != newTab)    
      {
    	  FragmentManager fm = getFragmentManager();
    	  FragmentTransaction ft = fm.beginTransaction();    	  
    	  	
    	  if(previousTab != null && previousTab.getFragment() != null) 
    			  ft.hide( previousTab.getFragment( ) );    
    	  if(newTab != null)
    	  {
          // On the first visit the fragment is built from its class name, with the saved bundle as
          // arguments. It is added under the tab's tag so that addTab's findFragmentByTag can find
          // it again after the activity is recreated.
          if( newTab.getFragment() == null ) {
        	  newTab.setFragment( Fragment.instantiate( this.getActivity(), newTab.getFragmentClass().getName(), newTab.getSavedInstanceState() ) );
        	  ft.add( R.id.realtabcontent, newTab.getFragment(), newTab.getTag() );
          }
          else {
        	  // Attach undoes the detach that addTab applies to restored fragments, and show
        	  // undoes the hide from an earlier switch.
        	  ft.attach( newTab.getFragment() );
        	  ft.show( newTab.getFragment() );
        	  
        	  if( (newTab.getFragment() instanceof SurfacePartsListFragment) )
        	  {
        		  ((SurfacePartsListFragment)newTab.getFragment()).refreshConsumedAndVisibleParts();
        	  }
        	  ((SurfaceListFragment)newTab.getFragment()).refreshListView();
          }
          
          // The tab's fragment must be a SurfaceListFragment. Otherwise the cast throws, and the
          // catch below drops the whole switch before commit.
          instanceFragment = (SurfaceListFragment) newTab.getFragment();
    	  }
      
          // Restores the search text last used in this tab. Submitting it reapplies that filter to
          // the new instanceFragment through the query callbacks. An empty string is used when no
          // text was saved.
          inputSearch.setQuery( instanceFragment.getSearchText() != null ? instanceFragment.getSearchText() : "", true );
                 
          // These three calls read instanceFragment, so they must come after it has been updated
          // above.
          setBackButtonVisibilty();
          
          setOptionsMenuVisibility();
          
          setTitle();
         
          previousTab = newTab;
          
          ft.commit();
          // Applies the hide, add or show at once instead of on a later main-loop pass, so the new
          // tab's fragment is in place when this method returns.
          fm.executePendingTransactions();
      }
    	  
    	}catch(Exception e)
    	{
    		// Any failure is only printed. previousTab and the search text may already be updated
    		// while the transaction was never committed.
    		e.printStackTrace();
    	}
    }
    /**
     * Filters the current list on every keystroke and stores the text, so it comes back when the
     * user returns to this tab. Returning true marks the event as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
    	if(instanceFragment != null) {
	    	instanceFragment.searchView( newText );
	    	instanceFragment.setSearchText( newText );
    	}
		return true;
	}


	/**
	 * Same as a text change: a submitted query filters the list and is remembered for the tab.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		if(instanceFragment != null) {
			instanceFragment.searchView( query );
			instanceFragment.setSearchText( query );
		}
		return true;
	}

	
	/**
     * Step 1: We begin by getting a reference to our TabHost
     * and specifying the tab creation data. The currentTab
     * being set last ends up in front at the end of the tabs
     * creation
     */
    protected void initialiseTabHost() {
    	
        // Needs the view that onCreateView stored, so it can only run after that method.
        tabHost = (TabHost) view.findViewById( 
          android.R.id.tabhost );
        // setup() is required before adding tabs to a TabHost found by id.
        tabHost.setup();
        
        // The registration order fixes the tab indices that PORTFOLIOS_TAB_IDX and
        // PROCEDURES_TAB_IDX depend on.
        addTab( savedInstanceState, SCENE_TAB, R.drawable.tree_bar_button_item_2x, SceneTreeListFragment.class );
        addTab( savedInstanceState, PARTS_TAB, R.drawable.product_bar_button_item_2x, SurfacePartsListFragment.class );
        addTab( savedInstanceState, PORTFOLIOS_TAB, R.drawable.picture_bar_button_item_2x, PortfoliosListFragment.class );
        addTab( savedInstanceState, PROCEDURES_TAB, R.drawable.step_bar_button_item_2x,  ProceduresListFragment.class );
        
        ///If Procedures are available, switch to this tab
        if(surfaceActivity.getProcedureInfo().procedures != null && surfaceActivity.getProcedureInfo().procedures.size() != 0)
        {
        	// Called directly because the change listener is only registered at the end. Without
        	// this call, the starting tab's fragment would never be created.
        	onTabChanged(PROCEDURES_TAB);
        	tabHost.setCurrentTabByTag(PROCEDURES_TAB);
        	// With procedures present but no portfolios, the portfolios tab is disabled and its
        	// icon tinted dark gray with a MULTIPLY filter.
        	if(surfaceActivity.getProcedureInfo().portfolios == null || surfaceActivity.getProcedureInfo().portfolios.size() == 0)
        	{
        		tabHost.getTabWidget().getChildTabViewAt(PORTFOLIOS_TAB_IDX).setEnabled(false);
        		((ImageView) tabHost.getTabWidget().getChildTabViewAt(PORTFOLIOS_TAB_IDX).findViewById(android.R.id.icon)).setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
        	} 
        }        	
        else 
        { 	///If No Procedures but Portfolios are available, switch to Portfolios tab
        	// With no procedures, the procedures tab is always disabled. Portfolios is then the
        	// starting tab if it has entries.
        	if(surfaceActivity.getProcedureInfo().portfolios != null && surfaceActivity.getProcedureInfo().portfolios.size() != 0)
        	{
        		tabHost.getTabWidget().getChildTabViewAt(PROCEDURES_TAB_IDX).setEnabled(false);
        		((ImageView) tabHost.getTabWidget().getChildTabViewAt(PROCEDURES_TAB_IDX).findViewById(android.R.id.icon)).setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
        		onTabChanged(PORTFOLIOS_TAB);
            	tabHost.setCurrentTabByTag(PORTFOLIOS_TAB);
        	} 
        	///if No Procedures and Portfolios - switch to Parts tab and disable Procedures and Portfolios tabs.
        	else
            { 	
        		//Disable Procedures Tab
        		tabHost.getTabWidget().getChildTabViewAt(PROCEDURES_TAB_IDX).setEnabled(false);
        		//Change Color
        		((ImageView) tabHost.getTabWidget().getChildTabViewAt(PROCEDURES_TAB_IDX).findViewById(android.R.id.icon)).setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
        		
        		//Disable Portfolios Tab
        		tabHost.getTabWidget().getChildTabViewAt(PORTFOLIOS_TAB_IDX).setEnabled(false);
        		//Change Color
        		((ImageView) tabHost.getTabWidget().getChildTabViewAt(PORTFOLIOS_TAB_IDX).findViewById(android.R.id.icon)).setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
            	
	        	// The fallback when neither procedures nor portfolios exist: start on the parts
	        	// tab, with both of the other tabs disabled.
	        	onTabChanged(PARTS_TAB);
	        	tabHost.setCurrentTabByTag(PARTS_TAB);
            }
        }
        
        // Registered last, so the setCurrentTabByTag calls above don't trigger a second
        // onTabChanged for the same tab.
        tabHost.setOnTabChangedListener( this );
    }
    
    
    
    /**
     * Sets the menu option visibility
     */
    protected void setOptionsMenuVisibility()
    {
    	// The sort/filter button appears only for the parts list at its top level, not in child
    	// view mode. In that case the action bar is rebuilt in its expanded form.
    	if(instanceFragment instanceof SurfacePartsListFragment && !instanceFragment.isChildViewMode()) 
  		{
  			optionsButton.setVisibility(View.VISIBLE);
  			displayCustomActionBar(true);
  		}
  	 else
  			optionsButton.setVisibility(View.GONE);      	    	
    }
    

    /**
     * Inflates a new action-bar layout on every call and installs it as the activity's custom
     * view. True lays it out for the expanded panel and false for the collapsed one. All offsets
     * are fractions of the screen width.
     */
    public void displayCustomActionBar(boolean panelVisibilityStatus) 
    {
    	boolean isPartsFragment = false;
    	if(instanceFragment instanceof SurfacePartsListFragment && !instanceFragment.isChildViewMode()) 
   			isPartsFragment = true; 

    	LayoutInflater inflator = surfaceActivity.getLayoutInflater();
	
    	ActionBar actionBar;
    	View vg = inflator.inflate(R.layout.newactionbar, null);
    	    	
    	View newActionFragmentLayout = vg.findViewById(R.id.newAction_frame_layout);
    	TextView tv = (TextView) vg.findViewById(R.id.childViewTitleBar);
    	// A local button from the newly inflated layout, not the optionsButton field set in
    	// onCreateView.
    	ImageButton optionsButton = (ImageButton) vg.findViewById(R.id.partsOptionsButton);
    	View actionBarWindowSeparator = vg.findViewById(R.id.windowSeparator);
    	
    	DisplayMetrics displayMetrics = new DisplayMetrics();
    	surfaceActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    	// Example with a 1200-pixel-wide display: frame padding 0.33*1200 = 396, child title max
    	// width 198, title button max width 178, window title margin 0.17*1200 = 204.
    	float actionBarWidth = displayMetrics.widthPixels;

    	
    	TextView textviewTitleBar = (TextView) vg.findViewById(R.id.textViewTitleBar);
    	// The window title is the VDS file name without its extension.
    	textviewTitleBar.setText(Utils.removeFileExtension(surfaceActivity.getVdsFileName()));    	
    	ImageButton imgButton = (ImageButton) vg.findViewById(R.id.leftMenuExpand);
    		
    	if(panelVisibilityStatus)    
    	{
    		actionBarWindowSeparator.setVisibility(View.VISIBLE);
    		
    		///The options menu must only be displayed in parts tab
    		if(isPartsFragment) //if Parts mode
        	{  	 
	    		// Only the parts list at its top level gets the options button here, placed at a
	    		// margin that is a fraction of the width.
	    		optionsButton.setVisibility(View.VISIBLE);
	    		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)optionsButton.getLayoutParams();
	    		params.setMargins((int) (actionBarWidth * FileConstants.SORT_BUTTON_MARGIN), 0, 0, 0);
	        	optionsButton.setLayoutParams(params); //causes layout update
	    		optionsButton.setBackgroundColor( Color.TRANSPARENT );
	    		optionsButton.setOnClickListener(optionsButtonListener);
        	}  	 
        	else 
			{
        		optionsButton.setVisibility( View.GONE );
			}
    			
    		
    		newActionFragmentLayout.setPadding((int)(actionBarWidth * 0.33),0, 0, 0);
    		
    		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)tv.getLayoutParams();
        	params.setMargins((int) (actionBarWidth * FileConstants.LEFT_FRAGMENT_TITLE_MARGIN), 0, 0, 0);
        	
    		tv.setVisibility(View.VISIBLE);
        	tv.setMaxWidth((int)(actionBarWidth * 0.33 / 2));
            // Applies to the titleButton field from onCreateView and makes it 20 pixels narrower
            // than the child title.
            titleButton.setMaxWidth(((int)(actionBarWidth * 0.33 / 2)) - 20);
        	
    		tv.setText(surfaceActivity.getChildViewTitle());
    		// While the panel is expanded, the toggle shows the collapse icon; the else branch
    		// shows the expand icon.
    		imgButton.setImageResource(R.drawable.left_menu_collapse_2x); // for collapsing
    		  params = (FrameLayout.LayoutParams)textviewTitleBar.getLayoutParams();
    		  params.setMargins((int) (actionBarWidth * 0.17), 0, 0, 0);
    		  textviewTitleBar.setLayoutParams(params);    		
    	}
    	else
    	{
    		// Collapsed layout: the separator and child title are hidden, and the window title
    		// moves to the WINDOW_TITLE_MARGIN fraction of the width.
    		actionBarWindowSeparator.setVisibility(View.GONE);
    		
    		tv.setVisibility(View.GONE);
    		imgButton.setImageResource(R.drawable.left_menu_expand_2x); // for expanding
    		  FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)textviewTitleBar.getLayoutParams();
    		  params.setMargins((int) (actionBarWidth * FileConstants.WINDOW_TITLE_MARGIN), 0, 0, 0);
    		  textviewTitleBar.setLayoutParams(params);
    		
    	}
    	
    	actionBar = surfaceActivity.getActionBar();
    	// Wraps content, aligned to the left and centered vertically in the action bar.
    	ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
    	    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
    	actionBar.setCustomView(vg,lp);

	}

    
    /**
     * Builds a new popup on every click, so the checked filter and sort items reflect the
     * activity's current settings.
     */
    private View.OnClickListener optionsButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	
			createPopupMenu(v);
			popup.show();
			
		}
		
	};
    
	/**
	 * Creates a tab with an icon and no label. Its TabInformation holds the tag, the fragment
	 * class and the saved bundle, and is stored by tag for onTabChanged to look up. A repeated tag
	 * would replace the earlier map entry.
	 */
	private void addTab(Bundle savedState, String tabTag, int iconId, Class fragType) {
		 TabHost.TabSpec tabSpec;
	     tabSpec = tabHost.newTabSpec( tabTag );
	     tabSpec.setIndicator( "", getResources().getDrawable( iconId ) );

	     TabInformation tabInfo = new TabInformation( tabTag, fragType, savedState );
	     
	     this.addTab( getActivity(), tabHost, tabSpec, tabInfo );
	     this.mapTabInfo.put( tabInfo.getTag(), tabInfo );  
	}
    
    
   /** 
    *Initialize the Tab by Setting Tab Spec to the Intent
    */
    private void addTab(Activity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInformation tabInfo) {
    // Attach a Tab view factory to the spec
		tabSpec.setContent( new TabFactory(activity ) );
		String tag = tabSpec.getTag();

		// Check to see if we already have a fragment for this tab, probably
		// from a previously saved state. If so, deactivate it, because our
		// initial state is that a tab isn't shown.
		 
		tabInfo.setFragment(getFragmentManager().findFragmentByTag(tag));
		// The fragment found here is kept in tabInfo, so onTabChanged attaches and shows it instead
		// of creating another one.
		if(tabInfo.getFragment() != null && !tabInfo.getFragment().isDetached())
		{
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.detach(tabInfo.getFragment());
			ft.commit();
			// Applied now, so the attach in onTabChanged builds the view again from the loaded scene.
			fm.executePendingTransactions();
		}
		// The tab is added only after any restored fragment has been detached above.
		tabHost.addTab( tabSpec );
    }
    
    
    /**
     * In child view mode, the activity's child title, its button and its own action bar take over.
     * Otherwise this fragment rebuilds the expanded action bar. For the parts list, this can be
     * the second rebuild in one tab switch.
     */
    private void setTitle() {
		
		if(instanceFragment.isChildViewMode())
		{
			surfaceActivity.setChildViewButtonTitle(instanceFragment.getTitle());
			surfaceActivity.setChildViewTitle(instanceFragment.getChildListTitle());
			surfaceActivity.displayCustomActionBar(true, false, true);
			surfaceActivity.getChildViewButton().setOnClickListener(instanceFragment.getButtonOnClickListener());
		} else 	{
			surfaceActivity.setChildViewTitle(instanceFragment.getTitle());
			displayCustomActionBar(true);
		} 
	}

    /**
     * Uses the same child-view test as setTitle. Outside child mode, the title button is hidden.
     */
    private void setBackButtonVisibilty() {		
		
		//Focus back button upon selecting tabs
		
		if(instanceFragment.isChildViewMode())
		{
			surfaceActivity.setChildViewButtonTitle(instanceFragment.getTitle());
			surfaceActivity.displayCustomActionBar(true, false, true);
			surfaceActivity.getChildViewButton().setOnClickListener(instanceFragment.getButtonOnClickListener());
		} else 	{
			titleButton.setVisibility(View.GONE);
		}
	}
    

    /**
     * Inflates the parts options menu and prefixes each top-level title with "< ". The click
     * handler writes the chosen filter or sort order into the activity's fields.
     */
    private void createPopupMenu(View v) {
    	//creating a popupmenu
    	popup = new PopupMenu(surfaceActivity,v);
    	popup.getMenuInflater().inflate(R.menu.parts_options_menu,popup.getMenu());

    	Menu menu = popup.getMenu();

    	int i=0;
    	// menu.size() counts top-level items only, so submenu entries keep their titles.
    	while(i < menu.size()){
    		MenuItem menuItem = menu.getItem(i);
    		menuItem.setTitle("< "+menuItem.getTitle());
    		i++;
    	}

    	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
    		@Override
    		public boolean onMenuItemClick(MenuItem item)
    		{
    			switch(item.getItemId()){
    			// Each filter or sort choice sets the activity field first. checkOptionsItem then
    			// decides whether to reload the list.
    			case R.id.partListFilterConsumed: surfaceActivity.partListFilter = DVLTypes.DVLPARTSLISTTYPE.CONSUMED_BY_STEP;
    							checkOptionsItem(item);
    							break;
    			case R.id.partListFilterVisible: surfaceActivity.partListFilter = DVLTypes.DVLPARTSLISTTYPE.VISIBLE;
								checkOptionsItem(item);
								break;
    			case R.id.partListFilterAll: surfaceActivity.partListFilter = DVLTypes.DVLPARTSLISTTYPE.ALL;
								checkOptionsItem(item);
			break;
    			// Clicking the submenu parent marks the currently active filter before the submenu
    			// opens. partListSort below does the same for sorting.
    			case R.id.partListFilter: switch(surfaceActivity.partListFilter){
    					case ALL: item.getSubMenu().findItem(R.id.partListFilterAll).setChecked(true);
    					          break;
    					case VISIBLE: item.getSubMenu().findItem(R.id.partListFilterVisible).setChecked(true);
                        			  break;
    					case CONSUMED_BY_STEP: item.getSubMenu().findItem(R.id.partListFilterConsumed).setChecked(true);
            		                           break;
    			}
    			           break;
    			    			    			    			
    			case R.id.partNameSortAsc: surfaceActivity.partListSorting = DVLTypes.DVLPARTSLISTSORT.NAME_ASCENDING;
    								checkOptionsItem(item);
    								break;
    			case R.id.partNameSortDesc: surfaceActivity.partListSorting = DVLTypes.DVLPARTSLISTSORT.NAME_DESCENDING;
				    				checkOptionsItem(item);
				    				break;
    			case R.id.partQtySortAsc: surfaceActivity.partListSorting = DVLTypes.DVLPARTSLISTSORT.COUNT_ASCENDING;
				    	checkOptionsItem(item);
				break;
    			case R.id.partQtySortDesc: surfaceActivity.partListSorting = DVLTypes.DVLPARTSLISTSORT.COUNT_DESCENDING;
				    	checkOptionsItem(item);
				break;
    			case R.id.partListSort: switch(surfaceActivity.partListSorting){
					case NAME_ASCENDING: item.getSubMenu().findItem(R.id.partNameSortAsc).setChecked(true);
   		                                 break;
					case NAME_DESCENDING: item.getSubMenu().findItem(R.id.partNameSortDesc).setChecked(true);
                                          break;
					case COUNT_ASCENDING: item.getSubMenu().findItem(R.id.partQtySortAsc).setChecked(true);
   		                                  break;
					case COUNT_DESCENDING: item.getSubMenu().findItem(R.id.partQtySortDesc).setChecked(true);
                                           break;
				}
    			           break;
    			}
    			
    			// Every click counts as handled, including ids not listed above.
    			return true;  
    		}    		
    		});
    }
    
    
    /**
     * A checked item is only unchecked and the list is not reloaded, even though the activity
     * field was already set. An unchecked item reloads the parts list and is then checked. The
     * cast relies on the parts tab being active, which is the only case where the options button
     * is visible.
     */
    private void checkOptionsItem(MenuItem item){
		if(item.isChecked())
		{
			item.setChecked(false);
		}
		else
		{
			((SurfacePartsListFragment)instanceFragment).populateParentListView();

			item.setChecked(true);
		}
	}
}
