/*
 * Builds the consumeResult event body, which reports whether consuming one sku succeeded. The
 * eventName, success, message and sku fields are filled once in the constructor.
 */
package jp.co.pelsator.billing.billingevent;

import jp.co.pelsator.billing.UnityBillingCenter;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeResult extends BillingEventBody {

    private static final String TAG =
            PurchaseResult.class.getSimpleName();

	JSONObject body;

    // success : true=正常 / false=エラー
    // message : エラーの場合はエラーメッセージ
    // sku : 消費したアイテムのsku
    public ConsumeResult(UnityBillingCenter c, String sku, boolean success, String message) {
        super(c);
        try {
            body = new JSONObject();
            setBodyBaseValue(body);
            body.put("success", success);
            // With org.json, putting a null message removes the key instead of storing null, so a
            // successful result may have no message field.
            body.put("message", message);
            body.put("sku", sku);
        } catch(JSONException e) {
            alert(TAG, e.toString());
            new RuntimeException(e.toString());
        }
    }

	@Override
	public String getEventName() {
		return "consumeResult";
	}

	@Override
	public JSONObject getBillingEventBodyJSON() {
		return body;
	}
}
