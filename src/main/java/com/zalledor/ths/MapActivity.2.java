package com.zalledor.ths;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.RequestAsyncTask;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class MapActivity extends AbstractActivity implements
		View.OnClickListener, View.OnLongClickListener,
		LocationListener {

	 LocationManager locationManager;
	 
	/**
	 * Static, so the value outlives this activity instance and is applied again in onResume.
	 */
	public static Boolean isIntersectVisible = false;
	public static Boolean filterIsPresent = false;
	
	static ProgressDialog pg = null;
	
	String currentProgressDialogMessage;
		
	/**
	 * Points to the most recently created instance.
	 */
	public static MapActivity sharedMapActivity = null; 
	
	Fragment currMapFragment;
	
	public static FragmentManager fragmentManager;
	static FragmentMapGoogle fragMapGoogle;
	static FragmentMapYandex fragMapYandex;
	
	public ImageView btAnalize,btSos,btHome,btFilter;
	public ImageView btExternalMap;
	
	private UiLifecycleHelper uiHelper;
	
	private AdView adView;
	
	RequestAsyncTask faceBookTask;
	PostTwitterTask twitterTask;
	
	public FragmentMapGoogle.MushForToolBar lastParamMushButtonClicked;
	
	private Session.StatusCallback callback;
	
	public View.OnClickListener sosClick;
	public View.OnLongClickListener sosLongClick;
	View.OnClickListener btExternalMapClick;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		locationManager=(LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(arg0);
		
		sharedMapActivity=this;

	    getSupportActionBar().setIcon(R.drawable.home_list);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
		setContentView(R.layout.activity_map);

		btAnalize=(ImageView)findViewById(R.id.btAnalize);
		btSos=(ImageView)findViewById(R.id.btSos);
		btHome=(ImageView)findViewById(R.id.btHome);
    	btFilter=(ImageView)findViewById(R.id.btFilter);
    	btExternalMap=(ImageView)findViewById(R.id.btExternalMap);
    	
    	btSos.setOnClickListener(sosClick);
    	btSos.setOnLongClickListener(sosLongClick);
	  
	    btExternalMap.setOnClickListener(btExternalMapClick);
	    
	    btHome.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				btHomeLongClick();
				// Returning false leaves the long press unconsumed, so on release the click
				// listener also runs and btHomeClick follows btHomeLongClick.
				return false;
			}
		});
	    
	    btHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btHomeClick();
				
			}
		});

	    
    	if(!MainActivity.appIsByed){
    		adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.admob_3));
            adView.setAdSize(AdSize.BANNER);
          
            LinearLayout layout = (LinearLayout)findViewById(R.id.admob);
            layout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
    		adView.loadAd(adRequest);
    	}	
		
    	findViewById(R.id.initText).setVisibility(View.VISIBLE);
    	    	
    	// Layer 1 of the filter icon marks an active filter. Alpha 0 hides it until a filter is
    	// set. The drawable must be a LayerDrawable with at least two layers.
    	LayerDrawable ld=(LayerDrawable)btFilter.getDrawable();
    	ld.getDrawable(1).setAlpha(0); 
    	
    	btFilter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(fragMapGoogle.getListParams().size()==0){
					Toast.makeText(MapActivity.this, getString(R.string.no_filter_markers), Toast.LENGTH_LONG).show();
				}else{
					
					if(MainActivity.showMushTrack){
						// Each press toggles the bottom bar. Hiding it also hides the attribute
						// bar and clears paramsBarIsVisible, so the next open starts with
						// attributes closed.
						if(findViewById(R.id.bottom_bar_container).getVisibility()==View.GONE){
							findViewById(R.id.bottom_bar_container).setVisibility(View.VISIBLE);
						}else{
							findViewById(R.id.bottom_bar_container).setVisibility(View.GONE);
							if(lastParamMushButtonClicked!=null){
								if(lastParamMushButtonClicked.paramsBarIsVisible){
									Animation anim = (Animation) AnimationUtils.loadAnimation(MapActivity.this, R.anim.text_attribute_hide);
									findViewById(R.id.bottom_bar_attributes_container).startAnimation(anim);
								}
								lastParamMushButtonClicked.paramsBarIsVisible=false;
							}
						}
					}
				}
			}
		});	
    	
    	btAnalize.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(MapActivity.this);
            	// Defaults to true, so the explanation shows on the first press. The flag is
            	// committed only from OK, so dismissing the dialog another way shows it again next
            	// time.
            	boolean firstTimeAnalize=sp.getBoolean("first_time_analize", true);
            	if(firstTimeAnalize){
            		AlertDialog.Builder adb=new AlertDialog.Builder(MapActivity.this);
    				adb.setMessage(getString(R.string.first_analize));
    				adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
	            			sp.edit().putBoolean("first_time_analize", false).commit();
	            			
	            			if(fragMapGoogle.getListParams().size()==0){
								Toast.makeText(MapActivity.this, getString(R.string.no_markers_for_analize), Toast.LENGTH_LONG).show();
							}else{
								//запускаем анализ
								fragMapGoogle.StartAnalizeTask();
							}
							
						}
					});
    				adb.show();
            	}else{
            		if(fragMapGoogle.getListParams().size()==0){
						Toast.makeText(MapActivity.this, getString(R.string.no_markers_for_analize), Toast.LENGTH_LONG).show();
					}else{
						//запускаем анализ
						fragMapGoogle.StartAnalizeTask();
					}
            	}
				
			}
		});
    	
    	
    	fragmentManager=this.getSupportFragmentManager();
    	currMapFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
    	// The fragment restored with the saved state is removed here. The delayed code in onResume
    	// adds the map type now selected.
    	if(currMapFragment!=null){
    		//удаляем его, нужный вставляется в onResume
    		FragmentTransaction fTrans = this.getSupportFragmentManager().beginTransaction();
    		fTrans.remove(currMapFragment); 
    		fTrans.commit();
    		currMapFragment=null;
    	}
    	
    	Utils ut=new Utils(this);
    	ut.checkTwitterAuthResult(this.getIntent());
    	
    	pg = new ProgressDialog(MapActivity.this);
    	pg.setIndeterminate(true);
    	pg.setCanceledOnTouchOutside(true);
    	pg.setCancelable(true);
    	// Only tasks already RUNNING are cancelled. A share task still pending keeps its place and
    	// runs later.
    	pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(faceBookTask!=null){
					if(faceBookTask.getStatus()==AsyncTask.Status.RUNNING){
						faceBookTask.cancel(true);
					}
				}
				if(twitterTask!=null){
					if(twitterTask.getStatus()==AsyncTask.Status.RUNNING){
						twitterTask.cancel(true);
					}
				}
				
			}
		});
	}
	
	@Override
	protected void onStart() {
		// Updates are registered here and removed in onStop, so the listener is active only while
		// the activity is visible.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSTracker.MIN_TIME_BW_UPDATES,
		    		            			GPSTracker.MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		 
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		if(locationManager!=null){
			locationManager.removeUpdates(MapActivity.this);
		}
		super.onStop();
	}

	/**
	 * Holds the state of one text-parameter filter button. selfRef must be an ImageView whose
	 * drawable is a LayerDrawable; layer 1 at 255 shows it checked.
	 */
	public class TextParamButton{
		View parentFilterButton=null;
    	View selfRef=null;
    	String paramValue="";
    	Boolean isChecked=false;
    	
	}
	
	
	@Override
	protected void onResume() {
		if(isIntersectVisible){
			findViewById(R.id.intersect).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.intersect).setVisibility(View.GONE);
		}
		// Restores the message of the shared dialog, which is recreated in each onCreate.
		pg.setMessage(currentProgressDialogMessage);
		
		findViewById(R.id.initText).setVisibility(View.VISIBLE);
		
		final SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
		btSos.setEnabled(Utils.canSendSOS(this));
	    if(btSos.isEnabled()){
	    	btSos.setImageDrawable(getResources().getDrawable(R.drawable.sos));
	    }else{
	    	btSos.setImageDrawable(getResources().getDrawable(R.drawable.sos_disable));
	    }
    	
    	// No map fragment is added until Play services checks out. On any failure initText keeps
    	// the error and the map area stays empty.
    	new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try{
			    	if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(MapActivity.this)!=ConnectionResult.SUCCESS){
			    		((TextView)findViewById(R.id.initText)).setText(getString(R.string.google_play_not_installed));        		
			    		return;
			    	}
		    	}catch(Exception ex){
		    		((TextView)findViewById(R.id.initText)).setText(getString(R.string.google_play_not_installed));        		
		    		ex.printStackTrace();
		    		return;
		    	}
				
				// map_type is stored as a numeric string: "1" selects Google, "2" selects Yandex.
				String map=sp.getString("map_type","1");
		    	Fragment mapFragment=null;
		    	
		    	currMapFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
		    	if(currMapFragment==null){
		    		switch(Integer.valueOf(map)){
			    		case 1:
			    			fragMapGoogle = new FragmentMapGoogle();
			    			mapFragment=fragMapGoogle;
			    		break;
			    		case 2:
			    			fragMapYandex = new FragmentMapYandex();
			    			// The Yandex fragment is handed this activity directly when created.
			    			fragMapYandex.mapActivity=MapActivity.this;
			    			mapFragment=fragMapYandex;
			    		break;
		    		}
		    		
		    		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
					fTrans.add(R.id.fragmentMap, mapFragment);
					try{
						// The runnable fires 400 ms after onResume and may run after the state is
						// saved, so a plain commit could throw. Executing pending transactions at
						// once makes findFragmentById agree with currMapFragment right away.
						fTrans.commitAllowingStateLoss();
						getSupportFragmentManager().executePendingTransactions();
					}catch(Exception ex){
						ex.printStackTrace();
					}
		    		currMapFragment=mapFragment;
		    	}else{
		    		
		    		if(currMapFragment instanceof FragmentMapGoogle){
		    			if(Integer.valueOf(map)==2){
			    			//переключаемся с гугла на яндекс
				    		fragMapYandex = new FragmentMapYandex();
				    		fragMapYandex.mapActivity=MapActivity.this;
				    		mapFragment = fragMapYandex;
				    		
				    		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
				    		fTrans.remove(currMapFragment); 
				    		fTrans.add(R.id.fragmentMap, mapFragment);
				    		
				    		try{
					    		fTrans.commitAllowingStateLoss();
							    getSupportFragmentManager().executePendingTransactions();
				    		}catch(Exception ex){
				    			ex.printStackTrace();
				    		}
				    		// The static reference is dropped together with its removed fragment,
				    		// so a switched-out map is not reached through it.
				    		fragMapGoogle=null;
				    		currMapFragment=mapFragment;
			    		}
		    		}
		    		
		    		// This is a separate if, not an else. After a switch to Yandex it sees the
		    		// Yandex fragment, but map is then "2", so it does not switch back.
		    		if(currMapFragment instanceof FragmentMapYandex){
		    			if(Integer.valueOf(map)==1){
			    			//переключаемся с яндекса на гугл
				    		fragMapGoogle = new FragmentMapGoogle();
				    		mapFragment = fragMapGoogle;
				    		
				    		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
				    		fTrans.remove(currMapFragment); 
				    		fTrans.add(R.id.fragmentMap, mapFragment);
				    		fTrans.commitAllowingStateLoss();
						    getSupportFragmentManager().executePendingTransactions();
				    		
				    		fragMapYandex=null;
				    		currMapFragment=mapFragment;
			    		}
		    		}
		    		
		    	}
				
			}
		}, 400);
		
		
		
		super.onResume();

		uiHelper.onResume();
		
		MapActivity.setInfoData(this);
		
		// The filter icon is replaced on every resume. The active-filter overlay is hidden again
		// unless filterIsPresent is set.
		if(MainActivity.showMushTrack){
    		btFilter.setEnabled(true);
    		btFilter.setImageDrawable(getResources().getDrawable(R.drawable.filter_is_pesent));
    		
    		LayerDrawable ld=(LayerDrawable)btFilter.getDrawable();
    		if(filterIsPresent==false){
    			//фильтров устанолено нет
    			ld.getDrawable(1).setAlpha(0); 
    		}
    		
    	}else{
    		btFilter.setEnabled(false);
    		btFilter.setImageDrawable(getResources().getDrawable(R.drawable.eye_disable));
    	}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		
		
	}
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		int groupId=0;
		
		// Ids 9 and 10 are also used by the options menu, but context selections arrive only in
		// onContextItemSelected, so the two never collide.
		menu.add(groupId, 9, 1, getString(R.string.mark_all));
		menu.add(groupId, 10, 1, getString(R.string.unmark_all));
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// lastParamMushButtonClicked must be set before this menu opens. The filter key is icon_id
		// and color joined by "-". When no filter exists for that key, the buttons still change
		// but nothing is recorded.
		MushFilter mf=MainActivity.mushesFilters.get(lastParamMushButtonClicked.icon_id.toString()+"-"+lastParamMushButtonClicked.color.toString());
		
		switch (item.getItemId()) {
			case 9:
				
				// Mark all checks every text-parameter button: overlay at 255, isChecked true, and
				// the name added to the filter.
				for(String paramName:lastParamMushButtonClicked.textParams.keySet()){
					TextParamButton btn=lastParamMushButtonClicked.textParams.get(paramName);
					LayerDrawable ld=(LayerDrawable)((ImageView)btn.selfRef).getDrawable();
					ld.getDrawable(1).setAlpha(255); 
					btn.isChecked=true;
					
					if(mf!=null){
						mf.textParams.add(paramName);
					}
				}
							
				isParamsFilterPresent();
				
				// Only the Google map reacts to filter changes; with Yandex just the buttons
				// change.
				if(currMapFragment instanceof FragmentMapGoogle){
					fragMapGoogle.OnMushesFilterChanged((ViewGroup)findViewById(R.id.bottom_bar));
				}
				
			break;
			// Unmark all clears the filter first, then resets each button's overlay to 0 and
			// isChecked to false.
			case 10:
				if(mf!=null){
					mf.textParams.clear();
				}
				for(String paramName:lastParamMushButtonClicked.textParams.keySet()){
					TextParamButton btn=lastParamMushButtonClicked.textParams.get(paramName);
					LayerDrawable ld=(LayerDrawable)((ImageView)btn.selfRef).getDrawable();
					ld.getDrawable(1).setAlpha(0); 
					btn.isChecked=false;
				}
				isParamsFilterPresent();
				
				if(currMapFragment instanceof FragmentMapGoogle){
					fragMapGoogle.OnMushesFilterChanged((ViewGroup)findViewById(R.id.bottom_bar));
				}
			
			break;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		int groupId=0;
		int placement=MenuItem.SHOW_AS_ACTION_ALWAYS;
		int order=0;
		
		// Items 5, 6, 10 and 17 are looked up by id in onPrepareOptionsMenu, so their ids must
		// stay in step.
		MenuItem mi1 = menu.add(groupId, 8, order, R.string.map_type);
		mi1.setIcon(R.drawable.satelit);
		mi1.setShowAsAction(placement);
				
		MenuItem mi2 = menu.add(groupId, 5, order, R.string.markers);
		mi2.setIcon(R.drawable.markers_is_visible);
		mi2.setShowAsAction(placement);
		
		MenuItem mi3 = menu.add(groupId, 6, order, R.string.track);
		mi3.setIcon(R.drawable.track_is_visible);
		mi3.setShowAsAction(placement);
		
		MenuItem mi4 = menu.add(groupId, 7, order, R.string.archive);
		mi4.setIcon(R.drawable.archive);
		mi4.setShowAsAction(placement);
		
		int itemPlacement=MenuItem.SHOW_AS_ACTION_NEVER;
		
		menu.add(groupId, 16, order, getString(R.string.maps_shop)).setShowAsAction(itemPlacement);
	    
		menu.add(groupId, 10, order, R.string.hide_custom_markers).setShowAsAction(itemPlacement);
		
		
		
		MenuItem mi6 = menu.add(groupId, 4, order, R.string.settings);
		mi6.setIcon(R.drawable.settings);
		mi6.setShowAsAction(placement);
		
		menu.add(groupId, 9, order, getString(R.string.export_to_kml)).setShowAsAction(itemPlacement);
		menu.add(groupId, 11, order, getString(R.string.open_kml)).setShowAsAction(itemPlacement);
		menu.add(groupId, 12, order, getString(R.string.delete_home_marker)).setShowAsAction(itemPlacement);
		
		
		menu.add(groupId, 17, order, getString(R.string.show_intersec)).setShowAsAction(itemPlacement);
		menu.add(groupId, 18, order, getString(R.string.copy_location_clipboard)).setShowAsAction(itemPlacement);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item 17 toggles its title from the intersect view's current visibility.
		if(findViewById(R.id.intersect).getVisibility()==View.GONE){
    		menu.findItem(17).setTitle(getString(R.string.show_intersec));
    	}else{
    		menu.findItem(17).setTitle(getString(R.string.hide_intersec));
    	}
		
		MenuItem mi=menu.findItem(10);
		if(MainActivity.isCustomMarkersVisible){
			mi.setTitle(getString(R.string.hide_custom_markers));
		}else{
			mi.setTitle(getString(R.string.show_custom_markers));
		}
		
		// The icons of items 5 and 6 must be LayerDrawables with at least two layers. Layer 1 is
		// shown at 255 when markers or the track are hidden and cleared to 0 when they are shown.
		LayerDrawable ld=(LayerDrawable)menu.findItem(5).getIcon();
		ld.getDrawable(1).setAlpha(MainActivity.showMushTrack?0:255); 
		
		ld=(LayerDrawable)menu.findItem(6).getIcon();
		ld.getDrawable(1).setAlpha(MainActivity.showUserTrack?0:255); 

		
		return super.onPrepareOptionsMenu(menu);
	}
	
}
