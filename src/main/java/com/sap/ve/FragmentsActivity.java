/*
 * Hosts a four-tab file browser (documents, favorites, history, cloud) in which each tab change
 * swaps a fragment into R.id.realtabcontent, and instanceFragment names the fragment last
 * attached, on which the options menu, dialogs and search all act. The options menu toggles
 * between browse mode and an edit mode (isEdit) for deleting files and moving them into
 * collections, using numbered managed dialogs backed by a FileDataSource database. A file observer
 * on the app's external files folder and a local broadcast receiver for cloud loading both trigger
 * grid refreshes. The static loadCloud and tabTag values outlive any one instance. tabWindow must
 * be set through initialiseTabHost or setTabWindow before onStart, because onStart and the menu
 * code read it.
 */
package com.sap.ve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sap.ve.database.FileDataSource;
import com.sap.ve.database.FolderDetails;
import com.sap.ve.utils.IObserver;
import com.sap.ve.utils.LogWriter;
import com.sap.ve.utils.ViewerFileObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * FileConstants supplies the shared constants used throughout, and IObserver is the interface
 * through which ViewerFileObserver calls onFileObserved.
 */
public class FragmentsActivity extends Activity implements TabHost.OnTabChangeListener, FileConstants, IObserver{

	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog, so each value
	 * must stay distinct.
	 */
	protected static final int RENAME_COLLECTION = 4;
	protected static final int ADD_EMPTY_COLLECTION = 1;
	protected static final int ADD_COLLECTION_WITH_FILE = 2;
	protected static final int DELETE_FILE = 3;
	/**
	 * Tab tags double as fragment tags in the FragmentManager, which is how findFragmentByTag
	 * finds each tab's fragment later.
	 */
	protected static final String DOCUMENTS_TAB = "DOCUMENTS_TAB";
	protected static final String HISTORY_TAB = "HISTORY_TAB";
	protected static final String FAVORITES_TAB = "FAVORITES_TAB";
	protected static final String CLOUD_TAB = "CLOUD_TAB";
	/**
	 * Static, so a finished cloud load is remembered across activity instances for the life of the
	 * process; only DownloadStateReceiver sets it, and while it is false every switch to the cloud
	 * tab starts CloudIntentService.
	 */
	private static boolean loadCloud = false;
	/**
	 * Static tab to reselect in onStart, starting at the documents tab.
	 */
	private static String tabTag = DOCUMENTS_TAB;
	private TabHost tabWindow;
	protected TextView titleView;
	/**
	 * Set only by onTabChanged, so it is null until the first tab change; the search listener,
	 * menu state and every dialog work on it.
	 */
	protected BarFragment instanceFragment;
	private ImageButton infoButton;
	private boolean childCloud = false;
	private String childFolderName;
	private List<String> childfolderFileList;
	private String cloudFileTitle;
	/**
	 * Replaced in onCreate by the CURRENT_FILE intent extra when that extra is non-empty.
	 */
	private String currentFile = "";
	private ViewerFileObserver viewerFileObserver;
	public static final int progress_bar_type = 0;
	private boolean connectionBroken = false;
	private PopupMenu popup;
	private MenuItem version;
	ImageView my_image;

	/**
	 * Maintains extra information of the tab being viewed
	 */
	private HashMap<String, TabInformation> mapTabInfo = new HashMap<String, TabInformation>();
	/**
	 * Tab whose fragment is attached now; onTabChanged compares it by reference with the new tab,
	 * and DownloadStateReceiver reads its tag.
	 */
	private TabInformation previousTab = null;
	private boolean childCollection;

	//Menu Items
	private MenuItem sort, edit, delete, add, collection, unSelectAll,
	selectAll,removeFromExisting, moveToExisting, moveToNew;
	private MenuItem searchMenuItem;
	private MenuItem renameCollectionItem;
	private MenuItem back;
	/**
	 * True while the menu is in edit mode (Done title, delete and collection actions); tab changes
	 * and saveFragment clear it.
	 */
	private boolean isEdit = false;

	/**
	 * Search dialog
	 */
	private SearchView searchView;

	/**
	 * Holds only the dialog from showTitleAndMessageDialog, so onDestroy can close it.
	 */
	private AlertDialog  alertDialog;
	DownloadStateReceiver mDownloadStateReceiver;
	/**
	 * Query text carried across menu rebuilds and pauses: it is read from searchView before that
	 * view is replaced, then written back into the new one.
	 */
	private String searchQuery = "";
	private boolean isSearchHasInput = false;
	private boolean selectUnselectDisable = false;

	private void showTitleAndMessageDialog (Context context, String title, String message) {

		alertDialog = ErrorMessageDialog.showTitleAndMessageDialog(this, title, message);
		alertDialog.show();
	}

