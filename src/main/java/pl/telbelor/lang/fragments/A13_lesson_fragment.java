/*
 * Shows the screen that follows a finished trial lesson. On each view creation it inflates the
 * finished layout, reports the screen to analytics and sends a true-valued push tag. It then wires
 * two buttons through the host activity: one opens MenuActivity and the other switches to
 * A21_unblock_fragment. The host must be an A05_login, because both click handlers cast
 * getActivity() to it.
 */
package pl.telbelor.lang.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitevex.pushapps.PushManager;
import com.mitevex.pushapps.Tag;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.R;
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class A13_lesson_fragment extends Fragment{
    

  boolean isEasy;
  private int page;
  private String title;


  Animator[] mCurrentAnimatorArr = new Animator
	         [4];
 public void animateIt( int indx )
 {
	if ( mCurrentAnimatorArr[indx] != null )
	  mCurrentAnimatorArr[indx].start();
 }
    /**
     * Page and title go into the arguments Bundle under the keys onCreate reads back, so they
     * survive re-creation.
     */
    public static A13_lesson_fragment newInstance(int page, String title) {
        A13_lesson_fragment fragmentFirst = new A13_lesson_fragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");
        
        
    }
    
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view;

		// With only a default branch, every page value gets the same finished screen.
		switch (page) {
        default:
        {
            view = inflater
                    .inflate(R.layout.lerni_13_fragment_lesson_finished, container,
                            false);
            // This runs on every onCreateView, so each time the view is rebuilt the screen report
            // and push tag are sent again.
            AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_TryLesson_finished);
            PushManager.getInstance( getActivity().getApplicationContext()).sendTag(null, new Tag(AnalyticsEventsModel.push_tryLesson_finished, true));
            
            // The finished layout must contain both buttons; a missing id returns null and the
            // listener call below throws.
            View button1 = view.findViewById(R.id.buttonPrzejdzDoKursu);
            View button2 = view.findViewById(R.id.buttonOdblokujDostep);
            
            button1.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ((A05_login) getActivity()).switchTo( MenuActivity.class );    
                    
                }
            });
            
            // The unlock button replaces this screen with the unblock fragment for page 0 and an
            // empty title, passing null as the second switch argument.
            button2.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    A21_unblock_fragment unblockFragment = A21_unblock_fragment.newInstance(0, "");
                    ((A05_login) getActivity()).switchTo( unblockFragment, null );
                    
                }
            });
            
            break;
        }
        }
        return view;
    }
    
    

   

}
