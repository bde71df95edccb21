/*
 * Runs a multiple-choice quiz screen: questions are read from a bundled JSON asset, shuffled, and
 * shown one at a time, with their answers listed in a RecyclerView. Tapping an answer colours the
 * choices, updates the counters and may cost one of three lives. The Next button then stores an
 * AnswerRecord and advances, or asks to skip if nothing was chosen. ConfirmDialog results come
 * back through onDialogResult, where an action string (close, skip or reward) picks the follow-up.
 * When lives run out, a loaded rewarded video can restore them; otherwise, and after the last
 * question, the counters and records go to a score card screen.
 */
package ru.brivoRio.activityPeriod;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import app.core.adapter.QuizAdapter;
import app.core.data.prefs.SettingsStore;
import app.core.listener.OnItemClickListener;
import app.core.model.quiz.AnswerRecord;
import app.core.model.quiz.Question;
import app.core.util.AdManager;
import app.core.util.ConfirmDialog;
import app.core.util.Navigator;
import app.core.util.SoundClip;
import app.core.util.SoundPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoRio.R;
import ru.brivoRio.activity.BaseDrawerActivity;

public class QuizActivitySpec extends BaseDrawerActivity implements RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {
    private Button nextButton;
    private Activity activity;
    private TextView questionText, questionTitle;
    private ImageButton speakerButton;
    private Context context;
    private RecyclerView answersList;
    private QuizAdapter answersAdapter = null;
    private ImageView firstLifeView, secondLifeView, thirdLifeView;
    /**
     * Parallel lists indexed by answer position: the answer texts and the drawable name used as
     * each answer's background. The adapter receives these same list objects, and showQuestion
     * refills them in place.
     */
    ArrayList<String> answers, answerBackgrounds;
    private List<Question> questions;
    private List<SoundClip> sounds;
    private SoundPlayer soundPlayer;
    private RewardedVideoAd rewardedAd;
    /**
     * currentQuestion holds the raw question string, not the rendered HTML. selectedAnswer and
     * correctAnswer are set when an answer is chosen or skipped, and recordAnswer reads them.
     */
    private String correctAnswer, currentQuestion, selectedAnswer;
    private ArrayList<AnswerRecord> results;
    /**
     * Fixed at the number of parsed questions, and used only as the total shown in the title.
     */
    private int questionCount = 0;
    /**
     * Index into the shuffled questions list; it only moves forward, in advanceQuestion.
     */
    private int questionIndex = 0;
    private int correctCount = 0;
    private int wrongCount = 0;
    private int skippedCount = 0;
    /**
     * Starts at 3, one per life icon; a wrong answer costs one, and a rewarded video refills to 3.
     */
    private int lives = 3;
    /**
     * True once an answer has been chosen for the current question. It blocks further taps and
     * makes Next record the answer instead of offering a skip.
     */
    private boolean answered = false;
    private boolean skipped = false;
    /**
     * Flags read by recordAnswer for the current record, which then resets both to false.
     */
    private boolean lastCorrect = false;
    private boolean soundEnabled;

    private void initViews() {
        // The view lookups below must follow setContentView, and the adapter needs the lists and
        // context created in initData, so onCreate runs initData first.
        setContentView(R.layout.activity_quiz);

        firstLifeView = (ImageView) findViewById(R.id.first_life);
        secondLifeView = (ImageView) findViewById(R.id.second_life);
        thirdLifeView = (ImageView) findViewById(R.id.third_life);
        speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
        nextButton = (Button) findViewById(R.id.btn_next);

        questionText = (TextView) findViewById(R.id.question_text);
        questionTitle = (TextView) findViewById(R.id.tvQuestionTitle);
        questionText.setMovementMethod(new ScrollingMovementMethod());

        answersList = (RecyclerView) findViewById(R.id.rvQuiz);
        answersList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        answersAdapter = new QuizAdapter(context, activity, answers, answerBackgrounds);
        answersList.setAdapter(answersAdapter);

        setupToolbar(true);
        setActionBarTitle(getString(R.string.site_menu_quiz));
        enableHomeUp();
        findStatusViews();
    }

    private void initQuiz() {
        showLoading();
        // Sound defaults to on when the "sound" key has never been stored; the speaker button
        // toggles and saves the same key.
        soundEnabled = SettingsStore.getInstance(activity).getBoolean("sound", true);
        updateSoundIcon();
        loadQuestions();
    }

