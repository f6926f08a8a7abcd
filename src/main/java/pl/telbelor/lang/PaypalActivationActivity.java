/*
 * Registers a PayPal-channel account with the course server in one of two ways: from the login and
 * password the user types, or, through a separate link, from the device's Android ID alone. Each
 * path builds a userregister URL when its view is clicked. It then fetches and parses the XML
 * reply on a new background thread and posts every dialog and progress-bar change back with
 * runOnUiThread. Both paths read the reply fields in the same order: errorMsg and isRegistered
 * first, then isPaid, then sessionId, which is stored in KursyApplication before moving to
 * A05_login and closing this screen. On an exception the failure is sent to a usererrorregister
 * URL and a generic error dialog is shown.
 */
package pl.telbelor.lang;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.StringReader;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.ConnectionDetector;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;

/**
 * Holds the form fields and dialog helper that the click listeners set up in onCreate; background
 * threads read them.
 */
public class PaypalActivationActivity extends Activity {
	EditText paypalLogin;
	EditText paypalPassword;
	/**
	 * Shown when a request starts and hidden in each reply branch that stays on this screen. It is
	 * assigned in onCreate after the first listener is attached, which works because clicks are
	 * only dispatched after onCreate returns.
	 */
	ProgressBar progressBar1 = null;
	String finalNumber = "";

	/**
	 * Created near the end of onCreate. The device-id path's dialogs read this field, while the
	 * login button's handler uses its own local instance.
	 */
	AlertDialogManager alert;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Parses a server response without resolving external entities.
	private static Element parseResponse(String xmlString) throws Exception {
		// A new builder is made on each call, so parallel background requests each parse with
		// their own builder.
		DocumentBuilder builder = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		// Any external entity or DTD reference resolves to an empty input, so a DOCTYPE pointing
		// elsewhere contributes no content.
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// Returns only the root element; callers search it with getElementsByTagName, which
		// matches descendants at any depth.
		return builder.parse(new InputSource(new StringReader(xmlString)))
				.getDocumentElement();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_paypal_rejestracja_activity);

		final Button button = (Button) findViewById(R.id.paypalLoginButton);

