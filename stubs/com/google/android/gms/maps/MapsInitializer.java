// Stand-in for the Google Maps MapsInitializer: there is nothing to set up for the stand-in map.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
