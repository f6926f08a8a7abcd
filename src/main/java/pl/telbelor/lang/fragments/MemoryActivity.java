/*
 * Runs a pair-matching memory game inside a fragment. When the view is created it shows a loading
 * screen and starts a background task. That task fetches the lesson's items as XML, fills the
 * model, doubles the first six slides into twelve shuffled cards and wires the twelve layout
 * blocks, which it finds through reflected id names. Tapping a card shows its word, image and
 * sound in a popup, and closing the popup judges the pair through the shared fields pairfirst,
 * pairsecond and pairnum. After six matches a thread reports time and mistakes, and the reply
 * decides whether a badge screen opens, a message appears or the fragment finishes.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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
import pl.telbelor.lang.models.AnalyticsEventsModel;
import pl.telbelor.lang.models.MemoryModel;
import pl.telbelor.lang.models.MemorySlideModel;
import pl.telbelor.lang.models.PhotolessonModel;

public class MemoryActivity extends Fragment {

	ProgressBar progressBar1;
	View thisView;
	/**
	 * Whole seconds from startTime to the sixth match, sent in the result URL.
	 */
	int time = 0;
	/**
	 * Stays -1 until the UI thread records the moment loading ends and play begins.
	 */
	long startTime = -1;

	/**
	 * Filled by addPhotolesson for each parsed item; its slides list supplies the six distinct
	 * cards.
	 */
	MemoryModel words = new MemoryModel();

	/**
	 * Taken from the "lessonid" argument and used in both the load URL and the result URL.
	 */
	String lessonid = "0";
	/**
	 * Holds the two most recently tapped blocks; a tap on either is ignored, so one card cannot
	 * fill both halves of a pair. Both are cleared after a mismatch.
	 */
	View preLastClicked = null;
	View lastClicked = null;

	/**
	 * Image downloads started by card taps; closePopup cancels and clears them all at its end.
	 */
	ArrayList<DownloadImageTask> tasks = new ArrayList<DownloadImageTask>(2);

	/**
	 * The image button of the last tapped card, made visible again when the popup closes.
	 */
	ImageButton lastbutton = null;

	/**
	 * The twelve board cards; card number n shows the entry at index n-1.
	 */
	final ArrayList<MemorySlideModel> newslides = new ArrayList<MemorySlideModel>(
			12);

	/**
	 * pairfirst and pairsecond hold 1-based block numbers, with 0 meaning none, and pairnum counts
	 * how many are chosen. Tapping block 3 and then block 7 gives pairfirst 3, pairsecond 7 and
	 * pairnum 2.
	 */
	int pairfirst  = 0;
	int pairsecond  = 0;
	int pairnum  = 0;
	int activeSlide = 0;
	/**
	 * Matched pairs so far; the sixth match ends the game.
	 */
	int correct = 0;
	/**
	 * Mismatched pairs, sent to the server with the result.
	 */
	int mistakes = 0;

	ArrayList<Integer> array =new ArrayList<Integer>();
	ArrayList<Boolean> isOK =new ArrayList<Boolean>();
	
	/**
	 * Sets up the screen, analytics and sounds, then starts the load. The view is returned before
	 * loading finishes, so the cards get their listeners asynchronously.
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		this.thisView = layoutInflater.inflate(R.layout.activity_memory,
				container, false);

		
		((A05_login) this.getActivity()).openLoadingScreen();
		progressBar1 = (ProgressBar) thisView.findViewById(R.id.progressBar1);


		
		
		AnalyticsEventsModel.reportScreen(
				this.getActivity(),
				AnalyticsEventsModel.screen_Words_memory1);

		((A05_login) this.getActivity()).setText(getResources().getString(
				R.string.lerni_85));

		AnalyticsEventsModel.reportOnce(
				this.getActivity(),
				AnalyticsEventsModel.event_module_start,
				AnalyticsEventsModel.event_module_start_action_free_memory1);

		progressBar1 = (ProgressBar) thisView.findViewById(R.id.progressBar1);

		final LinearLayout popupLayout = (LinearLayout) thisView
				.findViewById(R.id.textLinearLayoutWrapper);

		// Preloads the two feedback beeps that closePopup plays for a match and a mismatch.
		Player.prepare(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepWrong.mp3");
		Player.prepare(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepOk.mp3");
		

		final Button buttonReal = (Button) thisView
				.findViewById(R.id.button1);

		// The fragment's arguments must carry a "lessonid" string.
		lessonid = this.getArguments().getString("lessonid");

		
		new SoundPool(10, AudioManager.STREAM_MUSIC, 0).release(); // unused: its native audio is freed at once
	
		// Any exception in the loading steps skips the rest and ends in the error alert built in
		// the catch below.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				try {
					DocumentBuilder db = dbf.newDocumentBuilder();

					// With lessonid "5" the path contains
					// ".../lessonid/5/sessionid/<session>/type/AB/course/<course>".
					String url = KursyApplication.getInstance().getAddress()
							+ "/kursy123api/getmemory/"
							+ KursyApplication.getInstance().getAddToAddress()
							+ "lessonid/" + lessonid + "/sessionid/"
							+ KursyApplication.getInstance().session + "/type/AB"
							+ "/course/"
							+ KursyApplication.getInstance().course;

					System.out.println(url);

					// The body is parsed as XML: a root element with item children, each holding
					// slide, img, word and sound attributes and nested p elements.
					String result = HttpUtils.getContents(url);

					InputSource source = new InputSource(new StringReader(
							result));

					Document doc = db.parse(source);
					Element root = doc.getDocumentElement();

					String title = root.getAttribute("text_1");

					NodeList list = root.getElementsByTagName("item");

					if (list != null && list.getLength() > 0) {

						for (int j = 0; j < list.getLength()
								|| j < 6; j++) {

							// Each item's sound is preloaded, and its p children become
							// PhotolessonModel entries that are passed to the model together with
							// the item's attributes.
							Element one_item = ((Element) list.item(j));

							final String _slide = one_item
									.getAttribute("slide");

							final String _img = one_item
									.getAttribute("img");

							final String _word = one_item
									.getAttribute("word");

							final String _sound = one_item
									.getAttribute("sound");

								
								Player.prepare(_sound);

								NodeList pList = one_item
										.getElementsByTagName("p");

								// Sized to the number of p children and filled in document order.
								final PhotolessonModel[] photolessons = new PhotolessonModel[pList
										.getLength()];
		
								for (int z = 0; z < pList.getLength(); z++) {

									Element one_p = ((Element) pList.item(z));

									String _w = one_p
											.getAttribute("w");

									String _src = one_p
											.getAttribute("src");

									String _musicsrc = one_p
											.getAttribute("sound");
									
									String _priority = one_p
											.getAttribute("priority");

									photolessons[z] = new PhotolessonModel(_w,
											_src, _musicsrc, _priority);

								}

							MemoryActivity.this.words.addPhotolesson(_slide, _img,
									_word, _sound, photolessons);

						}

					}
					
							// The central button closes the popup, which is where each pair is
							// judged.
							buttonReal.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									closePopup(popupLayout);
								}
							});
				

					// Adding the first six slides twice gives every card exactly one partner.
					// subList throws if the model has fewer than six slides, and that exception is
					// caught by the outer handler.
					newslides.addAll(words.slides.subList(0, 6));
					newslides.addAll(words.slides.subList(0, 6));

					// Shuffling only randomizes positions; the words stay paired.
					Collections.shuffle(newslides);
					

					for (int j = 0; j < 12; j++) {

						try {
		
							final int slidenumber = j;
							
							// Ids are found by reflection on the R.id field names block1..block12
							// and imagebutton1..imagebutton12. A missing field throws, is caught
							// for that card alone, and leaves the card without listeners.
							final LinearLayout block = (LinearLayout) thisView.findViewById(R.id.class.getDeclaredField("block"+(j+1)).getInt(null));
							final ImageButton ibutton = (ImageButton) thisView.findViewById(R.id.class.getDeclaredField("imagebutton"+(j+1)).getInt(null));
					
							
							block.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									closePopup(popupLayout);
					
									// Taps on one of the two most recent blocks do nothing.
									if(lastClicked!=v&&preLastClicked!=v){
									preLastClicked = lastClicked;
									lastClicked = v;
									// The first tap sets pairfirst, and a second tap on a
									// different block sets pairsecond. A tap while a pair is
									// already chosen clears the pair state.
									if(pairnum==0){
										pairfirst = slidenumber+1;
										pairnum=1;
									}else
									if(pairnum==1){
										if(pairfirst!=slidenumber+1){
											pairsecond = slidenumber+1;
											pairnum=2;
										}
									}else
									if(pairnum==2){
										pairfirst = 0;
										pairsecond  = 0;
										pairnum  = 0;
									}

						            // The word goes on the central button, and the image button is
						            // remembered so closePopup can show it again.
						            buttonReal.setText(newslides.get(slidenumber).getWord());
									lastbutton = ibutton;
									
									// A revealed card gets 3 px margins; closePopup sets both
									// cards of a judged pair back to zero.
									LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.MATCH_PARENT, 1f);

									param.setMargins(3, 3, 3, 3);
							
									
									block.setLayoutParams(param);
									


									// The background is cleared before the card's image is
									// downloaded into it, and the task is kept so it can be
									// cancelled.
									ibutton
											.setBackgroundResource(0);

									if(ibutton.getVisibility()==View.VISIBLE){
									DownloadImageTask task = new DownloadImageTask(
											ibutton);
									task.execute(newslides.get(slidenumber)
											.getImage());
									tasks.add(task);
									}


									// Plays the word's sound and a click, then shows the popup
									// over the board.
									Player.play(newslides.get(slidenumber).getSound());
									Player.playAsset("click.wav", getActivity());
									popupLayout.setVisibility(View.VISIBLE);
					}
								}
							});
							
// The image button sends its taps to its block, so both run the same pairing logic.
ibutton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			block.performClick();
			
		}
	});
							
					
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

			
					// The timer starts on the UI thread only once the board is ready, together
					// with hiding the loading screen.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {		
							startTime = System.currentTimeMillis();
							((A05_login) getActivity()).hideLoadingScreen();
						}
					});	


				} catch (Exception e) {
					
					
					try{
			
					// The alert is shown on the UI thread; its button hides the loading screen and
					// finishes the fragment.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								
								AlertDialogManager alert = new AlertDialogManager();
								alert.showAlertDialog(
										MemoryActivity.this.getActivity(), getResources()
												.getString(R.string.a148),
										getResources().getString(R.string.a149),
										false,new DialogInterface.OnClickListener() {
								            @Override
								            public void onClick(DialogInterface dialog, int which) {
								            	((A05_login) MemoryActivity.this
												.getActivity()).hideLoadingScreen();
												((A05_login) MemoryActivity.this
														.getActivity()).finishFragment();
								            }
								    });
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
					}catch(Exception e1){
					
					e1.printStackTrace();
					
					}
					e.printStackTrace();

				}

				return null;
			}

		}.execute(null, null, null);

		// Returned at once while the background task is still loading.
		return thisView;

	}

	/**
	 * Runs on every popup close. It plays a click, hides the popup and restores the last card's
	 * image. Only when two cards are chosen does it judge them: equal words count as a match, and
	 * anything else is a mismatch. Afterwards the pair state is reset and pending downloads are
	 * cancelled.
	 */
	private void closePopup(LinearLayout popupLayout){
		

		Player.playAsset("click.wav", getActivity());
		popupLayout.setVisibility(View.GONE);
	
		if(lastbutton!=null)
			lastbutton.setVisibility(View.VISIBLE);
		System.out.println("pairnum: "+pairnum);
		if(pairnum==2){
			
		// With pairfirst 3 and pairsecond 7 this compares the words at newslides indexes 2 and 6.
		if(newslides.get(pairfirst-1).getWord().equals(newslides.get(pairsecond-1).getWord())){
		
			Player.play(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepOk.mp3");
			
			correct++;
			
			// The report runs on a separate thread started below, and later steps return to the UI
			// thread for screen changes.
			if(correct==6){
				

				Runnable runnable = new Runnable() {

					public void run() {

						try {
			
									
			
									long diff = (System.currentTimeMillis() - startTime);
				
									
									// Integer division truncates, so 83450 ms becomes 83.
									time = (int) (diff / 1000);

									// Repeats the load URL with the score added, for example
									// ".../type/AB/result/100/time/83/mistakes/2/course/<course>".
									String url = KursyApplication.getInstance().getAddress()
											+ "/kursy123api/getmemory/"
											+ KursyApplication.getInstance()
													.getAddToAddress()
											+ "lessonid/"
											+ lessonid
											+ "/sessionid/"
											+ KursyApplication.getInstance().session
											+ "/type/AB"
											+ "/result/100/time/"
											+ time
											+ "/mistakes/"
											+ mistakes
											+ "/course/"
											+ KursyApplication.getInstance().course;

									final String content = HttpUtils
											.getContents(url);

									System.out
											.println("url wynikow: " + url);

									AnalyticsEventsModel.reportOnce(
											getActivity(),
											AnalyticsEventsModel.event_score,
											AnalyticsEventsModel.event_score_action_free_memory1);

									DocumentBuilderFactory dbf = DocumentBuilderFactory
											.newInstance();

									try {

										DocumentBuilder db = dbf
												.newDocumentBuilder();

										InputSource source = new InputSource(
												new StringReader(content));

										Document doc = db.parse(source);
										Element root = doc
												.getDocumentElement();

										// A non-empty newBadgeId plays the badge sound and
										// replaces this fragment with NewBadgeFragment, passing
										// the id.
										final String newBadgeId = root
												.getAttribute("newBadgeId");
										
										if (newBadgeId != null
												&& newBadgeId.length() > 0) {
											
											Player.playAsset("badge.wav", ((A05_login) getActivity()));
										
											getActivity().runOnUiThread(
													new Runnable() {
			
														@Override
														public void run() {
			
															((A05_login) getActivity())
																	.finishThenSwitchTo(
																			NewBadgeFragment.class,
																			newBadgeId);
			
														}
													});
											}	
										
										final String newMessageExplanation = root
												.getAttribute("newMessageExplanation");
			
										final String newMessageSubject = root
												.getAttribute("newMessageSubject");
			
										// With a message, the fragment finishes only after the
										// dialog is dismissed; without one it finishes at once,
										// unless the badge screen has replaced it.
										if (newMessageExplanation != null
												&& !newMessageExplanation
														.equals("")) {
			
											if (getActivity() != null)
												getActivity()
														.runOnUiThread(
																new Runnable() {
			
																	@Override
																	public void run() {
																		AlertDialogManager alert = new AlertDialogManager();
			
																		if (getActivity() != null){
																			alert.showAlertDialog(
																					getActivity(),
																					newMessageSubject,
																					newMessageExplanation,
																					false,
																					new DialogInterface.OnClickListener() {
																		                @Override
																		                public void onClick(DialogInterface dialog, int which) {
																		                	
																		   			    getActivity().runOnUiThread(new Runnable() {
																												
																												@Override
																												public void run() {
																													System.out.println(content);
																													((A05_login)getActivity()).finishFragment();
																												}
																											});
																		                }
																		            });
			
			
																			}
			
																	}
			
																});
			
										} else if (newBadgeId.length() == 0) {
			
											// getActivity returns null once the fragment is
											// detached, and then the finish step is skipped.
											if (getActivity() != null)
												getActivity()
														.runOnUiThread(
																new Runnable() {
			
																	@Override
																	public void run() {

																		System.out.println(content);
																		if (getActivity() != null)
																			((A05_login) getActivity())
																					.finishFragment();
																	}
			
																});
			
										}
			
									} catch (Exception e) {
										e.printStackTrace();
										// A reply that cannot be parsed is reported through
										// connectionFailed.
										A05_login.connectionFailed(getActivity());
									}
								
			
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				};

				// Starts the result report.
				new Thread(runnable).start();
				
			}
			

		
			// On a match both cards leave the board: their listeners are cleared and their image
			// buttons are hidden and emptied, so they can no longer be tapped.
			try{
				LinearLayout block = (LinearLayout) thisView.findViewById(R.id.class.getDeclaredField("block"+pairfirst).getInt(null));
				
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 1f);

				param.setMargins(0, 0, 0, 0);
			
				block.setOnClickListener(null);
	
				
				ImageButton ibutton = (ImageButton) thisView.findViewById(R.id.class.getDeclaredField("imagebutton"+pairfirst).getInt(null));
				ibutton.setVisibility(View.GONE);
				ibutton.setImageDrawable(null);
				ibutton.setBackgroundResource(0);
				ibutton.setOnClickListener(null);
				
				
				block.setLayoutParams(param);
				
	
				LinearLayout block2 = (LinearLayout) thisView.findViewById(R.id.class.getDeclaredField("block"+pairsecond).getInt(null));
				
				block2.setOnClickListener(null);
	
				
				ImageButton ibutton2 = (ImageButton) thisView.findViewById(R.id.class.getDeclaredField("imagebutton"+pairsecond).getInt(null));
				ibutton2.setVisibility(View.GONE);
				ibutton2.setImageDrawable(null);
				ibutton2.setBackgroundResource(0);			
				ibutton2.setOnClickListener(null);
				
				block2.setLayoutParams(param);
					
				}catch(Exception e){
					e.printStackTrace();
				}
		
		

				

		}else{
			// On a mismatch the recent-tap memory is cleared so either card can be chosen again. A
			// mistake is counted, and both cards turn back to the logo image with zero margins.
			try{
		
			
				lastClicked = null;
				preLastClicked = null;

				
				Player.play(KursyApplication.getInstance().getSoundsAddress() + "/sounds/beepWrong.mp3");
				mistakes++;
				
			LinearLayout block = (LinearLayout) thisView.findViewById(R.id.class.getDeclaredField("block"+pairfirst).getInt(null));
			
			ImageButton ibutton = (ImageButton) thisView.findViewById(R.id.class.getDeclaredField("imagebutton"+pairfirst).getInt(null));
			

			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			
			param.setMargins(0, 0, 0, 0);
			
			ibutton.setImageResource(R.drawable.lerni_25_logo);
			block.setLayoutParams(param);
			ibutton.setVisibility(View.VISIBLE);
			
			LinearLayout block2 = (LinearLayout) thisView.findViewById(R.id.class.getDeclaredField("block"+pairsecond).getInt(null));
			
			ImageButton ibutton2 = (ImageButton) thisView.findViewById(R.id.class.getDeclaredField("imagebutton"+pairsecond).getInt(null));
			
			block2.setLayoutParams(param);
			ibutton2.setImageResource(R.drawable.lerni_25_logo);
			ibutton2.setVisibility(View.VISIBLE);
			
			
			

			}catch(Exception e){
			e.printStackTrace();
			}
			
		}
		// Clears the pair state, so the next tap starts a new pair.
		pairfirst = 0;
		pairsecond = 0;
		pairnum = 0;
		
		try{
		
			// Cancels downloads started by taps, so a late image cannot land on a card that was
			// just turned back or hidden.
			for(int i = 0; i<tasks.size();i++){
				tasks.get(i).cancel(true);
			}
			tasks.clear();
		
		}catch(Exception e){
			e.printStackTrace();
		}

		

		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
	}
	
	

	
	/**
	 * Walks the tree depth first, detaching each background drawable's callback and then removing
	 * each group's children. Exceptions are printed and stop the walk.
	 */
	private void unbindDrawables(View view) {
		try {
			System.out.println("badges unbindDrawables");
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view)
						.getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view)
							.getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Releases the player and the image tasks, then unbinds the tree under R.id.rl. Each step
	 * catches its own exceptions so that super.onDestroyView still runs.
	 */
	@Override
    public void onDestroyView() {
		try{
			Player.release();
			DownloadImageTask.clear();
	}catch(Exception e){
		e.printStackTrace();
	}
		
		try {
			System.out.println("badges on destroy");
			unbindDrawables(thisView.findViewById(R.id.rl));
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		
		super.onDestroyView();
    }

}
