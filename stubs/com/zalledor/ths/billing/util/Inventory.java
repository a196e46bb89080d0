// Stand-in for the in-app billing helper's inventory: the purchases owned, by SKU.
package com.zalledor.ths.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<>();

	Inventory() {
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}
}
