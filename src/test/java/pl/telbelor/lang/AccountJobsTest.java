/*
 * Robolectric tests for the screens reached from A05_login's account menu: statistics, ranking,
 * badges, settings, terms and the premium purchase. Each test signs in an Account through Host and
 * adjusts its names, results or purchases. It then opens A05_login with open(), which taps the
 * header arrow and a menu entry, and waits with Host.waitFor until the screen shows the expected
 * state. Assertions read the account back to check what the app sent, and read views, dialogs,
 * toasts and started intents to check what it shows.
 */
package pl.telbelor.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.facebook.AccessToken;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import lessonserver.LessonServer.Account;
import lessonserver.LessonServer.Result;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import pl.telbelor.lang.fragments.LoadingScreenActivity;
import pl.telbelor.lang.fragments.NewBadgeFragment;
import pl.telbelor.lang.fragments.Premium2Fragment;
import pl.telbelor.lang.fragments.TermsFragment;
import pl.telbelor.lang.helpers.IabHelper;

/** Jobs 34-40: the screens of the account menu (statistics, ranking, badges, settings, terms, premium). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @After
    public void restore() {
        // These three are static, so a value left by one test would carry into the next. The
        // premium test sets paid, and the settings tests switch the locale to Polish and connect
        // Facebook.
        IabHelper.paid = false;
        AccessToken.setCurrentAccessToken(null);
        Locale.setDefault(Locale.US);
    }

    /** A05_login after sign-in, the account menu opened from the header button and its entry tapped. */
    private static A05_login open(int entry) {
        // Run through setup() so the header and menu views exist before menu() taps them.
        A05_login a = Robolectric.buildActivity(A05_login.class, new Intent().putExtra("argument", "6")).setup().get();
        menu(a, entry);
        return a;
    }

    private static void menu(A05_login a, int entry) {
        a.findViewById(R.id.lerni_05_arrow_left).performClick();
        // 500 covers the menu's 300 ms slide-in before the entry is tapped.
        Host.run(500);
        a.findViewById(entry).performClick();
        Host.run(100);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(A05_login a, int id) {
        return text(a.findViewById(id));
    }

    /** Every lesson module of lesson 3 done: the "First lesson" badge, level A1 at 50%. */
    private static Account learner() {
        Account acc = Host.signIn(Host.account(true), "A");
        // Lesson 3 gets a result for each of four modules and a separate cards result with 50
        // where the others have 100. The statistics and badge tests expect the figures and the
        // earned first badge that follow from these.
        for (String m : List.of("photolesson", "words", "dialog", "video")) acc.results.add(new Result("3", m, "", 100, 60, 0));
        acc.results.add(new Result("3", "cards", "", 50, 60, 0));
        return acc;
    }

    @Test
    public void statisticsShowsWordsPointsTimeAndAverageLevelProgress() {
        learner();
        A05_login a = open(R.id.myAccountStatistics);
        // The test waits on the percentage wheel, then reads the other counters right away.
        Host.waitFor("the wheel at the average level progress", () -> text(a, R.id.textView4).equals("25%"));
        assertEquals("2", text(a, R.id.statisticsKnownWords));
        assertEquals("45", text(a, R.id.statisticsPoints));
        assertEquals("5", text(a, R.id.statisticsTime));
        assertEquals(a.getString(R.string.lerni_63), text(a, R.id.headerText));
    }

    @Test
    public void rankingListsPlayersInOrderWithUserHighlightedAndStarToast() {
        Account acc = Host.signIn(Host.account(true), "A");
        acc.firstName = "Zed";
        acc.lastName = "Q.";
        // A score far above the other players' puts Zed Q. first.
        acc.results.add(new Result("3", "words", "AB", 100000, 60, 0));
        A05_login a = open(R.id.myAccountRanking);
        ViewGroup list = a.findViewById(R.id.relativeLayoutRanking);
        Host.waitFor("the ranking rows", () -> list.getChildCount() > 5);
        List<String> names = new ArrayList<>();
        // The loop starts at 1 because child 0 is not a player row. Each row's first child reads
        // "<place>. <name>".
        for (int i = 1; i < list.getChildCount(); i++) {
            TextView name = (TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            assertTrue(text(name), text(name).startsWith(i + ". "));
            names.add(text(name).substring(text(name).indexOf(' ') + 1));
            // Place 1 uses rankingtxt1, places 2 and 3 rankingtxt2, and the rest rankingtxt3.
            int colour = a.getResources().getColor(i == 1 ? R.color.rankingtxt1 : i <= 3 ? R.color.rankingtxt2 : R.color.rankingtxt3);
            assertEquals(text(name), colour, name.getCurrentTextColor());
        }
        assertEquals("Zed Q.", names.get(0));
        // Only the relative order of the other players is checked, and all of them come after the
        // user.
        assertTrue(names.toString(), 0 < names.indexOf("Anna K.") && names.indexOf("Anna K.") < names.indexOf("Tomasz W.")
                && names.indexOf("Tomasz W.") < names.indexOf("Maria N.") && names.indexOf("Maria N.") < names.indexOf("Piotr Z."));
        ViewGroup mine = (ViewGroup) list.getChildAt(1);
        assertEquals("10000 points", text(mine.getChildAt(mine.getChildCount() - 1)));
        // Tapping the row's second child, the star, shows the a172 toast.
        mine.getChildAt(1).performClick();
        assertEquals(a.getString(R.string.a172), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rankingWithoutConnectionShowsTheErrorDialog() {
        Host.signIn(Host.account(true), "A");
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectionDetector reports offline and the ranking shows the
        // a148/a149 dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        A05_login a = open(R.id.myAccountRanking);
        Host.waitFor("the error dialog", () -> Host.dialog() != null && Host.dialog().isShowing());
        assertEquals(a.getString(R.string.a148), String.valueOf(shadowOf(Host.dialog()).getTitle()));
        assertEquals(a.getString(R.string.a149), Host.message(Host.dialog()));
    }

    /** The cells of the badge grid: image, stars, name. */
    private static List<ViewGroup> cells(A05_login a) {
        ViewGroup grid = a.findViewById(R.id.relativeLayoutBadge);
        List<ViewGroup> cells = new ArrayList<>();
        // Returns an empty list until the grid has its second child, so waitFor can poll before
        // the badges load. Child 1 holds the rows, and each row's children are the cells.
        if (grid.getChildCount() < 2) return cells;
        ViewGroup rows = (ViewGroup) grid.getChildAt(1);
        for (int r = 0; r < rows.getChildCount(); r++)
            for (int c = 0; c < ((ViewGroup) rows.getChildAt(r)).getChildCount(); c++)
                cells.add((ViewGroup) ((ViewGroup) rows.getChildAt(r)).getChildAt(c));
        return cells;
    }

    @Test
    public void badgeGridShowsEveryBadgeAndOpensThePagerAtTheTappedOne() {
        learner();
        A05_login a = open(R.id.myAccountBadges);
        Host.waitFor("the badge grid", () -> cells(a).size() == 5);
        List<ViewGroup> cells = cells(a);
        // In a cell, child 0 is the picture, 1 the star container and 2 the name. The earned First
        // lesson badge has the OK colour and one star; Three lessons is gray with none.
        TextView first = (TextView) cells.get(0).getChildAt(2), second = (TextView) cells.get(1).getChildAt(2);
        assertEquals("First lesson", text(first));
        assertEquals(a.getResources().getColor(R.color.badgecolorok), first.getCurrentTextColor());
        assertEquals(1, ((ViewGroup) cells.get(0).getChildAt(1)).getChildCount());
        assertEquals("Three lessons", text(second));
        assertEquals(Color.GRAY, second.getCurrentTextColor());
        assertEquals(0, ((ViewGroup) cells.get(1).getChildAt(1)).getChildCount());
        ImageView picture = (ImageView) cells.get(0).getChildAt(0);
        // Done once the picture is no longer the lerni_17_badz drawable it starts with.
        Host.waitFor("the downloaded picture", () -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.lerni_17_badz);
        // Tapping the second picture opens the pager at index 1, whose page carries lessonid "2".
        cells.get(1).getChildAt(0).performClick();
        Host.waitFor("the pager at the tapped badge", () -> pager(a) != null && pager(a).getAdapter() != null && pager(a).getCurrentItem() == 1);
        assertEquals("Three lessons", title(page(a, "2")));
    }

    private static ViewPager pager(A05_login a) {
        return a.findViewById(R.id.view_pager);
    }

    /** The badge page (NewBadgeFragment) with that id, whose view is made. */
    private static Fragment page(A05_login a, String id) {
        // Matching on getView() != null skips badge fragments without a built view, which title()
        // and facebook() could not read.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof NewBadgeFragment && f.getView() != null && id.equals(f.getArguments().getString("lessonid"))) return f;
        return null;
    }

    private static String title(Fragment f) {
        // Returns "" when no page matches, so a waitFor condition can compare titles before the
        // page exists.
        return f == null ? "" : text(f.getView().findViewById(R.id.newBadgeTitle));
    }

    private static View facebook(Fragment f) {
        return f.getView().findViewById(R.id.buttonFacebook);
    }

    @Test
    public void accountScreensWithoutConnectionSaySoAndClose() {
        learner();
        A05_login a = open(R.id.myAccountBadges);
        Host.waitFor("the badge grid", () -> cells(a).size() == 5);
        // Set again before each of the four steps, so each screen meets a failed connection.
        KursyApplication.getInstance().address = Host.OFFLINE;
        cells(a).get(1).getChildAt(0).performClick(); // the badge pager
        closedWithConnectionError(a);
        KursyApplication.getInstance().address = Host.OFFLINE;
        a.switchTo(NewBadgeFragment.class, "1"); // the screen of a new badge
        closedWithConnectionError(a);
        KursyApplication.getInstance().address = Host.OFFLINE;
        menu(a, R.id.myAccountStatistics);
        closedWithConnectionError(a);
        KursyApplication.getInstance().address = Host.OFFLINE;
        menu(a, R.id.myAccountBadges);
        closedWithConnectionError(a);
    }

    /** The screen says the connection failed; OK closes it and the screen below loads again. */
    private static void closedWithConnectionError(A05_login a) {
        View ok = Host.connectionError();
        // The back-stack count is read before OK, so the wait can check that exactly one screen
        // closed and that the screen below shows rather than the loading overlay.
        int screens = a.getSupportFragmentManager().getBackStackEntryCount();
        ok.performClick();
        Host.waitFor("closed", () -> a.getSupportFragmentManager().getBackStackEntryCount() == screens - 1
                && !(Host.shown(a) instanceof LoadingScreenActivity));
    }

    @Test
    public void badgePagerSwipesAndPublishesAnEarnedBadgeThenOpensTheOneItEarns() {
        Account acc = Host.signIn(Host.account(true), "A");
        // The support purchase earns the Supporter badge, and Facebook is marked connected so
        // share buttons can show.
        acc.purchases.add("support");
        KursyApplication.setFacebookConnected(true);
        A05_login a = open(R.id.myAccountBadges);
        Host.waitFor("the badge grid", () -> cells(a).size() == 5);
        cells(a).get(4).getChildAt(0).performClick();
        Host.waitFor("the Supporter page", () -> pager(a) != null && pager(a).getCurrentItem() == 4 && title(page(a, "5")).equals("Supporter"));
        ViewPager pager = pager(a);
        // Share shows on the earned Supporter page and is gone on Proud, which is not earned yet.
        assertEquals(View.VISIBLE, facebook(page(a, "5")).getVisibility());
        pager.setCurrentItem(3);
        Host.waitFor("the Proud page", () -> title(page(a, "4")).equals("Proud"));
        assertEquals(View.GONE, facebook(page(a, "4")).getVisibility());
        pager.setCurrentItem(4);
        // Swiping back to the Supporter page publishes nothing by itself.
        Host.run(500);
        assertTrue(acc.published.isEmpty());
        // Sharing publishes badge 5, which earns Proud, and its NewBadgeFragment opens on top.
        facebook(page(a, "5")).performClick();
        Host.waitFor("the badge publishing earns", () -> Host.shown(a) instanceof NewBadgeFragment && title(Host.shown(a)).equals("Proud"));
        assertEquals(Set.of("5"), acc.published);
        Host.waitFor("its share button", () -> facebook(Host.shown(a)).getVisibility() == View.VISIBLE);
    }

    @Test
    public void settingsShowsTheProfileAndStoresAnEditAndTheTutorialChoice() {
        Account acc = Host.signIn(Host.account(true), "A");
        acc.firstName = "Jan";
        acc.lastName = "Nowak";
        // showTutorial is false on the account and tutorial3 is stored as false locally; the
        // checkbox follows the account value.
        acc.showTutorial = false;
        SharedPreferences tutorial = KursyApplication.getInstance().getSharedPreferences("tutorial", 0);
        tutorial.edit().putBoolean("tutorial3", false).commit();
        A05_login a = open(R.id.myAccountSettings);
        EditText last = a.findViewById(R.id.editTextLastName);
        Host.waitFor("the profile", () -> text(last).equals("Nowak"));
        assertEquals("Jan Nowak", text(a, R.id.name));
        assertEquals(acc.login, text(a, R.id.editText2));
        assertEquals("Konto bezpłatne", text(a, R.id.title));
        CheckBox show = a.findViewById(R.id.checkBox1);
        assertFalse(show.isChecked());
        last.setText("Kowalski");
        // The new last name is sent on an ACTION_UP touch on the field.
        last.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Host.waitFor("the last name stored", () -> acc.lastName.equals("Kowalski"));
        show.performClick();
        // Checking the box stores showTutorial and removes the tutorial3 key.
        Host.waitFor("show-tutorial stored and the overlays back", () -> acc.showTutorial && !tutorial.contains("tutorial3"));
    }

    @Test
    public void settingsChangesLanguageOpensTermsAndLeaves() {
        Host.signIn(Host.account(true), "A");
        String session = KursyApplication.getInstance().session;
        A05_login a = open(R.id.myAccountSettings);
        Host.waitFor("the profile", () -> text(a, R.id.title).length() > 0);
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(6);
        Host.run(100);
        // Spinner item 6 selects Polish: both the default Locale and the app locale become pl, and
        // the settings screen is rebuilt in Polish.
        assertEquals("pl", Locale.getDefault().getLanguage());
        assertEquals("pl", KursyApplication.getInstance().getLocale());
        Host.waitFor("settings again in Polish", () -> text(a, R.id.settingsLogout).equals(a.getString(R.string.lerni_124))
                && text(a, R.id.title).length() > 0);
        // Terms opens the terms page through an ACTION_VIEW intent.
        a.findViewById(R.id.settingsTerms).performClick();
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://courses.example/regulamin", terms.getDataString());
        // Logout restarts A05_login and finishes this activity but keeps the session.
        // Change-language also restarts it and clears the session.
        a.findViewById(R.id.settingsLogout).performClick();
        assertEquals(A05_login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals(session, KursyApplication.getInstance().session);
        a.findViewById(R.id.settingsChangeLanguage).performClick();
        assertEquals(A05_login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", KursyApplication.getInstance().session);
    }

    @Test
    public void settingsConnectsFacebookFillsEmptyFieldsAndOpensTheBadgeItEarns() {
        Account acc = Host.signIn(Host.account(true), "A");
        String login = acc.login;
        A05_login a = open(R.id.myAccountSettings);
        Host.waitFor("the profile", () -> text(a, R.id.editText2).equals(login));
        Host.signApp();
        // Connecting earns the Friends badge, stores the Facebook id, fills the empty first and
        // last names and leaves the login unchanged.
        a.findViewById(R.id.settingsConnectFacebook).performClick();
        Host.waitFor("the Friends badge", () -> Host.shown(a) instanceof NewBadgeFragment && title(Host.shown(a)).equals("Friends"));
        assertEquals("100000000000001", acc.facebookId);
        Host.waitFor("the empty names filled from Facebook", () -> acc.firstName.equals("Test") && acc.lastName.equals("User"));
        assertEquals(login, acc.login);
        assertTrue(KursyApplication.isFacebookConnected());

        a.onBackPressed(); // connected again from the settings: a field edited and left is stored
        Host.waitFor("the profile", () -> text(a, R.id.editText2).equals(login) && !(Host.shown(a) instanceof LoadingScreenActivity));
        a.findViewById(R.id.settingsConnectFacebook).performClick();
        Host.run(500);
        EditText last = a.findViewById(R.id.editTextLastName);
        // This time the last name is stored when focus moves to another field, with no touch
        // event.
        last.requestFocus();
        last.setText("Kowalski");
        a.findViewById(R.id.editTextFirstName).requestFocus();
        Host.waitFor("the last name stored", () -> acc.lastName.equals("Kowalski"));
    }

    @Test
    public void termsShowTheLinkOnlyInPolishAndBackCloses() {
        Host.signIn(Host.account(true), "A");
        A05_login a = open(R.id.myAccountTerms);
        assertTrue(Host.shown(a) instanceof TermsFragment);
        // The link stays hidden in the default US locale and shows only after setLocale("pl").
        // Both back buttons close the screen.
        assertEquals(View.GONE, a.findViewById(R.id.linklerni).getVisibility());
        a.findViewById(R.id.termsBack1).performClick();
        Host.run(100);
        assertFalse(Host.shown(a) instanceof TermsFragment);
        KursyApplication.getInstance().setLocale("pl");
        menu(a, R.id.myAccountTerms);
        assertEquals(View.VISIBLE, a.findViewById(R.id.linklerni).getVisibility());
        a.findViewById(R.id.termsBack2).performClick();
        Host.run(100);
        assertFalse(Host.shown(a) instanceof TermsFragment);
    }

    @Test
    public void premiumPurchaseRefusedUnpaidThenCompletedIsReportedAndThanked() {
        Account acc = Host.signIn(Host.account(false), "A");
        A05_login a = open(R.id.myAccountQuizzes);
        // Button01 on the quizzes screen opens Premium2Fragment. With IabHelper.paid false the
        // purchase fails, the failure dialog shows and nothing is reported. With paid true the
        // support purchase is reported, adding "support" to acc.purchases, and the thanks dialog
        // follows.
        a.findViewById(R.id.Button01).performClick();
        Host.run(100);
        assertTrue(Host.shown(a) instanceof Premium2Fragment);
        a.findViewById(R.id.button1).performClick();
        Host.run(100);
        assertEquals("Zakup zakończony niepowodzeniem", String.valueOf(shadowOf(Host.dialog()).getTitle()));
        assertTrue(acc.purchases.isEmpty());
        IabHelper.paid = true;
        a.findViewById(R.id.button1).performClick();
        Host.waitFor("the thanks", () -> "Dziękujemy za zakup!".equals(String.valueOf(shadowOf(Host.dialog()).getTitle())));
        assertEquals(List.of("support"), acc.purchases);
    }
}
