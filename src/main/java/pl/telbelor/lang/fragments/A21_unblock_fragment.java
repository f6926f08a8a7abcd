/*
 * Sells the access item through Google Play billing. onCreateView builds the helper and wires the
 * button that launches the purchase. Play's reply reaches the helper through onActivityResult, and
 * the purchase listener saves the flag and calls reportBuy(). reportBuy() sends the purchase to
 * the server on a background thread, then shows a thanks dialog whose OK calls finishFragment() on
 * the hosting A05_login. The helper lives from onCreateView to onDestroy.
 */
package pl.telbelor.lang.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.xml.parsers.DocumentBuilderFactory;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.IabHelper;
import pl.telbelor.lang.helpers.IabResult;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.helpers.Purchase;

/**
 * The unlock-access screen: buys access to every lesson through Google Play. A completed purchase
 * stores the "Payment"/"paid" flag that ChooseLessonFragment reads and reports it to the server.
 */
public class A21_unblock_fragment extends Fragment {

    String SKU_ACCESS = "access";
    IabHelper mHelper = null;
    AlertDialogManager alert = new AlertDialogManager();

    /**
     * Stores the page and title under "someInt" and "someTitle"; nothing in this class reads them
     * back.
     */
    public static A21_unblock_fragment newInstance(int page, String title) {
        A21_unblock_fragment fragment = new A21_unblock_fragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thisView = inflater.inflate(R.layout.lerni_43_unblock, container, false);

        // A new helper is made each time the view is made. The setup result is only logged, and
        // the button is wired regardless of it.
        mHelper = new IabHelper(getActivity(), "BASE64_PUBLIC_KEY_PLACEHOLDER");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("Kursy123", "Billing setup: " + result);
            }
        });

        thisView.findViewById(R.id.lerni_button_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                Player.playAsset("click.wav", getActivity());
                IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        // On failure only the retry dialog shows: no flag is saved and nothing is
                        // reported.
                        if (result.isFailure()) {
                            alert.showAlertDialog(getActivity(), "Zakup zakończony niepowodzeniem", "Prosimy spróbować ponownie!", false);
                            return;
                        }
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("Payment", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("paid", true);
                        // commit() writes synchronously, so the flag is stored before the report
                        // starts and stays set even if the report fails.
                        editor.commit();
                        reportBuy(purchase);
                    }
                };
                try {
                    // flagEndAsync runs before each launch. Request code 10002 ties Play's reply
                    // to this flow, and a launch that throws is only printed.
                    mHelper.flagEndAsync();
                    mHelper.launchPurchaseFlow(getActivity(), SKU_ACCESS, 10002, purchaseFinishedListener, "DEVELOPER_PAYLOAD_PLACEHOLDER");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return thisView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not claim, and all results once it is disposed, go to the
        // default handling.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void reportBuy(final Purchase purchase) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                KursyApplication app = KursyApplication.getInstance();
                try {
                    // The cached lesson and unit lists are emptied first, so they stay empty
                    // whatever the request does.
                    app.lessonsList.clear();
                    app.unitsList.clear();
                    // parse fetches the URL, which performs the report, and the reply is ignored.
                    // Only the session, course, product id and order id vary; period 12, price
                    // 2.99 and currency PLN are fixed in the path.
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(app.getAddress() + "/kursy123api/reportbuy/sessionid/" + app.session + "/course/" + app.course + "/productid/" + purchase.getSku() + "/period/12/price/2.99/currency/PLN/paymentid/" + purchase.getOrderId() + "/domain/");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // Runs after every attempt, since doInBackground swallows errors. The OK handler
                // casts the activity to A05_login, so this fragment must be hosted there.
                alert.showAlertDialog(getActivity(), "Dziękujemy za zakup!", getString(R.string.unblock_done), false, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((A05_login) getActivity()).finishFragment();
                    }
                });
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting null after dispose makes onActivityResult send later results to super.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
}
