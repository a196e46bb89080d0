/*
 * Renders the app's first screen without a device: takes the activity from
 * Launch.launcher().visible().get(), prints its visible text, then lays the window out at 480 by
 * 800 pixels, draws it to a bitmap and saves that as a PNG.
 */
package com.zalledor.ths;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: launches the app, prints what its first screen shows and saves
 * target/start.png. Not part of the test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity a = Launch.launcher().visible().get();
		View root = a.getWindow().getDecorView();
		System.out.println("Started " + a.getClass().getName() + " (" + a.getTitle() + ")");
		print(root, "");
		// EXACTLY forces the decor view to the bitmap's size, so the drawing fills the whole
		// image.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		// The path is relative to the working directory; FileOutputStream throws if the target
		// folder does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/start.png");
	}

	/**
	 * Walks depth first, adding two spaces per level; a view that is not VISIBLE hides its whole
	 * subtree.
	 */
	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
