/*
 * Runs a multiple-choice quiz read from a JSON asset, showing one shuffled question at a time with
 * its answers in a RecyclerView. The answer texts and styles are kept in two lists handed to the
 * adapter. Tapping an answer colours the choices, updates the counters and locks the question. The
 * next button then either offers a skip (nothing chosen yet) or records the answer and advances.
 * Each wrong answer costs one of two lives; with no lives left and questions remaining, a rewarded
 * video can restore them, otherwise a score card opens with the counts and every recorded answer.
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
 * Listens both for rewarded-video events and for ConfirmDialog results, which come back tagged
 * "close", "skip" or "reward".
 */
public class QuizActivityBilet5 extends BaseDrawerActivity implements

        com.google.android.gms.ads.reward.RewardedVideoAdListener,
        ConfirmDialog.ConfirmDialogListener{

    //region Declarations
    private ImageButton speakerButton;
    private TextView questionText;
    private ImageView firstLifeView;
    private ImageView secondLifeView;
    private RecyclerView recyclerView;
    private Button nextButton;
    private TextView questionTitle;

    /**
     * Passed to the QuizAdapter constructor in initViews and mutated in place afterwards, each
     * change followed by notifyDataSetChanged.
     */
    ArrayList<String> answerTexts;
    /**
     * Style names parallel to answerTexts, one per answer position.
     */
    ArrayList<String> answerStyles;

    /**
     * These three strings hold the current question's text, the chosen answer and the correct
     * answer until recordAnswer copies them into a result.
     */
    private String currentQuestionText;
    private String selectedAnswer;
    private String correctAnswer;

    private boolean soundOn;
    /**
     * Set once after parsing and used only for the "n of total" title.
     */
    private int questionCount = 0;
    private int currentIndex = 0;
    private int correctCount = 0;
    private int wrongCount = 0;
    private int skippedCount = 0;
    /**
     * Starts at two, matching the two life icons; loseLife lowers it and resetLivesIfLow raises it
     * back to two.
     */
    private int lives = 2;
    /**
     * Becomes true once an answer is tapped, so further taps are ignored and the next button
     * records and advances instead of offering a skip.
     */
    private boolean answerLocked = false;
    private boolean skippedFlag = false;
    /**
     * Both flags go into the next AnswerRecord and are cleared by recordAnswer so each question
     * starts false.
     */
    private boolean correctPending = false;

    private List<Question> questions;
    private ArrayList<AnswerRecord> results;

    /**
     * Index 0 plays on a correct answer, 1 on advancing and 2 on a wrong answer.
     */
    private List<SoundClip> soundClips;

    private Activity activity;
    private Context context;

    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    private SoundPlayer soundPlayer;
    private QuizAdapter answerAdapter = null;
    //endregion

    //region onCreate
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initAds creates rewardedAd before loadRewardedAd uses it, initFields
        // creates the lists and context the adapter needs, initViews finds the views startQuiz
        // writes to, and setListeners needs the adapter.
        super.onCreate(savedInstanceState);
        initAds();
        loadRewardedAd();
        initFields();
        initViews();
        initBannerAndStart();
        setListeners();
    }
    //endregion

    //region InitViews
    private void initViews() {
        // The layout must be set before any findViewById call below returns a view.
        setContentView(R.layout.activity_quizpoj);
        firstLifeView = findViewById(R.id.first_life);
        secondLifeView = findViewById(R.id.second_life);
        speakerButton = findViewById(R.id.btn_speaker);
        nextButton = findViewById(R.id.btn_next);
        questionText = findViewById(R.id.question_text);
        // Lets a long question scroll inside its TextView.
        questionText.setMovementMethod(new ScrollingMovementMethod());
        questionTitle = findViewById(R.id.tvQuestionTitle);
        recyclerView = findViewById(R.id.rvQuiz);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // context here is the application context stored by initFields.
        answerAdapter = new QuizAdapter(context, activity, answerTexts, answerStyles);
        recyclerView.setAdapter(answerAdapter);
        setupToolbar(true);
        setActionBarTitle(getString(R.string.about_ptm));
        enableHomeUp();
        // Pairs with hideStatusViews, which parseQuestions calls once the questions are ready.
        findStatusViews();
    }
    //endregion

    //region Starting Quiz
    private void startQuiz() {
        showLoading();
        // Sound defaults to on when no "sound" preference has been saved yet.
        soundOn = SettingsStore.getInstance(activity).getBoolean("sound", true);
        updateSpeakerIcon();
        // Loading and parsing run on the calling thread, so the first question is shown before
        // onCreate returns.
        loadQuestionsFromAssets();
    }

    private void loadQuestionsFromAssets() {
        // Lines are joined without their line breaks, which leaves the JSON structure unchanged.
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("json/quiz/question_b5.json")));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
        } catch (IOException e) {
            // On a read error the partial or empty text still goes to parseQuestions, whose JSON
            // error path then calls showNoData.
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        parseQuestions(stringBuffer.toString());

    }

    private void loadRewardedAd() {
        rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id),
                new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    private void updateSpeakerIcon() {
        // The icon shows the current soundOn value after loading and after each toggle.
        speakerButton.setImageResource(soundOn ? R.drawable.ic_speaker : R.drawable.ic_speaker_not);
    }
    //endregion

    //region InitFields
    private void initBannerAndStart(){
        startQuiz();
        // The banner is requested after the quiz is already on screen.
        AdManager.getInstance(context).loadBanner((AdView) findViewById(R.id.adsView));
    }

    private void initFields() {
        activity = this;
        context = getApplicationContext();
        questions = new ArrayList<>();
        answerTexts = new ArrayList<>();
        answerStyles = new ArrayList<>();
        results = new ArrayList<>();
        soundPlayer = new SoundPlayer(activity);
        // The clip list is taken from the player once and indexed by the listeners.
        soundClips = soundPlayer.getSounds();
    }
    //endregion

    //region Ads
    public void initAds() {
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }
    //endregion

    //region Parse Json
    public void parseQuestions(String jsonString) {
        try {

            // Expects a root object whose "questionnaires" array holds objects with "question", a
            // numeric string "correct_answer" and an "answers" array.
            JSONObject root = new JSONObject(jsonString);
            JSONArray questionnairesArray = root.getJSONArray("questionnaires");

            for (int i = 0; i < questionnairesArray.length(); i++) {

                final JSONObject questionObject = questionnairesArray.getJSONObject(i);

                final String questionText = questionObject.getString("question");
                // A value of -1 is kept as is and treated later as accepting any answer.
                final int correctAnswer = Integer.parseInt(questionObject.getString("correct_answer"));
                final JSONArray answerArray = questionObject.getJSONArray("answers");

                final ArrayList<String> answers = new ArrayList<>();
                final ArrayList<String> answerStyles = new ArrayList<>();

                for (int j = 0; j < answerArray.length(); j++)
                    answers.add(answerArray.get(j).toString());
                for (int t = 0; t < answers.size(); t++) {
                    // Every answer starts with the neutral white style; colours are only applied
                    // to the copies in answerStyles.
                    answerStyles.add("rectangle_white_normal");
                }

                questions.add(new Question(questionText, answers, correctAnswer, answerStyles));
                Collections.shuffle(questions);

            }

            // Taken after the loop, so it counts every parsed question; shuffling does not change
            // the size.
            questionCount = questions.size();
            Collections.shuffle(questions);
            hideStatusViews();
            // Shows the question at currentIndex, which is still 0 here.
            showCurrentQuestion();

        } catch (JSONException e) {
            e.printStackTrace();
            // Any structural JSON problem, including empty input from a failed read, ends in the
            // no-data view.
            showNoData();
        }

    }
    //endregion

    //region Dialog Actions
    public void showExitDialog() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        ConfirmDialog alertDialog = ConfirmDialog.newInstance(
                getString(R.string.exit),
                getString(R.string.quiz_close_prompt),
                getString(R.string.yes),
                getString(R.string.no),
                "close");
        // The "close" tag sent to newInstance comes back as valueOfDialog in onDialogResult.
        alertDialog.show(fm, "dialog_fragment");
    }

    @Override
    public void onDialogResult(Boolean confirmed, String valueOfDialog) {
        if (confirmed) {
            if (valueOfDialog.equals("close")) {
                Navigator.getInstance().openActivity(activity, PojarActivity.class, true);
            } else if (valueOfDialog.equals("skip")) {
                // A skip is counted and recorded but does not cost a life.
                skippedCount++;
                skippedFlag = true;
                selectedAnswer = getResources().getString(R.string.skipped_text);
                // For an any-answer question the correct text is every answer joined, so answers
                // "A" and "B" give "A; B"; otherwise it is the text at the correct index.
                correctAnswer = questions.get(currentIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(currentIndex).getAnswers()) : questions.get(currentIndex).getAnswers().get(questions.get(currentIndex).getCorrectAnswer());
                recordAnswer();
                nextQuestion();
            } else if (valueOfDialog.equals("reward")) {
                // Lives are restored in onRewarded, which then advances.
                rewardedAd.show();
            }
        } else {
            if (!confirmed) {
                if (valueOfDialog.equals("reward")) {
                    // Declining the extra-life offer ends the quiz with the score card.
                    Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class, correctCount, wrongCount, skippedCount, results, true);
                }
            }
        }
    }
    //endregion

    public void updateLifeIcons() {
        // Two lives show both icons, one shows only the first, and zero or fewer hide both.
        switch (lives) {
            case 2:
                firstLifeView.setVisibility(View.VISIBLE);
                secondLifeView.setVisibility(View.VISIBLE);
                break;
            case 1:
                firstLifeView.setVisibility(View.VISIBLE);
                secondLifeView.setVisibility(View.GONE);
                break;
            default:
                firstLifeView.setVisibility(View.GONE);
                secondLifeView.setVisibility(View.GONE);
        }
    }

    public void nextQuestion() {
        // Clip 1 is the advance sound.
        if (soundOn) {
            soundPlayer.play(soundClips.get(1));
        }
        // Unlocking here lets the next question accept a tap and makes the next button offer a
        // skip again.
        answerLocked = false;
        // Advances only while a later question exists and at least one life remains.
        if (currentIndex < questions.size() - 1 && lives > 0) {
            currentIndex++;
            // An interstitial is requested on every advance but shown only when the new index is a
            // multiple of 10, so before the 11th, 21st and later questions.
            AdManager.getInstance(context).loadInterstitial(activity);
            if (currentIndex % 10 == 0) {
                AdManager.getInstance(context).showInterstitial();
            }
            showCurrentQuestion();
        } else {
            // With questions left but no lives, an extra life is offered when rewardedAd.isLoaded()
            // is true. Otherwise the score card opens.
            if (currentIndex < questions.size() - 1 && lives == 0) {
                if (rewardedAd.isLoaded()) {
                    androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                    ConfirmDialog alertDialog = ConfirmDialog.newInstance(
                            getString(R.string.reward_dialog_title),
                            getString(R.string.reward_dialog_message),
                            getString(R.string.yes),
                            getString(R.string.no),
                            "reward");
                    alertDialog.show(fm, "dialog_fragment");
                } else {
                    Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class, correctCount, wrongCount, skippedCount, results, true);
                }
            } else {
                // Reached after the last question, whatever the number of lives.
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class, correctCount, wrongCount, skippedCount, results, true);
            }
        }
    }

    public void showCurrentQuestion() {
        // Both lists are cleared and refilled rather than replaced, keeping them the same objects
        // the adapter was built with.
        answerTexts.clear();
        answerStyles.clear();
        // Resets the scroll, since the previous question may have scrolled down to reveal its
        // correct answer.
        recyclerView.getLayoutManager().scrollToPosition(0);
        answerTexts.addAll(questions.get(currentIndex).getAnswers());
        // addAll copies the question's white styles, so colours set during answering never reach
        // the stored Question.
        answerStyles.addAll(questions.get(currentIndex).getBackgrounds());
        answerAdapter.notifyDataSetChanged();
        // The question is shown as HTML, while the raw string is what gets recorded.
        questionText.setText(Html.fromHtml(questions.get(currentIndex).getQuestion()));
        currentQuestionText = questions.get(currentIndex).getQuestion();
        // With currentIndex 2 and 20 questions the title is formatted with 3 and 20.
        questionTitle.setText(getString(R.string.quiz_question_title, currentIndex + 1, questionCount));
    }

    public void recordAnswer() {
        // Snapshots the current question's state; the caller advances afterwards.
        results.add(new AnswerRecord(
                currentQuestionText,
                selectedAnswer,
                correctAnswer,
                correctPending,
                skippedFlag));
        correctPending = false;
        skippedFlag = false;
    }

    public void loseLife() {
        // Called at most once per question, because the tap handler locks after the first choice;
        // two wrong answers take lives from 2 to 0.
        lives--;
        updateLifeIcons();
    }

    void resetLivesIfLow() {
        // Only raises lives, and only refreshes icons when something changed.
        if (lives < 2) {
            lives = 2;
            updateLifeIcons();
        }
    }

    //region Overriding activities
    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving the quiz directly.
        showExitDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home/up item is intercepted; other items go to the base class.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        showExitDialog();
        return true;
    }

    @Override
    public void onDestroy() {
        // Each lifecycle call is forwarded to the rewarded ad before the superclass call.
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedAd.resume(this);
        // Requests an interstitial again whenever the activity returns to the foreground.
        AdManager.getInstance(context).loadInterstitial(activity);
        super.onResume();
    }
    //endregion

    //region Listeners
    public void setListeners() {
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle is saved under the same "sound" key that startQuiz reads.
                soundOn = !soundOn;
                SettingsStore.getInstance(activity).putBoolean("sound", soundOn);
                updateSpeakerIcon();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no answer chosen the button asks before skipping; after an answer it
                // records it and moves on.
                if (!answerLocked) {
                    androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                    ConfirmDialog alertDialog = ConfirmDialog.newInstance(
                            getString(R.string.skip_text),
                            getString(R.string.skip_prompt),
                            getString(R.string.yes),
                            getString(R.string.no),
                            "skip");
                    alertDialog.show(fm, "dialog_fragment");

                } else {
                    recordAnswer();
                    nextQuestion();
                }
            }
        });
        answerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Taps after the first on the same question are ignored.
                if (!answerLocked) {
                    // a correct answer index of -1 accepts whichever answer is chosen
                    if (questions.get(currentIndex).getCorrectAnswer() != -1) {
                        // If the correct index is 2 and position 0 is tapped, index 0 turns red,
                        // index 2 turns green and the list scrolls to it; a tap on index 2 only
                        // turns it green.
                        for (int i = 0; i < answerTexts.size(); i++) {
                            if (i == position && i == questions.get(currentIndex).getCorrectAnswer()) {
                                answerStyles.set(i, "rectangle_quiz_green_normal");
                                correctCount++;
                                correctPending = true;
                                if (soundOn) {
                                    soundPlayer.play(soundClips.get(0));
                                }
                            } else if (i == position && i != questions.get(currentIndex).getCorrectAnswer()) {
                                answerStyles.set(i, "rectangle_quiz_red_normal");
                                wrongCount++;
                                if (soundOn) {
                                    soundPlayer.play(soundClips.get(2));
                                }
                                // A life is lost for each wrong answer, even if that leaves no
                                // lives for the next question.
                                loseLife();

                            } else if (i == questions.get(currentIndex).getCorrectAnswer()) {
                                answerStyles.set(i, "rectangle_quiz_green_normal");
                                recyclerView.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {
                        // Any tapped answer counts as correct here, with no sound and no life
                        // lost.
                        answerStyles.set(position, "rectangle_quiz_green_normal");
                        correctCount++;
                        correctPending = true;
                    }
                    selectedAnswer = questions.get(currentIndex).getAnswers().get(position);
                    // For an any-answer question the tapped answer's own text becomes the correct
                    // answer, so the two recorded strings match.
                    correctAnswer = questions.get(currentIndex).getAnswers().get(questions.get(currentIndex).getCorrectAnswer() != -1 ? questions.get(currentIndex).getCorrectAnswer() : position);
                    answerLocked = true;
                    // One refresh after every style change redraws the colours.
                    answerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Loads a new rewarded ad after each close so later offers can find one loaded.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        // Restores both lives, then advances past the question where the last life was lost.
        resetLivesIfLow();
        nextQuestion();
    }
    //endregion
}
