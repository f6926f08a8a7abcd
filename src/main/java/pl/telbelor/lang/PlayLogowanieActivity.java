/*
 * Runs the login screen that exchanges a phone number and a one-time token for a session. The
 * single button saves the number app-wide and checks connectivity, then either calls sendToken
 * when the token field is filled or, on a worker thread, sends a login request with an empty token
 * and reveals the token field. That first reply is parsed as XML: a non-empty errorMsg is shown,
 * isRegistered 0 offers to open PlayAktywacjaActivity with the number as the "number" extra, and
 * status 0 shows an error. finalNumber is set only by the no-token request, so a token can be sent
 * only after one was requested on this screen instance.
 */
package pl.telbelor.lang;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.ConnectionDetector;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;

/**
 * Login screen. A click with an empty token requests one for the number. A click with a token
 * calls sendToken, which logs in and opens A05_login.
 */
public class PlayLogowanieActivity extends Activity {
	AlertDialogManager alert;
	EditText playLogowanieToken;
	EditText playLoginNumber;
	LinearLayout playLogowanieLinearLayoutToken;
	/**
	 * Number used by the last token request; stays empty until one is sent from this screen, and
	 * sendToken builds its URL from it.
	 */
	String finalNumber = "";

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_play_logowanie_activity);
		
		Button button = (Button) findViewById(R.id.playLoginButton);
		playLoginNumber = (EditText) findViewById(R.id.playLoginNumber);
		// Prefills the number saved by the last attempt on this or the registration screen.
		playLoginNumber.setText(KursyApplication.getInstance().getNumber());
		playLogowanieLinearLayoutToken = (LinearLayout) findViewById(R.id.playLogowanieLinearLayoutToken);
		playLogowanieToken = (EditText) findViewById(R.id.playLogowanieToken);
		
		alert = new AlertDialogManager();

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Player.playAsset("click.wav", PlayLogowanieActivity.this);				

				// A local manager shadows the field for the offline and wrong-data dialogs;
				// dialogs from worker threads use the field.
				AlertDialogManager alert = new AlertDialogManager();

				// Check if user filled the form
				final String text = playLoginNumber.getText().toString();

				// Saved before the connectivity check, so even a failed attempt keeps the number
				// for next time.
				KursyApplication.getInstance().setNumber(text);

				// Check if Internet present
				ConnectionDetector cd = new ConnectionDetector(
						getApplicationContext());
				Boolean isInternetPresent = cd.isConnectingToInternet();
				if (!isInternetPresent) {
					// Internet Connection is not present
					alert.showAlertDialog(PlayLogowanieActivity.this,
							getResources().getString(R.string.a148),
							getResources().getString(R.string.a149), false);
					// stop executing code by return
					return;
				} else {

					if (text.length() > 0) { // if number is filled,
												// send the token if given,
												// otherwise request one

						if (playLogowanieToken.getText().length() > 0) {
							System.out.println("SENDTOKEN");
							sendToken(playLogowanieToken.getText().toString());
						} else {
							System.out.println("NOTOKEN");
							Runnable r = new Runnable() {
								@Override
								public void run() {

									// Set on the worker thread, so sendToken sees this number only
									// once this request has started.
									finalNumber = text;
									// Asks to log in with the token segment empty, e.g.
									// .../login/msisdn/600100200/token//course/ followed by the
									// course value.
									final String response = HttpUtils.getContents(KursyApplication.getInstance()
											.getAddress()
											+ "/kursy123api/login/msisdn/"
											+ text
											+ "/token/"
											+ "/course/"
											+ KursyApplication.getInstance().course);

									System.out.println(response);
									// Show token field
									PlayLogowanieActivity.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// The token field appears whatever the reply says,
													// even if parsing below fails.
													playLogowanieLinearLayoutToken
															.setVisibility(View.VISIBLE);
												}
											});

									// Check response from server
									// if cannot login show
									// alert dialog
									DocumentBuilderFactory dbf = DocumentBuilderFactory
											.newInstance();
									dbf.setExpandEntityReferences(false);
									DocumentBuilder db;
									Document dom;
									try {
										db = dbf.newDocumentBuilder();
										dom = db.parse(new InputSource(
												new StringReader(response)));
										Element doc = dom
												.getDocumentElement();
										final Element isRegistered = (Element) doc
												.getElementsByTagName(
														"isRegistered")
												.item(0);
										final Element status = (Element) doc
												.getElementsByTagName(
														"status").item(0);
										final Element errorMsg = (Element) doc
												.getElementsByTagName(
														"errorMsg").item(0);
										// The message is shown only when isRegistered is absent or
										// 1; e.g. isRegistered 0 with errorMsg "x" skips this and
										// goes to the registration offer instead.
										if (errorMsg != null
												&& (isRegistered == null || isRegistered
														.getTextContent()
														.equals("1"))
												&& errorMsg
														.getTextContent()
														.length() > 0) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// Error
													alert.showAlertDialog(
															PlayLogowanieActivity.this,
															"Wystąpił błąd!",
															errorMsg.getTextContent(),
															false);
												}

											});
										} else {
											if (isRegistered.getTextContent()
													.equals("0")) { // activate
												// account
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// OK on this dialog opens registration with the
														// typed number; this screen is not finished, so it
														// stays in the back stack.
														alert.showAlertDialog(
																PlayLogowanieActivity.this,
																"Konto nie jest zarejestrowane",
																"Kliknij OK aby przejść do rejestracji.",
																false,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog,
																			int which) {
																		Intent myIntent = new Intent(
																				PlayLogowanieActivity.this,
																				PlayAktywacjaActivity.class);
																		myIntent.putExtra("number", text);
																		PlayLogowanieActivity.this
																			.startActivity(myIntent);
																	}
																});
													}
												});
											} else { // any
														// other
														// error
												if (status != null
														&& status
																.getTextContent()
																.equals("0")) {
													// Only status 0 is reported; any other status with
													// no error leaves the revealed token field as the
													// only feedback.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															alert.showAlertDialog(
																	PlayLogowanieActivity.this,
																	"Wystąpił błąd!",
																	errorMsg != null ? errorMsg.getTextContent() : "",
																	false);
														}
													});
												}
											}
										}
									} catch (Exception e) {
										// Parse errors are only printed; no dialog is shown.
										e.printStackTrace();

									}

								}

							};
							new Thread(r).start();
						}
					} else { // if number is empty
								// show wrong data dialog
						alert.showAlertDialog(PlayLogowanieActivity.this,
								"Błędne dane", "Podano błędne dane", false);
					}
				}

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * Logs in with finalNumber and the given token on a worker thread. On success it saves the
	 * session id under "PLAY", opens A05_login and closes this screen.
	 */
	public void sendToken(final String token) {

		Runnable r = new Runnable() {
			@Override
			public void run() {

				// Send request to server
				final String response = HttpUtils.getContents(KursyApplication.getInstance()
						.getAddress()
						+ "/kursy123api/login/msisdn/"
						+ finalNumber
						+ "/token/"
						+ token
						+ "/course/"
						+ KursyApplication.getInstance().course);
				
				// Check response from server
				// if cannot login show alert dialog
				// else start login activity
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db;
				Document dom;
				try {
					db = dbf.newDocumentBuilder();
					dom = db.parse(new InputSource(new StringReader(response)));
					Element doc = dom.getDocumentElement();
					final Element status = (Element) doc
							.getElementsByTagName("status").item(
									0);
					final Element errorMsg = (Element) doc
							.getElementsByTagName("errorMsg").item(
									0);
					// As in the first request, a non-empty errorMsg takes precedence over status.
					if (errorMsg != null && errorMsg.getTextContent().length() > 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Error
								alert.showAlertDialog(PlayLogowanieActivity.this,
										"Wystąpił błąd!",
										errorMsg.getTextContent(), false);
							}

						});
					} else {
						// Status 0 means failure; any other value is treated as a successful login
						// and a sessionId element is read.
						if (status.getTextContent().equals("0")) { // some
							// error
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									alert.showAlertDialog(PlayLogowanieActivity.this,
											"Wystąpił błąd.",
											errorMsg != null ? errorMsg.getTextContent() : "", false);
								}

							});
						} else {
							// Login complete
							// save session id
							Element sessionId = (Element) doc
									.getElementsByTagName("sessionId").item(0);
							KursyApplication.getInstance().setSessionId(
									sessionId.getTextContent().toString(), "PLAY");
							// A05_login receives argument "6"; finishing removes the login form
							// from the back stack.
							Intent myIntent = new Intent(
									PlayLogowanieActivity.this,
									A05_login.class).putExtra("argument", "6");
							PlayLogowanieActivity.this
									.startActivity(myIntent);
							PlayLogowanieActivity.this.finish();
						}
					}

				} catch (Exception e2) {
					// Any parse or missing-element failure ends in a generic dialog with string
					// a149, the text also shown when offline.
					e2.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alert.showAlertDialog(PlayLogowanieActivity.this, "Wystąpił błąd.",
									getResources().getString(R.string.a149), false);
						}
					});
				}

			}
		};
		new Thread(r).start();

	}
	@Override
	public void onPause() {
		super.onPause();
	}

}
