/*
 * A dialog preference that lists the map directories found under custom_maps and lets each one's
 * settings be edited. Each time the dialog view is built, every subdirectory is matched by name
 * against local_tile_maps rows, and unmatched ones get defaults. The table is then wiped and
 * rewritten, so each entry's id is the new row id. Tapping an entry opens an edit dialog; saving
 * updates that row by id and refreshes the shared list shown by the adapter. On OK, the string
 * value is offered to change listeners and persisted.
 */
package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class LocalMapPreference extends DialogPreference implements AdapterView.OnItemClickListener {
	
	private String value;
	private Context context;
	private ArrayList<LocalTileMap> data = new ArrayList<LocalTileMap>();
	private ListView lv = null;
	
	public LocalMapPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// The title divider is looked up by name in the platform resources. The lookup can find
		// nothing depending on the theme, hence the null check before recolouring.
		int titleDividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
		View titleDivider = getDialog().findViewById(titleDividerId);
		if (titleDivider != null)
			titleDivider.setBackgroundColor(context.getResources().getColor(R.color.cl3));
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// OK has no listener, so it just closes the dialog with a positive result. Passing null to
		// setNegativeButton leaves no cancel button.
		builder.setPositiveButton(context.getString(R.string.ok), null);
		builder.setNegativeButton(null, null);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The value is persisted only if change listeners accept it. The superclass handler runs
		// only on the negative path.
		if (positiveResult) {
			 if (callChangeListener(value)) persistString(value);
		} else
			super.onDialogClosed(positiveResult);
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected View onCreateDialogView() {
		// The list is cleared first so that opening the dialog again does not duplicate entries.
		data.clear();
		DBHelper dbH = new DBHelper(context);
		SQLiteDatabase db = dbH.getWritableDatabase();
		
		String path = MainActivity.homeDir+"custom_maps/";
		File f = new File(path);
		File[] listFiles = f.listFiles();
		ArrayList<String> maps_name = new ArrayList<String>();
		if(listFiles != null){
			for(int i=0; i<listFiles.length;i++){
				if(listFiles[i].isDirectory())
					maps_name.add(listFiles[i].getName());
			}			
		}
		// Natural String order, so the list is alphabetical and case-sensitive.
		Collections.sort(maps_name);
		
		for (String dir_name : maps_name){		
			LocalTileMap map_data = new LocalTileMap();
			
			Cursor c = db.rawQuery("select * from local_tile_maps where directory=?", new String[] {dir_name});
			// If several rows share the directory name, only the first one is read.
			if (c.moveToFirst()) {
				map_data.alias = c.getString(c.getColumnIndex("alias"));
				map_data.id = c.getInt(c.getColumnIndex("id"));
				map_data.directory = c.getString(c.getColumnIndex("directory"));
				map_data.z = c.getString(c.getColumnIndex("z"));
				map_data.googleFormat = c.getInt(c.getColumnIndex("is_google_format_tile")) == 1 ? true : false;
				map_data.tileExtension = c.getString(c.getColumnIndex("image_tile_extension"));
			}
			else {
				// Defaults for a directory with no row: alias equal to the name, Google layout,
				// lowercase z and png.
				map_data.alias = dir_name;
				map_data.id = -1;
				map_data.directory = dir_name;
				map_data.z = "z";
				map_data.googleFormat = true;
				map_data.tileExtension = "png";
			}
			c.close();
			
			data.add(map_data);
		}
		
		// The whole table is deleted and rewritten, so rows for directories that no longer exist
		// are dropped. Each entry's id is replaced by the id of its new row; insert returns -1 if
		// it fails.
		db.execSQL("delete from local_tile_maps");
		for (LocalTileMap d : data) {	
			ContentValues cv = new ContentValues();
			cv.put("alias", d.alias);
			cv.put("directory", d.directory);
			cv.put("z", d.z);
			cv.put("is_google_format_tile", d.googleFormat);
			cv.put("image_tile_extension", d.tileExtension);
			long row_id = db.insert("local_tile_maps", null, cv);
			d.id = (int) row_id;
		}

		db.close();
		dbH.close();
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.external_tile_map_list, null);
		lv = (ListView)v.findViewById(R.id.list);	
		
		LocalTileMapAdapter adapter = new LocalTileMapAdapter(context, data);
		lv.setAdapter(adapter);
		// Clicks are handled by onItemClick below, with position indexing data.
		lv.setOnItemClickListener(this);
		
		return v;		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		
		final LocalTileMap map_data = data.get(position);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.edit_local_map, null);
		((EditText)v.findViewById(R.id.edExternalMapAlias)).setText(map_data.alias);
		((EditText)v.findViewById(R.id.edLocalMapDir)).setText(map_data.directory);
		((EditText)v.findViewById(R.id.edExternalTileMapImageExtension)).setText(map_data.tileExtension);
		((RadioButton)v.findViewById(R.id.rbBigZ)).setChecked(map_data.z.equals("Z"));
		((RadioButton)v.findViewById(R.id.rbSmallZ)).setChecked(map_data.z.equals("z"));
		((CheckBox)v.findViewById(R.id.cbIsGoogleFormatTile)).setChecked(map_data.googleFormat);
		final View dialogView = v;

        // The preference's own dialog is captured so that the save handler can find its ListView
        // and refresh it.
        final AlertDialog d = (AlertDialog) getDialog();
        new AlertDialog.Builder(context)
         .setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener()
         {
             @Override
             public void onClick(DialogInterface dialog, int which) {
            	 //save
            	 LocalTileMap map_data = data.get(position);
            	 map_data.alias = ((EditText)dialogView.findViewById(R.id.edExternalMapAlias)).getText().toString();
            	 map_data.directory = ((EditText)dialogView.findViewById(R.id.edLocalMapDir)).getText().toString();
            	 map_data.tileExtension = ((EditText)dialogView.findViewById(R.id.edExternalTileMapImageExtension)).getText().toString();
            	 map_data.z = ((RadioButton)dialogView.findViewById(R.id.rbBigZ)).isChecked() ? "Z" : "z";
            	 map_data.googleFormat = ((CheckBox)dialogView.findViewById(R.id.cbIsGoogleFormatTile)).isChecked();
            	     
            	 DBHelper dbH = new DBHelper(context);
         		 SQLiteDatabase db = dbH.getWritableDatabase();
         		
         		 ContentValues cv = new ContentValues();
         		 cv.put("alias", map_data.alias);
         		 cv.put("directory", map_data.directory);
         		 cv.put("z", map_data.z);
         		 cv.put("is_google_format_tile", map_data.googleFormat ? 1 : 0);
         		 cv.put("image_tile_extension", map_data.tileExtension);
         		 // The row is matched on the id assigned during the rebuild in onCreateDialogView.
         		 db.update("local_tile_maps", cv, "id=?", new String[] { String.valueOf(map_data.id) });
         		
         		 db.close();
         		 dbH.close();
         		
         		 ListView lv = (ListView) d.findViewById(R.id.list);
         		 // Setting the same object again leaves the list unchanged. notifyDataSetChanged
         		 // is what redraws the edited row.
         		 LocalMapPreference.this.data.set(position, map_data);
         		 ((LocalTileMapAdapter)lv.getAdapter()).notifyDataSetChanged();
         		 lv.setSelection(position);  
             }
         })
         .setNegativeButton(context.getString(R.string.cancel), null)
         .setView(v)
         .show();
	}
}
