/*
 * Runs a picture-matching lesson in a fragment. A background task downloads the lesson XML, builds
 * one PhotolessonModel per p element for each item, and hands the result to showWords on the UI
 * thread. Each slide asks for four answers in turn: showWords shows the current answer text and
 * sound, loads four images into shuffled slots, and wires tap handlers that score the tap, advance
 * inSlide and activeSlide, and call showWords again a second later. The fields activeSlide,
 * inSlide, array, isOK, mistakes and startTime carry progress between these calls. After the last
 * slide a worker thread sends the score, and then the fragment asks its host to close it.
 */
package pl.telbelor.lang;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.telbelor.lang.fragments.ComponentsActivity;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.DownloadImageTask;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;
import pl.telbelor.lang.models.PhotolessonModel;
import pl.telbelor.lang.models.PhotolessonSlideModel;
import pl.telbelor.lang.models.PhotolessonsModel;

/**
 * The host activity must be A05_login: onCreateView and the completion path cast getActivity() to
 * it for the loading screen and for finishFragment.
 */
public class PhotolessonsActivity extends Fragment{

	/**
	 * Whole seconds from the first image tap to lesson completion, sent in the result URL.
	 */
	int time = 0;
	/**
	 * Stays -1 until the first tap on a ready image, which sets it so that the measured time
	 * excludes loading.
	 */
	long startTime = -1;
	/**
	 * Filled by the background parser in onCreateView; showWords reads it only after parsing has
	 * finished.
	 */
	PhotolessonsModel words = new PhotolessonsModel();
	/**
	 * Taken from the fragment arguments; both the lesson URL and the result URL embed it.
	 */
	String lessonid = "0";
	/**
	 * Index of the slide being played; showWords stops once it reaches countSlides(), and the
	 * progress bar width is scaled by it.
	 */
	int activeSlide = 0;
	/**
	 * Which of the slide's four answers is being asked, 0 to 3; a correct tap increments it, and
	 * it wraps to 0 while activeSlide advances.
	 */
	int inSlide = 0;
	/**
	 * Counts every wrong tap, including repeated taps on the same wrong image, and lowers the
	 * final result.
	 */
	int mistakes = 0;
	/**
	 * Permutation of 1..4, reshuffled per slide: entry i is the slot number
	 * (imageView1..imageView4) that shows answer i.
	 */
	ArrayList<Integer> array = new ArrayList<Integer>();
	/**
	 * Per answer index, false while that slot shows the good or bad marker instead of the picture,
	 * so the next showWords downloads the picture again; only entries 0 to 3 are read.
	 */
	ArrayList<Boolean> isOK = new ArrayList<Boolean>();
	
	View thisView;
	View lerniProgressView;
	
	/**
	 * Converts density-independent units to pixels, e.g. 10 at density 2.0 gives 20; used for the
	 * progress bar height.
	 */
	private int px(float dips)
	{
		return Math.round(dips * getResources().getDisplayMetrics().density);
	}

	/**
	 * Inverse of px, rounding pixels divided by density, e.g. 30 px at density 1.5 gives 20.
	 */
	private int dips(float pixels)
	{
		return Math.round(pixels / getResources().getDisplayMetrics().density);
	
	}
	
