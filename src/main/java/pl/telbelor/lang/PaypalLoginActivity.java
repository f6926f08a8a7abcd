/*
 * Logs a user in to the PayPal channel by sending the typed login and password to the course
 * server's userlogin endpoint and routing on the XML reply. The button handler checks connectivity
 * and a non-empty login on the UI thread. It then starts a background thread that shows the
 * progress bar, fetches and parses the reply, and posts each dialog back with runOnUiThread. A
 * reply with isRegistered '0' leads to PlayAktywacjaActivity, an unpaid account gets a notice, and
 * a paid one stores the sessionId and moves to A05_login. Two links open the registration screen
 * and a lost-password web page.
 */
package pl.telbelor.lang;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

public class PaypalLoginActivity extends Activity {
	EditText 	paypalLogin;
	EditText 	paypalPassword;
	ProgressBar progressBar1 = null;
	String 		finalNumber = "";

	AlertDialogManager alert;
	
	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}
	
	// Parses a server response without resolving external entities.
	private static Element parseResponse(String xmlString) throws Exception {
		// A new builder is made on each call, and any external entity resolves to an empty input,
		// so a DOCTYPE reference adds no content.
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder.parse(new InputSource(new StringReader(xmlString))).getDocumentElement();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_paypal_logowanie_activity);

		final Button button = (Button) findViewById(R.id.paypalLoginButton);
		
	
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		
		paypalLogin = (EditText) findViewById(R.id.paypalLogin);
		paypalLogin.setText(KursyApplication.getInstance().getLogin());
		paypalPassword = (EditText) findViewById(R.id.paypalPassword);
		
		final TextView accountCreationLink = (TextView) findViewById(R.id.paypalAccountCreation);
		accountCreationLink.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Opens PaypalActivationActivity with an empty number extra, the same extra that
				// screen sends when linking back here.
				Intent myIntent = new Intent(PaypalLoginActivity.this, PaypalActivationActivity.class);
				myIntent.putExtra("number","");
				startActivity(myIntent);
			}
		});
		
		final TextView passwordRetrievalLink = (TextView) findViewById(R.id.paypalPasswordRetrieval);
		passwordRetrievalLink.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Builds a plain http URL from getCourseAddress plus /account/lostpassword and
				// hands it to whichever app handles ACTION_VIEW.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+KursyApplication.getInstance().getCourseAddress()+"/account/lostpassword"));
				startActivity(browserIntent);
			}
		});
		
		alert = new AlertDialogManager();
		
		
		
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		
				Player.playAsset("click.wav", PaypalLoginActivity.this);
				
				// This local instance shadows the field, and the background runnables below
				// capture it.
				AlertDialogManager alert = new AlertDialogManager();

				final String login = paypalLogin.getText().toString(); 
				final String password = paypalPassword.getText().toString();
				
				// Saved before validation, so the field is prefilled on the next visit even after
				// a failed attempt.
				KursyApplication.getInstance().setLogin(login);
		
		    	ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
	       	    Boolean isInternetPresent = cd.isConnectingToInternet();
	    	        
	    	    // The progress bar is never shown on this branch, so nothing needs hiding.
	    	    if (!isInternetPresent)
	            {	
	    	        // Internet connection is not present
                    // Ask user to connect to Internet

                    alert.showAlertDialog(PaypalLoginActivity.this, getResources().getString(R.string.a148), getResources().getString(R.string.a149), false);
               
	            }	            
	                
	            else if (login.length()>0)
	                
	            {
	            
	            Runnable run = new Runnable(){
	            	public void run() {
		
						try {
							
							// Showing the bar is posted to the UI thread before the request
							// starts, because this background thread cannot touch views.
							runOnUiThread(new Runnable(){
				            	public void run() {
				            		progressBar1.setVisibility(View.VISIBLE);
				                }
			            	});
								
							// The login is URL-encoded into one path segment, e.g. 'a b/c' becomes
							// 'a+b%2Fc'. The password goes as the second getContents argument
							// instead of in the URL.
							String paypaladdress = KursyApplication.getInstance().getAddress()+"/kursy123api/userlogin/"+KursyApplication.getInstance().getAddToAddress()+"login/"+URLEncoder.encode(login, "UTF-8")+"/channel/paypal/course/" + KursyApplication.getInstance().course+"/deviceid/"+KursyApplication.getInstance().getDeviceId_2();
								
					        String xmlString = HttpUtils.getContents(paypaladdress, password);

					        System.out.println(xmlString);
								
					        Element rootElement = parseResponse(xmlString);
					        
					         NodeList nodesResponse = rootElement.getElementsByTagName("isRegistered");
					         Element isRegistered = (Element) nodesResponse.item(0);
					         
					         nodesResponse = rootElement.getElementsByTagName("errorMsg");
					         // Declared final so the UI-thread runnable below can read it.
					         final Element errorMsg = (Element) nodesResponse.item(0);
											         
					         // The error dialog is shown only when errorMsg is present and
					         // non-empty and isRegistered is absent or '1'. For example,
					         // isRegistered=0 with any errorMsg fails this test and goes to the
					         // unregistered dialog.
					         if (errorMsg != null && (isRegistered==null || isRegistered.getTextContent().equals("1")) && errorMsg.getTextContent().length()>0)
								{
								        	
					        	 System.out.println("XML");

					        	 runOnUiThread(new Runnable(){
						            	public void run() {

							        		alert.showAlertDialog(PaypalLoginActivity.this, getResources().getString(R.string.a142), errorMsg.getTextContent(), false);
						                }
					        	 });
								} 
					            
								// user is not registered
								        
					            else if (isRegistered != null && isRegistered.getTextContent().equals("0"))
								{
					            	// Because of the null check, a reply with no isRegistered and
					            	// no usable errorMsg skips this branch and reaches the isPaid
					            	// check.
					            	runOnUiThread(new Runnable(){
					            		public void run() {
					            			
					            			alert.showAlertDialog(PaypalLoginActivity.this, "Konto nie jest zarejestrowane", "Kliknij OK aby przejść do rejestracji.", false,new DialogInterface.OnClickListener() {
				                				public void onClick(
				                						DialogInterface dialog,
				                						int which)
				                				{
				                					// OK opens PlayAktywacjaActivity with an empty
				                					// number extra and leaves this screen open.
				                					Intent myIntent = new Intent(PaypalLoginActivity.this, PlayAktywacjaActivity.class);
				                					myIntent.putExtra("number","");
				                					startActivity(myIntent);
				                			}});
					            		}
					            	});
				            	}
					            
					            else {
					            	
					            	NodeList nodesPaid = rootElement.getElementsByTagName("isPaid");
					            	final Element isPaid = (Element) nodesPaid.item(0);
					            	
					           // An isPaid value of '0' keeps the user here with a notice; any
					           // other text continues to the session.
					           if (isPaid.getTextContent().equals("0"))
									{
					        	   runOnUiThread(new Runnable(){
					            		public void run() {
					            			
					            			alert.showAlertDialog(PaypalLoginActivity.this, "Konto nie jest opłacone", "Prosimy opłacić dostęp do konta!", false);
				                								
							            }
					        		 
					        	   });
									} else 
									
									{
									        
									NodeList nodesSessionId = rootElement.getElementsByTagName("sessionId");
									Element sessionId = (Element) nodesSessionId.item(0);
												
									// Stores the session with the EMAIL tag before starting
									// A05_login with argument '6'; finish then removes this screen
									// from the back stack.
									KursyApplication.getInstance().setSessionId(sessionId.getTextContent().toString(), "EMAIL");
									        				        
						        	Intent myIntent = new Intent(PaypalLoginActivity.this, A05_login.class).putExtra("argument", "6");
						        	
						        	startActivity(myIntent);
									finish();	
									}
								
								}
					            
					              // Runs after each branch that did not throw, including the
					              // success path where the activity is finishing, so the bar is
					              // hidden once the reply has been handled.
					              runOnUiThread(new Runnable(){
					                             	public void run() {
					            	                  progressBar1.setVisibility(View.GONE);
					                	             }
                                                   });
					            
						
						
						} catch (final Exception e) {
							
							// Any failure, from a network error to a missing isPaid or sessionId
							// element, ends with the a178 error dialog and the bar hidden; nothing
							// is reported to the server here.
							runOnUiThread(new Runnable(){
				            	public void run()
				            	{
				            	    alert.showAlertDialog(PaypalLoginActivity.this, getResources().getString(R.string.a142), getResources().getString(R.string.a178), false);
				            	}
				                }
				                   );
						
							runOnUiThread(new Runnable(){
				            	public void run() {
				            	
								  progressBar1.setVisibility(View.GONE);
				                }
			                });
							e.printStackTrace();
						}

					
	               }
	               };
	 
                   new Thread(run).start();
	     	  
	          }
	            
                 else {
                   // An empty login shows the a179/a180 dialog without sending any request.
                   alert.showAlertDialog(PaypalLoginActivity.this, getResources().getString(R.string.a179), getResources().getString(R.string.a180), false);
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
