package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.GoogleMap;
import java.util.ArrayList;
import java.util.Locale;

public class MapActivity extends AbstractActivity implements View.OnClickListener, View.OnLongClickListener,
        LocationListener {
    static FragmentMapGoogle fragMapGoogle;
    /**
     * These fields are static, so the chosen overlay and toggles persist across instances of this
     * activity.
     */
    public static Boolean isIntersectVisible = false;
    static Boolean showHomeLine = false;
    public static String externalMapUrl = "";

    public static ExternalTileMap externalMapData = null;

    private ArrayList<ExternalTileMap> data;
    public ImageView btFilter;
    
    public FragmentMapGoogle.MushForToolBar lastParamMushButtonClicked;

    Fragment currMapFragment;
    
    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // These numeric ids must match the ids used when the items are added to the options
            // menu.
            case 4:
                Intent s = new Intent(this, MyPreference.class);
                startActivity(s);
                break;
            case 5:
                if (currMapFragment instanceof FragmentMapGoogle) {
                    MainActivity.showMushTrack = !MainActivity.showMushTrack;
                    // The toggle is written synchronously with commit so it survives a restart.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("showMushTrack", MainActivity.showMushTrack).commit();
                    if (MainActivity.showMushTrack) {
                        // The filter button is usable only while the track is shown.
                        btFilter.setEnabled(true);
                        btFilter.setImageDrawable(getResources().getDrawable(R.drawable.filter_is_pesent));
                    } else {
                        btFilter.setEnabled(false);
                        btFilter.setImageDrawable(getResources().getDrawable(R.drawable.eye_disable));
                    }
                    this.fragMapGoogle.ShowMushTrack(MainActivity.trackIds, MainActivity.showMushTrack);
                    //чтобы при скрытии галки окошко фильтра скрывалось
                    //если следующее утверждение верно, то нужно анимировано скрыть окошко
                    if(!MainActivity.showMushTrack && lastParamMushButtonClicked != null){
                        if(lastParamMushButtonClicked.paramsBarIsVisible){
                            Animation anim = AnimationUtils.loadAnimation(this, R.anim.text_attribute_hide);
                            View container = findViewById(R.id.bottom_bar_attributes_container);
                            container.startAnimation(anim);
                        }
                        lastParamMushButtonClicked.paramsBarIsVisible = false;
                    }
                }
                // This rebuilds the menu so it reflects the flag that was just toggled.
                supportInvalidateOptionsMenu();
                break;
            case 6:
                if (currMapFragment instanceof FragmentMapGoogle) {
                    MainActivity.showUserTrack = !MainActivity.showUserTrack;
                    // The new state is persisted before the fragment redraws the user track.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("showUserTrack", MainActivity.showUserTrack).commit();
                    this.fragMapGoogle.ShowUserTrack(MainActivity.trackIds, MainActivity.showUserTrack);
                }
                supportInvalidateOptionsMenu();
                break;
            case 7:
                showDialogListTrips();
                break;
            case 8:
                // The list is rebuilt from the database on every opening, so row indices stay
                // aligned with data.
                data.clear();
                String external_maps_alias = "";
                DBHelper dbH = new DBHelper(this);
                SQLiteDatabase db = dbH.getWritableDatabase();
                Cursor c = db.query("external_tile_maps", null, null, null, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        ExternalTileMap map_data = new ExternalTileMap();

                        map_data.alias = c.getString(c.getColumnIndex("alias"));
                        map_data.id = c.getInt(c.getColumnIndex("id"));
                        map_data.url = c.getString(c.getColumnIndex("url"));
                        // A url stored without a scheme is treated as plain http.
                        if (!map_data.url.startsWith("http://") && !map_data.url.startsWith("https://")) {
                            map_data.url = "http://" + map_data.url;
                        }
                        map_data.z = c.getString(c.getColumnIndex("z"));
                        // Only the value 1 counts as Google tile format. Any other stored value
                        // means false.
                        map_data.googleFormat = c.getInt(c.getColumnIndex("is_google_format_tile")) == 1;
                        map_data.tileExtension = c.getString(c.getColumnIndex("image_tile_extension"));

                        external_maps_alias += map_data.alias + ",";
                        this.data.add(map_data);
                    }
                    while (c.moveToNext());
                }

                db.close();
                dbH.close();

                // The picker rows are the built-in map types followed by each stored alias, and
                // rows from index 3 on map to data.get(row - 3). The trailing commas are harmless
                // because String.split drops trailing empty strings: "A,B,C," + "Topo,Old," gives
                // five rows, and row 3 is data.get(0).
                String tmp = TextUtils.join(",", getResources().getStringArray(R.array.map_types)) + ",";
                tmp += external_maps_alias;
                final String[] map_types = tmp.split(",");
                final boolean[] checked = new boolean[map_types.length];
                // Only the first external map whose url equals the active one is pre-checked.
                if (!externalMapUrl.equals(""))
                    for (int j = 3; j < map_types.length; j++) {
                        if (data.get(j - 3).url.equals(externalMapUrl)) {
                            checked[j] = true;
                            break;
                        }
                    }
                // MAP_TYPE_NORMAL or any other type leaves rows 0 to 2 all unchecked until the
                // user taps one.
                switch (fragMapGoogle.map.getMapType()) {
                    case GoogleMap.MAP_TYPE_TERRAIN:
                        checked[0] = true;
                        break;
                    case GoogleMap.MAP_TYPE_SATELLITE:
                        checked[1] = true;
                        break;
                    case GoogleMap.MAP_TYPE_HYBRID:
                        checked[2] = true;
                        break;
                }

                // This is the same array that backs the dialog's checks, so edits made in the
                // click listener are what the OK handler reads.
                final boolean[] checked_final = checked;


                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                final AlertDialog dlg = adb
                        .setMultiChoiceItems(map_types, checked,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        AlertDialog d = (AlertDialog) dialog;
                                        // A multi-choice list is made to act as two single-choice
                                        // groups. Rows above 2 clear every other external row and
                                        // can be unchecked. Rows 0 to 2 clear each other and
                                        // always end checked, so one tap can never leave the
                                        // built-in group empty.
                                        if (which > 2) {
                                            for (int i = 3; i < checked_final.length; i++) {
                                                checked_final[i] = false;
                                                d.getListView().setItemChecked(i, false);
                                            }
                                            checked_final[which] = isChecked;
                                            d.getListView().setItemChecked(which, isChecked);
                                        } else {
                                            checked_final[0] = false;
                                            checked_final[1] = false;
                                            checked_final[2] = false;
                                            d.getListView().setItemChecked(0, false);
                                            d.getListView().setItemChecked(1, false);
                                            d.getListView().setItemChecked(2, false);
                                            checked_final[which] = true;
                                            d.getListView().setItemChecked(which, true);
                                        }
                                    }
                                })
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The selection is reset first. If no external row is
                                        // checked, externalMapUrl stays empty and the call below
                                        // passes that empty url with a fresh ExternalTileMap.
                                        externalMapUrl = "";
                                        externalMapData = new ExternalTileMap();
                                        for (int i = 0; i < checked_final.length; i++) {

                                            if (checked_final[i]) {
                                                if (i <= 2) {
                                                    switch (i) {
                                                        case 0:
                                                            fragMapGoogle.map.setMapType(
                                                                    GoogleMap.MAP_TYPE_TERRAIN);
                                                            break;
                                                        case 1:
                                                            fragMapGoogle.map.setMapType(
                                                                    GoogleMap.MAP_TYPE_SATELLITE);
                                                            break;
                                                        case 2:
                                                            fragMapGoogle.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                                            break;
                                                    }
                                                    // The map type is saved as the string form of its
                                                    // GoogleMap int constant.
                                                    SharedPreferences sp = PreferenceManager.
                                                            getDefaultSharedPreferences(MapActivity.this);
                                                    sp.edit().putString("map_types",
                                                            String.valueOf(fragMapGoogle.map.getMapType())).commit();
                                                } else {
                                                    externalMapData = data.get(i - 3);
                                                    externalMapUrl = data.get(i - 3).url;
                                                    fragMapGoogle.addMapFromTiles(externalMapUrl, true,
                                                            externalMapData);
                                                }
                                            }
                                        }
                                        if (externalMapUrl.equals("")) {
                                            fragMapGoogle.addMapFromTiles(externalMapUrl, true,
                                                    externalMapData);
                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();

                final Dialog finalDlg = dlg;
                final String downloadMapString = getString(R.string.download_map);
                // A long press is handled only on external rows. It offers a download for
                // data.get(pos - 3) and then closes the map picker.
                dlg.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                        int position = pos;
                        if (position >= 3) {
                            new AlertDialog.Builder(MapActivity.this).setItems(new String[]{downloadMapString}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final ExternalTileMap mapData = data.get(pos - 3);
                                    DownloadTilesOfExternalMap(mapData);
                                    finalDlg.dismiss();
                                }
                            }).show();
                        }
                        return false;
                    }
                });


                break;
            case 9:
                AlertDialog.Builder adb1 = new AlertDialog.Builder(this);
                String[] v = new String[2];
                v[0] = getString(R.string.date_naxodka);
                v[1] = getString(R.string.type_naxodka);
                adb1.setTitle(getString(R.string.export_to_kml_text));
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, v);

                adb1.setSingleChoiceItems(adapter, 0,
                        null);
                adb1.setPositiveButton(getString(R.string.export), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExportToKmlClass task = new ExportToKmlClass(MapActivity.this);
                        // Checked position 0 exports with argument 0, and any other position uses
                        // 1.
                        if (((AlertDialog) dialog).getListView().getCheckedItemPosition() == 0) {
                            task.execute(0);
                        } else {
                            task.execute(1);
                        }
                    }
                });
                adb1.setNegativeButton(getString(R.string.cancel), null);
                adb1.show();
                break;
            case 10:
                MainActivity.isCustomMarkersVisible = !MainActivity.isCustomMarkersVisible;
                fragMapGoogle.SetVisibleCustomMarkers(MainActivity.isCustomMarkersVisible);
                break;
            case 11:
                selectKmlFile();
                break;
            case 12:
                new AlertDialog.Builder(this).setMessage(getString(R.string.delete_home_marker_confirm))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Home is overwritten with latitude and longitude 0 rather than
                                // removed, and then the marker, the info panel and the home line
                                // are cleared.
                                Location loc = new Location("");
                                loc.setLatitude(0);
                                loc.setLongitude(0);
                                MainActivity.setHomeLocation(loc, MapActivity.this);
                                FragmentMapGoogle.removeHomeMarker(MapActivity.this);
                                setInfoData(MapActivity.this);
                                showHomeLine = false;
                                fragMapGoogle.showHomeLine(showHomeLine, false, MapActivity.this);
                            }
                        }).setNegativeButton(getString(R.string.no), null).show();
                break;
            case 16:
                Intent i = new Intent(this, MapsShopActivity.class);
                i.putExtra("map_icon", true);
                startActivity(i);
                break;
            case 17:
                // The view visibility and isIntersectVisible are switched together so the static
                // flag matches the screen.
                if (findViewById(R.id.intersect).getVisibility() == View.GONE) {
                    findViewById(R.id.intersect).setVisibility(View.VISIBLE);
                    isIntersectVisible = true;
                } else {
                    findViewById(R.id.intersect).setVisibility(View.GONE);
                    isIntersectVisible = false;
                }
                break;
            case 18:
                Location loc = fragMapGoogle.map.getMyLocation();
                // getMyLocation returns null before any fix, so the copy is skipped with a
                // message.
                if (loc == null) {
                    Toast.makeText(this, getString(R.string.location_unknown), Toast.LENGTH_LONG).show();
                    break;
                }
                // Zero latitude or longitude counts as N or E.
                char lat_letter = 'N';
                if (loc.getLatitude() < 0)
                    lat_letter = 'S';
                char lon_letter = 'E';
                if (loc.getLongitude() < 0)
                    lon_letter = 'W';

                String grad = Utils.doubleToDegree(loc.getLatitude(), lat_letter) + "+" + Utils.doubleToDegree(loc.getLongitude(), lon_letter);
                // Locale.ENGLISH keeps a dot as the decimal separator for %f, so -33.5 becomes
                // "-33.500000" and not "-33,500000", which would break the comma-separated
                // coordinates in the URL.
                String uri = String.format(Locale.ENGLISH, "https://www.google.com/maps/place/%s/@%f,%f,17z", grad, loc.getLatitude(), loc.getLongitude());
                // Before API 11 only android.text.ClipboardManager exists, because ClipData and
                // setPrimaryClip arrived in API 11.
                if (Build.VERSION.SDK_INT < 11) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(uri);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("MyLocation", uri);
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(this, getString(R.string.location_in_clipboard), Toast.LENGTH_LONG).show();
                break;
            case android.R.id.home:
                // Ground overlays of .kmz entries are removed and nulled before leaving, so none
                // is removed twice. This loop variable hides the data field.
                for(FragmentMapGoogle.ExternalMapData data : FragmentMapGoogle.externalMaps.values()){
                    if((data.name.endsWith(".kmz") || data.name.endsWith(".KMZ")) && data.groundOverlay != null){
                        data.groundOverlay.remove();
                        data.groundOverlay = null;
                    }
                }
                finish();
                break;
            default:
                break;
        }
        // Every handled case still falls through to the superclass, and its result is returned
        // instead of true.
        return super.onOptionsItemSelected(item);
    }

}
