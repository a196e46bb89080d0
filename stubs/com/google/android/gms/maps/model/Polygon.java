// Stand-in for the Google Maps Polygon: a copy of its options, kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	private final List<Polygon> owner;
	private final List<LatLng> points;
	private final int strokeColor;
	private final float strokeWidth;
	private int fillColor;

	/** Made by GoogleMap.addPolygon; owner is the map's live list. */
	public Polygon(List<Polygon> owner, PolygonOptions o) {
		this.owner = owner;
		points = new ArrayList<LatLng>(o.points);
		strokeColor = o.strokeColor;
		strokeWidth = o.strokeWidth;
		fillColor = o.fillColor;
	}

	public void remove() {
		owner.remove(this);
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}
}
