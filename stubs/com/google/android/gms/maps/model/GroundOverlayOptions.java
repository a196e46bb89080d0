// Stand-in for the Google Maps GroundOverlayOptions: collects the image, place and look of a ground overlay.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
	BitmapDescriptor image;
	LatLngBounds bounds;
	float bearing, zIndex, transparency;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		this.image = image;
		return this;
	}

	public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
		this.bounds = bounds;
		return this;
	}

	public GroundOverlayOptions bearing(float bearing) {
		this.bearing = bearing;
		return this;
	}

	public GroundOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public GroundOverlayOptions transparency(float transparency) {
		this.transparency = transparency;
		return this;
	}
}
