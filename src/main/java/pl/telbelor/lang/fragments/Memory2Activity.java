/*
 * Runs a memory card game for one lesson inside the hosting A05_login screen. On creation a
 * background task downloads the lesson's words as XML, takes the first six and builds twelve
 * shuffled cards: six show a picture and six play only the sound of the same word. It then wires
 * click handlers to the twelve card views, found by name. Opening a card shows its word in a popup
 * and plays its sound; closing the popup after two cards are open removes both on a match or turns
 * them back on a miss. After six matches a worker thread posts the time and mistake count and
 * leaves the screen according to the server's reply.
 */
package pl.telbelor.lang.fragments;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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
import pl.telbelor.lang.models.AnalyticsEventsModel;
import pl.telbelor.lang.models.MemoryModel;
import pl.telbelor.lang.models.MemorySlideModel;
import pl.telbelor.lang.models.PhotolessonModel;

public class Memory2Activity extends Fragment{
	ProgressBar progressBar1;
	View thisView;
	/**
	 * Whole seconds from startTime to the sixth match, sent in the result URL.
	 */
	int time  = 0;
	/**
	 * Stays -1 until the board is wired, then holds the wall-clock start in milliseconds.
	 */
	long startTime = -1;
	/**
	 * Collects every slide parsed from the server XML; only its first six slides become cards.
	 */
	MemoryModel words = new MemoryModel();
	String lessonid = "0";
	/**
	 * Image downloads started for opened picture cards, all cancelled once a pair has been judged
	 * in closePopup.
	 */
	ArrayList<DownloadImageTask> tasks = new ArrayList<DownloadImageTask>(1);
	/**
	 * Image button of the most recently opened card, made visible again when the popup closes
	 * because sound cards hide theirs while open.
	 */
	ImageButton lastbutton = null;
	/**
	 * The two most recently clicked card views; a click on either is ignored, so the same card
	 * cannot be opened twice in a row or as both halves of a pair.
	 */
	View preLastClicked = null;
	View lastClicked = null;
	/**
	 * The twelve cards in board order; index i belongs to views block(i+1) and imagebutton(i+1).
	 */
	final ArrayList<MemorySlideModel> newslides = new ArrayList<MemorySlideModel>(12);
	/**
	 * 1-based board positions of the open pair, 0 meaning none; for example, the card at index 4
	 * is stored as 5 and read back with get(5 - 1).
	 */
	int pairfirst = 0;
	int pairsecond = 0;
	/**
	 * Number of cards opened in the current pair (0, 1 or 2); closePopup judges the pair only when
	 * this is 2.
	 */
	int pairnum = 0;
	int activeSlide = 0;
	/**
	 * Matched pairs so far; reaching 6 means all twelve cards are cleared and the result is sent.
	 */
	int correct = 0;
	/**
	 * Mismatched pairs, reported to the server with the final result.
	 */
	int mistakes = 0;
	ArrayList<Integer> array = new ArrayList<Integer>();
	
	ArrayList<Boolean> isOK = new ArrayList<Boolean>();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The title, analytics calls and loading screen below all go through getActivity(), so the
		// fragment must already be attached to an A05_login activity or the casts fail.
		thisView = inflater.inflate(R.layout.activity_memory, container, false);
		((A05_login)getActivity()).openLoadingScreen();
		
