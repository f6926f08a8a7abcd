/*
 * Runs a flashcard screen as a support Fragment inside the A05_login host. On creation it fetches
 * one lesson's cards as XML from the course server on a background thread, turns each item element
 * into a CardModel, and hands the list to showWords on the UI thread. showWords draws the card at
 * activeSlide, wires the flip, sound and known/unknown buttons, and resizes the progress bar. Each
 * known/unknown click moves activeSlide forward and calls showWords again, so activeSlide, znane,
 * nieznane and startTime carry state from card to card. Past the last card, a worker thread sends
 * the score to the server, updates the stored tutorial counter and asks the host to close the
 * fragment.
 */
package pl.telbelor.lang.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.helpers.DownloadImageTask;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;
import pl.telbelor.lang.models.CardModel;

public class FiszkiActivity extends Fragment {

	ImageButton fiszkiOdtworz;
	Button fiszkiOdwrocButton;
	Button fiszkiOdwrocButtonPL;
	View kreska1;
	View kreska2;
	ViewSwitcher viewSwitcher1;
	View layoutOdwrocona;
	Button znamButton;
	Button nieznamButton;
	Activity activity;
	View lerniProgressView;
	LinearLayout ll;
	LinearLayout ll2;
	/**
	 * Converts density-independent pixels to physical pixels by multiplying by the display density
	 * and rounding. For example, 10 dp at density 2.0 gives 20 px; it sets the progress bar's
	 * height.
	 */
	private int px(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
}
	

	/**
	 * Filled by the background task in onCreateView, then read by showWords on the UI thread once
	 * runOnUiThread hands it over; it is never cleared, so each fragment instance loads its cards
	 * once.
	 */
	ArrayList<CardModel> words = new ArrayList<CardModel>();
	/**
	 * A value of -1 means no card has been flipped yet; the first flip records the wall-clock
	 * start, and the end-of-lesson code turns the difference into whole seconds in time.
	 */
	long startTime = -1;	
	int time = 0;
	String lessonid =  "0";
	/**
	 * Set when the tutorial overlay is shown; the first flip clears it and reports the regular
	 * flashcards screen in place of the start screen.
	 */
	boolean noFirstSound =  false;
	boolean isFirstSound =  true;

