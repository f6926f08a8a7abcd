/*
 * Application subclass that serves as a process-wide singleton for user, session and course state,
 * backed by one SharedPreferences file. onCreate stores the instance, sets up the push library and
 * loads saved values into fields. Each setter writes its preference and then updates the matching
 * field. The course code together with the device language chooses the lesson host, the URL path
 * segment, the per-course lesson-id key and the course's display name. Google Analytics trackers
 * are created lazily, one per TrackerName, and cached.
 */
package pl.telbelor.lang;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mitevex.pushapps.PushManager;
import com.mitevex.pushapps.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import pl.telbelor.lang.models.AnalyticsEventsModel;
import pl.telbelor.lang.models.LessonModel;

/**
 * Klasa ustawieniowa aplikacji
 *
 */
public class KursyApplication extends MultiDexApplication {
    public String lang = "de-DE";
    public String course = "A";
    public String channel = "", type = "";
    /**
     * Name of the single preferences file that every read and write in this class uses.
     */
    public static final String PREFS_NAME = "PlaySchool extra";

    public static String client = "noclient";
    public String getAddress() {
        return address;
    }
    public String getSoundsAddress() {
        return soundsAddress;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because every setter reaches preferences through getInstance(), and
        // setFacebookConnected is static, so nothing may call them before this line has run.
        instance = this;

        // The push manager is configured in this order: device ID type, init, notification
        // stacking and icon, then a push_test1 tag sent as true; its instance is then cached in
        // pminstance.
        PushManager.getInstance(getApplicationContext()).setDeviceIDType(2);
        System.out.println("registered");
        PushManager.init(getApplicationContext(), "YOUR_SENDER_ID", "YOUR_PUSHAPPS_APP_TOKEN");
        PushManager.getInstance(getApplicationContext()).setShouldStackNotifications(true);
        PushManager.getInstance(getApplicationContext()).setNotificationIcon(R.drawable.ic_launcher_android);
        PushManager.getInstance(getApplicationContext()).sendTag(null, new Tag(AnalyticsEventsModel.push_test1, true));
        pminstance = PushManager.getInstance(getApplicationContext());
        System.out.println("SDK pushapps: "+pminstance.getSDKVersion());

        // Stored values replace the field initializers, so on a fresh install lang becomes ""
        // rather than "de-DE", and course, like any code outside A, N, H and W, becomes "F". Every
        // key of the app lives in this one file.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        facebookConnected = settings.getBoolean("facebookConnected", false);
        number = settings.getString("number", "");
        session = settings.getString("sessionId", "");
        backgroundImage = settings.getInt("backgroundImage", -1);
        backgroundImage2 = settings.getInt("backgroundImage2", -1);
        country = settings.getString("country", "");
        locale = settings.getString("locale", "");
        type = settings.getString("type", "");
        login = settings.getString("login", "");
        lang = settings.getString("lang", "");
        course = settings.getString("course", "");
        deviceId = settings.getString("deviceId", "");

        if (course!=null && !course.equals("A") &&!course.equals("N") && !course.equals("H") && !course.equals("W")) {
            course = "F";
        }
    }

    /**
     * Cached push manager instance, assigned in onCreate and used here only to log the SDK
     * version.
     */
    PushManager pminstance;

    /**
     * The application singleton. The field is set in onCreate method override
     * when the application class is initially created.
     */
    private static KursyApplication instance;

    public String session;

    public String deviceId = "";
    public String country = "";

    public String getDeviceId_2() {
        return deviceId;
    }

    /**
     * Static, so the flag is shared through the class rather than the instance; onCreate loads it
     * and setFacebookConnected keeps it in step with storage.
     */
    private static boolean facebookConnected;

    public static boolean isFacebookConnected() {
        return facebookConnected;
    }



    /**
     * Unlike the other setters, this one uses commit(), which writes synchronously, so the flag is
     * on disk before the field changes.
     */
    public static void setFacebookConnected(boolean connected) {
        SharedPreferences.Editor ed = getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        ed.putBoolean("facebookConnected", connected);
        ed.commit();
        KursyApplication.facebookConnected = connected;
    }

    private String number = "";

    public String getNumber() {
        return number;
    }

    public void setNumber(String num) {
        // Like the other setters, it uses apply(), so the field is updated at once while the disk
        // write finishes in the background.
        SharedPreferences.Editor ed = getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        ed.putString("number", num);
        ed.apply();
        number = num;
    }