	/************************************************************************
	 * Connection error dialog
	 * @param context
	 ************************************************************************/
	private void showConnectionError(Context context) {
		// The dialog is not cancelable, so only OK closes it; it is kept in a local variable, not
		// in the alertDialog field.
		LayoutInflater inflaterr = LayoutInflater.from(this);
		//inflate the custom layout for our window
		View mainLayout = inflaterr.inflate(R.layout.connection_error, null);
		//create a dialog window builder
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		//set our custom window layout to be used
		builder.setView(mainLayout).setCancelable(false)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Do nothing
			}
		});
		//create the dialog window
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

	private Intent dataIntent;
	private int resultVal;


	private boolean showError;
	/**
	 * A new PopupMenu is built on every click and anchored to the tapped view, so the version
	 * title is read again each time.
	 */
	private View.OnClickListener infoButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			createPopupMenu(v);

			popup.show();
		}
	};
	private MenuItem mobileDocs;

	/**
	 * Shows a progress dialog
	 */
	public void showWaitDialog(){
		((VEViewerApplication)getApplication()).createWaitDialog(this);
	}

	/**
	 * Starts Progress Dialog
	 */
	public void runShowWaitDialog() {
		// Lets a background thread ask for the wait dialog; runOnUiThread runs it at once when
		// already on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				showWaitDialog();
			}
		});
	}

	protected void createPopupMenu(View v) {
		popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.information_menu, popup.getMenu());
		version = popup.getMenu().findItem(R.id.Version);
		try {
			// The title becomes the localized label, a colon and the versionName from
			// PackageManager; if the package cannot be found, a fixed text is used instead.
			version.setTitle(getResources().getString(R.string.InformationPopover_Version) + ": " + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			version.setTitle("Version: Unknown");
		}
		//registering popup with OnMenuItemClickListener
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

			// Each help entry opens WebViewerActivity with a different HTML file constant; any
			// other item, Version included, only returns true.
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.navigation:
					startWebViewerActivity(NAVIGATION_FILE);
					break;
				case R.id.Help:
					startWebViewerActivity(HELP_FILE);
					break;
				case R.id.About:
					startWebViewerActivity(ABOUT_FILE);
					break;
				case R.id.License:
					startWebViewerActivity(LICENSE_FILE);
					break;
				}
				return true;
			}
		});
	}

	public Intent getDataIntent() {
		return dataIntent;
	}

	public void setDataIntent(Intent dataIntent) {
		this.dataIntent = dataIntent;
	}

	public int getResultVal() {
		return resultVal;
	}

	public void setResultVal(int resultVal) {
		this.resultVal = resultVal;
	}

	public boolean isShowError() {
		return showError;
	}

	public void setShowError(boolean showError) {
		this.showError = showError;
	}

	public boolean isSelectUnselectDisable() {
		return selectUnselectDisable;
	}

	public void setSelectUnselectDisable(boolean selectUnselectDisable) {
		this.selectUnselectDisable = selectUnselectDisable;
	}

	public FileDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(FileDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * TabHost.
	 */
	protected TabHost getTabWindow() {
		return tabWindow;
	}

	protected void setTabWindow(TabHost tabWindow) {
		this.tabWindow = tabWindow;
	}

	private FileDataSource dataSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Replaces the default handler for every thread in the process: an uncaught error is
		// written twice through LogWriter, first as text and then as the throwable, and the
		// process exits with status 0.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				LogWriter.getLogWriter("ERROR","FragmentsActivity").logError(throwable.toString());
				LogWriter.getLogWriter("ERROR","FragmentsActivity").logError(throwable);
				System.exit(0);

			}
		});

		
		mDownloadStateReceiver = new DownloadStateReceiver();

		displayCustomGridActionBar();

		// Watches the viewer folder under the app's external files directory and reports events to
		// onFileObserved; watching starts here and again in onResume, and stops in onPause.
		viewerFileObserver = new ViewerFileObserver(
				getApplicationContext().getExternalFilesDir(null)
				+ "/3D VE Viewer//");
		viewerFileObserver.registerObserver(this);
		viewerFileObserver.startWatching();

		// Open the database
		dataSource = FileDataSource.createDataSource(getApplicationContext());

		// The database is opened before the layout and before any tab fragment exists, so
		// fragments can reach it through getDataSource.
		dataSource.open();
		setContentView(R.layout.tabs_layout);

		String canceled = getIntent().getStringExtra(RESULT_CANCELED_EVENT);
		if (canceled != null && !canceled.isEmpty())
		{
			// With RESULT_CANCELED the dialog appears whenever the intent has
			// both a title and a message.
			showAlertDialog(Activity.RESULT_CANCELED, getIntent());
			// Setting the extra to an empty string keeps the dialog from appearing again when this
			// same intent object is read later.
			getIntent().putExtra(RESULT_CANCELED_EVENT, "");
		}

		//		Open the intent and find the filename
		String currentFile = getIntent().getStringExtra("CURRENT_FILE");
		if (currentFile != null && !currentFile.isEmpty())
		{
			this.setCurrentFile(currentFile);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// tabWindow is read here before anything else, so it must already be set.
		Log.i("FragmentsActivity", String.format("onStart %s (%s)", tabWindow.getCurrentTabTag(), searchQuery));

		// setCurrentTabByTag fires onTabChanged only when the stored tab differs from the one
		// shown; initialiseTabHost handles the documents case.
		getTabWindow().setCurrentTabByTag(getTabTag());
		if (instanceFragment instanceof HistoryBarFragment)
		{
			// The history grid is reloaded on every start and then filtered again by the query
			// kept from the last pause.
			instanceFragment.refreshGridView();

			// re-apply the search query kept from the last pause
			if (!searchQuery.isEmpty())
			{
				((HistoryBarFragment) instanceFragment).doSearchQuery(searchQuery);
			}
		} 
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i("FragmentsActivity", String.format("onResume %s", tabWindow.getCurrentTabTag()));

		viewerFileObserver.startWatching();

		IntentFilter statusIntentFilter = new IntentFilter(
				IntentConstant.BROADCAST_ACTION);

		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		// LocalBroadcastManager delivers only broadcasts sent within this process. Registered
		// here, as the counterpart of the unregister in onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mDownloadStateReceiver, statusIntentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.i("FragmentsActivity", String.format("onPause %s", tabWindow.getCurrentTabTag()));

		viewerFileObserver.stopWatching();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadStateReceiver);
		if (searchView != null)
		{
			// The typed query is kept so that onStart and the next onCreateOptionsMenu can restore
			// it.
			searchQuery = searchView.getQuery().toString();
			isSearchHasInput = false;
			searchView.clearFocus();
		}
	}

	/**
	 * Creates the custom grid view ActionBar.
	 */
	private void displayCustomGridActionBar() {
		// The standard title and home icon are replaced by the inflated newactionbar_grid_view
		// layout.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.grid_view_selector));

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float width = displaymetrics.widthPixels;

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		View customNav = getLayoutInflater().inflate(
				R.layout.newactionbar_grid_view,
				null);
		infoButton = (ImageButton) customNav.findViewById(R.id.partsOptionsButton);
		infoButton.setOnClickListener(infoButtonListener);
		titleView = (TextView) customNav.findViewById(R.id.grid_view_title);
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView
				.getLayoutParams();
		// The left margin places the title at a third of the screen width; for example, a
		// 1080-pixel display gives (int)(1080 * 0.33) = 356 pixels.
		params.setMargins((int)(width * 0.33), 0, 0, 0);

		// this screen uses a "custom" action bar item, which is just a view:
		getActionBar().setCustomView(customNav,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		mDownloadStateReceiver = new DownloadStateReceiver();

	}

	/**
	 * Initialize the tab host
	 */
	protected void initialiseTabHost(Bundle args) {
		// setup() must run before any addTab, and the order of the addTab calls below is the order
		// of the tab indicators.
		tabWindow = (TabHost) findViewById(android.R.id.tabhost);
		tabWindow.setBackground(getResources().getDrawable(R.drawable.grid_view_fr_selector));
		tabWindow.setup();

		addTab(args, DOCUMENTS_TAB, R.drawable.documents_barbuttonitem2x_n);
		addTab(args, FAVORITES_TAB, R.drawable.favorite_barbuttonitem2x_n);
		addTab(args, HISTORY_TAB, R.drawable.history_barbuttonitem2x_n_n);
		addTab(args, CLOUD_TAB, R.drawable.cloud_barbuttonitem2x_n);

		// TabHost selects the first tab without a callback, and the listener is not registered
		// yet, so the documents fragment is attached by calling onTabChanged directly; any other
		// stored tag is reached through setCurrentTabByTag in onStart.
		if(getTabTag().equals(DOCUMENTS_TAB)) {
			onTabChanged(DOCUMENTS_TAB);
		}

		tabWindow.setOnTabChangedListener(this);

	}
	/**
	 * Add a tab to the tab host
	 * @param tag - tab tag.
	 * @param icon - Drawable of the icon.
	 * @param args - arguments passed if they exist.
	 */

	protected void addTab(Bundle args, String tag, int icon) {
		// A tag other than the four constants leaves the fragment class null.
		Class fragmentClass = null;
		if(tag.equals(DOCUMENTS_TAB)) {
			fragmentClass = DocumentsBarFragment.class;
		} else if(tag.equals(FAVORITES_TAB)) {
			fragmentClass = FavoritesBarFragment.class;
		} else if(tag.equals(HISTORY_TAB)) {
			fragmentClass = HistoryBarFragment.class;
		} else if(tag.equals(CLOUD_TAB)) {
			fragmentClass = CloudBarFragment.class;
		}
		TabHost.TabSpec tabSpec = tabWindow.newTabSpec(tag);
		// The indicator has no label, only the icon.
		tabSpec.setIndicator("", getResources().getDrawable(icon));

		TabInformation tabInfo = new TabInformation(tag, fragmentClass, args);
		this.addTab(this,  tabWindow, tabSpec, tabInfo);

		//Add to maps
		mapTabInfo.put(tabInfo.getTag(), tabInfo);
	}

	/**
	 * Create a tab to store information about tab tag and fragment class. 
	 * @param activity,
	 * @param tabHost,
	 * @param tabSpec
	 * @param tabInfo
	 */
	protected void addTab(FragmentsActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInformation tabInfo) {
		// TabFactory supplies the TabHost content, while each tab's fragment is placed in
		// R.id.realtabcontent by onTabChanged.
		tabSpec.setContent(new TabFactory(activity));
		String tag = tabSpec.getTag();

		// A fragment with this tag exists already when the FragmentManager has restored it. It is
		// detached so that only the fragment chosen by onTabChanged is shown, and
		// executePendingTransactions applies that before the tab is added.
		tabInfo.setFragment(activity.getFragmentManager().findFragmentByTag(tag));
		if(tabInfo.getFragment() != null && !tabInfo.getFragment().isDetached()) {
			FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

			addArgumentsToFragment(tabInfo);

			ft.detach(tabInfo.getFragment());
			ft.commit();
			activity.getFragmentManager().executePendingTransactions();
		}
		tabHost.addTab(tabSpec);
	}

	protected void addArgumentsToFragment(TabInformation parentTabInfo) {

	}

	/**
	 * OnTabChangeListener.
	 * Simulate the fragment life cycle when tab change is event occurs.
	 * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
	 */
	public void onTabChanged(String tag) {
		// The tag is stored statically so that onStart reselects this tab.
		VisualEnterpriseMainActivity.setTabTag(tag);
		// loaded becomes true only on the cloud tab once loadCloud is set, and it decides which
		// arguments a newly created cloud fragment gets.
		boolean loaded = false;
		if (tag.equals(HISTORY_TAB)) {
			disableSortOption();
		}
		else if(tag.equals(CLOUD_TAB)){

			if(!loadCloud){
				disableSortOption();
				// The service's status comes back through DownloadStateReceiver, which sets
				// loadCloud and calls this method again if the cloud tab is still shown.
				startService(new Intent(FragmentsActivity.this, CloudIntentService.class));
			}
			else{
				loaded = loadCloud;
			}
		}else {
			if (sort != null) {
				enableSortOption();
			}
			loaded = false;
		}
		// save the state of the current fragment
		saveFragment(tabWindow.getCurrentTabTag());
		TabInformation newTab = mapTabInfo.get(tag);
		// If a new tab is selected or the cloud tab has finished loading
		if(previousTab != newTab || (tag.equals(CLOUD_TAB) && loadCloud)) {
			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
			// Detaching rather than removing keeps the outgoing fragment in the FragmentManager,
			// so a later visit reattaches it instead of creating a new one.
			if(previousTab != null && previousTab.getFragment() != null)
				ft.detach(previousTab.getFragment());
			if(newTab != null) {
				if(newTab.getFragment() == null) {
					// The tab's saved state bundle becomes the new fragment's arguments; the cloud
					// branches below replace it with a LoadStatus bundle.
					newTab.setFragment(Fragment.instantiate(this,
							newTab.getFragmentClass().getName(), newTab.getSavedInstanceState()));
					if(tag.equalsIgnoreCase(CLOUD_TAB) && loaded){
						Bundle bundle = new Bundle();
						// STATE_ACTION_COMPLETE is the "loading finished" status handled by
						// DownloadStateReceiver. 0 marks a load that is still pending.
						bundle.putInt("LoadStatus", IntentConstant.STATE_ACTION_COMPLETE);
						// Inside a child cloud folder, the fragment also receives the folder name
						// and its file list; the cast requires the stored list to be an ArrayList.
						if(isChildCloud()){
							bundle.putString(CHILD_CLOUD_TAB, "true");
							bundle.putString(FOLDER_NAME, getChildFolderName());
							bundle.putStringArrayList(FILE_NAME, (ArrayList<String>) getChildfolderFileList());
						}
						newTab.getFragment().setArguments(bundle);
					}
					else if(tag.equalsIgnoreCase(CLOUD_TAB) && !loadCloud){
						Bundle bundle = new Bundle();
						bundle.putInt("LoadStatus", 0);
						newTab.getFragment().setArguments(bundle);
					}
					else{
						addArgumentsToFragment(newTab);						
					}

					// The fragment is added under its tab tag, which later findFragmentByTag calls
					// rely on.
					ft.add(R.id.realtabcontent, newTab.getFragment(), newTab.getTag());
				} else {

					// On the cloud reload path previousTab equals newTab, so ft already holds a
					// detach of this same fragment, and its existing arguments are marked complete
					// before it is reattached.
					if(tag.equalsIgnoreCase(CLOUD_TAB) && loadCloud){
						Bundle bundle = new Bundle();
						bundle.putInt("LoadStatus", IntentConstant.STATE_ACTION_COMPLETE);
						Bundle bundle1 = newTab.getFragment().getArguments();
						if(bundle1 != null)
						{
							bundle1.putInt("LoadStatus", IntentConstant.STATE_ACTION_COMPLETE);
						}
						// The detach runs on its own first: a detach and an attach of the same
						// fragment in one transaction keep its old view (the spinner).
						ft.commit();
						this.getFragmentManager().executePendingTransactions();
						ft = this.getFragmentManager().beginTransaction();
					}
					ft.attach(newTab.getFragment());
				}

				// From here on, menu actions and dialogs target this fragment.
				instanceFragment = (BarFragment) newTab.getFragment();
			}
			previousTab = newTab;
			// Menu items exist only after onCreateOptionsMenu has run; this returns them to browse
			// mode.
			if (sort != null) {
				sort.setVisible(true);
				edit.setTitle(getResources().getString(R.string.FileBrowser_Edit));
				delete.setVisible(false);
				add.setVisible(false);
				collection.setVisible(false);
				searchMenuItem.setVisible(true);
				infoButton.setVisibility(View.VISIBLE);
				mobileDocs.setVisible(true);
				back.setVisible(this instanceof VisualEnterpriseChildActivity && !isEdit);
			}

			ft.commit();
			// The transaction is applied at once, so the fragment is in place before
			// invalidateOptionsMenu rebuilds the menu for it.
			this.getFragmentManager().executePendingTransactions();
			isEdit = false;
			invalidateOptionsMenu();
		}
	}
	//end onTabChanged

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("FragmentsActivity", String.format("onCreateOptionsMenu edit=%s", isEdit ? "true" : "false"));
		try {
			// The old SearchView is about to be replaced by a freshly inflated one, so its text is
			// saved first.
			if (searchView != null)
			{
				searchQuery = searchView.getQuery().toString();
				isSearchHasInput = false;
				searchView.clearFocus();
			}
			// Every invalidateOptionsMenu inflates the whole menu again, so all item fields are
			// reassigned here.
			new MenuInflater(this).inflate(R.menu.option, menu);
			sort = menu.findItem(R.id.sort);
			edit = menu.findItem(R.id.editMenu);
			delete = menu.findItem(R.id.delete);
			add = menu.findItem(R.id.add);
			searchMenuItem = menu.findItem(R.id.action_search);
			mobileDocs = menu.findItem(R.id.mobileDocs);
			back = menu.findItem(R.id.backMenu);
			back.setVisible(this instanceof VisualEnterpriseChildActivity && !isEdit);
			collection = menu.findItem(R.id.collection);
			moveToExisting = menu.findItem(R.id.moveToExisting);
			removeFromExisting = menu.findItem(R.id.removeCollection);
			moveToNew = menu.findItem(R.id.newCollection);
			renameCollectionItem = menu.findItem(R.id.rename);
			selectAll = menu.findItem(R.id.selectAll);
			unSelectAll = menu.findItem(R.id.unselectAll);

			// no search field while editing
			searchView = isEdit ? null : (SearchView) searchMenuItem.getActionView();
			if (searchView != null)
			{
				SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				// The listener is bound to the fragment attached now; because tab changes call
				// invalidateOptionsMenu, it is rebound to each new fragment.
				SearchListener listener = new SearchListener(instanceFragment, searchView);
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
				searchView.setOnQueryTextListener(listener);
				searchView.setQuery(searchQuery, false);
				// The search field collapses to its icon only when no query is stored; otherwise
				// it stays open and shows the restored text.
				searchView.setIconified(searchQuery.isEmpty() && !isSearchHasInput);
				if (!isSearchHasInput)
				{
					searchView.clearFocus();
				}
			}
		} catch (Throwable e) {
			// Any failure while the menu is built is only printed, and because true is still
			// returned, the partly built menu is shown.
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Updates edit-mode items after the selection changes. Moving to an existing collection needs
	 * both enabled and a non-empty list; for example, enabled=true with an empty list turns on
	 * delete and move-to-new but not move-to-existing.
	 */
	public void enableFileEdit(boolean enabled,List<String> list) {
		delete.setEnabled(enabled);
		moveToNew.setEnabled(enabled);
		moveToExisting.setEnabled(enabled &&(list != null && !list.isEmpty()));
		renameCollectionItem.setEnabled(false);
		unSelectAll.setEnabled(instanceFragment.getSelectedIndex() > 0);
	}

	/**
	 * Same as enableFileEdit, except unselect-all is always enabled, because everything has just
	 * been selected.
	 */
	public void enableFileEditOnSelectAll(boolean enabled, List<String> list) {
		delete.setEnabled(enabled);
		moveToNew.setEnabled(enabled);
		moveToExisting.setEnabled(enabled && list != null && !list.isEmpty());
		renameCollectionItem.setEnabled(false);
		unSelectAll.setEnabled(true);
	}

	/**
	 * Each item is null-checked, so this can be called before the menu exists.
	 */
	public void enableFolderEditForUnselect(boolean enabled)
	{
		if (delete != null)
			delete.setEnabled(enabled);
		if (moveToNew != null)
			moveToNew.setEnabled(false);
		if (moveToExisting != null)
			moveToExisting.setEnabled(false);
		if (renameCollectionItem != null)
			renameCollectionItem.setEnabled(false);
		if (unSelectAll != null)
			unSelectAll.setEnabled(false);
	}


	public void enableFolderEdit(boolean enabled) {
		delete.setEnabled(enabled);
		moveToNew.setEnabled(false);
		moveToExisting.setEnabled(false);
		renameCollectionItem.setEnabled(false);
		// Unselect-all stays enabled while either the selected index or the selected folder index
		// is above zero.
		unSelectAll.setEnabled(instanceFragment.getSelectedIndex() > 0 || instanceFragment.getSelectedFolderIndex() > 0);
	}

	public void disableAllMenu() {
		delete.setEnabled(false);
		moveToNew.setEnabled(false);
		moveToExisting.setEnabled(false);
		renameCollectionItem.setEnabled(false);
		selectAll.setEnabled(false);
		unSelectAll.setEnabled(false);
	}

	/**
	 * Rename needs exactly one item: items = 1 enables rename and unselect-all, items = 2 enables
	 * only unselect-all, and items = 0 enables neither.
	 */
	public void enableOnlyFolderEdit(boolean selectFolder,int items) {

		delete.setEnabled(selectFolder);
		unSelectAll.setEnabled(items >= 1);
		renameCollectionItem.setEnabled(items == 1);
		moveToNew.setEnabled(false);
		moveToExisting.setEnabled(false);
	}

	/**
	 * Delete and every collection action are switched together.
	 */
	public void enableDeleteRemoveButton(boolean enabled) {
		delete.setEnabled(enabled);
		removeFromExisting.setEnabled(enabled);
		moveToExisting.setEnabled(enabled);
		moveToNew.setEnabled(enabled);
		unSelectAll.setEnabled(enabled);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// In edit mode enableEditMenu sets the items first; then the move-to-existing submenu
		// lists each folder from the database, with its list position as the item id.
		// onOptionsItemSelected reads the title, not the id.
		if (isEdit) {
			enableEditMenu();
			MenuItem moveToExisting = menu.findItem(R.id.moveToExisting);
			SubMenu existingMenu = moveToExisting.getSubMenu();
			ArrayList<String> folders = getFolderNames();
			if (folders != null) {
				for(int i = 0; i < folders.size(); i++)
				{
					existingMenu.add(Menu.NONE, i, Menu.NONE, folders.get(i));
				}
			}
			existingMenu.setGroupEnabled(R.id.group2, false);
		}
		else if (sort != null){
			// Sorting is greyed out on the history tab, and editing is disabled on the cloud tab.
			if (tabWindow.getCurrentTabTag().equals(HISTORY_TAB)) {
				disableSortOption();
			}
			else {
				enableSortOption();
			}
			sort.setVisible(true);
			edit.setTitle(getResources().getString(R.string.FileBrowser_Edit));
			edit.setEnabled(!tabWindow.getCurrentTabTag().equals(CLOUD_TAB));
			delete.setVisible(false);
			delete.setEnabled(false);
			add.setVisible(false);
			collection.setVisible(false);
			collection.setEnabled(false);
			searchMenuItem = menu.findItem(R.id.action_search);
			searchMenuItem.setVisible(true);
			infoButton.setVisibility(View.VISIBLE);
			mobileDocs.setVisible(true);
			if(this instanceof VisualEnterpriseChildActivity)
				{back.setVisible(!isEdit);
				}
		}
		return true;
	}
	/**
	 * Removes the grey tint that disableSortOption adds.
	 */
	protected void enableSortOption(){
		if(sort != null){
			sort.setEnabled(true);
			sort.getIcon().clearColorFilter();
		}
	}


	protected  void disableSortOption(){
		if(sort != null){
			sort.setEnabled(false);

			// MULTIPLY blends the icon's own colours with dark_gray, darkening it while keeping
			// its shape.
			sort.getIcon().setColorFilter(getResources().getColor(R.color.dark_gray),
					PorterDuff.Mode.MULTIPLY);
		}
	}
	protected void toggleEditButton(boolean enabled)
	{
		edit.setEnabled(enabled);
	}
	/**
	 * Select-all and unselect-all first follow whether the fragment has files: on the SD card for
	 * the main activity, in the collection for a child activity. Unselect-all is then forced off
	 * when the selected index is zero or below.
	 */
	public void enableEditMenu() {
		if (this instanceof VisualEnterpriseMainActivity)
		{
			boolean hasFiles = instanceFragment.hasFilesOnSDCard();
			selectAll.setEnabled(hasFiles);
			unSelectAll.setEnabled(hasFiles);
		}
		else if (this instanceof VisualEnterpriseChildActivity)
		{
			boolean hasFiles = instanceFragment.hasFilesInCollection();
			selectAll.setEnabled(hasFiles);
			unSelectAll.setEnabled(hasFiles);
		}
		int selectedIndex = instanceFragment.getSelectedIndex();
		if (selectedIndex <= 0) { 
			unSelectAll.setEnabled(false);
		}


		// Browse-only controls are hidden, and the edit item is retitled Done, which onEdit uses
		// to tell the two modes apart.
		sort.setVisible(false);
		searchMenuItem.setVisible(false);
		infoButton.setVisibility(View.INVISIBLE);
		mobileDocs.setVisible(false);
		edit.setTitle(getResources().getString(R.string.FileBrowser_Done));
		delete.setVisible(true);
		delete.setEnabled
		(instanceFragment.getSelectedFileNames() != null && !instanceFragment
				.getSelectedFileNames().isEmpty());

		// Only the main activity offers adding an empty collection.
		if (this instanceof VisualEnterpriseMainActivity) {
			add.setEnabled(true);
			add.setVisible(true);
		}
		collection.setEnabled(true);
		collection.setVisible(true);
		renameCollectionItem.setEnabled(instanceFragment.getSelectedFolderIndex() > 0);
		int selectionIndx = instanceFragment.getSelectedIndex() ;
		// Moving needs a selection, and moving to an existing collection also needs at least one
		// folder in the fragment's list.
		if (selectionIndx > 0) {
			moveToNew.setEnabled(true);
			moveToExisting.setEnabled(instanceFragment.getFolderList() != null && !instanceFragment.getFolderList().isEmpty());
		}
		else {
			moveToNew.setEnabled(false);
			moveToExisting.setEnabled(false);
		}
		removeFromExisting.setEnabled(false);

		if ( this instanceof VisualEnterpriseChildActivity){
			back.setVisible(!isEdit);
			moveToExisting.setVisible(true);
			moveToNew.setVisible(true);
		}

		else{ //for main activity the "Move to Existing" and "Move to New" option
			back.setVisible(false);  //should be visible .

			moveToExisting.setVisible(true);
			moveToNew.setVisible(true);
		}
	}
	private ArrayList<String> getFolderNames() {
		return dataSource.getAllFolder();
	}
	/**
	 * @param item
	 * @return
	 */
	public boolean onSortAscending(MenuItem item) {
		// The order is stored as the enum name under SAPFilesSorting in the VISUALVIEWER
		// preferences; commit writes it synchronously before the current grid is sorted again.
		SharedPreferences.Editor editor = getSharedPreferences(VISUALVIEWER, Context.MODE_PRIVATE).edit();
		editor.putString(SAPFilesSorting, FilenameComparator.SortOrder.ASCENDING.toString());
		editor.commit();

		instanceFragment.sortView(new FilenameComparator(FilenameComparator.SortOrder.ASCENDING));

		return true;
	}

	/**
	 * @param item
	 * @return
	 */
	public boolean onSortDescending(MenuItem item) {
		// Works like onSortAscending but stores and applies DESCENDING.
		SharedPreferences.Editor editor = getSharedPreferences(VISUALVIEWER, Context.MODE_PRIVATE).edit();
		editor.putString(SAPFilesSorting, FilenameComparator.SortOrder.DESCENDING.toString());
		editor.commit();

		instanceFragment.sortView(new FilenameComparator(FilenameComparator.SortOrder.DESCENDING));

		return true;
	}

	/**
	 * @param item
	 * @return
	 */
	public boolean onDelete(MenuItem item) {
		// showDialog returns at once and the deletion runs only in the dialog's OK handler, so
		// select-all here reflects the grid before any deletion.
		showDialog(DELETE_FILE);
		selectAll.setEnabled(instanceFragment.getNumBitMaps() > 0);
		invalidateOptionsMenu();
		return true;
	}

	/**
	 * @param item
	 * @return
	 */
	public boolean launchMobileDoc(MenuItem item) {		

		// If the package has a launch intent it is started; otherwise its store page is opened
		// from MOBILE_DOCS_GOOGLE_PLAY.
		if (isAppInstalled(MOBILE_DOCS_PACKAGE)) {
			startActivity(getPackageManager().getLaunchIntentForPackage(MOBILE_DOCS_PACKAGE));
		}
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(MOBILE_DOCS_GOOGLE_PLAY));
			startActivity(intent);
		}

		return true;
	}
	protected boolean isAppInstalled(String packageName) {
		PackageManager pm = this.getPackageManager();
		boolean app_installed = false;

		// An app counts as installed only if it has a launch intent, so an installed package
		// without one reads as not installed.
		if (pm.getLaunchIntentForPackage(packageName) != null) {
			app_installed = true;
		}
		return app_installed;
	}

	/**
	 * @param item
	 * @return
	 */
	public boolean onAdd(MenuItem item) {
		showDialog(ADD_EMPTY_COLLECTION);
		return true;
	}

	/**
	 * @param item
	 * @return
	 */
	public boolean onBack(MenuItem item) {
		finish();
		return true;
	}

	/**
	 * @param item
	 * @return
	 */
	public boolean onEdit(MenuItem item) {
		// The item's current title decides the direction: Edit enters edit mode and tells the
		// fragment, while Done leaves edit mode and resets the fragment through saveFragment. Both
		// are compared with the localized strings, so the two titles must differ.
		if (item.getTitle().equals(getResources().getString(R.string.FileBrowser_Edit))) {
			isEdit = true;
			invalidateOptionsMenu();
			editFragment(tabWindow.getCurrentTabTag());
		}
		else if (item.getTitle().equals(
				getResources().getString(R.string.FileBrowser_Done))) {
			isEdit = false;
			invalidateOptionsMenu();
			saveFragment(tabWindow.getCurrentTabTag());
		}
		return true;
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id; after that the activity reuses the dialog and calls onPrepareDialog
		// before each time it is shown.
		switch (id) {
		case ADD_EMPTY_COLLECTION:
			return createCollection(true);
		case ADD_COLLECTION_WITH_FILE:
			return createCollection(false);
		case DELETE_FILE:
			return deleteFilesFromSDCard();
		case RENAME_COLLECTION:
			return renameCollection();
		}
		return null;
	}

	public Dialog renameCollection() {
		// The dialog is shown inside this method because its positive button exists only after
		// show(); Save starts disabled, and the TextWatcher enables it.
		LayoutInflater inflaterr = LayoutInflater.from(this);
		//inflate the custom layout for our window
		View mainLayout = inflaterr.inflate(R.layout.renamecollection, null);
		final EditText ed = (EditText) mainLayout.findViewById(R.id.rename_text);
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.FileBrowser_RenameCollection_Title);	
		// saved file names in singleton for child collection 
		SingletonUtil.getInstance().setFiles(instanceFragment.getSelectedFileNames());
		builder.setView(mainLayout);
		builder.setPositiveButton(R.string.FileBrowser_RenameCollection_Save,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FolderDetails folder = new FolderDetails();
				folder.setFolderName(ed.getText().toString());
				List<String> files = instanceFragment
						.getSelectedFileNames();
				List<String> childFileNames = SingletonUtil.getInstance().getFiles();
				// Only the documents and history fragments are renamed; on any other tab, Save
				// just closes the dialog.
				if (instanceFragment instanceof DocumentsBarFragment) {
					DocumentsBarFragment fragment = (DocumentsBarFragment) getFragmentManager()
							.findFragmentByTag(DOCUMENTS_TAB);

					// With a live selection the fragment renames from it; otherwise the names
					// saved in SingletonUtil when the dialog was built are passed.
					if (files != null && !files.isEmpty()) {
						fragment.renameCollection(ed.getText().toString());
						invalidateOptionsMenu();
					}
					else{
						fragment.renameCollection(ed.getText().toString(), childFileNames);
						invalidateOptionsMenu();
					}
				} else if (instanceFragment instanceof HistoryBarFragment) {

					HistoryBarFragment fragment = (HistoryBarFragment) getFragmentManager()
							.findFragmentByTag(HISTORY_TAB);

					if (files != null && !files.isEmpty()) {
						fragment.renameCollection(ed.getText().toString());
						invalidateOptionsMenu();
					}
					else
					{
						fragment.renameCollection(ed.getText().toString(),childFileNames);
						invalidateOptionsMenu();
					}
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.FileBrowser_RenameCollection_Cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		});

		// Create the AlertDialog
		final AlertDialog dialog = builder.create();
		ed.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String str = editable.toString();
				// Pressing Enter inserts a newline, so the text is cut at the first one and the
				// keyboard is hidden, keeping the name on one line; for example, Pumps followed by
				// a newline and X becomes Pumps. The setText call runs this method again with no
				// newline.
				if (str.contains("\n")) {
					String newStr = str.substring(0,str.indexOf("\n"));
					ed.setText(newStr);
					InputMethodManager imm = (InputMethodManager)instanceFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
				}
				enableSubmitIfReady();
			}

			// Save is enabled only for a trimmed, non-empty name that is not in the database
			// folder list. With folders Alpha and Beta, typing Beta with a trailing space keeps
			// Save disabled, while beta enables it, because contains is case-sensitive.
			private void enableSubmitIfReady() {
				ArrayList<String> list = getFolderNames();
				String name = ed.getText().toString().trim();
				if (list != null && list.size() > 0 && name != null && !name.isEmpty())
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!list.contains(name));
				else
					if (name != null && !name.isEmpty()) 
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					else 
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		}); 


		dialog.show();
		if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Clearing the field fires its TextWatcher, which disables Save for the empty name.
		case ADD_EMPTY_COLLECTION:
			((EditText) dialog.findViewById(R.id.collection_edit))
			.setText("");
			// The dialog built here is discarded and is made only for its side effects:
			// SingletonUtil receives the current selection, which the reused dialog's Save reads,
			// and the child-collection flag is set.
			createCollection(true);

			break;
		case ADD_COLLECTION_WITH_FILE:
			((EditText) dialog.findViewById(R.id.collection_edit))
			.setText("");
			createCollection(false);
			break;

		case DELETE_FILE:
			// Dropping the managed dialog makes the next showDialog(DELETE_FILE) go through
			// onCreateDialog again, so the title and count follow the selection at that moment.
			removeDialog(DELETE_FILE);
			deleteFilesFromSDCard();
			break;
		case RENAME_COLLECTION:
			// Fills in the first selected name with the cursor at its end, so the list must hold
			// at least one entry. If that name is already in the folder list, the TextWatcher
			// keeps Save disabled until it is edited.
			List<String> selectedFiles = instanceFragment.getSelectedFileNames();
			String fileName = selectedFiles.get(0);
			EditText ed = (EditText) dialog.findViewById(R.id.rename_text);
			ed.setText(fileName);
			ed.setSelection(fileName.length());
			break;
		}
	}

	/**
	 * Delete the currently selected from local app storage.
	 */
	protected Dialog deleteFilesFromSDCard() {
		int numFiles = 0;
		List<String> list = instanceFragment.getSelectedFileNames();
		int selectedFolderIndex = instanceFragment.getSelectedFolderIndex();

		String fileName = "";
		int title = 0;
		// With several selections, the Items title is used and Items_Mask shows the count; for
		// example, three selections give 3.
		if (list != null && list.size() > 1) {
			fileName = String.valueOf(list.size());
			numFiles = list.size();
			title = R.string.FileBrowser_DeleteConfirmation_Items_Title;
		} else if (list != null && list.size() == 1) {
			// With one selection, the collection title is used when selectedFolderIndex is exactly
			// 1 and the file title otherwise, and the name after Utils.removeFileExtension fills
			// File_Mask.
			title = selectedFolderIndex == 1 ? R.string.FileBrowser_DeleteConfirmation_Collection_Title
					: R.string.FileBrowser_DeleteConfirmation_File_Title;
			fileName = Utils.removeFileExtension(list.get(0));
			numFiles = 0;
		}
		String message = list != null && list.size() > 1 ? String.format(
				getResources().getString(R.string.FileBrowser_DeleteConfirmation_Items_Mask),
				numFiles) : String.format(
						getResources().getString(R.string.FileBrowser_DeleteConfirmation_File_Mask),
						fileName);
		return new AlertDialog.Builder(this)
		.setTitle(title).setMessage(message)
		.setPositiveButton(R.string.FileBrowser_DeleteConfirmation_OK,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The fragment does the deletion, and the menu is then rebuilt for the new
				// selection.
				instanceFragment.deleteFiles();
				invalidateOptionsMenu();
			}
		})
		.setNegativeButton(R.string.FileBrowser_DeleteConfirmation_Cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		}).create();

	}

	/**
	 * Creates the new Collection Dialog.
	 * @param createEmpty - Should an Empty collection be created.
	 * @return The Dialog window.
	 */
	public Dialog createCollection(final boolean createEmpty) {

		// In a child activity, Save first removes the chosen files from the open collection, so
		// the new collection receives them as a move.
		if(this instanceof VisualEnterpriseChildActivity){
			setChildCollection(true);
		}
		LayoutInflater inflaterr = LayoutInflater.from(this);
		View mainLayout = inflaterr.inflate(R.layout.addcollection, null);
		final EditText ed = (EditText) mainLayout.findViewById(R.id.collection_edit);
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		// The selection is captured now and read back from SingletonUtil by Save; onPrepareDialog
		// refreshes it before each reuse.
		SingletonUtil.getInstance().setFiles(instanceFragment.getSelectedFileNames());
		builder.setTitle(R.string.FileBrowser_NewCollection_Title);
		builder.setView(mainLayout);
		builder.setPositiveButton(R.string.FileBrowser_NewCollection_Save,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				List<String> files = SingletonUtil.getInstance().getFiles();

				if(isChildCollection()){
					instanceFragment
					.removeFromCollection(files);
					removeFromExisting.setEnabled(false);
					moveToExisting.setEnabled(false);
					moveToNew.setEnabled(false);
				}

				if (instanceFragment instanceof DocumentsBarFragment) {
					FolderDetails folder = new FolderDetails();
					folder.setFolderName(ed.getText().toString());
					// The folder record is written to the database before the grid is updated.
					dataSource.createOrUpdateFolder(folder);
					DocumentsBarFragment fragment = (DocumentsBarFragment) getFragmentManager()
							.findFragmentByTag(DOCUMENTS_TAB);
					if (!createEmpty)
						fragment.addCollectionToGrid(ed.getText().toString(),
								files);
					else
						fragment.addEmptyCollectionToGrid(ed.getText()
								.toString());

				} else if (instanceFragment instanceof HistoryBarFragment) {
					FolderDetails folder = new FolderDetails();
					folder.setFolderName(ed.getText().toString());
					// History collections also get accessed and changed times, in milliseconds
					// since the epoch.
					folder.setAccessedOn(System.currentTimeMillis());
					folder.setChangedOn(System.currentTimeMillis());
					dataSource.createOrUpdateFolder(folder);
					HistoryBarFragment fragment = (HistoryBarFragment) getFragmentManager()
							.findFragmentByTag(HISTORY_TAB);
					if (!createEmpty)
						fragment.addCollectionToGrid(ed.getText().toString(),
								files);
					else
						fragment.addCollectionToGrid(
								ed.getText().toString(), createEmpty);

				} else if (instanceFragment instanceof FavoritesBarFragment) {
					FolderDetails folder = new FolderDetails();
					folder.setFolderName(ed.getText().toString());
					dataSource.createOrUpdateFolder(folder);
					// The Favorites tab's own fragment moves the selected files into the new
					// collection; the Documents tab reads it from the database when it is shown.
					FavoritesBarFragment fragment = (FavoritesBarFragment) getFragmentManager()
							.findFragmentByTag(FAVORITES_TAB);
					fragment.addCollection(ed.getText().toString(), createEmpty);

				}
				setSelectUnselectDisable(false);
				invalidateOptionsMenu();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.FileBrowser_NewCollection_Cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		});

		// Create the AlertDialog
		final AlertDialog dialog = builder.create();

		ed.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String str = editable.toString();
				if (str.contains("\n")) {
					String newStr = str.substring(0,str.indexOf("\n"));
					ed.setText(newStr);
					InputMethodManager imm = (InputMethodManager)instanceFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
				}
				enableSubmitIfReady();
			}

			// The same rule as in the rename dialog: only a trimmed, non-empty name that is not
			// yet among the database folders enables Save.
			private void enableSubmitIfReady() {
				ArrayList<String> list = getFolderNames();
				String name = ed.getText().toString().trim();
				if (name != null && !name.isEmpty()) {
					if (list != null && !list.isEmpty())
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!list.contains(name));
					else
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});

		// The dialog is not shown here; showDialog shows it after onPrepareDialog.
		return dialog;
	}

	public boolean moveToExistingCollection(MenuItem item) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// In edit mode, the chosen item's title is taken as the target folder name, as with the
		// folder entries that onPrepareOptionsMenu adds to the submenu, and the current tab's
		// fragment assigns its selected files to that folder.
		if (isEdit && item != null) {
			if (tabWindow.getCurrentTabTag().equals(DOCUMENTS_TAB)) {
				DocumentsBarFragment fragment = (DocumentsBarFragment) getFragmentManager()
						.findFragmentByTag(DOCUMENTS_TAB);
				
				// In a child activity the files are first removed from the open collection, so the
				// assignment acts as a move; the item titled COLLECTION skips this step.
				if((this instanceof VisualEnterpriseChildActivity) && !(COLLECTION.equalsIgnoreCase((String) item.getTitle())) ) {
					fragment.removeFromCollection(fragment.getSelectedFileNames());
					removeFromExisting.setEnabled(false);
					moveToExisting.setEnabled(false);
					moveToNew.setEnabled(false);
				}
				fragment.assignFilesToFolder((String) item.getTitle(),false);
			}
			else if (tabWindow.getCurrentTabTag().equals(FAVORITES_TAB)) {
				FavoritesBarFragment fragment = (FavoritesBarFragment) getFragmentManager()
						.findFragmentByTag(FAVORITES_TAB);
				
				if((this instanceof VisualEnterpriseChildActivity) && !(COLLECTION.equalsIgnoreCase((String) item.getTitle())) ) {
					fragment.removeFromCollection(fragment.getSelectedFileNames());
					removeFromExisting.setEnabled(false);
					moveToExisting.setEnabled(false);
					moveToNew.setEnabled(false);
				}
				fragment.assignFilesToFolder((String) item.getTitle());
			}
			else if (tabWindow.getCurrentTabTag().equals(HISTORY_TAB)) {
				HistoryBarFragment fragment = (HistoryBarFragment) getFragmentManager()
						.findFragmentByTag(HISTORY_TAB);
				
				if((this instanceof VisualEnterpriseChildActivity) && !(COLLECTION.equalsIgnoreCase((String) item.getTitle())) ) {
					fragment.removeFromCollection(fragment.getSelectedFileNames());
					removeFromExisting.setEnabled(false);
					moveToExisting.setEnabled(false);
					moveToNew.setEnabled(false);
				}
				fragment.assignFilesToFolder((String) item.getTitle());
			}
			// Selecting the COLLECTION item does not rebuild the menu.
			if (!item.getTitle().equals(COLLECTION))
				invalidateOptionsMenu();
		}
		return super.onOptionsItemSelected(item);
	}



	public boolean unSelectAllFiles(MenuItem item) {
		// Selection actions take effect only in edit mode.
		if(isEdit) {
			instanceFragment.selectAll(UNSELECT_ALL);
			delete.setEnabled(false);
			if(this instanceof VisualEnterpriseChildActivity)
				removeFromExisting.setEnabled(false);
		}
		return true;
	}

	public boolean selectAllFiles(MenuItem item) {
		if(isEdit) {
			instanceFragment.selectAll(SELECT_ALL);
			if(this instanceof VisualEnterpriseChildActivity)
				removeFromExisting.setEnabled(true);
		}
		return true;
	}

	public boolean removeFromCollection(MenuItem item) {
		// After the removal, select-all stays enabled only while the grid still holds bitmaps.
		instanceFragment.removeFromCollection(true);
		removeFromExisting.setEnabled(false);
		selectAll.setEnabled(instanceFragment.getNumBitMaps() > 0);
		invalidateOptionsMenu();
		return true;
	}

	public boolean moveToNewCollection(MenuItem item) {
		// The move happens in the collection dialog's Save handler; this call only opens the
		// dialog.
		showDialog(ADD_COLLECTION_WITH_FILE);	
		selectAll.setEnabled(instanceFragment.getNumBitMaps() > 0);

		invalidateOptionsMenu();
		return true;
	}

	private void editFragment(String tag) {
		// Ignores the tag and puts the attached fragment into edit mode.
		instanceFragment.edit(true);
	}

	public boolean onRename(MenuItem item) {

		showDialog(RENAME_COLLECTION);
		return true;
	}

	private void saveFragment(String tag) {
		// Leaves edit mode for the attached fragment: favorites are saved, all items are
		// unselected and the selection reset, then the grid is redrawn. The cloud fragment is
		// skipped, but isEdit is cleared in every case.
		if (instanceFragment != null && !(instanceFragment instanceof CloudBarFragment)) {
			instanceFragment.saveFavoriteList(false);
			instanceFragment.selectAll(UNSELECT_ALL);
			instanceFragment.resetSelectedFiles();
			instanceFragment.refreshGridView();
		}
		isEdit = false;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back first closes an open search and tells the fragment to drop its filter, and only the
		// next press leaves the activity; searchMenuItem exists only once the menu has been
		// created.
		if (searchMenuItem.isActionViewExpanded())
		{
			searchView.onActionViewCollapsed();
			instanceFragment.onSearchCancel();
			searchMenuItem.collapseActionView();
		}
		else
		{
			super.onBackPressed();
		}
	}		
	/**
	 * WebViewerActivity.
	 */
	private void startWebViewerActivity(String fileName) {
		Bundle extras = new Bundle();
		Intent intent = new Intent();
		// An explicit component is set by package and class name, and HTML_FILE names the page to
		// show.
		intent.setClassName(MAIN_PACKAGE_NAME, WEB_VIEWER_ACTIVITY);
		extras.putString(HTML_FILE, fileName);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * Receives BROADCAST_ACTION status broadcasts through LocalBroadcastManager, registered only
	 * between onResume and onPause.
	 */
	private class DownloadStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {


			// An intent without the status extra counts as complete.
			int state = intent.getIntExtra(
					IntentConstant.EXTENDED_DATA_STATUS, IntentConstant.STATE_ACTION_COMPLETE);

			switch (state) {
			// loading finished
			case IntentConstant.STATE_ACTION_COMPLETE:
				// loadCloud is static, so later visits to the cloud tab skip starting the service.
				// The tab is re-entered only if it is still shown, and previousTab must already be
				// set, which the first onTabChanged does.
				loadCloud = true;
				if(previousTab.getTag().equals(CLOUD_TAB))
				{	      
					onTabChanged(CLOUD_TAB);
				}

				break;

			// loading failed
			case IntentConstant.STATE_ACTION_ERROR:

				// On failure the spinner is hidden and the error dialog shown; loadCloud stays
				// false, so the next switch to the cloud tab starts the service again.
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);

				progressBar.setVisibility(View.GONE);
				showConnectionError(context);
				break;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.ve.utils.IObserver#onFileObserved(int, java.lang.String)
	 */
	public void onFileObserved(int eventType, String path) {
		try {
			// The observer may report from another thread, so the grid refresh and menu rebuild
			// are posted to the UI thread; a failure there is only logged.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					instanceFragment.refreshGridView();
					invalidateOptionsMenu();


				}
			});
		} catch (Exception e) {
			Log.e("FragmentActivity", FILE_OBSERVER_ERROR);
		}
	}

	/**
	 * Shows the alert whose title and message are passed in the intent.
	 * @param result - Result code.
	 * @param intent - Calling intent.
	 */
	protected void showAlertDialog (int result, Intent intent) {

		String atitle = intent.getStringExtra(ALERT_DIALOG_TITLE);
		String amessage = intent.getStringExtra(ALERT_DIALOG_MSG);

		// The dialog is shown only for RESULT_CANCELED, and only when both the title and the
		// message extras are present.
		if ((result == Activity.RESULT_CANCELED) && atitle != null && amessage != null)
		{
			showTitleAndMessageDialog (FragmentsActivity.this, atitle, amessage);
		}

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A dialog still attached when the activity's window goes away is reported as leaked, so
		// it is closed here.
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
	}


	public boolean isChildCloud() {
		return childCloud;
	}

	public void setChildCloud(boolean childCloud) {
		this.childCloud = childCloud;
	}

	/**
	 * Return the child folder name which is open
	 * @return The child folder name. 
	 */
	public String getChildFolderName() {
		return childFolderName;
	}

	/**
	 * Set the child folder name
	 * @param childFolderName - the name of the opened folder. 
	 */
	public void setChildFolderName(String childFolderName) {
		this.childFolderName = childFolderName;
	}

	/**
	 * Gets the file names for the folder.
	 * @return - The folder's files names.
	 */
	public List<String> getChildfolderFileList() {
		return childfolderFileList;
	}

	/**
	 * Sets the files names for a folder.
	 * @param The file names to be set
	 */
	public void setChildfolderFileList(List<String> childfolderFileList) {
		this.childfolderFileList = childfolderFileList;
	}
	public String getCloudFileTitle() {
		return cloudFileTitle;
	}

	public void setCloudFileTitle(String cloudFileTitle) {
		this.cloudFileTitle = cloudFileTitle;
	}

	public boolean isConnectionBroken() {
		return connectionBroken;
	}

	public void setConnectionBroken(boolean connectionBroken) {
		this.connectionBroken = connectionBroken;
	}

	public boolean isChildCollection() {
		return childCollection;
	}

	public void setChildCollection(boolean childCollection) {
		this.childCollection = childCollection;
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
	}

	/**
	 * Static and shared by every instance; onStart uses it to pick the tab to show.
	 */
	public static String getTabTag() {
		return tabTag;
	}

	public static void setTabTag(String tag) {
		tabTag = tag;
	}

}
