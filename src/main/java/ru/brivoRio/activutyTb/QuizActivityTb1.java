/*
 * Runs a multiple-choice quiz. Questions are read from a JSON asset, shuffled, and shown one at a
 * time in a RecyclerView built from the activity's answers and answerBackgrounds lists. Tapping an
 * answer colours the choices, updates the counters and locks the question. Next then records an
 * AnswerRecord and advances, or asks through a ConfirmDialog whether to skip. Each wrong pick
 * costs a life, and at zero lives a loaded rewarded video can restore them. Every dialog reports
 * back to onDialogResult, keyed by "close", "skip" or "reward", and the quiz ends by opening
 * ScoreCardActivityTb with the counts and records.
 */
package ru.brivoRio.activutyTb;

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
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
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

//this is the tb1 activity
//It shows the total tb questions.
public class QuizActivityTb1 extends BaseDrawerActivity implements RewardedVideoAdListener,
        ConfirmDialog.ConfirmDialogListener {

    private TextView questionText;
    private RecyclerView answerList;
    /**
     * Indexed by position: 0 plays on a correct pick, 1 on every nextQuestion call and 2 on a
     * wrong pick.
     */
    List<SoundClip> sounds;
    private ImageButton speakerButton;
    private Button nextButton;
    private Activity activity;
    private Context context;
    private TextView titleText;
    private List<Question> questions;
    /**
     * showQuestion clears and refills answers and answerBackgrounds in place, then notifies the
     * adapter that was built from them.
     */
    ArrayList<String> answers;
    ArrayList<String> answerBackgrounds;
    private ArrayList<AnswerRecord> results;
    private QuizAdapter answerAdapter = null;
    /**
     * Set once after parsing and shown as the total in the title.
     */
    private int questionCount = 0;
    /**
     * Zero-based position in the shuffled questions; the title shows currentIndex + 1.
     */
    private int currentIndex = 0;
    private int correctCount = 0, wrongCount = 0, skippedCount = 0;
    /**
     * chosenAnswer and correctAnswer are set by a tap or an accepted skip, and recordResult reads
     * them.
     */
    private String chosenAnswer, correctAnswer, currentQuestion;
    private boolean soundEnabled;
    private SoundPlayer soundManager;
    private RewardedVideoAd rewardedAd;
    private static final int MAX_LIVES = 202;
    /**
     * Starts full and drops by one on each wrong pick; nextQuestion advances freely only while it
     * is above zero.
     */
    private int remainingLives = MAX_LIVES;
    /**
     * Makes only the first tap on a question count, and tells Next whether to record or to offer a
     * skip; nextQuestion clears it.
     */
    private boolean answered = false;
    /**
     * skipped and answeredCorrectly feed the next AnswerRecord, and recordResult clears them.
     */
    private boolean skipped = false;
    private boolean answeredCorrectly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initFields must run before initViews because the adapter is built from answers,
        // answerBackgrounds, activity and context. initViews must run before startQuiz and
        // setListeners, which use speakerButton, the text views and answerAdapter. initAds must
        // precede loadRewardedAd, which uses rewardedAd.
        super.onCreate(savedInstanceState);
        initAds();
        loadRewardedAd();
        initFields();
        initViews();
        startQuiz();
        setListeners();
    }

    private void initViews() {
        setContentView(R.layout.activity_quiztb);
        speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
        nextButton = (Button) findViewById(R.id.btn_next);
        questionText = (TextView) findViewById(R.id.question_text);
        // Lets long question text scroll inside its own TextView.
        questionText.setMovementMethod(new ScrollingMovementMethod());
        titleText = (TextView) findViewById(R.id.tvQuestionTitle);
        answerList = (RecyclerView) findViewById(R.id.rvQuiz);
        answerList.setLayoutManager(new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false));
        answerAdapter = new QuizAdapter(this.context, this.activity, answers, answerBackgrounds);
        answerList.setAdapter(answerAdapter);
        setupToolbar(true);
        setActionBarTitle(getString(R.string.about_tb));
        enableHomeUp();
        findStatusViews();
    }

    private void initQuiz() {
        showLoading();
        //setup sound to play
        this.soundEnabled = SettingsStore.getInstance(this.activity).getBoolean("sound", true);
        updateSpeakerIcon();
        // Reads and parses synchronously, so the first question is on screen when this returns.
        loadQuestionsFromAssets();
    }

    private void loadQuestionsFromAssets() {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("json/quiz/question_tb1.json")));
            String line;
            // readLine drops line terminators, so the lines are joined without them, which JSON
            // parsing does not need.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Text that is partial or fails to parse ends in showNoData inside parseQuestions.
        parseQuestions(stringBuffer.toString());
    }

    private void loadRewardedAd() {
        // Runs at start and again after each close, so a later offer in nextQuestion can find
        // rewardedAd.isLoaded() true.
        this.rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id),
                new AdRequest.Builder().build());
    }

    private void updateSpeakerIcon() {
        if (soundEnabled) {
            speakerButton.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
        }
    }

    private void startQuiz() {
        initQuiz();
    }

    private void initFields() {
        this.activity = this;
        // The application context is handed to the adapter and to AdManager, while activity stays
        // this screen.
        this.context = getApplicationContext();
        this.questions = new ArrayList<>();
        this.answers = new ArrayList<>();
        this.answerBackgrounds = new ArrayList<>();
        this.results = new ArrayList<>();
        this.soundManager = new SoundPlayer(this.activity);
        this.sounds = this.soundManager.getSounds();
    }

    //init the ads
    public void initAds() {
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));
        this.rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        // Routes the rewarded-ad callbacks to the methods of this class.
        this.rewardedAd.setRewardedVideoAdListener(this);
    }

    public void parseQuestions(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Each entry needs "question", "answers" and "correct_answer", an index into answers
            // where -1 means every answer counts.
            JSONArray quizArray = jsonObject.getJSONArray("questionnaires");
            for (int i = 0; i < quizArray.length(); i++) {
                JSONObject quizObject = quizArray.getJSONObject(i);
                String quiz = quizObject.getString("question");
                int correctAnswer = Integer.parseInt(quizObject.getString("correct_answer"));
                JSONArray answersArray = quizObject.getJSONArray("answers");
                ArrayList<String> answers = new ArrayList<>();
                ArrayList<String> answerBackgrounds = new ArrayList<>();
                for (int j = 0; j < answersArray.length(); ++j) {
                    answers.add(answersArray.get(j).toString());
                    // Every answer starts white, and a tap recolours the activity's copy in
                    // answerBackgrounds.
                    answerBackgrounds.add("rectangle_white_normal");
                }
                this.questions.add(new Question(quiz, answers, correctAnswer, answerBackgrounds));
                // shuffle the questions array
                Collections.shuffle(questions);
            }
            // Counted before the final shuffle; for 3 entries the first title gets 1 and 3.
            this.questionCount = this.questions.size();
            Collections.shuffle(this.questions);
            // Hides the loading view and shows the question at currentIndex 0.
            hideStatusViews();
            showQuestion();
        } catch (JSONException e) {
            e.printStackTrace();
            showNoData();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    //show an alertdialog if the quiz is being closed
    public void showExitDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.exit),
                getString(R.string.quiz_close_prompt),
                getString(R.string.yes),
                getString(R.string.no),
                "close");
        // Choosing yes reaches onDialogResult with "close" and opens TbActivity.
        confirmDialog.show(fm, "dialog_fragment");
    }

    /**
     * Reaching the last question always opens the score card. Before that, the quiz advances
     * freely while remainingLives is above zero. At zero it offers the reward dialog only if
     * rewardedAd.isLoaded() is true, and otherwise ends at the score card.
     */
    public void nextQuestion() {
        if (soundEnabled) {
            soundManager.play(sounds.get(1));
        }
        // Cleared before branching, so even a question left in place accepts taps again.
        this.answered = false;
        // With 10 questions the indices are 0 to 9; from index 8 it moves to 9, and at 9 it goes
        // to the score card.
        if (currentIndex < questions.size() - 1 && remainingLives > 0) {
            ++currentIndex;
            AdManager.getInstance(this.context).loadInterstitial(activity);
            // An interstitial is loaded on every advance but shown only when the new index is a
            // multiple of 10, for example index 10, which is titled question 11.
            if (currentIndex % 10 == 0) {
                AdManager.getInstance(this.context).showInterstitial();
            }
            showQuestion();
        } else if (currentIndex < questions.size() - 1 && remainingLives == 0 && rewardedAd.isLoaded()) {
            FragmentManager fm = getSupportFragmentManager();
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.reward_dialog_title),
                    getString(R.string.reward_dialog_message),
                    getString(R.string.yes),
                    getString(R.string.no),
                    "reward");
            confirmDialog.show(fm, "dialog_fragment");
        } else {
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivityTb.class, correctCount, wrongCount, skippedCount, results, true);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    public void showQuestion() {
        this.answers.clear();
        this.answerBackgrounds.clear();
        // Returns to the top, since a tap on the previous question may have scrolled down to its
        // correct answer.
        answerList.getLayoutManager().scrollToPosition(0);
        this.answers.addAll(this.questions.get(currentIndex).getAnswers());
        this.answerBackgrounds.addAll(this.questions.get(currentIndex).getBackgrounds());
        this.answerAdapter.notifyDataSetChanged();
        // The question is shown as HTML, while currentQuestion keeps the raw string for the
        // record.
        this.questionText.setText(Html.fromHtml(this.questions.get(currentIndex).getQuestion()));
        this.currentQuestion = this.questions.get(currentIndex).getQuestion();
        this.titleText.setText(getString(R.string.quiz_question_title, currentIndex + 1, this.questionCount));
    }

    public void recordResult() {
        this.results.add(new AnswerRecord(currentQuestion, chosenAnswer, correctAnswer, answeredCorrectly, skipped));
        // chosenAnswer and correctAnswer are left as they are, since a tap or a skip overwrites
        // both before the next record.
        this.answeredCorrectly = false;
        this.skipped = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Loads the next ad as soon as one closes.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Watching the rewarded ad restores the full counter. It then moves on; Next has already
        // recorded the pending answer.
        resetLives();
        nextQuestion();
    }

    @Override
    public void onDialogResult(Boolean accept, String dialogType) {
        if (accept) {
            if (dialogType.equals("close")) {
                Navigator.getInstance().openActivity(activity, TbActivity.class, true);
            } else if (dialogType.equals("skip")) {
                skippedCount++;
                skipped = true;
                chosenAnswer = getResources().getString(R.string.skipped_text);
                // With index -1 and answers A and B the recorded correct answer is "A; B";
                // otherwise it is the answer text at the stored index.
                correctAnswer = this.questions.get(currentIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", this.questions.get(currentIndex).getAnswers()) : this.questions.get(currentIndex).getAnswers().get(this.questions.get(currentIndex).getCorrectAnswer());
                recordResult();
                nextQuestion();
            } else if (dialogType.equals("reward")) {
                // The quiz goes on in onRewarded once the video grants its reward.
                rewardedAd.show();
            }
        } else if (!accept && dialogType.equals("reward")) {
            // Declining the reward ends the quiz; declining a close or skip leaves the current
            // question on screen.
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivityTb.class, correctCount, wrongCount, skippedCount, results, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same exit confirmation instead of closing at once.
        showExitDialog();
    }

    @Override
    public void onDestroy() {
        // The rewarded ad is told of destroy, pause and resume along with the activity.
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond to menu item selection
        if (item.getItemId() == android.R.id.home) {
            showExitDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedAd.resume(this);
        super.onResume();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    public void loseLife() {
        this.remainingLives--;
    }

    void resetLives() {
        // Leaves the counter untouched when it is already full.
        if (remainingLives < MAX_LIVES) {
            this.remainingLives = MAX_LIVES;
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    public void setListeners() {
        // the speaker button
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles and stores the sound setting that initQuiz reads.
                soundEnabled = !soundEnabled;
                SettingsStore.getInstance(activity).putBoolean("sound", soundEnabled);
                updateSpeakerIcon();
            }
        });

        // the next button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an answer Next asks whether to skip; with one it records the result and
                // advances.
                if (!answered) {
                    FragmentManager fm = getSupportFragmentManager();
                    ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.skip_text),
                            getString(R.string.skip_prompt),
                            getString(R.string.yes),
                            getString(R.string.no),
                            "skip");
                    confirmDialog.show(fm, "dialog_fragment");
                } else {
                    recordResult();
                    nextQuestion();
                }
            }
        });

        //Catch click on list item
        this.answerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Later taps on an answered question do nothing until nextQuestion runs.
                if (!answered) {
                    if (questions.get(currentIndex).getCorrectAnswer() != -1) {
                        // Only the tapped answer changes the counters. A correct pick turns green,
                        // adds to correctCount and plays sound 0. A wrong pick turns red, adds to
                        // wrongCount, plays sound 2 and costs one of remainingLives. The correct
                        // answer is also marked green when it was not chosen.
                        for (int i = 0; i < answers.size(); ++i) {
                            if (i == position && i == questions.get(currentIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                correctCount++;
                                answeredCorrectly = true;
                                if (soundEnabled) {
                                    soundManager.play(sounds.get(0));
                                }
                            } else if (i == position && i != questions.get(currentIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_red_normal");
                                wrongCount++;
                                if (soundEnabled) {
                                    soundManager.play(sounds.get(2));
                                }
                                loseLife();
                            } else if (i == questions.get(currentIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                // Brings the correct answer into view when another answer was
                                // picked.
                                answerList.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {
                        // With index -1 any tap counts as correct: only that row turns green, with
                        // no sound and no life lost.
                        answerBackgrounds.set(position, "rectangle_quiz_green_normal");
                        correctCount++;
                        answeredCorrectly = true;
                    }
                    chosenAnswer = questions.get(currentIndex).getAnswers().get(position);
                    // an index of -1 means every answer counts as correct
                    correctAnswer = questions.get(currentIndex).getCorrectAnswer() == -1 ? chosenAnswer
                            : questions.get(currentIndex).getAnswers().get(questions.get(currentIndex).getCorrectAnswer());
                    // Locks the question so Next will record it instead of offering a skip.
                    answered = true;
                    // Redraws the rows with the new backgrounds.
                    answerAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
