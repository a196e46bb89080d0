package com.zalledor.ths;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the activity that the manifest marks MAIN/LAUNCHER, as the launcher does. */
public class Launch {

	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> launcher() throws Exception {
		Intent i = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.zalledor.ths");
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup();
	}
}
