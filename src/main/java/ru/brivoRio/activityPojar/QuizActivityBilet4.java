/*
 * Runs a multiple-choice quiz on questions read from a bundled JSON asset, shuffled and shown one
 * at a time in a RecyclerView. The adapter shares the answerTexts and answerStyles lists with the
 * activity, which edits them in place. Tapping an answer colours the rows and updates the counters
 * and lives. The Next button either records the answer and advances, or asks to skip first.
 * goToNextQuestion moves on, offers a rewarded video to restore lives when they run out, or opens
 * the score card, and every confirm dialog reports back through onDialogResult, keyed by its tag
 * string.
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
 * Serves as listener both for the rewarded video and for ConfirmDialog results; the dialogs are
 * told apart by the tags "close", "skip" and "reward".
 */
public class QuizActivityBilet4 extends BaseDrawerActivity
        implements com.google.android.gms.ads.reward.RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {

    private TextView questionTitle, questionText;
    private ImageView firstLifeImage, secondLifeImage;
    private ImageButton speakerButton;
    private RecyclerView answersRecycler;
    private Button nextButton;
    private QuizAdapter answersAdapter = null;
    private List<Question> questions;
    /**
     * Handed to QuizAdapter in initViews and then cleared, refilled and edited in place by
     * showQuestion and the click handler, so these list objects must not be replaced once the
     * adapter exists.
     */
    ArrayList<String> answerTexts, answerStyles;
    private List<SoundClip> sounds;
    private SoundPlayer soundPlayer;
    /**
     * Set on each answer or skip and read by recordAnswer when it builds an AnswerRecord.
     */
    private String correctAnswer, selectedAnswer, currentQuestion;
    /**
     * questionCount is the total after parsing and feeds only the question title; lives starts at
     * 2, matching the two heart images.
     */
    private int questionCount = 0, questionIndex = 0, correctCount = 0, wrongCount = 0,
            skippedCount = 0, lives = 2;
    /**
     * answered blocks a second tap on the same question and switches the Next button from skip to
     * advance; recordAnswer resets answeredCorrectly and skipped.
     */
    private boolean soundEnabled, answered = false, skipped = false, answeredCorrectly = false;
    private ArrayList<AnswerRecord> results;
    private Activity activity;
    private Context context;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: loadRewardedAd uses the rewardedAd made in initAds, initViews passes the
        // context, activity and lists from initState to the adapter, and setListeners attaches to
        // the adapter made in initViews.
        initAds();
        loadRewardedAd();
        initState();
        initViews();
        startGame();
        setListeners();
    }

    private void initViews() {
        setContentView(R.layout.activity_quizpoj);
        firstLifeImage = (ImageView) findViewById(R.id.first_life);
        secondLifeImage = (ImageView) findViewById(R.id.second_life);
        speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
        nextButton = (Button) findViewById(R.id.btn_next);
        questionText = (TextView) findViewById(R.id.question_text);
        questionText.setMovementMethod(new ScrollingMovementMethod());
        questionTitle = (TextView) findViewById(R.id.tvQuestionTitle);
        answersRecycler = (RecyclerView) findViewById(R.id.rvQuiz);
        answersRecycler.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        answersAdapter = new QuizAdapter(context, activity, answerTexts, answerStyles);
        answersRecycler.setAdapter(answersAdapter);
        setupToolbar(true);
        setActionBarTitle(getString(R.string.about_ptm));
        enableHomeUp();
        findStatusViews();
    }

    private void initGame() {
        showLoading();
        // Sound defaults to on when no value has been stored yet.
        soundEnabled = SettingsStore.getInstance(activity).getBoolean("sound", true);
        updateSoundIcon();
        loadQuestions();
    }

    private void loadQuestions() {
        // Lines are joined without separators, which keeps the JSON valid because line breaks
        // between tokens carry no meaning.
        StringBuffer stringBuffer = new StringBuffer();
        // Чтение вопросов из JSON-файла.
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(
                    new InputStreamReader(getAssets().open("json/quiz/question_b4.json")));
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

    private void loadRewardedAd() {
        rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id),
                new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    private void updateSoundIcon() {
        if (soundEnabled) {
            speakerButton.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
        }
    }

    private void startGame() {
        initGame();
        com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adsView);
        AdManager.getInstance(context).loadBanner(adView);
    }

    private void initState() {
        activity = this;
        context = getApplicationContext();
        questions = new ArrayList<>();
        answerTexts = new ArrayList<>();
        answerStyles = new ArrayList<>();
        results = new ArrayList<>();
        soundPlayer = new SoundPlayer(activity);
        sounds = soundPlayer.getSounds();
    }
    public void initAds(){
        MobileAds
                .initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    /**
     * Expects an object with a "questionnaires" array whose items hold "question", an "answers"
     * array and "correct_answer" as a digit string; -1 there marks a question with no single right
     * answer, and a non-numeric value throws NumberFormatException, which the JSONException
     * handler does not catch.
     */
    public void parseQuestions(String stringQuestions) {
        try {
            JSONObject object = new JSONObject(stringQuestions);
            JSONArray array = object.getJSONArray("questionnaires");
            for (int i = 0; i < array.length(); i++) {
                JSONObject questionnaire = array.getJSONObject(i);
                String q = questionnaire.getString("question");
                int correctIndex = Integer.parseInt(questionnaire.getString("correct_answer"));
                JSONArray arr = questionnaire.getJSONArray("answers");
                ArrayList<String> answers = new ArrayList<>();
                ArrayList<String> style = new ArrayList<>();
                for (int j = 0; j < arr.length(); ++j) {
                    answers.add(arr.get(j).toString());
                    // Every answer starts with the neutral white style; the click handler later
                    // swaps entries to green or red.
                    style.add("rectangle_white_normal");
                }
                questions.add(new Question(q, answers, correctIndex, style));
                Collections.shuffle(questions);
            }
            questionCount = questions.size();
            // Question order is random on each start, and questionIndex then walks the list from
            // 0.
            Collections.shuffle(questions);
            hideStatusViews();
            showQuestion();
        } catch (JSONException e) {
            e.printStackTrace();
            // On malformed JSON or a missing key, no question is shown and showNoData takes over
            // the screen.
            showNoData();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    public void showExitDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.exit), getString(R.string.quiz_close_prompt), getString(R.string.yes), getString(R.string.no), "close");
        dialog.show(fragmentManager, "dialog_fragment");
    }

    /**
     * With 2 lives both hearts show, with 1 only the first, and with any other value neither; case
     * 2 returns early so the line hiding the second heart runs only for the other cases.
     */
    public void updateLives() {
        switch (lives) {
            default:
                firstLifeImage.setVisibility(View.GONE);
                break;
            case 1:
                firstLifeImage.setVisibility(View.VISIBLE);
                break;
            case 2:
                firstLifeImage.setVisibility(View.VISIBLE);
                secondLifeImage.setVisibility(View.VISIBLE);
                return;
        }

        secondLifeImage.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    public void goToNextQuestion() {
        if (soundEnabled) {
            soundPlayer.play(sounds.get(1));
        }
        answered = false;
        // questions.size() - 1 is the last index, so with 30 questions it advances while
        // questionIndex is below 29 and lives remain, and on the last question it drops to the
        // score card.
        if (questionIndex < questions.size() - 1 && lives > 0) {
            questionIndex++;
            AdManager.getInstance(context).loadInterstitial(activity);
            // Fires when the new index is a multiple of ten, that is on reaching the 11th, 21st
            // and later questions.
            if (questionIndex % 10 == 0) {
                AdManager.getInstance(context).showInterstitial();
            }
            showQuestion();
        } else if (questionIndex < questions.size() - 1 && lives == 0 && rewardedAd.isLoaded()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.reward_dialog_title), getString(R.string.reward_dialog_message), getString(R.string.yes), getString(R.string.no), "reward");
            dialog.show(fragmentManager, "dialog_fragment");
        } else {
            Navigator.getInstance()
                    .openScoreCard(activity, ScoreCardActivityPojar.class, correctCount, wrongCount, skippedCount, results, true);
        }
    }

    /**
     * Refills the shared lists from the current Question and scrolls to the top so the new answers
     * start in view; the text is shown as HTML, while currentQuestion keeps the raw string for the
     * records.
     */
    public void showQuestion() {
        answerTexts.clear();
        answerStyles.clear();
        answersRecycler.getLayoutManager().scrollToPosition(0);
        answerTexts.addAll(questions.get(questionIndex).getAnswers());
        answerStyles.addAll(questions.get(questionIndex).getBackgrounds());
        answersAdapter.notifyDataSetChanged();
        questionText.setText(Html.fromHtml(questions.get(questionIndex).getQuestion()));
        currentQuestion = questions.get(questionIndex).getQuestion();
        // The title gets a 1-based number, so index 0 of 30 reads as question 1 of 30.
        questionTitle.setText(getString(R.string.quiz_question_title, questionIndex + 1, questionCount));
    }

    /**
     * Adds one record per answered or skipped question, then clears the flags so the next question
     * starts neither correct nor skipped.
     */
    public void recordAnswer() {
        results.add(new AnswerRecord(currentQuestion, selectedAnswer, correctAnswer,
                answeredCorrectly, skipped));
        answeredCorrectly = false;
        skipped = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Loading again after close keeps a video ready for the next time lives run out.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem reward) {
        // Lives are refilled before advancing so goToNextQuestion takes its normal branch with
        // lives above zero.
        restoreLives();
        goToNextQuestion();
    }

    @Override
    public void onDialogResult(Boolean result, String tag) {
        // Confirming "close" leaves to PojarActivity; declining "close" or "skip" does nothing,
        // while declining the reward offer ends the quiz at the score card.
        if (result) {
            if (tag.equals("close")) {
                Navigator.getInstance()
                        .openActivity(activity, PojarActivity.class, true);
            } else if (tag.equals("skip")) {
                skippedCount++;
                skipped = true;
                selectedAnswer = getResources().getString(R.string.skipped_text);
                // For a question marked -1, the recorded correct answer is every answer joined
                // with "; "; otherwise it is the text at the correct index.
                correctAnswer = questions.get(questionIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(questionIndex).getAnswers()) : questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer());
                recordAnswer();
                goToNextQuestion();
            } else if (tag.equals("reward")) {
                rewardedAd.show();
            }
        } else if (!result && tag.equals("reward")) {
            Navigator.getInstance()
                    .openScoreCard(activity, ScoreCardActivityPojar.class, correctCount, wrongCount, skippedCount, results, true);
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showExitDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        // The rewarded ad follows the activity lifecycle, so it is paused, resumed and destroyed
        // together with the activity.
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
        AdManager.getInstance(context).loadInterstitial(activity);
        super.onResume();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    public void loseLife() {
        // Called once per wrong answer; at zero, updateLives hides both hearts and
        // goToNextQuestion switches to the reward offer or the score card.
        lives -= 1;
        updateLives();
    }

    void restoreLives() {
        // Refills and redraws only when at least one life was lost.
        if (lives < 2) {
            lives = 2;
            updateLives();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    public void setListeners() {
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundEnabled = !soundEnabled;
                // Stored so that initGame reads the same choice on the next launch.
                SettingsStore.getInstance(activity).putBoolean("sound", soundEnabled);
                updateSoundIcon();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any answer, Next opens the "skip" dialog; once answered, it records the
                // result and advances.
                if (!answered) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.skip_text), getString(R.string.skip_prompt), getString(R.string.yes), getString(R.string.no), "skip");
                    dialog.show(fragmentManager, "dialog_fragment");
                } else {
                    recordAnswer();
                    goToNextQuestion();
                }
            }
        });

        // Обработчик нажатий
        answersAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Only the first tap on a question counts; later taps fall through until
                // goToNextQuestion clears answered.
                if (!answered) {
                    if (questions.get(questionIndex).getCorrectAnswer() != -1) {
                        // у вопроса 1 правильный ответ
                        for (int i = 0; i < answerTexts.size(); ++i) {
                            if ((i == position) &&
                                    (i == questions.get(questionIndex).getCorrectAnswer())) {
                                // пользователь ответил правильно
                                answerStyles.set(i, "rectangle_quiz_green_normal");
                                correctCount++;
                                answeredCorrectly = true;
                                if (soundEnabled) {
                                    soundPlayer.play(sounds.get(0));
                                }
                            } else if ((i == position) &&
                                    (i != questions.get(questionIndex).getCorrectAnswer())) {
                                // пользователь ответил не правильно
                                answerStyles.set(i, "rectangle_quiz_red_normal");
                                wrongCount++;
                                if (soundEnabled) {
                                    soundPlayer.play(sounds.get(2));
                                }
                                loseLife();
                            } else if (i == questions.get(questionIndex).getCorrectAnswer()) {
                                answerStyles.set(i, "rectangle_quiz_green_normal");
                                answersRecycler.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {
                        // нет правильного ответа
                        answerStyles.set(position, "rectangle_quiz_green_normal");
                        correctCount++;
                        answeredCorrectly = true;
                    }
                    selectedAnswer = questions.get(questionIndex).getAnswers().get(position);
                    // For a -1 question the tapped answer itself is stored as the correct answer,
                    // so the record shows them equal.
                    correctAnswer = questions.get(questionIndex).getAnswers()
                            .get(questions.get(questionIndex).getCorrectAnswer() != -1 ? questions.get(questionIndex).getCorrectAnswer() : position);
                    answered = true;
                    // Redraws the rows so the colour changes in answerStyles appear.
                    answersAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
