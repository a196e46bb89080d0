/*
 * Shows a Google map in a fragment where a tap finds the shop maps near that point, and where one
 * map's outline can be drawn. onCreateView sets up the map, restyles its zoom and my-location
 * buttons and applies display preferences; onResume reads the map type, search radius and button
 * settings again. A tap places a marker and checks each entry of MapsShopActivity.mapsList for a
 * vertex within search_radius km or a polygon containing the tap, then opens a
 * FragmentListMapsInShop with the matching indices. Marker and contour live in static fields, so
 * onSaveInstanceState removes them from the old map and onActivityCreated redraws them on the new
 * one.
 */
package com.zalledor.ths;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

public class FragmentMapShop extends Fragment implements com.google.android.gms.maps.GoogleMap.OnMapClickListener {
	private MapView mapView;
	public GoogleMap map;
	/**
	 * Static so it outlives the fragment; onActivityCreated reads its position to add a fresh
	 * marker to the new map.
	 */
	public static Marker marker = null;
	/**
	 * Static like marker; onActivityCreated copies its points into a new polyline.
	 */
	public static Polyline kontur = null;
	/**
	 * Kilometres, since it is compared with SphericalUtil lengths divided by 1000; onResume
	 * replaces the default with the "search_radius" preference.
	 */
	public int search_radius = 10;
	/**
	 * Kept with kontur so a redraw restores the label text and the contour colour.
	 */
	private static String currentMapName = "";
	private static Boolean currentContourAccuracy = false; 
	SharedPreferences sp = null;
	
	public FragmentMapShop() {
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.fragment_map_google, container, false);
	    mapView = (MapView) v.findViewById(R.id.mapView);
	    mapView.onCreate(savedInstanceState);
	    map = mapView.getMap();
	    
	    float density = getActivity().getResources().getDisplayMetrics().density;
	    
        map.setOnMapClickListener(this);
        
        map.getUiSettings().setMapToolbarEnabled(false);
        
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
	    Boolean show_zoom = sp.getBoolean("show_zoom", true);
	    Boolean show_my_location = sp.getBoolean("show_my_location", true);
	    
	    map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(show_zoom);
        map.getUiSettings().setMyLocationButtonEnabled(show_my_location);
        map.setMyLocationEnabled(show_my_location);
        
		// The parent of the map's view with id 1 holds its own controls; inside it, id 1 is the
		// zoom layout and id 2 the my-location button.
		View zoomButton = (View)mapView.findViewById(1).getParent();
		zoomButton = zoomButton.findViewById(1);
		// Children 0 and 1 are the plus and minus buttons; the casts throw if the layout differs.
		View plus = ((LinearLayout)zoomButton).getChildAt(0);
		View minus = ((LinearLayout)zoomButton).getChildAt(1);
		if (plus instanceof ImageView) {
			((ImageView)plus).setImageDrawable(null);
		}
		if (minus instanceof ImageView) {
			((ImageView)minus).setImageDrawable(null);
		}
		
