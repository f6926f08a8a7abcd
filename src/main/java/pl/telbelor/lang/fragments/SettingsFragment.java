/*
 * Builds the settings screen. On creation it inflates the layout, picks the interface language in
 * a spinner from the device locale, and loads the user's profile from the server on a background
 * task; it then fills the name, email, status and tutorial checkbox from that profile. Each
 * profile field has its own changed flag, and sendResult stores an edited field on a worker thread
 * when the finger lifts from it or it loses focus. The connect button starts a Facebook login;
 * getFacebookUserProfile then fills empty fields from the Graph profile and reports the link to
 * the server, which may answer with a badge or a message. Several callbacks share the field map,
 * the application-wide map and the boolean flags.
 */
package pl.telbelor.lang.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.StringReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;

/**
 * Several calls cast getActivity() to A05_login, so the fragment must only be attached to that
 * activity.
 */
public class SettingsFragment extends Fragment{

	/**
	 * settingsChangeLanguage is hidden and shown together with topLayout whenever a profile field
	 * gains focus or the hardware keyboard state changes.
	 */
	Button settingsConnectFacebook, settingsChangeLanguage;
	Button settingsLogout;
	/**
	 * Set from getXMLUrl just before the load task starts, and read by that task on its background
	 * thread.
	 */
	String xmlUrl;
	CheckBox checkBox1;

	/**
	 * When the hardware keyboard is hidden, the language button and top layout are hidden; when it
	 * is exposed, they are shown again. Any other value leaves them unchanged. The views come from
	 * onCreateView, so that method must already have run.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
	    	settingsChangeLanguage.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
	    } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
	    	settingsChangeLanguage.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * Bundle key under which onSaveInstanceState stores pendingPublishReauthorization and
	 * onCreateView reads it back.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	   

	/**
	 * The only permission that the connect click passes to logInWithReadPermissions.
	 */
	private static final List<String> PERMISSION_EMAIL = Arrays.asList("email");
	private static final List<String> PERMISSION_PUBLISH = Arrays.asList("publish_actions");
	/**
	 * Replaced by a new instance on each connect click. onActivityResult forwards login results to
	 * it, and checks for null in case no click has happened yet.
	 */
	private CallbackManager mCallbackManager;

