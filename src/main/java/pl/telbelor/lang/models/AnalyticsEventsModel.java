/*
 * Sends Google Analytics hits through the APP_TRACKER tracker of KursyApplication and keeps the
 * screen, category and action strings those hits use. reportScreen sends a screen view on every
 * call. reportOnce and reportOnceLabel send an event labelled with the current course code from
 * convertCourse, and store flags in the private "reported" SharedPreferences file so the event is
 * not sent again. Both methods use that file and one shared key form, so calls to one affect the
 * other. convertUserLang turns a locale-like string into an upper-case language code.
 */
package pl.telbelor.lang.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.telbelor.lang.KursyApplication;

public class AnalyticsEventsModel {



    /* --- Push --- */
    public static String push_register_date = "register date";
    /**
     * These names are public static and not final, so an assignment from any class changes the
     * value that every later hit uses.
     */
    public static String push_registered = "registered";
    public static String push_product = "product";
    public static String push_interface = "interface";
    public static String push_start_lesson_date = "start lesson - date";
    public static String push_finished_lesson_date = "finished lesson - date";
    public static String push_get_access = "get access";
    public static String push_get_access_play = "get access Play";
    public static String push_paid_account = "paid account";
    public static String push_get_access_token = "get access token";
    public static String push_tryLesson_start = "tryLesson_start";
    public static String push_tryLesson_finished = "tryLesson_finished";
    public static String push_new_received_points = "new received points";
    public static String push_actual_amount_of_points = "actual amount of points";
    public static String push_test1 = "test1";
    public static String push_test2 = "test2";
    public static String push_entrance_to_the_app = "entrance to the app";
    public static String push_entrance_to_the_app_date = "entrance to the app - date";

    /**
     * A string passed to reportScreen becomes the tracker's screen name exactly as written, so
     * these values appear unchanged in screen reports.
     */
    public static String screen_log_1 = "log/rej_1";
    public static String screen_log_2 = "log/rej_login_mail";
    public static String screen_log_3 = "log/rej_rej_mail";
    public static String screen_log_4 = "log/rej_try_lesson";

    public static String screen_main_menu = "MainMenu";
    public static String screen_start_1 = "start_1";
    public static String screen_start_2 = "start_2";
    public static String screen_start_3 = "start_3";

    public static String screen_Choose_lang = "Choose_lang";
    public static String screen_learn_choose_module = "learn_choose_module";
    public static String screen_learn_lesson_finished = "learn_lesson_finished";
    public static String screen_learn_lesson_blocked = "learn_lesson_blocked";

    public static String screen_TryLesson_finished = "TryLesson_finished";


    public static String screen_Menu_menu = "Menu_menu";
    public static String screen_Menu_ranking = "Menu_ranking";
    public static String screen_Menu_badge = "Menu_badge";
    public static String screen_Menu_stats = "Menu_stats";
    public static String screen_Menu_settings = "Menu_settings";

    public static String screen_Words_menu = "Words_menu";
    public static String screen_Words_words1 = "Words_words1";

    public static String screen_words_listening = "words_listening";
    public static String screen_Words_words2 = "Words_words2";
    public static String screen_Words_memory1 = "Words_memory1";
    public static String screen_Words_memory2 = "Words_memory2";
    public static String screen_Words_listening_start = "Words_listening_start";


    public static String screen_Paid_confirmed_Google = "Paid_confirmed_Google";

    public static String screen_GetAccess_Google_1 = "GetAccess_Google_1";

    public static String screen_GetAccess_1 = "GetAccess_1";
    public static String screen_GetAccess_PLAY_1 = "GetAccess_PLAY_1";
    public static String screen_GetAccess_PLAY_tel = "GetAccess_PLAY_tel";
    public static String screen_GetAccess_PLAY_token = "GetAccess_PLAY_token";
    public static String screen_GetAccess_PLAY_reg1 = "GetAccess_PLAY_reg1";
    public static String screen_GetAccess_PLAY_reg2 = "GetAccess_PLAY_reg2";

    public static String screen_Learn_choose_lesson = "Learn_choose_lesson";
    public static String screen_Learn_choose_level = "Learn_choose_level";

    public static String screen_Learn_dialog_start = "Learn_dialog_start";
    public static String screen_Learn_dialog = "Learn_dialog";

    public static String screen_Learn_flashcards = "Learn_flashcards";
    public static String screen_Learn_flashcards_start = "Learn_flashcards_start";
    public static String screen_Learn_movie = "Learn_movie";
    public static String screen_Learn_movie_start = "Learn_movie_start";

