// Stand-in for the Google Maps CameraUpdate: a camera move, worked out against the map's size when applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition current, int width, int height) {
		if (bounds == null)
			return new CameraPosition(target, clampZoom(zoom), current.tilt, current.bearing);
		if (width - 2 * padding <= 0 || height - 2 * padding <= 0)
			throw new IllegalStateException("View size is too small after padding is applied.");
		// fit the bounds' Web Mercator box into the padded view; a single point gives the closest zoom
		double w = Projection.lngToX(bounds.southwest.longitude);
		double e = Projection.lngToX(bounds.northeast.longitude);
		if (e < w)
			e += 1;
		double n = Projection.latToY(bounds.northeast.latitude);
		double s = Projection.latToY(bounds.southwest.latitude);
		double scale = Math.min((width - 2 * padding) / (e - w), (height - 2 * padding) / (s - n)) / 256;
		LatLng center = new LatLng(Projection.yToLat((n + s) / 2), Projection.xToLng((w + e) / 2));
		return new CameraPosition(center, clampZoom((float) (Math.log(scale) / Math.log(2))), 0, 0);
	}

	private static float clampZoom(float z) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
	}
}
