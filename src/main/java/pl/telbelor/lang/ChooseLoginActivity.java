/*
 * Shows the sign-in screen and runs two account logins against the app's server, picking one of
 * two layouts by whether the app locale is Polish. The email-button path either hands off to
 * LanguageChooserActivity or reveals a login/password form whose request carries the password. The
 * number path sends a number request, then lets a typed token be checked by sendToken. Both logins
 * run on a new thread, parse the XML reply with DOM and post every view or dialog change back with
 * runOnUiThread. A reply with a sessionId is stored in KursyApplication as "EMAIL" and opens
 * A05_login before this activity finishes.
 */
package pl.telbelor.lang;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.StringReader;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.ConnectionDetector;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;

public class ChooseLoginActivity extends Activity {
	/**
	 * Dialog helper that sendToken uses for its messages; it is assigned only when the number form
	 * is shown, and the click handlers shadow it with their own local instances.
	 */
	AlertDialogManager alert;

	Button playLoginButton;
	EditText playLoginNumber;
	EditText playLogowanieToken;
	/**
	 * Number sent by the last code request; sendToken puts it in its URL, so it stays "" until
	 * that request's thread has run.
	 */
	String finalNumber = "";

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Prints the application's lang field to standard output, which on Android goes to the
		// log.
		System.out.println(KursyApplication.getInstance().lang);
		// Both "pl-PL" and "pl_PL" count as Polish and load activity_choose_login; any other
		// locale string, including other Polish spellings, loads the international layout.
		if (!(KursyApplication.getInstance().getLocale()
				.equals("pl-PL")
				|| KursyApplication.getInstance().getLocale()
						.equals("pl_PL"))) {
			setContentView(R.layout.activity_choose_login_international);
		} else {
			setContentView(R.layout.activity_choose_login);

		}

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoCondensed-Regular.ttf");
		// getRootView climbs from the content frame to the window's top view, so setAppFont gets
		// the whole tree, not only this layout.
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content)
				.getRootView();
		YourLanguageChooserActivity.setAppFont(root, tf);

		Button playButton = (Button) findViewById(R.id.chooseLoginPlay);
		Button facebookButton = (Button) findViewById(R.id.chooseLoginFacebook);
		Button emailButton = (Button) findViewById(R.id.chooseLoginEmail);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Player.playAsset("click.wav", ChooseLoginActivity.this);

				// Same locale test as onCreate, so this branch matches the layout that was loaded.
				if (!(KursyApplication.getInstance().getLocale()
						.equals("pl-PL") || KursyApplication.getInstance()
						.getLocale().equals("pl_PL"))) {
					// Outside the Polish locale the button sets the application's channel and
					// delegates to LanguageChooserActivity with action "login" and selected "1",
					// the same extras the other social button sends.
					KursyApplication.getInstance().channel = "paypal";
					Intent intent = new Intent(ChooseLoginActivity.this,
							LanguageChooserActivity.class);
					intent.putExtra("action", "login");
					intent.putExtra("selected", "1");
					startActivity(intent);
				} else {
					// The Polish branch swaps the number/token widgets for the login/password
					// form; every lookup is null-checked because the layouts need not hold all
					// these views.
					playLoginButton = (Button) findViewById(R.id.playLoginButton);
					playLoginNumber = (EditText) findViewById(R.id.playLoginNumber);
					playLogowanieToken = (EditText) findViewById(R.id.playLogowanieToken);

					if (playLoginNumber != null) {
						playLoginNumber.setVisibility(View.GONE);
					}
					if (playLoginButton != null) {
						playLoginButton.setVisibility(View.GONE);
					}
					if (playLogowanieToken != null) {
						playLogowanieToken.setVisibility(View.GONE);
					}

					final EditText paypalPassword = (EditText) findViewById(R.id.paypalPassword);
					if (paypalPassword != null) {
						paypalPassword.setVisibility(View.VISIBLE);
					}
					final EditText paypalLogin = (EditText) findViewById(R.id.paypalLogin);
					if (paypalLogin != null) {
						paypalLogin.setVisibility(View.VISIBLE);
					}

					View paypalCheckCourses123 = findViewById(R.id.paypalCheckCourses123);
					if (paypalCheckCourses123 != null) {
						paypalCheckCourses123.setVisibility(View.VISIBLE);
					}
					final View paypalLoginButton = findViewById(R.id.paypalLoginButton);
					if (paypalLoginButton != null) {
						paypalLoginButton.setVisibility(View.VISIBLE);
					}

					final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
					// Pre-fills the login saved in KursyApplication, which the login button below
					// updates on each attempt.
					if (paypalLogin != null) {
						paypalLogin.setText(KursyApplication.getInstance()
								.getLogin());
					}

					TextView paypalPasswordRetrieval = (TextView) findViewById(R.id.paypalPasswordRetrieval);
					if (paypalPasswordRetrieval != null) {
						paypalPasswordRetrieval.setVisibility(View.VISIBLE);
					}

					if(paypalPasswordRetrieval != null) {
						paypalPasswordRetrieval.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens the password-recovery page in a browser; the host comes
								// from getCourseAddress, not getAddress used by the login call.
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("http://" + KursyApplication.getInstance().getCourseAddress() + "/account/lostpassword?system=android&type=lerni"));
								startActivity(intent);
							}
						});
					}

					new AlertDialogManager();
					if (paypalLoginButton != null) {
						paypalLoginButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Player.playAsset("click.wav",
												ChooseLoginActivity.this);
										// Local helper shadowing the field; every dialog in this
										// login flow goes through it.
										final AlertDialogManager alert = new AlertDialogManager();
										final String login = paypalLogin
												.getText().toString();
										final String password = paypalPassword
												.getText().toString();
										// The login is saved before the connection check, so a
										// rejected or offline attempt still replaces the
										// pre-filled value next time.
										KursyApplication.getInstance()
												.setLogin(login);
										ConnectionDetector cd = new ConnectionDetector(
												getApplicationContext());
										boolean connected = cd
												.isConnectingToInternet();
										// Offline shows the a148/a149 resource dialog; an empty
										// login shows a bad-data dialog; only a non-empty login
										// starts the request thread.
										if (!connected) {
											alert.showAlertDialog(
													ChooseLoginActivity.this,
													ChooseLoginActivity.this
															.getResources()
															.getString(
																	R.string.a148),
													ChooseLoginActivity.this
															.getResources()
															.getString(
																	R.string.a149),
													false);
										} else if (login.length() > 0) {
											final Runnable r = new Runnable() {
												public void run() {
													try {
														// The progress bar is shown on the UI thread before
														// the request starts, and every exit of the thread
														// below hides it again.
														ChooseLoginActivity.this
																.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		progressBar
																				.setVisibility(View.VISIBLE);
																	}
																});
														// The login is URL-encoded as UTF-8, so "a b@c"
														// becomes "a+b%40c" in the path; channel, course and
														// device id are appended unencoded, and the password
														// goes as the second argument to getContents rather
														// than in the path.
														String data = HttpUtils
																.getContents(KursyApplication
																		.getInstance()
																		.getAddress()
																		+ "/kursy123api/userlogin"
																		+ "/login/"
																		+ URLEncoder
																				.encode(login,
																						"UTF-8")
																		+ "/channel/paypal/course/"
																		+ KursyApplication
																				.getInstance().course
																		+ "/deviceid/"
																		+ KursyApplication
																				.getInstance()
																				.getDeviceId_2(), password);
														DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
																.newInstance();
														DocumentBuilder documentBuilder = documentBuilderFactory
																.newDocumentBuilder();
														InputSource is = new InputSource(
																new StringReader(
																		data));
														Document doc = documentBuilder
																.parse(is);
														Element element = doc
																.getDocumentElement();

														// Only the first matching element of each tag is
														// read, and a missing tag gives null.
														Element isRegistered = (Element) element
																.getElementsByTagName(
																		"isRegistered")
																.item(0);

														final Element errorMsg = (Element) element
																.getElementsByTagName(
																		"errorMsg")
																.item(0);
														// An error message wins only if it is non-empty and
														// isRegistered is absent or "1"; with isRegistered
														// "0" the registration prompt is shown instead. If
														// isRegistered is missing and there is no error
														// text, the next test throws and the catch shows the
														// generic dialog.
														if (errorMsg != null
																&& (isRegistered == null || isRegistered
																				.getTextContent()
																				.equals("1"))
																&& errorMsg
																		.getTextContent()
																		.length() > 0) {
															System.out
																	.println("XML");
															ChooseLoginActivity.this
																	.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			alert.showAlertDialog(
																					ChooseLoginActivity.this,
																					"Wystąpił błąd!",
																					errorMsg.getTextContent(),
																					false);
																		}
																	});
														} else if (isRegistered
																.getTextContent()
																.equals("0")) {
															ChooseLoginActivity.this
																	.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			// Tapping OK opens PlayAktywacjaActivity with an
																			// empty "number" extra; this activity stays open
																			// behind it.
																			alert.showAlertDialog(
																					ChooseLoginActivity.this,
																					"Konto nie jest zarejestrowane",
																					"Kliknij OK aby przejść do rejestracji.",
																					false,
																					new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(
																								DialogInterface dialog,
																								int which) {
																							Intent intent = new Intent(
																									ChooseLoginActivity.this,
																									PlayAktywacjaActivity.class);
																							intent.putExtra(
																									"number",
																									"");
																							startActivity(intent);
																						}
																					});
																		}
																	});
														} else {
															// Reached for a registered account with no error
															// text; a missing isPaid element throws into the
															// catch, and "0" stops with the unpaid-account
															// dialog.
															Element isPaid = (Element) element
																	.getElementsByTagName(
																			"isPaid")
																	.item(0);
															if (isPaid.getTextContent()
																			.equals("0")) {
																ChooseLoginActivity.this
																		.runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				alert.showAlertDialog(
																						ChooseLoginActivity.this,
																						"Konto nie jest opłacone",
																						"Prosimy opłacić dostęp do konta!",
																						false);
																			}
																		});
															} else {
																Element sessionId = (Element) element
																		.getElementsByTagName(
																				"sessionId")
																		.item(0);
																// Only this branch logs the user in; a missing
																// sessionId element also throws into the catch.
																KursyApplication
																		.getInstance()
																		.setSessionId(
																				sessionId
																						.getTextContent()
																						.toString(),
																				"EMAIL");

																// startActivity and finish are called from the
																// worker thread; the progress-hiding post below
																// still runs after finish.
																Intent intent = new Intent(
																		ChooseLoginActivity.this,
																		A05_login.class).putExtra("argument", "6");
																startActivity(intent);
																ChooseLoginActivity.this
																		.finish();
															}
														}
														ChooseLoginActivity.this
																.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		progressBar
																				.setVisibility(View.GONE);
																	}
																});
													} catch (final Exception e) {
														ChooseLoginActivity.this
																.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		alert.showAlertDialog(
																				ChooseLoginActivity.this,
																				"Wystąpił błąd ",
																				"Sprawdź wprowadzone dane. Jeśli są poprawne, sprawdź, czy połączenie z internetem jest stabilne.",
																				false);
																	}
																});
														ChooseLoginActivity.this
																.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		progressBar
																				.setVisibility(View.GONE);
																	}
																});
														e.printStackTrace();
													}
												}
											};
											Thread threadLogin = new Thread(r);
											threadLogin.start();
										} else {
											alert.showAlertDialog(
													ChooseLoginActivity.this,
													"Błędne dane",
													"Podano błędne dane", false);
										}
									}
								});
					}
				}
			}
		});

		// The number-login button starts hidden; its listener is attached anyway and the later
		// null check runs after this call.
		playButton.setVisibility(View.GONE);

		if (playButton != null) {
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Player.playAsset("click.wav", ChooseLoginActivity.this);

					// These lookups are not null-checked, unlike the email branch, so the number
					// form assumes the layout holds all of these views.
					final EditText paypalPassword = (EditText) findViewById(R.id.paypalPassword);
					paypalPassword.setVisibility(View.GONE);
					final EditText paypalLogin = (EditText) findViewById(R.id.paypalLogin);
					paypalLogin.setVisibility(View.GONE);
					View paypalCheckCourses123 = findViewById(R.id.paypalCheckCourses123);
					paypalCheckCourses123.setVisibility(View.GONE);
					View paypalLoginButton = findViewById(R.id.paypalLoginButton);
					paypalLoginButton.setVisibility(View.GONE);

					final LinearLayout playLoginNumberHorizontal = (LinearLayout) findViewById(R.id.playLoginNumberHorizontal);
					playLoginButton = (Button) findViewById(R.id.playLoginButton);
					playLoginNumber = (EditText) findViewById(R.id.playLoginNumber);
					// Pre-fills the number kept in KursyApplication; the token field stays hidden
					// until the first request is sent.
					playLoginNumber.setText(KursyApplication.getInstance()
							.getNumber());
					playLogowanieToken = (EditText) findViewById(R.id.playLogowanieToken);
					playLoginNumberHorizontal.setVisibility(View.VISIBLE);
					playLoginNumber.setVisibility(View.VISIBLE);
					playLoginButton.setVisibility(View.VISIBLE);
					// Sets the field that sendToken later uses for its dialogs, so the token step
					// shows messages only after this form has been opened.
					alert = new AlertDialogManager();
					playLoginButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Player.playAsset("click.wav", ChooseLoginActivity.this);
							final AlertDialogManager alert = new AlertDialogManager();
							final String number = playLoginNumber.getText()
									.toString();
							// Saved before validation, as in the email flow.
							KursyApplication.getInstance().setNumber(number);
							ConnectionDetector cd = new ConnectionDetector(
									getApplicationContext());
							boolean connected = cd.isConnectingToInternet();
							if (!connected) {
								alert.showAlertDialog(ChooseLoginActivity.this,
										ChooseLoginActivity.this.getResources()
												.getString(R.string.a148),
										ChooseLoginActivity.this.getResources()
												.getString(R.string.a149),
										false);
							} else if (number.length() > 0) {
								// A non-empty token field means the code was already requested, so
								// the click checks the token instead of sending another request.
								if (playLogowanieToken.getText().length() > 0) {
									sendToken(playLogowanieToken.getText()
											.toString());
								} else {
									final Runnable r = new Runnable() {
										public void run() {
											// Stored for sendToken, which reads the number from
											// this field rather than from the text box.
											finalNumber = number;
											// The token segment is left empty, so for number 500
											// the path reads ".../login/msisdn/500/token//course/"
											// plus the course; the number is inserted as typed,
											// without encoding.
											String data = HttpUtils
													.getContents(KursyApplication
															.getInstance()
															.getAddress()
															+ "/kursy123api"
															+ "/login"
															+ "/msisdn/"
															+ number
															+ "/token/"
															+ ""
															+ "/course/"
															+ KursyApplication
																	.getInstance().course);
											System.out.println(data);
											
											// Shows the token field as soon as the reply arrives,
											// before parsing, so it stays visible on any reply
											// unless the status-"0" branch hides it.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													playLogowanieToken.setVisibility(View.VISIBLE);
												}
											});

											DocumentBuilderFactory factory = DocumentBuilderFactory
													.newInstance();

											try {
												DocumentBuilder db = factory
														.newDocumentBuilder();
												InputSource is = new InputSource();
												is.setCharacterStream(new StringReader(
														data));

												Document doc = db.parse(is);
												Element element = doc
														.getDocumentElement();
												Element isRegistered = (Element) element
														.getElementsByTagName(
																"isRegistered")
														.item(0);
												Element status = (Element) element
														.getElementsByTagName(
																"status").item(0);
												final Element errorMsg = (Element) element
														.getElementsByTagName(
																"errorMsg")
														.item(0);
												// Same precedence as the email login: non-empty
												// error text with isRegistered absent or "1" is
												// reported as is.
												if (errorMsg != null
														&& (isRegistered == null || isRegistered
																		.getTextContent()
																		.equals("1"))
														&& errorMsg
																.getTextContent()
																.length() > 0) {
													ChooseLoginActivity.this
															.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	alert.showAlertDialog(
																			ChooseLoginActivity.this,
																			"Wystąpił błąd!",
																			errorMsg.getTextContent(),
																			false);
																}
															});
												} else if (isRegistered
														.getTextContent()
														.equals("0")) {
													ChooseLoginActivity.this
															.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	// Tapping OK opens ChooseActivationActivity with the
																	// typed number and an integer "clickit" of 1.
																	alert.showAlertDialog(
																			ChooseLoginActivity.this,
																			"Konto nie jest zarejestrowane",
																			"Kliknij OK aby przejść do rejestracji.",
																			false,
																			new DialogInterface.OnClickListener() {
																				@Override
																				public void onClick(
																						DialogInterface dialog,
																						int which) {
																					Intent intent = new Intent(
																							ChooseLoginActivity.this,
																							ChooseActivationActivity.class);
																					intent.putExtra(
																							"number",
																							number);
																					intent.putExtra(
																							"clickit",
																							1);
																					startActivity(intent);
																				}
																			});
																}
															});
												} else {
													// A status of "0" hides the token field again and
													// shows the error text, or an empty message if there
													// is none; any other status, or none, leaves the
													// field open for the user to type the code.
													if (status != null
															&& status.getTextContent()
																	.equals("0")) {
														ChooseLoginActivity.this
																.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		playLogowanieToken.setVisibility(View.GONE);
																		alert.showAlertDialog(
																				ChooseLoginActivity.this,
																				"Wystąpił błąd!",
																				errorMsg != null ? errorMsg.getTextContent() : "",
																				false);
																	}
																});
													}
												}

											} catch (Exception e) {
												// Parse or null-element failures show the a149
												// string under a generic title; the token field has
												// already been made visible.
												e.printStackTrace();
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														alert.showAlertDialog(ChooseLoginActivity.this, "Wystąpił błąd.",
																getResources().getString(R.string.a149), false);
													}
												});
											}
										}
									};
									new Thread(r).start();
								}
							} else {
								alert.showAlertDialog(ChooseLoginActivity.this,
										"Błędne dane", "Podano błędne dane",
										false);
							}
						}
					});
				}
			});
		}

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Player.playAsset("click.wav", ChooseLoginActivity.this);
				KursyApplication.getInstance().channel = "facebook";
				Intent intent = new Intent(ChooseLoginActivity.this,
						LanguageChooserActivity.class);
				intent.putExtra("selected", "1");
				intent.putExtra("action", "login");
				startActivity(intent);
			}
		});
		try {
			new AlertDialogManager();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this activity.
		return false;
	}

	/**
	 * Sends the typed token with the number from the earlier request; the URL adds a
	 * "/platform/android" segment that the code request lacks. If no request has run yet,
	 * finalNumber is "" and the path holds "/msisdn//token/". Dialogs go through the alert field,
	 * which the number form assigns.
	 */
	public void sendToken(final String token) {
		final Runnable r = new Runnable() {
			public void run() {
				String data = HttpUtils
						.getContents(KursyApplication.getInstance()
								.getAddress()
								+ "/kursy123api"
								+ "/login"
								+ "/platform/android"
								+ "/msisdn/"
								+ finalNumber
								+ "/token/"
								+ token
								+ "/course/"
								+ KursyApplication.getInstance().course);

				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();

				try {
					DocumentBuilder db = factory.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(data));

					Document doc = db.parse(is);
					Element element = doc.getDocumentElement();
					Element status = (Element) element
							.getElementsByTagName("status").item(0);
					final Element errorMsg = (Element) element
							.getElementsByTagName("errorMsg").item(0);
					// Unlike the login replies, any non-empty error text is reported here whatever
					// the other elements say.
					if (errorMsg != null
							&& errorMsg.getTextContent().length() > 0) {
						ChooseLoginActivity.this
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										alert.showAlertDialog(
												ChooseLoginActivity.this,
												"Wystąpił błąd!",
												errorMsg.getTextContent(), false);
									}
								});
					} else if (status.getTextContent().equals("0")) {
						ChooseLoginActivity.this
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										alert.showAlertDialog(
												ChooseLoginActivity.this,
												"Wystąpił błąd.",
												errorMsg != null ? errorMsg.getTextContent() : "", false);
									}
								});
					} else {
						// Any status other than "0" counts as success: the session id is stored as
						// "EMAIL" and A05_login opens with argument "6", as after the email login,
						// and this activity finishes.
						Element sessionId = (Element) element
								.getElementsByTagName("sessionId").item(0);
						KursyApplication.getInstance().setSessionId(
								sessionId.getTextContent().toString(),
								"EMAIL");
						Intent intent = new Intent(ChooseLoginActivity.this,
								A05_login.class).putExtra("argument", "6");
						startActivity(intent);
						ChooseLoginActivity.this.finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(r).start();
	}
}
