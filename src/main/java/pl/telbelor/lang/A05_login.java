/*
 * Hosts every screen of the app as fragments in one container and moves between them with the
 * switchTo overloads, which first close the account menu and the loading overlay and then push
 * onto the back stack. onCreate picks the first screen from the "argument" extra and the tutorial
 * progress saved in preferences: the intro pages, the tutorial page or the main menu. An accepted
 * confirmation link also fires a background GET and shows a popup. Once activateMenu has run, the
 * left header button toggles the account menu fragment, and the shared shown flag tells
 * onBackPressed whether that menu is open. Results from other activities are forwarded to the
 * premium screen or to fragments that handle Facebook login.
 */
package pl.telbelor.lang;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import pl.telbelor.lang.fragments.A05_login_fragment;
import pl.telbelor.lang.fragments.LoadingScreenActivity;
import pl.telbelor.lang.fragments.MenuActivity;
import pl.telbelor.lang.fragments.MyAccountActivity;
import pl.telbelor.lang.fragments.NewBadgeFragment;
import pl.telbelor.lang.fragments.SettingsFragment;
import pl.telbelor.lang.fragments.TutorialFragment;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.Player;

public class A05_login extends FragmentActivity {

	 View menu;
	 View lerni_top_colors;
	/**
	 * Static, so every instance of this activity shares it; it is true only while the account menu
	 * fragment is open, and onBackPressed reads it to close the menu instead of going back.
	 */
	static boolean shown = false;
	 ImageView menuLeftButton;
	/**
	 * The open account menu fragment, or null; each switchTo removes it before showing a new
	 * screen.
	 */
	Fragment menuFragment = null;
	boolean addNotReplace = false;
	Fragment lastFragment = null;
	/**
	 * Kept after hideLoadingScreen removes it, so openLoadingScreen adds the same instance back
	 * instead of creating a new one.
	 */
	Fragment loadingFragment= null;
	/**
	 * Guard so openLoadingScreen never adds a second overlay while this activity shows one.
	 */
	boolean loadingScreen= false;

	TextView headerText;
	
	 /**
	  * False until activateMenu runs; until then the left header button acts as back instead of
	  * toggling the menu.
	  */
	 boolean activeMenu = false;
	 Fragment transparentFragment = null;
	 /**
	  * The last premium or unblock screen shown, chosen by class name in switchTo;
	  * onActivityResult forwards request code 10002 to it.
	  */
	 Fragment lastPremium  = null;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void hideMenuBar() {
		menu.setVisibility(View.GONE);
		lerni_top_colors.setVisibility(View.GONE);
	}

