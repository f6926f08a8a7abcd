/*
 * Shows the course's language levels and lets the user open one. onCreateView wires four level
 * buttons to ChooseUnitFragment, then a background task downloads the lesson XML for the current
 * session and course. Parsing fills this fragment's level progress and active-level maps and
 * refills the application-wide unit and lesson lists. Back on the UI thread, buttons for levels
 * without lessons are hidden, and setViewPager builds a pager with one A26_unit_fragment per
 * remaining level, each holding the same progress map. The loading screen opened first is hidden
 * once the pager is set, or when the user dismisses the unknown-host dialog.
 */
package pl.telbelor.lang.fragments;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.models.AnalyticsEventsModel;
import pl.telbelor.lang.models.LessonModel;

public class MenuActivity extends Fragment {
	/**
	 * Static, so it is shared by every instance of this fragment; it is indexed by pager position,
	 * and its four slots match the four levels A1 to B2.
	 */
	static A26_unit_fragment pages[] = new A26_unit_fragment[4];
	Button buttonA1, buttonA2, buttonB1, buttonB2;
	View thisView;
	/**
	 * Keys are the level attributes of the downloaded lessons, and each present key maps to true,
	 * so a null lookup means that level has no lessons.
	 */
	HashMap<String,Boolean> levelsActive = new HashMap<String,Boolean>();
	/**
	 * Maps a level name to its progress attribute; the adapter and each page receive this same map
	 * object, not a copy.
	 */
	HashMap<String,String> levelsProgress = new HashMap<String,String>();
	
	RelativeLayout rl;
	
	int levelsTotal;
	TextView textViewPoziomy;
	