    public static String screen_TryLesson_advanced_flashcards_EN_start = "TryLesson_advanced_flashcards_EN_start";
    public static String screen_TryLesson_advanced_fotolesson_EN_start = "TryLesson_advanced_fotolesson_EN_start";
    public static String screen_TryLesson_advanced_words_EN_start = "TryLesson_advanced_words_EN_start";

    public static String screen_TryLesson_basic_flashcards_EN_start = "TryLesson_basic_flashcards_EN_start";
    public static String screen_TryLesson_basic_fotolesson_EN_start = "TryLesson_basic_fotolesson_EN_start";
    public static String screen_TryLesson_basic_words_EN_start = "TryLesson_basic_words_EN_start";



    /* Events */

    public static String event_register = "register";
    public static String event_rate_app = "Rate_app";
    public static String event_next_lesson = "next_lesson";



    /**
     * In reportOnce and reportOnceLabel the second argument becomes the hit's category and the
     * third its action. For example, event_trylesson_start with event_trylesson_action_basic sends
     * category trylesson_start and action basic.
     */
    public static String event_trylesson_start =   "trylesson_start";

    public static String event_trylesson_action_advanced = "advanced";
    public static String event_trylesson_action_basic = "basic";



    public static String event_trylesson_finished =   "trylesson_finished";
    public static String event_score = "score";

    /**
     * The same action text appears under several categories, such as words under score and under
     * module_start. The once-only keys begin with the category, so scorewords and
     * module_startwords are tracked separately.
     */
    public static String event_score_action_words =   "words";
    public static String event_score_action_listening =   "listening";
    public static String event_score_action_free_words1 =   "free_words1";
    public static String event_score_action_free_memory1 =   "free_memory1";
    public static String event_score_action_free_listening =   "free_listening";
    public static String event_score_action_free_words2 =   "free_words2";
    public static String event_score_action_free_memory2 =   "free_memory2";
    public static String event_score_action_lesson =   "lesson";
    public static String event_score_action_dialog =   "dialog";
    public static String event_score_action_flashcards =   "flashcards";
    public static String event_score_action_photolesson =   "photolesson";
    public static String event_score_action_movie =   "movie";





    public static String event_module_start =   "module_start";

    public static String event_module_start_action_words =   "words";
    public static String event_module_start_action_listening =   "listening";
    public static String event_module_start_action_free_words1 =   "free_words1";
    public static String event_module_start_action_free_memory1 =   "free_memory1";
    public static String event_module_start_action_free_listening =   "free_listening";
    public static String event_module_start_action_free_words2 =   "free_words2";
    public static String event_module_start_action_free_memory2 =   "free_memory2";
    public static String event_module_start_action_lesson =   "lesson";
    public static String event_module_start_action_dialog =   "dialog";
    public static String event_module_start_action_flashcards =   "flashcards";
    public static String event_module_start_action_photolesson =   "photolesson";
    public static String event_module_start_action_movie =   "movie";





    public static String event_register_action_mail =   "mail";
    public static String event_register_action_fb =   "fb";

    public static String event_get_access_google =   "GetAccess_GOOGLE";
    public static String event_get_access_action_start_trial =   "start_trial";
    public static String event_get_access_action_start_yearly = "start_yearly";
    public static String event_get_access_action_finished_yearly = "finished_yearly";
    public static String event_get_access_action_finished_trial = "finished_trial";

    public static String event_get_access_1 =   "GetAccess_1";

    public static String event_get_access_play =   "GetAccess_PLAY";
    /**
     * start_trial and finished_trial repeat GetAccess_GOOGLE action values, and only the category
     * sent with them tells the two apart.
     */
    public static String event_get_access_play_action_start_trial =  "start_trial";
    public static String event_get_access_play_action_reg1accepted =   "reg1accepted";
    public static String event_get_access_play_action_reg2accepted =   "reg2accepted";
    public static String event_get_access_play_action_finished_trial =   "finished_trial";
    public static String event_get_access_play_action_token_sent =  "token_sent";
    public static String event_get_access_play_action_order =   "order";


