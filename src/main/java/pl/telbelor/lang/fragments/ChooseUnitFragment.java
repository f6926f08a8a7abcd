/*
 * Shows the unit list for one level. For each unit among the shared lessons at that level it adds
 * a full-width button with the unit's label and a progress bar beneath, and tapping the button
 * opens ChooseLessonFragment for that unit and level. onCreateView raises the loading screen. It
 * then paints at once if KursyApplication already holds lessons, or first downloads and parses the
 * lesson XML on a background thread and paints on the UI thread. paint() appends to rl and
 * compares against lastunit, so lastunit has to be cleared before each paint, and paint() hides
 * the loading screen when it ends.
 */
package pl.telbelor.lang.fragments;

import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PorterDuff;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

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
import pl.telbelor.lang.YourLanguageChooserActivity;
import pl.telbelor.lang.helpers.AlertDialogManager;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;
import pl.telbelor.lang.models.LessonModel;

@SuppressWarnings("ConstantConditions")
public class ChooseUnitFragment extends Fragment {

    View thisView;
    /**
     * Vertical container that receives each unit button, wrapped in its own LinearLayout, followed
     * by its progress bar.
     */
    LinearLayout	rl;
    ImageView imageView;
    String levelid="0";

    private int px(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        ((A05_login)getActivity()).openLoadingScreen();


        thisView = inflater.inflate(R.layout.activity_choose_unit_fragment, container,false);
        rl = (LinearLayout)thisView.findViewById(R.id.chooseLessonRL);
        ((A05_login)getActivity()).setText(getResources().getString(R.string.lerni_88));
        AnalyticsEventsModel.reportScreen ( getActivity(),  AnalyticsEventsModel.screen_Learn_choose_level );

        // The level to list arrives under the argument key "lessonid".
        levelid = getArguments().getString("lessonid");
        // Cleared so the first matching lesson always starts a new unit header, even if an earlier
        // paint on this instance left a value.
        lastunit="";


        // The network is used only when the shared list is empty. Otherwise the lessons cached by
        // an earlier fetch, from this screen or ChooseLessonFragment, are painted directly.
        if(KursyApplication.getInstance().lessonsList.size()==0)
        {
            new AsyncTask<Void, Void, Void>() {

                protected Void doInBackground(Void... params) {

                    // Create list of data
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db;
                    try {
                        // Lists are emptied before the request, so a failed fetch leaves them
                        // empty and the next visit to this screen tries again.
                        KursyApplication.getInstance().lessonsList.clear();
                        KursyApplication.getInstance().unitsList.clear();

                        db = dbf.newDocumentBuilder();
                        String requestURL = KursyApplication.getInstance().getAddress()+ "/kursy123api/getlessons/sessionid/"+KursyApplication.getInstance().session+"/course/"+KursyApplication.getInstance().course;
                        String xmlstring = HttpUtils.getContents(requestURL);
                        Document doc;

                        doc = db.parse(new InputSource(new StringReader(xmlstring)));
                        Element root = doc.getDocumentElement();

                        // units
                        NodeList units = root.getElementsByTagName("unit");

                        // Unit progress values are stored in document order; paint() later looks
                        // them up by unit number minus one.
                        if(units!=null && units.getLength() >0) {
                            for(int i = 0 ; i < units.getLength();i++) {
                                Element el = (Element)units.item(i);

                                String progress =	el.getAttribute("progress");
                                String name	=	el.getAttribute("name");
                                KursyApplication.getInstance().unitsList.add(progress);
                            }
                        }


                        NodeList lessons = root.getElementsByTagName("lesson");

                        // Each lesson element becomes a LessonModel built from its attributes and
                        // the text of its first lang1 and lang2 children. A missing child gives an
                        // empty string.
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

                            // paint() touches views, so it is posted to the UI thread; it also
                            // hides the loading screen.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    paint();
                                }
                            });
                    } catch (Exception e) {
                        // friendly information for user
                        try {
                            // On any fetch or parse failure an alert is shown whose OK button
                            // hides the loading screen and closes this fragment.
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
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }



                    }

                    return null;
                }
            }.execute(null, null, null);


        }
        else {
            paint();
        }

        // Applies the condensed Roboto font to the whole activity view tree. Buttons added later
        // by an asynchronous paint get it from the second call at the end of paint().
        if (getActivity() != null) {
            Typeface mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
            YourLanguageChooserActivity.setAppFont((ViewGroup) getActivity().findViewById(android.R.id.content).getRootView(), mFont);
        }

        return thisView;
    }

    String lastunit = "";
    /**
     * Builds one header per run of lessons sharing a unit, making a new button only when a
     * lesson's unit differs from the previous matching lesson's. Lessons of a unit must therefore
     * be adjacent in lessonsList: units ordered 1,1,2,2 give two buttons, but 1,2,1 gives three.
     * The whole loop shares one try, so an exception stops the remaining headers, and the loading
     * screen is hidden afterwards either way.
     */
    private void paint()
    {

        try {

            for (int i = 0; i<KursyApplication.getInstance().lessonsList.size(); i++)
                if (KursyApplication.getInstance().lessonsList.get(i).getLevel().equals(levelid)) {
                    if (!KursyApplication.getInstance().lessonsList.get(i).getUnit().equals(lastunit)) {
                        lastunit= KursyApplication.getInstance().lessonsList.get(i).getUnit();
                        Button b = new Button(getActivity());
                        b.setText(getResources().getString(R.string.a143)+" "+KursyApplication.getInstance().lessonsList.get(i).getUnit());
                        b.setTextSize(24);

                        // setAllCaps is guarded so that where Button lacks the method, the
                        // NoSuchMethodError is logged and the text stays mixed-case.
                        try {
                            b.setAllCaps(true);
                        } catch (java.lang.NoSuchMethodError e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        b.setBackgroundResource(R.color.chooseunitbackground1);

                        String unit = KursyApplication.getInstance().lessonsList.get(i).getUnit();
                        // Units 2 to 4 get their own background color, and every other unit keeps
                        // color 1.
                        if (unit != null && unit.equals("2")) b.setBackgroundResource(R.color.chooseunitbackground2);
                        if (unit != null && unit.equals("3")) b.setBackgroundResource(R.color.chooseunitbackground3);
                        if (unit != null && unit.equals("4")) b.setBackgroundResource(R.color.chooseunitbackground4);
                        b.setTextColor(getResources().getColor(R.color.chooseunittext));

                        b.setGravity(Gravity.CENTER_VERTICAL);

                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        int screenWidth;
                        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
                            display.getSize(size);
                            screenWidth = size.x;
                        }
                        else{
                            screenWidth = display.getWidth();  // deprecated
                        }

                        // Padding of one eighth of the display width on every side, e.g. 135 px on
                        // a 1080 px display, sets the button's height.
                        b.setPadding(screenWidth/8,screenWidth/8,screenWidth/8,screenWidth/8);


                        b.setTypeface(null, Typeface.BOLD);
                        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) b.getLayoutParams();
                        param.setMargins(0, 0, 0, 0);
                        b.setLayoutParams(param);

                        LinearLayout customview = new LinearLayout(getActivity());
                        // This drawable replaces the color background chosen above, since each
                        // setBackgroundResource call takes the place of the previous one.
                        b.setBackgroundResource(R.drawable.my_drawable);
                        customview.addView(b);
                        rl.addView(customview);

                        int temp = Integer.parseInt(KursyApplication.getInstance().lessonsList.get(i).getProgress());

                        // Unit progress comes from unitsList, not from the lesson: unit "2" reads
                        // index 1, the second unit element's progress. A unit number that is not
                        // an integer, or is past the end of unitsList, throws and ends the loop.
                        int progress = Integer.parseInt(KursyApplication.getInstance().unitsList.get(Integer.parseInt(KursyApplication.getInstance().lessonsList.get(i).getUnit())-1));

                        ProgressBar pb = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
                        pb.setMax(100);
                        pb.setBackgroundResource(R.color.chooseunitprogressback);
                        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
                        // The bar is tinted with the ok color only on API 18 and later; older
                        // versions keep the default drawable.
                        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
                        {
                            mode = PorterDuff.Mode.SRC_IN;
                            pb.getProgressDrawable().setColorFilter(getResources().getColor(R.color.chooseunitprogressok), mode);
                        }

                        pb.setProgress(progress);
                        // The bar spans the display width and is 8 dp tall. With max 100, the
                        // unit's progress value reads as a percentage.
                        pb.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, px(8)));

                        rl.addView(pb);

                        // Unit and level are copied per button so each listener opens the unit it
                        // was made for; the level copy shadows the field.
                        final String unitid = KursyApplication.getInstance().lessonsList.get(i).getUnit();
                        final String levelid = KursyApplication.getInstance().lessonsList.get(i).getLevel();
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Player.playAsset("click.wav", getActivity());
                                ((A05_login) getActivity()).switchTo(ChooseLessonFragment.class, unitid,levelid);
                            }



                        });

                    }
                }

        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // The font is applied again so the buttons just added use it too.
        if (getActivity() != null) {
            Typeface mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
            YourLanguageChooserActivity.setAppFont((ViewGroup) rl.getRootView(), mFont);
        }

        ((A05_login)getActivity()).hideLoadingScreen();

    }}
