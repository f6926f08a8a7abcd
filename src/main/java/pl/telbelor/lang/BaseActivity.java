/*
 * Hosts the app's screens as fragments in one frame layout under a header bar with two buttons.
 * The right button, the menu key and horizontal swipes toggle an account-menu fragment laid over
 * the content, tracked by shown and menuFragment. The switchTo methods replace the content and
 * push it on the back stack, closing that menu first. A loading overlay and a tutorial overlay are
 * added to and removed from the same frame. While the activity is active, a background thread
 * reports time spent in the app to the server about once a minute, sharing startTime, totaltime
 * and work with onPause.
 */
package pl.telbelor.lang;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import pl.telbelor.lang.fragments.LoadingScreenActivity;
import pl.telbelor.lang.fragments.MenuActivity;
import pl.telbelor.lang.fragments.MyAccountActivity;
import pl.telbelor.lang.fragments.TutorialFragment;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;

/**
 * Implements OnTouchListener so the base layout can turn horizontal swipes into opening or closing
 * the account menu.
 */
public class BaseActivity extends FragmentActivity implements OnTouchListener {

	TextView baseHeaderText;
	android.support.v4.app.Fragment lastFragment = null;
	android.support.v4.app.Fragment menuFragment = null;

	/**
	 * Kept after hideLoadingScreen removes it, so openLoadingScreen re-adds the same instance
	 * instead of creating a new one.
	 */
	android.support.v4.app.Fragment loadingFragment = null;

	// number of running time-reporting threads of this activity, guarded by the activity itself
	int threads = 0;

	int time = 0;
	/**
	 * Start, in milliseconds, of the interval not yet reported; -1 until onCreate or onResume sets
	 * it.
	 */
	long startTime = -1;
	/**
	 * Loop condition of the reporting thread; onResume sets it and onPause clears it, so the loop
	 * ends after its current pass.
	 */
	boolean work = true;

	private float downX, downY, upX, upY;
	
	ImageButton menuLeftButton;
	ImageButton menuRightButton;
	Fragment transparentFragment = null;
	Fragment lastPremium = null;

	/**
	 * Seconds collected by onPause and still waiting to be sent; -1 means nothing is pending.
	 */
	int totaltime = -1;

	View menuBar;
	
	boolean shown = false; // account menu visible?
	/**
	 * Static, so the flag is shared by all instances; onCreate resets it because a new activity
	 * starts with an empty frame.
	 */
	static boolean loadingScreen = false;

	static final String logTag = "ActivitySwipeDetector";
	/**
	 * Minimum horizontal travel, in the pixel units of MotionEvent.getX, for a touch to count as a
	 * swipe.
	 */
	static final int MIN_DISTANCE = 100;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Swiping from right to left closes the account menu; it does nothing while the menu is
	 * closed.
	 */
	public void onRightToLeftSwipe() {  
		if (shown)
			menuRightButton.performClick();
	}  

	/**
	 * Swiping from left to right opens the account menu; it does nothing while the menu is already
	 * open.
	 */
	public void onLeftToRightSwipe() {  
		if (!shown)
			menuRightButton.performClick();
	}  

	public void onTopToBottomSwipe() {  

	}  

	public void onBottomToTopSwipe() {  


	}  

	@Override  
	public boolean onTouch(View v, MotionEvent event) {  
		switch(event.getAction()) {  
		case MotionEvent.ACTION_DOWN: {  
			downX = event.getX();  
			downY = event.getY();  
			// Returning true on ACTION_DOWN is needed to keep receiving the matching ACTION_UP for
			// this gesture.
			return true;  
		}  
		case MotionEvent.ACTION_UP: {  
			upX = event.getX();  
			upY = event.getY();  

			// Positive when the finger moved left. Example: down at x=50 and up at x=220 give
			// -170, which is past 100, so onLeftToRightSwipe runs.
			float deltaX = downX - upX;  

			float deltaY = downY - upY;  

// swipe horizontal?  
			if(Math.abs(deltaX) > MIN_DISTANCE)  
			{  
// left or right  
				if(deltaX < 0) { this.onLeftToRightSwipe(); return true; }  
				if(deltaX > 0) { this.onRightToLeftSwipe(); return true; }  
			}  
			else  
			{  
				return false; // We don't consume the event  
			}  

// swipe vertical?  
			if(Math.abs(deltaY) > MIN_DISTANCE)  
			{  
// top or down  
				if(deltaY < 0) { this.onTopToBottomSwipe(); return true; }  
				if(deltaY > 0) { this.onBottomToTopSwipe(); return true; }  
			}  
			else  
			{  
				return false; // We don't consume the event  
			}  

			return true;  
		}   
		}  
		return false;  
	}  

