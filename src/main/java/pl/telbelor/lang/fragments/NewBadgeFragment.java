/*
 * Shows one badge and lets the user post it to their Facebook feed, then reports the post to the
 * course server. onCreateView loads the badge list in the background, fills the title,
 * description, stars and image from the entry whose id matches the "lessonid" argument, and keeps
 * that badge's image URL and Facebook text in fields for the post. The Facebook button either
 * opens settings or calls publishStory, which posts at once when the token already holds the
 * publish permission and otherwise starts a login. The registered login callback then posts only
 * while pendingPublishReauthorization is set, and onActivityResult must forward login results for
 * that callback to fire. A successful post starts sendData, whose XML reply decides whether the
 * activity shows another badge or just closes this fragment.
 */
package pl.telbelor.lang.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.DownloadImageTask;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;

/**
 * Every UI change made from a background thread goes through getActivity().runOnUiThread after a
 * null check, because the fragment may already be detached when that work ends.
 */
public class NewBadgeFragment extends Fragment
{
	View thisView;

	/**
	 * Taken from the "lessonid" argument and used both to pick the badge out of the list and in
	 * the publish URL.
	 */
	String badgeId;

	/**
	 * Stays null, and facebookDescription stays empty, until the background load finds the badge,
	 * so a post made before that carries those values.
	 */
	String badgeUrl;

	ImageView newBadgeImage;

	TextView newBadgeTitle;

	TextView newBadgeDescription;

	/**
	 * Hidden when the badge's "achieved" attribute is exactly "false", shown for any other value.
	 */
	Button buttonFacebook;

	// Reauthorization
	boolean noAutoPublish = false;

	// inne
	String facebookDescription = "";

	// Facebook
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");	

	/**
	 * Bundle key that carries pendingPublishReauthorization across fragment recreation.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	/**
	 * Receives login results only through onActivityResult below; without that forwarding the
	 * registered FacebookCallback never runs.
	 */
	private CallbackManager mCallbackManager;

	/**
	 * Set only just before the login started by publishStory(), and cleared by onSuccess whether
	 * or not it posted.
	 */
	private boolean pendingPublishReauthorization = false;	

	// czy wszystkie elementy zbioru subset zawarte sa rowniez w zbiorze superset
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
		// Returns true for an empty subset; for example ["a"] against ["a","b"] is true, while
		// ["c"] returns false at the first miss.
		for (String string : subset)
		{
			if (!superset.contains(string))
			{
				return false;
			}
		}

