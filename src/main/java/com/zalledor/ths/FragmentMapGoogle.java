/*
 * Displays the app's stored trips on a Google map fragment and lets the user inspect and edit
 * them: trip tracks from SQLite become polylines, finds and user-placed custom markers become
 * markers whose data sits in mushData keyed by Marker, and KMZ ground overlays or local and URL
 * tile sets become overlays recorded in the static externalMaps. onCreateView builds the MapView
 * and restyles its built-in buttons. onActivityCreated opens dbH, fills MapActivity's trip lists
 * and draws the selected trips through ShowUserTrack and then ShowMushTrack, and onResume
 * reapplies preferences on each return. Marker, info-window and map clicks drive the info window,
 * photo viewing, action mode, grid-cell details and the external map editor. AnalizeTask lays a
 * cell grid over the track bounds off the UI thread, counts visible finds per cell and its
 * neighbours, and colours the cells that remain between two preference colours.
 */
package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Registers itself as the map's click, marker-click and info-window-click listener, and as a
 * MapInterface so callers can fetch the per-type find parameters through getListParams.
 */
public class FragmentMapGoogle extends Fragment implements
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, MapInterface, GoogleMap.OnMapClickListener {

    /**
     * Box of the drawn track points, or of the last camera view, or an all-zero box when neither
     * exists; set in onActivityCreated and used for the first camera move and as the origin of the
     * analysis grid.
     */
    LatLngBounds bounds;
    
    /**
     * Visible region after each camera move once the first fit is done; ShowUserTrack falls back
     * on it when the selected trips have no track points, so the view is kept across redraws and
     * fragment instances.
     */
    public static LatLngBounds lastCameraBounds =  null;
    
    /**
     * Markers added by putKmlMarker; ShowKmlMarkers removes them all before reopening the saved
     * KML files, so they are not drawn twice.
     */
    public static ArrayList<Marker> kmlMarkers = new ArrayList<Marker>();
    
    /**
     * Live fragment for static callers such as removeHomeMarker; set in onResume only when a map
     * exists and cleared in onSaveInstanceState.
     */
    public static FragmentMapGoogle sharedActivity = null;
    
    /**
     * External maps by name: KMZ entries hold a groundOverlay, local tile maps a tileOverlay;
     * ShowMushTrack redraws every entry, and onMapClick edits or deletes them.
     */
    public static HashMap<String, ExternalMapData> externalMaps = new HashMap<String, ExternalMapData>();

    /**
     * Null when MapsInitializer fails in onCreateView; onResume and onActivityCreated test this
     * before using the map.
     */
    public GoogleMap map;

    SupportMapFragment mapFragment;

    private MapView mapView;
    
    /**
     * Pixel size of the last find icon built in ShowMushTrack, before scaling; onResume rescales
     * every find icon from these two values, so all find icons are treated as one size.
     */
    int originalMarkerWidth,originalMarkerHeight;
    final int DIALOG_LIST_TRIPS = 1;
    
    
    /**
     * External maps whose bounds contain the last map click; rebuilt on each click and read by the
     * edit dialog's listeners.
     */
    ArrayList<ExternalMapData> al = new ArrayList<ExternalMapData>();
    
    /**
     * Name of the map shown in the edit dialog; Delete removes the externalMaps entry under this
     * name.
     */
    String currentExternalMapName;
    
    /**
     * Index into al of the map shown in the edit dialog; the seek bars write opacity and zIndex
     * into this element.
     */
    int currentExternalMapIndex;
    
    View selectExternalDialog = null;

    /**
     * The single overlay drawn from a tile URL; it is not kept in externalMaps, and each URL call
     * to addMapFromTiles replaces it.
     */
    private TileOverlay externalMapTileOverlay =  null;
    
    /**
     * Settings and overlay of one external map; exactly one of groundOverlay (KMZ) or tileOverlay
     * (local tiles) is set by the code that creates it.
     */
    class ExternalMapData
    {
    	public GroundOverlay groundOverlay;	
    	public TileOverlay tileOverlay;
    	/**
    	 * Opacity on a 0..255 scale: ground overlays get transparency opacity/255.0 (128 gives
    	 * about 0.502), tile overlays pass it to GoogleTileProvider; new tile maps start at 75.
    	 */
    	public int opacity;
    	/**
    	 * Camera zoom used to recentre on the map when it is opened again while already in
    	 * externalMaps.
    	 */
    	public int zoom;
    	public LatLngBounds bounds;
    	public String name;
    	public int zIndex;
    }

    public FragmentMapGoogle() {
        // Empty constructor required for fragment subclasses
    }


    /**
     * Marker of the last find or custom-marker click; deleteLastClickedMarker,
     * updateLastClickedMarkerNotes and getLastClickedMarkerData all act on it.
     */
    public Marker lastClickedMarker = null;
    public Marker homeMarker = null;

    /**
     * Outline polygon and extra lines of the analysis, added from AnalizeTask.onProgressUpdate and
     * removed by hideAnalizeGrid.
     */
    public Polygon mainPolygon = null;
    public ArrayList<Polyline> polylines = new ArrayList<Polyline>();

    /**
     * Analysis grid indexed [column][row]; null means no grid is shown, and StartAnalizeTask uses
     * that to toggle; single cells are null when dropped by the analysis.
     */
    public Cell polygons[][] = null;

    /**
     * Grid dimensions; every grid loop is bounded by these, and hideAnalizeGrid sets them to 0 so
     * the loops run zero times once polygons is null.
     */
    public int count_cell_x = 0;
    public int count_cell_y = 0;


    /**
     * Range of neighbour counts over the kept cells, reset in doInBackground; the difference
     * scales the cell colours.
     */
    int minCellCountMushes = 9999999;
    int maxCellCountMushes = 0;

    /**
     * Whether the clicked marker's info window was open when state was saved, so onResume can
     * reopen it.
     */
    Boolean isInfoWindowShown = false;

    AnalizeTask analyzeTask = null;


    /**
     * Start and end colours of the analysis scale, loaded from preferences in onResume.
     */
    int analizeColorBegin = 0;
    int analizeColorEnd = 0;


    /**
     * Id of the newest trip by date_start; its track is drawn red and wider in ShowUserTrack.
     */
    String lastTripID = "-1";
    
    Polyline homePolyline = null;
    
    /**
     * Inflates the layout, starts the MapView, applies map type and button preferences, restyles
     * the built-in zoom and location buttons, sets up the long-press marker dialog and reads the
     * marker scale.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View v = inflater.inflate(
                R.layout.fragment_map_google, container, false);
        
        // The MapView must receive onCreate before its map is fetched; getMap returns the map
        // synchronously.
        mapView = (MapView) v.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        map.setOnMapClickListener(this);
        map.getUiSettings().setMapToolbarEnabled(false);
        
        // One progress dialog serves every analysis run; cancelling it by back or an outside touch
        // cancels the running AnalizeTask.
        pg = new ProgressDialog(getActivity());
		pg.setMessage(getString(R.string.analize_process));
		pg.setIndeterminate(true);
		pg.setCanceledOnTouchOutside(true);
		pg.setCancelable(true);
        
		pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if ((analyzeTask!=null) && (analyzeTask.getStatus()==AsyncTask.Status.RUNNING))
				{
					analyzeTask.cancel(true);
				}
			}
		});
		
		
		

        // The preference is stored as a string; 2, 3 and 4 pick satellite, terrain and hybrid, and
        // any other value leaves the map's default type.
        switch (Integer.valueOf(sp.getString("map_types", "4"))) {
            case 2:
                // Sets the map type to be "satellite"
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 3:
                // Sets the map type to be "terrain"
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                // Sets the map type to be "hybrid"
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }


        // Cast before multiplying, so with density 2.75 the right margin below is 2*10 = 20 px.
        float density = getActivity().getResources().getDisplayMetrics().density;
        
        
        Boolean show_zoom = sp.getBoolean("show_zoom", true);
        Boolean show_my_location = sp.getBoolean("show_my_location", true);
        map.getUiSettings().setZoomControlsEnabled(show_zoom);
        map.getUiSettings().setMyLocationButtonEnabled(show_my_location);
        map.getUiSettings().setAllGesturesEnabled(true);
        map.setMyLocationEnabled(show_my_location);

        // Portrait uses larger offsets because the screen is taller.
        Boolean isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Finds the built-in controls by numeric view id: the parent of the first view with id 1
        // holds the zoom control (id 1) and the location button (id 2). The zoom control is cast
        // to LinearLayout with plus and minus as children 0 and 1; another internal layout would
        // make these lookups or casts throw.
        View zoomButton = (View) mapView.findViewById(1).getParent();
        zoomButton = zoomButton.findViewById(1);
        
        
        View plus = ((LinearLayout)zoomButton).getChildAt(0);
        View minus = ((LinearLayout)zoomButton).getChildAt(1);

        // The built-in icon is cleared so only the app's background drawable shows.
        if (plus instanceof ImageView)        
        	((ImageView)plus).setImageDrawable(null);
        if (minus instanceof ImageView)        
        	((ImageView)minus).setImageDrawable(null);

        plus.setBackgroundDrawable(getResources().
                getDrawable(R.drawable.zoom_plus));
        // Sizes are raw pixels, not scaled by density.
        plus.getLayoutParams().width = 60;
        plus.getLayoutParams().height = 60;

        minus.setBackgroundDrawable(getResources().
                getDrawable(R.drawable.zoom_minus));
        minus.getLayoutParams().width = 60;
        minus.getLayoutParams().height = 60;
        
        
        // Moves the zoom control up from the bottom edge: 300 or 200 times the truncated density.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
        rlp.setMargins(0,
                0,
                (int) density * 10,
                isPortrait ? (int) density * 300 : (int) density * 200);
        zoomButton.setLayoutParams(rlp);
        
       
        
        

        // Same parent lookup as for the zoom control, here taking the location button with view id
        // 2.
        View locationButton = (View) mapView.findViewById(1).getParent();
        locationButton = locationButton.findViewById(2);

        View my_location = locationButton;

        my_location.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_location));
        if (my_location instanceof ImageView)        	
        	((ImageView)my_location).setImageDrawable(null);        	
       
        
        my_location.getLayoutParams().width=60;
        my_location.getLayoutParams().height=60;
        
        RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
        // Pushes the location button down from the top: 100 or 60 times the truncated density.
        rlp1.setMargins(0, isPortrait ? (int) density * 100 : (int) density * 60, (int) density * 10, 0);
        locationButton.setLayoutParams(rlp1);

        
        
        
        // Long press asks for a note and, on Save, stores a custom marker row and draws it at
        // once; Cancel stores nothing. Any open info window and action mode are closed first so
        // they do not refer to the old selection.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {            
            @Override
            public void onMapLongClick(LatLng longPressPoint) {
                final EditText ed = new EditText(getActivity());
                final LatLng ll = longPressPoint;
                hideInfoWindow();
                if (((MapActivity) getActivity()).actionMode != null)
                    ((MapActivity) getActivity()).actionMode.finish();
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.setup_marker))
                        .setMessage(getString(R.string.enter_cutom_marker_text))
                        .setView(ed)
                        .setPositiveButton(getString(R.string.save),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        DBHelper dbH = new DBHelper(getActivity());
                                        SQLiteDatabase db = dbH.getWritableDatabase();
                                        ContentValues cv = new ContentValues();
                                        
                                        // Stored as epoch milliseconds; ShowMushTrack reads it
                                        // back with Long.parseLong.
                                        cv.put("datetime", Calendar.getInstance().getTime().getTime());
                                        cv.put("latitude", ll.latitude);
                                        cv.put("longitude", ll.longitude);
                                        cv.put("notes", ed.getText().toString());
                                        // The returned row id becomes the marker's id, used later
                                        // to delete the row and to find photos named "c_<id>.".
                                        long dbID = db.insert("custom_markers", null, cv);
                                        db.close();
                                        dbH.close();

                                        LatLng point = new LatLng(ll.latitude, ll.longitude);
                                        SharedPreferences sp =
                                                PreferenceManager.getDefaultSharedPreferences(getActivity());
                                        // Same colour preference and recolouring as ShowMushTrack
                                        // and onResume, so new and reloaded custom markers look
                                        // the same.
                                        int customMarkerColor = sp.getInt("customMarkerColor", Color.YELLOW);
                                        Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.markers);
                                        Bitmap newBitmap = Utils.changeColor2(baseBitmap, customMarkerColor);
                                        MarkerOptions mo = new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromBitmap(newBitmap))
                                        .anchor(0.5f, 1.0f)
                                        .position(point);


                                        Marker mk = map.addMarker(mo);


                                        // Marks the entry as custom so snippets, filters, analysis
                                        // and deletion treat it apart from finds.
                                        MushData md = new MushData();
                                        md.id = (int) dbID;
                                        md.isCustomMarker = true;
                                        md.notes = ed.getText().toString();
                                        // kk is the hour of day 1..24, so midnight prints as 24;
                                        // the newline is stripped again when onMarkerClick builds
                                        // the snippet.
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  \nkk:mm:ss", Locale.GERMAN);
                                                                                		                	
                                    	md.dateFind = getResources().getString(R.string.marker_setup) + " " + dateFormat.format(Calendar.getInstance().getTime())+"\n";

                                        mushData.put(mk, md);
                                        
                                        
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();


            }
        });

        // On failure map is set to null, which sends onResume and onActivityCreated down their
        // no-map paths.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            map = null;
            e.printStackTrace();
        }

        // Marker size in percent of the original icon, stored as a string.
        marker_scale = Integer.valueOf(sp.getString("marker_scale", "100"));

        return v;
    }

    /**
     * Reloads every preference on each resume so changes made in settings take effect, rescales
     * and recolours markers, reopens the info window and redraws the home marker.
     */
    public void onResume() {
        // Without a map (no Google Play services) onActivityCreated has shown the message: only
        // the MapView gets its call, and no caller reaches this fragment through sharedActivity.
        if (map == null) {
            mapView.onResume();
            super.onResume();
            return;
        }
        // Published only here, after the null-map check, so static callers reach a fragment with a
        // working map.
        sharedActivity=this;
    	SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        Boolean show_zoom = sp.getBoolean("show_zoom", true);
        Boolean show_my_location = sp.getBoolean("show_my_location", true);
        map.getUiSettings().setZoomControlsEnabled(show_zoom);
        map.getUiSettings().setMyLocationButtonEnabled(show_my_location);
        map.setMyLocationEnabled(show_my_location);

        // Analysis settings are kept as strings and parsed each time; defaults are 7, 2, 80 and 5.
        cell_size = Double.valueOf(sp.getString("cell_size", "7"));
        look_width = Double.valueOf(sp.getString("look_width", "2"));
        look_percent = Double.valueOf(sp.getString("look_percent", "80"));
        look_count = Double.valueOf(sp.getString("look_count", "5"));

        analizeColorBegin = sp.getInt("analizeColorBegin", Color.YELLOW);
        analizeColorEnd = sp.getInt("analizeColorEnd", Color.GREEN);

        marker_scale = Integer.valueOf(sp.getString("marker_scale", "100"));

        int map_types = Integer.valueOf(sp.getString("map_types", "4"));
        switch (map_types) {
            case 2:
                // Sets the map type to be "satellite"
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 3:
                // Sets the map type to be "terrain"
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                // Sets the map type to be "hybrid"
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }

        // Find icons are rebuilt from the unscaled bitmap kept in MushData, not from the current
        // icon, so repeated scale changes do not compound.
        if (MainActivity.showMushTrack) {
            for (Marker mk : mushData.keySet()) {
                MushData md = mushData.get(mk);
                if (!md.isCustomMarker) {
                    Bitmap original = md.originalMarkerIcon;
                    // Integer arithmetic runs before Math.round: 45 * 150 / 100 gives 67, not
                    // 67.5.
                    Bitmap newBitmap = Bitmap.createScaledBitmap(
                            original,
                            Math.round(originalMarkerWidth * marker_scale / 100),
                            Math.round(originalMarkerHeight * marker_scale / 100),
                            false);
                    mk.setIcon(BitmapDescriptorFactory.fromBitmap(newBitmap));
                }
            }
        }
        // The MapView is resumed before the info window is reopened on the marker.
        mapView.onResume();
        if ((lastClickedMarker!=null) && isInfoWindowShown)
            lastClickedMarker.showInfoWindow();
        
        // Replaces the home marker and, when a home location exists, moves the camera to it at
        // zoom 15.
        setUpHomeMarker(getActivity());
        // Custom markers are recoloured to the current preference colour.
        for (Marker mk:mushData.keySet()) {
        	MushData md = mushData.get(mk);
        	if (md.isCustomMarker) {
        		int customMarkerColor = sp.getInt("customMarkerColor", Color.YELLOW);
        		Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.markers);
        		Bitmap newBitmap = Utils.changeColor2(baseBitmap, customMarkerColor);
        		mk.setIcon(BitmapDescriptorFactory.fromBitmap(newBitmap));
        	}        		
        }
        super.onResume();
    }

    /**
     * The MapView needs each host lifecycle call forwarded to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    
    @Override
    public void onStart() {
        super.onStart();
        
    }

    /**
     * Opened in onActivityCreated; ShowUserTrack and ShowMushTrack read through it, so they must
     * not run before that.
     */
    DBHelper dbH = null;

    @SuppressLint("UseSparseArrays")
    HashMap<Integer, UserTrack> userTracks = new HashMap<Integer, UserTrack>();

    @SuppressLint("UseSparseArrays")
    public HashMap<Marker, MushData> mushData = new HashMap<Marker, MushData>();

    /**
     * Analysis settings loaded in onResume: cell_size is the cell side, look_width and
     * look_percent decide when a cell counts as already walked.
     */
    double cell_size = 0;
    double look_width = 0;
    double look_percent = 0;
    double look_count = 0;

    /**
     * Per find type, keyed "icon_id-backgroundColor", the number and text attributes of each find;
     * rebuilt by ShowMushTrack.
     */
    HashMap<String, ArrayList<MushParam>> mushParamList = new HashMap<String, ArrayList<MushParam>>();

    int marker_scale = 100;


    
    /**
     * Clears sharedActivity so static callers stop reaching this fragment, and records the info
     * window and progress dialog state for the next instance.
     */
    public void onSaveInstanceState(Bundle outState) {
        sharedActivity=null;
        if (lastClickedMarker != null)
            isInfoWindowShown = lastClickedMarker.isInfoWindowShown();
        // onActivityCreated reads this flag and shows the dialog again.
        if (pg.isShowing())
        	outState.putBoolean("pg_isShowing", true);
        super.onSaveInstanceState(outState);
    }
    
    DialogInterface.OnClickListener mushParametrsClickListener = new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }

    };
    
	/**
	 * Sets listeners, picks the trips to draw, rebuilds MapActivity's trip lists, draws tracks,
	 * finds, external maps and KML markers, then fits the camera once the map first reports a
	 * camera position.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reopens the progress dialog if an analysis was running when state was saved.
		if ((savedInstanceState!=null) && (savedInstanceState.getBoolean("pg_isShowing", false)))
			pg.show();
		
		// Stops when the host has no map fragment in its layout; MapActivity is reached through
		// its static sharedMapActivity.
		Fragment f = MapActivity.sharedMapActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
		if (f==null) return;
		// Without a map the user gets a message and nothing is drawn.
		if (map == null) {
			Toast.makeText(getActivity(),
					getString(R.string.can_not_view_map),
					Toast.LENGTH_LONG).show();
			return;
		}
		map.setOnMarkerClickListener(this);
		map.setInfoWindowAdapter(new GoogleMarkerInfoWindowsAdapter(getActivity()
				.getLayoutInflater(), getActivity(), this));;
		map.setOnInfoWindowClickListener(this);

		// здесь получим путь последней записи маршрута и отобразим его . цветами
		String tr_ids;
		dbH = new DBHelper(getActivity());
		// trackIds is a comma-separated list of trip ids; when empty only the newest trip is
		// shown. lastTripID is set to the newest trip in both branches.
		tr_ids = MainActivity.trackIds;
		SQLiteDatabase db = dbH.getReadableDatabase();
		Cursor c;
		if ((tr_ids == null) || (tr_ids.equals(""))) {
			c = db.rawQuery(
					"select id from list_trips order by date_start desc limit 1",
					null);
			if (c.moveToFirst()) {
				lastTripID = c.getString(c.getColumnIndex("id"));
				tr_ids = c.getString(c.getColumnIndex("id"));
			}
		} else {
			c = db.rawQuery(
					"select id from list_trips order by date_start desc limit 1",
					null);
			if (c.moveToFirst()) {
				lastTripID = c.getString(c.getColumnIndex("id"));
			}
			
		}
		
		if (tr_ids==null) tr_ids="";
			
	
		// For "12,15" this gives {"12","15"}; an empty string gives {""}, which matches no trip id
		// below.
		String[] ids = tr_ids.split(",");

		
		
		if (c != null)
			c.close();

		// Rebuilds MapActivity's three parallel lists, newest trip first: ids, labels and whether
		// each trip is shown; the same index refers to one trip in all three.
		c = db.rawQuery("select * from list_trips order by date_start desc", null);
		((MapActivity) getActivity()).chkdListTrips.clear();
		((MapActivity) getActivity()).listTripsId.clear();
		((MapActivity) getActivity()).listTrips.clear();
		if (c.moveToFirst()) {
			do {
				// date_start and date_end are stored as epoch milliseconds in text; a null
				// date_end leaves the label's end time empty.
				Date d1 = new Date(Long.parseLong(c.getString(c
						.getColumnIndex("date_start"))));
				Date d2 = null;
				if (c.getString(c.getColumnIndex("date_end")) != null) {
					d2 = new Date(Long.parseLong(c.getString(c
							.getColumnIndex("date_end"))));
				}

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"dd.MM.yyyy  kk:mm:ss", Locale.GERMAN);
				SimpleDateFormat dateFormat2 = new SimpleDateFormat("kk:mm:ss",
						Locale.GERMAN);
				Boolean flag_is_display = false;
				for (int i = 0; i < ids.length; i++) {
					if (ids[i].equals(c.getString(c.getColumnIndex("id")))) {
						flag_is_display = true;
						break;
					}
				}
				// Label is the full start date and time, a dash, and only the end time.
				String _to = "";
				if (d2 != null)
					_to = dateFormat2.format(d2);
				((MapActivity) getActivity()).listTripsId.add(c.getInt(c
						.getColumnIndex("id")));
				((MapActivity) getActivity()).listTrips
						.add(dateFormat.format(d1) + "-" + _to);
				((MapActivity) getActivity()).chkdListTrips
						.add(flag_is_display);

			} while (c.moveToNext());
		}

		if (c != null)
			c.close();
		db.close();
		// "-1" stands for no trip: it splits to one id that no row has, so nothing is drawn, and
		// it is written back as the current selection.
		if (tr_ids.equals(""))
			tr_ids = "-1";
		MainActivity.trackIds = tr_ids;
		// Tracks are drawn first because their bounds decide the first camera position; finds
		// follow.
		bounds = ShowUserTrack(tr_ids, MainActivity.showUserTrack);
		ShowMushTrack(tr_ids, MainActivity.showMushTrack);

        if (!MapActivity.externalMapUrl.equals(""))
        	addMapFromTiles(MapActivity.externalMapUrl, true, MapActivity.externalMapData);
        
        ShowKmlMarkers();
		// The first camera change fits the view, and the listener then replaces itself with one
		// that records the visible region and refreshes MapActivity's info. newLatLngBounds needs
		// the map laid out, which is the case by its first camera change.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // An all-zero box means no track points and no saved view, so the whole world is
                // shown at zoom 2.
                if (bounds.northeast.latitude == 0 && bounds.northeast.longitude == 0) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 2));
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                }
                map.setOnCameraChangeListener(null);
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                    @Override
                    public void onCameraChange(CameraPosition position) {
                    	lastCameraBounds = map.getProjection().getVisibleRegion().latLngBounds;
                    	MapActivity.setInfoData((MapActivity)getActivity());                    	
                    }
                });
            }
        });
		
		

	}
	
	
	/**
	 * Removes the KML markers from the map and reopens each file listed in saved_state, so markers
	 * are not added twice.
	 */
	public void ShowKmlMarkers() { //and remove old
    	for (Marker m:kmlMarkers)
    		m.remove();    	
    	kmlMarkers.clear();
        
    	String files_on_the_map="";
        DBHelper dbH = new DBHelper(getActivity());
        SQLiteDatabase db = dbH.getReadableDatabase();
        // Only the first row is read; the column holds file names relative to homeDir, separated
        // by commas.
        Cursor c = db.rawQuery("select kml_files from saved_state", null);
        if (c.moveToFirst()) {
        	files_on_the_map=c.getString(0);        	
        }
        c.close();
        db.close();
        dbH.close();
	    String[] arr = files_on_the_map.split(",");
	                   	
	    for (int i=0; i<arr.length; i++)
	    {
	    	String kmlFileName = MainActivity.homeDir+arr[i];
	    	// Empty names, such as from an empty column, are skipped.
	    	if (!arr[i].equals(""))
	    		MapActivity.OpenKML(getActivity(), kmlFileName, false);	    		
	    }
	    
	}

    /**
     * Redraws external maps, custom markers and the finds of the given trips, rebuilds
     * mushParamList and the filter list, applies the saved filters and reports the find types
     * shown to MapActivity.
     */
    public void ShowMushTrack(String tr_ids, Boolean show) {
    	// The home line is drawn 2000 ms later; showHomeLine draws nothing while
    	// map.getMyLocation() is null.
    	if (MapActivity.showHomeLine)
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                	showHomeLine(MapActivity.showHomeLine, false, getActivity());
                    MapActivity.setInfoData(MapActivity.sharedMapActivity);                	
                }
            }, 2000);
        mushParamList.clear();
        
    	// Each stored external map is drawn again with its saved opacity, zIndex and zoom. KMZ
    	// maps are re-extracted without the exists check or camera move, which puts a new entry
    	// under the same name; replacing a value for an existing key is not a structural change,
    	// so this values() loop continues.
    	for (ExternalMapData data:externalMaps.values())
        {
        	if (data.name.endsWith(".kmz")||data.name.endsWith(".KMZ"))
        	{
        		if (data.groundOverlay!=null)
        		{
        			data.groundOverlay.remove();
        			data.groundOverlay = null;
        		}
        		data.groundOverlay = extractKmzFile(data.name, data.opacity, data.zIndex, false, false, data.zoom);        		
       			
        	}
        	else
        	{
        		LocalTileMap local_map_data = GetLocalTileMapDirectory(data.name);
        		
        		// The new tile overlay is added before the old one is removed, and the entry is
        		// updated with it.
        		TileOverlay ov = map.addTileOverlay(new TileOverlayOptions().
					    zIndex(data.zIndex)
					    .tileProvider(
					    		new GoogleTileProvider(256, 256,
					    				local_map_data,
					    				data.opacity)));
        		data.tileOverlay.remove();
        		data.tileOverlay = ov;
        		externalMaps.put(data.name, data);
        	}
        }
                
        // One entry per distinct find type among the shown finds, later passed to MarkersIsShowed
        // for the toolbar.
        HashMap<String, MushForToolBar> allTypeMushes = new HashMap<String, MushForToolBar>();

        // Every marker of a previous call is removed, so redraws do not stack markers.
        for (Marker ms:mushData.keySet())
            ms.remove();
        mushData.clear();

        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        // One recoloured bitmap serves all custom markers.
        int customMarkerColor = sp.getInt("customMarkerColor", Color.YELLOW);
        Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.markers);
        Bitmap newBitmap = Utils.changeColor2(baseBitmap, customMarkerColor);
        
        SQLiteDatabase db = dbH.getReadableDatabase();
        // Custom markers are loaded whatever trips are selected; their visibility follows
        // MainActivity.isCustomMarkersVisible.
        Cursor c = db.query("custom_markers", null, null, null, null, null, null);
        if (c.moveToFirst())

        {
            do {

                LatLng point = new LatLng(c.getDouble(c.getColumnIndex("latitude")),
                                          c.getDouble(c.getColumnIndex("longitude")));

                MarkerOptions mo = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(newBitmap))
                        .anchor(0.5f, 1.0f)
                        .position(point);


                Marker mk = map.addMarker(mo);


                MushData md = new MushData();
                md.id = c.getInt(c.getColumnIndex("id"));
                md.isCustomMarker = true;
                md.notes = c.getString(c.getColumnIndex("notes"));
                Date d = new Date(Long.parseLong(c.getString(c.getColumnIndex("datetime"))));
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  \nkk:mm:ss", Locale.GERMAN);
            	md.dateFind = getResources().getString(R.string.marker_setup) + " " + dateFormat.format(d)+"\n";
                
                mushData.put(mk, md);
                mk.setVisible(MainActivity.isCustomMarkersVisible);
                
                
                
            } while (c.moveToNext());
        }
        c.close();

        // An empty id list loads no finds; "-1" loads none either, as no row has that trip id.
        String[] arr;
        if (tr_ids.equals("")) 
        	arr = new String[0]; 
        else 
        	arr = tr_ids.split(",");

        for (int i = 0; i < arr.length; i++)

        {
            // The id is parsed to an Integer before being joined into the where clause, so only a
            // number reaches the SQL text.
            Integer track_id = Integer.valueOf(arr[i]);

            Cursor c1 = db.query("mush_tracks", null, "trip_id=" + track_id.toString(), null, null, null, "latitude");
            if (c1.moveToFirst())

            {
            	
                do {

                    LatLng point = new LatLng(c1.getDouble(c1.getColumnIndex("latitude")),
                                              c1.getDouble(c1.getColumnIndex("longitude")));



                    // backgroundColor is an ARGB int; negative values are normal for opaque
                    // colours.
                    int intColor = c1.getInt(c1.getColumnIndex("backgroundColor"));

                    Integer icon_id = c1.getInt(c1.getColumnIndex("icon_id"));
                    // The icon drawable is found by name at run time: icon_id 3 looks up
                    // "mush3_marker".
                    int drawableResourceId = this.getResources().getIdentifier("mush" + icon_id.toString() + "_marker", "drawable", getActivity().getPackageName());
                    Bitmap baseBitmap1 = BitmapFactory.decodeResource(getResources(), drawableResourceId);
                    Bitmap newBitmap1 = Utils.changeColor2(baseBitmap1, intColor);

                    // Saved before scaling so onResume can rescale from the original size.
                    originalMarkerWidth = newBitmap1.getWidth();
                    originalMarkerHeight = newBitmap1.getHeight(); //for use in resize

                    // Integer arithmetic: with scale 150, a 45 px icon becomes 45 * 150 / 100 = 67
                    // px.
                    Bitmap markerBitmap = Bitmap.createScaledBitmap(
                            newBitmap1, 
                            Math.round(originalMarkerWidth * marker_scale / 100),
                            Math.round(originalMarkerHeight * marker_scale / 100),
                            false);

                    MarkerOptions mo = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                    .anchor(0.5f, 1.0f)
                    .position(point);


                    MushParam param = new MushParam();

                    param.trackID = track_id.toString();
                    // An empty column means the find has no such attribute.
                    param.existsNumberParam = !(c1.getString(c1.getColumnIndex("number_attribute"))).equals("");
                    param.existsTextParam = !(c1.getString(c1.getColumnIndex("text_attribute"))).equals("");
                    param.numberParamValue = c1.getString(c1.getColumnIndex("number_attribute"));
                    param.textParamValue = c1.getString(c1.getColumnIndex("text_attribute"));

                    // Key is icon id, dash, colour: icon 3 with Color.GREEN (-16711936) gives
                    // "3--16711936". The same key form is used for filters and toolbar entries, so
                    // they must stay in step.
                    if (mushParamList.containsKey(String.valueOf(c1.getInt(c1.getColumnIndex("icon_id"))) + "-" + String.valueOf(c1.getInt(c1.getColumnIndex("backgroundColor"))))) {
                        mushParamList.get(String.valueOf(c1.getInt(c1.getColumnIndex("icon_id"))) + "-" + String.valueOf(c1.getInt(c1.getColumnIndex("backgroundColor")))).add(param);
                    } else {
                        ArrayList<MushParam> prms = new ArrayList<MushParam>();
                        mushParamList.put(String.valueOf(c1.getInt(c1.getColumnIndex("icon_id"))) + "-" + String.valueOf(c1.getInt(c1.getColumnIndex("backgroundColor"))), prms);
                        mushParamList.get(String.valueOf(c1.getInt(c1.getColumnIndex("icon_id"))) + "-" + String.valueOf(c1.getInt(c1.getColumnIndex("backgroundColor")))).add(param);
                    }

                    Marker mrk = map.addMarker(mo);


                    MushData md = new MushData();
                    md.id = c1.getInt(c1.getColumnIndex("id"));
                    // The recoloured icon before scaling, used by onResume to rescale.
                    md.originalMarkerIcon = newBitmap1; 
                    		md.color = c1.getInt(c1.getColumnIndex("backgroundColor"));
                    md.icon_id = c1.getInt(c1.getColumnIndex("icon_id"));
                    md.mushName = c1.getString(c1.getColumnIndex("nameMush"));

                    md.notes = c1.getString(c1.getColumnIndex("notes"));
                    // Empty or null notes become one space, so notes is never empty;
                    // updateLastClickedMarkerNotes keeps the same rule.
                    md.notes = (md.notes==null)||(md.notes.equals(""))? " ":md.notes;
                    
                    // Attributes are set only when non-empty, so a null numberParametr or
                    // textParametr means none.
                    if (!(c1.getString(c1.getColumnIndex("number_attribute"))).equals("") && c1.getString(c1.getColumnIndex("number_attribute"))!=null)
                        md.numberParametr = c1.getString(c1.getColumnIndex("number_attribute"));

                    if (!(c1.getString(c1.getColumnIndex("text_attribute"))).equals("") && c1.getString(c1.getColumnIndex("text_attribute"))!=null)
                        md.textParametr = c1.getString(c1.getColumnIndex("text_attribute"));

                    // datetime is epoch milliseconds stored as text.
                    Date d = new Date(Long.parseLong(c1.getString(c1.getColumnIndex("datetime"))));
                    
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  \nkk:mm:ss", Locale.GERMAN);
                    md.dateFind = getResources().getString(R.string.marker_find) + " " + dateFormat.format(d);
                    mushData.put(mrk, md);

                    // The marker is drawn and then removed, but its data stays in mushData.
                    if (show == false) {                    	
                        mrk.remove();
                    } else {
                    	if (!md.isCustomMarker)
                    	{
	                        MushForToolBar m = new MushForToolBar();
	                        m.mushName = md.mushName;
	                        m.color = md.color;
	                        m.icon_id = md.icon_id;
	                        // Only the first find seen of each type is kept for the toolbar.
	                        if (!allTypeMushes.containsKey(m.icon_id.toString() + "-" + m.color.toString())) {
	                            allTypeMushes.put(m.icon_id.toString() + "-" + m.color.toString(), m);
	                        }
                    	}
                    }

                } while (c1.moveToNext());
            }
            c1.close();
        }
        db.close();
        //add all filters        
       	for (String key:allTypeMushes.keySet()) {    	       	   		
    		// A default filter is added for each type that has none yet; saved filters are kept.
    		MushFilter mfilter = new MushFilter();    		
    		if (!MainActivity.mushesFilters.containsKey(key))    			    			
    			MainActivity.mushesFilters.put(key,mfilter);
    	}

       	// Filters apply only to find markers. isMainFilter hides the whole type, -1 disables a
       	// number bound, and any text value listed in textParams hides the marker. A find without
       	// a number (numberParametr null) is not tested against the number bounds.
       	for (Marker m:mushData.keySet()) {
       		MushData data = mushData.get(m);
       		Boolean visible = true;
       		if (!data.isCustomMarker)
       		{
       			// Filter keys use the same "icon_id-color" form as mushParamList.
       			MushFilter mf = MainActivity.mushesFilters.get(data.icon_id.toString()+"-"+data.color.toString());
       			if (mf!=null)
       			{
       				if (mf.isMainFilter)
       					visible=false;
       				else
       				{
       					if (mf.minNumber!=-1 && data.numberParametr!=null)
       						visible = visible && (Integer.valueOf(data.numberParametr)>=mf.minNumber);
       					if (mf.maxNumber!=-1 && data.numberParametr!=null)
       						visible = visible && (Integer.valueOf(data.numberParametr)<=mf.maxNumber);
       					if (mf.textParams.size()>0)
       					{
       						visible = visible && (mf.textParams.indexOf(data.textParametr)==-1);
       					}
       				}
       			}
       			// Custom markers are skipped here; their visibility was set when they were loaded.
       			m.setVisible(visible);
       		}
       	}
       	
       	
        // Gives MapActivity the find types now on the map.
        MapActivity.sharedMapActivity.MarkersIsShowed(allTypeMushes);
        
    }
    /**
     * Draws one fixed pixel pattern in the given colour on a 16×16 ARGB bitmap; every pixel not
     * set keeps the transparent value a new bitmap starts with.
     */
    public Bitmap CreateMarkerBitMap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);

        bitmap.setPixel(7, 2, color);
        bitmap.setPixel(8, 2, color);
        bitmap.setPixel(9, 2, color);
        bitmap.setPixel(10, 2, color);

        bitmap.setPixel(6, 3, color);
        bitmap.setPixel(7, 3, color);
        bitmap.setPixel(8, 3, color);
        bitmap.setPixel(9, 3, color);
        bitmap.setPixel(10, 3, color);
        bitmap.setPixel(11, 3, color);

        bitmap.setPixel(5, 4, color);
        bitmap.setPixel(6, 4, color);
        bitmap.setPixel(7, 4, color);
        bitmap.setPixel(10, 4, color);
        bitmap.setPixel(11, 4, color);
        bitmap.setPixel(12, 4, color);

        bitmap.setPixel(5, 5, color);
        bitmap.setPixel(6, 5, color);
        bitmap.setPixel(7, 5, color);
        bitmap.setPixel(10, 5, color);
        bitmap.setPixel(11, 5, color);
        bitmap.setPixel(12, 5, color);

        bitmap.setPixel(5, 6, color);
        bitmap.setPixel(6, 6, color);
        bitmap.setPixel(7, 6, color);
        bitmap.setPixel(10, 6, color);
        bitmap.setPixel(11, 6, color);
        bitmap.setPixel(12, 6, color);

        bitmap.setPixel(6, 7, color);
        bitmap.setPixel(7, 7, color);
        bitmap.setPixel(8, 7, color);
        bitmap.setPixel(9, 7, color);
        bitmap.setPixel(10, 7, color);
        bitmap.setPixel(11, 7, color);

        bitmap.setPixel(6, 8, color);
        bitmap.setPixel(7, 8, color);
        bitmap.setPixel(8, 8, color);
        bitmap.setPixel(9, 8, color);
        bitmap.setPixel(10, 8, color);
        bitmap.setPixel(11, 8, color);

        bitmap.setPixel(7, 9, color);
        bitmap.setPixel(8, 9, color);
        bitmap.setPixel(9, 9, color);
        bitmap.setPixel(10, 9, color);

        bitmap.setPixel(7, 10, color);
        bitmap.setPixel(8, 10, color);
        bitmap.setPixel(9, 10, color);
        bitmap.setPixel(10, 10, color);

        bitmap.setPixel(8, 11, color);
        bitmap.setPixel(9, 11, color);

        bitmap.setPixel(8, 12, color);
        bitmap.setPixel(9, 12, color);

        bitmap.setPixel(8, 13, color);
        bitmap.setPixel(9, 13, color);

        bitmap.setPixel(8, 14, color);
        bitmap.setPixel(9, 14, color);
        return bitmap;
    }

    /**
     * Drawn trip: polyline is null when the trip has no points; the options are kept with it.
     */
    public class UserTrack {
        public Polyline polyline;
        public PolylineOptions polylineOptions;
    }

    /**
     * Number and text attribute of one find, grouped per type in mushParamList.
     */
    public class MushParam {
        public String trackID = "";

        public Boolean existsNumberParam = false;
        public Boolean existsTextParam = false;

        public String numberParamValue = "";
        public String textParamValue = "";

        public Boolean ignoreNumberParam = true;
        public Boolean ignoreTextParam = true;
    }

    /**
     * One find type on the toolbar and its filter state; views in the bottom bar carry it as their
     * tag.
     */
    public class MushForToolBar {
        public Integer color;
        public Integer icon_id;
        public String mushName;

        /**
         * -1 means no button position recorded.
         */
        public int buttonPosition = -1;
        public Boolean paramsBarIsVisible = false;

        public Boolean isMainFilter = false;
        /**
         * Text values of this type keyed by value; a checked button hides finds with that value in
         * OnMushesFilterChanged.
         */
        public HashMap<String, MapActivity.TextParamButton> textParams = new HashMap<String, MapActivity.TextParamButton>();

        /**
         * -1 means that number bound is off.
         */
        public int numberParamFrom = -1;
        public int numberParamFromButtonPosition = -1;
        public int numberParamTo = -1;
        public int numberParamToButtonPosition = -1;
    }

    /**
     * Removes all drawn tracks and draws the given trips. It returns the box around all their
     * points, else lastCameraBounds, else an all-zero box; it returns null only when tr_ids is
     * null.
     */
    public LatLngBounds ShowUserTrack(String tr_ids, Boolean show) {
        if (tr_ids != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            
            for (UserTrack track:userTracks.values())
            {
            	if (track.polyline!=null) track.polyline.remove();
            }
            
            userTracks.clear();

            // Uses dbH, so onActivityCreated must have run.
            SQLiteDatabase db = dbH.getReadableDatabase();
            String[] arr;

            // An empty list draws nothing and leaves pointsExists false.
            if (tr_ids.equals("")) arr = new String[0];
            else arr = tr_ids.split(",");

            Boolean pointsExists = false;
            for (int i = 0; i < arr.length; i++) {
                PolylineOptions op = new PolylineOptions()
                .geodesic(true);
                Integer track_id = Integer.valueOf(arr[i]);
                // Points come in id order, which is the order they were stored.
                Cursor c = db.query("user_tracks", null, "trip_id=" + track_id.toString(), null, null, null, "id");

                if (c.moveToFirst()) {
                    do {
                        LatLng point = new LatLng(c.getDouble(c.getColumnIndex("latitude")),
                                                  c.getDouble(c.getColumnIndex("longitude")));

                        pointsExists = true;
                        builder.include(point);
                        op.add(point);
                    } while (c.moveToNext());
                }
                c.close();

                int cl = Color.BLUE;
                float width = 2;
                // The newest trip is red with width 4; the rest are blue with width 2.
                if (track_id.toString().equals(lastTripID)) {
                    cl = Color.RED;
                    width = 4;
                }
                op.width(width).color(cl);
                
                UserTrack u = new UserTrack();
                u.polylineOptions = op;
                // A polyline is added only for trips with points, so polyline can be null.
                if (op.getPoints().size()!=0)
                	u.polyline = map.addPolyline(op);
                userTracks.put(track_id, u);

                // With show false the polyline is added then removed, while the entry stays in
                // userTracks.
                if (show == false) 
                {
                	if (u.polyline!=null) u.polyline.remove();                	
                }
            }
            db.close();

            // An all-zero box stands for no position; the camera listener in onActivityCreated
            // tests for it.
            LatLngBounds bounds = new LatLngBounds(new LatLng(0, 0), new LatLng(0, 0));
            if (pointsExists)                    
            	bounds = builder.build();
            else if (lastCameraBounds!=null)
            	bounds = lastCameraBounds;
            
            
            // Refreshes MapActivity's info after the tracks change.
            MapActivity.setInfoData(getActivity());
            return bounds;
        } else return null;
    }


    /**
     * Builds the snippet as comma-separated fields in a fixed order: date without newlines, number
     * label, text label, id, notes, then 1 plus latitude and longitude for custom markers or 0 for
     * find markers. The notes may hold commas (GoogleMarkerInfoWindowsAdapter finds the flag from the end).
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        // Only markers in mushData get a snippet. A KML marker has none there and opens its window
        // only when putKmlMarker gave it a snippet. For a find with id 7, number 5, no text and
        // blank notes the snippet is "<date>,<label>: 5 ,,7, ,0".
        MushData md = mushData.get(marker);
        if (md != null) {
            lastClickedMarker = marker;
            marker.setTitle(md.mushName);
            

            // Empty fields stay as placeholders so the fields keep their positions.
            String n = (md.numberParametr==null)?"":getString(R.string.number_parametr) + ": " + md.numberParametr; 
            String t = (md.textParametr==null)?"":getString(R.string.text_parametr) + ": " + md.textParametr;
            
            String snippet = md.dateFind.replace("\n", "") + "," + n + " " + "," 
            + t + "," + String.valueOf(md.id) + "," + md.notes;

            if (md.isCustomMarker) {
                snippet += ",1," + getString(R.string.latitude) + ": " + String.valueOf(marker.getPosition().latitude) + "," +
                getString(R.string.longitude) + ": " + String.valueOf(marker.getPosition().longitude);
            } else {
                snippet += ",0";
            }
            marker.setSnippet(snippet);
            marker.showInfoWindow();

            // Starts the action mode only once per selection. On API 11+ the close button has the
            // platform id "action_mode_close_button", otherwise the compat library id; its click
            // hides the info window and finishes the mode.
            if (((MapActivity) getActivity()).actionMode == null) {
                ((MapActivity) getActivity()).actionMode =
                        ((MapActivity) getActivity()).startActionMode(((MapActivity) getActivity()).actionModeCallback);

                int doneButtonId;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    doneButtonId =  Resources.getSystem().
                            getIdentifier("action_mode_close_button", "id", "android");
                } else {
                    doneButtonId = R.id.abs__action_mode_close_button;
                }

                View doneButton = getActivity().findViewById(doneButtonId);
                doneButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View clickedView) {
                        lastClickedMarker.hideInfoWindow();
                        ((MapActivity) getActivity()).actionMode.finish();
                    }
                });

            }

            // Taking a photo is offered only for custom markers.
            if (((MapActivity) getActivity()).miTakePhoto != null) {
                if (md.isCustomMarker)
                    ((MapActivity) getActivity()).miTakePhoto.setVisible(true);
                else
                    ((MapActivity) getActivity()).miTakePhoto.setVisible(false);
            }


        } else {
            if ((marker.getSnippet() != null) && (!marker.getSnippet().equals(""))) {
                marker.showInfoWindow();
            }
        }
        // Returning false lets the map run its default handling of the click as well.
        return false;
    }

    /**
     * Opens photos linked to the clicked marker from MainActivity.picturePath: several give a
     * chooser, one opens directly, none shows a message.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        final MushData md = mushData.get(marker);

        if (md != null) {
            // Custom markers' photos start with "c_"; finds' photos start with the bare id.
            final String s1 = md.isCustomMarker ? "c_" : "";
            File[] files = new File(MainActivity.picturePath).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String n = pathname.getName();

                    // Photos are matched by file name prefix: "c_<id>." for custom markers and
                    // "<id>_" for find markers. The "." and "_" keep id 12 from matching
                    // "c_123.jpg" or "123_x.jpg".
                    String fn = s1 + md.id.toString() + (s1.equals("") ? "_" : ".");
                    return (n.startsWith(fn));
                }
            });
            if (files.length > 0) {
                final File[] filesv = files;
                if (files.length != 1) {
                    // Files sort by path and all share one directory, so by name: "7_10.jpg" comes
                    // before "7_2.jpg".
                    Arrays.sort(files);
                    String[] filesName = new String[files.length];
                    for (int i = 0; i < files.length; i++)
                        filesName[i] = files[i].getName();

                    ArrayAdapter<String> adapter =
                            new ArrayAdapter<String>(getActivity(),
                                    android.R.layout.simple_list_item_1, filesName);

                    new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.view_image))
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            // Opens the photo through a file URI and lets the system choose an
                            // image viewer.
                            Uri uri = Uri.parse("file://" + filesv[which].getAbsolutePath());
                            intent.setDataAndType(uri, "image/*");
                            startActivity(intent);
                        }

                    }).show();

                } else {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("file://" + filesv[0].getAbsolutePath());
                    intent.setDataAndType(uri, "image/*");
                    startActivity(intent);
                }

            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.photo_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Applies the toolbar filters. Each view in the group is an ImageView tagged with a
     * MushForToolBar; each find is checked against every button of its type, so if two buttons
     * match, the later one decides. Finds matching no button keep their visibility.
     */
    public void OnMushesFilterChanged(ViewGroup view) {
    	// The analysis counted visible finds, so the grid is cleared once visibility may change.
    	hideAnalizeGrid();
        for (Marker m : mushData.keySet()) {
            if (!mushData.get(m).isCustomMarker)
            {
	            for (int i = 0; i < view.getChildCount(); i++) {
	                ImageView img = (ImageView) view.getChildAt(i);
	                MushForToolBar mush = (MushForToolBar) img.getTag();
	
	                // The main filter hides the whole type.
	                if (mush.isMainFilter) {
	                    if ((mushData.get(m).icon_id.toString() + "-" + mushData.get(m).color.toString()).equals(mush.icon_id.toString() + "-" + mush.color.toString())) {                                
	                        m.setVisible(false);                            
	                    }
	                } else {
	                    if ((mushData.get(m).icon_id.toString() + "-" + mushData.get(m).color.toString()).equals(mush.icon_id.toString() + "-" + mush.color.toString())) {
	                        Boolean fl = false;
	
	                        String textParamName = mushData.get(m).textParametr;
	
	                        // A find is hidden when its text value has a checked button; a value
	                        // without a button leaves it visible.
	                        MapActivity.TextParamButton param = mush.textParams.get(textParamName);
	
	                        if (param != null) {
	                            fl = param.isChecked == false;
	                        } else {
	                            fl = true;
	                        }
	
	                        // Number bounds are tested only for finds with a number; -1 switches a
	                        // bound off. With from 3, to -1 and value 2, the find is hidden.
	                        if (mushData.get(m).numberParametr != null) {
	                            Integer numberParam = Integer.valueOf(mushData.get(m).numberParametr);
	
	
	                            // & on booleans gives the same result as && here, only without
	                            // skipping the right side.
	                            if (mush.numberParamFrom != -1 & mush.numberParamTo != -1)
	                                fl = numberParam >= mush.numberParamFrom & numberParam <= mush.numberParamTo & fl;
	
	                            if (mush.numberParamFrom != -1 & mush.numberParamTo == -1)
	                                fl = numberParam >= mush.numberParamFrom & fl;
	
	                            if (mush.numberParamFrom == -1 & mush.numberParamTo != -1)
	                                fl = numberParam <= mush.numberParamTo & fl;
	                        }
	
	                        m.setVisible(fl);
	                    }
	                }
	            }
            }
        }
    }


    /**
     * Returns the live map, not a copy, so later ShowMushTrack calls change what callers hold.
     */
    @Override
    public HashMap<String, ArrayList<MushParam>> getListParams() {        
        return mushParamList;
    }

    /**
     * Ends any action mode, then in order: a click inside an analysis cell shows that cell's
     * figures and stops; otherwise an open parameter bar is toggled closed, and the external maps
     * under the point open the edit dialog.
     */
    @SuppressLint("InflateParams")
	@Override
    public void onMapClick(LatLng clickPoint) {
        if (((MapActivity) getActivity()).actionMode != null)
            ((MapActivity) getActivity()).actionMode.finish();
        
        // Safe to loop when polygons is null, because the counts are then 0.
        for (int x=0; x<count_cell_x; x++)
        	for (int y=0; y<count_cell_y; y++)
        	{
        		if (polygons[x][y]==null) continue;
        		Cell cell = polygons[x][y];
        		// Cells hold four corner points, so the test is a point-in-rectangle check.
        		if (PolyUtil.containsLocation(clickPoint, cell.coner_points, true))
        		{
        			//show cell info
        			String msg;
        			// Cell numbers are shown 1-based; the track distance and walked percentage
        			// appear only when use_user_track is on.
        			if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("use_user_track", false)==false)
                			msg = String.format(Locale.GERMAN, getString(R.string.info_string_2), x+1, y+1, cell.count_mushes, cell.count_round_mushes);
                		else
                			msg = String.format(Locale.GERMAN, getString(R.string.info_string_1), x+1, y+1, cell.count_mushes, 
                					cell.distance, cell.percent_obxoda, cell.count_round_mushes);
        			new AlertDialog.Builder(getActivity()).setMessage(msg).setPositiveButton("OK", null).show();
        			return;
        		}        		
        	}

        // Calls onLongClick on the last clicked button, which handles a shown parameter bar by
        // toggling it.
        MushForToolBar mush = ((MapActivity) getActivity()).lastParamMushButtonClicked;
        if (mush != null)
            if (mush.paramsBarIsVisible) {
                ((MapActivity) getActivity()).onLongClick(((MapActivity) getActivity()).lastClickedButton);
            }



        if (((MapActivity) getActivity()).actionMode != null)
            ((MapActivity) getActivity()).actionMode.finish();
        // Collects every external map whose box contains the click; maps can overlap.
        al = new ArrayList<ExternalMapData>();
        for(ExternalMapData data:externalMaps.values())
        {
        	if (data.bounds.contains(clickPoint))
        		al.add(data);
        }
        
        //check existing of tile in the rect
        //if exists -- show dialog for manipulate   
        if (al.size()>0)
        {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
          
        
         selectExternalDialog = getActivity().getLayoutInflater().inflate(R.layout.edit_external_maps, null);
         
         // With more than one map, tapping the name cycles through them, wrapping from the last to
         // the first: with 3 maps, index 2 goes to 0.
         if (al.size()>1)
         	selectExternalDialog.findViewById(R.id.mapNameArea).setOnClickListener(new View.OnClickListener() {					
         		@Override
         		public void onClick(View v) {
         			int i=-1;
         			for (ExternalMapData d:al)
         				if (d.name.equals(currentExternalMapName))
             			{
             				i = al.indexOf(d);
             				break;
             			}
         					
         					if (i!=-1)
             			{        					
             				// The index is set before the seek bars change, so their listeners
             				// write the same values back into the newly shown map.
             				i++; //next 
             				if (i>=al.size()) i=0;
             				((TextView) selectExternalDialog.findViewById(R.id.mapName)).setText(al.get(i).name);
             				currentExternalMapName = al.get(i).name;
             				currentExternalMapIndex = i;
             				((SeekBar)selectExternalDialog.findViewById(R.id.sbTransparence)).setProgress(al.get(i).opacity);
             				((SeekBar)selectExternalDialog.findViewById(R.id.sbZindex)).setProgress(al.get(i).zIndex);
             			}

         		}
         	});
         
         // The dialog opens on the first map found.
         currentExternalMapName = al.get(0).name;
         currentExternalMapIndex = 0;
         
         SeekBar sb1 = (SeekBar)selectExternalDialog.findViewById(R.id.sbTransparence);
         sb1.setProgress(al.get(0).opacity);
         ((TextView) selectExternalDialog.findViewById(R.id.lbTransparenceText)).setText(getString(R.string.transparent)+" "+String.valueOf(al.get(0).opacity));
         final TextView lbTransparenceText = ((TextView) selectExternalDialog.findViewById(R.id.lbTransparenceText));
         sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lbTransparenceText.setText(getString(R.string.transparent)+" "+String.valueOf(progress));
                // Writes straight into the shared ExternalMapData; the overlay on the map changes
                // only when Save redraws it.
                al.get(currentExternalMapIndex).opacity=progress;
			}
		});
         
         
         SeekBar sb2 = (SeekBar)selectExternalDialog.findViewById(R.id.sbZindex);
         sb2.setProgress(al.get(0).zIndex);
         ((TextView) selectExternalDialog.findViewById(R.id.lbZindexText)).setText(getString(R.string.order_layers)+" "+String.valueOf(al.get(0).zIndex));
         final TextView lbZindexText = ((TextView) selectExternalDialog.findViewById(R.id.lbZindexText));
         sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				lbZindexText.setText(getString(R.string.order_layers)+" "+String.valueOf(progress));
				al.get(currentExternalMapIndex).zIndex=progress;
			}
		});

        ((TextView) selectExternalDialog.findViewById(R.id.mapName)).setText(al.get(0).name);
        
         adb.setView(selectExternalDialog);
         // Delete removes the shown map's overlays and its entry in externalMaps.
         adb.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				//delete custom external map from the memory
				if (externalMaps.get(currentExternalMapName).tileOverlay!=null)
					externalMaps.get(currentExternalMapName).tileOverlay.remove();
				if (externalMaps.get(currentExternalMapName).groundOverlay!=null)
					externalMaps.get(currentExternalMapName).groundOverlay.remove();
				externalMaps.remove(currentExternalMapName);
			}
		});
         // Save goes over all maps under the click, not just the shown one: tile overlays are
         // rebuilt with the new zIndex and opacity, ground overlays are changed in place.
         adb.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//save external map opacity and order
				for (ExternalMapData data:al)
        		{
					if (externalMaps.get(data.name).tileOverlay!=null)
					{
						externalMaps.get(data.name).tileOverlay.remove();
						LocalTileMap local_map_data = GetLocalTileMapDirectory(data.name);
		        		
		        		TileOverlay ov = map.addTileOverlay(new TileOverlayOptions().
						    zIndex(data.zIndex)
						    .tileProvider(
						    		new GoogleTileProvider(256, 256,
						    				local_map_data,
						    				data.opacity)));
		        		data.tileOverlay = ov;
		        		externalMaps.put(data.name, data);
					}
					if (externalMaps.get(data.name).groundOverlay!=null)
					{							
						externalMaps.get(data.name).groundOverlay.setZIndex(data.zIndex);
						// Opacity 0..255 becomes transparency 0..1, so 255 gives a fully
						// transparent overlay.
						externalMaps.get(data.name).groundOverlay.setTransparency((float)(data.opacity/255.0));
					}
        		}
				
			}
		});
         adb.show();
        }

    }
    /**
     * Deletes the clicked marker from the map, mushData and its table, and drops the toolbar
     * button of its type when no other marker of that type is left.
     */
    public void deleteLastClickedMarker() {
        MushData removingMush = mushData.get(lastClickedMarker);
        mushData.remove(lastClickedMarker);

        // Stays false when mushData is empty after the removal.
        Boolean exists = false;

        for (MushData m : mushData.values()) {
            // Objects.equals allows null icon_id or color.
            exists = (Objects.equals(m.icon_id, removingMush.icon_id) && Objects.equals(m.color, removingMush.color));
            if (exists) break;
        }

        if (!exists) {
            //delete button from toolbar
            for (int i = 0; i < ((ViewGroup)getActivity().findViewById(R.id.bottom_bar)).getChildCount(); i++) {
                // Bottom bar views carry a MushForToolBar as tag; the first one with the same icon
                // and colour is removed.
                MushForToolBar m = (MushForToolBar) ((ViewGroup)getActivity().findViewById(R.id.bottom_bar)).getChildAt(i).getTag();
                if (m.icon_id.equals(removingMush.icon_id) && m.color.equals(removingMush.color)) {
                    ((ViewGroup)getActivity().findViewById(R.id.bottom_bar)).removeViewAt(i);
                    break;
                }
            }
        }


        lastClickedMarker.remove();

        DBHelper dbH = new DBHelper(getActivity());
        SQLiteDatabase db = dbH.getWritableDatabase();

        // Custom markers and finds are in different tables; the id is the row id stored in
        // MushData.
        if (removingMush.isCustomMarker)
            db.delete("custom_markers", "id=" + removingMush.id, null);
        else
            db.delete("mush_tracks", "id=" + removingMush.id, null);

        db.close();
        dbH.close();
    }

    public void hideInfoWindow() {
        if ((lastClickedMarker != null) && (lastClickedMarker.isInfoWindowShown()))
            lastClickedMarker.hideInfoWindow();
    }

    /**
     * Stores new notes, keeping empty notes as one space, and repeats the click so the snippet and
     * info window show the change.
     */
    public void updateLastClickedMarkerNotes(String notes) {
        MushData md = mushData.get(lastClickedMarker);
        md.notes = notes.equals("")?" ":notes;
        mushData.put(lastClickedMarker, md);

        onMarkerClick(lastClickedMarker);
    }

    public MushData getLastClickedMarkerData() {
        MushData md = mushData.get(lastClickedMarker);
        return md;
    }


    /**
     * Removes every analysis shape from the map and resets the grid so StartAnalizeTask draws a
     * new one next time.
     */
    public void hideAnalizeGrid() {    	
        if (polygons==null)
            return;
        for (int x = 0; x < count_cell_x; x++)
            for (int y = 0; y < count_cell_y; y++) {
                if ((polygons[x][y] != null) && (polygons[x][y].polygon!=null))
                    polygons[x][y].polygon.remove();
            }

        // Reset before polygons is nulled, so loops bounded by these counts do not index the freed
        // grid.
        count_cell_x = 0;
        count_cell_y = 0;

        if (mainPolygon != null) mainPolygon.remove();
        mainPolygon = null;

        for (Polyline line : polylines)
            line.remove();

        polylines.clear();

        polygons = null;
    }

    /**
     * One grid cell: its four corners, its shape, the finds and track points inside it and the
     * figures derived from them.
     */
    public class Cell {
        PolygonOptions options = null;
        Polygon polygon = null;
        /**
         * Corners in order south-west, north-west, north-east, south-east, used by
         * PolyUtil.containsLocation.
         */
        List<LatLng> coner_points = new ArrayList<LatLng>();
        ArrayList<LatLng> user_track = new ArrayList<LatLng>();
        Integer count_mushes = 0;
        Integer count_round_mushes = 0;
        /**
         * Walked share of the cell in percent, from the track length inside the cell.
         */
        Double percent_obxoda = 0d;
        /**
         * Length in metres of the track points inside the cell.
         */
        Double distance = 0d;
    }


    ProgressDialog pg = null;
    /**
     * Toggles the analysis: with a grid shown it removes it; otherwise it shows the progress
     * dialog and runs a new task after 500 ms.
     */
    public void StartAnalizeTask() {

        if (polygons != null) {
        	hideAnalizeGrid();
            return;
        }
        polygons = null;


        pg.show();

        // A new task each time, as an AsyncTask runs only once.
        analyzeTask = new AnalizeTask(getActivity(), map);
        new Handler().postDelayed(new Runnable()  {
			
			@Override
			public void run() {                
                analyzeTask.execute();
			}
		}, 500);
    }

    /**
     * Takes marker and track positions on the UI thread, builds and scores the grid in the
     * background, and adds the coloured cells back on the UI thread.
     */
    class AnalizeTask extends AsyncTask<Void, Object, Void> {

        /**
         * The context and map are not kept; the task uses the fragment's fields.
         */
        public AnalizeTask(Context cntxt, GoogleMap gmap) {
        }

        List<LatLng> markersPoints = new ArrayList<LatLng>();
        List<LatLng> userTrackPoints = new ArrayList<LatLng>();
        /**
         * Number of cells created, shown in the final message, including cells dropped later.
         */
        int cell_count = -1;
        @Override
        protected void onPreExecute() {

            // Track points are collected only when use_user_track is on; otherwise every cell's
            // track length is 0.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("use_user_track", false))
            {
            	for (UserTrack track:userTracks.values())
            	{
            		if ((track!=null)&&(track.polyline != null)&&(userTrackPoints!=null))
            			userTrackPoints.addAll(track.polyline.getPoints());
            	}
            }

            // Only visible finds count, so the current filters shape the analysis.
            for (Marker mk:mushData.keySet())            
            {            	
            	if (mk.isVisible())
            		if (!mushData.get(mk).isCustomMarker)            		
            			markersPoints.add(mk.getPosition());
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {            
            // Each channel goes from the start colour by count*(end-start)/spectorCount, with
            // integer division before Math.round. Yellow to green with min 1, max 5 and count 3:
            // red 255 + 3*(-255)/4 = 255 - 191 = 64, green stays 255, blue 0.
            int spectorCount = maxCellCountMushes - minCellCountMushes;
            
            int[] startRGB = new int[] {  Color.red(analizeColorBegin), Color.green(analizeColorBegin), Color.blue(analizeColorBegin) };
            int[] endRGB = new int[] {  Color.red(analizeColorEnd), Color.green(analizeColorEnd), Color.blue(analizeColorEnd) };

            for (int x = 0; x < count_cell_x; x++)
                for (int y = 0; y < count_cell_y; y++) {
                    if (polygons[x][y] != null) {
                        polygons[x][y].polygon = map.addPolygon(polygons[x][y].options);

                        int red = startRGB[0] + Math.round(polygons[x][y].count_round_mushes *
                                (endRGB[0] - startRGB[0]) / spectorCount);
                        int green = startRGB[1] + Math.round(polygons[x][y].count_round_mushes *
                                (endRGB[1] - startRGB[1]) / spectorCount);
                        int blue = startRGB[2] + Math.round(polygons[x][y].count_round_mushes *
                                (endRGB[2] - startRGB[2]) / spectorCount);
                        
                        polygons[x][y].polygon.setFillColor(Color.argb(255, red, green, blue));
                    }
                }
            if (pg != null)
                if (pg.isShowing()) pg.dismiss();
            
            // Reports how many cells were created.
            Toast.makeText(getActivity(), getString(R.string.count_analyze_cells)+" "+String.valueOf(cell_count),Toast.LENGTH_LONG).show();
            
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Object... object) {

            // Dispatches by type: line options join polylines; polygon options alone become the
            // outline, and with two Integers they become the polygon of cell [x][y].
            if (object[0] instanceof PolylineOptions) {
                polylines.add(map.addPolyline((PolylineOptions) object[0]));
            }
            if (object[0] instanceof PolygonOptions) {
                if (object.length == 1)
                    mainPolygon = map.addPolygon((PolygonOptions) object[0]);
                else {
                    int x = (Integer) object[1];
                    int y = (Integer) object[2];
                    polygons[x][y].polygon = map.addPolygon((PolygonOptions) object[0]);
                }
            }
        }


        /**
         * Builds the grid over the track box with two cells of margin, counts finds and track
         * points per cell, sums the 3×3 neighbourhood of each cell, and drops cells walked at or
         * above look_percent or with no finds nearby.
         */
        @Override
        protected Void doInBackground(Void... params) {            
            // Degree steps multiplied by cell_size give a cell's height in latitude (x_metr) and
            // width in longitude (y_metr).
            double x_metr = 0.000009;
            double y_metr = 0.0000142955;

            PolygonOptions polygoneAnalizeOptions = new PolygonOptions();
            polygoneAnalizeOptions.strokeColor(Color.GRAY).strokeWidth(1)
            .add(new LatLng(bounds.southwest.latitude - cell_size*x_metr*2, bounds.southwest.longitude - cell_size*y_metr*2))
            .add(new LatLng(bounds.southwest.latitude - cell_size*x_metr*2, bounds.northeast.longitude + cell_size*y_metr*2))
            .add(new LatLng(bounds.northeast.latitude + cell_size*x_metr*2, bounds.northeast.longitude + cell_size*y_metr*2))
            .add(new LatLng(bounds.northeast.latitude + cell_size*x_metr*2, bounds.southwest.longitude - cell_size*y_metr*2));

            polygoneAnalizeOptions.fillColor(getResources().getColor(R.color.green_transparent));

            cell_count = 0;
            int x1=0;
            // Columns and rows of the track box, rounded: cell_size 7 and a longitude span of
            // 0.001 give 0.001/0.0001000685 ≈ 9.99, so 10 columns.
            int x2 = (int) Math.round((bounds.northeast.longitude - bounds.southwest.longitude) / (cell_size * y_metr));
            int y2 = (int) Math.round((bounds.northeast.latitude - bounds.southwest.latitude) / (cell_size * x_metr));
            // Four spare columns and rows hold the two-cell margins; for the example above
            // count_cell_x is 14.
            count_cell_x = x2+4;
            count_cell_y = y2+4;
            polygons = new Cell[count_cell_x][count_cell_y];

            for (int x = 0; x < count_cell_x; x++)
                for (int y = 0; y < count_cell_y; y++) {
                    polygons[x][y] = null;
                }   


            // x runs over longitude and y over latitude, from two cells before the box to one cell
            // past it, which comes to about floor(span/width)+4 steps; array slots never reached
            // stay null.
            for (double x = bounds.southwest.longitude - cell_size * y_metr * 2; x <= bounds.northeast.longitude + cell_size*y_metr; x += cell_size*y_metr)
            {
            	int y1=0;
                for (double y = bounds.southwest.latitude - cell_size * x_metr * 2; y <= bounds.northeast.latitude + cell_size*x_metr; y += cell_size*x_metr)
                {
                    PolygonOptions polygoneAnalizeOptions1 = new PolygonOptions();
                    polygoneAnalizeOptions1.strokeColor(Color.BLUE).strokeWidth(1)
                    .add(new LatLng(y, x))
                    .add(new LatLng(y + cell_size*x_metr, x))
                    .add(new LatLng(y + cell_size*x_metr, x + cell_size*y_metr))
                    .add(new LatLng(y, x + cell_size*y_metr));

                    //corner points used for hit testing
                    ArrayList<LatLng> l = new ArrayList<LatLng>();
                    l.add(new LatLng(y, x));
                    l.add(new LatLng(y + cell_size*x_metr, x));
                    l.add(new LatLng(y + cell_size*x_metr, x + cell_size*y_metr));
                    l.add(new LatLng(y, x + cell_size*y_metr)); 


                    Cell cell = new Cell();
                    cell.coner_points= l;
                    cell.options = polygoneAnalizeOptions1;

                    // x1 is the column and y1 the row.
                    polygons[x1][y1] = cell;
                    cell_count++;
                    y1++;
                }
                x1++;
            }

            // Each find is tested against every cell.
            for (LatLng mkPosition:markersPoints) {
            for (int x = 0; x < count_cell_x; x++)
                for (int y = 0; y < count_cell_y; y++) {
                	
                    if (polygons[x][y] != null) {
                    	
                    	if (PolyUtil.containsLocation(mkPosition, polygons[x][y].coner_points, true)) {
                            polygons[x][y].count_mushes += 1;
                        }
                    }
                }
            }

            //calculate user track
            for (LatLng point:userTrackPoints) {
                // Track points are gathered per cell for its length below.
                for (int x = 0; x < count_cell_x; x++)
                    for (int y = 0; y < count_cell_y; y++) {
                        if (polygons[x][y] != null)
                            if (PolyUtil.containsLocation(point, polygons[x][y].coner_points, true)) {
                                polygons[x][y].user_track.add(point);
                            }
                    }
            }


            // Reset so each run finds its own range.
            minCellCountMushes = 9999999;
            maxCellCountMushes = 0;
            //calculate around count mushes
            for (int x = 0; x < count_cell_x; x++)
                for (int y = 0; y < count_cell_y; y++) {
                    if (polygons[x][y] != null) {
                        // Sum of the cell's own finds and its eight neighbours.
                        polygons[x][y].count_round_mushes = getAroundCount(x, y);

                        polygons[x][y].distance = SphericalUtil.computeLength(polygons[x][y].user_track);
                        // A 10 m track with look_width 2 in a 7-unit cell gives 10*2*100/49 ≈ 40.8
                        // %, under the default 80, so the cell stays.
                        polygons[x][y].percent_obxoda = (polygons[x][y].distance * look_width * 100) / (cell_size * cell_size);

                        // Cells below look_percent set the colour range before the zero check, so
                        // the minimum can be 0.
                        if (polygons[x][y].percent_obxoda < look_percent) {
                            if (minCellCountMushes > polygons[x][y].count_round_mushes)
                                minCellCountMushes = polygons[x][y].count_round_mushes;
                            if (polygons[x][y].count_round_mushes > maxCellCountMushes)
                                maxCellCountMushes = polygons[x][y].count_round_mushes;
                        } else {
                            polygons[x][y] = null;
                        }
                        // Cells with no finds in their neighbourhood are dropped.
                        if (polygons[x][y]!=null)
                        	if (polygons[x][y].count_round_mushes==0)
                        		polygons[x][y] = null;
                    }
                }
            
            return null;
        }
    }

    /**
     * Adds the finds of the cell and its eight neighbours, leaving out positions off the grid or
     * null. For corner (0,0) only (1,0), (0,1) and (1,1) are added.
     */
    public int getAroundCount(int x, int y) {
        int res = polygons[x][y].count_mushes;

        if (x + 1 < count_cell_x)
            if (polygons[x + 1][y] != null)
                res += polygons[x + 1][y].count_mushes;

        if (x - 1 >= 0)
            if (polygons[x - 1][y] != null)
                res += polygons[x - 1][y].count_mushes;

        if (y + 1 < count_cell_y)
            if (polygons[x][y + 1] != null)
                res += polygons[x][y + 1].count_mushes;

        if (y - 1 >= 0)
            if (polygons[x][y - 1] != null)
                res += polygons[x][y - 1].count_mushes;

        //diagonal
        if (x + 1 < count_cell_x && y + 1 < count_cell_y)
            if (polygons[x + 1][y + 1] != null)
                res += polygons[x + 1][y + 1].count_mushes;

        if (x - 1 >= 0 && y - 1 >= 0)
            if (polygons[x - 1][y - 1] != null)
                res += polygons[x - 1][y - 1].count_mushes;

        if (x + 1 < count_cell_x && y - 1 >= 0)
            if (polygons[x + 1][y - 1] != null)
                res += polygons[x + 1][y - 1].count_mushes;

        if (x - 1 >= 0 && y + 1 < count_cell_y)
            if (polygons[x - 1][y + 1] != null)
                res += polygons[x - 1][y + 1].count_mushes;

        return res;
    }

    /**
     * Total length in metres of all drawn tracks.
     */
    public Double getTripLength() {
        Double res = 0d;
        for (UserTrack track:userTracks.values())
        {
        	if (track.polyline!=null)
        		res += SphericalUtil.computeLength(track.polyline.getPoints());
        }

        return res;
    }

    /**
     * Returns the width and height in metres of the box around the visible finds, and their count;
     * all three are 0 when no find is visible.
     */
    public Double[] getMushesArea() {
    	LatLngBounds.Builder builder = new LatLngBounds.Builder();
    	Double[] res = {0d,0d,0d};
    	int count=0;
        for (Marker mk:mushData.keySet())
        {        	
        	if (mk.isVisible())
        		if (!mushData.get(mk).isCustomMarker)
        		{
        			count++;
        			builder.include(mk.getPosition());
        		}
        }
    	// LatLngBounds.Builder needs at least one point, so the empty case returns first.
    	if (count==0) return res;
    	
        LatLngBounds llb = builder.build();
        
        List<LatLng> l = new ArrayList<LatLng>();
    	l.add(llb.northeast);
    	l.add(llb.southwest);
    	l.add(new LatLng(llb.southwest.latitude,llb.northeast.longitude));
    	l.add(new LatLng(llb.northeast.latitude, llb.southwest.longitude));
    	
    	// Width measured along the southern edge, from the south-east to the south-west corner.
    	Double dist1 = SphericalUtil.computeDistanceBetween(new LatLng(llb.southwest.latitude,llb.northeast.longitude), llb.southwest);
    	// Height measured along the western edge, from the south-west to the north-west corner.
    	Double dist2 = SphericalUtil.computeDistanceBetween(llb.southwest,new LatLng(llb.northeast.latitude, llb.southwest.longitude));
    	
    	res[0] = dist1;
    	res[1] = dist2;
        res[2] = (double)count;
        
        return res;
    }

	/**
	 * Removes the home marker of the live fragment, if any; the context is not used.
	 */
	public static void removeHomeMarker(Context context) {
		if (sharedActivity!=null)
			if (sharedActivity.homeMarker!=null)
			{
				sharedActivity.homeMarker.remove();				
				sharedActivity.homeMarker=null;
			}
	}
    
    /**
     * Draws the home marker centred on the home location, replacing the old one, and moves the
     * camera there at zoom 15; nothing changes when no home is set.
     */
    public void setUpHomeMarker(Context context) {
		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(getActivity());
    	Location homeLocation = MainActivity.getHomeLocation(context);
    	if (homeLocation!=null)
    	{
    		int homeMarkerColor = sp.getInt("homeMarkerColor", Color.YELLOW);
    		Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home_marker);
    		Bitmap newBitmap = Utils.changeColor2(baseBitmap, homeMarkerColor);
    		
    		MarkerOptions mo = new MarkerOptions()
    		.icon(BitmapDescriptorFactory.fromBitmap(newBitmap))
    		.anchor(0.5f, 0.5f)
    		.position(new LatLng(homeLocation.getLatitude(),homeLocation.getLongitude()));			
    		
    		if (homeMarker!=null)
    			homeMarker.remove();
    		
    		homeMarker = map.addMarker(mo);
			
			
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(homeLocation.getLatitude(),homeLocation.getLongitude()), 15f));
			
		}
	}

	/**
	 * The line is removed when hiding or when home moved, and drawn when showing or when home
	 * moved; so show false with isNewCoordinates true removes and redraws it. Drawing needs both a
	 * home location and a known current location.
	 */
	public void showHomeLine(Boolean show, Boolean isNewCoordinates, Context context) {
		
		//check to change home coordinates
		if ((!show)||(isNewCoordinates))
			if (homePolyline!=null)
			{
				homePolyline.remove();
				homePolyline=null;
			}
    	
		if ((show)||(isNewCoordinates))
    	{
    		Location homeLocation = MainActivity.getHomeLocation(context);
        	if ((homeLocation!=null)&&(map.getMyLocation()!=null))
        	{
        		PolylineOptions op = new PolylineOptions()
                .geodesic(true);
        		
        		
                op.add(new LatLng(homeLocation.getLatitude(),homeLocation.getLongitude()));
                op.add(new LatLng(map.getMyLocation().getLatitude(),map.getMyLocation().getLongitude()));
        		
        		op.width(5).color(Color.CYAN);
                                
                homePolyline = map.addPolyline(op);
        	}
    	}                
	}

	/**
	 * Metres from the current location to home, or 0 when either is unknown; a two-point length is
	 * the distance between them.
	 */
	public Double getLengthToHome(Context context) {
		Double d=0d;
		
		Location homeLocation = MainActivity.getHomeLocation(context);
    	if ((homeLocation!=null)&&(map.getMyLocation()!=null))    	
        {
    		ArrayList<LatLng> l = new ArrayList<LatLng>();
    		l.add(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()));
    		l.add(new LatLng(homeLocation.getLatitude(), homeLocation.getLongitude()));
    		
    		d = SphericalUtil.computeLength(l);
    		
        }
    	
		return d;
	}
	
	/**
	 * Tile edges in degrees, from tile2boundingBox.
	 */
	class BoundingBox{
		double north;
		double south;
		double east;
		double west;
	}

	/**
	 * Draws one KML GroundOverlay (already unpacked into homeDir/tmp by extractKmzFile) and
	 * records it under map_name. With checkIfExists and a known name it only recentres on the
	 * stored map and returns null.
	 */
	public GroundOverlay putGroundOverlayOnTheMap(JSONObject groundOverlay, String map_name, int opacity, int zIndex, Boolean checkIfExists, Boolean moveCamera, int zm) {
    	GroundOverlay gv = null;
    	if (externalMaps.containsKey(map_name)&&(checkIfExists))
    	{
    		
    		
    		LatLngBounds bounds = externalMaps.get(map_name).bounds;
    		CameraUpdate upd = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), externalMaps.get(map_name).zoom);
    		map.moveCamera(upd);    	
    	}
    	    	
    	else
    	{        	
        	// The icon href is taken relative to the unpack folder.
        	String path = MainActivity.homeDir+"tmp/";
        	
        	String iconFile = "";
        	
        	Double north = 0d;
        	
        	Double south = 0d;
        	
        	Double east = 0d;

        	Double west = 0d;        	
        	
        	Double rotation = 0d;      	


        	try 
        	{
        		JSONObject Icon = groundOverlay.getJSONObject("Icon");
        		// On a parse error the dialog is shown and the method goes on with the values read
        		// so far, 0 where none was read.
        		iconFile = path+Icon.getString("href");
        		JSONObject LatLonBox = groundOverlay.getJSONObject("LatLonBox");
        		north = LatLonBox.getDouble("north");        		        	
        		south = LatLonBox.getDouble("south");        		        	
        		east = LatLonBox.getDouble("east");        		        	
        		west = LatLonBox.getDouble("west");        		               
        		rotation = LatLonBox.optDouble("rotation", 0); // optional in KML, 0 by default

        		      		
        	} catch (Exception ex)	
        	{
        		String err="";
        		if (ex.getMessage()!=null) err = ex.getMessage();
        		new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.error_open_kmz)+err).setPositiveButton("Ok", null).show();
        	}
        	
        	BitmapDescriptor overlay = BitmapDescriptorFactory.fromPath(iconFile);
        	LatLng NE_ANCHOR = new LatLng(north, east);
        	LatLng SW_ANCHOR = new LatLng(south, west);
        	
        	// Anchors are south-west and north-east of the KML box.
        	LatLngBounds bounds = new LatLngBounds(SW_ANCHOR, NE_ANCHOR);
        	
        	try
        	{
        	// A large image can run out of memory; then gv stays null and the entry is still
        	// stored.
        	gv = map.addGroundOverlay(new GroundOverlayOptions().image(overlay)        			
        			.bearing(Float.valueOf(rotation.toString()))
        			.positionFromBounds(bounds)
        			.zIndex(zIndex)
        			.transparency((float)(opacity/255.0)));
        	} catch (OutOfMemoryError e)
        	{
        		new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.low_memory_view_map)).setPositiveButton("Ok", null).show();
        	}
        	
        	
        	if (moveCamera)
        		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

        	ExternalMapData d = new ExternalMapData();
        	d.name = map_name;
        	d.bounds = bounds;
        	d.opacity = opacity;
        	// zm 0 takes the current camera zoom, rounded: 13.6 gives 14.
        	if (zm==0)
        		d.zoom = Math.round(map.getCameraPosition().zoom);
        	else
        		d.zoom = zm;
        	d.zIndex = zIndex;
        	d.groundOverlay = gv;
        	// Each call stores under map_name, so a file with several GroundOverlays keeps the
        	// last one's entry.
        	externalMaps.put(map_name, d);
    	}
	return gv;
	}

	/**
	 * Redraws the tracks for the current selection and, when the home line is on, draws it again
	 * from the new position.
	 */
	public void receiveNewLocation(Location location) {				
			// When changed location refresh user track -- path to home
			ShowUserTrack(MainActivity.trackIds, true);

			//show line if it need
			if (MapActivity.showHomeLine) {
				showHomeLine(true, true, getActivity());
				if (getActivity() != null)
					MapActivity.setInfoData((MapActivity)getActivity());
			}
	}
	
    /**
     * Adds either a tile layer from a URL, replacing the previous one, or a local tile folder
     * under homeDir/custom_maps, whose box and lowest zoom are read from its folder names to
     * centre the camera.
     */
    @SuppressWarnings("resource")
	public void addMapFromTiles(String map_name, Boolean mapFromURL, final ExternalTileMap map_data) {
    	final String url;

    	if (mapFromURL)
    	{
    		url = map_data.url;
    		  		
    		TileProvider tileProvider = new UrlTileProvider(256, 256) {
                @Override            
                public URL getTileUrl(int x, int y, int zoom)
                {
                	String s;
                	// Google layout is url/zoom/x/y.ext; otherwise url/<z><zoom>/y/x.ext, so z
                	// "z", zoom 12, x 2345, y 1234 and png give url + "/z12/1234/2345.png".
                	if (map_data.googleFormat)
                		s=String.format(url+"/%d/%d/%d.%s", zoom, x, y, map_data.tileExtension);                		
                	else
                		s=String.format(url+"/%s%d/%d/%d.%s", map_data.z, zoom, y, x, map_data.tileExtension);
                	              
                	// A malformed URL leaves null, and the provider then has no tile for that
                	// position.
                	URL url1 = null;
                	try 
                	{
                		url1=new URL(s);
                	} catch (Exception e)
                	{                		
                		e.printStackTrace();
                	}                                           
                    return url1;
                }  
            };
            
                        
            if (externalMapTileOverlay!=null)
            {
            	externalMapTileOverlay.remove();
            	externalMapTileOverlay = null;
            }
            
            // An empty URL only removes the old layer.
            if (!map_data.url.equals(""))
            	externalMapTileOverlay = map.addTileOverlay(new com.google.android.gms.maps.model.TileOverlayOptions().tileProvider(tileProvider));               
            
            
    	}
    	
    	else
    	{
    		          
            //check if exists
            if (externalMaps.containsKey(map_name))
            {
            	// A map already in externalMaps is not drawn again; the camera moves to its centre
            	// at its stored zoom.
            	LatLngBounds bounds = externalMaps.get(map_name).bounds;
            	CameraUpdate upd = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), externalMaps.get(map_name).zoom);
            	map.moveCamera(upd);
            }            	
            else
            {            
            	LocalTileMap local_map_data = GetLocalTileMapDirectory(map_name);
            	
	    		// New local maps start at zIndex 1 and opacity 75.
	    		TileOverlay ov = map.addTileOverlay(new TileOverlayOptions().
	    				zIndex(1)
							    .tileProvider(
							    		new GoogleTileProvider(256, 256,
							    				local_map_data,
							    				75))); 
	    		
	    		
	    		
	    		
	    		//full map-- determinate zoom level
	    		int zoom=0;
	    		// Folder layout is zoom folders, then column (or row) folders, then tile files.
	    		File f = new File(MainActivity.homeDir+"custom_maps/"+local_map_data.directory+"/");
	    		try
    			{
	    		String x1 = "0";
	    		String y1 = "0";
	    		String x2 = "0";
	    		String y2 = "0";
	    		if (f.listFiles().length>0)
	    		{
	    		// Zoom folders sorted numerically after dropping z and Z; the first is the lowest
	    		// zoom.
	    		File[] fl = getSortArray(f.listFiles(),local_map_data.tileExtension);
	    		zoom = Integer.valueOf(fl[0].getName().replace("z", "").replace("Z", ""));//try to catch most minimal zoom
	    		f = new File(f.getPath()+"/"+fl[0].getName());
	    		if (fl.length>0)
	    		{
	    			// First and last column folders give the horizontal range.
	    			fl = getSortArray(f.listFiles(),local_map_data.tileExtension);
	    			x1=fl[0].getName();
	    			x2=fl[fl.length-1].getName();
	    			f = new File(f.getPath()+"/"+x1);
	    			// The vertical range is read from the first column folder only.
	    			if (f.listFiles().length>0)
	    			{
	    				fl = getSortArray(f.listFiles(),local_map_data.tileExtension);
		    			y1=fl[0].getName();
		    			y1=y1.replace("."+local_map_data.tileExtension, "");
		    			y2=fl[fl.length-1].getName();
		    			y2=y2.replace("."+local_map_data.tileExtension, "");	    		    			
	    			}
	    		}
    			}
    			
	    		BoundingBox bb1,bb2;
	    		
	    		// In the non-Google layout folders are rows and files are columns, so the
	    		// arguments swap.
	    		if (local_map_data.googleFormat)
	    		{
		    		bb1 = tile2boundingBox(Integer.valueOf(x1), Integer.valueOf(y1), zoom);
		    		bb2 = tile2boundingBox(Integer.valueOf(x2), Integer.valueOf(y2), zoom);
	    		}    		
	    		else
	    		{
	    			bb1 = tile2boundingBox(Integer.valueOf(y1), Integer.valueOf(x1), zoom);
		    		bb2 = tile2boundingBox(Integer.valueOf(y2), Integer.valueOf(x2), zoom);	    			
	    		}
			    		
	    		// South-west from the last tile's south and the first tile's west; north-east from
	    		// the first tile's north and the last tile's east.
	    		LatLngBounds bounds = new LatLngBounds(
	    				new LatLng(bb2.south, bb1.west), // SW	    	    		  
	    				new LatLng(bb1.north, bb2.east) //NE   
	    				);
	    		
	    		CameraUpdate upd = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), zoom);
            	map.moveCamera(upd);
            	
	        	ExternalMapData d = new ExternalMapData();
	        	// Stored under the directory name, which can differ from the alias passed in.
	        	d.name = local_map_data.directory;
	        	d.bounds = bounds;
	        	d.zoom = zoom;
	        	d.opacity = 75;
	        	d.zIndex = 1;	        	
	        	d.tileOverlay = ov;
	        	externalMaps.put(local_map_data.directory, d);
            }
	    		catch (Exception e)
	    		{
	    			// Any failure while reading the folders shows the bad-settings message.
	    			e.printStackTrace();
	    			new AlertDialog.Builder(getActivity()).setPositiveButton("OK", null).setMessage(getString(R.string.bad_map_settings)).show();
	    		}
    	}
	}
	}

	/**
	 * Edges of tile (x, y) at zoom come from its own and the next tile index.
	 */
	BoundingBox tile2boundingBox(int x, int y, int zoom) {
        BoundingBox bb = new BoundingBox();
        bb.north = tile2lat(y, zoom);
        bb.south = tile2lat(y + 1, zoom);
        bb.west = tile2lon(x, zoom);
        bb.east = tile2lon(x + 1, zoom);
        return bb;
    }

    /**
     * Longitude of a tile's west edge: x=1, z=1 gives 1/2*360-180 = 0.
     */
    double tile2lon(int x, int z) {
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    /**
     * Latitude of a tile's north edge in the Web Mercator scheme: y=0, z=1 gives about 85.05.
     */
    double tile2lat(int y, int z) {
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
    
    /**
     * Inverse of the two methods above, clamped to 0..2^zoom-1: lat 0, lon 0, zoom 1 give x =
     * floor(180/360*2) = 1, y = (1-0)/2*2 = 1, so "1/1/1".
     */
    public String getTileFileName(double lat, double lon, int zoom) {
    	  int xtile=(int)Math.floor( (lon + 180) / 360 * (1<<zoom) ) ;
    	  int ytile=(int)Math.floor(  
    	     (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1<<zoom) ) ;
    	  if (xtile < 0)
    	     xtile=0;
    	  if (xtile >= (1<<zoom))
    	     xtile=((1<<zoom)-1);
    	  if (ytile < 0)
    	     ytile=0;
    	  if (ytile >= (1<<zoom))
    	     ytile=((1<<zoom)-1);
    	  return ("" + zoom + "/" + xtile + "/" + ytile);
    }
    //extension without point
	public File[] getSortArray(File[] list, String extension) {
        // Sorts files by the number left after removing ".<extension>" and every z or Z;
        // non-numeric names are left out, so the result can be shorter than the input.
        if (list == null)
            return null;
        ArrayList<Integer> ii = new ArrayList<Integer>();

        for (int j=0;j<list.length;j++)
        {
        		// "z10", "z9" and "12.png" with extension png give 10, 9 and 12.
        		String name = list[j].getName().replace("."+ extension, "").replace("z", "").replace("Z", "");
        		try
        		{
        			ii.add(Integer.valueOf(name));
        		} catch (Exception e) {}
        		}

        Integer[] i = new Integer[ii.size()];
        File[] res = new File[ii.size()];

        for (int j=0;j<i.length;j++)
        	i[j]=ii.get(j);
        // Ascending numeric order, so 9 comes before 10, unlike name order.
        Arrays.sort(i);

        for (int j=0;j<i.length;j++)
        	for (int k=0;k<list.length;k++)
        	{
        		String name = list[k].getName().replace("."+ extension, "").replace("z", "").replace("Z", "");
        		// Names reducing to the same number both resolve to the first such file in the
        		// input.
        		if (String.valueOf(i[j]).equals(name))
	        		{
        			res[j]=list[k];
        			break;
	        		}
        	}		              
        return res;
    }
	
	/**
	 * Unpacks custom_maps/<fileName> into homeDir/tmp and draws each GroundOverlay of its KML
	 * through putGroundOverlayOnTheMap, returning the last overlay drawn. Any failure shows a
	 * parse error and returns what was drawn so far.
	 */
	public GroundOverlay extractKmzFile(String fileName, int opacity, int zIndex, Boolean checkIfExists, Boolean moveCamera, int zm) {
    	GroundOverlay res=null;
    	String kmlFileName="";
    	String outputPath = MainActivity.homeDir+"tmp/";
    	String kmz_path = MainActivity.homeDir+"custom_maps/";
        File f = new File(outputPath);
        if(!f.exists())
            f.mkdirs();
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try {
            FileInputStream fin = new FileInputStream(kmz_path+fileName);
            zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                // Entries whose path resolves outside the unpack folder are skipped.
                if (!isInsideFolder(f, new File(outputPath + ze.getName())))
                {
                    zin.closeEntry();
                    continue;
                }
                // Parent folders of nested entries are created before writing.
                if (ze.getName().contains("/"))
                	MapActivity.dirChecker(outputPath+ze.getName().substring(0,ze.getName().lastIndexOf("/")));
                // A directory entry ("files/") is made by dirChecker above and has no data to write.
                if (ze.isDirectory())
                {
                    zin.closeEntry();
                    continue;
                }
                // The last entry whose name contains ".kml", in any case, is the one parsed.
                if (ze.getName().toLowerCase(Locale.ENGLISH).contains(".kml"))                	
                	kmlFileName = outputPath+ze.getName();
                	
                // Entries overwrite files of the same name from earlier KMZ files.
                fout = new FileOutputStream(outputPath + ze.getName());
                byte[] buffer = new byte[1024];
                int length;

                while ((length = zin.read(buffer))>0) {
                    fout.write(buffer, 0, length);
                }

                zin.closeEntry();
                fout.close();

            }
            zin.close();
            if (!kmlFileName.equals(""))
            {
            	// org.json turns the KML into JSON; the root element is "kml".
            	JSONObject xmlJSONObj = XML.toJSONObject(MapActivity.readFileAsText(new File(kmlFileName)));
            	JSONObject kmlJSONObj = xmlJSONObj.getJSONObject("kml");
            	JSONObject groundOverlay;
                // Without a GroundOverlay nothing is drawn; the unpacked files stay.
                if (kmlJSONObj.opt("GroundOverlay")==null)
                	return res;
                            
                // One GroundOverlay element becomes a JSONObject, several become a JSONArray.
                if (kmlJSONObj.get("GroundOverlay") instanceof JSONObject)
                {
                	groundOverlay = kmlJSONObj.getJSONObject("GroundOverlay");
                	res = putGroundOverlayOnTheMap(groundOverlay, fileName, opacity, zIndex, checkIfExists, moveCamera, zm);
                }
                else
                {
                	JSONArray groundOverlays= kmlJSONObj.getJSONArray("GroundOverlay");
                	for (int i=0; i<groundOverlays.length(); i++){
                		JSONObject element = groundOverlays.getJSONObject(i);
                		res = putGroundOverlayOnTheMap(element, fileName, opacity, zIndex, checkIfExists, moveCamera, zm);
                	}
                }
            }

        } catch(Exception ex)
        {
        	new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.parse_kmz_error)).setPositiveButton("OK", null).show();
        	ex.printStackTrace();
        } finally {
            // Runs also after the early return; closing an already closed stream does no harm.
            if (zin != null) try { zin.close(); } catch (IOException ignored) {}
            if (fout != null) try { fout.close(); } catch (IOException ignored) {}
        }
		return res;
    }

    /**
     * Compares canonical paths so "..", "." and links are resolved first. The added separator
     * keeps base "/a/tmp" from accepting "/a/tmp2/x".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * Shows or hides custom markers only; finds are left as they are.
     */
    public void SetVisibleCustomMarkers(Boolean isVisible) {
    	for (Marker mk:mushData.keySet())
    	{    		
    		MushData md = mushData.get(mk);
    		if (md.isCustomMarker)
    			mk.setVisible(isVisible);
    	}
    	
	}

	/**
	 * Adds one marker per point, with name and description taken from the same index of the
	 * parallel lists, and optionally fits the camera to them.
	 */
	public void putKmlMarker(ArrayList<LatLng> points,
			ArrayList<String> description, ArrayList<String> name, Boolean moveCamera) {
		SharedPreferences sp =
    	PreferenceManager.getDefaultSharedPreferences(MyApplication.sharedApplication);
        int customMarkerColor = sp.getInt("customMarkerColor", Color.YELLOW);
        Bitmap baseBitmap = BitmapFactory.decodeResource(MyApplication.sharedApplication.getResources(), R.drawable.kml_marker);
        Bitmap newBitmap = Utils.changeColor2(baseBitmap, customMarkerColor);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
		int index=0;
		// The snippet is "name,description", with "~" in place of an empty part.
		for (LatLng point:points)
		{
			builder.include(point);
			Marker m = map.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromBitmap(newBitmap))
    		.anchor(0.5f, 1.0f)
    		.snippet((name.get(index).equals("")?"~":name.get(index))+ ","+ (description.get(index).equals("")?"~":description.get(index) ) )
    		.position(point));
			kmlMarkers.add(m);
			index++;
		}
		// LatLngBounds.Builder needs at least one point, so moveCamera true requires a non-empty
		// points list.
		if (moveCamera)
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 15));
	}

    /**
     * Reads tile settings for a directory or alias from local_tile_maps, or defaults for an
     * unknown name: Google layout, png tiles, prefix "z" and id -1.
     */
    private LocalTileMap GetLocalTileMapDirectory(String name) {
    	LocalTileMap local_map_data = new LocalTileMap();
		// If exists table -- use directory and is_google_format_tile params
		DBHelper dbH = new DBHelper(getActivity());
		SQLiteDatabase db = dbH.getReadableDatabase();			
		// Parameters are bound with placeholders; the first matching row wins.
		Cursor c = db.rawQuery("select * from local_tile_maps where directory=? or alias =?", new String[]{name, name});
		if (c.moveToFirst()) {        		
			local_map_data.alias = c.getString(c.getColumnIndex("alias"));
			local_map_data.directory = c.getString(c.getColumnIndex("directory"));
			local_map_data.googleFormat = c.getInt(c.getColumnIndex("is_google_format_tile"))==1;
			local_map_data.id = c.getInt(c.getColumnIndex("id"));
			local_map_data.tileExtension = c.getString(c.getColumnIndex("image_tile_extension"));
			local_map_data.z = c.getString(c.getColumnIndex("z"));
		}
		else 
		{
			local_map_data.alias = name;
			local_map_data.directory = name;
			local_map_data.googleFormat = true;
			local_map_data.id = -1;
			local_map_data.tileExtension = "png";
			local_map_data.z = "z";
		}
		  db.close();
		  dbH.close();
		  return local_map_data;
	}
}
