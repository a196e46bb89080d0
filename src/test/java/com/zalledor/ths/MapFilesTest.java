package com.zalledor.ths;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MapFilesTest {

	static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

	@Before
	public void clearShared() {
		FragmentMapGoogle.externalMaps.clear();
		FragmentMapGoogle.kmlMarkers.clear();
		MainActivity.dateFrom = MainActivity.dateTo = null;
		MainActivity.activeTab = 1;
		MapActivity.externalMapUrl = "";
	}

	static MapActivity openMap() throws Exception {
		Activity main = Launch.launcher().get();
		shadowOf(main).clickMenuItem(4);
		Intent i = shadowOf(main).getNextStartedActivity();
		MapActivity m = Robolectric.buildActivity(MapActivity.class, i).setup().get();
		idle(500);
		return m;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static GoogleMap map() {
		return MapActivity.fragMapGoogle.map;
	}

	static File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	static void kmz(File f, String kml) throws Exception {
		f.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.putNextEntry(new ZipEntry("doc.kml"));
			z.write(kml.getBytes("UTF-8"));
			z.putNextEntry(new ZipEntry("files/plan.png"));
			z.write(PNG);
		}
	}

	static AlertDialog pickExternalMap(MapActivity m, String name) {
		m.btExternalMap.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (d.getListView().getItemAtPosition(i).equals(name))
				shadowOf(d).clickOnItem(i);
		return d;
	}

	// M16
	@Test
	public void externalMapButtonShowsATileFolderAndAKmz() throws Exception {
		MapActivity m = openMap();
		File maps = new File(MainActivity.homeDir, "custom_maps");
		write(new File(maps, "Topo/12/2200/1343.png"), PNG);
		kmz(new File(maps, "plan.kmz"), "<kml><GroundOverlay><Icon><href>files/plan.png</href></Icon><LatLonBox>"
				+ "<north>60.2</north><south>60.1</south><east>25.2</east><west>25.0</west><rotation>0</rotation>"
				+ "</LatLonBox></GroundOverlay></kml>");

		assertEquals(2, pickExternalMap(m, "Topo").getListView().getCount());
		assertEquals(1, map().getTileOverlays().size());
		assertNotNull(map().getTileOverlays().get(0).getTileProvider().getTile(2200, 1343, 12));
		assertEquals(12, map().getCameraPosition().zoom, 0);

		pickExternalMap(m, "plan.kmz");
		GroundOverlay g = map().getGroundOverlays().get(0);
		assertEquals(60.2, g.getBounds().northeast.latitude, 1e-9);
		assertEquals(25.0, g.getBounds().southwest.longitude, 1e-9);
		assertTrue(new File(g.getImage().path).isFile());
	}

	@Test
	public void externalMapButtonRejectsWhatItCannotShow() throws Exception {
		MapActivity m = openMap();
		m.btExternalMap.performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(m.getString(R.string.external_maps_not_found)));

		kmz(new File(MainActivity.homeDir, "custom_maps/empty.kmz"), "<kml><Placemark><name>x</name></Placemark></kml>");
		pickExternalMap(m, "empty.kmz");
		assertEquals(m.getString(R.string.parse_kmz_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, map().getGroundOverlays().size());

		// zoom, x and y folders sort by number: "15" is not taken for "5"
		File[] sorted = MapActivity.fragMapGoogle.getSortArray(new File[] { new File("5"), new File("15") }, "png");
		assertEquals("15", sorted[1].getName());
	}
}