		return true;
	}

	// wywolywana po nacisnieciu buttona "publish"
	private void publishStory()
	{
		// PERMISSIONS holds a single entry, so get(0) is the publish permission checked against
		// the current token.
		if (AccessToken.getCurrentAccessToken() != null && (AccessToken.getCurrentAccessToken()).getPermissions().contains(PERMISSIONS.get(0)))
		{
			publishStory(AccessToken.getCurrentAccessToken());
		}
		else
		{
			LoginManager loginManager = LoginManager.getInstance();

			// Clears the current session before asking for the publish permission in a new login.
			loginManager.logOut();

			pendingPublishReauthorization = true;
			// The result comes back through onActivityResult and mCallbackManager to onSuccess,
			// which posts with the new token because the flag above is set.
			loginManager.logInWithPublishPermissions(getActivity(),PERMISSIONS);
		}
	}

	// publikowanie rzeczywiscie
	private void publishStory(@NonNull AccessToken accessToken)
	{
		Bundle params = new Bundle();

		// Post fields: name from a string resource, message from the badge's "facebook" attribute,
		// caption from the title shown on screen, url set to the badge image URL.
		params.putString("name",getResources().getString(R.string.a121));
		params.putString("message",facebookDescription);
		params.putString("link","https://courses.example");
		params.putString("caption",newBadgeTitle.getText().toString());
		params.putString("url",badgeUrl);

		GraphRequest.Callback callback = new GraphRequest.Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				if (response.getError() != null)
				{
					System.out.println(response.getError().getErrorCode());
					System.out.println(response.getError().getErrorMessage());

					response.getError().getException().printStackTrace();

					// The Graph callback can arrive after the fragment has left its activity, so
					// the toast is shown only while one is attached.
					if (getActivity() != null)
					{
						Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.a119),Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					JSONObject graphResponse = response.getJSONObject();

					try
					{
						// Only checks that the reply has an "id"; a missing one is just logged and
						// the flow still goes on to sendData.
						graphResponse.getString("id");
					}
					catch (JSONException e)
					{
						Log.i("Kursy123","JSON error "+e.getMessage());
					}

					FacebookRequestError error = response.getError();

					if (error != null)
					{
						if (getActivity() != null)
					{
						Toast.makeText(getActivity().getApplicationContext(),error.getErrorMessage(),Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Runnable r = new Runnable()
					{
						public void run()
						{
							try
							{
								sendData();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					};

					// sendData runs on its own thread so the server request and XML parse stay off
					// the thread that delivered the Graph callback.
					Thread t = new Thread(r);
					t.start();
				}

					Log.w("Kursy123","post finito");
				}
			}
		};

		GraphRequest request = new GraphRequest(accessToken,"me/feed",params,HttpMethod.POST,callback);
		request.executeAsync();

		Log.w("Kursy123","post?");
	}

	private void sendData()
	{
		// Reports the published badge to the course server, with the badge id, session and course
		// as path segments in that order.
		String content = HttpUtils.getContents(KursyApplication.getInstance().getAddress()+"/kursy123api/publishbadge/"+KursyApplication.getInstance().getAddToAddress()+"badgeid/"+badgeId+"/sessionid/"+KursyApplication.getInstance().session+"/course/"+KursyApplication.getInstance().course);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;

		try
		{
			documentBuilder = factory.newDocumentBuilder();

			// Any failure in fetching or parsing lands in the outer catch, which only prints the
			// trace, so the fragment stays open.
			Document document = documentBuilder.parse(new InputSource(new StringReader(content)));

			Element element = document.getDocumentElement();
			// Element.getAttribute returns an empty string for a missing attribute, so the length
			// check below is what tells a new badge from none.
			String newBadgeId = element.getAttribute("newBadgeId");
			final String newMessageExplanation = element.getAttribute("newMessageExplanation");
			final String newMessageSubject = element.getAttribute("newMessageSubject");

			if (newBadgeId != null && newBadgeId.length() > 0)
			{
				if (getActivity() != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Captured once so the dialog's click handler plays the sound and
							// switches on this same activity.
							final Activity act = getActivity();

							if (act == null)
							{
								return;
							}

							if (newMessageExplanation != null && !newMessageExplanation.equals(""))
							{
								try
								{
									AlertDialogManager alert = new AlertDialogManager();

									if (getActivity() != null)
									{
										// With an explanation, the user must dismiss the dialog
										// before the sound plays and the new badge id is passed to
										// the activity; without one (the else branch) that happens
										// at once.
										alert.showAlertDialog(getActivity(),newMessageSubject,newMessageExplanation,false,new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog,int which)
											{
												try
												{
													getActivity().runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															Player.playAsset("badge.wav",act);
				
															((A05_login) act).finishThenSwitchTo(NewBadgeFragment.class,newBadgeId);
														}
													});
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
											}
										});
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								Player.playAsset("badge.wav",act);

								((A05_login) act).finishThenSwitchTo(NewBadgeFragment.class,newBadgeId);
							}
						}
					});
				}
			}
			else
			{
				// No new badge: the fragment is closed, after the server's message dialog when the
				// reply carries an explanation.
				if (newMessageExplanation != null && !newMessageExplanation.equals(""))
				{
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									AlertDialogManager alert = new AlertDialogManager();

									alert.showAlertDialog(getActivity(),newMessageSubject,newMessageExplanation,false,new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog,int which)
										{
											if (getActivity() != null)
											{
												getActivity().runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														System.out.println(content);

														if (getActivity() != null)
														{
															((A05_login) getActivity()).finishFragment();
														}
													}
												});
											}
										}
									});
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						});
					}
				}
				else
				{
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								System.out.println(content);

								try
								{
									((A05_login) getActivity()).finishFragment();
								}
								catch (Exception e)
								{
								}
							}
						});
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		// The view, callback manager and listeners must exist before the background task below,
		// which writes into these views.
		thisView = inflater.inflate(R.layout.activity_new_badge_fragment,container,false);

		// Facebook
		mCallbackManager = CallbackManager.Factory.create();

		// Registered on the shared LoginManager, so it also receives the login started further
		// down in this method.
		LoginManager.getInstance().registerCallback(mCallbackManager,new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				System.out.println("New badge fragment: onSuccess "+loginResult.getAccessToken());

				// only a login started by publishStory() posts; the one below only asks for the permission
				if (pendingPublishReauthorization)
					publishStory(loginResult.getAccessToken());
				pendingPublishReauthorization = false;
			}

			@Override
			public void onCancel()
			{
				System.out.println("New badge fragment: facebook login canceled");
			}

			@Override
			public void onError(FacebookException e)
			{
				System.out.println("New badge fragment: facebook error "+e);
			}
		});

		// brak tokenu lub uprawnien do publikacji - logujemy ponownie
		if (AccessToken.getCurrentAccessToken() == null || !(AccessToken.getCurrentAccessToken()).getPermissions().contains(PERMISSIONS.get(0)))
		{
			LoginManager loginManager = LoginManager.getInstance();
			loginManager.logOut();

			// Started on every creation without the publish permission; since the pending flag is
			// false here, a success only grants the permission and posts nothing.
			loginManager.logInWithPublishPermissions(getActivity(),PERMISSIONS);
		}
		
		newBadgeImage = (ImageView) thisView.findViewById(R.id.newBadgeImage);
		newBadgeTitle = (TextView) thisView.findViewById(R.id.newBadgeTitle);
		newBadgeDescription = (TextView) thisView.findViewById(R.id.newBadgeDescription);
		
		buttonFacebook = (Button) thisView.findViewById(R.id.buttonFacebook);

		// Tapping the badge image closes the fragment.
		newBadgeImage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (getActivity() != null)
							{
								((A05_login) getActivity()).finishFragment();
							}
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		buttonFacebook.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// zakladamy ze jesli sie juz zalogowalismy to mamy publikowac
				if (!KursyApplication.isFacebookConnected())
				{
					if (getActivity() != null)
					{
						((A05_login) getActivity()).switchTo(SettingsFragment.class,"-2");
					}
				}
				else
				{
					publishStory();
				}
			}
		});
		
		this.badgeId = getArguments().getString("lessonid");
		
		// The loading overlay opens unless the caller passed noLoading=true.
		if (!getArguments().getBoolean("noLoading",false))
		{
			((A05_login) getActivity()).openLoadingScreen();	
		}

		new AsyncTask<Void,Void,Void>()
		{
			protected Void doInBackground(Void... params)
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = null;

				try
				{
					documentBuilder = factory.newDocumentBuilder();
					// DocumentBuilder.parse(String) treats the string as a URI, so this one call
					// both downloads and parses the badge list.
					Document document = documentBuilder.parse(KursyApplication.getInstance().getAddress()+"/kursy123api/getbadges/"+KursyApplication.getInstance().getAddToAddress()+"sessionid/"+KursyApplication.getInstance().session+"/course/"+KursyApplication.getInstance().course);

					Element element = document.getDocumentElement();

					NodeList nodeList = element.getElementsByTagName("badge");

					if (nodeList != null && nodeList.getLength() > 0)
					{
						for (int i = 0; i < nodeList.getLength(); i++)
						{
							Element node = (Element) nodeList.item(i);

							// Matching is exact string equality against badgeId; a null badgeId
							// matches nothing and the views keep their layout defaults.
							if (node.getAttribute("id").equals(badgeId))
							{
								final String name = node.getAttribute("name");
								final String description = node.getTextContent();
								final String imageUrl = node.getAttribute("img");
								
								// These fields feed publishStory, so the post uses whatever this
								// loop last stored.
								badgeUrl = imageUrl;
								
								final String achieved = node.getAttribute("achieved");
								
								facebookDescription = node.getAttribute("facebook");

								final String level = node.getAttribute("level");
								node.getTextContent();
																							
								if (getActivity() != null)
								{
									getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											newBadgeTitle.setText(name);											
											newBadgeDescription.setText(description);
											
											if (achieved.equals("false"))
											{
												System.out.println("chowamy facebook button");
												buttonFacebook.setVisibility(View.GONE);
											}
											else
											{
												buttonFacebook.setVisibility(View.VISIBLE);
											}
											                                                                                                                                  
											// Each star up to the level turns active: level "3"
											// lights star1, star2 and star3 and leaves star4 as in
											// the layout.
											if (Integer.parseInt(level)>=1){
												ImageView star1 = (ImageView)thisView.findViewById(R.id.star1);
												star1.setImageResource(R.drawable.lerni_18_star_active);
											}else{
												LinearLayout llstars = (LinearLayout)thisView.findViewById(R.id.newBadgeLLStars);
											}
											if (Integer.parseInt(level)>=2){
												ImageView star2 = (ImageView)thisView.findViewById(R.id.star2);
												star2.setImageResource(R.drawable.lerni_18_star_active);
											}
											if (Integer.parseInt(level)>=3){
												ImageView star3 = (ImageView)thisView.findViewById(R.id.star3);
												star3.setImageResource(R.drawable.lerni_18_star_active);
											}
											if (Integer.parseInt (level)>=4){
												ImageView star4 = (ImageView)thisView.findViewById(R.id.star4);
												star4.setImageResource(R.drawable.lerni_18_star_active);
											}

										}
									});
								}

								// Started for each matching entry to load the image into
								// newBadgeImage.
								new DownloadImageTask(newBadgeImage).execute(imageUrl);
							}
						}
					}
					
					// Reached after a successful parse whether or not any badge matched, so the
					// overlay closes either way.
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (getActivity() != null)
								{
									((A05_login) getActivity()).hideLoadingScreen();
								}
							}
						});
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (!getArguments().getBoolean("noLoading",false)) // the overlay opened above
						A05_login.connectionFailed(getActivity());
				}

				return null;
			}
		}.execute(null,null,null);		

		if (savedInstanceState != null)
		{
			// Restores the flag so a login still running when the fragment was rebuilt can still
			// post in onSuccess.
			pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY,false);
			KursyApplication.setFacebookConnected(savedInstanceState.getBoolean("facebookOk",false));
			KursyApplication.isFacebookConnected();
		}

		return thisView;
	}

	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		savedState.putBoolean(PENDING_PUBLISH_KEY,pendingPublishReauthorization);
		// Saves the connection flag that onCreateView writes back into KursyApplication.
		savedState.putBoolean("facebookOk",KursyApplication.isFacebookConnected());
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);

		Log.w("Kursy123","requestCode "+requestCode);
		Log.w("Kursy123","resultCode "+resultCode);

		// anulowane przez uzytkownika - nie publikuj automatycznie
		if (resultCode == Activity.RESULT_CANCELED)
		{
			// A cancelled result sets noAutoPublish; any other result clears it.
			noAutoPublish = true;
		}
		else
		{
			noAutoPublish = false;
		}

		// Only the login request code is passed to the callback manager; other results stop at the
		// logging above.
		if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode())
		{
			mCallbackManager.onActivityResult(requestCode,resultCode,data);
		}
	}

}
