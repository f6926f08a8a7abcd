/*
 * Shows one welcome slide, picked by a page index, and grows its views from nothing to full size
 * with scale animations. newInstance stores the page and title in the arguments, onCreate reads
 * them back, and onCreateView inflates the matching layout and builds the animators. Slide 0 plays
 * its animation at once, in two chained stages. Slides 1 and 2 leave some views hidden and park an
 * unstarted animator in mCurrentAnimatorArr, so the views show only when animateIt is called with
 * that slide's index.
 */
package pl.telbelor.lang.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import pl.telbelor.lang.R;

public class A01_welcome_fragment extends Fragment{
    

  private int page;
  private String title;


  /**
   * One replayable animator per slide index, filled in by onCreateView; a slot stays null until
   * its slide has been built.
   */
  Animator[] mCurrentAnimatorArr = new Animator
         [4];
 /**
  * Restarts the stored animator for the index, or does nothing if the slot is still null; an index
  * outside 0 to 3 throws ArrayIndexOutOfBoundsException.
  */
 public void animateIt( int index )
 {
    if ( mCurrentAnimatorArr[index] != null )
      mCurrentAnimatorArr[index].start();
 }
    /**
     * Page and title travel in the arguments Bundle under the same keys onCreate reads, so they
     * survive when the framework re-creates the fragment.
     */
    public static A01_welcome_fragment newInstance(int page, String title) {
        A01_welcome_fragment fragment = new A01_welcome_fragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing page argument defaults to 0, which shows the first slide.
        page = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");
        
        
    }
    
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view;

        // Pages 0 to 2 get their own layout and animation; any other value falls to default, which
        // inflates the first slide's layout with no animation.
        switch (page) {
        case 0:
        {
            view = inflater
                    .inflate(R.layout.lerni_01_fragment_slide1, container, false);
            View v1 =  view.findViewById(R.id.lerni_01_slide_1_ll);
            
        

         final View im1 = view.findViewById(R.id.imageView1);

         view.findViewById(R.id.textView1);
         view.findViewById(R.id.textView2);
            
         final View l2 = view.findViewById(R.id.lerni_01_slide_1_in);


            // All three views start at scale 0 so they stay invisible until the animators grow
            // them; without this they would flash at full size before the animation starts.
            im1.setScaleX( 0 );
            im1.setScaleY( 0 );
            l2.setScaleX( 0 );
            l2.setScaleY( 0 );
            v1.setScaleX( 0 );
            v1.setScaleY( 0 );
            
            
            
            // First stage: the outer container grows over 1000 ms after a 500 ms delay, and the
            // overshoot briefly takes it past full size before it settles at 1.
            AnimatorSet p = new AnimatorSet();
            p.play(
            ObjectAnimator.ofFloat(v1, View.SCALE_X, 0, 1 ))
             .with(
             ObjectAnimator.ofFloat(v1, View.SCALE_Y, 0, 1 ))
             
             ;
            
            
            p.setDuration(1000);
            p.setStartDelay(500);
            p.setInterpolator( new OvershootInterpolator() );
           
            // The second stage starts only once the first has ended, so the image and inner layout
            // appear after the container. Slot 0 is filled only at that point, so animateIt(0) has
            // nothing to replay during the first 1500 ms.
            p.addListener( new AnimatorListenerAdapter() {
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    AnimatorSet p = new AnimatorSet();
                    p.play(
                            ObjectAnimator.ofFloat(im1, View.SCALE_X, 0, 1 ))
                             .with(
                              ObjectAnimator.ofFloat(im1, View.SCALE_Y, 0, 1 ))
                             .with(
                             ObjectAnimator.ofFloat(l2, View.SCALE_X, 0, 1 ))
                             .with(ObjectAnimator.ofFloat(l2, View.SCALE_Y, 0, 1 ))
                             ;
                            
                            p.setDuration(500);
                           
                            p.setInterpolator( new OvershootInterpolator() );
                            
                            p.start();
                            
                            // Storing the already-started set lets animateIt(0) run it again later
                            // from scale 0.
                            mCurrentAnimatorArr[0] = p;
                } 
                
                @Override
                public void onAnimationCancel(Animator animation) {
                    
                }});
            
            p.start();
            break;
        }

