/*
 * Walks the app's screens under Robolectric, starting from the launcher intent and moving on the
 * way a user taps. open() is the link between screens: it takes the intent the current activity
 * last started, asserts its target class and builds that activity from the same intent. The main
 * looper is idled after taps and waits so that timers, dialogs, menus and list binding run before
 * the asserts. Some tests carry state across screens: favourites marked in the details screen
 * appear in the favourites list, and the sound setting changed in settings reaches a quiz built
 * later.
 */
package ru.brivoRio;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.model.quiz.AnswerRecord;
import app.core.util.Navigator;

import ru.brivoRio.activity.AboutDevActivity;
import ru.brivoRio.activity.ActivityVoprosj;
import ru.brivoRio.activity.DetailsActivity;
import ru.brivoRio.activity.FavoriteListActivity;
import ru.brivoRio.activity.QuizActivityIj71;
import ru.brivoRio.activity.SearchActivity;
import ru.brivoRio.activity.SettingsActivity;
import ru.brivoRio.activity.SplashActivity;
import ru.brivoRio.activityPeriod.*;
import ru.brivoRio.activityPojar.*;
import ru.brivoRio.activityTthoruj.*;
import ru.brivoRio.activutyTb.QuizActivityTb1;
import ru.brivoRio.activutyTb.QuizActivityTb2;
import ru.brivoRio.activutyTb.TbActivity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's screens joined as a user reaches them: from the splash to the main screen, its drawer and buttons, the
 * section menus, the score card, search, reading, favourites, settings and about.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Asserts that from has just started cls, and starts that intent as the system would. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so each call sees the next one started; the
        // peek calls elsewhere leave it in place.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " opened no screen", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume, so its views are ready.
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** The launcher activity, started as the home screen starts it. */
    private static SplashActivity splash() {
        // Asks the package manager for the launch intent, which also proves the splash is the
        // declared launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.brivoRio");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    private static ActivityVoprosj mainScreen() {
        SplashActivity splash = splash();
        // 3500 ms covers the splash timer and its rotation; the splash test shows nothing is
        // opened by 2499 ms.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        return open(splash, ActivityVoprosj.class).get();
    }

    private static <T extends Activity> T drawer(ActivityVoprosj main, int itemId, Class<T> cls) {
        // Calls the drawer's listener directly with the menu item rather than tapping inside the
        // drawer.
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(itemId));
        return open(main, cls).get();
    }

    private static RecyclerView list(Activity a) {
        // Idles first so the list has been filled before it is read.
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.rvContent);
    }

    /** The row at position, scrolled onto the screen. */
    private static View row(Activity a, int position) {
        RecyclerView rv = list(a);
        // Scrolling binds the row first; a row off the screen would have no holder and the lookup
        // would return null.
        rv.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rows(Activity a) {
        List<String> texts = new ArrayList<>();
        // Scrolls to each position in turn and reads its tvItem text.
        for (int i = 0; i < list(a).getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(a, i).findViewById(R.id.tvItem)).getText().toString());
        }
        return texts;
    }

    private static DetailsActivity tapRow(Activity a, int position) {
        // A row tap must open the details screen, which open() asserts.
        row(a, position).performClick();
        return open(a, DetailsActivity.class).get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String html(String s) {
        // Renders HTML the way the screens show text, so asset strings compare with the views.
        return Html.fromHtml(s).toString();
    }

    @Test
    public void splashOpensMainScreenAfterTimerAndRotation() {
        SplashActivity splash = splash();
        // At 2499 ms nothing has been opened and the progress bar still shows.
        ShadowLooper.idleMainLooper(2499, TimeUnit.MILLISECONDS);
        assertNull("opened before the timer ran", shadowOf(splash).peekNextStartedActivity());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        // One task at a time, so the clock shows when the screen is opened: not before the rotation has run.
        long timerRan = 0;
        // Runs one looper task at a time, at most 500, until a screen is started, and notes the
        // clock when the progress bar first turns GONE.
        for (int i = 0; i < 500 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (timerRan == 0 && splash.findViewById(R.id.progressBar).getVisibility() == View.GONE) {
                timerRan = SystemClock.uptimeMillis();
            }
        }
        open(splash, ActivityVoprosj.class);
        assertTrue(timerRan > 0);
        // The screen opens at least one rotate animation length after the bar is hidden.
        assertTrue(SystemClock.uptimeMillis() - timerRan
                >= AnimationUtils.loadAnimation(splash, R.anim.rotate).getDuration());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenDrawerAndButtonsOpenTheirScreens() {
        ActivityVoprosj main = mainScreen();
        Menu menu = main.getNavigationView().getMenu();
        int[] items = {R.id.voprosj, R.id.action_period, R.id.action_pojar, R.id.action_tthor, R.id.action_pamytki,
                R.id.action_pamytki2, R.id.action_pr387, R.id.action_fzbezop, R.id.action_fztek, R.id.action_tk,
                R.id.action_fav, R.id.action_settings, R.id.action_about_dev};
        Class<?>[] screens = {ActivityVoprosj.class, PeriodActivity.class, PojarActivity.class,
                ActivityTthOruj.class, ActivityFzvedom.class, ActivityFzorujie.class, ActivityPrikaz387.class,
                ActivityFZbezop.class, ActivityTek.class, ActivityTk.class, FavoriteListActivity.class,
                SettingsActivity.class, AboutDevActivity.class};
        // The drawer must have exactly these entries, so a new item fails here until it is added
        // to both arrays.
        assertEquals("drawer entries", items.length, menu.size());
        // items and screens are parallel arrays; the first item reopens the main screen itself.
        for (int i = 0; i < items.length; i++) {
            main.onNavigationItemSelected(menu.findItem(items[i]));
            open(main, screens[i].asSubclass(Activity.class));
        }
        int[] buttons = {R.id.btn_period, R.id.btn_pojar, R.id.btn_tb, R.id.btn_ij71, R.id.btn_search};
        Class<?>[] sections = {PeriodActivity.class, PojarActivity.class, TbActivity.class,
                QuizActivityIj71.class, SearchActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            open(main, sections[i].asSubclass(Activity.class));
        }
        // None of the drawer items or buttons closes the main screen.
        assertFalse(main.isFinishing());
    }

    @Test
    public void backOnMainScreenAsksAndOnlyYesExits() {
        ActivityVoprosj main = mainScreen();
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        // Declining must keep the screen; only the accepted dialog finishes it.
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    private static void checkMenu(ActivityVoprosj main, int mainButton, Class<? extends Activity> menuClass,
                                  int[] buttons, Class<?>... quizzes) {
        main.findViewById(mainButton).performClick();
        // Peeks so the intent stays for open() and can start a fresh menu for every button.
        Intent menuIntent = shadowOf(main).peekNextStartedActivity();
        open(main, menuClass);
        for (int i = 0; i < buttons.length; i++) {
            // Each quiz tap finishes the menu, as asserted below, so every button gets a new menu
            // built from the same intent; buttons and quizzes are matched by position.
            Activity menu = Robolectric.buildActivity(menuClass, menuIntent).setup().get();
            menu.findViewById(buttons[i]).performClick();
            open(menu, quizzes[i].asSubclass(Activity.class));
            assertTrue(menu.isFinishing());
        }
    }

    @Test
    public void sectionMenusOpenEachOfTheirQuizzes() {
        ActivityVoprosj main = mainScreen();
        checkMenu(main, R.id.btn_period, PeriodActivity.class,
                new int[]{R.id.button, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
                        R.id.button7, R.id.button8},
                QuizActivityKoap.class, QuizActivityMed.class, QuizActivitySpec.class, QuizActivityOgne.class,
                QuizActivityFzor.class, QuizActivityUkrf.class, QuizActivityVoh.class, QuizActivityExam.class);
        checkMenu(main, R.id.btn_pojar, PojarActivity.class,
                new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
                        R.id.button7, R.id.button8},
                QuizActivityBilet1.class, QuizActivityBilet2.class, QuizActivityBilet3.class,
                QuizActivityBilet4.class, QuizActivityBilet5.class, QuizActivityBilet6.class,
                QuizActivityBilet7.class, QuizActivityBilet8.class);
        checkMenu(main, R.id.btn_tb, TbActivity.class, new int[]{R.id.button1, R.id.button2},
                QuizActivityTb1.class, QuizActivityTb2.class);
    }

    /** The score card as a quiz opens it at the end of a round, with three records. */
    private static ScoreCardActivity scoreCard(int score, int wrong, int skip) {
        // A real quiz is the starting screen, so the card is reached through Navigator as a round
        // ends; the records hold one right, one wrong and one skipped answer.
        Activity quiz = Robolectric.buildActivity(QuizActivityKoap.class).setup().get();
        ArrayList<AnswerRecord> records = new ArrayList<>();
        records.add(new AnswerRecord("Q1", "A", "A", true, false));
        records.add(new AnswerRecord("Q2", "B", "A", false, false));
        records.add(new AnswerRecord("Q3", "", "A", false, true));
        Navigator.getInstance().openScoreCard(quiz, ScoreCardActivity.class, score, wrong, skip, records, true);
        return open(quiz, ScoreCardActivity.class).get();
    }

    @Test
    public void scoreCardShowsCountsGreetingForTheShareRightAndRecords() {
        // low, middle and high: 4 of 10 (the skipped count in the total), 5 of 10, 8 of 10
        int[][] cases = {{4, 3, 3, R.string.greeting_text1}, {5, 5, 0, R.string.greeting_text2},
                {8, 1, 1, R.string.greeting_text3}};
        // Each case gives score, wrong, skip and the greeting string expected for that share
        // right.
        for (int[] c : cases) {
            ScoreCardActivity card = scoreCard(c[0], c[1], c[2]);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], text(card, R.id.txt_score) + "/"
                    + text(card, R.id.txt_wrong) + "/" + text(card, R.id.txt_skip));
            // The greeting string may hold HTML, so it is compared rendered.
            assertEquals(html(card.getString(c[3])), text(card, R.id.greeting_text));
            // The list shows the three records whatever the counts say.
            assertEquals(3, list(card).getAdapter().getItemCount());
        }
    }

    @Test
    public void scoreCardSharesTheScoreAndLeavesForThePeriodMenu() {
        ScoreCardActivity card = scoreCard(7, 2, 1);
        card.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(card).getNextStartedActivity();
        // Sharing goes through a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text starts with sharing_text formatted with the score 7.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(card.getString(R.string.sharing_text, 7)));
        // Sharing leaves the card open.
        assertFalse(card.isFinishing());

        // Play again, back and up each leave for the period menu and finish the card; each uses a
        // fresh card because the one before has finished.
        card.findViewById(R.id.btn_play_again).performClick();
        open(card, PeriodActivity.class);
        assertTrue(card.isFinishing());
        ScoreCardActivity back = scoreCard(7, 2, 1);
        back.onBackPressed();
        open(back, PeriodActivity.class);
        assertTrue(back.isFinishing());
        ScoreCardActivity up = scoreCard(7, 2, 1);
        shadowOf(up).clickMenuItem(android.R.id.home);
        open(up, PeriodActivity.class);
        assertTrue(up.isFinishing());
    }

    /** The toolbar's action menu, as the support action bar fills it. */
    private static Menu toolbarMenu(Activity a) {
        // Idles so the support action bar has filled the toolbar's menu.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static SearchActivity query(SearchActivity search, String word) {
        SearchView view = (SearchView) toolbarMenu(search).findItem(R.id.action_search)
                .getActionView();
        // Passing true submits the query, which runs the search.
        view.setQuery(word, true);
        ShadowLooper.idleMainLooper();
        return search;
    }

    @Test
    public void searchListsTheHitsOfAWord() {
        ActivityVoprosj main = mainScreen();
        main.findViewById(R.id.btn_search).performClick();
        // The query is in upper case and every hit must hold it in lower case, so matching ignores
        // case.
        SearchActivity search = query(open(main, SearchActivity.class).get(), "ОРУЖИЕ");
        assertTrue(list(search).getAdapter().getItemCount() > 1);
        for (String row : rows(search)) {
            assertTrue(row, row.toLowerCase().contains("оружие"));
        }
        assertEquals(View.GONE, search.findViewById(R.id.noDataView).getVisibility());
    }

    @Test
    public void searchHitOpensItsTextAndAWordWithoutHitsListsNone() {
        ActivityVoprosj main = mainScreen();
        main.findViewById(R.id.btn_search).performClick();
        SearchActivity search = query(open(main, SearchActivity.class).get(), "Макарова");
        // This word matches exactly one entry, and the details screen opened from it shows that
        // row's text.
        assertEquals(1, rows(search).size());
        assertTrue(rows(search).get(0).contains("Макарова"));
        assertEquals(rows(search).get(0), text(tapRow(search, 0), R.id.details_text));

        // A word with no hits shows the empty view and leaves no item and no row view from the
        // previous search.
        query(search, "несуществующееслово");
        assertEquals(View.VISIBLE, search.findViewById(R.id.noDataView).getVisibility());
        assertEquals(0, list(search).getAdapter().getItemCount());
        assertEquals("hits still shown", 0, list(search).getChildCount());
    }

    @Test
    public void readingScreenListsItsFileAndOpensAnEntry() throws Exception {
        ActivityTthOruj reading = drawer(mainScreen(), R.id.action_tthor, ActivityTthOruj.class);
        List<String> entries = new ArrayList<>();
        // The test reads tthor.json itself; every string in each item's content array is one row,
        // flattened in file order.
        try (InputStream in = reading.getAssets().open("json/content/tthor.json")) {
            JSONArray items = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONArray content = items.getJSONObject(i).getJSONArray("content");
                for (int j = 0; j < content.length(); j++) {
                    entries.add(content.getString(j));
                }
            }
        }
        assertEquals(entries.size(), list(reading).getAdapter().getItemCount());
        // Row 1 opens its entry, shown rendered as HTML.
        assertEquals(html(entries.get(1)), text(tapRow(reading, 1), R.id.details_text));
    }

    private static void toggleFavourite(DetailsActivity details) {
        // Calls the handler directly with the favourite item from the toolbar's menu.
        details.onOptionsItemSelected(toolbarMenu(details).findItem(R.id.action_favorite));
    }

    @Test
    public void favouriteMarkedInDetailsIsListedUntilUnmarked() {
        ActivityVoprosj main = mainScreen();
        DetailsActivity details = tapRow(drawer(main, R.id.action_tthor, ActivityTthOruj.class), 0);
        String text = text(details, R.id.details_text);
        toggleFavourite(details);
        // Once marked, the item's title offers removal.
        assertEquals(details.getString(R.string.details_fav_remove),
                toolbarMenu(details).findItem(R.id.action_favorite).getTitle().toString());

        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.action_fav));
        ActivityController<FavoriteListActivity> favourites = open(main, FavoriteListActivity.class);
        // The entry marked in the details screen is the only favourite listed.
        assertEquals(Collections.singletonList(text), rows(favourites.get()));
        assertEquals(View.GONE, favourites.get().findViewById(R.id.noDataView).getVisibility());

        // Unmarking in the details opened from the list, then pause and resume, reloads the list
        // as empty with the empty view shown.
        toggleFavourite(tapRow(favourites.get(), 0));
        favourites.pause().resume();
        assertEquals(0, list(favourites.get()).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, favourites.get().findViewById(R.id.noDataView).getVisibility());
    }

    private static CheckBoxPreference soundPreference(SettingsActivity settings) {
        ShadowLooper.idleMainLooper();
        // Settings hosts a framework PreferenceFragment in R.id.content; the checkbox has the key
        // "sound".
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.content);
        return (CheckBoxPreference) fragment.findPreference("sound");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void soundSwitchedOffInSettingsSilencesTheQuizAndItsSpeakerTurnsItBackOn() throws Exception {
        ActivityVoprosj main = mainScreen();
        CheckBoxPreference sound = soundPreference(drawer(main, R.id.action_settings, SettingsActivity.class));
        assertTrue(sound.isChecked());
        // Switching the checkbox off here must reach the quiz that is built next.
        sound.setChecked(false);

        main.findViewById(R.id.btn_ij71).performClick();
        QuizActivityIj71 quiz = open(main, QuizActivityIj71.class).get();
        ImageButton speaker = quiz.findViewById(R.id.btn_speaker);
        // The speaker shows its off icon when the quiz opens with sound off.
        assertEquals(R.drawable.ic_speaker_not, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        ShadowLooper.idleMainLooper();
        ((RecyclerView) quiz.findViewById(R.id.rvQuiz)).getChildAt(0).performClick();
        // Reads the quiz's soundManager and then its private soundPool.
        SoundPool pool = (SoundPool) field(field(quiz, "soundManager"), "soundPool");
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.sound_correct));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.sound_wrong));

        // The speaker turns sound back on and writes it to the setting, so a new settings screen
        // shows the checkbox checked.
        speaker.performClick();
        assertEquals(R.drawable.ic_speaker, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        assertTrue(soundPreference(drawer(main, R.id.action_settings, SettingsActivity.class)).isChecked());
    }

    @Test
    public void aboutScreenShowsItsText() {
        AboutDevActivity about = drawer(mainScreen(), R.id.action_about_dev, AboutDevActivity.class);
        // The about text must not be blank.
        assertFalse(text(about, R.id.about_text).trim().isEmpty());
    }
}
