/*
 * Drives the app's screens under Robolectric: the list of all finds with its kind and attribute
 * filter bar, the one-marker map and its actions, the settings screen and its tile-map dialogs.
 * Each test writes rows into mush_tracks, local_tile_maps or external_tile_maps through DBHelper,
 * starts the launcher with Launch.launcher(), and opens a screen from its menu. It then clicks
 * views or dialog buttons, idling the main looper so posted work runs before it checks the
 * database, the views or the started intents. Static state that outlives a test, such as the
 * filter map and the sign-in statics, is reset before and after each test.
 */
package com.zalledor.ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.view.MenuItem;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.google.android.gms.maps.model.Marker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FindsSettingsTest {

	/**
	 * Opaque ARGB background colours for kinds. A kind is identified by its icon id together with
	 * this colour, both in the bottom bar and in the filter key.
	 */
	static final int GREEN = 0xFF00AA00, RED = 0xFFAA0000;

	/** A find as MainActivity records it; number null leaves the column empty. */
	static long addFind(String name, int icon, int color, Integer number, String text, String notes) {
		// Each call opens its own writable database and closes it after the insert, so the row is
		// on disk before any screen reads it.
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("trip_id", 1);
		cv.put("latitude", 55.75);
		cv.put("longitude", 37.62);
		cv.put("icon_id", icon);
		cv.put("nameMush", name);
		cv.put("backgroundColor", color);
		cv.put("datetime", 1700000000000L);
		// The number column is stored as text. A null number becomes an empty string, which the
		// filter bar counts as 0 (see markAllUnmarkAllAndTheNumberFilterOnDrawnRows).
		cv.put("number_attribute", number == null ? "" : String.valueOf(number));
		cv.put("text_attribute", text);
		cv.put("notes", notes);
		// The returned row id names the find's photos and is compared with the dbID of the Mush a
		// screen passes on.
		long id = db.insert("mush_tracks", null, cv);
		db.close();
		return id;
	}

	/**
	 * Photos belong to a find by file name <id>_<n>.jpg in MainActivity.picturePath. An empty file
	 * is enough, since only the file's existence and path are checked. Every test calls this only
	 * after the launcher has started.
	 */
	static File photo(long id, int n) throws Exception {
		File f = new File(MainActivity.picturePath, id + "_" + n + ".jpg");
		f.createNewFile();
		return f;
	}

	/**
	 * Runs the tasks due now on the paused main looper, including clicks that dialogs post. Tasks
	 * delayed into the future still wait for idleFor.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lays the screen out, so that the list draws its rows. */
	static void draw(Activity a) {
		// Robolectric does not lay views out by itself. Measuring and laying out the decor view at
		// 480 by 1600 gives the ListView a height, so it creates child rows and getChildAt returns
		// them.
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
	}

	/** Opens a screen from the launcher's menu and starts the activity it asked for. */
	static <T extends Activity> T open(Activity from, int menuId, Class<T> cls) {
		// The menu click only records the intent it started. The target activity is then built
		// from that intent, and setup() runs it through create, start and resume.
		shadowOf(from).clickMenuItem(menuId);
		Intent i = shadowOf(from).getNextStartedActivity();
		// Fails at once if this menu id starts a different screen.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, i).setup().get();
		// Lets work the new screen posted during setup run before the caller inspects it.
		idle();
		return a;
	}

	static Activity launch() throws Exception {
		return Launch.launcher().get();
	}

	static ImageView kindButton(Activity a, int icon, int color) {
		// Each child of the bottom bar carries a MushForToolBar tag. The kind is matched by icon
		// id and colour; if no button matches, null is returned and the caller's click throws.
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.bottom_bar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			AllMushesActivity.MushForToolBar t = (AllMushesActivity.MushForToolBar) bar.getChildAt(i).getTag();
			if (t.icon_id == icon && t.color == color)
				return (ImageView) bar.getChildAt(i);
		}
		return null;
	}

	/**
	 * Adds up each find's visible field in the adapter's data. This reads the model, not drawn
	 * rows, so it works without draw().
	 */
	static int visible(AllMushesActivity a) {
		int n = 0;
		for (Mush m : a.adapter.data)
			n += m.visible;
		return n;
	}

	/**
	 * Runs before each test so filters left by an earlier test do not hide rows.
	 */
	@Before
	public void clearFilters() {
		AllMushesActivity.mushesFilters.clear(); // kept in a static across screens
	}

	/** Statics of the app and the SDKs outlive a test; other tests start signed out. */
	@After
	public void signOut() {
		Session.setActiveSession(null);
		// The Facebook test points the SDK at a closed local port. This puts the domain back for
		// later tests.
		Settings.setFacebookDomain("facebook.com");
		Utils.requestToken = null;
		Utils.TWITTER_CALLBACK_URL = "oauth://ths_pref";
	}

	@Test
	public void allFindsListAndFilterBar() throws Exception {
		// Three Boletus finds with numbers 3, 7 and 9 and texts young, old and old, then a
		// Chanterelle with neither. The Chanterelle is inserted last.
		addFind("Boletus", 2, GREEN, 3, "young", "");
		addFind("Boletus", 2, GREEN, 7, "old", "by the oak");
		long withPhoto = addFind("Boletus", 2, GREEN, 9, "old", "");
		addFind("Chanterelle", 1, RED, null, "", "");
		Activity main = launch();
		// Only the third Boletus gets a photo.
		photo(withPhoto, 1);
		AllMushesActivity a = open(main, 5, AllMushesActivity.class);
		ListView list = (ListView) a.findViewById(R.id.list);
		draw(a);
		// All four finds are listed before any filter applies.
		assertEquals(4, list.getAdapter().getCount());
		// newest first
		View row0 = list.getChildAt(0);
		assertEquals("Chanterelle", ((TextView) row0.findViewById(R.id.mushName)).getText().toString());
		// A find with no number and empty text shows an empty parameter label.
		assertEquals("", ((TextView) row0.findViewById(R.id.lbParams)).getText().toString());
		View row1 = list.getChildAt(1);
		// Row 1 is the last Boletus inserted; its label ends with its text followed by its number.
		assertTrue(((TextView) row1.findViewById(R.id.lbParams)).getText().toString().endsWith("old 9"));
		// The find with a photo gets a layered icon drawable; the one beside it, without a photo,
		// does not.
		assertTrue(((ImageView) row1.findViewById(R.id.mushIcon)).getDrawable() instanceof LayerDrawable);
		assertFalse(((ImageView) list.getChildAt(2).findViewById(R.id.mushIcon)).getDrawable() instanceof LayerDrawable);
		// One button per distinct kind: the three Boletus finds share one button and the
		// Chanterelle has the other.
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.bottom_bar)).getChildCount());

		// a tap on a kind hides all its finds
		kindButton(a, 1, RED).performClick();
		// Hiding the Chanterelle leaves the three Boletus finds.
		assertEquals(3, visible(a));
		// the long press opens the kind's attribute bar: numbers 3, 7, 9 and texts old, young
		ImageView boletus = kindButton(a, 2, GREEN);
		assertTrue(boletus.performLongClick());
		ViewGroup from = (ViewGroup) a.findViewById(R.id.bottom_bar_number_attribute_from);
		ViewGroup to = (ViewGroup) a.findViewById(R.id.bottom_bar_number_attribute_to);
		ViewGroup texts = (ViewGroup) a.findViewById(R.id.bottom_bar_text_attribute);
		// The from and to rows each hold one button per distinct number, here in the order 3, 7,
		// 9, so index 1 is 7. The text row holds one button per distinct text.
		assertEquals(3, from.getChildCount());
		assertEquals(2, texts.getChildCount());
		from.getChildAt(1).performClick(); // >= 7
		// A lower bound of 7 hides the find numbered 3.
		assertEquals(2, visible(a));
		to.getChildAt(1).performClick(); // <= 7
		// With both bounds at 7, only the find numbered 7 remains.
		assertEquals(1, visible(a));
		from.getChildAt(1).performClick(); // >= 7 off again
		// With the lower bound cleared, 3 and 7 pass the upper bound of 7, and 9 does not.
		assertEquals(2, visible(a));
		for (int i = 0; i < texts.getChildCount(); i++)
			if (texts.getChildAt(i).getTag().equals("young"))
				texts.getChildAt(i).performClick(); // excludes young
		// Excluding young removes the find numbered 3, which leaves only the 7.
		assertEquals(1, visible(a));
		draw(a);
		// After a new layout, rows of hidden finds have no mushIcon view. countEmpty subtracts
		// them, leaving one row that shows a find.
		assertEquals(1, list.getChildCount() - countEmpty(list));
	}

	@Test
	public void anOpenAttributeBarAfterAVisitToTheSettings() throws Exception {
		// Only the find numbered 9 survives the deletion below.
		addFind("Boletus", 2, GREEN, 3, "old", "");
		addFind("Boletus", 2, GREEN, 7, "old", "");
		long nine = addFind("Boletus", 2, GREEN, 9, "old", "");
		Activity main = launch();
		// Built through its controller rather than open(), so the test can later drive the stop
		// and restart lifecycle.
		shadowOf(main).clickMenuItem(5);
		ActivityController<AllMushesActivity> c = Robolectric.buildActivity(AllMushesActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		AllMushesActivity a = c.get();
		kindButton(a, 2, GREEN).performLongClick();
		((ViewGroup) a.findViewById(R.id.bottom_bar_number_attribute_from)).getChildAt(2).performClick(); // >= 9
		// Lets the click's posted work settle before the database changes underneath the screen.
		idle();
		// Meanwhile the other finds are deleted; back from the settings the list is read anew.
		SQLiteDatabase db = new DBHelper(a).getWritableDatabase();
		// Deletes every row except nine's directly in the database, so the screen only learns of
		// it on reload.
		db.delete("mush_tracks", "id<>?", new String[] { String.valueOf(nine) });
		db.close();
		// Replays leaving the screen and coming back through its controller.
		c.pause().stop().restart().start().resume();
		tapRow(a, 0);
		// The one remaining row has no photo, so the tap goes straight to the map with that find's
		// Mush.
		assertEquals(nine, (long) ((Mush) shadowOf(a).getNextStartedActivity().getParcelableExtra("mush")).dbID);
		// the saved ">= 9" was the third button; now there is one
		kindButton(a, 2, GREEN).performLongClick();
		// The saved lower bound was the third button. The rebuilt from row has a single button,
		// for 9, and the bar still opens.
		idle();
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.bottom_bar_number_attribute_from)).getChildCount());
	}

	/**
	 * Counts list children that have no mushIcon view. allFindsListAndFilterBar subtracts this
	 * count to get the rows that show a find.
	 */
	static int countEmpty(ListView l) {
		int n = 0;
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i).findViewById(R.id.mushIcon) == null)
				n++;
		return n;
	}

	@Test
	public void markAllUnmarkAllAndTheNumberFilterOnDrawnRows() throws Exception {
		// Numbers 5, none and 4 with texts old, empty and young. The last insert, numbered 4, is
		// the newest.
		addFind("Boletus", 2, GREEN, 5, "old", "");
		addFind("Boletus", 2, GREEN, null, "", "");
		addFind("Boletus", 2, GREEN, 4, "young", "");
		AllMushesActivity a = open(launch(), 5, AllMushesActivity.class);
		draw(a); // every row is drawn once
		ImageView boletus = kindButton(a, 2, GREEN);
		// The from row holds buttons for 4 and 5 only, so index 1 is 5. The find without a number
		// gets no button, yet counts as 0 and is hidden together with the 4.
		boletus.performLongClick();
		// a find without number counts as 0, drawn or not
		((ViewGroup) a.findViewById(R.id.bottom_bar_number_attribute_from)).getChildAt(1).performClick(); // >= 5
		assertEquals(1, visible(a));
		((ViewGroup) a.findViewById(R.id.bottom_bar_number_attribute_from)).getChildAt(1).performClick();
		// A second click on the same button clears the bound, and all three show again.
		assertEquals(3, visible(a));

		// the find without text has no text button; Mark all twice keeps each value once
		a.onContextItemSelected(new RoboMenuItem(9));
		// Context item 9 marks every text value, old and young, hiding each find that has one.
		// Running it twice still leaves two entries in the set.
		a.onContextItemSelected(new RoboMenuItem(9));
		// Filters are keyed by icon id and colour, joined by a dash.
		MushFilter mf = AllMushesActivity.mushesFilters.get("2-" + GREEN);
		assertEquals(2, mf.textParams.size());
		// Only the find with empty text stays visible.
		assertEquals(1, visible(a));
		ViewGroup texts = (ViewGroup) a.findViewById(R.id.bottom_bar_text_attribute);
		for (int i = 0; i < texts.getChildCount(); i++)
			if (texts.getChildAt(i).getTag().equals("old"))
				texts.getChildAt(i).performClick(); // shows "old" again
		// Clicking old takes it out of the excluded set and leaves young.
		assertEquals("[young]", mf.textParams.toString());
		assertEquals(2, visible(a));
		// Context item 10 clears every excluded text, and all three finds show again.
		a.onContextItemSelected(new RoboMenuItem(10));
		assertTrue(mf.textParams.isEmpty());
		assertEquals(3, visible(a));
	}

	/**
	 * Lays the list out first so the child at this position exists. Positions equal child indexes
	 * here because no row is scrolled off.
	 */
	static void tapRow(AllMushesActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.list);
		draw(a);
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	/**
	 * The most recently shown AlertDialog, whichever screen opened it.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A button of the newest dialog; the dialog hands the click on through the looper. */
	static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	@Test
	public void tapAFindViewsItsPhotosOrOpensItOnTheMap() throws Exception {
		// The Boletus is inserted last, so it is row 0.
		long without = addFind("Chanterelle", 1, RED, null, "", "");
		long with = addFind("Boletus", 2, GREEN, 3, "old", "");
		Activity main = launch();
		// Photo 2 is created before photo 1, yet item 0 of the chooser opens the _1.jpg file.
		photo(with, 2);
		File first = photo(with, 1);
		AllMushesActivity a = open(main, 5, AllMushesActivity.class);

		tapRow(a, 0); // the find with two photos: as photo, then pick one
		// Positive chooses photo viewing. With two photos, a list follows to pick one.
		press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(dialog()).clickOnItem(0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent carries a file URI of the chosen photo.
		assertEquals("file://" + first.getAbsolutePath(), view.getDataString());

		tapRow(a, 0); // or on the map
		// Negative chooses the map, and the one-marker screen receives the find's Mush.
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(OneMarkerActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(with, (long) ((Mush) map.getParcelableExtra("mush")).dbID);

		tapRow(a, 1); // no photo: straight to the map
		map = shadowOf(a).getNextStartedActivity();
		assertEquals(without, (long) ((Mush) map.getParcelableExtra("mush")).dbID);
	}

	/** From the launcher through the list of all finds to the one-marker map of the newest find. */
	static OneMarkerActivity openOneMarker() throws Exception {
		// Row 0 is the newest find.
		AllMushesActivity a = open(launch(), 5, AllMushesActivity.class);
		tapRow(a, 0);
		// A find with photos first asks photo or map. Without photos the map is already started,
		// so the dialog is answered only when no activity is waiting.
		if (shadowOf(a).peekNextStartedActivity() == null)
			press(DialogInterface.BUTTON_NEGATIVE);
		OneMarkerActivity o = Robolectric.buildActivity(OneMarkerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the map comes after 400 ms
		return o;
	}

	/** Left within the 400 ms, the screen adds no map then, and adds it when shown again. */
	@Test
	public void oneMarkerMapLeftAtOnceAddsItsMapWhenShownAgain() throws Exception {
		addFind("Boletus", 2, GREEN, 3, "old", "");
		AllMushesActivity a = open(launch(), 5, AllMushesActivity.class);
		tapRow(a, 0);
		ActivityController<OneMarkerActivity> c = Robolectric.buildActivity(OneMarkerActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		// Leaves before the delayed map is added and saves its state. After 500 ms, no map
		// fragment has been added.
		c.pause().stop().saveInstanceState(new Bundle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(c.get().getSupportFragmentManager().findFragmentById(R.id.fragmentMap));
		// Shown again, the screen gets another 500 ms, and the map fragment is now there.
		c.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotNull(c.get().getSupportFragmentManager().findFragmentById(R.id.fragmentMap));
	}

	/**
	 * Runs a contextual action by calling the action-mode callback directly with the live action
	 * mode and the item's menu entry. It then idles so the action's posted work and dialogs
	 * appear.
	 */
	static MenuItem action(FragmentMapGoogleOneMarker f, int id) {
		MenuItem item = f.actionMode.getMenu().findItem(id);
		f.actionModeCallback.onActionItemClicked(f.actionMode, item);
		idle();
		return item;
	}

	@Test
	public void oneMarkerMapActions() throws Exception {
		long id = addFind("Boletus", 2, GREEN, 3, "old", "by the oak");
		OneMarkerActivity o = openOneMarker();
		// The fragment is read from a static field of OneMarkerActivity.
		FragmentMapGoogleOneMarker f = OneMarkerActivity.fragMapGoogle;
		// Exactly one marker, at the find's latitude.
		assertEquals(1, f.map.getMarkers().size());
		Marker m = f.map.getMarkers().get(0);
		assertEquals(55.75, m.getPosition().latitude, 1e-9);
		// Clicking the marker fills its title and snippet and starts the action mode.
		f.map.clickMarker(m);
		assertEquals("Boletus", m.getTitle());
		assertTrue(m.getSnippet().contains("by the oak"));
		assertNotNull(f.actionMode);
		assertFalse(f.actionMode.getMenu().findItem(5).isVisible()); // take photo: custom markers only

		// view the photo: none yet, then <id>_1.jpg
		f.map.clickInfoWindow(m);
		// No <id>_1.jpg exists yet, so clicking the info window only shows a toast.
		assertEquals(o.getString(R.string.photo_not_found), ShadowToast.getTextOfLatestToast());
		File p = photo(id, 1);
		f.map.clickInfoWindow(m);
		assertEquals("file://" + p.getAbsolutePath(), shadowOf(o).getNextStartedActivity().getDataString());

		// edit notes
		action(f, 2);
		// Action 2 opened a notes dialog; OK writes the text to the row and to the end of the
		// marker's snippet.
		f.edNotes.setText("under birches");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("under birches", column(id, "notes"));
		assertTrue(m.getSnippet().endsWith("under birches,0"));

		// Facebook: not signed in, so the SDK's sign-in screen is asked for
		action(f, 3);
		// With no active session, OK on the prompt starts the SDK's sign-in screen.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("com.facebook.LoginActivity", shadowOf(o).getNextStartedActivity().getComponent().getClassName());
		// signed in: the upload is sent, here to a closed port on this machine, and the app says it failed
		Session.openActiveSessionWithAccessToken(o, AccessToken.createFromExistingAccessToken("t", null, null,
				AccessTokenSource.TEST_USER, Arrays.asList("publish_actions")), null);
		// Binding port 0 and closing the socket at once yields a local port with nothing
		// listening, so the upload cannot connect.
		int closed;
		try (ServerSocket ss = new ServerSocket(0)) {
			closed = ss.getLocalPort();
		}
		// The SDK builds its request URLs from this domain, so the upload goes to the closed port.
		// signOut restores the domain.
		Settings.setFacebookDomain("x@localhost:" + closed);
		action(f, 3);
		// The upload runs off the main thread; await polls until the failure toast appears.
		await(() -> o.getString(R.string.erron_publish).equals(ShadowToast.getTextOfLatestToast()));

		// delete, after the confirmation
		action(f, 1);
		// Action 1 asks for confirmation. OK deletes the row, so the notes lookup returns null,
		// and the marker is removed.
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(column(id, "notes"));
		assertTrue(f.map.getMarkers().isEmpty());
	}

	/**
	 * Returns the column's value for that id as a string, or null when no row matches. The id is
	 * passed as a bound argument.
	 */
	static String column(long id, String col) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("select " + col + " from mush_tracks where id=?", new String[] { String.valueOf(id) });
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return v;
	}

	/** Waits for work on other threads, running the main looper meanwhile. */
	static void await(java.util.function.BooleanSupplier done) throws Exception {
		// Checks up to 200 times, 50 ms apart, about ten seconds in all. It idles the main looper
		// each time so callbacks posted from background threads run. The final assert fails the
		// test on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void oneMarkerTwitterSignInAndPost() throws Exception {
		// a local stand-in for Twitter's OAuth and REST endpoints
		final StringBuilder posted = new StringBuilder();
		// Port 0 picks a free port. The StringBuilder is written on the server's thread and read
		// on the test thread, hence the synchronized blocks.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				String p = x.getRequestURI().getPath();
				String body = new String(x.getRequestBody().readAllBytes(), "ISO-8859-1");
				// Answers by path: request_token returns the pair rt and rs, access_token returns
				// at and as, and any other path returns a JSON status.
				String r = p.endsWith("request_token") ? "oauth_token=rt&oauth_token_secret=rs&oauth_callback_confirmed=true"
						: p.endsWith("access_token") ? "oauth_token=at&oauth_token_secret=as&user_id=1&screen_name=u"
						: "{\"id\":1,\"text\":\"t\",\"created_at\":\"Thu Dec 17 12:00:00 +0000 2026\"}";
				// Only the media upload's Authorization header and body are kept for the checks
				// below.
				if (p.endsWith("update_with_media.json"))
					synchronized (posted) { posted.append(x.getRequestHeaders().getFirst("Authorization")).append(body); }
				byte[] b = r.getBytes("UTF-8");
				x.sendResponseHeaders(200, b.length);
				x.getResponseBody().write(b);
				x.close();
			}
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort() + "/";
		// twitter4j reads these system properties for its endpoints, so every call goes to the
		// local server.
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		System.setProperty("twitter4j.restBaseURL", base);
		try {
			long id = addFind("Boletus", 2, GREEN, 3, "old", "");
			final OneMarkerActivity o = openOneMarker();
			photo(id, 1);
			FragmentMapGoogleOneMarker f = OneMarkerActivity.fragMapGoogle;
			f.map.clickMarker(f.map.getMarkers().get(0));

			// not signed in: OK opens Twitter's sign-in page, which calls back oauth://one_marker
			action(f, 4);
			// Action 4 without a token asks to sign in. OK fetches a request token off the main
			// thread and then opens the authenticate page with that token.
			press(DialogInterface.BUTTON_POSITIVE);
			await(() -> shadowOf(o).peekNextStartedActivity() != null);
			assertEquals(base + "oauth/authenticate?oauth_token=rt", shadowOf(o).getNextStartedActivity().getDataString());
			Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("oauth://one_marker?oauth_token=rt&oauth_verifier=v"));
			ResolveInfo ri = o.getPackageManager().resolveActivity(back, 0);
			assertEquals(OneMarkerActivity.class.getName(), ri.activityInfo.name);
			Activity callback = Robolectric.buildActivity(OneMarkerActivity.class, back).create().get();
			assertTrue(callback.isFinishing()); // back to the find's map below it
			// The access token at, sent by the server, is now stored.
			assertEquals("at", new Utils(o).getTwitterAccessToken());

			// signed in: the photo and the find's text are posted
			action(f, 4);
			// With a token, action 4 uploads the find's photo and its text. The Authorization
			// header carries token at, and the multipart body names the photo file and contains
			// the find's name.
			await(() -> o.getString(R.string.publish_process_ended).equals(ShadowToast.getTextOfLatestToast()));
			synchronized (posted) {
				assertTrue(posted.toString().contains("oauth_token=\"at\""));
				assertTrue(posted.toString().contains("filename=\"" + id + "_1.jpg\""));
				assertTrue(posted.toString().contains("Boletus"));
			}
		} finally {
			// Runs even when an assertion fails, so later tests see twitter4j's default endpoints.
			server.stop(0);
			for (String k : new String[] { "oauth.requestTokenURL", "oauth.accessTokenURL", "oauth.authenticationURL", "restBaseURL" })
				System.clearProperty("twitter4j." + k);
		}
	}

	/** Taps the settings row with this key or title. */
	static void tap(MyPreference pa, String name) {
		// Matches a row by key, or by title for rows such as the tile-map entries. The row is
		// clicked by adapter position; an unknown name throws AssertionError.
		ListView lv = pa.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Preference p = (Preference) lv.getAdapter().getItem(i);
			if (name.equals(p.getKey()) || name.equals(String.valueOf(p.getTitle()))) {
				lv.performItemClick(null, i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError(name);
	}

	/** Types into an EditTextPreference's dialog and presses OK. */
	static void enter(MyPreference pa, String key, String text) {
		// Tapping the row opens the preference's dialog, so its EditText is filled after the tap
		// and before OK.
		tap(pa, key);
		((EditTextPreference) pa.findPreference(key)).getEditText().setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void settingsScreen() throws Exception {
		// The launcher's controller is kept so that it can be paused and resumed after the
		// orientation changes.
		ActivityController<? extends Activity> launcher = Launch.launcher();
		MyPreference pa = open(launcher.get(), 6, MyPreference.class);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(pa);
		for (String k : ("screen_orientation home_dir synch_width_gallery system_types filter_font_size map_type map_types "
				+ "show_zoom show_my_location marker_scale search_radius min_distance_update min_time_update cell_size "
				+ "look_width look_percent look_count use_user_track use_ths use_facebook use_twitter save_in_dropbox "
				+ "sos_phones sos_emails sos_text sos_timer user password smtpServer smtpPort cbUseSsl from subject").split(" "))
			assertNotNull(k, pa.findPreference(k));
		// search_radius starts at 10.
		assertEquals("10", sp.getString("search_radius", null));

		File home = new File(MainActivity.homeDir, "elsewhere");
		// Entering a folder creates it and stores it in MainActivity.homeDir with a trailing
		// slash.
		enter(pa, "home_dir", home.getPath());
		assertEquals(home.getPath() + "/", MainActivity.homeDir);
		assertTrue(home.isDirectory());

		// Values over 200 are stored as 200, with a toast.
		enter(pa, "search_radius", "350"); // over 200
		assertEquals("200", sp.getString("search_radius", null));
		assertEquals(pa.getString(R.string.max_radius), ShadowToast.getTextOfLatestToast());
		enter(pa, "search_radius", "");
		// An empty entry is stored as 1.
		assertEquals("1", sp.getString("search_radius", null));

		File nomedia = new File(MainActivity.picturePath, ".nomedia");
		// The checkbox starts checked. Unchecking it removes .nomedia from the picture folder, and
		// checking it again recreates the file.
		tap(pa, "synch_width_gallery"); // off
		assertFalse(nomedia.exists());
		tap(pa, "synch_width_gallery");
		assertTrue(nomedia.exists());

		tap(pa, "screen_orientation");
		// Item 2 of the orientation list is landscape. The launcher applies the setting on its
		// next resume.
		shadowOf(dialog()).clickOnItem(2); // landscape
		idle();
		launcher.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launcher.get().getRequestedOrientation());
	}

	static ListView listOf(AlertDialog d) {
		return (ListView) d.findViewById(R.id.list);
	}

	/**
	 * Fills the newest dialog's map form with an alias, a tile URL and the z or Z choice, then
	 * presses OK.
	 */
	static void fillMap(String alias, String url, boolean bigZ) {
		// Fields are looked up from the root view of the form dialog.
		View v = dialog().findViewById(R.id.edExternalMapAlias).getRootView();
		((EditText) v.findViewById(R.id.edExternalMapAlias)).setText(alias);
		((EditText) v.findViewById(R.id.edExternalTileMapURL)).setText(url);
		((RadioButton) v.findViewById(bigZ ? R.id.rbBigZ : R.id.rbSmallZ)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Flattens a query into text: columns are joined by commas and each row ends with a semicolon.
	 * A NULL column appends the word null.
	 */
	static String rows(String sql) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				b.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
		c.close();
		db.close();
		return b.toString();
	}

	@Test
	public void onlineTileMapsAddEditDelete() throws Exception {
		MyPreference pa = open(launch(), 6, MyPreference.class);
		tap(pa, "External tile maps");
		AlertDialog list = dialog();
		for (String n : new String[] { "OSM", "Topo", "Sat" }) {
			// The list dialog's positive button opens an empty form. Each map is added with a
			// small-z URL.
			list.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Add
			fillMap(n, "http://localhost/" + n + "/{z}/{x}/{y}", false);
		}
		assertEquals(3, listOf(list).getAdapter().getCount());
		// Clicking a row opens the same form for editing; the first row becomes OpenStreetMap with
		// big Z.
		listOf(list).performItemClick(null, 0, 0);
		fillMap("OpenStreetMap", "http://localhost/osm/{Z}/{x}/{y}", true);
		assertEquals(0, listOf(list).getSelectedItemPosition()); // stays on the edited row
		// The z column stores z or Z according to the radio choice.
		assertEquals("OpenStreetMap,Z;Topo,z;Sat,z;", rows("select alias, z from external_tile_maps order by id"));
		listOf(list).performItemClick(null, 1, 0);
		// In the edit form, the negative button deletes the row.
		press(DialogInterface.BUTTON_NEGATIVE); // Delete
		assertEquals("OpenStreetMap;Sat;", rows("select alias from external_tile_maps order by id"));
		assertEquals(2, listOf(list).getAdapter().getCount());
	}

	@Test
	public void localTileMapsSyncedWithTheFoldersAndEdited() throws Exception {
		Activity main = launch();
		// Two folders and one file under custom_maps; only the folders count as maps.
		new File(MainActivity.homeDir, "custom_maps/alps").mkdirs();
		new File(MainActivity.homeDir, "custom_maps/oaks").mkdirs();
		new File(MainActivity.homeDir, "custom_maps/notes.kmz").createNewFile();
		SQLiteDatabase db = new DBHelper(main).getWritableDatabase();
		// The table already holds oaks, with its own values, and gone, which has no folder.
		db.execSQL("insert into local_tile_maps (directory, z, is_google_format_tile, image_tile_extension, alias) values "
				+ "('oaks', 'Z', 0, 'jpg', 'Oak wood'), ('gone', 'z', 1, 'png', 'Gone')");
		db.close();
		MyPreference pa = open(main, 6, MyPreference.class);
		tap(pa, "Local maps");
		AlertDialog list = dialog();
		// Opening the dialog syncs the table with the folders. Gone is dropped; alps is added with
		// z, 1, png and its folder name as alias; oaks keeps its stored values.
		assertEquals("alps,z,1,png,alps;oaks,Z,0,jpg,Oak wood;",
				rows("select directory, z, is_google_format_tile, image_tile_extension, alias from local_tile_maps order by id"));
		listOf(list).performItemClick(null, 0, 0);
		((EditText) dialog().findViewById(R.id.edExternalMapAlias)).setText("Alps");
		press(DialogInterface.BUTTON_POSITIVE);
		// Editing row 0 changes only its alias, and the selection stays on that row.
		assertEquals(0, listOf(list).getSelectedItemPosition());
		assertEquals("Alps;Oak wood;", rows("select alias from local_tile_maps order by id"));
	}
}