		final TextView continueWithoutEmail = (TextView) findViewById(R.id.TextView02);
		// The continue-without-email link is looked up defensively, so its listener is attached
		// only when the view exists in the layout.
		if (continueWithoutEmail != null) {

			continueWithoutEmail.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Network and parsing run on a new thread for each click; nothing stops a
					// second click from starting a parallel request.
					Runnable run = new Runnable() {
						public void run() {

							// On this path the Android ID serves as both the login and the stored
							// device id.
							String androidId = Settings.Secure.getString(
									getContentResolver(),
									Settings.Secure.ANDROID_ID);

							// Fallback when no ID is available: three random doubles joined by
							// underscores, e.g. 523.41..._8120.7..._15.2... with full decimal
							// digits, so the value differs on each click.
							if (androidId == null) {
								androidId = (Math.random() * 1000) + "_"
										+ (Math.random() * 9999) + "_"
										+ (Math.random() * 8991);
							}

							KursyApplication.getInstance().setDeviceId(
									androidId);

							try {

								// The ignorewrongemail/1 segment comes before login/. The id is
								// URL-encoded so characters such as '/' or spaces stay inside one
								// path segment, e.g. 'a b/c' becomes 'a+b%2Fc'.
								String paypaladdress = KursyApplication
										.getInstance().getAddress()
										+ "/kursy123api/userregister/ignorewrongemail/1/login/"
										+ URLEncoder.encode(androidId, "UTF-8")
										+ "/client/"
										+ KursyApplication.client
										+ "/channel/paypal/course/"
										+ KursyApplication.getInstance().course
										+ "/deviceid/"
										+ KursyApplication.getInstance()
												.getDeviceId_2();

								// A fixed string goes in the password argument, since this path
								// has no typed password.
								String xmlString = HttpUtils
										.getContents(paypaladdress, "DEVICE_ACCOUNT_PASSWORD");

								System.out.println(xmlString);

								Element rootElement = parseResponse(xmlString);

								// item(0) returns null when the tag is absent, so isRegistered and
								// errorMsg may each be null.
								NodeList nodesResponse = rootElement
										.getElementsByTagName("isRegistered");
								Element isRegistered = (Element) nodesResponse
										.item(0);

								nodesResponse = rootElement
										.getElementsByTagName("errorMsg");
								Element errorMsg = (Element) nodesResponse
										.item(0);

								// The error dialog is shown only when errorMsg exists, is
								// non-empty, and isRegistered is absent or '1'. For example,
								// isRegistered=1 with an empty errorMsg skips this branch and, not
								// being '0', falls through to the isPaid check.
								if (errorMsg != null
										&& (isRegistered == null || isRegistered
												.getTextContent().equals("1"))
										&& errorMsg.getTextContent().length() > 0) {

									// Dialogs and view changes must run on the UI thread, so each
									// outcome posts a Runnable instead of touching views from this
									// thread.
									runOnUiThread(new Runnable() {
										public void run() {

											try {
												alert.showAlertDialog(
														PaypalActivationActivity.this,
														getResources().getString(
																R.string.a142),
														errorMsg.getTextContent(),
														false);

											} catch (Exception e) {
												e.printStackTrace();
											}

											progressBar1
													.setVisibility(View.GONE);

										}
									});

								}
								// account already exists

								else if (isRegistered.getTextContent().equals("0")) {
									// Reached when isRegistered is '0'. The dialog's button opens
									// PaypalLoginActivity with an empty number extra, and this
									// screen stays on the back stack.
									runOnUiThread(new Runnable() {
										public void run() {

											alert.showAlertDialog(
													PaypalActivationActivity.this,
													"Account is already registered",
													getResources().getString(
															R.string.a177),
													false,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent myIntent = new Intent(
																	PaypalActivationActivity.this,
																	PaypalLoginActivity.class);
															myIntent.putExtra(
																	"number",
																	"");
															startActivity(myIntent);
														}
													});

											progressBar1
													.setVisibility(View.GONE);
										}
									});

								}

								else {

									// The account passed the earlier checks. An isPaid value of
									// '0' keeps the user here with an unpaid-account notice, and
									// any other value continues to the session.
									NodeList nodesPaid = rootElement
											.getElementsByTagName("isPaid");
									Element isPaid = (Element) nodesPaid
											.item(0);

									if (isPaid.getTextContent().equals("0")) {

										runOnUiThread(new Runnable() {
											public void run() {

												alert.showAlertDialog(
														PaypalActivationActivity.this,
														"Konto nie jest opłacone",
														"Prosimy opłacić dostęp do konta!",
														false);

												progressBar1
														.setVisibility(View.GONE);
											}
										});

									} else {

										NodeList nodesSessionId = rootElement
												.getElementsByTagName("sessionId");
										Element sessionId = (Element) nodesSessionId
												.item(0);

										// The session id is saved with the EMAIL tag before
										// A05_login is started with argument '6', so it is already
										// in the application singleton when that screen opens.
										KursyApplication
												.getInstance()
												.setSessionId(
														sessionId
																.getTextContent()
																.toString(),
														"EMAIL");

										Intent myIntent = new Intent(
												PaypalActivationActivity.this,
												A05_login.class).putExtra("argument", "6");

										startActivity(myIntent);
										// finish removes this screen so Back does not return to
										// registration; the progress bar is left visible because
										// the activity is closing.
										finish();
									}

								}
							} catch (Exception e) {

								// send error to server
								try {

									// Failure report: the id, client, course, exception message
									// and device id go into the path. The password segment is the
									// literal *** rather than any entered value, and the reply is
									// ignored.
									HttpUtils
											.getContents(KursyApplication
													.getInstance()
													.getAddress()
													+ "/kursy123api/usererrorregister/"
													+ "login/"
													+ androidId
													+ "/password/***"
													+ "/client/"
													+ KursyApplication.client
													+ "/channel/paypal/course/"
													+ KursyApplication
															.getInstance().course
													+ "/"
													+ e.getMessage()
													+ "/deviceid/"
													+ KursyApplication
															.getInstance()
															.getDeviceId_2());

									// This dialog appears only if the report request above did not
									// throw; otherwise only the two stack traces are printed and
									// the bar stays visible.
									runOnUiThread(new Runnable() {
										public void run() {

											alert.showAlertDialog(
													PaypalActivationActivity.this,
													getResources().getString(
															R.string.a142),
													getResources().getString(
															R.string.a150)
															+ " contact@support.example",
													false);

											progressBar1
													.setVisibility(View.GONE);

										}
									});

								} catch (Exception e2) {

									e2.printStackTrace();
								}
								e.printStackTrace();
							}

						}
					};

					new Thread(run).start();

				}
			});

		}

		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

		paypalLogin = (EditText) findViewById(R.id.paypalLogin);
		// Prefills the login with the value saved on an earlier attempt, since each button press
		// stores it with setLogin.
		paypalLogin.setText(KursyApplication.getInstance().getLogin());
		paypalPassword = (EditText) findViewById(R.id.paypalPassword);

		final TextView accountLoginLink = (TextView) findViewById(R.id.paypalAccountLogin);
		// Switches to the login screen for users who already have an account, passing the same
		// empty number extra used elsewhere.
		accountLoginLink.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent myIntent = new Intent(PaypalActivationActivity.this,
						PaypalLoginActivity.class);
				myIntent.putExtra("number", "");
				startActivity(myIntent);
			}
		});

		alert = new AlertDialogManager();

		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The bar is shown before the connectivity and empty-login checks, so each
				// rejecting branch below has to hide it again.
				progressBar1.setVisibility(View.VISIBLE);

				Player.playAsset("click.wav", PaypalActivationActivity.this);

				// This local instance shadows the field, so every dialog in this handler uses it,
				// including those posted from the background thread.
				AlertDialogManager alert = new AlertDialogManager();

				final String login = paypalLogin.getText().toString();
				final String password = paypalPassword.getText().toString();

				// The login is saved before any check, so even a rejected attempt prefills the
				// field next time.
				KursyApplication.getInstance().setLogin(login);

				// connecting to network
				ConnectionDetector cd = new ConnectionDetector(
						getApplicationContext());
				Boolean isInternetPresent = cd.isConnectingToInternet();

				if (!isInternetPresent) {
					// Internet connection is not present
					// Ask user to connect to Internet

					alert.showAlertDialog(PaypalActivationActivity.this,
							getResources().getString(R.string.a148),
							getResources().getString(R.string.a149), false);

					progressBar1.setVisibility(View.GONE);
				}

				else if (login.length() > 0)

				{

					// Handles the reply the same way as the device-id path. The differences are
					// that the URL carries getAddToAddress and the URL-encoded typed login, and
					// the typed password is passed as the second getContents argument instead of
					// appearing in the path.
					Runnable run = new Runnable() {
						public void run() {

							try {

								String paypaladdress = KursyApplication
										.getInstance().getAddress()
										+ "/kursy123api/userregister/"
										+ KursyApplication.getInstance()
												.getAddToAddress()
										+ "login/"
										+ URLEncoder.encode(login, "UTF-8")
										+ "/client/"
										+ KursyApplication.client
										+ "/channel/paypal/course/"
										+ KursyApplication.getInstance().course
										+ "/deviceid/"
										+ KursyApplication.getInstance()
												.getDeviceId_2();

								String xmlString = HttpUtils
										.getContents(paypaladdress, password);

								System.out.println(xmlString);

								Element rootElement = parseResponse(xmlString);

								NodeList nodesResponse = rootElement
										.getElementsByTagName("isRegistered");
								Element isRegistered = (Element) nodesResponse
										.item(0);

								nodesResponse = rootElement
										.getElementsByTagName("errorMsg");
								Element errorMsg = (Element) nodesResponse
										.item(0);

								if (errorMsg != null
										&& (isRegistered == null || isRegistered
												.getTextContent().equals("1"))
										&& errorMsg.getTextContent().length() > 0) {

									runOnUiThread(new Runnable() {
										public void run() {

											try {
												alert.showAlertDialog(
														PaypalActivationActivity.this,
														getResources().getString(
																R.string.a142),
														errorMsg.getTextContent(),
														false);

											} catch (Exception e) {
												e.printStackTrace();
											}

											progressBar1
													.setVisibility(View.GONE);

										}
									});

								}
								// account already exists

								else if (isRegistered.getTextContent().equals("0")) {

									runOnUiThread(new Runnable() {
										public void run() {

											alert.showAlertDialog(
													PaypalActivationActivity.this,
													"Account is already registered",
													getResources().getString(
															R.string.a177),
													false,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent myIntent = new Intent(
																	PaypalActivationActivity.this,
																	PaypalLoginActivity.class);
															myIntent.putExtra(
																	"number",
																	"");
															startActivity(myIntent);
														}
													});

											progressBar1
													.setVisibility(View.GONE);
										}
									});

								}

								else {

									NodeList nodesPaid = rootElement
											.getElementsByTagName("isPaid");
									Element isPaid = (Element) nodesPaid
											.item(0);

									if (isPaid.getTextContent().equals("0")) {

										runOnUiThread(new Runnable() {
											public void run() {

												alert.showAlertDialog(
														PaypalActivationActivity.this,
														"Konto nie jest opłacone",
														"Prosimy opłacić dostęp do konta!",
														false);

												progressBar1
														.setVisibility(View.GONE);
											}
										});

									} else {

										NodeList nodesSessionId = rootElement
												.getElementsByTagName("sessionId");
										Element sessionId = (Element) nodesSessionId
												.item(0);

										KursyApplication
												.getInstance()
												.setSessionId(
														sessionId
																.getTextContent()
																.toString(),
														"EMAIL");

										Intent myIntent = new Intent(
												PaypalActivationActivity.this,
												A05_login.class).putExtra("argument", "6");

										startActivity(myIntent);
										finish();
									}

								}
							} catch (Exception e) {

								// send error to server
								try {

									// Unlike the device-id report, this one inserts
									// getAddToAddress and the raw login and has no client segment.
									HttpUtils
											.getContents(KursyApplication
													.getInstance()
													.getAddress()
													+ "/kursy123api/usererrorregister/"
													+ KursyApplication
															.getInstance()
															.getAddToAddress()
													+ "login/"
													+ login
													+ "/password/"
													+ "***"
													+ "/channel/paypal/course/"
													+ KursyApplication
															.getInstance().course
													+ "/"
													+ e.getMessage()
													+ "/deviceid/"
													+ KursyApplication
															.getInstance()
															.getDeviceId_2());

									runOnUiThread(new Runnable() {
										public void run() {

											alert.showAlertDialog(
													PaypalActivationActivity.this,
													getResources().getString(
															R.string.a142),
													getResources().getString(
															R.string.a150)
															+ " contact@support.example",
													false);

											progressBar1
													.setVisibility(View.GONE);

										}
									});

								} catch (Exception e2) {

									e2.printStackTrace();
								}
								e.printStackTrace();
							}

						}
					};

					new Thread(run).start();

				} else {
					// An empty login never reaches the network; the bar shown above is hidden and
					// a fixed invalid-data dialog appears.
					progressBar1.setVisibility(View.GONE);

					alert.showAlertDialog(PaypalActivationActivity.this,
							"Błędne dane", "Podano błędne dane", false);
				}

			}
		});

	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}
}
