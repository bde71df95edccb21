/*
 * Runs a quiz screen that reads questions from a bundled JSON asset, shuffles them and shows one
 * at a time with its answers in a RecyclerView. onCreate sets up ads, state and views, then the
 * load path runs initQuiz, loadQuestions, parseQuestions and finally showQuestion. A tap on an
 * answer scores it, colours the rows and locks the question. Next then records the answer and
 * advances, or asks to skip first. Confirm-dialog results are routed by request code, and the quiz
 * ends in the score card, sometimes after a rewarded-video offer when both lives are gone.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import app.core.adapter.QuizAdapter;
import app.core.listener.OnItemClickListener;
import app.core.model.quiz.AnswerRecord;
import app.core.model.quiz.Question;
import app.core.data.prefs.SettingsStore;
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
 * Serves as its own rewarded-video listener and confirm-dialog listener, so ad callbacks and
 * dialog answers come back into the methods below.
 */
public class QuizActivityBilet7 extends BaseDrawerActivity implements RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {

    private SoundPlayer soundPlayer;
    private boolean soundEnabled;
    /**
     * Built once in initViews; later changes go into answerTexts and answerBackgrounds in place,
     * followed by notifyDataSetChanged.
     */
    private QuizAdapter answersAdapter = null;
    private RecyclerView answersRecycler;
    private ImageView firstLifeIcon;
    private ImageView secondLifeIcon;
    private List<Question> questions;
    /**
     * Set once after parsing and used only in the question title.
     */
    private int totalQuestions = 0;
    /**
     * Position in the shuffled questions list; only advanceQuestion increments it.
     */
    private int currentIndex = 0;
    private TextView questionText;
    ArrayList<String> answerTexts;
    /**
     * Drawable names parallel to answerTexts, one per answer row: white when shown, then green or
     * red after a tap.
     */
    ArrayList<String> answerBackgrounds;
    private ImageButton speakerButton;
    private Button nextButton;
    private int correctCount = 0;
    private int wrongCount = 0;
    private int skippedCount = 0;
    /**
     * These three hold the text of the current question, the chosen answer and the correct answer,
     * and recordAnswer turns them into an AnswerRecord.
     */
    private String currentQuestion;
    private String selectedAnswer;
    private String correctAnswer;
    /**
     * Two is the maximum; resetLives restores it and updateLivesView maps it to the two icons.
     */
    private int lives = 2;
    /**
     * Blocks a second tap on the same question and decides whether Next records the answer or asks
     * to skip.
     */
    private boolean answered = false;
    private boolean skippedFlag = false;
    private boolean answeredCorrectly = false;
    private ArrayList<AnswerRecord> answerHistory;
    private Context context;
    private Activity activity;
    private List<SoundClip> sounds;
    private TextView questionTitle;
    private RewardedVideoAd rewardedAd;

    /**
     * Must run after initState, because the adapter is built from the context, activity and lists
     * created there.
     */
    private void initViews() {
        setContentView(R.layout.activity_quizpoj);
        firstLifeIcon = findViewById(R.id.first_life);
        secondLifeIcon = findViewById(R.id.second_life);
        speakerButton = findViewById(R.id.btn_speaker);
        nextButton = findViewById(R.id.btn_next);
        questionText = findViewById(R.id.question_text);
        questionText.setMovementMethod(new ScrollingMovementMethod());
        questionTitle = findViewById(R.id.tvQuestionTitle);
        answersRecycler = findViewById(R.id.rvQuiz);
        answersRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        answersAdapter = new QuizAdapter(context, activity, answerTexts, answerBackgrounds);
        answersRecycler.setAdapter(answersAdapter);
        setupToolbar(true);
        setActionBarTitle(getString(R.string.about_ptm));
        enableHomeUp();
        findStatusViews();
    }


    /**
     * Reads the sound preference, defaulting to on, before questions load; speakerButton must
     * already exist for updateSoundIcon.
     */
    private void initQuiz() {
        showLoading();
        soundEnabled = SettingsStore.getInstance(activity).getBoolean("sound", true);
        updateSoundIcon();
        loadQuestions();
    }

