/*
 * A fragment that downloads the combined ranking for the current session and course as XML on a
 * background thread, turns each position element into a RankingModel, and then draws one
 * horizontal row per entry in a RelativeLayout. onCreateView shows the host's loading screen,
 * starts the task and returns the inflated view at once. When the download succeeds, the task
 * posts showRanking and hideLoadingScreen to the UI thread. When anything throws, it asks the host
 * to finish the fragment instead. Rows are stacked by view ids: each row gets the next integer
 * after lastId and is placed BELOW the previous one.
 */
package pl.telbelor.lang;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.ConnectionDetector;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;
import pl.telbelor.lang.models.RankingModel;

public class RankingActivity extends Fragment {
	/**
	 * Filled on the background thread and read by showRanking on the UI thread. It is replaced
	 * with a new list on each run.
	 */
	ArrayList<RankingModel> ranking;
	RelativeLayout rl;
	/**
	 * Incremented once per row, so after showRanking it holds the id of the last row added.
	 */
	@IdRes int lastId = 1;//id powyżej ostatniego widoku

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because showRanking runs later, after this method has returned, and
        // needs to find views in this layout.
        View v=inflater.inflate(R.layout.activity_ranking, container, false);
		thisView=v;
    	((A05_login)getActivity()).openLoadingScreen();
		((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_61));

		AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Menu_ranking);
		TextView textView1 = (TextView) v.findViewById(R.id.textView1);
		// The title is replaced only when the locale string contains "pl"; the null check covers
		// layouts that have no textView1.
		if(
				(KursyApplication.getInstance().getLocale().contains("pl") || KursyApplication.getInstance().getLocale().equals("pl_PL"))
						&& (textView1!=null)
						)
			textView1.setText(getResources().getString(R.string.ranking));

    	// The result type is Void; everything, including error handling, happens inside
    	// doInBackground through posted runnables.
    	new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
		    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder;

				try {			        
					// The connectivity check needs the UI thread because it may show a dialog; it
					// only warns and does not stop the download that follows.
					if(getActivity()!=null)
				    	getActivity().runOnUiThread(new Runnable(){
				    		public void run(){
				    			AlertDialogManager alert = new AlertDialogManager();
				    			if(getActivity()!=null)
				    			{
					    	        ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
					    			if (!cd.isConnectingToInternet()) {
					    				// Internet connection is not present
					    				// Ask user to connect to Internet
					    				alert.showAlertDialog(getActivity(), getResources().getString(R.string.a148),
					    						getResources().getString(R.string.a149), false);
					    		    }
				    			}
				    		}
				    	});
						builder= factory.newDocumentBuilder();
		
			        
			        // Same endpoint that SummaryActivity builds in getRankingXMLUrl, built from
			        // the application's address, session and course.
			        String XMLurl=KursyApplication.getInstance().getAddress()+"/kursy123api/getrankingcombined/sessionid/" + KursyApplication.getInstance().session+"/course/" + KursyApplication.getInstance().course;
			        String xmlString;
			        Document doc;
					// A first failure to fetch or parse shows the offline dialog if there is no
					// connection, then retries exactly once; a second failure reaches the outer
					// catch, which finishes the fragment.
					try
					{
						xmlString = HttpUtils.getContents(XMLurl);
						doc = builder.parse(new InputSource(new StringReader(xmlString))); 
					}
					catch(Exception ex2)
					{
				    	getActivity().runOnUiThread(new Runnable(){
				    		public void run(){
				    			AlertDialogManager alert = new AlertDialogManager();
					    	        ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
					    			if (!cd.isConnectingToInternet()) {
					    				// Internet connection is not present
					    				// Ask user to connect to Internet
					    				alert.showAlertDialog(getActivity(), getResources().getString(R.string.a148),
					    						getResources().getString(R.string.a149), false);
					    		    }
				    		}
				    	});
						xmlString = HttpUtils.getContents(XMLurl);
						doc = builder.parse(new InputSource(new StringReader(xmlString))); 
					}
					
				System.out.print(doc.toString());

			    Element root = doc.getDocumentElement();
			    @SuppressWarnings("unused")
			    String yourPosition=root.getAttribute("yourPosition");
			    
			        // Entries are appended in document order, so the on-screen order and the
			        // top-three styling follow the order the server sends.
			        ranking = new ArrayList<RankingModel>();
						NodeList positionNodes = root.getElementsByTagName("position");
						if (positionNodes!=null && positionNodes.getLength()>0){
							for (int i = 0;i<positionNodes.getLength();i++)
							{
								// getElementsByTagName yields only elements, so the cast holds; an
								// absent attribute comes back as an empty string, not null.
								Element e = (Element) positionNodes.item(i);
								String number = e.getAttribute("number");
								String firstName = e.getAttribute("firstName");
								String lastName = e.getAttribute("lastName");
								String points = e.getAttribute("points");								
								String country = e.getAttribute("country");
								String star = e.getAttribute("star");
								String thisUser = e.getAttribute("thisUser");
								
								ranking.add(new RankingModel(number, firstName, lastName, points, thisUser, star, country));
							}
						}

				    	// showRanking and hideLoadingScreen touch views, so they must run on the
				    	// UI thread.
				    	getActivity().runOnUiThread(new Runnable(){
				    		public void run(){
				    			showRanking(ranking);
						    	((A05_login)getActivity()).hideLoadingScreen();
				    		}
				    	});
		        } catch (Exception e) {
		        	// The fragment may be detached by now, so the host is only asked to finish it
		        	// while getActivity() is non-null.
		        	if(getActivity()!=null)
				    	getActivity().runOnUiThread(new Runnable(){
				    		public void run(){
								
								((A05_login)getActivity()).finishFragment();
				    		}
				    	});
		            e.printStackTrace(); 
		        }
				return null;
			}
			
		}.execute(null, null, null);


		// This runs before showRanking can execute, because the posted runnable cannot run until
		// this UI-thread method returns, so the first row always goes below R.id.n1.
		lastId = R.id.n1;

		return v;
    }
    
	View thisView;
	/**
	 * For each entry this builds a row: name label, optional star, flag, an icons container and a
	 * right-aligned points label. It adds the row to relativeLayoutRanking, with even and odd rows
	 * shaded differently.
	 */
	private void showRanking(ArrayList<RankingModel> ranking) {
        ScrollView scrollView=((ScrollView)thisView.findViewById(R.id.scrollView1));
        scrollView.setBackgroundColor(Color.WHITE);
		
		// An empty list adds no rows, but the scroll view still turns white.
		TextView []tv= new TextView[ranking.size()];
		
		for(int i=0; i<ranking.size(); i++)
		{
			
			final RankingModel rpm=ranking.get(i);

			RelativeLayout rankingLayout = (RelativeLayout) thisView.findViewById(R.id.relativeLayoutRanking);

			tv[i]=new TextView(getActivity());
			TextView pointsView=new TextView(getActivity());
			pointsView.setText(rpm.getPoints()+" "+getResources().getString(R.string.a174));
			pointsView.setMinWidth(200);
			
			
			// The current-user colour takes precedence over top-three colouring; for example, a
			// user at index 1 gets rankingtxt1, not rankingtxt2.
			if(rpm.getThisUser()!=null && rpm.getThisUser().equals("1"))
			{
				tv[i].setTextColor(getResources().getColor(R.color.rankingtxt1));
				tv[i].setTypeface(null,Typeface.BOLD);
				pointsView.setTextColor(getResources().getColor(R.color.rankingtxt1));
				pointsView.setTypeface(null,Typeface.BOLD);
			}
			else
			{
				// i is the list index, not the number attribute, so indexes 0, 1 and 2 get
				// rankingtxt2.
				if(i<=2) //pierwsza trójka
				{
					tv[i].setTextColor(getResources().getColor(R.color.rankingtxt2));
					tv[i].setTypeface(null,Typeface.BOLD);
					pointsView.setTextColor(getResources().getColor(R.color.rankingtxt2));
					pointsView.setTypeface(null,Typeface.BOLD);
				}
				else
				{
					tv[i].setTextColor(getResources().getColor(R.color.rankingtxt3));
					pointsView.setTextColor(getResources().getColor(R.color.rankingtxt3));
				}
			}

			LinearLayout layout=new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			// Index 0 gets rankingback1, index 1 gets rankingback2, and so on.
			if(i%2==0)
				layout.setBackgroundColor(getResources().getColor(R.color.rankingback1));
			else
				layout.setBackgroundColor(getResources().getColor(R.color.rankingback2));

			tv[i].setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			tv[i].setPadding(20, 20, 20, 20);
			tv[i].setText(rpm.getNumber()+". "+rpm.getFirstName()+" "+rpm.getLastName());
			// Only the last setLayoutParams call applies, so the label ends up with wrap-content
			// size and weight 0.25 inside the horizontal row.
			tv[i].setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, (float) 0.25));
			RelativeLayout.LayoutParams tvParams =
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Chaining example: with three entries, the rows get ids n1+1, n1+2 and n1+3, each
			// placed below the one before.
			tvParams.addRule(RelativeLayout.BELOW, lastId);
			lastId++;
			
			layout.setId(lastId);
			layout.setLayoutParams(tvParams);

			layout.addView(tv[i]);

			pointsView.setPadding(20, 20, 20, 20);
			pointsView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, (float) 0.50));
			layout.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

			//flaga
			final ImageView flag=new ImageView(getActivity());
			// Captured as final so the click toast can show the country string later.
			final String country=rpm.getCountry();
			LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(35, 25);
			flag.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
						Player.playAsset("click.wav", getActivity());
						Toast.makeText(getActivity(), country, Toast.LENGTH_SHORT).show();
					}
			});

			LinearLayout iconslayout=new LinearLayout(getActivity());
			iconslayout.setGravity(Gravity.RIGHT);
			iconslayout.setOrientation(LinearLayout.HORIZONTAL);
			
			// Any stars value other than "0", including an empty one, shows the star icon.
			if(!rpm.getStars().equals("0"))
			{
				ImageView star=new ImageView(getActivity());
				star.setBackgroundResource(R.drawable.star);
				star.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Player.playAsset("click.wav", getActivity());
						Toast.makeText(getActivity(), getResources().getString(R.string.a172), Toast.LENGTH_SHORT).show();
					}
				});
				
				layout.addView(star);
			}
			
			layout.addView(flag);
			layout.addView(iconslayout);
			// The fixed width of 300 px replaces the minimum of 200 set when the view was created.
			pointsView.setWidth(300);
			pointsView.setMinWidth(300);
			layout.addView(pointsView);
			pointsView.setGravity(Gravity.RIGHT);
			
			// rankingLayout is looked up again on every pass, but it is the same container each
			// time.
			rankingLayout.addView(layout);
			
		}//end of for each item in ranking
	}
}
