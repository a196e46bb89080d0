// Stand-in for the Google Maps Polyline: a copy of its options, kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<Polyline> owner;
	private final List<LatLng> points;
	private final int color;
	private final float width;
	private final boolean geodesic;

	/** Made by GoogleMap.addPolyline; owner is the map's live list. */
	public Polyline(List<Polyline> owner, PolylineOptions o) {
		this.owner = owner;
		points = new ArrayList<LatLng>(o.points);
		color = o.color;
		width = o.width;
		geodesic = o.geodesic;
	}

	public void remove() {
		owner.remove(this);
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public boolean isGeodesic() {
		return geodesic;
	}
}
