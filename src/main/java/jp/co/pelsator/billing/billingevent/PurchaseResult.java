/*
 * Builds the purchaseResult event body for one purchase attempt, holding the result code, message,
 * sku and a product object. ProductJSON turns a SkuDetails and a Purchase into that product
 * object, and QueryInventoryResult reuses it for each inventory item.
 */
package jp.co.pelsator.billing.billingevent;

import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import jp.co.pelsator.billing.UnityBillingCenter;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseResult extends BillingEventBody {

    private static final String TAG =
            PurchaseResult.class.getSimpleName();

	JSONObject body;

    // message : エラーの場合はエラーメッセージ
    // sku : 購入したアイテムのsku
    // product : 購入したアイテムの情報 失敗時も通常通り送る
    public PurchaseResult(UnityBillingCenter c, String sku, int resultcode, SkuDetails detail, Purchase purchase, String message) {
        super(c);
        try {
            body = new JSONObject();
            setBodyBaseValue(body);
            // The integer result code is stored as given, with no mapping to success or failure in
            // this class.
            body.put("resultCode", resultcode);
            body.put("message", message);
            body.put("sku", sku);
            // The product is sent even on failure, so detail and purchase may be null at this
            // point.
            body.put("product", ProductJSON(detail, purchase));
        } catch(JSONException e) {
            alert(TAG, e.toString());
            new RuntimeException(e.toString());
        }
    }

	@Override
	public String getEventName() {
		return "purchaseResult";
	}

	@Override
	public JSONObject getBillingEventBodyJSON() {
		return body;
	}

    /**
     * Every getter call is guarded. A null detail gives empty strings for the listing fields. A
     * null purchase gives empty strings, 0 and false inside purchaseInfo. The keys are therefore
     * the same whether or not either object is present.
     */
    public static JSONObject ProductJSON(SkuDetails detail, Purchase p)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sku", detail != null ? detail.getSku() : "");
        json.put("price", detail != null ? detail.getPrice() : "");
        json.put("title", detail != null ? detail.getTitle() : "");
        json.put("priceCurrencyCode",detail != null ? detail.getPriceCurrencyCode() : "");
        json.put("title", detail != null ? detail.getTitle() : "");
        json.put("description", detail != null ? detail.getDescription() : "");
        // Because purchaseInfo is always present, consumers test purchased to tell an owned item
        // from one that has only store details.
        json.put("purchased", p != null);
        JSONObject pjson = new JSONObject();
        pjson.put("developerPayload", p != null ? p.getDeveloperPayload() : "");
        pjson.put("orderId", p != null ? p.getOrderId() : "");
        pjson.put("signature", p != null ? p.getSignature() : "");
        pjson.put("token", p != null ? p.getToken() : "");
        pjson.put("itemType", p != null ? p.getItemType() : "");
        pjson.put("packageName", p != null ? p.getPackageName() : "");
        pjson.put("purchaseState", p != null ? p.getPurchaseState() : 0);
        pjson.put("autoRenewing", p != null ? p.isAutoRenewing() : false);
        pjson.put("purchaseTime", p != null ? p.getPurchaseTime() : 0);
        pjson.put("originalJson", p != null ? p.getOriginalJson() : "");
        json.put("purchaseInfo", pjson);
        return json;
    }
}
