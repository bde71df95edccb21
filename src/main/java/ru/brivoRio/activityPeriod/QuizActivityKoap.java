/*
 * Loads a bundled JSON question set, shuffles it and shows one question at a time in a list of
 * answers, colouring the tapped and correct answers and counting correct, wrong and skipped
 * results. onCreate wires things in a fixed order: the rewarded ad object first, then the shared
 * lists, the views and adapter, the quiz load, and finally the click listeners. Each answer or
 * skip becomes an AnswerRecord through recordAnswer, then nextQuestion decides whether to advance,
 * offer a rewarded ad to refill lives, or open the score card. Confirmation dialogs report back
 * through onDialogResult, keyed by the type strings "close", "skip" and "reward".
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
 * Runs the KoAP quiz from a bundled JSON asset. The player has three lives, each question
 * is scored once, and the player goes to the score card when the questions or lives run out.
 */
public class QuizActivityKoap extends BaseDrawerActivity implements com.google.android.gms.ads.reward.RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {

    private QuizAdapter quizAdapter = null;
    private Activity activity;
    private Button nextButton;
    private ImageView firstLife;
    private ImageView secondLife;
    private ImageView thirdLife;
    private ImageButton speakerButton;
    private TextView questionText;
    private TextView questionTitle;
    private Context context;
    /**
     * Question text, chosen answer text and correct answer text of the current question, held
     * until recordAnswer stores them.
     */
    private String currentQuestion;
    private String selectedAnswer;
    private String correctAnswer;
    private RecyclerView answersList;
    private List<Question> questions;
    private SoundPlayer soundPlayer;
    private List<SoundClip> sounds;
    private boolean soundEnabled;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    /**
     * These two lists are the ones handed to the adapter; showQuestion clears and refills these
     * same objects rather than replacing them, followed by a notifyDataSetChanged call.
     */
    ArrayList<String> currentAnswers;
    ArrayList<String> currentAnswerStates;
    private ArrayList<AnswerRecord> answerRecords;
    /**
     * Set once after parsing and used as the total in the question title.
     */
    private int questionCount = 0;
    private int questionIndex = 0;
    private int correctCount = 0;
    private int wrongCount = 0;
    private int skippedCount = 0;
    private int lives = 3;
    /**
     * Blocks further taps once an answer is chosen, and makes the next button advance instead of
     * asking to skip.
     */
    private boolean answered = false;
    private boolean wasSkipped = false;
    private boolean wasCorrect = false;

    private void setupViews() {
        setContentView(R.layout.activity_quiz);
        firstLife = (ImageView) findViewById(R.id.first_life);
        secondLife = (ImageView) findViewById(R.id.second_life);
        thirdLife = (ImageView) findViewById(R.id.third_life);
        speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
        nextButton = (Button) findViewById(R.id.btn_next);
        questionText = (TextView) findViewById(R.id.question_text);
        questionTitle = (TextView) findViewById(R.id.tvQuestionTitle);

        questionText.setMovementMethod(new ScrollingMovementMethod());
        answersList = (RecyclerView) findViewById(R.id.rvQuiz);
        answersList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // currentAnswers and currentAnswerStates must already exist, so initFields has to run
        // before this method.
        quizAdapter = new QuizAdapter(context, activity, currentAnswers, currentAnswerStates);
        answersList.setAdapter(quizAdapter);

        setupToolbar(true);
        setActionBarTitle(getString(R.string.site_menu_quiz));
        enableHomeUp();
        findStatusViews();
    }

    private void initFields() {
        activity = this;
        context = getApplicationContext();
        questions = new ArrayList<>();
        currentAnswers = new ArrayList<>();
        currentAnswerStates = new ArrayList<>();
        answerRecords = new ArrayList<>();
        soundPlayer = new SoundPlayer(activity);
        // Sounds are used by position: 0 on a correct tap, 2 on a wrong tap, 1 on moving to the
        // next question.
        sounds = soundPlayer.getSounds();
    }

    private void initQuiz() {
        showLoading();
        soundEnabled = SettingsStore.getInstance(activity).getBoolean("sound", true);
        // Needs speakerButton, so this runs only after setupViews.
        updateSoundIcon();
        loadQuestionFile();
    }

