/*
 * Drives MapActivity through its menus and dialogs to test trip selection, KML export, opening KML
 * files, tile downloads and external tile folders or KMZ overlays. Each test writes rows straight
 * into the app's SQLite tables or writes files under MainActivity.homeDir, opens the map through
 * the main screen's menu, then clicks menu items and dialog buttons through Robolectric shadows.
 * Results are read from the GoogleMap in MapActivity.fragMapGoogle, from static fields such as
 * MainActivity.trackIds, from the database and from written files. Work that is posted or run on
 * other threads is waited for by idling the main looper, alone or inside waitFor's polling loop,
 * so assertions come after idle or waitFor calls.
 */
package com.zalledor.ths;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class MapFilesTest {

	/**
	 * Bytes served as tiles by the test server, written as tile files and stored inside the KMZ;
	 * the NATIVE graphics test expects a tile built from them to decode, unlike the text bytes it
	 * writes later.
	 */
	static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

	/**
	 * The static state in FragmentMapGoogle, MainActivity and MapActivity survives between tests
	 * in one JVM, so it is reset before each test: overlays and KML markers are cleared, the
	 * archive date range is set to null, activeTab goes back to 1 and the external map URL is
	 * emptied.
	 */
	@Before
	public void clearShared() {
		FragmentMapGoogle.externalMaps.clear();
		FragmentMapGoogle.kmlMarkers.clear();
		MainActivity.dateFrom = MainActivity.dateTo = null;
		MainActivity.activeTab = 1;
		MapActivity.externalMapUrl = "";
	}

	/**
	 * Starts the launcher activity, clicks its menu item 4 and builds MapActivity from the intent
	 * that the click started. Idling 500 ms of main-looper time runs the tasks posted during
	 * setup, so map() is ready when callers use it.
	 */
	static MapActivity openMap() throws Exception {
		Activity main = Launch.launcher().get();
		shadowOf(main).clickMenuItem(4);
		Intent i = shadowOf(main).getNextStartedActivity();
		MapActivity m = Robolectric.buildActivity(MapActivity.class, i).setup().get();
		idle(500);
		return m;
	}

	/**
	 * Runs the main-looper tasks that fall due within ms of simulated time; it does not wait for
	 * background threads, which is why waitFor also sleeps.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static GoogleMap map() {
		return MapActivity.fragMapGoogle.map;
	}

	/**
	 * Creates any missing parent folders and overwrites f with data; returns f so that calls can
	 * be nested.
	 */
	static File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/**
	 * Writes a zip whose doc.kml entry holds kml behind an XML declaration, plus a files/plan.png
	 * entry with the PNG bytes, which a GroundOverlay href of files/plan.png points to.
	 */
	static void kmz(File f, String kml) throws Exception {
		f.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.putNextEntry(new ZipEntry("doc.kml"));
			z.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + kml).getBytes("UTF-8"));
			z.putNextEntry(new ZipEntry("files/")); // a folder entry, as zip tools write one
			z.putNextEntry(new ZipEntry("files/plan.png"));
			z.write(PNG);
		}
	}

	/**
	 * Clicks the external-map button, then clicks every item in the opened chooser whose text
	 * equals name; if none matches, nothing is clicked. Returns that chooser, so callers can count
	 * its items or check that no newer dialog replaced it.
	 */
	static AlertDialog pickExternalMap(MapActivity m, String name) {
		m.btExternalMap.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (d.getListView().getItemAtPosition(i).equals(name))
				shadowOf(d).clickOnItem(i);
		return d;
	}

	static SQLiteDatabase db() {
		return new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/**
	 * Gives local time in millis with seconds and millis zeroed by clear(). The month argument is
	 * 1-based and Calendar's is 0-based, so at(y, 5, d, h) sets Calendar month 4, the same value
	 * later passed to DatePickerDialog.updateDate.
	 */
	static long at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, 0);
		return c.getTimeInMillis();
	}

	/** A trip of one hour with two track points from (lat, lon). */
	static long trip(long start, String description, double lat, double lon) {
		SQLiteDatabase db = db();
		ContentValues cv = new ContentValues();
		cv.put("date_start", start);
		// The trip ends one hour after it starts; the running-trip test later sets date_end to
		// null.
		cv.put("date_end", start + 3600000);
		cv.put("description", description);
		long id = db.insert("list_trips", null, cv);
		// The second point lies 0.01 further north and east and one minute later. For example,
		// 60.1, 25.0 gives (60.1, 25.0) and (60.11, 25.01), which the export test expects as the
		// track coordinates in lon,lat order.
		for (int i = 0; i < 2; i++) {
			cv = new ContentValues();
			cv.put("trip_id", id);
			cv.put("latitude", lat + i * 0.01);
			cv.put("longitude", lon + i * 0.01);
			cv.put("datetime", start + i * 60000);
			db.insert("user_tracks", null, cv);
		}
		db.close();
		return id;
	}

	/**
	 * Returns column 0 of the first row as a string, or null when the query returns no rows; it
	 * opens and closes its own connection.
	 */
	static String query(String sql) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, null);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return v;
	}

	/**
	 * Menu item 7 opens the trips dialog, which is taken to be the newest AlertDialog.
	 */
	static AlertDialog openTrips(MapActivity m) {
		shadowOf(m).clickMenuItem(7);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Calls the list's long-click listener directly, with a null view and an id equal to pos, then
	 * clicks item action in the context dialog that opens; the tests use 1 to rename and 0 to
	 * delete.
	 */
	static void longPressTrip(AlertDialog trips, int pos, int action) {
		ListView lv = (ListView) trips.findViewById(R.id.list_last_trips);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
	}

	/**
	 * d must be an AlertDialog; after the click, the looper is idled so that handlers posted by
	 * the click have run.
	 */
	static void click(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		idle(10);
	}

	/**
	 * Returns true when some polyline starts at exactly lat. trip() puts its first point at the
	 * latitude it is given, so this tells which trips are drawn.
	 */
	static boolean showsTrack(double lat) {
		for (Polyline p : map().getPolylines())
			if (p.getPoints().get(0).latitude == lat)
				return true;
		return false;
	}

	// M8
	@Test
	public void tripsDialogListsTheLastTripsAndShowsTheChosenOne() throws Exception {
		// Forest is one day older than Lake, so Lake is the newest trip and the one drawn when the
		// map opens.
		long forest = trip(at(2024, 5, 10, 10), "Forest", 60.1, 25.0);
		trip(at(2024, 5, 11, 9), "Lake", 61.0, 26.0);
		MapActivity m = openMap();
		assertTrue(showsTrack(61.0));
		AlertDialog trips = openTrips(m);
		ListView lv = (ListView) trips.findViewById(R.id.list_last_trips);
		assertEquals(2, lv.getCount());
		// Row 0 is the newest trip, labelled with its day and its start and end times.
		assertEquals("11.05.2024  09:00:00-10:00:00", lv.getItemAtPosition(0));
		assertTrue(lv.isItemChecked(0));

		// unpaid: a trip of another day unchecks the newest one
		lv.performItemClick(null, 1, 1);
		assertFalse(lv.isItemChecked(0));
		trips.findViewById(R.id.dialog_select_trips_ok).performClick();
		// trackIds lists the chosen trip ids, each followed by a comma, so a single trip gives its
		// id plus a trailing comma.
		assertEquals(forest + ",", MainActivity.trackIds);
		assertTrue(showsTrack(60.1));
		assertFalse(showsTrack(61.0));
	}

	@Test
	public void tripsArchiveFindsTheTripsOfTheWholeDayPicked() throws Exception {
		// Two trips start at 0:00 and 23:00 of one day and a third at 0:00 of the next day. The
		// archive must return only the first two, even though the third starts just one hour after
		// the late trip.
		long early = trip(at(2024, 5, 10, 0), "Early", 60.1, 25.0);
		long late = trip(at(2024, 5, 10, 23), "Late", 60.3, 25.0);
		trip(at(2024, 5, 11, 0), "Next day", 61.0, 26.0);
		MapActivity m = openMap();
		AlertDialog trips = openTrips(m);
		trips.findViewById(R.id.btArchive).performClick();
		trips.findViewById(R.id.lbDataFrom).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 4 in DatePickerDialog's zero-based months is the month that at() received as 5.
		dp.updateDate(2024, 4, 10);
		click(dp, DialogInterface.BUTTON_POSITIVE);
		// Picking only the start date also sets the end date to the same day.
		assertEquals("10.05.2024", ((TextView) trips.findViewById(R.id.lbDataTo)).getText().toString());
		trips.findViewById(R.id.dialog_select_trips_ok).performClick();
		// The ids come in start order, each with a trailing comma.
		assertEquals(early + "," + late + ",", MainActivity.trackIds);
		assertTrue(showsTrack(60.3));
	}

	@Test
	public void tripsCanBeRenamedFoundAndDeleted() throws Exception {
		long old = trip(at(2024, 5, 9, 10), null, 59.0, 24.0); // no description: kept from before the upgrade to 4
		long forest = trip(at(2024, 5, 10, 10), "Forest", 60.1, 25.0);
		// This trip has an empty description rather than a null one; it is the newest trip, so it
		// sits in row 0.
		long lake = trip(at(2024, 5, 11, 9), "", 61.0, 26.0);
		MapActivity m = openMap();
		AlertDialog trips = openTrips(m);

		// Row 0 with action 1 opens the rename dialog, whose view is a single EditText.
		longPressTrip(trips, 0, 1);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Lake shore");
		click(rename, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Lake shore", query("select description from list_trips where id=" + lake));

		// The search is expected to ignore case: SHORE finds Lake shore.
		trips.findViewById(R.id.btFind).performClick();
		((EditText) trips.findViewById(R.id.edSearch)).setText("SHORE");
		trips.findViewById(R.id.btSearch).performClick();
		ListView found = (ListView) trips.findViewById(R.id.list_search_result);
		assertEquals(1, found.getCount());
		// Choosing the found trip checks its row in the trips list and leaves the other rows
		// unchecked.
		found.performItemClick(null, 0, 0);
		ListView lv = (ListView) trips.findViewById(R.id.list_last_trips);
		assertTrue(lv.isItemChecked(0));
		assertFalse(lv.isItemChecked(1));

		// Deleting row 0, once confirmed, removes the trip row and its track points, then rebuilds
		// the dialog, so the list is looked up again in the newest dialog.
		longPressTrip(trips, 0, 0);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", query("select count(*) from user_tracks where trip_id=" + lake));
		assertEquals(old + "," + forest, query("select group_concat(id) from list_trips"));
		lv = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_last_trips);
		assertEquals(2, lv.getCount());
	}

	/**
	 * Polls up to 1000 times. Each round sleeps 10 ms of real time so background threads can
	 * progress, then idles 10 ms of looper time so their posted results run. After about 10 s, it
	 * fails on the final check if done is still false.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Inserts a find with a fixed longitude of 25.5, number 3 and text young; the icon and colour
	 * are stored as given.
	 */
	static long find(long tripId, String kind, int icon, int color, double lat, long time) {
		SQLiteDatabase db = db();
		ContentValues cv = new ContentValues();
		cv.put("trip_id", tripId);
		cv.put("nameMush", kind);
		cv.put("icon_id", icon);
		cv.put("backgroundColor", color);
		cv.put("latitude", lat);
		cv.put("longitude", 25.5);
		cv.put("datetime", time);
		cv.put("number_attribute", 3);
		cv.put("text_attribute", "young");
		long id = db.insert("mush_tracks", null, cv);
		db.close();
		return id;
	}

	/**
	 * Inserts a custom marker at (lat, 24.5) with a fixed time; the export test expects it as the
	 * first coordinates, 24.5,59.9.
	 */
	static void customMarker(double lat, String notes) {
		SQLiteDatabase db = db();
		ContentValues cv = new ContentValues();
		cv.put("latitude", lat);
		cv.put("longitude", 24.5);
		cv.put("datetime", at(2024, 5, 1, 12));
		cv.put("notes", notes);
		db.insert("custom_markers", null, cv);
		db.close();
	}

	/** Menu 9, grouped by date (0) or by type (1); returns the written KML, if any. */
	static Document exportKml(MapActivity m, int group) throws Exception {
		shadowOf(m).clickMenuItem(9);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(group);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a dialog whose message starts with the file-created text, then parses
		// homeDir/ths.kml, or returns null if that file was not written.
		final String done = m.getString(R.string.file_is_created);
		waitFor(() -> {
			CharSequence msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
			return msg != null && msg.toString().startsWith(done);
		});
		File kml = new File(MainActivity.homeDir, "ths.kml");
		return kml.exists() ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml) : null;
	}

	/**
	 * Returns the text of the i-th element named tag, counted in document order anywhere in the
	 * document.
	 */
	static String text(Document doc, String tag, int i) {
		return doc.getElementsByTagName(tag).item(i).getTextContent();
	}

	// M9
	@Test
	public void exportWritesMarkersFindsAndTrackToKmlAndDropbox() throws Exception {
		long t = trip(at(2024, 5, 10, 10), "Forest", 60.1, 25.0);
		find(t, "Boletus", 2, 0xFF00AA00, 60.11, at(2024, 5, 10, 10));
		customMarker(59.9, "car");
		MapActivity m = openMap();

		// Menu item 4 on the map opens the settings activity; checking save_in_dropbox there makes
		// the export also copy the file.
		shadowOf(m).clickMenuItem(4);
		MyPreference settings = Robolectric.buildActivity(MyPreference.class, shadowOf(m).getNextStartedActivity())
				.setup().get();
		((CheckBoxPreference) settings.findPreference("save_in_dropbox")).setChecked(true);
		settings.finish();

		Document kml = exportKml(m, 0);
		NodeList styles = kml.getElementsByTagName("Style");
		NodeList urls = kml.getElementsByTagName("styleUrl");
		// There are three styled items: the custom marker, the find and the track. Each styleUrl
		// must name a Style id defined in the same file, checked by comparing it with # plus each
		// id.
		assertEquals(3, urls.getLength());
		for (int i = 0; i < urls.getLength(); i++) {
			boolean defined = false;
			for (int j = 0; j < styles.getLength(); j++)
				defined |= urls.item(i).getTextContent().equals("#" + ((Element) styles.item(j)).getAttribute("id"));
			assertTrue(urls.item(i).getTextContent(), defined);
		}
		// Name 1 belongs to the custom marker. The coordinates follow the order custom marker,
		// find, track, each as lon,lat, and the track's first point carries altitude 100.
		assertEquals("M1", text(kml, "name", 1));
		assertEquals("24.5,59.9", text(kml, "coordinates", 0));
		assertEquals("25.5,60.11", text(kml, "coordinates", 1));
		assertTrue(text(kml, "coordinates", 2).startsWith("25,60.1,100 25.01,60.11"));

		// The copy in the dropbox folder under the app's files directory must match the export
		// byte for byte.
		File dropbox = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dropbox/mushpicker.kml");
		assertArrayEquals(Files.readAllBytes(new File(MainActivity.homeDir, "ths.kml").toPath()),
				Files.readAllBytes(dropbox.toPath()));
	}

	@Test
	public void exportByTypeMakesAFolderPerKindAndNeedsFinds() throws Exception {
		long t = trip(at(2024, 5, 10, 10), "Forest", 60.1, 25.0);
		MapActivity m = openMap();
		// Menu item 6 hides tracks, so with no finds the by-type export has nothing to write and
		// no file is expected.
		shadowOf(m).clickMenuItem(6); // tracks hidden
		assertNull(exportKml(m, 1));

		find(t, "Boletus", 2, 1, 60.11, at(2024, 5, 10, 10));
		find(t, "Chanterelle", 1, 1, 60.12, at(2024, 5, 10, 11));
		find(t, "Boletus", 2, 1, 60.13, at(2024, 5, 10, 12));
		// Three finds of two kinds give one Folder per kind: Chanterelle first with one Placemark,
		// then Boletus with two. There is no LineString while tracks stay hidden.
		Document kml = exportKml(m, 1);
		NodeList folders = kml.getElementsByTagName("Folder");
		assertEquals(2, folders.getLength());
		assertEquals("Chanterelle", text(kml, "name", 0));
		assertEquals(1, ((Element) folders.item(0)).getElementsByTagName("Placemark").getLength());
		assertEquals("Boletus", ((Element) folders.item(1)).getElementsByTagName("name").item(0).getTextContent());
		assertEquals(2, ((Element) folders.item(1)).getElementsByTagName("Placemark").getLength());
		assertEquals(0, kml.getElementsByTagName("LineString").getLength());
	}

	@Test
	public void exportWhileATripRunsGivesItsTrackNoEnd() throws Exception {
		trip(at(2024, 5, 10, 10), "Forest", 60.1, 25.0);
		// A running trip has no date_end, so the track's name must end with the separator and have
		// nothing after the start time.
		db().execSQL("update list_trips set date_end=null");
		customMarker(59.9, "car");
		NodeList names = exportKml(openMap(), 0).getElementsByTagName("name");
		assertEquals("2024-05-10 10:00:00 : ", names.item(names.getLength() - 1).getTextContent());
	}

	@Test
	public void exportAfterTheArchiveWithoutDatesHasNoTrips() throws Exception {
		trip(at(2024, 5, 10, 10), "Forest", 60.1, 25.0);
		customMarker(59.9, "car");
		MapActivity m = openMap();
		AlertDialog trips = openTrips(m);
		// Archive mode with no dates picked selects no trip, so the export holds only the custom
		// marker.
		trips.findViewById(R.id.btArchive).performClick();
		trips.findViewById(R.id.dialog_select_trips_ok).performClick();
		Document kml = exportKml(m, 0);
		assertEquals(1, kml.getElementsByTagName("Placemark").getLength());
		assertEquals("24.5,59.9", text(kml, "coordinates", 0));
	}

	/**
	 * Builds a Placemark with a name, the description near and a point; the second argument is
	 * lon,lat and gets altitude 0.
	 */
	static final String PLACEMARK = "<Placemark><name>%s</name><description>near</description>"
			+ "<Point><coordinates>%s,0</coordinates></Point></Placemark>";

	/**
	 * Writes a KML document holding the given placemarks to homeDir/name.
	 */
	static void kml(String name, String... placemarks) throws Exception {
		write(new File(MainActivity.homeDir, name), ("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">"
				+ "<Document>" + String.join("", placemarks) + "</Document></kml>").getBytes("UTF-8"));
	}

	/**
	 * Menu item 11 opens the KML file chooser.
	 */
	static AlertDialog openKml(MapActivity m) {
		shadowOf(m).clickMenuItem(11);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// M10
	@Test
	public void openKmlShowsTheCheckedFilesNowAndOnTheNextStart() throws Exception {
		MapActivity m = openMap();
		// b.kml is written before a.kml, yet the chooser lists a.kml first, so files are sorted by
		// name; clicking item 1 checks b.kml.
		kml("b.kml", String.format(PLACEMARK, "Well", "24.7,59.4"), String.format(PLACEMARK, "Hut", "24.8,59.5"));
		kml("a.kml", String.format(PLACEMARK, "Other", "20,50"));
		AlertDialog d = openKml(m);
		assertEquals("a.kml", d.getListView().getItemAtPosition(0));
		shadowOf(d).clickOnItem(1);
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The chosen file names are stored in saved_state, and their markers must come back when
		// the map opens again below.
		assertEquals("b.kml", query("select kml_files from saved_state"));
		assertEquals(2, FragmentMapGoogle.kmlMarkers.size());
		// The snippet joins the name and the description with a comma; the second marker sits at
		// latitude 59.5 because coordinates are read as lon,lat.
		assertEquals("Well,near", FragmentMapGoogle.kmlMarkers.get(0).getSnippet());
		assertEquals(59.5, FragmentMapGoogle.kmlMarkers.get(1).getPosition().latitude, 1e-9);

		openMap();
		assertEquals(2, FragmentMapGoogle.kmlMarkers.size());
		assertTrue(map().getMarkers().containsAll(FragmentMapGoogle.kmlMarkers));
	}

	@Test
	public void aPlacemarkWithoutNameShowsItsDescription() throws Exception {
		MapActivity m = openMap();
		// With an empty name, the info window's notes field must show the description instead.
		kml("a.kml", String.format(PLACEMARK, "", "24.7,59.4"));
		AlertDialog d = openKml(m);
		shadowOf(d).clickOnItem(0);
		click(d, DialogInterface.BUTTON_POSITIVE);
		map().clickMarker(FragmentMapGoogle.kmlMarkers.get(0));
		assertEquals("near", ((TextView) map().getInfoWindowView().findViewById(R.id.mushNotes)).getText().toString());
	}

	@Test
	public void openKmlSkipsAPlacemarkWithoutPointAndSaysWhenThereAreNoFiles() throws Exception {
		MapActivity m = openMap();
		// With no KML files yet, a message is shown instead of a list.
		assertTrue(shadowOf(openKml(m)).getMessage().toString().startsWith(m.getString(R.string.kml_files_not_found)));
		// The LineString placemark has no Point and must be skipped, which leaves one marker.
		kml("path.kml", String.format(PLACEMARK, "Well", "24.7,59.4"),
				"<Placemark><name>Path</name><LineString><coordinates>24.7,59.4 24.8,59.5</coordinates></LineString></Placemark>");
		AlertDialog d = openKml(m);
		shadowOf(d).clickOnItem(0);
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, FragmentMapGoogle.kmlMarkers.size());
		assertEquals("Well,near", FragmentMapGoogle.kmlMarkers.get(0).getSnippet());
	}

	/** Long-presses the online map in the map type dialog (menu 8) and downloads zooms min..max. */
	static void downloadTiles(MapActivity m, int min, int max) {
		shadowOf(m).clickMenuItem(8);
		ListView types = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Position 3 of the map-type list is the online tile map, and long-pressing it opens a
		// menu. Item 0 there opens the zoom range dialog, whose seek bars take zoom levels as
		// their progress.
		types.getOnItemLongClickListener().onItemLongClick(types, null, 3, 3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog zoom = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) zoom.findViewById(R.id.sbMin)).setProgress(min);
		((SeekBar) zoom.findViewById(R.id.sbMax)).setProgress(max);
		click(zoom, DialogInterface.BUTTON_POSITIVE);
	}

	// M11
	@Test
	public void longPressOnAnOnlineMapDownloadsItsTilesOnce() throws Exception {
		// A local HTTP server on a free port records each requested path and answers with the PNG
		// bytes. The queue is concurrent because the server's thread adds to it while the test
		// reads it.
		ConcurrentLinkedQueue<String> asked = new ConcurrentLinkedQueue<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/tiles/", ex -> {
			asked.add(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(200, PNG.length);
			ex.getResponseBody().write(PNG);
			ex.close();
		});
		server.start();
		try {
			SQLiteDatabase db = db();
			ContentValues cv = new ContentValues();
			cv.put("alias", "Topo");
			// The URL has no scheme; with is_google_format_tile 1, the request paths come out as
			// /tiles/zoom/x/y.png, as asserted below.
			cv.put("url", "localhost:" + server.getAddress().getPort() + "/tiles");
			cv.put("z", "z");
			cv.put("is_google_format_tile", 1);
			cv.put("image_tile_extension", "png");
			db.insert("external_tile_maps", null, cv);
			db.close();
			MapActivity m = openMap();
			// The camera is centred on the point at zoom 10, so a download of zoom 11 covers the
			// visible region at the next zoom level.
			map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(60.17, 24.94), 10));

			// Zooms 11 to 17 are too many tiles, so a toast refuses the download.
			downloadTiles(m, 11, 17);
			assertEquals(m.getString(R.string.download_tile_limit), ShadowToast.getTextOfLatestToast());

			downloadTiles(m, 11, 11);
			String done = m.getString(R.string.download_tiles_success, "custom_maps/Topo");
			waitFor(() -> done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			// Duplicate paths are dropped; the progress bar's max must equal the number of
			// distinct tiles.
			Set<String> tiles = new HashSet<String>(asked);
			assertTrue(tiles.size() >= 9); // interior tiles too
			assertEquals(tiles.size(), MapActivity.pgDownloadTiles.getMax());
			for (String t : tiles)
				assertArrayEquals(PNG, Files.readAllBytes(
						new File(MainActivity.homeDir + "custom_maps/Topo" + t.substring(6)).toPath()));
			// Worked: x = floor((24.94 + 180) / 360 × 2^11) = floor(1165.9) = 1165, and the
			// Mercator y at 60.17° is about 592.8, so y = 592, the tile under the camera's centre.
			assertTrue(tiles.contains("/tiles/11/1165/592.png"));
			// The download also registers the folder as a local tile map with the same format flag
			// and extension.
			assertEquals("Topo|1|png", query("select directory||'|'||is_google_format_tile||'|'||image_tile_extension from local_tile_maps"));
		} finally {
			// The server is stopped even when an assertion fails, so its port and thread do not
			// outlast the test.
			server.stop(0);
		}
	}

	// M16
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the tiles as a device does
	public void externalMapButtonShowsATileFolderAndAKmz() throws Exception {
		MapActivity m = openMap();
		File maps = new File(MainActivity.homeDir, "custom_maps");
		// This writes one tile in a zoom/x/y folder tree, which getTile(2200, 1343, 12) must find.
		write(new File(maps, "Topo/12/2200/1343.png"), PNG);
		kmz(new File(maps, "plan.kmz"), "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><GroundOverlay><Icon><href>files/plan.png</href></Icon><LatLonBox>"
				+ "<north>60.2</north><south>60.1</south><east>25.2</east><west>25.0</west><rotation>0</rotation>"
				+ "</LatLonBox></GroundOverlay></kml>");

		// The chooser lists the tile folder and the KMZ; picking Topo adds one tile overlay.
		assertEquals(2, pickExternalMap(m, "Topo").getListView().getCount());
		assertEquals(1, map().getTileOverlays().size());
		assertNotNull(map().getTileOverlays().get(0).getTileProvider().getTile(2200, 1343, 12));
		// Non-image bytes at a tile path must give no tile rather than an error.
		write(new File(maps, "Topo/12/2200/1344.png"), "broken".getBytes("UTF-8"));
		assertNull(map().getTileOverlays().get(0).getTileProvider().getTile(2200, 1344, 12));
		// The camera moves to the folder's only zoom level, 12.
		assertEquals(12, map().getCameraPosition().zoom, 0);

		// Picking the KMZ adds a GroundOverlay with the LatLonBox bounds and an image file
		// extracted to disk.
		pickExternalMap(m, "plan.kmz");
		GroundOverlay g = map().getGroundOverlays().get(0);
		assertEquals(60.2, g.getBounds().northeast.latitude, 1e-9);
		assertEquals(25.0, g.getBounds().southwest.longitude, 1e-9);
		assertTrue(new File(g.getImage().path).isFile());

		openMap(); // the map opened again shows the KMZ again
		assertEquals(1, map().getGroundOverlays().size());
	}

	@Test
	public void externalMapButtonRejectsWhatItCannotShow() throws Exception {
		MapActivity m = openMap();
		// With no custom_maps folder yet, a message is shown instead of a list.
		m.btExternalMap.performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(m.getString(R.string.external_maps_not_found)));

		// a KMZ without a GroundOverlay shows nothing and no parse error
		kmz(new File(MainActivity.homeDir, "custom_maps/empty.kmz"), "<kml><Placemark><name>x</name></Placemark></kml>");
		// The chooser is still the newest dialog, so the pick opened no other dialog.
		assertSame(pickExternalMap(m, "empty.kmz"), ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, map().getGroundOverlays().size());

		// zoom, x and y folders sort by number: "15" is not taken for "5"
		File[] sorted = MapActivity.fragMapGoogle.getSortArray(new File[] { new File("5"), new File("15") }, "png");
		assertEquals("15", sorted[1].getName());
	}
}