		progressBar1 = (ProgressBar)thisView.findViewById(R.id.progressBar1);
		((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_86));
		AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Words_memory2);
		AnalyticsEventsModel.reportOnce(getActivity(), AnalyticsEventsModel.event_module_start, AnalyticsEventsModel.event_module_start_action_free_memory2);
		progressBar1 = (ProgressBar)thisView.findViewById(R.id.progressBar1);
		
		final LinearLayout popupLayout = (LinearLayout)thisView.findViewById(R.id.textLinearLayoutWrapper);
		
		// Both feedback beeps are prepared up front under the same URLs that closePopup later
		// plays.
		Player.prepare(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepWrong.mp3");
		Player.prepare(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepOk.mp3");
		
		// Button inside the popup; its click closes the popup, the same as clicking another card.
		final Button buttonReal = (Button)thisView.findViewById(R.id.button1);
		
		
		
		getActivity();
		// The lesson id must be passed in the fragment arguments; it selects the lesson's words
		// and is sent again with the final result.
		lessonid = getArguments().getString("lessonid");
		new SoundPool(10, AudioManager.STREAM_MUSIC, 0).release(); // unused: its native audio is freed at once
		// Network access and XML parsing run on the task's worker thread, so the view is returned
		// at once behind the loading screen.
		new AsyncTask<Void, Void, Void>() {
	          
    		protected Void doInBackground(Void... params) {
	        	
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        	InputSource inStream ;
	        	try {

	        		
		  	      DocumentBuilder db = dbf.newDocumentBuilder();
		  	      
		  	      // The request names the lesson, the current session and the course; the reply
		  	      // must be XML whose root element holds item children.
		  	      String url = KursyApplication.getInstance().getAddress() + "/kursy123api/getmemory/"+KursyApplication.getInstance().getAddToAddress()+"" +
		  	      		"lessonid/" + lessonid + "/sessionid/"+KursyApplication.getInstance().session+"/type/BA/course/"+KursyApplication.getInstance().course;
		  	      System.out.println(url);
		  	      String xmlToParse = "";
		  	      xmlToParse = HttpUtils.getContents(url);
		  	      
		  	    
		  	     
			      inStream = new InputSource(new StringReader(xmlToParse));
			      org.w3c.dom.Document doc = db.parse(inStream);
			      Element root = doc.getDocumentElement();
			      
			      String text_1 = root.getAttribute("text_1");
			      
			      NodeList items = root.getElementsByTagName("item");
			      
			     if(items!=null && items.getLength()>0){
			    	 for(int q=0;q<items.getLength() || q<6;q++){
			        	
			        	Element itemElement = (Element) items.item(q);
			        	String slidenumber = itemElement.getAttribute("slide");
			        	String image = itemElement.getAttribute("img");
			        	String word = itemElement.getAttribute("word");
			        	String sound = itemElement.getAttribute("sound");
			        	// Each word's sound is prepared while loading, so it can be played
			        	// straight away when its card is opened.
			        	Player.prepare(sound);
			        	NodeList pNodes = itemElement.getElementsByTagName("p");
			        	
			        	// One PhotolessonModel per p child of the item, in document order.
			        	PhotolessonModel[] photolessons = new PhotolessonModel[pNodes.getLength()];
			        	
			        	for(int w=0;w<pNodes.getLength();w++){
			        		Element pElement = (Element) pNodes.item(w);
			        		
			        		String wt = pElement.getAttribute("w");
			        		String src = pElement.getAttribute("src");
			        		String wordSound = pElement.getAttribute("sound");
			        		String pri = pElement.getAttribute("priority");
			        		
			        		photolessons[w] = new PhotolessonModel(wt,src,wordSound,pri);
			        		
			        	}
			        	
			        	words.addPhotolesson(slidenumber, image, word, sound, photolessons);
			        }
			    }
			     
			     // Closing the popup from its button runs the same pair check as clicking the next
			     // card.
			     buttonReal.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							closePopup(popupLayout);
						}
					});

			     
			     // subList(0, 6) needs at least six parsed slides; with fewer, the exception
			     // reaches the outer catch and the error dialog is shown.
			     newslides.addAll(words.slides.subList(0, 6));
			      
			     
			     newslides.addAll(words.slides.subList(0, 6));

			     // The second copies at positions 6 to 11 are replaced by new sound-only cards, so
			     // each picture card has one partner with the same word, sound and image but no
			     // slide number or photolessons.
			     for(int q=6;q<12;q++){
					MemorySlideModel slide = newslides.get(q);
					MemorySlideModel soundCard = new MemorySlideModel("",slide.getImage(),slide.getWord(),slide.getSound(), null);
					newslides.set(q, soundCard);
					newslides.get(q).onlysound = true;
			     }
			     // Shuffling after the split scatters the twelve cards; the board position of
			     // every card is fixed from here on.
			     Collections.shuffle(newslides);
			    
			     
			     for(int i=0;i<12;i++){
			    	 try {

			    		
			    		 try{
			    			 // Final copy of the loop index for the listeners; it is the card's
			    			 // 0-based position in newslides.
			    			 final int slidenumber = i;

			    				
			    				// The view ids are read from the generated R.id class by field
			    				// name, for example i = 0 gives block1 and imagebutton1; a missing
			    				// field throws and is caught below, leaving that card without
			    				// handlers.
			    				LinearLayout blockLayout = (LinearLayout)thisView.findViewById(
			    			    		 R.id.class.getDeclaredField("block" + (i+1)).getInt(null) 
			    				);
			    				
			    				final ImageButton ibutton = (ImageButton)thisView.findViewById(
			    			    		 R.id.class.getDeclaredField("imagebutton" + (i+1)).getInt(null) 
			    				);
			    				final LinearLayout blockButton = blockLayout;
			    				blockButton.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										
										// Closing the popup first means that when a second card is
										// already open, the pair is judged and pairnum is reset
										// before this click is counted.
										closePopup(popupLayout);
										
																				
										if(lastClicked != v && preLastClicked != v){
											preLastClicked = lastClicked;
											lastClicked = v;
											
											// First click of a pair records its position; the
											// second records only a different card, moving pairnum
											// to 2 for closePopup to judge.
											if(pairnum == 0){
												pairfirst = slidenumber+1;
												pairnum = 1;
											}else if(pairnum == 1){
												 if (pairfirst != slidenumber+1){
													pairsecond = slidenumber+1;
													pairnum = 2;
											}
											
											}else if(pairnum ==2){
												pairfirst = 0;
												pairsecond = 0;
												pairnum = 0;
											}
											
											// The popup button shows the card's word, for picture
											// and sound cards alike.
											buttonReal.setText(newslides.get(slidenumber).getWord());
											
											lastbutton = ibutton;
											// A 3-pixel margin marks the card as open; closePopup
											// sets the margins back to 0 when the pair is judged.
											final LinearLayout.LayoutParams params =
									    			new LinearLayout.LayoutParams(
									    					LayoutParams.FILL_PARENT,
									    					LayoutParams.FILL_PARENT,
									    					1.0f
									    			);
									    	params.setMargins(3, 3, 3, 3);
									    	blockButton.setLayoutParams(params);
									    	ibutton.setBackgroundResource(0);
									    	
									    	
											
									    	
									    	// Picture cards load their image into the button, and
									    	// the task is kept so it can be cancelled; sound cards
									    	// show a sound background and hide the button until
									    	// closePopup makes lastbutton visible again.
									    	if(newslides.get(slidenumber).onlysound==false){
									    		DownloadImageTask dit = new DownloadImageTask(ibutton);
									    		dit.execute(newslides.get(slidenumber).getImage());
									    		tasks.add(dit);
									    	}else{
									    		ibutton.setBackgroundResource(R.drawable.sound);
									    		ibutton.setImageResource(0);
									    		ibutton.setVisibility(View.GONE);
									    	}
									    	
									    	
									    	
									    	
									    	
									    	// The card's own sound plays for both kinds of card,
									    	// followed by the click asset.
									    	Player.play(newslides.get(slidenumber).getSound());
									    	Player.playAsset("click.wav",getActivity());
									    	
									    	popupLayout.setVisibility(View.VISIBLE);
										}
										
									}
								});
			    				// Tapping the image button forwards to the block, so both views
			    				// run the same card logic and its guard.
			    				ibutton.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										blockButton.performClick();
									}
								});
			    			 
			    		 }catch(Exception e){
			    			 e.printStackTrace();
			    		 }
			    		 
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						break;
					} 
			     
			     }
			     
			     // elapsed game time is measured from the moment the board is ready
			     startTime = System.currentTimeMillis();
			     // UI changes are posted to the main thread because this code runs in
			     // doInBackground.
			     getActivity().runOnUiThread(new Runnable() {
		    		    public void run() {
		    		    	((A05_login)getActivity()).hideLoadingScreen();
		    		    }
		    		});
	        	} catch (Exception e) {
	        		
	        	
		    		// Any failure while loading, parsing or wiring shows an error dialog that
		    		// hides the loading screen and closes the fragment; if the fragment is already
		    		// detached, the failure there is caught and printed.
		    		try {
		        		getActivity().runOnUiThread(new Runnable() {
		        		    public void run() {
		        		    	new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.a148) ,getResources().getString(R.string.a149), false, new DialogInterface.OnClickListener() {
		        						
		        						@Override
		        						public void onClick(DialogInterface dialog, int which) {

		        							      ((A05_login)getActivity()).hideLoadingScreen();
		        								  ((A05_login)getActivity()).finishFragment();
		        						}
		        					});
		        		    }
		        		});
		    		}catch(Exception ex2) {
		    			ex2.printStackTrace();
		    		}
		    		e.printStackTrace();
		    	

		    	}
	        	
	        	
			return null;
	       
        }

       
    	}.execute(null, null, null);
		
		return thisView;
    }
	
	 /**
	  * Judges the open pair when two cards are open, updates the score and board, and always
	  * resets the pair state afterwards; with fewer than two open cards it only hides the popup
	  * and reshows lastbutton.
	  */
	 private void closePopup(LinearLayout popupLayout) {
		
		 Player.playAsset("click.wav",getActivity());
		 popupLayout.setVisibility(View.GONE);
		 
		 if(lastbutton!=null){
			lastbutton.setVisibility(View.VISIBLE);
		 }
     	
		 
		 System.out.println("pairnum: " + pairnum);
		 if(pairnum == 2){
		 	
			 
			 // Cards match when their words are equal, which pairs each picture card with the
			 // sound card built from the same slide.
			 if(newslides.get(pairfirst - 1).getWord().equals(newslides.get(pairsecond - 1).getWord())){
				 	
		    	Player.play(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepOk.mp3");
		    	correct++;
		    	if(correct == 6){
		    		// The result is sent on a new thread because it makes a blocking HTTP call; UI
		    		// work from it is posted back with runOnUiThread.
		    		Runnable r = new Runnable() {
		    			@Override
		    			public void run() {
		    				try {
		    					
			    					long endTime = System.currentTimeMillis();
									long diffTime = endTime - startTime;
									// Milliseconds are truncated to whole seconds, for example
									// 75,400 ms gives time 75.
									time = (int)(diffTime/1000);
			    					
			    					String url = KursyApplication.getInstance().getAddress() + "/kursy123api/getmemory/"+KursyApplication.getInstance().getAddToAddress()+"" +
			    		  	      				"lessonid/" + lessonid + "/sessionid/"+KursyApplication.getInstance().session+"/type/BA/" +
			    		  	      				"result/100/time/"+time+"/mistakes/"+mistakes+"/course/"+KursyApplication.getInstance().course;
			    		  	      	  
			    		  	     
			    			      // The result request repeats the lesson, session and course,
			    			      // adding result 100 with the time and mistake count; the reply
			    			      // is parsed as XML for badge and message attributes.
			    			      String result = HttpUtils.getContents(url);
			    			      System.out.println("url wynikow: " + url);
			    			      AnalyticsEventsModel.reportOnce(getActivity(),AnalyticsEventsModel.event_score,AnalyticsEventsModel.event_score_action_free_memory2);
			    			      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    			      InputSource inStream ;
			    			      
			    			      try {
			    			 
			    		  	      DocumentBuilder db = dbf.newDocumentBuilder();
			    		  	      inStream = new InputSource(new StringReader(result));
			    			      org.w3c.dom.Document doc = db.parse(inStream);
			    			      Element root = doc.getDocumentElement();
			    			      
			    			    
			    					
			    					
			    					// DOM getAttribute returns an empty string for a missing
			    					// attribute, so only a non-empty id counts as a new badge.
			    					final String newBadgeId = root.getAttribute("newBadgeId");
			    					if(newBadgeId!=null && newBadgeId.length()>0){
			    						Player.playAsset("badge.wav", (A05_login)getActivity());
			    						// With a badge, the host finishes this fragment and opens
			    						// NewBadgeFragment with the badge id.
			    						getActivity().runOnUiThread(new Runnable() {
				    		    			    public void run() {
				    		    			    	((A05_login)getActivity()).finishThenSwitchTo(NewBadgeFragment.class,newBadgeId);
				    		    			    }
				    		    		});
			    					}
			    					
			    					final String newMessageExplanation = root.getAttribute("newMessageExplanation");
			    			    	final String newMessageSubject = root.getAttribute("newMessageSubject");
			    					
			    			    	// If the server sends a message, the fragment closes after the
			    			    	// dialog is dismissed. Otherwise it closes at once, unless the badge
			    			    	// screen has replaced it.
			    			    	if(newMessageExplanation!=null && !newMessageExplanation.equals("")){
			    			    		
			    			    		getActivity().runOnUiThread(new Runnable() {
			    			    		    public void run() {
			    			    		    	new AlertDialogManager().showAlertDialog(getActivity(), newMessageSubject, newMessageExplanation, false, new DialogInterface.OnClickListener() {
			    			    					
			    			    					@Override
			    			    					public void onClick(DialogInterface dialog, int which) {
			    			    		    			    // The fragment may be detached by the time the
			    			    		    			    // dialog is dismissed, so finishing is skipped when
			    			    		    			    // there is no activity.
			    			    		    			    if(getActivity()!=null){
			    			    		    			    	
			    			    					            getActivity().runOnUiThread(new Runnable() {
			    			    					                public void run() {
			    			    					                	System.out.println(result);
			    			    					                    ((A05_login)getActivity()).finishFragment();
			    			    					                }
			    			    					            });
			    			    		    			    }
			    			    					}
			    			    				});
			    			    		    }
			    			    		});
			    			    		
			    				
			    					}else if(newBadgeId.length()==0){
			    						// With neither a message nor a badge, the fragment closes
			    						// at once.
			    						getActivity().runOnUiThread(new Runnable() {
		    		    			    public void run() {
		    		    			    	System.out.println(result);
		    		    			    	if(getActivity()!=null){
		    		    			    		((A05_login)getActivity()).finishFragment();
		    		    			    	}
		    		    			    	
		    		    			    }
		    		    			});
			    					}
			    			      } catch (Exception e) {
			    						// Failures in parsing the reply or in the follow-up UI
			    						// calls are reported to the user as a connection failure.
			    						e.printStackTrace();
			    						A05_login.connectionFailed(getActivity());
			    					}
				    			} catch (Exception e) {
				    				// Failures before parsing, such as in building or fetching the
				    				// URL, are only printed.
				    				e.printStackTrace();
				    			}
		    			
		    		        
		    	    }
		    	  };

		    	  
		    	  (new Thread(r)).start();

		    	}
		    	// Matched cards are cleared from the board: handlers removed, images and
		    	// backgrounds emptied, buttons gone and margins back to 0, so neither card can be
		    	// clicked again.
		    	try{
			    	LinearLayout blockLayout = (LinearLayout)thisView.findViewById(
			    			 R.id.class.getDeclaredField("block" + (pairfirst)).getInt(null) 
					);
			    	
			    	ImageButton ibutton = (ImageButton)thisView.findViewById(
			    			 R.id.class.getDeclaredField("imagebutton" + (pairfirst)).getInt(null) 
					);
			    	
			    	final LinearLayout.LayoutParams params =
			    			new LinearLayout.LayoutParams(
			    					LayoutParams.FILL_PARENT,
			    					LayoutParams.FILL_PARENT,
			    					1.0f
			    			);
			    	
			    	params.setMargins(0, 0, 0, 0);
			    	blockLayout.setOnClickListener(null);
			    	ibutton.setBackgroundResource(R.drawable.lerni_25_logo);
			    	ibutton.setImageResource(R.drawable.lerni_25_logo);
			    	ibutton.setImageDrawable(null);
			    	ibutton.setBackgroundResource(0);
			    	ibutton.setOnClickListener(null);
			    	ibutton.setImageResource(0);
			    	ibutton.setBackgroundResource(0);
			    	ibutton.setVisibility(View.GONE);
			    	System.out.println("BUTTOn1 hide");
			    	blockLayout.setLayoutParams(params);
			    	
			    	// The same clearing is repeated for the second card of the pair, reusing the
			    	// zero-margin parameters.
			    	blockLayout = (LinearLayout)thisView.findViewById(
			    			 R.id.class.getDeclaredField("block" + (pairsecond)).getInt(null) 
					);
			    	
			 

			    	ibutton = (ImageButton)thisView.findViewById(
			    			 R.id.class.getDeclaredField("imagebutton" + (pairsecond)).getInt(null) 
					);
			    	
			    	
			    	ibutton.setBackgroundResource(R.drawable.lerni_25_logo);
			    	ibutton.setImageResource(R.drawable.lerni_25_logo);
			    	ibutton.setOnClickListener(null);
			    	ibutton.setVisibility(View.GONE);
			    	ibutton.setImageDrawable(null);
			    	ibutton.setBackgroundResource(0);
			    	ibutton.setImageResource(0);
			    	ibutton.setBackgroundResource(0);

			    	System.out.println("BUTTOn2 hide");
			    	blockLayout.setOnClickListener(null);
			    	blockLayout.setLayoutParams(params);
			    	
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}
			    
			    
			   
		    }else{
		    	
		    	
				try{
					// Clearing both remembered views lets either card of a missed pair be opened
					// again straight away.
					preLastClicked = null;
					lastClicked = null;
					
					Player.play(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepWrong.mp3");
					mistakes++;
					
					
					LinearLayout blockLayout = (LinearLayout)thisView.findViewById(
			    			 R.id.class.getDeclaredField("block" + (pairfirst)).getInt(null) 
					);
			    	
					ImageButton ibutton = (ImageButton)thisView.findViewById(
			    			 R.id.class.getDeclaredField("imagebutton" + (pairfirst)).getInt(null) 
					);
					
					final LinearLayout.LayoutParams params =
			    			new LinearLayout.LayoutParams(
			    					LayoutParams.FILL_PARENT,
			    					LayoutParams.FILL_PARENT,
			    					1.0f
			    			);
					
					params.setMargins(0, 0, 0, 0);
					
					// Both cards show the logo face-down again and become visible, which also
					// restores a sound card hidden while it was open.
					ibutton.setBackgroundResource(R.drawable.lerni_25_logo);
					ibutton.setImageResource(R.drawable.lerni_25_logo);
					blockLayout.setLayoutParams(params);
					ibutton.setVisibility(View.VISIBLE);
					
					blockLayout = (LinearLayout)thisView.findViewById(
			    			 R.id.class.getDeclaredField("block" + (pairsecond)).getInt(null) 
					);
					
					ibutton = (ImageButton)thisView.findViewById(
			    			 R.id.class.getDeclaredField("imagebutton" + (pairsecond)).getInt(null) 
					);
					
					blockLayout.setLayoutParams(params);
					ibutton.setBackgroundResource(R.drawable.lerni_25_logo);
					ibutton.setImageResource(R.drawable.lerni_25_logo);
					ibutton.setVisibility(View.VISIBLE);
				}catch(Exception e){
					e.printStackTrace();
				}
		    }
		    	
		    // The pair state is reset after every judged pair, match or miss, so the next click
		    // starts a new pair.
		    pairfirst = 0;
		    pairsecond = 0;
		    pairnum = 0;
		    
		    // Image downloads still running for the just-closed cards are cancelled so they do not
		    // set images on cards that were cleared or turned back.
		    try{
			    for(int i=0;i<tasks.size();i++){
			    	tasks.get(i).cancel(true);
			    }
			    tasks.clear();
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		 }
		 
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback and then
	 * removing all children of every group; errors are printed and stop the walk.
	 */
	private void unbindDrawables(View view) {
				
				try{
					System.out.println("badges unbindDrawables");
		        if (view.getBackground() != null) {
		            view.getBackground().setCallback(null);
		        }
		        if (view instanceof ViewGroup) {
		            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		                unbindDrawables(((ViewGroup) view).getChildAt(i));
		            }
		            ((ViewGroup) view).removeAllViews();
		        }
				}catch(Exception e){e.printStackTrace();}
		    }	
	
	 /**
	  * Releases the player and the image tasks first, then unbinds the board under R.id.rl; each
	  * step has its own try, so a failure in one does not skip the other.
	  */
	 @Override
	 public void onDestroyView() {
		 try{
			 Player.release();
			 DownloadImageTask.clear();
		 }catch(Exception e){
			e.printStackTrace();
		 }
		 try{
			System.out.println("badges on destroy");
			unbindDrawables(thisView.findViewById(R.id.rl));
		 
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 // A collection request after the views and drawables have been released.
		 System.gc();
		 super.onDestroyView();
		 
	 }
}