	@Override
	protected void onResume() {
		super.onResume();
		// A reporting thread is started on every resume. Its counter check returns at once while
		// another loop of this activity has set the counter to 1.
		FacebookSdk.sdkInitialize(getApplicationContext());
		// Setting work back to true lets a new reporting loop run after onPause stopped the
		// previous one.
		work=true;
		// Restarts the interval so time spent paused is not counted as time in the app.
		startTime = System.currentTimeMillis();
		Runnable timeReporter = new Runnable() {
			public void run() {
				synchronized (BaseActivity.this) {
					if (threads != 0)
						return;
					threads=1;
				}
				while (work) {
					reportTime();
				}

				synchronized (BaseActivity.this) {
					threads--;
				}			
			}
		};
		// The thread makes blocking HTTP calls and sleeps, so it runs off the UI thread.
		new Thread(timeReporter).start();
	}
	
	@Override
	protected void onPause() {
		work=false;
		// The seconds since the last report are added to totaltime so the next report sends them,
		// and that report then clears totaltime.
		time = (int) ((System.currentTimeMillis()-startTime)/1000);
		totaltime = totaltime == -1 ? time : totaltime + time;
		startTime = System.currentTimeMillis();
		super.onPause();
	}
	
	/**
	 * Posts to the UI thread, so reportTime's thread or any other thread may call it; an empty
	 * title shows the current course name instead.
	 */
	public void setBaseTitle(final String title) {
		runOnUiThread(new Runnable() { 
            public void run() { 
				if (title.length()==0) {
					baseHeaderText.setText(KursyApplication.getInstance().getCourseName());
				}
				else
					baseHeaderText.setText(title);
            } 
        }); 
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys control the music stream that Player uses for click
		// sounds.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		loadingFragment = null;
		loadingScreen = false;
		// Must come before setContentView, because the window feature can only be requested before
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_base);
		
