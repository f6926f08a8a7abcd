/*
 * Opens each chooser, login and activation screen directly through Robolectric with the extras it
 * reads. The tests drive the screens by clicks and text and check the dialogs shown, the next
 * started intent, the fields of the application object, and the records of the lesson server that
 * Host.server returns. Two helpers do the waiting: answer blocks until a new dialog is showing,
 * and next blocks until an activity start is recorded. Logins and phone numbers are made unique
 * with System.nanoTime, so tests sharing one server do not meet each other's accounts. The default
 * locale is set to US before each test and restored afterwards.
 */
package pl.telbelor.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Locale;
import lessonserver.LessonServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9-17: interface language, intro slides, login/activation choosers, PayPal and Play screens. */
@RunWith(RobolectricTestRunner.class)
public class ChooserJobsTest {
    /**
     * The server whose installs, sessions, tokens and accounts the assertions read.
     */
    private LessonServer server;
    private Locale locale;
    /**
     * The application object whose course, lang and channel fields the tests set directly before
     * opening a screen.
     */
    private final KursyApplication app = KursyApplication.getInstance();

    @Before
    public void start() {
        server = Host.server();
        // The saved default locale is restored in restoreLocale, because several tests and the
        // language chooser change it.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * setup takes the activity through create, start and resume; the controller is dropped, so the
     * activity is never paused or destroyed here.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Clicks and waits for the dialog the click (or its answer) shows. */
    private static AlertDialog answer(View button) {
        // The dialog showing before the click is captured so that the wait needs a different
        // dialog object, and a dialog left from an earlier submit cannot end the wait.
        AlertDialog before = Host.dialog();
        button.performClick();
        Host.waitFor("a dialog", () -> Host.dialog() != null && Host.dialog() != before && Host.dialog().isShowing());
        return Host.dialog();
    }

    /**
     * Used on four screens, since each of these layouts has the paypalLogin, paypalPassword and
     * paypalLoginButton ids.
     */
    private static AlertDialog submit(Activity a, String login, String password) {
        ((EditText) a.findViewById(R.id.paypalLogin)).setText(login);
        ((EditText) a.findViewById(R.id.paypalPassword)).setText(password);
        return answer(a.findViewById(R.id.paypalLoginButton));
    }

    private static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    private static void ok(AlertDialog d) {
        // After the positive button is clicked, Host.run(100) is called before the caller checks
        // for the next started activity.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
    }

    private static Intent next(Activity a) {
        // The wait peeks without consuming, and then getNextStartedActivity removes the intent, so
        // successive calls see successive starts.
        Host.waitFor("next activity", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent next(Activity a, Class<?> expected) {
        Intent i = next(a);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static int picture(ImageView v) {
        // Returns 0 when there is no drawable, and otherwise the resource id the drawable was
        // created from.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** The switcher's new picture (Robolectric's ViewAnimator shadow keeps its own current child, so look at both). */
    private static boolean shows(ImageSwitcher s, int res) {
        return picture((ImageView) s.getChildAt(0)) == res || picture((ImageView) s.getChildAt(1)) == res;
    }

    /**
     * Expects A05_login with argument "6", and the application's session id mapping on the server
     * to this same account object.
     */
    private void assertSignedInAs(LessonServer.Account acc, Activity a) {
        assertEquals("6", next(a, A05_login.class).getStringExtra("argument"));
        assertSame(acc, server.sessions.get(app.getSessionId()));
        Host.waitFor("finish", a::isFinishing); // the worker finishes the screen just after starting the next
    }

    private static String number() {
        // "5" followed by nanoTime mod 10^8: a nanoTime ending in 123456789 gives "523456789", and
        // one ending in 00000042 gives "542", so the length varies.
        return "5" + System.nanoTime() % 100000000;
    }

    @Test
    public void languageChooserShowsNineLanguagesAndStoresThePagesLocale() {
        // The intent sets the NO_AUTO_CHOICE extra; page 1 is expected first.
        YourLanguageChooserActivity a = open(YourLanguageChooserActivity.class, new Intent().putExtra("NO_AUTO_CHOICE", true));
        ViewPager pager = a.findViewById(R.id.view_pager);
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Jumps to page 8 and then to page 5 without smooth scrolling; Host.run(500) lets the
        // pager lay out before the visible child is looked for.
        pager.setCurrentItem(8, false);
        pager.setCurrentItem(5, false);
        Host.run(500);
        ImageView shown = null;
        // The shown page is the child whose left edge, less the padding, equals the pager's scroll
        // offset.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() - pager.getPaddingLeft() == pager.getScrollX()) shown = (ImageView) pager.getChildAt(i);
        assertEquals(R.drawable.pl, picture(shown));
        assertEquals(a.getString(R.string.a145), ((TextView) a.findViewById(R.id.chooseLanguageLabel2)).getText().toString());
        // Two views are checked for their colours: view5 opaque white, and view8 white with alpha
        // 0x55.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) a.findViewById(R.id.view5).getBackground()).getColor());
        assertEquals(0x55FFFFFF, ((ColorDrawable) a.findViewById(R.id.view8).getBackground()).getColor());
        a.findViewById(R.id.buttonChoose).performClick();
        // Choosing stores "pl_PL" in the application and changes the JVM default locale, which
        // restoreLocale undoes.
        assertEquals("pl_PL", app.getLocale());
        assertEquals(new Locale("pl", "PL"), Locale.getDefault());
        next(a, LoginActivationActivity.class);
    }

    @Test
    public void introSlidesWalkBothWaysAndOpenTheCourseChooser() {
        // The installs count is taken before the screen opens, so the wait ends only on a new
        // registration, whose deviceid must be the application's.
        int installs = server.installs.size();
        LoginActivationActivity a = open(LoginActivationActivity.class, new Intent());
        Host.waitFor("installregister", () -> server.installs.size() > installs);
        assertEquals(app.getDeviceId_2(), server.installs.get(server.installs.size() - 1).get("deviceid"));
        TextView header = a.findViewById(R.id.mainHeader), text = a.findViewById(R.id.mainText);
        ImageSwitcher picture = a.findViewById(R.id.imageView1);
        View back = a.findViewById(R.id.view1), forward = a.findViewById(R.id.view2);
        forward.performClick();
        assertEquals(a.getString(R.string.lernitext5), header.getText().toString());
        assertEquals(a.getString(R.string.a49), text.getText().toString());
        assertTrue(shows(picture, R.drawable.filmy));
        assertEquals(R.drawable.loading_orange, picture(a.findViewById(R.id.point2)));
        assertEquals(R.drawable.loading_gray, picture(a.findViewById(R.id.point1)));
        // A drag on the forward view from x=300 to x=150 within 100 ms moves one slide forward,
        // like the earlier click: slide two becomes slide three.
        long t = SystemClock.uptimeMillis();
        forward.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        forward.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150, 50, 0));
        assertEquals(a.getString(R.string.lernitext6), header.getText().toString());
        assertTrue(shows(picture, R.drawable.slowka));
        // From slide three, three steps back land on the lernitext7 slide with point4 marked, so
        // going back from the first slide wraps to the last.
        back.performClick();
        back.performClick();
        back.performClick();
        assertEquals(a.getString(R.string.lernitext7), header.getText().toString());
        assertTrue(shows(picture, R.drawable.puchar));
        assertEquals(R.drawable.loading_orange, picture(a.findViewById(R.id.point4)));
        // Both buttons start the same course chooser and differ only in the type extra.
        a.findViewById(R.id.loginActivationActivation).performClick();
        assertEquals("activation", next(a, NewLanguageChooserActivity.class).getStringExtra("type"));
        a.findViewById(R.id.loginActivationLogin).performClick();
        assertEquals("login", next(a, NewLanguageChooserActivity.class).getStringExtra("type"));

        // With a signed-in account, a new LoginActivationActivity goes straight to A05_login and
        // is already finishing when the check runs, without the wait that assertSignedInAs uses.
        Host.signIn(Host.account(true), "A");
        LoginActivationActivity signedIn = open(LoginActivationActivity.class, new Intent());
        assertEquals("6", next(signedIn, A05_login.class).getStringExtra("argument"));
        assertTrue(signedIn.isFinishing());
    }

    @Test
    public void courseChoiceSetsTheCourseAndOpensTheChooserOfItsType() {
        NewLanguageChooserActivity login = open(NewLanguageChooserActivity.class, new Intent().putExtra("type", "login"));
        // The German button sets lang de-DE and course N; the Italian button is expected to set
        // course W.
        login.findViewById(R.id.newLanguageGerman).performClick();
        assertEquals("de-DE", app.lang);
        assertEquals("N", app.course);
        next(login, ChooseLoginActivity.class);
        NewLanguageChooserActivity activation = open(NewLanguageChooserActivity.class, new Intent().putExtra("type", "activation"));
        activation.findViewById(R.id.newLanguageItalian).performClick();
        assertEquals("W", app.course);
        next(activation, ChooseActivationActivity.class);
    }

    @Test
    public void chooseLoginLogsInByEmailInPolishAndOtherwiseGoesToTheLanguageChooser() {
        app.course = "A";
        app.setLocale("pl_PL");
        LessonServer.Account paid = Host.account(true), unpaid = Host.account(false);
        ChooseLoginActivity a = open(ChooseLoginActivity.class, new Intent());
        // In Polish the email button shows the login form within this activity, instead of
        // starting another one.
        a.findViewById(R.id.chooseLoginEmail).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.paypalLoginButton).getVisibility());
        assertEquals("Konto nie jest opłacone", title(submit(a, unpaid.login, "secret")));
        // A wrong password is reported in the dialog's message, while the other two cases are
        // reported in its title.
        AlertDialog wrong = submit(a, paid.login, "nope");
        assertEquals("Błędne hasło", Host.message(wrong));
        AlertDialog unknown = submit(a, "nobody" + System.nanoTime() + "@example.com", "secret");
        assertEquals("Konto nie jest zarejestrowane", title(unknown));
        // Confirming the unregistered dialog starts PlayAktywacjaActivity and leaves the session
        // id empty.
        ok(unknown);
        next(a, PlayAktywacjaActivity.class);
        assertEquals("", app.getSessionId());
        ((EditText) a.findViewById(R.id.paypalLogin)).setText(paid.login);
        ((EditText) a.findViewById(R.id.paypalPassword)).setText("secret");
        // Clicked without answer, because success starts an activity and shows no dialog.
        a.findViewById(R.id.paypalLoginButton).performClick();
        assertSignedInAs(paid, a);

        // In en_US the email button leaves this screen for LanguageChooserActivity with action
        // "login" and sets channel "paypal"; Facebook passes selected "1" and sets channel
        // "facebook".
        app.setLocale("en_US");
        ChooseLoginActivity intl = open(ChooseLoginActivity.class, new Intent());
        intl.findViewById(R.id.chooseLoginEmail).performClick();
        Intent mail = next(intl, LanguageChooserActivity.class);
        assertEquals("login", mail.getStringExtra("action"));
        assertEquals("paypal", app.channel);
        intl.findViewById(R.id.chooseLoginFacebook).performClick();
        assertEquals("1", next(intl, LanguageChooserActivity.class).getStringExtra("selected"));
        assertEquals("facebook", app.channel);
    }

    @Test
    public void chooseActivationRegistersByEmailInPolish() {
        app.course = "A";
        app.setLocale("pl_PL");
        ChooseActivationActivity a = open(ChooseActivationActivity.class, new Intent());
        a.findViewById(R.id.chooseLoginEmail).performClick();
        // Empty fields are refused with the "Błędne dane" title.
        assertEquals("Błędne dane", title(submit(a, "", "")));
        String login = "new" + System.nanoTime() + "@example.com";
        // A new login is registered on the server with the given password, yet the dialog still
        // reports the account as unpaid.
        assertEquals("Konto nie jest opłacone", title(submit(a, login, "pass1")));
        assertEquals("pass1", server.account(login).password);
        // Registering the same login a second time gives the already-registered title, and
        // confirming it starts PaypalLoginActivity.
        AlertDialog again = submit(a, login, "pass1");
        assertEquals("Konto już jest zarejestrowane", title(again));
        ok(again);
        next(a, PaypalLoginActivity.class);
        // A malformed address is reported in the message, not in the title.
        assertEquals("Nieprawidłowy adres e-mail", Host.message(submit(a, "not-an-address", "x")));
        a.findViewById(R.id.chooseLoginFacebook).performClick();
        next(a, LanguageChooserActivity.class);

        // a number that has no account yet is sent here from the login by number, straight to its form
        ChooseActivationActivity byNumber = open(ChooseActivationActivity.class, new Intent().putExtra("number", "500100200").putExtra("clickit", 1));
        EditText number = byNumber.findViewById(R.id.playAktywacjaNumber);
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals("500100200", number.getText().toString());
    }

    @Test
    public void paypalLoginAnswersEachAccountAndLinksOn() {
        // This test sets only the JVM default locale to Polish, not the application's locale.
        Locale.setDefault(new Locale("pl", "PL"));
        app.course = "N";
        LessonServer.Account paid = Host.account(true), unpaid = Host.account(false);
        PaypalLoginActivity a = open(PaypalLoginActivity.class, new Intent());
        a.findViewById(R.id.paypalPasswordRetrieval).performClick();
        Intent page = next(a);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // With course N, the lost-password link is expected to open this page under
        // lessons-n.example.
        assertEquals("http://lessons-n.example/account/lostpassword", page.getDataString());
        a.findViewById(R.id.paypalAccountCreation).performClick();
        next(a, PaypalActivationActivity.class);
        assertEquals("Konto nie jest opłacone", title(submit(a, unpaid.login, "secret")));
        assertEquals("Błędne hasło", Host.message(submit(a, paid.login, "nope")));
        AlertDialog unknown = submit(a, "nobody" + System.nanoTime() + "@example.com", "secret");
        assertEquals("Konto nie jest zarejestrowane", title(unknown));
        ok(unknown);
        next(a, PlayAktywacjaActivity.class);
        ((EditText) a.findViewById(R.id.paypalLogin)).setText(paid.login);
        ((EditText) a.findViewById(R.id.paypalPassword)).setText("secret");
        a.findViewById(R.id.paypalLoginButton).performClick();
        assertSignedInAs(paid, a);
    }

    @Test
    public void paypalActivationRegistersByEmailAndTheDeviceAccount() {
        app.course = "A";
        PaypalActivationActivity a = open(PaypalActivationActivity.class, new Intent());
        assertEquals("Błędne dane", title(submit(a, "", "")));
        String login = "new" + System.nanoTime() + "@example.com";
        assertEquals("Konto nie jest opłacone", title(submit(a, login, "pass1")));
        assertEquals("pass1", server.account(login).password);
        AlertDialog again = submit(a, login, "pass1");
        assertEquals("Account is already registered", title(again));
        ok(again);
        next(a, PaypalLoginActivity.class);

        // The device id is made unique and written as ANDROID_ID before TextView02 is clicked, and
        // it is expected to become the login of a new server account.
        String device = "device-" + System.nanoTime();
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        assertEquals("Konto nie jest opłacone", title(answer(a.findViewById(R.id.TextView02))));
        LessonServer.Account acc = server.account(device);
        assertEquals(device, app.getDeviceId_2());
        // Marking the account paid on the server lets the second click on the same button sign in.
        acc.paid = true;
        a.findViewById(R.id.TextView02).performClick();
        assertSignedInAs(acc, a);
        // a reinstall clears the settings; the device keeps its id and reaches the same account
        app.getSharedPreferences(KursyApplication.PREFS_NAME, 0).edit().clear().commit();
        PaypalActivationActivity reinstalled = open(PaypalActivationActivity.class, new Intent());
        reinstalled.findViewById(R.id.TextView02).performClick();
        assertSignedInAs(acc, reinstalled);
    }

    @Test
    public void playLoginSendsATokenAndLogsTheNumberIn() {
        app.course = "A";
        LessonServer.Account acc = Host.account(true);
        acc.phone = number();
        String unknownNumber = number() + "1";
        PlayLogowanieActivity a = open(PlayLogowanieActivity.class, new Intent());
        EditText number = a.findViewById(R.id.playLoginNumber), token = a.findViewById(R.id.playLogowanieToken);
        View send = a.findViewById(R.id.playLoginButton);
        // An unknown number gets the unregistered dialog; confirming it starts
        // PlayAktywacjaActivity with that number as an extra.
        number.setText(unknownNumber);
        AlertDialog unknown = answer(send);
        assertEquals("Konto nie jest zarejestrowane", title(unknown));
        ok(unknown);
        assertEquals(unknownNumber, next(a, PlayAktywacjaActivity.class).getStringExtra("number"));

        number.setText(acc.phone);
        send.performClick();
        // For a known number the server stores a token under the number, and the token row becomes
        // visible.
        Host.waitFor("token", () -> server.tokens.containsKey(acc.phone));
        assertEquals(View.VISIBLE, a.findViewById(R.id.playLogowanieLinearLayoutToken).getVisibility());
        // "0000" is expected to be refused with the "Nieprawidłowy kod" message; only the token
        // the server stored signs in.
        token.setText("0000");
        assertEquals("Nieprawidłowy kod", Host.message(answer(send)));
        token.setText(server.tokens.get(acc.phone));
        send.performClick();
        assertSignedInAs(acc, a);
    }

    @Test
    public void playActivationTakesNumberConsentsAndToken() {
        app.course = "A";
        PlayAktywacjaActivity a = open(PlayAktywacjaActivity.class, new Intent());
        ViewGroup root = a.findViewById(R.id.rootLayout);
        // The number form starts hidden, and the offer's first button swaps the offer for the
        // form.
        View form = a.findViewById(R.id.lerni_scrollviewer_outer), offer = root.getChildAt(1);
        assertEquals(View.GONE, form.getVisibility());
        offer.findViewById(R.id.lerni_button_1).performClick();
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(View.GONE, offer.getVisibility());
        EditText number = a.findViewById(R.id.editText_login);
        View tryAgain = a.findViewById(R.id.buttonTryAgain);
        number.setText("");
        // Submitting an empty number gives the "Błędne dane" title.
        assertEquals("Błędne dane", title(answer(a.findViewById(R.id.lerni_button_1))));

        String phone = number();
        number.setText(phone);
        // tryAgain with a number makes the server store a token and adds a third child to the
        // root, the first consent slide.
        tryAgain.performClick();
        Host.waitFor("consent slide", () -> root.getChildCount() == 3);
        assertTrue(server.tokens.containsKey(phone));
        View slide1 = root.getChildAt(2);
        // Without its checkbox, the slide's button changes nothing: the root still has three
        // children.
        slide1.findViewById(R.id.Button01b).performClick();
        assertEquals(3, root.getChildCount());
        ((CheckBox) slide1.findViewById(R.id.checkBox1)).setChecked(true);
        // With the checkbox set, the slide hides and a fourth child, the second consent slide, is
        // added.
        slide1.findViewById(R.id.Button01b).performClick();
        assertEquals(View.GONE, slide1.getVisibility());
        View slide2 = root.getChildAt(3);
        ((CheckBox) slide2.findViewById(R.id.checkBox1)).setChecked(true);
        // The second slide stays visible until both of its checkboxes are set; then the form and
        // the token row are shown.
        slide2.findViewById(R.id.Button01b).performClick();
        assertEquals(View.VISIBLE, slide2.getVisibility());
        ((CheckBox) slide2.findViewById(R.id.checkBox2)).setChecked(true);
        slide2.findViewById(R.id.Button01b).performClick();
        assertEquals(View.GONE, slide2.getVisibility());
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.playAktywacjaLinearLayoutToken).getVisibility());

        ((EditText) a.findViewById(R.id.playAktywacjaToken)).setText(server.tokens.get(phone));
        // The correct token with an unpaid account gives the message that operator payment is
        // unavailable.
        assertEquals("Płatność przez operatora jest niedostępna", Host.message(answer(tryAgain)));
        LessonServer.Account acc = server.account(phone);
        // Once the account is paid, tryAgain starts A05_login without an argument extra, unlike
        // the other sign-ins, and the session maps to this account.
        acc.paid = true;
        tryAgain.performClick();
        assertFalse(next(a, A05_login.class).hasExtra("argument"));
        assertSame(acc, server.sessions.get(app.getSessionId()));
        Host.waitFor("finish", a::isFinishing);
    }
}
