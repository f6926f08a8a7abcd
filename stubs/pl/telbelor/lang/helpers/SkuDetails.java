// Stand-in for Google Play in-app billing (see README.md, "Stand-ins").
package pl.telbelor.lang.helpers;

/** Stand-in for Google Play in-app billing (a billing service): a product's price in the store. */
public class SkuDetails {
	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
