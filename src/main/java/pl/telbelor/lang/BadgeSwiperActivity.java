/*
 * Shows the course's badges as swipeable pages and opens on the badge whose id was passed as
 * lessonid. onCreateView puts up the host's loading overlay, then a background task parses the
 * badge list XML fetched from the server for the current session and course, collecting the ids in
 * order and the index of the requested one. Back on the UI thread, the pager gets an adapter whose
 * pages are NewBadgeFragment instances, the requested page is selected after a short delay, and
 * the overlay is removed. On any error, connectionFailed reports it and closes the screen; the
 * host activity must be an A05_login.
 */
package pl.telbelor.lang;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.telbelor.lang.fragments.NewBadgeFragment;
import pl.telbelor.lang.helpers.DownloadImageTask;
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class BadgeSwiperActivity extends Fragment {
	
	LinearLayout rl;
	 View thisView;
	 int horizontal = 0;
	 int vertical = 0;
	 /**
	  * Badge ids in server order; the background task replaces this list, and the adapter reads it
	  * for the page count and each page's argument.
	  */
	 ArrayList badges = new ArrayList<String>();
	 Vector<DownloadImageTask> downloadTasks = new Vector<DownloadImageTask>();
	 String badgeId;
	 int width = 0;
	 /**
	  * Pager index of the requested badge; it stays 0, the first page, when no id matches, and
	  * with duplicate ids the last match wins.
	  */
	 int thisBadge=0;
	 LinearLayout rowLayout;
	 LinearLayout rowsLayout;
	 
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

	horizontal = 0;
	vertical = 0;
	badgeId = getArguments().getString("lessonid");
	 thisView = inflater.inflate(R.layout.activity_badge_swiper,
			container, false);
	
AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Menu_badge);

ViewPager vp = (ViewPager) thisView.findViewById(R.id.view_pager);


vp.setHorizontalFadingEdgeEnabled(true);
vp.setFadingEdgeLength(0);
// Keeps up to three pages on each side of the current one alive.
vp.setOffscreenPageLimit(3);
vp.setOnClickListener(new View.OnClickListener() {
	
	@Override
	public void onClick(View view) {
	
		

	}
});
downloadTasks = new Vector<DownloadImageTask>();


   rowLayout = new LinearLayout (getActivity());
   rowsLayout = new LinearLayout (getActivity());

final ViewPager	viewPager = vp;

width = 0;

Display display = getActivity().getWindowManager().getDefaultDisplay();


Point size = new Point();
// This local width shadows the field until it is copied into it below; getSize is used from API 13
// on, and older devices use the deprecated getWidth.
int width = 0;


if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    display.getSize(size);
    width = size.x;
} else {
    @SuppressWarnings("deprecation")
	int width2 = display.getWidth();
    width = width2;
}


this.width = width;

((A05_login)	getActivity()).openLoadingScreen();




rl = (LinearLayout) thisView.findViewById(R.id.relativeLayoutBadge);

rowsLayout.setOrientation(LinearLayout.VERTICAL);
rowLayout.setOrientation(LinearLayout.HORIZONTAL);




new AsyncTask<Void, Void, Void>() {

@Override
protected Void doInBackground(Void... params) {


	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	// Entity references in the reply are left unexpanded.
	dbf.setExpandEntityReferences(false);
try {
    // The URL is built from the app's server address, session id and course; a network or parse
    // failure goes to the catch below.
    Element root = dbf.newDocumentBuilder().parse(KursyApplication.getInstance().getAddress()+"/kursy123api/getbadges/sessionid/"+KursyApplication.getInstance().session + "/course/" + KursyApplication.getInstance().course).getDocumentElement();

thisBadge=0;
	
NodeList badgesList = root.getElementsByTagName("badge");
 badges = new ArrayList(badgesList.getLength());
// With no badge elements the adapter is never set, but the overlay is still removed below.
if(badgesList!=null && badgesList.getLength()>0) {
  for(int i=0 ; i<badgesList.getLength() ; i++)
  {
   Element el = (Element)badgesList.item(i);
   
   String name = el.getAttribute("name");
   String img = el.getAttribute("img");
   String achieved = el.getAttribute("achieved");
   String level = el.getAttribute("level");
   String id = el.getAttribute("id");
     
   if(id.equals(badgeId)){
	  thisBadge=i;
	  System.out.println(thisBadge);

   }
   
   String value = el.getTextContent();
   
   badges.add(id);

   }
  
  if(getActivity()!=null)
	  getActivity().runOnUiThread(new Runnable() 
	  { 
	      @Override 
	      public void run() 
	      {
	    	  
	    	  // Pages are created through the fragment manager that getFragmentManager returns.
	    	  ImagePagerAdapter adapter = new ImagePagerAdapter(getFragmentManager());
	    	  viewPager.setAdapter(adapter);
	    	  
	    	  // select the requested badge once the pager has its pages
	    	  final Timer timer = new Timer();
	    	  timer.schedule(new TimerTask() {
	    	    	public void run() {
	    	    		timer.cancel(); // its only task: the timer's thread ends with it
	    	    		
	    	    		if(getActivity()!=null)
	    	    			getActivity().runOnUiThread(new Runnable() {
		    		    	          public void run() {
		    		    	        	  viewPager.setCurrentItem(thisBadge);

		    		    	          }
		    		    	      });
	    	    		
		    	      }
	    	    	}, 100);
	    	  
	    	  System.out.println("adapter");
	    	  
		       }
	  });
}
  
  if(getActivity()!=null)
      getActivity().runOnUiThread(new Runnable() {
          public void run() {
        	  if (getActivity() != null) // the screen may have been left since
        		  ((A05_login)getActivity()).hideLoadingScreen();

          }
      });
  else{
	  System.out.println("no activity");
  }

} catch (Exception e1) {
    e1.printStackTrace();
    A05_login.connectionFailed(getActivity());
}

  return null;


}
}.execute();


return thisView;
	
}

@Override
public void onStop() {
	super.onStop();
  
	// When the screen stops, each image download is cancelled with interruption and the list is
	// emptied.
	for(int i=0;i<downloadTasks.size();i++){
		downloadTasks.get(i).cancel(true);
	}
	downloadTasks.clear();
}

/**
 * Converts pixels to density-independent units, rounded; at density 2, dips(30) gives 15 and
 * px(15) gives 30.
 */
private int dips(float px) 
{    
    Resources r = getResources();    
    float dp = px / (r.getDisplayMetrics().density);    
    return Math.round(dp);    
}

private int px(float dp) 
{    
    Resources r = getResources();    
    float px = dp * (r.getDisplayMetrics().density);    
    return Math.round(px);    
}  

private class ImagePagerAdapter extends FragmentStatePagerAdapter {
    public ImagePagerAdapter(FragmentManager fm) {
        super(fm);
    }
    
    @Override
    public int getCount() {
        return badges.size();
    }

    @Override
    public Fragment getItem(int position) {
    	
System.out.println("getit : "+position);

   	  	try {
   		    // Each page gets its badge id as lessonid, with noLoading set to true; if
   		    // instantiation fails, null is returned for that position.
   		    Fragment tf = NewBadgeFragment.class.newInstance();
   		    Bundle bundle = new Bundle();
   		    bundle.putString("lessonid", (String) badges.get(position));
   		    bundle.putBoolean("noLoading", true);
   		    tf.setArguments(bundle);
   		    return tf;
          } catch (java.lang.InstantiationException e) {
             e.printStackTrace();
          } catch (IllegalAccessException e) {
             e.printStackTrace();
          }
    	
    	return null;

    }
}
	
}
