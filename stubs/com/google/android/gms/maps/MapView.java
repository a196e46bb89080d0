// Stand-in for the Google Maps MapView: draws nothing, holds a GoogleMap and the built-in control views.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
	private final LinearLayout zoomControls;
	private final ImageView myLocationButton;
	private final GoogleMap map;
	private boolean loaded;
	private boolean resumed;

	public MapView(Context context) {
		this(context, null);
	}

	/**
	 * Controls: a RelativeLayout holding the zoom controls (id 1, a LinearLayout with plus and minus
	 * ImageViews as children 0 and 1) and the my-location ImageView (id 2).
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		RelativeLayout controls = new RelativeLayout(context);
		zoomControls = new LinearLayout(context);
		zoomControls.setId(1);
		zoomControls.setOrientation(LinearLayout.VERTICAL);
		ImageView plus = new ImageView(context);
		ImageView minus = new ImageView(context);
		zoomControls.addView(plus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		zoomControls.addView(minus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		controls.addView(zoomControls, zoomParams);
		myLocationButton = new ImageView(context);
		myLocationButton.setId(2);
		RelativeLayout.LayoutParams locationParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		locationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		locationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		controls.addView(myLocationButton, locationParams);
		addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		map = new GoogleMap(this);
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomBy(1);
			}
		});
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomBy(-1);
			}
		});
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Location l = map.getMyLocation();
				if (l != null)
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), map.getCameraPosition().zoom));
			}
		});
		updateControls();
	}

	private void zoomBy(float amount) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, map.getCameraPosition().zoom + amount));
	}

	/** The my-location button shows only while the my-location layer is on, as on the real map. */
	void updateControls() {
		zoomControls.setVisibility(map.getUiSettings().isZoomControlsEnabled() ? VISIBLE : GONE);
		myLocationButton.setVisibility(map.isMyLocationEnabled() && map.getUiSettings().isMyLocationButtonEnabled() ? VISIBLE : GONE);
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	/** The first resume counts as the map having loaded, which reports the initial camera position. */
	public void onResume() {
		resumed = true;
		if (!loaded) {
			loaded = true;
			map.cameraChanged();
		}
	}

	/** The real map stops drawing and following the device until the next onResume. */
	public void onPause() {
		resumed = false;
	}

	/** True between onResume and onPause. */
	public boolean isResumed() {
		return resumed;
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}
}
