package com.zalledor.ths;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	@Test
	public void explore() throws Exception {
		Activity main = Launch.launcher().get();
		shadowOf(main).clickMenuItem(4);
		Intent i = shadowOf(main).getNextStartedActivity();
		Activity map = Robolectric.buildActivity(MapActivity.class, i).setup().get();
		shadowOf(map).clickMenuItem(16);
		Intent i2 = shadowOf(map).getNextStartedActivity();
		System.out.println("INTENT " + i2);
		MapsShopActivity shop = Robolectric.buildActivity(MapsShopActivity.class, i2).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			System.out.println("DIALOG " + d + " " + (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : ""));
	}
}
