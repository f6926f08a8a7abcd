/*
 * A fragment shown when a lesson ends. It reports analytics and push tags, then starts four
 * background jobs that run independently: level progress, a new badge and message check, ranking
 * position change, and the user's data points. Each job posts its view updates to the UI thread.
 * On the UI thread it also finds the next lesson from the application's lessonsList and wires the
 * rate-app and next-lesson buttons. The loading overlay is hidden by either of the two later jobs
 * or by loadingFailed, so whichever finishes first removes it.
 */
package pl.telbelor.lang;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mitevex.pushapps.PushManager;
import com.mitevex.pushapps.Tag;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.telbelor.lang.fragments.ComponentsActivity;
import pl.telbelor.lang.fragments.NewBadgeFragment;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;
import pl.telbelor.lang.models.LessonModel;

public class SummaryActivity extends Fragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.activity_summary, container, false);
    	thisView=v;
		AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_learn_lesson_finished);
    	// Requires an arguments bundle containing "lessonid"; nextlessonid, mistakes and the
    	// progress lookup all match against it.
    	lessonid=getArguments().getString("lessonid");
    	
    	
    	AnalyticsEventsModel.reportOnce(getActivity(), AnalyticsEventsModel.event_score, AnalyticsEventsModel.event_score_action_lesson);
		PushManager.getInstance(getActivity().getApplicationContext()).sendTag(null, new Tag(AnalyticsEventsModel.push_finished_lesson_date, new Date())) ;
		PushManager.getInstance(getActivity().getApplicationContext()).sendTag(null, new Tag(AnalyticsEventsModel.push_actual_amount_of_points, new Date())) ;
    	
    	// The level-progress job maps each level's name to its progress string, then shows the
    	// percentage for this lesson's level.
    	AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            
    		protected Void doInBackground(Void... unused) {
    	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    			try {
    				// levelsProgress is a field, so it is cleared to drop entries from any earlier
    				// run.
    				levelsProgress.clear();
    				DocumentBuilder builder = factory.newDocumentBuilder();
    		        String lessonsUrl=KursyApplication.getInstance().getAddress()+"/kursy123api/getlessons/sessionid/" + KursyApplication.getInstance().session+"/course/" + KursyApplication.getInstance().course;
    		        System.out.println(lessonsUrl);
    				// Here the parser fetches the URL itself, unlike the other jobs, which
    				// download through HttpUtils first.
    				Document doc = builder.parse(lessonsUrl);
    		        Element root = doc.getDocumentElement();


						NodeList levels = root.getElementsByTagName("level");
						
						if (levels != null)
						{
							if(levels!=null && levels.getLength()>0){
								for (int i = 0;i<levels.getLength();i++)
								{
									Element elm = (Element) levels.item(i);

									String progress = elm.getAttribute("progress");
									String name = elm.getAttribute("name");

									// When a level name repeats, the later element overwrites the
									// earlier one.
									levelsProgress.put(name, progress);
								}
								

							}
						}
			    	final Activity acti = getActivity();
					if(acti!=null)
					{
						// Defaults to 100 when the lesson is not in lessonsList or its level has
						// no progress entry. If the level's progress is "40", it shows 40%. A
						// non-numeric value throws, lands in the catch, and leaves the text
						// unchanged.
						lastpercent=100;
						for(LessonModel lessonModel : KursyApplication.getInstance().lessonsList)
						{
							if(lessonModel.getLessonid().equals(lessonid))
							{
								System.out.println("Level:");
								System.out.println(lessonModel.getLevel());
								if(levelsProgress.get(lessonModel.getLevel())!=null)
								{	
									lastpercent=Integer.parseInt(levelsProgress.get(lessonModel.getLevel()));
								}
							}
						}

			    	  acti.runOnUiThread(new Runnable(){
							@Override
							public void run() {
							// percentTV is assigned later in onCreateView, which finishes before
							// this posted runnable can run; the null check covers a layout that
							// lacks textView4.
							if(percentTV!=null)
							percentTV.setText(lastpercent+"%");
						}});
					}

    	        } catch (Exception e) {
    	            e.printStackTrace(); 
    	        }
    			return null;
    		}	      
    	};
    	asyncTask.execute(null, null, null);
    	
    	
		
		
		
		((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_98));
		((A05_login)getActivity()).openLoadingScreen();

		//powiadomienie o odebranym bagde
		Runnable serviceRunnable = new Runnable() {
        	
            // Runs on a plain Thread. It fetches the lesson content and reacts to two root
            // attributes: newBadgeId switches to NewBadgeFragment with a sound, and
            // newMessageExplanation shows a dialog. Both can fire from the same response.
            @Override
            public void run() {
 				try
				{
					String xmlString = HttpUtils.getContents(KursyApplication.getInstance().getAddress()+"/kursy123api/getlessoncontent/"+KursyApplication.getInstance().getAddToAddress()+"sessionid/" + KursyApplication.getInstance().session+"/lessonid/" + lessonid +"/course/" + KursyApplication.getInstance().course);
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document doc;
						try {
							doc = builder.parse(new InputSource(new StringReader(xmlString)));

							
							Element wrapper = doc.getDocumentElement();

							String newbadgeid=wrapper.getAttribute("newBadgeId");
							// An absent attribute comes back as an empty string, so the length
							// test is what decides whether a badge was awarded.
							if(newbadgeid!=null && newbadgeid.length()>0)
							{
								final String newbadgeid2=newbadgeid;

									getActivity().runOnUiThread(new Runnable(){
										public void run() {
											Player.playAsset("badge.wav", (A05_login)getActivity());
											((A05_login)getActivity()).switchTo(NewBadgeFragment.class, newbadgeid2);
										}});
							}

							 String newMessage = wrapper.getAttribute("newMessageExplanation");
							 String newMessageSubject =wrapper.getAttribute("newMessageSubject");
							 if(newMessage!=null && !newMessage.equals(""))
							 {
								final String newMessage2=newMessage;
								final String newMessageSubject2=newMessageSubject;
								getActivity().runOnUiThread(new Runnable(){
									public void run() {
							     AlertDialogManager alert = new AlertDialogManager();
							     alert.showAlertDialog(getActivity(), newMessageSubject2,
							    		 	newMessage2, false, new DialogInterface.OnClickListener() {
													// The dialog's button only closes it.
													public void onClick(DialogInterface dialog, int which) {}
												});
									}});
							 }
							
							
							} catch (Exception e) {
								e.printStackTrace();
							}
					} catch (Exception e) {
						e.printStackTrace(); 
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
            }
		};

		new Thread(serviceRunnable).start();
		
		// With lessons [a, b, c] and lessonid b, nextlessonid becomes c. For c, or an id not in
		// the list, it stays "-1". If the id repeats, the last match wins.
		nextlessonid="-1";
		for(int i=0; i<KursyApplication.getInstance().lessonsList.size(); i++)
			if(KursyApplication.getInstance().lessonsList.get(i).getLessonid().equals(lessonid))
			{
				mistakes=KursyApplication.getInstance().lessonsList.get(i).getMistakes();
				if((i+1)<KursyApplication.getInstance().lessonsList.size())
					nextlessonid=KursyApplication.getInstance().lessonsList.get(i+1).getLessonid();
			}
			
		//rank pos
		
    	percentTV=(TextView) thisView.findViewById(R.id.textView4);
    	// These fields are read by runnables posted from the background jobs; assigning them here,
    	// on the UI thread, puts them in place before any of those runnables runs.
    	rankPos=(TextView) thisView.findViewById(R.id.rankPos);
    	
    	
    	
		Button ButtonRateApp = (Button) thisView.findViewById(R.id.ButtonRateApp);
		ButtonRateApp.setOnClickListener(
			new OnClickListener(){
				// Returns false only when no activity can handle the intent; other exceptions
				// propagate.
				private boolean MyStartActivity(Intent aIntent) {
		        	try
		        	{
		        		startActivity(aIntent);
		        		return true;
		        	}
		        	catch (ActivityNotFoundException e)
		        	{
		        		return false;
		        	}
		    	}
	
				@Override
				public void onClick(View v) {
			    	// Tries the store app's URI first, then the web page. If neither opens, the
			    	// button is hidden and a toast is shown. The rate event is reported before any
			    	// launch is attempted.
			    	String market = "market://details?id=pl.telbelor.lang";
			    	String marketweb = "https://play.google.com/store/apps/details?id=pl.telbelor.lang";
		
		        	Intent marketIntent = new Intent (Intent.ACTION_VIEW);
					AnalyticsEventsModel.reportOnce(getActivity(), AnalyticsEventsModel.event_rate_app, "");
		        	
		        	marketIntent.setData(Uri.parse(market));
		        	if(!MyStartActivity(marketIntent))
		        	{
		        		marketIntent.setData(Uri.parse(marketweb));
		        		if(!MyStartActivity(marketIntent))
		        		{
		        			final Button ButtonRateApp2 = (Button) thisView.findViewById(R.id.ButtonRateApp);
		        			ButtonRateApp2.setVisibility(View.GONE);
		                	Toast.makeText(getActivity(), "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
		        		}
		        	}
				}	
			}
		);
		
		// Reuses the variable; the previous task has already been started and keeps running.
		asyncTask = new AsyncTask<Void, Void, Void>() {
            
    		protected Void doInBackground(Void... unused) {
    			String xmlString = HttpUtils.getContents(getRankingXMLUrl());
				System.out.println(xmlString);
    			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    			try {
    				DocumentBuilder builder = factory.newDocumentBuilder();
    				Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
    		        Element wrapper = doc.getDocumentElement();

					final String pos=wrapper.getAttribute("yourPosition");
					// positionChange drives the arrow label below, and yourPosition fills
					// summaryRank.
					final String rankPosString=wrapper.getAttribute("positionChange");
					
			    	
				    	getActivity().runOnUiThread(new Runnable(){
				    		public void run(){

				                int rankPosInt;
				                
				                try {
				                    // A missing or non-numeric value becomes 0 and hides the
				                    // label. For example, "3" shows 3 with the ranking_up icon,
				                    // and "-2" shows -2 with no icon.
				                    rankPosInt = Integer.parseInt(rankPosString);
				                } catch (Exception e1) {
				                    e1.printStackTrace();
				                    rankPosInt = 0;
				                }
				                
				                if (rankPosInt == 0) {
				                    rankPos.setVisibility(View.GONE);
				                } else 
				                    if (rankPosInt > 0) {
				                    	rankPos.setText(rankPosInt + "");
				                    	rankPos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ranking_up, 0, 0, 0);
				                    } else
				                    if (rankPosInt < 0) {
				                    	rankPos.setText(rankPosInt + "");
				                    }
				                // The rank view is looked up on the activity, not on thisView. Any
				                // exception here also skips hideLoadingScreen, leaving the overlay
				                // to the data job.
				                try
				                {
    					    		((TextView)getActivity().findViewById(R.id.summaryRank)).setText(pos);
    			                    	((A05_login)getActivity()).hideLoadingScreen ();
				                } catch (Exception e) {
				                    e.printStackTrace();
				                    
				                }

    			    	}
				    	});

				} catch (ParserConfigurationException e) {
					// All three handlers do the same thing: log the error and hide the overlay
					// through loadingFailed.
					e.printStackTrace();
					loadingFailed();
				} catch (SAXException e) {
					e.printStackTrace();
					loadingFailed();
				} catch (Exception e) {
					e.printStackTrace();
					loadingFailed();
				}
    			
    			return null;
    		}
    	};
    	asyncTask.execute(null, null, null);
    	
    	
    	

		// The data job collects every name and text pair into hashmap, then shows "points" and
		// sends it as a push tag.
		asyncTask = new AsyncTask<Void, Void, Void>() {
            
    		protected Void doInBackground(Void... unused) {
    			String xmlString = HttpUtils.getContents(getXMLUrl());
    			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    			try {
    				DocumentBuilder builder = factory.newDocumentBuilder();
    				Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
    		        Element wrapper = doc.getDocumentElement();

					NodeList data = wrapper.getElementsByTagName("data");
					if (data!=null && data.getLength()>0){

					for (int i = 0;i<data.getLength();i++)
					{
						Element e = (Element) data.item(i);
						String name = e.getAttribute("name");
						String value = e.getTextContent();
						// A repeated name overwrites the earlier value.
						hashmap.put(name, value);
					}
					
					}

			    	getActivity().runOnUiThread(new Runnable(){
			    		public void run(){
			    			try
			    			{
				    		((TextView)getActivity ().findViewById(R.id.statisticsPoints)).setText(hashmap.get("points"));
				    		// Points that are missing or not numeric throw here, so the push tag
				    		// is skipped but hideLoadingScreen still runs.
				    		try
				    		{
								String pointssend=hashmap.get("points");
								int pointsToSend=new Integer(pointssend);
								PushManager.getInstance(getActivity().getApplicationContext()).sendTag(null, new Tag(AnalyticsEventsModel.push_new_received_points, pointsToSend));
				    		}
				    		catch(Exception ex)
				    		{
				    			ex.printStackTrace();
				    		}
					    	((A05_login)getActivity()).hideLoadingScreen ();
			    			}
			    			catch(Exception ex)
			    			{
			    				ex.printStackTrace();
			    			}
			    	}		       
			    	});
					
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					loadingFailed();
				} catch (SAXException e) {
					e.printStackTrace();
					loadingFailed();
				} catch (Exception e) {
					e.printStackTrace();
					loadingFailed();
				}
    			return null;
    		}
    	};
    	asyncTask.execute(null, null, null);
    	

		
		((Button) thisView.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {
			
	        // nextlessonid may be "-1" when there is no following lesson; it is passed to the host
	        // unchanged.
	        @Override
	        public void onClick(View v) {
	        	try
	        	{
	        		AnalyticsEventsModel.reportOnce(getActivity(), AnalyticsEventsModel.event_next_lesson, "");
	        		((A05_login)getActivity()).switchTo(ComponentsActivity.class, nextlessonid);
	        	}
	        	catch(Exception ex)
	        	{
	        		ex.printStackTrace();
	        	}
	        }
	    });	
		
		return v;
	}

    View thisView=null;

    /** A request that failed leaves its field empty, but the loading overlay goes. */
    private void loadingFailed() {
    	// Captured once so the posted runnable does not depend on getActivity() later; nothing is
    	// posted if the fragment is already detached.
    	final Activity acti = getActivity();
    	if (acti != null)
    		acti.runOnUiThread(new Runnable() {
    			public void run() {
    				((A05_login) acti).hideLoadingScreen();
    			}
    		});
    }

    TextView percentTV;
    TextView rankPos;
    
    String lessonid;
    
    String nextlessonid="-1";
    
    /**
     * Written on a background thread by the data job, then read in the UI runnable that the same
     * job posts.
     */
    HashMap<String, String>hashmap=new HashMap<String, String> ();	    
    
    String mistakes;
    
    int progress;

	boolean running=false;

	/**
	 * Divides by screen density and rounds; for example, 30 at density 2.0 gives 15.
	 */
	private int dips(float dip) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		return Math.round(dip / metrics.density);
	}
	
	
	/**
	 * Level name to progress string, rebuilt by the level-progress job on each run.
	 */
	HashMap<String, String> levelsProgress=new HashMap<String, String>();
	
	int lastpercent=0;
    /**
     * Both URL builders read the singleton's address and session at call time; the ranking one
     * also adds the course.
     */
    private static String getXMLUrl() {
		return KursyApplication.getInstance().getAddress()+"/kursy123api/getdata/data/all/sessionid/" + KursyApplication.getInstance().session;
		}
	private static String getRankingXMLUrl() {
		return KursyApplication.getInstance().getAddress()+"/kursy123api/getrankingcombined/sessionid/" + KursyApplication.getInstance().session+"/course/" + KursyApplication.getInstance().course;
		}
}
