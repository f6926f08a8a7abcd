/*
 * Sells the support item through Google Play billing. onCreateView sets up the helper, queries the
 * owned items and wires the buy button, which launches the SKU_SUPPORT purchase. Play's reply
 * comes back through onActivityResult to the helper and then to the purchase listener. A bought
 * support item goes to consume(), which reports it to the server on a background thread and only
 * then consumes it and thanks the user on the UI thread; a failed report closes the screen through
 * A05_login.finishFragment(). The helper is disposed in onDestroy.
 */
package pl.telbelor.lang.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.IabHelper;
import pl.telbelor.lang.helpers.IabResult;
import pl.telbelor.lang.helpers.Inventory;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.helpers.Purchase;

public class Premium2Fragment extends Fragment {
    View thisView;
    /**
     * Shared by setup, the purchase flow, onActivityResult and consume(); it is null once
     * onDestroy has disposed it.
     */
    IabHelper mHelper = null;

    /**
     * Both ids are asked about in the inventory query, but the buy button launches SKU_SUPPORT
     * only.
     */
    String SKU_TEST = "test";
    String SKU_SUPPORT = "support";
    AlertDialogManager alert;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        thisView = inflater.inflate(R.layout.activity_premium_fragment, container, false);



        String base64EncodedPublicKey = "BASE64_PUBLIC_KEY_PLACEHOLDER";
        mHelper=new IabHelper(getActivity(), base64EncodedPublicKey);
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result)
                                       {
                                           // A failed setup is only logged; the inventory query
                                           // below is still started.
                                           if (!result.isSuccess()) {
                                               // There was a problem.
                                               Log.d("Kursy123", "Problem setting up In-app Billing: " + result);
                                           }

                                           // Get an inventory of stuff we own.
                                           IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                                               public void onQueryInventoryFinished(IabResult result,
                                                                                    Inventory inventory) {
                                                   if (result.isFailure()) {
                                                       Log.d("Kursy123", "failure");
                                                   }
                                                   else {
                                                       // An owned android.test.purchased item is sent
                                                       // through consume(), which reports it and then
                                                       // consumes it so the same id can be bought again.
                                                       if(inventory.getPurchase("android.test.purchased")!=null){
                                                           consume(inventory.getPurchase("android.test.purchased"), "android.test.purchased");
                                                       }
                                                       Log.d("Kursy123", "SKU_TEST: "+inventory.getSkuDetails(SKU_TEST).getPrice());
                                                   }
                                               }

                                           };
                                           List<String> skus =new ArrayList<String>();
                                           skus.add("android.test.purchased");
                                           skus.add(SKU_TEST);
                                           skus.add(SKU_SUPPORT);
                                           // The details read with getSkuDetails in the listener
                                           // come from this query of the three ids.
                                           mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
                                           Log.d("Kursy123", "BILLING OK ");
                                       }
                                   });

        // Created before the button is wired, since the purchase listener and consume() both show
        // dialogs through it.
        alert = new AlertDialogManager();


        Button button_buy = (Button) thisView.findViewById(R.id.button1);

        button_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                Player.playAsset("click.wav", getActivity());
                IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
                        = new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result,
                                                      Purchase purchase)
                    {
                        // A failed purchase shows the failure dialog and reports nothing.
                        if (result.isFailure()) {
                            alert.showAlertDialog(getActivity(), "Zakup zakończony niepowodzeniem", "Prosimy spróbować ponownie!", false);
                            Log.d("KURSY123", "Error purchasing: " + result);
                            return;
                        }
                        else if (purchase.getSku().equals(SKU_TEST)) {
                            // A SKU_TEST purchase only shows its order id; it is neither reported
                            // nor consumed.
                            alert.showAlertDialog(getActivity(), "Zakup sie udal", "ok: "+purchase.getOrderId(), false);


                        }
                        else if (purchase.getSku().equals(SKU_SUPPORT)) {
                            // A support purchase is reported and consumed by consume(), which also
                            // shows the thanks.
                            consume(purchase, SKU_SUPPORT);


                        }
                        else{
                            // Any other id is only logged.
                            Log.d("KURSY123", "Error! ");
                        }
                    }
                };

                try{
                    // Request code 10002 ties Play's reply, passed on in onActivityResult, to this
                    // flow. A launch that throws is printed and the tap does nothing more.
                    if (mHelper != null) mHelper.flagEndAsync();
                    mHelper.launchPurchaseFlow(getActivity(), SKU_SUPPORT, 10002, mPurchaseFinishedListener, "DEVELOPER_PAYLOAD_PLACEHOLDER");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        return thisView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("kursy123", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        IabHelper mHelper = this.mHelper;
        // With the helper disposed, the result is dropped and does not reach super.
        if (mHelper == null) return;
        // Results the helper does not own go to the default fragment handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so let the fragment handle it
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("kursy123", "onActivityResult handled by IABUtil.");
        }
    }

    private void consume(final Purchase purchase, final String sku){
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(final Void... unused ) {

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();


                try {
                    // Both cached lists are emptied before the report is sent, so they stay empty
                    // even if it fails.
                    KursyApplication.getInstance().lessonsList.clear();
                    KursyApplication.getInstance().unitsList.clear();

                    // report the purchase to the server before consuming it
                    String str = KursyApplication.getInstance().getAddress() + "/kursy123api/reportbuy/sessionid/" + KursyApplication.getInstance().session + "/course/" + KursyApplication.getInstance().course + "/productid/" + purchase.getSku() + "/period/12/price/2.99/currency/PLN/paymentid/"+purchase.getOrderId()+"/domain/";

                    // parse fetches the URL, which performs the report, and the reply is
                    // discarded. An error here skips consumption and the thanks and goes to the
                    // catch. Only the session, course, product id and order id vary; period 12,
                    // price 2.99 and currency PLN are fixed.
                    factory.newDocumentBuilder().parse(str);
                    // Consumption and the dialog are posted to the UI thread because they touch
                    // the screen. consumeAsync gets no listener, so its outcome is not checked.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHelper.consumeAsync(purchase,null);
                            alert.showAlertDialog(getActivity(), "Dziękujemy za zakup!", "Otrzymałeś dodatkowe punkty i nową odznakę! Wejdź do lekcji, aby zobaczyć jak wygląda!", false);
                        }
                    });
                    // Logged as soon as the work is posted, before the UI thread runs it.
                    Log.d("Kursy123", "Skonsumowany");
                } catch (Exception e) {
                    e.printStackTrace();
                    // The fallback has its own try because getActivity() returns null once the
                    // fragment is detached; then nothing closes and the error is only printed.
                    try{
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((A05_login)getActivity()).finishFragment();

                            }
                        });
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }



                return null;
            }
        }.execute(null,null,null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dispose releases the billing connection, and null makes later activity results be
        // dropped.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    private String getPackageName() {
        return "pl.telbelor.lang.fragments";
    }
}