	/**
	 * Opens the host's loading screen first so it covers the download wait; the background task
	 * hides it on success, or through the error dialog's button on failure.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		 thisView = inflater.inflate(R.layout.activity_photolessons, container, false);
	 
		 ((A05_login)getActivity()).openLoadingScreen();
		 ((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_43));
			AnalyticsEventsModel.reportOnce(getActivity(), AnalyticsEventsModel.event_module_start, AnalyticsEventsModel.event_module_start_action_photolesson);
		 lerniProgressView = thisView.findViewById(R.id.lerniProgressView);
		 
		 // The arguments must contain lessonid; if no arguments were set, getArguments() returns
		 // null and this line throws.
		 lessonid = getArguments().getString("lessonid");

		SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

		 // Network access and XML parsing run off the UI thread; every view change from here on is
		 // posted back with runOnUiThread.
		 new AsyncTask<Void, Void, Void>() {
	            protected Void doInBackground(Void... params) { 
	            	
	       			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    			try {
						DocumentBuilder db = dbf.newDocumentBuilder();
						
						// The session and course values from the application object, plus the type
						// AB, are placed in the path to select the lesson content.
						String url = KursyApplication.getInstance().getAddress()+"/kursy123api/getphotolesson/"+KursyApplication.getInstance().getAddToAddress()+"lessonid/"+lessonid+"/sessionid/"+KursyApplication.getInstance().session+"/type/AB/course/"+KursyApplication.getInstance().course;
						
						System.out.println(url);
						
						// DocumentBuilder fetches and parses the URL in one step, so any network
						// or XML failure lands in the catch below.
						Document doc = db.parse(url);			
	
						Element ele = doc.getDocumentElement();	
    					String text1 = ele.getAttribute("text_1");									
						
						// Each item element becomes one slide, and its p children become that
						// slide's answers in document order.
						NodeList item = ele.getElementsByTagName("item");
						if(item != null && item.getLength() > 0)
						for(int i=0; i<item.getLength(); i++){
							Element e = (Element) item.item(i);
							String slide = e.getAttribute("slide");
							NodeList p = e.getElementsByTagName("p");
							
							// The array length equals the p count, and showWords reads answer
							// indices 0 to 3 of each slide.
							PhotolessonModel slideWords[] = new PhotolessonModel[p.getLength()];
							
							for(int in=0; in<p.getLength(); in++){
								Element e2 = (Element) p.item(in);
								String w = e2.getAttribute("w");
								String src = e2.getAttribute("src");
								String sound = e2.getAttribute("sound");
								String priority = e2.getAttribute("priority");
									
								// DOM getAttribute returns an empty string, not null, for a
								// missing attribute.
								slideWords[in] = new PhotolessonModel(w, src, sound, priority);
								
							}
			 				
			 				
			 				words.addPhotolesson(slide, slideWords);
						}
						
						// The UI thread renders slide 0 and drops the loading screen only after
						// all items have been parsed.
						getActivity().runOnUiThread(new Runnable() {
			        		@Override
			        		public void run() {
			        			showWords(words);
			        			((A05_login)getActivity()).hideLoadingScreen();
			        		}
			        	});
						
	    			} catch (Exception e) {
	    				// The outer try catches getActivity() returning null when the fragment was
	    				// detached before the failure; in that case the failure is only logged.
	    				try {
							getActivity().runOnUiThread(new Runnable() {
			            		@Override
			            		public void run() {
			            			try {
										AlertDialogManager alert = new AlertDialogManager();
										// The dialog's button hides the loading screen and closes
										// the fragment, provided the fragment is still attached
										// when the button is pressed.
										alert.showAlertDialog(getActivity(), getResources().getString(R.string.a148), getResources().getString(R.string.a149), Boolean.FALSE, new  DialogInterface.OnClickListener() {
										    @Override
										    public void onClick(DialogInterface dialog, int which) {
										    				
										    		if(getActivity() != null)
										    		{
										    			((A05_login)getActivity()).hideLoadingScreen();

										    			((A05_login)getActivity()).finishFragment();
										    		}
										         }
										    });

									} catch (Exception e) {
										e.printStackTrace();
									}

			            		}
							});
						} catch (Exception e1) {
							e1.printStackTrace();
						}
	    				e.printStackTrace();
	    			}
	                
	                return null;
	            }
		 }.execute(null, null, null);
		 
		return thisView;			
	} 
	

	/**
	 * Renders the current question of the current slide and is called again after each correct tap
	 * that does not finish the lesson. When inSlide is 0 it also reshuffles the slots and reloads
	 * all four pictures; otherwise it reloads only the pictures whose isOK flag is false.
	 */
	protected void showWords(PhotolessonsModel lesson) {
		
		// Both beeps are prepared on each call, before any tap handler plays them.
		Player.prepare(KursyApplication.getInstance().getSoundsAddress()+"/sounds/beepWrong.mp3");
		Player.prepare(KursyApplication.getInstance().getSoundsAddress()+"/sounds/beepOk.mp3");
	
		final int slides = lesson.countSlides();
		
		// Returns early on a call after the last slide, and on a lesson the parser left with zero
		// slides.
		if(activeSlide >= slides) return;
		
		final PhotolessonSlideModel slide = lesson.slides.get(activeSlide);
		
		TextView textView1 = (TextView) thisView.findViewById(R.id.textView1);
    	View playImage = thisView.findViewById(R.id.playImage);
    	
		// The text and play icon start at scale zero and the animator below grows them back, so
		// each new question pops in.
		if(textView1 != null)
		{
			textView1.setScaleX(0f);
			textView1.setScaleY(0f);
			
			playImage.setScaleX(0f);
			playImage.setScaleY(0f);
		}
		
		AnimatorSet animSet = new AnimatorSet();
    	animSet.setInterpolator(new OvershootInterpolator());
    	animSet.setStartDelay(100);
    	animSet.play(ObjectAnimator.ofFloat(textView1, "scaleX", 0f, 1f))
          .with(ObjectAnimator.ofFloat(textView1, "scaleY", 0f, 1f))
          .with(ObjectAnimator.ofFloat(playImage, "scaleX", 0f, 1f))
          .with(ObjectAnimator.ofFloat(playImage, "scaleY", 0f, 1f));
    	animSet.start();
    	
    	// Reads inSlide when tapped rather than when created, so the sound follows the current
    	// question.
    	View.OnClickListener listener = new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				Player.play2(slide.getSound(inSlide), getActivity());
			}
        };
        
        if(textView1 != null)
        {
        	textView1.setOnClickListener(listener);
        }
        
        if(playImage != null)
        	playImage.setOnClickListener(new View.OnClickListener() {
                @Override
    			public void onClick(View v) {
                	
    				Player.play2(slide.getSound(inSlide), getActivity()); 
    				
    				// Gives tap feedback: the play icon drops to 80% and springs back over 600 ms.
    				AnimatorSet animSetP2 = new AnimatorSet();
    		    	
    		    	animSetP2.play(ObjectAnimator.ofFloat(playImage, "scaleX", 0.8f, 1f))
    		          .with(ObjectAnimator.ofFloat(playImage, "scaleY", 0.8f, 1f));
    		    	animSetP2.setDuration(600);
    		    	animSetP2.setInterpolator(new OvershootInterpolator());
    		    	animSetP2.setStartDelay(0);
    		    	animSetP2.start();
                }
            });

        // Starts a new slide: all four slots are blanked and hidden until fresh pictures arrive.
        if(inSlide == 0)
        {
	        ImageView imageView1;
			try {
				// image views are looked up by name through R.id
				imageView1 = (ImageView) thisView.findViewById(R.id.class.getDeclaredField("imageView"+1).getInt(null));
				imageView1.setBackgroundColor(getResources().getColor(R.color.lerni_photolesson_back));
				imageView1.setScaleX(0f);
		    	imageView1.setScaleY(0f);
		    	
		    	ImageView imageView2 = (ImageView) thisView.findViewById(R.id.class.getDeclaredField("imageView"+2).getInt(null));
		    	imageView2.setBackgroundColor(getResources().getColor(R.color.lerni_photolesson_back));
		    	imageView2.setScaleX(0f);
		    	imageView2.setScaleY(0f);
		    	
		    	ImageView imageView3 = (ImageView) thisView.findViewById(R.id.class.getDeclaredField("imageView"+3).getInt(null));
		    	imageView3.setBackgroundColor(getResources().getColor(R.color.lerni_photolesson_back));
		    	imageView3.setScaleX(0f);
		    	imageView3.setScaleY(0f);
		    	
		    	ImageView imageView4 = (ImageView) thisView.findViewById(R.id.class.getDeclaredField("imageView"+4).getInt(null));
		    	imageView4.setBackgroundColor(getResources().getColor(R.color.lerni_photolesson_back));
		    	imageView4.setScaleX(0f);
		    	imageView4.setScaleY(0f);
		    	
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    	// Rebuilds array as [1,2,3,4] and shuffles it; e.g. [3,1,4,2] puts answer 0 in
	    	// imageView3 and answer 1 in imageView1.
	    	array.clear();
	    	for(int i=1; i<=4; i++)
	        {
	        	isOK.add(true);
	        	array.add(i);
	        }
	    	Collections.shuffle(array);
        }
		

		
		 if(textView1 != null)
		 {
			 // Answers longer than 35 characters use FILL gravity; shorter ones are centred
			 // horizontally.
			 if(slide.getAnswer(inSlide).length() > 35)
				 textView1.setGravity(Gravity.FILL);
			 else
				 textView1.setGravity(Gravity.CENTER_HORIZONTAL);
			 
			 textView1.setText(slide.getAnswer(inSlide));
		 }
		
	    // Collects the four download tasks of a new slide so they can be started after the loop in
	    // shuffled slot order.
	    ArrayList<DownloadImageTask> list = new ArrayList<DownloadImageTask>(4);
		for(int i=0; i<4; i++)
        {
	        ImageView imageView;
			try {
				
				
				// Looks up the slot for answer i through array, so after shuffling the answer
				// index and the slot number differ.
				imageView = (ImageView) thisView.findViewById(R.id.class.getDeclaredField("imageView"+array.get(i)).getInt(null));
				// Plays the current question's sound once, when the loop reaches that answer.
				if(i == inSlide) Player.play2(slide.getSound(inSlide), getActivity());
				final int putIndex = i;

					DownloadImageTask imageTask = null;
					// Downloads only for a new slide or for a slot overwritten by a marker; other
					// slots keep their picture, and imageTask stays null for them.
					if(inSlide == 0 || !isOK.get(i))
					{

						isOK.set(i, true);
				    	final DownloadImageTask task = new DownloadImageTask(imageView);
				    	imageTask = task;
				    	
				    	if(imageView != null)
				    	{
					    	imageView.setScaleX(0f);
					    	imageView.setScaleY(0f);
				    	}
				    	
				    	// When the download finishes, the fade-in is posted through runOnUiThread
				    	// and skipped if the fragment has been detached.
				    	Runnable onLoaded = (new Runnable() {
				        	
          					@Override
          					public void run() {
          						if(getActivity() != null)
          						{
          							getActivity().runOnUiThread(new Runnable() {
          	  	            		@Override
          	  	            		public void run() {
                  							
                  							isOK.set(putIndex, true);
                                				
	                      						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	                      							
												AnimatorSet animSet = new AnimatorSet();
												
												animSet.setInterpolator(new OvershootInterpolator());
												animSet.setStartDelay(0);
												animSet.play(ObjectAnimator.ofFloat(imageView, "scaleX", 0f, 1f))
												      .with(ObjectAnimator.ofFloat(imageView, "scaleY", 0f, 1f));
												animSet.start();
                    					}
											});
										}
          					}
						});
				    	
				        task.listener = onLoaded;
				        // On a new slide the task is only queued; otherwise it starts at once with
				        // answer i's source.
				        if(inSlide == 0)
				        {
							list.add(task);
							
							System.out.println("addtask: "+slide.getSrc(i));
						}
						else
						task.execute(slide.getSrc(i));
					}
				
				if(imageView != null)
				{
					final ImageView imageView2 = imageView;
					final DownloadImageTask task = imageTask;
					// Each showWords call gives each slot a new handler that captures the slot's
					// answer index in putIndex. A tap is ignored while that slot's download is
					// still running, and slots not reloaded this round (task null) respond
					// immediately.
					imageView.setOnClickListener(new View.OnClickListener() {
			            @Override
						public void onClick(View v) {

							//if image exist then
			            	if(task == null || task.ready)
			            	{
				            	if(startTime == -1) startTime = System.currentTimeMillis();
				            	// The tap is correct when the tapped answer index equals the
				            	// question index inSlide.
				            	if(putIndex == inSlide)
				            	{
				            		Player.play(KursyApplication.getInstance().getSoundsAddress()+"/sounds/beepOk.mp3");
		                        		
									// Marked not OK so the next showWords reloads this slot's
									// picture over the green marker.
									isOK.set(putIndex, false);
									imageView2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			                        imageView2.setImageResource(R.drawable.lerni_23b_good);
			                        imageView2.setBackgroundResource(R.drawable.green2);
			                        
			                        imageView2.setOnClickListener(new View.OnClickListener() {
		            		            @Override
		            					public void onClick(View v) {
		            		            	//nothing
                                        } 
		            		        });		                     
			                        
			                        // All four slots get empty listeners so no tap counts during
			                        // the one-second pause; the next showWords installs fresh
			                        // handlers.
			                        for(int in=0; in<4; in++)
			                        try {
										ImageView slotImage = (ImageView) thisView.findViewById(R.id.class.getDeclaredField("imageView"+(in+1)).getInt(null));

										slotImage.setOnClickListener(new View.OnClickListener() {
				            		            @Override
				            					public void onClick(View v) {
				            		            	//nothing
				                                } 
				            		        });	
									} catch (Exception e) {
										e.printStackTrace();
									}
			                        
									// After the fourth correct answer, inSlide wraps to 0 and the
									// next showWords treats the result as a new slide.
									inSlide++;
				            		if(inSlide == 4)
				            		{
				            			inSlide = 0;
				            			activeSlide++;
				            			
				            			getActivity().runOnUiThread(new Runnable() {
	                                		@Override
	                                		public void run() {
	                                			Point size = new Point();
	                                			
	                                			getActivity().getWindowManager().getDefaultDisplay().getSize(size);
	                                			int screenWidth = size.x;

	                                			// The bar width is the finished fraction of the
	                                			// screen width, e.g. 1080 px wide, 4 slides and
	                                			// activeSlide 1 give 270 px; the height is 10 dp.
	                                			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth*activeSlide/slides, px(10));
	                      					
	                      					params.setMargins(0, 0, 0, 0);
	                      					lerniProgressView.setLayoutParams(params);
	                                		}
	                  						});
				            		}
				            		
				            		// Lesson finished: scoring and networking run on a new thread,
				            		// and this handler returns without scheduling another
				            		// showWords.
				            		if(activeSlide >= slides) //COMPLETED
				            		{				        
				            			System.out.println("activeSlide: "+activeSlide);
				            			Runnable r = new Runnable() {
				            				public void run() {
												try {
													long elapsedTime = (System.currentTimeMillis() - startTime);

													time = (int) (elapsedTime / 1000);
													
													// Each slide is worth three points, minus one point
													// per mistake: 5 slides and 3 mistakes give
													// (15-3)*100/15 = 80. Integer division truncates, so
													// 3 slides and 1 mistake give 800/9 = 88.
													int result = ((slides*3)-mistakes)*100/(slides*3);
												    String url = KursyApplication.getInstance().getAddress()+"/kursy123api/getphotolesson/"+KursyApplication.getInstance().getAddToAddress()+"lessonid/"+lessonid+"/sessionid/"+KursyApplication.getInstance().session+"/result/"+result+"/time/"+time+"/mistakes/"+mistakes+"/course/"+KursyApplication.getInstance().course;
				
													// The GET request itself reports the score; its
													// response is not used.
													HttpUtils.getContents(url);
													
													System.out.println("url wynikow: "+url);
													
													AnalyticsEventsModel.reportOnce(getActivity(), AnalyticsEventsModel.event_score, AnalyticsEventsModel.event_score_action_photolesson);
													
													getActivity().runOnUiThread(new Runnable() {
							            				public void run() {
							            					// solvedTutorial in the TutorialLesson preferences
							            					// is raised to at least 1 here, and this code never
							            					// sets it higher.
							            					SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(
							            							"TutorialLesson", Context.MODE_PRIVATE);
							            					
							            					final SharedPreferences.Editor editor = prefs.edit();

							            				    final int solved = prefs.getInt("solvedTutorial", 0);
							            				    
							            				    if(solved < 1)
							            				    	editor.putInt("solvedTutorial", 1);
							            	                
							            	                editor.commit();
							            	                
							            	                // The fragment closes at once only when
							            	                // solvedTutorial already exceeds 2; otherwise the
							            	                // lesson XML is fetched first.
							            	                if(solved > 2)
					            						     {
							            	                	((A05_login)getActivity()).finishFragment();
					            						     }
							            	                else
							            	                {
							            	                	
							            	                	new AsyncTask<Void, Void, Void>() {
										            	            protected Void doInBackground(Void... params) { 
										            	            	
										            	       			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
										            	       		
										            	    			try {
																			DocumentBuilder db = dbf.newDocumentBuilder();
																			// Unlike the first request, this response is read
																			// into a string and parsed through a StringReader,
																			// which lets the raw XML be printed.
																			String xml = HttpUtils.getContents(ComponentsActivity.getXMLUrl(lessonid));
																			Document doc = null;
																			
																			System.out.println(xml);
																			doc = db.parse(new InputSource(new StringReader(xml)));
																			Element ele = doc.getDocumentElement();						
																			
																			final String newBadgeId = ele.getAttribute("newBadgeId");
																			if(newBadgeId != null && newBadgeId.length()>0)
																			{
																				
																			}
													
																			NodeList item = ele.getElementsByTagName("lesson");		
																			// Whether or not newMessageExplanation has text, the
																			// fragment is closed on the UI thread.
																			final String newMessageExplanation = ele.getAttribute("newMessageExplanation");
																			final String newMessageSubject = ele.getAttribute("newMessageSubject");
																			
																			if(newMessageExplanation != null && !newMessageExplanation.equals(""))
																			{
																				
																				getActivity().runOnUiThread(new Runnable() {
								                                            		@Override
								                                            		public void run() {

																						getActivity().runOnUiThread(new Runnable() {
													  	            		        	
								                                                  		@Override
								                                                  		public void run() {
																							((A05_login)getActivity()).finishFragment();

								                                                  		}
												    							});
								                                            		}
																				});
																				
																			}
																			else
																			{
																				getActivity().runOnUiThread(new Runnable() {
								                                            		@Override
								                                            		public void run() {
																							((A05_login)getActivity()).finishFragment();

								                                            		}
																				});
																			}
																			
																		} catch (Exception e) {
																			// Any failure while fetching or parsing also closes
																			// the fragment; if the fragment is already detached,
																			// that posting throws and the exception is
																			// swallowed.
																			try {
																				getActivity().runOnUiThread(new Runnable() {
												                            		@Override
												                            		public void run() {
																							((A05_login)getActivity()).finishFragment();

												                            		}
																				});
																			} catch (Exception e1) {
																			}
																			
																	
																			e.printStackTrace();
																		}
										            	            	

										            	    			return null; 	
										            	            }
										            	 }.execute(null, null, null);
							            	                	
							            	                }
							            				}
													});
												    
													
												} catch (Exception e) {
													e.printStackTrace();
												}
				            			}
				            		};
				            		new Thread(r).start();
				            		return;

				            		}
								// After a correct tap that does not finish the lesson, the next
								// question is drawn one second later on the UI thread, because the
								// Handler is created inside a click handler.
								try {
									Runnable runnable = new Runnable()  {
									    @Override
										public void run() {
											PhotolessonsActivity.this.showWords(lesson);
									    }
									};
									new Handler().postDelayed(runnable, 1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							else
							{
								// On a wrong tap: buzzer, 300 ms vibration, red marker and one
								// more mistake; the question stays the same and the slot keeps its
								// handler.
								Player.play(KursyApplication.getInstance().getSoundsAddress()+"/sounds/beepWrong.mp3");
		                        ((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300); 
		                        
		                        
		                        // Set to false so the next showWords restores this picture.
		                        isOK.set(putIndex, false);
		                        imageView2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		                        imageView2.setImageResource(R.drawable.lerni_23b_bad);
		                        imageView2.setBackgroundResource(R.drawable.red2);
		                        
	                            mistakes++;    
	                        }
				        	// Runs for both correct and wrong taps: after 990 ms the coloured
				        	// marker background is replaced by the default slot colour, just
				        	// before the 1000 ms redraw that follows a correct tap.
				        	new Handler().postDelayed(new Runnable()  {
							    @Override
								public void run() {
							    	
							    	if(getActivity() != null)
			                		getActivity().runOnUiThread(new Runnable() {
				            		@Override
				            		public void run() {
				            				imageView2.setBackgroundColor(getResources().getColor(R.color.lerni_photolesson_back));
				            			
										
				            		}
								});
								    	
			                        }
							    }, 990);
							}
			            	
			            	
			            }
			        });
				}
				
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
        }
		
		// Starts each new-slide download exactly once, in shuffled slot order: with array
		// [3,1,4,2], tasks 2, 0, 3 and 1 run, each with its own answer's source.
		if(inSlide == 0)
		for(int i=0; i<4; i++)
		{
			list.get(array.get(i)-1).execute(slide.getSrc(array.get(i)-1));
		}

	}

	@Override
	public void onPause() {

		super.onPause();
	}

	
	/**
	 * Releases the shared player and the image tasks, then detaches the drawable callbacks; each
	 * step has its own try, so a failure in the first still lets the view cleanup run.
	 */
	@Override
	 public void onDestroyView() {
	  try{
		  Player.release();
		  DownloadImageTask.clear();
	  }catch(Exception e){e.printStackTrace();}
	 
	  try{  
		  System.out.println("badges on destroy");  
		  View mainView = thisView.findViewById(R.id.rl);    
	      unbindDrawables(mainView);     
	  }catch(Exception e){e.printStackTrace();}
	  System.gc();
	  super.onDestroyView();
	 }
	

	 @Override
	 public void onStop(){
	  super.onStop();
	  System.out.println("onstop");
	 }		 
	
	/**
	 * Walks the view tree depth first: clears each background's callback, recurses into the
	 * children, and then empties each group.
	 */
	private void unbindDrawables(View view)
	{
		try {
			System.out.println("badges unbindDrawables");
			if (view.getBackground() != null) 
			{				
				view.getBackground().setCallback(null);				
			}
			if (view instanceof ViewGroup)
			{				
				// Children are visited before removeAllViews runs, because removing them first
				// would leave this loop with no children to visit.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				{					
					unbindDrawables(((ViewGroup) view).getChildAt(i));    
				}				
				((ViewGroup) view).removeAllViews();    
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }	
	 
}
