// Stand-in for the Google Maps BitmapDescriptorFactory: wraps the source without loading it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap, 0, null);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId, null);
	}

	public static BitmapDescriptor fromPath(String path) {
		return new BitmapDescriptor(null, 0, path);
	}
}
