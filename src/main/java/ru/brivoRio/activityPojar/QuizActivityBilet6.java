/*
 * Runs a two-life multiple-choice quiz whose questions come from a JSON asset and are shuffled,
 * then shown one at a time. Each question's answer texts and background keys are copied into two
 * lists that were given to the adapter. Taps on answers score the question and update lives, and
 * the next button either records the result and advances or asks whether to skip. When lives reach
 * zero the user may watch a rewarded video to refill them. Otherwise, or after the last question,
 * the counters and the list of answer records go to the score card screen.
 */
package ru.brivoRio.activityPojar;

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

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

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

public class QuizActivityBilet6 extends BaseDrawerActivity implements com.google.android.gms.ads.reward.RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {

    private SoundPlayer soundPlayer;
    private List<SoundClip> soundClips;

    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;

    private Activity activity;
    private Context appContext;

    /**
     * Holds the parsed questions in shuffled order, and currentIndex points into it.
     */
    private List<Question> questions;
    /**
     * Hold the current question's answer texts and background keys; these two lists are handed to
     * the adapter's constructor and are only cleared and refilled, never reassigned, so it keeps
     * getting the same list objects.
     */
    ArrayList<String> answerTexts;
    ArrayList<String> answerStates;

    /**
     * Collects one record per answered or skipped question, in order, and is passed to the score
     * card.
     */
    private ArrayList<AnswerRecord> results;

    private QuizAdapter quizAdapter = null;
    private RecyclerView quizRecycler;

    private ImageView firstLifeView, secondLifeView;
    private ImageButton speakerButton;
    private Button nextButton;
    private TextView questionText;
    private TextView questionTitle;

    /**
     * Set by the answer click handler or the skip branch of the dialog result, then read by
     * recordAnswer, so they must be filled before it is called.
     */
    private String currentQuestionText;
    private String chosenAnswer;
    private String correctAnswer;

    private int questionCount = 0;
    private int currentIndex = 0;
    private int correctCount = 0;
    private int wrongCount = 0;
    private int skippedCount = 0;
    /**
     * Starts at two to match the two life icons; updateLivesView hides icons from this count.
     */
    private int livesLeft = 2;

    private boolean soundEnabled;
    /**
     * True once the current question has been scored; it blocks further taps and makes the next
     * button record instead of offering a skip, and nextQuestion clears it.
     */
    private boolean answered = false;
    private boolean skipped = false;
    private boolean answeredCorrectly = false;

    /* ================= INIT ================= */

    private void initFields() {
        activity = this;
        appContext = getApplicationContext();

        // The adapter in setupViews is built from these lists, so they must exist before the views
        // are set up.
        questions = new ArrayList<>();
        answerTexts = new ArrayList<>();
        answerStates = new ArrayList<>();

        results = new ArrayList<>();

        // Clips are later picked by position: index 0 on a correct tap, 1 on advancing, 2 on a
        // wrong tap.
        soundPlayer = new SoundPlayer(activity);
        soundClips = soundPlayer.getSounds();
    }

    private void setupViews() {
        setContentView(R.layout.activity_quizpoj);

        firstLifeView = findViewById(R.id.first_life);
        secondLifeView = findViewById(R.id.second_life);
        speakerButton = findViewById(R.id.btn_speaker);
        nextButton = findViewById(R.id.btn_next);
        questionText = findViewById(R.id.question_text);
        // Scrolling lets long question text be read inside a view of fixed height.
        questionText.setMovementMethod(new ScrollingMovementMethod());

        questionTitle = findViewById(R.id.tvQuestionTitle);

        quizRecycler = findViewById(R.id.rvQuiz);
        quizRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        quizAdapter = new QuizAdapter(appContext, activity, answerTexts, answerStates);
        quizRecycler.setAdapter(quizAdapter);

        setupToolbar(true);
        setActionBarTitle(getString(R.string.about_ptm));
        enableHomeUp();
        findStatusViews();
    }

    private void initContent() {
        // Starting the quiz calls showQuestion, which needs the views and adapter set up in
        // setupViews.
        startQuiz();
        AdManager.getInstance(appContext).loadBanner((AdView) findViewById(R.id.adsView));
    }

    private void startQuiz() {
        showLoading();
        // The sound preference defaults to on when nothing has been saved yet.
        soundEnabled = SettingsStore.getInstance(activity).getBoolean("sound", true);
        updateSoundIcon();
        loadQuestions();
    }

