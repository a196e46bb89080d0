// Stand-in for the Google Play in-app billing helper. Google Play billing cannot be had here, so this
// helper always answers unpaid: setup succeeds, the inventory is empty and every purchase flow fails.
package com.zalledor.ths.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	final String base64PublicKey;
	final Inventory inventory = new Inventory();
	boolean debugLogging;
	boolean setupDone;

	public IabHelper(Context ctx, String base64PublicKey) {
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	// Callbacks are delivered synchronously, on the caller's thread.
	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = true;
		if (listener != null)
			listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		if (listener == null)
			return;
		if (!setupDone)
			listener.onQueryInventoryFinished(new IabResult(false, "IAB helper is not set up."), null);
		else
			listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		String message = setupDone ? "Billing unavailable: purchase of " + sku + " cannot be made."
				: "IAB helper is not set up.";
		if (listener != null)
			listener.onIabPurchaseFinished(new IabResult(false, message), null);
	}

	// No purchase activity is ever started, so no result belongs to this helper.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	// Nothing runs asynchronously here, so there is no pending operation to end.
	public void flagEndAsync() {
	}
}
