// Stand-in for the in-app billing helper: there is no billing service, so it always answers unpaid unless a test says otherwise.
package com.fenlatec.sg.traffic.incidents.util;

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

	// Set only by tests; the default is unpaid.
	private static Purchase sOwnedPurchase;
	private static boolean sPurchaseSucceeds;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Tests only: the purchase the inventory reports as owned (null clears). */
	public static void setOwnedPurchaseForTest(Purchase purchase) {
		sOwnedPurchase = purchase;
	}

	/** Tests only: whether launchPurchaseFlow reports success. */
	public static void setPurchaseSucceedsForTest(boolean succeeds) {
		sPurchaseSucceeds = succeeds;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		if (sOwnedPurchase != null)
			inv.addPurchase(sOwnedPurchase);
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (sPurchaseSucceeds)
			listener.onIabPurchaseFinished(new IabResult(0, "Success"),
					new Purchase(sku, "{\"productId\":\"" + sku + "\"}", ""));
		else
			listener.onIabPurchaseFinished(new IabResult(3, "Billing service unavailable"), null);
	}

	public boolean handleActivityResultWithVolley(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
