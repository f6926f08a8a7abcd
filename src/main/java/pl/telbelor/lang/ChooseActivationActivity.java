/*
 * Runs the screen where a user picks how to activate or log in to courses, with a Polish or an
 * international layout chosen from the app locale. The hidden phone button opens an activation
 * form: without a token, a worker thread asks the register endpoint to issue one; with a token,
 * sendToken registers it and, on success, stores a session id and moves on to A05_login. The email
 * button, for Polish locales only, shows a login and password form whose worker thread reads
 * isRegistered, isPaid and errorMsg from an XML reply. For other locales it hands off to
 * LanguageChooserActivity. The phone click handler sets the fields alert, playAktywacjaEmail,
 * playAktywacjaProgressBar and finalNumber, and sendToken reads them, so that handler must run
 * first. Network calls and XML parsing run on new threads, and most view changes go back through
 * runOnUiThread.
 */
package pl.telbelor.lang;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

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

/**
 * Each network request starts its own Thread, so tapping a button twice sends two requests.
 */
public class ChooseActivationActivity extends Activity {

	/**
	 * The form views and the dialog helper are looked up only when the phone form opens, so they
	 * stay null until then.
	 */
	EditText playAktywacjaEmail;
	EditText playAktywacjaToken;
	ProgressBar playAktywacjaProgressBar;
	AlertDialogManager alert;
	private BroadcastReceiver receiver;
	/**
	 * Holds the number typed at the last activation tap. sendToken puts it in the register URL,
	 * and it stays empty until the first tap.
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

	/**
	 * The activity has no title bar, and everything is wired here. No listener needs a network
	 * reply before the screen can be shown.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both the hyphen and the underscore form of the Polish locale count as Polish. The same
		// test is repeated in the email handler, so the two must be changed together.
		if(KursyApplication.getInstance().getLocale().equals("pl-PL") || KursyApplication.getInstance().getLocale().equals("pl_PL")) {
		setContentView(R.layout.activity_choose_activation);
		} else {
			setContentView(R.layout.activity_choose_activation_international);
		}

		// The font is read from the assets and applied to every view under the window's root view.
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
		YourLanguageChooserActivity.setAppFont(rootView, typeface);

		Button chooseLoginPlay = (Button) findViewById(R.id.chooseLoginPlay);
		Button chooseLoginFacebook = (Button) findViewById(R.id.chooseLoginFacebook);
		Button chooseLoginEmail = (Button) findViewById(R.id.chooseLoginEmail);
		// Each lookup is null-checked, so this still works when the inflated layout has no view
		// with that id.
		View TextView01 = (View) findViewById(R.id.TextView01);
		if (TextView01 != null) {
			TextView01.setVisibility(View.GONE);
		}

		View TextView02 = (View) findViewById(R.id.TextView02);
		if (TextView02 != null) {
			TextView02.setVisibility(View.GONE);
		}

		View textView2 = (View) findViewById(R.id.textView2);
		if (textView2 != null) {
			textView2.setVisibility(View.GONE);
		}

		// The button is hidden but still gets its listener. That listener is then reached only
		// through performClick further down.
		if (chooseLoginPlay != null) {
			chooseLoginPlay.setVisibility(View.GONE);
		}

		if (chooseLoginPlay != null) {
			chooseLoginPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Player.playAsset("click.wav", ChooseActivationActivity.this);
					// The phone form is shown and the email login fields are hidden, so only one
					// form is visible at a time.
					LinearLayout playActivationNumberHorizontal = (LinearLayout) findViewById(R.id.playActivationNumberHorizontal);
					playActivationNumberHorizontal.setVisibility(View.VISIBLE);
					playAktywacjaEmail = (EditText) findViewById(R.id.playAktywacjaEmail);
					playAktywacjaEmail.setVisibility(View.VISIBLE);
					View textView2 = (View) findViewById(R.id.textView2l);
					textView2.setVisibility(View.VISIBLE);
					EditText passwordEditText = (EditText) findViewById(R.id.paypalPassword);
					passwordEditText.setVisibility(View.GONE);
					EditText loginEditText = (EditText) findViewById(R.id.paypalLogin);
					loginEditText.setVisibility(View.GONE);
					View paypalCheckCourses123 = (View) findViewById(R.id.paypalCheckCourses123);
					paypalCheckCourses123.setVisibility(View.GONE);
					View paypalLoginButton = (View) findViewById(R.id.paypalLoginButton);
					paypalLoginButton.setVisibility(View.GONE);
					final EditText playAktywacjaNumber = (EditText) findViewById(R.id.playAktywacjaNumber);
					playAktywacjaNumber.setVisibility(View.VISIBLE);
					playAktywacjaToken = (EditText) findViewById(R.id.playAktywacjaToken);
					final View playLoginAktywacja = (View) findViewById(R.id.buttonAktywacja);
					playLoginAktywacja.setVisibility(View.VISIBLE);
					playAktywacjaProgressBar = (ProgressBar) findViewById(R.id.playAktywacjaProgressBar);

					// Any key in the token field shows the activation button again. Returning
					// false lets the key still reach the EditText.
					playAktywacjaToken.setOnKeyListener(new View.OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							playLoginAktywacja.setVisibility(View.VISIBLE);
							return false;
						}
					});
					// The stored app number fills the field first, and a "number" extra in the
					// intent replaces it when present.
					playAktywacjaNumber.setText(KursyApplication.getInstance().getNumber());

					String intentNumber = getIntent().getStringExtra("number");
					if (intentNumber != null) {
						playAktywacjaNumber.setText(intentNumber);
					}

					// The dialog helper is created only here, so the token request thread and
					// sendToken depend on this click having run.
					alert = new AlertDialogManager();

					playLoginAktywacja.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Player.playAsset("click.wav", ChooseActivationActivity.this);
							// The number goes into app storage and finalNumber before the
							// connection check, so a failed attempt still updates both.
							final String number = playAktywacjaNumber.getText().toString();
							KursyApplication.getInstance().setNumber(number);
							finalNumber = number;
							ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
							if (!cd.isConnectingToInternet()) {
								// Internet Connection is not present
								alert.showAlertDialog(ChooseActivationActivity.this, getResources().getString(R.string.a148), getResources().getString(R.string.a149), false);
							} else {

								// An empty number skips all network work and shows the bad-data
								// dialog instead.
								if (number.length() > 0) {

									// A typed token goes straight to sendToken. With no token, a
									// worker thread asks the server to issue one.
									if (playAktywacjaToken.getText().length() > 0) {
										System.out.println("token: " + playAktywacjaToken.getText());

										sendToken(playAktywacjaToken.getText().toString());

									} else {
										// The request runs on a new thread because Android does
										// not allow network I/O on the main thread.
										Runnable runnableCheckActivation = new Runnable() {

											public void run() {
												try {
													runOnUiThread(new Runnable() {

														@Override
														public void run() {

															playAktywacjaProgressBar.setVisibility(View.VISIBLE);

														}
													});

													final String email = playAktywacjaEmail.getText().toString();

													final String result = HttpUtils.getContents(KursyApplication.getInstance().getAddress() + "/kursy123api/register/" + KursyApplication.getInstance().getAddToAddress() + "msisdn/" + number + "/email/" + URLEncoder.encode(email, "UTF-8") + "/client/" + KursyApplication.client + "/token//course/" + KursyApplication.getInstance().course, 30000);

													System.out.println(result);
													// Once a reply arrives, the progress bar is hidden
													// and the token field is shown, whatever the XML
													// says, so the user can type the code they received.
													runOnUiThread(new Runnable() {

														@Override
														public void run() {

															playAktywacjaProgressBar.setVisibility(View.GONE);
															playAktywacjaToken.setVisibility(View.VISIBLE);

														}
													});

													DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

													try {
														DocumentBuilder db = dbf.newDocumentBuilder();

														InputSource is_xml = new InputSource(new StringReader(result));
														Document doc_xml = db.parse(is_xml);
														Element element_xml = doc_xml.getDocumentElement();
														final Element status = (Element) element_xml.getElementsByTagName("status").item(0);
														final Element errorMsg = (Element) element_xml.getElementsByTagName("errorMsg").item(0);
														// A non-empty errorMsg element gets its own dialog.
														// The status values "0" and "1" lead to no action.
														if (errorMsg != null && errorMsg.getTextContent().length() > 0) {
															runOnUiThread(new Runnable() {

																@Override
																public void run() {
																	alert.showAlertDialog(ChooseActivationActivity.this, "Wystąpił błąd!", errorMsg.getTextContent(), false);
																}
															});
														} else if (status.getTextContent().equals("0")) {

														} else if (status.getTextContent().equals("1")) {

														}

													} catch (Exception e) {
														e.printStackTrace();
													}

												} catch (Exception e) {
												}
											}
										};
										// The thread is started and not kept, so nothing joins it
										// or stops it when the activity closes.
										Thread checkActivationThread = new Thread(runnableCheckActivation);
										checkActivationThread.start();
									}
								} else {
									alert.showAlertDialog(ChooseActivationActivity.this, "Błędne dane", "Podano błędne dane", false);
								}
							}

						}
					});
				}
			});
		}

		// An extra "clickit" equal to 1 opens the phone form at once. performClick calls the
		// listener even though the button is GONE.
		if (getIntent().getIntExtra("clickit", 0) == 1 && chooseLoginPlay != null) {
			chooseLoginPlay.performClick();
		}

		// The channel is set to "facebook" before handing off to the language chooser in login
		// mode. This activity stays on the back stack.
		chooseLoginFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Player.playAsset("click.wav", ChooseActivationActivity.this);
				KursyApplication.getInstance().channel = "facebook";

				Intent intent = new Intent(ChooseActivationActivity.this, LanguageChooserActivity.class);
				intent.putExtra("action", "login");
				intent.putExtra("selected", "1");
				startActivity(intent);

			}
		});

		chooseLoginEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Player.playAsset("click.wav", ChooseActivationActivity.this);			
				// Only Polish locales get the login form on this screen. Other locales go to the
				// language chooser in the else branch.
				if(KursyApplication.getInstance().getLocale().equals("pl-PL") || KursyApplication.getInstance().getLocale().equals("pl_PL")) {
					LinearLayout playActivationNumberHorizontal = (LinearLayout) findViewById(R.id.playActivationNumberHorizontal);
					playActivationNumberHorizontal.setVisibility(View.GONE);
					playAktywacjaEmail = (EditText) findViewById(R.id.playAktywacjaEmail);
					playAktywacjaEmail.setVisibility(View.GONE);
					View textView2 = (View) findViewById(R.id.textView2l);
					textView2.setVisibility(View.GONE);
					EditText playAktywacjaNumber = (EditText) findViewById(R.id.playAktywacjaNumber);
					playAktywacjaNumber.setVisibility(View.GONE);
					View buttonAktywacja = (View) findViewById(R.id.buttonAktywacja);
					buttonAktywacja.setVisibility(View.GONE);
					final EditText passwordEditText = (EditText) findViewById(R.id.paypalPassword);
					passwordEditText.setVisibility(View.VISIBLE);
					final EditText loginEditText = (EditText) findViewById(R.id.paypalLogin);
					loginEditText.setVisibility(View.VISIBLE);
					View paypalCheckCourses123 = (View) findViewById(R.id.paypalCheckCourses123);
					paypalCheckCourses123.setVisibility(View.VISIBLE);
					View paypalLoginButton = (View) findViewById(R.id.paypalLoginButton);
					paypalLoginButton.setVisibility(View.VISIBLE);
					// The login field is prefilled with the last login stored in the app.
					final ProgressBar loginProgressBar = (ProgressBar) findViewById(R.id.progressBar1);

					loginEditText.setText(KursyApplication.getInstance().getLogin());

					final ScrollView scrollView = (ScrollView) findViewById(R.id.scv);

					ChooseActivationActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The scroll to y=1000 is posted, so it runs after the current click
							// handling, when the newly shown fields have been laid out.
							Handler handler = new Handler();
							handler.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, 1000);
								}
							});
						}
					});

					@SuppressWarnings("unused")
					final AlertDialogManager alert = new AlertDialogManager();

					paypalLoginButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// The progress bar is shown first. Each path that ends without a
							// thread hides it again: no connection, or an empty login.
							loginProgressBar.setVisibility(View.VISIBLE);
							Player.playAsset("click.wav", ChooseActivationActivity.this);
							// This local helper shadows the activity field, so dialogs from the
							// login flow work even when the phone form has never been opened.
							final AlertDialogManager alert = new AlertDialogManager();
							final String login = loginEditText.getText().toString();
							final String password = passwordEditText.getText().toString();
							// The login is stored before any check, so it comes back prefilled
							// next time even if the request fails.
							KursyApplication.getInstance().setLogin(login);

							ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
							if (!cd.isConnectingToInternet()) {
								// Internet Connection is not present
								alert.showAlertDialog(
										ChooseActivationActivity.this,
										ChooseActivationActivity.this.getResources().getString(
												R.string.a148),
										ChooseActivationActivity.this.getResources().getString(
												R.string.a149), false);
								loginProgressBar.setVisibility(View.GONE);
							} else {
								if (login.length() > 0) {

									Runnable userRegisterRunnable = new Runnable() {

										@Override
										public void run() {

											try {
												// Only the login is URL-encoded. Country, course and
												// device id go into the path as they are, and the
												// password is passed to getContents as a separate
												// argument, not in the path.
												final String result = HttpUtils.getContents(KursyApplication.getInstance().getAddress() + "/kursy123api/userregister/login/" + URLEncoder.encode(login, "UTF-8") + "/client/" + KursyApplication.client + "/channel/paypal/country/" + KursyApplication.getInstance().getCountry() + "/course/" + KursyApplication.getInstance().course + "/deviceid/" + KursyApplication.getInstance().getDeviceId_2(), password);

												System.out.println(result);

												DocumentBuilderFactory dbf_xml = DocumentBuilderFactory.newInstance();
												DocumentBuilder db_xml = dbf_xml.newDocumentBuilder();

												InputSource is_xml = new InputSource(new StringReader(result));
												Document doc_xml = db_xml.parse(is_xml);
												Element element_xml = doc_xml.getDocumentElement();

												Element isRegistered = (Element) element_xml.getElementsByTagName("isRegistered").item(0);

												final Element errorMsg = (Element) element_xml.getElementsByTagName("errorMsg").item(0);
												// An error shows only when errorMsg is non-empty and
												// isRegistered is missing or "1". For example,
												// isRegistered "0" with an errorMsg still leads to
												// the account-exists dialog below.
												if (errorMsg != null && (isRegistered == null || isRegistered.getTextContent().equals("1")) && errorMsg.getTextContent().length() > 0) {

													runOnUiThread(new Runnable() {

														@Override
														public void run() {

															try {
																alert.showAlertDialog(
																		ChooseActivationActivity.this,
																		"Wystąpił błąd!",
																		errorMsg.getTextContent(), false);
															} catch (Exception e) {
																e.printStackTrace();
															}

															loginProgressBar.setVisibility(View.GONE);

														}
													});

												} else if (isRegistered.getTextContent().equals("0")) {

													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															alert.showAlertDialog(
																	ChooseActivationActivity.this,
																	"Konto już jest zarejestrowane",
																	"Kliknij OK aby przejść do logowania.",
																	false,
																	new DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			Intent intent = new Intent(ChooseActivationActivity.this, PaypalLoginActivity.class);
																			intent.putExtra("number", "");
																			startActivity(intent);
																		}
																	});
															loginProgressBar.setVisibility(View.GONE);
														}
													});

												} else {
													// With no error and isRegistered not "0", isPaid
													// decides: "0" shows the unpaid dialog, and any
													// other value proceeds to login.
													Element isPaid = (Element) element_xml.getElementsByTagName("isPaid").item(0);
													if (isPaid.getTextContent().equals("0")) {
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																alert.showAlertDialog(
																		ChooseActivationActivity.this,
																		"Konto nie jest opłacone",
																		"Prosimy opłacić dostęp do konta!",
																		false);
																loginProgressBar.setVisibility(View.GONE);
															}
														});

													} else {
														// The session id is stored with the kind "EMAIL",
														// then A05_login starts with argument "6". finish()
														// keeps Back from returning here.
														Element sessionId = (Element) element_xml.getElementsByTagName("sessionId").item(0);
														KursyApplication.getInstance().setSessionId(sessionId.getTextContent().toString(), "EMAIL");

														Intent intent = new Intent(ChooseActivationActivity.this, A05_login.class).putExtra("argument", "6");
														startActivity(intent);
														finish();
													}
												}

											} catch (Exception e) {
												// Any failure above, including a parse error, is
												// reported to the usererrorregister endpoint with
												// the login and the exception message in the path
												// and the password masked. Then a contact dialog is
												// shown. If that report throws, the dialog and the
												// progress-bar reset are skipped.
												try {

													String errorName = e.getMessage();
													HttpUtils.getContents(KursyApplication
															.getInstance().getAddress()
															+ "/kursy123api/usererrorregister/login/"
															+ login
															+ "/password/***"
															+ "/channel/paypal/course/"
															+ KursyApplication.getInstance().course
															+ "/"
															+ errorName
															+ "/deviceid/"
															+ KursyApplication.getInstance()
															.getDeviceId_2());

													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															alert.showAlertDialog(
																	ChooseActivationActivity.this,
																	"Wystąpił błąd",
																	"Prosimy o kontakt pod adresem: kontakt@firma.example",
																	false);
															loginProgressBar.setVisibility(View.GONE);
														}
													});
												} catch (Exception ee) {
													ee.printStackTrace();
												}
												e.printStackTrace();
											}

										}
									};

									// Every tap on the login button starts a new thread, and
									// overlapping requests are not prevented.
									Thread userRegisterThread = new Thread(userRegisterRunnable);
									userRegisterThread.start();

								} else {
									loginProgressBar.setVisibility(View.GONE);
									alert.showAlertDialog(ChooseActivationActivity.this, "Błędne dane", "Podano błędne dane", false);
								}
							}
						}
					});

				} else {
					// For other locales the channel is set to "paypal", and the language chooser
					// opens in activation mode instead of showing a form.
					KursyApplication.getInstance().channel = "paypal";
					Intent intent = new Intent(ChooseActivationActivity.this, LanguageChooserActivity.class);
					intent.putExtra("action", "activation");
					intent.putExtra("selected", "1");
					startActivity(intent);
				}

			}
		});

	}

	/**
	 * Sends the typed token with finalNumber and the email. It needs alert, playAktywacjaEmail and
	 * playAktywacjaProgressBar to have been set by the phone form's click handler.
	 */
	public void sendToken(final String finalToken) {
		Runnable sendTokenRunnable = new Runnable() {

			@Override
			public void run() {

				try {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							playAktywacjaProgressBar.setVisibility(View.VISIBLE);

						}
					});

					final String email = playAktywacjaEmail.getText().toString();

					// Unlike the token request, this URL has a "platform/android" segment and the
					// real token, and puts finalNumber in place of the field's current text.
					final String result = HttpUtils.getContents(KursyApplication.getInstance().getAddress() + "/kursy123api/register/" + KursyApplication.getInstance().getAddToAddress() + "platform/android/client/" + KursyApplication.client + "/msisdn/" + finalNumber + "/email/" + URLEncoder.encode(email, "UTF-8") + "/token/" + finalToken + "/course/" + KursyApplication.getInstance().course, 30000);

					System.out.println(result);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							playAktywacjaProgressBar.setVisibility(View.GONE);

						}
					});

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

					try {
						DocumentBuilder db = dbf.newDocumentBuilder();

						InputSource is = new InputSource(new StringReader(result));
						Document doc = db.parse(is);
						Element element = doc.getDocumentElement();
						final Element status = (Element) element.getElementsByTagName("status").item(0);
						final Element errorMsg = (Element) element.getElementsByTagName("errorMsg").item(0);
						// The checks run in order: a non-empty errorMsg first, then status "0",
						// and any other status counts as success.
						if (errorMsg != null && errorMsg.getTextContent().length() > 0) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									alert.showAlertDialog(ChooseActivationActivity.this, "Wystąpił błąd!", errorMsg.getTextContent(), false);
								}
							});
						} else if (status.getTextContent().equals("0")) {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// This branch runs only when errorMsg is null or empty, so the
									// dialog text is always the empty string.
									alert.showAlertDialog(ChooseActivationActivity.this, "Wystąpił błąd.", errorMsg != null ? errorMsg.getTextContent() : "", false);
								}
							});
						} else {

							// On success the session id is stored with the kind "EMAIL", A05_login
							// starts with argument "6", and finish() removes this screen from the
							// back stack.
							Element sessionId = (Element) element.getElementsByTagName("sessionId").item(0);
							KursyApplication.getInstance().setSessionId(sessionId.getTextContent().toString(), "EMAIL");

							Intent intent = new Intent(ChooseActivationActivity.this, A05_login.class).putExtra("argument", "6");
							startActivity(intent);
							finish();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		};
		new Thread(sendTokenRunnable).start();

	}

	/**
	 * Returning false means the activity shows no options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}
