/*
 * Applies the user's screen orientation choice to every activity built on this class, each time it
 * resumes. It reads the string preference "screen_orientation", with "2" as the default. "1" maps
 * to full sensor, "2" to portrait and "3" to landscape.
 */
package com.zalledor.ths;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class AbstractActivity extends SherlockFragmentActivity {
	
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
    }

     protected void onResume() {
   	      String screenOrientation = PreferenceManager.getDefaultSharedPreferences(this)
   			               .getString("screen_orientation", "2");
   	        
   	        // Any other stored value matches no case, so the requested orientation keeps whatever
   	        // it was before.
   	        switch (screenOrientation) {
   	        case "1":
   	        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
   	        	break;
   	        case "2":
   	        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
   	        	break;
   	        case "3":
   	        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
   	        	break;
   	        }
   	        

    	
    	super.onResume();
    }
    
    
	
	
}
