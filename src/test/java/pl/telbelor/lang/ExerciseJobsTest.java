/*
 * Runs each exercise module, the quizzes menu and the tutorial overlays inside A05_login under
 * Robolectric with Polish resources, and checks what each one shows, which sounds it plays and
 * which result it sends to the lesson server. setUp fakes media preparation and records every data
 * source, then signs an account in; start() marks the try lesson done and launches the activity,
 * after which each test opens a module through switchTo and answers it as a user would. screen,
 * view and result wait through Host.waitFor for a fragment, a view or a posted result, so tests
 * read state only once the app has produced it. Results already in the account make a module the
 * last one of lesson 3, which is how the badge screen is reached.
 */
package pl.telbelor.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import lessonserver.LessonServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import pl.telbelor.lang.fragments.A21_unblock_fragment;
import pl.telbelor.lang.fragments.ChooseLessonFragment;
import pl.telbelor.lang.fragments.DialogActivity;
import pl.telbelor.lang.fragments.FiszkiActivity;
import pl.telbelor.lang.fragments.LoadingScreenActivity;
import pl.telbelor.lang.fragments.Memory2Activity;
import pl.telbelor.lang.fragments.MemoryActivity;
import pl.telbelor.lang.fragments.NewBadgeFragment;
import pl.telbelor.lang.fragments.Premium2Fragment;
import pl.telbelor.lang.fragments.QuizyFragment;
import pl.telbelor.lang.fragments.TermsFragment;
import pl.telbelor.lang.fragments.TutorialFragment;

