/*
 * Tests the viewer's collapsible left panel on a 1280 by 800 dp screen, driving it only as a user
 * would, through Launcher. Each test writes its small text models into the viewer's folder before
 * Launcher.start, so that the main grid lists them, then opens a model. It taps the panel button,
 * tabs, rows, search field and parts options, and swipes rows. Every user action ends by idling
 * the main looper, so the checks that follow see its result. The checks read the rows on screen,
 * their counts and highlights, the tabs' enabled state and, through the core's scene, the selected
 * and visible nodes.
 */
package com.sap.ve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TabWidget;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The viewer's left panel on the sample "Gear Pump" and on small models written here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class LeftPanelTest {

	/**
	 * Tab positions in the panel's TabWidget. enabledTabs lists the tabs in this order, so true,
	 * true, false, true means only Portfolios is disabled.
	 */
	private static final int SCENE = 0, PARTS = 1, PORTFOLIOS = 2, PROCEDURES = 3;

	@Test
	public void panelOpensOnTheFirstTabWithContentAndGreysEmptyTabsAlsoAfterARecreation() throws Exception {
		// Each model has one node. Fit adds a procedure, Views a portfolio and Block nothing more,
		// and this decides which tab the panel opens on.
		write("Fit.vds", "MODEL 1\nnode 1 - Frame\nprocedure Fitting\nstep 5 Place\n");
		write("Views.vds", "MODEL 1\nnode 1 - Frame\nportfolio Looks\nstep 5 Front\n");
		write("Block.vds", "MODEL 1\nnode 1 - Block\n");
		VisualEnterpriseMainActivity main = Launcher.start();

		SurfaceActivity viewer = Launcher.openModel(main, "Fit");
		CollapsibleLeftPanelFragment panel = viewer.surfaceLeftFragment;
		assertFalse(panel.isVisible());
		tapPanelButton(viewer);
		assertTrue(panel.isVisible());
		assertTrue(panel.instanceFragment instanceof ProceduresListFragment);
		assertEquals(Arrays.asList("Fitting"), rows(viewer));
		assertEquals(Arrays.asList(true, true, false, true), enabledTabs(panel));
		tapTab(viewer, PARTS);
		// Parts is left chosen and the panel is closed before the recreation; afterwards the panel
		// opens on the procedures again.
		tapPanelButton(viewer);
		assertFalse(panel.isVisible());
		// A change that the viewer does not handle itself (night mode, language) recreates it.
		viewer = (SurfaceActivity) Launcher.recreate(viewer);
		// The recreated viewer's GL part is run again before its panel is used.
		Launcher.drawFrames(viewer);
		tapPanelButton(viewer);
		assertEquals(Arrays.asList("Fitting"), rows(viewer));
		tapTab(viewer, PARTS);
		assertEquals(Arrays.asList("Frame"), rows(viewer));
		close(viewer);

		viewer = Launcher.openModel(main, "Views");
		tapPanelButton(viewer);
		assertTrue(viewer.surfaceLeftFragment.instanceFragment instanceof PortfoliosListFragment);
		assertEquals(Arrays.asList("Looks"), rows(viewer));
		assertEquals(Arrays.asList(true, true, true, false), enabledTabs(viewer.surfaceLeftFragment));
		close(viewer);

		// Without procedures or portfolios the viewer opens the panel itself, on Parts.
		viewer = Launcher.openModel(main, "Block");
		panel = viewer.surfaceLeftFragment;
		assertTrue(panel.isVisible());
		assertTrue(panel.instanceFragment instanceof SurfacePartsListFragment);
		assertEquals(Arrays.asList("Block"), rows(viewer));
		// Both step tabs are disabled, as the model has neither procedures nor portfolios.
		assertEquals(Arrays.asList(true, true, false, false), enabledTabs(panel));
		tapPanelButton(viewer);
		assertFalse(panel.isVisible());
	}

	@Test
	public void sceneTreeOpensLevelsSelectsHidesAndFollowsThe3DSelection() throws Exception {
		SurfaceActivity viewer = Launcher.openModel(Launcher.start(), "Gear Pump");
		tapPanelButton(viewer);
		tapTab(viewer, SCENE);
		// The top level holds the model's root and its Base Plate.
		assertEquals(Arrays.asList("Gear Pump", "Base Plate"), rows(viewer));

		// The disclosure button on the root's row opens the root's level, whose rows are its
		// children in scene order. The title bar then names that level, and the child view button
		// reads Scene Tree.
		list(viewer).getChildAt(0).findViewById(R.id.disclosure_button).performClick();
		idle();
		assertEquals(Arrays.asList("Housing", "Cover", "Drive Gear", "Driven Gear", "Shaft", "Bolt M6", "Bolt M6",
				"Bolt M6", "Bolt M6", "Seal"), rows(viewer));
		assertEquals("Gear Pump", ((TextView) actionBar(viewer).findViewById(R.id.childViewTitleBar)).getText());
		assertEquals("Scene Tree", viewer.getChildViewButton().getText());

		// Row 1 is Cover, node 3. Only its row is highlighted, and a second tap on it clears the
		// selection to -1.
		tapRow(viewer, 1);
		assertEquals(3, Utils.getSingleSelectedNode(viewer.getCore()));
		assertEquals(Arrays.asList(false, true, false), highlighted(viewer).subList(0, 3));
		tapRow(viewer, 1);
		assertEquals(-1, Utils.getSingleSelectedNode(viewer.getCore()));

		viewer.getChildViewButton().performClick();
		idle();
		assertEquals(Arrays.asList("Gear Pump", "Base Plate"), rows(viewer));

		// A swipe from left to right hides the node with what is under it; back again shows it.
		swipe(list(viewer), 1, 50, 350);
		assertFalse(visible(viewer, 20));
		assertFalse(visible(viewer, 21));
		swipe(list(viewer), 1, 350, 50);
		assertTrue(visible(viewer, 20));
		assertTrue(visible(viewer, 21));

		// A tap on the shaft in the 3D view opens its level and highlights it.
		Launcher.tapSurface(viewer, 100, 210);
		// Node 6 is the Shaft, the fifth row of the opened Gear Pump level.
		assertEquals(6, Utils.getSingleSelectedNode(viewer.getCore()));
		assertEquals("Shaft", rows(viewer).get(4));
		assertTrue(highlighted(viewer).get(4));

		// So does a node selected while the panel is closed, when it opens again.
		viewer.getChildViewButton().performClick();
		idle();
		tapPanelButton(viewer);
		// With the panel closed, the tap at 35, 300 selects a node. Reopening shows the level that
		// holds it, two Mounting Bracket rows with the first highlighted.
		Launcher.tapSurface(viewer, 35, 300);
		tapPanelButton(viewer);
		assertEquals(Arrays.asList("Mounting Bracket", "Mounting Bracket"), rows(viewer));
		assertEquals(Arrays.asList(true, false), highlighted(viewer));
	}

	@Test
	public void partsListSelectsOpensFiltersSortsKeepsTheChoiceAndHides() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		SurfaceActivity viewer = Launcher.openModel(main, "Gear Pump");
		tapPanelButton(viewer);
		tapTab(viewer, PARTS);
		// Parts are sorted by name by default and listed once each, with the count of nodes that
		// share the name, such as four Bolt M6.
		assertEquals(Arrays.asList("Bolt M6", "Cover", "Drive Gear", "Driven Gear", "Housing", "Mounting Bracket",
				"Seal", "Shaft"), rows(viewer));
		assertEquals(Arrays.asList("4", "1", "1", "1", "1", "2", "1", "1"), counts(viewer));

		tapRow(viewer, 1);
		assertEquals(3, Utils.getSingleSelectedNode(viewer.getCore()));
		// The pump itself, which has no row, selected in 3D; a row tapped next still selects its node.
		Launcher.tapSurface(viewer, 15, 15);
		assertEquals(1, Utils.getSingleSelectedNode(viewer.getCore()));
		// Row 6 is Seal, node 11.
		tapRow(viewer, 6);
		assertEquals(11, Utils.getSingleSelectedNode(viewer.getCore()));

		// Tapping the four-node Bolt M6 row opens its nodes, and the header names the part and its
		// count.
		tapRow(viewer, 0);
		assertEquals(Arrays.asList("Bolt M6", "Bolt M6", "Bolt M6", "Bolt M6"), rows(viewer));
		View parts = viewer.surfaceLeftFragment.instanceFragment.getView();
		assertEquals("Bolt M6", ((TextView) parts.findViewById(R.id.headerView)).getText());
		assertEquals("4", ((TextView) parts.findViewById(R.id.headerCount)).getText());
		// In these four rows, a tap beside the model clears the selection made in the longer list.
		Launcher.tapSurface(viewer, 5, 5);
		assertEquals(-1, Utils.getSingleSelectedNode(viewer.getCore()));
		// Row 2 of the four bolts is node 9, and the swipe on row 3 then hides node 10.
		tapRow(viewer, 2);
		assertEquals(9, Utils.getSingleSelectedNode(viewer.getCore()));
		// In the nodes of a part, a swipe hides or shows that node.
		swipe(list(viewer), 3, 50, 350);
		assertFalse(visible(viewer, 10));
		swipe(list(viewer), 3, 350, 50);
		assertTrue(visible(viewer, 10));
		viewer.getChildViewButton().performClick();
		idle();
		// Back in the parts, here one row long, a tap beside the model clears the selection.
		search(viewer, "seal");
		Launcher.tapSurface(viewer, 5, 5);
		assertEquals(-1, Utils.getSingleSelectedNode(viewer.getCore()));
		search(viewer, "");

		// Sorting by quantity, descending, puts Bolt M6 with 4 and Mounting Bracket with 2 first;
		// the one-node parts follow in name order.
		choose(viewer, R.id.partListSort, R.id.partQtySortDesc);
		assertEquals(Arrays.asList("Bolt M6", "Mounting Bracket", "Cover", "Drive Gear", "Driven Gear", "Housing",
				"Seal", "Shaft"), rows(viewer));

		// A swipe on a part of one node hides it; the Visible filter then leaves it out.
		swipe(list(viewer), 2, 50, 350);
		assertFalse(visible(viewer, 3));
		choose(viewer, R.id.partListFilter, R.id.partListFilterVisible);
		assertEquals(Arrays.asList("Bolt M6", "Mounting Bracket", "Drive Gear", "Driven Gear", "Housing", "Seal",
				"Shaft"), rows(viewer));
		// Consumed by step: the first step of the first procedure is current after the load.
		choose(viewer, R.id.partListFilter, R.id.partListFilterConsumed);
		assertEquals(Arrays.asList("Bolt M6"), rows(viewer));
		close(viewer);

		// A new viewer of the same model shows the filter and sort chosen in the last one. choose
		// with item 0 only opens a submenu, so that its checked items can be read.
		viewer = Launcher.openModel(main, "Gear Pump");
		tapPanelButton(viewer);
		tapTab(viewer, PARTS);
		assertEquals(Arrays.asList("Bolt M6"), rows(viewer));
		assertTrue(choose(viewer, R.id.partListFilter, 0).findItem(R.id.partListFilterConsumed).isChecked());
		assertTrue(choose(viewer, R.id.partListSort, 0).findItem(R.id.partQtySortDesc).isChecked());
	}

	@Test
	public void proceduresAndPortfoliosShowStepsWithThumbnailsAndPlayThem() throws Exception {
		SurfaceActivity viewer = Launcher.openModel(Launcher.start(), "Gear Pump");
		tapPanelButton(viewer);
		// Gear Pump has procedures, so the panel opens on them, and the counts are their numbers
		// of steps.
		assertEquals(Arrays.asList("Disassembly", "Seal replacement"), rows(viewer));
		assertEquals(Arrays.asList("3", "2"), counts(viewer));

		tapRow(viewer, 0);
		assertEquals(Arrays.asList("Remove bolts", "Take off cover", "Pull out gears"), rows(viewer));
		assertEquals("Steps", ((TextView) actionBar(viewer).findViewById(R.id.childViewTitleBar)).getText());
		ImageView thumbnail = (ImageView) list(viewer).getChildAt(1).findViewById(R.id.step_thumbnail);
		// The shadow bitmap records the bytes it was decoded from, and these must equal the Base64
		// thumbnail of step 102 in the sample asset.
		assertArrayEquals(stepThumbnail("102"),
				shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getCreatedFromBytes());

		// Tapping a step plays it: it becomes the current step, and the surface fragment's view
		// shows its name and description.
		tapRow(viewer, 1);
		assertEquals(102, viewer.surfaceViewFragment.getCurrentStepID());
		View strip = viewer.surfaceViewFragment.getView();
		assertEquals("Take off cover", ((TextView) strip.findViewById(R.id.step_name)).getText());
		assertEquals("Lift the cover off the housing.", ((TextView) strip.findViewById(R.id.step_description)).getText());

		viewer.getChildViewButton().performClick();
		idle();
		assertEquals(Arrays.asList("Disassembly", "Seal replacement"), rows(viewer));

		// The Views portfolio has two steps; its second one, 202, plays in the same way.
		tapTab(viewer, PORTFOLIOS);
		assertEquals(Arrays.asList("Views"), rows(viewer));
		tapRow(viewer, 0);
		assertEquals(Arrays.asList("Overview", "Base plate"), rows(viewer));
		tapRow(viewer, 1);
		assertEquals(202, viewer.surfaceViewFragment.getCurrentStepID());
		assertEquals("Base plate", ((TextView) strip.findViewById(R.id.step_name)).getText());
	}

	@Test
	public void searchFiltersTheListShowingAndClearingRestoresIt() throws Exception {
		SurfaceActivity viewer = Launcher.openModel(Launcher.start(), "Gear Pump");
		tapPanelButton(viewer);
		search(viewer, "seal");
		// Search matches any part of a name regardless of case, as seal and TAKE show, in
		// whichever list the panel shows.
		assertEquals(Arrays.asList("Seal replacement"), rows(viewer));
		search(viewer, "");
		assertEquals(Arrays.asList("Disassembly", "Seal replacement"), rows(viewer));
		tapRow(viewer, 0);
		search(viewer, "TAKE");
		assertEquals(Arrays.asList("Take off cover"), rows(viewer));
		search(viewer, "");
		assertEquals(3, rows(viewer).size());

		tapTab(viewer, PARTS);
		search(viewer, "br");
		assertEquals(Arrays.asList("Mounting Bracket"), rows(viewer));
		search(viewer, "");
		assertEquals(8, rows(viewer).size());

		tapTab(viewer, SCENE);
		search(viewer, "plate");
		assertEquals(Arrays.asList("Base Plate"), rows(viewer));
		// The pump, which the search leaves out, selected in 3D; a row tapped next still selects its node.
		Launcher.tapSurface(viewer, 15, 15);
		assertEquals(1, Utils.getSingleSelectedNode(viewer.getCore()));
		assertEquals(Arrays.asList("Base Plate"), rows(viewer));
		tapRow(viewer, 0);
		assertEquals(20, Utils.getSingleSelectedNode(viewer.getCore()));
		search(viewer, "");
		assertEquals(Arrays.asList("Gear Pump", "Base Plate"), rows(viewer));
	}

	@Test
	public void longListsScrollToATappedRowOnlyOffScreenAndRecycledRowsShowTheirOwnThumbnail() throws Exception {
		// Thirty nodes with ids 10 to 39, named Part 10 to Part 39, and a procedure with one step
		// for each of the same ids. Only step 10 gets a thumbnail, taken from the sample's step
		// 101.
		StringBuilder model = new StringBuilder("MODEL 1\n");
		for (int i = 10; i < 40; i++) {
			model.append("node " + i + " - Part " + i + "\n");
		}
		model.append("procedure Long\nstep 10 Step 10\nthumbnail " + Base64.getEncoder().encodeToString(stepThumbnail("101")) + "\n");
		for (int i = 11; i < 40; i++) {
			model.append("step " + i + " Step " + i + "\n");
		}
		write("Long.vds", model.toString());
		SurfaceActivity viewer = Launcher.openModel(Launcher.start(), "Long");
		tapPanelButton(viewer);
		tapRow(viewer, 0);
		// A page down, the rows are used again for steps without a thumbnail.
		ListView list = list(viewer);
		// Scrolls by one list height so that the rows are reused for later steps, none of which
		// may keep step 10's thumbnail.
		list.scrollListBy(list.getHeight());
		idle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			assertNull(((ImageView) list.getChildAt(i).findViewById(R.id.step_thumbnail)).getDrawable());
		}

		// The last row on screen, tapped, stays in its place.
		tapTab(viewer, PARTS);
		// The parts tab has its own list view, so the list is fetched again.
		list = list(viewer);
		int last = list.getLastVisiblePosition();
		// A last position below 29 means the 30 parts do not all fit. All names have two-digit
		// numbers, so they sort in number order and row r holds node r + 10; for example, row 5 is
		// Part 15.
		assertTrue(last < 29);
		tapRow(viewer, last);
		assertEquals(last + 10, Utils.getSingleSelectedNode(viewer.getCore()));
		// The tapped row was on screen, so the list did not scroll.
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void searchShowsNamesWithoutTranslationAsWrittenAndFindsNothingInAModelWithoutNodes() throws Exception {
		// Local has a locationPrefix line, and Empty has no node at all.
		write("Local.vds", "MODEL 1\nlocationPrefix pump\nnode 1 - Frame\nprocedure Service\nstep 5 Open\n");
		write("Empty.vds", "MODEL 1\n");
		VisualEnterpriseMainActivity main = Launcher.start();
		SurfaceActivity viewer = Launcher.openModel(main, "Local");
		tapPanelButton(viewer);
		assertEquals(Arrays.asList("Service"), rows(viewer));
		search(viewer, "serv");
		assertEquals(Arrays.asList("Service"), rows(viewer));
		close(viewer);

		// The panel opens itself on Parts; the scene tree has no level to search.
		viewer = Launcher.openModel(main, "Empty");
		// Empty has neither procedures nor portfolios, so the panel is already open and its Scene
		// tab can be tapped directly.
		tapTab(viewer, SCENE);
		search(viewer, "frame");
		assertEquals(0, rows(viewer).size());
	}

	// The user's part.

	private static void idle() {
		// Runs all work posted to the main looper, so what an action set off is done before the
		// next line.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View actionBar(SurfaceActivity viewer) {
		// The action bar's custom view holds the panel button, the level title and the parts
		// options button.
		return viewer.getActionBar().getCustomView();
	}

	/** The action bar's panel button (android:onClick="onLeftMenuView"). */
	private static void tapPanelButton(SurfaceActivity viewer) {
		actionBar(viewer).findViewById(R.id.leftMenuExpand).performClick();
		idle();
	}

	private static void tapTab(SurfaceActivity viewer, int index) {
		tabs(viewer.surfaceLeftFragment).getChildTabViewAt(index).performClick();
		idle();
	}

	private static void tapRow(SurfaceActivity viewer, int row) {
		ListView list = list(viewer);
		// row is used both as the child index and as the adapter position, so the two only match
		// while the list's first visible position is 0.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		idle();
	}

	private static void search(SurfaceActivity viewer, String text) {
		((SearchView) viewer.surfaceLeftFragment.getView().findViewById(R.id.inputSearch)).setQuery(text, false);
		idle();
	}

	/** A finger swipes across a row of the list from fromX to toX. */
	private static void swipe(ListView list, int row, float fromX, float toX) {
		View child = list.getChildAt(row);
		// The touch is centred on the row vertically. Four moves 20 ms apart go evenly from fromX
		// to toX, and the finger lifts at 80 ms, so a swipe from 50 to 350 passes 125, 200, 275
		// and 350.
		float y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}

	/** Opens the parts options popup, taps the submenu and then, unless 0, its item; gives the submenu. */
	private static Menu choose(SurfaceActivity viewer, int submenu, int item) {
		actionBar(viewer).findViewById(R.id.partsOptionsButton).performClick();
		// The popup shown by the options button is the latest one Robolectric recorded. Performing
		// the submenu's id opens the submenu before its item is chosen.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		popup.getMenu().performIdentifierAction(submenu, 0);
		Menu sub = popup.getMenu().findItem(submenu).getSubMenu();
		if (item != 0) {
			sub.performIdentifierAction(item, 0);
		}
		idle();
		return sub;
	}

	/** Back closes the viewer; the system then pauses, stops and destroys it. */
	private static void close(SurfaceActivity viewer) {
		viewer.onBackPressed();
		// Back must finish the viewer before the lifecycle is played.
		assertTrue(viewer.isFinishing());
		Launcher.close(viewer);
	}

	// What the user sees.

	private static TabWidget tabs(CollapsibleLeftPanelFragment panel) {
		return ((android.widget.TabHost) panel.getView().findViewById(android.R.id.tabhost)).getTabWidget();
	}

	/** Each tab's enabled state; a disabled tab's icon is greyed. */
	private static List<Boolean> enabledTabs(CollapsibleLeftPanelFragment panel) {
		List<Boolean> enabled = new ArrayList<Boolean>();
		for (int i = 0; i < 4; i++) {
			View tab = tabs(panel).getChildTabViewAt(i);
			enabled.add(tab.isEnabled());
			// A tab is enabled exactly when its icon has no colour filter.
			assertEquals(tab.isEnabled(), ((ImageView) tab.findViewById(android.R.id.icon)).getColorFilter() == null);
		}
		return enabled;
	}

	private static ListView list(SurfaceActivity viewer) {
		// The list belongs to the panel's current fragment, which changes with the tab or level,
		// so it is looked up again on every call.
		return (ListView) viewer.surfaceLeftFragment.instanceFragment.getView().findViewById(R.id.ListView1);
	}

	private static List<String> texts(SurfaceActivity viewer, int id) {
		List<String> texts = new ArrayList<String>();
		ListView list = list(viewer);
		// Only the children on screen are read, so these lists show what is visible rather than
		// the whole adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static List<String> rows(SurfaceActivity viewer) {
		return texts(viewer, R.id.list_content_text_value);
	}

	private static List<String> counts(SurfaceActivity viewer) {
		return texts(viewer, R.id.list_content_count_value);
	}

	private static List<Boolean> highlighted(SurfaceActivity viewer) {
		int blue = viewer.getResources().getColor(R.color.sky_blue);
		List<Boolean> highlighted = new ArrayList<Boolean>();
		ListView list = list(viewer);
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row counts as highlighted when its background colour equals sky_blue.
			highlighted.add(((ColorDrawable) list.getChildAt(i).getBackground()).getColor() == blue);
		}
		return highlighted;
	}

	private static boolean visible(SurfaceActivity viewer, long node) {
		SDVLNodeInfo info = new SDVLNodeInfo();
		// The node's info is read from the scene attached to the core's renderer.
		viewer.getCore().GetRenderer().GetAttachedScene().RetrieveNodeInfo(node, 1, info);
		return info.isVisible();
	}

	// Models.

	private static void write(String name, String text) throws Exception {
		// The viewer's model folder under the app's external files directory. mkdirs does nothing
		// when the folder already exists, and a file of the same name is overwritten.
		File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "3D VE Viewer");
		folder.mkdirs();
		Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The thumbnail that the sample Gear Pump gives a step. */
	private static byte[] stepThumbnail(String stepId) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				RuntimeEnvironment.getApplication().getAssets().open("vds/Gear Pump.vds"), StandardCharsets.UTF_8));
		boolean inStep = false;
		for (String line; (line = reader.readLine()) != null;) {
			line = line.trim();
			if (line.startsWith("step ")) {
				// The trailing space keeps step 10 from matching step 101. Each step line resets
				// inStep, and the first thumbnail line inside the wanted step is decoded from
				// Base64.
				inStep = line.startsWith("step " + stepId + " ");
			} else if (inStep && line.startsWith("thumbnail ")) {
				return Base64.getDecoder().decode(line.substring("thumbnail ".length()));
			}
		}
		throw new AssertionError("no thumbnail for step " + stepId);
	}
}