	public void showMenuBar() {
		menu.setVisibility(View.VISIBLE);
		lerni_top_colors.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Removes the overlay in its own transaction; the flag is cleared before the commit, and any
	 * exception is printed and ignored.
	 */
	public void hideLoadingScreen() {
		try {
			if(loadingFragment!=null){
			FragmentTransaction t = getSupportFragmentManager()
					.beginTransaction();
			t.remove(loadingFragment);
			loadingScreen=false;
			t.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a fragment that is already built; a null header keeps the current header text. The
	 * menu is removed at once without its hide animation, and the replace goes on the back stack,
	 * so back returns to the previous screen.
	 */
	public void switchTo(Fragment f, String header) {
		
		hideLoadingScreen();
		
		// Matched by class name, so any class whose name contains either string counts; only this
		// fragment later gets results for request code 10002.
		if(f.getClass().getName().contains("A21_unblock_fragment") || f.getClass().getName().contains("Premium2Fragment"))
		lastPremium = f;
		
		if(menuFragment!=null){
			FragmentTransaction t = getSupportFragmentManager()
					.beginTransaction();
			shown = false;
			t.remove(menuFragment);
			t.commit();
			menuFragment=null;
		}
		if (header != null)
			setText(header);
		try {
			FragmentTransaction t = getSupportFragmentManager()
					.beginTransaction();
			t.replace(R.id.lerni_05_login_view_pager, f);
			t.addToBackStack(null);
			shown = false;

			t.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the fragment through its no-argument constructor and passes param1 under the key
	 * lessonid, then clears the header. If instantiation fails, the error is printed and the
	 * current screen stays.
	 */
	public void switchTo(Class fragmentClass, String param1) {

		hideLoadingScreen();
		
		if(menuFragment!=null){
			FragmentTransaction t = getSupportFragmentManager()
					.beginTransaction();
			shown = false;
			t.remove(menuFragment);
			t.commit();
			menuFragment=null;
		}
		
		
		setText("");
		try {
			Fragment tf = (Fragment) fragmentClass.newInstance();
			Bundle bundle = new Bundle();
			bundle.putString("lessonid", param1);
			tf.setArguments(bundle);
			FragmentTransaction t = getSupportFragmentManager()
					.beginTransaction();
			t.replace(R.id.lerni_05_login_view_pager, tf, tf.toString());
			t.addToBackStack(null);
			shown = false;

			t.commit();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other overloads, this closes an open menu through the left button, so the menu
	 * leaves by its animation and is removed when that ends, which can be after the new screen is
	 * committed. Arguments go under param1 and param2, and the header is left as it is.
	 */
	public void switchTo(Class fragmentClass, String param1, String param2) {

		hideLoadingScreen();
		if(menuFragment!=null){
			switchMenu();
		}

		try {
			Fragment tf = (Fragment) fragmentClass.newInstance();
			Bundle bundle = new Bundle();
			bundle.putString("param1", param1);
			bundle.putString("param2", param2);
			tf.setArguments(bundle);
			FragmentTransaction t = getSupportFragmentManager()
					.beginTransaction();
			t.replace(R.id.lerni_05_login_view_pager, tf);
			t.addToBackStack(null);
			shown = false;
			t.commit();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing until addTransparent has run; the reference is kept after the removal.
	 */
	public void hideTransparent(){
		
		if(transparentFragment==null)return;
		
		try {
			FragmentTransaction t = getSupportFragmentManager()
					.beginTransaction();
			t.remove(transparentFragment);
			t.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Adds an overlay on top of the current screen without a back-stack entry, so back does not
	 * remove it; only hideTransparent does.
	 */
	public void addTransparent(Class<TutorialFragment> fragmentClass, String param1) {

		
		try {
			Fragment tf = fragmentClass.newInstance();
			transparentFragment = tf;
			Bundle bundle = new Bundle();
			bundle.putString("param1", param1);
			tf.setArguments(bundle);
			FragmentTransaction t = getSupportFragmentManager()
					.beginTransaction();
			
			t.add(R.id.lerni_05_login_view_pager, tf);
			
			t.commit();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}


	/**
	 * When the menu is closed, the fragment back stack is popped, or the activity finishes once
	 * the stack is empty; any exception is printed and ignored.
	 */
	public void onBackPressed() {
		// an open menu is closed first
		try{
			if(shown)
			switchMenu();
			else 
				super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Makes the left button toggle the menu and swaps its icon; the icon change is posted to the
	 * UI thread, so this may be called from a worker thread.
	 */
	public void activateMenu(){
		activeMenu=true;
		super.runOnUiThread(new Runnable() {
	          @Override
	          public void run() {
	        	  menuLeftButton.setImageResource(R.drawable.lerni_menu_icon);
	          }
	      });
	}
	
	/**
	 * Also callable from worker threads: the text is logged here and then set on the UI thread,
	 * which is why the parameter is final.
	 */
	public void setText(final String headerText){
		
		System.out.println(headerText);
		super.runOnUiThread(new Runnable() {
	          @Override
	          public void run() {
	        	  A05_login.this.headerText.setText(headerText);
	          }
	      });
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	  // The hardware menu key acts like a tap on the left header button; the event is still passed
	  // on and is always reported as handled.
	  if (keyCode == KeyEvent.KEYCODE_MENU) {
		  try{
		  menuLeftButton.performClick();
		  }
		  catch(Exception e){
			  
		  }
	  }

	  super.onKeyUp(keyCode, event);
	  return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		FacebookSdk.sdkInitialize(this);

		setContentView(R.layout.lerni_05_login);
		
		 // Keeps the soft keyboard hidden when the activity opens.
		 this.getWindow().setSoftInputMode(
	              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		
		headerText = (TextView) findViewById(R.id.headerText);

		Intent intent = getIntent();
		Uri uri = getIntent().getData();
		System.out.println(uri);

		// Null means a fresh start that shows the intro pages; any value skips them.
		String arg = intent.getStringExtra("argument");

		// confirmation link: call it in the background and show a popup
		if (isConfirmationLink(uri)) {

			// The link is fetched in the background and its result is not used; the popup below is
			// shown whatever the outcome.
			new LongOperation().execute(uri.toString());

			final AlertDialogManager alert = new AlertDialogManager();

			runOnUiThread(new Runnable() {
				public void run() {

					alert.showAlertDialog(
							A05_login.this,
							getResources().getString(R.string.popup_message),
							getResources().getString(R.string.popup_message_2),
							false, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

				}
			});

			// Forces the non-intro branch below, as if an argument had been passed.
			arg = "1";

		}

		menu = (View) findViewById(R.id.lerni_05_relative_layout_header);
		lerni_top_colors = (View) findViewById(R.id.lerni_top_colors);
		menuLeftButton = (ImageView) findViewById(R.id.lerni_05_arrow_left);
		
		
		
		
		if (arg != null) {

				SharedPreferences testsProps = getApplicationContext()
						.getSharedPreferences("TutorialLesson",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = testsProps.edit();

				// Tutorial progress count; any value above 2 counts as finished. Example: 3 opens
				// the main menu, while 2 opens tutorial page 6.
				int tutorialSolved = testsProps.getInt("solvedTutorial", 0);

				if (tutorialSolved > 2) {
					addNotReplace = true;
					System.out.println("addNotReplace");
					switchTo(MenuActivity.class);
					setText(getResources().getString(R.string.lerni_56));
					activateMenu();
					

				} else {

					FragmentTransaction t = getSupportFragmentManager()
							.beginTransaction();

					
					
					SharedPreferences testsProps1 = getApplicationContext()
							.getSharedPreferences("TutorialLesson",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor1 = testsProps1.edit();
					
					int acceptFacebook = testsProps1.getInt("facebookAccept",0);
					
                    // Moves the flag to 1 unless it is already 2, so a stored 2 is never
                    // overwritten here.
                    if(acceptFacebook != 2){
					editor1.putInt("facebookAccept", 1);					
					editor1.commit();
                    }
					System.out.println("addNotReplace test6");

					
					setText(getResources().getString(R.string.lerni_37));
					// Added, not replaced, and not put on the back stack, so back from this page
					// leaves the activity.
					t.add(R.id.lerni_05_login_view_pager,
							A05_login_fragment.newInstance(6, "test6"));

					t.commit();
					
					activateMenu();
					

				}

		} else {

			FragmentTransaction t = getSupportFragmentManager()
					.beginTransaction();

			// Four intro pages go into one container in a single transaction; page 0, added last,
			// is drawn on top, and none of them is on the back stack.
			t.add(R.id.lerni_05_login_view_pager,
					A05_login_fragment.newInstance(3, "test3"));
			t.add(R.id.lerni_05_login_view_pager,
					A05_login_fragment.newInstance(2, "test2"));
			t.add(R.id.lerni_05_login_view_pager,
					A05_login_fragment.newInstance(1, "test1"));
			t.add(R.id.lerni_05_login_view_pager,
					A05_login_fragment.newInstance(0, "test0"));

			t.commit();
			
			

		}
		
		// toggles the account menu once it is active, otherwise acts as back
		menuLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(!activeMenu){
					// Calls the superclass directly, so the open-menu check in this class's
					// onBackPressed is skipped.
					A05_login.super.onBackPressed();
					return;
				}

				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null && getCurrentFocus() != null) {
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(), 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Player.playAsset("click.wav",A05_login.this);

				
				// Created now but committed only when the menu opens below or when the hide
				// animation ends; a new MyAccountActivity is built on every tap but used only when
				// opening.
				final FragmentTransaction t = getSupportFragmentManager()
						.beginTransaction();
				Fragment f = new MyAccountActivity();

				if (!shown) {
					
					// When shown is false but a menu fragment is still set, the tap does nothing.
					if (menuFragment == null) {
						t.add(R.id.lerni_05_login_view_pager, f);
						menuFragment = f;
						MyAccountActivity sf = (MyAccountActivity) menuFragment;
						sf.hidingOk = false;
						shown = !shown;
						t.commit();
					}
				} else {

					if(menuFragment != null){

					MyAccountActivity sf = (MyAccountActivity) menuFragment;
					sf.hidingOk = true;
					// The fragment stays until its hide animation ends; the callback checks
					// menuFragment again because a switchTo may already have removed it and
					// cleared the field.
					sf.hideFragment(new AnimatorListenerAdapter() {
						public void onAnimationEnd(Animator animation) {
							
							if(menuFragment != null){

							MyAccountActivity sf = (MyAccountActivity) menuFragment;

							sf.hideAll();

							t.remove(menuFragment);
							t.commit();
							shown = false;
							menuFragment = null;
							}

						}
					});
				}

				}
			}
		});

	}
	
	private static boolean isConfirmationLink(Uri uri) {
		if (uri == null || uri.getScheme() == null || uri.getHost() == null
				|| uri.getPath() == null) {
			return false;
		}
		String scheme = uri.getScheme().toLowerCase(Locale.US);
		String host = uri.getHost().toLowerCase(Locale.US);
		if (!scheme.equals("http") && !scheme.equals("https")) {
			return false;
		}
		if (!host.equals("courses.example") && !host.endsWith(".courses.example")) {
			return false;
		}
		return uri.getPort() == -1 && uri.getPath().startsWith("/confirm/s");
	}

	 /**
	  * Opens a main screen: the menu is removed at once, the loading overlay is hidden, and the
	  * new fragment replaces the current one on the back stack. If instantiation fails, the error
	  * is printed and the current screen stays.
	  */
	 public void switchTo(Class fragmentClass)
     {
          
           if(menuFragment!=null){
                FragmentTransaction t = getSupportFragmentManager()
                           .beginTransaction();
                shown = false;
                t.remove(menuFragment);
                t.commit();
                menuFragment=null;
          }

		hideLoadingScreen();

          try{
           Fragment tf = (Fragment) fragmentClass.newInstance();
           
           if(tf.getClass().getName().contains("A21_unblock_fragment") || tf.getClass().getName().contains("Premium2Fragment"))
       		lastPremium = tf;
           
           
           
           System.out.println("class1.getName(): "+fragmentClass.getName());
        
           FragmentTransaction t = getSupportFragmentManager()
                           .beginTransaction();
           
             addNotReplace = false;

           if(addNotReplace){
        	   t.add(R.id.lerni_05_login_view_pager, tf);
        	   addNotReplace = false;
           }
           else
        	   t.replace(R.id.lerni_05_login_view_pager, tf);
           t.addToBackStack(null);
           
           shown = false;
           t.commit();
          }
          
          catch (java.lang.InstantiationException e) {
                  e.printStackTrace();
          }
          catch (IllegalAccessException e) {
                  e.printStackTrace();
          }
     }
     
     /**
      * The overlay goes into the same container above the current screen, not on the back stack;
      * when the guard is set, the call returns without committing the transaction begun here.
      */
     public void openLoadingScreen() {
        
FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        Fragment f = loadingFragment;
        if(loadingFragment==null)
        	f = new LoadingScreenActivity();
        
        if(loadingScreen)return;
       
            t.add(R.id.lerni_05_login_view_pager, f);
            loadingFragment=f;
            loadingScreen = true;
            
            t.commit();

    }
     
     /**
      * For a screen whose data could not be loaded or sent: tells the user, as the screens do for
      * an unknown host, and once the dialog is closed removes the loading overlay and closes the
      * screen. Callable from a worker thread; a screen that has left its activity (null) is skipped.
      */
     public static void connectionFailed(final FragmentActivity activity) {
    	 if (activity == null) return;
    	 activity.runOnUiThread(new Runnable() {
    		 public void run() {
    			 // Precondition: the activity must be an A05_login, because the dialog's click
    			 // handler casts it before popping the failed screen.
    			 new AlertDialogManager().showAlertDialog(activity, activity.getString(R.string.a148),
    					 activity.getString(R.string.a149), false, new DialogInterface.OnClickListener() {
    						 @Override
    						 public void onClick(DialogInterface dialog, int which) {
    							 ((A05_login) activity).hideLoadingScreen();
    							 ((A05_login) activity).finishFragment();
    						 }
    					 });
    		 }
    	 });
     }

     /**
      * Pops the current screen first, so back from the new screen skips it, then opens
      * fragmentClass with param1 as lessonid.
      */
     public void finishThenSwitchTo(Class fragmentClass, String param1){
    	 
    	 finishFragment();
    	switchTo(fragmentClass,param1);   
     }
     
     /**
      * Goes straight to the superclass, so an open menu does not block it: it pops the fragment
      * back stack, or finishes the activity when the stack is empty.
      */
     public void finishFragment(){
    	 
    	 try {
			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}

     }
	
	/**
	 * Toggles the menu as a tap would; before activateMenu it acts as back instead.
	 */
	public void switchMenu() {
		menuLeftButton.performClick();
	}

	/**
	 * Returning false keeps the options menu from being shown; the menu key is handled in onKeyUp
	 * instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
				
		// Request code 10002 goes only to the last premium screen, and other codes are just
		// logged; both paths then reach the Facebook login checks below.
		if(requestCode == 10002){
			if (lastPremium != null) {
				lastPremium.onActivityResult(requestCode, resultCode, data);
			}
			
		}else{
		
		System.out.println("requestCode: " + requestCode);
			System.out.println("resultCode: " + resultCode);
		System.out.println("data: "+data);

		}
		
		// A Facebook login result goes to the first NewBadgeFragment in the manager and stops
		// there; only when none is present does the second loop hand it to the first
		// SettingsFragment.
		if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login
				.toRequestCode()) {

			List<Fragment> fragments = getSupportFragmentManager()
					.getFragments();

			for (Fragment fragment : fragments) {

				if (fragment instanceof NewBadgeFragment) {
					fragment.onActivityResult(requestCode, resultCode, data);
					return;
				}
			}
		}

		if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login
				.toRequestCode()) {

			List<Fragment> fragments = getSupportFragmentManager()
					.getFragments();

			for (Fragment fragment : fragments) {

				if (fragment instanceof SettingsFragment) {
					fragment.onActivityResult(requestCode, resultCode, data);
					return;
				}
			}
		}

	}

	/**
	 * Sends a GET for the confirmation link, closes the response body unread and shuts the client
	 * down in every case; errors are only logged, and the empty result is ignored.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

		HttpParams p = new BasicHttpParams();    
	    HttpProtocolParams.setVersion(p, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(p, HTTP.ISO_8859_1);
	    HttpProtocolParams.setUseExpectContinue(p, true);
	    HttpClient httpclient = new DefaultHttpClient();
	    String  new_uri = params[0];
	    System.out.println("URL IS: "+new_uri);
	    HttpGet httpget = new HttpGet(new_uri);

		try {
		    HttpResponse response = httpclient.execute(httpget);
	          InputStream inputStream = response.getEntity().getContent();
	          inputStream.close();
	        } catch (Exception e) {
	        	System.out.println("err1: "+e.getMessage());
	          	e.printStackTrace();
	        } finally {
	        	httpclient.getConnectionManager().shutdown();
	        }
	        
			return "";

		}

		@Override
		protected void onPostExecute(final String result) {

		}
	}

}