		menuBar = (View) findViewById(R.id.tableLayout1);
		RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout1);
		baseLayout.setOnTouchListener(this);
		
		menuLeftButton = (ImageButton) findViewById(R.id.menuLeftButton);
		menuRightButton = (ImageButton) findViewById(R.id.menuRightButton);
		baseHeaderText = (TextView) findViewById(R.id.baseHeaderText);
		setBaseTitle("");
		baseHeaderText.setOnClickListener(new OnClickListener() {
	           @Override
	           public void onClick(View v) {
	        	   // Tapping the header opens the language chooser and closes this activity, so
	        	   // back does not return here.
	        	   startActivity(new Intent(BaseActivity.this, LanguageChooserActivity.class));
	        	   finish();
	           }
	   });
		
		// finish only schedules the close; the rest of onCreate still runs and sets up the views.
		if (KursyApplication.getInstance().backgroundImage2==-1) {
			finish();
		}

		if (startTime==-1)
			startTime = System.currentTimeMillis();

		{
			MenuActivity mainMenu = new MenuActivity();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The main menu is added without addToBackStack, so it stays as the bottom screen that
			// back presses return to.
			fragmentTransaction.add(R.id.baseFrameLayout, mainMenu);
			fragmentTransaction.commit();
		}

		menuLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setBaseTitle("");
				Player.playAsset("click.wav", BaseActivity.this);
				if (shown)
					switchMenu();
				else {
					hideLoadingScreen();
					try {
						hideTransparent();
						// Calls FragmentActivity's onBackPressed directly, skipping this class's
						// override, whose work this handler has already done; any exception is
						// printed and swallowed.
						BaseActivity.super.onBackPressed();
					} catch (Exception e) {
						e.printStackTrace();
					}				
				}
			}
		});

		menuRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
				      // Hides the soft keyboard first so it does not stay over the menu; failures
				      // here are only printed.
				      InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				      if (inputManager != null && getCurrentFocus() != null)
				        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				    }
				    catch(Exception e) {
						e.printStackTrace();
				    }				

				Player.playAsset("click.wav", BaseActivity.this);
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				MyAccountActivity fragment = new MyAccountActivity();

				if (!shown) {
					transaction.setCustomAnimations(R.anim.slide_in_left,
							R.anim.slide_out_right);
					// The account menu is added over the current content, not replacing it, and is
					// not put on the back stack; closing it is done by removing it again.
					transaction.add(R.id.baseFrameLayout, fragment);

					menuFragment = fragment;
				} else {
					transaction.setCustomAnimations(R.anim.slide_in_left,
							R.anim.slide_out_right);
					if (menuFragment!=null)
						transaction.remove(menuFragment);
					menuFragment = null;
				}
				// Flipped in both branches, so every click toggles; switchMenu and the swipe
				// handlers rely on this.
				shown = !shown;
				transaction.commit();
			}
		});

		Runnable timeReporter = new Runnable() {
			public void run() {
				synchronized (BaseActivity.this) {
					if (threads != 0)
						return;
					threads=1;
				}
				while (work) {
					reportTime();
				}

				synchronized (BaseActivity.this) {
					threads--;
				}			
			}
		};
		new Thread(timeReporter).start();
	}

	/**
	 * Sends elapsed whole seconds and restarts the interval. Example: 61500 ms since startTime
	 * sends 61. A pending totaltime from onPause is sent instead, with the seconds since a later
	 * resume added, and only when above zero. The 60 s sleep is skipped once work is false.
	 */
	public void reportTime() {
		time = (int) ((System.currentTimeMillis()-startTime)/1000);
		startTime = System.currentTimeMillis();
		// On the last pass after onPause, work is false, so seconds since onPause reset startTime
		// are not added to the pending total.
		if (totaltime!=-1 && work)
			totaltime += time;
		if (totaltime==-1) {
			if (time>0)
				HttpUtils.getContents(KursyApplication.getInstance().getAddress()+"/kursy123api/inapptime/sessionid/"+KursyApplication.getInstance().session+"/time/"+time+"/course/"+KursyApplication.getInstance().course);
		}
		else if (totaltime>0)
			HttpUtils.getContents(KursyApplication.getInstance().getAddress()+"/kursy123api/inapptime/sessionid/"+KursyApplication.getInstance().session+"/time/"+totaltime+"/course/"+KursyApplication.getInstance().course);
		// Cleared after each pass so the next report covers only the new interval.
		totaltime=-1;
		try {
			// Skipping the sleep once work is false lets the loop in onResume or onCreate end and
			// lower threads.
			if (work)
				Thread.sleep(60000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			try {
			// The hardware menu key toggles the account menu the same way the right header button
			// does; exceptions are ignored.
			menuRightButton.performClick();
			}
			catch (Exception e) {
				
			}

			break;
		}

		super.onKeyUp(keyCode, event);

		// Returns true for every key, so key-up events are always reported as handled, not only
		// the menu key.
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the system options menu from showing; the menu key is handled in
		// onKeyUp.
		return false;
	}
	/**
	 * Removes the tutorial overlay and resets the title first; with the account menu open, back
	 * only closes it instead of popping a screen.
	 */
	@Override
	public void onBackPressed() {
		hideTransparent();
		setBaseTitle("");
		try {
			if (shown)
				switchMenu();
			else
				super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@SuppressWarnings("rawtypes")
	public void switchTo(final Class fragmentClass, final String lessonId) {
		hideLoadingScreen();
		if (menuFragment!=null) {
			switchMenu();
		}
		setBaseTitle("");
		try {
			// fragmentClass needs a public no-argument constructor. The lesson id is passed under the key
			// "lessonid".
			android.support.v4.app.Fragment fragment = (Fragment) fragmentClass
					.newInstance();
			Bundle arguments = new Bundle();
			arguments.putString("lessonid", lessonId);
			fragment.setArguments(arguments);
			FragmentManager fm = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction transaction = fm
					.beginTransaction();
			transaction.replace(R.id.baseFrameLayout, fragment);
			// Pushing the transaction on the back stack lets back or finishFragment return to the
			// screen shown before.
			transaction.addToBackStack(null);
			shown=false;
			transaction.commit();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("rawtypes")
	public void switchTo(final Class fragmentClass) {
		if (menuFragment!=null) {
			switchMenu();
		}
		setBaseTitle("");
		hideLoadingScreen();
		try {
			android.support.v4.app.Fragment fragment = (Fragment) fragmentClass
					.newInstance();
			System.out.println("class1.getName(): "+fragmentClass.getName());
			// Keeps Premium2Fragment instances so onActivityResult can pass request 10002 results
			// on to them.
			if (fragmentClass.getName().contains("Premium2Fragment")) {
				lastPremium = fragment;
			}
			FragmentManager fm = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction transaction = fm
					.beginTransaction();
			transaction.replace(R.id.baseFrameLayout, fragment);
			transaction.addToBackStack(null);
			shown=false;
			transaction.commit();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clicks the right button, so the toggle also plays the click sound and hides the keyboard.
	 */
	public void switchMenu() {
		menuRightButton.performClick();
	}

	public void openLoadingScreen() {
		FragmentManager fm = getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction transaction = fm
				.beginTransaction();

		Fragment fragment=loadingFragment;
		if (fragment==null)
			fragment= new LoadingScreenActivity();

		// The static flag prevents adding the overlay twice; when it is already shown, the
		// transaction is dropped without a commit.
		if (!loadingScreen) {			
			transaction.add(R.id.baseFrameLayout, fragment);
			loadingFragment=fragment;
			loadingScreen=true;
			transaction.commit();
		}
	}

	public void hideLoadingScreen() {
		FragmentManager fm = getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction transaction = fm
				.beginTransaction();
		try {
			if (loadingFragment!=null) {
				transaction.remove(loadingFragment);
				loadingScreen=false;			
			}
			// Committed even when no loading fragment exists, in which case the transaction is
			// empty.
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the framework back action without this class's override, popping the last switchTo
	 * transaction or closing the activity when the stack is empty.
	 */
	public void finishFragment() {
		try {
			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("rawtypes")
	public void switchTo(final Class fragmentClass, final String param1, final String param2) {
		hideLoadingScreen();
		setBaseTitle("");
		if (menuFragment!=null) {
			switchMenu();
		}
		try {
			android.support.v4.app.Fragment fragment = (Fragment) fragmentClass
					.newInstance();
			Bundle arguments = new Bundle();
			// Both strings go under the keys "param1" and "param2"; the target fragment must read
			// them under those keys.
			arguments.putString("param1", param1);
			arguments.putString("param2", param2);
			fragment.setArguments(arguments);
			FragmentManager fm = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction transaction = fm
					.beginTransaction();
			transaction.replace(R.id.baseFrameLayout, fragment);
			transaction.addToBackStack(null);
			shown=false;
			transaction.commit();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	public void hideMenuBar() {
		menuBar.setVisibility(View.GONE);
	}
	public void showMenuBar() {
		menuBar.setVisibility(View.VISIBLE);
	}
	public void hideTransparent() {
		// Does nothing until addTransparent has stored an overlay fragment.
		if (transparentFragment==null)
			return;
		try {
			FragmentManager fm = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction transaction = fm
					.beginTransaction();
			transaction.remove(transparentFragment);
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void addTransparent(Class<TutorialFragment> fragmentClass, final String param1) {
		try {
			android.support.v4.app.Fragment fragment = fragmentClass
					.newInstance();
			transparentFragment = fragment;
			Bundle arguments = new Bundle();
			arguments.putString("param1", param1);
			fragment.setArguments(arguments);
			FragmentManager fm = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction transaction = fm
					.beginTransaction();
			// Added over the current content without the back stack, so back presses remove it
			// through hideTransparent, not by popping.
			transaction.add(R.id.baseFrameLayout, fragment);
			transaction.commit();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	public void finishThenSwitchTo(final Class fragmentClass, final String lessonId) {
		// Pops the current screen first, so the new screen replaces it on the back stack instead
		// of stacking above it.
		BaseActivity.this.finishFragment();
		BaseActivity.this.switchTo(fragmentClass, lessonId);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for request code 10002 go to the last Premium2Fragment opened by switchTo; other
		// results are only logged.
		if (requestCode == 10002) {
			if (lastPremium!=null)
				lastPremium.onActivityResult(requestCode, resultCode, data);
		}
		else {
			System.out.println("requestCode: "+requestCode);
			System.out.println("resultCode: "+resultCode);
			System.out.println("data: "+data);
		}
	}

}