	/**
	 * Profile values parsed from the getdata response, keyed by each data element's name
	 * attribute. Read on the UI thread to fill the fields, the title and the checkbox.
	 */
	HashMap<String,String> hashmap = new HashMap<String,String>();
	TextView title;
	/**
	 * Set after an automatic performClick of the connect button. The restored-state path and the
	 * "-2" argument path both test it, so together they make at most one automatic click.
	 */
	boolean noClick = false;
	/**
	 * Set by the field's TextWatcher and cleared just before the field is sent. The watchers are
	 * attached after the initial setText calls, so loading the profile does not set these flags.
	 */
	boolean editTextFirstNameChanged = false;
	boolean editTextLastNameChanged = false;
	boolean editTextEmailChanged = false;
	private boolean pendingPublishReauthorization = false;
	/**
	 * Set from the result code in onActivityResult: true only for RESULT_CANCELED.
	 */
	boolean noAutoPublish = false;
	/**
	 * Set to true just before a programmatic connect click. Cleared at the end of the click
	 * handler and in one branch of the profile callback.
	 */
	boolean autoClick = false;
	/**
	 * True when Facebook was not connected as the view was created. The profile callback uses it
	 * to choose its branch and then clears it.
	 */
	boolean notConnectedNotPublished =false;
	View topLayout;
	/**
	 * Holds the "lessonid" argument; the value "-2" makes the connect button click itself once the
	 * data is shown. Stays empty when the fragment has no arguments.
	 */
	private String connect = "";
	/**
	 * The inflated root, kept so that getFacebookUserProfile can still find the header name view
	 * after onCreateView returns.
	 */
	View thisView;
	/**
	 * Builds the views, wires the language spinner and the buttons, and starts the profile load.
	 * It also restores the Facebook flags from savedInstanceState, and may click the connect
	 * button automatically.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		thisView = inflater.inflate(R.layout.activity_settings_fragment,
				container, false);
		AnalyticsEventsModel.reportScreen(getActivity(),
				AnalyticsEventsModel.screen_Menu_settings);

		ImageView languageIcon = (ImageView)thisView. findViewById(R.id.languageIcon);
		
		// Final so that the load task's UI runnable and the touch and focus listeners can update
		// the header name.
		final TextView name = (TextView) thisView.findViewById(R.id.name);
		topLayout = thisView.findViewById(R.id.topLayout);

		title = (TextView) thisView.findViewById(R.id.title);
		((A05_login) getActivity()).setText(getResources().getString(
				R.string.lerni_64));
		// Snapshot of the connection state at creation, used later in getFacebookUserProfile.
		if (!KursyApplication.isFacebookConnected())
			notConnectedNotPublished = true;
		if (getArguments() != null)
			connect = getArguments().getString("lessonid");

		settingsConnectFacebook = (Button) thisView
				.findViewById(R.id.settingsConnectFacebook);
		settingsLogout = (Button) thisView.findViewById(R.id.settingsLogout);
		settingsLogout.setText(R.string.lerni_13);

		// The order of this list must match the switch in onItemSelected, where index 0 is "en"
		// and index 8 is "ar". For example, index 5 holds lerni_127 and maps to "ru".
		Spinner spinner = (Spinner) thisView.findViewById(R.id.spinner);
		ArrayList<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.lerni_13));
		list.add(getResources().getString(R.string.lerni_14));
		list.add(getResources().getString(R.string.lerni_15));
		list.add(getResources().getString(R.string.lerni_16));
		list.add(getResources().getString(R.string.lerni_17));
		list.add(getResources().getString(R.string.lerni_127));
		list.add(getResources().getString(R.string.lerni_124));
		list.add(getResources().getString(R.string.lerni_125));
		list.add(getResources().getString(R.string.lerni_126));
		// The adapter uses the application context, with spinner_item as the row layout.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity()
				.getApplicationContext(), R.layout.spinner_item, list);
		spinner.setAdapter(adapter);

		// Chooses the spinner entry and the logout button label that match the default locale's
		// language code. Any language not listed keeps index 0 and the lerni_13 label set above.
		String language = Locale.getDefault().getLanguage();
		System.out.println("language: +" +language);
		if (language.contains("de")) {
			settingsLogout.setText(R.string.lerni_14);
			spinner.setSelection(list.indexOf(getResources().getString(
					R.string.lerni_14)));
		} else if (language.contains("es")) {
			settingsLogout.setText(R.string.lerni_17);
			spinner.setSelection(list.indexOf(getResources().getString(
					R.string.lerni_17)));
		} else if (language.contains("fr")) {
			settingsLogout.setText(R.string.lerni_15);
			spinner.setSelection(list.indexOf(getResources().getString(
					R.string.lerni_15)));
		} else if (language.contains("it")) {
			settingsLogout.setText(R.string.lerni_16);
			spinner.setSelection(list.indexOf(getResources().getString(
					R.string.lerni_16)));
		}else if (language.contains("ru")) {
			settingsLogout.setText(getResources().getString(
					R.string.lerni_127));
			spinner.setSelection(list.indexOf(getResources().getString(
					R.string.lerni_127)));
		} else if (language.contains("pl")) {
			settingsLogout.setText(getResources().getString(
					R.string.lerni_124));
			spinner.setSelection(list.indexOf(getResources().getString(
					R.string.lerni_124)));
		} else if (language.contains("nl")) {
			settingsLogout.setText(getResources().getString(
					R.string.lerni_125));
			spinner.setSelection(list.indexOf(getResources().getString(
					R.string.lerni_125)));
		} else if (language.contains("ar")) {
			settingsLogout.setText(getResources().getString(
					R.string.lerni_126));
			spinner.setSelection(list.indexOf(getResources().getString(
					R.string.lerni_126)));
		}
		// setSelection was called before this listener was attached, so the spinner still delivers
		// one callback for that initial choice.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Each onCreateView creates a fresh listener, so every recreated screen ignores its
			// own first callback.
			boolean first = true;

			// Sets the default locale, stores the code in the application, and updates the
			// application resources' configuration. It then asks the activity to show
			// SettingsFragment again, so every string reloads in the new language.
			private void chooseLang(String language) {
				// the first call comes from the initial selection, not from the user
				if (first) {
					first = false;
					return;
				}
				// Built from the bare language code, so "pl" gives a locale with no country part.
				Locale locale = new Locale(language);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				KursyApplication.getInstance().setLocale(language);
				// The new configuration, which carries only the locale, is applied to the
				// application context's resources, using the base context's display metrics.
				getActivity().getApplicationContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
				((A05_login) getActivity()).switchTo(SettingsFragment.class);
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Maps the position in the list above to a language code; any position outside 0
				// to 8 does nothing.
				switch (pos) {
				case 0:
					chooseLang("en");
					break;
				case 1:
					chooseLang("de");
					break;
				case 2:
					chooseLang("fr");
					break;
				case 3:
					chooseLang("it");
					break;
				case 4:
					chooseLang("es");
					break;

				case 5:
					chooseLang("ru");
					break;
				case 6:
					chooseLang("pl");
					break;
				case 7:
					chooseLang("nl");
					break;
				case 8:
					chooseLang("ar");
					break;
				}
			}

			// Nothing to do when the selection is cleared.
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		settingsChangeLanguage = (Button) thisView
				.findViewById(R.id.settingsChangeLanguage);
		checkBox1 = (CheckBox) thisView.findViewById(R.id.checkBox1);
		Button settingsTerms = (Button)thisView. findViewById(R.id.settingsTerms);
		// Plays the click sound, then opens the terms page through an ACTION_VIEW intent.
		settingsTerms.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Player.playAsset("click.wav", getActivity());
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://courses.example/regulamin"));
				startActivity(i);
			}
		});
		// Starts a Facebook login for the email permission. The result reaches the callback
		// registered here only when onActivityResult forwards it.
		settingsConnectFacebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					Player.playAsset("click.wav", getActivity());
					try {
						// Logs the Base64 SHA digest of each signing certificate of the package
						// under the KeyHash tag. Failures in the lookup or the digest are only
						// printed and do not stop the login.
						PackageInfo info = getActivity().getPackageManager()
								.getPackageInfo("pl.telbelor.lang",
										PackageManager.GET_SIGNATURES);
						for (Signature signature : info.signatures) {
							MessageDigest md = MessageDigest.getInstance("SHA");
							md.update(signature.toByteArray());
							Log.d("KeyHash:", Base64.encodeToString(
									md.digest(), Base64.DEFAULT));
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
	
					// A fresh manager on every click; onActivityResult always forwards to the
					// newest one.
					mCallbackManager = CallbackManager.Factory.create();
					LoginManager manager = LoginManager.getInstance();
					// The login is launched before the callback is registered. The result still
					// comes back through onActivityResult, which runs after this handler returns.
					manager.logInWithReadPermissions(getActivity(),
							PERMISSION_EMAIL);
					manager.registerCallback(mCallbackManager,
							new FacebookCallback<LoginResult>() {
								@Override
								public void onSuccess(LoginResult loginResult) {
									// A successful login hands its token to
									// getFacebookUserProfile, which fills the fields and informs
									// the server.
									getFacebookUserProfile(loginResult
											.getAccessToken());
								}
			
			
								@Override
								public void onCancel() {
									System.out.println("SettingsFragment: facebook login canceled");
								}
		
								@Override
								public void onError(FacebookException e) {
									Toast.makeText(getActivity(), "Wystąpił problem " + e.getMessage(), Toast.LENGTH_LONG).show();
								}
							});
				} catch (NoClassDefFoundError e) {
					Log.e("Settings fragment", e.getMessage());
				}
				// Cleared whether or not the login was started.
				autoClick = false;
			}
		});

		// Clears the session id while keeping the current type, replaces the application map with
		// an empty one, then restarts A05_login and finishes this activity.
		OnClickListener changeLanguageListener = new OnClickListener() {
			public void onClick(View v) {
				KursyApplication.getInstance().setSessionId("",KursyApplication.getInstance().type);
				KursyApplication.getInstance().hashmap = new HashMap<String, String>();
				Intent intent = new Intent(getActivity(), A05_login.class);
				getActivity().startActivity(intent);
				getActivity().finish();
			}
		};
		// Restarts A05_login and finishes this activity without touching the session or the
		// application map.
		OnClickListener logoutListener = new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), A05_login.class);
				getActivity().startActivity(intent);
				getActivity().finish();
			}
		};
		// Shows a flag drawable for the course code: N gives de, H gives es, F gives fr and W
		// gives it. Any other code shows en.
		if(KursyApplication.getInstance().course.equals("N")){
			languageIcon.setImageResource(R.drawable.de);
		}else if(KursyApplication.getInstance().course.equals("H")){
			languageIcon.setImageResource(R.drawable.es);
		}else if(KursyApplication.getInstance().course.equals("F")){
			languageIcon.setImageResource(R.drawable.fr);
		}else if(KursyApplication.getInstance().course.equals("W")){
			languageIcon.setImageResource(R.drawable.it);
		}else{
			languageIcon.setImageResource(R.drawable.en);
		}
		// The language icon and the logout button share the listener that restarts the login
		// activity.
		languageIcon.setOnClickListener(logoutListener);
		settingsLogout.setOnClickListener(logoutListener);
		settingsChangeLanguage.setOnClickListener(changeLanguageListener);
		((A05_login)this.getActivity()).openLoadingScreen();
		// The task hides the loading screen opened above after the data is shown, and also on an
		// empty or malformed response or a general failure.
		xmlUrl = getXMLUrl();
		// Fetches the getdata XML off the UI thread and copies each data element into both maps.
		// It then wires the profile fields on the UI thread.
		AsyncTask<Void, Void, Void> task= new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String xmlContent = HttpUtils.getContents(xmlUrl);
				// A null or empty response closes the loading screen and leaves the fragment.
				if(xmlContent==null || xmlContent.length()==0){
					try {
						// Any exception raised here, such as a null getActivity() after the
						// fragment is detached, is only printed.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								((A05_login)getActivity()).hideLoadingScreen();
								((A05_login)getActivity()).finishFragment();
							}
							});
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				// Turns off external general and parameter entities for the parser. A parser
				// without these features keeps its default behaviour.
				try {
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// the platform parser does not support these features
				}
				DocumentBuilder dBuilder = null;
				try {
					dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(new InputSource(new StringReader(xmlContent)));
					Element documentElement = doc.getDocumentElement();
					NodeList nodeList = documentElement
							.getElementsByTagName("data");
					// Each <data name="k">v</data> element becomes the entry k to v in both maps.
					// If a name repeats, the last value wins.
					if (nodeList != null && nodeList.getLength() > 0) {
						for (int i = 0; i < nodeList.getLength(); ++i) {
							Element el = (Element) nodeList.item(i);
							String name = el.getAttribute("name");
							String text = el.getTextContent();
	
							hashmap.put(name, text);
							KursyApplication.getInstance().hashmap.put(""+name, ""+text);
							
						}
					}
					// The UI wiring is skipped once the fragment is no longer attached.
					if (getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {
							@SuppressLint("NewApi")
							public void run() {
								// Exceptions thrown while wiring are printed. The separate try
								// below still hides the loading screen.
								try {
									// The fields are looked up in the activity's view tree, which
									// already contains this fragment's view. editText2 is the one
									// filled with and sent as "email".
									final EditText editTextFirstName = (EditText) getActivity()
											.findViewById(R.id.editTextFirstName);
									final EditText editTextLastName = (EditText) getActivity()
											.findViewById(R.id.editTextLastName);
									final EditText editTextEmail = (EditText) getActivity()
											.findViewById(R.id.editText2);

									// While any field has focus, this shared listener hides the
									// language button and the top layout. The per-field listeners
									// set further down replace it, because a view keeps only one
									// focus listener.
									OnFocusChangeListener listener = new OnFocusChangeListener() {

										@Override
										public void onFocusChange(View v,
												boolean hasFocus) {
											System.out.println(hasFocus);
											if (hasFocus) {
												settingsChangeLanguage.setVisibility(View.GONE);
												topLayout.setVisibility(View.GONE);
											} else {
												settingsChangeLanguage.setVisibility(View.VISIBLE);
												topLayout.setVisibility(View.VISIBLE);
											}

										}
									};
									editTextFirstName.setFocusable(true);
									editTextLastName.setFocusable(true);
									editTextEmail.setFocusable(true);
									editTextFirstName
											.setOnFocusChangeListener(listener);
									editTextLastName
											.setOnFocusChangeListener(listener);
									editTextEmail
											.setOnFocusChangeListener(listener);
									// A missing key gives null, and setText shows null as empty
									// text. This runs before the TextWatchers are added, so it
									// marks nothing as changed.
									editTextFirstName.setText(hashmap
											.get("firstname"));
									editTextLastName.setText(hashmap
											.get("lastname"));
									editTextEmail.setText(hashmap.get("email"));
									title.setText(hashmap.get("status"));
									// The touch listener set further down for this field replaces
									// this one, because a view keeps only one touch listener.
									editTextFirstName
											.setOnTouchListener(new OnTouchListener() {
												@Override
												public boolean onTouch(View v,
														MotionEvent event) {
													settingsChangeLanguage
															.setVisibility(View.GONE);
													topLayout
															.setVisibility(View.GONE);
													return false;
												}
											});
									// The header shows first and last name joined by a space; two
									// empty fields give a single space.
									name.setText(editTextFirstName.getText()
											.toString()
											+ " "
											+ editTextLastName.getText()
													.toString());
									// The box is checked only when the value is exactly "true".
									checkBox1
											.setChecked(hashmap.get(
													"showtutorial").equals(
													"true"));
									// Attached after setChecked, so the initial state is not sent
									// back to the server.
									checkBox1
											.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

												@Override
												public void onCheckedChanged(
														CompoundButton buttonView,
														final boolean isChecked) {
													// On a new thread, records the choice in the
													// application map and sends it to the server. It
													// then empties the "tutorial" preferences file,
													// committing the change synchronously on that
													// thread.
													Runnable runnable = new Runnable() {

														@Override
														public void run() {
															try {
																// For example, checking the box gives address +
																// "/kursy123api/setdata/data/showtutorial/value/true/sessionid/"
																// + session.
																String url = KursyApplication
																		.getInstance()
																		.getAddress()
																		+ "/kursy123api/setdata/data/"
																		+ "showtutorial"
																		+ "/value/"
																		+ (isChecked ? "true"
																				: "false")
																		+ "/sessionid/"
																		+ KursyApplication
																				.getInstance().session
																		+ "";
																KursyApplication
																		.getInstance().hashmap
																		.put("showtutorial",
																				(isChecked ? "true"
																						: "false"));

																HttpUtils
																		.getContents(url);
																SharedPreferences sharedPreferences = KursyApplication
																		.getInstance()
																		.getSharedPreferences(
																				"tutorial",
																				Context.MODE_PRIVATE);
																Editor editor = sharedPreferences
																		.edit();
																// clear removes every key in the "tutorial" file,
																// not only one entry.
																editor.clear();
																editor.commit();
															} catch (Exception e3) {
																e3.printStackTrace();
															}

														}
													};
													Thread thread = new Thread(
															runnable);
													thread.start();
												}
											});
									// Any text change marks the first name as unsaved and gives it
									// the not-saved background. sendResult switches the background
									// to the ok color after a successful send.
									editTextFirstName
											.addTextChangedListener(new TextWatcher() {
												@Override
												public void onTextChanged(
														CharSequence s,
														int start, int before,
														int count) {
													editTextFirstNameChanged = true;
													editTextFirstName
															.setBackgroundColor(getResources()
																	.getColor(
																			R.color.settingsnoteditablebackground));
												}

												@Override
												public void beforeTextChanged(
														CharSequence s,
														int start, int count,
														int after) {
												}

												@Override
												public void afterTextChanged(
														Editable s) {
												}
											});
									// Same tracking for the last name.
									editTextLastName
											.addTextChangedListener(new TextWatcher() {
												@Override
												public void onTextChanged(
														CharSequence s,
														int start, int before,
														int count) {
													editTextLastNameChanged = true;
													editTextLastName
															.setBackgroundColor(getResources()
																	.getColor(
																			R.color.settingsnoteditablebackground));
												}

												@Override
												public void beforeTextChanged(
														CharSequence s,
														int start, int count,
														int after) {
												}

												@Override
												public void afterTextChanged(
														Editable s) {
												}
											});
									// Same tracking for the email field.
									editTextEmail
											.addTextChangedListener(new TextWatcher() {
												@Override
												public void onTextChanged(
														CharSequence s,
														int start, int before,
														int count) {
													editTextEmailChanged = true;
													editTextEmail
															.setBackgroundColor(getResources()
																	.getColor(
																			R.color.settingsnoteditablebackground));
												}

												@Override
												public void beforeTextChanged(
														CharSequence s,
														int start, int count,
														int after) {
												}

												@Override
												public void afterTextChanged(
														Editable s) {
												}
											});
									// When the finger lifts, shows a short label toast at the top
									// of the screen. If the first name was edited, it sends the
									// value and refreshes the header. Returning false lets the
									// EditText still handle the touch, for focus and the cursor.
									editTextFirstName
											.setOnTouchListener(new OnTouchListener() {
												@Override
												public boolean onTouch(View v,
														MotionEvent event) {
													if (event.getAction() == MotionEvent.ACTION_UP) {
														Toast toast = Toast
																.makeText(
																		getActivity()
																				.getApplicationContext(),
																		"Imię",
																		Toast.LENGTH_SHORT);
														toast.setGravity(
																Gravity.TOP
																		| Gravity.CENTER_HORIZONTAL,
																0, 0);
														toast.show();
														// The flag is cleared before the send, so a second
														// tap without a new edit does not send again.
														if (editTextFirstNameChanged) {
															editTextFirstNameChanged = false;
															editTextFirstName
																	.setBackgroundColor(getResources()
																			.getColor(
																					R.color.settingsnoteditablebackground));
															sendResult(
																	editTextFirstName,
																	"firstname");
															name.setText(editTextFirstName
																	.getText()
																	.toString()
																	+ " "
																	+ editTextLastName
																			.getText()
																			.toString());
														}
													}
													return false;
												}
											});
									// Replaces the shared focus listener for this field: when the
									// field loses focus, it sends the value only if it was edited,
									// then refreshes the header.
									editTextFirstName
									.setOnFocusChangeListener(new OnFocusChangeListener() {
										@Override
										public void onFocusChange(View v,
												boolean hasFocus) {
											if (!hasFocus) {
												if (editTextFirstNameChanged) {
														editTextFirstNameChanged = false;
														sendResult(
																editTextFirstName,
																"firstname");
														name.setText(editTextFirstName
																.getText()
																.toString()
																+ " "
																+ editTextLastName
																		.getText()
																		.toString());
													}
											}
										}
									});
									// Works like the first-name touch handler, but does not update
									// the header text.
									editTextLastName
											.setOnTouchListener(new OnTouchListener() {
												@Override
												public boolean onTouch(View v,
														MotionEvent event) {
													if (event.getAction() == MotionEvent.ACTION_UP) {
														Toast toast = Toast
																.makeText(
																		getActivity()
																				.getApplicationContext(),
																		"Nazwisko",
																		Toast.LENGTH_SHORT);
														toast.setGravity(
																Gravity.TOP
																		| Gravity.CENTER_HORIZONTAL,
																0, 0);
														toast.show();
														if (editTextLastNameChanged) {
															editTextLastNameChanged = false;
															editTextLastName
																	.setBackgroundColor(getResources()
																			.getColor(
																					R.color.settingsnoteditablebackground));
															sendResult(
																	editTextLastName,
																	"lastname");
														}
													}
													return false;
												}
											});
									// When the field loses focus, sends the last name only if it
									// was edited.
									editTextLastName
											.setOnFocusChangeListener(new OnFocusChangeListener() {
												@Override
												public void onFocusChange(
														View v, boolean hasFocus) {
													if (!hasFocus) {
														if (editTextLastNameChanged) {
															editTextLastNameChanged = false;
															sendResult(
																	editTextLastName,
																	"lastname");
														}
													}
												}
											});
									
									// Works like the other touch handlers: shows a label toast,
									// then sends the email if it was edited.
									editTextEmail
									.setOnTouchListener(new OnTouchListener() {
										@Override
										public boolean onTouch(View v,
												MotionEvent event) {
											if (event.getAction() == MotionEvent.ACTION_UP) {
												Toast toast = Toast
														.makeText(
																getActivity()
																		.getApplicationContext(),
																"Email",
																Toast.LENGTH_SHORT);
												toast.setGravity(
														Gravity.TOP
																| Gravity.CENTER_HORIZONTAL,
														0, 0);
												toast.show();
												if (editTextEmailChanged) {
													editTextEmailChanged = false;
													editTextEmail
															.setBackgroundColor(getResources()
																	.getColor(
																			R.color.settingsnoteditablebackground));
													sendResult(
															editTextEmail,
															"email");
												}
											}
											return false;
										}
									});
									// When the field loses focus, sends the email only if it was
									// edited.
									editTextEmail
											.setOnFocusChangeListener(new OnFocusChangeListener() {
												@Override
												public void onFocusChange(
														View v, boolean hasFocus) {
													if (!hasFocus) {
														if (editTextEmailChanged) {
															editTextEmailChanged = false;
															sendResult(
																	editTextEmail,
																	"email");
														}
													}
												}
											});

									
									// Shows the lerni_75 label when Facebook is already connected.
									if (KursyApplication.isFacebookConnected()) {
										settingsConnectFacebook.setText(getResources().getString(R.string.lerni_75));
									}
									// A "-2" argument triggers one automatic connect click after
									// the data is shown. autoClick is raised before the click, and
									// the click handler lowers it again.
									if(connect.equals("-2") && !noClick){
										autoClick = true;
										settingsConnectFacebook.performClick();
										noClick = true;
									}
								} catch (Exception e2) {
									e2.printStackTrace();
								}
								// Hides the loading screen even when the wiring above threw.
								try {
									((A05_login) getActivity()).hideLoadingScreen();
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
						});
				} catch (ParserConfigurationException e) {
				
					e.printStackTrace();
				} catch (SAXException e) {
					
					// The response was not well-formed XML.
					e.printStackTrace();
					if (xmlContent.length() > 0) // an empty response has already closed the screen above
						A05_login.connectionFailed(getActivity());
				} catch (Exception e) {
					// Any other failure closes the loading screen and leaves the fragment, on the
					// UI thread.
					try {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								((A05_login)getActivity()).hideLoadingScreen();
								((A05_login)getActivity()).finishFragment();
							}
							});
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					e.printStackTrace();
				}
				return null;
			}
			 }; task.execute((Void)null, (Void)null, (Void)null);
		
		// Restores the reauthorization flag and the connection state. This runs synchronously,
		// before the task's UI runnable, so a connected restore clicks once and noClick then
		// blocks the "-2" click.
		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(
					PENDING_PUBLISH_KEY, false);
			KursyApplication.setFacebookConnected(savedInstanceState
					.getBoolean("facebookOk", false));

			if (KursyApplication.isFacebookConnected() && !noClick) {
				settingsConnectFacebook.performClick();
				noClick = true;
			}

		}
		return thisView;
	}

	/**
	 * Gives the field the not-saved color, then on a new thread sends its text, URL-encoded as
	 * UTF-8, to the setdata path. Once getContents returns without throwing, it switches the color
	 * to ok and records the value in the application map. For example, field "email" with text "a
	 * b@x" sends value/a+b%40x. Any exception is printed, and the not-saved color stays.
	 */
	void sendResult(final EditText editText, final String field) {
		editText.setBackgroundColor(getResources().getColor(
				R.color.settingsnoteditablebackground));
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					String url = KursyApplication.getInstance().getAddress()
							+ "/kursy123api/setdata/data/" + field + "/value/"
							+ URLEncoder.encode(editText.getText().toString(),"UTF-8") + "/sessionid/"
							+ KursyApplication.getInstance().session;
					HttpUtils.getContents(url);
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							editText.setBackgroundColor(getResources()
									.getColor(
											R.color.settingsnoteditablebackgroundok));
						}
					});
					KursyApplication.getInstance().hashmap.put(field,editText.getText().toString());
				} catch (Exception e3) {
					e3.printStackTrace();
				}

			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Sends a plain value without touching any view. A null text makes URLEncoder throw; that
	 * exception is caught and printed, so nothing is sent or stored.
	 */
	void sendResult(final String text, final String name) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					String url = KursyApplication.getInstance().getAddress()
							+ "/kursy123api/setdata/data/" + name + "/value/"
							+ URLEncoder.encode(text,"UTF-8") + "/sessionid/"
							+ KursyApplication.getInstance().session;
					HttpUtils.getContents(url);
					KursyApplication.getInstance().hashmap.put(name,text);
				} catch (Exception e3) {
					e3.printStackTrace();
				}

			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	   /**
	    * Returns true when every element of subset is in superset, stopping at the first one that
	    * is not. An empty subset gives true.
	    */
	   private boolean isSubsetOf(Collection<String> subset,
	           Collection<String> superset) {
	       for (String string : subset) {
	           if (!superset.contains(string)) {
	               return false;
	           }
	       }
	       return true;
	   }
	
	/**
	 * Asks the Graph API for the logged-in user's profile. In the callback it fills empty fields
	 * from that profile and marks Facebook as connected, then tells the server about the link on a
	 * new thread.
	 */
	private void getFacebookUserProfile(final AccessToken accessToken) {

		GraphRequest request = GraphRequest.newMeRequest(accessToken,
				new GraphRequest.GraphJSONObjectCallback() {
					@SuppressLint("NewApi")
					@Override
					public void onCompleted(final JSONObject object,
							GraphResponse response) {
						// On a Graph error, the callback only prints it and shows a toast; no
						// field is filled and nothing is sent to the server.
						if (response.getError() != null) {
							// handle error

							System.out.println("ERROR " + response.getError().toString());
							Toast.makeText(getActivity(), "Wystąpił problem " + response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
						} else {
							String jsonresult = String.valueOf(object);

							System.out.println("JSON Result" + jsonresult);
							// Each key is read only when present, so absent keys leave the
							// matching local null.
							String str_email = null, str_fbid = null;
							final String accessToken2;
							accessToken2 = accessToken.getToken();
							String firstname = null, lastname= null;
							JSONObject json_obj;
							try {
								
								json_obj = response.getJSONObject();
								jsonresult= String.valueOf(json_obj);
								System.out.println("JSON resp " + jsonresult);
								
								if (object.has("id"))
									str_fbid = object.getString("id");
								if (object.has("name"))
									object.getString("name");
								if (object.has("first_name"))
									firstname = object.getString("first_name");
								if(object.has("last_name"))
									lastname = object.getString("last_name");
								if(object.has("user_birthday"))
									object.getString("user_birthday"); 
								
								if (object.has("email"))
									str_email = object.getString("email");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The header view is found under thisView, and the edit fields are
							// found in the activity's view tree.
							final TextView name2 = (TextView) thisView
									.findViewById(R.id.name);
							final EditText editTextFirstName = (EditText)getActivity().findViewById(R.id.editTextFirstName);
							final EditText editTextLastName = (EditText)getActivity().findViewById(R.id.editTextLastName);
							final EditText editTextEmail = (EditText)getActivity().findViewById(R.id.editText2);
							// Matches the view by identity, so each field sends only its own
							// pending edit when it loses focus.
							OnFocusChangeListener listener = new OnFocusChangeListener() {

								@Override
								public void onFocusChange(View v,
										boolean hasFocus) {
									System.out.println(hasFocus);
									if (hasFocus) {
										settingsChangeLanguage.setVisibility(View.GONE);
										topLayout.setVisibility(View.GONE);
									} else {
										settingsChangeLanguage.setVisibility(View.VISIBLE);
										topLayout.setVisibility(View.VISIBLE);
										// these replace the listeners that store a changed field
										// when it is left, so they store it too
										if (v == editTextFirstName && editTextFirstNameChanged) {
											editTextFirstNameChanged = false;
											sendResult(editTextFirstName, "firstname");
										} else if (v == editTextLastName && editTextLastNameChanged) {
											editTextLastNameChanged = false;
											sendResult(editTextLastName, "lastname");
										} else if (v == editTextEmail && editTextEmailChanged) {
											editTextEmailChanged = false;
											sendResult(editTextEmail, "email");
										}
									}

								}
							};
							editTextFirstName
									.setFocusable(true);
							editTextLastName
									.setFocusable(true);
							editTextEmail
									.setFocusable(true);
							editTextFirstName
									.setOnFocusChangeListener(listener);
							editTextLastName
									.setOnFocusChangeListener(listener);
							editTextEmail
							.setOnFocusChangeListener(listener);
							// set the data response
							
							try {
								final String firstname2 = firstname;
								final String lastname2 = lastname;
								final String finalEmail = str_email;
								// A field takes the Facebook value only when both the field and
								// the application map entry are empty; it is then sent. The header
								// is set to the Facebook first and last name, and changed to the
								// email when the email field was filled.
								getActivity().runOnUiThread(new Runnable() {
									public void run() {

										settingsConnectFacebook.setText(getResources().getString(R.string.lerni_75));

										title.setText(hashmap
												.get("status"));
										if (editTextFirstName.getText()
												.toString().length() == 0
												&& KursyApplication
														.getInstance().hashmap
														.get("firstname")
														.length() == 0) {
											editTextFirstName
													.setText(firstname2);
											sendResult(editTextFirstName,
													"firstname");
										}
										if (editTextLastName.getText()
												.toString().length() == 0
												&& KursyApplication
														.getInstance().hashmap
														.get("lastname")
														.length() == 0) {
											editTextLastName
													.setText(lastname2);
											sendResult(editTextLastName,
													"lastname");
										}
										name2.setText(firstname2 + " "
												+ lastname2);
										if (editTextEmail.getText()
												.toString().length() == 0
												&& KursyApplication
														.getInstance().hashmap
														.get("email")
														.length() == 0) {
											 editTextEmail
													.setText(finalEmail);
											sendResult(editTextEmail,
													"email");
											 name2.setText(finalEmail);
										}
										
									}
								});
							
								
							}	 catch (Exception e1) {
								// If the UI runnable could not be scheduled, the Facebook values
								// are sent through the String overload under the same emptiness
								// checks, without changing the fields' text.
								try {
									if (editTextFirstName.getText()
											.toString().length() == 0
											&& KursyApplication
													.getInstance().hashmap
													.get("firstname")
													.length() == 0) {
										sendResult(firstname,
												"firstname");
									}
									if (editTextLastName.getText()
											.toString().length() == 0
											&& KursyApplication
													.getInstance().hashmap
													.get("lastname")
													.length() == 0) {
										sendResult(lastname,
												"lastname");
									}
									
									
									if (editTextEmail.getText()
											.toString().length() == 0
											&& KursyApplication
													.getInstance().hashmap
													.get("email")
													.length() == 0) {
										
										sendResult(str_email,
												"email");
									}
									 name2.setText(editTextFirstName.getText()
												.toString()
												+ " "
												+ editTextLastName.getText()
														.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
								e1.printStackTrace();
								}
							
							// Both branches end with Facebook marked as connected. The second
							// branch also clears the creation-time flag and autoClick.
							if (KursyApplication.isFacebookConnected() && !notConnectedNotPublished) {
								KursyApplication.setFacebookConnected(true);
								settingsConnectFacebook.setText(getResources().getString(R.string.lerni_75));
							}
							else{
								notConnectedNotPublished =false;
								autoClick = false;
								KursyApplication.setFacebookConnected(true);
								
							}
							{
								// Sends the Facebook id, the access token, the session and the
								// course to the facebookconnected path. The root attributes of the
								// answer may announce a badge or a message.
								final String finalFacebookid2 = str_fbid, accessToken3 = accessToken2;
								Runnable runnable = new Runnable() {

									@Override
									public void run() {
										try {
											String url = KursyApplication
													.getInstance()
													.getAddress()
													+ "/kursy123api/facebookconnected/facebookuserid/"
													+ finalFacebookid2
													+ "/facebookaccesstoken/"
													+ accessToken3
													+ "/sessionid/"
													+ KursyApplication
															.getInstance().session
													+ "/course/"
													+ KursyApplication
															.getInstance().course;

											String xmlContent = HttpUtils
													.getContents(url);
											DocumentBuilderFactory dbFactory = DocumentBuilderFactory
													.newInstance();
											// Disables external entities, as the profile load
											// does.
											try {
												dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
												dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
											} catch (ParserConfigurationException e) {
												// the platform parser does not support these features
											}
											DocumentBuilder dBuilder = null;
											try {

												dBuilder = dbFactory
														.newDocumentBuilder();
												Document doc = dBuilder
														.parse(new InputSource(
																new StringReader(
																		xmlContent)));
												Element documentElement = doc
														.getDocumentElement();

												// getAttribute returns an empty string for a missing
												// attribute, so the length check decides. A
												// non-empty id plays the badge sound and shows
												// NewBadgeFragment for that id.
												final String newBadgeId = documentElement
														.getAttribute("newBadgeId");
												if (newBadgeId != null
														&& newBadgeId.length() > 0) {
													getActivity()
															.runOnUiThread(
																	new Runnable() {
																		public void run() {
																			Player.playAsset(
																					"badge.wav",
																					getActivity());
																			try {
																				((A05_login) getActivity())
																						.switchTo(
																								NewBadgeFragment.class,
																								newBadgeId);
																			} catch (Exception e) {
																				e.printStackTrace();
																			}
																		}
																	});
												}
												// A non-empty explanation is shown in an alert
												// dialog, with the subject as its title argument.
												final String newMessageExplanation = documentElement
														.getAttribute("newMessageExplanation");
												final String newMessageSubject = documentElement
														.getAttribute("newMessageSubject");

												if (newMessageExplanation != null
														&& !newMessageExplanation
																.equals(""))
													getActivity()
															.runOnUiThread(
																	new Runnable() {
																		public void run() {
																			AlertDialogManager alert = new AlertDialogManager();
																			alert.showAlertDialog(
																					getActivity(),
																					newMessageSubject,
																					newMessageExplanation,
																					false);
																		}
																	});

											} catch (Exception e2) {
												e2.printStackTrace();
											}
										} catch (Exception e3) {
											e3.printStackTrace();
										}

									}
								};
								Thread thread = new Thread(runnable);
								thread.start();
							}
						}
					}						
				});
		// Lists the profile fields the request asks for; only id, first_name, last_name and email
		// are used above.
		Bundle parameters = new Bundle();
		parameters
				.putString("fields", "id, name, first_name, last_name, birthday, email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Builds the profile load URL. For example, session S gives address +
	 * "/kursy123api/getdata/data/all/sessionid/S".
	 */
	public static String getXMLUrl() {
		return KursyApplication.getInstance()
				.getAddress()
				+ "/kursy123api/getdata/data/all/sessionid/"
				+ KursyApplication.getInstance().session;
	}


	/**
	 * Stores the two flags that onCreateView reads back when the fragment is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save whether the user is currently pending reauthorization.
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		outState.putBoolean("facebookOk", KursyApplication.isFacebookConnected());
	
	}

	/**
	 * Records whether the result was canceled. It forwards results with the Facebook login request
	 * code to the callback manager, but only once a connect click has created that manager.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_CANCELED)
			noAutoPublish = true;
		else
			noAutoPublish = false;
		if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login
				.toRequestCode()) {
			if (mCallbackManager != null) {
				mCallbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

}
