package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("deprecation")
public class MapActivity extends AbstractActivity implements View.OnClickListener, View.OnLongClickListener,
        LocationListener {

    /**
     * These are static, so they are shared by every instance and kept across activity recreation.
     */
    static FragmentMapGoogle fragMapGoogle;
    static ProgressDialog pgDownloadTiles = null;
    static ProgressDialog pg = null;
    public static Boolean filterIsPresent = false;

    /**
     * Per-value state for one text parameter filter. parentFilterButton is the toolbar button it
     * belongs to.
     */
    public class TextParamButton {
        View parentFilterButton = null;
        View selfRef = null;
        String paramValue = "";
        Boolean isChecked = false;
    }

    public ImageView btFilter;

    Fragment currMapFragment;

    /**
     * Writes every custom marker, then the mush records and, when MainActivity.showUserTrack is
     * set, the user tracks, as one KML document. allData selects every trip; otherwise only trips
     * listed in MainActivity.trackIds are exported. Nothing is written when there are no markers
     * or mush records, even if user tracks exist.
     */
    public static void exportToKML(Context context, int typeGroup, File file, boolean allData) {

        // Makes trackIds end with a comma so "-1" can always be appended as the last IN item. For
        // example, "3,5" becomes "3,5," and the filter becomes "in (3,5,-1)".
        if (allData == false) {
            String lastChar = MainActivity.trackIds.substring((MainActivity.trackIds.length() - 1), MainActivity.trackIds.length());
            if (!lastChar.equals(",")) {
                MainActivity.trackIds = MainActivity.trackIds + ",";
            }
        }

        String where = "";
        if (allData == true)
            where = "";
        else
            where = "where trip_id in (" + MainActivity.trackIds + "-1)";

        final XmlSerializer xml = Xml.newSerializer();

        DBHelper dbH = new DBHelper(context);
        SQLiteDatabase db = dbH.getReadableDatabase();

        ArrayList<MushData> listToExport = new ArrayList<MushData>();
        ArrayList<MushData> userTrackToExport = new ArrayList<MushData>();

        // User tracks
        if (MainActivity.showUserTrack) {
            // Rows come ordered by id, so points of one trip stay in recording order. The export
            // loop below starts a new LineString whenever trip_id changes from the previous row.
            Cursor c = db.rawQuery("select user_tracks.*, date_start, date_end from " + "user_tracks join list_trips on trip_id=list_trips.id " + where + " order by id", null);
            if (c.moveToFirst()) {
                do {
                    MushData md = new MushData();
                    md.latitude = c.getString(c.getColumnIndex("latitude"));
                    md.longitude = c.getString(c.getColumnIndex("longitude"));
                    md.trip_id = String.valueOf(c.getInt(c.getColumnIndex("trip_id")));

                    // Dates are stored as epoch milliseconds in text. A non-numeric value throws
                    // NumberFormatException, and this happens before the try block, so it leaves
                    // the method.
                    Date d1 = new Date(Long.parseLong(c.getString(c.getColumnIndex("date_start"))));
                    Date d2 = new Date(Long.parseLong(c.getString(c.getColumnIndex("date_end"))));

                    // "kk" gives hours 1-24. The fixed German locale makes the text the same on
                    // every device locale.
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.GERMAN);
                    md.notes = dateFormat.format(d1) + " : " + dateFormat.format(d2);
                    userTrackToExport.add(md);

                } while (c.moveToNext());
            }
        }

        // Custom markers are added to listToExport before any mush record. The folder logic in the
        // export loop relies on this order.
        Cursor c = db.query("custom_markers", null, null, null, null, null, "datetime");
        Boolean customMarkersExists = false;

        // Custom markers
        if (c.moveToFirst()) {
            customMarkersExists = true;
            do {
                MushData md = new MushData();
                md.latitude = c.getString(c.getColumnIndex("latitude"));
                md.longitude = c.getString(c.getColumnIndex("longitude"));
                md.id = c.getInt(c.getColumnIndex("id"));
                md.isCustomMarker = true;
                md.notes = c.getString(c.getColumnIndex("notes"));
                Date d = new Date(Long.parseLong(c.getString(c.getColumnIndex("datetime"))));
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.GERMAN);
                md.dateFind = context.getResources().getString(R.string.marker_setup) + " " + dateFormat.format(d);
                listToExport.add(md);
            } while (c.moveToNext());
        }
        c.close();

        // The ORDER BY must match the grouping key used in the export loop. A new Folder opens
        // whenever the key changes from the previous record. With typeGroup 0, records are by
        // datetime and grouped by trip. Otherwise they are sorted by icon_id and backgroundColor,
        // so each pair forms exactly one folder.
        if (typeGroup == 0) {
            // Mushes
            c = db.rawQuery("select * from mush_tracks " + where + " order by datetime", null);
            if (c.moveToFirst()) {
                do {

                    listToExport.add(getMushData(context, c));

                } while (c.moveToNext());
            }
            c.close();
        } else {
            Cursor cr = db.rawQuery("select * from mush_tracks " + where + " order by icon_id, backgroundColor," + "datetime", null);
            if (cr.moveToFirst()) {
                do {
                    listToExport.add(getMushData(context, cr));
                } while (cr.moveToNext());
            }
            cr.close();
        }

        if (listToExport.size() == 0)
            return;

        try {
            final FileOutputStream fos = new FileOutputStream(file);
            xml.setOutput(fos, "UTF-8");
            final FileOutputStream fout1 = new FileOutputStream(file);

            xml.startDocument(null, true);
            xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // Binds the default namespace so the root tag is written as a plain <kml> element in
            // the KML 2.2 namespace.
            xml.setPrefix("", "http://www.opengis.net/kml/2.2");
            xml.startTag("http://www.opengis.net/kml/2.2", "kml");
            xml.startTag(null, "Document");

            // Custom marker style
            xml.startTag(null, "Style");
            xml.attribute("", "id", "custom");
            // icon
            xml.startTag(null, "IconStyle");
            xml.startTag(null, "Icon");

            xml.startTag(null, "href");
            xml.text(context.getString(R.string.external_resource_url) + "cust.png");
            xml.endTag(null, "href");
            xml.endTag(null, "Icon");
            xml.endTag(null, "IconStyle");
            xml.endTag(null, "Style");

            // User track style
            xml.startTag(null, "Style");
            xml.attribute("", "id", "userTrack");
            // Line
            xml.startTag(null, "LineStyle");
            xml.startTag(null, "color");
            xml.text("#FF0000FF");
            xml.endTag(null, "color");
            xml.startTag(null, "width");
            xml.text("4");
            xml.endTag(null, "width");
            xml.endTag(null, "LineStyle");
            // Polygonal
            xml.startTag(null, "PolyStyle");
            xml.startTag(null, "color");
            xml.text("#FF0000FF");
            xml.endTag(null, "color");
            xml.endTag(null, "PolyStyle");

            xml.endTag(null, "Style");

            // all mush (kml:Style)
            Cursor icons = db.rawQuery("select distinct icon_id,backgroundColor from mush_tracks " + where, null);

            if (icons.moveToFirst()) {
                do {
                    xml.startTag(null, "Style");
                    // The style id is "icon_" followed by icon_id and backgroundColor with no
                    // separator. Icon 1 with color 23 gives "icon_123". Placemarks build the same
                    // string to reference their style.
                    xml.attribute("", "id", "icon_" + String.valueOf(icons.getInt(0)) + String.valueOf(icons.getInt(1)));
                    xml.startTag(null, "IconStyle");
                    xml.startTag(null, "color");
                    xml.text(getHexColorForKML(icons.getInt(1)));
                    xml.endTag(null, "color");
                    xml.startTag(null, "Icon");

                    xml.startTag(null, "href");
                    xml.text(context.getString(R.string.external_resource_url) + "mush" + String.valueOf(icons.getInt(0)) + ".png");
                    xml.endTag(null, "href");
                    xml.endTag(null, "Icon");

                    xml.endTag(null, "IconStyle");
                    xml.endTag(null, "Style");
                } while (icons.moveToNext());
            }
            icons.close();

            // An empty groupValue means no group folder is open yet. Real keys are never empty,
            // because they come from an int trip_id or an icon_id and color pair.
            String groupValue = "";
            // Custom markers share one folder, which stays open until the first mush record or the
            // end of the list.
            if (customMarkersExists) {
                xml.startTag(null, "Folder");
                xml.startTag(null, "name");
                xml.text("Custom  marker");
                xml.endTag(null, "name");
            }
            // flag1 records that the custom marker folder is already closed. flag2 records that a
            // group folder is open and must be closed after the loop.
            Boolean flag1 = false;
            Boolean flag2 = false;

            for (MushData m : listToExport) {
                if (m.isCustomMarker) {
                    String description = m.dateFind + "\n" + "\n" + m.notes;
                    xml.startTag(null, "Placemark");
                    xml.startTag(null, "name");
                    xml.text("M" + m.id.toString());
                    xml.endTag(null, "name");
                    xml.startTag(null, "description");
                    xml.text(description);
                    xml.endTag(null, "description");
                    // style
                    xml.startTag(null, "styleUrl");
                    xml.text("custom");
                    xml.endTag(null, "styleUrl");
                    // point
                    xml.startTag(null, "Point");
                    xml.startTag(null, "coordinates");
                    // KML coordinates are longitude first, then latitude.
                    xml.text(m.longitude + "," + m.latitude);

                    xml.endTag(null, "coordinates");
                    xml.endTag(null, "Point");
                    xml.endTag(null, "Placemark");
                } else {
                    // a group folder gets opened below and has to be closed after the loop
                    flag2 = true;
                    // The first mush record closes the custom marker folder, so group folders
                    // become its siblings, not its children.
                    if (customMarkersExists && !flag1) {
                        xml.endTag(null, "Folder");
                        flag1 = true;
                    }
                    if (typeGroup == 0) {
                        // Grouping is by trip, and the folder is named after the first record's
                        // date text.
                        if (!groupValue.equals(m.trip_id)) {
                            if (!groupValue.equals("")) {
                                xml.endTag(null, "Folder");
                            }
                            xml.startTag(null, "Folder");
                            xml.startTag(null, "name");
                            xml.text(m.dateFind);
                            xml.endTag(null, "name");
                            groupValue = m.trip_id;
                        }
                        xml.startTag(null, "Placemark");
                        xml.startTag(null, "name");
                        xml.text(m.mushName);
                        xml.endTag(null, "name");
                        xml.startTag(null, "description");
                        xml.text(m.notes);
                        xml.endTag(null, "description");
                        // style
                        xml.startTag(null, "styleUrl");
                        xml.text("icon_" + m.icon_id + m.color);
                        xml.endTag(null, "styleUrl");
                        // point
                        xml.startTag(null, "Point");
                        xml.startTag(null, "coordinates");
                        xml.text(m.longitude + "," + m.latitude);
                        xml.endTag(null, "coordinates");
                        xml.endTag(null, "Point");
                        xml.endTag(null, "Placemark");
                    } else {
                        // Grouping is by icon and color, and the folder is named after the first
                        // record's mush name.
                        if (!groupValue.equals(m.icon_id.toString() + m.color.toString())) {
                            if (!groupValue.equals(""))
                                xml.endTag(null, "Folder");

                            xml.startTag(null, "Folder");
                            xml.startTag(null, "name");
                            xml.text(m.mushName);
                            xml.endTag(null, "name");
                            groupValue = m.icon_id.toString() + m.color.toString();
                        }
                        xml.startTag(null, "Placemark");
                        xml.startTag(null, "name");
                        xml.text(m.mushName);
                        xml.endTag(null, "name");
                        xml.startTag(null, "description");
                        xml.text(m.notes);
                        xml.endTag(null, "description");
                        // style
                        xml.startTag(null, "styleUrl");
                        xml.text("icon_" + m.icon_id + m.color);
                        xml.endTag(null, "styleUrl");
                        // point
                        xml.startTag(null, "Point");
                        xml.startTag(null, "coordinates");
                        xml.text(m.longitude + "," + m.latitude);
                        xml.endTag(null, "coordinates");
                        xml.endTag(null, "Point");
                        xml.endTag(null, "Placemark");
                    }
                }
            }

            // Only custom markers were written, so their folder is still open.
            if (customMarkersExists && !flag1) {
                xml.endTag(null, "Folder");
            }
            if (flag2)
                xml.endTag(null, "Folder");

            if (MainActivity.showUserTrack) {
                String currTrip = "";
                String coordinates = "";
                for (MushData m : userTrackToExport) {

                    // Each change of trip_id closes the previous LineString, if any, and opens a
                    // new Placemark. Points are collected in coordinates and written as one text
                    // node when the track closes.
                    if (currTrip.equals(m.trip_id) == false) {

                        if (currTrip.equals("") == false) {
                            xml.text(coordinates);
                            xml.endTag(null, "coordinates");
                            xml.endTag(null, "LineString");
                            xml.endTag(null, "Placemark");
                        }

                        xml.startTag(null, "Placemark");
                        xml.startTag(null, "styleUrl");
                        xml.text("#userTrack");
                        xml.endTag(null, "styleUrl");
                        xml.startTag(null, "name");
                        xml.text(m.notes);
                        xml.endTag(null, "name");
                        xml.startTag(null, "LineString");
                        xml.startTag(null, "extrude");
                        xml.text("1");
                        xml.endTag(null, "extrude");

                        xml.startTag(null, "tessellate");
                        xml.text("1");
                        xml.endTag(null, "tessellate");
                        xml.startTag(null, "coordinates");

                        currTrip = m.trip_id;
                        coordinates = "";
                    }

                    // Each point is written as "lon,lat,100" followed by a space. The fixed
                    // altitude of 100 goes with extrude so the line is drawn raised above the
                    // ground.
                    coordinates += String.valueOf(m.longitude) + "," + String.valueOf(m.latitude) + ",100" + " ";
                }
                // close the last track only if one was opened
                if (currTrip.equals("") == false) {
                    xml.text(coordinates);
                    xml.endTag(null, "coordinates");
                    xml.endTag(null, "LineString");
                    xml.endTag(null, "Placemark");
                }
            }

            xml.endTag(null, "Document");
            xml.endTag("http://www.opengis.net/kml/2.2", "kml");
            xml.endDocument();
            xml.flush();

            fout1.flush();
            fout1.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        dbH.close();
    }

    @SuppressLint("SimpleDateFormat")
    public static MushData getMushData(Context context, Cursor cr) {
        final MushData md = new MushData();
        md.isCustomMarker = false;
        String n = context.getString(R.string.number_parametr) + ": " + cr.getString(cr.getColumnIndex("number_attribute"));
        String t = context.getString(R.string.text_parametr) + ": " + cr.getString(cr.getColumnIndex("text_attribute"));
        md.id = cr.getInt(cr.getColumnIndex("id"));
        md.icon_id = cr.getInt(cr.getColumnIndex("icon_id"));
        md.color = cr.getInt(cr.getColumnIndex("backgroundColor"));
        md.notes = cr.getString(cr.getColumnIndex("notes"));
        md.latitude = cr.getString(cr.getColumnIndex("latitude"));
        md.longitude = cr.getString(cr.getColumnIndex("longitude"));
        md.trip_id = String.valueOf(cr.getInt(cr.getColumnIndex("trip_id")));

        md.mushName = cr.getString(cr.getColumnIndex("nameMush"));
        Date d = new Date(Long.parseLong(cr.getString(cr.getColumnIndex("datetime"))));
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.GERMAN);

        md.dateFind = context.getResources().getString(R.string.marker_setup) + " " + dateFormat.format(d);
        // n and t always start with their label, so they are never empty and the newline is always
        // added.
        if (n.equals("") == false)
            n = "\n" + n;

        if (t.equals("") == false)
            t = "\n" + t;

        final String snippet = md.dateFind + n + t + "\n" + (md.notes == null ? "" : md.notes);
        md.notes = snippet;
        return md;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The dialogs are dismissed here so they are not left attached to a window that is being
        // destroyed. The tile download dialog's max and progress are saved so it can be rebuilt.
        if (pgDownloadTiles != null) {
            outState.putBoolean("pgDownloadTilesShowing", pgDownloadTiles.isShowing());
            if (pgDownloadTiles.isShowing()) {
                outState.putInt("pgDownloadTiles_Max", pgDownloadTiles.getMax());
                outState.putInt("pgDownloadTiles_Progress", pgDownloadTiles.getProgress());
                pgDownloadTiles.dismiss();
            }
        }

        outState.putBoolean("pgIsShowing", pg.isShowing());
        if (pg.isShowing()) {
            pg.dismiss();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Recreate the tile download progress dialog if it was showing when the state was saved

        if (savedInstanceState.getBoolean("pgDownloadTilesShowing", false)) {
            // The tile dialog is recreated for the new activity with its saved max and progress.
            // Cancelling only closes it.
            pgDownloadTiles = new ProgressDialog(this);
            pgDownloadTiles.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pgDownloadTiles.setMax(savedInstanceState.getInt("pgDownloadTiles_Max"));
            pgDownloadTiles.setCanceledOnTouchOutside(true);
            pgDownloadTiles.setCancelable(true);
            pgDownloadTiles.setProgress(savedInstanceState.getInt("pgDownloadTiles_Progress"));
            pgDownloadTiles.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }

            });

            pgDownloadTiles.setMessage(getString(R.string.download_tiles));
            pgDownloadTiles.show();
        }

        // pg is static and survives recreation, so it is shown again rather than rebuilt.
        final Boolean fl = savedInstanceState.getBoolean("pgIsShowing", false);
        if (fl) {
            pg.show();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("InflateParams")
    public void MarkersIsShowed(HashMap<String, FragmentMapGoogle.MushForToolBar> mushes) {
        filterIsPresent = false;
        findViewById(R.id.initText).setVisibility(View.INVISIBLE);
        ((ViewGroup) findViewById(R.id.bottom_bar)).removeAllViews();

        for (String key : mushes.keySet()) {
            FragmentMapGoogle.MushForToolBar mush = mushes.get(key);

            // add buttons
            MushFilter mf = MainActivity.mushesFilters.get(mush.icon_id.toString() + "-" + mush.color.toString());
            if (mf != null) {
                mush.isMainFilter = mf.isMainFilter;
                // A value of -1 means that bound is unset, so the button keeps its own range.
                if (mf.maxNumber != -1)
                    mush.numberParamTo = mf.maxNumber;
                if (mf.minNumber != -1)
                    mush.numberParamFrom = mf.minNumber;
                mush.numberParamFromButtonPosition = mf.numberParamFromButtonPosition;
                mush.numberParamToButtonPosition = mf.numberParamToButtonPosition;
            }

            final LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.bottom_button, null);
            final ImageView v = (ImageView) l.getChildAt(0);

            HashMap<String, ArrayList<FragmentMapGoogle.MushParam>> list = null;
            ArrayList<String> textParams = new ArrayList<String>();
            LayerDrawable ld;

            currMapFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
            if (currMapFragment instanceof FragmentMapGoogle) {
                // Without the map fragment there are no parameters to list. The activity finishes,
                // and setInfoData is skipped.
                if (fragMapGoogle == null) {
                    finish();
                    return;
                }
                list = fragMapGoogle.getListParams();
            }

            ArrayList<FragmentMapGoogle.MushParam> list1 = null;
            list1 = list.get(mush.icon_id.toString() + "-" + mush.color.toString());

            // get Text parameters
            for (FragmentMapGoogle.MushParam m : list1) {
                // Adds each distinct text value once. It starts checked only if the saved filter
                // contains it; otherwise isChecked keeps its default of false.
                if (textParams.indexOf(m.textParamValue) == -1) {
                    textParams.add(m.textParamValue);

                    TextParamButton t = new TextParamButton();
                    if (mf != null) {
                        if (mf.textParams.indexOf(m.textParamValue) >= 0)
                            t.isChecked = true;
                    } else
                        t.isChecked = false;
                    t.paramValue = m.textParamValue;
                    t.parentFilterButton = v;
                    mush.textParams.put(m.textParamValue, t);
                }
            }
            Collections.sort(textParams);
            int intColor = mush.color;
            v.setTag(mush);
            // Buttons are identified by the absolute value of icon_id + color. Different pairs
            // with the same sum get the same id.
            v.setId(Math.abs(mush.icon_id + mush.color));
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            l.removeAllViews();
            // getDrawable(1) and getDrawable(2) below are layer positions, so they assume layer_2
            // and layer_3 are the second and third layers of this drawable.
            ld = (LayerDrawable) getResources().getDrawable(R.drawable.bottom_toolbar_item_marker);

            int drawableResourceId = this.getResources().getIdentifier("mush" + mush.icon_id.toString() + "_toolbar", "drawable", this.getPackageName());
            Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableResourceId);
            Bitmap newBitmap = Utils.changeColor2(bm, intColor);
            ld.setDrawableByLayerId(R.id.layer_1, new BitmapDrawable(null, newBitmap));

            bm = BitmapFactory.decodeResource(getResources(), R.drawable.marker_exclude);
            newBitmap = Utils.changeColor2(bm, intColor);
            ld.setDrawableByLayerId(R.id.layer_2, new BitmapDrawable(null, newBitmap));


            bm = BitmapFactory.decodeResource(getResources(), R.drawable.marker_param_filter_present_red);
            Utils.changeColor2(bm, intColor);
            ld.setDrawableByLayerId(R.id.layer_3, new BitmapDrawable(null, bm));

            // Alpha 255 shows an overlay and 0 hides it. Either filter kind marks filterIsPresent,
            // and that drives the overlay on btFilter.
            if (isMainFilter(mush)) {
                ld.getDrawable(1).setAlpha(255);
                filterIsPresent = true;
            } else
                ld.getDrawable(1).setAlpha(0);


            if (isPartialFilter(mush)) {
                ld.getDrawable(2).setAlpha(255);
                filterIsPresent = true;
            } else
                ld.getDrawable(2).setAlpha(0);

            v.setImageDrawable(ld);
            ((ViewGroup) findViewById(R.id.bottom_bar)).addView(v);
        }

        if (btFilter.getDrawable() instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) btFilter.getDrawable();
            if (filterIsPresent)
                ld.getDrawable(1).setAlpha(255);
            else
                ld.getDrawable(1).setAlpha(0);
        }
        findViewById(R.id.fragmentMap).setVisibility(View.VISIBLE);

        setInfoData(this);
    }

    /**
     * Returns false when the pair has no saved filter entry.
     */
    public Boolean isMainFilter(FragmentMapGoogle.MushForToolBar mush) {
        final MushFilter mf = MainActivity.mushesFilters.get(mush.icon_id.toString() + "-" + mush.color.toString());
        Boolean res = false;
        if (mf != null)
            res = mf.isMainFilter;
        return res;
    }

}
