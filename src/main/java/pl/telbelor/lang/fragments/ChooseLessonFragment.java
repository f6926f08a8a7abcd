/*
 * Builds the lesson-picker grid for one level. Each lesson in the shared KursyApplication
 * lessonsList whose level matches becomes a tile with a title, a progress strip and a locked or
 * unlocked icon, laid out two per row in a GridLayout. On the first view creation, onCreateView
 * paints straight from the cached list. On later creations it refetches the lesson XML on a
 * background thread, rebuilds the shared lists and paints on the UI thread. paint() calls addBlock
 * once per tile, and addBlock advances the blockIndex and row counters, so both must be reset
 * before each paint. onPause stores the scroll offset in pos, and onResume or a finished refetch
 * scrolls back to it.
 */
package pl.telbelor.lang.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;
import pl.telbelor.lang.models.LessonModel;

@SuppressWarnings("ForLoopReplaceableByForEach")
public class ChooseLessonFragment extends Fragment {
    /**
     * Scroll offset {x, y} captured in onPause. It stays null until the first pause, which keeps
     * the restore code in onResume and after a refetch from running on a fresh fragment.
     */
    int[] pos;
    View thisView;
    ViewGroup container;
    LayoutInflater inflater;
    ScrollView scrollView1;
    int screenWidth=0;
    /**
     * Converts density-independent pixels to physical pixels, rounding to the nearest pixel; at
     * density 3.0, px(5) is 15.
     */
    private int px(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    String levelid="0";
    String unitid="0";
    /**
     * True until the first onCreateView. Because the instance is retained, later view recreations
     * see false and take the refetch path instead of painting from the cached list.
     */
    boolean firstcreated = true;
    int blockIndex =0;
    int row = 0;
    GridLayout lerniGridLayout;
    /**
     * Width of one grid column in pixels, half the display width (1080 gives 540). It is also the
     * full length of a 100% progress strip.
     */
    int halfScreenWidth;

    /**
     * Inflates one lesson tile, animates it in, sets its text and icon, sizes its progress strip
     * and appends it to lerniGridLayout. The cell comes from blockIndex and row, and blockIndex is
     * advanced afterwards. progress is expected in 0..100.
     */
    public void addBlock(LayoutInflater inflater,ViewGroup container,String text,int progress,View.OnClickListener listener,boolean active){
        View view = inflater.inflate(R.layout.lerni_elements_lesson_block, container,false);
        // Obtain an instance of an AnimatorSet
        view.setScaleX(0);
        view.setScaleY(0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(view,"scaleX", 0,1)).with(ObjectAnimator.ofFloat(view,"scaleY", 0,1));
        animatorSet.setDuration(400);
        // The delay is max((300 - b²)·b + 100, b + 100) ms for b = blockIndex. b=0 gives 100, b=1
        // gives 399, b=2 gives 692 and b=10 gives 2100. Once b² passes 300 the first term falls:
        // b=17 gives 287, and b=18 gives max(-332, 118) = 118.
        animatorSet.setStartDelay(Math.max((300 - blockIndex * blockIndex) * blockIndex + 100, blockIndex*1+100));
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.start();
        ImageView iv = (ImageView) view.findViewById(R.id.imageView11);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setTextSize(12);
        tv.setLines(2);
        tv.setText(text);

        //Locked = 27_zablokowane
        //Unlocked = 27_ikona_lekcji
        if (active) {
            iv.setImageResource(R.drawable.lerni_27_ikona_lekcji);
        }
        else {
            iv.setImageResource(R.drawable.lerni_27_zablokowane);

        }

        view.setOnClickListener(listener);

        View customviewtop = (View) view.findViewById(R.id.customViewTop);
        // Strip length scales the column width by the percentage in integer arithmetic.
        // halfScreenWidth 540 and progress 37 give 540*37/100 = 199 px, at a height of 5 dp.
        RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(halfScreenWidth*progress/100, px(5));
        rlparams.setMargins(px(6), 0, px(6), 0);
        customviewtop.setLayoutParams(rlparams);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = halfScreenWidth;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Even indices go to the left column and odd ones to the right. The row only advances
        // after an odd index, so tiles 0 and 1 share row 0, and tiles 2 and 3 share row 1.
        lp.columnSpec=GridLayout.spec(blockIndex%2);
        lp.rowSpec=GridLayout.spec(row);
        if ((blockIndex%2)==1)
            row++;
        view.setLayoutParams(lp);
        lerniGridLayout.addView(view);
        blockIndex++;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        thisView = inflater.inflate(R.layout.activity_choose_lesson_fragment, container,false);
        ((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_93));
        AnalyticsEventsModel.reportScreen ( getActivity(),  AnalyticsEventsModel.screen_Learn_choose_lesson );
        SharedPreferences appPrefs = getActivity().getApplicationContext().getSharedPreferences( "Payment"  , Context.MODE_PRIVATE);
        appPrefs.edit();
        // Paid status is reread every time the view is built, defaulting to unpaid when the "paid"
        // key is absent.
        isPaid = appPrefs.getBoolean("paid", false);

        this.inflater = inflater;
        this.container = container;
         // The tile counters must be reset because a retained instance keeps the values left by
         // the previous paint. Without the reset, new tiles would start in a later row.
         blockIndex =0;
         row = 0;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        int screenHeight = size.y;
        halfScreenWidth = (int) (screenWidth*0.5);

        lerniGridLayout = (GridLayout)thisView.findViewById(R.id.lerniGridLayout);

		// unitid comes from "param1" and levelid from "param2"; only levelid is used to select
		// lessons in paint().
		unitid = getArguments().getString("param1");
        levelid = getArguments().getString("param2");


        // A recreated view refetches the lessons from the server instead of reusing the cached
        // list. The loading screen stays up until the UI-thread runnable or the error dialog hides
        // it.
        if (!firstcreated) {

            ((A05_login)getActivity()).openLoadingScreen();
            // server connecting

            new AsyncTask<Void, Void, Void>() {

                protected Void doInBackground(Void... params) {

                    // Create list of data
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = null;
                    try {
                        // Both shared lists are emptied before the request, so if the download or
                        // parse fails they are left empty rather than holding the old data.
                        KursyApplication.getInstance().lessonsList.clear();
                        KursyApplication.getInstance().unitsList.clear();

                        db = dbf.newDocumentBuilder();
                        String requestURL = KursyApplication.getInstance().getAddress()+"/kursy123api/getlessons/sessionid/"+KursyApplication.getInstance().session+"/course/"+KursyApplication.getInstance().course;
                        String xmlstring = HttpUtils.getContents(requestURL);
                        System.out.println(xmlstring);
                        Document doc = null;

                        doc = db.parse(new InputSource(new StringReader(xmlstring)));
                        Element root = doc.getDocumentElement();


                        // units
                        NodeList units = root.getElementsByTagName("unit");

                        // Each unit element contributes only its progress attribute, in document
                        // order, so unitsList index 0 is the first unit listed.
                        if(units!=null && units.getLength() >0) {
                            for(int i = 0 ; i < units.getLength();i++) {
                                Element el = (Element)units.item(i);
                                String progress =	el.getAttribute("progress");
                                String name	=	el.getAttribute("name");
                                KursyApplication.getInstance().unitsList.add(progress);
                            }
                        }



                        NodeList lessons = root.getElementsByTagName("lesson");

                        if(lessons!=null && lessons.getLength() >0) {

                            for(int i = 0 ; i < lessons.getLength();i++) {

                                Element el = (Element)lessons.item(i);
                                String progress =	el.getAttribute("progress");
                                String level =	el.getAttribute("level");
                                String unit =	el.getAttribute("unit");
                                String mistakes =	el.getAttribute("mistakes");
                                String lesson =	el.getAttribute("lesson");
                                String lessonid =	el.getAttribute("lessonid");

                                Element el_lang1 =	(Element) ((Element)lessons.item(i)).getElementsByTagName("lang1").item(0);
                                Element el_lang2 =	(Element) ((Element)lessons.item(i)).getElementsByTagName("lang2").item(0);

                                String lang1 = "";
                                String lang2 = "";
                                if (el_lang1 != null) {
                                    lang1 = el_lang1.getTextContent();
                                }
                                if (el_lang2 != null) {
                                    lang2 = el_lang2.getTextContent();
                                }


                                LessonModel lessonModel = new LessonModel(level, unit, lesson, lessonid, progress, lang1, lang2, mistakes);
                                KursyApplication.getInstance().lessonsList.add(lessonModel);
                            }
                        }

                        // Views may only be touched on the UI thread, so painting and hiding the
                        // loading screen are posted from the worker.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                paint();

                                ((A05_login)getActivity()).hideLoadingScreen();

                                if (pos != null) {

                                    // The scroll is posted once more so it runs after the new
                                    // tiles are laid out. Before layout, ScrollView would clamp it
                                    // to the old content height.
                                    Handler handler = new Handler();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView1.scrollTo(pos[0], pos[1]);
                                        }
                                    });

                                }

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // friendly information for user
                        try {
                            // Any failure in fetching or parsing ends here. The dialog's OK button
                            // hides the loading screen and closes this fragment, and the inner
                            // catch swallows errors raised while posting it.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    AlertDialogManager alert = new AlertDialogManager();
                                    alert.showAlertDialog(
                                            getActivity(),
                                            getResources().getString(R.string.a148),
                                            getResources().getString( R.string.a149),
                                            false,
                                            // set listener to know when
                                            // user will press ok and then
                                            // do next actions
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,int which) {
                                                    ((A05_login)getActivity()).hideLoadingScreen();
                                                    ((A05_login)getActivity()).finishFragment();
                                                }

                                            });

                                }
                            });
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }

                    }

                    return null;
                }
            }.execute(null, null, null);

        }
        else {
            // The first creation paints from the lesson list already held by KursyApplication,
            // without a network call.
            firstcreated = false;
            paint();
        }
        return thisView;
    }

    /**
     * Adds a tile for every lesson in the shared list whose level equals levelid, in list order.
     * It must run on the UI thread, after blockIndex and row are reset.
     */
    private void paint()
    {
         scrollView1 = (ScrollView)thisView.findViewById(R.id.scrollView1);

        LinearLayout rl = (LinearLayout)thisView.findViewById(R.id.chooseLessonRL);


            for (int i = 0; i<KursyApplication.getInstance().lessonsList.size(); i++)
            {
                if (KursyApplication.getInstance().lessonsList.get(i).getLevel().equals(levelid)) {
                    // Each lesson has its own try, so a lesson whose progress or number is not an
                    // integer is skipped and the rest still appear.
                    try {

                        int progress = Integer.parseInt(KursyApplication.getInstance().lessonsList.get(i).getProgress());

                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        int screenWidth =0;
                        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
                            display.getSize(size);
                            screenWidth = size.x;
                        }
                        else{
                            @SuppressWarnings("deprecation")
                            int width = display.getWidth();
                            screenWidth = width;  // deprecated
                        }

                        final String lessonid = KursyApplication.getInstance().lessonsList.get(i).getLessonid();


                        // The lesson number both prefixes the title, as in "3. " followed by the
                        // lang1 text, and decides the lock.
                        int lesson = new Integer(KursyApplication.getInstance().lessonsList.get(i).getLesson());
                        final boolean active;
                        String text = lesson + ". "+KursyApplication.getInstance().lessonsList.get(i).getTextLang1();


                        // A lesson is unlocked when the user has paid, and lesson 1 is unlocked
                        // regardless. With isPaid false, only lesson 1 gets the open icon.
                        boolean paid = isPaid;
                        if (lesson ==1) {
                            paid = true; // first lesson is always unlocked
                        }
                        active = paid;

                        addBlock(inflater, container, text, progress, new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // active is captured per tile at paint time. Unlocked tiles play a
                                // click and open the lesson by its id, while locked ones overlay
                                // the tutorial with "6".
                                if (active) {
                                    Player.playAsset("click.wav", getActivity());
                                    ((A05_login) getActivity()).switchTo(ComponentsActivity.class, lessonid);
                                } else {
                                    ((A05_login) getActivity()).addTransparent(TutorialFragment.class, "6");
                                }
                            }


                        }, active);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
    }


    @Override
    public void onResume() {

        super.onResume();

        if (pos!= null) {

            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView1.scrollTo(pos[0],pos[1]);
                }
            });

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pos = new int[]{scrollView1.getScrollX(),scrollView1.getScrollY()};

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // With the instance retained, fields such as firstcreated and pos survive configuration
        // changes while the view is rebuilt.
        super.onCreate(savedInstanceState);
    }
    boolean isPaid=false;
}
