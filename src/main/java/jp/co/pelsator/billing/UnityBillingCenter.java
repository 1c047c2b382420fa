/*
 * Bridges Unity script calls to BillingCenter. Each public operation posts itself to the current
 * Unity activity's UI thread, runs the matching BillingCenter call, and wraps the callback data in
 * a BillingEventBody subclass. sendBillingEvent turns that event into JSON indented by four
 * spaces. It delivers the JSON through UnitySendMessage to the game object and function named in
 * the constructor, to an optional Java listener, or to both. Events of every kind go to the same
 * target names.
 */
package jp.co.pelsator.billing;

import android.app.Activity;
import android.util.Log;

import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import jp.co.pelsator.billing.billingevent.BillingEventBody;
import jp.co.pelsator.billing.billingevent.ConsumeResult;
import jp.co.pelsator.billing.billingevent.PurchaseResult;
import jp.co.pelsator.billing.billingevent.QueryInventoryResult;
import jp.co.pelsator.billing.billingevent.StartSetupResult;

import org.json.JSONException;

public class UnityBillingCenter {
	
	
	/**
	 * Receiver names used for every event sent to Unity.
	 */
	private String mSendGameObjectName;
	private String mSendFuncName;
	
	/**
	 * Defaults to true; when false, only the Java listener receives events.
	 */
	private boolean mEnableUnitySendMessage = true;
	
	//BillingCrntOBJ
	private BillingCenter mBillingCenter;
	
	private OnSendUnityMessage mOnSendUnityMessageListener;
	
	private static final String TAG = UnityBillingCenter.class.getSimpleName();
	
	public UnityBillingCenter(String goname, String funcname) {
		mBillingCenter = new BillingCenter();
		
		
		mSendGameObjectName = goname;
		mSendFuncName = funcname;
	}
	
	public void startSetup(final String base64EncodedPublicKey) {
		// UnityPlayer.currentActivity is used both to reach the UI thread and as the setup
		// activity, so it must be non-null when this is called.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mBillingCenter.startSetup(UnityPlayer.currentActivity
						, base64EncodedPublicKey
						, new BillingCenter.OnFinishedStartSetup() {
					public void onIabSetupFinished(boolean result, String message) {
						Log.d(TAG, "Finished");
						sendBillingEvent(new StartSetupResult(UnityBillingCenter.this, result, message));
					}
				});
			}
		});
	}

	public void queryInventory(final String skusstring) {

		// The split runs on the caller's thread and does not trim spaces: "a,b," gives ["a","b"]
		// because limit 0 drops trailing empties, while "a, b" gives ["a"," b"].
		final String[] skus = skusstring.split(",", 0);

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mBillingCenter.queryInventory(skus, new BillingCenter.OnFinishedQueryInventory() {
					public void onQueryInventoryFinished(boolean result,
							Inventory inv, String message) {

						// The requested skus travel with the result, since inv is null when the
						// query fails.
						sendBillingEvent(new QueryInventoryResult(UnityBillingCenter.this, skus, result, message, inv));

					}
				});
			}
		});
	}

	public void purchase(final String sku, final String payload) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mBillingCenter.purchase(sku
						, payload
						, new BillingCenter.OnFinishedPurchase() {
							public void onPurchaseFinished(int resultcode,
									SkuDetails detail, Purchase purchase,
									String message) {
								
								// The requested sku is included because detail can be null for
								// errors that happen before the inventory query.
								sendBillingEvent(new PurchaseResult(UnityBillingCenter.this, sku, resultcode, detail, purchase, message));

							}
						});
			}
		});
	}

	public void consume(final String sku) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mBillingCenter.consume(sku, new BillingCenter.OnFinishedConsume() {
					public void onConsumeFinished(boolean result, String message) {
						
						sendBillingEvent(new ConsumeResult(UnityBillingCenter.this, sku, result, message));
						
					}
				});
			}
		});
	}
	
	
	public void sendBillingEvent(BillingEventBody event) {
		try {
			// The two delivery paths are independent, and the JSON is built separately for each.
			if(mEnableUnitySendMessage)
				UnityPlayer.UnitySendMessage(mSendGameObjectName
						, mSendFuncName
						, event.getBillingEventJSON().toString(4));
			if(mOnSendUnityMessageListener != null) {
				mOnSendUnityMessageListener.onMessage(mSendGameObjectName
						, mSendFuncName
						, event.getBillingEventJSON().toString(4));
			}
			
		} catch (JSONException e) {
			Log.w(TAG, e.toString());
			alert(TAG, e.toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Posts a warning log entry to the UI thread; nothing is shown on screen.
	 */
	public void alert(final String tag, final String message) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.w(TAG, "alert:" + tag + ":" + message);
			}
		});
	}
	
	/**
	 * The BillingCenter object survives, so startSetup can be called again afterwards.
	 */
	public void dispose() {
		mBillingCenter.dispose();
	}
	
	public void setSendUnityMessageListener(OnSendUnityMessage listener) {
		mOnSendUnityMessageListener = listener;
	}
	
	public void setEnableUnitySendMessage(boolean flg) {
		mEnableUnitySendMessage = flg;
	}
	
	private Activity getActivity() {
		return UnityPlayer.currentActivity;
	}
	
	public static interface OnSendUnityMessage {
		void onMessage(String gameobjectname, String funcname, String message);
	}
	
}
