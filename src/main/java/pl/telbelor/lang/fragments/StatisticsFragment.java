/*
 * Shows the learner's statistics screen: onCreateView inflates the layout, sizes and centres a
 * circular ProgressWheel from the screen width, then starts a background task that downloads a
 * statistics XML, copies its data elements into hashmap and posts the known words, points and time
 * to the UI thread. That task then starts a second background task that parses the lessons XML,
 * averages the progress attributes of its level elements and launches a plain thread that animates
 * the wheel and percentTV up to that average. The animation keeps its counters in the progress and
 * lastpercent fields, which the animation thread writes and UI runnables read. A failure in the
 * first download or parse is reported to the activity as a connection failure; failures in the
 * second are only printed.
 */
package pl.telbelor.lang.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitevex.pushapps.PushManager;
import com.mitevex.pushapps.Tag;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class StatisticsFragment extends Fragment{

	/**
	 * Layout inflated in onCreateView and returned to the fragment manager.
	 */
	View thisView;
    /**
     * Maps the name attribute to the text content of each data element in the statistics XML; it
     * is filled on the background thread before the UI runnable reads it, and a repeated name
     * keeps its last value.
     */
    HashMap<String, String> hashmap = new HashMap<String, String>();
    String xmlUrl;
	/**
	 * Percent label above the wheel, kept as a field so the animation thread's UI runnables can
	 * update it.
	 */
	TextView percentTV;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		thisView = inflater.inflate(R.layout.activity_statistics_fragment, container, false);
		((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_63));
		AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Menu_stats);
        ((A05_login)getActivity()).openLoadingScreen();
        
        RelativeLayout rl = (RelativeLayout)thisView.findViewById(R.id.rl);
        
        percentTV = (TextView) thisView.findViewById(R.id.textView4);
		
		// The wheel is created in code rather than inflated, so its colours and widths are set
		// directly on its fields and setters before it is added to specialLinear.
		final ProgressWheel pw = new ProgressWheel(getActivity(), null);
		pw.rimColor = getResources().getColor(R.color.lerni_progress_background);
		pw.barColor = getResources().getColor(R.color.lerni_progress_done);
		pw.circleColor = Color.WHITE;
		int width=0;
		
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		// Display.getSize exists from HONEYCOMB_MR2 on; older devices fall back to getWidth, and
		// both give the width in pixels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();  // deprecated
		}
		if (width < 510) {
			pw.setRimWidth(px(20));
			pw.setBarWidth(px(20));
			pw.setCircleRadius(px(20));
		} else {
			pw.setRimWidth(px(20));
			pw.setBarWidth(px(20));
			pw.setCircleRadius(px(20));
		}
		
		// circle size is capped at 340dp, the screen width is still used for centering
		int circleWidth = width;
		// dips converts pixels to dp; e.g. 1080 px at density 3 is 360 dp, over the cap, so
		// circleWidth becomes 340 * 3 = 1020 px.
		if (dips(width) > 340) {
			circleWidth = (int) (340 * getResources().getDisplayMetrics().density);
		}

		
        RelativeLayout.LayoutParams percentParams = (RelativeLayout.LayoutParams) percentTV.getLayoutParams();
        // Integer division runs left to right, so this is about circleWidth * 9 / 40; for
        // circleWidth 720 it goes 6480, 3240, 1620, 810, then 162 px of top margin.
        percentParams.setMargins(0, circleWidth * 9 / 2 / 2 / 2 / 5, 0, -10);
        percentTV.setLayoutParams(percentParams);

		LinearLayout specialLinear = (LinearLayout) thisView.findViewById(R.id.specialLinear);
		// The wheel is a square two thirds of circleWidth; with circleWidth 1020 it is 680 px on
		// each side.
		pw.setLayoutParams(new LinearLayout.LayoutParams((int)(circleWidth/1.5), (int)(circleWidth/1.5)));
		System.out.println(width);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pw.getLayoutParams();
		// The left margin centres the wheel on the full screen width: half the screen minus half
		// the wheel (circleWidth / 3); with width 1080 and circleWidth 1020 that is 540 - 340 =
		// 200, so the wheel spans 200 to 880.
		params.setMargins(width / 2 - (int)(circleWidth / 3.0), 5, 0, 0);
		pw.setLayoutParams(params);
		
		specialLinear.addView(pw);
    	// The URL is built once on the UI thread, and the background task reads this field.
    	xmlUrl = getXMLUrl();
    	
    	
    	new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                	
                	// Blocking network read, which is why it runs in doInBackground.
                	String xmlContent = HttpUtils.getContents(xmlUrl);
        	    	System.out.println("Dane wczytane" + xmlContent);
        	    	
        	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	        DocumentBuilder db;
        	        try {
        	            db = dbf.newDocumentBuilder();
        	            InputSource is = new InputSource();
        	                // The downloaded text is parsed from memory; malformed text makes
        	                // parse throw, and the catches below turn that into connectionFailed.
        	                is.setCharacterStream(new StringReader(xmlContent));
        	                Document doc = db.parse(is);
        	                Element element = doc.getDocumentElement();
        	                NodeList nodeList = element.getElementsByTagName("data");
        	                /* nodeList is not iterable, so we are using regular for */
        	                if (nodeList != null && nodeList.getLength() > 0) {
        	                    for (int i = 0; i < nodeList.getLength(); i++) {
        	                    	Element textElement = (Element) nodeList.item(i);
	                    			String name = textElement.getAttribute("name");
									String value = textElement.getTextContent();						
									hashmap.put(name, value);
        	                    }
        	                }
        	                // View updates must run on the UI thread, so the parsed values are
        	                // posted there; hashmap is complete by then because the loop above
        	                // finishes first.
        	                getActivity().runOnUiThread(new Runnable(){
        	                	@Override
        	                	public void run(){
        	                		try {
        	        					TextView knownWords = (TextView) getActivity().findViewById(R.id.statisticsKnownWords);
        	        					TextView points = (TextView) getActivity().findViewById(R.id.statisticsPoints);
        	        					TextView timeView = (TextView) getActivity().findViewById(R.id.statisticsTime);
        	        					knownWords.setText(hashmap.get("knownwords"));
        	        					points.setText(hashmap.get("points"));
        	        					// set points
        	        					try {
											// Points are also sent to PushManager as an integer
											// tag; a missing or non-numeric value only prints the
											// stack trace, and the rest of the update continues.
											int intPoints = Integer.parseInt(hashmap.get("points"));
											PushManager.getInstance(getActivity().getApplicationContext()).sendTag(null, new Tag(AnalyticsEventsModel.push_new_received_points, intPoints));
										} catch (Exception e) {
											e.printStackTrace();
										}
        	        	    	        TextView time = (TextView) getActivity().findViewById(R.id.textView3);
        	        				if(hashmap.get("time").length() > 0) {
        	        					Integer.parseInt(hashmap.get("time"));
        	        					timeView.setText(hashmap.get("time"));
        	        				} else {
        	        					timeView.setText(hashmap.get("time"));
        	        				}
        	    	    			((A05_login) getActivity()).hideLoadingScreen();
        	    			    	
        	                	} catch (Exception e) {
        	                	    e.printStackTrace();
        	                	    if (getActivity() != null) // a missing or bad time: the rest is shown
        	                	    	((A05_login) getActivity()).hideLoadingScreen();
        	                	}
        	                	}
        	                });

                    // The lessons request starts only after the statistics have been parsed and
                    // posted, from inside this background task, so the wheel animation never
                    // starts if the first request throws.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                        	
                
                    	
                    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            	        DocumentBuilder db;
            	        try {
            	        	// The application-wide lessonsList and unitsList are emptied before
            	        	// the request, so they stay empty if the download or parse below
            	        	// fails.
            	        	KursyApplication.getInstance().lessonsList.clear();
            		        KursyApplication.getInstance().unitsList.clear();
            		        
            	            db = dbf.newDocumentBuilder();

            	            String lessonsUrl = KursyApplication.getInstance().getAddress() + "/kursy123api/getlessons/sessionid/"+ KursyApplication.getInstance().session +"/course/"+ KursyApplication.getInstance().course;
            	            System.out.println(lessonsUrl);
            	            // DocumentBuilder.parse with a URI string fetches and parses the
            	            // document in one call.
            	            Document doc = db.parse(lessonsUrl);
            	            Element element = doc.getDocumentElement();
            	            NodeList nodeList = element.getElementsByTagName("level");
            	            /* nodeList is not iterable, so we are using regular for */
            	            if (nodeList != null && nodeList.getLength() > 0) {
            	            	int sum = 0;
            	                for (int i = 0; i < nodeList.getLength(); i++) {
            	                	
            	                		Element textElement = (Element) nodeList.item(i);
            	                		String progressString = textElement.getAttribute("progress");
            	                		textElement.getAttribute("name");
            	                		// A missing progress attribute gives an empty string, so
            	                		// parseInt throws and the outer catch abandons the whole
            	                		// animation.
            	                		int progress = Integer.parseInt(progressString);
            	                		sum += progress;
            	                		
            	                }
            	               
            	                // Integer average, truncated; e.g. progress values 40, 55 and 70
            	                // sum to 165 and give 55.
            	                final int levelAvg = sum / nodeList.getLength();
            	                
            	        		// The animation runs on its own thread so that the sleeps below
            	        		// block neither the AsyncTask nor the UI thread; pw.setProgress is
            	        		// called from this thread.
            	        		new Thread(new Runnable() {
            	        		    public void run() {
            	        		    	running = true;
            	        		    	lastpercent = 0;
            	        		    	int step = 1;
            	        		        // 361 progress units stand for 100 percent; for levelAvg
            	        		        // 50 the target is 50 * 361 / 100 = 180, so setProgress is
            	        		        // called with 0 through 180 and the loop ends once
            	        		        // progress reaches 181.
            	        		        while(progress <= levelAvg * 361 / 100){
            	        		        	step++;
            	        		        	
            	        		        	pw.setProgress(progress);
            	        		        	progress++;

            	        		        	// Text is posted only when the whole percent changes;
            	        		        	// e.g. progress 4 gives 400 / 361 = 1, so the label
            	        		        	// moves to 1% there and stays until progress 8 gives
            	        		        	// 2%.
            	        		        	if((int)Math.floor(progress*100/361) != lastpercent){
            	        		        		lastpercent = (int)Math.floor(progress*100/361);
            	        		        		System.out.println(lastpercent);
            	        		        		// ustawic tekst tego lastpercent do percentTV
            	        		        		final Activity myActivity = getActivity();
            	        		        		// getActivity is null once the fragment is detached;
            	        		        		// the check skips the post then, while the loop
            	        		        		// itself keeps running to the target.
            	        		        		if (myActivity !=null){
	            	        		        		myActivity.runOnUiThread(new Runnable() {
	            	        		        	        public void run() {
	            	        		        	        	if(percentTV != null){
	            	        		        	        		percentTV.setText(lastpercent + "%");
	            	        		        	        	}
	            	        		        	        }
	            	        		        	    });
            	        		        		}
            	        		        	}
            	        		            
            	        		            // The delay grows with the square of the step, so the
            	        		            // wheel slows as it fills: step 2 sleeps 1 ms, step
            	        		            // 100 gives 2.0 and sleeps 3 ms, step 182 gives about
            	        		            // 6.6 and sleeps 7 ms.
            	        		            double speed = 0.0002d * (double)step * (double)step;
            	
            	        		            int millis = (int)Math.floor(speed)+1;
            	        		            
            	        		            try {
            	        		                Thread.sleep(millis);
            	        		            } catch (InterruptedException e) {
            	        		                e.printStackTrace();
            	        		            }
            	        		        }
            	        		        running = false;
            	        		    }
            	        		  }).start();
            	            }
            	        } catch (Exception e) {
            	            e.printStackTrace();
            	        }
                        
                        return null;
                    	}
                        }.execute(null, null, null);          

        	        } catch (ParserConfigurationException e) {
        	            e.printStackTrace();
        	            // Each failure of the statistics request or its parse is reported through
        	            // A05_login.connectionFailed with the current activity.
        	            A05_login.connectionFailed(getActivity());
        	        } catch (SAXException e) {
        	            e.printStackTrace();
        	            A05_login.connectionFailed(getActivity());
        	        } catch (Exception e) {
        	            e.printStackTrace();
        	            A05_login.connectionFailed(getActivity());
        	        }
                    
                    return null;
                }
                }.execute(null, null, null);  

		return thisView;
	}

	/**
	 * Static because it reads only KursyApplication state: the server address, session and course
	 * are joined into the getdata path.
	 */
	private static String getXMLUrl() {
		return KursyApplication.getInstance().getAddress() + "/kursy123api/getdata/data/all/sessionid/"+ KursyApplication.getInstance().session +"/course/"+ KursyApplication.getInstance().course;
    }
	/**
	 * running is true while the animation thread loops; progress and lastpercent are its counters,
	 * and lastpercent is the value the posted runnables display.
	 */
	boolean running = false;
	int progress = 0;
	int lastpercent = 0;
	
	private int px(float dp)
	{
	    // Converts dp to pixels, rounded; at density 2, px(20) is 40.
	    return Math.round(dp * getResources().getDisplayMetrics().density);
	}
	
    private int dips(float pixels) {
        // Inverse of px; at density 2, 1080 pixels is 540 dp.
        return Math.round(pixels / getResources().getDisplayMetrics().density);
    }

}
