/*
 * Wraps an in-app billing helper behind a setup, query, purchase and consume API that reports
 * outcomes through the small callback interfaces at the end of the class. startSetup must run
 * first: it disposes any earlier state, builds a new helper and sets mStartup only when setup
 * succeeds, and query, purchase and consume refuse to proceed until then. purchase and consume
 * both query the inventory for their single sku first; purchase then opens a BillingSubActivity to
 * host the purchase flow, while consume hands the owned Purchase to the helper's asynchronous
 * consume. The shared purchase-finished listener closes that sub-activity and maps the helper's
 * result to one of the four result codes, passing along the stored SkuDetails.
 */
package jp.co.pelsator.billing;

import android.app.Activity;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.Arrays;

public class BillingCenter {
	//success
	public static final int PURCHASE_RESULT_CODE_SUCCESS = IabHelper.BILLING_RESPONSE_RESULT_OK;
	//操作でキャンセルされた場合
	public static final int PURCHASE_RESULT_CODE_USER_CANCELLED = 100;
	//リクエスト送信署名検証エラー
	public static final int PURCHASE_RESULT_CODE_SIGNATURE_VERIFY_FAILURE = 200;
	//購入エラー
	public static final int PURCHASE_RESULT_CODE_ERROR = 300;
	
	private static final String TAG = BillingCenter.class.getSimpleName();
	
	
	/**
	 * Request code handed to launchPurchaseFlow with every purchase.
	 */
	private static final int RC_REQUEST = 10001;
	
		
	/**
	 * Replaced by each startSetup and set to null by dispose.
	 */
	IabHelper mHelper;

	/**
	 * True only after a successful setup callback and cleared by dispose; queryInventory, purchase
	 * and consume check it first.
	 */
	private boolean mStartup;
	
	/**
	 * Activity that hosts one purchase flow; it is finished and cleared when the flow ends, when a
	 * new purchase starts, or on dispose.
	 */
	private Activity mSubActivity;
	
	private Activity mMainActivity;
	
	/**
	 * Details of the sku being bought, stored once the inventory query finds them and returned
	 * with each later result of that purchase.
	 */
	private SkuDetails mPurchaseSkuDetails;
	
	
	/**
	 * Listener of the most recent purchase call; a second purchase replaces it, so only the latest
	 * caller hears the result.
	 */
	private OnFinishedPurchase mPurchaseListener;
	
