/*
 * Drives a multi-step onboarding flow in which each instance inflates one slide chosen by its page
 * number: language choice, a sign-in menu, email login, email registration, confirmation screens,
 * a trial-lesson level picker, a trial-lesson pager and a lost-password form. Each created slide
 * view is stored in the static views array, so any instance can animate another page's slide by
 * index. Moving between slides is done by rotating and sliding the current view off-screen while
 * scaling the next one in. Login and registration send a blocking HTTP request on a worker thread
 * and parse the XML reply. They post every UI change back with runOnUiThread, store the session in
 * KursyApplication, and rebuild pages 3, 2, 1 and 0 in the activity's container.
 */
package pl.telbelor.lang.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mitevex.pushapps.PushManager;
import com.mitevex.pushapps.Tag;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.LanguageChooserActivity;
import pl.telbelor.lang.PlayAktywacjaActivity;
import pl.telbelor.lang.R;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.ConnectionDetector;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.QueryListener;
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class A05_login_fragment extends Fragment{

	/**
	 * Screen size in pixels, filled at the start of onCreateView; measuredHeight sets the vertical
	 * offset that page 1 starts from and that page 0's transition animates away.
	 */
	int measuredWidth = 0;
	int measuredHeight = 0;
	 // slide views indexed by page number, shared between the fragment instances
	 static View[] views = new View[10];
	 /**
	  * Activity captured in onCreateView; ChooseLanguagePagerAdapter reads it through the outer
	  * instance to get a LayoutInflater, so the adapter only works after onCreateView has run.
	  */
	 private Context context;
	 /**
	  * Converts density-independent units to pixels by scaling with the display density and
	  * rounding, e.g. 45 dp at density 1.5 gives 67.5, rounded to 68.
	  */
	 private int px(float dps) {
	      return Math.round(getResources().getDisplayMetrics().density * dps);
	 }
	  /**
	   * Sets page and title directly on the new instance, because onCreateView and onResume read
	   * those fields. The same values also go into the arguments bundle under "someInt" and
	   * "someTitle".
	   */
	  public static A05_login_fragment newInstance(int page, String title) { 
		  A05_login_fragment fragmentFirst = new A05_login_fragment();
		    Bundle args = new Bundle();
		    fragmentFirst.page = page;
		    fragmentFirst.title = title;
		    args.putInt("someInt", page);
		    args.putString("someTitle", title);
		    fragmentFirst.setArguments(args);
		    return fragmentFirst;
	  }
	  /**
	   * For the trial-lesson page (7) only, moves the lesson pager back to the step saved as
	   * "solvedTutorial" in the "TutorialLesson" preferences, defaulting to 0, so returning to the
	   * fragment resumes where the user left off.
	   */
	  @Override
	  public void onResume() {
			
			if (page == 7) {
				SharedPreferences settings;  
				settings = getActivity().getApplicationContext().getSharedPreferences("TutorialLesson", Context.MODE_PRIVATE); 
				int solved = settings.getInt("solvedTutorial", 0);
				viewPagerTestLesson.setCurrentItem(solved);
			}
			 super.onResume();
	  }
	  /**
	   * Static holder for the lesson fragments that MyPagerAdapter.getItem creates, indexed by
	   * pager position.
	   */
	  static A10_lesson_fragment[] pages = new A10_lesson_fragment[4];
	 
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState); 
	    }
	    /**
	     * Index of the language currently shown in page 0's language pager; the choose button maps
	     * it to a locale and course code, and it must stay within 0 to 4 to match the adapter's
	     * five entries.
	     */
	    public  int selectedLanguage;
	    public int page;
	    public String title;
	    /**
	     * Set only when page 7 is built; onResume dereferences it for page 7, so it relies on
	     * onCreateView having already run.
	     */
	    ViewPager viewPagerTestLesson;
	    
	    
	    
	    
	    /**
	     * Builds the slide for this fragment's page.
	     */
	    @Override
	    public View onCreateView(
	            LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState)  {
	    	// Stored before the switch because the language adapter inflates its items through
	    	// this context.
	    	this.context = 	this.getActivity();
	    	Point size = new Point();
	        // getSize needs API 13 or newer; older devices fall back to the deprecated Display
	        // width and height getters, which give the same pixel size.
	        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
	        {
	            WindowManager w = getActivity().getWindowManager();
	            w.getDefaultDisplay().getSize(size);
	            measuredWidth = size.x;
	            measuredHeight = size.y;
	        }
	        else
	        {
	            Display d = getActivity().getWindowManager().getDefaultDisplay();
	            measuredWidth = d.getWidth();
	            measuredHeight = d.getHeight();
	        }
	        
	        
	        
	        View v;
	        // Picks the layout and behaviour by page number; page 4 and any number without a case
	        // fall to the default language-choice layout with no listeners attached.
	        switch (page) {
			case 0:
				v = inflater.inflate(R.layout.lerni_05_fragment_slide1, container, false);
				View imageView1;
				View imageView2;
				View imageView3;
				View textView1;
				final View main = v;
				AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Choose_lang);
				// The slide and its children start at scale 0, so nothing is visible or tappable
				// until the intro animations scale them up.
				v.setScaleX(0.0f);
				v.setScaleY(0.0f);
				imageView1 = v.findViewById(R.id.button1);
				textView1 = v.findViewById(R.id.TextView01);
				imageView2 = v.findViewById(R.id.imageView2);
				imageView3 = v.findViewById(R.id.ImageView01);
				textView1.setScaleX(0.0f);
				textView1.setScaleY(0.0f);
				imageView2.setScaleX(0.0f);
				imageView2.setScaleY(0.0f);
				imageView3.setScaleX(0.0f);
				imageView3.setScaleY(0.0f);
				imageView1.setScaleX(0.0f);
				imageView1.setScaleY(0.0f);
				// Horizontal pager of the five language cards; widthT is measured here the same
				// way as for the lesson pager in page 7.
				ViewPager vp = (ViewPager)v.findViewById(R.id.ViewPagerChooseLanguage);
				Display d = getActivity().getWindowManager().getDefaultDisplay();
				Point sizeT = new Point();
				int widthT;
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				{
					d.getSize(sizeT);
				    widthT = sizeT.x;
				}
				else
				{
				    widthT = d.getWidth();
				}
 
				vp.setHorizontalFadingEdgeEnabled(true);
				vp.setFadingEdgeLength(0);
				final View arrowLeft = v.findViewById(R.id.imageView2); 
				final View arrowRight = v.findViewById(R.id.ImageView01);
				final View button1 = v.findViewById(R.id.button1);
					// The pager opens on position 0, so there is nothing to the left and the left
					// arrow starts hidden.
					arrowLeft.setVisibility(View.GONE);
					vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					    int lastY = -1;
					    boolean firsttime = true;
					    @Override
					    public void  onPageScrollStateChanged(int state) {
					    }
					    @Override
					    public void  onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					    }
						// Records the chosen index and shows each arrow only when there is a card
						// in that direction: position 0 hides the left arrow, position 4 hides the
						// right, e.g. position 2 shows both.
						@Override
						public void onPageSelected(final int position) {
							System.out.println(position);
							selectedLanguage = position;
							if (selectedLanguage == 0) {
								arrowLeft.setVisibility(View.GONE);
							}
							else
								arrowLeft.setVisibility(View.VISIBLE);
							if (selectedLanguage == 4) {
								arrowRight.setVisibility(View.GONE);
							}
							else
								arrowRight.setVisibility(View.VISIBLE);
						}
					});
					vp.setAdapter(new ChooseLanguagePagerAdapter());
					// Intro for the whole slide: scales from 0 to 1 together on both axes,
					// configured further below with a 100 ms delay, 1000 ms duration and
					// overshoot.
					final AnimatorSet as = new AnimatorSet();
			        as.play(ObjectAnimator.ofFloat(v, View.SCALE_X, 0f, 1f))
		            .with(ObjectAnimator.ofFloat(v, View.SCALE_Y, 0f, 1f));
			        as.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// The choose button gets its click handler only once the intro has
							// ended, so a tap during the intro does nothing.
							button1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									final String langName;
									// Maps the pager index to the app-wide locale, a one-letter
									// course code and a name for the push tag, e.g. index 2 gives
									// "es-ES", course "H" and "spanish"; the course code later
									// goes into the login and registration URLs.
									switch (selectedLanguage) {
									case 0:
										KursyApplication.getInstance().lang  = "en-US";
										KursyApplication.getInstance().course  = "A";
										langName = "english";
										break;
									case 1:
										KursyApplication.getInstance().lang = "de-DE";
										KursyApplication.getInstance().course  = "N";
										langName = "german";
										break;
									case 2:
										KursyApplication.getInstance().lang = "es-ES";
										KursyApplication.getInstance().course  = "H";
										langName = "spanish";
										break;
									case 3:
										KursyApplication.getInstance().lang = "fr-FR";
										KursyApplication.getInstance().course  = "F";
										langName = "french";
										break;
									case 4:
										KursyApplication.getInstance().lang = "it-IT";
										KursyApplication.getInstance().course  = "W";
										langName = "italian";
										break;
									// Any index outside 0 to 4 falls back to the same values as
									// index 0.
									default:
										KursyApplication.getInstance().lang = "en-US";
										KursyApplication.getInstance().course  = "A";
										langName = "english";
										break;
									}
									// Tags the push registration with the chosen language name
									// before moving on.
									PushManager pushManager = PushManager.getInstance(getActivity().getApplicationContext());
									pushManager.sendTag(null, new Tag(AnalyticsEventsModel.push_product, langName));
									// A non-empty session id means the user is already logged in,
									// so the activity is restarted with argument "6"; the
									// transition animation below still runs.
									if (KursyApplication.getInstance().getSessionId().length() > 0) {
										Intent myIntent = new Intent(getActivity(), A05_login.class);
									    myIntent.putExtra("argument", "6");
									    getActivity().startActivity(myIntent);
									}
									// Rotates this slide by -90 degrees while sliding it 1900 px
									// left over 500 ms. At the same time it brings page 1's slide
									// from the exact offset, 0.9 scale and 0.7 alpha that page 1
									// was given at creation up to its resting state, so views[1]
									// must already exist.
									AnimatorSet as = new AnimatorSet();
									as.play(ObjectAnimator.ofFloat(main, View.ROTATION, 0, -90f))
								    .with(ObjectAnimator.ofFloat(main, View.TRANSLATION_X, 0, -1900f))
								    .with(ObjectAnimator.ofFloat(views[1], View.TRANSLATION_Y, measuredHeight*-0.05f, 0f))
									.with(ObjectAnimator.ofFloat(views[1], View.SCALE_X, 0.9f, 1f))
									.with(ObjectAnimator.ofFloat(views[1], View.SCALE_Y, 0.9f, 1f))
									.with(ObjectAnimator.ofFloat(views[1], View.ALPHA, 0.7f, 1f));
								as.setDuration(500);             
								as.setInterpolator(new AccelerateInterpolator());
								as.addListener(new AnimatorListenerAdapter() {

								    @Override
								    public void onAnimationEnd(Animator anim) {
								        // After the transition the handlers for page 1's buttons
								        // are attached here, since page 1's own onCreateView only
								        // lays out and scales its views.
								        final View imageView13 = views[1].findViewById(R.id.imageView1);
								        final View button2 = views[1].findViewById(R.id.button1);
								        final View button5 = views[1].findViewById(R.id.Button02);
								        final View textView15 = views[1].findViewById(R.id.textView1);
								        AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_log_1);
								        // Sets the sign-in channel and opens
								        // LanguageChooserActivity with "selected" set to "1" and
								        // "action" set to "login"; this path leaves the email
								        // slides alone.
								        button2.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												KursyApplication.getInstance().channel = "facebook";
								            	Intent myIntent = new Intent(getActivity(), LanguageChooserActivity.class);
												myIntent.putExtra("selected", "1");
												myIntent.putExtra("action", "login");
												getActivity().startActivity(myIntent);
											}
										});
								        // Swaps the sign-in menu for the registration slide
								        // (views[3]) and sets the activity's header text; pages 0
								        // to 2 are hidden only after the 500 ms swap ends, so they
								        // stay on screen while it runs.
								        textView15.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_log_3);
												AnimatorSet as = new AnimatorSet();
												as.play(ObjectAnimator.ofFloat(views[1], View.ROTATION, 0, -90f))
											    .with(ObjectAnimator.ofFloat(views[1], View.TRANSLATION_X, 0, -1900f))
												.with(ObjectAnimator.ofFloat(views[3], View.SCALE_X, 0f, 1f))
												.with(ObjectAnimator.ofFloat(views[3], View.SCALE_Y, 0f, 1f)); 
												((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_27));	
												as.setDuration(500);             
												as.setInterpolator(new AccelerateInterpolator());
												as.addListener(new AnimatorListenerAdapter() {
												    @Override
												    public void onAnimationEnd(Animator anim) {
												    	 views[0].setVisibility(View.GONE);
												    	 views[1].setVisibility(View.GONE);
												    	 views[2].setVisibility(View.GONE);
												    }
												});
												as.start();
											}
										});
								        final View button4 = views[1].findViewById(R.id.Button01);
								        
								        // Swaps the sign-in menu for the email login slide
								        // (views[2]) with the same rotate-and-slide motion; unlike
								        // the registration path, nothing is hidden when it ends.
								        button4.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_log_2);
												
												AnimatorSet as = new AnimatorSet();
												as.play(ObjectAnimator.ofFloat(views[1], View.ROTATION, 0, -90f))
											    .with(ObjectAnimator.ofFloat(views[1], View.TRANSLATION_X, 0, -1900f))
												.with(ObjectAnimator.ofFloat(views[2], View.SCALE_X, 0f, 1f))
												.with(ObjectAnimator.ofFloat(views[2], View.SCALE_Y, 0f, 1f)); 
													
												as.setDuration(500);             
												as.setInterpolator(new AccelerateInterpolator());
												as.addListener(new AnimatorListenerAdapter() {
												    @Override
												    public void onAnimationEnd(Animator anim) {
												    }
												});
												as.start();
											}
										});
								        
								        // Each pair of animators scales one control on both axes
								        // together. The before chain plays the logo, then the two
								        // upper buttons, then the text link and finally the second
								        // button one after another, so the menu fills in step by
								        // step.
								        AnimatorSet as = new AnimatorSet();
										ObjectAnimator as1 = ObjectAnimator.ofFloat(imageView13, View.SCALE_X, 0f, 1f);
										ObjectAnimator as2 = ObjectAnimator.ofFloat(imageView13, View.SCALE_Y, 0f, 1f);
										ObjectAnimator as3 = ObjectAnimator.ofFloat(button2, View.SCALE_X, 0f, 1f);
										ObjectAnimator as4 = ObjectAnimator.ofFloat(button2, View.SCALE_Y, 0f, 1f);
										ObjectAnimator as5 = ObjectAnimator.ofFloat(button5, View.SCALE_X, 0f, 1f);
										ObjectAnimator as6 = ObjectAnimator.ofFloat(button5, View.SCALE_Y, 0f, 1f);
										ObjectAnimator as7 = ObjectAnimator.ofFloat(button4, View.SCALE_X, 0f, 1f);
										ObjectAnimator as8 = ObjectAnimator.ofFloat(button4, View.SCALE_Y, 0f, 1f);
										ObjectAnimator as9 = ObjectAnimator.ofFloat(textView15, View.SCALE_X, 0f, 1f);
										ObjectAnimator as10 = ObjectAnimator.ofFloat(textView15, View.SCALE_Y, 0f, 1f);
										as.play(as1).with(as2);
										as.play(as3).with(as4);
										as.play(as5).with(as6);
										as.play(as9).with(as10);
										as.play(as7).with(as8);
										as.setInterpolator(new OvershootInterpolator());
										as.play(as1).before(as3);
										as.play(as3).before(as5);
										as.play(as5).before(as9);
										as.play(as9).before(as7);
										as.start();
								    }
								});
								// Starting the set is wrapped so that any exception is only
								// printed and does not abort the click handler.
								try {
									as.start();
								} catch (Exception e) {
									e.printStackTrace();
								}
									
									
								};
							});
							// These three sets start together with durations of 500, 1200 and 1900
							// ms, so the text and left arrow settle first, then the right arrow,
							// then the choose button.
							AnimatorSet as1 = new AnimatorSet();
					        as1.play(ObjectAnimator.ofFloat(textView1, View.SCALE_X, 0f, 1f))
				            .with(ObjectAnimator.ofFloat(textView1, View.SCALE_Y, 0f, 1f))
				            .with(ObjectAnimator.ofFloat(arrowLeft, View.SCALE_X, 0f, 1f))
				            .with(ObjectAnimator.ofFloat(arrowLeft, View.SCALE_Y, 0f, 1f));
					        as1.setDuration(500);  
					        as1.setInterpolator(new OvershootInterpolator());
					        as1.start();
					        AnimatorSet as3 = new AnimatorSet();
					        as3.play(ObjectAnimator.ofFloat(arrowRight, View.SCALE_X, 0f, 1f))
					           .with(ObjectAnimator.ofFloat(arrowRight, View.SCALE_Y, 0f, 1f));
					        as3.setDuration(1200);  
					        as3.setInterpolator(new OvershootInterpolator());
					        as3.start();
					        
					        AnimatorSet as2 = new AnimatorSet();
					        as2.play(ObjectAnimator.ofFloat(button1, View.SCALE_X, 0f, 1f))
				            .with(ObjectAnimator.ofFloat(button1, View.SCALE_Y, 0f, 1f));
					        as2.setDuration(1900);  
					        as2.setInterpolator(new OvershootInterpolator());
					        as2.start();
						}


					});
			        // Interpolator, duration and delay are set after the listener is added but
			        // before start, which is all the AnimatorSet needs.
			        as.setInterpolator(new OvershootInterpolator());
			        as.setDuration(1000);  
			        as.setStartDelay(100);
			        as.start();
					break;

			// Sign-in menu slide: it is placed 5% of the screen height higher (e.g. -96 px on a
			// 1920 px screen), faded to 0.7 and scaled to 0. Page 0's transition animates away
			// exactly these starting values.
			case 1:
				v = inflater.inflate(R.layout.lerni_05_fragment_slide2, container, false);
				v.getHeight();
				v.setTranslationY(measuredHeight*-0.05f);
				v.setAlpha(0.7f);
				v.setScaleX(0.0f);
				v.setScaleY(0.0f);
				imageView1 = v.findViewById(R.id.imageView1);
				View facebookButton = v.findViewById(R.id.button1);
				View button2 = v.findViewById(R.id.Button02);
				View button3 = v.findViewById(R.id.Button01);
				View textView2 = v.findViewById(R.id.textView1);
				TextView textView3 = (TextView)v.findViewById(R.id.Button01);
				// Underlines the text of Button01, the same view kept as button3.
				textView3.setPaintFlags(textView3.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				imageView1.setScaleX(0.0f);
				imageView1.setScaleY(0.0f);
				facebookButton.setScaleX(0.0f);
				facebookButton.setScaleY(0.0f);
				button2.setScaleX(0.0f);
				button2.setScaleY(0.0f);
				button3.setScaleX(0.0f);
				button3.setScaleY(0.0f);
				textView2.setScaleX(0.0f);
				textView2.setScaleY(0.0f);
 
				// Grows the slide only to 0.9, with a 600 ms delay, so it looks like a smaller
				// card behind page 0 until page 0's transition scales it to 1.
				AnimatorSet as11 = new AnimatorSet();
		        as11.play(ObjectAnimator.ofFloat(v, View.SCALE_X, 0f, 0.9f))
	            .with(ObjectAnimator.ofFloat(v, View.SCALE_Y, 0f, 0.9f));  
				
		        as11.setInterpolator(new OvershootInterpolator());
		        as11.setDuration(1000);  
		        as11.setStartDelay(600);
				as11.start();
				 break;
			// Email login slide, which starts at scale 0 and is scaled in by page 1's login
			// button.
			case 2:
				v = inflater.inflate(R.layout.lerni_05_fragment_slide3, container, false);

				v.setScaleX(0.0f);
				v.setScaleY(0.0f);
				TextView passwordForgotten = (TextView)v.findViewById(R.id.passwordForgotten);
				passwordForgotten.setPaintFlags(passwordForgotten.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				// The underline is applied before the null check; the check only guards the
				// visibility change and the listener.
				if (passwordForgotten!=null) {
					passwordForgotten.setVisibility(View.VISIBLE);
				}
				if (passwordForgotten != null) {
					passwordForgotten.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Clears the whole back stack, then adds a new page 9 (lost-password)
							// fragment to the login container.
							getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.lerni_05_login_view_pager, A05_login_fragment.newInstance(9, "test3"));
							ft.commit();
						}
					});
				}
				final View slide = v;
				
				// Login submit: it reads the fields from the slide's root view, because the
				// click's own v parameter shadows the slide.
				button3 = v.findViewById(R.id.Button01);
				button3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final EditText editText1 = (EditText)slide.findViewById(R.id.editText_login);
						final EditText editText2 = (EditText)slide.findViewById(R.id.editText_password);
						final AlertDialogManager alert = new AlertDialogManager();
						// Check if user filled the form
						final String login = editText1.getText().toString();
						final String password = editText2.getText().toString();
						
						// The login is saved in the app before the connectivity and empty checks,
						// so it is stored even when no request is sent.
						KursyApplication.getInstance().setLogin(login);
						// With no network a dialog is shown and no request is made.
						if(!new ConnectionDetector(getActivity().getApplicationContext()).isConnectingToInternet()){
							// Internet Connection is not present
	                        alert.showAlertDialog(getActivity(), getResources().getString(R.string.a148) , getResources().getString(R.string.a149),
	                                false);
						} else {
							
							// An empty login shows a snackbar instead. The password is not checked
							// here.
							if(login.length() > 0){
								// The HTTP call blocks, so it runs on a new plain thread, and
								// every UI change inside is posted back with runOnUiThread.
								Runnable r = new Runnable() {
							        public void run() {
							        	
										try {
											 String response;
											 // The login is URL-encoded as UTF-8 into the path,
											 // together with the course code chosen on page 0 and
											 // the device id. The password is passed to
											 // getContents separately rather than in the URL.
											 response = HttpUtils.getContents(KursyApplication.getInstance().getAddress()+"/kursy123api/userlogin/"+KursyApplication.getInstance().getAddToAddress()+"login/"+ URLEncoder.encode(login, "UTF-8")+"/channel/paypal/course/"+KursyApplication.getInstance().course + "/deviceid/"+ KursyApplication.getInstance().getDeviceId_2(), password);
											 
										System.out.println(response);
									       // The reply is parsed as XML, and the first
									       // isRegistered and errorMsg elements decide the
									       // outcome; either may be absent, which gives null.
									       DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
									       InputSource is = new InputSource(new StringReader(response));
									       final Element responseUser = (Element)db.parse(is).getDocumentElement();
									       final Element isRegistered = (Element)responseUser.getElementsByTagName("isRegistered").item(0);
									       final Element errorMsg = (Element)responseUser.getElementsByTagName("errorMsg").item(0);
									       // A non-empty errorMsg is shown as a snackbar when
									       // isRegistered is missing or "1". The next branches are
									       // tried in order: isRegistered "0", then isPaid "0",
									       // then success.
									       if (errorMsg != null && (isRegistered == null || isRegistered.getTextContent().equals("1")) && errorMsg.getTextContent().length() > 0) {
									    	   System.out.println("XML");
									    		getActivity().runOnUiThread(new Runnable() {
											            public void run() {
																Snackbar.with(getActivity().getApplicationContext())
																		.type(SnackbarType.MULTI_LINE)
																		.text(errorMsg.getTextContent())
																		.show(getActivity());
											            }
											        });
									    	   
									       }
									       else if (isRegistered != null && isRegistered.getTextContent().equals("0")) {
									    	   // Account not registered: the dialog's OK button
									    	   // opens PlayAktywacjaActivity with an empty "number"
									    	   // extra.
									    	   getActivity().runOnUiThread(new Runnable() {
										            public void run() {
										            	//user is not registered
										    			alert.showAlertDialog(getActivity(), "Konto nie jest zarejestrowane 4" , "Kliknij OK aby przejść do rejestracji.",
											                    false, new DialogInterface.OnClickListener() {
											    					
											    					@Override
											    					public void onClick(DialogInterface dialog, int which) {

											    						Intent myIntent = new Intent(getActivity(), PlayAktywacjaActivity.class);
																        myIntent.putExtra("number", "");
																        getActivity().startActivity(myIntent);
											    					}
											    				});
										            }
										        });
									       } 
									       else if (((Element)responseUser.getElementsByTagName("isPaid").item(0)).getTextContent().equals("0")) {
									    	   // Account exists but isPaid is "0": only a dialog is
									    	   // shown and no session is stored.
									    	   getActivity().runOnUiThread(new Runnable() {
										            public void run() {
										            	//user has not paid the account
										    			alert.showAlertDialog(getActivity(), "Konto nie jest opłacone 3" , "Prosimy opłacić dostęp do konta!",
										    					false);
										            }
										        });
									       }
									       else {
									    	   // Success: the sessionId text is stored with the
									    	   // type "EMAIL", and the slide-off and navigation
									    	   // then run on the UI thread.
									    	   Element sessionId = (Element)responseUser.getElementsByTagName("sessionId").item(0);
									    	   KursyApplication.getInstance().setSessionId(sessionId.getTextContent().toString(), "EMAIL");
									    		getActivity().runOnUiThread(new Runnable() {
										            public void run() {
										            	//user logged in successfully


										            	AnimatorSet as = new AnimatorSet();
														// The login slide rotates and slides off over 500
														// ms. activateMenu is called right after start,
														// without waiting for the animation to end.
														as.play(ObjectAnimator.ofFloat(views[2], View.ROTATION, 0, -90f))
													    .with(ObjectAnimator.ofFloat(views[2], View.TRANSLATION_X, 0, -1900f));
														as.setDuration(500);             
														as.setInterpolator(new AccelerateInterpolator());
														as.addListener(new AnimatorListenerAdapter() {
														    @Override
														    public void onAnimationEnd(Animator anim) {
														    	 // Once the slide is off, the back stack is cleared
														    	 // and pages 3, 2, 1 and 0 are added in that order,
														    	 // so page 0's view is added last. The activity is
														    	 // then restarted with argument "6".
														    	 getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
														    	 FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
																 ft.add(R.id.lerni_05_login_view_pager, A05_login_fragment.newInstance(3, "test3"));
																 ft.add(R.id.lerni_05_login_view_pager, A05_login_fragment.newInstance(2, "test2"));
																 ft.add(R.id.lerni_05_login_view_pager, A05_login_fragment.newInstance(1, "test1"));
																 ft.add(R.id.lerni_05_login_view_pager, A05_login_fragment.newInstance(0, "test0"));

																 ft.commit();
																 
																 Intent myIntent = new Intent(getActivity(), A05_login.class);
																 myIntent.putExtra("argument", "6");
																 getActivity().startActivity(myIntent);
														    	
															}
														});
														as.start();
														((A05_login)getActivity()).activateMenu();
										            }
										        });
									       }
									      
											
										} catch (Exception e) {
											// Any failure in the request or parsing, including a
											// missing element, shows a generic dialog, but only
											// while the fragment is still attached to an activity.
											if (getActivity() != null) {
												getActivity().runOnUiThread(new Runnable() {
											            public void run() {
											                alert.showAlertDialog(getActivity(), getResources().getString(R.string.a142) , getResources().getString(R.string.a178),
										                    false);
											            }
											        });
											}
											e.printStackTrace();
										}
							        }
							    };
							    // Each tap starts a new thread, so repeated taps send repeated
							    // requests.
							    new Thread(r).start();	
							}
							else {
								// Shown when the login field is empty.
								Snackbar.with(getActivity().getApplicationContext())
										.type(SnackbarType.MULTI_LINE)
										.text(getResources().getString(R.string.a180))
										.show(getActivity());
							}
						}
					}
				});
				break;
			// Email registration slide, which starts at scale 0 and is scaled in from page 1's
			// text link.
			case 3:
				v = inflater.inflate(R.layout.lerni_05_fragment_slide4, container, false);
				v.setScaleX(0.0f);
				v.setScaleY(0.0f);
				final View termsLink = v.findViewById(R.id.TextView02);
				TextView termsLinkText = (TextView)termsLink;
				termsLinkText.setPaintFlags(termsLinkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				// Opens the terms page in an external app through ACTION_VIEW.
				termsLink.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://terms.example/regulamin"));
						startActivity(browserIntent);
					}
				});
				final View main2 = v;
				button3 = v.findViewById(R.id.Button01);
				// Register submit: it reads login and password from editText1 and editText2;
				// editText2b is looked up but not read.
				button3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final EditText editText1 = (EditText)main2.findViewById(R.id.editText1);
						final EditText editText2 = (EditText)main2.findViewById(R.id.editText2);
						final EditText editText3 = (EditText)main2.findViewById(R.id.editText2b);
						final AlertDialogManager alert = new AlertDialogManager();
						// Check if user filled the form
						final String login = editText1.getText().toString();
						final String password = editText2.getText().toString();
						
						KursyApplication.getInstance().setLogin(login);
						
						// Without a network only a snackbar is shown, unlike the login slide,
						// which uses a dialog.
						if(!new ConnectionDetector(getActivity().getApplicationContext()).isConnectingToInternet()){
							// Internet Connection is not present
							Snackbar.with(getActivity().getApplicationContext())
									.type(SnackbarType.MULTI_LINE)
									.text(getResources().getString(R.string.a149))
									.show(getActivity());
						} else {
							
							if(login.length() > 0){
								Runnable r = new Runnable() {
							        public void run() {
							        	
										try {
											String response;
											 // Same call pattern as login but to the register
											 // endpoint, adding the client id and country. The
											 // password again goes to getContents separately.
											 response = HttpUtils.getContents(KursyApplication.getInstance().getAddress()+"/kursy123api/userregister/"+KursyApplication.getInstance().getAddToAddress()+"login/"+ URLEncoder.encode(login, "UTF-8") + "/client/" + KursyApplication.client + "/channel/paypal/country/"+KursyApplication.getInstance().getCountry()+"/course/"+KursyApplication.getInstance().course + "/deviceid/"+ KursyApplication.getInstance().getDeviceId_2(), password);
											
											 
										System.out.println(response);
									       DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
									       InputSource is = new InputSource(new StringReader(response));
									       final Element responseUser = (Element)db.parse(is).getDocumentElement();
									       final Element isRegistered = (Element)responseUser.getElementsByTagName("isRegistered").item(0);
									       final Element errorMsg = (Element)responseUser.getElementsByTagName("errorMsg").item(0);
									       // When errorMsg is non-empty and isRegistered is
									       // missing or "1", the inner check separates an already
									       // registered account from any other server error.
									       if (errorMsg != null && (isRegistered == null || isRegistered.getTextContent().equals("1")) && errorMsg.getTextContent().length() > 0) {
									    	   // Already registered: after the dialog, the login
									    	   // slide is brought back with the login prefilled.
									    	   if (isRegistered != null && isRegistered.getTextContent().equals("1")) { //user is already registered
									    		   
									    		   getActivity().runOnUiThread(new Runnable() {
										            public void run() {
										            	//user is already registered
										    			alert.showAlertDialog(getActivity(), getResources().getString(R.string.lernitext9) , getResources().getString(R.string.a177),
											                    false, new DialogInterface.OnClickListener() {
											    					
											    					@Override
											    					public void onClick(DialogInterface dialog, int which) {

											    						  ((EditText)views[2].findViewById(R.id.editText_login)).setText(login);
															        		// The login slide may have been rotated and slid
															        		// away earlier, so rotation and offset are reset and
															        		// it is made visible before scaling it in from 0.
															        		views[2].setRotation(0);
															        		views[2].setTranslationX(0);
																			views[2].setVisibility(View.VISIBLE);
																			AnimatorSet as4 = new AnimatorSet();
																			as4.play(ObjectAnimator.ofFloat(views[2], View.SCALE_X, 0f, 1f))
																		    .with(ObjectAnimator.ofFloat(views[2], View.SCALE_Y, 0f, 1f));			     	               	
																			as4.start();
																			((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_11));
											    					}
											    				});
										            }
											        });
									    	   }
									    	   else {
									    		    // Any other server error is shown as a snackbar,
									    		    // guarded so that a failure while showing it is only
									    		    // printed.
									    		    getActivity().runOnUiThread(new Runnable() {
										            public void run() {
										            		try {
																Snackbar.with(getActivity().getApplicationContext())
																		.type(SnackbarType.MULTI_LINE)
																		.text(errorMsg.getTextContent())
																		.show(getActivity());
															} catch (Exception e) {
																e.printStackTrace();
															}
										            }
										            });
									    	   }
									       }
									       else if (isRegistered.getTextContent().equals("0")) {
									    	   // isRegistered "0" shows the server message, or a
									    	   // fixed fallback text when errorMsg is absent.
									    	   getActivity().runOnUiThread(new Runnable() {
										            public void run() {
										            	//user is not registered
										            	try {
															Snackbar.with(getActivity().getApplicationContext())
																	.type(SnackbarType.MULTI_LINE)
																	.text(errorMsg != null ? errorMsg.getTextContent() : "Wystąpił błąd")
																	.show(getActivity());
														} catch (Exception e) {
															e.printStackTrace();
														}
										            }
										        });
									       } 
									       else if (((Element)responseUser.getElementsByTagName("isPaid").item(0)).getTextContent().equals("0")) { //user has not paid the account yet 
									    	   getActivity().runOnUiThread(new Runnable() {
										            public void run() {
										            	//user has not paid the account
										    			alert.showAlertDialog(getActivity(), "Konto nie jest opłacone" , "Prosimy opłacić dostęp do konta!",
										    					false);
										            }
										        });
									       }
									       else { //user is registered
									    	   // Registration succeeded: the session is stored as
									    	   // "EMAIL", then the registration analytics and push
									    	   // tags are sent from the worker thread.
									    	   Element sessionId = (Element)responseUser.getElementsByTagName("sessionId").item(0);
									    	   KursyApplication.getInstance().setSessionId(sessionId.getTextContent().toString(), "EMAIL");
									    	   // reportOnce is used so the registration event is
									    	   // not counted twice for the same install.
									    	   AnalyticsEventsModel.reportOnce(getActivity(), AnalyticsEventsModel.event_register, AnalyticsEventsModel.event_register_action_mail);
									    	   PushManager pushManager = PushManager.getInstance(getActivity().getApplicationContext());
									    	   pushManager.sendTag(null, new Tag(AnalyticsEventsModel.push_registered, true));
									    		
									    		final SharedPreferences settings;  
									    	  	settings = getActivity().getApplicationContext().getSharedPreferences("reportedPush", Context.MODE_PRIVATE);
									    	    SharedPreferences.Editor editor = settings.edit();
									    	    // The "reportedPush" preference flag makes the
									    	    // registration-date tag go out only once: it is sent
									    	    // when the flag is 0 and the flag is then set to 1,
									    	    // so a second registration skips it.
									    	    int reported = settings.getInt(AnalyticsEventsModel.push_register_date, 0);
									    	    
									    	    if (reported == 0) {
									    	    	pushManager.sendTag(null, new Tag(AnalyticsEventsModel.push_register_date, new Date()));
									    	    	editor.putInt(AnalyticsEventsModel.push_register_date, 1);
									    	    	editor.commit();
									    	    }
									    	   // For country "pl" a confirmation dialog is shown
									    	   // first and afterRegistration runs on OK; for any
									    	   // other country it runs at once from the worker
									    	   // thread, which works because afterRegistration
									    	   // posts its own work to the UI thread.
									    	   if (KursyApplication.getInstance().getCountry().equals("pl")) {
										    	   getActivity().runOnUiThread(new Runnable() {
											            public void run() {
											            	//user is registered now
											    			alert.showAlertDialog(getActivity(), "Dziękujemy za rejestrację" , "Aby w pełni aktywować konto kliknij w link potwierdzający, który wysłaliśmy na Twoją pocztę. Jeżeli nie widzisz go w swojej skrzynce, sprawdź folder Spam.",
											                    false, new DialogInterface.OnClickListener() {
											                    	public void onClick(DialogInterface dialog, int which) {
											                    		afterRegistration();
											                    	}
											    				});
											            }
												        });
									    	   } else {
									    		   System.out.println(KursyApplication.getInstance().getCountry());
									    		   afterRegistration();
									    	   }
									       }
									    
									      
											
										} catch (Exception e) {
											try {
												// On failure a second request reports the login,
												// course, device id and exception message to the
												// error endpoint, with the password masked. The
												// error dialog is shown only if that request
												// succeeds; if it also throws, the exception is only
												// printed.
												HttpUtils.getContents(KursyApplication.getInstance().getAddress()+"/kursy123api/usererrorregister/"+"login/"+ URLEncoder.encode(login, "UTF-8")+"/password/***" + "/channel/paypal/course/"+KursyApplication.getInstance().course +"/"+e.getMessage() + "/deviceid/"+ KursyApplication.getInstance().getDeviceId_2());
												
												getActivity().runOnUiThread(new Runnable() {
										            public void run() {
										            	//registration failed
										            	alert.showAlertDialog(getActivity(), "Wystąpił błąd" , "Prosimy o kontakt pod adresem: kontakt@company.example",
											                    false);
										            }
										        });
												
											} catch (Exception e2) {
												e2.printStackTrace();
											}
											
											e.printStackTrace();
										}
							        }
							    };
							    new Thread(r).start();	
							}
							else {
								Snackbar.with(getActivity().getApplicationContext())
										.type(SnackbarType.MULTI_LINE)
										.text(getResources().getString(R.string.a180))
										.show(getActivity());
							}
						}
					}
				});
				break;
			// Confirmation slide whose button closes the hosting activity.
			case 5:

				v = inflater.inflate(R.layout.lerni_05_fragment_slide5, container, false);
				Button button5 = (Button)v.findViewById(R.id.Button01b);
				button5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						((A05_login)getActivity()).finish();
					}
				});
			break;
			// Lost-password slide, added by the forgot-password link on the login slide.
			case 9:

				v = inflater.inflate(R.layout.lerni_05_fragment_slide7, container, false);
				final View slide9 = v;
				button5 = (Button)v.findViewById(R.id.Button01);
				button5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final EditText editText1 = (EditText)slide9.findViewById(R.id.editText_login);
						// The query runs in an AsyncTask background method. The email typed is
						// used both as a parameter and as the second argument to makeQuery.
						AsyncTask<Void, Void, Boolean> lostPasswordTask = new AsyncTask<Void, Void, Boolean>() {
							protected Boolean doInBackground(Void... v) {
								Map<String, String> params = new HashMap<String, String>();
								params.put("system", "android");
								params.put("type", "lerni");
								params.put("email", editText1.getText().toString());
								// Only a success callback is given, so the user sees feedback only
								// when the query succeeds. The snackbar is posted to the UI thread
								// from the callback.
								HttpUtils.makeQuery(HttpUtils.buildQuery("http", KursyApplication.getInstance().getCourseAddress(), "account/lostpassword", params), editText1.getText().toString(), new QueryListener() {
									@Override
									public void success(String response) {
										System.out.println(response);
										getActivity().runOnUiThread(new Runnable() {
								            public void run() {
								            	Snackbar.with(getActivity().getApplicationContext())
														.type(SnackbarType.MULTI_LINE)
														.text("Please check your email, you have a new message.")
														.show(getActivity());
								            }
								        });
										
									}
								});
								
								// The task always returns true, and no onPostExecute is defined,
								// so the value is not used.
								return true;
							}
						};
						lostPasswordTask.execute();
					}
				});
				break;
			// Trial-lesson level picker: it reports the screen, tags the push registration with
			// the interface language and a trial-start flag, and enables the activity menu.
			case 6:
				
				v = inflater.inflate(R.layout.lerni_05_fragment_slide6, container, false);
				AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_log_4);
				String langs = KursyApplication.getInstance().getLocale();
				System.out.println("langX3: " + langs + " - " + AnalyticsEventsModel.convertUserLang(langs));
				PushManager pushManager = PushManager.getInstance(getActivity().getApplicationContext());
				pushManager.sendTag(null, new Tag(AnalyticsEventsModel.push_interface, AnalyticsEventsModel.convertUserLang(langs)));
				pushManager.sendTag(null, new Tag(AnalyticsEventsModel.push_tryLesson_start, true));
				((A05_login)getActivity()).activateMenu();
				final Button easyLesson = (Button)v.findViewById(R.id.Button01);
				final Button hardLesson = (Button)v.findViewById(R.id.Button02);
				
				// The advanced lesson is not offered for French or Italian, so its button is
				// hidden for those two locales.
				if (KursyApplication.getInstance().lang.equals("fr-FR")) {
					hardLesson.setVisibility(View.GONE);
				}
				else if (KursyApplication.getInstance().lang.equals("it-IT")) {
					hardLesson.setVisibility(View.GONE);
				}
				
				// Opening an editor without committing it leaves the stored tutorial progress
				// unchanged.
				SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("TutorialLesson", Context.MODE_PRIVATE);
                
				settings.edit();
				
				// Both buttons open page 7 through the activity's switchTo; only the title
				// differs, "easy" or "advanced", and page 7 uses it for its background and
				// analytics names.
				easyLesson.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						A05_login_fragment af = A05_login_fragment.newInstance(7, "easy");
						
						((A05_login) getActivity()).switchTo(af, getResources().getString(R.string.lerni_37));
					}
				});
				
				hardLesson.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						A05_login_fragment af = A05_login_fragment.newInstance(7, "advanced");
						
						((A05_login) getActivity()).switchTo(af, getResources().getString(R.string.lerni_37));
					}
				});
				break;
			// Trial lesson: it hosts the lesson fragments in a nested pager and resumes at the
			// saved step.
			case 7:

				v = inflater.inflate(R.layout.lerni_10_fragment_slides, container, false);
				v.setScaleX(0.0f);
				v.setScaleY(0.0f);
				viewPagerTestLesson = (ViewPager)v.findViewById(R.id.ViewPagerTestLesson);
				RelativeLayout relativeLayout1 = (RelativeLayout)v.findViewById(R.id.RelativeLayout1);
				// Any title other than "easy" gets the hard-level background.
				if (title.equals("easy")) {
					relativeLayout1.setBackgroundResource(R.color.lerni_levels_easy_outer);
				}
				else {
					relativeLayout1.setBackgroundResource(R.color.lerni_levels_hard_outer);
				}
				d = getActivity().getWindowManager().getDefaultDisplay();
				sizeT = new Point();
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				{
					d.getSize(sizeT);
				    widthT = sizeT.x;
				}
				else
				{
				    widthT = d.getWidth();
				}
				// Negative margin lets neighbouring lesson cards overlap into view. It is the
				// smaller overlap of 45 dp or one eighth of the width, e.g. at density 2 on a 1080
				// px screen it is max(-90, -135) = -90 px.
				viewPagerTestLesson.setPageMargin( Math.max(-px(45), -widthT/8 ) );
				viewPagerTestLesson.setHorizontalFadingEdgeEnabled(true);
				viewPagerTestLesson.setFadingEdgeLength(0);
				// Keeps up to three pages on each side alive, so with three lessons none is
				// destroyed while swiping.
				viewPagerTestLesson.setOffscreenPageLimit(3);
				
				final Button back = (Button)getActivity().findViewById(R.id.buttonChoose);
				
				viewPagerTestLesson.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				    int lastY = -1;
				    boolean firsttime = true;
				    @Override
				    public void  onPageScrollStateChanged(int state) {
				    }
				    @Override
				    public void  onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				    }
					@Override
					public void onPageSelected(final int position) {
						System.out.println(position);
					}
				});
				// Uses the child fragment manager because the lesson fragments live inside this
				// fragment.
				viewPagerTestLesson.setAdapter(new MyPagerAdapter(getChildFragmentManager(), title));
				SharedPreferences settings2;  
				settings2 = getActivity().getApplicationContext().getSharedPreferences("TutorialLesson", Context.MODE_PRIVATE);
				// Restores the last solved step from "TutorialLesson", defaulting to 0. onResume
				// repeats this so the position stays current when returning.
				int solved = settings2.getInt("solvedTutorial", 0);
				viewPagerTestLesson.setCurrentItem(solved);
				// The analytics screen name combines the level, the step (0 photo lesson, 1 words,
				// 2 flashcards) and the converted course code. A saved step outside 0 to 2 reports
				// nothing.
				if (title.equals("easy")) {
					if (solved == 0)
						AnalyticsEventsModel.reportScreen(getActivity(), "TryLesson_basic_fotolesson_"+AnalyticsEventsModel.convertCourse(KursyApplication.getInstance().course)+"_start");
					else if (solved == 1)
						AnalyticsEventsModel.reportScreen(getActivity(), "TryLesson_basic_words_"+AnalyticsEventsModel.convertCourse(KursyApplication.getInstance().course)+"_start");
					else if (solved == 2)
						AnalyticsEventsModel.reportScreen(getActivity(), "TryLesson_basic_flashcards_"+AnalyticsEventsModel.convertCourse(KursyApplication.getInstance().course)+"_start");
				}
				else {
					if (solved == 0)
						AnalyticsEventsModel.reportScreen(getActivity(), "TryLesson_advanced_fotolesson_"+AnalyticsEventsModel.convertCourse(KursyApplication.getInstance().course)+"_start");
					else if (solved == 1)
						AnalyticsEventsModel.reportScreen(getActivity(), "TryLesson_advanced_words_"+AnalyticsEventsModel.convertCourse(KursyApplication.getInstance().course)+"_start");
					else if (solved == 2)
						AnalyticsEventsModel.reportScreen(getActivity(), "TryLesson_advanced_flashcards_"+AnalyticsEventsModel.convertCourse(KursyApplication.getInstance().course)+"_start");
				}
				// After the lesson slide has scaled in, the earlier login and picker slides are
				// hidden. Null checks are needed here because this page can be reached without
				// those pages having been created.
				AnimatorSet as44 = new AnimatorSet();
				as44.play(ObjectAnimator.ofFloat(v, View.SCALE_X, 0f, 1f))
			    .with(ObjectAnimator.ofFloat(v, View.SCALE_Y, 0f, 1f));
				as44.setDuration(500);             
				as44.setInterpolator(new AccelerateInterpolator());
				as44.addListener(new AnimatorListenerAdapter() {
				    @Override
				    public void onAnimationEnd(Animator anim) {
				    	if (views[0] != null) views[0].setVisibility(View.GONE);
				    	if (views[1] != null) views[1].setVisibility(View.GONE);
				    	if (views[2] != null) views[2].setVisibility(View.GONE);
				    	if (views[3] != null) views[3].setVisibility(View.GONE);
				    	if (views[6] != null) views[6].setVisibility(View.GONE);
				    }
				});
				as44.start();
				break;
			// Same behaviour as page 5 with the alternate layout: the button closes the activity.
			case 8:
				v = inflater.inflate(R.layout.lerni_05_fragment_slide5b, container, false);
				button5 = (Button)v.findViewById(R.id.Button01b);
				button5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						((A05_login)getActivity()).finish();
					}
				});
			break;
			// The language-choice layout with no animation or listeners.
			default:
				v = inflater.inflate(R.layout.lerni_05_fragment_slide1, container, false);
			}
			
	        // Registers the view under its page number, replacing any earlier view for that page,
	        // so cross-page animations reach the most recent one.
	        views[page] = v;
	        return v;
	    }
	    
	    /**
	     * Shared success path after registration. It posts itself to the UI thread, so it can be
	     * called from the worker thread or from a dialog callback.
	     */
	    private void afterRegistration() {
		    getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	AnimatorSet as = new AnimatorSet();
					// Slides page 1's view off, not the registration slide. activateMenu and the
					// header text change run right after start, without waiting for the animation.
					as.play(ObjectAnimator.ofFloat(views[1], View.ROTATION, 0, -90f))
				    .with(ObjectAnimator.ofFloat(views[1], View.TRANSLATION_X, 0, -1900f));
					as.setDuration(500);    
					as.setInterpolator(new AccelerateInterpolator());
					as.addListener(new AnimatorListenerAdapter() {
					    @Override
					    public void onAnimationEnd(Animator anim) {
					    	 // When the animation ends, the activity is restarted with argument
					    	 // "6", the back stack is cleared and pages 3 to 0 are added again in
					    	 // reverse order, the same as after a login.
					    	 Intent myIntent = new Intent(getActivity(), A05_login.class);
						     myIntent.putExtra("argument", "6");
						     getActivity().startActivity(myIntent);
					    	 getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					    	 FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					    	 ft.add(R.id.lerni_05_login_view_pager, A05_login_fragment.newInstance(3, "test3"));
							 ft.add(R.id.lerni_05_login_view_pager, A05_login_fragment.newInstance(2, "test2"));
							 ft.add(R.id.lerni_05_login_view_pager, A05_login_fragment.newInstance(1, "test1"));
							 ft.add(R.id.lerni_05_login_view_pager, A05_login_fragment.newInstance(0, "test0"));
							 ft.commit();
						}
					});
					as.start();
		            ((A05_login)getActivity()).activateMenu();
		            ((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_37));
	            }
	        });
	    }
	    
		/**
		 * Supplies one card per language for page 0's pager. The two arrays are parallel and
		 * indexed by position, and their order must match the index-to-locale switch in the choose
		 * button.
		 */
		public class ChooseLanguagePagerAdapter extends PagerAdapter {
	 
	      /**
	       * Card images in switch order: index 0 English, 1 German, 2 Spanish, 3 French, 4
	       * Italian.
	       */
	      private int[] mImages = new int[] {
	    		  R.drawable.lerni_05_en,
	    		  R.drawable.lerni_05_de,
	    		  R.drawable.lerni_05_esp,
	    		  R.drawable.lerni_05_fr,
	    		  R.drawable.lerni_05_it
	          };
	      /**
	       * Label strings in the same order as the images, so mText[i] and mImages[i] describe the
	       * same language.
	       */
	      private int[] mText = new int[] {
	    		  R.string.lerni_13,
	    		  R.string.lerni_14,
	    		  R.string.lerni_17,
	    		  R.string.lerni_15,
	    		  R.string.lerni_16
	          };
	 
	      @Override
	      public int getCount() {
	          // The page count comes from the image array, so both arrays must keep the same
	          // length.
	          return mImages.length;
	      }
	 
	      @Override
	      public boolean isViewFromObject(View view, Object object) {
	          // Both this method and destroyItem cast the page object to ScrollView, so the root
	          // of the card layout must be a ScrollView or the cast fails.
	          return view == ((ScrollView) object);
	      }
	 
	      @Override
	      public void destroyItem(ViewGroup container, int position, Object object) {
	          ((ViewPager) container).removeView((ScrollView) object);
	      }
	 
	      @Override
	      public Object instantiateItem(ViewGroup container, int position) {
	          // Reads the outer fragment's context, which is set in onCreateView before this
	          // adapter is attached.
	          Context context = A05_login_fragment.this.context;
	          LayoutInflater inflater = (LayoutInflater) context
	                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          View itemView = inflater.inflate(R.layout.lerni_05_fragment_slide1_language, container, false);
	 
	          ImageView language = (ImageView) itemView.findViewById(R.id.languagePicture);
	          TextView languageText = (TextView) itemView.findViewById(R.id.languageText);
	          language.setImageResource(mImages[position]);
	          languageText.setText(mText[position]);
	 
	          container.addView(itemView);
	          return itemView;
	      }
	    }
		
		/**
		 * Builds the lesson pages for page 7. FragmentStatePagerAdapter saves and destroys
		 * off-screen fragments, calling getItem again when a page is needed.
		 */
		public static class MyPagerAdapter extends FragmentStatePagerAdapter {
		    /**
		     * Fixes the pager at three lessons, positions 0 to 2, even though getItem also handles
		     * position 3.
		     */
		    private static int NUM_ITEMS = 3;
		    String levelTitle;
		    public MyPagerAdapter(FragmentManager fragmentManager, String title) {
		    	super(fragmentManager);
		    	System.out.println("title2: "+title);
		    	levelTitle = title;
		    }
		 
		    // Returns total number of pages
		    @Override
		    public int getCount() {
		        return NUM_ITEMS;
		    }
		 
		    // Returns the fragment to display for that page
		    @Override
		    public Fragment getItem(int position) {
		    	// Each call makes a new lesson fragment for the position and level title and
		    	// overwrites that slot in the static pages array.
		    	pages[position] = null; 
		        switch (position) {
		        case 0: 
		        	pages[position] = A10_lesson_fragment.newInstance(0, levelTitle);
		            return pages[position];
		        case 1: 
		        	pages[position] = A10_lesson_fragment.newInstance(1, levelTitle);
		            return pages[position];
		        case 2: 
		        	pages[position] = A10_lesson_fragment.newInstance(2, levelTitle);
		            return pages[position];
		        case 3: 
		        	pages[position] = A10_lesson_fragment.newInstance(3, levelTitle);
		            return pages[position];
		        default:
		            return null;
		        }
		    }
		 
		    // Returns the page title
		    @Override
		    public CharSequence getPageTitle(int position) {
		        // The title is only the position number, e.g. "Page 1".
		        return "Page " + position;
		    }
		 
		}
}
