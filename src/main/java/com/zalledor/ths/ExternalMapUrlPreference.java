/*
 * Manages a list of external tile map sources kept in the external_tile_maps SQLite table and
 * shown inside a preference dialog. onCreateDialogView loads every row into the data list and
 * passes that same list to an ExternalTileMapAdapter, so later changes to data reach the ListView
 * once notifyDataSetChanged runs. showDialog takes over the dialog's Add button to open an entry
 * form that inserts a row. onItemClick opens the same form filled in, to update or delete the
 * tapped row. Each database action opens and closes its own DBHelper connection and writes the
 * table before the in-memory list is touched.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;

@SuppressWarnings("CanBeFinal")
public class ExternalMapUrlPreference extends DialogPreference  implements AdapterView.OnItemClickListener {
    /**
     * Kept from the constructor and used for resources, layout inflation and every DBHelper opened
     * here.
     */
    private Context context;
    private String value;
    /**
     * Rows behind the list; the adapter holds this same ArrayList, so adds, sets and removes made
     * here or through adapter.data all change one shared list.
     */
    private ArrayList<ExternalTileMap> data = new ArrayList<>();
    /**
     * Set by onCreateDialogView; the click handlers look up the list through the dialog instead of
     * reading this field.
     */
    private ListView lv = null;

    public ExternalMapUrlPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    /* Replaces the add button handler and recolors the title divider */
    @Override protected void showDialog (Bundle state) {
        // super.showDialog builds the dialog (running onPrepareDialogBuilder and
        // onCreateDialogView) and shows it, so the buttons looked up below already exist.
        super.showDialog(state);

        // android:id/button1 is the framework id of the positive button, which
        // onPrepareDialogBuilder labels Add.
        int button1Id = context.getResources().getIdentifier("button1", "id", "android");
        Button button1 = (Button) getDialog().findViewById(button1Id);

        // Setting the button's own click listener replaces the dialog's handler, so the dialog
        // does not close and Add opens the entry form while the list stays on screen.
        button1.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                final View dialogView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_external_map, null);
                // Captured now so the save handler can still find the list in the outer dialog
                // after the entry form closes.
                final AlertDialog d = (AlertDialog) getDialog();

                new AlertDialog.Builder(context)
                        .setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ExternalTileMap map_data = new ExternalTileMap();
                                map_data.alias = ((EditText) dialogView.findViewById(R.id.edExternalMapAlias)).getText().toString();
                                map_data.url = ((EditText) dialogView.findViewById(R.id.edExternalTileMapURL)).getText().toString();
                                map_data.tileExtension = ((EditText) dialogView.findViewById(R.id.edExternalTileMapImageExtension)).getText().toString();
                                // If the capital-Z radio is not checked, lowercase z is saved.
                                map_data.z = (((RadioButton) dialogView.findViewById(R.id.rbBigZ)).isChecked() ? "Z" : "z");
                                map_data.googleFormat = ((CheckBox) dialogView.findViewById(R.id.cbIsGoogleFormatTile)).isChecked();

                                DBHelper dbH = new DBHelper(context);
                                SQLiteDatabase db = dbH.getWritableDatabase();
                                ContentValues cv = new ContentValues();

                                cv.put("alias", map_data.alias);
                                cv.put("url", map_data.url);
                                cv.put("z", map_data.z);
                                // The table stores the Google-format flag as 1 or 0.
                                cv.put("is_google_format_tile", (map_data.googleFormat ? 1 : 0));
                                cv.put("image_tile_extension", map_data.tileExtension);

                                // insert returns the new row id, or -1 if the row could not be
                                // written; that value becomes the item's id for later updates and
                                // deletes.
                                long id = db.insert("external_tile_maps", null, cv);
                                map_data.id = (int) id;

                                db.close();
                                dbH.close();

                                ListView lv = (ListView) d.findViewById(R.id.list);

                                ((ExternalTileMapAdapter) lv.getAdapter()).data.add(map_data);
                                ((ExternalTileMapAdapter) lv.getAdapter()).notifyDataSetChanged();
                                // Scrolls to the last row, where the new entry was appended.
                                lv.setSelection(lv.getCount()-1);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.cancel), null)
                        .setView(dialogView).show();
            }
        });

        // getIdentifier returns 0 when the framework has no such id, and findViewById can then
        // return null, so the color is applied only when the view is found.
        int titleDividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        final View titleDivider = getDialog().findViewById(titleDividerId);

        if (titleDivider != null) {
            titleDivider.setBackgroundColor(context.getResources().getColor(R.color.cl3));
        }
    }

    @Override protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // A null listener is enough because showDialog replaces the Add button's handler once the
        // dialog is built; the positive button still has to exist for that lookup.
        builder.setPositiveButton(context.getString(R.string.add), null);
        builder.setNegativeButton(context.getString(R.string.close), null);
    }

    /**
     * On a positive close, value goes to the change listener and is stored only if the listener
     * accepts it; any other close goes to the default handling.
     */
    @Override protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            if (callChangeListener(value)) persistString(value);
        } else {
            super.onDialogClosed(positiveResult);
        }
    }

    @SuppressLint("InflateParams")
    @Override protected View onCreateDialogView() {
        // Cleared first because the list field outlives each dialog; otherwise reopening the
        // preference would append every row again.
        data.clear();

        DBHelper dbH = new DBHelper(context);
        SQLiteDatabase db = dbH.getWritableDatabase();

        // Null arguments select every column and every row, with no filter and no ordering.
        Cursor c = db.query("external_tile_maps", null, null, null, null, null, null);

        // moveToFirst is false on an empty table, which leaves data empty.
        if (c.moveToFirst()) {
            do {
                ExternalTileMap map_data = new ExternalTileMap();
                map_data.alias = c.getString(c.getColumnIndex("alias"));
                map_data.id = c.getInt(c.getColumnIndex("id"));
                map_data.url = c.getString(c.getColumnIndex("url"));
                map_data.z = c.getString(c.getColumnIndex("z"));
                // Only a stored 1 counts as Google format; any other value reads as false.
                map_data.googleFormat = (c.getInt(c.getColumnIndex("is_google_format_tile")) == 1);
                map_data.tileExtension = c.getString(c.getColumnIndex("image_tile_extension"));

                data.add(map_data);
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        dbH.close();

        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.external_tile_map_list, null);

        lv = (ListView) v.findViewById(R.id.list);

        ExternalTileMapAdapter adapter = new ExternalTileMapAdapter(context, data);
        lv.setAdapter(adapter);
        // Tapping a row calls onItemClick with that row's position in data.
        lv.setOnItemClickListener(this);

        return v;
    }

    @SuppressLint("InflateParams")
    @Override public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // position indexes data directly because the adapter shows that same list in the same
        // order.
        ExternalTileMap map_data = data.get(position);

        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_external_map, null);

        ((EditText) v.findViewById(R.id.edExternalMapAlias)).setText(map_data.alias);
        ((EditText) v.findViewById(R.id.edExternalTileMapURL)).setText(map_data.url);
        ((EditText) v.findViewById(R.id.edExternalTileMapImageExtension)).setText(map_data.tileExtension);
        ((RadioButton) v.findViewById(R.id.rbBigZ)).setChecked(map_data.z.equals("Z"));
        ((RadioButton) v.findViewById(R.id.rbSmallZ)).setChecked(map_data.z.equals("z"));
        ((CheckBox) v.findViewById(R.id.cbIsGoogleFormatTile)).setChecked(map_data.googleFormat);

        final View dialogView = v;
        final AlertDialog d = (AlertDialog) getDialog();

        new AlertDialog.Builder(context)
                .setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Fetches the object shown in the form and overwrites its fields in place.
                        ExternalTileMap map_data = data.get(position);
                        map_data.alias = ((EditText) dialogView.findViewById(R.id.edExternalMapAlias)).getText().toString();
                        map_data.url = ((EditText) dialogView.findViewById(R.id.edExternalTileMapURL)).getText().toString();
                        map_data.tileExtension = ((EditText) dialogView.findViewById(R.id.edExternalTileMapImageExtension)).getText().toString();
                        map_data.z = (((RadioButton) dialogView.findViewById(R.id.rbBigZ)).isChecked() ? "Z" : "z");
                        map_data.googleFormat = ((CheckBox) dialogView.findViewById(R.id.cbIsGoogleFormatTile)).isChecked();

                        DBHelper dbH = new DBHelper(context);
                        SQLiteDatabase db = dbH.getWritableDatabase();
                        ContentValues cv = new ContentValues();

                        cv.put("alias", map_data.alias);
                        cv.put("url", map_data.url);
                        cv.put("z", map_data.z);
                        cv.put("is_google_format_tile", (map_data.googleFormat ? 1 : 0));
                        cv.put("image_tile_extension", map_data.tileExtension);

                        // The row is matched by the id read from the table or returned by insert.
                        db.update("external_tile_maps", cv, "id=?", new String[]{String.valueOf(map_data.id)});

                        db.close();
                        dbH.close();

                        ListView lv = (ListView) d.findViewById(R.id.list);

                        // The object was already changed in place, so this keeps the same element,
                        // and notifyDataSetChanged redraws it.
                        data.set(position, map_data);
                        ((ExternalTileMapAdapter) lv.getAdapter()).notifyDataSetChanged();
                        lv.setSelection(position);
                    }
                })
                .setNegativeButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The negative button deletes: the row is removed from the table by id,
                        // then the same object is removed from the shared list.
                        ExternalTileMap map_data = data.get(position);

                        DBHelper dbH = new DBHelper(context);
                        SQLiteDatabase db = dbH.getWritableDatabase();

                        db.delete("external_tile_maps", "id=?", new String[]{String.valueOf(map_data.id)});

                        db.close();
                        dbH.close();

                        ListView lv = (ListView) d.findViewById(R.id.list);

                        // Removes by object rather than by position; ExternalTileMap does not
                        // override equals, so the exact instance is removed.
                        data.remove(map_data);
                        ((ExternalTileMapAdapter) lv.getAdapter()).notifyDataSetChanged();
                    }
                })
        .setView(dialogView).show();
    }
}
