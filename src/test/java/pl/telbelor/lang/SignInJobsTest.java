/*
 * Tests the app's sign-in jobs under Robolectric against the LessonServer that Host.server()
 * returns. Each test builds an activity, clicks views or moves pagers, and then turns the main
 * looper. It uses Host.run for a fixed span, or Host.waitFor, screen and waitForDialog until
 * background replies post back. It then checks what the server recorded: installs, sessions,
 * accounts, mails and results. The helpers find A05_login's pages by their page number (slide) and
 * fragments by class once they are resumed (find, screen), and read the newest dialog or Snackbar.
 * The lesson helpers repeat their taps until their fragment is no longer resumed.
 */
package pl.telbelor.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.nispok.snackbar.Snackbar;
import java.util.Map;
import java.util.stream.IntStream;
import lessonserver.LessonServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pl.telbelor.lang.fragments.A05_login_fragment;
import pl.telbelor.lang.fragments.A13_lesson_fragment;
import pl.telbelor.lang.fragments.A21_unblock_fragment;
import pl.telbelor.lang.fragments.FiszkiActivity;
import pl.telbelor.lang.fragments.MenuActivity;
import pl.telbelor.lang.fragments.TutorialFragment;

/** Jobs 1-8: welcome, course choice, e-mail login and registration, lost password, Facebook, confirmation link, try lesson. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    /**
     * Kept so the assertions can read the installs, sessions, accounts, mails and results that the
     * server records.
     */
    private LessonServer server;

    @Before
    public void start() {
        // Runs before each test, so every test gets server from Host.server(). A failure to start
        // becomes an AssertionError there.
        server = Host.server();
    }

    @Test
    public void welcomeShowsThreePagesReportsInstallAndOpensLogin() {
        assertEquals("F", app().course); // a fresh install takes the default course
        // Counts the installs before launch, so the wait below notices the report from this launch
        // and not one left by an earlier test.
        int installs = server.installs.size();
        // Starts the welcome screen through the package's launcher intent, as a device would, and
        // first checks that this intent resolves to A01_welcome.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(A01_welcome.class.getName(), launcher.getComponent().getClassName());
        A01_welcome a = Robolectric.buildActivity(A01_welcome.class, launcher).setup().get();
        ViewPager pager = a.findViewById(R.id.lerni_01_wellcome_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The install report is sent from background work, so the looper keeps turning until the
        // server holds one more entry than before.
        Host.waitFor("installregister", () -> server.installs.size() > installs);
        // Reads the newest entry, because earlier tests in the same JVM may have added their own.
        Map<String, String> install = server.installs.get(server.installs.size() - 1);
        assertEquals(KursyApplication.getInstance().getDeviceId_2(), install.get("deviceid"));
        assertEquals("1", install.get("firstuse"));
        assertEquals("US", install.get("country"));
        View button = a.findViewById(R.id.button);
        pager.setCurrentItem(1);
        // Gives the pager a second of looper time after the move; the button must still be gone on
        // the middle page.
        Host.run(1000);
        assertEquals(View.GONE, button.getVisibility());
        pager.setCurrentItem(2);
        // On the last page, three seconds of looper time must be enough for the button to show and
        // the sub layout to be gone.
        Host.run(3000);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lerni_01_wellcome_ll_sub).getVisibility());
        button.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(A05_login.class.getName(), next.getComponent().getClassName());
        // The button starts A05_login with no "argument" extra, which is the same plain start that
        // chooseCourse builds.
        assertFalse(next.hasExtra("argument"));
    }

    @Test
    public void courseChoiceSetsCourseAndShowsLoginMethods() {
        // Pager position 1 is expected to give the language "de-DE" and course "N".
        A05_login a = chooseCourse(1);
        assertEquals("de-DE", app().lang);
        assertEquals("N", app().course);
        // Slide 0 must end about -1900 along X, within 1, while slide 1 and its Button01 are back
        // at full scale, within 0.01.
        assertEquals(-1900f, slide(a, 0).getTranslationX(), 1);
        View methods = slide(a, 1);
        assertEquals(1f, methods.getScaleX(), 0.01);
        assertEquals(1f, methods.findViewById(R.id.Button01).getScaleX(), 0.01);
        // The method button on slide 1 must start LanguageChooserActivity for login with
        // "selected" set to "1", and it sets the channel to "facebook".
        methods.findViewById(R.id.button1).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LanguageChooserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("selected"));
        assertEquals("login", next.getStringExtra("action"));
        assertEquals("facebook", app().channel);
    }

    @Test
    public void emailLoginOfPaidAccountStoresSessionAndOpensTryLesson() {
        LessonServer.Account account = Host.account(true);
        A05_login a = loginSlide();
        login(a, account.login, "secret");
        // The login reply arrives from background work. peekNextStartedActivity leaves the intent
        // in place, so getNextStartedActivity can still take it below.
        Host.waitFor("A05_login started", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(A05_login.class.getName(), next.getComponent().getClassName());
        // "6" is the same argument that the try-lesson test passes to open slide 6.
        assertEquals("6", next.getStringExtra("argument"));
        // assertSame checks that the session id stored by the app maps on the server to this very
        // account object.
        assertSame(account, server.sessions.get(app().getSessionId()));
        assertEquals(app().getSessionId(), app().getSharedPreferences(KursyApplication.PREFS_NAME, 0).getString("sessionId", ""));
    }

    @Test
    public void emailLoginShowsWrongPasswordUnpaidUnknownAndEmptyAnswers() {
        LessonServer.Account account = Host.account(false);
        A05_login a = loginSlide();
        login(a, account.login, "wrong");
        Host.waitFor("wrong password", () -> "Błędne hasło".equals(snackbar(a)));
        login(a, account.login, "secret");
        ok(waitForDialog("Konto nie jest opłacone 3"));
        login(a, "nobody" + System.nanoTime() + "@example.com", "secret");
        ok(waitForDialog("Konto nie jest zarejestrowane 4"));
        // After the unknown-address dialog is confirmed, the next started activity must be
        // PlayAktywacjaActivity.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayAktywacjaActivity.class.getName(), next.getComponent().getClassName());
        login(a, "", "");
        // Empty fields are read straight after the click with no wait, so the snackbar must appear
        // without any server reply.
        assertEquals(a.getString(R.string.a180), snackbar(a));
    }

    @Test
    public void registrationCreatesAccountOrSendsRegisteredAddressToLogin() {
        A05_login a = chooseCourse(1);
        // textView1 on the method slide leads to the registration slide, page 3, which register
        // fills in.
        slide(a, 1).findViewById(R.id.textView1).performClick();
        Host.run(1000);
        // nanoTime gives a new address each run, so the first registration creates the account
        // rather than finding an existing one.
        String email = "new" + System.nanoTime() + "@example.com";
        register(a, email);
        ok(waitForDialog("Konto nie jest opłacone"));
        LessonServer.Account account = server.account(email);
        // The server must hold the password typed on slide 3, and it must have mailed a link built
        // from the account's confirmCode.
        assertEquals("pass1", account.password);
        assertTrue(server.mails.contains(email + ": Potwierdź rejestrację: https://courses.example/confirm/s" + account.confirmCode));
        // Registering the same address again must give the lernitext9 dialog. Confirming it shows
        // the login slide with the address filled in and the lerni_11 header.
        register(a, email);
        ok(waitForDialog(a.getString(R.string.lernitext9)));
        Host.run(1000);
        assertEquals(View.VISIBLE, slide(a, 2).getVisibility());
        assertEquals(email, ((EditText) slide(a, 2).findViewById(R.id.editText_login)).getText().toString());
        assertEquals(a.getString(R.string.lerni_11), ((TextView) a.findViewById(R.id.headerText)).getText().toString());
    }

    @Test
    public void lostPasswordMailsKnownAddressOnly() {
        LessonServer.Account account = Host.account(false);
        A05_login a = loginSlide();
        slide(a, 2).findViewById(R.id.passwordForgotten).performClick();
        Host.run(500);
        View page = slide(a, 9);
        ((EditText) page.findViewById(R.id.editText_login)).setText("nobody" + System.nanoTime() + "@example.com");
        page.findViewById(R.id.Button01).performClick();
        // An unknown address is expected to give no visible answer, and there is no condition to
        // wait for. idle therefore gives background work 1.5 s of real time before the check that
        // no snackbar appeared.
        idle(1500);
        assertNull(snackbar(a));
        ((EditText) page.findViewById(R.id.editText_login)).setText(account.login);
        page.findViewById(R.id.Button01).performClick();
        Host.waitFor("lost-password Snackbar", () -> "Please check your email, you have a new message.".equals(snackbar(a)));
        // The mail to the known address carries the account's password "secret", which
        // Host.account sets.
        assertTrue(server.mails.contains(account.login + ": Przypomnienie hasła: secret"));
    }

    @Test
    public void facebookSignInGivesUnpaidAnswerOrSession() {
        // The same account is used twice, first unpaid and then paid, so both branches of the
        // server's answer are covered.
        LessonServer.Account account = facebookAccount();
        account.paid = false;
        LanguageChooserActivity unpaid = facebook();
        ok(waitForDialog("Konto nie jest opłacone"));
        // After the unpaid dialog is confirmed, LanguageChooserActivity must be finishing.
        assertTrue(unpaid.isFinishing());
        account.paid = true;
        LanguageChooserActivity paid = facebook();
        Host.waitFor("A05_login started", () -> shadowOf(paid).peekNextStartedActivity() != null);
        Intent next = shadowOf(paid).getNextStartedActivity();
        assertEquals(A05_login.class.getName(), next.getComponent().getClassName());
        assertEquals("6", next.getStringExtra("argument"));
        assertSame(account, server.sessions.get(app().getSessionId()));
        // Besides the session, a paid "facebook" login must leave isFacebookConnected true and the
        // chooser finishing.
        assertTrue(KursyApplication.isFacebookConnected());
        assertTrue(paid.isFinishing());
    }

    @Test
    public void confirmationLinkShowsPopupAndConfirmsAccountOnlyForItsHost() {
        // Two accounts are used, so the test can show that the link to the other host confirms
        // neither of them.
        LessonServer.Account other = Host.account(false), account = Host.account(false);
        A05_login elsewhere = link("https://lessons-a.example/confirm/s" + other.confirmCode);
        assertNull(Host.dialog());
        // A link to "lessons-a.example" opens no dialog and leaves A05_login on page 0.
        assertEquals(0, ((A05_login_fragment) Host.shown(elsewhere)).page);
        link("https://courses.example/confirm/s" + account.confirmCode);
        // A link to "courses.example" must show the popup_message dialog after 100 ms of looper
        // time. It must then confirm only the account whose code it carries.
        Host.run(100);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.popup_message), String.valueOf(shadowOf(Host.dialog()).getTitle()));
        Host.waitFor("account confirmed", () -> account.confirmed);
        assertFalse(other.confirmed);
    }

    @Test
    public void tryLessonRunsThreeModulesThenFinishedScreen() {
        // Signs in through Host on course "A", skipping the login screens, so A05_login can open
        // straight on slide 6 with argument "6".
        LessonServer.Account account = Host.signIn(Host.account(true), "A");
        A05_login a = Robolectric.buildActivity(A05_login.class, new Intent().putExtra("argument", "6")).setup().get();
        Host.run(500);
        slide(a, 6).findViewById(R.id.Button01).performClick();
        Host.run(1000);
        // The try lesson has three cards. After each module closes, the card pager must have moved
        // one item on.
        assertEquals(3, ((ViewPager) slide(a, 7).findViewById(R.id.ViewPagerTestLesson)).getAdapter().getCount());
        card(a, 0).performClick();
        photoLesson(a, screen(a, PhotolessonsActivity.class));
        assertEquals(1, ((ViewPager) slide(a, 7).findViewById(R.id.ViewPagerTestLesson)).getCurrentItem());
        card(a, 1).performClick();
        words(a, screen(a, WordsActivity.class));
        assertEquals(2, ((ViewPager) slide(a, 7).findViewById(R.id.ViewPagerTestLesson)).getCurrentItem());
        card(a, 2).performClick();
        flashcards(a, screen(a, FiszkiActivity.class));
        // After all three modules, the "TutorialLesson" preferences must count 3 solved, and the
        // server must hold a result for lesson "3" from each module.
        assertEquals(3, app().getSharedPreferences("TutorialLesson", 0).getInt("solvedTutorial", 0));
        for (String module : new String[] {"photolesson", "words", "cards"})
            assertTrue(module, account.results.stream().anyMatch(r -> r.module().equals(module) && "3".equals(r.lessonId())));
        A13_lesson_fragment finished = screen(a, A13_lesson_fragment.class);
        finished.getView().findViewById(R.id.buttonPrzejdzDoKursu).performClick();
        View home = screen(a, MenuActivity.class).getView();
        // The home screen counts as ready once its ViewPagerUnits has an adapter; the back press
        // then returns to the finished screen.
        Host.waitFor("course home", () -> ((ViewPager) home.findViewById(R.id.ViewPagerUnits)).getAdapter() != null);
        a.onBackPressed();
        // The finished screen's second button must lead to A21_unblock_fragment; screen fails the
        // test if it is not resumed within 20 s.
        screen(a, A13_lesson_fragment.class).getView().findViewById(R.id.buttonOdblokujDostep).performClick();
        screen(a, A21_unblock_fragment.class);
    }

    private static KursyApplication app() {
        return KursyApplication.getInstance();
    }

    /** A05_login as the welcome button starts it, the course at that pager position chosen. */
    private static A05_login chooseCourse(int language) {
        A05_login a = Robolectric.buildActivity(A05_login.class, new Intent()).setup().get();
        // Gives slide 0 1.5 s of looper time before its pager is moved. The three seconds after
        // the click let the next slide come in.
        Host.run(1500);
        ((ViewPager) slide(a, 0).findViewById(R.id.ViewPagerChooseLanguage)).setCurrentItem(language);
        slide(a, 0).findViewById(R.id.button1).performClick();
        Host.run(3000);
        return a;
    }

    private static A05_login loginSlide() {
        A05_login a = chooseCourse(1);
        // Button01 on the method slide opens the e-mail form on slide 2, which login fills in.
        slide(a, 1).findViewById(R.id.Button01).performClick();
        Host.run(1000);
        return a;
    }

    private static void login(A05_login a, String login, String password) {
        View s = slide(a, 2);
        ((EditText) s.findViewById(R.id.editText_login)).setText(login);
        ((EditText) s.findViewById(R.id.editText_password)).setText(password);
        // Returns right after the click; each caller waits for the answer in its own way.
        s.findViewById(R.id.Button01).performClick();
    }

    private static void register(A05_login a, String email) {
        View s = slide(a, 3);
        ((EditText) s.findViewById(R.id.editText1)).setText(email);
        ((EditText) s.findViewById(R.id.editText2)).setText("pass1");
        ((EditText) s.findViewById(R.id.editText2b)).setText("pass1");
        s.findViewById(R.id.Button01).performClick();
    }

    private static A05_login link(String uri) {
        // ACTION_VIEW with the URI as data is how the activity receives a confirmation link opened
        // from outside the app.
        return Robolectric.buildActivity(A05_login.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
    }

    /** The account the stand-in server signs the Facebook stand-in's user in as. */
    private LessonServer.Account facebookAccount() {
        LessonServer.Account found = null;
        // Prefers the account with this facebookId. If several accounts match, the last one in
        // server.accounts wins.
        for (LessonServer.Account x : server.accounts) if (x.facebookId.equals("100000000000001")) found = x;
        if (found == null) found = server.account("test.user@example.com");
        // Falls back to the account at the test address, and creates it with password "secret"
        // only when neither lookup finds one.
        return found != null ? found : server.addAccount("test.user@example.com", "secret");
    }

    private static LanguageChooserActivity facebook() {
        // Gives the package a signature before the chooser starts.
        Host.signApp();
        app().channel = "facebook";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LanguageChooserActivity.class).putExtra("selected", "1").putExtra("action", "login");
        return Robolectric.buildActivity(LanguageChooserActivity.class, i).setup().get();
    }

    /** The button of the try-lesson card n (0 photo lesson, 1 words, 2 flashcards). */
    private static View card(A05_login a, int n) {
        Fragment pager = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof A05_login_fragment && ((A05_login_fragment) f).page == 7) pager = f;
        for (Fragment f : pager.getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("someInt") == n) return f.getView().findViewById(R.id.Button01);
        throw new AssertionError("card " + n);
    }

    private static <T extends Fragment> T find(A05_login a, Class<T> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && f.isResumed() && f.getView() != null) return c.cast(f);
        return null;
    }

    private static <T extends Fragment> T screen(A05_login a, Class<T> c) {
        // Waits up to Host.waitFor's 20 s and then looks the fragment up again. The looper does
        // not turn between the two calls, so the second lookup sees the same state.
        Host.waitFor(c.getSimpleName(), () -> find(a, c) != null);
        return find(a, c);
    }

    private static int id(String name) {
        try {
            // Looks up an R.id field by name, so imageView1 to imageView4 and button1 to button4
            // can be reached by index; an unknown name raises an AssertionError.
            return R.id.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the pictures of each prompt, once loaded, until the right one is marked good; until the lesson closes. */
    private static void photoLesson(A05_login a, Fragment lesson) {
        View v = lesson.getView();
        TextView prompt = v.findViewById(R.id.textView1);
        while (find(a, PhotolessonsActivity.class) != null) {
            // A round starts once all four pictures have a drawable and are back at scale 1.
            Host.waitFor("pictures", () -> IntStream.rangeClosed(1, 4).allMatch(i -> ((ImageView) v.findViewById(id("imageView" + i))).getDrawable() != null
                    && v.findViewById(id("imageView" + i)).getScaleX() == 1f));
            String asked = prompt.getText().toString();
            for (int i = 1; i <= 4; i++) {
                ImageView picture = v.findViewById(id("imageView" + i));
                picture.performClick();
                // Taps the pictures in order and stops at the first one whose drawable was created
                // from lerni_23b_good. For example, if picture 3 is right, pictures 1, 2 and 3 are
                // tapped.
                if (shadowOf(picture.getDrawable()).getCreatedFromResId() == R.drawable.lerni_23b_good) break;
            }
            Host.run(1000);
            // Waits until the prompt text differs from the one just answered, or the lesson has
            // closed, before the loop checks for another round.
            Host.waitFor("next prompt", () -> find(a, PhotolessonsActivity.class) == null || !asked.equals(prompt.getText().toString()));
        }
    }

    /** Closes the listening tutorial, then taps answers until the right one turns green; until the quiz closes. */
    private static void words(A05_login a, Fragment quiz) {
        // The listening tutorial covers the quiz, so it is closed before any answer is tapped.
        screen(a, TutorialFragment.class).getView().findViewById(R.id.button1).performClick();
        View v = quiz.getView();
        while (find(a, WordsActivity.class) != null) {
            // Answers count as ready once button1 has text. Hidden buttons are skipped below.
            Host.waitFor("answers", () -> ((Button) v.findViewById(R.id.button1)).getText().length() > 0);
            for (int i = 1; i <= 4; i++) {
                Button answer = v.findViewById(id("button" + i));
                if (answer.getVisibility() != View.VISIBLE) continue;
                answer.performClick();
                // Green text marks the right answer. The wait then lasts until that button is
                // visible again for the next word, or until the quiz has closed.
                if (answer.getCurrentTextColor() == Color.GREEN) {
                    Host.run(500);
                    Host.waitFor("next word", () -> find(a, WordsActivity.class) == null || answer.getVisibility() == View.VISIBLE);
                    break;
                }
            }
        }
    }

    /** Flips each card and answers "I know"; after the last one the deck closes. */
    private static void flashcards(A05_login a, Fragment deck) {
        View v = deck.getView(), know = v.findViewById(R.id.fiszkiZnamButton);
        Host.waitFor("cards", know::hasOnClickListeners);
        // Clicks are handled at once, so the loop flips and answers with no looper time. It stops
        // when "know" loses its click listener after the last card.
        while (know.hasOnClickListeners()) {
            v.findViewById(R.id.fiszkiOdwrocButton).performClick();
            know.performClick();
        }
        Host.waitFor("deck closed", () -> find(a, FiszkiActivity.class) == null);
    }

    private static View slide(A05_login a, int page) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof A05_login_fragment && ((A05_login_fragment) f).page == page && f.getView() != null) return f.getView();
        throw new AssertionError("slide " + page + " not shown");
    }

    /** The text of the newest Snackbar on the screen, or null. */
    private static String snackbar(Activity a) {
        ViewGroup root = a.findViewById(android.R.id.content);
        String text = null;
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof Snackbar) text = String.valueOf(((Snackbar) root.getChildAt(i)).getText());
        return text;
    }

    private static AlertDialog waitForDialog(String title) {
        Host.waitFor("dialog " + title, () -> Host.dialog() != null && Host.dialog().isShowing()
                && title.equals(String.valueOf(shadowOf(Host.dialog()).getTitle())));
        return Host.dialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the work posted by the button 100 ms of looper time before the test goes on.
        Host.run(100);
    }

    /** Lets background work run for real time while the main looper turns. */
    private static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Runs for the whole span with no condition, for checks that something did not happen;
        // each pass turns the looper 50 ms and then sleeps 20 ms.
        while (System.currentTimeMillis() < end) {
            Host.run(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
