// Stand-in for the chiralcode colour picker preference: a settings row that keeps an int colour
// under its key (android:defaultValue: the colour as a decimal int) and picks it with ColorPickerDialog.
package com.chiralcode.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

public class ColorPickerPreference extends Preference {

	private int color = Color.BLACK;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		color = restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue;
		if (!restorePersistedValue)
			persistInt(color);
	}

	@Override
	protected void onClick() {
		new ColorPickerDialog(getContext(), color, new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int selected) {
				if (callChangeListener(selected)) {
					color = selected;
					persistInt(selected);
				}
			}
		}).show();
	}
}
