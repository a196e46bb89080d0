package com.zalledor.ths;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	static String columns(SQLiteDatabase db, String table) {
		StringBuilder sb = new StringBuilder();
		Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
		while (c.moveToNext())
			sb.append(c.getString(1)).append(',');
		c.close();
		return sb.toString();
	}

	@Test
	public void oldSchemasUpgradeWithoutErrors() {
		DBHelper h = new DBHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase v1 = SQLiteDatabase.create(null);
		v1.execSQL("create table list_mush (id INTEGER PRIMARY KEY AUTOINCREMENT, nameMush text)");
		h.onUpgrade(v1, 1, 2);
		assertTrue(columns(v1, "list_mush").contains("lastTextAttribute,lastNumberAttribute,"));

		File f = RuntimeEnvironment.getApplication().getDatabasePath("mss_db");
		f.getParentFile().mkdirs();
		SQLiteDatabase v4 = SQLiteDatabase.openOrCreateDatabase(f, null);
		v4.execSQL("create table list_trips (id INTEGER PRIMARY KEY AUTOINCREMENT, date_start integer, date_end integer)");
		v4.execSQL("create table external_tile_maps (id INTEGER PRIMARY KEY AUTOINCREMENT, url text, z text, "
				+ "is_google_format_tile integer, image_tile_extension text)");
		v4.setVersion(4);
		v4.close();
		SQLiteDatabase db = h.getWritableDatabase();
		assertTrue(columns(db, "local_tile_maps").endsWith("image_tile_extension,alias,"));
		assertTrue(columns(db, "external_tile_maps").endsWith("alias,"));
		assertTrue(columns(db, "list_trips").contains("description"));
		db.close();
	}

	@Test
	public void everyOlderVersionReachesTheLayoutOfSeven() {
		DBHelper h = new DBHelper(RuntimeEnvironment.getApplication());
		for (int from : new int[] { 1, 3, 5 }) {
			SQLiteDatabase db = SQLiteDatabase.create(null);
			db.execSQL("create table list_mush (id INTEGER PRIMARY KEY AUTOINCREMENT, nameMush text)");
			db.execSQL("create table list_trips (id INTEGER PRIMARY KEY AUTOINCREMENT, date_start integer)");
			if (from == 5) {
				db.execSQL("alter table list_trips add description text");
				db.execSQL("create table external_tile_maps (id INTEGER PRIMARY KEY AUTOINCREMENT, url text)");
				db.execSQL("create table local_tile_maps (id INTEGER PRIMARY KEY AUTOINCREMENT, directory text)");
			}
			h.onUpgrade(db, from, 7);
			assertTrue(from + ": " + columns(db, "local_tile_maps"), columns(db, "local_tile_maps").endsWith("alias,"));
			assertTrue(columns(db, "external_tile_maps").endsWith("alias,"));
			assertTrue(columns(db, "list_trips").contains("description"));
			db.close();
		}
		// A database that reached 4 through the 3 to 4 step already has the tables of 7.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("create table list_trips (id INTEGER PRIMARY KEY AUTOINCREMENT, date_start integer)");
		h.onUpgrade(db, 3, 4);
		h.onUpgrade(db, 4, 7);
		assertTrue(columns(db, "local_tile_maps").endsWith("alias,"));
		db.close();
	}
}
