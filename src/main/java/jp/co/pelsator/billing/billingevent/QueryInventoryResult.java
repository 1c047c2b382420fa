/*
 * Builds the queryInventoryResult event body, listing product details for the requested skus from
 * an Inventory, together with success and message. Each sku that has details becomes one array
 * element through PurchaseResult.ProductJSON.
 */
package jp.co.pelsator.billing.billingevent;

import com.example.android.trivialdrivesample.util.Inventory;

import jp.co.pelsator.billing.UnityBillingCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryInventoryResult extends BillingEventBody {

    private static final String TAG =
            QueryInventoryResult.class.getSimpleName();

	JSONObject body;

    // success : true=正常 / false=エラー
    // message : エラーの場合はエラーメッセージ
    public QueryInventoryResult(UnityBillingCenter c, String[] skus, boolean success, String message, Inventory inventory) {
        super(c);
        try {
            body = new JSONObject();
            setBodyBaseValue(body);
            body.put("success", success);
            body.put("message", message);
            body.put("products", MakeProductsArrayJSON(skus, inventory));
        } catch(JSONException e) {
            alert(TAG, e.toString());
            new RuntimeException(e.toString());
        }
    }

    /**
     * With a null inventory the array is empty, so a failed query still sends products as []. A
     * sku without details is alerted and skipped, not added with blanks. For skus {"a","b"} where
     * only "a" has details, the array holds one element.
     */
    private JSONArray MakeProductsArrayJSON(String[] skus, Inventory inventory) throws JSONException {
		JSONArray array = new JSONArray();
        if(inventory != null) {
			for(String sku : skus) {
                if(inventory.getSkuDetails(sku) != null) {
                    array.put(PurchaseResult.ProductJSON(inventory.getSkuDetails(sku), inventory.getPurchase(sku)));
                } else {
                    alert(TAG, "sku \"" + sku + "\" does not exist" );
                }
			}
		}
		return array;
    }

	@Override
	public String getEventName() {
		return "queryInventoryResult";
	}

	@Override
	public JSONObject getBillingEventBodyJSON() {
		return body;
	}
}
