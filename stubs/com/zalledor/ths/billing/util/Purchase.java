// Stand-in for the in-app billing helper's record of one purchase.
package com.zalledor.ths.billing.util;

public class Purchase {
	final String sku;
	final String orderId;
	final String developerPayload;

	Purchase(String sku, String orderId, String developerPayload) {
		this.sku = sku;
		this.orderId = orderId;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
