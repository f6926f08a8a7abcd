/*
 * Shows a start screen with a four-slide carousel and two buttons that both open the language
 * chooser, one tagged "activation" and one "login". onCreate first decides from the stored session
 * and device id whether this is a first use, storing a device id when one is needed, then starts a
 * background request that reports the installation to the server. It then builds the layout,
 * applies a font, and wires two overlay views for swipes (through onTouch) and for taps that step
 * the slide index point forward or back. When a session already exists it opens A05_login and
 * finishes.
 */
package pl.telbelor.lang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import pl.telbelor.lang.helpers.Player;

public class LoginActivationActivity extends Activity  implements OnTouchListener{

	/**
	 * Touch coordinates kept between ACTION_DOWN and ACTION_UP so onTouch can measure the swipe.
	 */
	private float downX, downY, upX, upY;
	
	/**
	 * Minimum horizontal travel for a gesture to count as a swipe, in the pixel units that
	 * MotionEvent.getX returns.
	 */
	static final int MIN_DISTANCE = 100;
	static final String logTag = "ActivitySwipeDetector";
	
	/**
	 * Walks the view tree depth first and sets the typeface on every TextView it finds, Buttons
	 * included since they extend TextView; a null container or font does nothing.
	 */
	public static final void setAppFont(ViewGroup container, Typeface font) {
	    if (container == null || font == null) return;

	    final int count = container.getChildCount();

	    // Loop through all of the children.
	    for (int i = 0; i < count; ++i) {
	        final View child = container.getChildAt(i);
	        if (child instanceof TextView) {
	            // Set the font if it is a TextView.
	            ((TextView) child).setTypeface(font);
	        }
	        
	        else if (child instanceof ViewGroup) {
	            // Recursively attempt another ViewGroup.
	            setAppFont((ViewGroup) child, font);
	        }
	    }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		 // Replaces the stored intent so later getIntent calls see the newest intent rather than
		 // the one that created the activity.
		 setIntent(intent);
	}
	/**
	 * The finger moved leftward, so this advances to the next slide by reusing view2's click
	 * handler.
	 */
	public void onRightToLeftSwipe() {
		view2.performClick();
	}

	/**
	 * The finger moved rightward, so this goes back a slide through view1's click handler.
	 */
	public void onLeftToRightSwipe() {
		view1.performClick();
	}

	/**
	 * Vertical swipe hooks that onTouch never calls.
	 */
	public void onTopToBottomSwipe() {
	}

