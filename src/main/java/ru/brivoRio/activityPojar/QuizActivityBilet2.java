/*
 * Runs a timed-free quiz screen: it reads a JSON asset of questions, shuffles them, and shows one
 * at a time with its answers in a RecyclerView. A tap on an answer colours the choice green or red
 * and updates the counters, while a wrong tap costs one of two lives. The next button records the
 * result and advances, or asks first whether to skip when nothing was chosen. With no lives left
 * and a rewarded video loaded, the user can watch it to refill the lives and go on. Otherwise the
 * quiz ends on a score card built from the collected answer records.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import app.core.adapter.QuizAdapter;
import app.core.listener.OnItemClickListener;
import app.core.model.quiz.AnswerRecord;
import app.core.model.quiz.Question;
import app.core.util.AdManager;
import app.core.util.ConfirmDialog;
import app.core.util.Navigator;
import app.core.util.SoundClip;
import app.core.util.SoundPlayer;
import app.core.data.prefs.SettingsStore;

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

public class QuizActivityBilet2 extends BaseDrawerActivity
        implements com.google.android.gms.ads.reward.RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {

    private Activity activity;
    private Context context;

    private QuizAdapter adapter = null;
    /**
     * Filled per question by showQuestion and passed to the adapter in initViews, so it is always
     * refilled in place and never replaced.
     */
    ArrayList<String> answers;
    /**
     * Parallel to answers: entry i names the background of answer i and is switched to green or
     * red after a tap.
     */
    ArrayList<String> answerBackgrounds;

    private TextView questionText, questionTitle;
    private Button nextButton;

    private ImageButton speakerButton;

    private RecyclerView answersRecycler;
    private ImageView firstLife, secondLife;
    private List<Question> questions;

    private List<SoundClip> sounds;
    private SoundPlayer soundPlayer;
    /**
     * Set once from the parsed question count; used only for the "n of total" title.
     */
    private int totalQuestions = 0;
    private int questionIndex = 0;
    private int correctCount = 0, wrongCount = 0, skippedCount = 0;

    // user lives
    private int lives = 2;
    /**
     * Blocks further answer taps once one is chosen, and decides whether the next button skips or
     * records; nextQuestion clears it.
     */
    private boolean answered = false;
    /**
     * skipped and answeredCorrectly describe the current question only; recordAnswer copies them
     * into a record and then clears both.
     */
    private boolean skipped = false;
    private boolean answeredCorrectly = false;
    private boolean soundOn;

    private ArrayList<AnswerRecord> results;
    private String currentQuestion, selectedAnswer, correctAnswer;

    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The calls below depend on this order: initAds creates rewardedAd before loadRewardedAd
        // uses it, initFields builds the lists and context the adapter needs in initViews,
        // setupAds starts the quiz, which needs the views, and setListeners needs the adapter.
        super.onCreate(savedInstanceState);
        
        initAds();
        loadRewardedAd();
        initFields();
        initViews();
        setupAds();
        setListeners();
    }

    private void initViews() {
        setContentView(R.layout.activity_quizpoj);
        firstLife = findViewById(R.id.first_life);
        secondLife = findViewById(R.id.second_life);
        speakerButton = findViewById(R.id.btn_speaker);
        nextButton = findViewById(R.id.btn_next);
        questionText = findViewById(R.id.question_text);
        questionText.setMovementMethod(new ScrollingMovementMethod());
        questionTitle = findViewById(R.id.tvQuestionTitle);
        answersRecycler = findViewById(R.id.rvQuiz);
        answersRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new QuizAdapter(context, activity, answers, answerBackgrounds);
        answersRecycler.setAdapter(adapter);

        setupToolbar(true);
        setActionBarTitle(getString(R.string.about_ptm));
        enableHomeUp();

        findStatusViews();
    }

    private void startQuiz() {
        showLoading();

        SettingsStore settings = SettingsStore.getInstance(activity);
        // Sound defaults to on when no "sound" setting has been saved yet.
        soundOn = settings.getBoolean("sound", true);
        updateSpeakerIcon();
        loadQuestions();
    }

    private void loadQuestions() {
        // Lines are joined without separators, which JSON parsing tolerates. An empty or partial
        // buffer after a read error makes parsing fail, and parseQuestions then shows the no-data
        // view.
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(questionsFile())));
            String temp;
            while ((temp = reader.readLine()) != null) {
                sb.append(temp);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        parseQuestions(sb.toString());
    }

    /**
     * Protected so that a subclass can point the same screen at another question asset.
     */
    protected String questionsFile() {
        return "json/quiz/question_b2.json";
    }

    private void loadRewardedAd() {
        rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id),
                    new com.google.android.gms.ads.AdRequest.Builder().build());

    }

    private void updateSpeakerIcon() {
        // The icon mirrors soundOn and is refreshed at start and after each toggle.
        if (soundOn)
            speakerButton.setImageResource(R.drawable.ic_speaker);
        else
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
    }

    private void setupAds() {
        // Starting the quiz here fills the first question before the banner is requested.
        startQuiz();

        AdManager.getInstance(context).loadBanner((AdView) findViewById(R.id.adsView));
    }

    private void initFields() {
        activity = this;
        context = getApplicationContext();
        questions = new ArrayList<Question>();
        answers = new ArrayList<String>();
        answerBackgrounds = new ArrayList<String>();
        results = new ArrayList<AnswerRecord>();

        // get the SoundPlayer
        soundPlayer = new SoundPlayer(activity);
        // Indices used elsewhere: 0 on a correct tap, 1 on advancing, 2 on a wrong tap.
        sounds = soundPlayer.getSounds();
    }

    public void initAds() {
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));

        // Must run before loadRewardedAd and before any lifecycle call, which all use rewardedAd.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    public void parseQuestions(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray jArray = json.getJSONArray("questionnaires");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = jArray.getJSONObject(i);
                String questn = jObject.getString("question");
                // correct_answer is stored as a string index into the answers array; -1 marks a
                // question with no fixed correct answer, which the click handler treats as "any
                // choice is correct".
                int correctAns = Integer.parseInt(jObject.getString("correct_answer"));
                JSONArray ansArray = jObject.getJSONArray("answers");
                ArrayList<String> ans = new ArrayList<String>();
                ArrayList<String> ansBck = new ArrayList<String>();
                for (int k = 0; k < ansArray.length(); k++) {
                    ans.add(ansArray.get(k).toString());
                    // Every answer starts with the neutral white background.
                    ansBck.add("rectangle_white_normal");
                }
                questions.add(new Question(questn, ans, correctAns, ansBck));
                Collections.shuffle(questions);
            }

            // Taken after every entry has been parsed. Any JSONException, such as a missing key,
            // skips the display and shows the no-data view instead.
            totalQuestions = questions.size();
            
            Collections.shuffle(questions); // shuffle the questions
            // Hides the loading view shown by startQuiz.
            hideStatusViews();
            showQuestion();
        } catch (JSONException je) {
            je.printStackTrace();
            showNoData();
        }

    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    public void showExitDialog() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        ConfirmDialog.newInstance(
                getString(R.string.exit),
                getString(R.string.quiz_close_prompt),
                getString(R.string.yes),
                getString(R.string.no),
                "close").show(fm, "dialog_fragment");
    }

    public void updateLivesView() {
        // Two lives show both icons and one life shows the first. Zero or less hides both.
        switch (lives) {
            case 2:
                firstLife.setVisibility(View.VISIBLE);
                secondLife.setVisibility(View.VISIBLE);
                break;
            case 1:
                firstLife.setVisibility(View.VISIBLE);
                secondLife.setVisibility(View.GONE);
                break;
            default:
                firstLife.setVisibility(View.GONE);
                secondLife.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    public void nextQuestion() {
        // Any call resets answered, so the next question accepts a tap again.
        if (soundOn)
            soundPlayer.play(sounds.get(1));

        answered = false;
        // Advances only when a later question exists and a life remains. With 20 questions, index
        // 19 fails the first test and falls through to the score card.
        if (questionIndex < questions.size() - 1 && lives > 0) {
            ++questionIndex;

            // An interstitial is loaded on every advance, but shown only when the new index is a
            // multiple of 10, that is, before the 11th, 21st and later questions.
            AdManager.getInstance(context).loadInterstitial(activity);

            if (questionIndex % 10 == 0) {
                AdManager.getInstance(context).showInterstitial();
            }

            showQuestion();
        } else if (questionIndex < questions.size() - 1 && lives == 0 && rewardedAd.isLoaded()) {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            ConfirmDialog.newInstance(
                    getString(R.string.reward_dialog_title),
                    getString(R.string.reward_dialog_message),
                    getString(R.string.yes),
                    getString(R.string.no),
                    "reward").show(fm, "dialog_fragment");

        } else {
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class,
                    correctCount, wrongCount, skippedCount, results, true);
        }
    }

    public void showQuestion() {
        // reset old answers and bck
        answers.clear();
        answerBackgrounds.clear();
        // Scrolls back to the top because the previous question may have been scrolled to a lower
        // answer.
        answersRecycler.getLayoutManager().scrollToPosition(0);

        // add question answers and backgrounds
        answers.addAll(questions.get(questionIndex).getAnswers());
        // Copies the stored backgrounds into this list, so colour changes made after a tap never
        // reach the Question itself and a revisited question starts white again.
        answerBackgrounds.addAll(questions.get(questionIndex).getBackgrounds());
        adapter.notifyDataSetChanged();

        // The text is rendered as HTML, while the raw string is kept for the answer record.
        questionText.setText(Html.fromHtml(questions.get(questionIndex).getQuestion()));
        currentQuestion = questions.get(questionIndex).getQuestion();
        questionTitle.setText(getString(R.string.quiz_question_title,
                questionIndex + 1, totalQuestions));
    }

    public void recordAnswer() {
        // selectedAnswer and correctAnswer are not cleared here; the click handler or the skip
        // branch sets both before each call.
        results.add(new AnswerRecord(
                currentQuestion, selectedAnswer,
                correctAnswer, answeredCorrectly, skipped
        ));

        answeredCorrectly = skipped = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Loads the next video right away so that the reward dialog can be offered again later.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        // Handle the reward.
        resetLives();

        // The reward dialog is only shown while a later question exists, so after the refill this
        // call advances.
        nextQuestion();
    }
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {}

    public void loseLife() {
        // Called at most once per question, because the answered flag blocks a second tap; lives
        // therefore drop to zero and no further.
        --lives;
        updateLivesView();
    }

    void resetLives() {
        // Leaves the view untouched when both lives are already present.
        if (lives < 2) {
            lives = 2;
            updateLivesView();
        }
    }

    public void setListeners() {
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state is saved at once, so it also applies the next time the quiz
                // starts.
                soundOn = !soundOn;
                SettingsStore settings = SettingsStore.getInstance(activity);
                settings.putBoolean("sound", soundOn);
                updateSpeakerIcon();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no answer chosen, the button asks before skipping and records nothing until
                // the dialog confirms.
                if (!answered) {
                    androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                    ConfirmDialog.newInstance(
                            getString(R.string.skip_text),
                            getString(R.string.skip_prompt),
                            getString(R.string.yes),
                            getString(R.string.no),
                            "skip").show(fm, "dialog_fragment");
                } else {
                    recordAnswer();
                    nextQuestion();
                }
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                if (!answered) {
                    if (questions.get(questionIndex).getCorrectAnswer() != -1) {
                        for (int i = 0; i < answers.size(); i++) {
                            // With a fixed correct answer, one pass colours the tapped item and
                            // also the correct one. Example: correct answer 2, tap on 0 gives i=0
                            // red, one wrong count and a lost life, then i=2 green and scrolled
                            // into view.
                            if (i == position && i == questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                ++correctCount;
                                answeredCorrectly = true;
                                if (soundOn)
                                    soundPlayer.play(sounds.get(0));
                            } else if (i == position && i != questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_red_normal");
                                ++wrongCount;
                                if (soundOn)
                                    soundPlayer.play(sounds.get(2));
                                loseLife();
                            } else if (i == questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                answersRecycler.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {
                        // Without a fixed answer the tapped item is simply marked green and
                        // counted correct, with no sound and no life lost.
                        answerBackgrounds.set(position, "rectangle_quiz_green_normal");
                        ++correctCount;
                        answeredCorrectly = true;
                    }
                    selectedAnswer = questions.get(questionIndex).getAnswers().get(position);
                    // without a fixed correct answer the chosen one counts as correct
                    correctAnswer = questions.get(questionIndex).getAnswers()
                            .get(questions.get(questionIndex).getCorrectAnswer() != -1
                                    ? questions.get(questionIndex).getCorrectAnswer() : position);
                    // Set after the counters, so repeated taps on the same question cannot count
                    // twice.
                    answered = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onDialogResult(Boolean ok, String type) {
        if (ok) {
            // The type string passed to ConfirmDialog.newInstance picks the branch: "close",
            // "skip" or "reward".
            if (type.equals("close")) {
                Navigator.getInstance().openActivity(activity,
                        PojarActivity.class, true);
            } else if (type.equals("skip")) {
                ++skippedCount;
                skipped = true;
                selectedAnswer = getResources().getString(R.string.skipped_text);
                // For a question without a fixed answer, every option is listed, joined by "; ",
                // as the correct answer of the skipped record.
                correctAnswer = questions.get(questionIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(questionIndex).getAnswers()) : questions.get(questionIndex).getAnswers().get(
                        questions.get(questionIndex).getCorrectAnswer());

                recordAnswer();
                nextQuestion();
            } else if (type.equals("reward")) {
                rewardedAd.show();
            }
        } else if (!ok) {
            if (type.equals("reward")) {
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class,
                        correctCount, wrongCount, skippedCount, results, true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar home button both go through the exit prompt instead of leaving at
        // once.
        showExitDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            showExitDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The rewarded ad is paused, resumed and destroyed in step with the activity lifecycle.
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedAd.resume(this);

        // Reloads the interstitial when the user returns, so that one is ready for the next
        // tenth-question break.
        AdManager.getInstance(context).loadInterstitial(activity);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        rewardedAd.destroy(this);
        super.onDestroy();
    }

}
