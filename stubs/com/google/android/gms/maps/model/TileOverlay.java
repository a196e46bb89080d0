// Stand-in for the Google Maps TileOverlay: keeps its provider and its place in the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
	private final List<TileOverlay> owner;
	private final TileProvider tileProvider;
	private final float zIndex;

	/** Made by GoogleMap.addTileOverlay; owner is the map's live list. */
	public TileOverlay(List<TileOverlay> owner, TileOverlayOptions o) {
		this.owner = owner;
		tileProvider = o.tileProvider;
		zIndex = o.zIndex;
	}

	public void remove() {
		owner.remove(this);
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}

	public float getZIndex() {
		return zIndex;
	}
}