    private void loadQuestions() {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;

        try {
            // If the asset cannot be opened, reader stays null; the close in the finally block
            // then throws and is caught, and an empty string goes to parseQuestions.
            reader = new BufferedReader(new InputStreamReader(getAssets().open("json/quiz/question_b6.json")));

            String line;
            while ((line = reader.readLine()) != null) sb.append(line);

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An empty or malformed text makes the JSON parser throw, which parseQuestions turns into
        // the no-data view.
        parseQuestions(sb.toString());
    }

    private void loadRewardedAd() {
        rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id),
                new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    /* ================= LIFECYCLE ================= */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The rewarded ad instance is created in initAds, so it must run before loadRewardedAd and
        // before any lifecycle method touches rewardedAd.
        initAds();
        loadRewardedAd();

        initFields();
        setupViews();
        initContent();
        // Listeners are attached last because the adapter they register on is created in
        // setupViews.
        setListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up button and the back key both ask for confirmation instead of leaving at once.
            showExitDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pause, resume and destroy are passed on to the rewarded ad so it follows the activity's
        // lifecycle.
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedAd.resume(this);

        // An interstitial is requested on every resume so one is likely ready when nextQuestion
        // decides to show it.
        AdManager.getInstance(appContext).loadInterstitial(activity);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /* ================= ADS ================= */

    public void initAds() {
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));

        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        // Only a completed reward refills lives; nextQuestion then sees lives above zero and moves
        // to the following question.
        resetLives();
        nextQuestion();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A new ad is requested after each close so a later reward offer can pass the isLoaded
        // check in nextQuestion.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    /* ================= QUESTION FLOW ================= */

    public void parseQuestions(String json) {
        try {
            JSONObject rootObject = new JSONObject(json);
            JSONArray array = rootObject.getJSONArray("questionnaires");

            for (int i = 0; i < array.length(); i++) {
                JSONObject questionObject = array.getJSONObject(i);
                String questionText = questionObject.getString("question");
                // The correct answer is stored as a string and parsed to an index; -1 marks a
                // question where any answer counts.
                int correctAnswer = Integer.parseInt(questionObject.getString("correct_answer"));

                JSONArray answersArray = questionObject.getJSONArray("answers");
                ArrayList<String> answers = new ArrayList<>();
                ArrayList<String> answerStatesLocal = new ArrayList<>();

                for (int j = 0; j < answersArray.length(); j++) {
                    answers.add(answersArray.get(j).toString());
                    // Every answer starts with the same neutral background key, which the click
                    // handler later replaces with green or red.
                    answerStatesLocal.add("rectangle_white_normal");
                }

                questions.add(new Question(questionText, answers, correctAnswer, answerStatesLocal));
                Collections.shuffle(questions);
            }

            // The total is fixed here and shown in every question title.
            questionCount = questions.size();

            Collections.shuffle(questions);
            hideStatusViews();
            showQuestion();

        } catch (JSONException e) {
            e.printStackTrace();
            showNoData();
        }
    }

    public void showQuestion() {
        // Clearing and refilling in place keeps the lists the adapter holds; addAll copies the
        // question's keys, so colouring answers later does not change the stored question.
        answerTexts.clear();
        answerStates.clear();

        // Scrolls back to the top so a new question does not open at the position left by the
        // previous one.
        quizRecycler.getLayoutManager().scrollToPosition(0);

        answerTexts.addAll(questions.get(currentIndex).getAnswers());
        answerStates.addAll(questions.get(currentIndex).getBackgrounds());
        quizAdapter.notifyDataSetChanged();

        questionText.setText(Html.fromHtml(questions.get(currentIndex).getQuestion()));
        currentQuestionText = questions.get(currentIndex).getQuestion();

        // For the third of twenty questions the title is built from 3 and 20, since currentIndex
        // is zero-based.
        questionTitle.setText(getString(R.string.quiz_question_title, currentIndex + 1, questionCount));
    }

