/*
 * Drives the maps shop screens under Robolectric against a separate server process that each test
 * starts with its own catalogue of three maps, reaching the shop the way a user does: launcher,
 * map screen, then the shop. The tests cover accepting the agreement, loading the catalogue,
 * listing maps around a tapped point, sorting, drawing an outline, setting the search radius, the
 * detail screen, a refused purchase, a free download and feedback messages. Background tasks talk
 * to the server over real HTTP while the main looper only moves when the test idles it, so the
 * helpers poll a condition with a wall-clock timeout. Static state in the shop and its map
 * fragment survives between tests, so setUp clears it before anything else runs.
 */
package com.zalledor.ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The maps shop (S1-S8), opened from the map screen's menu item 16, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	/**
	 * Started anew for every test and closed in tearDown; received() and the catalogue files are
	 * read from its data folder.
	 */
	ServerProcess server;
	File maps;
	/**
	 * Static because the static helpers openShop and detail fill them in; tests then recreate,
	 * pause or destroy the same screens through them.
	 */
	static ActivityController<MapsShopActivity> shopController;
	static ActivityController<ShopMapDetailActivity> detailController;

	@Before
	public void setUp() throws Exception {
		MapsShopActivity.mapsList.clear(); // static: outlives the previous test's activity
		// Also static: s3_theOutlineOfAListedMapIsDrawn waits for kontur to become non-null, which
		// would pass at once if an earlier test had left a value here.
		FragmentMapShop.marker = null;
		FragmentMapShop.kontur = null;
		// Port 8089 is shared with other test runs: go on only when the server that answers is this one.
		for (int attempt = 1; !startServer(); attempt++) {
			server.close();
			// Attempts run from 1 to 5: after the fifth failed start, attempt < 5 is false and the
			// test fails with this message.
			assertTrue("port " + ServerProcess.PORT + " is held by another server", attempt < 5);
		}
	}

	/**
	 * Writes the catalogue before asking the server, then returns true only if list_maps.php
	 * answers 200 with a body containing this run's data folder name. addMap writes that name as
	 * owner_email, so a server started by another test run, which serves a different folder,
	 * yields false.
	 */
	boolean startServer() throws Exception {
		server = new ServerProcess();
		maps = new File(server.dataDir, "maps");
		maps.mkdirs();
		// forest and lake are small neighbours; hills is large and holds both.
		addMap("forest", "0", 2010, "55.0,37.0;55.1,37.0;55.1,37.1;55.0,37.1");
		addMap("hills", "90", 2012, "54.0,35.0;56.0,35.0;56.0,37.2;54.0,37.2");
		addMap("lake", "150", 2018, "55.0,37.1;55.1,37.1;55.1,37.2;55.0,37.2");
		// Only forest gets an archive, holding the single tile that s7 expects to find unzipped
		// under custom_maps.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(maps, "forest.zip")))) {
			z.putNextEntry(new ZipEntry("forest/10/1/1.png"));
			z.write(new byte[] { 1, 2, 3 });
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + ServerProcess.PORT
				+ "/android/list_maps.php").openConnection();
		// With any status other than 200 the resource is null; try-with-resources then skips
		// close, and the line below returns false.
		try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : null) {
			return in != null && Utils.convertStreamToString(in).contains(server.dataDir.getName());
		}
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/**
	 * Writes one properties file per map. The year doubles as id, the free and paid prices are
	 * equal, and a price of "0" makes the map free, as s2 checks for forest. owner_email carries
	 * the data folder name that startServer looks for.
	 */
	void addMap(String name, String price, int year, String polygon) throws Exception {
		String p = "id=" + year + "\nguid=guid-" + name + "\nname_en=" + name + "\nname_ru=" + name
				+ "\ngoogle_id_version_free=sku_" + name + "\ngoogle_id_version_not_free=sku_pro_" + name
				+ "\nprice_version_free=" + price + "\nprice_version_not_free=" + price + "\nyear=" + year
				+ "\ncenter_latitude=55\ncenter_longitude=37\npolygons=" + polygon + "\ncontour_accuracy=0"
				+ "\nsize_in_megabyte=3\nowner_email=" + server.dataDir.getName() + "\ndir=" + name + "\nis_google_format=1\nimage_extention=png\nsym_z=z\n";
		Files.write(new File(maps, name + ".properties").toPath(), p.getBytes("UTF-8"));
	}

	/**
	 * Each round advances the main looper by 100 ms of virtual time so queued callbacks run, then
	 * sleeps 50 ms of real time so background threads and the server can make progress. The test
	 * fails after 30 s of wall time, quoting the latest dialog's message to show where it stopped.
	 */
	static void waitUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean())
				return;
			assertTrue("timed out; last dialog: " + (dialog() == null ? null : message()),
					System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** A tap on a view or a dialog button (their listeners run through the main looper). */
	static void click(View v) throws Exception {
		v.performClick();
		// An always-true condition makes waitUntil a single looper pass: 100 ms idled, then
		// return.
		waitUntil(() -> true);
	}

	static void click(int button) throws Exception {
		click(dialog().getButton(button));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Launcher, map screen, menu item 16. */
	static MapsShopActivity openShop() throws Exception {
		// Menu item 4 on the launcher starts the map screen and item 16 there starts the shop.
		// Each next screen is built from the intent the previous one started, so its extras are
		// passed on.
		Activity main = Launch.launcher().get();
		shadowOf(main).clickMenuItem(4);
		Activity map = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(map).clickMenuItem(16);
		shopController = Robolectric.buildActivity(MapsShopActivity.class, shadowOf(map).getNextStartedActivity()).setup();
		return shopController.get();
	}

	/** Opens the shop, accepts the agreement and waits for the catalogue. */
	static MapsShopActivity shop() throws Exception {
		MapsShopActivity shop = openShop();
		// Taps the agreement's positive button; once accepted, the shop loads the catalogue in the
		// background.
		click(AlertDialog.BUTTON_POSITIVE);
		// Three entries means all three properties files written by startServer were read.
		waitUntil(() -> MapsShopActivity.mapsList.size() == 3);
		return shop;
	}

	static void tap(MapsShopActivity shop, double lat, double lon) throws Exception {
		((FragmentMapShop) shop.getSupportFragmentManager().findFragmentById(R.id.fragmentMap)).map
				.clickMap(new LatLng(lat, lon));
		waitUntil(() -> true);
	}

	static FragmentListMapsInShop list(MapsShopActivity shop) {
		// After a tap that finds maps, the same container R.id.fragmentMap holds the list
		// fragment. While the map fragment is still shown, this cast throws.
		return (FragmentListMapsInShop) shop.getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
	}

	static List<String> names(MapsShopActivity shop) {
		List<String> n = new ArrayList<>();
		for (MapInShop m : list(shop).adapter.data)
			n.add(m.name_en);
		return n;
	}

	/** The list row showing the map of that name. */
	static View row(MapsShopActivity shop, String name) {
		ListView lv = list(shop).list;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Passing null as the recycled view makes the adapter build a new row, outside the
			// ListView. Clicks on it still reach the adapter's own listeners.
			View r = lv.getAdapter().getView(i, null, lv);
			if (((TextView) r.findViewById(R.id.tvName)).getText().toString().equals(name))
				return r;
		}
		throw new AssertionError(name + " not listed");
	}

	static ShopMapDetailActivity detail(MapsShopActivity shop, String name) {
		// The row click should start the detail screen; the controller is kept so s8 can destroy
		// that screen mid-send.
		row(shop, name).performClick();
		Intent i = shadowOf(shop).getNextStartedActivity();
		assertEquals(ShopMapDetailActivity.class.getName(), i.getComponent().getClassName());
		detailController = Robolectric.buildActivity(ShopMapDetailActivity.class, i).setup();
		return detailController.get();
	}

	@Test
	public void s1_theShopOpensFromTheMapMenuOnceTheAgreementIsAccepted() throws Exception {
		MapsShopActivity shop = openShop();
		assertTrue(message().startsWith("Maps shop agreement"));
		// Declining the agreement closes the shop straight away.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shop.isFinishing());

		openShop();
		AlertDialog agreement = dialog();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(shop).getBoolean("shop_agreement_accept", false));
		// The flag is now stored, so this third opening shows no dialog, and the latest dialog is
		// still the one accepted before.
		assertFalse(openShop().isFinishing());
		assertSame(agreement, dialog()); // not asked again
	}

	@Test
	public void s2_theCatalogueIsLoadedAndTheInventoryIsUnpaid() throws Exception {
		MapsShopActivity shop = shop();
		// Indexes 0 and 2 are the order in which this test expects the shop to hold the catalogue.
		MapInShop forest = MapsShopActivity.mapsList.get(0), lake = MapsShopActivity.mapsList.get(2);
		assertEquals("forest", forest.name_en);
		assertEquals("55.0,37.1;55.1,37.1;55.1,37.2;55.0,37.2", lake.polygons);
		assertEquals("sku_lake", lake.google_id_version_free);
		assertTrue(forest.url_for_download.contains("/android/get_map.php"));
		assertNotNull(shop.mHelper);
		// forest's price is "0", so it counts as owned without any purchase.
		assertTrue(forest.isBuyed); // free
		assertFalse(lake.isBuyed); // nothing bought
	}

	@Test
	public void s2_aCatalogueEntryTheAppCannotReadIsReported() throws Exception {
		// A fourth catalogue file whose id is not a number and which has no other fields.
		Files.write(new File(maps, "zz.properties").toPath(), "id=x\n".getBytes("UTF-8"));
		openShop();
		click(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> message().equals("Could not read the map list"));
	}

	@Test
	public void s3_aTapListsTheMapsAroundItSortedByPriceAndYear() throws Exception {
		MapsShopActivity shop = shop();
		// Far from every polygon, so the map fragment stays in place and only a toast appears.
		tap(shop, 10, 10);
		assertEquals("No maps found in this area", ShadowToast.getTextOfLatestToast());
		assertTrue(shop.getSupportFragmentManager().findFragmentById(R.id.fragmentMap) instanceof FragmentMapShop);

		tap(shop, 54.5, 35.5); // inside hills only, far from every vertex
		assertEquals(Arrays.asList("hills"), names(shop));
		assertTrue(list(shop).adapter.data.get(0).isTapPointHit);
		shop.onBackPressed();
		waitUntil(() -> true);

		// On the edge shared by forest and lake (longitude 37.1), and inside hills, which spans
		// 35.0 to 37.2.
		tap(shop, 55.05, 37.1);
		assertEquals("Maps found", shop.getTitle().toString());
		assertEquals(Arrays.asList("forest", "hills", "lake"), names(shop));
		assertTrue(shop.miSortByPrice.isVisible());
		// First press: paid maps by rising price (hills 90, lake 150) and forest, at 0, after
		// them. The second press reverses the paid maps, while forest stays last.
		shadowOf(shop).clickMenuItem(9);
		assertEquals(Arrays.asList("hills", "lake", "forest"), names(shop)); // free maps last
		shadowOf(shop).clickMenuItem(9);
		assertEquals(Arrays.asList("lake", "hills", "forest"), names(shop));
		// By year the paid maps go hills (2012), then lake (2018), then the reverse; forest (2010)
		// stays last both times, like the free map above.
		shadowOf(shop).clickMenuItem(10);
		assertEquals(Arrays.asList("hills", "lake", "forest"), names(shop)); // hills 2012, lake 2018
		shadowOf(shop).clickMenuItem(10);
		assertEquals(Arrays.asList("lake", "hills", "forest"), names(shop));
	}

	@Test
	public void s2_theCatalogueLoadsAfterTheShopIsRecreatedWhileLoading() throws Exception {
		// Holds AsyncTask work until runAll, so the first catalogue load is still pending when the
		// shop is recreated. The test then checks that the recreated shop still receives the list.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background); // the first load is still on its way
		openShop();
		shopController.recreate();
		background.runAll();
		click(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> MapsShopActivity.mapsList.size() == 3);
	}

	@Test
	public void s3_theMapPausesWithTheScreenAndTheListOutlivesARecreation() throws Exception {
		MapsShopActivity shop = shop();
		MapView mapView = (MapView) shop.findViewById(R.id.mapView);
		// The embedded MapView has to follow the activity's pause and resume.
		shopController.pause();
		assertFalse(mapView.isResumed());
		shopController.resume();
		assertTrue(mapView.isResumed());

		tap(shop, 55.05, 37.1);
		// The list of found maps and the menu state must survive a configuration change.
		shop = shopController.recreate().get();
		waitUntil(() -> true);
		assertEquals(Arrays.asList("forest", "hills", "lake"), names(shop));
		assertTrue(shop.miSortByPrice.isVisible());
		assertFalse(shop.miSettings.isVisible());
	}

	@Test
	public void s3_theOutlineOfAListedMapIsDrawn() throws Exception {
		MapsShopActivity shop = shop();
		tap(shop, 55.05, 37.1);
		click(row(shop, "lake").findViewById(R.id.btKontur));
		waitUntil(() -> FragmentMapShop.kontur != null);
		FragmentMapShop map = (FragmentMapShop) shop.getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
		// The outline is taken to be the last polyline added to the map.
		Polyline outline = map.map.getPolylines().get(map.map.getPolylines().size() - 1);
		// Four corners plus a closing point equal to the first, as the next assertion checks.
		assertEquals(5, outline.getPoints().size());
		assertEquals(outline.getPoints().get(0), outline.getPoints().get(4));
		assertEquals("lake", ((TextView) shop.findViewById(R.id.kontur_map_name)).getText().toString());
		assertEquals(View.VISIBLE, shop.findViewById(R.id.kontur_map_container).getVisibility());
		assertEquals("The map outline is approximate.", message());
	}

	@Test
	public void s4_theSearchRadiusIsSetAndCapped() throws Exception {
		MapsShopActivity shop = shop();
		tap(shop, 55.05, 38.0); // 51 km from lake, 58 km from forest
		assertEquals("No maps found in this area", ShadowToast.getTextOfLatestToast());

		shadowOf(shop).clickMenuItem(7);
		((EditText) shadowOf(dialog()).getView()).setText("55");
		click(AlertDialog.BUTTON_POSITIVE);
		// With a 55 km radius, lake (51 km away) is within reach but forest (58 km) is not.
		tap(shop, 55.05, 38.0);
		assertEquals(Arrays.asList("lake"), names(shop));
		shop.onBackPressed();
		waitUntil(() -> true);

		shadowOf(shop).clickMenuItem(7);
		((EditText) shadowOf(dialog()).getView()).setText("500");
		click(AlertDialog.BUTTON_POSITIVE);
		// 500 is above the limit, so 200 is stored instead, with a toast.
		assertEquals("The maximum radius is 200 km", ShadowToast.getTextOfLatestToast());
		assertEquals("200", PreferenceManager.getDefaultSharedPreferences(shop).getString("search_radius", ""));

		shadowOf(shop).clickMenuItem(7);
		EditText radius = (EditText) shadowOf(dialog()).getView();
		radius.getText().clear();
		// Appended through the Editable as a keyboard would type it; only the number 20 is stored.
		radius.getText().append("20km"); // typed
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("20", PreferenceManager.getDefaultSharedPreferences(shop).getString("search_radius", ""));
	}

	@Test
	public void s5_aMapsDetailScreen() throws Exception {
		MapsShopActivity shop = shop();
		tap(shop, 55.05, 37.1);
		ShopMapDetailActivity d = detail(shop, "lake");
		assertTrue(((TextView) d.findViewById(R.id.lbMapShopName)).getText().toString().endsWith("lake"));
		assertTrue(((TextView) d.findViewById(R.id.lbMapShopPrice)).getText().toString().contains("150"));
		assertTrue(((TextView) d.findViewById(R.id.lbDir)).getText().toString().endsWith("lake"));
		// forest is free, so its detail button offers a download instead of a purchase.
		assertEquals("Download", ((TextView) detail(shop, "forest").findViewById(R.id.btBuy)).getText().toString());
	}

	@Test
	public void s6_aPurchaseEndsUnpaidWithTheBillingMessage() throws Exception {
		MapsShopActivity shop = shop();
		tap(shop, 55.05, 37.1);
		click(row(shop, "lake").findViewById(R.id.btBuyOrDownload));
		// The message names the free-version SKU that addMap wrote as google_id_version_free.
		assertEquals("Billing unavailable: purchase of sku_lake cannot be made.", message());

		ShopMapDetailActivity d = detail(shop, "hills");
		click(d.findViewById(R.id.btBuy));
		assertEquals("Billing unavailable: purchase of sku_hills cannot be made.", message());
		// Index 1 is hills; the refused purchase leaves it unpaid.
		assertFalse(MapsShopActivity.mapsList.get(1).isBuyed);
	}

	@Test
	public void s7_theFreeMapIsDownloadedUnzippedAndRegistered() throws Exception {
		MapsShopActivity shop = shop();
		tap(shop, 55.05, 37.1);
		click(row(shop, "forest").findViewById(R.id.btBuyOrDownload));
		waitUntil(() -> message().equals("The map is installed"));
		assertTrue(new File(MainActivity.homeDir + "custom_maps/forest/10/1/1.png").isFile());
		SQLiteDatabase db = new DBHelper(shop).getReadableDatabase();
		// Each column comes from forest's properties: dir, name_en, sym_z, is_google_format and
		// image_extention.
		Cursor c = db.rawQuery("select directory, alias, z, is_google_format_tile, image_tile_extension from local_tile_maps", null);
		assertTrue(c.moveToFirst());
		assertEquals("forest forest z 1 png", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " "
				+ c.getInt(3) + " " + c.getString(4));
		// One row: the download registers the map once.
		assertEquals(1, c.getCount());
		c.close();

		// Without the archive the download fails, and the shop must report it.
		new File(maps, "forest.zip").delete(); // the server refuses
		click(row(shop, "forest").findViewById(R.id.btBuyOrDownload));
		waitUntil(() -> message().equals("Map download failed"));
	}

	/**
	 * Fills the e-mail and text fields of the latest dialog and taps Send; the dialog is returned
	 * so the caller can later check it is still the latest one.
	 */
	static AlertDialog feedback(String email, String text) throws Exception {
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.edEmail)).setText(email);
		((TextView) d.findViewById(R.id.edEmailMessage)).setText(text);
		click(AlertDialog.BUTTON_POSITIVE);
		return d;
	}

	String received(int n) throws Exception {
		// The server saves the n-th message it receives as messages/n.txt.
		File f = new File(server.dataDir, "messages/" + n + ".txt");
		waitUntil(() -> f.isFile());
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void s8_aSaleOfferAndAQuestionReachTheServer() throws Exception {
		MapsShopActivity shop = shop();
		shadowOf(shop).clickMenuItem(8);
		feedback("me@example.org", "Продаю карту \"Мох\"");
		// The saved file holds the script name, the message number and the address on the first
		// line, and the text after it.
		assertEquals("feedback.php 1 me@example.org\nПродаю карту \"Мох\"", received(1));
		waitUntil(() -> message().equals("Data sent"));
		// The address typed is remembered for later messages.
		assertEquals("me@example.org", PreferenceManager.getDefaultSharedPreferences(shop).getString("userEmail", ""));

		tap(shop, 55.05, 37.1);
		View buy = detail(shop, "lake").findViewById(R.id.btBuy);
		// The question button is taken as the second child of the buy button's parent.
		click(((ViewGroup) buy.getParent()).getChildAt(1)); // "Ask a question"
		feedback("me@example.org", "Which zoom?");
		assertTrue(received(2).startsWith("feedback.php 2 me@example.org\n"));
		// A question from a detail screen carries the map's name ahead of the typed text.
		assertTrue(received(2).contains("Карта:lake") && received(2).endsWith("\nWhich zoom?"));
	}

	/** Fills the message dialog and taps Send without waiting for the answer. */
	static void startSending(String text) {
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.edEmail)).setText("me@example.org");
		((TextView) d.findViewById(R.id.edEmailMessage)).setText(text);
		// Clicks without idling the looper, so the send is started but its answer is not yet
		// handled.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs main-looper tasks one at a time and stops once the wait dialog has replaced the
		// message dialog, before the task's result is delivered.
		while (dialog() == d) // until the wait dialog shows
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	@Test
	public void s8_aScreenClosedWhileItsMessageIsSentShowsNoAnswer() throws Exception {
		MapsShopActivity shop = shop();
		tap(shop, 55.05, 37.1);
		ShopMapDetailActivity detail = detail(shop, "lake");
		View buy = detail.findViewById(R.id.btBuy);
		click(((ViewGroup) buy.getParent()).getChildAt(1)); // "Ask a question"
		startSending("Which zoom?");
		// Destroys the detail screen while its send task is still running; once the task ends it
		// must not show the success dialog.
		detailController.destroy();
		waitUntil(() -> detail.sendFeedbackTask.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(message().equals("Data sent"));

		shadowOf(shop).clickMenuItem(8);
		startSending("A map to sell");
		shopController.destroy();
		waitUntil(() -> shop.sendFeedbackTask.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(message().equals("Data sent"));
	}

	@Test
	public void s8_aMessageWithAnEmptyFieldIsNotSent() throws Exception {
		MapsShopActivity shop = shop();
		shadowOf(shop).clickMenuItem(8);
		AlertDialog d = feedback("me@example.org", "");
		// Real time for a send, had one been started, to reach the server before the checks below.
		Thread.sleep(500);
		waitUntil(() -> true);
		assertSame(d, dialog()); // no wait dialog, no answer
		// No messages folder means the server received nothing at all.
		assertFalse(new File(server.dataDir, "messages").exists());
	}
}
