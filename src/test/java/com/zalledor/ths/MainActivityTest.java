/*
 * Checks that the launcher activity is MainActivity and that its list shows the kinds stored in
 * list_mush, ordered by order_id, or shows nothing when the table is empty. Rows are written
 * through DBHelper before Launch.launcher() starts the activity, so the list must be read from the
 * database when the activity starts.
 */
package com.zalledor.ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Inserts one kind with a fixed colour and all attribute flags off, then closes its own
	 * connection; returns the id from insert, which is -1 if the insert fails.
	 */
	static long addKind(String name, int order, int icon) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("nameMush", name);
		cv.put("order_id", order);
		cv.put("icon_id", icon);
		cv.put("backgroundColor", 0xFF00AA00);
		cv.put("isNumberAttribute", 0);
		cv.put("isTextAttribute", 0);
		cv.put("take_photo", 0);
		cv.put("textAttrinbute", "");
		long id = db.insert("list_mush", null, cv);
		db.close();
		return id;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	@Test
	public void startShowsTheStoredKindsInOrder() throws Exception {
		// Boletus is inserted first but has order_id 1, so Chanterelle with 0 must come first;
		// listing in insertion order would fail the item checks.
		addKind("Boletus", 1, 2);
		addKind("Chanterelle", 0, 1);
		Activity a = Launch.launcher().get();
		assertTrue(a instanceof MainActivity);
		ListView lv = list(a);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Chanterelle", ((Mush) lv.getAdapter().getItem(0)).nameMush);
		assertEquals("Boletus", ((Mush) lv.getAdapter().getItem(1)).nameMush);
		// Other tests append relative paths straight to homeDir, as in homeDir +
		// "custom_maps/...", which needs the trailing slash.
		assertTrue(MainActivity.homeDir.endsWith("/"));
		assertTrue(new File(MainActivity.picturePath).isDirectory());
	}

	@Test
	public void startWithNoKindsShowsAnEmptyList() throws Exception {
		Activity a = Launch.launcher().get();
		assertEquals(0, list(a).getAdapter().getCount());
	}
}
