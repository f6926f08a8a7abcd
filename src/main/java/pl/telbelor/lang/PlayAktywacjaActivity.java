/*
 * Runs the registration screen that gets course access for a phone number, with an intro panel, a
 * number and token form, and two consent panels all layered in one root layout. A first click with
 * no token sends a register request with an empty token on a worker thread, then covers the form
 * with the first consent panel. Accepting it shows the second, and accepting both brings the form
 * back with the token field visible. A click with a token calls sendToken, which posts finalNumber
 * with the token and, on success, stores the session id and opens A05_login. Server replies are
 * XML whose status, errorMsg and sessionId elements decide the outcome, and dialogs and view
 * changes made from worker threads are posted through runOnUiThread.
 */
package pl.telbelor.lang;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mitevex.pushapps.PushManager;
import com.mitevex.pushapps.Tag;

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
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class PlayAktywacjaActivity extends Activity {
	AlertDialogManager alert;
	EditText playAktywacjaToken;
	EditText playAktywacjaNumber;
	LinearLayout playAktywacjaLinearLayoutToken;
	/**
	 * Set on each send click just before sendToken may run; sendToken builds its URL from this
	 * field, not from the text box.
	 */
	String finalNumber = "";
	/**
	 * Container that the intro and consent panels are added to, so they sit on top of the form.
	 */
	RelativeLayout rootLayout;
	/**
	 * Scroll view holding the number and token form; hidden while the intro or a consent panel is
	 * on screen and shown again when that panel is dismissed.
	 */
	View back;

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lerni_42b_play);

		// Records that the access flow was opened, with an empty action, and logs the first screen
		// view.
		AnalyticsEventsModel.reportOnce(this,
				AnalyticsEventsModel.event_get_access_play, "");
		AnalyticsEventsModel.reportScreen(this, AnalyticsEventsModel.screen_GetAccess_PLAY_1);

		LayoutInflater mInflater = LayoutInflater.from(this);
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);

		// The intro panel is inflated without a parent and then added to rootLayout, so it covers
		// the form until its button is clicked.
		final View unblockView = mInflater.inflate(R.layout.lerni_43_unblock, null);
		rootLayout.addView(unblockView);

		back = findViewById(R.id.lerni_scrollviewer_outer);
		// The form stays hidden until the intro panel's button reveals it.
		back.setVisibility(View.GONE);

		Button button = (Button) unblockView.findViewById(R.id.lerni_button_1);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AnalyticsEventsModel.reportOnce(PlayAktywacjaActivity.this,
						AnalyticsEventsModel.event_get_access_play,
						AnalyticsEventsModel.event_get_access_play_action_order);
				AnalyticsEventsModel.reportScreen(PlayAktywacjaActivity.this,
						AnalyticsEventsModel.screen_GetAccess_PLAY_tel);
				// Swaps the intro panel for the form; the panel is hidden, not removed.
				back.setVisibility(View.VISIBLE);
				unblockView.setVisibility(View.GONE);

			}

		});
		alert = new AlertDialogManager();
		final Button playLoginAktywacja = (Button) findViewById(R.id.lerni_button_1);
		final Button buttonTryAgain = (Button) findViewById(R.id.buttonTryAgain);

		playAktywacjaLinearLayoutToken = (LinearLayout) findViewById(R.id.playAktywacjaLinearLayoutToken);
		playAktywacjaToken = (EditText) findViewById(R.id.playAktywacjaToken);
		// Any key event in the token field brings back the send button and hides try-again, so
		// editing the token restores the normal send path; returning false lets the field still
		// handle the key.
		playAktywacjaToken.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				playLoginAktywacja.setVisibility(View.VISIBLE);
				buttonTryAgain.setVisibility(View.GONE);
				return false;

			}
		});
		playAktywacjaNumber = (EditText) findViewById(R.id.editText_login);
		// Prefills the number saved by the last send; an intent extra "number", as passed by the
		// login screen, overrides it.
		playAktywacjaNumber.setText(KursyApplication.getInstance().getNumber());

		String number = getIntent().getStringExtra("number");
		if (number != null)
			playAktywacjaNumber.setText(number);
		buttonTryAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Try again replays the send button's click, so it runs the whole handler again,
				// including the connectivity check and the token or no-token choice.
				playLoginAktywacja.performClick();

			}
		});

		playLoginAktywacja.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AnalyticsEventsModel.reportOnce(PlayAktywacjaActivity.this,
						AnalyticsEventsModel.event_get_access_play,
						AnalyticsEventsModel.event_get_access_play_action_token_sent);
				AnalyticsEventsModel.reportScreen(PlayAktywacjaActivity.this,
						AnalyticsEventsModel.screen_GetAccess_PLAY_reg1);


				Player.playAsset("click.wav", PlayAktywacjaActivity.this);

				// The send button is swapped for try-again before any check, so even an offline or
				// empty-number failure leaves try-again on screen.
				playLoginAktywacja.setVisibility(View.GONE);
				buttonTryAgain.setVisibility(View.VISIBLE);

				// Check if user filled the form
				final String text = playAktywacjaNumber.getText().toString();
				// Saved app-wide so the next visit to this or the login screen prefills it, and
				// copied into finalNumber for sendToken.
				KursyApplication.getInstance().setNumber(text);
				finalNumber = text;
				// Check if Internet present
				ConnectionDetector cd = new ConnectionDetector(
						getApplicationContext());
				Boolean isInternetPresent = cd.isConnectingToInternet();
				// Without a connection the dialog is shown and nothing is sent, although the
				// number has already been saved.
				if (!isInternetPresent) {
					// Internet Connection is not present
					alert.showAlertDialog(PlayAktywacjaActivity.this,
							getResources().getString(R.string.a148),
							getResources().getString(R.string.a149), false);
					// stop executing code by return
					return;
				} else {

					// An empty number gets the wrong-data dialog; otherwise a filled token field
					// sends the token, and an empty one starts registration.
					if (text.length() > 0) {
						if (playAktywacjaToken.getText().length() > 0) {
							System.out.println("token entered");
							sendToken(playAktywacjaToken.getText().toString());
						} else {

							// The HTTP call blocks, so it runs on a new thread and posts UI work
							// back with runOnUiThread.
							Runnable r = new Runnable() {
								@Override
								public void run() {
									PlayAktywacjaActivity.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
												}
											});

									// Registers with the token segment left empty, e.g. number
									// 600100200 gives .../register/msisdn/600100200/token//course/
									// followed by the course value; the number goes into the path
									// as typed.
									final String response = HttpUtils.getContents(KursyApplication.getInstance()
											.getAddress()
											+ "/kursy123api/register/msisdn/"
											+ text
											+ "/token/"
											+ "/course/"
											+ KursyApplication.getInstance().course);

									System.out.println(response);
									// The consent panels are posted before the reply is parsed, so
									// they appear whatever the server answered.
									PlayAktywacjaActivity.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// Reveals the token field and hides the form; the
													// first consent panel is added to rootLayout at the
													// end of this runnable, after its buttons are wired.
													playAktywacjaLinearLayoutToken
															.setVisibility(View.VISIBLE);
													back.setVisibility(View.GONE);

													LayoutInflater mInflater = LayoutInflater
															.from(PlayAktywacjaActivity.this);
													final View slideView = mInflater
															.inflate(
																	R.layout.lerni_05_fragment_slide5,
																	null);
													// The second panel is inflated now but only added to
													// rootLayout once the first is accepted.
													final View slideViewB = mInflater
													.inflate(
															R.layout.lerni_05_fragment_slide5b,
															null);
													
													Button button = (Button) slideView
															.findViewById(R.id.Button01b);
													button.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															CheckBox c = (CheckBox) slideView
																	.findViewById(R.id.checkBox1);
															// With the box unchecked the click does nothing and
															// the first panel stays.
															if (c.isChecked()) {
																slideView
																		.setVisibility(View.GONE);
																rootLayout
																		.addView(slideViewB);
																AnalyticsEventsModel
																	.reportOnce(
																			PlayAktywacjaActivity.this,
																			AnalyticsEventsModel.event_get_access_play,
																			AnalyticsEventsModel.event_get_access_play_action_reg1accepted);
																AnalyticsEventsModel.reportScreen(PlayAktywacjaActivity.this,
																		AnalyticsEventsModel.screen_GetAccess_PLAY_reg2);

															}
														}
													});
													
													Button button2 = (Button) slideView
															.findViewById(R.id.Button01);
													button2.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															// Opens the terms page outside the app through
															// ACTION_VIEW.
															Intent i = new Intent(Intent.ACTION_VIEW,
															Uri.parse("http://terms.example/regulamin/play"));
															startActivity(i);
														}
													});
													
													button = (Button) slideViewB
															.findViewById(R.id.Button01b);
													button.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															CheckBox c = (CheckBox) slideViewB
																	.findViewById(R.id.checkBox1);
															CheckBox c2 = (CheckBox) slideViewB
																	.findViewById(R.id.checkBox2);
															// Both boxes must be checked; then the form, now
															// with the token field visible, returns.
															if (c.isChecked()&&c2.isChecked()) {
																slideViewB
																		.setVisibility(View.GONE);
																back.setVisibility(View.VISIBLE);
																AnalyticsEventsModel
																	.reportOnce(
																			PlayAktywacjaActivity.this,
																			AnalyticsEventsModel.event_get_access_play,
																			AnalyticsEventsModel.event_get_access_play_action_reg2accepted);
																AnalyticsEventsModel.reportScreen(PlayAktywacjaActivity.this,
																		AnalyticsEventsModel.screen_GetAccess_PLAY_token);

															}
														}
													});
													

													// Added last so the panel is drawn above the form.
													rootLayout.addView(slideView);
												}
											});
									// Check response from server
									// if an error message came back show alert dialog
									DocumentBuilderFactory dbf = DocumentBuilderFactory
											.newInstance();
									// Entity references in the server XML are not expanded while
									// parsing.
									dbf.setExpandEntityReferences(false);
									DocumentBuilder db;
									Document dom;
									try {
										db = dbf.newDocumentBuilder();
										dom = db.parse(new InputSource(
												new StringReader(response)));
										Element doc = dom.getDocumentElement();
										final Element status = (Element) doc
												.getElementsByTagName("status")
												.item(0);
										final Element errorMsg = (Element) doc
												.getElementsByTagName("errorMsg")
												.item(0);

										// Only a non-empty errorMsg gives feedback here; otherwise
										// the consent panels already posted are the only response.
										if (errorMsg != null
												&& errorMsg.getTextContent().length() > 0) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// Error
													alert.showAlertDialog(
															PlayAktywacjaActivity.this,
															"Wystąpił błąd!",
															errorMsg.getTextContent(),
															false);
												}

											});
										} else {
											if (!status.getTextContent().equals(
													"0")) {
												if (status.getTextContent().equals(
														"1")) {
												}
											}
										}
									} catch (Exception e) {
										// Parse failures, such as a reply that is not XML, are
										// only printed, so the user sees the consent panels and no
										// dialog.
										e.printStackTrace();
									}
								}
							};
							new Thread(r).start();
						}
					} else {
						alert.showAlertDialog(PlayAktywacjaActivity.this,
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
	 * Sends finalNumber with the given token to the register endpoint on a worker thread and acts
	 * on the XML reply: errorMsg text, status 0, or success with a sessionId. The click handler
	 * sets finalNumber before calling this.
	 */
	public void sendToken(final String token) {

		Runnable r = new Runnable() {
			@Override
			public void run() {

				PlayAktywacjaActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
				// Send request to server
				final String response = HttpUtils.getContents(KursyApplication.getInstance().getAddress()
						+ "/kursy123api/register/msisdn/" + finalNumber
						+ "/token/" + token + "/course/"
						+ KursyApplication.getInstance().course);
				PlayAktywacjaActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
				// Check response from server
				// if cannot activate account show alert dialog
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
					final Element status = (Element) doc.getElementsByTagName(
							"status").item(0);
					final Element errorMsg = (Element) doc
							.getElementsByTagName("errorMsg").item(0);

					// A non-empty errorMsg wins whatever status holds.
					if (errorMsg != null
							&& errorMsg.getTextContent().length() > 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Error
								alert.showAlertDialog(PlayAktywacjaActivity.this,
										"Wystąpił błąd!",
										errorMsg.getTextContent(), false);
							}

						});
					} else {
						// Status 0 is a failure; any other value, e.g. 1, is taken as activation,
						// and a sessionId element is then read.
						if (status.getTextContent().equals("0")) { // some error
							// Error
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									alert.showAlertDialog(PlayAktywacjaActivity.this,
											"Wystąpił błąd.",
											errorMsg != null ? errorMsg.getTextContent() : "", false);
								}

							});
						} else { // Account activated, login session id
									// received
							AnalyticsEventsModel
									.reportOnce(
											PlayAktywacjaActivity.this,
											AnalyticsEventsModel.event_get_access_play,
											AnalyticsEventsModel.event_get_access_play_action_finished_trial);

							// Sends the push tag push_get_access_token with the value true, with
							// no callback.
							PushManager.getInstance(getApplicationContext())
									.sendTag(null,
											new Tag(
													AnalyticsEventsModel.push_get_access_token,
													true));
							Element sessionId = (Element) doc
									.getElementsByTagName("sessionId").item(0);
							// Stores the session under the "PLAY" source, then opens A05_login and
							// finishes this screen so back does not return to the form.
							KursyApplication.getInstance().setSessionId(
									sessionId.getTextContent().toString(), "PLAY");
							Intent myIntent = new Intent(
									PlayAktywacjaActivity.this,
									A05_login.class);
							PlayAktywacjaActivity.this.startActivity(myIntent);
							PlayAktywacjaActivity.this.finish();
						}
					}
				} catch (Exception e) {
					// Any parse or missing-element failure ends in a generic dialog using string
					// a149, the same text shown when offline.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alert.showAlertDialog(PlayAktywacjaActivity.this,
									"Wystąpił błąd.", getResources().getString(R.string.a149), false);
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
