/*
 * MushListFragmentClicks adds to the base list an item-click handler and a context menu with Edit
 * and Delete. Edit packs the chosen Mush into an Intent for EditMushMainActivity and opens it
 * through the activity, using a dialog theme on large screens. Delete asks the activity to show a
 * confirmation dialog. Both first store the selected position in
 * MainActivity.editMushElementIndex.
 */
package com.zalledor.ths;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class MushListFragmentClicks extends MushListFragment {
	
    final int MENU_EDIT = 1;
    final int MENU_DELETE = 2;

    final int DIALOG_CONFIRM_DELETE = 1;

	
	public static MushListFragmentClicks newInstance(MainActivity activity) {
		MushListFragmentClicks f = new MushListFragmentClicks();
	
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		
        // Now we want additional special clicks

        ListView lv = getListView();
        // Registers this fragment to build the context menu shown on long press.
        lv.setOnCreateContextMenuListener(this);

        lv.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
        		
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false lets the long press go on to open the context menu.
				return false;
			}
         });
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View rowView, int indexRow, long id) {
				// The row's first child is passed, the same kind of view the adapter's icon touch
				// handler hands to onListViewClick.
				View v = ((ViewGroup)rowView).getChildAt(0);
				((MainActivity)getActivity()).onListViewClick(v, indexRow);				
			}
		});


	}
	
	    
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
        menu.add(0, MENU_EDIT, 0, getResources().getText(R.string.edit));
        menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.delete));
        super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Context item selections are delivered to every fragment. A fragment that is not visible
		// returns false so the visible one handles the event.
		if (!getUserVisibleHint()) {
			return false;
		}


		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		MainActivity.editMushElementIndex = info.position; //важно

		switch (item.getItemId()) {

		case MENU_EDIT:
			Log.i("Edit", "Edit");

			ListView lv = this.getListView();
			Mush m = (Mush) lv.getItemAtPosition(MainActivity.editMushElementIndex);

			Intent i = new Intent(getActivity(), EditMushMainActivity.class);

			i.putExtra("mush", m);
			i.putExtra("new", false);
			// small and normal screens open the editor as a full activity
			Boolean bIsDialog = true;
			// The screen size bits are masked out of screenLayout. Small and normal sizes open the
			// editor full screen, and large and extra-large open it as a dialog.
			switch(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				bIsDialog = false;
				break;
			}
			i.putExtra("isDialogTheme", bIsDialog);
			((MainActivity) getActivity()).EditMush(i);

			return true;	

		case MENU_DELETE:
			((MainActivity) getActivity()).showDialog(DIALOG_CONFIRM_DELETE);

			return true;

		}

		// Ids other than edit and delete are still reported as handled.
		return true;
	}
	
}
