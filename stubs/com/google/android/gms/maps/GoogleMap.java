// Stand-in for the Google Maps GoogleMap: draws nothing, keeps what was added, the camera and the listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
	private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
	private int markerCount;
	private int mapType = 1; // normal
	private boolean myLocationEnabled;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0, 0);
	private boolean cameraChangePending;
	private Marker infoWindowMarker;
	private View infoWindowView;

	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnMapLongClickListener mapLongClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap(MapView view) {
		this.view = view;
		uiSettings = new UiSettings(view);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.updateControls();
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** Like the real layer, it follows the device: the last GPS fix, null while the layer is off or before a fix. */
	public Location getMyLocation() {
		return myLocationEnabled ? ((LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE))
				.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(this, "m" + markerCount++, options);
		markers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(polylines, options);
		polylines.add(p);
		return p;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon p = new Polygon(polygons, options);
		polygons.add(p);
		return p;
	}

	public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
		GroundOverlay g = new GroundOverlay(groundOverlays, options);
		groundOverlays.add(g);
		return g;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay t = new TileOverlay(tileOverlays, options);
		tileOverlays.add(t);
		return t;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera, width(), height());
		cameraChanged();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, width(), height());
	}

	/**
	 * Before layout this stub assumes a 480 by 800 pixel map, so a newLatLngBounds move still
	 * works; the real map throws IllegalStateException for that update until it has been laid out.
	 */
	private int width() {
		return view.getWidth() > 0 ? view.getWidth() : 480;
	}

	private int height() {
		return view.getHeight() > 0 ? view.getHeight() : 800;
	}

	/** Like the real map, the listener hears of a move later on the main thread, once for a burst of moves. */
	void cameraChanged() {
		if (cameraChangePending)
			return;
		cameraChangePending = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				cameraChangePending = false;
				if (cameraChangeListener != null)
					cameraChangeListener.onCameraChange(camera);
			}
		});
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** Used by Marker.showInfoWindow: builds the window's view with the adapter, if one is set. */
	public void openInfoWindow(Marker marker) {
		if (!markers.contains(marker))
			return;
		infoWindowMarker = marker;
		infoWindowView = null;
		if (infoWindowAdapter != null) {
			infoWindowView = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindowView == null)
				infoWindowView = infoWindowAdapter.getInfoContents(marker);
		}
	}

	/** Used by Marker.hideInfoWindow. */
	public void closeInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			infoWindowMarker = null;
			infoWindowView = null;
		}
	}

	// For tests: what is on the map (live lists), the open info window, and simulated user actions.

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public List<Polygon> getPolygons() {
		return polygons;
	}

	public List<GroundOverlay> getGroundOverlays() {
		return groundOverlays;
	}

	public List<TileOverlay> getTileOverlays() {
		return tileOverlays;
	}

	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** The view the InfoWindowAdapter gave for the open info window, or null. */
	public View getInfoWindowView() {
		return infoWindowView;
	}

	/** Unless the listener consumes the tap, the map opens the info window and centres on the marker. */
	public void clickMarker(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
			return;
		if (marker.getTitle() != null || marker.getSnippet() != null)
			marker.showInfoWindow();
		moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
	}

	/** A tap on the map closes the open info window first. */
	public void clickMap(LatLng point) {
		if (infoWindowMarker != null)
			infoWindowMarker.hideInfoWindow();
		if (mapClickListener != null)
			mapClickListener.onMapClick(point);
	}

	public void longClickMap(LatLng point) {
		if (mapLongClickListener != null)
			mapLongClickListener.onMapLongClick(point);
	}

	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}
}
