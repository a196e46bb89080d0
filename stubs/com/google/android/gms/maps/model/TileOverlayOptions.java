// Stand-in for the Google Maps TileOverlayOptions: the tile source and drawing order of a tile overlay.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
	TileProvider tileProvider;
	float zIndex;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
