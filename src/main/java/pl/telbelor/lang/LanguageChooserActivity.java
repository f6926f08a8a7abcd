/*
 * Signs the user in with a Facebook account and exchanges the result for a session on the course
 * server. onCreate sets up the Facebook SDK, starts a read-permission login and registers a
 * callback. A successful login, or an existing access token found by connect, leads to
 * getFacebookUserProfile, which reads the profile and builds a server URL. tryLogin then fetches
 * and parses the XML reply on a worker thread. The reply decides whether the user sees an error,
 * registration, payment or success screen. Flags such as notConnectedNotPublished and the
 * application-wide Facebook-connected state are shared between onCreate, tryLogin and
 * onSaveInstanceState.
 */
package pl.telbelor.lang;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mitevex.pushapps.PushManager;
import com.mitevex.pushapps.Tag;

import java.io.StringReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class LanguageChooserActivity extends Activity
{
	
	/**
	 * Bundle key under which pendingPublishReauthorization is saved in onSaveInstanceState and
	 * read back in onCreate.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions, email");
	/**
	 * The single read permission passed to both logInWithReadPermissions calls.
	 */
	private static final List<String> PERMISSION_EMAIL = Arrays.asList("email");
	  
	/**
	 * Assigned inside tryLogin's try block before the XML is parsed, so the dialogs posted from
	 * the error paths and the catch block have an instance.
	 */
	AlertDialogManager alert;
	
	/**
	 * Created in onCreate; onActivityResult hands Facebook login results to it, and it then calls
	 * the FacebookCallback registered in onCreate.
	 */
	private CallbackManager callbackManager;
	
	boolean requestNewPublishPermissionsTried =false;
	
	private boolean pendingPublishReauthorization = false;
	
	/**
	 * Returns false at the first element of subset missing from superset; an empty subset yields
	 * true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	@Override
	public void onStart() 
	{
	    super.onStart();
	    
	}

	@Override
	public void onStop() 
	{
	    super.onStop();
	   
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
	    super.onPause();
	}
	
	/**
	 * Set in onCreate when the application reports no Facebook connection; read and cleared at the
	 * end of a successful tryLogin.
	 */
	boolean notConnectedNotPublished = false;
	boolean autoClick = false;
	boolean tryonce = false;
	
	/**
	 * Dispatches on action, which onCreate guarantees is non-null. "alreadylogedin" re-applies the
	 * stored session id and type, then opens A05_login with argument "6" and finishes. "login" and
	 * any other value call connect, but only when the application channel is "facebook".
	 */
	private void start()
	{
		if(action.equals("login"))
		{
			if(KursyApplication.getInstance().channel.equals("facebook"))
			{
				connect(); 
			}
		}
		else if(action.equals("alreadylogedin"))
		{
		     KursyApplication.getInstance().setSessionId(KursyApplication.getInstance().getSessionId(),
		     KursyApplication.getInstance().type
		     );
				
		     Intent myIntent = new Intent(this, A05_login.class);
			 myIntent.putExtra("argument", "6");
			 startActivity(myIntent);
			 finish();
		}
		else
		{
			if(KursyApplication.getInstance().channel.equals("facebook"))
			{
				connect(); 
			} 
		}
	}
	
	private void connect()
	{
		try
		{
			// Plays the click sound before the Facebook work starts.
			Player.playAsset("click.wav",this);
			
			// Logs a Base64 SHA digest of each signing certificate of this package under the tag
			// "KeyHash:". Lookup or algorithm failures are only printed, so connect carries on.
			try {
			    PackageInfo info = getPackageManager().getPackageInfo(
			            "pl.telbelor.lang", 
			            PackageManager.GET_SIGNATURES);
			    for (Signature signature : info.signatures) {
			        MessageDigest md = MessageDigest.getInstance("SHA");
			        md.update(signature.toByteArray());
			        Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			    }
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// A current token skips the login UI and goes straight to the profile request. Without
			// one, the login result comes back through onActivityResult and the registered
			// callback.
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			
			if(accessToken!=null)
				getFacebookUserProfile(accessToken);
			else
			{
				LoginManager.getInstance().logInWithReadPermissions(this, PERMISSION_EMAIL);
			}
		}catch(NoClassDefFoundError e)
		{
			e.printStackTrace();
		}
	}
	
	boolean noAutoPublish = false;
	String selected = null;
	/**
	 * Default only; onCreate overwrites it from the intent, falling back to "alreadylogedin".
	 */
	String action = "login";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The SDK is initialised before CallbackManager and LoginManager are used below.
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		
		setContentView(R.layout.activity_loading_screen);
		
		callbackManager = CallbackManager.Factory.create();
		
		LoginManager loginManager = LoginManager.getInstance();
		
		// A login is started here on every creation, before the intent extras are read.
		loginManager.logInWithReadPermissions(this, PERMISSION_EMAIL);
		
		// Success moves on to the profile request; cancel or error closes the activity, and an
		// error also shows its message in a toast.
		loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
            	getFacebookUserProfile(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            	System.out.println("LanguageChooserActivity: facebook login canceled");
            	finish();
            }

            @Override
            public void onError(FacebookException e) {
            	Toast.makeText(getApplicationContext(), "Wystąpił problem " + e.getMessage(), Toast.LENGTH_LONG).show();
            	finish();
            }
        });
	
		// Captures the connection state before the saved-state restore below can change it.
		if(!KursyApplication.isFacebookConnected())
		{
			notConnectedNotPublished = true;
		}
		Intent intent = getIntent();
		action = intent.getStringExtra("action");
		if(action==null)
			action = "alreadylogedin";
		
		selected = intent.getStringExtra("selected");
		// start() runs only when the caller passed a "selected" extra; otherwise the only login
		// attempt is the one started above.
		if(selected!=null)
		{
			start();
		}
		// Restores the flags written by onSaveInstanceState. facebookOk goes back into
		// application-wide state rather than a field.
		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
			KursyApplication.setFacebookConnected(
				savedInstanceState.getBoolean("facebookOk",false)
			);	
		}
	}
	/**
	 * Sends an asynchronous Graph "me" request for the given token; its callback validates the
	 * profile and launches tryLogin on a new thread.
	 */
	private void getFacebookUserProfile(AccessToken accessToken)
	{
		GraphRequest request = GraphRequest.newMeRequest(
				accessToken,
	            new GraphRequest.GraphJSONObjectCallback() {
	                @Override
	                public void onCompleted(
	                        JSONObject object,
	                        GraphResponse response) {
	                	// A Graph error shows its message in a toast and closes the activity.
	                	if(response.getError()!=null)
	                	{
	                		System.out.println("ERROR " + response.getError().toString());
	                		Toast.makeText(getApplicationContext(), "Wystąpił problem " + response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
	                		finish();
	                	}
	                	else
	                	{
	                		final String JSONResultString = String.valueOf(object);
	                		System.out.println("JSON Result" + JSONResultString);
	                		final String responseString = String.valueOf(response.getJSONObject());
	                		System.out.println("JSON resp " + responseString);
	                		
	                		final String token = accessToken.getToken();
	                		try 
	                		{
	                			// Each field becomes null when the key is absent from the returned
	                			// JSON.
	                			final String userid = (object.has("id") ? object.getString("id") : null);
	                			final String username = (object.has("name") ? object.getString("name") : null);
	                			final String firstname = (object.has("first_name") ? object.getString("first_name") : null);
	                			final String lastName = (object.has("last_name") ? object.getString("last_name") : null);
	                			final String birthday = (object.has("user_birthday") ? object.getString("user_birthday") : null);
	                			final String email = (object.has("email") ? object.getString("email") : null);
	                			
	                			// The server call needs a non-empty token and e-mail. Otherwise an
	                			// alert is shown whose button closes the activity.
	                			if (token.length() > 0 && !TextUtils.isEmpty(email)) 
	                        	{
	                        		try 
	                        		{
	                        			// Values are placed as path segments. username, firstname,
	                        			// email and lastName are URL-encoded; a null username
	                        			// becomes an empty segment. userid and birthday are
	                        			// concatenated as is, so a null userid produces the
	                        			// segment "/userid/null".
	                        			final String url =
	                        					KursyApplication.getInstance().getAddress()
	                        							+ "/kursy123api/userfacebooklogin/"
	                        							+ KursyApplication.getInstance().getAddToAddress()
	                        							+ "token/"
	                        							+ token 
	                        							+ "/userid/"
	                        							+ userid
	                        							+ "/username/"
	                        							+ URLEncoder.encode(username == null ? "" : username ,"UTF-8")
	                        							+ "/firstname/" 
	                        							+ URLEncoder.encode(firstname,"UTF-8")
	                        							+ "/client/"
	                        							+ KursyApplication.client
	                        							+ "/country/" 
	                        							+ KursyApplication.getInstance().getCountry()
	                        							+ "/email/"
	                        							+ URLEncoder.encode(email,"UTF-8")
	                        							+ "/lastname/"
	                        							+ URLEncoder.encode(lastName,"UTF-8")
	                        							+ "/birthday/"
	                        							+ birthday
	                        							+ "/deviceid/"
	                        							+ KursyApplication.getInstance().getDeviceId_2();
	                        			
	                        			
			        			    			// tryLogin blocks on an HTTP fetch, so it runs on a
			        			    			// separate thread rather than in this callback.
			        			    			Runnable faceBookLoginTask = new Runnable() 
			        			    			{
			        			    				@Override
			        			    				public void run() 
			        			    				{
			        			    					tryLogin(url);
			        			    				}
			        			    			};
			        			    			new Thread(faceBookLoginTask).start(); 
			                        		} catch (Exception e) 
			                        		{
			                        			e.printStackTrace();
			                        			Toast.makeText(getApplicationContext(), "Wystąpił problem, Prosimy sprobować pozniej", Toast.LENGTH_LONG).show();
			                        			finish();
			                        		}
	                        	} 
	                        	else 
	                        	{
	                        		AlertDialogManager alertDialogManager = new AlertDialogManager();
	                        		alertDialogManager.showAlertDialog(
	                        				LanguageChooserActivity.this, 
	                        				"Wystąpił problem",
	                        				"Konto w serwisie Facebook musi mieć podany adres e-mail!", 
	                        				false,
	                        				getFinishActivityClickListener()
	                        		);
	                        	}
	                		} catch (JSONException e) 
	                		{
	                			e.printStackTrace();
	                			Toast.makeText(getApplicationContext(), "Wystąpił problem, Prosimy sprobować pozniej", Toast.LENGTH_LONG).show();
	                			finish();
	                		}
	                	}
	                }
	            });

		Bundle parameters = new Bundle();
		// Lists the profile fields the Graph request should return; the parsing above reads them
		// by key.
		parameters.putString("fields", "id, name, first_name, last_name, birthday, email");
		request.setParameters(parameters);
		request.executeAsync();
		
	}
	
	/**
	 * Fetches the server's XML reply for the login URL and parses it into a DOM. Four outcomes are
	 * checked in order: server error, unregistered account, unpaid account, then success. Since it
	 * runs on a worker thread, dialogs are posted with runOnUiThread.
	 */
	private void tryLogin(final String url)
	{
		final String xmlString = HttpUtils.getContents(url);
		try {
			Document dom;
			Element docEle;
			
			alert = new AlertDialogManager();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			StringReader reader = new StringReader(xmlString);
			InputSource is = new InputSource(reader);
			dom = db.parse(is);
			docEle = dom.getDocumentElement();
			
			// item(0) is null when the tag is absent, and each check below relies on that.
			Element isRegisteredEl = (Element) docEle.getElementsByTagName("isRegistered").item(0);
				
			// The error branch needs a non-empty errorMsg and either no isRegistered element or
			// isRegistered "1". So errorMsg "x" with isRegistered "0" falls through to the
			// registration branch instead.
			final Element errorMsg = (Element) docEle.getElementsByTagName("errorMsg").item(0);
			
			
			// server returned an error message
			if (	errorMsg != null && 
					(
					isRegisteredEl == null
					|| isRegisteredEl.getTextContent().equals("1") ) && 
					errorMsg.getTextContent().length() > 0	)
			{
				
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() 
					    {
					    	alert.showAlertDialog(LanguageChooserActivity.this, "Wystąpił błąd!", errorMsg.getTextContent(), false,
					    			getFinishActivityClickListener()
					    			);
				    }
				 });
			}
			// email not registered
			else if (
					isRegisteredEl != null && 
					isRegisteredEl.getTextContent().equals("0")
					)
			{
						// OK opens PlayAktywacjaActivity with an empty "number" extra; this
						// activity is not finished, so it remains underneath.
						runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
						    {
								alert.showAlertDialog(LanguageChooserActivity.this, "Konto nie jest zarejestrowane", "Kliknij OK aby przejść do rejestracji.",
						    		false, new DialogInterface.OnClickListener() 
						    	{
						    		public void onClick(DialogInterface dialog, int which) 
						    		{
						    		Intent myIntent = 
						    			new Intent(LanguageChooserActivity.this, PlayAktywacjaActivity.class);
					    			myIntent.putExtra("number", "");

									startActivity(myIntent);
						       	}
						    	   
							});
			        }
			    });
						
				
					
			}
			else
			{	
				// Reached when no usable error is present and isRegistered is missing or not "0";
				// isPaid "0" means the account is unpaid.
				Element isPaidEl = (Element) docEle.getElementsByTagName("isPaid").item(0);
				if (isPaidEl.getTextContent().equals("0")) 
				{
					runOnUiThread(new Runnable() {
						    @Override
						    public void run() 
						    {
						    	alert.showAlertDialog(LanguageChooserActivity.this, "Konto nie jest opłacone", "Prosimy opłacić dostęp do konta!", Boolean.valueOf(false),
						    			getFinishActivityClickListener()
						    			);
					    }
					 });
					
				} 
				else 
				{
					Element sessionIdEl =
						(Element) docEle.getElementsByTagName("sessionId").item(0);
					
					// Records the Facebook registration analytics event through reportOnce.
					AnalyticsEventsModel.reportOnce(this,
							AnalyticsEventsModel.event_register,
							  AnalyticsEventsModel.event_register_action_fb
						);
					
					PushManager mPushManager = PushManager.getInstance(this
							.getApplicationContext());
	        	    
	        	    // Tags the push registration with the registered flag on each successful
	        	    // login.
	        	    mPushManager.sendTag(null, new Tag(AnalyticsEventsModel.push_registered,  true));
	        	    
	        	    
	        	    
	        	    // report the registration date to push only once
					
					final SharedPreferences myPrefs = this.getApplicationContext().getSharedPreferences("reportedPush", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = myPrefs.edit();
	        	    
	        	    // The "reportedPush" preferences hold 0 until the first report. The date tag
	        	    // is sent once, then 1 is stored so later logins skip it. commit writes
	        	    // synchronously, which is acceptable on this worker thread.
	        	    int reportedDate = myPrefs.getInt(AnalyticsEventsModel.push_register_date, 0);
	        	    if(reportedDate == 0 )
					{
						 mPushManager.sendTag(null, new Tag(AnalyticsEventsModel.push_register_date,  new Date()));
						 
						 editor.putInt(AnalyticsEventsModel.push_register_date , 1);
						 editor.commit();
					}
	        	    
					// Stores the server-issued session id with type "EMAIL", then opens A05_login
					// the same way start() does for "alreadylogedin".
					KursyApplication.getInstance().setSessionId(sessionIdEl.getTextContent(), "EMAIL");

					Intent myIntent = new Intent(this, A05_login.class);
					myIntent.putExtra("argument", "6");
					startActivity(myIntent);
					finish();
				}
				// Runs after both the unpaid and the success branch. Both paths mark Facebook as
				// connected; the second also clears notConnectedNotPublished and autoClick.
				if (KursyApplication.isFacebookConnected()
						&& !notConnectedNotPublished) 
				{
					Log.w("Kursy123", "NIE PUBLIKUJEMY");
					KursyApplication.setFacebookConnected(true);
				} else 
				{
					Log.w("Kursy123", "PUBLIKUJEMY");
					notConnectedNotPublished = false;
					autoClick = false;
					KursyApplication.setFacebookConnected(true);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while parsing or reading elements, such as a missing isPaid or
			// sessionId, ends here with a generic dialog. The inner try keeps a failing dialog
			// from throwing on the UI thread.
			runOnUiThread(new Runnable() {
			    @Override
			    public void run() 
			    {
			    	try
					{
			    		alert.showAlertDialog(LanguageChooserActivity.this, "Wystąpił błąd ", "Sprawdź wprowadzone dane. Jeśli są poprawne," +
			    				" sprawdź, czy połączenie z internetem jest stabilne.",
			    			false,
			    			getFinishActivityClickListener()
			    		);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
		  		}
		  	});
	  			e.printStackTrace();
	  		}
		}
	/**
	 * Shared by the error dialogs so that dismissing them closes this activity.
	 */
	private DialogInterface.OnClickListener getFinishActivityClickListener()
	{
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
	}
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult: " + requestCode + " resultCode " + resultCode + 
                " data " + data);
		// A cancelled result sets noAutoPublish; any other result code clears it.
		if(resultCode == Activity.RESULT_CANCELED)
			noAutoPublish = true;
		else
			noAutoPublish = false;
		// Only results with Facebook's login request code are handed to callbackManager, which
		// then calls the FacebookCallback from onCreate.
		if(requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode())
		{
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
    }
	@Override
	public void onSaveInstanceState(Bundle savedState) 
	{
		super.onSaveInstanceState(savedState);
		savedState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		// Read back as "facebookOk" in onCreate when the activity is recreated.
		savedState.putBoolean("facebookOk", KursyApplication.isFacebookConnected());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		
		// Returning false keeps the options menu from being shown.
		return false;
	}
}
