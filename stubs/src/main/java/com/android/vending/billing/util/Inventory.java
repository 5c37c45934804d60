/*
 * Stand-in for the in-app billing helper (com.android.vending.billing.util), written for this
 * project: no store exists here. Setup succeeds, the inventory owns nothing and a purchase fails
 * (unpaid). Only a test may make the inventory own a product, through setOwnedForTest.
 */
package com.android.vending.billing.util;

import java.util.Set;

public class Inventory {
	private final Set<String> owned;

	Inventory(Set<String> owned) {
		this.owned = owned;
	}

	public boolean hasPurchase(String sku) {
		return owned.contains(sku);
	}
}
