/*
 * Stand-in for the in-app billing helper (com.android.vending.billing.util), written for this
 * project: no store exists here. Setup succeeds, the inventory owns nothing and a purchase fails
 * (unpaid). Only a test may make the inventory own a product, through setOwnedForTest.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final Set<String> ownedForTest = new HashSet<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the inventory owns this product from now on (null clears it). */
	public static void setOwnedForTest(String sku) {
		if (sku == null) {
			ownedForTest.clear();
		} else {
			ownedForTest.add(sku);
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		// Fails at once with a null purchase, where the library's helper opens the store's
		// purchase screen.
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
				"No store is available"), null);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
				new Inventory(new HashSet<String>(ownedForTest)));
	}

	/**
	 * Always false; the library's helper handles its own pending purchase's result and returns
	 * true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