    /**
     * Sends one screen view per call, with no once-only check. The name is set on the shared
     * tracker rather than on the hit. Analytics trackers keep such values for later hits, so
     * events sent afterwards through this tracker also carry this screen until another call
     * changes it.
     */
    public static void reportScreen(Activity ctx, String screen) {


    // When the activity has no application the call does nothing. Otherwise the cast requires the
    // application to be a KursyApplication.
    if (ctx.getApplication()!=null) {
        KursyApplication application = (KursyApplication) ctx.getApplication();

        Tracker tracker = application.getTracker(KursyApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        tracker.setScreenName(screen);

        // The builder adds no screen name of its own, so the hit takes the name set on the tracker
        // just above, and the two steps must stay in this order.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
             }
}



    /**
     * Returns the code for the first lowercase tag, in the order written, that occurs anywhere in
     * the value, and EN when none does. The test is case sensitive and not anchored: "de_AT" gives
     * DE, "en-pl" gives PL because pl is checked first, and "PL" gives EN. A null value throws
     * NullPointerException.
     */
    public static String convertUserLang(String value){

        if (value.contains("pl")) {
            value = "PL";
        } else if (value.contains("en")) {
            value = "EN";

        } else if (value.contains("de")) {
            value = "DE";
        } else if (value.contains("fr")) {
            value = "FR";
        } else if (value.contains("it")) {
            value = "IT";
        } else if (value.contains("es")) {
            value = "ES";
        } else if (value.contains("ru")) {
            value = "RUS";
        } else if (value.contains("nl")) {
            value = "NL";
        } else if (value.contains("ar")) {
            value = "AR";
        } else {
            value = "EN";
        }

        return value;

    }

    /**
     * Matches only exact one-letter course ids. Any other value, including empty or lowercase
     * letters, gives EN, and null throws on the first equals call.
     */
    public static String convertCourse(String value){

        if (value.equals("A") ){
            value ="EN";
        }
        else
        if (value.equals("N") ){
            value ="DE";
        }
        else
        if (value.equals("H") ){
            value ="ES";
        }


        else
        if (value.equals("F") ){
            value ="FR";
        }
        else
        if (value.equals("W") ){
            value ="IT";
        }
        else {
            value ="EN";
        }

        return value;

    }




    /**
     * Sends the event only if it was never sent for any course. It reads two flags, one keyed by
     * category plus action and one by category, action and course code, and sets both after
     * sending. For example, category trylesson_start, action basic and course N give label DE and
     * keys trylesson_startbasic and trylesson_startbasicDE. A later call with course A then finds
     * trylesson_startbasic set and sends nothing.
     */
    public static void reportOnce(Activity ctx, String action, String lab) {

        KursyApplication app = KursyApplication.getInstance();
        String label = convertCourse(app.course);
        // reportOnceLabel reads and writes the same per-course key in this file, so a send by
        // either method blocks the other for that category, action and course.
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("reported", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int reportedAnyCourse = prefs.getInt(action+lab,0);
        int reportedThisCourse = prefs.getInt(action+lab+ label,0);

        if (reportedAnyCourse==0 && reportedThisCourse==0) {
            // Unlike reportScreen, there is no null check here, so the activity must be attached
            // to its application.
            KursyApplication application = (KursyApplication) ctx.getApplication();

            Tracker tracker = application.getTracker(KursyApplication.TrackerName.APP_TRACKER);


            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(action).setAction(lab).setLabel(label).build());

            // The flags are written only after send returns, so if building or sending throws,
            // nothing is recorded and a later call tries again.
            editor.putInt(action+lab,1);
            editor.putInt(action+lab+label,1);
            // commit writes synchronously on the calling thread, so the flags are stored before
            // the method returns.
            editor.commit();
        }


    }


    /**
     * Sends the event at most once per course, checking and setting only the key made of category,
     * action and course code. For example, score, words and course A check scorewordsEN, and after
     * a switch to course N the unset scorewordsDE lets it send again. It never sets the
     * course-free key, so a later reportOnce for the same pair still sends for a course whose key
     * is unset.
     */
    public static void reportOnceLabel(Activity ctx, String action, String lab) {



        KursyApplication app = KursyApplication.getInstance();

        String label = convertCourse(app.course);
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("reported", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int reportedThisCourse = prefs.getInt(action+lab+ label,0);

        if (reportedThisCourse==0) {
            KursyApplication application = (KursyApplication) ctx.getApplication();

            Tracker tracker = application.getTracker(KursyApplication.TrackerName.APP_TRACKER);

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(action).setAction(lab).setLabel(label).build());

            editor.putInt(action+lab+label,1);
            editor.commit();
        }


    }


}
