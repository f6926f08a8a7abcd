// Stand-in for Google Play in-app billing (see README.md, "Stand-ins").
package pl.telbelor.lang.helpers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play in-app billing (a billing service): a purchase read from the store's
 * INAPP_PURCHASE_DATA JSON (its signature is not checked).
 */
public class Purchase {
	private final String orderId;
	private final String sku;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		orderId = o.optString("orderId");
		sku = o.optString("productId");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}
}
