package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MapActivity extends AbstractActivity implements
		View.OnClickListener, View.OnLongClickListener, LocationListener {

	static FragmentMapGoogle fragMapGoogle;
	static ProgressDialog pg = null;
	public static String picturePath = "";
	/**
	 * Static reference used by instance code to reach this activity's views and selection state.
	 */
	public static MapActivity sharedMapActivity = null;
	String currentProgressDialogMessage;
	RequestAsyncTask faceBookTask;
	PostTwitterTask twitterTask;
	/**
	 * listTrips, listTripsId and chkdListTrips are parallel lists indexed by ListView position, so
	 * any insert or removal must touch all three at the same index.
	 */
	ArrayList<String> listTrips;
	ArrayList<Integer> listTripsId;
	ArrayList<Boolean> chkdListTrips;
	ListView lvLastTrips;
	Dialog dialogListTrips;
	Fragment currMapFragment;

	public void btSelectLastTripsClick(View v){
		// The ListView reference is kept after dismissal and is still read below for its check
		// states.
		dialogListTrips.dismiss();
		dialogListTrips = null;

		// Hides the attribute bar with an animation only when it is visible, then clears the
		// marker selection.
		if (sharedMapActivity.lastParamMushButtonClicked != null)
		{
			if (sharedMapActivity.lastParamMushButtonClicked.paramsBarIsVisible)
			{
				Animation anim = AnimationUtils.loadAnimation(sharedMapActivity, R.anim.text_attribute_hide);
				sharedMapActivity.findViewById(R.id.bottom_bar_attributes_container).startAnimation(anim);
			}
			sharedMapActivity.lastParamMushButtonClicked.paramsBarIsVisible = false;
		}
		sharedMapActivity.lastClickedButton = null;
		sharedMapActivity.lastParamMushButtonClicked = null;


		//Последние поездки
		String tr_ids = "";
		if (MainActivity.activeTab == 1){
			SparseBooleanArray sbArray = lvLastTrips.getCheckedItemPositions();
			// Keys are list positions, not loop indexes, because the array holds only positions
			// whose state has changed. The same key indexes listTripsId and chkdListTrips.
			for (int i=0;i<sbArray.size();i++)
			{
				int key = sbArray.keyAt(i);
				if (sbArray.get(key))
				{
					Integer tripId = listTripsId.get(key);
					// Each id is followed by a comma, so trips 3 and 7 give "3,7,".
					tr_ids += tripId.toString() + ",";
				}
				// Saves every check state so reopening the dialog can restore the checks.
				chkdListTrips.set(key,sbArray.get(key));
			}
			// "-1" replaces an empty selection so the id string passed on is never empty here. In
			// the archive branch, the string stays empty when either date is null.
			if (tr_ids.equals("")) tr_ids = "-1";
		}
		else //Архив поездок
		{
			if (MainActivity.dateFrom == null || MainActivity.dateTo == null) {}
			else{
			// Выбираем поездки за период
			DBHelper dbH = new DBHelper(this);
			SQLiteDatabase db = dbH.getReadableDatabase();
			Calendar cl = Calendar.getInstance();
			cl.setTime(MainActivity.dateFrom);
			// Both bounds are epoch milliseconds compared inclusively with date_start.
			Long dFrom = cl.getTime().getTime();
			cl.setTime(MainActivity.dateTo);
			Long dTo = cl.getTime().getTime();
			Cursor c = db.rawQuery("select id from list_trips where date_start>="+dFrom.toString()+" and date_start<="+dTo.toString(), null);				
			if (c.moveToFirst()){
				do{
					tr_ids += c.getString(c.getColumnIndex("id"))+ ",";
				}while (c.moveToNext());
			}
			if (tr_ids.equals("")) tr_ids = "-1";
			c.close();
			db.close();
			}
		}
		// Прячем треки, которые не подходят под условия выбора
		MainActivity.trackIds = tr_ids;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Persists the selection so it is available through the default preferences.
		sp.edit().putString("trackIds", MainActivity.trackIds).commit();
		if (currMapFragment instanceof FragmentMapGoogle) {
			fragMapGoogle.ShowMushTrack(tr_ids,MainActivity.showMushTrack);
			fragMapGoogle.bounds = fragMapGoogle.ShowUserTrack(tr_ids,MainActivity.showUserTrack);
			// Fits the camera to the returned bounds with 70 pixels of padding.
			fragMapGoogle.map.moveCamera(CameraUpdateFactory.newLatLngBounds(fragMapGoogle.bounds, 70));
		}
		else if (currMapFragment instanceof FragmentMapYandex) {
		}
	}

	// Последние поездки или поиск и архив
	@SuppressLint("InflateParams")
	public void showDialogListTrips(){
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// Copies the trip names into an array because the ArrayAdapter is built from a String
		// array.
		int _count = listTrips.toArray().length;
		String[] s = new String[_count];
		int i=0;
		for (String c : listTrips){
			s[i] = c;
			i++;
		}
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_select_trips,null);
		if (MainActivity.appIsByed) {
			v.findViewById(R.id.enabled_after_pay).setVisibility(View.GONE);
		}
		
		Button bt = (Button) v.findViewById(R.id.dialog_select_trips_ok);
		bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btSelectLastTripsClick(v);
			}
		});
		Button bt1 = (Button) v.findViewById(R.id.btSearch);
		bt1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btSearchClick(v);
			}
		});
		final View info = v.findViewById(R.id.enabled_after_pay);
		Button bt2 = (Button) v.findViewById(R.id.btLastTrips);
		bt2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!MainActivity.appIsByed) {
				   info.setVisibility(View.VISIBLE);
				   ((TextView) info).setText(getString(R.string.enabled_after_pay_3));
				}
				btLastTripsClick(v);
			}
		});
		Button bt3 = (Button) v.findViewById(R.id.btArchive);
		bt3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!MainActivity.appIsByed) {
					   info.setVisibility(View.VISIBLE);
					   ((TextView) info).setText(getString(R.string.enabled_after_pay_2));
				}
				btArchiveClick(v);		
			}
		});
		Button bt4 = (Button) v.findViewById(R.id.btFind);
		bt4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			   info.setVisibility(View.INVISIBLE);
			   btFindTripClick(v);				
			}
		});
		
		TextView tv = (TextView) v.findViewById(R.id.lbDataFrom);
		tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dateFromClick(v);
			}
		});
		TextView tv1 = (TextView) v.findViewById(R.id.lbDataTo);
		tv1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dateToClick(v);
			}
		});
		
		adb.setView(v);
		// The dialog is shown before its views are looked up, because the later lookups go through
		// dialogListTrips.
		dialogListTrips = adb.show();
		//Заполняем даты
		SimpleDateFormat curFormater = new SimpleDateFormat("dd.MM.yyyy", new Locale("RU"));
		if (MainActivity.dateFrom != null) ((TextView) dialogListTrips.findViewById(R.id.lbDataFrom)).setText(curFormater.format(MainActivity.dateFrom));
		if (MainActivity.dateTo != null) ((TextView) dialogListTrips.findViewById(R.id.lbDataTo)).setText(curFormater.format(MainActivity.dateTo));

		// On SDK levels above 10 the list text uses color cl6; on older levels it uses white.
		Boolean os_flag = (Build.VERSION.SDK_INT>10);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_checked_list, s){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView)super.getView(position, convertView, parent);
				int cl;
				if (os_flag)
					cl = getResources().getColor(R.color.cl6);
				else
					cl = getResources().getColor(R.color.white);
				textView.setTextColor(cl);
				return textView;
			};
		};
		lvLastTrips = (ListView) dialogListTrips.findViewById(R.id.list_last_trips);
		lvLastTrips.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvLastTrips.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Without a purchase, only items whose text shares the first three characters can
				// stay checked together. Checking "abc1" keeps "abc2" checked but unchecks "xyz1".
				// Every item text must have at least three characters for substring to succeed.
				if (!MainActivity.appIsByed){
					SparseBooleanArray arr = lvLastTrips.getCheckedItemPositions();
					Boolean isChecked = arr.get(position);
					if (isChecked){
						String currText = lvLastTrips.getItemAtPosition(position).toString();
						currText = currText.substring(0, 3);
						//Снимаем отметку с позиций, у которых отличаются первые 3 символа
						for (int j = 0;j<lvLastTrips.getCount();j++){
							if (j != position && arr.get(j)){
								String t = lvLastTrips.getItemAtPosition(j).toString();
								if (!t.substring(0, 3).equals(currText)){
									lvLastTrips.setItemChecked(j, false);
								}
							}
						}
						// Re-checks the tapped item after the loop, so the item just chosen always
						// ends up checked.
						lvLastTrips.setItemChecked(position, true);
					}
				}
			}		
			
		});
		lvLastTrips.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent,final View view,final int position, long id) {
				final int pos = position;
				new AlertDialog.Builder(MapActivity.this).setItems(
						new String[]{getString(R.string.delete_trip),
								getString(R.string.description_for_trip)}, new DialogInterface.OnClickListener(){
					           @Override
					           public void onClick(DialogInterface dialog, int which)
					           {
					        	dialog.dismiss();
					        	if (which == 0)
					        	{
					        		new AlertDialog.Builder(MapActivity.this).setMessage(getString(R.string.delete_trip_confirm)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											int delTripID = listTripsId.get(pos);
											DBHelper dbH = new DBHelper(MapActivity.this);
											SQLiteDatabase db = dbH.getWritableDatabase();
											// Removes the trip's rows from mush_tracks and
											// user_tracks before removing the trip itself from
											// list_trips.
											db.execSQL("delete from mush_tracks where trip_id="+String.valueOf(delTripID));
											db.execSQL("delete from user_tracks where trip_id="+String.valueOf(delTripID));
											db.execSQL("delete from list_trips where id="+String.valueOf(delTripID));
											db.close();
											dbH.close();
											// Removes the same position from all three parallel
											// lists so they stay aligned with the adapter built on
											// the next show.
											listTrips.remove(pos);
											listTripsId.remove(pos);
											chkdListTrips.remove(pos);
											dialogListTrips.dismiss();
											// Rebuilding the dialog reruns the tab setup and, on
											// tab 1, reapplies the check states that remain.
											showDialogListTrips();
										}
									}).setNegativeButton(getString(R.string.no), null).show();
					        	}
					        	if (which == 1)
					        	{
					        		final int editTripID = listTripsId.get(pos);
					        		EditText ed = new EditText(MapActivity.this);
					        		DBHelper dbH = new DBHelper(MapActivity.this);
									SQLiteDatabase db = dbH.getReadableDatabase();
									Cursor c = db.query("list_trips", new String[]{"description"}, "id=?", new String[]{String.valueOf(editTripID)}, null, null, null);
									// Stays empty when no list_trips row has this id.
									String currDescription = "";
									if (c.moveToFirst())
									{
										currDescription = c.getString(c.getColumnIndex("description"));
									}
									db.close();
									dbH.close();
									ed.setText(currDescription);
									final EditText ed_final = ed;
					        		new AlertDialog.Builder(MapActivity.this).setView(ed_final).setMessage(getString(R.string.description_for_trip_tip)).setNegativeButton(getString(R.string.cancel), null)
					        			.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												DBHelper dbH = new DBHelper(MapActivity.this);
												SQLiteDatabase db = dbH.getWritableDatabase();
												ContentValues cv = new ContentValues();
												cv.put("description", ed_final.getText().toString());
												db.update("list_trips", cv, "id=?", new String[]{String.valueOf(editTripID)});
												db.close();
												dbH.close();
											}
										}).show();
					        	}
					           }
				}).show();
	           return true;
			}	
		});

		lvLastTrips.setAdapter(adapter);
		// Check states are restored after setAdapter, in list order, so chkdListTrips must not be
		// longer than the adapter.
		if (MainActivity.activeTab == 1)
		{
			
			if (!MainActivity.appIsByed){
				   info.setVisibility(View.VISIBLE);
				   ((TextView) info).setText(getString(R.string.enabled_after_pay_3));
			}
			btLastTripsClick(dialogListTrips.findViewById(R.id.btLastTrips));
			i=0;
			for(boolean c:chkdListTrips)
			{
				lvLastTrips.setItemChecked(i, c);
				i++;
			}
		}
		if (MainActivity.activeTab == 2)
		{
			btArchiveClick(dialogListTrips.findViewById(R.id.btArchive));
			if (!MainActivity.appIsByed){
				   info.setVisibility(View.VISIBLE);
				   ((TextView) info).setText(getString(R.string.enabled_after_pay_2));
			}
		}
	}
	
	public void dateFromClick(View v){
		Calendar c=null;
		c = Calendar.getInstance();
		int _year,_month,_day;
		if (MainActivity.dateFrom == null)
		{
			_year = c.get(Calendar.YEAR);
			// Calendar months are zero-based, which matches what DatePickerDialog expects, so no
			// adjustment is needed.
			_month = c.get(Calendar.MONTH);
			_day = c.get(Calendar.DAY_OF_MONTH);
		}
		else
		{
			c.setTime(MainActivity.dateFrom);
			_year = c.get(Calendar.YEAR);
			_month = c.get(Calendar.MONTH);
			_day = c.get(Calendar.DAY_OF_MONTH);
		}
		DatePickerDialog.OnDateSetListener d =  new DatePickerDialog.OnDateSetListener(){
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				// Only year, month and day are set, so the stored date keeps the current time of
				// day. That time becomes part of the millisecond bounds in the archive query.
				c.set(year, monthOfYear, dayOfMonth);
				SimpleDateFormat curFormater = new SimpleDateFormat("dd.MM.yyyy", new Locale("RU"));
				((TextView) dialogListTrips.findViewById(R.id.lbDataFrom)).setText(curFormater.format(c.getTime()));
				MainActivity.dateFrom = c.getTime();
				// Without a purchase, the range is a single day, because choosing one date sets
				// the other to the same value.
				if (!MainActivity.appIsByed){
					((TextView) dialogListTrips.findViewById(R.id.lbDataTo)).setText(curFormater.format(c.getTime()));
					MainActivity.dateTo = c.getTime();					
				}
			}
		};
		
		DatePickerDialog dp = null;
		dp = new DatePickerDialog(this, d, _year,_month,_day);
		dp.show();
	}
	public void dateToClick(View v){
		Calendar c=null;
		c = Calendar.getInstance();
		int _year,_month,_day;
		if (MainActivity.dateTo == null)
		{
			_year = c.get(Calendar.YEAR);
			_month = c.get(Calendar.MONTH);
			_day = c.get(Calendar.DAY_OF_MONTH);
		}
		else
		{
			c.setTime(MainActivity.dateTo);
			_year = c.get(Calendar.YEAR);
			_month = c.get(Calendar.MONTH);
			_day = c.get(Calendar.DAY_OF_MONTH);
		}
		DatePickerDialog.OnDateSetListener d =  new DatePickerDialog.OnDateSetListener(){
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				c.set(year, monthOfYear, dayOfMonth);
				SimpleDateFormat curFormater = new SimpleDateFormat("dd.MM.yyyy", new Locale("RU"));
				((TextView) dialogListTrips.findViewById(R.id.lbDataTo)).setText(curFormater.format(c.getTime()));
				MainActivity.dateTo = c.getTime();
				// Without a purchase, the "to" date is mirrored into the "from" date, matching
				// dateFromClick.
				if (!MainActivity.appIsByed){
					((TextView) dialogListTrips.findViewById(R.id.lbDataFrom)).setText(curFormater.format(c.getTime()));
					MainActivity.dateFrom = c.getTime();					
				}				
			}
		};
		
		DatePickerDialog dp = null;
		dp = new DatePickerDialog(this, d, _year,_month,_day);
		dp.show();
	}
	
	private UiLifecycleHelper uiHelper;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Forwards activity results to the Facebook lifecycle helper so a pending session login or
	    // permission request can finish.
	    uiHelper.onActivityResult(requestCode, resultCode, data);

	   
	}

	private void postPhotoToTwitter() {
		MushData md = fragMapGoogle.mushData.get(fragMapGoogle.lastClickedMarker);
		final String prefix = (md.isCustomMarker)?"c_":"";
		final String s = prefix;
        // Photos are matched by name prefix. For id 42, a custom marker matches files starting
        // with "c_42" and other markers match files starting with "42_".
        File[] files = new File(MainActivity.picturePath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String n = pathname.getName();
                String fn = s + md.id.toString() + (s.equals("") ? "_" : "");
                return n.startsWith(fn);
            }
        });

    	if(files.length>0){    // Only if found files
            String n = md.numberParametr == null ?
                    "" :
                    getString(R.string.number_parametr) + ": " + md.numberParametr;
            String t = md.textParametr == null ?
                    "" :
                    getString(R.string.text_parametr) + ": " + md.textParametr;
            // Lines are separated by CRLF. A null number or text parameter leaves an empty line
            // rather than removing it.
            String snippet = n + "\r\n" + t + "\r\n" + md.notes;
            String s1 = (md.isCustomMarker) ?
                    getString(R.string.custom_marker) :
                    md.mushName;
            String description = s1 + "\r\n" + snippet;

			// The message is also saved in a field so the progress dialog text can be shown again
			// later.
			currentProgressDialogMessage = getString(R.string.publish_process);
    		pg.setMessage(getString(R.string.publish_process));
    		pg.show();

    		twitterTask = new PostTwitterTask();
    		// PostTwitterTask receives arguments in this order: marker id, caption, file prefix.
    		twitterTask.execute(md.id.toString(), description, prefix);
    	}
    	else{
    		Toast.makeText(this, getString(R.string.photo_not_found), Toast.LENGTH_SHORT).show();
    	}
	}
	
	private void postPhotoToFacebook() {
		MushData md = fragMapGoogle.mushData.get(fragMapGoogle.lastClickedMarker);
		final String prefix = (md.isCustomMarker)?"c_":"";
		final String s = prefix;
        File[] files = new File(MainActivity.picturePath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String n = pathname.getName();
                String fn = s + md.id.toString() + (s.equals("") ? "_" : "");
                return n.startsWith(fn);
            }
        });

    	if(files.length>0){    // Only if found files
			currentProgressDialogMessage = getString(R.string.publish_process);
    		pg.setMessage(getString(R.string.publish_process));
    		pg.show();    			    		
    		
    		Request request=null;
			try {
				// Only files[0] is uploaded. File.listFiles gives no ordering guarantee, so with
				// several matches the chosen photo is not fixed.
				request = Request.newUploadPhotoRequest(
						Session.getActiveSession(), files[0], 
						new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								// pg is static and shared, so it is null-checked before dismissal
								// in the callback.
								if (pg != null) pg.dismiss();
								if (response.getError() == null) 
						        	Toast.makeText(getApplicationContext(), 
						        			getString(R.string.publish_process_ended), Toast.LENGTH_LONG).show();
						        else
						        	Toast.makeText(MapActivity.this, 
						        			getString(R.string.erron_publish), Toast.LENGTH_LONG).show();

							}
						});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			Bundle params = request.getParameters();
            
            String n = md.numberParametr == null ?
                    "" :
                    getString(R.string.number_parametr) + ": " + md.numberParametr;
            String t = md.textParametr == null ?
                    "" :
                    getString(R.string.text_parametr) + ": " + md.textParametr;
            String snippet = n + "\r\n" + t + "\r\n" + md.notes;
            String s1 = (md.isCustomMarker) ?
                    getString(R.string.custom_marker) :
                    md.mushName;
            String description = s1 + "\r\n" + snippet;
            
			// The caption is sent as the "message" parameter of the photo upload.
			params.putString("message", description);  

			faceBookTask = request.executeAsync();
    	}
    	else{
    		Toast.makeText(this, getString(R.string.photo_not_found), Toast.LENGTH_SHORT).show();
    	}
    }

    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        // Publishing needs an open session that has been granted publish_actions. A missing
        // session counts as no permission.
        return session != null && session.getPermissions().contains("publish_actions");
    }
}
