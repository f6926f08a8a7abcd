/*
 * Runs one spoken-dialog lesson as a fragment. A background task downloads the lesson as XML and
 * posts one row per text element to the UI thread. Rows spoken by the learner's person get a
 * microphone button, and the other person's rows can be played back. A tapped microphone records
 * which row is being answered in toBeRead and textNumber, then launches the system speech
 * recognizer. onActivityResult grades the heard text against that row and marks it. When every
 * learner row is marked correct, a thread sends the time and mistake count to the server and
 * closes the fragment.
 */
package pl.telbelor.lang.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.YourLanguageChooserActivity;
import pl.telbelor.lang.helpers.DownloadImageTask;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.LevenshteinDistance;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class DialogActivity extends Fragment {
	RelativeLayout relativeLayout;
	private String toBeRead;
	private String toBeReadOriginal;



	/**
	 * Completion flag per learner row, indexed in step with layouts, textViews and images because
	 * all four get an entry in the same branch.
	 */
	ArrayList<Boolean> list = new ArrayList<Boolean>();
	/**
	 * Id of the most recently added row; each new row is placed below this id and then takes the
	 * next one, so rows stack in document order.
	 */
	@IdRes
	int lastId=10;
	/**
	 * Converts dp to pixels with the screen density, rounded; for example 20dp at density 2.0
	 * gives 40px.
	 */
	private int px(float dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((A05_login) getActivity()).openLoadingScreen();
		((A05_login) getActivity()).setText(getResources().getString(R.string.lerni_97));
		AnalyticsEventsModel.reportOnce(getActivity(),AnalyticsEventsModel.event_module_start, AnalyticsEventsModel.event_module_start_action_dialog);
		AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Learn_dialog);
		// Reset on each view creation so the error count, the rows and the timing sent at the end
		// cover only this run.
		mistakes = 0;
		// Clearing the parallel lists keeps the indices captured by the new rows' click handlers
		// starting from zero again.
		list.clear();
		playButtons.clear();
		layouts.clear();
		textViews.clear();
		images.clear();
		lastId = 10;
		startTime = -1;
		lessonid = getArguments().getString("lessonid");
		ScrollView scrollView = new ScrollView(getActivity());
		relativeLayout = new RelativeLayout(getActivity());

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = null;
				final Document doc;
				String result;
				try {
					// The request is built from the server address, lesson id, session and course;
					// any network or parse failure falls to the outer catch, which closes the
					// fragment.
					result = HttpUtils.getContents(KursyApplication.getInstance().getAddress()+"/kursy123api/getdialog/"+KursyApplication.getInstance().getAddToAddress()+"lessonid/"+lessonid+"/sessionid/"+KursyApplication.getInstance().session+"/course/"+KursyApplication.getInstance().course);
					db = dbf.newDocumentBuilder();
					doc = db.parse(new InputSource(new StringReader(result)));
					Element root = doc.getDocumentElement();
					Element titleElement = (Element) (root.getElementsByTagName("title").item(0));
					if(titleElement!=null)
						titleElement.getTextContent();
					// Each text element becomes one row, built in document order.
					NodeList nodes = root.getElementsByTagName("text");


					if (nodes != null && nodes.getLength()>0) {
						for (int i =0; i < (nodes.getLength()); i++) {
							final Element line = (Element) nodes.item(i);
							final Element lang1Element = (Element) line.getElementsByTagName("lang1").item(0);
							final Element lang2Element = (Element) line.getElementsByTagName("lang2").item(0);
							// A non-empty answer element replaces lang1 as the text the learner
							// must say; lang1 stays the prompt shown by the recognizer.
							final String answer = ((Element) line.getElementsByTagName("answer").item(0)).getTextContent();

							final String lang1 = lang1Element.getTextContent();
							final String lang2 = lang2Element.getTextContent();
							Element imgPerson1 = (Element) root.getElementsByTagName("imgPerson1").item(0);
							int color = 1;

							final String imgPerson1txt = imgPerson1.getTextContent();
							final String imgPerson2txt = (((Element) root.getElementsByTagName("imgPerson2").item(0)).getTextContent());

							// imgPerson1 with active="1" makes person 1 the learner's side; any
							// other value makes it person 2, and rows whose person attribute
							// matches are the ones to speak.
							if(imgPerson1.getAttribute("active").equals("1"))
								color = 1;
							else color=2;


							final int lineN=i;
							final int activeColor = color;
							try {
								// Views must be created on the UI thread; the posted runnables run
								// in posting order, so lastId and the list indices still follow
								// document order.
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										final LinearLayout linearLayout = new LinearLayout(getActivity());
										LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
										linParams.gravity =Gravity.TOP;
										linearLayout.setLayoutParams(linParams);
										linearLayout.setGravity(Gravity.RIGHT | Gravity.TOP);

												linearLayout.setOrientation(LinearLayout.HORIZONTAL);
										TextView textView1 = new TextView(getActivity());
										textView1.setText(lang1);
										textView1.setGravity(Gravity.TOP);
										textView1.setLines(5);
										textView1.setTextColor(getResources().getColor(R.color.lerni_dialog_text));

										LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT,
												ViewGroup.LayoutParams.WRAP_CONTENT,
												0.9f);

										textView1.setLayoutParams(params1);

										if(line.getAttribute("person").equals("2"))
											textView1.setBackgroundResource(R.drawable.dialog2_blue);
										else textView1.setBackgroundResource(R.drawable.dialog2_orange);
										textView1.setPadding(px(20),px(20), px(20), px(20));

											// Tapping the row plays a click and, when lang2 is
											// non-empty, shows it in a multi-line snackbar.
											linearLayout.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Player.playAsset("click.wav", getActivity());
												if(lang2.length()>0)
												Snackbar.with(getActivity().getApplicationContext())
														.type(SnackbarType.MULTI_LINE)
														.text(lang2)
														.show(getActivity());

											}
										});




										Display display = getActivity().getWindowManager().getDefaultDisplay();
										int width = 0;

										// Screen width in pixels sizes the icons below; for
										// example 1080 gives a 108px mark icon and a 180px
										// microphone.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
											Point size = new Point();
											display.getSize(size);
											width = size.x;

										} else {
											width = display.getWidth();  // deprecated
										}

										LinearLayout ly = new LinearLayout(getActivity());
										ly.setLayoutParams(new LinearLayout.LayoutParams(
												ViewGroup.LayoutParams.WRAP_CONTENT,
												ViewGroup.LayoutParams.WRAP_CONTENT,
												0.9f));
										ly.setGravity(Gravity.LEFT);
										ly.setOrientation(LinearLayout.VERTICAL);
										ly.setVerticalGravity(Gravity.CENTER_VERTICAL);

										ly.addView(textView1);
										final ImageView wrong = new ImageView(getActivity());
										wrong.setBackgroundResource(R.drawable.wrong);
										LinearLayout.LayoutParams wrongLP = new LinearLayout.LayoutParams(width/10,width/10);
										wrongLP.setMargins(10,10,10,10);
										wrong.setLayoutParams(wrongLP);
										// Hidden until the row is graded; onActivityResult shows
										// it with the correct or wrong drawable.
										wrong.setVisibility(View.GONE);
										ly.addView(wrong);


										linearLayout.addView(ly);


										final ImageButton imageButton = new ImageButton(getActivity());
										imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
										imageButton.setBackgroundColor(Color.TRANSPARENT);

										// Person 2 rows show the imgPerson2 picture and all other
										// rows imgPerson1, loaded asynchronously into the button.
										if(line.getAttribute("person").equals("2"))
											new DownloadImageTask(imageButton).execute(imgPerson2txt);
										else  new DownloadImageTask(imageButton).execute(imgPerson1txt);
										// Picture size is a sixth of the width plus 19dp; at width
										// 1080 and density 3 that is 180 + 57 = 237px square.
										final int imageHeight = width/6 + px(19);
										final int iconHeight = width/6 + px(19);
										LinearLayout.LayoutParams imgBut = new LinearLayout.LayoutParams(iconHeight, imageHeight);
											imgBut.setMargins(0, 0, px(0), 0);
										imageButton.setLayoutParams(imgBut);

										imageButton.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Player.playAsset("click.wav", getActivity());
												// Playing the row's mp3 attribute is what this
												// button does, both on a user tap and when triggered
												// by performClick elsewhere.
												String path = line.getAttribute("mp3").toString();
												Player.play2(path,getActivity());
											}
										});

										final ImageButton imageButton2 = new ImageButton(getActivity());
										if(line.getAttribute("person").equals("2"))
											imageButton2.setBackgroundResource(R.drawable.blue_mic);
										else imageButton2.setBackgroundResource(R.drawable.orange_mic);
										LinearLayout.LayoutParams imgBut2 = new LinearLayout.LayoutParams(width/6, width/6);
										imgBut2.setMargins(px(10), 0, 0, 15);
										imageButton2.setLayoutParams(imgBut2);
										// Captured before list.add below, so it equals this row's
										// index among learner rows: the first learner row gets 0,
										// the next 1.
										final int number = list.size();
										imageButton2.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Player.playAsset("click.wav", getActivity());
												toBeRead = lang1;
												if(!answer.equals(""))toBeRead=answer;
												toBeReadOriginal = lang1;
												textNumber = number;
												activeButton= imageButton;
												sendRecognizeIntent();
											}
										});

										// The first row refers to id 10, which no view carries, so
										// it sits at the top; later rows go below the one added
										// before them.
										RelativeLayout.LayoutParams languagesSelectorLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
										languagesSelectorLP.addRule(RelativeLayout.BELOW, lastId);
										lastId++;linearLayout.setId(lastId);

										linearLayout.setPadding(0,0,20,0);
										languagesSelectorLP.setMargins(10, 5, -20, 10);
										languagesSelectorLP.addRule(RelativeLayout.ALIGN_BASELINE);
										languagesSelectorLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

										linearLayout.setLayoutParams(languagesSelectorLP);

										LinearLayout buttons = new LinearLayout(getActivity());
										buttons.setOrientation(LinearLayout.VERTICAL);


										buttons.addView(imageButton);
										// Learner rows join the parallel lists and get the
										// microphone; all other rows only get the play button.
										if(line.getAttribute("person").equals(""+activeColor)) {
											layouts.add(linearLayout);
											textViews.add(textView1);
											images.add(wrong);
											buttons.addView(imageButton2);

											list.add(false);
										}else{
											// Other-speaker rows after the first are collected so
											// that a correct answer for learner row k can play
											// playButtons[k]; when lines alternate, that is the
											// reply that follows.
											if(lineN!=0&&activeColor==1)
												playButtons.add(imageButton);
											else if(lineN!=0&&activeColor==2)
												playButtons.add(imageButton);

											// The opening line of the dialog, when not the
											// learner's, is played automatically.
											if(lineN==0){

												imageButton.performClick();

											}
										}
										linearLayout.addView(buttons);
										relativeLayout.addView(linearLayout);
										// The font is set here because rows are added after
										// onCreateView has already applied the font to the
										// then-empty layout.
										YourLanguageChooserActivity.setAppFont(linearLayout, Typeface.createFromAsset(getActivity().getAssets(), "fonts/engschriftdindot.otf"));

									}
								});



							} catch (Exception e2) {
								e2.printStackTrace();
							}

						}
					}
					// getActivity is checked because the fragment may have been detached while the
					// download ran.
					try {
						if (getActivity() != null)
							((A05_login) getActivity()).hideLoadingScreen();

					} catch (Exception e1) {
						e1.printStackTrace();
					}

				} catch (final Exception e) {
					e.printStackTrace();

					try {
						getActivity().runOnUiThread(new Runnable(){
							public void run() {
								if (getActivity() != null)
							((A05_login) getActivity()).finishFragment();
							}
						});
					}catch(Exception e1){
						e1.printStackTrace();
					}
				}

				return null;
			}


		}.execute(null, null, null);



		relativeLayout.setPadding(0, 0, 0, 0);
		relativeLayout.setBackgroundColor(getResources().getColor(R.color.lerni_dialog_back));
		scrollView.setBackgroundColor(getResources().getColor(R.color.lerni_dialog_back));
		RelativeLayout.LayoutParams scrollContentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(scrollContentParams);
		scrollView.addView(relativeLayout);
		// A 1dp wide, 800dp tall divider, pinned top-right with a 40dp right margin.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(px(1), px(800));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0,0,px(40), 0);
		View view = new View(getActivity());
		view.setBackgroundColor(getResources().getColor(R.color.lerni_input_border));
		view.setLayoutParams(lp);
		relativeLayout.addView(view);

		if (getActivity() != null) {
			Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/engschriftdindot.otf");
			// The scroll view has no parent yet, so its root view is itself and only views present
			// now receive the font.
			ViewGroup v = (ViewGroup) scrollView.getRootView();
			YourLanguageChooserActivity.setAppFont(v, font);
		}

		return scrollView;
	}



	/**
	 * Matched in onActivityResult to recognise the recognizer's reply.
	 */
	private int SPEECH_REQUEST_CODE = 1234;

	private void sendRecognizeIntent() {

		try {
			// Stops any line that is still playing so it is not picked up by the recognizer.
			Player.release();
		}catch(Exception e){
			e.printStackTrace();
		}
		// The timer starts at the first microphone tap of the run and is not restarted by later
		// taps.
		if(startTime==-1) startTime = System.currentTimeMillis();
		Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
		speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,toBeReadOriginal);

		// specify how many results you want to receive. The results will be sorted
		// where the first result is the one with higher confidence.
		speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 100);
		speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, KursyApplication.getInstance().lang);
		try {
			// If no app handles the recognition intent, the thrown exception is caught and a toast
			// is shown instead.
			startActivityForResult(speechRecognizerIntent, SPEECH_REQUEST_CODE);
		}catch(Exception e){
			Toast.makeText(getActivity(),"Niestety Twoj telefon nie obsluguje rozpoznawania mowy!",Toast.LENGTH_SHORT).show();
		}
	}

	ArrayList<ImageButton> playButtons=new ArrayList<ImageButton>();
	ArrayList<LinearLayout> layouts = new ArrayList<LinearLayout>();
	ArrayList<TextView> textViews = new ArrayList<TextView>();
	ArrayList<ImageView> images = new ArrayList<ImageView>();
	long startTime=-1;int time=0;
	int mistakes = 0;
	ImageButton activeButton = null;
	private String TAG = "Kursy123";
	String lessonid="0";
	private int textNumber=0;
	/**
	 * Grades one recognizer reply against the row stored in textNumber and toBeRead by the last
	 * microphone tap; other request codes and cancelled results are only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SPEECH_REQUEST_CODE) {
			if (resultCode == getActivity().RESULT_OK) {

				List<String> results = data.getStringArrayListExtra(
						RecognizerIntent.EXTRA_RESULTS);
				if(results.size()== 0) {
					Log.d(TAG, "Heard nothing");
				}
				else {

					// And finally you can use the resulting string passed in intent
					String textInput = results.get(0);
					if (textInput.equals(null)) {
						Log.i(TAG, "You said the magic word!");
					} else {
						Log.i(TAG, textInput);
						// Both sides are lowercased so case never causes a mismatch.
						textInput = textInput.toLowerCase();
						toBeRead = toBeRead.toLowerCase();

						// accepted when the expected text is contained in the heard one or is close enough by edit distance
						if(!((toBeRead!=textInput&&textInput.indexOf(toBeRead)==-1||toBeRead=="")&&(!(LevenshteinDistance.computeLevenshteinDistance(toBeRead,textInput)<toBeRead.length()/1.5)||toBeRead==""))){

							Toast.makeText(getActivity(),"OK",Toast.LENGTH_SHORT).show();
							// Only learner rows that have a matching reply button trigger
							// playback; later learner rows simply get marked.
							if(playButtons.size()>textNumber)
								playButtons.get(textNumber).performClick();
							list.set(textNumber, true);

							// The lesson is complete only when every learner row's flag is true.
							boolean end = true;
							for(int i=0;i<list.size();i++)
								if(!list.get(i))
									end=false;
							if(end){
								Runnable r = new Runnable() {
									@Override
									public void run() {
										try {
									    	long endTime = System.currentTimeMillis();
											long timeMillis = endTime - startTime;
											// Whole seconds since the first microphone tap,
											// truncated: 95,400 ms gives 95.
											time = (int)(timeMillis/1000);
											// Reports the completed lesson with the time and
											// mistake count; this runs on its own thread because
											// it is a blocking network call.
											HttpUtils.getContents(KursyApplication.getInstance().getAddress()+"/kursy123api/getdialog/"+KursyApplication.getInstance().getAddToAddress()+"lessonid/"+lessonid+"/sessionid/"+KursyApplication.getInstance().session+"/result/100/time/"+time+"/mistakes/"+mistakes+"/course/"+KursyApplication.getInstance().course);
										AnalyticsEventsModel.reportOnce(getActivity(),AnalyticsEventsModel.event_score, AnalyticsEventsModel.event_score_action_dialog);

											getActivity().runOnUiThread(new Runnable(){
												public void run() {
													try {
														((A05_login) getActivity()).finishFragment();
													}catch(Exception e){
														e.printStackTrace();
													}
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}


									}
								};
								new Thread(r).start();
							}
							// Colours the answered row with dialogOK and shows the correct icon;
							// the runnable reads textNumber when it runs.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									layouts.get(textNumber).setBackgroundColor(getResources().getColor(R.color.dialogOK));
									images.get(textNumber).setVisibility(View.VISIBLE);
									images.get(textNumber).setBackgroundResource(R.drawable.correct);

								}});
						}else{

							// A rejected attempt colours the row with dialogBAD and shows the
							// wrong icon; the row stays open for another try.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
								layouts.get(textNumber).setBackgroundColor(getResources().getColor(R.color.dialogBAD));
								images.get(textNumber).setVisibility(View.VISIBLE);
									images.get(textNumber).setBackgroundResource(R.drawable.wrong);

								}});
							Toast.makeText(getActivity(),getResources().getString(R.string.a151)+" "+textInput,Toast.LENGTH_SHORT).show();
							// Every rejected attempt counts, including repeats on the same row,
							// and the total is sent with the final result.
							mistakes++;
						}
					}

				}
			} else {
				Log.d(TAG, "result NOT ok");
			}

		} else {
			Log.d(TAG, "error");
		}
	}
	@Override
	public void onPause() {
		// Releasing the player here stops dialog audio when the fragment leaves the foreground.
		try{ Player.release();}catch(Exception e){e.printStackTrace();}
		super.onPause();
	}
}
