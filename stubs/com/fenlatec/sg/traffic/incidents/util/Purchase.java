// Stand-in for the in-app billing helper's purchase: a sku with its original JSON and signature.
package com.fenlatec.sg.traffic.incidents.util;

public class Purchase {

	private final String mSku;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String sku, String originalJson, String signature) {
		mSku = sku;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
