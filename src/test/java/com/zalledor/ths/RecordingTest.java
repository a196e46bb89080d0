/*
 * Tests trip recording: starting and stopping a trip from the main menu, GPSTracker writing each
 * fix to user_tracks, the info text, recording finds into mush_tracks with the chosen attribute
 * values and a camera request, and crash handling. launch enables the GPS provider before the main
 * activity starts. startTrip builds the service from the intent the menu started, and fix
 * simulates a GPS location one minute later than the previous one. Results are read back through
 * query and the saved state.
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
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/** A fresh process has no fix yet; the sandbox keeps statics between tests. */
	@Before
	public void noFixYet() {
		// Without this, a fix left by an earlier test would count as the current location, and
		// finds would be recorded before any fix.
		GPSTracker.location = null;
		GPSTracker.locationManager = null;
		GPSTracker.isGPSEnabled = false;
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MainActivity launch() throws Exception {
		// GPS is enabled before launch so the activity sees the provider on.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity a = (MainActivity) Launch.launcher().get();
		idle();
		return a;
	}

	/** Starts a trip from the menu and runs the service that it started. */
	static ServiceController<GPSTracker> startTrip(MainActivity a) {
		// Menu item 3 toggles the trip: the first click starts it, and a second click stops it.
		shadowOf(a).clickMenuItem(3);
		Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GPSTracker.class.getName(), s.getComponent().getClassName());
		// Runs onCreate, then onStartCommand with flags 0 and start id 1 on the intent the app
		// passed, as for a first start.
		return Robolectric.buildService(GPSTracker.class, s).create().startCommand(0, 1);
	}

	/**
	 * Static offset that grows by 60000 per fix: after two fixes it is 120000, so the second fix
	 * is 60 s after the first in both wall and elapsed time.
	 */
	static long clock = 0;

	static void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		clock += 60000;
		l.setTime(System.currentTimeMillis() + clock);
		// Elapsed time is in nanoseconds: clock ms times 1000000.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + clock * 1000000);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	/**
	 * Positioned on the first row; the caller closes the cursor.
	 */
	static Cursor query(String sql, String... args) {
		SQLiteDatabase db = new DBHelper(app()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		c.moveToFirst();
		return c;
	}

	static String savedState(String column) {
		return MainActivity.readSavedState(column, app());
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void tripRecordsTheTrackAndStops() throws Exception {
		MainActivity a = launch();
		ServiceController<GPSTracker> service = startTrip(a);
		String trip = savedState("currentTripID");
		// "1" while a trip runs, with notification 1 posted.
		assertEquals("1", savedState("is_process_run"));
		assertNotNull(shadowOf(notifications()).getNotification(1));
		fix(55.75, 37.61);
		fix(55.76, 37.62);

		// Two fixes give two rows in order, both tagged with the saved trip id.
		Cursor c = query("select trip_id, latitude, longitude from user_tracks order by id");
		assertEquals(2, c.getCount());
		assertEquals(trip, c.getString(0));
		assertEquals(55.75, c.getDouble(1), 1e-9);
		c.moveToNext();
		assertEquals(37.62, c.getDouble(2), 1e-9);
		c.close();

		// The second click stops the trip: the flag becomes "0", the notification is cancelled and
		// the service is stopped.
		shadowOf(a).clickMenuItem(3);
		assertEquals("0", savedState("is_process_run"));
		assertNull(shadowOf(notifications()).getNotification(1));
		assertEquals(GPSTracker.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// A fix after the service is destroyed must add no row: the count stays 2.
		fix(55.77, 37.63);
		c = query("select date_start, date_end, (select count(*) from user_tracks) from list_trips where id=?", trip);
		assertTrue(c.getLong(0) > 0 && c.getLong(1) >= c.getLong(0));
		assertEquals(2, c.getInt(2));
		c.close();
	}

	@Test
	public void aTripStartedWithGpsOffRecordsOnceGpsIsOn() throws Exception {
		MainActivity a = launch();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Turned off only after launch, so the trip starts while GPS is off.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		startTrip(a);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix(55.75, 37.61);
		Cursor c = query("select count(*) from user_tracks");
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void infoShowsTheRunningTripOnEachFix() throws Exception {
		MainActivity a = launch();
		startTrip(a);
		fix(55.75, 37.61);
		fix(55.76, 37.61);
		String info = ((TextView) a.findViewById(R.id.infoText)).getText().toString();
		// The fixes are 0.01 degree of latitude apart at the same longitude; near 55.75 a degree
		// is about 111.3 km, giving 1113 m.
		assertTrue(info, info.contains("track 1113 m, 2 points, 0 finds"));
	}

	static long kind(String name, String min, String max, String texts, int photo) {
		// min null means no number attribute and texts null means no text attribute; texts is a
		// comma-separated list, and photo 1 requests the camera after a find.
		long id = MainActivityTest.addKind(name, 0, 3);
		ContentValues cv = new ContentValues();
		cv.put("isNumberAttribute", min == null ? 0 : 1);
		cv.put("minNumberAttribute", min);
		cv.put("maxNumberAttribute", max);
		cv.put("isTextAttribute", texts == null ? 0 : 1);
		cv.put("textAttrinbute", texts);
		cv.put("take_photo", photo);
		SQLiteDatabase db = new DBHelper(app()).getWritableDatabase();
		db.update("list_mush", cv, "id=?", new String[] { String.valueOf(id) });
		db.close();
		return id;
	}

	static View row(Activity a, int pos) {
		// Idles first so the list shows the latest changes.
		idle();
		return KindsTest.list(a).getChildAt(pos);
	}

	/** Chooses the value at index in the list that a tap on the row's box shows. */
	static void choose(Activity a, int box, int index) {
		// Always uses row 0; box is the id of the view to tap in that row.
		row(a, 0).findViewById(box).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		idle();
	}

	static void touchIcon(Activity a, int pos) {
		// Only ACTION_DOWN at (5, 5) is sent, so the find is recorded on the touch down.
		long t = SystemClock.uptimeMillis();
		row(a, pos).findViewById(R.id.mushIcon).dispatchTouchEvent(
				MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle();
	}

	@Test
	public void recordFindWithChosenValuesAndPhoto() throws Exception {
		long kindId = kind("Boletus", "1", "5", "small,medium,large", 1);
		MainActivity a = launch();
		startTrip(a);
		fix(55.75, 37.61);
		// Index 2 of the range 1..5 is "3", and index 2 of small,medium,large is "large".
		choose(a, R.id.numberAttributLayout, 2);
		choose(a, R.id.textAttributLayout, 2);
		assertEquals("3", ((TextView) row(a, 0).findViewById(R.id.numberAttribut)).getText().toString());
		// The chosen values are kept as the kind's last values.
		Cursor c = query("select lastNumberAttribute, lastTextAttribute from list_mush where id=?", "" + kindId);
		assertEquals("3", c.getString(0));
		assertEquals("large", c.getString(1));
		c.close();
		touchIcon(a, 0);

		c = query("select id, trip_id, latitude, longitude, icon_id, nameMush, number_attribute, text_attribute,"
				+ " notes, datetime from mush_tracks");
		assertEquals(1, c.getCount());
		assertEquals(savedState("currentTripID"), c.getString(1));
		assertEquals(55.75, c.getDouble(2), 1e-9);
		assertEquals(37.61, c.getDouble(3), 1e-9);
		// Icon 3 is the one addKind was given.
		assertEquals(3, c.getInt(4));
		assertEquals("Boletus", c.getString(5));
		assertEquals(3, c.getInt(6));
		assertEquals("large", c.getString(7));
		assertEquals("", c.getString(8));
		assertTrue(c.getLong(9) > 0);
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(MainActivity.picturePath + "/" + c.getLong(0) + "_1.jpg",
				((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		c.close();
	}

	@Test
	public void findWithoutFixIsNotRecordedAndPlainKindsStoreEmptyAttributes() throws Exception {
		kind("Morel", null, null, null, 0);
		MainActivity a = launch();
		touchIcon(a, 0);
		// Without a trip there is no location, so the touch only toasts location_unknown.
		assertEquals(a.getString(R.string.location_unknown), ShadowToast.getTextOfLatestToast());
		startTrip(a);
		touchIcon(a, 0);
		// A trip without a fix still records nothing.
		Cursor c = query("select count(*) from mush_tracks");
		assertEquals(0, c.getInt(0));
		c.close();

		fix(55.75, 37.61);
		touchIcon(a, 0);
		c = query("select number_attribute, text_attribute from mush_tracks");
		// Kinds without attributes store empty strings, and with take_photo 0 no camera starts.
		assertEquals("", c.getString(0));
		assertEquals("", c.getString(1));
		c.close();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** The app of the crash test: its SEND_LOG start ends the handler before System.exit. */
	public static class CrashApp extends MyApplication {
		/**
		 * Intent the handler tried to start, read later by the test.
		 */
		Intent sendLog;

		@Override
		public void startActivity(Intent intent) {
			sendLog = intent;
			throw new IllegalStateException("stopped before System.exit");
		}
	}

	@Test
	@Config(application = CrashApp.class)
	public void crashStopsTheTripAndOffersTheLog() throws Exception {
		MainActivity a = launch();
		startTrip(a);
		CrashApp app = (CrashApp) RuntimeEnvironment.getApplication();
		try {
			// The handler is called directly; the IllegalStateException thrown from
			// CrashApp.startActivity is the expected end.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new RuntimeException("crash"));
		} catch (IllegalStateException e) {
			assertEquals("stopped before System.exit", e.getMessage());
		}
		// The handler stops the trip before offering the log: the flag, the notification and the
		// service are all cleared.
		assertEquals("0", savedState("is_process_run"));
		assertNull(shadowOf(notifications()).getNotification(1));
		assertEquals(GPSTracker.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		assertEquals("com.zalledor.ths.SEND_LOG", app.sendLog.getAction());
		// Resolves the activity that handles SEND_LOG and creates it with that intent; it starts a
		// chooser around an ACTION_SEND carrying the log text and finishes.
		Class<?> handler = Class.forName(app.getPackageManager().resolveActivity(app.sendLog, 0).activityInfo.name);
		Activity log = Robolectric.buildActivity(handler.asSubclass(Activity.class), app.sendLog).create().get();
		Intent chooser = shadowOf(log).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertNotNull(send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(log.isFinishing());
		assertFalse(MainActivity.isProcessRun(app));
	}
}
