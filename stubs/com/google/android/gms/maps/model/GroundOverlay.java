// Stand-in for the Google Maps GroundOverlay: keeps its settings and its place in the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
	private final List<GroundOverlay> owner;
	private final BitmapDescriptor image;
	private final LatLngBounds bounds;
	private final float bearing;
	private float zIndex, transparency;

	/** Made by GoogleMap.addGroundOverlay; owner is the map's live list. */
	public GroundOverlay(List<GroundOverlay> owner, GroundOverlayOptions o) {
		this.owner = owner;
		image = o.image;
		bounds = o.bounds;
		bearing = o.bearing;
		zIndex = o.zIndex;
		transparency = o.transparency;
	}

	public void remove() {
		owner.remove(this);
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public float getZIndex() {
		return zIndex;
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;
	}

	public float getTransparency() {
		return transparency;
	}

	public BitmapDescriptor getImage() {
		return image;
	}

	public LatLngBounds getBounds() {
		return bounds;
	}

	public float getBearing() {
		return bearing;
	}
}