    /**
     * readLine drops line breaks, so the lines are joined into one string, which is harmless for
     * JSON. If the asset cannot be opened, the reader stays null, the close in finally throws into
     * its broad catch, and an empty string reaches parseQuestions, where the JSON parse fails and
     * the no-data state is shown.
     */
    private void loadQuestions() {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("json/quiz/question_b7.json")));
            String temp;
            while ((temp = bufferedReader.readLine()) != null)
                stringBuffer.append(temp);

        } catch (IOException e) {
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

    /**
     * Called at start and again after each video closes, so a video may be ready when lives run
     * out; advanceQuestion offers the reward dialog only while one is loaded.
     */
    private void loadRewardedAd() {
        rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());
    }

    private void updateSoundIcon() {
        if (soundEnabled) speakerButton.setImageResource(R.drawable.ic_speaker);
        else speakerButton.setImageResource(R.drawable.ic_speaker_not);
    }

    private void initBannerAndSound() {
        initQuiz();
        AdManager.getInstance(context).loadBanner((AdView) findViewById(R.id.adsView));
    }

    /**
     * context is the application context and is handed to the adapter and AdManager, while
     * activity is this screen.
     */
    private void initState() {
        activity = this;
        context = getApplicationContext();
        questions = new ArrayList<>();
        answerTexts = new ArrayList<>();
        answerBackgrounds = new ArrayList<>();
        answerHistory = new ArrayList<>();
        soundPlayer = new SoundPlayer(activity);
        sounds = soundPlayer.getSounds();
    }

    /**
     * Must precede loadRewardedAd in onCreate, since rewardedAd is created here.
     */
    public void initAds() {
        MobileAds.initialize(this.getApplicationContext(), getResources().getString(R.string.app_ad_id));
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    /**
     * Each item supplies "question", "answers" and "correct_answer"; the last is a string parsed
     * to an index into answers, where -1 means no fixed correct answer. Every answer starts with a
     * white background, so a three-answer question gets three "rectangle_white_normal" entries.
     * Any JSONException falls to showNoData.
     */
    public void parseQuestions(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("questionnaires");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject questionObject = jsonArray.getJSONObject(i);
                String question = questionObject.getString("question");
                int correctAnswer = Integer.parseInt(questionObject.getString("correct_answer"));
                JSONArray answerArray = questionObject.getJSONArray("answers");
                ArrayList<String> answers = new ArrayList<>();
                ArrayList<String> backgrounds = new ArrayList<>();
                for (int j = 0; j < answerArray.length(); j++) {
                    answers.add(answerArray.get(j).toString());
                    backgrounds.add("rectangle_white_normal");
                }
                questions.add(new Question(question, answers, correctAnswer, backgrounds));
                Collections.shuffle(questions);
            }
            totalQuestions = questions.size();
            // This shuffle runs after every item is added, so it settles the final order.
            Collections.shuffle(questions);
            // Replaces the loading views with the first question, at index 0.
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

    public void showExitDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // The "close" request code is handled in onDialogResult, where only a yes leaves the quiz.
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.exit), getString(R.string.quiz_close_prompt), getString(R.string.yes), getString(R.string.no), "close");
        confirmDialog.show(fm, "dialog_fragment");
    }

    /**
     * A value of 2 shows both icons and 1 shows only the first; 0 or anything else hides both.
     */
    public void updateLivesView() {
        switch (lives) {
            case 1:
                firstLifeIcon.setVisibility(View.VISIBLE);
                secondLifeIcon.setVisibility(View.GONE);
                break;
            case 2:
                firstLifeIcon.setVisibility(View.VISIBLE);
                secondLifeIcon.setVisibility(View.VISIBLE);
                break;
            default:
                firstLifeIcon.setVisibility(View.GONE);
                secondLifeIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    public void advanceQuestion() {
        if (soundEnabled) {
            // sounds index 1 is the clip played on every advance.
            soundPlayer.play(sounds.get(1));
        }
        // Cleared first so the next question accepts a tap again.
        answered = false;
        // Moves on only while a later question exists and lives remain; with five questions, index
        // 4 is last because 4 < 4 fails.
        if (currentIndex < questions.size() - 1 && lives > 0) {
            currentIndex++;
            AdManager.getInstance(context).loadInterstitial(activity);
            // The interstitial is requested on every advance but shown only when the new index is
            // a multiple of ten, e.g. moving from index 9 to 10, the eleventh question.
            if (currentIndex % 10 == 0) {
                AdManager.getInstance(context).showInterstitial();
            }
            showQuestion();
        } else {
            // Out of lives with questions left: offer a rewarded video to restore them
            if (currentIndex < questions.size() - 1 && lives == 0 && rewardedAd.isLoaded()) {
                FragmentManager fm = getSupportFragmentManager();
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.reward_dialog_title), getString(R.string.reward_dialog_message), getString(R.string.yes), getString(R.string.no), "reward");
                confirmDialog.show(fm, "dialog_fragment");
            } else {
                // Reached after the last question, or when lives are gone and no video is loaded.
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class, correctCount, wrongCount, skippedCount, answerHistory, true);
            }
        }
    }

    public void showQuestion() {
        answerTexts.clear();
        answerBackgrounds.clear();
        // Starts each question at the top, since the previous tap may have scrolled to the correct
        // row.
        answersRecycler.getLayoutManager().scrollToPosition(0);
        answerTexts.addAll(questions.get(currentIndex).getAnswers());
        // The answers and backgrounds are copied into the adapter's lists, so later colour changes
        // leave the Question's own background list white.
        answerBackgrounds.addAll(questions.get(currentIndex).getBackgrounds());
        answersAdapter.notifyDataSetChanged();
        // The question may carry HTML markup, while currentQuestion keeps the raw string for the
        // record.
        questionText.setText(Html.fromHtml(questions.get(currentIndex).getQuestion()));
        currentQuestion = questions.get(currentIndex).getQuestion();
        // Passes a 1-based number, so index 2 of 20 questions shows 3 and 20.
        questionTitle.setText(getString(R.string.quiz_question_title, (currentIndex + 1), totalQuestions));
    }

    public void recordAnswer() {
        answerHistory.add(new AnswerRecord(currentQuestion, selectedAnswer, correctAnswer, answeredCorrectly, skippedFlag));
        // Reset here so the next question starts with both flags false.
        answeredCorrectly = false;
        skippedFlag = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Reloads right away because a rewarded video is requested again after each showing.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Lives go back to two before advancing, so the check in advanceQuestion passes and the
        // next question opens; the answer that cost the last life was already recorded by Next.
        resetLives();
        advanceQuestion();
    }

    @Override
    public void onDialogResult(Boolean result, String requestCode) {
        // Handles each request code: close, skip and reward on yes, and only reward on no.
        if (result) {
            if (requestCode.equals("close")) {
                Navigator.getInstance().openActivity(activity, PojarActivity.class, true);
            } else if (requestCode.equals("skip")) {
                // A skip counts as skipped and costs no life.
                skippedCount++;
                skippedFlag = true;
                selectedAnswer = getResources().getString(R.string.skipped_text);
                // With no fixed correct answer, every answer is listed joined by "; ", so
                // ["A","B"] becomes "A; B".
                correctAnswer = questions.get(currentIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(currentIndex).getAnswers()) : questions.get(currentIndex).getAnswers().get(questions.get(currentIndex).getCorrectAnswer());
                recordAnswer();
                advanceQuestion();
            } else if (requestCode.equals("reward")) {
                rewardedAd.show();
            }
        } else if (!result) {
            if (requestCode.equals("reward")) {
                // Declining the video ends the quiz with the current counts.
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class, correctCount, wrongCount, skippedCount, answerHistory, true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initAds creates rewardedAd before loadRewardedAd uses it, initState
        // creates what initViews needs, and the views must exist before initBannerAndSound shows a
        // question. setListeners comes last, once the adapter exists.
        super.onCreate(savedInstanceState);
        initAds();
        loadRewardedAd();
        initState();
        initViews();
        initBannerAndSound();
        setListeners();
    }

    @Override
    public void onDestroy() {
        // The rewarded ad is also paused and resumed with the activity in onPause and onResume.
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            showExitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedAd.resume(this);
        // Requests an interstitial on every return to the screen, as well as on each advance.
        AdManager.getInstance(context).loadInterstitial(activity);
        super.onResume();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    /**
     * At 0, updateLivesView hides both icons, and the next advance offers the video or ends the
     * quiz.
     */
    public void loseLife() {
        lives -= 1;
        updateLivesView();
    }

    /**
     * Changes nothing when both lives are already there.
     */
    void resetLives() {
        if (lives < 2) {
            lives = 2;
            updateLivesView();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    public void setListeners() {
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is saved under "sound", the same key initQuiz reads, so the
                // choice carries over to later quizzes.
                soundEnabled = !soundEnabled;
                SettingsStore.getInstance(activity).putBoolean("sound", soundEnabled);
                updateSoundIcon();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no answer yet, Next asks to confirm a skip; the "skip" result is handled in
                // onDialogResult.
                if (!answered) {
                    FragmentManager fm = getSupportFragmentManager();
                    ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.skip_text), getString(R.string.skip_prompt), getString(R.string.yes), getString(R.string.no), "skip");
                    confirmDialog.show(fm, "dialog_fragment");
                } else {
                    recordAnswer();
                    advanceQuestion();
                }
            }
        });

        answersAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Ignored once answered, until advanceQuestion clears the flag. With a fixed
                // answer, the tapped row turns green (sound 0) or red (sound 2 and a lost life),
                // and the correct row also turns green and is scrolled into view. For example,
                // with correct index 2, tapping row 0 makes row 0 red and row 2 green, and adds
                // one wrong answer.
                if (!answered) {
                    if (questions.get(currentIndex).getCorrectAnswer() != -1) {
                        for (int i = 0; i < answerTexts.size(); i++) {
                            if (i == position && i == questions.get(currentIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                correctCount++;
                                answeredCorrectly = true;
                                if (soundEnabled) {
                                    soundPlayer.play(sounds.get(0));
                                }
                            } else if (i == position && i != questions.get(currentIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_red_normal");
                                wrongCount++;
                                if (soundEnabled) {
                                    soundPlayer.play(sounds.get(2));
                                }
                                loseLife();
                            } else if (i == questions.get(currentIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                answersRecycler.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {
                        // No fixed correct answer: whichever answer is picked counts as correct
                        answerBackgrounds.set(position, "rectangle_quiz_green_normal");
                        correctCount++;
                        answeredCorrectly = true;
                    }
                    selectedAnswer = questions.get(currentIndex).getAnswers().get(position);
                    // With no fixed answer, the record stores the chosen text as the correct one.
                    correctAnswer = questions.get(currentIndex).getCorrectAnswer() != -1
                            ? questions.get(currentIndex).getAnswers().get(questions.get(currentIndex).getCorrectAnswer())
                            : selectedAnswer;
                    answered = true;
                    answersAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