    private void loadQuestions() {
        BufferedReader reader = null;

        // Lines are joined without their line breaks. This is fine for JSON, but it would merge
        // words inside a string that spans lines.
        StringBuffer buf = new StringBuffer();

        try {
            reader = new BufferedReader(
                    new InputStreamReader(getAssets().open("json/quiz/question_spec.json")));

            String str;
            while ((str = reader.readLine()) != null) {
                buf.append(str);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // If open failed, reader is still null; the resulting exception is caught by the
                // broad catch below, so parsing still runs.
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        parseQuestions(buf.toString());
    }

    private void loadRewardedAd() {
        // Requires rewardedAd from initAdSdk. It is called from onCreate and again whenever a
        // video closes, so a fresh ad is ready for the next time lives run out.
        rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());
    }

    private void updateSoundIcon() {
        // Reads only soundEnabled, so it must be called again after every toggle.
        if (soundEnabled) {
            speakerButton.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
        }
    }

    private void setupSoundAndAds() {
        // Loading the questions here ends in showQuestion, which needs the views from initViews,
        // so this must run after it.
        initQuiz();
        AdManager.getInstance(context).loadBanner((AdView) findViewById(R.id.adsView));
    }

    private void initData() {
        activity = this;
        context = getApplicationContext();
        questions = new ArrayList<>();
        answers = new ArrayList<>();
        answerBackgrounds = new ArrayList<>();
        results = new ArrayList<>();
        // The sounds list is indexed by position: 0 plays on a correct answer, 1 on advancing, and
        // 2 on a wrong answer.
        soundPlayer = new SoundPlayer(activity);
        sounds = soundPlayer.getSounds();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedAd();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        restoreLives();
        advanceQuestion();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the SDK and rewardedAd must exist before loadRewardedAd, and
        // setupListeners needs answersAdapter from initViews.
        initAdSdk();
        loadRewardedAd();
        initData();
        initViews();
        setupSoundAndAds();
        setupListeners();
    }

    public void initAdSdk() {
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    /**
     * Expects {"questionnaires":[{"question":..,"correct_answer":"<index>","answers":[..]}]}.
     * correct_answer is a string parsed to an int, where -1 means any answer counts as correct.
     * Each answer starts with the white background.
     */
    public void parseQuestions(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONArray array = json.getJSONArray("questionnaires");

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                String questionString = object.getString("question");
                int correctIndex = Integer.parseInt(object.getString("correct_answer"));

                JSONArray answersArray = object.getJSONArray("answers");
                ArrayList<String> answerTexts = new ArrayList<>();
                ArrayList<String> backgrounds = new ArrayList<>();

                for (int j = 0; j < answersArray.length(); j++) {
                    answerTexts.add(answersArray.get(j).toString());
                    backgrounds.add("rectangle_white_normal");
                }
                questions.add(new Question(questionString, answerTexts, correctIndex, backgrounds));
                Collections.shuffle(questions);
            }
            questionCount = questions.size();
            // The final shuffle sets the play order, so questionIndex 0 is a random question.
            Collections.shuffle(questions);
            hideStatusViews();
            // The first question is shown only after parsing succeeds; a JSON error goes to
            // showNoData instead.
            showQuestion();

        } catch (JSONException e) {
            e.printStackTrace();
            showNoData();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onDialogResult(Boolean result, String action) {
        // The action string tells which dialog answered. Only the reward dialog reacts to "No", by
        // ending the quiz at the score card; "No" on close or skip just dismisses.
        if (result) {
            if (action.equals("close")) {
                Navigator.getInstance().openActivity(activity, PeriodActivity.class, true);
            } else if (action.equals("skip")) {
                skippedCount++;
                skipped = true;
                selectedAnswer = getResources().getString(R.string.skipped_text);
                // For an any-answer question (-1), the skipped record lists every answer joined
                // with "; ", for example "A; B; C". Otherwise it stores the text at the correct
                // index.
                correctAnswer = questions.get(questionIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(questionIndex).getAnswers()) : questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer());
                // The skip is recorded before advancing, because advanceQuestion does not touch
                // results.
                recordAnswer();
                advanceQuestion();
            } else if (action.equals("reward")) {
                rewardedAd.show();
            }
        } else if (!result && action.equals("reward")) {
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skippedCount, results, true);
        }
    }

    public void showExitDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ConfirmDialog alertDialog = ConfirmDialog.newInstance(getString(R.string.exit), getString(R.string.quiz_close_prompt), getString(R.string.yes), getString(R.string.no), "close");
        alertDialog.show(fm, "dialog_fragment");
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onDestroy() {
        // The rewarded ad is released before the activity's own teardown.
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            showExitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * There is no lower bound here, but answers are blocked once one is chosen, so at most one
     * life is lost per question.
     */
    public void decrementLives() {
        lives--;
        updateLivesView();
    }

    void restoreLives() {
        // The refill applies only when a life was lost, which avoids a redundant view update at
        // full lives.
        if (lives < 3) {
            lives = 3;
            updateLivesView();
        }
    }

    public void updateLivesView() {
        switch (lives) {
            case 3:
                firstLifeView.setVisibility(View.VISIBLE);
                secondLifeView.setVisibility(View.VISIBLE);
                thirdLifeView.setVisibility(View.VISIBLE);
                break;
            case 2:
                firstLifeView.setVisibility(View.VISIBLE);
                secondLifeView.setVisibility(View.VISIBLE);
                thirdLifeView.setVisibility(View.GONE);
                break;
            case 1:
                firstLifeView.setVisibility(View.VISIBLE);
                secondLifeView.setVisibility(View.GONE);
                thirdLifeView.setVisibility(View.GONE);
                break;
            // The default covers zero and any negative count by hiding all three icons.
            default:
                firstLifeView.setVisibility(View.GONE);
                secondLifeView.setVisibility(View.GONE);
                thirdLifeView.setVisibility(View.GONE);
                break;
        }
    }

    public void advanceQuestion() {
        if (soundEnabled) {
            soundPlayer.play(sounds.get(1));
        }
        answered = false;

        // The first branch applies when a question remains and a life is left. The second applies
        // when lives are gone but a rewarded ad is ready, and offers it. Every other case,
        // including the last question, opens the score card.
        if (questionIndex < questions.size() - 1 && lives > 0) {
            questionIndex++;
            // An interstitial is loaded on every advance but shown only when the new index is a
            // multiple of 10. With 25 questions, that happens before question 11 (index 10) and
            // question 21 (index 20).
            AdManager.getInstance(context).loadInterstitial(activity);
            if (questionIndex % 10 == 0) {
                AdManager.getInstance(context).showInterstitial();
            }
            showQuestion();
        } else if (questionIndex < questions.size() - 1 && lives == 0 && rewardedAd.isLoaded()) {
            FragmentManager fm = getSupportFragmentManager();
            ConfirmDialog alertDialog = ConfirmDialog.newInstance(getString(R.string.reward_dialog_title), getString(R.string.reward_dialog_message), getString(R.string.yes), getString(R.string.no), "reward");
            alertDialog.show(fm, "dialog_fragment");
        } else {
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skippedCount, results, true);
        }
    }

