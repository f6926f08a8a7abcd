// Stand-in for Google Play in-app billing (see README.md, "Stand-ins").
package pl.telbelor.lang.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Stand-in for Google Play in-app billing (a billing service) and its IabHelper: setup succeeds,
 * the inventory owns nothing, and the stand-in store answers a purchase the way Play does, through
 * the activity's onActivityResult: refused (unpaid) unless test code has set paid. No key or
 * signature is checked: the stand-in is the store.
 */
public class IabHelper {

	/**
	 * True makes the stand-in store accept purchases. Only test code may set it; the app never
	 * does, so in the app every purchase is refused.
	 */
	public static boolean paid = false;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** The stand-in store's price, the same for every SKU. */
	static final String PRICE = "2,99 zł";

	private static final String[] DESCRIPTIONS = { "OK", "User Canceled", "Unknown",
			"Billing Unavailable", "Item unavailable", "Developer Error", "Error",
			"Item Already Owned", "Item not owned" };

	private static int orders = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;
	private int requestCode = -1;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, final List<String> skus,
			final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory(skus));
			}
		});
	}

	public void flagEndAsync() {
	}

	/** The store's answer arrives as Play's does: onActivityResult(requestCode, RESULT_OK, data). */
	public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener, final String extraData) {
		this.requestCode = requestCode;
		purchaseListener = listener;
		post(new Runnable() {
			public void run() {
				Intent data = new Intent();
				try {
					if (paid) {
						data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
						data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, new JSONObject()
								.put("orderId", "GPA.0000-" + (++orders))
								.put("productId", sku)
								.put("developerPayload", extraData)
								.put("purchaseToken", "token-" + orders).toString());
						data.putExtra(RESPONSE_INAPP_SIGNATURE, "stand-in");
					} else {
						data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
					}
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
							int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(act, requestCode, Activity.RESULT_OK, data);
				} catch (JSONException | ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		this.requestCode = -1;
		purchaseListener = null;
		int response = data == null ? IABHELPER_BAD_RESPONSE
				: resultCode != Activity.RESULT_OK ? IABHELPER_USER_CANCELLED
				: data.getIntExtra(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA));
			listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		if (listener == null)
			return;
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	public void dispose() {
		disposed = true;
	}

	public static String getResponseDesc(int code) {
		if (code >= 0 && code < DESCRIPTIONS.length)
			return DESCRIPTIONS[code];
		if (code == IABHELPER_BAD_RESPONSE)
			return "Bad response received";
		if (code == IABHELPER_USER_CANCELLED)
			return "User cancelled";
		return code + ":Unknown";
	}

	/** Answers on the main Looper, as Play's do, unless the helper is disposed by then. */
	private void post(final Runnable answer) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed)
					answer.run();
			}
		});
	}
}
