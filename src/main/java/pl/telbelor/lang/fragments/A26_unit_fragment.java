/*
 * Shows one level slide (A1, A2, B1 or B2) with a button that opens lesson selection for that
 * level and a progress wheel animated up to the level's stored percentage. newInstance packs the
 * page number and title into the argument bundle, and onCreate reads them back. onCreateView picks
 * the heading text, button label and click target from the page, then sizes the button and wheel
 * from the screen width. startBar fills the wheel on a separate thread, using the percentage that
 * levelsProgress holds for the page's level code.
 */
package pl.telbelor.lang.fragments;

import android.animation.Animator;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.todddavies.components.progressbar.ProgressWheel;

import java.util.HashMap;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.R;

public class A26_unit_fragment extends Fragment {

	// Store instance variables
	private String title;
	/**
	 * Page number from the arguments; 1 to 4 select a level, and any other value gives the plain
	 * slide with no button label and no progress animation.
	 */
	private int page;
	@IdRes
	int lastId = 10;
	boolean isEasy;
	/**
	 * Percent values as strings keyed by level code; onCreateView parses the entry for the page's
	 * level, and a missing or non-numeric entry leaves the wheel unanimated.
	 */
	HashMap<String,String> levelsProgress = new HashMap<String, String>();
	/**
	 * Four animator slots, started by index through animateIt.
	 */
	Animator[] mCurrentAnimatorArr = new Animator[4];
	/**
	 * index must be 0..3 to fit the four-slot array, and empty slots are skipped.
	 */
	public void animateIt(int index){
		if(mCurrentAnimatorArr[index]!=null)
			mCurrentAnimatorArr[index].start();
	}
	// newInstance constructor for creating fragment with arguments
	public static A26_unit_fragment newInstance(int page, String title) {
		// Arguments go through setArguments so onCreate can read them; the keys must match the
		// ones read there.
		A26_unit_fragment fragmentFirst = new A26_unit_fragment();
		Bundle args = new Bundle();
		args.putInt("someInt", page);
		args.putString("someTitle", title);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	// Store instance variables based on arguments passed
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is only non-null when the fragment was given arguments, as newInstance
		// does; page defaults to 0 when the key is absent.
		page = getArguments().getInt("someInt", 0);
		title = getArguments().getString("someTitle");
		// The host activity must be an A05_login; the header text is set only while attached.
		if(getActivity()!=null)
			((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_88));

	}
	/**
	 * Converts dp to whole pixels by the display density, e.g. 40 dp at density 2.0 gives 80 px.
	 */
	private int px(float dp){
		final float scale = getResources().getDisplayMetrics().density;
		return Math.round(dp * scale);
	}
	/**
	 * Inverse of px: pixels divided by density, rounded, e.g. 1080 px at density 3.0 gives 360.
	 */
	private int dips(float pixels){
		final float scale = getResources().getDisplayMetrics().density;
		return Math.round(pixels / scale);
	}
	// Animates the wheel from 0 up to maxprogress percent (361 steps make a full circle)
	private void startBar(final ProgressWheel wheel,final int maxprogress){
		// The loop state lives in the runnable, so each call gets its own counter starting at
		// zero.
		Runnable runnable = new Runnable() {
			int progress = 0;
			int lastpercent = 0;
			boolean running;
			@Override
			public void run() {
				running = true; lastpercent = 0;
				int counter = 1;
				// The step limit uses integer division: maxprogress 50 gives 361*50/100 = 180, so
				// progress runs 0 to 180 inclusive, which is 181 setProgress calls.
				while(progress <= 361*maxprogress/100){
					counter++;
					wheel.setProgress(progress);
					progress++;
					if((int)Math.floor(progress * 100 / 361) !=lastpercent){
						lastpercent = (int) Math.floor(progress * 100 / 361);
					}
					try {
						// The delay grows as counter rises, which slows the wheel near its end:
						// with maxprogress 50, counters 2 to 9 sleep 0*100/50+1 = 1 ms and
						// counters 10 to 19 sleep 100/50+1 = 3 ms. A zero maxprogress skips
						// sleeping, which also avoids dividing by zero.
						if(maxprogress>0)
							Thread.sleep( ((int) Math.floor(counter*0.1)) *100 / maxprogress + 1 );
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				running = false;
			}};

			// The animation runs off the UI thread, so onCreateView returns without waiting for
			// it.
			new Thread(runnable).start();
	}
	// Inflate the view for the fragment based on layout XML
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println(" page choosen "+page);
		View view = null;
		TextView textButton = null;
		// Pages 1 to 4 share one layout and differ only in heading string, button label and the
		// level code passed to ChooseLessonFragment.
		switch(page){
		case 1:
			view = inflater.inflate(R.layout.lerni_26_unit_slide, container, false);
			((TextView)view.findViewById(R.id.textView1)).setText(R.string.lerni_89);
			textButton = ((TextView)view.findViewById(R.id.buttonA1));
			textButton.setText("A1");
			view.findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					((A05_login)getActivity()).switchTo(ChooseLessonFragment.class, "1","A1");
					 						}});
			break;
		case 2:
			view = inflater.inflate(R.layout.lerni_26_unit_slide, container, false);
			((TextView)view.findViewById(R.id.textView1)).setText(R.string.lerni_90);
			textButton = ((TextView)view.findViewById(R.id.buttonA1));
			textButton.setText("A2");
			view.findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					((A05_login)getActivity()).switchTo(ChooseLessonFragment.class, "1","A2");	}});
			break;
		case 3:
			view = inflater.inflate(R.layout.lerni_26_unit_slide, container, false);
			((TextView)view.findViewById(R.id.textView1)).setText(R.string.lerni_91);
			textButton = ((TextView)view.findViewById(R.id.buttonA1));
			textButton.setText("B1");
			view.findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					((A05_login)getActivity()).switchTo(ChooseLessonFragment.class, "1","B1");	}});
			break;
		case 4:
			view = inflater.inflate(R.layout.lerni_26_unit_slide, container, false);
			((TextView)view.findViewById(R.id.textView1)).setText(R.string.lerni_92);
			textButton = ((TextView)view.findViewById(R.id.buttonA1));
			textButton.setText("B2");
			view.findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					((A05_login)getActivity()).switchTo(ChooseLessonFragment.class, "1","B2");
									}});	
			break;
		default:
			view = inflater.inflate(R.layout.lerni_26_unit_slide, container, false);
			break;
		}
		// The layout sizes below are fractions of the screen width, read through getSize where
		// available and through getWidth on older systems.
		RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.RelativeLayout1);
		int width;
		Display display =getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();  // deprecated
		}
		final ProgressWheel wheel = new ProgressWheel(getActivity(),null);
		// textButton is only set for pages 1 to 4; the label is pushed down by 16% of the width,
		// e.g. (int)(1080*0.16) = 172 px.
		if(textButton!=null ){
			LinearLayout.LayoutParams layoutparams = (android.widget.LinearLayout.LayoutParams) textButton.getLayoutParams();
			layoutparams.setMargins(0, (int)(width*0.16), 0, 0);
			textButton.setLayoutParams(layoutparams);

		}
		// The wheel is a square 40% of the width with a 30% left margin, which centres it: 30 + 40
		// + 30 = 100%. On a 1080 px screen that is 432 px wide, 324 px from the left and 40 dp
		// from the top.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(width*0.40),(int)(width*0.40));
		wheel.setLayoutParams(layoutParams);
		layoutParams = (RelativeLayout.LayoutParams) wheel.getLayoutParams();
		layoutParams.setMargins((int)(width*0.3), px(40), 0, 0);
		wheel.setId(lastId);
		wheel.setLayoutParams(layoutParams);

		// rimColor and barColor are assigned directly as fields of the wheel.
		wheel.rimColor = getResources().getColor(R.color.lerni_progress_background);
		wheel.barColor = getResources().getColor(R.color.lerni_progress_done);
		System.out.println(width);
		if(width < 510){
			wheel.setRimWidth(px(10));
			wheel.setBarWidth(px(10));
			wheel.setCircleRadius(px(10));
		} else {
			wheel.setRimWidth(px(10));
			wheel.setBarWidth(px(10));
			wheel.setCircleRadius(px(10));
		}
		 rl.addView(wheel);

		// Integer.parseInt throws on a null or non-numeric map entry; the catch logs it and leaves
		// the wheel empty rather than failing the view.
		try{
			if(page==1)
				startBar(wheel,Integer.parseInt(levelsProgress.get("A1")));
			if(page==2)
				startBar(wheel,Integer.parseInt(levelsProgress.get("A2")));
			if(page==3)
				startBar(wheel,Integer.parseInt(levelsProgress.get("B1")));
			if(page==4)
				startBar(wheel,Integer.parseInt(levelsProgress.get("B2")));
		} catch (Exception e){
			System.out.println(" nie zdazyl pobrac danych, lepiej niech user wejdzie tu jeszcze raz");
		}

	

		return view;
	}
}