		plus.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_plus));
		// The button sizes are 60 raw pixels, not scaled by density as the margins are.
		plus.getLayoutParams().width = 60;
		plus.getLayoutParams().height = 60;
		
		minus.setBackgroundDrawable(getResources().getDrawable(R.drawable.zoom_minus));
		minus.getLayoutParams().width = 60;
		minus.getLayoutParams().height = 60;
		
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)zoomButton.getLayoutParams();
		// The margins are 10 and 50 dp, so a density of 2.75 gives 27 and 137 px.
		rlp.setMargins(0, 0, (int) (density*10), (int) (density*50)); 
		zoomButton.setLayoutParams(rlp);
		
		View locationButton = ((View)mapView.findViewById(1).getParent()).findViewById(2);
		locationButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_location));
		if (locationButton instanceof ImageView) {
			((ImageView)locationButton).setImageDrawable(null);
		}
		locationButton.getLayoutParams().width = 60;
		locationButton.getLayoutParams().height = 60;
		RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams)locationButton.getLayoutParams();
		// Top margin 30 dp, right margin 10 dp, converted with the same density.
		rlp2.setMargins(0, (int) (density*30), (int) (density*10), 0); 
		locationButton.setLayoutParams(rlp2);
		
	    // If initialisation fails, map is set to null but the view is still returned;
	    // onActivityCreated then shows can_not_view_map and onResume leaves the map alone.
	    try {
	        MapsInitializer.initialize(getActivity());
	    } catch (Exception e) {
	    	map = null;
	        e.printStackTrace();
	    }
	    
	    return v;
	}
	
	@Override
	public void  onSaveInstanceState (Bundle outState){
		// Takes the shapes off the old map but keeps the static references, which
		// onActivityCreated reads to redraw them.
		if (marker!=null) 
			marker.remove();
		
		if (kontur!=null)
			kontur.remove();
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		if (map == null) {
			super.onResume();
			return;
		}
    	// The preference is a string; "2", "3" and "4" give satellite, terrain and hybrid, any
    	// other number keeps the current type, and a non-numeric value makes Integer.valueOf
    	// throw.
    	int map_types = Integer.valueOf(sp.getString("map_types", "4"));
        switch(map_types) {
		case 2:
	        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		case 3:
	        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			break;
		case 4:
	        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		}
	    // Read on each resume, so taps made after returning from settings use the new radius.
	    search_radius = Integer.valueOf(sp.getString("search_radius", "10"));
	    Boolean show_zoom = sp.getBoolean("show_zoom", true);
	    Boolean show_my_location = sp.getBoolean("show_my_location", true);
        map.getUiSettings().setZoomControlsEnabled(show_zoom);
        map.getUiSettings().setMyLocationButtonEnabled(show_my_location);
        map.setMyLocationEnabled(show_my_location);
		// The MapView has to get each lifecycle call forwarded, here and in onPause, onDestroy and
		// onLowMemory.
		mapView.onResume();
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
	
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// map is null only when MapsInitializer failed in onCreateView.
		if (map == null) {
			Toast.makeText(getActivity(), getString(R.string.can_not_view_map), Toast.LENGTH_LONG).show();
			return;
		}
		
        if (marker!=null) {
    		MarkerOptions op = new MarkerOptions();
    		op.position(marker.getPosition());
    		op.icon(BitmapDescriptorFactory.fromResource(R.drawable.kml_marker));
    		
    		marker=map.addMarker(op);
        }
        
        if (kontur!=null) {
        	PolylineOptions op = new PolylineOptions();
    		// Red marks an inexact contour and yellow an exact one, the same rule as in
    		// ShowKontur.
    		if(!FragmentMapShop.currentContourAccuracy)
    			op.color(getResources().getColor(R.color.red));
    		else
    			op.color(getResources().getColor(R.color.yellow));
    		
    		op.width(4);
    		// The old points already include the closing point that ShowKontur appended, so the
    		// copy stays closed.
    		for (LatLng point: kontur.getPoints())
    			op.add(point);
    		
    		kontur=map.addPolyline(op);
    		
        	((TextView)this.getActivity().findViewById(R.id.kontur_map_name)).setText(currentMapName);
        	this.getActivity().findViewById(R.id.kontur_map_container).bringToFront();
        	this.getActivity().findViewById(R.id.kontur_map_container).setVisibility(View.VISIBLE);
        }
        
        LatLng point;
		Location loc = null;
		// Without a marker the camera goes to the GPS fix, or to the network fix when there is
		// none; with a marker it goes to the marker.
		if(marker == null) {
			Utils ut = new Utils(getActivity());
			loc = ut.getGpsLocation(getActivity());
			if (loc==null)
				loc = ut.getNetworkLocation(getActivity());
		}
		
		else {
			// A Location with an empty provider is used only to carry the coordinates.
			loc = new Location("");
			loc.setLatitude(marker.getPosition().latitude);
			loc.setLongitude(marker.getPosition().longitude);
		}
		
		if (loc==null)
			point = new LatLng(0, 0);
		else
			point = new LatLng(loc.getLatitude(), loc.getLongitude());
		
		// Zoom 8 on a known point; with no location at all it shows zoom 2 over (0, 0).
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, loc==null?2:8));
    }

    
	@Override
	public void onMapClick(LatLng point) {
		// Each tap clears the previous marker and contour and hides the contour label before
		// searching again.
		if(marker!=null) {
			marker.remove();
			marker = null;
		}
		
		if (kontur!=null) {
			kontur.remove();
			kontur = null;
		}
		
    	this.getActivity().findViewById(R.id.kontur_map_container).setVisibility(View.GONE);
		
		MarkerOptions op = new MarkerOptions();
		op.position(point);
		op.icon(BitmapDescriptorFactory.fromResource(R.drawable.kml_marker));
		
		marker=map.addMarker(op);
		
		String[] str_points;
		int k = 0;
		ArrayList<LatLng> l;  
		ArrayList<Integer> maps = new ArrayList<Integer>();
		// k is the index of m in mapsList and is what gets stored in maps.
		for (MapInShop m: MapsShopActivity.mapsList) {
			m.isTapPointHit = false;
			// "55.1,37.2;55.3,37.4" becomes [55.1, 37.2, 55.3, 37.4]: even indices are latitudes
			// and odd ones longitudes.
			str_points = m.polygons.replace(";", ",").split(",");
			double[] points = new double[str_points.length];
			
			for(int i = 0; i<str_points.length; i++) {
				points[i] = Double.parseDouble(str_points[i]);
				
				// At each latitude the next longitude is parsed early to build a tap-to-vertex
				// path; a length of 8500 m gives 8.5 km, which is below the default radius of 10
				// and adds the map.
				if (i%2==0) {
					l = new ArrayList<LatLng>();
					l.add(point);
					points[i+1] = Double.parseDouble(str_points[i+1]);
					l.add(new LatLng(points[i], points[i+1])); 
					
					// contains(k) keeps a map from being added twice when several of its vertices
					// are in range.
					if (SphericalUtil.computeLength(l)/1000 < search_radius && !maps.contains(k)) {
						maps.add(k);
					}
				}
			}
			
			// isTapPointHit is true whenever the polygon contains the tap, also for a map already
			// added by vertex distance.
			if (Utils.isPolygonContainsPoint(point, points)) {
				if (!maps.contains(k))
					maps.add(k);
				m.isTapPointHit = true;
			}
			
			k++;
		}
		
		// With no match only a toast is shown and the map stays as it is.
		if(maps.size() == 0) {
			Toast.makeText(getActivity(), getString(R.string.maps_in_range_not_found), Toast.LENGTH_SHORT).show();
			
		} else {
			// The result is stored in the activity's static fields and also passed to the list
			// fragment.
			MapsShopActivity.maps = maps;
	    	MapsShopActivity.point = point;
	    	
	        FragmentListMapsInShop listFragment = new FragmentListMapsInShop(maps, point, search_radius);
	        
	        FragmentTransaction fTrans = getActivity().getSupportFragmentManager().beginTransaction();
	        // The list is added over fragmentMap and put on the back stack, so Back returns to the
	        // map; the hint, three menu items and the title change with it.
	        fTrans.add(R.id.fragmentMap, listFragment);
	        fTrans.addToBackStack(null);
	        fTrans.commit();
	        this.getActivity().findViewById(R.id.hint).setVisibility(View.GONE);
	        ((MapsShopActivity)getActivity()).miAllMaps.setVisible(false);
	        ((MapsShopActivity)getActivity()).miSettings.setVisible(false);
	        ((MapsShopActivity)getActivity()).miSetRadius.setVisible(false);
			((MapsShopActivity)getActivity()).setTitle(getString(R.string.list_finded_maps));
		}
	}
	
	/**
	 * Draws the outline given as "lat,lng;lat,lng;...", shows its name label and fits the camera
	 * to it; three vertices give four polyline points because the first is added again at the end.
	 */
	public void ShowKontur(String polygons, Boolean contour_accuracy, String map_name) {
		double firstPointLat = 0, firstPointLng = 0;
		String[] pl;
		String[] c;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		LatLng point;
		// Only one contour is shown at a time.
		if (kontur != null) {
			kontur.remove();
			kontur = null;
		}
		
		// Stored statically so onActivityCreated can restore the label and the colour.
		currentMapName = map_name;
		currentContourAccuracy = contour_accuracy;
		((TextView)this.getActivity().findViewById(R.id.kontur_map_name)).setText(map_name);
		this.getActivity().findViewById(R.id.kontur_map_container).bringToFront();
		this.getActivity().findViewById(R.id.kontur_map_container).setVisibility(View.VISIBLE);
		
		pl = polygons.split(";");
		PolylineOptions op = new PolylineOptions();
		if(!contour_accuracy)
			op.color(getResources().getColor(R.color.red));
		else
			op.color(getResources().getColor(R.color.yellow));
		op.width(4);
		
		for (int i=0;i<pl.length;i++) {
			c = pl[i].split(",");
			point = new LatLng(Double.parseDouble(c[0]), Double.parseDouble(c[1]));
			builder.include(point);
			op.add(point);
			
			if (i==0) {
				firstPointLat = Double.parseDouble(c[0]);
				firstPointLng = Double.parseDouble(c[1]);
			}
		}
		
		// Closes the outline back to the first vertex.
		op.add(new LatLng(firstPointLat, firstPointLng));
		
		kontur = map.addPolyline(op);
		
		// The bounds cover every vertex, with 10 px of padding.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
		
		// For an inexact contour the user also gets a dialog.
		if (!contour_accuracy)
			new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.map_shop_kontur_not_real))
				.setPositiveButton("OK", null)
				.show();
	}
}
