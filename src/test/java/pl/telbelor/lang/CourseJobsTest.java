/*
 * Drives the app's main activity, A05_login, through the course screens in Robolectric: the course
 * home with its level pages, the sliding account menu, the loading overlay, unit and lesson lists,
 * the lesson screen with its modules, the summary and the unlock purchase. Each test signs an
 * account in through Host, marks the try lesson done in shared preferences, starts the activity
 * and then finds screens through its support fragment manager. Results put into the account's list
 * stand in for earlier progress, and the tests check the percentages, ranks and badges the screens
 * derive from them. Host.waitFor and Host.run advance the app until the awaited state appears. The
 * static flags A05_login.shown and IabHelper.paid are reset before and after each test so that no
 * test inherits another's menu or purchase state.
 */
package pl.telbelor.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.todddavies.components.progressbar.ProgressWheel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import lessonserver.LessonServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import pl.telbelor.lang.fragments.A13_lesson_fragment;
import pl.telbelor.lang.fragments.A21_unblock_fragment;
import pl.telbelor.lang.fragments.A26_unit_fragment;
import pl.telbelor.lang.fragments.BadgeActivity;
import pl.telbelor.lang.fragments.ChooseLessonFragment;
import pl.telbelor.lang.fragments.ChooseUnitFragment;
import pl.telbelor.lang.fragments.ComponentsActivity;
import pl.telbelor.lang.fragments.DialogActivity;
import pl.telbelor.lang.fragments.FiszkiActivity;
import pl.telbelor.lang.fragments.LoadingScreenActivity;
import pl.telbelor.lang.fragments.MenuActivity;
import pl.telbelor.lang.fragments.MyAccountActivity;
import pl.telbelor.lang.fragments.NewBadgeFragment;
import pl.telbelor.lang.fragments.QuizyFragment;
import pl.telbelor.lang.fragments.SettingsFragment;
import pl.telbelor.lang.fragments.StatisticsFragment;
import pl.telbelor.lang.fragments.TermsFragment;
import pl.telbelor.lang.fragments.TutorialFragment;
import pl.telbelor.lang.helpers.IabHelper;