	public static class UnitsPagerAdapter extends FragmentStatePagerAdapter {
		int levelsTotal;
		HashMap<String,String> levelsProgress = new HashMap<String,String>();
		HashMap<String,Boolean> levelsActive = new HashMap<String,Boolean>();
		String title;
		/**
		 * levelsActive is not a constructor argument and must be assigned before the pager asks
		 * for items, because getItem reads it.
		 */
		public UnitsPagerAdapter(FragmentManager fm,String title,int levelsTotal,HashMap<String,String> levelsProgress) {
			super(fm);
			this.levelsTotal=levelsTotal;
			System.out.println("title2: "+title);
			System.out.println("levelsTotal: "+levelsTotal);
			this.title=title;
			this.levelsProgress=levelsProgress;
		}
		@Override
		public int getCount() {
			System.out.println("levelsTotalgetCount: "+levelsTotal);
			// The page count is the number of levels with lessons, worked out by the caller; at
			// most four.
			return levelsTotal;
		}
		@Override
		public Fragment getItem(int position) {
			System.out.println("get iterm: "+position);
			pages[position] = null;
			// the page shows the position-th level that has lessons: a level without any is skipped
			String[] names = {"A1", "A2", "B1", "B2"};
			int level = -1;
			// Example: if only A1 and B1 have lessons, position 1 skips A1 (found becomes 0),
			// passes over A2, stops at B1 (found becomes 1) and leaves level at 2, so the page is
			// built for level 3.
			for (int found = -1; found < position; )
				if (levelsActive.get(names[++level]) != null) found++;
			switch(level) {
			case 0: 
				// Levels are numbered from 1 for A26_unit_fragment, so case 0 (A1) becomes 1; each
				// branch hands over the shared progress map.
				pages[position] = A26_unit_fragment.newInstance(1,title);
				pages[position].levelsProgress=this.levelsProgress;
				return pages[position];
				
			case 1:
				
				pages[position] = A26_unit_fragment.newInstance(2,title);
				pages[position].levelsProgress=this.levelsProgress;
				return pages[position];
				
			case 2:
				pages[position] = A26_unit_fragment.newInstance(3,title);
				pages[position].levelsProgress=this.levelsProgress;
				return pages[position];
			case 3:
				pages[position] = A26_unit_fragment.newInstance(4,title);
				pages[position].levelsProgress=this.levelsProgress;
				return pages[position];
			}
			return null;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// Positions are zero-based, so the first page is titled "Page 0".
			return "Page " + position;
		}

	}
	private int px(float value) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Converts density-independent pixels to pixels; at density 2, px(45) gives 90.
		return Math.round(value * displayMetrics.density);
	}
	public void setViewPager(int levelsTotal) {
		ViewPager viewpager = (ViewPager)thisView.findViewById(R.id.ViewPagerUnits);
		this.levelsTotal=levelsTotal;
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int width;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth(); // deprecated
		}
		// A negative margin makes neighbouring pages overlap, and max keeps the smaller overlap:
		// on a 1080 px screen at density 2, -135 and -90 give -90; on a 480 px screen at density
		// 1.5, -68 and -60 give -60.
		viewpager.setPageMargin(Math.max(-px(45),-(width/8)));
		viewpager.setHorizontalFadingEdgeEnabled(true);
		viewpager.setFadingEdgeLength(0);
		// With at most four pages, a limit of three on each side keeps every page alive from any
		// position.
		viewpager.setOffscreenPageLimit(3);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			int lastY=-1;
			boolean firsttime=true;
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				System.out.println(position);
			}
			
		});
		System.out.println("setviewpager: "+levelsTotal);
		UnitsPagerAdapter adapter = new UnitsPagerAdapter(getChildFragmentManager(), "", levelsTotal,levelsProgress);
		// Set before setAdapter so getItem can already map positions to active levels.
		adapter.levelsActive = levelsActive;
		viewpager.setAdapter(adapter);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		((A05_login)getActivity()).openLoadingScreen();
		thisView=inflater.inflate(R.layout.activity_menu, container, false);
		((A05_login)getActivity()).setText(this.getResources().getString(R.string.lerni_56));
		AnalyticsEventsModel.reportScreen(getActivity(),AnalyticsEventsModel.screen_Learn_choose_level);
		
		rl = (RelativeLayout)thisView.findViewById(R.id.menuRelativeLayout);
		// Emptied so progress from an earlier view does not remain alongside the new download.
		levelsProgress.clear();
		buttonA1 = (Button)thisView.findViewById(R.id.buttonA1);
		buttonA2 = (Button)thisView.findViewById(R.id.buttonA2);
		buttonB1= (Button)thisView.findViewById(R.id.buttonB1);
		buttonB2= (Button)thisView.findViewById(R.id.buttonB2);
		final String[] levelNames = {"A1", "A2", "B1", "B2"};
		Button[] levelButtons = {buttonA1, buttonA2, buttonB1, buttonB2};
		for (int i = 0; i < levelButtons.length; i++) {
			final String level = levelNames[i];
			// Each button opens the unit list for its own level name, captured as a final local
			// per loop pass.
			levelButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((A05_login)getActivity()).switchTo(ChooseUnitFragment.class, level);
				}
			});
		}

		// Network and XML parsing run off the UI thread; anything touching views is posted back
		// with runOnUiThread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
				    // The shared lists are emptied before refilling so repeated loads do not
				    // append duplicates.
				    KursyApplication.getInstance().lessonsList.clear();
				    KursyApplication.getInstance().unitsList.clear();
				    //create a new DocumentBuilder
				    DocumentBuilder builder = factory.newDocumentBuilder();
				    //build the lessons URL for the current session and course
				    String XMLurl;
				    // The lessons endpoint is built from the application's server address, the
				    // session id and the course id.
				    XMLurl = KursyApplication.getInstance().getAddress()+"/kursy123api/getlessons/sessionid/"+KursyApplication.getInstance().session+"/course/"+KursyApplication.getInstance().course;
				    
				    System.out.println(XMLurl);
				    // DocumentBuilder.parse with a URI string fetches and parses the document in
				    // one call, so network failures surface here as exceptions.
				    Document document = builder.parse(XMLurl);
				    Element root = document.getDocumentElement();

				    //Return a NodeList of all elements with the tag name "level"
					NodeList levels = root.getElementsByTagName("level");
					//If the NodeList is not null
					if(levels != null && levels.getLength() > 0) { 
						for(int i = 0 ; i < levels.getLength();i++) {
							//Create an Element node which is the "current" top level XML element
							Element el = (Element)levels.item(i);
							String value = el.getAttribute("progress"); 
							String name = el.getAttribute("name"); 
							levelsProgress.put(name, value);
						}
					}
				    levels = root.getElementsByTagName("unit");
					//If the NodeList is not null
					if(levels != null && levels.getLength() > 0) { 
						for(int i = 0 ; i < levels.getLength();i++) {
							//Create an Element node which is the "current" top level XML element
							Element el = (Element)levels.item(i);
							String value = el.getAttribute("progress"); 
							String name = el.getAttribute("name"); 
							// Only the progress value of each unit is kept, in document order.
							KursyApplication.getInstance().unitsList.add(value);
						}
					}
				    levels = root.getElementsByTagName("lesson");
					//If the NodeList is not null
					if(levels != null && levels.getLength() > 0) { 
						for(int i = 0 ; i < levels.getLength();i++) {
							//Create an Element node which is the "current" top level XML element
							Element el = (Element)levels.item(i);
							String progress = el.getAttribute("progress");
							String level = el.getAttribute("level");
							// Every lesson marks its level as active; repeated levels simply
							// overwrite the same true entry.
							levelsActive.put(level, true);
							String unit = el.getAttribute("unit");
							String lesson = el.getAttribute("lesson");
							String lessonid = el.getAttribute("lessonid");
							String mistakes = el.getAttribute("mistakes");
							String lang1="";
							String lang2="";
							
							// Only the first lang1 and lang2 children are read; a lesson without
							// them keeps empty strings.
							Element valueElement = (Element)el.getElementsByTagName("lang1").item(0);
							if(valueElement!=null)
							{ 
								lang1 = valueElement.getTextContent();
							}
							valueElement = (Element)el.getElementsByTagName("lang2").item(0);
							if(valueElement!=null)
							{ 
								lang2 = valueElement.getTextContent();
							}
							LessonModel lessonModel = new LessonModel(level, unit, lesson,lessonid, progress, lang1, lang2, mistakes);
							KursyApplication.getInstance().lessonsList.add(lessonModel);
						}
					}
				    
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							// Starts from all four levels and subtracts one for each missing
							// level; if only A1 and A2 have lessons, the pager gets two pages.
							int levels=4;
							if(levelsActive.get("A1")==null)
							{ 
								// INVISIBLE rather than GONE keeps the button's space in the
								// layout, so the remaining buttons do not shift.
								buttonA1.setVisibility(View.INVISIBLE);
								levels--;
							}
							if(levelsActive.get("A2")==null)
							{ 
								buttonA2.setVisibility(View.INVISIBLE);
								levels--;
							}
							if(levelsActive.get("B1")==null)
							{ 
								buttonB1.setVisibility(View.INVISIBLE);
								levels--;
							}
							if(levelsActive.get("B2")==null)
							{ 
								buttonB2.setVisibility(View.INVISIBLE);
								levels--;
							}
							
							setViewPager(levels);
							((A05_login)getActivity()).hideLoadingScreen();
						}
					});
					
					
				}
				 catch(UnknownHostException e) {
					 System.out.println("Unknown host");
					 // The inner try keeps any failure while posting the dialog from escaping the
					 // background task.
					 try { 
				    	getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AlertDialogManager alert = new AlertDialogManager();
								// Dismissing the dialog hides the loading screen and finishes this
								// fragment, because there is nothing to show.
								alert.showAlertDialog(getActivity(), getResources().getString(R.string.a148), getResources().getString(R.string.a149), false,new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										((A05_login)getActivity()).hideLoadingScreen();
										((A05_login)getActivity()).finishFragment();
									}
									
								});
				    	}
					});
					 } catch(Exception e1) {
						 e1.printStackTrace();
					 }
				} 
				catch(Exception e) {
					e.printStackTrace();
					A05_login.connectionFailed(getActivity());
				}
				return null;
			}
			
		}.execute(null, null, null);

		return thisView;
	}
	
}
