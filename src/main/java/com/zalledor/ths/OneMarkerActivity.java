package com.zalledor.ths;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class OneMarkerActivity extends SherlockFragmentActivity
{
	final private int MENU_ITEM_SETTINGS = 4;
	
	public static FragmentManager fragmentManager;

    Fragment currMapFragment = null; //Текущий фрагмент
    static FragmentMapGoogleOneMarker fragMapGoogle; // Фрагмент с картой Гугла
    static FragmentMapYandex fragMapYandex;       //Фрагмент с картой Яндекса

    private UiLifecycleHelper uiHelper;
    private android.os.Handler hnd; // runs the delayed adding of the map fragment
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// инициализирую фейсбук
		super.onCreate(savedInstanceState);
		// Set up before any session use, and fed every lifecycle call and activity result below.
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
	    
		Utils ut = new Utils(this);
		// Handles a Twitter login that returns to this screen through its intent. That intent
		// carries no find, so this instance closes and the find's screen below it shows again.
		if(ut.checkTwitterAuthResult(getIntent())) {
			finish();
			return;
		}

    	getSupportActionBar().setIcon(R.drawable.archive_m);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

		setContentView(R.layout.activity_one_marker);
		findViewById(R.id.initText).setVisibility(View.VISIBLE);
		
        fragmentManager = getSupportFragmentManager();

        currMapFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
        
        // A restored map fragment is removed, so the delayed code in onResume always builds a
        // fresh one from the current map_type.
        if (currMapFragment != null) { // удаляю восстановленный фрагмент карты
        	FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
        	fTrans.remove(currMapFragment);
        	fTrans.commit();
        	currMapFragment = null;
        }
        
 	   	// создаю банер для юзерей пока не купили "версию без рекламы"
       if(!MainActivity.appIsByed) {
 	        adView = new AdView(OneMarkerActivity.this);
 	        adView.setAdUnitId(getString(R.string.admob_3)); 
 	        adView.setAdSize(AdSize.BANNER);
 	        LinearLayout layout = (LinearLayout)findViewById(R.id.admob);
 	        layout.addView(adView);
 	        AdRequest adRequest = new AdRequest.Builder().build();
 	        adView.loadAd(adRequest);
      }        

	}    
    
    @Override
    protected void onResume() 
    {
		findViewById(R.id.initText).setVisibility(View.VISIBLE);
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	
    	// The map fragment is added 400 ms after resume instead of at once; onPause takes the
    	// task back, so it never commits after the state is saved.
    	hnd = new android.os.Handler();
    	// фрагмент карты создаю с задержкой
    	hnd.postDelayed(new Runnable(){
		      public void run(){
		    String map = sp.getString("map_type", "1");          
		    Fragment f = null; /* Новый фрагмент */
	        currMapFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
	        
		    // map_type "1" gives the Google fragment and "2" gives the Yandex one. The static
		    // fields keep the fragment currently shown.
		    if (currMapFragment == null) {   //Этот блок выполнится при запуске приложения
				switch (Integer.valueOf(map)) {
				case 1 : // Гугл
					 f = fragMapGoogle = new FragmentMapGoogleOneMarker();       //Создание гуглофрагмента
					 break;
				case 2 : // Яндекс
					 f = fragMapYandex = new FragmentMapYandex();       //Создание Яндексофрагмента
					 break;
				}   
				FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
				fTrans.add(R.id.fragmentMap, f);  	      	// in first run
				fTrans.commit();
				
				currMapFragment = f;
		    }
		    else { //если карта уже есть  (смена карты)
				if (currMapFragment instanceof FragmentMapGoogleOneMarker && Integer.valueOf(map) == 2) { //если убрать гугл и записать яндекс			
					// удаляем гугловую карту 
					f = fragMapYandex = new FragmentMapYandex();
					FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
					fTrans.remove(currMapFragment);
					fTrans.add(R.id.fragmentMap, f);
					fTrans.commit();
					fragMapGoogle = null;
					currMapFragment = f;
				}
		        if (currMapFragment instanceof FragmentMapYandex && Integer.valueOf(map) == 1) {   //если убрать яндекс и записать гугл
		        	// удаляем яндовскую карту 
		        	f = fragMapGoogle = new FragmentMapGoogleOneMarker();
		        	FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
		        	fTrans.remove(currMapFragment);
		        	fTrans.add(R.id.fragmentMap, f);
		        	fTrans.commit();
		        	fragMapYandex = null;
		        	currMapFragment = f;
		        }            	
		    }   	
  
		  }
	    }, 400 );
    	
	    
		super.onResume();
	    uiHelper.onResume();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch(menuItem.getItemId()) {
		case MENU_ITEM_SETTINGS:
			startActivity(new Intent(this, MyPreference.class));
			break;

		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        
        // Item id 4 opens MyPreference. The item is always shown in the action bar.
        menu.add(0, MENU_ITEM_SETTINGS, 0, R.string.settings).setIcon(R.drawable.settings)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return true;
    }
	
	////////////////////// Facebook //////////////////////////////////////////////////////
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void onPause() {
		super.onPause();
		hnd.removeCallbacksAndMessages(null);
		uiHelper.onPause();
	}
	
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		if (adView != null)
			adView.destroy();
	}
	
	// публикация в фейсбук
	public final String PERMISSION = "publish_actions";
	
	public Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state,
				Exception exception) {
			// Once the session opens without publish_actions, that permission is requested in a
			// separate step.
			if (state == SessionState.OPENED) {
				if (!hasPublishPermission()) {
					// Ask for publish_actions permissions in context
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(OneMarkerActivity.this, PERMISSION));
					Boolean fl = hasPublishPermission();
					fl &= false;
				}

			}
		}
	};
		
	/**
	 * Returns false when there is no active session.
	 */
	public boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains(PERMISSION);
	}

	//------------------------   банер   --------------------------------------------------------
	
	private AdView adView = null;
	
}
