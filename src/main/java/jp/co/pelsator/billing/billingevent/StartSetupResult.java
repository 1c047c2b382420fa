/*
 * Builds the startSetupResult event body, reporting whether billing setup succeeded plus any error
 * message. The eventName, success and message fields are filled once in the constructor.
 */
package jp.co.pelsator.billing.billingevent;

import jp.co.pelsator.billing.UnityBillingCenter;

import org.json.JSONException;
import org.json.JSONObject;

public class StartSetupResult extends BillingEventBody {

    private static final String TAG =
            StartSetupResult.class.getSimpleName();

	JSONObject body;

    // success : true=正常 / false=エラー
    // message : エラーの場合はエラーメッセージ
    public StartSetupResult(UnityBillingCenter c, boolean success, String message) {
        super(c);
        try {
            body = new JSONObject();
            // eventName goes in first through the base class, so this body follows the same layout
            // as the other result events.
            setBodyBaseValue(body);
            body.put("success", success);
            body.put("message", message);
        } catch(JSONException e) {
            alert(TAG, e.toString());
            new RuntimeException(e.toString());
        }
    }

	@Override
	public String getEventName() {
		return "startSetupResult";
	}

	@Override
	public JSONObject getBillingEventBodyJSON() {
		return body;
	}
}
