/*
 * Runs the app interactively inside a Robolectric test method. The test keeps a stack of activity
 * controllers that follows the started and finishing activities. It loops until the stack empties
 * or a quit arrives. Each pass draws the showing dialog or the top activity, takes at most one
 * text command from a shared queue, and advances the main looper by the real elapsed time. The
 * commands come either from Swing listeners on the event thread or from a stdin reader thread. The
 * loop is the only consumer of the queue and the only code that touches the activities.
 */
package pl.telbelor.lang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stand-in lesson server (stubs/lessonserver) and runs the app's launcher activity
 * under Robolectric for a person: a Swing window shows the
 * screen (mouse = touch, keys = typing, Esc = back), or, headless, target/app-screen.png is
 * rewritten after each stdin command (tap X Y | type TEXT | back | quit).
 * Not a test (surefire's default includes skip it). Start with run-app.sh. It draws with the
 * native graphics of Robolectric, which exist for x86_64 Linux only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppWindow {
    /**
     * Goes through JUnitCore so that RobolectricTestRunner builds its sandbox before run executes;
     * the exit code is 0 only when the run passed.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppWindow.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Commands such as "down 10 20", "type a" or "quit", added from the Swing event thread or the
     * stdin thread and taken only by the loop in run.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * The head of the deque is the visible activity; the controllers below it are stopped but not
     * destroyed.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /**
     * Resolves the class from the intent's component, so the intent must name one explicitly; the
     * current top is paused and stopped first, as Android would, and then the new controller is
     * created, resumed and made visible before it becomes the head.
     */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(c, intent).setup().visible());
    }

    @Test
    public void run() throws Exception {
        // The lesson server is started and Host.signApp is called before the launcher activity is
        // built, so the first screen's work runs after both.
        lessonserver.LessonServer.start();
        Host.signApp();
        Context app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        if (System.getenv("DISPLAY") != null) System.setProperty("java.awt.headless", "false"); // Robolectric sets it true
        // A null label means headless, where the PNG file and stdin take the place of the window.
        JLabel label = GraphicsEnvironment.isHeadless() ? null : window();
        if (label == null) new Thread(this::readStdin).start();
        long last = System.nanoTime() / 1_000_000;
        while (!stack.isEmpty()) {
            Activity top = stack.peek().get();
            // Intents started through the application context are recorded on the application's
            // shadow rather than the activity's, so both are checked.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents without a component, such as a view action for a web page, are consumed and
            // ignored; continue re-reads the new head before anything is drawn.
            if (next != null && next.getComponent() != null) { start(next); continue; }
            // A finishing top is destroyed and the one below is restarted and resumed, which is
            // how back navigation returns to earlier screens.
            if (top.isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
                continue;
            }
            // Only the most recent dialog is considered; while it shows, its window is drawn and
            // receives the input instead of the activity.
            Dialog d = ShadowDialog.getLatestDialog();
            View screen = d != null && d.isShowing() ? d.getWindow().getDecorView() : top.getWindow().getDecorView();
            show(screen, label, top.getTitle() + "  " + (ShadowToast.getTextOfLatestToast() == null ? "" : "toast: " + ShadowToast.getTextOfLatestToast()));
            // The 50 ms poll paces the loop to roughly twenty passes a second when no input
            // arrives.
            String ev = events.poll(50, TimeUnit.MILLISECONDS);
            // handle returns false only for quit; breaking leaves any remaining activities on the
            // stack.
            if (ev != null && !handle(ev, top, screen)) break;
            long now = System.nanoTime() / 1_000_000; // Android's clock follows the real one
            // Clamped to 1..200 ms: a 350 ms pass advances 200 ms, and a pass under 1 ms still
            // advances 1 ms, so timers always move.
            long step = Math.max(1, Math.min(200, now - last));
            last = now;
            // Advances the paused main looper's clock by step and runs every task that falls due
            // in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    private boolean handle(String ev, Activity top, View screen) {
        if (Boolean.getBoolean("appwindow.debug")) System.out.println("event: " + ev);
        // Splits into at most three tokens, so "tap 10 20" gives {"tap","10","20"}.
        String[] p = ev.split(" ", 3);
        switch (p[0]) {
            case "quit": return false;
            case "back": top.onBackPressed(); break;
            case "tap": case "down": case "move": case "up": {
                long t = SystemClock.uptimeMillis();
                // downTime is set only by tap and down, and move and up reuse it: "down 10 20" at
                // t=1000 and then "move 15 25" at t=1050 give a move event with downTime 1000 and
                // eventTime 1050, as one gesture needs.
                if (!p[0].equals("move") && !p[0].equals("up")) downTime = t;
                float x = Float.parseFloat(p[1]), y = Float.parseFloat(p[2]);
                if (p[0].equals("move")) screen.dispatchTouchEvent(MotionEvent.obtain(downTime, t, MotionEvent.ACTION_MOVE, x, y, 0));
                // A tap sends a down and an up with the same time and position.
                if (p[0].equals("tap") || p[0].equals("down")) screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                if (p[0].equals("tap") || p[0].equals("up")) screen.dispatchTouchEvent(MotionEvent.obtain(downTime, t, MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            case "type": {
                View f = screen.findFocus();
                // Uses substring instead of the split tokens, so "type a b" inserts "a b" with its
                // space.
                String s = ev.substring(5);
                // Inserts at the cursor of the focused EditText; text is dropped when no EditText
                // has focus.
                if (f instanceof EditText) ((EditText) f).getText().insert(((EditText) f).getSelectionStart(), s);
                break;
            }
            // CODE is an Android key code; a down and an up event are both dispatched to complete
            // a key press.
            case "key": screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(p[1])));
                screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(p[1]))); break;
            default: System.out.println("? tap X Y | down/move/up X Y | type TEXT | key CODE | back | quit");
        }
        return true;
    }

    private int[] lastPixels;
    private long downTime;

    /**
     * Draws the view into a bitmap of its own size, and the PNG, window image and title are all
     * left as they were when the pixels equal the previous frame; on the first call lastPixels is
     * null, so the frame is always shown.
     */
    private void show(View v, JLabel label, String title) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        if (java.util.Arrays.equals(px, lastPixels)) return;
        lastPixels = px;
        if (label == null) {
            try (FileOutputStream out = new FileOutputStream(new File("target/app-screen.png"))) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/app-screen.png  " + title);
            return;
        }
        // Bitmap.getPixels yields ARGB ints packed as TYPE_INT_ARGB expects, so the array is
        // copied over without conversion.
        BufferedImage img = new BufferedImage(bmp.getWidth(), bmp.getHeight(), BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, bmp.getWidth(), bmp.getHeight(), px, 0, bmp.getWidth());
        // Swing components are changed only on the event thread; pack resizes the frame to the new
        // image.
        SwingUtilities.invokeLater(() -> {
            label.setIcon(new ImageIcon(img));
            ((JFrame) SwingUtilities.getWindowAncestor(label)).setTitle(title);
            SwingUtilities.getWindowAncestor(label).pack();
        });
    }

    /**
     * Built with invokeAndWait, so the frame exists before the loop first draws. After pack the
     * label is the icon's size, so mouse coordinates are bitmap pixels, which at the mdpi
     * qualifier are also view pixels.
     */
    private JLabel window() throws Exception {
        JLabel label = new JLabel();
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame("app");
            // Closing the window only posts quit, so the loop ends itself and run returns.
            f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            f.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override public void windowClosing(java.awt.event.WindowEvent e) { events.add("quit"); }
            });
            MouseAdapter mouse = new MouseAdapter() {
                @Override public void mousePressed(java.awt.event.MouseEvent e) {
                    label.requestFocusInWindow();
                    events.add("down " + e.getX() + " " + e.getY());
                }
                @Override public void mouseReleased(java.awt.event.MouseEvent e) { events.add("up " + e.getX() + " " + e.getY()); }
                @Override public void mouseDragged(java.awt.event.MouseEvent e) { events.add("move " + e.getX() + " " + e.getY()); }
            };
            label.addMouseListener(mouse);
            label.addMouseMotionListener(mouse);
            // The dispatcher sees every key event in the process and returns false, so normal
            // delivery continues. KEY_TYPED characters below space and 127 are skipped, which
            // keeps the characters typed by Backspace (8) and Enter (10) from also arriving as
            // text.
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
                if (e.getID() == java.awt.event.KeyEvent.KEY_PRESSED) {
                    if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE) events.add("back");
                    else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_BACK_SPACE) events.add("key " + KeyEvent.KEYCODE_DEL);
                    else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) events.add("key " + KeyEvent.KEYCODE_ENTER);
                } else if (e.getID() == java.awt.event.KeyEvent.KEY_TYPED && e.getKeyChar() >= ' ' && e.getKeyChar() != 127) {
                    events.add("type " + e.getKeyChar());
                }
                return false;
            });
            label.setFocusable(true);
            f.add(label);
            f.pack();
            f.setVisible(true);
        });
        return label;
    }

    /**
     * Each line is trimmed and queued as a command; at end of input or on a read error, quit is
     * queued so the loop stops.
     */
    private void readStdin() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String l; (l = in.readLine()) != null; ) events.add(l.trim());
        } catch (Exception ignored) {
        }
        events.add("quit");
    }
}