    public void showQuestion() {
        // The lists are cleared and refilled rather than replaced, because these list objects were
        // handed to QuizAdapter when it was built.
        answers.clear();
        answerBackgrounds.clear();

        // The list scrolls back to the top, since a previous answer may have scrolled it to reveal
        // the correct choice.
        answersList.getLayoutManager().scrollToPosition(0);
        answers.addAll(questions.get(questionIndex).getAnswers());
        answerBackgrounds.addAll(questions.get(questionIndex).getBackgrounds());

        answersAdapter.notifyDataSetChanged();

        questionText.setText(Html.fromHtml(questions.get(questionIndex).getQuestion()));
        currentQuestion = questions.get(questionIndex).getQuestion();
        // The title gets a 1-based position and the total: index 0 of 20 questions passes 1 and 20
        // to the format string.
        questionTitle.setText(getString(R.string.quiz_question_title, questionIndex + 1, questionCount));
    }

    public void recordAnswer() {
        // Each call appends one record, so results keeps the order in which questions were
        // answered or skipped.
        results.add(new AnswerRecord(currentQuestion, selectedAnswer, correctAnswer, lastCorrect, skipped));
        lastCorrect = false;
        skipped = false;
    }

    public void setupListeners() {
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundEnabled = !soundEnabled;
                SettingsStore.getInstance(activity).putBoolean("sound", soundEnabled);
                updateSoundIcon();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no answer chosen, Next only opens a skip confirmation; the skip path in
                // onDialogResult records and advances.
                if (!answered) {
                    FragmentManager fm = getSupportFragmentManager();
                    ConfirmDialog alertDialog = ConfirmDialog.newInstance(
                            getString(R.string.skip_text), getString(R.string.skip_prompt), getString(R.string.yes),
                            getString(R.string.no), "skip");
                    alertDialog.show(fm, "dialog_fragment");

                } else {
                    recordAnswer();
                    advanceQuestion();
                }
            }
        });

        answersAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                if (!answered) {
                    // -1 marks a question where any chosen answer counts as correct
                    if (questions.get(questionIndex).getCorrectAnswer() != -1) {
                        // A single pass over the answers marks the chosen one green or red, and
                        // also turns the correct one green when a wrong answer was picked. For
                        // example, with correct index 2 and a tap on 0, answer 0 turns red, a life
                        // is lost, and 2 turns green and is scrolled into view.
                        for (int i = 0; i < answers.size(); i++) {
                            if (i == position && i == questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                correctCount++;
                                lastCorrect = true;
                                if (soundEnabled) {
                                    soundPlayer.play(sounds.get(0));
                                }
                            } else if (i == position && i != questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_red_normal");
                                wrongCount++;
                                if (soundEnabled) {
                                    soundPlayer.play(sounds.get(2));
                                }
                                decrementLives();
                            } else if (i == questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                answersList.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {
                        // For an any-answer question, the tapped answer is simply marked correct,
                        // with no sound and no life change.
                        answerBackgrounds.set(position, "rectangle_quiz_green_normal");
                        correctCount++;
                        lastCorrect = true;
                    }

                    selectedAnswer = questions.get(questionIndex).getAnswers().get(position);
                    // For an any-answer question, the chosen text also becomes the stored correct
                    // answer, so the record shows them as equal.
                    correctAnswer = questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer() != -1 ? questions.get(questionIndex).getCorrectAnswer() : position);
                    answered = true;
                    // A single refresh after all backgrounds are set redraws the colours.
                    answersAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onPause() {
        // Pause and resume are forwarded to the rewarded ad along with the activity lifecycle.
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedAd.resume(this);
        // An interstitial is reloaded on every resume, so one can be ready even after the app
        // returns from the background.
        AdManager.getInstance(context).loadInterstitial(activity);
        super.onResume();
    }

}
