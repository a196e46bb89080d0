package com.zalledor.ths;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Starts the activity that the manifest marks MAIN/LAUNCHER, as the launcher does. */
public class Launch {

	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> launcher() throws Exception {
		// Activities of earlier tests are never destroyed, and their Facebook helpers listen on the
		// process-wide LocalBroadcastManager: each test starts with a new one.
		Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);
		Intent i = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.zalledor.ths");
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup();
	}
}
