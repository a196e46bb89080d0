// Stand-in for the Google Maps Projection: Web Mercator, camera target at the view centre, no tilt or bearing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between LatLng and screen pixels with Web Mercator, 256 pixels per world at zoom 0,
 * centred on the camera target; unlike Google Maps, it ignores tilt and bearing.
 */
public final class Projection {
	private final CameraPosition camera;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	// World coordinates run 0..1 from west to east and from north to south.
	static double lngToX(double lng) {
		return (lng + 180) / 360;
	}

	static double xToLng(double x) {
		return x * 360 - 180;
	}

	static double latToY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static double yToLat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	private double pixelsPerWorld() {
		return 256 * Math.pow(2, camera.zoom);
	}

	public Point toScreenLocation(LatLng p) {
		double dx = lngToX(p.longitude) - lngToX(camera.target.longitude);
		dx -= Math.round(dx); // the nearest copy of the world
		double dy = latToY(p.latitude) - latToY(camera.target.latitude);
		return new Point((int) Math.round(width / 2.0 + dx * pixelsPerWorld()),
				(int) Math.round(height / 2.0 + dy * pixelsPerWorld()));
	}

	public LatLng fromScreenLocation(Point p) {
		double x = lngToX(camera.target.longitude) + (p.x - width / 2.0) / pixelsPerWorld();
		double y = latToY(camera.target.latitude) + (p.y - height / 2.0) / pixelsPerWorld();
		return new LatLng(yToLat(Math.max(0, Math.min(1, y))), xToLng(x));
	}

	public VisibleRegion getVisibleRegion() {
		LatLng nearLeft = fromScreenLocation(new Point(0, height));
		LatLng nearRight = fromScreenLocation(new Point(width, height));
		LatLng farLeft = fromScreenLocation(new Point(0, 0));
		LatLng farRight = fromScreenLocation(new Point(width, 0));
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
	}
}
