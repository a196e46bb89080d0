/*
 * Inflates the fragment_map_yandex layout and returns it as the fragment's view, passing a null
 * parent so no container layout parameters apply.
 */
package com.zalledor.ths;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentMapYandex extends Fragment {
	public MapActivity mapActivity = null;
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		    View v = inflater.inflate(R.layout.fragment_map_yandex, null);
		    
		    return v;
		}
}
