/*
 * Runs a timed vocabulary quiz made of four-choice slides. onCreateView picks the mode from the
 * arguments, reports analytics and shows the loading screen, then downloads the slide list as XML
 * on a background task; that task hands the filled WordsModel to showWords on the UI thread.
 * showWords draws one slide at a time and shuffles its four answers across fixed buttons: a
 * correct click advances activeSlide, widens the progress bar and schedules the next showWords
 * call, while each wrong click adds a mistake. After the last slide a worker thread posts the
 * score, time and mistakes to the server. Depending on the stored tutorial progress and the reply,
 * it then closes the fragment, shows a message dialog or switches to a badge screen.
 */
package pl.telbelor.lang;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.telbelor.lang.fragments.NewBadgeFragment;
import pl.telbelor.lang.fragments.TutorialFragment;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;
import pl.telbelor.lang.models.SlideModel;
import pl.telbelor.lang.models.WordModel;
import pl.telbelor.lang.models.WordsModel;

/**
 * The fields hold per-session progress that is read and written by onCreateView, the background
 * download, the click listeners built in showWords and the scoring thread.
 */
public class WordsActivity extends Fragment {

	/**
	 * Root view inflated in onCreateView; showWords finds every slide widget through it, so it
	 * must be set before the download finishes.
	 */
	View thisView;
    /**
     * Bar whose width grows in proportion to the number of solved slides.
     */
    View lerniProgressView;
	/**
	 * Wrong clicks across the whole quiz. Each wrong button hides itself, so one slide adds at
	 * most three, and the score formula relies on that.
	 */
	int mistakes=0;
	WordsModel words = new WordsModel();
	/**
	 * Time of the first answer click, with -1 meaning no click yet; the total time is measured
	 * from here, not from when the first slide appeared.
	 */
	long startTime = -1;
	/**
	 * Whole seconds from the first click to the last correct answer, sent to the server with the
	 * result.
	 */
	int time = 0;
	/**
	 * Lesson sent to the server; it stays -1 without arguments, and a null argument selects the
	 * free-practice analytics events.
	 */
	String lessonid="-1";
	/**
	 * Quiz mode. AB and BA show a word, while H shows a fixed prompt and relies on the sound. The
	 * mode also decides which sounds play and how long the pause between slides is.
	 */
	String type = "AB";
    /**
     * noFirstSound marks a pending tutorial overlay; isFirstSound limits the resulting sound
     * deferral to the first slide only.
     */
    boolean noFirstSound = false, isFirstSound = true;
    /**
     * Index of the slide on screen. It grows only on a correct answer and also serves as the
     * solved count for the progress bar.
     */
    int activeSlide = 0;
    /**
     * When non-null, onResume replays this sound once and then clears it.
     */
    String lastSound = null;