    private void loadQuestionFile() {
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();

        try {
            // Lines are joined without separators, which is harmless for JSON. If opening fails,
            // br stays null and the close call throws, which the inner catch absorbs; whatever
            // text was read is still handed to parseQuestions.
            br = new BufferedReader(new InputStreamReader(getAssets().open("json/quiz/question_koap.json")));

            String read;
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        parseQuestions(sb.toString());
    }

    private void loadRewardedAd() {
        rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id), new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    private void updateSoundIcon() {
        if (soundEnabled) {
            speakerButton.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
        }
    }

    private void setupAds() {
        // Starts the quiz load before the banner request, so questions appear regardless of ad
        // loading.
        initQuiz();
        AdView adView = findViewById(R.id.adsView);
        AdManager.getInstance(context).loadBanner(adView);
    }

    private void setListeners() {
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
                // An unanswered question needs confirmation to skip; the dialog result is handled
                // in onDialogResult under the "skip" type.
                if (!answered) {
                    androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                    ConfirmDialog.newInstance(getString(R.string.skip_text), getString(R.string.skip_prompt),
                            getString(R.string.yes), getString(R.string.no), "skip")
                            .show(fm, "dialog_fragment");
                } else {
                    recordAnswer();
                    nextQuestion();
                }
            }
        });
        quizAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                if (!answered) {
                    // A correct index of -1 marks a question where any answer is accepted.
                    if (questions.get(questionIndex).getCorrectAnswer() != -1) {
                        //Correct answer selected
                        for (int i = 0; i < currentAnswers.size(); i++) {
                            if (i == position && i == questions.get(questionIndex).getCorrectAnswer()) {
                                currentAnswerStates.set(i, "rectangle_quiz_green_normal");
                                correctCount++;
                                wasCorrect = true;
                                if (soundEnabled) {
                                    soundPlayer.play(sounds.get(0));
                                }
                            } else {
                                if (i == position && i != questions.get(questionIndex).getCorrectAnswer()) {//Incorrect answer selected
                                    currentAnswerStates.set(i, "rectangle_quiz_red_normal");
                                    wrongCount++;
                                    if (soundEnabled) {
                                        soundPlayer.play(sounds.get(2));
                                    }
                                    loseLife();
                                } else if (i == questions.get(questionIndex).getCorrectAnswer()) {
                                    currentAnswerStates.set(i, "rectangle_quiz_green_normal");
                                    answersList.getLayoutManager().scrollToPosition(i);
                                }
                            }
                        }
                    } else {//No correct answer set: any selection counts as correct
                        currentAnswerStates.set(position, "rectangle_quiz_green_normal");
                        correctCount++;
                        wasCorrect = true;
                    }
                    selectedAnswer = questions.get(questionIndex).getAnswers().get(position);
                    // When every answer is accepted, the tapped answer itself is recorded as the
                    // correct one.
                    correctAnswer = questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer() != -1 ? questions.get(questionIndex).getCorrectAnswer() : position);
                    answered = true;
                    // The state change is recorded here but the AnswerRecord is only added when
                    // the next button is pressed.
                    quizAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before loadRewardedAd, which uses the rewardedAd instance created here.
        initAdMob();
        loadRewardedAd();
        initFields();
        setupViews();
        setupAds();
        // Last, because it attaches a listener to quizAdapter, which is only created in
        // setupViews.
        setListeners();

    }

    /**
     * AdMob initialization
     */
    public void initAdMob() {

        MobileAds.initialize(getApplicationContext(),
                getResources().getString(R.string.app_ad_id));

        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);

    }

    /**
     * Each questionnaire needs a "question", an "answers" array and a "correct_answer" string
     * holding an answer index or -1; a missing key or a non-numeric index (NumberFormatException
     * is not caught here) stops parsing. Every answer starts with the white background state.
     */
    public void parseQuestions(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray jsonArray = root.getJSONArray("questionnaires");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String currentQuestion = object.getString("question");
                String correctAnswerString = object.getString("correct_answer");
                int correctAnswer = Integer.parseInt(correctAnswerString);
                JSONArray answersArray = object.getJSONArray("answers");
                ArrayList<String> answers = new ArrayList<>();
                ArrayList<String> answerStates = new ArrayList<>();
                for (int j = 0; j < answersArray.length(); j++) {
                    answers.add(answersArray.get(j).toString());
                    answerStates.add("rectangle_white_normal");
                }
                questions.add(new Question(currentQuestion, answers, correctAnswer, answerStates));
                // The list is reshuffled after each addition and once more after the loop, so the
                // final order is random.
                Collections.shuffle(questions);
            }
            questionCount = questions.size();
            Collections.shuffle(questions);
            // Replaces the loading view shown by initQuiz once questions are ready.
            hideStatusViews();
            showQuestion();
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON error, including text that is not JSON at all, ends here and shows the
            // no-data view instead of a question.
            showNoData();
        }
    }

    @Override
    public void onBackPressed() {
        // Back press and the toolbar home button both route to the same "close" confirmation
        // rather than leaving directly.
        showExitDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            showExitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showExitDialog() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        ConfirmDialog.newInstance(getString(R.string.exit), getString(R.string.quiz_close_prompt),
                getString(R.string.yes), getString(R.string.no), "close")
                .show(fm, "dialog_fragment");
    }

    public void loseLife() {
        // Not bounded here; nextQuestion stops play once lives reaches zero, and updateLivesView
        // hides all icons for zero or less.
        lives--;
        updateLivesView();
    }

    void resetLives() {
        // Only refreshes the icons when a life was actually lost.
        if (lives < 3) {
            lives = 3;
            updateLivesView();
        }
    }
    //Shows one life icon per remaining life and hides the rest
    public void updateLivesView() {
        switch(lives) {
            case 1:
                firstLife.setVisibility(View.VISIBLE);
                secondLife.setVisibility(View.GONE);
                thirdLife.setVisibility(View.GONE);
                break;
            case 2:
                firstLife.setVisibility(View.VISIBLE);
                secondLife.setVisibility(View.VISIBLE);
                thirdLife.setVisibility(View.GONE);
                break;
            case 3:
                firstLife.setVisibility(View.VISIBLE);
                secondLife.setVisibility(View.VISIBLE);
                thirdLife.setVisibility(View.VISIBLE);
                break;
            default:
                firstLife.setVisibility(View.GONE);
                secondLife.setVisibility(View.GONE);
                thirdLife.setVisibility(View.GONE);
                break;
        }
    }
    //If lives are gone show options to watch rewarded ad or view score card, otherwise get next question
    public void nextQuestion() {
        // Resetting answered before the branch lets the next shown question accept a tap.
        if (soundEnabled) {
            soundPlayer.play(sounds.get(1));
        }
        answered = false;
        // Advances only while another question remains and at least one life is left. With 20
        // questions, index 19 is the last, so answering it always leads to the score card.
        if (questionIndex < questions.size() - 1 && lives > 0) {
            questionIndex++;
            AdManager.getInstance(context).loadInterstitial(activity);
            // Checked after incrementing, so an interstitial is shown on reaching indexes 10, 20
            // and so on, i.e. questions 11, 21 and onward. One is requested on every advance so it
            // is ready by then.
            if (questionIndex % 10 == 0) {
                AdManager.getInstance(context).showInterstitial();
            }
            showQuestion();
        } else if (questionIndex < questions.size() - 1 && lives == 0 && rewardedAd.isLoaded()) {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            ConfirmDialog.newInstance(getString(R.string.reward_dialog_title), getString(R.string.reward_dialog_message),
                    getString(R.string.yes), getString(R.string.no), "reward")
                    .show(fm, "dialog_fragment");
        } else {
            // The final argument is passed as true, as in the other Navigator calls in this class.
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skippedCount, answerRecords, true);
        }
    }
    //Sets question details and reloads quiz adapter
    public void showQuestion() {
        currentAnswers.clear();
        currentAnswerStates.clear();
        // Scroll resets to the top because the previous question may have scrolled to its correct
        // answer.
        answersList.getLayoutManager().scrollToPosition(0);
        currentAnswers.addAll(questions.get(questionIndex).getAnswers());
        // Copies the stored backgrounds into the adapter list, so colouring answers later changes
        // only currentAnswerStates, not the Question's own list.
        currentAnswerStates.addAll(questions.get(questionIndex).getBackgrounds());
        quizAdapter.notifyDataSetChanged();
        questionText.setText(Html.fromHtml(questions.get(questionIndex).getQuestion()));
        currentQuestion = questions.get(questionIndex).getQuestion();
        // Position is one-based, e.g. index 2 of 20 questions gives 3 and 20 to the format string.
        questionTitle.setText(getString(R.string.quiz_question_title, questionIndex + 1, questionCount));
    }

    public void recordAnswer() {
        // The flags must be set before this call; they are cleared afterwards so they do not carry
        // over to the next question.
        answerRecords.add(new AnswerRecord(currentQuestion, selectedAnswer, correctAnswer, wasCorrect, wasSkipped));
        wasCorrect = false;
        wasSkipped = false;
    }

    @Override
    public void onResume() {
        // Lifecycle calls are forwarded to the rewarded ad so it can pause, resume and release
        // alongside the screen.
        rewardedAd.resume(this);
        AdManager.getInstance(context).loadInterstitial(activity);
        super.onResume();
    }

    @Override
    public void onPause() {
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        // Reached after a confirmed "reward" dialog and a watched ad; lives return to three and
        // play continues at the next question.
        resetLives();
        nextQuestion();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Requests a fresh ad once one closes, so a later lives-out check of isLoaded can succeed
        // again.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onDialogResult(Boolean confirmed, String type) {
        if (confirmed) {
            if (type.equals("close")) {
                // Leaves the quiz for PeriodActivity without recording the current question.
                Navigator.getInstance().openActivity(activity, PeriodActivity.class, true);
            } else if (type.equals("skip")) {
                skippedCount++;
                wasSkipped = true;
                selectedAnswer = getResources().getString(R.string.skipped_text);
                // For a question that accepts any answer, the correct text becomes all answers
                // joined, e.g. "A; B; C"; otherwise it is the answer at the correct index.
                correctAnswer = questions.get(questionIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(questionIndex).getAnswers()) : questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer());
                recordAnswer();
                nextQuestion();
            } else if (type.equals("reward")) {
                // Lives are refilled only in onRewarded, not merely on showing the ad.
                rewardedAd.show();
            }
        } else if (!confirmed) {
            // Declining the refill ends the quiz and opens the score card with the counts gathered
            // so far.
            if (type.equals("reward"))
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skippedCount, answerRecords, true);
        }
    }

}
