/*
 * Exercises the local file browser through its menus, tiles, dialogs and tabs, the way a user and
 * the system would, with a fresh app start in each test. The helpers at the end find the action
 * bar's real options menu by reflection, tap items only when they are enabled, and drive activity
 * lifecycles through Instrumentation. Tests start from the sample files Gear Pump, Locked Valve
 * and Wiring Diagram, and check both the screen and the database through FileDataSource.
 */
package com.sap.ve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TabWidget;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.MenuBuilder;
import com.sap.ve.database.FileDataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The file browser's jobs, each from the app's start, on files in the viewer folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealManagedDialogs.class)
public class FileBrowserTest {

	/**
	 * Tab positions in the TabWidget, as tab() clicks them.
	 */
	private static final int DOCUMENTS = 0, FAVORITES = 1, HISTORY = 2;

	/** Each test is a new process: the app's singletons start empty. */
	@Test
	public void gridShowsModelFilesAndCollections() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		// The upper-case extension must still count as a model, while notes.txt must not.
		copy(main, "Gear Pump.vds", "Spare Pump.VDS");
		Files.write(new File(folder(main), "notes.txt").toPath(), "not a model".getBytes());
		tap(main, "Edit");
		newCollection(main, "Add Collection", "Box");
		// After a restart the grid must be rebuilt from disk and database, not from the screen
		// that made the changes.
		main = restart(main);
		// Names are shown without extensions, in ascending order.
		assertEquals(Arrays.asList("Box", "Gear Pump", "Locked Valve", "Spare Pump", "Wiring Diagram"), Launcher.tiles(main));
		// Only a collection's tile shows the collection cover; on a file's tile it is INVISIBLE,
		// which keeps its layout space.
		assertEquals(View.VISIBLE, Launcher.tile(main, "Box").findViewById(R.id.collectionimage).getVisibility());
		assertEquals(View.INVISIBLE, Launcher.tile(main, "Spare Pump").findViewById(R.id.collectionimage).getVisibility());
	}

	@Test
	public void sortIsKeptAndSearchFiltersUntilBack() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		// A sort order takes effect at once and is stored in preferences, which a later start
		// reads back.
		tap(main, "Descending");
		assertEquals(Arrays.asList("Wiring Diagram", "Locked Valve", "Gear Pump"), Launcher.tiles(main));
		assertEquals("DESCENDING", main.getSharedPreferences("VisualEnterpriseViewer", 0).getString("SAPFilesSorting", null));
		// Entering and leaving edit mode must not reset the order.
		tap(main, "Edit");
		tap(main, "Done");
		assertEquals(Arrays.asList("Wiring Diagram", "Locked Valve", "Gear Pump"), Launcher.tiles(main));
		main = restart(main);
		assertEquals(Arrays.asList("Wiring Diagram", "Locked Valve", "Gear Pump"), Launcher.tiles(main));
		tap(main, "Ascending");
		assertEquals(Arrays.asList("Gear Pump", "Locked Valve", "Wiring Diagram"), Launcher.tiles(main));

		// The query is set without submitting it; the filter follows the text and ignores case.
		tap(main, "Search");
		((SearchView) item(menu(main), "Search").getActionView()).setQuery("VALVE", false);
		idle();
		assertEquals(Collections.singletonList("Locked Valve"), Launcher.tiles(main));
		// Back first closes the search and restores the full list, instead of leaving the app.
		main.onBackPressed();
		idle();
		assertEquals(Arrays.asList("Gear Pump", "Locked Valve", "Wiring Diagram"), Launcher.tiles(main));
		assertFalse(main.isFinishing());
	}

	@Test
	public void editModeSelectsTilesAndEnablesWhatTheSelectionAllows() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		tap(main, "Edit");
		// Edit mode shows Done where Edit was.
		assertEquals("Done", item(menu(main), "Done").getTitle());
		// With nothing selected, only the actions that need no selection are enabled.
		assertEnabled(main, false, "Delete", "Move to New Collection", "Move to Existing Collection", "Unselect All");
		assertEnabled(main, true, "Select All", "Add Collection");
		select(main, "Gear Pump");
		assertEquals(View.VISIBLE, Launcher.tile(main, "Gear Pump").findViewById(R.id.fileSelected).getVisibility());
		assertEnabled(main, true, "Delete", "Move to New Collection", "Unselect All");
		// Move to Existing stays off while there is no collection to move into, and Rename applies
		// only to a single collection.
		assertEnabled(main, false, "Move to Existing Collection", "Rename Collection");
		tap(main, "Select All");
		// Select All takes all three sample files.
		assertEquals(3, main.instanceFragment.getSelectedFileNames().size());
		assertEquals(View.VISIBLE, Launcher.tile(main, "Wiring Diagram").findViewById(R.id.fileSelected).getVisibility());
		// tiles taken out of the selection one by one, then Select All again
		select(main, "Gear Pump", "Locked Valve");
		assertEnabled(main, true, "Delete", "Move to New Collection");
		select(main, "Wiring Diagram");
		// The last deselection empties the selection and turns the actions off again.
		assertEnabled(main, false, "Delete", "Move to New Collection");
		tap(main, "Select All");
		assertEquals(3, main.instanceFragment.getSelectedFileNames().size());
		tap(main, "Unselect All");
		assertTrue(main.instanceFragment.getSelectedFileNames().isEmpty());
		assertEquals(View.INVISIBLE, Launcher.tile(main, "Gear Pump").findViewById(R.id.fileSelected).getVisibility());
		assertEnabled(main, false, "Delete", "Move to New Collection");
		tap(main, "Done");
		assertNotNull(item(menu(main), "Edit"));
	}

	@Test
	public void favouritesAreMarkedInEditModeAndListedInTheFavoritesTab() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		tap(main, "Edit");
		for (String name : new String[] { "Gear Pump", "Locked Valve", "Wiring Diagram" }) {
			// In edit mode, the fileUnfavoriter mark on a tile makes that file a favourite.
			Launcher.tile(main, name).findViewById(R.id.fileUnfavoriter).performClick();
		}
		tap(main, "Done");
		assertEquals(3, FileDataSource.getDataSource().getAllFavorites().size());
		tab(main, FAVORITES);
		// Sorting works on the Favorites tab too.
		tap(main, "Descending");
		assertEquals(Arrays.asList("Wiring Diagram", "Locked Valve", "Gear Pump"), Launcher.tiles(main));
		tap(main, "Edit");
		// Clearing a favourite on the Favorites tab drops its tile at once, even in edit mode.
		Launcher.tile(main, "Locked Valve").findViewById(R.id.fileFavorite).performClick();
		assertEquals(Arrays.asList("Wiring Diagram", "Gear Pump"), Launcher.tiles(main));
		tap(main, "Done");
		assertEquals(Arrays.asList("Wiring Diagram", "Gear Pump"), Launcher.tiles(main));
		assertFalse(FileDataSource.getDataSource().getAllFavorites().contains("Locked Valve.vds"));
		tab(main, DOCUMENTS);
		// Back on Documents, the favourite mark shows only on files that are still favourites.
		assertEquals(View.VISIBLE, Launcher.tile(main, "Gear Pump").findViewById(R.id.fileFavorite).getVisibility());
		assertEquals(View.INVISIBLE, Launcher.tile(main, "Locked Valve").findViewById(R.id.fileFavorite).getVisibility());
	}

	@Test
	public void deleteConfirmsThenRemovesFilesRowsAndCollections() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		copy(main, "Gear Pump.vds", "Spare.vds");
		main = restart(main);
		tap(main, "Edit");
		// Making Spare a favourite gives it a database row, so the test can check that deleting
		// removes that row too.
		Launcher.tile(main, "Spare").findViewById(R.id.fileUnfavoriter).performClick();
		tap(main, "Done");
		assertNotNull(FileDataSource.getDataSource().getFileDetailsByName("Spare.vds"));
		tap(main, "Edit");
		select(main, "Spare");
		tap(main, "Delete");
		assertEquals("Delete File", shadowOf(dialog()).getTitle());
		// A single file is named without its extension; for several, the message gives a count.
		assertEquals("Do you want to delete \"Spare\"?", shadowOf(dialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(folder(main), "Spare.vds").exists());
		assertNull(FileDataSource.getDataSource().getFileDetailsByName("Spare.vds"));
		assertEquals(Arrays.asList("Gear Pump", "Locked Valve", "Wiring Diagram"), Launcher.tiles(main));

		select(main, "Gear Pump", "Locked Valve");
		tap(main, "Delete");
		assertEquals("Delete Items", shadowOf(dialog()).getTitle());
		assertEquals("Do you want to delete these 2 items?", shadowOf(dialog()).getMessage());
		// Cancel keeps the files, and the two stay selected for the next step.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File(folder(main), "Gear Pump.vds").exists());

		// The two still-selected files go into a new collection, Box.
		newCollection(main, "Move to New Collection", "Box");
		select(main, "Box");
		tap(main, "Delete");
		assertEquals("Delete Collection", shadowOf(dialog()).getTitle());
		assertEquals("Do you want to delete \"Box\"?", shadowOf(dialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		// Deleting a collection deletes its files from disk as well, leaving only the file outside
		// it.
		assertEquals(Collections.singletonList("Wiring Diagram.cgm"), Arrays.asList(folder(main).list()));
		assertTrue(FileDataSource.getDataSource().getAllFolder().isEmpty());
		assertEquals(Collections.singletonList("Wiring Diagram"), Launcher.tiles(main));
	}

	@Test
	public void collectionsAreMadeFilledOpenedEmptiedAndRenamed() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		tap(main, "Edit");
		tap(main, "Add Collection");
		// OK stays disabled while the name is empty.
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog().findViewById(R.id.collection_edit)).setText("Box");
		press(AlertDialog.BUTTON_POSITIVE);
		tap(main, "Add Collection");
		((EditText) dialog().findViewById(R.id.collection_edit)).setText("Box");
		// A name already in use also keeps OK disabled.
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		press(AlertDialog.BUTTON_NEGATIVE);
		select(main, "Gear Pump");
		newCollection(main, "Move to New Collection", "Pumps");
		select(main, "Locked Valve");
		// Existing collections appear as menu items, found in submenus too, and tapping one moves
		// the selection into it.
		tap(main, "Pumps");
		assertEquals(Arrays.asList("Box", "Pumps", "Wiring Diagram"), Launcher.tiles(main));
		tap(main, "Done");

		// Outside edit mode, tapping a collection opens it in a child screen instead of selecting
		// it.
		select(main, "Pumps");
		Intent open = shadowOf(main).getNextStartedActivity();
		// The main screen is paused and stopped by hand before the child starts, as when the child
		// covers it.
		leave(main);
		VisualEnterpriseChildActivity child = (VisualEnterpriseChildActivity) Launcher.startActivity(open);
		assertEquals("Pumps", child.titleView.getText().toString());
		// Four tabs, as on the main screen.
		assertEquals(4, ((TabWidget) child.findViewById(android.R.id.tabs)).getTabCount());
		assertEquals(Arrays.asList("Gear Pump", "Locked Valve"), Launcher.tiles(child));
		select(child, "Locked Valve");
		// Opening a file inside the collection puts it on the collection's History tab.
		assertNotNull(shadowOf(child).getNextStartedActivity());
		tab(child, HISTORY);
		assertEquals(Collections.singletonList("Locked Valve"), Launcher.tiles(child));
		tab(child, FAVORITES);
		assertTrue(Launcher.tiles(child).isEmpty());
		tab(child, DOCUMENTS);
		tap(child, "Edit");
		select(child, "Gear Pump");
		// Removing a file from a collection puts it back at the top level, as the main grid shows
		// after resuming.
		tap(child, "Remove from Collection");
		assertEquals(Collections.singletonList("Locked Valve"), Launcher.tiles(child));
		tap(child, "Done");
		tap(child, "Back");
		assertTrue(child.isFinishing());
		Launcher.close(child);
		resume(main);
		assertEquals(Arrays.asList("Box", "Gear Pump", "Pumps", "Wiring Diagram"), Launcher.tiles(main));

		tap(main, "Edit");
		select(main, "Box");
		// Rename is offered for a single selected collection, and a collection cannot be moved
		// into a new one.
		assertEnabled(main, true, "Rename Collection");
		assertEnabled(main, false, "Move to New Collection");
		tap(main, "Rename Collection");
		EditText name = (EditText) dialog().findViewById(R.id.rename_text);
		assertEquals("Box", name.getText().toString());
		// OK stays off until the name differs from the current one.
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		name.setText("Crate");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Crate", "Gear Pump", "Pumps", "Wiring Diagram"), Launcher.tiles(main));
		// The rename reaches the database, not just the tile.
		assertTrue(FileDataSource.getDataSource().getAllFolder().contains("Crate"));
		assertFalse(FileDataSource.getDataSource().getAllFolder().contains("Box"));
	}

	@Test
	public void historyListsOpenedFilesNewestFirstThenOpenedCollections() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		tap(main, "Edit");
		select(main, "Locked Valve");
		newCollection(main, "Move to New Collection", "Valves");
		tap(main, "Done");
		for (String name : new String[] { "Gear Pump", "Valves", "Wiring Diagram" }) {
			select(main, name);
			assertNotNull(shadowOf(main).getNextStartedActivity());
			// Moves the main looper's clock one second between opens, so each open gets a distinct
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		tab(main, HISTORY);
		// Files come newest first, followed by the opened collection.
		assertEquals(Arrays.asList("Wiring Diagram", "Gear Pump", "Valves"), Launcher.tiles(main));
		// Moving a file into the opened collection keeps the collection in History.
		tab(main, DOCUMENTS);
		tap(main, "Edit");
		select(main, "Gear Pump");
		tap(main, "Valves");
		tap(main, "Done");
		tab(main, HISTORY);
		// A file moved into a collection leaves the top-level History list.
		assertEquals(Arrays.asList("Wiring Diagram", "Valves"), Launcher.tiles(main));
	}

	@Test
	public void infoButtonOpensThePagesFromTheAssetsAndShowsTheVersion() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		View info = main.getActionBar().getCustomView().findViewById(R.id.partsOptionsButton);
		String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		for (String page : new String[] { "Help", "About", "License", "Navigation" }) {
			info.performClick();
			idle();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			// Each popup lists the version name as a menu item of its own.
			assertNotNull(item(popup.getMenu(), "Version: " + version));
			// The click listener is called directly with the page's item, as a tap would do.
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item(popup.getMenu(), page));
			WebViewerActivity web = (WebViewerActivity) Launcher.startActivity(shadowOf(main).getNextStartedActivity());
			String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
			// The URL must point into the app's assets, at a page named after the menu item.
			String asset = url.substring("file:///android_asset/".length());
			assertTrue(url, asset.endsWith(page.toLowerCase() + ".html"));
			// Opening the asset throws if the page is missing.
			main.getAssets().open(asset).close();
			tap(web, "Done");
			assertTrue(web.isFinishing());
			Intent back = shadowOf(web).getNextStartedActivity();
			assertEquals(VisualEnterpriseMainActivity.class.getName(), back.getComponent().getClassName());
			// Done goes back to the main screen with CLEAR_TOP, which closes the screens above it.
			assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			Launcher.close(web);
		}
	}

	@Test
	public void mobileDocsStartsTheAppWhenInstalledElseItsStorePage() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		tap(main, "Documents App");
		// Without the package installed, the tap opens the store page through a VIEW intent.
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(FileConstants.MOBILE_DOCS_GOOGLE_PLAY, store.getDataString());

		ComponentName app = new ComponentName(FileConstants.MOBILE_DOCS_PACKAGE, FileConstants.MOBILE_DOCS_PACKAGE + ".Start");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launcher activity for the package makes it look installed, so the next tap
		// starts that activity.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, launcher);
		tap(main, "Documents App");
		assertEquals(app, shadowOf(main).getNextStartedActivity().getComponent());
	}

	/** The observer runs on Robolectric's FileObserver (a Java WatchService on the folder). */
	@Test
	public void fileCopiedIntoTheFolderAppearsInTheGridOnTheFirstStart() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		copy(main, "Gear Pump.vds", "Dropped.vds");
		// Up to 250 polls at 20 ms, about five seconds, idling the looper each time so the
		// observer's update can reach the grid.
		for (int i = 0; i < 250 && !Launcher.tiles(main).contains("Dropped"); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(Arrays.asList("Dropped", "Gear Pump", "Locked Valve", "Wiring Diagram"), Launcher.tiles(main));
	}

	/** The app reopened on the Favorites tab: Add and Move to New work there too. */
	@Test
	public void collectionsMadeOnTheFavoritesTab() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		tap(main, "Edit");
		Launcher.tile(main, "Gear Pump").findViewById(R.id.fileUnfavoriter).performClick();
		Launcher.tile(main, "Locked Valve").findViewById(R.id.fileUnfavoriter).performClick();
		tap(main, "Done");
		tab(main, FAVORITES);
		main = restart(main);
		// The tab that was in use comes back after a restart.
		assertEquals("FAVORITES_TAB", main.getTabWindow().getCurrentTabTag());
		tap(main, "Edit");
		newCollection(main, "Add Collection", "Empty");
		select(main, "Gear Pump");
		newCollection(main, "Move to New Collection", "Favs");
		// Moving a favourite into a new collection takes it off the Favorites list, and the
		// database keeps it as the collection's only file.
		assertEquals(Collections.singletonList("Locked Valve"), Launcher.tiles(main));
		assertEquals(Collections.singletonList("Gear Pump.vds"), FileDataSource.getDataSource().getFolderDetailsByName("Favs").getFileNameList());
		tap(main, "Done");
		tab(main, DOCUMENTS);
		// Both collections, the empty one included, show on Documents.
		assertEquals(Arrays.asList("Empty", "Favs", "Locked Valve", "Wiring Diagram"), Launcher.tiles(main));
	}

	// ---- the user's and the host's part ----

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File folder(Activity activity) {
		return new File(activity.getExternalFilesDir(null), "3D VE Viewer");
	}

	private static void copy(Activity activity, String from, String to) throws Exception {
		Files.copy(new File(folder(activity), from).toPath(), new File(folder(activity), to).toPath());
	}

	/** The options menu the framework built for the action bar. */
	private static MenuBuilder menu(Activity activity) {
		// Calls the window's private getPanelState with false, so no new panel is created, and
		// reads its menu field: the MenuBuilder the activity filled.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Checks each item's title, then searches its submenu depth-first; the first match
			// wins.
			MenuItem found = title.contentEquals(item.getTitle()) ? item : item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
			if (found != null) {
				return found;
			}
		}
		// Null when no title matches, so callers fail with a NullPointerException on a missing
		// item.
		return null;
	}

	/** Taps a menu item as the action bar does (android:onClick, else onOptionsItemSelected). */
	private static void tap(Activity activity, String title) {
		MenuItem item = item(menu(activity), title);
		// MenuBuilder would quietly ignore a disabled item, so the test fails here instead.
		assertTrue(title + " enabled", item.isEnabled());
		menu(activity).performItemAction(item, 0);
		idle();
	}

	private static void assertEnabled(Activity activity, boolean enabled, String... titles) {
		for (String title : titles) {
			assertEquals(title, enabled, item(menu(activity), title).isEnabled());
		}
	}

	private static void tab(Activity activity, int index) {
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
		idle();
	}

	/** Taps tiles: a collection's cover, a file's picture. */
	private static void select(Activity activity, String... names) {
		for (String name : names) {
			// A collection's tile is tapped on its visible cover, a file's on its image.
			View cover = Launcher.tile(activity, name).findViewById(R.id.collectionimage);
			(cover.getVisibility() == View.VISIBLE ? cover : Launcher.tile(activity, name).findViewById(R.id.image)).performClick();
			idle();
		}
	}

	private static AlertDialog dialog() {
		// The newest dialog the app showed; the helpers assume it is an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Taps the item, types the name into the collection dialog and confirms.
	 */
	private static void newCollection(Activity activity, String item, String name) {
		tap(activity, item);
		((EditText) dialog().findViewById(R.id.collection_edit)).setText(name);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	private static Instrumentation host() {
		return InstrumentationRegistry.getInstrumentation();
	}

	/** Another activity comes to the front. */
	private static void leave(Activity activity) {
		host().callActivityOnPause(activity);
		host().callActivityOnStop(activity);
	}

	/** The activity comes back to the front. */
	private static void resume(Activity activity) {
		host().callActivityOnRestart(activity);
		host().callActivityOnStart(activity);
		host().callActivityOnResume(activity);
		idle();
	}

	/** The user leaves the app with Back and starts it again. */
	private static VisualEnterpriseMainActivity restart(VisualEnterpriseMainActivity main) throws Exception {
		// The returned activity is a new instance, and callers must use it from here on instead of
		// the old one.
		main.onBackPressed();
		Launcher.close(main);
		return Launcher.start();
	}
}
