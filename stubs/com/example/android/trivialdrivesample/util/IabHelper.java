/*
 * Stand-in for the in-app billing helper that talks to the phone's app store (the store's billing
 * service is not rebuilt). STORE is the store: the products that the example and the tests stock,
 * and the purchases it owns, which come only from a purchase answer signed with the private half
 * of the setup key. Results go to the listeners at once; one operation runs at a time.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int IABHELPER_ERROR = -1001;
	public static final int IABHELPER_VERIFICATION_FAILED = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1003;

	/** Extras of the store's purchase screen: the sku and the developer payload. */
	public static final String EXTRA_SKU = "sku";
	public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
	/** Extras of the screen's answer: the purchase data (JSON) and its base64 signature. */
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	private static final String ITEM_TYPE_INAPP = "inapp";

	public static final Inventory STORE = new Inventory();

	private final String mBase64PublicKey;
	private PublicKey mPublicKey;
	/** The operation in progress, null when none is. */
	private String mAsyncOperation;
	private boolean mDisposeAfterAsync;
	private int mPurchaseRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mBase64PublicKey = base64PublicKey;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		try {
			byte[] key = Base64.decode(mBase64PublicKey, Base64.DEFAULT);
			mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Setup failed: " + e));
			return;
		}
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Gives the details of the asked skus that the store sells, and every purchase it owns.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
			List<String> moreSubsSkus, QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("query inventory");
		Inventory inv = new Inventory();
		for (Purchase p : STORE.getAllPurchases()) {
			inv.addPurchase(p);
		}
		if (querySkuDetails && moreItemSkus != null) {
			for (String sku : moreItemSkus) {
				SkuDetails d = STORE.getSkuDetails(sku);
				if (d != null) {
					inv.addSkuDetails(d);
				}
			}
		}
		flagEndAsync();
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory queried."), inv);
	}

	/**
	 * Opens the store's purchase screen for a result from act; its answer comes back through
	 * handleActivityResult, and until then the helper is busy.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		flagStartAsync("purchase");
		mPurchaseRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE)
				.putExtra(EXTRA_SKU, sku)
				.putExtra(EXTRA_DEVELOPER_PAYLOAD, extraData), requestCode);
	}

	/**
	 * Returns false when the answer is not for the purchase in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		Purchase purchase = null;
		IabResult result;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		} else if (resultCode != Activity.RESULT_OK || purchaseData == null || signature == null) {
			result = new IabResult(IABHELPER_ERROR, "Unknown purchase response, result code " + resultCode + ".");
		} else if (!verify(purchaseData, signature)) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		} else {
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
				STORE.addPurchase(purchase);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_ERROR, "Bad purchase data: " + e);
			}
		}
		// Ended only now, since a dispose waiting for it drops the key that verify reads.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		IabResult result = STORE.erasePurchase(purchase.getSku()) != null
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku() + ".")
				: new IabResult(IABHELPER_ERROR, "Not owned: " + purchase.getSku() + ".");
		flagEndAsync();
		listener.onConsumeFinished(purchase, result);
	}

	public void disposeWhenFinished() {
		if (mAsyncOperation != null) {
			mDisposeAfterAsync = true;
		} else {
			mPublicKey = null;
		}
	}

	private boolean verify(String purchaseData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(mPublicKey);
			sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException(operation + " cannot start while " + mAsyncOperation + " is in progress");
		}
		mAsyncOperation = operation;
	}

	private void flagEndAsync() {
		mAsyncOperation = null;
		if (mDisposeAfterAsync) {
			mDisposeAfterAsync = false;
			disposeWhenFinished();
		}
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
