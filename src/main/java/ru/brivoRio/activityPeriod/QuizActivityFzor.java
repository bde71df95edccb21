/*
 * Runs a multiple-choice quiz read from a bundled JSON asset, with three lives, sound effects,
 * banner and interstitial ads, and a rewarded ad that refills lives. onCreate wires everything in
 * a fixed order: the ad SDK, the rewarded ad request, fields, views, question loading with the
 * banner, and finally listeners. Tapping an answer grades it and locks the question. The next
 * button then logs an AnswerRecord and calls advanceQuestion, or offers a skip dialog while the
 * question is unlocked. Dialog choices come back through onDialogResult, keyed by tag, and the
 * quiz ends by opening the score card with the counts and the answer log.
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

/**
 * Acts as the listener for both rewarded-ad events and its own ConfirmDialog results, so every
 * dialog shown here reports back to onDialogResult.
 */
public class QuizActivityFzor extends BaseDrawerActivity implements com.google.android.gms.ads.reward.RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {

    /**
     * Shuffled question pool. questionIndex points into it, and showCurrentQuestion reads the
     * entry at that position.
     */
    private List<Question> questions;
    /**
     * Set once after parsing and used only for the "n of total" title.
     */
    private int totalQuestions = 0;
    private int questionIndex = 0;
    private int correctCount = 0;
    private int wrongCount = 0;
    private int skippedCount = 0;
    private TextView questionText;
    private TextView questionTitleText;
    /**
     * Kept as the raw string rather than the HTML-rendered text, so the logged record holds the
     * source text.
     */
    private String currentQuestionText;
    /**
     * Set either by an answer tap or by a skip, and read by recordAnswer.
     */
    private String selectedAnswer;
    private String correctAnswerText;
    private ImageButton speakerButton;
    private Button nextButton;
    /**
     * Working lists for the current question, passed to QuizAdapter when it is built. They are
     * cleared and refilled in place for each question and are never reassigned.
     */
    ArrayList<String> answers;
    ArrayList<String> answerBackgrounds;
    private ArrayList<AnswerRecord> answerLog;
    private RecyclerView quizList;
    private QuizAdapter quizAdapter = null;
    private ImageView firstLifeView;
    private ImageView secondLifeView;
    private ImageView thirdLifeView;
    /**
     * Starts at three to match the three heart views. updateLifeIcons maps any value to their
     * visibility.
     */
    private int lives = 3;
    /**
     * True once an answer has been tapped for the current question. It blocks further taps and
     * switches the next button from skip to advance.
     */
    private boolean answerLocked = false;
    private boolean wasSkipped = false;
    private boolean wasCorrect = false;
    /**
     * Used by position: entry 0 plays on a correct tap, entry 2 on a wrong tap, and entry 1 on
     * each advance.
     */
    private List<SoundClip> soundClips;
    private SoundPlayer soundPlayer;
    private boolean soundOn;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    private Activity activity;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. rewardedAd is created in initAdSdk before loadRewardedAd uses it, and
        // fields exist before the adapter is built from them. Views exist before initData touches
        // the speaker icon and the list, and listeners attach last, once the adapter and buttons
        // are built.
        initAdSdk();
        loadRewardedAd();
        initFields();
        initViews();
        setupAds();
        setupListeners();

    }

    private void initViews() {
        setContentView(R.layout.activity_quiz);

        firstLifeView = findViewById(R.id.first_life);
        secondLifeView = findViewById(R.id.second_life);
        thirdLifeView = findViewById(R.id.third_life);
        speakerButton = findViewById(R.id.btn_speaker);
        nextButton = findViewById(R.id.btn_next);
        questionText = findViewById(R.id.question_text);
        questionTitleText = findViewById(R.id.tvQuestionTitle);
        // Lets long question text scroll inside the view instead of being cut off.
        questionText.setMovementMethod(new ScrollingMovementMethod());
        quizList = findViewById(R.id.rvQuiz);
        quizList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Receives the answer and background lists created in initFields, so initFields must run
        // first.
        quizAdapter = new QuizAdapter(context, activity, answers, answerBackgrounds);
        quizList.setAdapter(quizAdapter);
        setupToolbar(true);
        setActionBarTitle(getString(R.string.site_menu_quiz));
        enableHomeUp();
        findStatusViews();
    }

    private void initData() {
        showLoading();
        // Defaults to on when the preference has never been saved.
        soundOn = SettingsStore.getInstance(activity).getBoolean("sound", true);
        updateSoundIcon();
        loadQuestionsFromAssets();
    }

    private void loadQuestionsFromAssets() {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferReader = null;

        try {
            bufferReader = new BufferedReader(new InputStreamReader(getAssets().open("json/quiz/question_fzor.json")));
            String lineContent;
            while ((lineContent = bufferReader.readLine()) != null) {
                // Line breaks are dropped while joining. JSON treats them as whitespace, so the
                // parse is unaffected.
                stringBuffer.append(lineContent);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Parsing runs even after a read error. An empty or partial string then fails in
        // parseQuestions, which shows the no-data view.
        parseQuestions(stringBuffer.toString());
    }
    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving at once. A yes arrives in onDialogResult
        // under the tag "close".
        showExitDialog();
    }
    private void loadRewardedAd() {
            rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id), new com.google.android.gms.ads.AdRequest.Builder().build());
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                showExitDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private void updateSoundIcon() {
        if (soundOn) {
            speakerButton.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
        }
    }
    private void setupAds(){
        // Loads the sound setting and the questions before requesting the banner.
        initData();
        AdManager.getInstance(context).loadBanner((AdView)findViewById(R.id.adsView));
    }

    private void initFields() {
        activity = this;
        context = this.getApplicationContext();
        questions = new ArrayList<>();
        answers = new ArrayList<>();
        answerBackgrounds = new ArrayList<>();
        answerLog = new ArrayList<>();
        soundPlayer = new SoundPlayer(activity);
        soundClips = soundPlayer.getSounds();
    }

    public void initAdSdk() {
        MobileAds.initialize(getApplicationContext(),getResources().getString(R.string.app_ad_id));
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    public void parseQuestions(String jsonString) {
        int correctAnswerNo;
        try {
            // Expects a top-level object whose "questionnaires" array holds objects with
            // "question", a string "correct_answer" and an "answers" array.
            JSONArray rawQuestions = new JSONObject(jsonString).getJSONArray("questionnaires");
            for (int index = 0; index < rawQuestions.length(); index++) {
                JSONObject rawQuestion = rawQuestions.getJSONObject(index);
                String questionText = rawQuestion.getString("question");
                // The correct index is stored as text in the JSON and converted here. The tap and
                // skip handlers treat -1 specially.
                correctAnswerNo = Integer.parseInt(rawQuestion.getString("correct_answer"));
                JSONArray rawAnswers = rawQuestion.getJSONArray("answers");
                ArrayList<String> answerTexts = new ArrayList<>();
                ArrayList<String> answerBackgrounds = new ArrayList<>();
                for (int answerIndex = 0; answerIndex < rawAnswers.length(); answerIndex++) {
                    answerTexts.add(rawAnswers.get(answerIndex).toString());
                    // Every answer starts with the neutral white background. Taps later replace
                    // entries with green or red.
                    answerBackgrounds.add("rectangle_white_normal");
                }
                questions.add(new Question(questionText, answerTexts, correctAnswerNo, answerBackgrounds));
                Collections.shuffle(questions);
            }
            totalQuestions = questions.size();
            Collections.shuffle(questions);
            // Hides the loading state shown in initData before the first question appears.
            hideStatusViews();
            showCurrentQuestion();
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
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem item) {
        // Lives are refilled before advancing, so advanceQuestion takes its normal branch. For
        // example, lives 0 becomes 3, and the index moves on if questions remain.
        restoreLives();
        advanceQuestion();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A fresh ad is requested so that a later out-of-lives check can find one loaded.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }


    @Override
    public void onPause() {
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedAd.resume(this);
        // Keeps an interstitial requested whenever the screen returns.
        AdManager.getInstance(context).loadInterstitial(activity);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    public void showExitDialog() {
        ConfirmDialog.newInstance(getString(R.string.exit), getString(R.string.quiz_close_prompt), getString(R.string.yes), getString(R.string.no), "close")
                .show(getSupportFragmentManager(), "dialog_fragment");
    }

    public void loseLife() {
        // There is no lower bound here. updateLifeIcons hides all hearts for zero or below.
        lives -= 1;
        updateLifeIcons();
    }

    void restoreLives() {
        // Only touches the views when a life was actually lost.
        if (lives < 3) {
            lives = 3;
            updateLifeIcons();
        }
    }

    public void updateLifeIcons() {
        if (lives == 1) {
            firstLifeView.setVisibility(View.VISIBLE);
            secondLifeView.setVisibility(View.GONE);
            thirdLifeView.setVisibility(View.GONE);
        } else if (lives == 2) {
            firstLifeView.setVisibility(View.VISIBLE);
            secondLifeView.setVisibility(View.VISIBLE);
            thirdLifeView.setVisibility(View.GONE);
        } else if (lives == 3) {
            firstLifeView.setVisibility(View.VISIBLE);
            secondLifeView.setVisibility(View.VISIBLE);
            thirdLifeView.setVisibility(View.VISIBLE);
        } else {
            firstLifeView.setVisibility(View.GONE);
            secondLifeView.setVisibility(View.GONE);
            thirdLifeView.setVisibility(View.GONE);
        }
    }

    public void advanceQuestion() {
        if (soundOn) {
            soundPlayer.play(soundClips.get(1));
        }
        answerLocked = false;
        // The index may only move forward when another question exists. With 5 questions, index 4
        // is the last, so 4 < 4 fails and the quiz ends.
        if (questionIndex < (questions.size() - 1) && lives > 0) {
            questionIndex += 1;
            // Requested before the check below so that an ad can be ready when a multiple of ten
            // is reached.
            AdManager.getInstance(context).loadInterstitial(activity);
            // Every tenth question shows an interstitial ad
            if(questionIndex%10==0) {
                // For example, advancing from index 9 to 10 shows the ad just before the question
                // titled 11.
                AdManager.getInstance(context).showInterstitial();
            }
            showCurrentQuestion();
        } else if (questionIndex < (questions.size() - 1) && lives == 0 && rewardedAd.isLoaded()) {
            // Out of lives: offer a rewarded ad to refill them
            ConfirmDialog.newInstance(getString(R.string.reward_dialog_title), getString(R.string.reward_dialog_message), getString(R.string.yes), getString(R.string.no), "reward")
                    .show(getSupportFragmentManager(), "dialog_fragment");
        } else {
            // Reached on the last question, or with no lives and no rewarded ad loaded. The
            // collected counts and log go to the score card.
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skippedCount, answerLog, true);

        }
    }

    public void showCurrentQuestion() {
        answers.clear();
        answerBackgrounds.clear();
        // Resets the scroll so the new answers start at the top, since a previous tap may have
        // scrolled to a correct answer further down.
        quizList.getLayoutManager().scrollToPosition(0);
        answers.addAll(questions.get(questionIndex).getAnswers());
        answerBackgrounds.addAll(questions.get(questionIndex).getBackgrounds());
        // The adapter is notified only after both lists are refilled, which keeps texts and
        // backgrounds the same length.
        quizAdapter.notifyDataSetChanged();
        questionText.setText(Html.fromHtml(questions.get(questionIndex).getQuestion()));
        currentQuestionText = questions.get(questionIndex).getQuestion();
        // questionIndex is zero-based, so the title shows it plus one. For example, index 0 of 20
        // reads as question 1 of 20.
        questionTitleText.setText(getString(R.string.quiz_question_title, questionIndex + 1, totalQuestions));
    }

    public void recordAnswer() {
            answerLog.add(new AnswerRecord(currentQuestionText, selectedAnswer, correctAnswerText, wasCorrect, wasSkipped));
            // The flags are cleared after logging because the tap and skip handlers only ever set
            // them to true.
            wasCorrect = false;
            wasSkipped = false;
    }

    @Override
    public void onDialogResult(Boolean result, String tag) {
        if (result) {
            if(tag.equals("close")){
                Navigator.getInstance().openActivity(activity, PeriodActivity.class, true);
            }else if(tag.equals("skip")){
                skippedCount += 1;
                wasSkipped = true;
                selectedAnswer = getResources().getString(R.string.skipped_text);
                // With a correct index of -1, all answers are joined, so ["A","B"] is logged as
                // "A; B". Otherwise the text at the correct index is used.
                correctAnswerText = questions.get(questionIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(questionIndex).getAnswers()) : questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer());
                recordAnswer();
                advanceQuestion();
            }else if(tag.equals("reward")){
                rewardedAd.show();
            }
        } else {
            // Declining the reward ends the quiz with the current results. Declining "close" or
            // "skip" just dismisses the dialog.
            if (!result && tag.equals("reward")) {
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skippedCount, answerLog, true);
            }
        }
    }

        public void setupListeners() {
         speakerButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 soundOn = !soundOn;
                 // The choice is saved so that initData restores it the next time the quiz opens.
                 SettingsStore.getInstance(activity).putBoolean("sound", soundOn);
                 updateSoundIcon();
             }
         });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before an answer is chosen the button asks to skip the question
                if (answerLocked != true) {
                    ConfirmDialog.newInstance(getString(R.string.skip_text), getString(R.string.skip_prompt), getString(R.string.yes), getString(R.string.no), "skip")
                            .show(getSupportFragmentManager(), "dialog_fragment");
                } else {
                    // After an answer, the button logs it and moves on without a dialog.
                    recordAnswer();
                    advanceQuestion();
                }
            }
        });

        quizAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int pos, View v) {
                if (!answerLocked) {
                    if (questions.get(questionIndex).getCorrectAnswer() != -1) {
                        // One pass colours the tapped answer and also reveals the correct one.
                        // With correct index 2 and a tap on 0, entry 0 turns red, wrongCount rises
                        // and a life is lost, then entry 2 turns green and the list scrolls to it.
                        for (int i = 0; i < answers.size(); i++) {
                            if (i == pos && i == questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                correctCount = correctCount + 1;
                                wasCorrect = true;
                                if (soundOn) {
                                    soundPlayer.play(soundClips.get(0));
                                }
                            } else if (i == pos && i != questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_red_normal");
                                wrongCount += 1;
                                if (soundOn) {
                                    soundPlayer.play(soundClips.get(2));
                                }
                                loseLife();
                            } else if (i == questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                // Brings a revealed correct answer into view when it lies outside
                                // the visible part of the list.
                                quizList.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {
                        // A correct index of -1 counts any chosen answer as correct
                        answerBackgrounds.set(pos, "rectangle_quiz_green_normal");
                        correctCount = correctCount + 1;
                        wasCorrect = true;
                    }
                    // These are stored now so that "next" can log the answer later.
                    selectedAnswer = questions.get(questionIndex).getAnswers().get(pos);
                    // When any answer counts, the tapped answer is also recorded as the correct
                    // one.
                    correctAnswerText = questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer() != -1 ? questions.get(questionIndex).getCorrectAnswer() : pos);
                    answerLocked = true;
                    // Redraws so the new green and red backgrounds appear. answerLocked is cleared
                    // only in advanceQuestion.
                    quizAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
