/*
 * Tests the SOS button on the map screen under Robolectric. SMS go through a shadow that records
 * every message, mail goes to a GreenMail SMTP server on a free local port, and location and
 * network state come from shadowed system services. setUp stores the SOS text, two phones, two
 * addresses, SMTP login settings and a fixed GPS position, so each test can check exactly what was
 * sent and to whom. The tests cover the confirm dialog, a countdown that is cancelled or runs out,
 * mail queued in NetworkChangeReceiver.emails while offline and sent later by MainActivity, the
 * rule that enables the button, and a refused SMTP login.
 */
package com.zalledor.ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SosTest.Sms.class)
public class SosTest {

	/**
	 * Records every SMS, as "number: text" (Robolectric's shadow keeps only the last one), and divides a text
	 * into one part (Robolectric has no SMS service to ask). getDefault() gives a manager made under this
	 * shadow: the framework's default one may have been made under another test's shadows.
	 */
	@Implements(SmsManager.class)
	public static class Sms extends ShadowSmsManager {
		/**
		 * Static because the shadow cannot reach the test instance; cleared in setUp.
		 */
		static List<String> sent = new ArrayList<String>();
		/**
		 * Set in setUp to a manager built while this shadow is in force.
		 */
		static SmsManager manager;

		@Implementation
		protected static SmsManager getDefault() {
			return manager;
		}

		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			// A single part, so the send below rebuilds the whole text with an empty join.
			return new ArrayList<String>(List.of(text));
		}

