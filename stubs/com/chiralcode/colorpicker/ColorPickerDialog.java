// Stand-in for the chiralcode colour picker dialog: a plain dialog with red, green and blue
// SeekBars and a preview; OK hands the chosen opaque colour to the listener.
package com.chiralcode.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	final View preview;
	final SeekBar red;
	final SeekBar green;
	final SeekBar blue;

	public ColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		preview = new View(context);
		layout.addView(preview, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));

		SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				preview.setBackgroundColor(getColor());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		red = addBar(context, layout, Color.red(initialColor), onChange);
		green = addBar(context, layout, Color.green(initialColor), onChange);
		blue = addBar(context, layout, Color.blue(initialColor), onChange);
		preview.setBackgroundColor(getColor());

		setView(layout);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onColorSelected(getColor());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	static SeekBar addBar(Context context, LinearLayout layout, int value, SeekBar.OnSeekBarChangeListener onChange) {
		SeekBar bar = new SeekBar(context);
		bar.setMax(255);
		bar.setProgress(value);
		bar.setOnSeekBarChangeListener(onChange);
		layout.addView(bar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return bar;
	}

	int getColor() {
		return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
	}
}
