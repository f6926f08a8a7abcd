// Stand-in for Google Play in-app billing (see README.md, "Stand-ins").
package pl.telbelor.lang.helpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play in-app billing (a billing service): the inventory the stand-in store
 * answers. It owns nothing, and holds the store's price for each SKU asked for.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	Inventory(List<String> skus) {
		for (String sku : skus)
			skuDetails.put(sku, new SkuDetails(IabHelper.PRICE));
	}

	public Purchase getPurchase(String sku) {
		return null;
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
