/*
 * Shows one record's location as a single marker on a map hosted in a MapView and lets the user
 * act on that marker through a contextual action bar. onCreateView builds the map from saved
 * preferences and restyles its built-in buttons, then onActivityCreated places a recolored, scaled
 * marker and centers the camera on it. Tapping the marker fills its info window from the Mush
 * record in the activity's intent and opens the action mode, whose items delete the record, edit
 * its notes, take a photo, or post that photo with a text to Facebook or Twitter. Both uploads
 * share one progress dialog whose cancel stops whichever upload task is still running, and
 * lifecycle calls are forwarded to the MapView.
 */
package com.zalledor.ths;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class FragmentMapGoogleOneMarker extends Fragment  
implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener
{
	/**
	 * Set to null when MapsInitializer throws; onActivityCreated and onResume test for null before
	 * using it.
	 */
	public GoogleMap map;
	private MapView mapView;
	/**
	 * The single marker added in onActivityCreated; delete, the done button and the custom-marker
	 * coordinates in both post texts all read it.
	 */
	Marker marker;
	/**
	 * Null while no contextual bar is shown; onMarkerClick starts a bar only when this is null,
	 * and onDestroyActionMode clears it again.
	 */
	ActionMode actionMode = null;
	/**
	 * Kept so the progress dialog's cancel listener can stop the Facebook upload.
	 */
	RequestAsyncTask faceBookTask = null;
	ProgressDialog pg = null;
	/**
	 * Kept so the progress dialog's cancel listener can stop the Twitter upload.
	 */
	PostTwitterTask twitterTask = null;
	/**
	 * Marker size in percent of the drawable's own size, read from the "marker_scale" preference;
	 * 100 keeps the original size.
	 */
	int marker_scale = 100;
	/**
	 * Held in a field so the edit dialog's save listener can read the text the user entered.
	 */
	EditText edNotes = null;
	
	/**
	 * Item ids that onCreateActionMode gives to the menu items and that onActionItemClicked
	 * switches on.
	 */
	final int MENU_ITEM_DELETE_MARKER = 1;
	final int MENU_ITEM_EDIT_MARKER = 2;
	final int MENU_ITEM_FACEBOOK = 3;
	final int MENU_ITEM_TWITTER = 4;
	final int MENU_ITEM_TAKE_PHOTO = 5;

