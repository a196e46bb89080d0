/*
 * Drives the main screen's list of kinds under Robolectric: adding and editing kinds in
 * EditMushMainActivity, the editor's checks on attribute fields, deletion from the long-press menu
 * and reordering by drag. The editor is built from the intent the main screen started for a
 * result. Its result is handed back with receiveResult, which is how the main screen learns of a
 * save. Checks read both the list adapter and the list_mush table, whose order_id column holds the
 * list order.
 */
package com.zalledor.ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KindsTest {

	static MainActivity launch() throws Exception {
		MainActivity a = (MainActivity) Launch.launcher().get();
		// Lets work the main screen posted at start run, so its list is filled.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static ListView list(Activity a) {
		// Idles before each lookup so the adapter reflects any change a click or result has
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
		return MainActivityTest.list(a);
	}

	static Mush kind(Activity a, int pos) {
		return (Mush) list(a).getAdapter().getItem(pos);
	}

	/** The editor that the main screen started last. */
	static EditMushMainActivity editor(MainActivity a) {
		// Takes and consumes the last intent started for a result. setup() runs the editor up to
		// resume.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EditMushMainActivity.class, i).setup().get();
	}

	/**
	 * A null min leaves the number box unchecked and both number fields empty. Null texts do the
	 * same for the text box.
	 */
	static void fill(EditMushMainActivity e, String name, String min, String max, String texts) {
		((TextView) e.findViewById(R.id.mashName)).setText(name);
		((CheckBox) e.findViewById(R.id.isNumberAttribute)).setChecked(min != null);
		((TextView) e.findViewById(R.id.mushNumberAttributMin)).setText(min == null ? "" : min);
		((TextView) e.findViewById(R.id.mushNumberAttributMax)).setText(max == null ? "" : max);
		((CheckBox) e.findViewById(R.id.isTextAttribute)).setChecked(texts != null);
		((TextView) e.findViewById(R.id.mushTextAttributeValue)).setText(texts == null ? "" : texts);
	}

	/** Save from the editor's menu (full layout) and hand its result back to the main screen. */
	static void save(MainActivity a, EditMushMainActivity e) {
		// Menu item 1 is Save. receiveResult delivers the editor's result code and intent to the
		// main screen's onActivityResult.
		shadowOf(e).clickMenuItem(1);
		shadowOf(a).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
	}

	static void longPress(Activity a, int pos) {
		ListView lv = list(a);
		// The child index is the position minus the first visible one, since only drawn rows are
		// children.
		lv.getChildAt(pos - lv.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of the long-press menu (0 Edit, 1 Delete). */
	static void contextItem(int index) {
		// The long-press menu is an AlertDialog list, so its entry is clicked by index.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Cursor query(String sql, String... args) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		// Leaves the cursor on the first row; callers close it.
		c.moveToFirst();
		return c;
	}

	@Test
	public void addKindsFromTheMenu() throws Exception {
		MainActivity a = launch();
		shadowOf(a).clickMenuItem(1);
		EditMushMainActivity e = editor(a);
		e.findViewById(R.id.mushIcon).performClick();
		fill(e, "Boletus", "1", "5", null);
		// Clicking takePhoto stores take_photo as 1.
		e.findViewById(R.id.takePhoto).performClick();
		save(a, e);
		// A valid save finishes the editor.
		assertTrue(e.isFinishing());

		shadowOf(a).clickMenuItem(1);
		e = editor(a);
		fill(e, "Chanterelle", null, null, "small,large");
		save(a, e);

		assertEquals(2, list(a).getAdapter().getCount());
		assertEquals("Boletus", kind(a, 0).nameMush);
		assertEquals("Chanterelle", kind(a, 1).nameMush);
		// order_id counts up from 0 in the order kinds are added.
		Cursor c = query("select nameMush, order_id, icon_id, isNumberAttribute, minNumberAttribute,"
				+ " maxNumberAttribute, take_photo, isTextAttribute, textAttrinbute from list_mush order by id");
		assertEquals("Boletus", c.getString(0));
		assertEquals(0, c.getInt(1));
		assertEquals(1, c.getInt(2));
		assertEquals(1, c.getInt(3));
		assertEquals(1, c.getInt(4));
		assertEquals(5, c.getInt(5));
		assertEquals(1, c.getInt(6));
		c.moveToNext();
		assertEquals("Chanterelle", c.getString(0));
		assertEquals(1, c.getInt(1));
		assertEquals(1, c.getInt(7));
		assertEquals("small,large", c.getString(8));
		c.close();
		// the rows show the attribute boxes with their first values
		View row = list(a).getChildAt(1);
		assertEquals("small", ((TextView) row.findViewById(R.id.textAttribut)).getText().toString());
		// The number box shows the minimum, 1.
		assertEquals("1", ((TextView) list(a).getChildAt(0).findViewById(R.id.numberAttribut)).getText().toString());
	}

	@Test
	public void editorRejectsMissingOrWrongAttributes() throws Exception {
		MainActivity a = launch();
		shadowOf(a).clickMenuItem(1);
		EditMushMainActivity e = editor(a);
		// Each case gives min, max and texts: min above max, missing min, missing max, and the
		// text box on with no values. Each case shows its own message and leaves the editor open.
		String[][] cases = { { "5", "3", null }, { "", "3", null }, { "1", "", null }, { null, null, "" } };
		int[] messages = { R.string.max_less_min, R.string.define_min_number_attributes,
				R.string.define_max_number_attributes, R.string.define_text_attributes };
		for (int k = 0; k < cases.length; k++) {
			fill(e, "Bad", cases[k][0], cases[k][1], cases[k][2]);
			shadowOf(e).clickMenuItem(1);
			assertEquals(e.getString(messages[k]),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(e.isFinishing());
		}
		// None of the rejected saves wrote a row.
		Cursor c = query("select count(*) from list_mush");
		assertEquals(0, c.getInt(0));
		c.close();
	}

	@Test
	@Config(qualifiers = "large")
	public void editKindFromTheLongPressMenu() throws Exception {
		MainActivityTest.addKind("Boletus", 0, 2);
		MainActivity a = launch();
		longPress(a, 0);
		contextItem(0);
		EditMushMainActivity e = editor(a);
		// a large screen gets the dialog layout with its own Save button
		assertEquals("Boletus", ((TextView) e.findViewById(R.id.mashName)).getText().toString());
		fill(e, "Porcini", "2", "4", null);
		// The dialog layout saves with its btSave button instead of the menu.
		e.findViewById(R.id.btSave).performClick();
		shadowOf(a).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());

		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("Porcini", kind(a, 0).nameMush);
		assertEquals("Porcini", ((TextView) list(a).getChildAt(0).findViewById(R.id.mushName)).getText().toString());
		Cursor c = query("select nameMush, minNumberAttribute, maxNumberAttribute from list_mush");
		assertEquals("Porcini", c.getString(0));
		assertEquals(2, c.getInt(1));
		assertEquals(4, c.getInt(2));
		c.close();
	}

	@Test
	public void deleteKindAfterConfirming() throws Exception {
		MainActivityTest.addKind("Boletus", 0, 2);
		MainActivityTest.addKind("Chanterelle", 1, 1);
		MainActivity a = launch();
		longPress(a, 0);
		contextItem(1);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Delete asks first; only OK removes the kind.
		assertEquals(a.getString(R.string.kinds_delete_confirm), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("Chanterelle", kind(a, 0).nameMush);
		Cursor c = query("select nameMush from list_mush");
		assertEquals(1, c.getCount());
		assertEquals("Chanterelle", c.getString(0));
		c.close();
	}

	/**
	 * Drops the row at from onto to. DSLV's own move hands the drop to the app's listener; a
	 * finger drag is not replayed because DSLV's drag scroller reposts itself endlessly on a paused
	 * looper.
	 */
	static void drag(Activity a, int from, int to) {
		((DragSortListView) list(a)).moveItem(from, to);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reorderKindsByDragging() throws Exception {
		MainActivityTest.addKind("Boletus", 0, 2);
		MainActivityTest.addKind("Chanterelle", 1, 1);
		MainActivityTest.addKind("Morel", 2, 3);
		MainActivity a = launch();
		// Dragging is off until menu item 2 turns on reorder mode, which also shows each row's
		// drag handle.
		assertFalse(((DragSortListView) list(a)).isDragEnabled());
		shadowOf(a).clickMenuItem(2);
		assertTrue(((DragSortListView) list(a)).isDragEnabled());
		assertEquals(View.VISIBLE, list(a).getChildAt(0).findViewById(R.id.mushDrugImage).getVisibility());
		// Moving Morel from 2 to 0 shifts Boletus and Chanterelle down one place, and order_id is
		// rewritten to match.
		drag(a, 2, 0);

		assertEquals("Morel", kind(a, 0).nameMush);
		assertEquals("Boletus", kind(a, 1).nameMush);
		Cursor c = query("select nameMush from list_mush order by order_id");
		assertEquals("Morel", c.getString(0));
		c.moveToNext();
		assertEquals("Boletus", c.getString(0));
		c.close();
	}

	@Test
	public void editAfterReorderKeepsTheNewOrder() throws Exception {
		MainActivityTest.addKind("Boletus", 0, 2);
		MainActivityTest.addKind("Chanterelle", 1, 1);
		MainActivity a = launch();
		shadowOf(a).clickMenuItem(2);
		drag(a, 1, 0);
		// A second click on menu item 2 leaves reorder mode, so a long press reaches the menu.
		shadowOf(a).clickMenuItem(2);
		longPress(a, 0);
		contextItem(0);
		EditMushMainActivity e = editor(a);
		// Saving without changes keeps order_id 0 from the drag rather than the value Chanterelle
		// was created with.
		save(a, e);

		Cursor c = query("select order_id from list_mush where nameMush=?", "Chanterelle");
		assertEquals(0, c.getInt(0));
		c.close();
	}
}