	/**
	 * Index of the card on screen, which also equals the number of cards answered so far; znane
	 * counts cards marked known and nieznane counts cards marked unknown.
	 */
	int activeSlide =  0;
	int znane = 0;
	int nieznane = 0;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    
		((A05_login) getActivity()).setText(getResources().getString(
				R.string.lerni_50));
		// reportOnce is used so the module-start event is sent only once, not on every recreation
		// of the view.
		AnalyticsEventsModel.reportOnce(getActivity(),
				AnalyticsEventsModel.event_module_start,
				AnalyticsEventsModel.event_module_start_action_flashcards);
		thisView = inflater.inflate(R.layout.activity_fiszki, container, false);
		activity = getActivity();
		lerniProgressView = thisView.findViewById(R.id.lerniProgressView);
		// The tutorial overlay is considered only when the stored solvedTutorial counter is above
		// 2. In that case it is shown when the app-wide showtutorial entry is "true" or absent.
		// For example, a counter of 3 with no showtutorial entry adds the overlay, sets
		// noFirstSound and reports the start screen.
		final SharedPreferences tutorialSeen = getActivity()
				.getApplicationContext().getSharedPreferences("TutorialLesson",
						Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = tutorialSeen.edit();
		int tutorialSol = tutorialSeen.getInt("solvedTutorial", 0);
		if (tutorialSol > 2) {
			if (KursyApplication.getInstance().hashmap
					.get("showtutorial")!=null && KursyApplication.getInstance().hashmap
					.get("showtutorial").equals("true")) {
				((A05_login) getActivity()).addTransparent(
						TutorialFragment.class, "3");
				noFirstSound = true;
				AnalyticsEventsModel.reportScreen(getActivity(),
						AnalyticsEventsModel.screen_Learn_flashcards_start);
			} else if (KursyApplication.getInstance().hashmap
					.get("showtutorial") == null) {
				((A05_login) getActivity()).addTransparent(
						TutorialFragment.class, "3");
				noFirstSound = true;
				AnalyticsEventsModel.reportScreen(getActivity(),
						AnalyticsEventsModel.screen_Learn_flashcards_start);
			} else {
				AnalyticsEventsModel.reportScreen(getActivity(),
						AnalyticsEventsModel.screen_Learn_flashcards);
			}
		} else {
			AnalyticsEventsModel.reportScreen(getActivity(),
					AnalyticsEventsModel.screen_Learn_flashcards);
		}
		((A05_login) getActivity()).openLoadingScreen();
		viewSwitcher1 = (ViewSwitcher) thisView
				.findViewById(R.id.viewSwitcher1);
		 ll = (LinearLayout) thisView.findViewById(R.id.linearLayout1);
		 ll2 = (LinearLayout) thisView.findViewById(R.id.linearLayout2);
		fiszkiOdwrocButton = (Button) thisView
				.findViewById(R.id.fiszkiOdwrocButton);
		fiszkiOdwrocButtonPL = (Button) thisView
				.findViewById(R.id.fiszkiOdwrocButtonPL);
		kreska1 = (View) thisView.findViewById(R.id.kreska1);
		kreska2 = (View) thisView.findViewById(R.id.kreska2);
		layoutOdwrocona = (View) thisView.findViewById(R.id.fiszkaOdwrocona);
		znamButton = (Button) thisView.findViewById(R.id.fiszkiZnamButton);
		nieznamButton = (Button) thisView
				.findViewById(R.id.fiszkiNieZnamButton);
		// The lesson id from the fragment arguments is used in both card URLs, in the result URL,
		// and in the lesson XML lookup after the last card.
		lessonid = getArguments().getString("lessonid");
		// Network access and XML parsing run off the UI thread; only the hand-off to showWords
		// returns to it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				try {
					// Rejecting DOCTYPE declarations stops the parser from processing DTDs or
					// external entities in the server response. If the parser does not support
					// this feature, the exception is ignored and parsing goes on with default
					// settings.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (Exception e) {
					// feature not supported by this parser
				}
				DocumentBuilder db;
				try {
					db = dbf.newDocumentBuilder();
					String content = "";
					System.out.println("LOCALE:.. "
							+ KursyApplication.getInstance().getLocale());
					// A locale without "pl" loads cards from getcardsint and any other locale from
					// getcards. Both URLs carry the same lessonid, sessionid, type AB and course
					// path segments.
					if (!KursyApplication.getInstance().getLocale()
							.contains("pl")) {
						content = HttpUtils
								.getContents(KursyApplication.getInstance()
										.getAddress()
										+ "/kursy123api/getcardsint/"
										+ KursyApplication.getInstance()
												.getAddToAddress()
										+ "lessonid/"
										+ lessonid
										+ "/sessionid/"
										+ KursyApplication.getInstance().session
										+ "/type/AB"
										+ "/course/"
										+ KursyApplication.getInstance().course);
					} else {
						content = HttpUtils
								.getContents(KursyApplication.getInstance()
										.getAddress()
										+ "/kursy123api/getcards/"
										+ KursyApplication.getInstance()
												.getAddToAddress()
										+ "lessonid/"
										+ lessonid
										+ "/sessionid/"
										+ KursyApplication.getInstance().session
										+ "/type/AB"
										+ "/course/"
										+ KursyApplication.getInstance().course);
					}

					System.out.println("content.:");
					System.out.println(content);
					// An empty body is only logged here; parse then throws on the empty input,
					// which sends control to the catch below and closes the fragment.
					if (content.length() == 0)
						System.out.println("PUSTA TREŚĆ!!!");
					Document dom = db
							.parse(new InputSource(new StringReader(content)));
					Element elem = dom.getDocumentElement();
					String name = elem.getAttribute("text_1");
					// getElementsByTagName returns every descendant item element in document
					// order, so the cards keep the server's order.
					NodeList nodes = elem.getElementsByTagName("item");

					if (nodes != null && nodes.getLength() > 0) {
						for (int i = 0; i < nodes.getLength(); i++) {

							Element infoElem = (Element) nodes.item(i);
							// DOM getAttribute returns an empty string for a missing attribute, so
							// the later length checks on image and example see "" and not null.
							String wordAttr = infoElem.getAttribute("word");
							String imageAttr = infoElem.getAttribute("img");
							String soundAttr = infoElem.getAttribute("sound");
							String typeAttr = infoElem
									.getAttribute("partOfSpeech");
							String wordTranslationAttr = infoElem
									.getAttribute("wordTranslation");

							// If an item has several p elements, each pass of the loop overwrites
							// the three example fields, so only the last p's attributes are kept.
							// With no p, the example fields stay empty strings.
							NodeList namesList = infoElem
									.getElementsByTagName("p");
							String exampleAttr = "";
							String exampleWordTranslationAttr = "";
							String exampleSoundAttr = "";
						for (int j = 0; j < namesList.getLength(); j++) {
								Element itemElem = (Element) namesList.item(j);

								exampleAttr = itemElem.getAttribute("w");
								exampleSoundAttr = itemElem
										.getAttribute("sound");
								exampleWordTranslationAttr = itemElem
										.getAttribute("translation");
							}
							System.out.println(wordAttr);

							// The constructor arguments go in this order: word, word translation,
							// sound, part of speech, example, example sound, example translation,
							// image.
							words.add(new CardModel(wordAttr,
									wordTranslationAttr, soundAttr, typeAttr,
									exampleAttr, exampleSoundAttr,
									exampleWordTranslationAttr, imageAttr));
						}
					}
					// showWords changes views, so it is posted to the UI thread through the
					// activity captured at creation.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showWords(words);
						}
					});
				} catch (Exception e) {
					// Any network or parse failure asks the host to close the fragment when it is
					// still attached.
					e.printStackTrace();
					if (getActivity() != null) {
						((A05_login) getActivity())
								.finishFragment();
					}
				}
				// Runs after both success and failure, so the loading screen is always dismissed
				// while the fragment is attached.
				if (getActivity() != null) {
					((A05_login) getActivity())
							.hideLoadingScreen();
				}
				return null;
			}
		}.execute(null, null, null);

		return thisView;
	}

	View thisView;
	
	CardModel activeSlideCard;

	
	/**
	 * Shows the card at activeSlide, or submits the results once every card is answered. It is
	 * first called after loading, then again after each known or unknown click. Each call sets all
	 * button listeners again, replacing the ones bound to the previous card.
	 */
	private void showWords(final ArrayList<CardModel> slideWords) {

		final int slides = slideWords.size();


		// The progress bar width is activeSlide * screenWidth / slides. For example, 3 of 12 cards
		// on a 1080 px screen gives 270 px. With no cards the bar spans the full width, which also
		// avoids a division by zero.
		if(getActivity() != null)
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Point size = new Point();
				getActivity().getWindowManager()
						.getDefaultDisplay().getSize(size);
				int width = size.x;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						slides == 0 ? width : activeSlide * width / slides, px(10));
				params.setMargins(0, 0, 0, 0);
				lerniProgressView.setLayoutParams(params);

			}
		});
		
		// This also triggers at once for an empty card list, which sends a result with zero
		// totals.
		if (activeSlide >= slides) {
			Runnable r1 = new Runnable() {
				@Override
				public void run() {
					try {
						long elapsedMillis = System.currentTimeMillis() - startTime;
						
						// For example, 95,400 ms elapsed becomes 95 seconds after integer
						// division.
						time = (int) (elapsedMillis / 1000);
						String response = "";
						// A non-Polish locale posts the result to getcardsint and the rest to
						// getcards. The result is a whole-number percentage of known cards: 7
						// known and 3 unknown give 70. Math.max(1, …) makes zero answers give 0
						// rather than a division by zero.
						if(!KursyApplication.getInstance().getLocale()
								.contains("pl") && !KursyApplication.getInstance().getLocale()
								.equals("pl_PL")) {
						String address = KursyApplication.getInstance()
								.getAddress()
								+ "/kursy123api/getcardsint/"
								+ KursyApplication.getInstance()
										.getAddToAddress()
								+ "lessonid/"
								+ lessonid
								+ "/sessionid/"
								+ KursyApplication.getInstance().session
								+ "/result/"
								+ (znane * 100 / Math.max(1, znane + nieznane))
								+ "/time/"
								+ time
								+ "/mistakes/"
								+ nieznane
								+ "/known/"
								+ znane
								+ "/total/"
								+ (znane + nieznane)
								+ "/course/"
								+ KursyApplication.getInstance().course;
						System.out.println(address);
						
							// The score event is reported once, before the result request is sent.
							AnalyticsEventsModel.reportOnce(getActivity(),
									AnalyticsEventsModel.event_score,
									AnalyticsEventsModel.event_score_action_flashcards);
						
						response = HttpUtils.getContents(address);
						}
						else{
							String address = KursyApplication.getInstance()
									.getAddress()
									+ "/kursy123api/getcards/"
									+ KursyApplication.getInstance()
											.getAddToAddress()
									+ "lessonid/"
									+ lessonid
									+ "/sessionid/"
									+ KursyApplication.getInstance().session
									+ "/result/"
									+ (znane * 100 / Math.max(1, znane + nieznane))
									+ "/time/"
									+ time
									+ "/mistakes/"
									+ nieznane
									+ "/known/"
									+ znane
									+ "/total/"
									+ (znane + nieznane)
									+ "/course/"
									+ KursyApplication.getInstance().course;
							System.out.println(address);
							
								AnalyticsEventsModel.reportOnce(getActivity(),
										AnalyticsEventsModel.event_score,
										AnalyticsEventsModel.event_score_action_flashcards);
							
							response = HttpUtils.getContents(address);
						}
						// SharedPreferences and the host's fragment calls are handled back on the
						// UI thread.
						getActivity().runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												
												final SharedPreferences tutorialSeen = getActivity().getApplicationContext().getSharedPreferences("TutorialLesson", Context.MODE_PRIVATE);
												final SharedPreferences.Editor editor = tutorialSeen.edit();
												int solved = tutorialSeen.getInt("solvedTutorial", 0);
												// A counter above 2 closes the fragment at once.
												// Otherwise the counter is raised to 3, so the next
												// session of this screen takes the first branch, and
												// the lesson XML is fetched before closing.
												if(solved>2){
													((A05_login) getActivity())
													.finishFragment();
												}
												else{
												if(solved<3){
													editor.putInt("solvedTutorial", 3);
												}
												// commit writes the preference synchronously before
												// the lesson XML is fetched.
												editor.commit();
												// Fetches the lesson's XML from the address built by
												// ComponentsActivity.getXMLUrl to read its message
												// attributes.
												new AsyncTask<Void, Void, Void>() {
													@Override
													protected Void doInBackground(
															Void... params) {
														DocumentBuilderFactory dbf = DocumentBuilderFactory
																.newInstance();
														try {
															dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
														} catch (Exception e) {
															// feature not supported by this parser
														}
														try {
															DocumentBuilder db = dbf
																	.newDocumentBuilder();
															String lessonXml = HttpUtils
																	.getContents(ComponentsActivity
																			.getXMLUrl(lessonid));

															System.out
																	.println(lessonXml);
															Document dom = db
																	.parse(new InputSource(
																			new StringReader(
																					lessonXml)));
															Element elem = dom
																	.getDocumentElement();
															NodeList lessons = elem
																	.getElementsByTagName("lesson");
															String explanationText="";
															explanationText = elem
																		.getAttribute("newMessageExplanation");
														String title = elem
																	.getAttribute("newMessageSubject");
															// A non-empty newMessageExplanation closes the
															// fragment and returns early. Every other outcome,
															// including a parse failure, reaches a
															// finishFragment call too.
															if(explanationText!=null && !explanationText.equals("")){
																getActivity().runOnUiThread(
																		new Runnable() {
																			@Override
																			public void run() {
																				((A05_login) getActivity())
																				.finishFragment();
																			}
																		});
																return null;
															}
														}
														catch(Exception e){
															// Any exception from posting the close, such as a
															// null activity after detachment, is swallowed so
															// the background task can still finish.
															try{
																getActivity().runOnUiThread(
																		new Runnable() {
																			@Override
																			public void run() {
																				((A05_login) getActivity())
																				.finishFragment();
																			}
																		});
															}
															catch(Exception e1){
																
															}
															e.printStackTrace();
															return null;
														}
														try{
															getActivity().runOnUiThread(
																	new Runnable() {
																		@Override
																		public void run() {
																			((A05_login) getActivity())
																			.finishFragment();
																		}
																	});
															}
															catch(Exception e1){
																
															}
														return null;
													}
												}.execute(null,
														null, null);
												
											}
											}
										});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// The result upload runs on a plain thread, because this method runs on the UI thread.
			new Thread(r1).start();

			// Past the last card nothing is drawn; the views keep showing the final card until the
			// host closes the fragment.
			return;
		} 
		// The current card is held in a final local so the listeners below keep the card they were
		// created for.
		final CardModel slide = slideWords.get(activeSlide);
		TextView tv1 = (TextView) thisView.findViewById(R.id.textView1);
		TextView tv2 = (TextView) thisView.findViewById(R.id.fiszkiSlowkoPol);
		TextView tv3 = (TextView) thisView.findViewById(R.id.textView4);

		// Tapping the example text plays a click and shows the card's translation in a short
		// toast, only when that translation is non-empty.
		tv3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Player.playAsset("click.wav",getActivity());
				if (slide.getTranslation().length() > 0)
					Toast.makeText(getActivity(), slide.getTranslation(),
							Toast.LENGTH_SHORT).show();
				
			}
		});
		// Flipping to the back starts the lesson timer on the first flip only. It slides the
		// switcher forward, swaps the two flip buttons and the divider lines, shows the back
		// layout, and plays the word's sound.
		fiszkiOdwrocButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(noFirstSound){
					noFirstSound =  false;
					AnalyticsEventsModel.reportScreen(getActivity(),
							AnalyticsEventsModel.screen_Learn_flashcards);	
				}
				
				Player.playAsset("click.wav",getActivity());
				if (startTime == -1)
					startTime = System.currentTimeMillis();
				try{
				viewSwitcher1.setInAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_in_right));
				viewSwitcher1.setOutAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_out_right));
				}
				catch(Exception e){
					e.printStackTrace();
				}
				viewSwitcher1.showNext();
				fiszkiOdwrocButton.setVisibility(View.INVISIBLE);
				fiszkiOdwrocButtonPL.setVisibility(View.VISIBLE);
				kreska1.setVisibility(View.GONE);
				kreska2.setVisibility(View.VISIBLE);
				layoutOdwrocona.setVisibility(View.VISIBLE);
				
				Player.play2(slide.getSound(), getActivity());
			}
		});

		// Flipping back reverses the view changes of the forward flip but plays no word sound and
		// leaves the timer running.
		fiszkiOdwrocButtonPL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Player.playAsset("click.wav",getActivity());
				try{
				viewSwitcher1.setInAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.slide_in_left));
				viewSwitcher1.setOutAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.slide_out_right));
				}
				catch(Exception e){
					e.printStackTrace();
				}
				viewSwitcher1.showNext();
				fiszkiOdwrocButton.setVisibility(View.VISIBLE);
				fiszkiOdwrocButtonPL.setVisibility(View.GONE);
				kreska1.setVisibility(View.VISIBLE);
				kreska2.setVisibility(View.GONE);
				layoutOdwrocona.setVisibility(View.GONE);
			}
		});

		// Marking a card known counts it and moves to the next card. After the last card, both
		// answer listeners are removed so extra taps cannot add to the counts or call showWords
		// again. Otherwise the switcher slides to the next view with no out-animation. The card is
		// then reset to its front face.
		znamButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Player.playAsset("click.wav",getActivity());
				znane++;
				activeSlide++;
				if (activeSlide >= slides) {
					znamButton.setOnClickListener(null);
					nieznamButton.setOnClickListener(null);
				} else {
					try{
					viewSwitcher1.setInAnimation(AnimationUtils.loadAnimation(
							getActivity(), R.anim.slide_in_right));
					viewSwitcher1.setOutAnimation(null);
					}
					catch(Exception e){
						e.printStackTrace();
					}
					viewSwitcher1.showNext();
				}
				showWords(slideWords);
				fiszkiOdwrocButtonPL.setVisibility(View.GONE);
				fiszkiOdwrocButton.setVisibility(View.VISIBLE);
				kreska1.setVisibility(View.VISIBLE);
				kreska2.setVisibility(View.GONE);
				layoutOdwrocona.setVisibility(View.GONE);
			}
		});
		// Works like the known button, but adds to the unknown count, which is sent to the server
		// as mistakes.
		nieznamButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Player.playAsset("click.wav",getActivity());
				nieznane++;
				activeSlide++;
				if (activeSlide >= slides) {
					znamButton.setOnClickListener(null);
					nieznamButton.setOnClickListener(null);
				} else {
					try{
					viewSwitcher1.setInAnimation(AnimationUtils.loadAnimation(
							getActivity(), R.anim.slide_in_right));
					viewSwitcher1.setOutAnimation(null);
					}
					catch(Exception e){
						e.printStackTrace();
					}
					viewSwitcher1.showNext();
				}
				showWords(slideWords);
				fiszkiOdwrocButtonPL.setVisibility(View.GONE);
				fiszkiOdwrocButton.setVisibility(View.VISIBLE);
				kreska1.setVisibility(View.VISIBLE);
				kreska2.setVisibility(View.GONE);
				layoutOdwrocona.setVisibility(View.GONE);
			}
		});

		activeSlideCard = slide;
		final int slideStatic = activeSlide;
		try {
			((TextView) thisView.findViewById(R.id.textView4)).setText(slide
					.getExample());
			final ImageButton button2 = (ImageButton) thisView
					.findViewById(R.id.button2);
			// The example sound button runs a 600 ms overshoot scale bounce from 0.8 to 1.0 on
			// both axes, then plays the example's sound.
			button2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					AnimatorSet animSet = new AnimatorSet();

					ObjectAnimator anim = ObjectAnimator.ofFloat(button2,
							View.SCALE_X, 0.8f, 1.0f);
					ObjectAnimator anim1 = ObjectAnimator.ofFloat(button2,
							View.SCALE_Y, 0.8f, 1.0f);
					animSet.play(anim).with(anim1);
					animSet.setDuration(600);
					animSet.setInterpolator(new OvershootInterpolator());
					animSet.setStartDelay(0);
					animSet.start();
					Player.playAsset("click.wav",getActivity());
					Player.play2(slide.getExamplesound(), getActivity());
				}
			});
			// The example play button is hidden when the card has no example text.
			if (slide.getExample().length() <= 0) {

				button2.setVisibility(View.GONE);
			} else {
				button2.setVisibility(View.VISIBLE);
			}
			tv2.setText(slide.getWordTranslation());

			// Outside Polish locales the word translation text is hidden.
			if (!KursyApplication.getInstance().getLocale().contains("pl"))
				tv2.setVisibility(View.GONE);
			System.out.println(slide.getWordTranslation());
			((TextView) thisView.findViewById(R.id.textView2)).setText(slide
					.getPartOfSpeech());

			ImageView iw = (ImageView) thisView
					.findViewById(R.id.imageView1);
			// The placeholder icon is set before any download so the same ImageView does not keep
			// the previous card's picture while the new one loads; a download starts only when the
			// card names an image.
			iw.setImageResource(R.drawable.lerni_33a_ikonab);
			if (slide.getImg().length() > 0) {
				new DownloadImageTask(iw).execute(slide.getImg());
				iw.setVisibility(View.VISIBLE);
			}

			final ImageButton button = (ImageButton) thisView
					.findViewById(R.id.button1);

			// The word sound button plays the word's sound and runs the same scale bounce as the
			// example button.
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Player.playAsset("click.wav",getActivity());
					Player.play2(slide.getSound(), getActivity());

					AnimatorSet animSet = new AnimatorSet();

					ObjectAnimator anim = ObjectAnimator.ofFloat(button,
							View.SCALE_X, 0.8f, 1.0f);
					ObjectAnimator anim1 = ObjectAnimator.ofFloat(button,
							View.SCALE_Y, 0.8f, 1.0f);
					animSet.play(anim).with(anim1);
					animSet.setDuration(600);
					animSet.setInterpolator(new OvershootInterpolator());
					animSet.setStartDelay(0);
					animSet.start();
				}
			});
			
			
			
		} catch (IllegalArgumentException e) {
			// Failures while filling the card are only logged, so the listeners already bound stay
			// in place.
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The word is set outside the try block, so it still appears when filling the other fields
		// throws.
		tv1.setText(slide.getWord());
	}
	@Override
	public void onPause() {
		try{
			// Releasing the player stops sound when the screen is left. Exceptions are logged so
			// super.onPause, which the Fragment contract requires, still runs.
			Player.release();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		super.onPause();

	}


}
