/*
 * Builds a menu screen of tappable tiles that, after a click sound, ask the host activity to
 * switch to a word list, a memory game or a premium screen, each with a direction code.
 * onCreateView inflates the layout, sets the host title, reports the screen to analytics, and
 * starts a background task that requests the premium endpoint for the current session and course
 * before wiring the two memory tiles. Tile labels and which tiles are visible depend on the
 * locale, course code and type held by the KursyApplication singleton. onDestroyView walks the
 * scroll view tree to detach drawable callbacks and empty each view group.
 */
package pl.telbelor.lang.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import javax.xml.parsers.DocumentBuilderFactory;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.WordsActivity;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class QuizyFragment extends Fragment {
    /**
     * Kept as a field so onDestroyView can reach the scroll view of the layout inflated in
     * onCreateView.
     */
    View thisView;
    RelativeLayout quizyRelativeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        thisView = inflater.inflate(R.layout.activity_quizy_fragment, container, false);
        ((A05_login) getActivity()).setText(getResources().getString(R.string.lerni_57));
        AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Words_menu);

        quizyRelativeLayout = (RelativeLayout)thisView.findViewById(R.id.quizyRelativeLayout);

        // findViewById returns null when the layout lacks an id, hence the null checks below;
        // these are final so the anonymous task and listeners can capture them.
        final View rl1View = (View) thisView.findViewById(R.id.rl1);
        final View rl2View = (View) thisView.findViewById(R.id.rl2);
        final View quizButton4 = (View) thisView.findViewById(R.id.rl4);
        final View quizButton5 = (View) thisView.findViewById(R.id.rl5);




        // The task runs on a background thread while this method carries on, so the memory tile
        // listeners may be attached after the view has already been returned.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(final Void... unused ) {




                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    factory.newDocumentBuilder();

                    // With an address of A, this yields A/kursy123api/ispremium/sessionid/
                    // followed by the session, /course/ and the course code.
                    String str = KursyApplication.getInstance().getAddress() + "/kursy123api/ispremium/sessionid/"+KursyApplication.getInstance().session+"/course/"+KursyApplication.getInstance().course;
                    System.out.println(str);
                    String xml = HttpUtils.getContents(str);

                    System.out.println(xml);


                    // Reached only when the request above completes without throwing; otherwise
                    // the catch skips both listeners.
                    if(quizButton4!=null){
                        quizButton4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View btn) {
                                Player.playAsset("click.wav", getActivity());
                                ((A05_login) getActivity()).switchTo(MemoryActivity.class, null, "AB");
                            }
                        });
                    }
                    if(quizButton5!=null){
                        quizButton5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View btn) {
                                Player.playAsset("click.wav", getActivity());
                                ((A05_login) getActivity()).switchTo(Memory2Activity.class, null, "BA");

                            }
                        });
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }




                return null;
            }
        }.execute(null,null,null);



        // These three tiles open WordsActivity with the codes AB, BA and H; in non-pl locales the
        // else branch below replaces these listeners.
        if(rl1View!=null){
            rl1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    Player.playAsset("click.wav", getActivity());
                    ((A05_login) getActivity()).switchTo(WordsActivity.class, null, "AB");
                }
            });
        }
        if(rl2View!=null){



            rl2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    Player.playAsset("click.wav", getActivity());
                    ((A05_login) getActivity()).switchTo(WordsActivity.class, null, "BA");

                }
            });

        }
        View rl3View = (View) thisView.findViewById(R.id.rl3);
        if(rl3View!=null){

            rl3View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    Player.playAsset("click.wav", getActivity());
                    ((A05_login) getActivity()).switchTo(WordsActivity.class, null, "H");

                }
            });
        }
        // A substring match, so any locale string containing pl takes this branch.
        if(KursyApplication.getInstance().getLocale().contains("pl")){
            TextView textView1 = (TextView) thisView.findViewById(R.id.text1);
            TextView textView2 = (TextView) thisView.findViewById(R.id.text2);

            // Course codes other than N, H, W and F leave both labels as the layout defines them.
            if(KursyApplication.getInstance().course.equals("N")){

                textView1.setText("NIE-POL");
                textView2.setText("POL-NIE");

            }
            else if(KursyApplication.getInstance().course.equals("H")){
                textView1.setText("HIS-POL");
                textView2.setText("POL-HIS");
            }
            else if(KursyApplication.getInstance().course.equals("W")){
                textView1.setText("WŁO-POL");
                textView2.setText("POL-WŁO");
            }
            else if(KursyApplication.getInstance().course.equals("F")){
                textView1.setText("FRA-POL");
                textView2.setText("POL-FRA");
            }

        }else{
            // Outside pl locales the two direction tiles are hidden, and their listeners are
            // replaced with ones opening the two memory screens; rl3 is given the same H listener
            // again.
            rl1View.setVisibility(View.GONE);
            rl2View.setVisibility(View.GONE);


            rl1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    Player.playAsset("click.wav", getActivity());
                    ((A05_login) getActivity()).switchTo(MemoryActivity.class, null, "AB");
                }
            });
            rl2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    Player.playAsset("click.wav", getActivity());
                    ((A05_login) getActivity()).switchTo(Memory2Activity.class, null, "BA");

                }
            });

            rl3View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    Player.playAsset("click.wav", getActivity());
                    ((A05_login) getActivity()).switchTo(WordsActivity.class, null, "H");
                }
            });
        }

        Button Button01 = (Button) thisView.findViewById(R.id.Button01);
        // In PLAY type the premium button is hidden, but the listener below is still attached.
        if(KursyApplication.getInstance().type.equals("PLAY")){
            if(Button01!=null)
                Button01.setVisibility(View.GONE);
        }

        if(Button01!=null){
            Button01.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    Player.playAsset("click.wav", getActivity());
                    ((A05_login)getActivity()).switchTo(Premium2Fragment.class);
                }
            });
        }


        return thisView;
    }

    @Override
    public void onDestroyView() {
        System.out.println("onDestroyView");
        super.onPause();
        try {
            System.out.println("quizy on destroy");

            // Exceptions such as a missing scroll view are caught, so super.onDestroyView still
            // runs.
            unbindDrawables(thisView.findViewById(R.id.scrollView));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only requests a collection; the runtime may ignore it.
        System.gc();
        super.onDestroyView();
    }

    /**
     * Recurses depth first: it clears the view's background callback, then handles every child,
     * and only then removes the children, so the indices used in the loop stay valid. Each call
     * catches its own exceptions, so a failure in one child does not stop its siblings from being
     * processed.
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
