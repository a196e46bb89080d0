/*
 * A callback contract for reporting a filter change in a layout and supplying parameter lists
 * keyed by string.
 */
package com.zalledor.ths;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public interface MapInterface {

	public void OnMushesFilterChanged(ViewGroup layout);
	public HashMap<String, ArrayList<FragmentMapGoogle.MushParam>> getListParams();
	
}
