/*
 * Drives the viewer on bundled samples as a user would: synthesised touch events on the GL
 * surface, taps through Launcher, options-menu clicks sent through the menu's own code, and popups
 * read from the activity's private fields. After each action the main looper is idled so posted
 * work runs. Launcher.drawFrames advances rendering before renderer state such as yaw, pan, zoom,
 * options and background is checked. Settings tests also close the viewer, read the preferences it
 * saved, and open the next model to see them applied.
 */
package com.sap.ve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** The viewer's interaction on the samples: gestures, selection popups, the options menu, steps, hotspots. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ViewerInteractionTest {

	/**
	 * Down time of the current gesture: set on ACTION_DOWN and reused for every later event until
	 * the next down, as MotionEvent needs one down time per gesture.
	 */
	private long downTime;

	@Test
	public void dragRotatesAndTwoFingersPanAndZoom() throws Exception {
		SurfaceActivity viewer = Launcher.openModel(Launcher.start(), "Gear Pump");
		View surface = viewer.surfaceViewFragment.getGlSurfaceView();
		DVLRenderer renderer = viewer.getCore().GetRenderer();
		// A one-finger drag of 40 pixels right and 10 down, expected to end at yaw 20 and pitch 5.
		touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
		touch(surface, MotionEvent.ACTION_MOVE, 120, 100);
		touch(surface, MotionEvent.ACTION_MOVE, 140, 110);
		touch(surface, MotionEvent.ACTION_UP, 140, 110);
		Launcher.drawFrames(viewer);
		assertEquals(20f, renderer.m_yaw, 0.01f);
		assertEquals(5f, renderer.m_pitch, 0.01f);

		// Pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP below refer
		// to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
		// Fingers at (100,100) and (200,100) move to (110,110) and (260,110). The midpoint shifts
		// from (150,100) to (185,110) and the spread grows from 100 to 150, matching pan 35, 10
		// and zoom 1.5 below. Yaw stays 20, so the pinch did not rotate.
		touch(surface, MotionEvent.ACTION_POINTER_DOWN | second, 100, 100, 200, 100);
		touch(surface, MotionEvent.ACTION_MOVE, 110, 110, 260, 110);
		touch(surface, MotionEvent.ACTION_POINTER_UP | second, 110, 110, 260, 110);
		touch(surface, MotionEvent.ACTION_UP, 110, 110);
		Launcher.drawFrames(viewer);
		assertEquals(35f, renderer.m_panX, 0.01f);
		assertEquals(10f, renderer.m_panY, 0.01f);
		assertEquals(1.5f, renderer.m_zoom, 0.01f);
		assertEquals(20f, renderer.m_yaw, 0.01f);
	}

	@Test
	public void tapSelectsShowsPopupsAndOpensLinks() throws Exception {
		SurfaceActivity viewer = Launcher.openModel(Launcher.start(), "Gear Pump");
		// Tapping at 25,25 hits the Housing; its popup shows no source line until a metadata field
		// is chosen.
		Launcher.tapSurface(viewer, 25, 25);
		View selection = popup(viewer, "selectionPopupWindow");
		assertEquals("Housing", text(selection, R.id.meatheader));
		assertEquals(View.GONE, selection.findViewById(R.id.source).getVisibility());

		// The info icon swaps the selection popup for the metadata popup.
		selection.findViewById(R.id.metaicon).performClick();
		assertNull(popup(viewer, "selectionPopupWindow"));
		View metadata = popup(viewer, "metadataPopupWindow");
		assertEquals("Housing", text(metadata, R.id.partName));
		ViewGroup table = (ViewGroup) metadata.findViewById(R.id.metaInnerTable);
		assertEquals(2, table.getChildCount());
		// A long press on the first row opens a popover; copying puts the name and value, joined
		// by a colon, on the clipboard.
		table.getChildAt(0).performLongClick();
		popup(viewer, "popOverWindow").findViewById(R.id.popoverCopy).performClick();
		ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Material:Cast iron", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		table.getChildAt(0).performLongClick();
		View popover = popup(viewer, "popOverWindow");
		assertEquals(viewer.getString(R.string.Popup_ShowThisMetadata), text(popover, R.id.popoverShow));
		// Show this metadata picks the row's field for the selection popup; its effect shows at
		// the next tap and in the saved preference.
		popover.findViewById(R.id.popoverShow).performClick();
		assertNull(popup(viewer, "popOverWindow"));

		// The identities button refills the same table with identity rows.
		metadata.findViewById(R.id.vdsIndentitiesButton).performClick();
		assertEquals("ERP/MATERIAL", ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals("GP-1001", ((TextView) ((ViewGroup) table.getChildAt(1)).getChildAt(1)).getText().toString());

		Launcher.tapSurface(viewer, 25, 25);
		assertEquals("Cast iron", text(popup(viewer, "selectionPopupWindow"), R.id.source));
		DVLScene scene = viewer.getCore().GetRenderer().GetAttachedScene();
		assertEquals(1, scene.GetTotalSelectedNodesCount());
		// A tap at 5,5 hits no part and clears the selection.
		Launcher.tapSurface(viewer, 5, 5);
		assertEquals(0, scene.GetTotalSelectedNodesCount());

		// This point carries a link, so the tap starts a VIEW intent for it.
		Launcher.tapSurface(viewer, 210, 160);
		Intent link = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.com/seals", link.getDataString());

		// Preferences are checked only after back and close, by which time the viewer has written
		// them.
		viewer.onBackPressed();
		Launcher.close(viewer);
		assertEquals("Material", prefs(viewer).getString("SAPPopupMetadataField", null));
	}

	@Test
	public void actionsMenuFollowsTheScene() throws Exception {
		SurfaceActivity viewer = Launcher.openModel(Launcher.start(), "Gear Pump");
		DVLRenderer renderer = viewer.getCore().GetRenderer();
		DVLScene scene = renderer.GetAttachedScene();
		// Selects the Housing so the selection items of the Actions submenu are enabled.
		Launcher.tapSurface(viewer, 25, 25);
		click(viewer, R.string.menu_actions);
		assertEquals(viewer.getString(R.string.ActionsMenu_IsolationSet), item(viewer, R.id.action_isolate).getTitle());
		assertTrue(item(viewer, R.id.action_isolate).isEnabled());
		click(viewer, R.string.ActionsMenu_IsolationSet);
		// Isolating sets the isolated node to 2, the selected one; removing sets it back to -1.
		assertEquals(2, renderer.GetIsolatedNode());
		click(viewer, R.string.menu_actions);
		click(viewer, R.string.ActionsMenu_IsolationRemove);
		assertEquals(-1, renderer.GetIsolatedNode());

		click(viewer, R.string.menu_actions);
		click(viewer, R.string.ActionsMenu_HideSelection);
		assertEquals(1, scene.GetHiddenSelectedNodesCount());
		click(viewer, R.string.menu_actions);
		// While the selection is hidden, isolating it is disabled.
		assertFalse(item(viewer, R.id.action_isolate).isEnabled());
		click(viewer, R.string.ActionsMenu_ShowSelection);
		assertEquals(0, scene.GetHiddenSelectedNodesCount());
		click(viewer, R.string.menu_actions);
		click(viewer, R.string.ActionsMenu_HideSelection);
		click(viewer, R.string.menu_actions);
		// Show all unhides too, and the hide item's title goes back to Hide Selection.
		click(viewer, R.string.menu_show_all);
		assertEquals(0, scene.GetHiddenSelectedNodesCount());
		assertEquals(viewer.getString(R.string.ActionsMenu_HideSelection), item(viewer, R.id.action_hide_selection).getTitle());

		// The surface is 1080 x 1920: the Housing (20,20 280x240) and all that shows (10,10 to 310,340) fill it.
		click(viewer, R.string.menu_actions);
		// Zoom to selection: 1080/280 fits the Housing's width, and the pan moves its centre
		// (160,140) to the surface centre (540,960), giving 380, 820.
		click(viewer, R.string.menu_zoom_selection);
		assertArrayEquals(new float[] { 1080f / 280, 380, 820 }, new float[] { renderer.m_zoom, renderer.m_panX, renderer.m_panY }, 0.01f);
		click(viewer, R.string.menu_actions);
		// Zoom to visible: the 300 by 330 box fits by width at 1080/300, and its centre (160,175)
		// moves to (540,960), giving 380, 785.
		click(viewer, R.string.menu_zoom_visible);
		assertArrayEquals(new float[] { 1080f / 300, 380, 785 }, new float[] { renderer.m_zoom, renderer.m_panX, renderer.m_panY }, 0.01f);
		click(viewer, R.string.menu_actions);
		click(viewer, R.string.menu_reset_view);
		assertArrayEquals(new float[] { 1, 0, 0 }, new float[] { renderer.m_zoom, renderer.m_panX, renderer.m_panY }, 0.01f);

		Launcher.tapSurface(viewer, 5, 5);
		click(viewer, R.string.menu_actions);
		// With nothing selected, every selection item is disabled.
		assertFalse(item(viewer, R.id.action_isolate).isEnabled());
		assertFalse(item(viewer, R.id.action_hide_selection).isEnabled());
		assertFalse(item(viewer, R.id.action_zoom_selection).isEnabled());
	}

	@Test
	public void settingsApplyAtOnceAreKeptAndApplyToTheNextModel() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		SurfaceActivity viewer = Launcher.openModel(main, "Gear Pump");
		DVLRenderer renderer = viewer.getCore().GetRenderer();
		// colours, backgrounds and colourItems line up by index: each colour's menu title, its
		// expected six background values and its radio item.
		int[] colours = { R.string.menu_white, R.string.menu_black, R.string.menu_gray, R.string.menu_gradient, R.string.menu_blue };
		float[][] backgrounds = { { 1, 1, 1, 1, 1, 1 }, { 0, 0, 0, 0, 0, 0 }, { .7f, .7f, .75f, .7f, .7f, .75f },
				{ .19f, .19f, .19f, 1, 1, 1 }, { .447f, .588f, .772f, .447f, .588f, .772f } };
		int[] colourItems = { R.id.white, R.id.black, R.id.gray, R.id.gradient, R.id.blue };
		for (int i = 0; i < colours.length; i++) {
			click(viewer, R.string.menu_settings);
			click(viewer, R.string.menu_background_color);
			click(viewer, colours[i]);
			assertArrayEquals(backgrounds[i], renderer.m_background, 0.001f);
			for (int j = 0; j < colourItems.length; j++) {
				// Only the colour just chosen is checked.
				assertEquals(i == j, item(viewer, colourItems[j]).isChecked());
			}
		}
		int[] general = { R.string.menu_show_selection_popup, R.string.menu_show_backfacing, R.string.menu_turntable_rotation,
				R.string.menu_drop_shadow, R.string.menu_skylight };
		// The expected checked state after each single click, which toggles the item.
		boolean[] checked = { false, false, false, false, true };
		for (int i = 0; i < general.length; i++) {
			click(viewer, R.string.menu_settings);
			click(viewer, R.string.menu_general);
			assertEquals(checked[i], click(viewer, general[i]).isChecked());
		}
		// The renderer's option map after the toggles, compared in its string form; the next
		// viewer must show the same.
		String applied = "{SHOW_DEBUG_INFO=false, SHOW_SHADOW=false, AMBIENT_OCCLUSION=true, CAMERA_ROTATION_MODE_ORBIT=true, SHOW_BACKFACING=false}";
		assertEquals(applied, renderer.m_options.toString());
		Launcher.tapSurface(viewer, 25, 25);
		// With the selection popup switched off, a tap creates no popup window at all.
		assertNull(ReflectionHelpers.getField(viewer, "selectionPopupWindow"));

		viewer.onBackPressed();
		Launcher.close(viewer);
		SharedPreferences prefs = prefs(viewer);
		assertEquals("Blue", prefs.getString("SAPBackgroundColor", null));
		assertFalse(prefs.getBoolean("SAPShowSelectionPopup", true));
		assertFalse(prefs.getBoolean("SAPTurntableRotation", true));
		assertTrue(prefs.getBoolean("SAPShowSkylight", false));

		// A fresh viewer on the same main screen must load the saved settings: the options, the
		// blue background and the checked items.
		SurfaceActivity next = Launcher.openModel(main, "Gear Pump");
		assertEquals(applied, next.getCore().GetRenderer().m_options.toString());
		assertArrayEquals(backgrounds[4], next.getCore().GetRenderer().m_background, 0.001f);
		assertTrue(item(next, R.id.blue).isChecked());
		assertFalse(item(next, R.id.show_selection_popup).isChecked());
		assertTrue(item(next, R.id.skyLight).isChecked());
	}

	@Test
	public void stepsPlayFromTheStripAndTheMenu() throws Exception {
		SurfaceActivity viewer = Launcher.openModel(Launcher.start(), "Gear Pump");
		DVLScene scene = viewer.getCore().GetRenderer().GetAttachedScene();
		ViewGroup strip = (ViewGroup) viewer.findViewById(R.id.steps_preview);
		// Three steps in the strip; each entry holds a thumbnail at child 0 and a highlight mark
		// at child 1.
		assertEquals(3, strip.getChildCount());
		((ViewGroup) strip.getChildAt(1)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the second thumbnail plays step 102 at once; after frames are drawn it has ended
		// and Play shows again.
		assertPlaying(viewer, scene, 102L, "-X-", true);
		assertEquals("Take off cover", text(viewer.getWindow().getDecorView(), R.id.step_name));
		assertEquals("Lift the cover off the housing.", text(viewer.getWindow().getDecorView(), R.id.step_description));
		Launcher.drawFrames(viewer);
		assertPlaying(viewer, scene, 102L, "-X-", false);

		// Play all starts at the first step and, still playing, moves on to the second after
		// frames are drawn. Pause then holds it there through further frames.
		click(viewer, R.string.menu_play_all);
		assertPlaying(viewer, scene, 101L, "X--", true);
		Launcher.drawFrames(viewer);
		assertPlaying(viewer, scene, 102L, "-X-", true);
		click(viewer, R.string.menu_pause);
		assertPlaying(viewer, scene, 102L, "-X-", false);
		Launcher.drawFrames(viewer);
		assertPlaying(viewer, scene, 102L, "-X-", false);

		// Next and previous change the step without playing it.
		viewer.findViewById(R.id.btnNext).performClick();
		Launcher.drawFrames(viewer);
		assertPlaying(viewer, scene, 103L, "--X", false);
		assertEquals("Pull out gears", text(viewer.getWindow().getDecorView(), R.id.step_name));
		viewer.findViewById(R.id.btnPrevoius).performClick();
		Launcher.drawFrames(viewer);
		assertPlaying(viewer, scene, 102L, "-X-", false);
		// Play remaining from step 102 goes on to 103 and stops after it, the last step.
		click(viewer, R.string.menu_play_remaining);
		Launcher.drawFrames(viewer);
		assertPlaying(viewer, scene, 103L, "--X", true);
		Launcher.drawFrames(viewer);
		assertPlaying(viewer, scene, 103L, "--X", false);
		click(viewer, R.string.menu_play_current);
		assertPlaying(viewer, scene, 103L, "--X", true);

		View comments = viewer.findViewById(R.id.comments_layout);
		assertEquals(View.VISIBLE, comments.getVisibility());
		// The text bar item hides and shows the step comments.
		click(viewer, R.string.menu_text_bar);
		assertEquals(View.GONE, comments.getVisibility());
		click(viewer, R.string.menu_text_bar);
		assertEquals(View.VISIBLE, comments.getVisibility());
	}

	@Test
	public void drawingHotspotsShowTheirActions() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		SurfaceActivity viewer = Launcher.openModel(main, "Wiring Diagram");
		DVLRenderer renderer = viewer.getCore().GetRenderer();
		// The drawing hides the settings item.
		assertFalse(item(viewer, R.id.settings_button).isVisible());
		click(viewer, R.string.menu_show_hotspots);
		assertEquals(true, renderer.m_options.get(DVLTypes.DVLRENDEROPTION.SHOW_ALL_HOTSPOTS));
		// The hotspots-off item is hidden while all hotspots show and visible again after they are
		// hidden.
		assertFalse(item(viewer, R.id.cgm_off).isVisible());
		click(viewer, R.string.menu_hide_hotspots);
		assertEquals(false, renderer.m_options.get(DVLTypes.DVLRENDEROPTION.SHOW_ALL_HOTSPOTS));
		assertTrue(item(viewer, R.id.cgm_off).isVisible());

		ViewGroup table = hotspotTable(viewer, 30, 50);
		assertEquals("Voltage", ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getText().toString());
		// The action button switches the hotspot table from its values to its two actions; the
		// first action opens a link.
		popup(viewer, "metadataPopupWindow").findViewById(R.id.actionButton).performClick();
		assertEquals(2, table.getChildCount());
		((ViewGroup) table.getChildAt(0)).getChildAt(0).performClick();
		assertEquals("https://example.com/battery", shadowOf(viewer).getNextStartedActivity().getDataString());

		// A fresh tap gives a fresh table; its second row, Go to fuse, selects node 3 and zooms to
		// 27.
		table = hotspotTable(viewer, 30, 50);
		TextView goToFuse = (TextView) ((ViewGroup) table.getChildAt(1)).getChildAt(0);
		assertEquals("Go to fuse", goToFuse.getText().toString());
		goToFuse.performClick();
		assertEquals(3, Utils.getSingleSelectedNode(renderer.GetAttachedScene()));
		assertEquals(27f, renderer.m_zoom, 0.01f);

		viewer.onBackPressed();
		Launcher.close(viewer);
		// In a newly opened viewer the hotspot still shows its actions, so that choice is kept
		// across models.
		table = hotspotTable(Launcher.openModel(main, "Wiring Diagram"), 30, 50);
		assertEquals("Go to fuse", ((TextView) ((ViewGroup) table.getChildAt(1)).getChildAt(0)).getText().toString());
	}

	/** Taps a hotspot and its popup's icon; the table of the hotspot popup. */
	private ViewGroup hotspotTable(SurfaceActivity viewer, float x, float y) throws InterruptedException {
		// A tap, then the info icon; the table returned is the one for drawings, not the parts
		// table.
		Launcher.tapSurface(viewer, x, y);
		popup(viewer, "selectionPopupWindow").findViewById(R.id.metaicon).performClick();
		return (ViewGroup) popup(viewer, "metadataPopupWindow").findViewById(R.id.cgm_metaInnerTable);
	}

	/** The step the scene plays, the strip's marks (X on the highlighted step) and Pause shown in place of Play. */
	private static void assertPlaying(SurfaceActivity viewer, DVLScene scene, long step, String marks, boolean playing) {
		ViewGroup strip = (ViewGroup) viewer.findViewById(R.id.steps_preview);
		String shown = "";
		for (int i = 0; i < strip.getChildCount(); i++) {
			// Builds one mark per strip entry: X where the highlight view is visible, - otherwise.
			shown += ((ViewGroup) strip.getChildAt(i)).getChildAt(1).getVisibility() == View.VISIBLE ? "X" : "-";
		}
		// The step the scene plays is read from its private field.
		assertEquals(step, (long) ReflectionHelpers.getField(scene, "m_currentStep"));
		assertEquals(marks, shown);
		assertEquals(playing, item(viewer, R.id.pause_button).isVisible());
		assertEquals(!playing, item(viewer, R.id.play_button).isVisible());
	}

	/** Taps the options menu item with that title (in the menu or its submenus) as the framework does. */
	private static MenuItem click(SurfaceActivity viewer, int title) {
		MenuItem item = find(shadowOf(viewer).getOptionsMenu(), viewer.getString(title));
		// Each item knows its owning menu or submenu; performItemAction there, with flags 0, runs
		// the platform's click path as a real tap does.
		Menu owner = ReflectionHelpers.getField(item, "mMenu");
		ReflectionHelpers.callInstanceMethod(owner, "performItemAction", ClassParameter.from(MenuItem.class, item),
				ClassParameter.from(int.class, 0));
		// Idles so any work posted by the item handler has run when the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		return item;
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Depth-first: an item whose title ends with the text wins, otherwise its submenu is
			// searched. The first match is returned, or null when there is none.
			MenuItem found = item.getTitle().toString().endsWith(title) ? item
					: item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static MenuItem item(SurfaceActivity viewer, int id) {
		return shadowOf(viewer).getOptionsMenu().findItem(id);
	}

	/** The content of the viewer's popup window in that field, null when it isn't showing. */
	private static View popup(SurfaceActivity viewer, String field) {
		// Idles first so a show or dismiss that was posted has taken effect.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow window = ReflectionHelpers.getField(viewer, field);
		// A window that exists but was dismissed counts as not showing.
		return window != null && window.isShowing() ? window.getContentView() : null;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs(Context context) {
		// The viewer's preference file that the saved settings are read back from.
		return context.getSharedPreferences("VisualEnterpriseViewer", Context.MODE_PRIVATE);
	}

	/** Sends the screen's touch event to a view: one finger for each x, y pair. */
	private void touch(View view, int action, float... xy) {
		// Coordinates come in pairs, so count is the number of fingers, and pointer i gets id i.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		// Meta and button state 0, precision 1 on both axes, device 0 and no edge flags, from the
		// touchscreen.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
		// Advancing the clock 10 ms gives each event a later time than the one before, and runs
		// what it posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}
}
