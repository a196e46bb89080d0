/*
 * Checks MapActivity's map screen: markers for finds, custom markers and home, track lines, menu
 * toggles, map types, the kind filter bar, the analysis grid, home location, copying the location,
 * overlays, ads and the photo list. Fixtures insert rows through DBHelper and set preferences
 * before openMap starts the launcher and then the map, so MapActivity reads them during setup.
 * Assertions read the GoogleMap from the static MapActivity.fragMapGoogle, the static filters in
 * MainActivity, toasts and the newest dialog. dialog(), press() and toast() idle the main looper
 * first, so posted work has run.
 */
package com.zalledor.ths;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Opaque colours used as backgroundColor; filter entries are keyed by icon id and colour, for
	 * example "1-" + RED.
	 */
	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00;

	/** The app keeps this state in static fields, which outlive one test. */
	@Before
	@After
	public void resetSharedState() {
		MainActivity.trackIds = "";
		MainActivity.mushesFilters.clear();
		MainActivity.isCustomMarkersVisible = true;
		// fragMapGoogle is set to null, so map() throws instead of reading a map left by an
		// earlier test.
		MapActivity.fragMapGoogle = null;
		MapActivity.showHomeLine = false;
		MapActivity.isIntersectVisible = false;
		MapActivity.externalMapUrl = "";
		FragmentMapGoogle.externalMaps.clear();
		FragmentMapGoogle.lastCameraBounds = null;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Launcher, then the main menu's map item (J9). */
	static MapActivity openMap() throws Exception {
		Activity main = Launch.launcher().get();
		shadowOf(main).clickMenuItem(4);
		Intent i = shadowOf(main).getNextStartedActivity();
		// Checks that item 4 of the main menu starts MapActivity before building the activity from
		// that intent.
		assertEquals(MapActivity.class.getName(), i.getComponent().getClassName());
		MapActivity m = Robolectric.buildActivity(MapActivity.class, i).setup().get();
		// 500 ms of looper time runs the tasks posted during setup before the map is used.
		idle(500);
		return m;
	}

	static GoogleMap map() {
		return MapActivity.fragMapGoogle.map;
	}

	static SQLiteDatabase db() {
		return new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/**
	 * Each point is a {lat, lon} pair with no datetime; the trip lasts one hour from start.
	 */
	static long trip(long start, double[]... track) {
		SQLiteDatabase db = db();
		ContentValues cv = new ContentValues();
		cv.put("date_start", start);
		cv.put("date_end", start + 3600000);
		long id = db.insert("list_trips", null, cv);
		for (double[] p : track) {
			cv = new ContentValues();
			cv.put("trip_id", id);
			cv.put("latitude", p[0]);
			cv.put("longitude", p[1]);
			db.insert("user_tracks", null, cv);
		}
		db.close();
		return id;
	}

	/**
	 * The number and text attributes are strings, and an empty string means no value: such finds
	 * add no filter button and pass number bounds.
	 */
	static long find(long trip, String name, int icon, int color, double lat, double lon, String num, String text) {
		ContentValues cv = new ContentValues();
		cv.put("trip_id", trip);
		cv.put("nameMush", name);
		cv.put("icon_id", icon);
		cv.put("backgroundColor", color);
		cv.put("latitude", lat);
		cv.put("longitude", lon);
		// All finds share one timestamp.
		cv.put("datetime", 1700000000000L);
		cv.put("number_attribute", num);
		cv.put("text_attribute", text);
		cv.put("notes", "");
		return insert("mush_tracks", cv);
	}

	static long insert(String table, ContentValues cv) {
		SQLiteDatabase db = db();
		long id = db.insert(table, null, cv);
		db.close();
		return id;
	}

	/**
	 * Compares doubles exactly, since markers are expected at the very coordinates inserted;
	 * returns null when none match, which the tests use to check removal.
	 */
	static Marker markerAt(double lat, double lon) {
		for (Marker m : map().getMarkers())
			if (m.getPosition().latitude == lat && m.getPosition().longitude == lon)
				return m;
		return null;
	}

	/** A trip with finds of two kinds; the newest trip is the one shown. */
	static long someFinds() {
		long t = trip(1700000000000L, new double[] { 50.0, 30.0 }, new double[] { 50.001, 30.001 });
		// The Boletus finds have numbers 3, 5 and 7 and texts big, small and none, while
		// Chanterelle has no attributes, so the filter tests can tell each find apart.
		find(t, "Boletus", 1, RED, 50.0002, 30.0002, "3", "big");
		find(t, "Boletus", 1, RED, 50.0004, 30.0004, "5", "small");
		find(t, "Boletus", 1, RED, 50.0006, 30.0006, "7", "");
		find(t, "Chanterelle", 2, GREEN, 50.0008, 30.0008, "", "");
		return t;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Idles first, so a dialog opened by posted work is already shown.
	 */
	static AlertDialog dialog() {
		idle(10);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle(10);
	}

	static String toast() {
		idle(10);
		return ShadowToast.getTextOfLatestToast();
	}

	static Location location(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The filter toolbar's button of a kind. */
	static ImageView kindButton(MapActivity m, String name) {
		ViewGroup bar = (ViewGroup) m.findViewById(R.id.bottom_bar);
		// Each bar child is tagged with a MushForToolBar naming its kind; null means the kind has
		// no button, as after its last find is deleted.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((FragmentMapGoogle.MushForToolBar) bar.getChildAt(i).getTag()).mushName.equals(name))
				return (ImageView) bar.getChildAt(i);
		return null;
	}

	static boolean shown(double lat, double lon) {
		Marker mk = markerAt(lat, lon);
		return mk != null && mk.isVisible();
	}

	@Test
	public void mapShowsFindsCustomMarkersSelectedTracksAndHome() throws Exception {
		// There are three trips, but the trackIds preference names only t1 and t2, so the trip at
		// 10,10 must not be drawn.
		long t1 = trip(1600000000000L, new double[] { 49.0, 29.0 }, new double[] { 49.001, 29.001 });
		long t2 = trip(1700000000000L, new double[] { 50.0, 30.0 }, new double[] { 50.001, 30.001 });
		trip(1650000000000L, new double[] { 10.0, 10.0 }, new double[] { 10.001, 10.001 });
		find(t1, "Boletus", 1, RED, 49.0005, 29.0005, "3", "big");
		find(t2, "Chanterelle", 2, GREEN, 50.0005, 30.0005, "", "");
		ContentValues cv = new ContentValues();
		cv.put("latitude", 50.002);
		cv.put("longitude", 30.002);
		cv.put("datetime", 1700000000000L);
		cv.put("notes", "car");
		insert("custom_markers", cv);
		// Setting home before the map opens gives the fourth marker.
		MainActivity.setHomeLocation(location(50.01, 30.01), RuntimeEnvironment.getApplication());
		prefs().edit().putString("trackIds", t1 + "," + t2).commit();

		MapActivity m = openMap();

		assertNotNull(markerAt(49.0005, 29.0005));
		assertNotNull(markerAt(50.0005, 30.0005));
		assertNotNull(markerAt(50.002, 30.002));
		assertNotNull(markerAt(50.01, 30.01));
		// Four markers (two finds, one custom marker and home) and two polylines for the chosen
		// trips; the camera must fit both tracks, and the bar has one button per kind.
		assertEquals(4, map().getMarkers().size());
		assertEquals(2, map().getPolylines().size());
		LatLngBounds seen = map().getProjection().getVisibleRegion().latLngBounds;
		assertTrue(seen.contains(new LatLng(49.0, 29.0)) && seen.contains(new LatLng(50.001, 30.001)));
		assertEquals(2, ((ViewGroup) m.findViewById(R.id.bottom_bar)).getChildCount());
		assertTrue(((TextView) m.findViewById(R.id.mapInfoPanel)).getText().toString().contains("finds: 2"));
	}

	@Test
	public void withNoFindsTheMapSaysSo() throws Exception {
		MapActivity m = openMap();
		assertEquals(0, map().getMarkers().size());
		// With no finds, the filter button, the analysis button and the copy-location item 18 (no
		// location known yet) each answer with a toast.
		m.btFilter.performClick();
		assertEquals(str(R.string.no_filter_markers), toast());
		m.btAnalize.performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(str(R.string.no_markers_for_analize), toast());
		shadowOf(m).clickMenuItem(18);
		assertEquals(str(R.string.location_unknown), toast());
	}

	@Test
	public void menuTogglesMarkersTracksCustomMarkersAndCrosshair() throws Exception {
		someFinds();
		ContentValues cv = new ContentValues();
		cv.put("latitude", 50.002);
		cv.put("longitude", 30.002);
		cv.put("datetime", 1700000000000L);
		insert("custom_markers", cv);
		MapActivity m = openMap();
		// Four finds plus one custom marker.
		assertEquals(5, map().getMarkers().size());

		// Item 5 hides the finds, leaving the custom marker, disables the filter button and stores
		// showMushTrack as false; a second click restores the markers.
		shadowOf(m).clickMenuItem(5);
		assertEquals(1, map().getMarkers().size());
		assertFalse(m.btFilter.isEnabled());
		assertFalse(prefs().getBoolean("showMushTrack", true));
		shadowOf(m).clickMenuItem(5);
		assertEquals(5, map().getMarkers().size());

		// Item 6 toggles the track lines.
		shadowOf(m).clickMenuItem(6);
		assertEquals(0, map().getPolylines().size());
		shadowOf(m).clickMenuItem(6);
		assertEquals(1, map().getPolylines().size());

		// Item 10 hides custom markers by making them invisible, not by removing them.
		shadowOf(m).clickMenuItem(10);
		assertFalse(markerAt(50.002, 30.002).isVisible());

		// Item 17 shows the crosshair view.
		shadowOf(m).clickMenuItem(17);
		assertEquals(View.VISIBLE, m.findViewById(R.id.intersect).getVisibility());

		// the menu as the action bar shows it after these toggles
		shadowOf(m).clickMenuItem(5);
		// The menu is rebuilt on a new RoboMenu, so its titles and icons must show the current
		// state: finds hidden again, custom markers hidden and crosshair on.
		RoboMenu menu = new RoboMenu(m);
		m.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		m.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertEquals(str(R.string.hide_intersec), menu.findItem(17).getTitle());
		assertEquals(str(R.string.show_custom_markers), menu.findItem(10).getTitle());
		assertEquals(255, ((LayerDrawable) menu.findItem(5).getIcon()).getDrawable(1).getAlpha());
	}

	@Test
	public void mapTypeDialogSetsTheTypeOrAnOnlineTileMap() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("url", "localhost:8080/tiles");
		cv.put("z", "z");
		cv.put("is_google_format_tile", 0);
		cv.put("image_tile_extension", "png");
		cv.put("alias", "Topo");
		insert("external_tile_maps", cv);
		MapActivity m = openMap();

		shadowOf(m).clickMenuItem(8);
		AlertDialog d = dialog();
		// Four entries: item 1 sets satellite and stores 2 under map_types, and item 3 uses the
		// tile map from external_tile_maps.
		assertEquals(4, d.getListView().getCount());
		shadowOf(d.getListView()).performItemClick(1);
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
		assertEquals("2", prefs().getString("map_types", ""));

		shadowOf(m).clickMenuItem(8);
		d = dialog();
		shadowOf(d.getListView()).performItemClick(3);
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, map().getTileOverlays().size());
		UrlTileProvider p = (UrlTileProvider) map().getTileOverlays().get(0).getTileProvider();
		// For getTileUrl(x 1, y 2, zoom 3), the z column prefixes the zoom, http is added, and
		// with is_google_format_tile 0 y comes before x, giving z3/2/1.png.
		assertEquals("http://localhost:8080/tiles/z3/2/1.png", p.getTileUrl(1, 2, 3).toString());
	}

	@Test
	public void filterBarHidesKindsNumberRangesAndTextValues() throws Exception {
		find(someFinds(), "Boletus", 1, RED, 50.0009, 30.0009, "", ""); // no number: the bounds pass it by
		MapActivity m = openMap();
		View bar = m.findViewById(R.id.bottom_bar_container);
		// The filter button toggles the bar, first hiding it and then showing it again.
		m.btFilter.performClick();
		assertEquals(View.GONE, bar.getVisibility());
		m.btFilter.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());

		// a tap hides a kind, a second tap shows it again
		kindButton(m, "Chanterelle").performClick();
		assertFalse(shown(50.0008, 30.0008));
		// The hidden kind is keyed by icon id and colour, here "2-" + GREEN.
		assertTrue(MainActivity.mushesFilters.get("2-" + GREEN).isMainFilter);
		kindButton(m, "Chanterelle").performClick();
		assertTrue(shown(50.0008, 30.0008));

		// a kind with no attributes says so; the next long-press closes the other kind's bar
		ImageView boletus = kindButton(m, "Boletus");
		boletus.performLongClick();
		kindButton(m, "Chanterelle").performLongClick();
		assertEquals(str(R.string.no_params_for_filter), toast());
		assertFalse(((FragmentMapGoogle.MushForToolBar) boletus.getTag()).paramsBarIsVisible);

		boletus.performLongClick();
		ViewGroup from = (ViewGroup) m.findViewById(R.id.bottom_bar_number_attribute_from);
		ViewGroup to = (ViewGroup) m.findViewById(R.id.bottom_bar_number_attribute_to);
		ViewGroup texts = (ViewGroup) m.findViewById(R.id.bottom_bar_text_attribute);
		// Three number buttons for 3, 5 and 7 and two text buttons for big and small; empty values
		// add no button.
		assertEquals(3, from.getChildCount());
		assertEquals(2, texts.getChildCount());

		from.getChildAt(1).performClick(); // >= 5
		to.getChildAt(1).performClick(); // <= 5
		// The bounds 5..5 leave only the find with 5. Clicking the same buttons again clears the
		// bounds, and minNumber goes back to -1.
		assertFalse(shown(50.0002, 30.0002));
		assertTrue(shown(50.0004, 30.0004));
		assertFalse(shown(50.0006, 30.0006));
		assertEquals(5, MainActivity.mushesFilters.get("1-" + RED).minNumber);
		from.getChildAt(1).performClick();
		to.getChildAt(1).performClick();
		assertTrue(shown(50.0002, 30.0002) && shown(50.0006, 30.0006));
		assertEquals(-1, MainActivity.mushesFilters.get("1-" + RED).minNumber);

		// Text buttons are tagged with their value. Selecting a text hides the finds that have it
		// and keeps the text in textParams.
		View small = texts.findViewWithTag("small");
		small.performClick();
		assertFalse(shown(50.0004, 30.0004));
		assertEquals("[small]", MainActivity.mushesFilters.get("1-" + RED).textParams.toString());

		// Mark all / Unmark all from the text button's context menu (one find has no text)
		m.onContextItemSelected(new RoboMenuItem(9));
		// Mark all selects every text, so the big and small finds are hidden but the find with no
		// text stays; Unmark all empties the set.
		assertFalse(shown(50.0002, 30.0002));
		assertTrue(shown(50.0006, 30.0006));
		m.onContextItemSelected(new RoboMenuItem(10));
		assertTrue(shown(50.0002, 30.0002) && shown(50.0004, 30.0004));
		assertTrue(MainActivity.mushesFilters.get("1-" + RED).textParams.isEmpty());

		// the bounds stay for the next opening of the map
		from.getChildAt(1).performClick();
		// The new map keeps the lower bound 5 from MainActivity.mushesFilters, so the find with 3
		// is hidden and the find with no number is shown.
		openMap();
		assertFalse(shown(50.0002, 30.0002));
		assertTrue(shown(50.0009, 30.0009));
	}

	@Test
	public void analysisGridCountsFindsPerCell() throws Exception {
		someFinds();
		MapActivity m = openMap();
		m.btAnalize.performClick();
		// The analysis result arrives later, so the loop sleeps real time and idles the looper
		// until a toast appears, for up to 500 rounds.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(10);
			idle(100);
		}
		assertTrue(toast().startsWith(str(R.string.count_analyze_cells)));
		assertTrue(map().getPolygons().size() > 0);

		// Tapping inside a grid cell opens a dialog with its count; the cell at this find holds
		// one.
		map().clickMap(new LatLng(50.0004, 30.0004));
		String msg = shadowOf(dialog()).getMessage().toString();
		assertTrue(msg, msg.contains("Finds: 1"));

		// A second press removes the grid.
		m.btAnalize.performClick();
		assertEquals(0, map().getPolygons().size());
	}

	@Test
	public void homeIsSetFromGpsLinedToAndDeleted() throws Exception {
		someFinds();
		MapActivity m = openMap();
		ShadowLocationManager lm = shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE));

		// Home is long-pressed three times, each press confirmed. With GPS off, a message dialog
		// appears; with GPS on but no last known fix, a toast appears; with a last known fix, home
		// and its marker are set.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		m.btHome.performLongClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(str(R.string.gps_not_active), shadowOf(dialog()).getMessage().toString());

		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		m.btHome.performLongClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(str(R.string.location_not_find), toast());

		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(50.01, 30.01));
		m.btHome.performLongClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(str(R.string.home_fixed), toast());
		assertEquals(50.01, MainActivity.getHomeLocation(m).getLatitude(), 1e-9);
		assertNotNull(markerAt(50.01, 30.01));

		// With a current location, a click on home adds a line to it beside the track, and the
		// info panel reports home.
		lm.simulateLocation(location(50.0, 30.0));
		m.btHome.performClick();
		assertEquals(2, map().getPolylines().size());
		assertTrue(((TextView) m.findViewById(R.id.mapInfoPanel)).getText().toString().contains("Home: 1"));

		// Item 12, once confirmed, deletes home: its marker, its line and the stored location.
		shadowOf(m).clickMenuItem(12);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(markerAt(50.01, 30.01));
		assertEquals(1, map().getPolylines().size());
		assertNull(MainActivity.getHomeLocation(m));
	}

	@Test
	public void longPressOnTheMapSavesACustomMarker() throws Exception {
		MapActivity m = openMap();
		// A long press opens a dialog whose view is an EditText; confirming it saves a marker
		// there and a custom_markers row with the text as notes.
		map().longClickMap(new LatLng(50.003, 30.004));
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText("mushroom spot");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertNotNull(markerAt(50.003, 30.004));
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("select latitude, longitude, notes from custom_markers", null);
		assertTrue(c.moveToFirst());
		assertEquals(50.003, c.getDouble(0), 1e-9);
		assertEquals(30.004, c.getDouble(1), 1e-9);
		assertEquals("mushroom spot", c.getString(2));
		c.close();
		db.close();
	}

	@Test
	public void copyLocationPutsAMapsLinkOnTheClipboard() throws Exception {
		MapActivity m = openMap();
		// Worked: -33.5 becomes 33°30'0.0"S because 0.5° is 30', and 151.25 becomes 151°15'0.0"E.
		// The link also carries both values to six decimals and zoom 17.
		shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(-33.5, 151.25));
		shadowOf(m).clickMenuItem(18);
		assertEquals(str(R.string.location_in_clipboard), toast());
		ClipboardManager cm = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://www.google.com/maps/place/33°30'0.0\"S+151°15'0.0\"E/@-33.500000,151.250000,17z",
				cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void tappingAnOverlaySetsItsTransparencyAndOrderOrDeletesIt() throws Exception {
		MapActivity m = openMap();
		// A single empty tile file under a z-prefixed zoom folder is enough for addMapFromTiles to
		// add an overlay and register its bounds in externalMaps.
		File tile = new File(MainActivity.homeDir + "custom_maps/topo/z10/600/300.png");
		tile.getParentFile().mkdirs();
		tile.createNewFile();
		MapActivity.fragMapGoogle.addMapFromTiles("topo", false, null);
		assertEquals(1, map().getTileOverlays().size());
		LatLng inside = FragmentMapGoogle.externalMaps.get("topo").bounds.getCenter();

		// A tap inside the overlay's bounds opens its dialog. The positive button applies
		// transparency 40 and z-index 3 to the same overlay, and the negative button deletes the
		// overlay.
		map().clickMap(inside);
		AlertDialog d = dialog();
		((SeekBar) d.findViewById(R.id.sbTransparence)).setProgress(40);
		((SeekBar) d.findViewById(R.id.sbZindex)).setProgress(3);
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, map().getTileOverlays().size());
		assertEquals(3f, map().getTileOverlays().get(0).getZIndex(), 0);
		assertEquals(40, FragmentMapGoogle.externalMaps.get("topo").opacity);

		map().clickMap(inside);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, map().getTileOverlays().size());
		assertTrue(FragmentMapGoogle.externalMaps.isEmpty());
	}

	@Test
	public void yandexMapTypeAndAdsWhenUnpaid() throws Exception {
		// With map_type 2, the map fragment is FragmentMapYandex.
		prefs().edit().putString("map_type", "2").commit();
		MapActivity m = openMap();
		assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.fragmentMap) instanceof FragmentMapYandex);
		// When unpaid, the admob container holds an AdView with a request made and the admob_3
		// unit. With appIsByed true the container stays empty; appIsByed is reset in finally
		// because it is static.
		AdView ad = (AdView) ((ViewGroup) m.findViewById(R.id.admob)).getChildAt(0);
		assertNotNull(ad.getLastRequest());
		assertEquals(str(R.string.admob_3), ad.getAdUnitId());
		try {
			MainActivity.appIsByed = true;
			m = openMap();
			assertEquals(0, ((ViewGroup) m.findViewById(R.id.admob)).getChildCount());
		} finally {
			MainActivity.appIsByed = false;
		}
	}

	@Test
	public void filterAndAnalysisWithTheYandexMapSayThereAreNoFinds() throws Exception {
		// Finds exist, but with FragmentMapYandex the filter and the analysis still report none.
		someFinds();
		prefs().edit().putString("map_type", "2").commit();
		MapActivity m = openMap();
		m.btFilter.performClick();
		assertEquals(str(R.string.no_filter_markers), toast());
		m.btAnalize.performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(str(R.string.no_markers_for_analize), toast());
		// The reset stops the last check from passing on the earlier toast. The second analysis
		// press is expected to toast at once, without the dialog.
		ShadowToast.reset();
		m.btAnalize.performClick();
		assertEquals(str(R.string.no_markers_for_analize), toast());
	}

	@Test
	public void photoListOpensTheChosenPhotoAndOnlyTheLastFindOfAKindTakesItsButton() throws Exception {
		long t = trip(1700000000000L, new double[] { 50.0, 30.0 });
		long id = find(t, "Boletus", 1, RED, 50.0002, 30.0002, "3", "big");
		find(t, "Boletus", 1, RED, 50.0004, 30.0004, "5", "small");
		find(t, "Chanterelle", 2, GREEN, 50.0008, 30.0008, "", "");
		ContentValues cv = new ContentValues();
		cv.put("latitude", 50.002);
		cv.put("longitude", 30.002);
		cv.put("datetime", 1700000000000L);
		insert("custom_markers", cv);
		MapActivity m = openMap();
		// Three photo files, named id_b, id_a and id_c, belong to the first find; item 0 of the
		// photo list opens id_a, so the list is sorted by name.
		for (String n : new String[] { "b", "a", "c" })
			new File(MainActivity.picturePath, id + "_" + n + ".jpg").createNewFile();

		Marker boletus = markerAt(50.0002, 30.0002);
		map().clickInfoWindow(boletus);
		shadowOf(dialog().getListView()).performItemClick(0);
		assertTrue(shadowOf(m).getNextStartedActivity().getData().toString().endsWith(id + "_a.jpg"));

		// (the marker action mode that deletes belongs to [posting]: its step is called here)
		MapActivity.fragMapGoogle.lastClickedMarker = boletus;
		// Deleting one of two Boletus finds keeps the kind's button; deleting the other removes
		// the button and leaves Chanterelle's.
		MapActivity.fragMapGoogle.deleteLastClickedMarker();
		assertNotNull(kindButton(m, "Boletus"));
		MapActivity.fragMapGoogle.lastClickedMarker = markerAt(50.0004, 30.0004);
		MapActivity.fragMapGoogle.deleteLastClickedMarker();
		assertNull(kindButton(m, "Boletus"));
		assertNotNull(kindButton(m, "Chanterelle"));
	}
}