    public String getCourseAddress() {
        // getLanguage() gives a bare code such as "pl", so in practice the contains() checks
        // decide the branch. The first matching branch wins, in the order de, es, fr, it, ru, nl,
        // pl.
        String current_lang = Locale.getDefault().getLanguage();


        if (current_lang.equals("de_de") || current_lang.contains("de")) {
            return "lessons-de.example";
        } else if (current_lang.equals("es_es") || current_lang.contains("es")) {
            return "lessons-es.example";
        } else if (current_lang.equals("fr_fr")|| current_lang.contains("fr")) {
            return "lessons-fr.example";
        } else if (current_lang.equals("it_it") || current_lang.contains("it")) {
            return "lessons-it.example";
        } else if (current_lang.equals("ru_ru")|| current_lang.contains("ru")) {
            return "lessons-ru.example";
        } else if (current_lang.equals("nl_nl")|| current_lang.contains("nl")) {
            return "lessons-intl.example";
        } else if (current_lang.equals("pl_pl")|| current_lang.contains("pl")) {
            // Only Polish devices pick the host by course. For example, course "N" gives
            // "lessons-n.example", and a code outside the five is returned as the host itself.
            if (course.equals("A")) return "lessons-a.example";
            else if (course.equals("N")) return "lessons-n.example";
            else if (course.equals("H")) return "lessons-h.example";
            else if (course.equals("W")) return "lessons-w.example";
            else if (course.equals("F")) return "lessons-f.example";
            else return  course;
        } else {
            return "lessons-intl.example";
        }

    }

    /**
     * Course codes map to string resources. An unknown code is returned unchanged.
     */
    public String getCourseName() {


        // The resource names do not follow the letter order: W maps to a5 and F maps to a4.
        if (course.equals("A")) return getResources().getString(R.string.a1);
        else if (course.equals("N")) return getResources().getString(R.string.a2);
        else if (course.equals("H")) return getResources().getString(R.string.a3);
        else if (course.equals("W")) return getResources().getString(R.string.a5);
        else if (course.equals("F")) return getResources().getString(R.string.a4);
        else return  course;

    }

    public static KursyApplication getInstance() {
        return instance;
    }

    public void setDeviceId(String deviceId) {
        SharedPreferences.Editor ed = getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        ed.putString("deviceId",deviceId);
        ed.apply();
        this.deviceId = deviceId;

    }

    public void setSessionId(String sessionId, String type) {
        // Along with the session and type, this writes the current lang, course, backgroundImage,
        // backgroundImage2 and login fields. Those public fields have no setter of their own here,
        // so they must be assigned before this call to be persisted.
        SharedPreferences.Editor ed = getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        ed.putString("sessionId",sessionId);
        ed.putInt("backgroundImage",backgroundImage);
        ed.putInt("backgroundImage2",backgroundImage2);
        ed.putString("lang",lang);
        this.type = type;
        ed.putString("type",type);
        ed.putString("course",course);

        System.out.println("set course: "+course);
        ed.putString("login", login);
        ed.apply();
        this.session = sessionId;

    }

    public String getSessionId() {
        return session;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        SharedPreferences.Editor ed = getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        ed.putString("login",login);
        ed.apply();
        this.login = login;
    }

    private String login = "";

    public String playAudioListener = null;

    public void setCountry(String country) {
        SharedPreferences.Editor ed = getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // An empty country is stored as "nothingset", so later reads can tell an explicit empty
        // value from the "" default. A null argument throws a NullPointerException at equals().
        if (country.equals("")) {
            country = "nothingset";
        }
        ed.putString("country",country);
        ed.apply();
        this.country = country;
    }

    public String getCountry() {
        System.out.println("My country is: "+country);
        return country;
    }

    private String locale = "";

    public void setLocale(String locale) {
        SharedPreferences.Editor ed = getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        ed.putString("locale",locale);
        ed.apply();
        this.locale = locale;
    }

    public String getLocale() {
        // With no stored locale, the device default is used, for example "pl_PL" from
        // Locale.toString().
        if (locale != null && locale.length() != 0) {
            return locale;
        } else {
            return Locale.getDefault().toString();
        }
    }
    public void setLessonid(String lessonid) {
        SharedPreferences.Editor ed = getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // The key gets the course code appended, so each course keeps its own lesson id. For
        // example, course "N" uses key "lessonid" + "N", and changing course switches which entry
        // setLessonid and getLessonid touch.
        ed.putString("lessonid"+course, lessonid);
        ed.apply();
    }

