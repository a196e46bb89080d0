/*
 * MushListFragment shows the list_mush rows, ordered by order_id, in a DragSortListView. In
 * onCreateView the list is inflated and a DragSortController is attached for touches. In
 * onActivityCreated the rows are loaded into Mush objects, the drop and remove listeners are set,
 * and a MushListAdapter is installed. A drop removes the item and inserts it at the target, and
 * the adapter then persists the new order.
 */
package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class MushListFragment extends ListFragment {	

	private DragSortController mController;
	private DragSortListView mDslv;

	MushListAdapter adapter;
	/**
	 * When from is 3 and to is 0, the item is taken out and re-inserted at index 0.
	 * MushListAdapter.insert then writes order_id 0..n-1 for every row.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				Mush item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
			}
		}
	};

	
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// This only removes the item from the adapter list. No database row is touched here.
			adapter.remove(adapter.getItem(which));
		}
	};


	/**
	 * Settings read when the controller and list are built. Dragging starts disabled, and the
	 * adapter's isDragMode only toggles the handle image.
	 */
	public int dragStartMode = DragSortController.ON_DOWN;
	public boolean removeEnabled = false;
	public int removeMode = DragSortController.FLING_REMOVE;
	public boolean sortEnabled = true;
	public boolean dragEnabled = false;

	protected int getLayout() {
		return R.layout.mushroom_list_fragment;
	}


	public static MushListFragment newInstance() {
		MushListFragment f = new MushListFragment();
		return f;
	}

	public DragSortController getController() {
		return mController;
	}

	/**
	 * Called from onCreateView to create the controller that manages touch
	 * events for dragging items.
	 */
	public DragSortController buildController(DragSortListView dslv) {

		DragSortController controller = new DragSortController(dslv);
		// The whole item layout acts as the drag handle, so a drag can start anywhere on the row.
		controller.setDragHandleId(R.id.mush_item_layout);
		controller.setDragInitMode(dragStartMode);
		return controller;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		mDslv = (DragSortListView) inflater.inflate(getLayout(), container, false);

		mController = buildController(mDslv);
		// The controller both draws the floating dragged row and receives the list's touch events,
		// so it must be set as both.
		mDslv.setFloatViewManager(mController);
		mDslv.setOnTouchListener(mController);
		mDslv.setDragEnabled(dragEnabled);

		return mDslv;
	}		


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);



		mDslv = (DragSortListView) getListView();
		mDslv.setDropListener(onDrop);
		mDslv.setRemoveListener(onRemove);


		ArrayList <Mush> data = new ArrayList <Mush> ();
		Cursor c = null;
		SQLiteDatabase db = null;
		DBHelper dbH = new DBHelper(getActivity());
		
		try {
			db = dbH.getReadableDatabase();
			// The order_id sort gives the list the order last saved by insert.
			c = db.query("list_mush", null, null, null, null, null, "order_id");           
			if (c.moveToFirst()) {

				do {

					Mush m = new Mush();
					m.dbID = c.getLong(c.getColumnIndex("id"));
					m.orderID = c.getInt(c.getColumnIndex("order_id"));
					m.nameMush = c.getString(c.getColumnIndex("nameMush"));
					m.backgroundColor = c.getInt(c.getColumnIndex("backgroundColor"));
					m.isNumberAttribute = c.getInt(c.getColumnIndex("isNumberAttribute"));
					m.minNumberAttribute = c.getInt(c.getColumnIndex("minNumberAttribute"));
					m.maxNumberAttribute = c.getInt(c.getColumnIndex("maxNumberAttribute"));
					m.isTextAttribute = c.getInt(c.getColumnIndex("isTextAttribute"));
					// Column names are read exactly as they stand in the table. Fields not read
					// here, such as datetime or notes, keep their Mush defaults.
					m.textAttribute = c.getString(c.getColumnIndex("textAttrinbute"));
					m.iconID = c.getInt(c.getColumnIndex("icon_id"));
					m.take_photo = c.getInt(c.getColumnIndex("take_photo"));
					m.currentTextAttribute = c.getString(c.getColumnIndex("lastTextAttribute"));
					m.currentNumberAttribute =  c.getString(c.getColumnIndex("lastNumberAttribute"));


					data.add(m);

				} while (c.moveToNext());
			} 
		} catch(Exception ex) {
			// On a failure the rows read so far are kept, and the adapter is still created below.
			ex.printStackTrace();
		}
		finally {
			// The cursor and database are closed whether or not the query succeeded.
			if (c != null) c.close();
			if (db != null) db.close();
			dbH.close();
		}
		adapter = new MushListAdapter(getActivity(), R.layout.mushroom_list_item, data, (MainActivity) getActivity());

		setListAdapter(adapter);  

	}

}
