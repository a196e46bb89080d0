/*
 * Exercises the map screen's marker actions and the posting paths to the THS server, Facebook and
 * Twitter under Robolectric. Each test seeds rows into the app's SQLite database through row, find
 * and custom, and writes photo files into MainActivity.picturePath. It then opens the map through
 * the main menu, taps markers and action-mode items, and answers the dialogs that follow.
 * Background work is awaited by waitFor, which pumps the main looper until a dialog message or
 * toast appears. Server tests start a ServerProcess and read what it wrote under its dataDir. The
 * before and after hooks route HTTPS through a refused local port and reset the Facebook session.
 */
package com.zalledor.ths;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PostingTest {

	/**
	 * Application context that every database helper opens DBHelper on.
	 */
	Context app = RuntimeEnvironment.getApplication();

	// Facebook and twitter4j reach their services through HttpURLConnection: here they meet a
	// closed port on this machine instead, as when offline.
	@Before
	public void offline() throws Exception {
		// Port 0 makes the OS pick a free port, and its number is read while the socket is still
		// bound; the try then closes it, so nothing listens there.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(s.getLocalPort()));
		}
		System.setProperty("https.proxyHost", "127.0.0.1");
	}

	@After
	public void online() {
		// Both properties are cleared so other test classes in the same JVM connect directly
		// again.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		// The SDK keeps its token cache in the first test's context: clear it for the next test.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		// Runs even when no session was active, so every test starts with none.
		Session.setActiveSession(null);
	}

	/**
	 * kv alternates column name and value, and every value is stored as its String.valueOf text;
	 * an odd-length kv throws on the missing last value. Each call opens and closes its own
	 * database and returns the new row id, or -1 if the insert fails.
	 */
	long row(String table, Object... kv) {
		SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		long id = db.insert(table, null, cv);
		db.close();
		return id;
	}

	/**
	 * Returns null when no row has that id, which the delete step uses to tell the row is gone.
	 */
	String notes(String table, long id) {
		SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
		// The table name is spliced into the SQL, while the id goes in as a bound argument.
		Cursor c = db.rawQuery("select notes from " + table + " where id=?", new String[] { String.valueOf(id) });
		String n = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return n;
	}

	long find() {
		// The trip lasts one hour: 1700003600000 - 1700000000000 = 3600000 ms.
		long trip = row("list_trips", "date_start", 1700000000000L, "date_end", 1700003600000L);
		// Returns the find's id, not the trip's; its notes start empty.
		return row("mush_tracks", "trip_id", trip, "nameMush", "Boletus", "icon_id", 1, "backgroundColor", 0xFFFF0000,
				"latitude", 50.0, "longitude", 30.0, "datetime", 1700000000000L, "number_attribute", "3",
				"text_attribute", "big", "notes", "");
	}

	/**
	 * 0.001 degrees off the find in both directions, so both markers show on the same map.
	 */
	long custom(String notes) {
		return row("custom_markers", "latitude", 50.001, "longitude", 30.001, "datetime", 1700000000000L, "notes", notes);
	}

	static void photo(String name, String content) throws Exception {
		// Overwrites any file of that name; tests later compare these exact UTF-8 bytes with what
		// the viewer or server received.
		try (FileOutputStream o = new FileOutputStream(new File(MainActivity.picturePath, name))) {
			o.write(content.getBytes("UTF-8"));
		}
	}

	static MapActivity openMap() throws Exception {
		Activity main = Launch.launcher().get();
		// Menu item 4 starts the activity whose intent is built here into a MapActivity.
		main.onOptionsItemSelected(new RoboMenuItem(4));
		Intent i = shadowOf(main).getNextStartedActivity();
		// setup runs create, start and resume, and the 500 ms idle lets the map's delayed posts
		// place the markers before tests read them.
		MapActivity m = Robolectric.buildActivity(MapActivity.class, i).setup().get();
		idle(500);
		return m;
	}

	static void idle(int ms) {
		// Advances the paused main looper clock by ms and runs every post that comes due; idle(0)
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper (and the delayed posts) until the background work has shown its result. */
	static void waitFor(BooleanSupplier done) throws Exception {
		// Deadline of 30 s of wall time; each round sleeps 50 ms so background threads progress,
		// then advances the looper 100 ms so their posted results land.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle(100);
		}
	}

	/** Taps the marker whose data has the given id and kind. */
	static Marker tapMarker(long id, boolean custom) {
		GoogleMap map = MapActivity.fragMapGoogle.map;
		// Ids repeat across the two tables (the first custom marker and the first find can both
		// have id 1), so the custom flag is matched too.
		for (Marker mk : map.getMarkers()) {
			MushData md = MapActivity.fragMapGoogle.mushData.get(mk);
			if (md != null && md.id == id && md.isCustomMarker == custom) {
				map.clickMarker(mk);
				return mk;
			}
		}
		throw new AssertionError("no marker " + id);
	}

	static void tapItem(MapActivity m, int itemId) {
		// Calls the action-mode callback directly, so a marker must have been tapped first to open
		// m.actionMode.
		m.actionModeCallback.onActionItemClicked(m.actionMode, m.actionMode.getMenu().findItem(itemId));
	}

	static AlertDialog dialog() {
		// Null until some AlertDialog has been shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		// String.valueOf turns a null message into "null", so a waitFor comparison keeps polling
		// instead of throwing.
		return String.valueOf(shadowOf(d).getMessage());
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posts queued by the click before the test reads the result.
		idle(0);
	}

	static void signIn(String login, String password) {
		// Needs the latest dialog to be the login dialog that holds edLogin and edPassword.
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.edLogin)).setText(login);
		((TextView) d.findViewById(R.id.edPassword)).setText(password);
		ok(d);
	}

	@Test
	public void markerActionsTakePhotoEditNotesShowPhotoAndDelete() throws Exception {
		long c = custom("old");
		long f = find();
		MapActivity m = openMap();

		Marker cm = tapMarker(c, true);
		// Take photo is shown for custom markers only; the find later asserts it hidden.
		assertTrue(m.miTakePhoto.isVisible());
		GoogleMap map = MapActivity.fragMapGoogle.map;
		// c_<id>0.jpg belongs to another marker: no photo for this one.
		photo("c_" + c + "0.jpg", "other");
		// For c = 1 the only file is c_10.jpg, which must not be taken for c_1.jpg: no viewer
		// starts and photo_not_found is toasted.
		map.clickInfoWindow(cm);
		assertNull(shadowOf(m).getNextStartedActivity());
		assertEquals(m.getString(R.string.photo_not_found), ShadowToast.getTextOfLatestToast());

		// Item 5 starts a camera capture whose output is c_<id>.jpg in picturePath; canonical
		// paths make the comparison ignore relative segments.
		tapItem(m, 5);
		Intent cam = shadowOf(m).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		assertEquals(new File(MainActivity.picturePath, "c_" + c + ".jpg").getCanonicalPath(),
				new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).getCanonicalPath());
		// The test writes the file as the camera would, then delivers RESULT_OK, after which the
		// info window shows the photo view and a tap opens it.
		photo("c_" + c + ".jpg", "mine");
		shadowOf(m).receiveResult(cam, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, map.getInfoWindowView().findViewById(R.id.photoMush).getVisibility());
		map.clickInfoWindow(cm);
		Intent view = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getData().getPath().endsWith("/c_" + c + ".jpg"));

		// Item 2 opens the notes editor prefilled with the stored notes; OK writes both the table
		// and the last clicked marker's in-memory data.
		tapItem(m, 2);
		assertEquals("old", m.edNotes.getText().toString());
		m.edNotes.setText("under the oak");
		ok(dialog());
		assertEquals("under the oak", notes("custom_markers", c));
		assertEquals("under the oak", MapActivity.fragMapGoogle.getLastClickedMarkerData().notes);

		// The open action mode is finished before another marker is tapped.
		m.actionMode.finish();
		Marker fm = tapMarker(f, false);
		assertFalse(m.miTakePhoto.isVisible());
		tapItem(m, 2);
		m.edNotes.setText("near the road");
		ok(dialog());
		assertEquals("near the road", notes("mush_tracks", f));

		// Item 1 deletes after confirmation: the row, the marker and the action mode are all gone.
		tapItem(m, 1);
		ok(dialog());
		assertNull(notes("mush_tracks", f));
		assertFalse(map.getMarkers().contains(fm));
		assertNull(m.actionMode);
	}

	static String shown(int id) {
		return ((TextView) MapActivity.fragMapGoogle.map.getInfoWindowView().findViewById(id)).getText().toString();
	}

	@Test
	public void notesWithCommasShowWholeInTheInfoWindow() throws Exception {
		long c = custom("fallen larch, chanterelles under it");
		long f = find();
		MapActivity m = openMap();
		tapMarker(c, true);
		assertEquals("fallen larch, chanterelles under it", shown(R.id.mushNotes));
		// Shown with its full decimals, as stored.
		assertTrue(shown(R.id.marker_longitude).endsWith("30.001"));
		m.actionMode.finish();
		tapMarker(f, false);
		tapItem(m, 2);
		m.edNotes.setText("spring, cold water");
		ok(dialog());
		// Tapped again so the info window is rebuilt from the saved notes.
		tapMarker(f, false);
		assertEquals("spring, cold water", shown(R.id.mushNotes));
	}

	@Test
	public void thsPostReachesTheServerAfterSignIn() throws Exception {
		// The server accepts the one account given as login:password and is closed when the try
		// ends.
		try (ServerProcess server = new ServerProcess("anna:secret")) {
			long c = custom("by the lake");
			MapActivity m = openMap();
			tapMarker(c, true);

			// Only another marker's photo: nothing is posted.
			photo("c_" + c + "0.jpg", "other");
			// Item 6 publishes to THS; without a token it first shows the login dialog.
			tapItem(m, 6);
			waitFor(() -> dialog() != null && dialog().findViewById(R.id.edLogin) != null);
			signIn("anna", "wrong");
			waitFor(() -> message(dialog()).equals(m.getString(R.string.bad_login_or_password)));

			// A local error is shown as itself, not as a bad password.
			tapItem(m, 6);
			waitFor(() -> dialog().findViewById(R.id.edLogin) != null);
			// With no active network the sign-in reports no_network_connection rather than
			// bad_login_or_password; the network is restored afterwards.
			ConnectivityManager cm = (ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			signIn("anna", "secret");
			waitFor(() -> message(dialog()).equals(m.getString(R.string.no_network_connection)));
			shadowOf(cm).setActiveNetworkInfo(net);

			tapItem(m, 6);
			waitFor(() -> dialog().findViewById(R.id.edLogin) != null);
			signIn("anna", "secret");
			// The sign-in succeeds, but the marker has no photo of its own, so nothing reaches the
			// server.
			waitFor(() -> m.getString(R.string.photo_not_found).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(0, server.posts().length);

			photo("c_" + c + ".jpg", "PHOTO");
			// No login dialog this time: the token from the previous sign-in is reused.
			tapItem(m, 6);
			waitFor(() -> message(dialog()).equals(m.getString(R.string.publish_process_ended)));
			// The server keeps each post as posts/<n>.txt, starting with the login and the
			// custom_marker label and ending with the notes, plus the photo as posts/<n>_<photo
			// name>.
			File text = new File(server.dataDir, "posts/1.txt");
			String posted = new String(Files.readAllBytes(text.toPath()), "UTF-8");
			assertTrue(posted, posted.startsWith("anna\n" + m.getString(R.string.custom_marker)));
			assertTrue(posted, posted.endsWith("by the lake"));
			assertEquals("PHOTO", new String(Files.readAllBytes(new File(server.dataDir, "posts/1_c_" + c + ".jpg").toPath()), "UTF-8"));
		}
	}

	@Test
	public void facebookAndTwitterReachTheirSdkAndShowTheErrorOffline() throws Exception {
		long f = find();
		MapActivity m = openMap();
		photo(f + "_1.jpg", "photo");
		tapMarker(f, false);

		// Item 3 posts to Facebook; with no session its confirmation starts the SDK's
		// LoginActivity.
		tapItem(m, 3);
		ok(dialog());
		assertEquals("com.facebook.LoginActivity", shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// A session opened from a test token with publish_actions makes the next tap post instead
		// of logging in.
		Session fb = new Session(m);
		fb.open(AccessToken.createFromExistingAccessToken("token", null, null, AccessTokenSource.TEST_USER,
				Arrays.asList("publish_actions")), null);
		Session.setActiveSession(fb);
		tapItem(m, 3);
		// The progress dialog stays up while the request runs and is dismissed once the refused
		// connection yields erron_publish.
		assertTrue(MapActivity.pg.isShowing());
		waitFor(() -> m.getString(R.string.erron_publish).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(MapActivity.pg.isShowing());

		// Cleared so the Twitter wait cannot be met by the toast left from Facebook.
		ShadowToast.reset();
		// These preferences make item 4 post with the stored token instead of starting a Twitter
		// login.
		PreferenceManager.getDefaultSharedPreferences(m).edit().putBoolean("twitter_logged_in", true)
				.putString("twitter_oauth_token", "t").putString("twitter_oauth_token_secret", "s").commit();
		tapItem(m, 4);
		assertTrue(MapActivity.pg.isShowing());
		waitFor(() -> m.getString(R.string.erron_publish).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(MapActivity.pg.isShowing());
	}

	@Test
	public void accountSwitchesSignInAndOut() throws Exception {
		try (ServerProcess server = new ServerProcess("anna:secret")) {
			Activity main = Launch.launcher().get();
			// Menu item 6 starts MyPreference.
			main.onOptionsItemSelected(new RoboMenuItem(6));
			MyPreference p = Robolectric.buildActivity(MyPreference.class, shadowOf(main).getNextStartedActivity()).setup().get();
			CheckBoxPreference ths = (CheckBoxPreference) p.findPreference("use_ths");

			// A local error is shown as itself and leaves THS off.
			ConnectivityManager cm = (ConnectivityManager) p.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			// Checking use_ths opens the login dialog; a failed sign-in unchecks it again.
			ths.setChecked(true);
			signIn("anna", "secret");
			waitFor(() -> message(dialog()).equals(p.getString(R.string.no_network_connection)));
			assertFalse(ths.isChecked());
			shadowOf(cm).setActiveNetworkInfo(net);

			ths.setChecked(true);
			signIn("anna", "secret");
			File tokens = new File(server.dataDir, "tokens.txt");
			// A successful sign-in stores ths-token, and the server records the same token in
			// tokens.txt.
			waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(p).getString("ths-token", "").equals(""));
			String token = PreferenceManager.getDefaultSharedPreferences(p).getString("ths-token", "");
			assertTrue(new String(Files.readAllBytes(tokens.toPath()), "UTF-8").contains(token));
			// Unchecking clears the token at once (empty even against default "x"); the server
			// drops it later, and read errors count as not yet.
			ths.setChecked(false);
			assertEquals("", PreferenceManager.getDefaultSharedPreferences(p).getString("ths-token", "x"));
			waitFor(() -> { try { return !new String(Files.readAllBytes(tokens.toPath()), "UTF-8").contains(token); } catch (Exception e) { return false; } });

			CheckBoxPreference fbPref = (CheckBoxPreference) p.findPreference("use_facebook");
			// With no session, checking use_facebook starts LoginActivity, and unchecking closes
			// the active session.
			fbPref.setChecked(true);
			assertEquals("com.facebook.LoginActivity", shadowOf(p).getNextStartedActivity().getComponent().getClassName());
			Session fb = new Session(p);
			fb.open(AccessToken.createFromExistingAccessToken("token", null, null, AccessTokenSource.TEST_USER, null), null);
			Session.setActiveSession(fb);
			fbPref.setChecked(false);
			assertTrue(fb.isClosed());

			Utils ut = new Utils(p);
			((CheckBoxPreference) p.findPreference("use_twitter")).setChecked(true);
			// Offline, the Twitter login started by the checkbox ends in erron_publish.
			assertEquals("oauth://ths_pref", Utils.TWITTER_CALLBACK_URL);
			waitFor(() -> p.getString(R.string.erron_publish).equals(ShadowToast.getTextOfLatestToast()));
			// Unchecking logs out even when the logged-in flag is set.
			PreferenceManager.getDefaultSharedPreferences(p).edit().putBoolean("twitter_logged_in", true).commit();
			((CheckBoxPreference) p.findPreference("use_twitter")).setChecked(false);
			assertFalse(ut.isTwitterLoggedInAlready());

			((CheckBoxPreference) p.findPreference("save_in_dropbox")).setChecked(true);
			// The Dropbox account link follows the checkbox through MainActivity.mDbxAcctMgr.
			assertTrue(MainActivity.mDbxAcctMgr.hasLinkedAccount());
			((CheckBoxPreference) p.findPreference("save_in_dropbox")).setChecked(false);
			assertFalse(MainActivity.mDbxAcctMgr.hasLinkedAccount());
		}
	}
}
