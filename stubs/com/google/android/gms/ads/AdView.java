// Stand-in for the Google Mobile Ads AdView: an empty view that records its settings and the last request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private String adUnitId;
	private AdSize adSize;
	private AdRequest lastRequest;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	/** Takes the banner's size, as the real view does (a plain View would fill its parent). */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(adSize == null ? 0 : (int) (adSize.getWidth() * d), widthMeasureSpec),
				resolveSize(adSize == null ? 0 : (int) (adSize.getHeight() * d), heightMeasureSpec));
	}

	/** No ad is fetched; the request is only kept. */
	public void loadAd(AdRequest request) {
		lastRequest = request;
	}

	public AdRequest getLastRequest() {
		return lastRequest;
	}

	/** Nothing to release in the stand-in. */
	public void destroy() {
	}
}
