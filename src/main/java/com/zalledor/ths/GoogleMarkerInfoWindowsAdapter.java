/*
 * Builds the contents of a Google Maps info window, and getInfoWindow returns null so the default
 * frame is kept. The constructor chooses the mode: with a FragmentMapGoogle owner the marker's
 * MushData is looked up, otherwise the fields describe one Mush. The photo icon shows when
 * MainActivity.picturePath holds a file named for the marker's id, and the text comes from the
 * comma-separated snippet. A marker with no MushData but a snippet gets a short title-and-notes
 * window, and with neither, null gives the default window.
 */
package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

//Адаптер для показа информации по маркеру на гугл картах
public class GoogleMarkerInfoWindowsAdapter implements GoogleMap.InfoWindowAdapter {
	private LayoutInflater inflater=null;
	private Context context=null;
	private FragmentMapGoogle owner=null;
	private Mush mush=null;

	@SuppressLint("InflateParams") 
	@SuppressWarnings("deprecation")
	@Override
	public View getInfoContents(final Marker marker) {
		// popup is local, so every call inflates a new layout.
		View popup=null;
		String pr;
		String id;
	
		if(popup==null)
			popup=inflater.inflate(R.layout.marker_info_window, null, false);
		
		/*Префикс и идентификатор для поиска фото маркера*/
		if (owner==null) {
			// In this mode the prefix and id come from mush, not from the marker.
			pr = (mush.is_custom.intValue()==1)?"c_":"";
			id = mush.dbID.toString();
		}
		else {
			MushData md = owner.mushData.get(marker);
			if (md==null) {
				if(marker.getSnippet()!=null && !marker.getSnippet().equals("")) {

					// Snippet of a marker without data: "title,notes", with '~' removed.
					String[] arr = marker.getSnippet().split(",", 2);
					// The limit 2 keeps any commas of the notes in arr[1]; the snippet needs at
					// least one comma for arr[1] to exist.
					arr[0] = arr[0].replace("~", "");
					arr[1] = arr[1].replace("~", "");
					((TextView)popup.findViewById(R.id.mushNotes)).setText(arr[1]);
					((TextView)popup.findViewById(R.id.mushTitle)).setText(arr[0]);
					
					popup.findViewById(R.id.marker_latitude).setVisibility(View.GONE);
					popup.findViewById(R.id.marker_longitude).setVisibility(View.GONE);
					popup.findViewById(R.id.mushNumberParametr).setVisibility(View.GONE);
					popup.findViewById(R.id.mushTextParametr).setVisibility(View.GONE);
					popup.findViewById(R.id.photoMush).setVisibility(View.INVISIBLE);
					popup.findViewById(R.id.mushDateTime).setVisibility(View.GONE);
					
					// The divider is hidden when either the title or the notes is empty.
					if (arr[0].equals("") || arr[1].equals(""))
						popup.findViewById(R.id.infoWindowDevider).setVisibility(View.GONE);
					if (arr[0].equals(""))
						popup.findViewById(R.id.mushTitle).setVisibility(View.GONE);
					if (arr[1].equals(""))
						popup.findViewById(R.id.mushNotes).setVisibility(View.GONE);
					
					return popup;
				}
				
				else
					return null;
			}
			pr = (md.isCustomMarker)?"c_":"";
			id = md.id.toString();
		}
		
		final String pr2 = pr;
		final String id2 = id;
		// listFiles returns null when the path is not a readable directory, and the photo icon is
		// then hidden.
		File[]  files = new File(MainActivity.picturePath).listFiles(
				new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						String n = pathname.getName();
						// Photo names start with "c_"+id+"." for custom markers and id+"_" otherwise,
						// for example "c_42." or "42_". The "." and "_" keep id 4 from matching
						// files of id 42.
						String fn = pr2+id2+((pr2.equals(""))?"_":".");
						return n.startsWith(fn);
					}
				});
		
		if (files==null)
			popup.findViewById(R.id.photoMush).setVisibility(View.INVISIBLE);
		else if(files.length > 0)
			popup.findViewById(R.id.photoMush).setVisibility(View.VISIBLE);
		else
			popup.findViewById(R.id.photoMush).setVisibility(View.INVISIBLE);
					
		((TextView)popup.findViewById(R.id.mushTitle)).setText(marker.getTitle());
		
		// Data snippet fields in order: date, number parameter, text parameter, photo tag, notes,
		// custom flag, latitude, longitude. Fields 6 and 7 are read only when the flag is 1. The
		// notes may hold commas: the flag is the last field, or the third from last when it is 1.
		String[] arr = marker.getSnippet().split(",", -1);
		// For "d,5,t,p,a,b,1,55.1,37.2" the last field is not "0", so f is 6, notes is "a,b" and
		// the coordinates are 55.1 and 37.2; "d,5,t,p,n,0" gives f = 5 and notes "n". Any last
		// field other than "0" is read with the flag-1 layout.
		int f = arr[arr.length-1].trim().equals("0") ? arr.length-1 : arr.length-3;
		String notes = TextUtils.join(",", Arrays.copyOfRange(arr, 4, f)).trim();
		((TextView)popup.findViewById(R.id.mushDateTime)).setText(arr[0].trim());
		((TextView)popup.findViewById(R.id.mushNumberParametr)).setText(arr[1].trim());
		((TextView)popup.findViewById(R.id.mushTextParametr)).setText(arr[2].trim());
		// The photo tag is kept on the view's tag, not shown as text.
		popup.findViewById(R.id.photoMush).setTag(arr[3].trim());
		((TextView)popup.findViewById(R.id.mushNotes)).setText(notes);
		// Integer.valueOf throws if the flag field is not a number.
		if (Integer.valueOf(arr[f].trim())==1) {
			((TextView)popup.findViewById(R.id.mushTitle)).setText(context.getString(R.string.custom_marker));
			popup.findViewById(R.id.marker_latitude).setVisibility(View.VISIBLE);
			popup.findViewById(R.id.marker_longitude).setVisibility(View.VISIBLE);
			
			((TextView)popup.findViewById(R.id.marker_latitude)).setText(arr[f+1].trim());
			((TextView)popup.findViewById(R.id.marker_longitude)).setText(arr[f+2].trim());
		} else {
			popup.findViewById(R.id.marker_latitude).setVisibility(View.GONE);
			popup.findViewById(R.id.marker_longitude).setVisibility(View.GONE);
		}
		
		// The divider shows only when there are notes.
		if (notes.equals("")) {
			popup.findViewById(R.id.mushNotes).setVisibility(View.GONE);
			popup.findViewById(R.id.infoWindowDevider).setVisibility(View.GONE);
		} else { 
			popup.findViewById(R.id.mushNotes).setVisibility(View.VISIBLE);
			popup.findViewById(R.id.infoWindowDevider).setVisibility(View.VISIBLE);
		}
		
		if (arr[1].trim().equals(""))
			popup.findViewById(R.id.mushNumberParametr).setVisibility(View.GONE);
		else 
			popup.findViewById(R.id.mushNumberParametr).setVisibility(View.VISIBLE);
		
		if (arr[2].trim().equals(""))
			popup.findViewById(R.id.mushTextParametr).setVisibility(View.GONE);
		else 
			popup.findViewById(R.id.mushTextParametr).setVisibility(View.VISIBLE);
		
		return(popup);
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}
	
	/**
	 * Owner mode: mush stays null, so getInfoContents looks up MushData through owner.
	 */
	GoogleMarkerInfoWindowsAdapter(LayoutInflater inflater, Context context, FragmentMapGoogle owner) {
		this.inflater=inflater;
		this.context=context;
		this.owner=owner;
	}
	
	/**
	 * Single-Mush mode: owner stays null, which selects the first branch in getInfoContents.
	 */
	GoogleMarkerInfoWindowsAdapter(LayoutInflater inflater, Context context, Mush mush) {
		this.inflater=inflater;
		this.context=context;
		this.mush = mush;
	}
}
