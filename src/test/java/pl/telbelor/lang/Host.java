package pl.telbelor.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import lessonserver.LessonServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part in the job tests: the stand-in lesson server, time passing on the main looper
 * while background work posts back, and a session seeded by test code.
 */
final class Host {
    private static final AtomicInteger accounts = new AtomicInteger();

    static LessonServer server() {
        try {
            return LessonServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper run for ms of its clock (animations, posted work). */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until cond holds, giving background threads real time; fails after 20 s. */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            run(50);
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A new account of the stand-in server (paid only if asked), unique in this JVM. */
    static LessonServer.Account account(boolean paid) {
        LessonServer.Account a = server().addAccount("user" + accounts.incrementAndGet() + "." + System.nanoTime() + "@example.com", "secret");
        a.paid = paid;
        return a;
    }

    /** Signs the app in as the account, on the course, as a login stores it. */
    static LessonServer.Account signIn(LessonServer.Account a, String course) {
        KursyApplication app = KursyApplication.getInstance();
        app.course = course;
        app.setLogin(a.login);
        app.setSessionId(server().openSession(a), "EMAIL");
        return a;
    }

    /** The host's part: a device signs the installed app (Robolectric's package has no signature). */
    static void signApp() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
    }

    /** Where no lesson server answers: set as the app's address, it plays a network failure. */
    static final String OFFLINE = "http://localhost:1";

    /** Waits for the screen's no-connection dialog and brings the server back; returns its OK button. */
    static View connectionError() {
        waitFor("connection error", () -> dialog() != null && dialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.a148), String.valueOf(shadowOf(dialog()).getTitle()));
        KursyApplication.getInstance().address = "https://lessons-a.example";
        return dialog().getButton(AlertDialog.BUTTON_POSITIVE);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** The screen on top of A05_login's container. */
    static Fragment shown(A05_login a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.lerni_05_login_view_pager);
    }
}