	public void onBottomToTopSwipe() {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Only horizontal travel is judged. Example: down at x=300 and up at x=150 gives deltaX 150,
	 * which is over 100 and positive, so the next slide is shown and the event is consumed; down
	 * at 300 and up at 250 gives 50, and the method returns false.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();
			// Returning false leaves the press to the view's own handling, so its click listener
			// still works for taps.
			return false;
		}
		case MotionEvent.ACTION_UP: {
			upX = event.getX();
			upY = event.getY();

			float deltaX = downX - upX;

			// swipe horizontal?
			if (Math.abs(deltaX) > MIN_DISTANCE) {
				// left or right
				if (deltaX < 0) {
					this.onLeftToRightSwipe();
					return true;
				}
				if (deltaX > 0) {
					this.onRightToLeftSwipe();
					return true;
				}
			}
			// Short or mostly vertical moves are not consumed, so the view can treat them as a
			// normal click.
			return false;
		}
		}
		return false;
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		String appId = getResources().getString(R.string.app_id);
		// Initialises the Facebook SDK with the application context each time the activity
		// resumes.
		FacebookSdk.sdkInitialize(getApplicationContext());
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	View view1;
	View view2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the activity from showing an options menu.
		return false;
	}
	/**
	 * Index of the slide on view, kept in the range 0 to 3 by the two click handlers.
	 */
	int point = 0;
	ImageSwitcher imageView1;
	/**
	 * The five indicator dots: the active one is orange and the rest are grey.
	 */
	ArrayList<ImageView> list;
	TextView mainText;
	TextView mainHeader;
	ImageView point1,point2,point3,point4,point5; 
	/**
	 * Header, body text and image for each slide are added in the same order, so one index selects
	 * a matching set.
	 */
	ArrayList<String> listHeaders;
	ArrayList<String> listText;
	ArrayList<Integer> listImg;
	boolean firstUse = true;
	/**
	 * Sent to the server as 1 or 0; it is cleared whenever a session or a stored device id exists.
	 */
	boolean firstuse = true;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// A stored session marks a returning user; a device id is saved only if none is stored
		// yet.
		if(KursyApplication.getInstance().getSessionId().length()>0)
		{
			
			if(KursyApplication.getInstance().getDeviceId_2().length()==0)
			{
				String android_id = Secure.getString(getContentResolver(),
                        Secure.ANDROID_ID); 
				if(android_id==null)
					android_id=""+((Math.random()*1000))+"_"+((Math.random()*9999))+"_"+((Math.random()*8991));
				KursyApplication.getInstance().setDeviceId(android_id);
			}
			firstuse = false;
		}
		else if(KursyApplication.getInstance().getDeviceId_2().length()>0)
		{
			firstuse = false;
		}
		else
		{firstuse = true;
		
		// With no session and no stored device id this is a first use, so a fresh device id is
		// stored before the background request is started.
		String android_id = Secure.getString(getContentResolver(),
                Secure.ANDROID_ID); 
		if(android_id==null)
			android_id=""+((Math.random()*1000))+"_"+((Math.random()*9999))+"_"+((Math.random()*8991));
		
		KursyApplication.getInstance().setDeviceId(android_id);
		}
			
		// Registers the installation with the server
		class LoadData extends AsyncTask<Void, Void, Void>{

			@Override
			protected Void doInBackground(Void... params) {

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// parser does not support the feature; keep its defaults
				}
				try {

					// Empties the cached lessons and units lists before reporting the
					// installation.
					KursyApplication.getInstance().lessonsList.clear();
					KursyApplication.getInstance().unitsList.clear();

					DocumentBuilder db = dbf.newDocumentBuilder();
					// The URL carries the session, the first-use flag as 1 or 0 and the device id
					// as path segments; the parsed reply is discarded, so only the request itself
					// matters.
					String registerUrl = KursyApplication.getInstance().getAddress()+"/kursy123api/installregister/sessionid/"+KursyApplication.getInstance().session+"/firstuse/"+(firstuse?1:0)+"/deviceid/"+KursyApplication.getInstance().getDeviceId_2();// download data
					db.parse(registerUrl);
				} catch (Exception e) {
					// Any network or parse failure is only printed, and the screen carries on.
					e.printStackTrace();
				}
				return null;
			}

		}
		// Runs the registration off the main thread while the layout below is built.
		new LoadData().execute(null,null,null);
		setContentView(R.layout.activity_login_activation);
		Typeface tf = Typeface.createFromAsset(getAssets(),
                "fonts/RobotoCondensed-Regular.ttf");
		// The font is applied from the root view so every text view in the window gets it.
		ViewGroup vg = (ViewGroup)findViewById(android.R.id.content).getRootView();
		YourLanguageChooserActivity.setAppFont(vg, tf);
		// view1 and view2 are the tap and swipe zones, and both route their touches to onTouch.
		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);
		view1.setOnTouchListener(this);
		view2.setOnTouchListener(this);
		
		// Moves forward one slide, wrapping from 3 back to 0.
		view2.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	
            	{
            	point++;
            	
            	if(point>3)
            	{
            		point = 0;
            	}
            	// Greys every dot except the current one; dot 4 always ends up grey because point
            	// never reaches 4.
            	if(point!=0)
            		list.get(0).setImageResource(R.drawable.loading_gray);
            	if(point!=1)
            		list.get(1).setImageResource(R.drawable.loading_gray);
            	if(point!=2)
            		list.get(2).setImageResource(R.drawable.loading_gray);
            	if(point!=3)
            		list.get(3).setImageResource(R.drawable.loading_gray);
            	if(point!=4)
            		list.get(4).setImageResource(R.drawable.loading_gray);
            	list.get(point).setImageResource(R.drawable.loading_orange);
            		
            		mainText.setText(listText.get(point));
            		mainHeader.setText(listHeaders.get(point));
            		imageView1.setImageResource(listImg.get(point));
            	System.out.println("nowa animacja");
            	}
            }
        });
		
		view1.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	
            	{
            	point--;
            	
            	// Stepping back from 0 wraps to the last slide, 3.
            	if(point<0)
            	{
            		point = 3;
            	}
            	if(point!=0)
            		list.get(0).setImageResource(R.drawable.loading_gray);
            	if(point!=1)
            		list.get(1).setImageResource(R.drawable.loading_gray);
            	if(point!=2)
            		list.get(2).setImageResource(R.drawable.loading_gray);
            	if(point!=3)
            		list.get(3).setImageResource(R.drawable.loading_gray);
            	if(point!=4)
            		list.get(4).setImageResource(R.drawable.loading_gray);
            	list.get(point).setImageResource(R.drawable.loading_orange);
            		
            		mainText.setText(listText.get(point));
            		mainHeader.setText(listHeaders.get(point));
            		// Slide animations are set only here, and the switcher keeps them, so later
            		// forward steps reuse them.
            		imageView1.setInAnimation(AnimationUtils.loadAnimation(LoginActivationActivity.this, android.R.anim.slide_in_left));
            		imageView1.setOutAnimation(AnimationUtils.loadAnimation(LoginActivationActivity.this, android.R.anim.slide_out_right));
            		imageView1.setImageResource(listImg.get(point));
            	}
            }
        });

		// These lookups run after the listeners are attached, which works because the listeners
		// read the fields only when clicked, by which time they are set.
		mainText = (TextView) findViewById(R.id.mainText);
		mainHeader = (TextView) findViewById(R.id.mainHeader);
		imageView1 = (ImageSwitcher) findViewById(R.id.imageView1);
		point1 = (ImageView) findViewById(R.id.point1);
		point2 = (ImageView) findViewById(R.id.point2);
		point3 = (ImageView) findViewById(R.id.point3);
		point4 = (ImageView) findViewById(R.id.point4);
		point5 = (ImageView) findViewById(R.id.point5);
		list = new ArrayList<ImageView>(5);
		
		list.add(point1);
		list.add(point2);
		list.add(point3);
		list.add(point4);
		list.add(point5);
		
		listHeaders = new ArrayList<String>(5);
		listText = new ArrayList<String>(5);
		listImg = new ArrayList<Integer>(5);
		
		listHeaders.add(getResources().getString(R.string.lernitext4));
		listHeaders.add(getResources().getString(R.string.lernitext5));
		listHeaders.add(getResources().getString(R.string.lernitext6));
		listHeaders.add(getResources().getString(R.string.lernitext7));
		
		listText.add(getResources().getString(R.string.a48));
		listText.add(getResources().getString(R.string.a49));
		listText.add(getResources().getString(R.string.a50));
		listText.add(getResources().getString(R.string.a50));
		
		listImg.add(R.drawable.lerni_new);
		listImg.add(R.drawable.filmy);
		listImg.add(R.drawable.slowka);
		listImg.add(R.drawable.puchar);
		
		
		Button activation = (Button)findViewById(R.id.loginActivationActivation);
		Button login = (Button)findViewById(R.id.loginActivationLogin);
		
		
		// An existing session skips this screen: A05_login opens with argument "6" and this
		// activity finishes, while the button listeners below are still attached.
		if(KursyApplication.getInstance().getSessionId().length()>0)
		{
			startActivity(new Intent(LoginActivationActivity.this,A05_login.class).putExtra("argument", "6"));
			finish();
		}
		// Both buttons play a click sound and open NewLanguageChooserActivity, and they differ
		// only in the "type" extra.
		activation.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Player.playAsset("click.wav", LoginActivationActivity.this);
				Intent i = new Intent(LoginActivationActivity.this,NewLanguageChooserActivity.class);
				i.putExtra("type", "activation");
				startActivity(i);
			}
		});
		login.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Player.playAsset("click.wav", LoginActivationActivity.this);
				Intent i = new Intent(LoginActivationActivity.this,NewLanguageChooserActivity.class);
				i.putExtra("type", "login");
				
				startActivity(i);
		}
		});


	}
}
