package jp.co.pelsator.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Short-lived activity that hosts the store's purchase screen for BillingCenter.purchase. Once
 * created it hands itself to the waiting callback, and it passes the screen's answer to the
 * center's helper, whose purchase result finishes it.
 */
public class BillingSubActivity extends Activity {

	private static BillingCenter sBillingCenter;
	
	private static OnCreatedSubActivity sOnCreated;
	
	/**
	 * Starts the sub activity from the center's main activity; listener is called once it is
	 * created.
	 */
	public static void createActivity(BillingCenter center, OnCreatedSubActivity listener) {
		sBillingCenter = center;
		sOnCreated = listener;
		Activity main = center.getMainActivity();
		main.startActivity(new Intent(main, BillingSubActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnCreatedSubActivity listener = sOnCreated;
		sOnCreated = null;
		if(listener == null) {
			// No purchase waits for it, e.g. when it is recreated.
			finish();
			return;
		}
		listener.onCreated(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(!sBillingCenter.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public static interface OnCreatedSubActivity {
		void onCreated(Activity activity);
	}
}
