/*
 * Stand-in for the in-app billing helper's inventory (the phone's app store billing is not
 * rebuilt): products by sku and the purchases owned by sku. IabHelper.STORE is the store's own.
 */
package com.example.android.trivialdrivesample.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	Purchase erasePurchase(String sku) {
		return mPurchaseMap.remove(sku);
	}

	Iterable<Purchase> getAllPurchases() {
		return mPurchaseMap.values();
	}
}