    /**
     * Converts density-independent pixels to whole pixels using the screen density, rounding to
     * the nearest value; for example 10dp at density 2.0 gives 20, and 60dp at 1.5 gives 90.
     */
    private int px(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp*density);
    }

	/**
	 * Chooses the mode and lesson from the arguments, reports the start analytics, may open the
	 * tutorial overlay and then starts the download. The returned view stays unfilled until the
	 * background task posts showWords.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resets the count so a recreated view does not carry earlier mistakes into its score.
		mistakes = 0;
		thisView = inflater.inflate(R.layout.activity_words, container, false);
        lerniProgressView=thisView.findViewById(R.id.lerniProgressView);

        ((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_57));
		// Both feedback beeps are prepared here, before any answer is clicked, under the same
		// addresses the click listeners later play.
		Player.prepare(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepWrong.mp3");
		Player.prepare(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepOk.mp3");
		getActivity();
		lessonid="-1";
		if(getArguments()!=null){
			// param2 gives the mode, but the locale check that follows overrides it with H. Only a
			// locale containing pl can therefore reach AB or BA.
			type=getArguments().getString("param2");

			if(!KursyApplication.getInstance().getLocale().contains("pl")){
				type="H";
			}
			// Null can remain here only when the locale kept the argument, and it then falls back
			// to AB; with no arguments at all the field default AB applies.
			if(type==null){
				type="AB";
			}
			// param1 may be null. That selects the free analytics variants, and it is sent as the
			// text null inside the request URLs.
			lessonid=getArguments().getString("param1");
		}
		// Each mode reports a one-time module-start event, choosing the free or lesson variant by
		// whether lessonid is null, and also reports a screen event.
		if(type.equals("H")){
            ((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_84));
			if(lessonid==null){
				AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_module_start, AnalyticsEventsModel.event_module_start_action_free_listening );
			}else{				
				AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_module_start, AnalyticsEventsModel.event_module_start_action_listening );
			}
			// The tutorial overlay opens when the showtutorial entry is missing or equals true.
			// Any other value skips it and reports the plain listening screen instead.
			if(KursyApplication.getInstance().hashmap.get("showtutorial") == null || !KursyApplication.getInstance().hashmap.get("showtutorial").equals("true")){
				if(KursyApplication.getInstance().hashmap.get("showtutorial") == null){
                    ((A05_login)getActivity()).addTransparent(TutorialFragment.class, "4");
                    // Holds back the first slide's sound while the tutorial overlay is up;
                    // showWords stores that sound instead of playing it.
                    noFirstSound = true;

                    AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Words_listening_start);
				}else{
					AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_words_listening);
				}
			}else{
                ((A05_login)getActivity()).addTransparent(TutorialFragment.class, "4");
                noFirstSound = true;
                AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Words_listening_start);
			}
            // A stored false for tutorial4 cancels the deferral, so the first sound plays at once.
            // The default is true when the key is unset.
            if(!KursyApplication.getInstance().getSharedPreferences("tutorial", Context.MODE_PRIVATE).getBoolean("tutorial4",true)){
                noFirstSound = false;
            }
		}else if(type.equals("AB")){	
			if(lessonid==null){
				AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_module_start, AnalyticsEventsModel.event_module_start_action_free_words1 );
			}else{				
				AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_module_start, AnalyticsEventsModel.event_module_start_action_words );
			}
			AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Words_words1);
		}else if(type.equals("BA")){	
			if(lessonid==null){
				AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_module_start, AnalyticsEventsModel.event_module_start_action_free_words2 );
			}else{
				AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_module_start, AnalyticsEventsModel.event_module_start_action_words );
			}
			AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Words_words2);
		}

		((A05_login)getActivity()).openLoadingScreen();
		
		// Download and parsing run off the UI thread, and only the results are posted back through
		// runOnUiThread.
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db;
				Document doc;
				try {
					db = dbf.newDocumentBuilder();
					// The request URL packs lesson, session, mode and course in as path segments,
					// and the reply is parsed as the XML slide list.
					doc = db.parse(KursyApplication.getInstance().getAddress() + "/kursy123api/getwords/" + KursyApplication.getInstance().getAddToAddress() + "lessonid/" +lessonid+"/sessionid/"+ KursyApplication.getInstance().session+"/type/"+type+"/course/"+KursyApplication.getInstance().course);
					Element docEle = doc.getDocumentElement();

					docEle.getAttribute("text_1");

					// Each item element becomes one slide, built from its word and sound
					// attributes plus one WordModel per p element beneath it, in document order.
					// Order matters because showWords treats answer index 0 as the correct one.
					NodeList itemNodes = docEle.getElementsByTagName("item");
					if(itemNodes!=null&&itemNodes.getLength()>0){
						for (int i = 0; i < itemNodes.getLength(); i++) {
							Element itemElement = (Element) itemNodes.item(i);
							String wordName = itemElement.getAttribute("word");
							String soundName = itemElement.getAttribute("sound");
							NodeList answerNodes = itemElement.getElementsByTagName("p");
							// Sized to the p count; showWords reads answer indices 0 to 3 of every
							// slide.
							WordModel[] wordModels = new WordModel[answerNodes.getLength()];
							for (int j = 0; j < answerNodes.getLength(); j++) {
																
								Element answerElement = (Element) answerNodes.item(j);
								String w = answerElement.getAttribute("w");
								String correct = answerElement.getAttribute("correct");
								String soundNameAns = answerElement.getAttribute("sound");
								wordModels[j] = new WordModel(w, correct, soundNameAns);
							}
							
							words.addSlide(wordName, soundName, wordModels);
						}
					}

		    		// Draws the first slide on the UI thread; a failure to hide the loading screen
		    		// is only logged.
		    		getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

                            showWords(words);

							try{
								((A05_login)getActivity()).hideLoadingScreen();
							}catch(Exception e){
								e.printStackTrace();
							}

						}
					});

					} catch (UnknownHostException e){
	            	    
						// An unresolvable host gets its own dialog, and dismissing it hides the
						// loading screen and closes the fragment. The getActivity check skips the
						// dialog once the fragment is detached.
						try{	            	    
	            	    	getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialogManager alert = new AlertDialogManager();
									if(getActivity()!=null)
				            	    	{
				            	    	alert.showAlertDialog(getActivity(), getResources().getString(R.string.a148),
				            	    		getResources().getString(R.string.a149), false, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													
													((A05_login)getActivity()).hideLoadingScreen();
													((A05_login)getActivity()).finishFragment();
												}
											});
				            	    	}
								}
                    		});
	            	    }catch(Exception ee){
	            	    	ee.printStackTrace( );
	            	    }
	                
	                } catch (Exception e) {
	
						// Any other failure lands here, including malformed XML or a node that is
						// not an Element; no slides are shown on this path.
						e.printStackTrace();
						A05_login.connectionFailed(getActivity());
					}
				return null;
			}
		}.execute(null, null, null);

		// Returned before the download completes; the slide widgets are filled later by showWords.
		return thisView;
	}

    /**
     * Draws slide activeSlide and wires fresh listeners on every answer button, the prompt text
     * and the play button. It is called once after the download and again after each correct
     * answer. It does nothing once every slide is solved or when the list is empty.
     */
    protected void showWords(final WordsModel words) {
        final int slidesCount = words.countSlides();

        if(activeSlide>=slidesCount) return;

        final SlideModel slide = words.slides.get(activeSlide);
        TextView textView1 = (TextView) thisView.findViewById(R.id.textView1);
        final View playButton = thisView.findViewById(R.id.imageView10);

        // A shuffled permutation of slot numbers 1 to 4, where answer i goes to slot
        // randomValues[i]. With [3,1,4,2], the correct answer 0 lands on button3 and answer 1 on
        // button1.
        ArrayList<Integer> randomValues = new ArrayList<Integer>();
        for (int i = 1; i <= 4; i++) {
            randomValues.add(i);
        }
        Collections.shuffle(randomValues);

        for (int i = 0; i < 4; i++) {
            final int answerIndex = i;
            //try to reset text color
            try {
                // Clears the green or red text left on slot i+1 by the previous slide. Because
                // randomValues is a permutation, this loop and the placement below cover all four
                // slots.
                Field buttonField = R.id.class.getDeclaredField("button" + String.valueOf(answerIndex + 1));
                int buttonId = buttonField.getInt(null);
                Button slotButton = (Button) thisView.findViewById(buttonId);
                slotButton.setTextColor(getResources().getColor(R.color.lerni_content_text));
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                // Buttons and their image twins are found by building the field name from the slot
                // number and reading the static id by reflection. The layout must therefore define
                // button1 to button4 and imagebutton1 to imagebutton4.
                Field buttonField = R.id.class.getDeclaredField("button" + String.valueOf(randomValues.get(answerIndex)));
                int buttonId = buttonField.getInt(null);
                final Button button = (Button) thisView.findViewById(buttonId);
                button.setText(slide.getAnswer(answerIndex));

                Field imageButtonField = R.id.class.getDeclaredField("imagebutton" + String.valueOf(randomValues.get(answerIndex)));
                int imageButtonId = imageButtonField.getInt(null);
                final ImageButton imageButton = (ImageButton) thisView.findViewById(imageButtonId);

                // Restores the text button and hides the verdict image that an earlier slide may
                // have left on this slot.
                button.setVisibility(View.VISIBLE);
                imageButton.setVisibility(View.GONE);

                // Each slide replaces this listener, so the captured answerIndex, slide and slot
                // views always belong to the slide on screen.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Timing starts at the first click of the whole quiz and is never reset,
                        // so the pauses between slides count toward the total.
                        if (startTime == -1) startTime = System.currentTimeMillis();

                        // answer 0 is the correct one; buttons are shuffled on screen
                        if (answerIndex == 0) {
                            // The chosen correct button ignores further clicks. The loop below
                            // then silences all four slots, so a second click cannot advance twice
                            // before the next slide rebuilds the listeners.
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                            try {
                                button.setVisibility(View.GONE);
                                imageButton.setVisibility(View.VISIBLE);
                                imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                imageButton.setImageResource(R.drawable.lerni_23b_good);
                                imageButton.setBackgroundResource(R.drawable.green2);

                                for (int i = 0; i < 4; i++) {

                                    Field buttonField;
                                    try {
                                        buttonField = R.id.class.getDeclaredField("button" + String.valueOf(i + 1));
                                        int buttonId = buttonField.getInt(null);
                                        Button slotButton = (Button) thisView.findViewById(buttonId);
                                        slotButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                //try to reset text color
                                try {
                                    // Every slot returns to the normal colour, and only the chosen
                                    // button is then made green.
                                    for (int i = 0; i < 4; i++) {
                                        Field buttonField = R.id.class.getDeclaredField("button" + String.valueOf(i + 1));
                                        int buttonId = buttonField.getInt(null);
                                        Button slotButton = (Button) thisView.findViewById(buttonId);
                                        slotButton.setTextColor(getResources().getColor(R.color.lerni_content_text));
                                    }
                                    button.setTextColor(Color.GREEN);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (NoSuchFieldException e) {
                                    e.printStackTrace();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                Player.play(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepOk.mp3");
                                // Only BA plays the chosen answer's own sound after the beep; AB
                                // and H play the slide sound in showWords instead.
                                if(type.equals("BA")) {
                                    Player.play2(slide.getSound(answerIndex), getActivity());
                                }
                                // Incremented before the progress update and the end check, so
                                // after the last slide activeSlide equals slidesCount.
                                activeSlide++;

                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Point size = new Point();
                                        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                                        int width = size.x;

                                        // Bar width is the screen width times the solved fraction,
                                        // at a height of 10dp. On a 1080px screen with 3 of 10
                                        // slides solved it is 1080*3/10 = 324px, and integer
                                        // division drops any remainder.
                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((width*activeSlide)/slidesCount, px(10));
                                        lp.setMargins(0, 0, 0, 0);
                                        lerniProgressView.setLayoutParams(lp);
                                    }
                                });
                                // The final slide sends its result on a separate thread because
                                // getContents fetches a URL, which must not block the UI thread.
                                if(activeSlide>=slidesCount){
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                // Three is the most mistakes one slide can add, so
                                                // the score stays between 0 and 100. For example, 10
                                                // slides give 30 points, and 4 mistakes give
                                                // (30-4)*100/30 = 86 after integer division.
                                                int scoreCount = slidesCount*3;

                                                long totalTime = System.currentTimeMillis()-startTime;
                                                // Elapsed milliseconds since the first click,
                                                // truncated to whole seconds.
                                                time = (int)(totalTime/1000);

                                                final int score = (scoreCount-mistakes)*100/scoreCount;

                                                // Sends score, time and mistakes as path segments to
                                                // the same getwords endpoint; the reply is parsed as
                                                // XML below.
                                                final String content = HttpUtils.getContents(KursyApplication.getInstance().getAddress()+"/kursy123api/getwords/"+KursyApplication.getInstance().getAddToAddress()+"lessonid/"+lessonid+"/sessionid/"+KursyApplication.getInstance().session+"/type/"+ type+"/result/"+score+"/time/"+time+"/mistakes/"+ mistakes+"/course/"+KursyApplication.getInstance().course);

                                                // The score event variant follows the same split by
                                                // mode and by free or lesson as the start events.
                                                if(type.equals("AB")){
                                                    if(lessonid==null){
                                                        AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_score, AnalyticsEventsModel.event_score_action_free_words1 );
                                                    }else{
                                                        AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_score, AnalyticsEventsModel.event_score_action_words );
                                                    }
                                                }else if(type.equals("BA")){
                                                    if(lessonid==null){
                                                        AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_score, AnalyticsEventsModel.event_score_action_free_words2 );
                                                    }else{
                                                        AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_score, AnalyticsEventsModel.event_score_action_words );
                                                    }
                                                }else if(type.equals("H")){
                                                    if(lessonid==null){
                                                        AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_score, AnalyticsEventsModel.event_score_action_free_listening );
                                                    }else{
                                                        AnalyticsEventsModel.reportOnce( getActivity(), AnalyticsEventsModel.event_score, AnalyticsEventsModel.event_score_action_listening );
                                                    }
                                                }
                                                //TutorialLesson
                                                SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(
                                                        "TutorialLesson", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                // The value read before the update decides below
                                                // whether badges and messages are handled: only a
                                                // stored value above 2 does. The stored value is
                                                // raised to at least 2 and never lowered.
                                                int solvedTutorial = prefs.getInt("solvedTutorial", 0);
                                                if (solvedTutorial < 2) {
                                                    editor.putInt("solvedTutorial", 2);
                                                }
                                                editor.commit();
                                                //END TutorialLesson

                                                System.out.println(content );
                                                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                                dbf.setExpandEntityReferences(false);

                                                DocumentBuilder db;
                                                Document doc;
                                                try {
                                                    db = dbf.newDocumentBuilder();
                                                    // Parses the reply text already held in content
                                                    // instead of fetching it again.
                                                    doc = db.parse( new InputSource(new StringReader(content)) );
                                                    Element docEle = doc.getDocumentElement();
                                                    if(solvedTutorial>2){
                                                        // getAttribute returns an empty string when the
                                                        // attribute is absent, so the length check decides
                                                        // whether a badge was earned. If one was, a badge
                                                        // sound plays and NewBadgeFragment replaces this
                                                        // fragment with the badge id.
                                                        final String newBadgeId=(docEle.getAttribute("newBadgeId"));
                                                        if(newBadgeId!=null&&newBadgeId.length()>0){
                                                            Player.playAsset("badge.wav",((A05_login)getActivity()));
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ((A05_login)getActivity()).finishThenSwitchTo(NewBadgeFragment.class, newBadgeId);
                                                                }

                                                            });
                                                        }
                                                        final String newMessageSubject=(docEle.getAttribute("newMessageSubject"));
                                                        final String newMessageExplanation=(docEle.getAttribute("newMessageExplanation"));
                                                        // When the result carries an explanation, the
                                                        // fragment closes only after that dialog is
                                                        // dismissed. Without one, it closes at once,
                                                        // unless the badge screen has replaced it.
                                                        if(newMessageExplanation!=null&&!newMessageExplanation.equals("")){
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    AlertDialogManager alert = new AlertDialogManager();
                                                                    alert.showAlertDialog(getActivity(), newMessageSubject,
                                                                            newMessageExplanation, false, new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    try{
                                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                ((A05_login)getActivity()).finishFragment();

                                                                                            }
                                                                                        });
                                                                                    }catch(Exception e){
                                                                                        e.printStackTrace( );
                                                                                    }
                                                                                }
                                                                            });
                                                                }
                                                            });
                                                        }else if(newBadgeId.length()==0){
                                                            // Neither a message nor a badge came back, so the
                                                            // fragment closes straight away.
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    System.out.println(content);
                                                                    ((A05_login)getActivity()).finishFragment();
                                                                }
                                                            });
                                                        }
                                                    }else{
                                                        // Users whose stored progress was 2 or less skip
                                                        // badges and messages and simply leave.
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                System.out.println(content);
                                                                ((A05_login)getActivity()).finishFragment();
                                                            }
                                                        });
                                                    }
                                                }catch(Exception e1){
                                                    // A malformed reply lands here, after the result has
                                                    // already been sent and the tutorial progress saved.
                                                    e1.printStackTrace();
                                                    A05_login.connectionFailed(getActivity());
                                                }
                                            }catch(Exception e1){
                                                // Other failures in this thread are only logged, and
                                                // no path here closes the fragment.
                                                e1.printStackTrace();
                                            }
                                        }
                                    };
                                    new Thread(runnable).start();
                                }else{
                                    // Pause before the next slide is 500ms, or 3000ms in BA, where
                                    // the chosen answer's sound was also started.
                                    int sleep = 500;
                                    if(type.equals("BA")) {
                                        sleep=3000;
                                    }
                                    // The Handler is created on the UI thread inside the click, so
                                    // the next showWords also runs there.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showWords(words);
                                        }
                                    }, sleep);
                                }
                            } catch (IllegalArgumentException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            // A wrong choice turns red, beeps, vibrates for 300ms and is replaced
                            // by the red verdict image. Hiding the button stops the same answer
                            // from being counted twice.
                            button.setTextColor(Color.RED);

                            Player.play(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepWrong.mp3");
                            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(300);
                            button.setVisibility(View.GONE);
                            imageButton.setVisibility(View.VISIBLE);
                            imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageButton.setImageResource(R.drawable.lerni_23b_bad);
                            imageButton.setBackgroundResource(R.drawable.red2);
                            mistakes++;
                        }
                    }
                });

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        // Tapping the prompt text replays the slide sound, just as the play button does.
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Player.play2(slide.getSound(), getActivity());
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Player.play2(slide.getSound(), getActivity());

                AnimatorSet animatorSet = new AnimatorSet();
                // The play button pops from 80% to full size over 600ms, and the overshoot briefly
                // pushes it past 100%.
                animatorSet.play(ObjectAnimator.ofFloat(playButton, View.SCALE_X, 0.8f, 1f))
                        .with(ObjectAnimator.ofFloat(playButton, View.SCALE_Y, 0.8f, 1f));
                animatorSet.setDuration(600);
                animatorSet.setInterpolator(new OvershootInterpolator());
                animatorSet.setStartDelay(0);
                animatorSet.start();
            }
        });
        // In H the word is replaced by a fixed prompt. The 60dp play button goes under the text,
        // pulled up 30dp to overlap it, and is centred horizontally.
        if(type.equals("H")) {
            textView1.setText(R.string.lerni_87);
            RelativeLayout.LayoutParams paramsPlayButton = new RelativeLayout.LayoutParams(px(60),px(60));
            paramsPlayButton.setMargins(0, -px(30), 0, 0);
            paramsPlayButton.addRule(RelativeLayout.BELOW, R.id.textView1);
            paramsPlayButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
            playButton.setLayoutParams(paramsPlayButton);
            textView1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
            textView1.setPadding(px(25), px(25), px(25), px(25));

        } else {
            // AB and BA show the slide's word as the prompt.
            textView1.setText(slide.getWord());
        }
        if(type.equals("AB")||type.equals("H")) {
            // While the tutorial is pending, the first sound is stored in playAudioListener instead
            // of being played.
            if (isFirstSound && noFirstSound) {
                // For H, the listening screen event is reported when the deferred first slide
                // appears.
                if (type.equals("H")) {
                    AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_words_listening);
                }
                // Only the first slide is deferred, because isFirstSound is cleared here.
                KursyApplication.getInstance().playAudioListener = slide.getSound();
                isFirstSound = false;
            } else {
                // Otherwise the slide sound plays as soon as the slide is drawn.
                Player.play2(slide.getSound(), getActivity());
            }
        } else {
            // BA removes any compound drawables from the prompt text and plays no slide sound when
            // a slide is drawn.
            textView1.setCompoundDrawables(null,null,null,null);
        }
    }

    /**
     * Releases the player whenever the fragment leaves the foreground; a failing release is only
     * logged.
     */
    @Override
    public void onPause() {
        try {
            Player.release();
        } catch (Exception e) {
            e.printStackTrace( );
        }
        super.onPause();
    }

    /**
     * On return, replays a pending sound once and marks the first sound as used, so the deferral
     * in showWords no longer applies.
     */
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume" + noFirstSound);
        try {
            if (lastSound != null) {
                Player.play2(lastSound, getActivity());
                lastSound = null;
                isFirstSound = false;
            }
        } catch (Exception e) {
            e.printStackTrace( );
        }
    }

}
