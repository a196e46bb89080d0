/*
 * Runs as a started service that listens for GPS fixes and shares the latest one through static
 * fields. onStartCommand reads the minimum distance and time between updates from preferences,
 * registers for GPS updates and seeds location with the last known GPS fix; onDestroy unregisters
 * and clears it. Each new fix is stored, written to user_tracks with the current trip id while
 * MainActivity.isProcessRun is true, and passed to the map and main screens when they are open.
 * The provider callbacks keep isGPSEnabled in step with the GPS provider.
 */
package com.zalledor.ths;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class GPSTracker extends Service implements LocationListener {
     
    // flag for GPS status
    public static boolean isGPSEnabled = false;
     
    /**
     * Latest fix, set to null on each start and on destroy.
     */
    public static Location location; // location
    
    // min distance between updates (meters)    
    public static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; 
     
    // The minimum time between updates in milliseconds
    public static long MIN_TIME_BW_UPDATES = 10000;
    
    public static LocationManager locationManager;
    
    final String TAG = "GPS";
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Distance in metres, default "5"; time is set in seconds and converted, so "10" gives
		// 10000 ms.
		MIN_DISTANCE_CHANGE_FOR_UPDATES = Long.valueOf(sp.getString("min_distance_update", "5"));
		MIN_TIME_BW_UPDATES = 1000 * Long.valueOf(sp.getString("min_time_update", "10"));
    	
    	GPSTracker.location = null;
    	
    	locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
    	
    	if (locationManager!=null)
    		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	
    	// Updates are requested even when GPS is off at start: once the user switches it on,
    	// onProviderEnabled refreshes the flag and the fixes come in.
    	if (locationManager!=null) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

            // Seeds location with the last GPS fix when GPS is on; otherwise it stays null until
            // the first update.
            getLocation();
        } 
    	
    	Log.i(TAG, "GPSTracker - onStartCommand - "+ Boolean.valueOf(isGPSEnabled).toString());
        
        // If the process is killed, the system restarts the service and delivers the last intent
        // again, which runs this setup again.
        return START_REDELIVER_INTENT;
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy(){
		if (locationManager!=null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}
		
		GPSTracker.location = null;
		
		Log.i(TAG, "GPSTracker - onDestroy");
		super.onDestroy();
	}

	/**
	 * Static and uses the static locationManager, so it needs onStartCommand to have run; any
	 * exception is caught and the previous location is returned.
	 */
	public static Location getLocation() {
        try {
            if (isGPSEnabled) {
                location = locationManager.getLastKnownLocation(
                		LocationManager.GPS_PROVIDER);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
         
        return location;
    }

	@Override
	public void onLocationChanged(Location location) {
		GPSTracker.location = location;
		
		Log.i(TAG, "onLocationChanged - " + location.toString());
		
		// A database helper is opened and closed for each fix, and a row is written only when
		// isProcessRun returns true.
		if (MainActivity.isProcessRun(this)) {
	        DBHelper dbH = new DBHelper(getApplicationContext());
	        SQLiteDatabase db = dbH.getWritableDatabase();
	
	        ContentValues cv = new ContentValues();
	    	
	        // Stored as epoch milliseconds.
	        cv.put("datetime", Calendar.getInstance().getTime().getTime());
	    	cv.put("latitude", location.getLatitude());
	    	cv.put("longitude", location.getLongitude());
	    	cv.put("trip_id", MainActivity.getCurrentTripID(this));
	
	    	db.insert("user_tracks", null, cv);
	    	
	    	db.close();
	    	dbH.close();
	    	
        }
		
		//map activ
		if (FragmentMapGoogle.sharedActivity!=null)
			FragmentMapGoogle.sharedActivity.receiveNewLocation(location);
		
		//main activ
		if (MainActivity.sharedActivity!=null)
			MainActivity.sharedActivity.setInfoData();
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (locationManager != null)
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		Log.i(TAG, "onProviderDisabled - " + Boolean.valueOf(isGPSEnabled).toString());
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (locationManager != null)
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		Log.i(TAG, "onProviderEnabled - " + Boolean.valueOf(isGPSEnabled).toString());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Fetches the manager again if onDestroy had cleared it.
		if (locationManager == null)
			locationManager = (LocationManager)this.getSystemService(LOCATION_SERVICE);
		
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		Log.i(TAG, "onStatusChanged - " + Boolean.valueOf(isGPSEnabled).toString());
	}
}
