// Stand-in for the Google Maps UiSettings: flags for the built-in controls, shown on the MapView's control views.
package com.google.android.gms.maps;

public final class UiSettings {
	private final MapView view;
	private boolean zoomControls = true, myLocationButton = true, mapToolbar = true, gestures = true;

	UiSettings(MapView view) {
		this.view = view;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
		view.updateControls();
	}

	public boolean isZoomControlsEnabled() {
		return zoomControls;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
		view.updateControls();
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButton;
	}

	/**
	 * This stub only stores the toolbar and gesture flags, whereas Google Maps applies them to the
	 * map.
	 */
	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbar = enabled;
	}

	public boolean isMapToolbarEnabled() {
		return mapToolbar;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		gestures = enabled;
	}

	public boolean isAllGesturesEnabled() {
		return gestures;
	}
}
