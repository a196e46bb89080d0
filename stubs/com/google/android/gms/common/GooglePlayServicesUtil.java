// Stand-in for GooglePlayServicesUtil: the stand-in map needs no Play services, so they always count as present.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
