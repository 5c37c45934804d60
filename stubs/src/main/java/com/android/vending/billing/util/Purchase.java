/*
 * Stand-in for the in-app billing helper (com.android.vending.billing.util), written for this
 * project: no store exists here. Setup succeeds, the inventory owns nothing and a purchase fails
 * (unpaid). Only a test may make the inventory own a product, through setOwnedForTest.
 */
package com.android.vending.billing.util;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