        case 1:
        {
            view = inflater
                    .inflate(R.layout.lerni_01_fragment_slide3, container, false);
           
            View v1 = view.findViewById(R.id.lerni_01_slide_1_ll);
            v1.setScaleX( 0 );
            v1.setScaleY( 0 );
            
            // The container animates on its own here: 1500 ms delay, then 500 ms of growth.
            AnimatorSet p = new AnimatorSet();
            p.play(
            ObjectAnimator.ofFloat(v1, View.SCALE_X, 0, 1 ))
             .with(
             ObjectAnimator.ofFloat(v1, View.SCALE_Y, 0, 1 ));
             
             
            p.setDuration(500);
            p.setInterpolator( new OvershootInterpolator() );
            p.setStartDelay(1500);
            p.start();

            

            final View v2 = view.findViewById(R.id.imageView1);
            final View v3 = view.findViewById(R.id.lerni_01_slide_1_l2);

            v2.setScaleX( 0 );
            v2.setScaleY( 0 );
            v3.setScaleX( 0 );
            v3.setScaleY( 0 );
            
            // Built but not started, so the image and second layout stay at scale 0 until
            // animateIt(1) runs this set.
            AnimatorSet ps = new AnimatorSet();
            ps.play(
             ObjectAnimator.ofFloat(v3, View.SCALE_X, 0, 1 ))
             .with(
             ObjectAnimator.ofFloat(v3, View.SCALE_Y, 0, 1 ))
             .with(
             ObjectAnimator.ofFloat(v2, View.SCALE_X, 0, 1 ))
             .with(
             ObjectAnimator.ofFloat(v2, View.SCALE_Y, 0, 1 ));
             
            ps.setDuration(500);
            ps.setInterpolator( new OvershootInterpolator() );
            
            mCurrentAnimatorArr[1] = ps;
        
            break;
        }

        case 2: {
            view = inflater
                    .inflate(R.layout.lerni_01_fragment_slide4, container, false);
        
            final View v2 = view.findViewById(R.id.imageView1);
            final View v3 = view.findViewById(R.id.lerni_01_slide_1_l2);

            v2.setScaleX( 0 );
            v2.setScaleY( 0 );
            v3.setScaleX( 0 );
            v3.setScaleY( 0 );
            
            // Same pattern as slide 1 but with no container animation, so both views stay hidden
            // until animateIt(2).
            AnimatorSet ps = new AnimatorSet();
            ps.play(
             ObjectAnimator.ofFloat(v3, View.SCALE_X, 0, 1 ))
             .with(
             ObjectAnimator.ofFloat(v3, View.SCALE_Y, 0, 1 ))
             .with(
             ObjectAnimator.ofFloat(v2, View.SCALE_X, 0, 1 ))
             .with(
             ObjectAnimator.ofFloat(v2, View.SCALE_Y, 0, 1 ));
             
            ps.setDuration(500);
            ps.setInterpolator( new OvershootInterpolator() );
            
            mCurrentAnimatorArr[2] = ps;
            break;
        }
        
        
        default:
            view = inflater.inflate(R.layout.lerni_01_fragment_slide1, container,
                    false);
            break;
        }
        
        return view;
    }
    
    

    /**
     * Maps an animation fraction onto a curve made of several arcs: the input is first stretched
     * by a constant factor, and thresholds then pick which shifted, lifted arc to evaluate. For
     * example, input 0.1 becomes 0.11226, which is below the first threshold, and bounce returns 8
     * × 0.11226² ≈ 0.1008.
     */
    public class CustomInterpolator implements Interpolator
    {
        private float timeDivider;
        private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
        private BounceInterpolator bounceInterpolator = new BounceInterpolator();
        
        public CustomInterpolator(float timeDivider) {
            super();
            this.timeDivider = timeDivider;
        }

        // Piecewise bounce curve made of four parabolic arcs
        @Override
        public float getInterpolation(float input) {
            
            // With this stretch, input 1.0 becomes 1.1226 and falls in the last arc: 1.1226 −
            // 1.0435 = 0.0791, 8 × 0.0791² ≈ 0.050, plus 0.95 ≈ 1.0, so the curve ends at full
            // size.
            input = (input*1.1226f);
            
            if(input < 3.535f/10)
          return bounce(input);
            else 
                if(input < 7.408f/10)
          return bounce(input-5.4719f/10) + 0.7f;
            else 
                if(input < 9.644f/10)
                    return bounce(input-8.5260f/10) + 0.90f;
                    else
                        return bounce(input-10.4350f/10) + 0.95f;
        }
        
        /**
         * A parabola 8t² that is 0 at t = 0; for example, t = 0.25 gives 0.5.
         */
        private float bounce(float t) 
        {
            return t * t * 8.0f;
        }
    }



    


}