    public String getLessonid() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns "" when no lesson id has been saved yet for the current course.
        return prefs.getString("lessonid"+course, "");
    }
    /**
     * Public and not changed by any method in this class; getAddress and getSoundsAddress return
     * these values as they stand.
     */
    public String address = "https://lessons-a.example";
    public String soundsAddress = "https://lessons-a.example";
    /**
     * Loaded in onCreate with -1 as the default, and written back to storage only by setSessionId.
     */
    public int backgroundImage = -1, backgroundImage2 = -1;

    public String getAddToAddress() {
        String courseLang = "english";
        String deviceLang = "english";
        String current_lang = Locale.getDefault().getLanguage();
        System.out.println(current_lang);

        // German, Spanish, French, Italian and Polish devices get the same language for the course
        // and the interface. Arabic, Russian and Dutch devices choose the course language from the
        // course code. Any other language falls back to English for both.
        if (current_lang.equals("de_de") || current_lang.contains("de")) {
            deviceLang = "german";
            courseLang =  "german";
        } else if (current_lang.equals("es_es") || current_lang.contains("es")) {
            deviceLang = "spanish";
            courseLang = "spanish";
        } else if (current_lang.equals("fr_fr")|| current_lang.contains("fr")) {
            deviceLang = "french";
            courseLang = "french";
        } else if (current_lang.equals("it_it") || current_lang.contains("it")) {
            deviceLang = "italian";
            courseLang = "italian";
        } else if (current_lang.equals("ar_ae")|| current_lang.contains("ar")) {
            deviceLang = "arabic";

            System.out.println("LANGUAGE EQUALS: "+course);
            // A course code outside the five cases leaves courseLang at its initial "english".
            switch (course) {
                case "A":  courseLang = "english";
                    break;
                case "N": courseLang = "german";
                    break;
                case "H": courseLang = "spanish";
                    break;
                case "W": courseLang = "italian";
                    break;
                case "F": courseLang = "french";
                    break;
            }

        } else if (current_lang.equals("ru_ru")|| current_lang.contains("ru")) {
            deviceLang = "russian";

            System.out.println("LANGUAGE EQUALS: "+course);
            switch (course) {
                case "A":  courseLang = "english";
                    break;
                case "N": courseLang = "german";
                    break;
                case "H": courseLang = "spanish";
                    break;
                case "W": courseLang = "italian";
                    break;
                case "F": courseLang = "french";
                    break;
            }
        } else if (current_lang.equals("nl_nl")|| current_lang.contains("nl")) {
            deviceLang = "dutch";

            System.out.println("LANGUAGE EQUALS: "+course);
            switch (course) {
                case "A":  courseLang = "english";
                    break;
                case "N": courseLang = "german";
                    break;
                case "H": courseLang = "spanish";
                    break;
                case "W": courseLang = "italian";
                    break;
                case "F": courseLang = "french";
                    break;
            }

        } else if (current_lang.equals("pl_pl")|| current_lang.contains("pl")) {
            courseLang = "polish";
            deviceLang = "polish";

        } else {
            deviceLang = "english";
            courseLang = "english";
        }

        // For example, a Russian device on course "H" gives
        // "lang/spanish/reallang/russian/system/android/version/lerni3.1.2/".
        return "lang/"+courseLang+"/reallang/"+deviceLang+"/system/android/version/lerni3.1.2/";
    }

    /**
     * Held on the application object, so the lists live as long as the process; nothing in this
     * class fills or reads them.
     */
    public ArrayList<LessonModel> lessonsList = new ArrayList<>();
    public ArrayList<String> unitsList = new ArrayList<>();
    public HashMap<String, String> hashmap = new HashMap<>();


    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    /**
     * Cache of trackers by id, filled on first request; getTracker is synchronized so concurrent
     * callers cannot create two trackers for one id.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            // Only APP_TRACKER and GLOBAL_TRACKER have a config resource. For ECOMMERCE_TRACKER, t
            // stays null and that null is cached, so every later call returns null without
            // retrying.
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            mTrackers.put(trackerId, t);

        }

        return mTrackers.get(trackerId);
    }



    int PROPERTY_ID = 0;


    int PROPERTY_ID2 = 0;
    int PROPERTY_ID3 = 0;
}
