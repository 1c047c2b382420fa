/*
 * Stand-in for the in-app billing helper's product details (the phone's app store billing is not
 * rebuilt): one product the store sells, read from the store's JSON.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mPriceCurrencyCode;
	private final String mTitle;
	private final String mDescription;

	/**
	 * json: productId, price, price_currency_code, title, description.
	 */
	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
