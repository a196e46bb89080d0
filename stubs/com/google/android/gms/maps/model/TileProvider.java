// Stand-in for the Google Maps TileProvider: supplies the tile image for x, y and zoom.
package com.google.android.gms.maps.model;

public interface TileProvider {
	/** Returned when there is no tile at a position; null means the tile could not be loaded. */
	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
