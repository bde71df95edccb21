/*
 * Drives every quiz screen under Robolectric, one run per row of quizzes(), and plays it through
 * as a user would. start() loads the row's question files from the app's assets into key, builds
 * the quiz activity and idles the main looper. The helpers then read the shown question, find its
 * correct row through key, tap rows, press Next and answer the latest dialog, idling the looper
 * after each step so posted work runs before the asserts. Reflection reaches private state, so the
 * field names soundPool and correctAnswer and a SoundPlayer field on the quiz class chain must
 * exist for these tests to run.
 */
package ru.brivoRio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.core.model.quiz.AnswerRecord;
import app.core.model.quiz.Question;
import app.core.util.SoundPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.brivoRio.activity.ActivityVoprosj;
import ru.brivoRio.activity.QuizActivityIj71;
import ru.brivoRio.activity.ScoreCardActivityIj71;
import ru.brivoRio.activityPeriod.PeriodActivity;
import ru.brivoRio.activityPeriod.QuizActivityExam;
import ru.brivoRio.activityPeriod.QuizActivityFzor;
import ru.brivoRio.activityPeriod.QuizActivityKoap;
import ru.brivoRio.activityPeriod.QuizActivityMed;
import ru.brivoRio.activityPeriod.QuizActivityOgne;
import ru.brivoRio.activityPeriod.QuizActivitySpec;
import ru.brivoRio.activityPeriod.QuizActivityUkrf;
import ru.brivoRio.activityPeriod.QuizActivityVoh;
import ru.brivoRio.activityPeriod.ScoreCardActivity;
import ru.brivoRio.activityPojar.PojarActivity;
import ru.brivoRio.activityPojar.QuizActivityBilet1;
import ru.brivoRio.activityPojar.QuizActivityBilet2;
import ru.brivoRio.activityPojar.QuizActivityBilet3;
import ru.brivoRio.activityPojar.QuizActivityBilet4;
import ru.brivoRio.activityPojar.QuizActivityBilet5;
import ru.brivoRio.activityPojar.QuizActivityBilet6;
import ru.brivoRio.activityPojar.QuizActivityBilet7;
import ru.brivoRio.activityPojar.QuizActivityBilet8;
import ru.brivoRio.activityPojar.ScoreCardActivityPojar;
import ru.brivoRio.activutyTb.QuizActivityTb1;
import ru.brivoRio.activutyTb.QuizActivityTb2;
import ru.brivoRio.activutyTb.ScoreCardActivityTb;
import ru.brivoRio.activutyTb.TbActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A run through every quiz screen, as a player takes it: answers, skips, lives, the reward ad, the close dialog and
 * the score card.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class QuizTest {

    /**
     * The exam draws on these five files together, so key holds all their questions and question()
     * accepts any of them; the tests take the exam's length as a fixed 10.
     */
    private static final String[] EXAM = {"koap", "fzor", "med", "spec", "ukrf"};

    @Parameters(name = "{0}")
    public static List<Object[]> quizzes() {
        // Each row gives, in order, the quiz class, the names of its question files (read as
        // json/quiz/question_<name>.json), the life icons shown at the start, the menu it returns
        // to and the score card it opens; "{0}" names each run by its class.
        return Arrays.asList(new Object[][]{
                {QuizActivityIj71.class, new String[]{"71"}, 3, ActivityVoprosj.class, ScoreCardActivityIj71.class},
                {QuizActivityKoap.class, new String[]{"koap"}, 3, PeriodActivity.class, ScoreCardActivity.class},
                {QuizActivityMed.class, new String[]{"med"}, 3, PeriodActivity.class, ScoreCardActivity.class},
                {QuizActivitySpec.class, new String[]{"spec"}, 3, PeriodActivity.class, ScoreCardActivity.class},
                {QuizActivityOgne.class, new String[]{"ogne"}, 3, PeriodActivity.class, ScoreCardActivity.class},
                {QuizActivityFzor.class, new String[]{"fzor"}, 3, PeriodActivity.class, ScoreCardActivity.class},
                {QuizActivityUkrf.class, new String[]{"ukrf"}, 3, PeriodActivity.class, ScoreCardActivity.class},
                {QuizActivityVoh.class, new String[]{"voh"}, 3, PeriodActivity.class, ScoreCardActivity.class},
                {QuizActivityExam.class, EXAM, 2, PeriodActivity.class, ScoreCardActivity.class},
                {QuizActivityBilet1.class, new String[]{"b1"}, 2, PojarActivity.class, ScoreCardActivityPojar.class},
                {QuizActivityBilet2.class, new String[]{"b2"}, 2, PojarActivity.class, ScoreCardActivityPojar.class},
                {QuizActivityBilet3.class, new String[]{"b3"}, 2, PojarActivity.class, ScoreCardActivityPojar.class},
                {QuizActivityBilet4.class, new String[]{"b4"}, 2, PojarActivity.class, ScoreCardActivityPojar.class},
                {QuizActivityBilet5.class, new String[]{"b5"}, 2, PojarActivity.class, ScoreCardActivityPojar.class},
                {QuizActivityBilet6.class, new String[]{"b6"}, 2, PojarActivity.class, ScoreCardActivityPojar.class},
                {QuizActivityBilet7.class, new String[]{"b7"}, 2, PojarActivity.class, ScoreCardActivityPojar.class},
                {QuizActivityBilet8.class, new String[]{"b8"}, 2, PojarActivity.class, ScoreCardActivityPojar.class},
                // The safety quizzes' layout has no life icons: their lives (202, 213) never run out here.
                {QuizActivityTb1.class, new String[]{"tb1"}, 0, TbActivity.class, ScoreCardActivityTb.class},
                {QuizActivityTb2.class, new String[]{"tb2"}, 0, TbActivity.class, ScoreCardActivityTb.class},
        });
    }

    private final Class<? extends AppCompatActivity> quiz;
    private final String[] files;
    /**
     * Both the life icons visible at the start and the number of wrong answers that use them all
     * up in startAndLoseAllLives.
     */
    private final int lives;
    private final Class<?> menu;
    private final Class<?> scoreCard;
    /** Question text to its answers, the correct one first. */
    private final Map<String, List<String>> key = new HashMap<>();
    /**
     * Replaced on every start(), and every helper reads the current one, so after a second start()
     * the earlier screen is no longer checked.
     */
    private AppCompatActivity activity;

    public QuizTest(Class<? extends AppCompatActivity> quiz, String[] files, int lives, Class<?> menu,
                    Class<?> scoreCard) {
        this.quiz = quiz;
        this.files = files;
        this.lives = lives;
        this.menu = menu;
        this.scoreCard = scoreCard;
    }

    @Test
    public void answersSkipsAndLastQuestionOpenScoreCard() throws Exception {
        start();
        // Every quiz except the exam asks each question in its file, so the count of distinct
        // texts in key is its length; two questions with the same text would merge and make this
        // too small.
        int total = quiz == QuizActivityExam.class ? 10 : key.size();
        assertEquals(title(1, total), text(R.id.tvQuestionTitle));
        int upAndHome = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME;
        // The mask keeps only these two bits, so other display options the screen sets do not
        // affect the check.
        assertEquals(upAndHome, activity.getSupportActionBar().getDisplayOptions() & upAndHome);

        // 1: right answer, green, counted.
        String first = question();
        tap(correct());
        assertEquals(R.drawable.rectangle_quiz_green_normal, background(correct()));
        // The next-question sound is still unplayed because Next has not been pressed yet.
        assertTrue(played(R.raw.sound_correct) && !played(R.raw.sound_wrong) && !played(R.raw.sound_next));
        next();
        assertTrue(played(R.raw.sound_next));
        assertEquals(title(2, total), text(R.id.tvQuestionTitle));

        // 2: wrong answer, red, the right one shown green, one life lost.
        String second = question();
        // Any row but the correct one: row 0, unless 0 is correct, then row 1, so every question
        // needs at least two answers.
        int wrongRow = correct() == 0 ? 1 : 0;
        tap(wrongRow);
        assertEquals(R.drawable.rectangle_quiz_red_normal, background(wrongRow));
        assertEquals(R.drawable.rectangle_quiz_green_normal, background(correct()));
        // Clamped at zero so the quizzes with no life icons expect 0 rather than -1.
        assertEquals(Math.max(lives - 1, 0), livesShown());
        assertTrue(played(R.raw.sound_wrong));
        next();

        // 3: Next with no answer asks to skip; "yes" skips.
        String third = question();
        // With no answer chosen, Next shows a dialog instead of moving on; answering yes skips the
        // question, so the title jumps from 3 to 4.
        next();
        answerDialog(true);
        assertEquals(title(4, total), text(R.id.tvQuestionTitle));

        // Next on the last question opens the score card instead of a further question.
        for (int n = 4; n <= total; n++) {
            tap(correct());
            next();
        }
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(scoreCard.getName(), card.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Only question 2 (wrong) and question 3 (skipped) miss, so for 10 questions the score is
        // 8.
        assertEquals(total - 2, card.getIntExtra("score", -1));
        assertEquals(1, card.getIntExtra("wrong_ans", -1));
        assertEquals(1, card.getIntExtra("skip", -1));
        ArrayList<AnswerRecord> records = card.getParcelableArrayListExtra("item");
        assertEquals(total, records.size());
        assertRecord(records.get(0), first, key.get(first).get(0), true, false);
        // key keeps the correct text at 0 and the shown answers from 1, so the text in shown row
        // wrongRow sits at wrongRow + 1.
        assertRecord(records.get(1), second, key.get(second).get(wrongRow + 1), false, false);
        assertRecord(records.get(2), third, activity.getString(R.string.skipped_text), false, true);
        // Building the card from the captured intent checks that it shows the score it was passed.
        Activity shown = Robolectric.buildActivity(scoreCard.asSubclass(Activity.class), card).setup().get();
        assertEquals(String.valueOf(total - 2), ((TextView) shown.findViewById(R.id.txt_score)).getText().toString());
    }

    @Test
    public void backAsksToCloseAndYesReturnsToMenu() throws Exception {
        start();
        // The first close dialog is declined and the quiz must stay open; only the second,
        // accepted, leaves for the menu.
        activity.onBackPressed();
        answerDialog(false);
        assertNotNull(activity.findViewById(R.id.tvQuestionTitle));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answerDialog(true);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(menu.getName(), back.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outOfLivesOffersTheAdThatRestoresThem() throws Exception {
        if (lives == 0) {
            return; // the safety quizzes' lives outlast their questions
        }
        // This leaves the reward dialog showing, which the helper asserts.
        startAndLoseAllLives();
        String asked = question();
        // Accepting the ad gives back all the lives and moves on to a new question.
        answerDialog(true);
        assertEquals(lives, livesShown());
        assertNotEquals(asked, question());
        int total = quiz == QuizActivityExam.class ? 10 : key.size();
        // Each lost life used up one question, so with 3 lives the round goes on at question 4.
        assertEquals(title(lives + 1, total), text(R.id.tvQuestionTitle));
        // The quiz stays open; neither the score card nor the menu has been started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        for (int n = lives + 1; n <= total; n++) {
            tap(correct());
            next();
        }
        // The answer that Next recorded before the ad is recorded once.
        Intent finished = shadowOf(activity).getNextStartedActivity();
        assertEquals(total, finished.<AnswerRecord>getParcelableArrayListExtra("item").size());

        // A second round from a rebuilt activity: declining the ad ends the round at the score
        // card.
        startAndLoseAllLives();
        answerDialog(false);
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(scoreCard.getName(), card.getComponent().getClassName());
    }

    @Test
    public void anyAnswerCountsWhereNoSingleOneIsSet() throws Exception {
        start();
        // The question list field's name and class are not fixed, so every List field up the class
        // chain is scanned and each Question in it gets correctAnswer set to -1; null fields fail
        // instanceof and are skipped.
        for (Class<?> type = quiz; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(activity) instanceof List) {
                    for (Object q : (List<?>) field.get(activity)) {
                        if (q instanceof Question) {
                            Field index = Question.class.getDeclaredField("correctAnswer");
                            index.setAccessible(true);
                            index.setInt(q, -1);
                        }
                    }
                }
            }
        }
        String picked = question();
        // With no single correct answer set, any pick counts as right, so row 1 turns green.
        tap(1);
        assertEquals(R.drawable.rectangle_quiz_green_normal, background(1));
        next();
        String skipped = question();
        next();
        answerDialog(true);
        int total = quiz == QuizActivityExam.class ? 10 : key.size();
        // Questions 1 and 3 onwards are answered; with 10 questions that gives a score of 9 and no
        // wrong answers.
        for (int n = 3; n <= total; n++) {
            tap(0);
            next();
        }
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(total - 1, card.getIntExtra("score", -1));
        assertEquals(0, card.getIntExtra("wrong_ans", -1));
        ArrayList<AnswerRecord> records = card.getParcelableArrayListExtra("item");
        // Shown row 1 is entry 2 of the key list, and the record stores that pick as both selected
        // and correct.
        assertRecord(records.get(0), picked, key.get(picked).get(2), true, false);
        assertEquals(key.get(picked).get(2), records.get(0).getCorrect());
        List<String> answers = key.get(skipped);
        // For a skipped question the record's correct text joins every answer in shown order with
        // "; ", for example "a; b; c"; subList drops the copy of the correct answer at index 0.
        assertEquals(TextUtils.join("; ", answers.subList(1, answers.size())), records.get(1).getCorrect());
    }

    /** A new run with wrong answers until no life is left, then Next, which offers the ad. */
    private void startAndLoseAllLives() throws Exception {
        start();
        // Each wrong answer followed by Next costs one life; after the last Next the reward dialog
        // appears in place of the next question.
        for (int i = 0; i < lives; i++) {
            tap(correct() == 0 ? 1 : 0);
            next();
        }
        assertEquals(0, livesShown());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.reward_dialog_title), title(dialog));
    }

    private void start() throws Exception {
        for (String file : files) {
            // Each file holds a questionnaires array; a missing key or malformed JSON throws and
            // fails the run.
            JSONArray all = new JSONObject(asset("json/quiz/question_" + file + ".json"))
                    .getJSONArray("questionnaires");
            for (int i = 0; i < all.length(); i++) {
                JSONObject q = all.getJSONObject(i);
                JSONArray answers = q.getJSONArray("answers");
                List<String> list = new ArrayList<>();
                // correct_answer is stored as a string holding an index into answers; a non-number
                // throws NumberFormatException.
                int right = Integer.parseInt(q.getString("correct_answer"));
                // Correct text first, then every answer in file order, so shown row i is at index
                // i + 1 and the correct text also appears once among the rest.
                list.add(answers.getString(right));
                for (int j = 0; j < answers.length(); j++) {
                    list.add(answers.getString(j));
                }
                // The screen shows the question rendered from HTML, so keys are rendered the same
                // way for question() to find the shown text.
                key.put(Html.fromHtml(q.getString("question")).toString(), list);
            }
        }
        // setup() takes the activity to resumed, and idling runs the work it posts, such as
        // filling the answer list.
        activity = Robolectric.buildActivity(quiz).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private static String asset(String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Lines are joined with no separator; JSON strings cannot hold raw line breaks, so only
        // whitespace between tokens is lost.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open(path)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    private String title(int n, int total) {
        // The title string formatted with the position and the length, e.g. (1, 10).
        return activity.getString(R.string.quiz_question_title, n, total);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String question() {
        String q = text(R.id.question_text);
        // Fails, naming the files, when the screen shows text that none of them holds.
        assertTrue("not a question of " + Arrays.toString(files) + ": " + q, key.containsKey(q));
        return q;
    }

    /** Index of the correct answer among the answers shown. */
    private int correct() {
        List<String> answers = key.get(question());
        // indexOf over the shown answers gives the first row equal to the correct text, or -1 if
        // none is shown.
        return answers.subList(1, answers.size()).indexOf(answers.get(0));
    }

    private TextView rowView(int index) {
        RecyclerView list = activity.findViewById(R.id.rvQuiz);
        // A fixed 1080 by 4000 layout makes the list bind its rows; without it
        // findViewHolderForAdapterPosition returns null. The height lets every answer row bind at
        // once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        TextView row = (TextView) list.findViewHolderForAdapterPosition(index).itemView;
        List<String> answers = key.get(question());
        // Also checks that the answers are shown in file order, which correct() and the key
        // indexes rely on.
        assertEquals(answers.get(index + 1), row.getText().toString());
        return row;
    }

    private void tap(int index) {
        rowView(index).performClick();
        // Idling runs what the click posts, such as the colour change and the sound.
        ShadowLooper.idleMainLooper();
    }

    private int background(int index) {
        // The resource id the row's current background was inflated from, compared with the green
        // and red drawables.
        return shadowOf(rowView(index).getBackground()).getCreatedFromResId();
    }

    private void next() {
        ((Button) activity.findViewById(R.id.btn_next)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Whether the screen's sound player has played the clip; sound is on by default. */
    private boolean played(int clip) throws Exception {
        // Uses the first SoundPlayer field found from the quiz class upwards and reads its private
        // soundPool through reflection.
        for (Class<?> type = quiz; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == SoundPlayer.class) {
                    field.setAccessible(true);
                    Field pool = SoundPlayer.class.getDeclaredField("soundPool");
                    pool.setAccessible(true);
                    return shadowOf((SoundPool) pool.get(field.get(activity))).wasResourcePlayed(clip);
                }
            }
        }
        throw new AssertionError("no sound player in " + quiz);
    }

    private int livesShown() {
        int shown = 0;
        for (int id : new int[]{R.id.first_life, R.id.second_life, R.id.third_life}) {
            View life = activity.findViewById(id);
            // A missing view counts as hidden, which is how layouts without life icons yield 0.
            if (life != null && life.getVisibility() == View.VISIBLE) {
                shown++;
            }
        }
        return shown;
    }

    private void answerDialog(boolean yes) {
        // Idling first lets a dialog the previous step posted appear before it is looked up; the
        // last idle runs the button's handler.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String title(AlertDialog dialog) {
        // Reads the title through the AppCompat dialog's own title view id.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void assertRecord(AnswerRecord record, String question, String selected, boolean isCorrect,
                                     boolean isSkipped) {
        assertEquals(question, record.getQuestion());
        assertEquals(selected, record.getSelected());
        assertEquals(isCorrect, record.isCorrect());
        assertEquals(isSkipped, record.isSkipped());
    }
}