    public void nextQuestion() {
        if (soundEnabled) soundPlayer.play(soundClips.get(1));
        answered = false;

        // Advances only while a later question exists and at least one life remains.
        if (currentIndex < questions.size() - 1 && livesLeft > 0) {

            currentIndex++;
            AdManager.getInstance(appContext).loadInterstitial(activity);
            // The interstitial appears when the new index is a multiple of ten, for example on
            // reaching index 10, the eleventh question.
            if (currentIndex % 10 == 0) AdManager.getInstance(appContext).showInterstitial();

            showQuestion();

        } else if (currentIndex < questions.size() - 1 && livesLeft == 0 && rewardedAd.isLoaded()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            String title = getString(R.string.reward_dialog_title);
            String message = getString(R.string.reward_dialog_message);
            String yes = getString(R.string.yes);
            String no = getString(R.string.no);

            ConfirmDialog alertDialog = ConfirmDialog.newInstance(title, message, yes, no, "reward");
            alertDialog.show(fragmentManager, "dialog_fragment");

        } else {
            // Reached after the last question, or with no lives and no loaded ad, so the quiz ends
            // with the counts so far.
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class, correctCount, wrongCount, skippedCount, results, true);

        }
    }

    public void recordAnswer() {
        results.add(
                new AnswerRecord(currentQuestionText, chosenAnswer, correctAnswer, answeredCorrectly, skipped)
        );

        // Flags are reset so the next question starts unscored and unskipped.
        answeredCorrectly = false;
        skipped = false;
    }

    /* ================= LIVES ================= */

    public void decrementLives() {
        livesLeft--;
        updateLivesView();
    }

    void resetLives() {
        // Refills only when a life was lost, skipping a needless view update at full lives.
        if (livesLeft < 2) {
            livesLeft = 2;
            updateLivesView();
        }
    }

    public void updateLivesView() {

        switch (livesLeft) {
            case 2:
                firstLifeView.setVisibility(View.VISIBLE);
                secondLifeView.setVisibility(View.VISIBLE);
                break;
            case 1:
                firstLifeView.setVisibility(View.VISIBLE);
                secondLifeView.setVisibility(View.GONE);
                break;
            // Covers zero and any lower count, hiding both icons.
            default:
                firstLifeView.setVisibility(View.GONE);
                secondLifeView.setVisibility(View.GONE);
                break;
        }
    }

    /* ================= UI ================= */
    private void updateSoundIcon() {
        if (soundEnabled) {
            speakerButton.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
        }
    }

    public void showExitDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String title = getString(R.string.exit);
        String message = getString(R.string.quiz_close_prompt);
        String yes = getString(R.string.yes);
        String no = getString(R.string.no);

        ConfirmDialog alertDialog = ConfirmDialog.newInstance(title, message, yes, no, "close");
        alertDialog.show(fragmentManager, "dialog_fragment");
    }

    @Override
    public void onDialogResult(Boolean value, String tag) {
        if (value) {
            // The tag tells which dialog answered: "close" from the exit prompt, "skip" from the
            // next button, "reward" from nextQuestion.
            if (tag.equals("close")) {
                Navigator.getInstance().openActivity(activity, PojarActivity.class, true);

            } else if (tag.equals("skip")) {
                skippedCount++;
                skipped = true;
                chosenAnswer = getResources().getString(R.string.skipped_text);
                // For an any-answer question the record lists all options joined, so answers A and
                // B give "A; B"; otherwise it names the option at the correct index.
                correctAnswer = questions.get(currentIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(currentIndex).getAnswers()) : questions.get(currentIndex).getAnswers().get(questions.get(currentIndex).getCorrectAnswer());

                recordAnswer();
                // Skipping costs no life, so nextQuestion advances while lives remain.
                nextQuestion();

            } else if (tag.equals("reward")) {
                rewardedAd.show();
            }

        } else if (!value && tag.equals("reward")) {
            // Declining the reward ends the quiz at once; declining the other dialogs does
            // nothing.
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class, correctCount, wrongCount, skippedCount, results, true);
        }
    }

    /* ================= LISTENERS ================= */
    public void setListeners() {
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundEnabled = !soundEnabled;
                // The toggle is saved so the next quiz starts with the same setting.
                SettingsStore.getInstance(activity).putBoolean("sound", soundEnabled);
                updateSoundIcon();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unanswered question can only be left through the skip dialog, which counts it
                // as skipped.
                if (!answered) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    String title = getString(R.string.skip_text);
                    String message = getString(R.string.skip_prompt);
                    String yes = getString(R.string.yes);
                    String no = getString(R.string.no);

                    ConfirmDialog alertDialog = ConfirmDialog.newInstance(title, message, yes, no, "skip");
                    alertDialog.show(fragmentManager, "dialog_fragment");

                } else {
                    recordAnswer();
                    nextQuestion();
                }
            }
        });

        quizAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int i, View view) {

                // Only the first tap on a question is scored; later taps are ignored until
                // nextQuestion clears answered.
                if (!answered) {
                    if (!(questions.get(currentIndex).getCorrectAnswer() == -1)) {
                        // Each option is checked against the tap and the correct index: the tapped
                        // one turns green or red, and the correct one turns green even if not
                        // tapped. With correct index 2 and a tap on 0, option 0 turns red, option
                        // 2 green, and a life is lost.
                        for (int j = 0; j < answerTexts.size(); j++) {
                            if (j == i && j == questions.get(currentIndex).getCorrectAnswer()) {
                                answerStates.set(j, "rectangle_quiz_green_normal");
                                correctCount++;
                                answeredCorrectly = true;

                                if (soundEnabled) {
                                    soundPlayer.play(soundClips.get(0));
                                }

                            } else if (j == i && !(j == questions.get(currentIndex).getCorrectAnswer())) {
                                answerStates.set(j, "rectangle_quiz_red_normal");
                                wrongCount++;

                                if (soundEnabled) {
                                    soundPlayer.play(soundClips.get(2));
                                }
                                decrementLives();

                            } else if (j == questions.get(currentIndex).getCorrectAnswer()) {
                                answerStates.set(j, "rectangle_quiz_green_normal");
                                // Scrolls to the correct option so it stays visible after a wrong
                                // tap.
                                quizRecycler.getLayoutManager().scrollToPosition(j);
                            }
                        }

                    } else {
                        // Any tap on an any-answer question counts as correct and costs no life.
                        answerStates.set(i, "rectangle_quiz_green_normal");
                        correctCount++;
                        answeredCorrectly = true;
                    }

                    chosenAnswer = questions.get(currentIndex).getAnswers().get(i);
                    // -1 means any answer counts as correct
                    int correctIndex = questions.get(currentIndex).getCorrectAnswer();
                    correctAnswer = correctIndex == -1 ? chosenAnswer : questions.get(currentIndex).getAnswers().get(correctIndex);

                    answered = true;
                    // A single refresh after all keys change redraws every coloured option at
                    // once.
                    quizAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
