/*
 * MyMapFragment implements MapInterface with no behaviour: the filter callback does nothing and
 * getListParams returns null.
 */
package com.zalledor.ths;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class MyMapFragment extends Fragment implements MapInterface {


	@Override
	public void OnMushesFilterChanged(ViewGroup filter) {

	}
	
	@Override
	public HashMap<String, ArrayList<FragmentMapGoogle.MushParam>> getListParams() {
		return null;
	}
}
