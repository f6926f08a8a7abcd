/*
 * Lists the user's badges for the current course in a grid of cells, each holding an image, up to
 * four stars and a name, fetched as XML from the server. onCreateView shows the loading screen and
 * starts an AsyncTask that parses the badge list off the UI thread. For each badge the task starts
 * an image download and posts one cell-building runnable to the UI thread; it then posts a final
 * runnable that attaches the grid and hides the loading screen. The fields rowLayout, rowsLayout
 * and vertical are shared between those runnables and reset on each onCreateView. onDestroyView
 * cancels the collected downloads and strips the views and their drawables.
 */
package pl.telbelor.lang.fragments;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.BadgeSwiperActivity;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.helpers.DownloadImageTask;
import pl.telbelor.lang.helpers.Player;

public class BadgeActivity extends Fragment{

	/**
	 * Root view inflated in onCreateView, kept so that onDestroyView can find the scroll view to
	 * unbind.
	 */
	View thisView;
	LinearLayout rl;
	/**
	 * Row currently being filled; it is replaced with a fresh one each time a row is full.
	 */
	LinearLayout rowLayout;
	LinearLayout rowsLayout;
	int horizontal =0;
	/**
	 * Number of cells in the current row; 0 means no badge has been placed yet.
	 */
	int vertical =0;
	/**
	 * Image downloads started for the badges, cancelled together in onDestroyView.
	 */
	Vector<DownloadImageTask> downloadTasks = new Vector<DownloadImageTask>();
	/**
	 * Screen width in pixels, compared in dp through dips to choose the row length and the image
	 * height.
	 */
	int width = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved){
	
		// The counters and task list are reset because a recreated view reuses the fragment's
		// fields; stale counts would throw off the row wrapping.
		horizontal =0;
		vertical =0;
		downloadTasks = new Vector<DownloadImageTask>();
		thisView = inflater.inflate(R.layout.activity_badge, container, false);
		((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_62));
		rowLayout = new LinearLayout(getActivity());
		rowsLayout = new LinearLayout(getActivity());
		
		Display display =getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();  // deprecated
		}

		((A05_login)getActivity()).openLoadingScreen();
		 rl  = (LinearLayout)thisView.findViewById(R.id.relativeLayoutBadge);
		 // rowsLayout stacks rows vertically, and rowLayout is one horizontal row.
		 rowsLayout.setOrientation(LinearLayout.VERTICAL);
		 rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		 // Network access and XML parsing run in doInBackground; views are only touched inside the
		 // runnables posted with runOnUiThread.
		 new AsyncTask<Void, Void, Void>() {
			  
	            @Override
	            protected Void doInBackground(final Void... params) {
	           
	        		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        		// create a document builder
	        		DocumentBuilder builder;
	        		// Any failure while creating the builder, fetching or parsing is reported to
	        		// the host as a connection failure.
	        		try{
						builder = factory.newDocumentBuilder();
	        		
		                  // The builder fetches and parses the URI directly; the URI is built from
		                  // the application's server address, session id and course.
		                  Document doc = builder.parse(KursyApplication.getInstance().getAddress()+"/kursy123api/getbadges/sessionid/"+  KursyApplication.getInstance().session+"/course/"+ KursyApplication.getInstance().course);
		                  // The logged URL masks the session id.
		                  System.out.println(KursyApplication.getInstance().getAddress()+"/kursy123api/getbadges/sessionid/"+  "***"+"/course/"+ KursyApplication.getInstance().course);
		                  Element rootElement = doc.getDocumentElement();
		     			NodeList badgeNodes = rootElement.getElementsByTagName("badge");
		     			if(badgeNodes != null && badgeNodes.getLength()>0){
		     				// Attributes are read per badge element; DOM getAttribute returns an
		     				// empty string for an absent attribute.
		     				for(int i = 0 ; i < badgeNodes.getLength();i++){
		     					Element badge = (Element)badgeNodes.item(i);
		     					final String name = badge.getAttribute("name");
		     					final String imgpath = badge.getAttribute("img");
		     					final String achieved = badge.getAttribute("achieved");
		     					final String level = badge.getAttribute("level");
		     					final String id = badge.getAttribute("id");
		     					badge.getTextContent();
		     					final ImageView iv = new ImageView(BadgeActivity.this.getActivity());
		     					// Each download task gets its own ImageView and is recorded so it
		     					// can be cancelled when the view is destroyed.
		     					DownloadImageTask imageTask = new DownloadImageTask(iv);
		     					downloadTasks.add(imageTask);
		     					imageTask.execute(imgpath);
		     				
												// Cells are built on the UI thread and posted in
												// document order. The closing runnable below is
												// posted after all of them, so every row is filled
												// before rowsLayout is attached.
												getActivity().runOnUiThread(new Runnable (){
					
													@Override
													public void run() {try{
														vertical++;
										
														// start a new row once the current one is full
														if( ( dips(width) <  700   && vertical==4) || vertical==5 ){
															rowsLayout.addView(rowLayout);
															rowLayout  = new LinearLayout(getActivity());
															rowLayout.setOrientation(LinearLayout.HORIZONTAL);
															vertical = 1;
														}
														iv.setOnClickListener(new View.OnClickListener(){

															@Override
															public void onClick(View v) {
																// Tapping a badge plays a click and opens
																// BadgeSwiperActivity through the host, passing the
																// badge id.
																Player.playAsset("click.wav", getActivity());
																((A05_login) getActivity()).switchTo(BadgeSwiperActivity.class,id);
															}});				
														
														iv.setPadding(10, 10, 10, 10);
														LinearLayout vertical_container = new LinearLayout(getActivity());
														vertical_container.setOrientation(LinearLayout.VERTICAL);
														vertical_container.setGravity(Gravity.LEFT);
														TextView nameLabel = new TextView(getActivity());
														nameLabel.setText(name);
														nameLabel.setTextColor(getResources().getColor(R.color.badgecolorok));
														nameLabel.setTypeface(null, Typeface.BOLD);
														nameLabel.setGravity(Gravity.CENTER);
														// Only the exact text false greys the name; any
														// other achieved value keeps the achieved colour.
														if(achieved.equals("false"))
														{nameLabel.setTextColor(Color.GRAY);}	
														iv.setImageResource(R.drawable.lerni_17_badz);
														int imageHeightDp = 100;
														// Images are 100 dp tall, doubled to 200 dp on
														// screens wider than 700 dp.
														if(dips(width)>700)imageHeightDp = 200;
														iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,px(imageHeightDp)));
															iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
														
														vertical_container.setGravity(Gravity.CENTER);
														vertical_container.addView(iv );
														LinearLayout hor = new LinearLayout(getActivity());
														hor.setOrientation(LinearLayout.HORIZONTAL);
														hor.setGravity(Gravity.CENTER);
														ImageView star_caughtfirst = new ImageView(getActivity());
														star_caughtfirst.setBackgroundResource(R.drawable.gwiazdka);
														star_caughtfirst.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
														// The level attribute sets the star count: levels 1
														// to 3 add that many stars and level 4 adds all
														// four, while values above 4 get three and values
														// below 1 get none. A non-numeric level throws, and
														// the catch drops the rest of that cell after
														// vertical was already counted.
														if(Integer.parseInt(level)>=1)
															hor.addView(star_caughtfirst);
														ImageView star_caughtsecond = new ImageView(getActivity());
														star_caughtsecond.setBackgroundResource(R.drawable.gwiazdka);
														star_caughtsecond.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
														if(Integer.parseInt(level)>=2)
															hor.addView(star_caughtsecond);
														ImageView star_caughtthird = new ImageView(getActivity());
														star_caughtthird.setBackgroundResource(R.drawable.gwiazdka);
														star_caughtthird.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
														if(Integer.parseInt(level)>=3)
															hor.addView(star_caughtthird);
														ImageView star_caughtfourth = new ImageView(getActivity());
														star_caughtfourth.setBackgroundResource(R.drawable.gwiazdka);
														star_caughtfourth.setScaleType(ImageView.ScaleType.CENTER_INSIDE);	
														if(Integer.parseInt(level)==4)
														hor.addView(star_caughtfourth);
														vertical_container.addView(hor);
														
														vertical_container.addView(nameLabel);
									
														
															rowLayout.addView(vertical_container);
															// Weight 1 splits the row width evenly among its
															// cells; the 5 dp margins are applied to these same
															// params next.
															vertical_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1f));
										
														LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) vertical_container.getLayoutParams();

														llp.setMargins(px(5),px(5),px(5),px(5));
															vertical_container.setLayoutParams(llp);
													
														} catch (Exception e)
														{e.printStackTrace();}
													}});
		     				}
		     			}
		     			getActivity().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								// A non-zero count means the last row holds cells not yet added;
								// with no badges, rowLayout is left out.
								if(vertical!=0)
									rowsLayout.addView(rowLayout);
								rl.addView(rowsLayout);
								// The activity may be gone by the time this runs, so hiding the
								// loading screen is guarded.
								if(getActivity()!=null)
									((A05_login)getActivity()).hideLoadingScreen();
								
							}});
	        		} catch (Exception e) {e.printStackTrace(); A05_login.connectionFailed(getActivity());}
	        		   
	                return null;
	            }
	        }.execute(null, null, null);
			return thisView; 
	}
	 @Override
	    public void onStop() {
	      super.onStop();
	    }
	 @Override
	    public void onDestroy() {
		 	 System.out.println("On destroy!");
	      super.onDestroy();
	    }
	 @Override
	 public void onPause(){
		 System.out.println("On pause!");
		 super.onPause();
	 }

	  @Override
	  public void onDestroyView() {
		 	 System.out.println("onDestroyView");
	      super.onPause();
	      // Downloads are cancelled with interruption, and the list is emptied before the views
	      // are torn down.
	      for(int i = 0 ; i < downloadTasks.size();i++)
	    	  downloadTasks.get(i).cancel(true);
	      downloadTasks.clear();
	      try {
	    	  System.out.println("badges on destroy");
	    	  // Strips drawables and children from the badge scroll view; a failure here is only
	    	  // logged, so the rest of the teardown still runs.
	    	  unbindDrawables(thisView.findViewById(R.id.scrollView1));
		} catch (Exception e) {	e.printStackTrace();	}
	        System.gc();
	      super.onDestroyView();
	    }
	  /**
	   * Works depth-first: children are visited before removeAllViews runs on their parent, and
	   * each background drawable's callback is cleared so it no longer references its view.
	   */
	  private void unbindDrawables(View view) {
		  try {
	       if(view.getBackground()!=null) 
	           view.getBackground().setCallback(null);
	       if (view instanceof ViewGroup) {
	           for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	           }
	           ((ViewGroup) view).removeAllViews();
	       }
		  }catch (Exception e){e.printStackTrace();}
	}
	  

	  /**
	   * Converts pixels to dp by density, e.g. 1440 px at density 2.0 is 720 dp, which counts as
	   * wide for the 700 dp tests above.
	   */
	  private int dips(float pixels ){
		  	final float scale = getResources().getDisplayMetrics().density;
		  	return	Math.round(pixels / scale);
		  }
		/**
		 * Converts dp to pixels, e.g. a 5 dp margin at density 3.0 is 15 px.
		 */
		private int px(float dp){
			final float scale = getResources().getDisplayMetrics().density;
			return Math.round(dp * scale);
		}			
}
