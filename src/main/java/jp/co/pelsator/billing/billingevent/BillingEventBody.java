/*
 * Base for billing events that become JSON, with errors reported through a shared
 * UnityBillingCenter. getBillingEventJSON wraps a subclass's body under that subclass's event
 * name.
 */
package jp.co.pelsator.billing.billingevent;

import jp.co.pelsator.billing.UnityBillingCenter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillingEventBody {

    private static final String TAG =
            BillingEventBody.class.getSimpleName();

	protected UnityBillingCenter unityBillingCenter;

	public BillingEventBody(UnityBillingCenter c) {
		unityBillingCenter = c;
	}

	public abstract String getEventName();

	public abstract JSONObject getBillingEventBodyJSON();
    
    /**
     * Subclass constructors call this first, so each body also carries its own eventName field.
     */
    public final void setBodyBaseValue(JSONObject body) throws JSONException {
        body.put("eventName", getEventName());
    }

    public final JSONObject getBillingEventJSON() {
        JSONObject body = new JSONObject();
        try {
            body.put("eventName", getEventName());
            // The body is stored as a 4-space indented JSON string rather than a nested object, so
            // a reader has to parse it a second time.
            body.put("body", getBillingEventBodyJSON().toString(4));
            return body;
        } catch(JSONException e) {
            alert(TAG, e.toString());
            throw new RuntimeException(e);
        }
    }

	public final void alert(String tag, String message) {
		unityBillingCenter.alert(tag, message);
	}
}