	/**
	 * User cancel and verification failure are tested before the generic failure branch so they
	 * get their own codes instead of PURCHASE_RESULT_CODE_ERROR.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener =  new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "purchase1  flg:" + result);
			
			// The host sub-activity is closed on every outcome, before any listener runs.
			if(mSubActivity != null) {
				mSubActivity.finish();
				mSubActivity = null;
			}

			if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
				if(mPurchaseListener != null) {
					mPurchaseListener.onPurchaseFinished(PURCHASE_RESULT_CODE_USER_CANCELLED
							, mPurchaseSkuDetails
							, null
							, result.getMessage());
				}
				return;
			}
			else if (result.getResponse() == IabHelper.IABHELPER_VERIFICATION_FAILED) {
				if(mPurchaseListener != null) {
					mPurchaseListener.onPurchaseFinished(PURCHASE_RESULT_CODE_SIGNATURE_VERIFY_FAILURE
							, mPurchaseSkuDetails
							, null
							,result.getMessage());
				}
				return;
			}
			else if (!result.isSuccess()) {
				if(mPurchaseListener != null) {
					mPurchaseListener.onPurchaseFinished(PURCHASE_RESULT_CODE_ERROR
							, mPurchaseSkuDetails
							, null
							,result.getMessage());
				}
				return;
			}
			
			// Success is the only branch that passes a non-null Purchase, with an empty message.
			if(mPurchaseListener != null) {
				mPurchaseListener.onPurchaseFinished(PURCHASE_RESULT_CODE_SUCCESS
						, mPurchaseSkuDetails
						, purchase
						, "");
			}
			
		}
	};
	
	/**
	 * 購入に必要な準備をする
	 * @param activity
	 * @param base64EncodedPublicKey
	 */
	public void startSetup(Activity activity, String base64EncodedPublicKey, final OnFinishedStartSetup listener) {
		Log.d(TAG, "startSetup");
		// Disposing first drops any old helper, pending listener and sub-activity, and keeps
		// mStartup false until the new setup reports back.
		this.dispose();
		mMainActivity = activity;
		mHelper = new IabHelper(mMainActivity, base64EncodedPublicKey);
		
		//startsetup
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				
				// On failure mStartup stays false, so later calls report that setup has not run.
				if (!result.isSuccess()) {
					if(listener != null) {
						listener.onIabSetupFinished(result.isSuccess(), result.getMessage());
					}
					return;
				}

				// Set before the listener runs so the listener can call queryInventory or purchase
				// straight away.
				mStartup = true;
				
				if(listener != null) {
					listener.onIabSetupFinished(result.isSuccess(), result.getMessage());
					return;
				}
				
			}
		});
	}
	
	/**
	 * 商品情報を取得する
	 * startupを実行してから呼び出す
	 * @param skus
	 * @param listener
	 */
	public void queryInventory(final String[] skus, final OnFinishedQueryInventory listener) {
		Log.d(TAG, "queryInventory");

		
		if(!mStartup) {
			if(listener != null) {
				listener.onQueryInventoryFinished(false, null, "startSetup実行されてない");
			}
			return;
		}
		
		try {
			// The true argument asks the helper to fetch SKU details as well, which purchase needs
			// through getSkuDetails; the null means no extra subscription skus.
			mHelper.queryInventoryAsync(true, Arrays.asList(skus), null,
					new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result,
								Inventory inv) {

							if (!result.isSuccess()) {
								if(listener != null) {
									listener.onQueryInventoryFinished(false, null, result.getMessage());
								}
								return;
							}
							
							Log.d(TAG, "queryInventory success");
							if(listener != null) {
								listener.onQueryInventoryFinished(true, inv, "");
							}
						}
					});
		} catch (IabHelper.IabAsyncInProgressException e) {
			if(listener != null) {
				listener.onQueryInventoryFinished(false, null, e.toString());
			}
		}
	}
	
	/**
	 * 購入を行う
	 * @param sku
	 * @param payload 
	 * @param listener
	 */
	public void purchase(final String sku, final String payload, final OnFinishedPurchase listener) {
		// Failing here stores no listener and passes no SkuDetails.
		if(!mStartup) {
			if(listener != null) {
				listener.onPurchaseFinished(PURCHASE_RESULT_CODE_ERROR, null, null, "startSetup実行されてない");
			}
			return;
		}
		
		// A sub-activity left over from an earlier purchase is closed before starting a new one.
		if(mSubActivity != null) {
			mSubActivity.finish();
			mSubActivity = null;
		}
		// Stored before the asynchronous query so that a failed query is also reported to this
		// listener.
		mPurchaseListener = listener;
		
		
		//popup購入ダイアログを作成
		queryInventory(new String[]{sku}
		, new OnFinishedQueryInventory() {
			public void onQueryInventoryFinished(boolean result, Inventory inv, String message) {
				
				// result is tested first because inv is null on failure; an sku the store does not
				// know also ends as an error naming that sku.
				if(result == false || inv.getSkuDetails(sku) == null) {
					if(mPurchaseListener != null) {
						mPurchaseListener.onPurchaseFinished(PURCHASE_RESULT_CODE_ERROR
								, null
								, null
								, String.format("\"%s\"に対応する情報を取得できなかった", sku));
					}
					return;
				}
				
				mPurchaseSkuDetails = inv.getSkuDetails(sku);
				// The purchase flow is launched from the sub-activity's creation callback so that
				// mSubActivity is set and used as the flow's host activity.
				BillingSubActivity.createActivity(BillingCenter.this, new BillingSubActivity.OnCreatedSubActivity() {
					public void onCreated(Activity activity) {
						mSubActivity = activity;
						
						//purchaseを呼び出す
						try {
							
							mHelper.launchPurchaseFlow(mSubActivity, sku, RC_REQUEST,
									mOnIabPurchaseFinishedListener, payload);
						} catch (IabHelper.IabAsyncInProgressException e) {
							mSubActivity.finish();
							mSubActivity = null;
							
							if(mPurchaseListener != null) {
								mPurchaseListener.onPurchaseFinished(PURCHASE_RESULT_CODE_ERROR, mPurchaseSkuDetails, null, e.toString());
							}
						}
					}
				});

			}
		});
		

	}
	
	/**
	 * 消費を行う
	 * @param sku
	 * @param listener
	 */
	public void consume(final String sku, final OnFinishedConsume listener) {
		if(!mStartup) {
			Log.w(TAG, "startupが実行されてない");
			if(listener != null) {
				listener.onConsumeFinished(false, "startupが実行されていない");
			}
			return;
		}
		
		//アイテム情報を取得
		queryInventory(new String[]{sku}, new OnFinishedQueryInventory() {
			public void onQueryInventoryFinished(boolean result, Inventory inv, String message) {
				
				if(result == false) {
					if(listener != null) {
						listener.onConsumeFinished(false, message);
					}
					return;
				}

				Purchase p = inv.getPurchase(sku);
				// The sku is not owned, so the call fails without reaching the helper.
				if (p == null) {
					Log.w(TAG, String.format("sku:\"%s\"に対応するアイテムは持っていない", sku));
					if(listener != null) {
						listener.onConsumeFinished(false
								, String.format("sku:\"%s\"に対応するアイテムは持っていない", sku));
					}
					return;
				}
				
				try {
					mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
						public void onConsumeFinished(Purchase purchase, IabResult result) {

							if (!result.isSuccess()) {
								Log.w(TAG, "失敗");
								if(listener != null) {
									listener.onConsumeFinished(false, result.getMessage());
								}
								return;
							}
							
							Log.d(TAG, "消費 result:" + result);
							if(listener != null) {
								listener.onConsumeFinished(true, "");
							}
						}
					});
					
				}
				catch (IabHelper.IabAsyncInProgressException e) {
					Log.w(TAG, e.toString());
					if(listener != null) {
						listener.onConsumeFinished(false, e.toString());
					}
				}
			}
		});
	}
	
	/**
	 * 削除する
	 */
	public void dispose() {
		Log.d(TAG, "dispose");
		
		// Resets everything to the state before startSetup; the helper is asked to dispose once
		// any operation in progress ends.
		mPurchaseListener = null;
		mPurchaseSkuDetails = null;
		if(mSubActivity != null) {
			mSubActivity.finish();
			mSubActivity = null;
		}
		if(mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
		mStartup = false;
		mMainActivity = null;
	}
	
	
	/**
	 * The activity given to startSetup, or null before setup and after dispose.
	 */
	public Activity getMainActivity() {
		return mMainActivity;
	}
	
	
	public static interface OnFinishedConsume {
		void onConsumeFinished(boolean result, String message);
	}
	/**
	 * resultcode is one of the four PURCHASE_RESULT_CODE values; skudetail is null when the call
	 * fails before the query finds the sku, and purchase is non-null only on success.
	 */
	public static interface OnFinishedPurchase {
		void onPurchaseFinished(int resultcode, SkuDetails skudetail, Purchase purchase, String message);
	}
	public static interface OnFinishedQueryInventory {
		void onQueryInventoryFinished(boolean result, Inventory inventory, String message);
	}
	
	public static interface OnFinishedStartSetup {
		void onIabSetupFinished(boolean result, String message);
	}
}
