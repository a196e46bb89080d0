// Stand-in for the Google Maps BitmapDescriptor: remembers what the image was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	/** Exactly one of these is set, according to the BitmapDescriptorFactory method used. */
	public final Bitmap bitmap;
	public final int resourceId;
	public final String path;

	BitmapDescriptor(Bitmap bitmap, int resourceId, String path) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
		this.path = path;
	}
}
