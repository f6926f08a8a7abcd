/*
 * A welcome screen that sends analytics and push tags, applies the user's saved locale, and opens
 * login when a session already exists. It also stores a device id and registers the install with
 * the server on a background thread by fetching a URL as XML. It then builds a three-page
 * ViewPager with dot indicators that slide in. The static pages array is shared: the adapter fills
 * it as it creates fragments, and the page listener reads it to animate the selected page.
 * Selecting the third page for the first time slides the dots away and reveals a button that opens
 * login.
 */
package pl.telbelor.lang;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mitevex.pushapps.PushManager;
import com.mitevex.pushapps.Tag;

import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import pl.telbelor.lang.fragments.A01_welcome_fragment;
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class A01_welcome extends FragmentActivity
{
	/**
	 * Slots stay null until MyPagerAdapter.getItem creates the fragment for that position. Because
	 * the array is static, it outlives any single activity instance.
	 */
	static A01_welcome_fragment[] pages = new A01_welcome_fragment[4];
	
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
	
	
	
	/**
	 * getCount limits the positions the pager asks for to 0, 1 and 2, and each created fragment is
	 * recorded in pages.
	 */
	public static class MyPagerAdapter extends FragmentPagerAdapter 
	{
		private static int NUM_ITEMS = 3;
		
		public MyPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}
		
		// Returns total number of pages
		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		// Returns the fragment to display for that page
		@Override
		public Fragment getItem(int position) {
			// The slot is reset before the new fragment is stored, so pages holds the fragment
			// most recently built for each position.
			pages[position] = null;
			switch (position) 
			{
			case 0:
				return (pages[position] = A01_welcome_fragment.newInstance(0, "Page # 1"));
			case 1:
				return (pages[position] = A01_welcome_fragment.newInstance(1, "Page # 2"));
			case 2:
				return (pages[position] = A01_welcome_fragment.newInstance(2, "Page # 3"));
				
			case 3:
				return (pages[position] = A01_welcome_fragment.newInstance(3, "Page # 4"));
			default:
				return null;
			}
		}

		// Returns the page title
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are zero-based, so position 0 gives "Page 0", while the fragment itself gets
			// "Page # 1".
			return "Page "+position;
		}
	}
	
	/**
	 * Rounds the density-scaled value to whole pixels, so 45 dp at density 2.0 gives 90 px.
	 */
	private int px(float dp) 
	{
        return Math.round(dpToPx(dp));
    }

    private float dpToPx(float dp){
        return dp * (getResources().getDisplayMetrics().density);
    }

	/**
	 * Decided in onCreate before the registration task starts. It is false when a session id or a
	 * stored device id exists, and it is sent as 1 or 0 in the register URL.
	 */
	boolean firstuse = true;
	
	/**
	 * Fades images[imageIndex] in over 500 ms. When that ends, it recurses on the next index, and
	 * after the last image it restarts at 0 only if forever is true.
	 */
	@SuppressWarnings("unused")
	private void animate(final ImageView imageView, final int images[], final int imageIndex, final boolean forever) 
	{

	    //imageView <-- The View which displays the images
	    //images[] <-- Holds R references to the images to display
	    //imageIndex <-- index of the first image to show in images[]
	    //forever <-- If equals true then after the last image it starts all over again with the first image resulting in an infinite loop.
		
		imageView.setVisibility(android.widget.ImageView.INVISIBLE);
		
	    imageView.setImageResource(images[imageIndex]);
	    
	    Animation fadeIn = new AlphaAnimation(0, 1);
	    fadeIn.setInterpolator(new DecelerateInterpolator());
	    fadeIn.setDuration(500);

	    Animation fadeOut = new AlphaAnimation(1, 0);
	    fadeOut.setInterpolator(new AccelerateInterpolator());
	    if (imageIndex > 0)
	    	fadeOut.setStartOffset(3500);
	    fadeOut.setDuration(500);

	    AnimationSet animation = new AnimationSet(false);
	    animation.addAnimation(fadeIn);
	    animation.setRepeatCount(1);
	    imageView.setAnimation(animation);
	    
	    animation.setAnimationListener(new Animation.AnimationListener() 
	    {
	        public void onAnimationEnd(Animation animation) 
	        {
	            // With three images, index 2 fails 2 > 2, so the chain either stops or wraps back
	            // to 0.
	            if (images.length - 1 > imageIndex) 
	            {
	                animate(imageView, images, imageIndex + 1,forever);
	            } 
	            else
	            {
	                if (forever)
	                {
	                	animate(imageView, images, 0,forever);
	                }
	            }
	        }
	        
	        public void onAnimationRepeat(Animation animation) 
	        {
	        }

	        public void onAnimationStart(Animation animation) 
	        {
	        }
	    });
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lerni_01_welcome);
		
		((KursyApplication)getApplication()).getTracker(KursyApplication.TrackerName.APP_TRACKER).enableAdvertisingIdCollection(true);
		
		AnalyticsEventsModel.reportScreen(this, AnalyticsEventsModel.screen_start_1);
		
		//push 
		PushManager.getInstance(getApplicationContext()).sendTag(null, new Tag(AnalyticsEventsModel.push_entrance_to_the_app, true));
		
		PushManager.getInstance(getApplicationContext()).sendTag(null, new Tag(AnalyticsEventsModel.push_entrance_to_the_app_date, new Date()));
		
		// The country is read before the saved user locale replaces the default below, so it
		// reflects the device setting.
		String country = Locale.getDefault().getCountry();
		System.out.println("LOCALE COUNTRY1: "+country);
		System.out.println("LOCALE lang1: "+Locale.getDefault().getLanguage());
		
		KursyApplication.getInstance().setCountry(country);
		
		//get user language
		String userLocale = KursyApplication.getInstance().getLocale();
		System.out.println("langX1: "+userLocale);
		//push notifications
		PushManager.getInstance(getApplicationContext()).sendTag(null, new Tag(AnalyticsEventsModel.push_interface, AnalyticsEventsModel.convertUserLang(userLocale)));
		
		// An empty saved locale keeps the device locale. Otherwise a value such as "pt_BR" becomes
		// the tag "pt-BR", because forLanguageTag expects hyphens.
		if (userLocale.length() > 0)
		{
			Locale locale = Locale.forLanguageTag(userLocale.replace('_', '-'));
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale; 
	        // Updates the application resources so later resource lookups use the chosen locale.
	        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		
		KursyApplication.getInstance().setCountry(country);
		
		// An existing session id starts the login activity with argument "6" and finishes this
		// one. finish does not return from onCreate, so the setup below still runs.
		if(KursyApplication.getInstance().getSessionId().length() > 0)
		{
			finish();
			Intent loginIntent = new Intent(A01_welcome.this, pl.telbelor.lang.A05_login.class);
			loginIntent.putExtra("argument", "6");
			startActivity(loginIntent);
			finish();	
		}
	
		if(KursyApplication.getInstance().getSessionId().length() > 0)
		{
			if (KursyApplication.getInstance().getDeviceId_2().length() == 0)
			{
				// A device id is generated only when none is stored. If ANDROID_ID is null, three
				// random doubles are joined with underscores, for example "512.3…_40.1…_7000.9…".
				String database_deviceId = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
				if (database_deviceId == null)
				{
					database_deviceId = (Math.random() * 1000)+"_"+(Math.random() * 9999)+"_"+(Math.random() * 8991);
				}
				KursyApplication.getInstance().setDeviceId(database_deviceId);
			}
			
			
			
			firstuse = false;
		}
		else
		{
			// With no session, a stored device id means this is not counted as first use.
			// Otherwise a device id is created and stored, and firstuse stays true.
			if(KursyApplication.getInstance().getDeviceId_2().length() > 0)
			{
				firstuse = false;
			}
			else
			{
				firstuse = true;
				
				String database_deviceId = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
				if (database_deviceId == null)
				{
					database_deviceId = (Math.random() * 1000)+"_"+(Math.random() * 9999)+"_"+(Math.random() * 8991);
				}
				KursyApplication.getInstance().setDeviceId(database_deviceId);
			}
		}
		
		// Builds the install-register URL from the session, firstuse flag, device id, country and
		// install time, and calls it by parsing the response as an XML document. The parsed
		// document is not kept, and any failure is only printed.
		new AsyncTask<Void, Void, Void>() 
        {
        	@Override
        	protected Void doInBackground(Void... params)
        	{
        		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try 
				{
					// The lesson and unit lists are emptied on the worker thread before the
					// request, even if the request then fails.
					KursyApplication.getInstance().lessonsList.clear();
					KursyApplication.getInstance().unitsList.clear();
					
					DocumentBuilder db = dbf.newDocumentBuilder();
					
					
					// Install time in milliseconds since the epoch, looked up for the app's own
					// package name.
					long firstInstallTime = getPackageManager().getPackageInfo("pl.telbelor.lang", 0).firstInstallTime;
					
					
					
					
					String registerUrl = KursyApplication.getInstance().getAddress()+"/kursy123api/installregister/sessionid/"+KursyApplication.getInstance().session+"/firstuse/"+(firstuse ? 1 : 0)+"/deviceid/"+KursyApplication.getInstance().getDeviceId_2()+"/country/"+KursyApplication.getInstance().getCountry()+"/installed/"+firstInstallTime;
					
					
					db.parse(registerUrl);
	
					System.out.println("Register country: "+registerUrl);
					
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				} 

        		
        		return null;
        	}
        }.execute(null, null, null);
		
		ViewPager pager = (ViewPager)findViewById(R.id.lerni_01_wellcome_view_pager);
		
		
		Display display = getWindowManager().getDefaultDisplay();
		
		Point size = new Point();
		display.getSize(size);
		
		int width = size.x;
		
		final LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
		
		System.out.println(width);
		
		
		
		// A negative margin lets neighbouring pages show at the edges. It is limited to whichever
		// is smaller in size, 45 dp or one eighth of the width: at density 2 a 480 px width gives
		// max(-90, -60) = -60.
		pager.setPageMargin(Math.max(-px(45), -width / 8));
		
		
		pager.setHorizontalFadingEdgeEnabled(true);
		pager.setFadingEdgeLength(0);
		
		// With only three pages, a limit of 3 keeps every page created while the user swipes.
		pager.setOffscreenPageLimit(3);
		
		Button button = (Button)findViewById(R.id.buttonChoose);
		
		// Each dot view lerni_01_point1 to lerni_01_point3 is found by reflection on the R.id
		// field name. Each starts 200 px down and springs up, with delays of 1200, 1500 and 1800
		// ms. A failed field lookup ends the loop.
		for (int i=1;i<=3;i++)
		{

			try 
			{
				ImageView imageView = (ImageView)findViewById(R.id.class.getDeclaredField("lerni_01_point"+i).getInt(null));
				
				// setTranslationY is missing on older platform versions
				try
				{
					imageView.setTranslationY(200);
				}
				catch (NoSuchMethodError e)
				{
				}
				
				try
				{
					AnimatorSet set = new AnimatorSet();
					set.play(ObjectAnimator.ofFloat(imageView, View.TRANSLATION_Y, 200, 0));
					set.setDuration(600);
					set.setInterpolator(new OvershootInterpolator());
					set.setStartDelay(900+i*300);
					set.start();
				}
				catch (NoSuchFieldError e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
				}
			} 
			catch (IllegalArgumentException e) {
				e.printStackTrace();
				break;
			} 
			catch (IllegalAccessException e) {
				e.printStackTrace();
				break;
			} 
			catch (NoSuchFieldException e) {
				e.printStackTrace();
				break;
			}
		}
		
		// activeDot is the dot highlighted last, and is -1 before any selection. firsttime makes
		// the exit animation for the third page run once.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			int activeDot = -1;
			boolean firsttime = true;
			
			@Override
			public void onPageSelected(int position) 
			{
				System.out.println("selected: "+position);
				
				// Positions 0, 1 and 2 report screen_start_1, screen_start_2 and screen_start_3.
				if (position == 0)
				{
					AnalyticsEventsModel.reportScreen(A01_welcome.this, AnalyticsEventsModel.screen_start_1);
				}
				else
					if (position == 1)
					{
						AnalyticsEventsModel.reportScreen(A01_welcome.this, AnalyticsEventsModel.screen_start_2);
					}
				else
					if (position == 2)
					{
						AnalyticsEventsModel.reportScreen(A01_welcome.this, AnalyticsEventsModel.screen_start_3);
					}
				
				try 
				{
					// The slot is null if the adapter has not yet built a fragment for this
					// position.
					if (pages[position] != null)
					{
						pages[position].animateIt(position);
					}
					
					for (int i=1;i<=3;i++)
					{
						ImageView imageView = (ImageView)findViewById(R.id.class.getDeclaredField("lerni_01_point"+i).getInt(null));
						
						// The dot that was active fades from the active drawable to the normal one
						// over 500 ms. Every other dot is set straight to normal before the check
						// below.
						if (activeDot == i)
						{
							Resources res = getResources();
							TransitionDrawable drawable = new TransitionDrawable(new Drawable[]
							        { 
										res.getDrawable(R.drawable.lerni_01_nav_active),
										res.getDrawable(R.drawable.lerni_01_nav)
							        });
							imageView.setImageDrawable(drawable);
							drawable.startTransition(500);
						}
						else
						{
							imageView.setImageResource(R.drawable.lerni_01_nav);	
						}
						
						// Dot i belongs to page i-1. It fades to active and becomes activeDot.
						if (i == position+1)
						{
							Resources res = getResources();
							TransitionDrawable drawable = new TransitionDrawable(new Drawable[]
							        { 
										res.getDrawable(R.drawable.lerni_01_nav),
										res.getDrawable(R.drawable.lerni_01_nav_active)
							        });
							imageView.setImageDrawable(drawable);
							drawable.startTransition(500);
							activeDot = i;
						}
						
						// Runs the first time position 2 is selected. Dots 1 to 4 drop 100 px,
						// with delays of 300, 600, 900 and 1200 ms.
						if (position+1 == 3 && firsttime)
						{
							firsttime = false;
							for (int dot=1;dot<=4;dot++)
							{
								imageView = (ImageView)findViewById(R.id.class.getDeclaredField("lerni_01_point"+dot).getInt(null));
								
								AnimatorSet set = new AnimatorSet();
								set.play(ObjectAnimator.ofFloat(imageView, View.TRANSLATION_Y, 0, 100));
								set.setDuration(700);
								set.setInterpolator(new OvershootInterpolator());
								set.setStartDelay(0+dot*300);
								
								// Only dot 3 gets the listener. About 1600 ms after selection (900
								// ms delay plus 700 ms duration), it hides the sub-layout and
								// springs in the button.
								if (dot == 3)
								{
									set.addListener(new AnimatorListenerAdapter() {
									    @Override
									    public void onAnimationEnd(Animator animation) 
									    {
									    	View v = findViewById(R.id.button);
									    	
									    	findViewById(R.id.lerni_01_wellcome_ll_sub).setVisibility(View.GONE);
											
									    	
											((Button)v).setOnClickListener(new View.OnClickListener() 
											{
												@Override
												public void onClick(View v) {
													// Unlike the session-based path in onCreate, this
													// intent carries no "argument" extra.
													Intent loginIntent = new Intent(A01_welcome.this, pl.telbelor.lang.A05_login.class);
													startActivity(loginIntent);
												}
											});
											
											v.setVisibility(View.VISIBLE);
											
											AnimatorSet set = new AnimatorSet();
											set.play(ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 200, 0));
											set.setDuration(500);
											set.setInterpolator(new OvershootInterpolator());
											set.start();
									    }

									    @Override
									    public void onAnimationCancel(Animator animation) {}
									});
								}
								
								set.start();
							}
						}
					}
				}
				catch (IllegalArgumentException e) 
				{
					e.printStackTrace();
				} 
				catch (IllegalAccessException e) 
				{
					e.printStackTrace();
				} 
				catch (NoSuchFieldException e) 
				{
					e.printStackTrace();
				} 
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		

		
		// The adapter is set after the listener is attached.
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning false means no options menu is shown.
		return false;
	}

}
