/*
 * Stand-in for the in-app billing helper (com.android.vending.billing.util), written for this
 * project: no store exists here. Setup succeeds, the inventory owns nothing and a purchase fails
 * (unpaid). Only a test may make the inventory own a product, through setOwnedForTest.
 */
package com.android.vending.billing.util;

public class IabResult {
	private final int response;
	private final String message;

	/**
	 * Package-private here, where the library's helper declares this constructor public.
	 */
	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return message + " (response: " + response + ")";
	}
}