		@Implementation
		protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
				ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
			sent.add(to + ": " + String.join("", parts));
		}
	}

	GreenMail smtp;
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		int port;
		// Port 0 asks the system for any free port; the socket is closed again so GreenMail can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "localhost", "smtp"));
		smtp.start();
		// Matches the user and password stored in the preferences below;
		// refusedMailIsReportedNotQueued changes the password to make the login fail.
		smtp.setUser("sos@localhost", "sos", "secret");
		Sms.sent.clear();
		// SmsManager has no public constructor, so it is built by reflection from the application
		// context and subscription id 1.
		Sms.manager = ReflectionHelpers.callConstructor(SmsManager.class, ClassParameter.from(Context.class, app),
				ClassParameter.from(int.class, 1));
		// Static queue of addresses still waiting for mail; reset so one test's queue does not
		// leak into the next.
		NetworkChangeReceiver.emails = "";
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sos_text", "Help me")
				.putString("sos_phones", "+111,+222").putString("sos_emails", "a@localhost,b@localhost")
				.putString("user", "sos").putString("password", "secret").putString("smtpServer", "localhost")
				.putString("smtpPort", String.valueOf(port)).putString("from", "sos@localhost")
				.putString("subject", "SOS").commit();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.751244);
		l.setLongitude(37.618423);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Enabling the provider and setting its last fix gives every test the same position, the
		// one assertPlaceSent looks for.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		// Network type LTE here; offlineMailIsQueuedAndSentWhenTheNetworkReturns switches it to
		// UNKNOWN.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// The long-click test expects exactly one entry in the shared list adapter after this.
		MainActivityTest.addKind("Boletus", 0, 1);
	}

	@After
	public void tearDown() {
		smtp.stop();
	}

	/** The user's path: launcher, then the map from the menu. */
	ActivityController<MapActivity> openMap() throws Exception {
		Activity main = Launch.launcher().get();
		shadowOf(main).clickMenuItem(4);
		Intent i = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(MapActivity.class, i).setup();
	}

	static void waitFor(BooleanSupplier c) throws Exception {
		// Up to 600 rounds of 50 ms, about 30 s in all, idling the main looper after each sleep so
		// posted results get delivered.
		for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void assertPlaceSent(String... phones) {
		String place = "55.751244, 37.618423";
		// One SMS per phone, in the order given.
		assertEquals(phones.length, Sms.sent.size());
		for (int i = 0; i < phones.length; i++) {
			assertTrue(Sms.sent.get(i), Sms.sent.get(i).startsWith(phones[i] + ": Help me\n"));
			assertTrue(Sms.sent.get(i).contains(place));
		}
		MimeMessage[] m = smtp.getReceivedMessages();
		// Two mails, one for each address in sos_emails.
		assertEquals(2, m.length);
		String body = GreenMailUtil.getBody(m[0]);
		assertTrue(body, body.contains("Help me") && body.contains(place)
				&& body.contains("q=55.751244,37.618423"));
	}

	@Test
	public void sosOnYesSendsSmsAndMailWithThePlace() throws Exception {
		MapActivity map = openMap().get();
		assertTrue(map.btSos.isEnabled());
		map.btSos.performClick();
		AlertDialog d = latest();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sending is over once a new dialog has replaced the confirm dialog.
		waitFor(() -> latest() != d);
		assertEquals(app.getString(R.string.sos_sended), message(latest()));
		assertPlaceSent("+111", "+222");
		assertEquals("SOS", smtp.getReceivedMessages()[0].getSubject());
	}

	@Test
	public void cancelledCountdownSendsNothingAndResumeKeepsTheSendingMessage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sos_timer", "4").commit();
		ActivityController<MapActivity> c = openMap();
		c.get().btSos.performClick();
		AlertDialog d = latest();
		// Pausing and resuming mid-countdown must keep the progress dialog showing the sending
		// message.
		c.pause().resume();
		assertEquals(app.getString(R.string.sos_sending), String.valueOf(shadowOf(MapActivity.pg).getMessage()));
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 3.5 s of real time is most of the 4-second timer; after cancelling, nothing may be sent
		// in that time.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MapActivity.pg.isShowing());
		assertTrue(Sms.sent.isEmpty());
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	public void offlineMailIsQueuedAndSentWhenTheNetworkReturns() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network and an unknown network type make the app treat itself as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
		MapActivity map = openMap().get();
		map.btSos.performClick();
		AlertDialog d = latest();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> latest() != d);
		assertEquals(app.getString(R.string.no_network_email_sos) + "\n" + app.getString(R.string.sms_not_sended),
				message(latest()));
		assertTrue(Sms.sent.isEmpty());
		// Both addresses wait in the receiver's queue instead of being reported as failed.
		assertEquals("a@localhost,b@localhost", NetworkChangeReceiver.emails);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The connectivity broadcast makes the receiver start an activity carrying the sendEmails
		// extra.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertTrue(i.getBooleanExtra("sendEmails", false));
		// MainActivity, started with that extra, sends the queued mail and then empties the queue.
		Robolectric.buildActivity(MainActivity.class, i).setup();
		waitFor(() -> NetworkChangeReceiver.emails.equals(""));
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		// Index 1 because two messages arrive, one per queued address.
		String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[1]);
		assertTrue(body, body.contains("Help me") && body.contains("55.751244, 37.618423"));
	}

	@Test
	public void longClickCountsDownThenSendsByItselfAndClearsTheData() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sos_timer", "4").commit();
		MapActivity map = openMap().get();
		assertTrue(new File(MainActivity.picturePath).isDirectory());
		assertEquals(1, MushListAdapter.sharedMushListAdapter.data.size());
		// A long click starts the countdown without asking for confirmation.
		map.btSos.performLongClick();
		AlertDialog d = latest();
		// The dialog shows the seconds left; a digit from 1 to 3 means the countdown is running.
		waitFor(() -> message(d).matches("[1-3]"));
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions from other threads while the automatic send runs, then
		// restores the previous handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		waitFor(() -> latest() != d);
		Thread.setDefaultUncaughtExceptionHandler(h);
		assertEquals("[]", crashes.toString());
		assertFalse(d.isShowing());
		assertEquals(app.getString(R.string.sos_sended), message(latest()));
		assertPlaceSent("+111", "+222");
		// After the automatic send the app's home folder is deleted and the shared list is
		// emptied.
		assertFalse(new File(MainActivity.homeDir).exists());
		assertEquals(0, MushListAdapter.sharedMushListAdapter.data.size());
	}

	@Test
	public void sosButtonIsEnabledByPhonesOrByMailWithItsSmtpSettings() throws Exception {
		ActivityController<MapActivity> c = openMap();
		android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		sp.edit().remove("sos_phones").commit();
		// Each pause and resume makes the screen re-check the settings. Without phones the button
		// stays enabled as long as the mail settings are complete; once smtpPort is also gone it
		// is disabled, and one phone enables it again.
		c.pause().resume();
		assertTrue(c.get().btSos.isEnabled());
		sp.edit().remove("smtpPort").commit();
		c.pause().resume();
		assertFalse(c.get().btSos.isEnabled());
		sp.edit().putString("sos_phones", "+111").commit();
		c.pause().resume();
		assertTrue(c.get().btSos.isEnabled());
	}

	@Test
	public void refusedMailIsReportedNotQueued() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password", "wrong").commit();
		MapActivity map = openMap().get();
		map.btSos.performClick();
		AlertDialog d = latest();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> latest() != d);
		assertEquals(app.getString(R.string.error_when_send_email), message(latest()));
		assertEquals(0, smtp.getReceivedMessages().length);
		// A refused login is reported at once and the addresses are not queued for a retry, while
		// both SMS still go out.
		assertEquals("", NetworkChangeReceiver.emails);
		assertEquals(2, Sms.sent.size());
	}
}
