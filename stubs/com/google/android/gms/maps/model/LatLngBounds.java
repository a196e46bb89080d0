// Stand-in for the Google Maps LatLngBounds: a latitude range and a longitude range that may cross 180°.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (southwest.latitude > northeast.latitude)
			throw new IllegalArgumentException("southern latitude exceeds northern latitude");
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng p) {
		return p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
				&& inLngRange(southwest.longitude, northeast.longitude, p.longitude);
	}

	public LatLng getCenter() {
		double w = southwest.longitude, e = northeast.longitude;
		return new LatLng((southwest.latitude + northeast.latitude) / 2, w <= e ? (w + e) / 2 : (w + e + 360) / 2);
	}

	static boolean inLngRange(double w, double e, double lng) {
		return w <= e ? (lng >= w && lng <= e) : (lng >= w || lng <= e);
	}

	static double mod360(double d) {
		return (d % 360 + 360) % 360;
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN, east = Double.NaN;

		public Builder include(LatLng p) {
			south = Math.min(south, p.latitude);
			north = Math.max(north, p.latitude);
			if (Double.isNaN(west)) {
				west = east = p.longitude;
			} else if (!inLngRange(west, east, p.longitude)) {
				// grow towards the nearer side, going round the 180° line if that is shorter
				if (mod360(west - p.longitude) < mod360(p.longitude - east))
					west = p.longitude;
				else
					east = p.longitude;
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west))
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