/** Jobs 25-29, 31-33 and 42: the lesson exercises, the quizzes menu and the tutorial overlays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl")
public class ExerciseJobsTest {
    /**
     * Base address of the lesson sounds; played() is checked against this prefix plus a file name
     * such as "cat.mp3".
     */
    static final String S = "https://lessons-a.example/sounds/";
    /**
     * The media callback can add entries while a test reads them, so a copy-on-write list is used.
     */
    final List<DataSource> played = new CopyOnWriteArrayList<>();
    LessonServer.Account account;
    A05_login a05;

    @Before
    public void setUp() {
        // The host's media part: every sound and video the app names can be prepared; the test notes which.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        ((AudioManager) KursyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The account returned by signIn is kept so that tests can seed its results and read the
        // results the app posts.
        account = Host.signIn(Host.account(false), "A");
    }

    /** A05_login as a signed-in user who has finished the try lesson ("solvedTutorial" 3) opens it. */
    A05_login start() {
        // The static flag outlives the previous activity inside the JVM, so it is cleared before
        // each launch.
        A05_login.shown = false; // a new app process: no menu left from an earlier test
        KursyApplication.getInstance().getSharedPreferences("TutorialLesson", Context.MODE_PRIVATE).edit()
                .putInt("solvedTutorial", 3).commit();
        a05 = Robolectric.buildActivity(A05_login.class, new Intent().putExtra("argument", "6")).setup().get();
        // Lets the activity's startup work run for 500 ms before the test drives it.
        Host.run(500);
        return a05;
    }

    /** The screen of that class in A05_login, or null. */
    <T extends Fragment> T screen(Class<T> c) {
        for (Fragment f : a05.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && f.getView() != null && !f.isRemoving()) return c.cast(f);
        return null;
    }

    <T extends View> T view(Class<? extends Fragment> c, int id) {
        // Waits until the screen exists before looking up the view, so callers never get a view
        // from a screen not yet shown.
        Host.waitFor(c.getSimpleName(), () -> screen(c) != null);
        return screen(c).getView().findViewById(id);
    }

    LessonServer.Result result(String module) {
        // Results are matched by module name; if several share it, the first one posted is
        // returned.
        Host.waitFor(module + " result", () -> account.results.stream().anyMatch(r -> r.module().equals(module)));
        return account.results.stream().filter(r -> r.module().equals(module)).findFirst().get();
    }

    void closes(Class<? extends Fragment> c) {
        Host.waitFor(c.getSimpleName() + " closed", () -> screen(c) == null);
    }

    static int res(ImageView v) {
        // Returns the resource id the image's drawable was created from, or 0 when it has none.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    boolean played(String url) {
        // Compares through DataSource equality, so the URL must match exactly as the app passes
        // it.
        return played.contains(DataSource.toDataSource(url));
    }

    @Test
    public void photoLesson() {
        start().switchTo(PhotolessonsActivity.class, "3");
        TextView prompt = view(PhotolessonsActivity.class, R.id.textView1);
        int[] slots = {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4};
        int wrong = 0;
        // Eight prompts are answered in order; each picture is tried slot by slot until one turns
        // into the good mark, and every bad mark before it adds one to wrong.
        for (String expected : new String[] {"a cat", "a dog", "a house", "a car", "a tree", "an apple", "a cat", "a car"}) {
            Host.waitFor("prompt " + expected, () -> expected.equals(prompt.getText().toString()));
            for (int slot : slots) {
                ImageView image = view(PhotolessonsActivity.class, slot);
                // a picture loaded from the server and grown to full size
                Host.waitFor("picture", () -> image.getDrawable() instanceof BitmapDrawable && image.getScaleX() == 1f);
                image.performClick();
                if (res(image) == R.drawable.lerni_23b_good) break;
                assertEquals(R.drawable.lerni_23b_bad, res(image));
                wrong++;
            }
            // Waits past the 1100 ms the screen needs to move on to the next prompt.
            Host.run(1100);
        }
        assertTrue(played(S + "cat.mp3") && played(S + "apple.mp3"));
        LessonServer.Result r = result("photolesson");
        // The score is (6 - wrong) * 100 / 6 in integer division, e.g. wrong = 2 gives 400 / 6 =
        // 66.
        assertEquals("3 " + wrong + " " + (6 - wrong) * 100 / 6, r.lessonId() + " " + r.mistakes() + " " + r.score());
        closes(PhotolessonsActivity.class);
    }

    static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};
    static final int[] MARKS = {R.id.imagebutton1, R.id.imagebutton2, R.id.imagebutton3, R.id.imagebutton4};

    @Test
    public void wordQuizEarnsBadge() {
        // Every other module of lesson 3 is done, so this quiz finishes the lesson and earns badge 1.
        for (String module : new String[] {"photolesson", "cards", "dialog", "video"})
            account.results.add(new LessonServer.Result("3", module, "", 100, 10, 0));
        start().switchTo(WordsActivity.class, "3", "AB");
        View bar = view(WordsActivity.class, R.id.lerniProgressView);
        int width = 0;
        for (String[] w : new String[][] {{"cat", "kot"}, {"dog", "pies"}, {"house", "dom"}}) {
            TextView word = view(WordsActivity.class, R.id.textView1);
            Host.waitFor(w[0], () -> w[0].equals(word.getText().toString()));
            int right = -1, wrong = -1;
            // right ends at the button showing the translation, and wrong at the last button that
            // does not.
            for (int i = 0; i < 4; i++)
                if (w[1].equals(this.<Button>view(WordsActivity.class, BUTTONS[i]).getText().toString())) right = i;
                else wrong = i;
            // The wrong answer is tapped first, so it must show the bad mark; then the right one
            // shows the good mark.
            view(WordsActivity.class, BUTTONS[wrong]).performClick();
            ImageButton bad = view(WordsActivity.class, MARKS[wrong]);
            assertEquals(View.VISIBLE, bad.getVisibility());
            assertEquals(R.drawable.lerni_23b_bad, res(bad));
            view(WordsActivity.class, BUTTONS[right]).performClick();
            assertEquals(R.drawable.lerni_23b_good, res(view(WordsActivity.class, MARKS[right])));
            // After 10 ms the progress bar width must exceed its width after the previous word, so
            // it grows with every answer.
            Host.run(10);
            assertTrue("progress grows", bar.getLayoutParams().width > width);
            width = bar.getLayoutParams().width;
            Host.run(600);
        }
        LessonServer.Result r = result("words");
        // Three words with one wrong tap each give 3 mistakes and a score of 66.
        assertEquals("3 AB 66 3", r.lessonId() + " " + r.type() + " " + r.score() + " " + r.mistakes());
        Host.waitFor("badge screen", () -> Host.shown(a05) instanceof NewBadgeFragment);
        // The badge screen must still be on top a second later while the quiz screen is gone.
        Host.run(1000);
        assertTrue(Host.shown(a05) instanceof NewBadgeFragment);
        assertEquals(null, screen(WordsActivity.class));
    }

    @Test
    public void flashcards() {
        start().switchTo(FiszkiActivity.class, "3");
        // Four cards, three known and one not, give the score of 75 and 1 mistake checked below.
        boolean[] know = {true, false, true, true};
        String[][] cards = {{"cat", "kot"}, {"dog", "pies"}, {"house", "dom"}, {"to see", "widzieć"}};
        for (int i = 0; i < cards.length; i++) {
            String[] card = cards[i];
            TextView word = view(FiszkiActivity.class, R.id.textView1);
            Host.waitFor(card[0], () -> card[0].equals(word.getText().toString()));
            view(FiszkiActivity.class, R.id.fiszkiOdwrocButton).performClick();
            assertEquals(View.VISIBLE, view(FiszkiActivity.class, R.id.fiszkaOdwrocona).getVisibility());
            assertEquals(card[1], this.<TextView>view(FiszkiActivity.class, R.id.fiszkiSlowkoPol).getText().toString());
            // On the first card only, tapping the example view shows its sentence as a toast.
            if (i == 0) {
                view(FiszkiActivity.class, R.id.textView4).performClick();
                assertEquals("Kot jest czarny.", ShadowToast.getTextOfLatestToast());
            }
            view(FiszkiActivity.class, know[i] ? R.id.fiszkiZnamButton : R.id.fiszkiNieZnamButton).performClick();
            Host.run(500);
        }
        LessonServer.Result r = result("cards");
        assertEquals("3 75 1", r.lessonId() + " " + r.score() + " " + r.mistakes());
        closes(FiszkiActivity.class);
    }

    @Test
    public void spokenDialog() {
        start().switchTo(DialogActivity.class, "3");
        // Five rows: row 0 comes first, and rows 1 to 4 hold the four lines of the dialog.
        Host.waitFor("rows", () -> dialogRows() != null && dialogRows().getChildCount() == 5);
        a05.switchTo(TermsFragment.class); // another screen over the dialog, and back: the dialog starts again
        Host.run(100);
        a05.onBackPressed();
        Host.waitFor("rows again", () -> dialogRows() != null && dialogRows().getChildCount() == 5);
        ViewGroup rows = dialogRows();
        List<String> lines = new ArrayList<>();
        // Each row holds a text group at index 0 whose first child is the line's text.
        for (int i = 1; i < 5; i++) lines.add(((TextView) ((ViewGroup) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(Arrays.asList("Hello! How are you?", "I am fine, thank you.", "Is this your dog?", "Yes, it is."), lines);
        assertTrue("the other person opens", played(S + "d1.mp3"));
        // A wrong answer is toasted in lowercase after the a151 text and colours row 2 with the
        // bad colour.
        say(rows, 2, "Hello");
        assertEquals(a05.getString(R.string.a151) + " hello", ShadowToast.getTextOfLatestToast());
        assertEquals(a05.getResources().getColor(R.color.dialogBAD), ((ColorDrawable) rows.getChildAt(2).getBackground()).getColor());
        say(rows, 2, "I am fine thank you");
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        assertEquals(a05.getResources().getColor(R.color.dialogOK), ((ColorDrawable) rows.getChildAt(2).getBackground()).getColor());
        assertTrue("the next row plays", played(S + "d3.mp3"));
        // No dialog result is sent until the last row is answered.
        assertTrue(account.results.isEmpty());
        say(rows, 4, "yes it is");
        LessonServer.Result r = result("dialog");
        // One wrong attempt out of two rows gives a score of 100 with 1 mistake.
        assertEquals("3 100 1", r.lessonId() + " " + r.score() + " " + r.mistakes());
        closes(DialogActivity.class);
    }

    ViewGroup dialogRows() {
        DialogActivity d = screen(DialogActivity.class);
        // The rows are the first child of the dialog screen's root view, or null while the screen
        // is absent.
        return d == null ? null : (ViewGroup) ((ViewGroup) d.getView()).getChildAt(0);
    }

    /** Taps the row's mic and answers the speech-recognizer intent as the host does. */
    void say(ViewGroup rows, int row, String heard) {
        // The second child of a row holds its buttons; the one at index 1 is the microphone.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) rows.getChildAt(row)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        // The tap must start a speech-recognition activity for a result.
        Intent asked = shadowOf(a05).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // Answers that request with RESULT_OK and a list holding only the heard text.
        shadowOf(a05).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard))));
        Host.run(100);
    }

    @Test
    public void video() throws Exception {
        start().switchTo(VideoActivity.class, "3");
        VideoView video = view(VideoActivity.class, R.id.videoView1);
        // The loading overlay covers the video until the player reports it is prepared.
        Host.waitFor("video URL", () -> "https://lessons-a.example/video/a1.mp4".equals(shadowOf(video).getVideoURIString()));
        assertTrue(screen(LoadingScreenActivity.class) != null);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        Host.run(100);
        assertEquals(null, screen(LoadingScreenActivity.class));
        // Real time passes here, so the reported watching time is at least one second.
        Thread.sleep(1100); // watching
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        LessonServer.Result r = result("video");
        assertEquals("3 100", r.lessonId() + " " + r.score());
        // The time is checked within a range, at least 1 and under 60, since the exact value
        // depends on the run.
        assertTrue("watching time " + r.time(), r.time() >= 1 && r.time() < 60);
        closes(VideoActivity.class);
    }

    @Test
    public void exercisesWithoutConnectionSaySoAndClose() {
        start().switchTo(WordsActivity.class, "3", "AB");
        for (String[] w : new String[][] {{"cat", "kot"}, {"dog", "pies"}, {"house", "dom"}}) {
            TextView word = view(WordsActivity.class, R.id.textView1);
            Host.waitFor(w[0], () -> w[0].equals(word.getText().toString()));
            // Going offline before the last answer makes the posting of the result fail.
            if (w[0].equals("house")) KursyApplication.getInstance().address = Host.OFFLINE; // gone before the result
            for (int id : BUTTONS)
                if (w[1].equals(this.<Button>view(WordsActivity.class, id).getText().toString())) view(WordsActivity.class, id).performClick();
            Host.run(600);
        }
        closedWithConnectionError(WordsActivity.class);
        KursyApplication.getInstance().address = Host.OFFLINE;
        // Offline before the screen opens, so the loading of its word list fails instead.
        a05.switchTo(WordsActivity.class, "3", "AB"); // the word list
        closedWithConnectionError(WordsActivity.class);
        KursyApplication.getInstance().address = Host.OFFLINE;
        a05.switchTo(VideoActivity.class, "3");
        closedWithConnectionError(VideoActivity.class);
    }

    /** The screen says the connection failed; OK closes it (the connection is back for the screen below). */
    void closedWithConnectionError(Class<? extends Fragment> c) {
        Host.connectionError().performClick();
        Host.run(100);
        assertEquals(null, screen(c));
        Host.waitFor("no overlay", () -> screen(LoadingScreenActivity.class) == null);
    }

    String header() {
        return ((TextView) a05.findViewById(R.id.headerText)).getText().toString();
    }

    @Test
    public void quizzesMenu() {
        start().findViewById(R.id.lerni_05_arrow_left).performClick();
        Host.run(400);
        a05.findViewById(R.id.myAccountQuizzes).performClick();
        // Each tile row holds the tile id, the screen class it opens, the header string id it
        // sets, and the first word shown, or null where not checked.
        Object[][] tiles = {{R.id.rl1, WordsActivity.class, R.string.lerni_57, "cat"}, {R.id.rl2, WordsActivity.class, R.string.lerni_57, "kot"},
                {R.id.rl3, WordsActivity.class, R.string.lerni_84, a05.getString(R.string.lerni_87)},
                {R.id.rl4, MemoryActivity.class, R.string.lerni_85, null}, {R.id.rl5, Memory2Activity.class, R.string.lerni_86, null},
                {R.id.Button01, Premium2Fragment.class, null, null}};
        a05.findViewById(R.id.lerni_05_arrow_left).performClick(); // the first tile is tapped with the menu open
        Host.run(400);
        for (Object[] t : tiles) {
            // The cast is unchecked; every second entry of the rows above is a Fragment class.
            Class<? extends Fragment> c = (Class<? extends Fragment>) t[1];
            View tile = view(QuizyFragment.class, (Integer) t[0]);
            // Tiles get their click listeners only once bound, and the memory tiles only after the
            // premium check returns.
            Host.waitFor("tile bound (memory tiles: after ispremium)", tile::hasOnClickListeners);
            tile.performClick();
            Host.waitFor(c.getSimpleName(), () -> screen(c) != null && screen(LoadingScreenActivity.class) == null);
            if (t[2] != null) assertEquals(a05.getString((Integer) t[2]), header());
            if (t[3] != null) assertEquals(t[3], this.<TextView>view(c, R.id.textView1).getText().toString());
            // A tip shown over the quiz is closed first, so going back leaves the quiz itself.
            if (screen(TutorialFragment.class) != null) view(TutorialFragment.class, R.id.button1).performClick();
            Host.run(100);
            a05.onBackPressed();
            Host.waitFor("back to quizzes", () -> screen(c) == null && screen(QuizyFragment.class) != null);
        }
    }

    /** Opens every tile once (two at a time), then matches the pairs left: a wrong pair is turned back, a pair is removed. */
    void memory(Class<? extends Fragment> game, String type) {
        // The result of this game is the first news since lesson 3 was finished: it earns badge 1.
        for (String module : new String[] {"photolesson", "words", "cards", "dialog", "video"})
            account.results.add(new LessonServer.Result("3", module, "", 100, 10, 0));
        // No lesson id is passed, so the result below reports "null" as its lesson id.
        start().switchTo(game, null, type);
        // Tile 12 is the last of the board, so waiting on it waits for the whole board to be
        // bound.
        View last = tile(game, "block", 12);
        Host.waitFor("board", () -> last.hasOnClickListeners() && screen(LoadingScreenActivity.class) == null);
        Button popup = view(game, R.id.button1);
        Map<Integer, String> words = new HashMap<>();
        List<Integer> order = new ArrayList<>();
        int wrongPairs = 0;
        // order holds the tile numbers 1 to 12 still on the board.
        for (int n = 1; n <= 12; n++) order.add(n);
        for (int round = 0; round < 2; round++) {
            // Round 0 opens adjacent tiles two at a time, e.g. 1 and 2, then 3 and 4; round 1 taps
            // only those adjacent pairs whose recorded words match.
            for (int k = 0; k + 1 < order.size(); k += 2) {
                int a = order.get(k), b = order.get(k + 1);
                if (round == 1 && !words.get(a).equals(words.get(b))) continue;
                for (int n : new int[] {a, b}) {
                    tile(game, "block", n).performClick();
                    assertEquals(View.VISIBLE, view(game, R.id.textLinearLayoutWrapper).getVisibility());
                    // The popup shows the tapped tile's word, which is kept to match tiles later.
                    words.put(n, popup.getText().toString());
                    ImageButton face = tile(game, "imagebutton", n);
                    // A tile shows either a picture, awaited until loaded, or a sound icon as its
                    // background.
                    if (face.getVisibility() == View.VISIBLE)
                        Host.waitFor("picture", () -> face.getDrawable() instanceof BitmapDrawable);
                    else assertEquals(R.drawable.sound, shadowOf(face.getBackground()).getCreatedFromResId());
                }
                // Closing the popup settles the pair: a match hides both faces, a mismatch turns
                // them back to the logo.
                popup.performClick();
                boolean pair = words.get(a).equals(words.get(b));
                if (!pair) wrongPairs++;
                for (int n : new int[] {a, b}) {
                    ImageButton face = tile(game, "imagebutton", n);
                    assertEquals(pair ? View.GONE : View.VISIBLE, face.getVisibility());
                    if (!pair) assertEquals(R.drawable.lerni_25_logo, res(face));
                }
                // A matched pair leaves the board, and stepping k back by 2 makes the next pass
                // check the tiles that moved into these places.
                if (pair) order.subList(k, k + 2).clear();
                if (pair) k -= 2;
            }
            // Sorting by word puts matching tiles next to each other, so round 1 can clear every
            // pair left.
            if (round == 0) order.sort((x, y) -> words.get(x).compareTo(words.get(y)));
        }
        assertTrue(order.isEmpty());
        assertTrue(played(S + "cat.mp3") && played(S + "apple.mp3"));
        LessonServer.Result r = result("memory");
        // Only wrong pairs from round 0 count as mistakes; round 1 taps matches only.
        assertEquals("null " + type + " 100 " + wrongPairs, r.lessonId() + " " + r.type() + " " + r.score() + " " + r.mistakes());
        Host.waitFor("badge screen", () -> Host.shown(a05) instanceof NewBadgeFragment);
        Host.run(1000);
        assertTrue(Host.shown(a05) instanceof NewBadgeFragment);
        assertEquals(null, screen(game));
    }

    <T extends View> T tile(Class<? extends Fragment> game, String name, int n) {
        // Tile views are found by name, e.g. "block" and 7 resolve to the id block7.
        return view(game, a05.getResources().getIdentifier(name + n, "id", a05.getPackageName()));
    }

    @Test
    public void pictureMemory() {
        memory(MemoryActivity.class, "AB");
    }

    @Test
    public void pictureAndSoundMemory() {
        memory(Memory2Activity.class, "BA");
    }

    @Test
    public void tutorialOverlays() {
        // "3" over the flashcards until its OK; "don't show again" keeps it away next time.
        start().switchTo(FiszkiActivity.class, "3");
        Host.waitFor("tutorial 3", () -> screen(TutorialFragment.class) != null);
        // Ticking the box before OK stops this tip from being shown when the flashcards open
        // again.
        view(TutorialFragment.class, R.id.checkBox1).performClick();
        view(TutorialFragment.class, R.id.button1).performClick();
        Host.run(100);
        assertEquals(null, screen(TutorialFragment.class));
        TextView word = view(FiszkiActivity.class, R.id.textView1);
        Host.waitFor("first card", () -> "cat".equals(word.getText().toString()));
        a05.onBackPressed();
        a05.switchTo(FiszkiActivity.class, "3");
        view(FiszkiActivity.class, R.id.textView1);
        Host.run(100);
        assertEquals(null, screen(TutorialFragment.class));
        // "4" over the listening quiz holds back the first word's sound until its OK; the next words play.
        a05.switchTo(WordsActivity.class, "3", "H");
        Host.waitFor("tutorial 4", () -> screen(TutorialFragment.class) != null && screen(LoadingScreenActivity.class) == null);
        // The first word's sound is held back while the tip is shown and plays once it is
        // confirmed.
        assertFalse(played(S + "car.mp3"));
        view(TutorialFragment.class, R.id.button1).performClick();
        Host.run(100);
        assertTrue(played(S + "car.mp3") && screen(TutorialFragment.class) == null);
        for (int id : BUTTONS)
            if ("car".equals(this.<Button>view(WordsActivity.class, id).getText().toString())) view(WordsActivity.class, id).performClick();
        Host.run(600);
        assertTrue(played(S + "tree.mp3"));
        // "5" over the video goes when tapped.
        a05.switchTo(VideoActivity.class, "3");
        Host.waitFor("tutorial 5", () -> screen(TutorialFragment.class) != null);
        // This tip closes on a tap anywhere on its view rather than on a button.
        screen(TutorialFragment.class).getView().performClick();
        Host.run(100);
        assertEquals(null, screen(TutorialFragment.class));
        // "6" over a locked lesson leads to unlocking.
        a05.switchTo(ChooseLessonFragment.class, "1", "A1");
        ViewGroup grid = view(ChooseLessonFragment.class, R.id.lerniGridLayout);
        // Level A1 lists two lessons; the second is locked and raises tip "6".
        Host.waitFor("lessons", () -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();
        Host.waitFor("tutorial 6", () -> screen(TutorialFragment.class) != null);
        view(TutorialFragment.class, R.id.unblockButton).performClick();
        Host.waitFor("unlock screen", () -> screen(A21_unblock_fragment.class) != null && screen(TutorialFragment.class) == null);
    }
}
