/*
 * Shows one trial-lesson slide and wires its button to open a lesson activity through the host
 * activity. The page argument picks the layout and the target activity. The title argument picks
 * the course number, the colours and the analytics label, with "easy" meaning the basic variant.
 * onCreateView also reads tutorial progress from SharedPreferences: on page 0, once more than two
 * tutorials are solved, it reports completion and switches the host to the finished-lesson
 * fragment. The host activity must be an A05_login, because every switch casts getActivity() to
 * it.
 */
package pl.telbelor.lang.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.PhotolessonsActivity;
import pl.telbelor.lang.R;
import pl.telbelor.lang.WordsActivity;
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class A10_lesson_fragment extends Fragment{
    

  boolean isEasy;
  private int page;
  private String title;


  
 /**
  * There is no animation to replay here, so calls do nothing.
  */
 public void animateIt( int indx )
 {
   
 }
    public static A10_lesson_fragment newInstance(int page, String title) {
        A10_lesson_fragment fragmentFirst = new A10_lesson_fragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing page argument defaults to 0, the photo-lesson slide.
        page = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");
        
        
    }
    
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view;

        // Page 0 and any unknown page share the first layout, and page 3 reuses it as well; only
        // the click handler below tells the pages apart.
        switch (page) {
        case 0: default:
        {
            view = inflater
                    .inflate(R.layout.lerni_10_fragment_slide1, container, false);
            
            break;
        }

        case 1:
        {
            view = inflater
                    .inflate(R.layout.lerni_10_fragment_slide2_words, container, false);
           
            break;
        }

        case 2: {
            view = inflater
                    .inflate(R.layout.lerni_10_fragment_slide3_fiszki, container, false);
           
            break;
        }

        case 3: {
            view = inflater
                    .inflate(R.layout.lerni_10_fragment_slide1, container, false);
           
            break;
        }
        }
        
        // Every layout used above must contain Button01, otherwise findViewById returns null and
        // setting the listener throws.
        View button = view.findViewById(R.id.Button01);
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               
                // An "easy" title always uses course "3". Any other title starts at "184" and is
                // overridden by the application's course code: N gives 137, H gives 145, and W or
                // F give 3. A code such as "X" keeps 184.
                String courseNumber = "3";
                
                if ( !title.equals("easy") )
                {
                    courseNumber = "184";
                       if ( KursyApplication.getInstance().course.equals("N") )
                         courseNumber = "137";
                       
                       if ( KursyApplication.getInstance().course.equals("H") )
                            courseNumber = "145";
                            
                       if ( KursyApplication.getInstance().course.equals("W") )
                           courseNumber = "3";
                       
                       if ( KursyApplication.getInstance().course.equals("F") )
                           courseNumber = "3";
                }
                // Page 0 opens PhotolessonsActivity, page 1 opens WordsActivity with an extra null
                // argument, and every other page, including 3, goes to FiszkiActivity.
                if ( page == 0)
              ((A05_login) getActivity()).switchTo(  PhotolessonsActivity.class, courseNumber );    
                else if ( page == 1 )
                    ((A05_login) getActivity()).switchTo(  WordsActivity.class,  courseNumber, null );
                else
                    ((A05_login) getActivity()).switchTo(  FiszkiActivity.class,  courseNumber );
            }
        });
        
        
        System.out.println("title1: "+ title);
        
        // Any title other than "easy" recolours the top view and the button with the hard-level
        // colour, so the layout must contain customViewTop.
        if ( !title.equals("easy") )
        {
            View topView = view.findViewById(R.id.customViewTop);
            topView.setBackgroundResource(R.color.lerni_levels_hard ); 
            button.setBackgroundResource(R.color.lerni_levels_hard);
        }
        
        
        
        
         // The count of solved tutorials is read from the private "TutorialLesson" preferences,
         // and a missing key counts as 0.
         SharedPreferences tutorialSharedPrefs = getActivity().getApplicationContext().getSharedPreferences("TutorialLesson", Context.MODE_PRIVATE);
         tutorialSharedPrefs.edit();
         
         int solved = tutorialSharedPrefs.getInt("solvedTutorial", 0);
         
         // For example, solved = 3 on page 0 reports the finished event and replaces this screen
         // with A13_lesson_fragment, while solved = 2, or any other page, reports the start event
         // instead. The view is returned in both cases.
         if ( solved > 2 && page == 0)
         {
             AnalyticsEventsModel.reportOnceLabel( getActivity(), AnalyticsEventsModel.event_trylesson_finished, title.equals("easy") ? AnalyticsEventsModel.event_trylesson_action_basic : AnalyticsEventsModel.event_trylesson_action_advanced  );
             A13_lesson_fragment finishedFragment = A13_lesson_fragment.newInstance(0, "");
             ((A05_login) getActivity()).switchTo( finishedFragment, null );
             
         }
         else
         {
             AnalyticsEventsModel.reportOnceLabel( getActivity(), AnalyticsEventsModel.event_trylesson_start, title.equals("easy") ? AnalyticsEventsModel.event_trylesson_action_basic : AnalyticsEventsModel.event_trylesson_action_advanced );
         }
         
        return view;
    }
}
