// Stand-in for the Google Maps Marker: keeps its state; the info window is shown through its map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private final String id;
	private LatLng position;
	private BitmapDescriptor icon;
	private String title, snippet;
	private boolean visible = true;
	private final float anchorU, anchorV;

	/** Made by GoogleMap.addMarker. */
	public Marker(GoogleMap map, String id, MarkerOptions o) {
		this.map = map;
		this.id = id;
		position = o.position;
		icon = o.icon;
		snippet = o.snippet;
		anchorU = o.anchorU;
		anchorV = o.anchorV;
	}

	public void remove() {
		hideInfoWindow();
		map.getMarkers().remove(this);
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void showInfoWindow() {
		map.openInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.closeInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.getInfoWindowMarker() == this;
	}
}