/** Jobs 18-24, 30 and 41: course home, account menu, loading overlay, levels, units, lessons, lesson screen, summary, unlock. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {

    @Before
    public void noOverlayOrMenuLeftByAnEarlierActivity() {
        A05_login.shown = false; // a static of A05_login, see the report
    }

    @After
    public void billingUnpaid() {
        // Purchases succeed only while this flag is true, so it is cleared after every test; the
        // unlock test would otherwise leave later tests paid.
        IabHelper.paid = false;
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static void solved(int n) {
        // Writes the try-lesson counter synchronously with commit, so the activity reads the new
        // value when it is built right after this call.
        ctx().getSharedPreferences("TutorialLesson", 0).edit().putInt("solvedTutorial", n).commit();
    }

    /** A05_login as a sign-in starts it, the tutorial done (solvedTutorial 3), for the account. */
    private static A05_login home(LessonServer.Account acc, String... results) {
        // Results come as pairs of lesson id and module, so ("3", "words") adds a result for
        // module words of lesson 3; an odd trailing value would index past the end.
        for (int i = 0; i < results.length; i += 2)
            acc.results.add(new LessonServer.Result(results[i], results[i + 1], "AB", 100, 10, 0));
        Host.signIn(acc, "A");
        solved(3);
        return start();
    }

    private static A05_login start() {
        // The "argument" extra of "6" is the launch value every course test uses; setup() runs
        // create, start, resume and visible in one call.
        return Robolectric.buildActivity(A05_login.class, new Intent(ctx(), A05_login.class).putExtra("argument", "6")).setup().get();
    }

    /** Waits until the screen is on top of the container (no loading overlay over it) and returns it. */
    private static <T extends Fragment> T shown(A05_login a, Class<T> c) {
        // The class's simple name labels the wait, and the cast afterwards cannot fail because the
        // wait only ends once the top screen is of that class.
        Host.waitFor(c.getSimpleName(), () -> c.isInstance(Host.shown(a)));
        return c.cast(Host.shown(a));
    }

    private static Fragment added(A05_login a, Class<?> c) {
        // Only fragments with a view count, so a screen that is registered but has no view yet is
        // treated as not added.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && f.getView() != null) return f;
        return null;
    }

    private static boolean loading(A05_login a) {
        // Any overlay fragment in the manager counts, with or without a view, so this stays true
        // until the overlay is removed altogether.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof LoadingScreenActivity) return true;
        return false;
    }

    private static String header(A05_login a) {
        return ((TextView) a.findViewById(R.id.headerText)).getText().toString();
    }

    private static String arg(Fragment f, String key) {
        return f.getArguments().getString(key);
    }

    private static A26_unit_fragment page(MenuActivity m, String level) {
        // Level pages are told apart by the text on their level button, so page(m, "A2") is the
        // page whose buttonA1 reads "A2"; pages the pager has not created yet are skipped.
        for (Fragment f : m.getChildFragmentManager().getFragments())
            if (f instanceof A26_unit_fragment && f.getView() != null
                    && ((TextView) f.getView().findViewById(R.id.buttonA1)).getText().toString().equals(level))
                return (A26_unit_fragment) f;
        return null;
    }

    /** From the course home through the level's page to its lessons. */
    private static ChooseLessonFragment lessons(A05_login a, String level) {
        MenuActivity m = shown(a, MenuActivity.class);
        // The pager creates its pages after the menu is shown, so the test waits for the requested
        // page before clicking its button.
        Host.waitFor("page " + level, () -> page(m, level) != null);
        page(m, level).getView().findViewById(R.id.Button01).performClick();
        return shown(a, ChooseLessonFragment.class);
    }

    private static View block(ChooseLessonFragment l, int i) {
        // The grid holds one child per lesson block in list order; an index past the last block
        // gives null, which the tests use to wait until the list is filled.
        return ((GridLayout) l.getView().findViewById(R.id.lerniGridLayout)).getChildAt(i);
    }

    private static ComponentsActivity lesson1(A05_login a) {
        block(lessons(a, "A1"), 0).performClick();
        return shown(a, ComponentsActivity.class);
    }

    @Test
    public void courseHomeOpensAfterSignInAndFromTryLessonFinished() {
        Host.signIn(Host.account(false), "A");
        solved(3);
        ActivityController<A05_login> c = Robolectric.buildActivity(A05_login.class,
                new Intent(ctx(), A05_login.class).putExtra("argument", "6")).create();
        // Only create() has run here, so the header shows its initial title before the level pages
        // change it.
        assertEquals(ctx().getString(R.string.lerni_56), header(c.get())); // until the level pages retitle it
        shown(c.start().resume().visible().get(), MenuActivity.class);

        // With the try lesson unfinished the course home must not be added; the counter is set
        // back to 3 before the tutorial buttons are pressed so that the try lesson counts as
        // finished.
        solved(0);
        A05_login t = start();
        assertNull(added(t, MenuActivity.class));
        solved(3); // the try lesson's modules are done
        Host.shown(t).getView().findViewById(R.id.Button01).performClick();
        shown(t, A13_lesson_fragment.class).getView().findViewById(R.id.buttonPrzejdzDoKursu).performClick();
        // Applies the pending transaction at once, so the check below sees the added course home
        // without waiting.
        t.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(added(t, MenuActivity.class));
        assertEquals(ctx().getString(R.string.lerni_56), header(t));
        shown(t, MenuActivity.class);
    }

    @Test
    public void accountMenuOpensClosesAndOpensEachScreen() {
        A05_login a = home(Host.account(false));
        shown(a, MenuActivity.class);
        View button = a.findViewById(R.id.lerni_05_arrow_left);
        button.performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        View menu = Host.shown(a).getView();
        // The menu starts one screen width to the left, e.g. -480 on a 480-pixel display, and its
        // slide-in animation runs during the following 400 ms.
        assertEquals(-menu.getResources().getDisplayMetrics().widthPixels, menu.getTranslationX(), 0.01); // slides in
        Host.run(400);
        assertEquals(0f, menu.getTranslationX(), 0.01);
        button.performClick();
        // Right after the second click the menu is still on top, since it is only removed once its
        // slide-out animation ends.
        assertTrue(Host.shown(a) instanceof MyAccountActivity); // removed only when its slide out ends
        Host.run(400);
        assertTrue(Host.shown(a) instanceof MenuActivity);
        // After closing, the menu view rests at minus its own width, which is off screen to the
        // left.
        assertEquals(-menu.getWidth(), menu.getTranslationX(), 0.01);

        // The entries and screens arrays are parallel: the entry at each index must open the
        // screen class at the same index.
        int[] entries = {R.id.myAccountLevels, R.id.myAccountQuizzes, R.id.myAccountRanking, R.id.myAccountBadges,
                R.id.myAccountStatistics, R.id.myAccountSettings, R.id.myAccountTerms};
        Class<?>[] screens = {MenuActivity.class, QuizyFragment.class, RankingActivity.class, BadgeActivity.class,
                StatisticsFragment.class, SettingsFragment.class, TermsFragment.class};
        for (int i = 0; i < entries.length; i++) {
            // The menu key opens the account menu here, and each pass reopens it because the
            // previous entry closed it.
            a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            Host.run(400);
            Host.shown(a).getView().findViewById(entries[i]).performClick();
            Class<? extends Fragment> screen = screens[i].asSubclass(Fragment.class);
            shown(a, screen);
            Host.waitFor("screen loaded", () -> !loading(a));
            // Once a screen has loaded, no MyAccountActivity may remain among the fragments, so
            // every entry must also close the menu.
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                assertFalse(f instanceof MyAccountActivity);
        }
    }

    @Test
    public void loadingOverlayCoversEachLoadingScreenUntilItsDataIsShown() {
        A05_login a = home(Host.account(false));
        shown(a, MenuActivity.class);
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Host.run(400);
        Host.shown(a).getView().findViewById(R.id.myAccountLevels).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        // Directly after the click the overlay sits above the course home while its data loads.
        assertTrue(Host.shown(a) instanceof LoadingScreenActivity);
        assertTrue(Host.shown(a).getView().isClickable()); // takes the taps meant for the screen below
        MenuActivity m = (MenuActivity) added(a, MenuActivity.class);
        // The pager has no adapter while the overlay is up; shown() returning the same
        // MenuActivity instance together with the adapter being set shows that the data is bound
        // before the overlay goes.
        assertNull(((ViewPager) m.getView().findViewById(R.id.ViewPagerUnits)).getAdapter());
        assertSame(m, shown(a, MenuActivity.class));
        assertNotNull(((ViewPager) m.getView().findViewById(R.id.ViewPagerUnits)).getAdapter());
        assertFalse(loading(a));

        lesson1(a);
        // Going back from the lesson screen raises the overlay again over the lesson list until
        // the second block exists.
        a.onBackPressed(); // the lesson list is loaded again
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(Host.shown(a) instanceof LoadingScreenActivity);
        ChooseLessonFragment l = shown(a, ChooseLessonFragment.class);
        assertNotNull(block(l, 1));
        assertFalse(loading(a));
    }

    @Test
    public void levelsShowAPagePerListedLevelWithItsProgressAndOpenItsLessons() {
        // lesson 3 of A1 two modules of five done: lesson 40 %, level A1 20 %
        A05_login a = home(Host.account(false), "3", "photolesson", "3", "words");
        MenuActivity m = shown(a, MenuActivity.class);
        View v = m.getView();
        // The pager holds one page per listed level, here A1 and A2, which matches buttonA2 being
        // visible and buttonB1 invisible.
        assertEquals(2, ((ViewPager) v.findViewById(R.id.ViewPagerUnits)).getAdapter().getCount());
        assertEquals(View.VISIBLE, v.findViewById(R.id.buttonA2).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.buttonB1).getVisibility());
        Host.waitFor("pages", () -> page(m, "A1") != null && page(m, "A2") != null);
        RelativeLayout rl = page(m, "A1").getView().findViewById(R.id.RelativeLayout1);
        ProgressWheel wheel = null;
        // The progress wheel is located by type among the layout's children; the last match wins
        // if there are several.
        for (int i = 0; i < rl.getChildCount(); i++)
            if (rl.getChildAt(i) instanceof ProgressWheel) wheel = (ProgressWheel) rl.getChildAt(i);
        // Copied into a final local so the lambda below can read it.
        ProgressWheel w = wheel;
        // The wheel's full circle is 361 steps here, so 20 % is 361 * 20 / 100 = 72 in integer
        // division; the level's 20 % is lesson 3 at 40 % averaged with another lesson at 0 %.
        Host.waitFor("wheel at 20 %", () -> (int) ReflectionHelpers.getField(w, "progress") == 361 * 20 / 100);

        page(m, "A2").getView().findViewById(R.id.Button01).performClick();
        ChooseLessonFragment l = shown(a, ChooseLessonFragment.class);
        // The lesson list receives the level through its "param2" argument.
        assertEquals("A2", arg(l, "param2"));
        assertEquals("1. At the cafe", ((TextView) block(l, 0).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void levelButtonOpensUnitsAndAUnitOpensItsLessons() {
        // unit 2 (level A2): lesson 145 three modules of five, lesson 184 none: 30 %
        A05_login a = home(Host.account(false), "145", "photolesson", "145", "words", "145", "cards");
        shown(a, MenuActivity.class).getView().findViewById(R.id.buttonA2).performClick();
        ChooseUnitFragment u = shown(a, ChooseUnitFragment.class);
        LinearLayout units = u.getView().findViewById(R.id.chooseLessonRL);
        // One unit row holds two children: a group with the unit button at index 0 and the unit's
        // progress bar at index 1.
        assertEquals(2, units.getChildCount());
        Button unit = (Button) ((ViewGroup) units.getChildAt(0)).getChildAt(0);
        assertEquals(ctx().getString(R.string.a143) + " 2", unit.getText().toString());
        // Lesson 145 at three of five modules is 60 % and lesson 184 is at 0 %, which average to
        // the bar's 30.
        assertEquals(30, ((ProgressBar) units.getChildAt(1)).getProgress());

        unit.performClick();
        ChooseLessonFragment l = shown(a, ChooseLessonFragment.class);
        // Opening from a unit passes the unit number as "param1", where the level path passes the
        // level as "param2".
        assertEquals("2", arg(l, "param1"));
        assertEquals("1. At the cafe", ((TextView) block(l, 0).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void lessonsShowProgressOpenLessonOneAndLockedOnesLeadToUnlock() {
        // lesson 3 (A1 lesson 1): one module of five, 20 %
        A05_login a = home(Host.account(false), "3", "photolesson");
        ChooseLessonFragment l = lessons(a, "A1");
        View first = block(l, 0), second = block(l, 1);
        assertEquals("1. Hello!", ((TextView) first.findViewById(R.id.textView)).getText().toString());
        assertEquals("2. Animals", ((TextView) second.findViewById(R.id.textView)).getText().toString());
        // The progress strip of a block is scaled against half the screen width, e.g. on 480
        // pixels half is 240 and 20 % gives 240 * 20 / 100 = 48.
        int half = a.getResources().getDisplayMetrics().widthPixels / 2;
        assertEquals(half * 20 / 100, first.findViewById(R.id.customViewTop).getLayoutParams().width);
        // The icons are compared by the resource id each drawable was created from: the lesson
        // icon marks the open lesson and the lock marks the second one.
        assertEquals(R.drawable.lerni_27_ikona_lekcji, shadowOf(((ImageView) first.findViewById(R.id.imageView11)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.lerni_27_zablokowane, shadowOf(((ImageView) second.findViewById(R.id.imageView11)).getDrawable()).getCreatedFromResId());

        first.performClick();
        assertEquals("3", arg(shown(a, ComponentsActivity.class), "lessonid"));
        a.onBackPressed();
        ChooseLessonFragment again = shown(a, ChooseLessonFragment.class);
        // Going back rebuilds the list, so the test waits for the second block before clicking it.
        Host.waitFor("lessons listed", () -> block(again, 1) != null);
        block(again, 1).performClick();
        TutorialFragment overlay = shown(a, TutorialFragment.class);
        // A locked lesson opens the tutorial overlay with "6" as its "param1", and that overlay's
        // unblock button leads to the unlock screen.
        assertEquals("6", arg(overlay, "param1"));
        overlay.getView().findViewById(R.id.unblockButton).performClick();
        shown(a, A21_unblock_fragment.class);
    }

    @Test
    public void lessonScreenOpensEachModuleWithTheLessonAndGetsItBack() {
        A05_login a = home(Host.account(false));
        lesson1(a);
        // The button and module arrays are parallel, index for index.
        int[] buttons = {R.id.componentsPhotolesson, R.id.componentsWords, R.id.componentsFiszki, R.id.componentsDialog,
                R.id.componentsVideo, R.id.componentsSummary};
        Class<?>[] modules = {PhotolessonsActivity.class, WordsActivity.class, FiszkiActivity.class, DialogActivity.class,
                VideoActivity.class, SummaryActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Host.shown(a).getView().findViewById(buttons[i]).performClick();
            Class<?> cls = modules[i];
            Host.waitFor(cls.getSimpleName(), () -> added(a, cls) != null);
            Fragment module = added(a, cls);
            // WordsActivity takes the lesson id as "param1"; every other module takes it as
            // "lessonid".
            assertEquals("3", arg(module, module instanceof WordsActivity ? "param1" : "lessonid"));
            if (module instanceof VideoActivity) { // the host's part: the video is ready to play
                VideoView video = module.getView().findViewById(R.id.videoView1);
                // The listener only exists once the video screen has set it up; calling onPrepared
                // stands for the player finishing its preparation, which is what lets the screen
                // drop its overlay.
                Host.waitFor("video", () -> shadowOf(video).getOnPreparedListener() != null);
                shadowOf(video).getOnPreparedListener().onPrepared(null);
            }
            Host.waitFor(cls.getSimpleName() + " loaded", () -> !loading(a));
            // Some modules show a tip over themselves; it is closed with its button before going
            // back.
            if (Host.shown(a) instanceof TutorialFragment) // the module's tip, closed as a user does
                Host.shown(a).getView().findViewById(R.id.button1).performClick();
            a.onBackPressed();
            assertEquals("3", arg(shown(a, ComponentsActivity.class), "lessonid"));
        }
    }

    /** Opens the summary from the lesson screen and waits until it shows its points. */
    private static View summary(A05_login a) {
        Host.shown(a).getView().findViewById(R.id.componentsSummary).performClick();
        View v = shown(a, SummaryActivity.class).getView();
        // The summary counts as loaded only when the overlay is gone, the points text is non-empty
        // and the level percentage ends in "%".
        Host.waitFor("summary loaded", () -> !loading(a) && ((TextView) v.findViewById(R.id.statisticsPoints)).getText().length() > 0
                && ((TextView) v.findViewById(R.id.textView4)).getText().toString().endsWith("%"));
        return v;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void summaryShowsLevelRankPointsAndLeadsOn() {
        LessonServer.Account acc = Host.account(false);
        A05_login a = home(acc);
        // These results are added after the course home has loaded, so only screens loaded later,
        // such as the summary, see them.
        for (String module : new String[] {"photolesson", "words", "cards"})
            acc.results.add(new LessonServer.Result("3", module, "AB", 0, 10, 0));
        lesson1(a);
        View v = summary(a);
        // Photolesson, words and cards make three of five modules, so lesson 3 is at 60 % and
        // level A1, averaging a lesson at 0 %, at 30 %.
        assertEquals("30%", text(v, R.id.textView4)); // lesson 3 at 60 %, level A1 at 30 %
        assertEquals("0", text(v, R.id.statisticsPoints));
        // There is no earlier rank to compare with on the first summary, so the rank-change view
        // stays hidden.
        assertEquals(View.GONE, v.findViewById(R.id.rankPos).getVisibility());
        int rank = Integer.parseInt(text(v, R.id.summaryRank));

        a.onBackPressed();
        shown(a, ComponentsActivity.class);
        acc.results.add(new LessonServer.Result("3", "dialog", "", 100, 10, 0));
        v = summary(a);
        assertEquals("40%", text(v, R.id.textView4));
        assertEquals("10", text(v, R.id.statisticsPoints));
        int better = Integer.parseInt(text(v, R.id.summaryRank));
        assertTrue(better < rank);
        // A smaller rank number is better, and the change view shows the gain, e.g. rank 5 then 3
        // shows "2".
        assertEquals(String.valueOf(rank - better), text(v, R.id.rankPos));

        v.findViewById(R.id.ButtonRateApp).performClick();
        // The rate button starts an activity whose data is the store link for the app's package.
        assertEquals("market://details?id=pl.telbelor.lang", shadowOf(a).getNextStartedActivity().getDataString());
        v.findViewById(R.id.button1).performClick();
        // The next button leads to the following lesson, whose id is 137.
        assertEquals("137", arg(shown(a, ComponentsActivity.class), "lessonid"));

        // the last module of lesson 3 done: the badge "First lesson" is new
        acc.results.add(new LessonServer.Result("3", "video", "", 100, 10, 0));
        List<DataSource> played = new CopyOnWriteArrayList<>();
        // Assets played from a file descriptor become the string "asset@" plus their start offset,
        // so the badge sound can be compared below by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every data source handed to the media player is recorded and reported as prepared with a
        // duration of 500.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        List<String> opened = new CopyOnWriteArrayList<>();
        // Records the lesson id of each NewBadgeFragment as it is created, so the badge screen is
        // caught even if it does not stay on top.
        FragmentManager.FragmentLifecycleCallbacks created = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, android.os.Bundle state) {
                if (f instanceof NewBadgeFragment) opened.add(arg(f, "lessonid"));
            }
        };
        // false registers only for this manager's own fragments, not for child fragment managers.
        a.getSupportFragmentManager().registerFragmentLifecycleCallbacks(created, false);
        Host.shown(a).getView().findViewById(R.id.componentsSummary).performClick();
        Host.waitFor("badge screen", () -> !opened.isEmpty());
        a.getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(created);
        assertEquals("1", opened.get(0));
        long badge;
        try {
            // The offset identifies the badge sound among the recorded sources, matching the
            // transform set above.
            badge = ctx().getAssets().openFd("badge.wav").getStartOffset();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        assertTrue(played.contains(DataSource.toDataSource("asset@" + badge)));
    }

    @Test
    public void withoutConnectionTheSummaryDropsItsOverlayAndTheLevelsSaySo() {
        A05_login a = home(Host.account(false));
        lesson1(a);
        // From here on server calls go to the address Host names as offline, so the levels screen
        // cannot load.
        KursyApplication.getInstance().address = Host.OFFLINE;
        Host.shown(a).getView().findViewById(R.id.componentsSummary).performClick();
        shown(a, SummaryActivity.class);
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Host.run(400);
        Host.shown(a).getView().findViewById(R.id.myAccountLevels).performClick();
        // Confirming the connection error closes the levels screen.
        Host.connectionError().performClick();
        shown(a, SummaryActivity.class); // the levels closed, the summary back without its overlay
    }

    @Test
    public void unlockIsRefusedUnpaidAndAPaidPurchaseOpensTheLockedLessons() {
        LessonServer.Account acc = Host.account(false);
        A05_login a = home(acc);
        block(lessons(a, "A1"), 1).performClick();
        shown(a, TutorialFragment.class).getView().findViewById(R.id.unblockButton).performClick();
        View buy = shown(a, A21_unblock_fragment.class).getView().findViewById(R.id.lerni_button_1);
        buy.performClick();
        // Gives the purchase attempt 100 ms to end in its dialog.
        Host.run(100);
        AlertDialog d = Host.dialog();
        assertNotNull(d);
        assertEquals("Prosimy spróbować ponownie!", Host.message(d));
        d.dismiss();
        // A refused purchase leaves the "paid" preference unset.
        assertFalse(ctx().getSharedPreferences("Payment", 0).getBoolean("paid", false));

        IabHelper.paid = true;
        buy.performClick();
        // Waits for a dialog other than the dismissed refusal, which is the thank-you dialog.
        Host.waitFor("thanks", () -> Host.dialog() != d && Host.dialog() != null);
        assertTrue(ctx().getSharedPreferences("Payment", 0).getBoolean("paid", false));
        // A paid purchase records exactly one purchase, "access", on the server account.
        assertEquals(List.of("access"), acc.purchases);
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChooseLessonFragment l = shown(a, ChooseLessonFragment.class);
        // Confirming the dialog returns to the lesson list, which is rebuilt, so the second block
        // is awaited before it is tapped.
        Host.waitFor("lessons again", () -> block(l, 1) != null);
        block(l, 1).performClick();
        assertEquals("137", arg(shown(a, ComponentsActivity.class), "lessonid"));
    }
}