	/**
	 * Null until onCreateActionMode runs; kept so onMarkerClick and onPrepareActionMode can change
	 * visibility and placement after the menu exists.
	 */
	public MenuItem miTakePhoto = null;
	public MenuItem miEdit = null;
	public MenuItem miDelete = null;
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// A single dialog serves both uploads; it is cancelable, so back or a touch outside ends
		// the wait and fires the listener below.
		pg = new ProgressDialog(getActivity());
		pg.setMessage(getString(R.string.publish_process));
		pg.setIndeterminate(true);
		pg.setCanceledOnTouchOutside(true);
		pg.setCancelable(true);
		pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Only a task that is still running is cancelled; a task that has finished, or was
				// never started, is left alone.
				if(faceBookTask != null && faceBookTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					faceBookTask.cancel(true);
				}	
				if(twitterTask != null && twitterTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					twitterTask.cancel(true);
				}		
			}
		});

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// The preference is stored as a string and parsed here, so "150" gives 150 and the marker
    	// is drawn at one and a half times its size.
    	marker_scale = Integer.valueOf(sp.getString("marker_scale", "100"));
		
    	View v = inflater.inflate(R.layout.fragment_map_google, 
				container, false);

		// Used to turn the margins below from dp into pixels. The cast applies before the
		// multiplication, so a density of 1.5 becomes 1 and gives 10 px, while 2.0 gives 20 px.
		float density = getActivity().getResources().getDisplayMetrics().density;        

    	mapView = (MapView) v.findViewById(R.id.mapView);

		// The MapView must get onCreate forwarded before its map is requested.
		mapView.onCreate(savedInstanceState);
		// get map from mapView
		map = mapView.getMap();
		map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);    
        map.setOnInfoWindowClickListener(this);
        map.getUiSettings().setMapToolbarEnabled(false);
        // Preference 2 selects satellite, 3 terrain and 4 hybrid (the default); any other value
        // leaves the map type unchanged.
        switch(Integer.valueOf(sp.getString("map_types", "4")))
    	{
    		case 2: map.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
    		case 3: map.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
    		case 4: map.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
    	}
		Boolean show_zoom = sp.getBoolean("show_zoom", true);
        Boolean show_my_location = sp.getBoolean("show_my_location", true);
        map.getUiSettings().setZoomControlsEnabled(show_zoom);
        map.getUiSettings().setMyLocationButtonEnabled(show_my_location);    
        map.getUiSettings().setAllGesturesEnabled(true);
        // The same preference drives both the location button and the location layer itself.
        map.setMyLocationEnabled(show_my_location);
        // The adapter is given the same Mush extra that onMarkerClick later uses to build the
        // title and snippet.
        map.setInfoWindowAdapter(new GoogleMarkerInfoWindowsAdapter(getActivity().getLayoutInflater(), getActivity(), (Mush)getActivity().getIntent().getParcelableExtra("mush"))); 

        // Get ZoomControls
        @SuppressWarnings("deprecation")

		View zoomButton = ((View)mapView.findViewById(1).getParent()).findViewById(1);          
        // The first two children of that LinearLayout lose their images so that only the
        // backgrounds set below show, each at a fixed 60 px square.
        View plus = ((LinearLayout)zoomButton).getChildAt(0);
        View minus = ((LinearLayout)zoomButton).getChildAt(1);
        if(plus instanceof ImageView)
        {
        	ImageView iv = ((ImageView)plus);
        	iv.setImageDrawable(null);
        }
        if(minus instanceof ImageView)
        {
        	ImageView iv = ((ImageView)minus);
        	iv.setImageDrawable(null);
        }
        plus.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_plus));
        plus.getLayoutParams().width = 60;
        plus.getLayoutParams().height = 60;
        
        minus.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_minus));
        minus.getLayoutParams().width = 60;
        minus.getLayoutParams().height = 60;
        
     // RelativeLayout.LayoutParams is for Linear and Relative
     // FrameLayout.LayoutParams if for FrameLayout
    		
    	// first param : amount of pixels from left; 
    	// second param : amount of pixels from top; 
    	// third param : amount of pixels from right; 
    	// fourth param : amount of pixels from bottom;    
    	RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
    	// Sets a right margin of 10 dp and a bottom margin of 100 dp, both scaled by the truncated
    	// density.
    	rlp.setMargins(0, 0, (int)density * 10, (int)density * 100);
    	zoomButton.setLayoutParams(rlp);
        
        // Get MyLocationButton
        View locationButton = ((View)mapView.findViewById(1).getParent()).findViewById(2);
        // This button gets the same treatment as the zoom buttons: its image is cleared, its
        // background replaced, it is made 60 px square, and it is placed 100 dp from the top and
        // 10 dp from the right.
        View my_location = locationButton;
        my_location.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_location));
        if(my_location instanceof ImageView)
        {
        	ImageView iv = ((ImageView)my_location);
        	iv.setImageDrawable(null);
        }
         
        my_location.getLayoutParams().width = 60;
        my_location.getLayoutParams().height = 60;
    	RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
    	rlp1.setMargins(0, (int)density * 100, (int)density * 10, 0);
    	locationButton.setLayoutParams(rlp1);
        
		// initialize maps (fails without Google Play services)
		try
		{
			// If this throws, map becomes null, so onActivityCreated shows the Google Play message
			// instead of a marker and onResume skips the map settings.
			MapsInitializer.initialize(getActivity());
		}
		catch(Exception ex)
		{
			map = null;
			ex.printStackTrace();
		}
		return v;
	}

	@Override
	public void onResume() 
	{
		// Preferences are applied again on every resume, so changes made on another screen take
		// effect when the user comes back.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Boolean show_zoom = sp.getBoolean("show_zoom", true);
        Boolean show_my_location = sp.getBoolean("show_my_location", true);
        // Without a map (no Google Play services) onActivityCreated has shown the message, and
        // only the MapView gets its call.
        if (map != null)
        {
	        map.getUiSettings().setZoomControlsEnabled(show_zoom);
	        map.getUiSettings().setMyLocationButtonEnabled(show_my_location);    
	        map.setMyLocationEnabled(show_my_location);
	        int map_types = Integer.valueOf(sp.getString("map_types", "4"));
	    	switch(map_types)
	    	{
	    		case 2: map.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
	    		case 3: map.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
	    		case 4: map.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
	    	}
        }
		// The MapView needs onResume forwarded to draw and track location; it is called even when
		// there is no map.
		mapView.onResume();
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// onPause, onDestroy and onLowMemory are forwarded to the MapView, as MapView requires of
		// its host.
		mapView.onPause();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		mapView.onDestroy();
	}
	
	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
		mapView.onLowMemory();
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public FragmentMapGoogleOneMarker() 
	{
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Nothing is drawn unless the activity's fragment manager holds a fragment under
		// R.id.fragmentMap.
		Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
		if (f != null) 
		{
	    	if(map == null)
	    	{
	    		Toast.makeText(getActivity(),
	    		        getString(R.string.google_play_not_installed), 
	    		        Toast.LENGTH_LONG)
	    		        .show();
	    	}
	    	else 
	    	{
	    		// The record to show comes from the "mush" parcelable in the activity's intent.
	    		Mush mush = (Mush)getActivity().getIntent().getParcelableExtra("mush");

	    		LatLng point;
	    		point = new LatLng(mush.latitude, mush.longitude);

	    		/////////////////////////////
	    		// Получение картинки специального вида ...
	    		
	    		int intColor = mush.backgroundColor;
	    		// The record's background color is split into its four channels, which
	    		// Utils.changeColor takes as separate values.
	    		Integer icon_id = mush.iconID;
	    		int R1 = Color.red(intColor);
	    		int G1 = Color.green(intColor);
	    		int B1 = Color.blue(intColor);
	    		int A1 = Color.alpha(intColor);
	    		//////////////////////
	    		int drawableResourceId;

	    		// Builds the drawable name from the icon id: icon 7 looks up "mush7_marker" in
	    		// this package's drawables.
	    		drawableResourceId = getResources().getIdentifier("mush" + icon_id.toString() + "_marker", "drawable", getActivity().getPackageName());
	    			
	    		Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), drawableResourceId);
	    		Bitmap newBitmap = Utils.changeColor(baseBitmap, R1, G1, B1, A1);
	    		
	    		int originalMarkerWidth = newBitmap.getWidth();
	    		int originalMarkerHeight = newBitmap.getHeight();
	    		// Size is scaled in integer arithmetic, so fractions are dropped: 75% of a 45 px
	    		// width gives 3375 / 100 = 33 px.
	    		Bitmap markerBitmap = Bitmap.createScaledBitmap(newBitmap, Math.round((marker_scale * originalMarkerWidth) / 100), 
	    																Math.round((marker_scale * originalMarkerHeight) / 100), false);
	    		
	    		
	    		// An anchor of (0.5, 1) puts the bottom center of the bitmap on the record's
	    		// point; the camera then zooms to level 14 on that point.
	    		MarkerOptions mo = new MarkerOptions().icon(
	    				BitmapDescriptorFactory.fromBitmap(markerBitmap)).anchor(0.5f, 1)
	    				.position(point );

	    		// add marker to google map
	    	    marker = map.addMarker(mo);
	    	    
	    	    // move camera
	    		map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 14));
	    	}
		}
	}	

	/**
	 * Rebuilds the title and snippet from the intent's record on every tap, so the info window
	 * reflects notes saved through the edit action.
	 */
	@Override
	public boolean onMarkerClick(Marker clickedMarker) 
	{
		Mush mush = (Mush)getActivity().getIntent().getParcelableExtra("mush");
	
		clickedMarker.setTitle(mush.nameMush);
		// A null attribute contributes an empty string rather than a label with "null".
		String n = mush.currentNumberAttribute == null ? "" : (getString(R.string.number_parametr) + ": " + mush.currentNumberAttribute);
		String t = mush.currentTextAttribute == null ? "" : (getString(R.string.text_parametr) + ": " + mush.currentTextAttribute);
		// "kk" is the hour of the day from 1 to 24, so midnight shows as 24; the German locale
		// keeps the pattern's output the same on every device.
		SimpleDateFormat dateFormat = 
				new SimpleDateFormat("dd.MM.yyyy  kk:mm:ss", Locale.GERMAN);

		
		String date = getResources().getString(R.string.marker_setup)
				+ " " + dateFormat.format(mush.datetime);
		// The snippet is comma-joined: date, number attribute, text attribute, database id, notes,
		// then a custom flag. With both attributes null, id 42 and notes "N", it reads "<date>,
		// ,,42,N,0".
		String snippet = date + "," + n + " " + "," + t + "," + mush.dbID + "," + mush.notes;
		if(mush.is_custom == 1 )
		{
			// Custom markers append flag 1 and then the marker's own latitude and longitude lines;
			// other records append only flag 0.
			snippet += ",1," + getString(R.string.latitude) + ": " + String.valueOf(clickedMarker.getPosition().latitude) + ","+  
			getString(R.string.longitude) + ": " + String.valueOf(clickedMarker.getPosition().longitude);
		}
		else
		{
			snippet += ",0";
		}


		
		clickedMarker.setSnippet(snippet);	    
		
		clickedMarker.showInfoWindow();
		
		// Only the first tap starts the contextual bar; while it stays open, later taps just
		// refresh the info window.
		if(actionMode == null)
		{
			actionMode = ((OneMarkerActivity)getActivity()).startActionMode(actionModeCallback);
			
			int doneButtonId;
			// From Honeycomb on, the platform's own close button id is looked up by name; older
			// versions use the id from ActionBarSherlock's layout.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				doneButtonId = Resources.getSystem().getIdentifier(
						"action_mode_close_button", "id", "android");
			}
			else
			{				
				doneButtonId = R.id.abs__action_mode_close_button;
			}
			
			View doneButton = getActivity().findViewById(doneButtonId);
			// The close button both hides the info window and ends the bar, which clears
			// actionMode in onDestroyActionMode.
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					marker.hideInfoWindow();
					actionMode.finish();
				}
			});
		}
		
		// Taking a photo is offered only for custom markers, since TakePhoto writes the c_<id>.jpg
		// name that photoFileName uses only for custom markers.
		if(miTakePhoto != null)
		{
			if(mush.is_custom == 1)
			{
				miTakePhoto.setVisible(true);
			}
			else
				miTakePhoto.setVisible(false);
		}
		
		// Returning false keeps the map's default response to a marker tap, which also moves the
		// camera to the marker.
		return false;		
	}

	/**
	 * Builds the marker's contextual menu and carries out its items; every item works on the
	 * record in the activity's intent.
	 */
	public ActionMode.Callback actionModeCallback = new ActionMode.Callback()
	{				
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) 
	    {
			// All five items start as always shown; onPrepareActionMode demotes edit and delete
			// for custom markers.
			miTakePhoto = menu.add(0, MENU_ITEM_TAKE_PHOTO, 0, getString(R.string.take_photo));
			
				miTakePhoto.setIcon(R.drawable.photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
			MenuItem item1 = menu.add(0, MENU_ITEM_FACEBOOK, 0, "Facebook");
			item1.setIcon(R.drawable.facebook).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			MenuItem item2 = menu.add(0, MENU_ITEM_TWITTER, 0, "Twitter");
			item2.setIcon(R.drawable.twitter).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			miEdit = menu.add(0, MENU_ITEM_EDIT_MARKER, 0, R.string.edit2);
			miEdit.setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			miDelete = menu.add(0, MENU_ITEM_DELETE_MARKER, 0, R.string.delete);			
			miDelete.setIcon(R.drawable.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		
			return true;
	    }

	    // Called each time the action mode is shown. Always called after onCreateActionMode, but
	    // may be called multiple times if the mode is invalidated.
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
	    {
			Mush mush = (Mush)getActivity().getIntent().getParcelableExtra("mush");
	    	   	
    		// For custom markers, edit and delete move to the overflow when space runs out,
    		// leaving room for the photo item.
    		if(mush.is_custom == 1)
    		{
    			miDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);				
    			miEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);				
    		}	    		
	    	else
	    	{
    			miDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);				
    			miEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);				
	    	}
	    	
	    	return false; // Return false if nothing is done
	    }

	    // Called when the user selects a contextual menu item
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
	    {
		   	// Each item re-reads the record from the intent, so deletes and updates target its
		   	// dbID and is_custom flag.
		   	final Mush mush = (Mush)getActivity().getIntent().getParcelableExtra("mush");

	    	switch (item.getItemId()) 
	    	{
		        case MENU_ITEM_DELETE_MARKER:
		        {
		        	final AlertDialog.Builder adb;
		        	// Deletion waits for confirmation; "no" only closes the dialog.
		        	adb = new AlertDialog.Builder(getActivity());		        		        	
		        	adb.setMessage(getString(R.string.delete_marker));
		        	adb.setTitle(getString(R.string.confirmation));
		        	adb.setNegativeButton(getString(R.string.no), null);
		        	adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
		        	{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
				    		// Removes the marker, deletes the row with this dbID from the table
				    		// that matches is_custom, closes the database and helper, then ends
				    		// the bar.
				    		marker.remove();
				    		DBHelper dbH = new DBHelper(getActivity());
				    		SQLiteDatabase db = dbH.getWritableDatabase();
				    		
				    		if(mush.is_custom == 1)
				    		{
				    			db.delete("custom_markers", "id=" + mush.dbID ,null);
				    		}
				    		else
				    		{
					    		db.delete("mush_tracks", "id=" + mush.dbID ,null);
				    		}
				    		
				    		db.close();
				    		dbH.close();
				    		actionMode.finish();
						}
					});
		            adb.show();

		            break;
		        }
		        case MENU_ITEM_EDIT_MARKER:
		        {	        	
		        	// The text box starts with the current notes; cancel discards any change.
		        	edNotes = new EditText(getActivity());
		        	edNotes.setText(mush.notes);
		        	new AlertDialog.Builder(getActivity())
		        	.setMessage(getString(R.string.enter_marker_notes)) // заметки на память
		        	.setView(edNotes)
		        	.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() 
		        	{
						public void onClick(DialogInterface dialog, int whichButton)
						{
			        		DBHelper dbH = new DBHelper(getActivity());
				    		SQLiteDatabase db = dbH.getWritableDatabase();
			        		// The notes column is updated in custom_markers or in mush_tracks,
			        		// depending on is_custom, for the row with this dbID.
			        		Long id = mush.dbID;
			        		Boolean isCustomMarker = mush.is_custom == 1 ? true : false;
                   			ContentValues cv = new ContentValues();
                   			cv.put("notes", edNotes.getText().toString());
                   			if(isCustomMarker)
                   			{
                       			db.update("custom_markers", cv, "id=" + id, null);                   				
                   			}
                   			else
                   			{
                       			db.update("mush_tracks", cv, "id=" + id, null);                                   				
                   			}
                   			db.close();
                   			dbH.close();

                    		mush.notes = edNotes.getText().toString(); // обновляем заметку
                   			// Calling onMarkerClick again rebuilds the snippet with the new notes
                   			// and shows the info window again.
                   			onMarkerClick(marker); // обновляем всплывающую подсказку
						}
					})
					.setNegativeButton(getString(R.string.cancel), null)
		        	.show();

		            break;
		        }
		        case MENU_ITEM_FACEBOOK:
		        {	        	 	
		        	// Without an open session, the user is asked to sign in, and OK opens a
		        	// session with the activity's callback; this tap posts nothing.
		        	if(!Session.getActiveSession().isOpened())
		        	{
		        		AlertDialog.Builder dlg;
		        		dlg = new AlertDialog.Builder(getActivity());
		        		dlg.setMessage(getActivity().getResources().getString(R.string.need_auth_for_publishing));        	
		        		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) 
							{
								Session.openActiveSession(getActivity(), true, ((OneMarkerActivity)getActivity()).callback);
							}
						});
		        		dlg.show();
		        	}
		        	else
		        	{
		        		// With a session but no publish permission, this tap only requests
		        		// "publish_actions"; the photo is posted only when the permission is
		        		// already there.
		        		Boolean fl = ((OneMarkerActivity)getActivity()).hasPublishPermission();
		        		if(!fl) // разрешения на публикацию нет -- запрашиваем
		        			Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(getActivity(), new String[] { "publish_actions" }));
		        		else
		        			postPhotoToFacebook(); // Публикация на фасебуке)
		        	}
	
		            break;
		        }
		        case MENU_ITEM_TWITTER:
		        {
		        	FragmentActivity activity;
		        	AlertDialog.Builder dlg;
		        	activity = getActivity();
		    		final Utils ut = new Utils(activity);
		            // When the user is not signed in to Twitter, OK starts the login; otherwise
		            // the photo is posted at once.
		            if (!ut.isTwitterLoggedInAlready()) 
		            {
		        		activity = getActivity();
		        		dlg = new AlertDialog.Builder(activity);
		        		dlg.setMessage(getActivity().getResources().getString(R.string.need_auth_for_publishing));        	
		        		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) 
							{
								Utils ut = new Utils(getActivity());
								// This sets a static field on Utils, so this screen's callback
								// address replaces any value set by another screen before the
								// login starts.
								Utils.TWITTER_CALLBACK_URL = "oauth://one_marker";
								ut.loginToTwitter();
							}
						});
		        		dlg.show();
		            }
		            else // пользователь уже прошел авторизацию -- тогда публикуем фотку
		            	postPhotoToTwitter();
		            
		            break;		            
		        }
		        
		        case MENU_ITEM_TAKE_PHOTO:
		        {			      										
					// The record's dbID names the photo file, so this photo is the one the post
					// actions and the info window look for.
					TakePhoto(String.valueOf(mush.dbID));
		            break;
		        }

		        default: break;
	        }
	        return false;
	    }

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) 
	    {
	        // Clearing the field lets the next marker tap start a new bar.
	        actionMode = null;
	    }
	};
	@Override
	public void onMapClick(LatLng clickPoint) 
	{
		// A tap on empty map closes the contextual bar if one is open.
		if(actionMode != null)
			actionMode.finish();
	}

	public void TakePhoto(String customMarkersDbID)
    {   
        // The camera app writes its image straight to picturePath/c_<id>.jpg, for example c_42.jpg
        // for id 42, the same name photoFileName gives a custom marker.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        Uri fileUri = Uri.fromFile(new File(MainActivity.picturePath + "/c_" + customMarkersDbID  + ".jpg"));
        
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(cameraIntent, 2);
    }

	/**
	 * A custom marker's photo is c_<id>.jpg; a find's photos are <id>_<n>.jpg, of which the first by
	 * name is used. "" when the find has none.
	 */
	private String photoFileName(final Mush mush)
	{
		if(mush.is_custom == 1)
			return MainActivity.picturePath + "/c_" + mush.dbID.toString() + ".jpg";
		// The "<id>_" prefix keeps other records apart: id 42 matches "42_1.jpg" but not
		// "420_1.jpg".
		String[] names = new File(MainActivity.picturePath).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(mush.dbID.toString() + "_");
			}
		});
		// File.list returns null when the folder is missing or cannot be read, and that case is
		// treated the same as no match.
		if(names == null || names.length == 0)
			return "";
		// The sort is by string, so "42_10.jpg" comes before "42_2.jpg".
		Arrays.sort(names);
		return MainActivity.picturePath + "/" + names[0];
	}

	private void postPhotoToFacebook() 
	{
		Mush mush = (Mush)getActivity().getIntent().getParcelableExtra("mush");
         		
        // The result is checked with File.exists below; when no photo file is there, a toast says
        // so and nothing is uploaded.
        String photoFileName = photoFileName(mush);
        
        File file = new File(photoFileName);
        if(file.exists())
        {
            // The dialog is shown before the request starts and is dismissed in the completion
            // callback, whether the upload worked or failed.
            pg.show();
    		
        	Request request = null;
			try
			{
				request = Request.newUploadPhotoRequest(Session.getActiveSession(), file, new Request.Callback() {
				    public void onCompleted(Response response) 
				    {
				    	if(pg != null)
				    	{
					    	pg.dismiss();
				    	}
				                if (response.getError() == null) 
				                {
				                    Toast.makeText(getActivity(), getString(R.string.publish_process_ended), Toast.LENGTH_LONG).show();
				                } 
				                else 
				                {
				                    Toast.makeText(getActivity(), getString(R.string.erron_publish) , Toast.LENGTH_LONG).show();
				                }
				    }
				});
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
        
        	// The text is added as the "message" parameter of the photo request before it runs.
        	Bundle params = request.getParameters();
            

    		String n = mush.currentNumberAttribute == null ? "" : (getString(R.string.number_parametr) + ": " + mush.currentNumberAttribute);
    		String t = mush.currentTextAttribute == null ? "" : (getString(R.string.text_parametr) + ": " + mush.currentTextAttribute);
    		SimpleDateFormat dateFormat = 
    				new SimpleDateFormat("dd.MM.yyyy  kk:mm", Locale.GERMAN);
    		// The text is built from the date, the number attribute, the text attribute and the
    		// notes, each on its own CRLF-separated line, under the title.
    		String snippet = dateFormat.format(mush.datetime) + "\r\n" + 
    		n + "\r\n" + 
    		t + "\r\n" + 
    		mush.notes;
    		
    		String title;
    		// A custom marker has no name of its own, so its title is a label followed by the
    		// marker's latitude and longitude.
    		if(mush.is_custom == 1)
    			title = getString(R.string.custom_marker) + "\n" + getString(R.string.latitude) + ": " + String.valueOf(marker.getPosition().latitude) + 
    			"\n" + getString(R.string.longitude) + ": " + String.valueOf(marker.getPosition().longitude);
    		else
    			title = mush.nameMush;
    		
    		
            String description =  title + "\r\n" + snippet;
            
            params.putString("message", description);
            // The running request is kept in faceBookTask so the progress dialog's cancel can stop
            // it.
            faceBookTask = request.executeAsync();
        }
        else Toast.makeText(getActivity(), getString(R.string.photo_not_found), Toast.LENGTH_SHORT).show();
	}

	 /**
	  * Posts one status with an image on a background thread. It expects the file path as
	  * params[0] and the message as params[1], and on the UI thread it dismisses the shared dialog
	  * and reports the outcome.
	  */
	 class PostTwitterTask extends AsyncTask<Object, Void, Void>
	 {
		/**
		 * Stays empty on success; a TwitterException sets it to the error text that onPostExecute
		 * shows.
		 */
		String err = "";
		@Override
		protected void onPostExecute(Void result)
		{
			if(!err.equals(""))
			{
				pg.dismiss();
				Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
			}
			else
			{
				pg.dismiss();
				Toast.makeText(getActivity(), getString(R.string.publish_process_ended) , Toast.LENGTH_LONG).show();		                    
			}
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Object... params) 
		{	            
            String fileName = (String)params[0];
            String message = (String)params[1];
        	try
			{
                // The client combines the app's consumer key and secret with the user's access
                // token and secret that Utils has stored.
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(Utils.TWITTER_CONSUMER_KEY);
                builder.setOAuthConsumerSecret(Utils.TWITTER_CONSUMER_SECRET);

                // Access Token 
                Utils ut = new Utils(getActivity());
                String access_token = ut.getTwitterAccessToken();
                // Access Token Secret
                String access_token_secret = ut.getTwitterAccessTokenSecret();

                AccessToken accessToken = new AccessToken(access_token, access_token_secret);
                Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
               
            	// The photo file is attached to the status text, so both go out in the one
            	// updateStatus call.
            	StatusUpdate st = new StatusUpdate(message);
            	st.setMedia(new File(fileName));
            	twitter.updateStatus(st);
			} 
			catch (TwitterException e) 
			{
				e.printStackTrace();
				err = getString(R.string.erron_publish);
			}
            return null;
		}		        
	 }
		
	/**
	 * Builds the same title and text as the Facebook post and hands the file path and text to a
	 * new PostTwitterTask.
	 */
	private void postPhotoToTwitter() 
	{
		Mush mush = (Mush)getActivity().getIntent().getParcelableExtra("mush");
         		
        String photoFileName = photoFileName(mush);
        
        File file = new File(photoFileName);
        if(file.exists())
        {
    		String n = mush.currentNumberAttribute == null ? "" : (getString(R.string.number_parametr) + ": " + mush.currentNumberAttribute);
    		String t = mush.currentTextAttribute == null ? "" : (getString(R.string.text_parametr) + ": " + mush.currentTextAttribute);
    		SimpleDateFormat dateFormat = 
    				new SimpleDateFormat("dd.MM.yyyy  kk:mm", Locale.GERMAN);
    		String snippet = dateFormat.format(mush.datetime) + "\r\n" + 
    		n + "\r\n" + 
    		t + "\r\n" + 
    		mush.notes;
    		
    		String title;
    		if(mush.is_custom == 1)
    			title = getString(R.string.custom_marker) + "\n" + getString(R.string.latitude) + ": " + String.valueOf(marker.getPosition().latitude) + 
    			"\n" + getString(R.string.longitude) + ": " + String.valueOf(marker.getPosition().longitude);
    		else
    			title = mush.nameMush;
    		
            String description =  title + "\r\n" + snippet;
    		
    		// The dialog is shown before the task starts; the task's onPostExecute dismisses it.
    		pg.show();
            twitterTask = new PostTwitterTask();
            twitterTask.execute(photoFileName, description);	
        }
        else Toast.makeText(getActivity(), getString(R.string.photo_not_found),Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onInfoWindowClick(Marker marker) 
	{
    	Mush mush = (Mush)getActivity().getIntent().getParcelableExtra("mush");

        String photoFileName = photoFileName(mush);
        
        File file = new File(photoFileName);
        if(file.exists())
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("file://" + file.getAbsolutePath());
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);
        }
        else Toast.makeText(getActivity(), getActivity().getString(R.string.photo_not_found),Toast.LENGTH_SHORT).show();
	}
}
