/*
 * Runs a multiple-choice quiz with a limited number of lives. Questions come from a JSON asset,
 * are shuffled, and are shown one at a time as a list of tappable answers. onCreate sets up
 * rewarded ads, shared state and views, then loads and parses the questions and shows the first
 * one. A tap grades the current question once, and the next button either offers a skip dialog or
 * records the answer and advances. The quiz ends at the score card when questions run out, or when
 * lives reach zero with no rewarded video ready; if one is ready, a dialog offers it, and its
 * reward restores lives and continues.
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

public class QuizActivityTb2 extends BaseDrawerActivity implements RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {
    /**
     * Answer texts of the current question, cleared and refilled by showCurrentQuestion and read
     * by position in the tap handler.
     */
    ArrayList<String> answers;
    /**
     * Background names that match answers index by index; the tap handler replaces entries with
     * green or red names to mark the grading.
     */
    ArrayList<String> answerBackgrounds;
    private TextView questionText;
    private TextView questionTitle;
    private Button nextButton;
    private ImageButton speakerButton;
    private RecyclerView answerList;
    private QuizAdapter adapter = null;
    private RewardedVideoAd rewardedVideoAd;
    private Activity activity;
    private boolean soundOn;
    /**
     * Total question count, fixed once parsing ends and used for the "n of total" title.
     */
    private int questionCount = 0;
    /**
     * Position in the shuffled question list; only advance moves it forward.
     */
    private int currentIndex = 0;
    private List<Question> questions;
    private Context context;
    private int correctCount = 0;
    private int wrongCount = 0;
    private int skipCount = 0;
    /**
     * One record per answered or skipped question, handed to the score card when the quiz ends.
     */
    private ArrayList<AnswerRecord> results;
    /**
     * Set by a tap or by a confirmed skip, and read by recordAnswer.
     */
    private String selectedAnswer;
    private String correctAnswer;
    /**
     * Decremented once per wrong tap; when it reaches zero advance stops normal progress, and
     * resetLives brings it back to this starting value.
     */
    private int remainingLives = 213;
    /**
     * Set by a graded tap so later taps are ignored and the next button records instead of
     * offering a skip; advance clears it.
     */
    private boolean answered = false;
    private boolean skipped = false;
    /**
     * Both flags are cleared by recordAnswer, so every record starts from false.
     */
    private boolean lastAnswerCorrect = false;
    private String currentQuestion;
    private SoundPlayer soundPlayer;
    private List<SoundClip> sounds;

    /**
     * Needs initState first, because the adapter is built from context, activity and the two
     * answer lists created there.
     */
    private void initViews() {
        setContentView(R.layout.activity_quiztb);
        speakerButton = findViewById(R.id.btn_speaker);
        nextButton = findViewById(R.id.btn_next);
        questionText = findViewById(R.id.question_text);
        questionText.setMovementMethod(new ScrollingMovementMethod());
        questionTitle = findViewById(R.id.tvQuestionTitle);
        answerList = findViewById(R.id.rvQuiz);
        answerList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new QuizAdapter(context, activity, answers, answerBackgrounds);
        answerList.setAdapter(adapter);
        setupToolbar(true);
        setActionBarTitle(getString(R.string.about_tb));
        enableHomeUp();
        findStatusViews();
    }

    private void initQuiz() {
        showLoading();
        // Sound stays on when no "sound" preference has been stored yet.
        soundOn = SettingsStore.getInstance(activity).getBoolean("sound", true);
        updateSoundIcon();
        // Reading and parsing run on the calling thread, so the first question is on screen before
        // onCreate returns.
        loadQuestionsFromAssets();
    }

    /**
     * Joins the asset's lines into one string; readLine drops the line breaks, which JSON does not
     * need. After an IOException the text read so far still goes to parseQuestions, and text that
     * fails to parse ends in showNoData.
     */
    private void loadQuestionsFromAssets() {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("json/quiz/question_tb2.json")));
            String str;
            while ((str = reader.readLine()) != null) {
                stringBuffer.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        parseQuestions(stringBuffer.toString());
    }

    /**
     * Depends on initAds having created rewardedVideoAd.
     */
    private void loadRewardedAd() {
        rewardedVideoAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());
    }

    private void updateSoundIcon() {
        if (soundOn) {
            speakerButton.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
        }
    }

    private void startQuiz() {
        initQuiz();
    }

    /**
     * Must run before initViews and before any question is loaded, since both use these lists and
     * contexts.
     */
    private void initState() {
        activity = QuizActivityTb2.this;
        context = getApplicationContext();
        questions = new ArrayList<>();
        answers = new ArrayList<>();
        answerBackgrounds = new ArrayList<>();
        results = new ArrayList<>();
        // Index 0 of sounds plays on a correct tap, index 1 on each advance, and index 2 on a
        // wrong tap.
        soundPlayer = new SoundPlayer(activity);
        sounds = soundPlayer.getSounds();
    }

    public void initAds() {
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
    }

    /**
     * Expects an object with a "questionnaires" array, where each item has "question", "answers",
     * and "correct_answer" as a string holding an answer index, with -1 meaning any answer counts.
     * Every answer starts with a white background. A JSONException shows the no-data view instead
     * of a question.
     */
    public void parseQuestions(String jsonQuestions) {
        try {
            JSONObject obj = new JSONObject(jsonQuestions);
            JSONArray quizArray = obj.getJSONArray("questionnaires");
            for (int i = 0; i < quizArray.length(); i++) {
                JSONObject questionObj = quizArray.getJSONObject(i);
                String question = questionObj.getString("question");
                int correctAnswer = Integer.parseInt(questionObj.getString("correct_answer"));
                JSONArray answerArray = questionObj.getJSONArray("answers");
                ArrayList<String> possibleAnswers = new ArrayList<>();
                ArrayList<String> background = new ArrayList<>();
                for (int j = 0; j < answerArray.length(); j++) {
                    possibleAnswers.add(answerArray.get(j).toString());
                    background.add("rectangle_white_normal");
                }
                questions.add(new Question(question, possibleAnswers, correctAnswer, background));
                Collections.shuffle(questions);
            }
            questionCount = questions.size();
            Collections.shuffle(questions);
            // Status views are hidden only after a successful parse.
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

    public void showExitDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ConfirmDialog confirmDialog =
                ConfirmDialog.newInstance(
                        getString(R.string.exit),
                        getString(R.string.quiz_close_prompt),
                        getString(R.string.yes),
                        getString(R.string.no),
                        "close");
        confirmDialog.show(fm, "dialog_fragment");
    }

    /**
     * With 5 questions, index 3 moves to index 4, while index 4, the last one, falls through to
     * the score card. An interstitial is loaded on every move and shown when the new index is a
     * multiple of 10, that is, before the 11th, 21st and later questions.
     */
    public void advance() {
        if (soundOn)
            soundPlayer.play(sounds.get(1));
        answered = false;
        if (currentIndex < (questions.size() - 1) && remainingLives > 0) {
            currentIndex++;
            AdManager.getInstance(context).loadInterstitial(activity);
            if (currentIndex % 10 == 0) {
                AdManager.getInstance(context).showInterstitial();
            }
            showCurrentQuestion();
        } else if (currentIndex < (questions.size() - 1) && remainingLives == 0 && rewardedVideoAd.isLoaded()) {
            FragmentManager fm = getSupportFragmentManager();
            ConfirmDialog confirmDialog =
                    ConfirmDialog.newInstance(
                            getString(R.string.reward_dialog_title),
                            getString(R.string.reward_dialog_message),
                            getString(R.string.yes),
                            getString(R.string.no),
                            "reward");
            confirmDialog.show(fm, "dialog_fragment");
        } else {
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivityTb.class, correctCount, wrongCount, skipCount, results, true);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    /**
     * Scrolls back to the top, refills the answer and background lists handed to the adapter, and
     * notifies it. The question is rendered as HTML, but its raw text is kept for the answer
     * record.
     */
    public void showCurrentQuestion() {
        answers.clear();
        answerBackgrounds.clear();
        answerList.getLayoutManager().scrollToPosition(0);
        answers.addAll(questions.get(currentIndex).getAnswers());
        answerBackgrounds.addAll(questions.get(currentIndex).getBackgrounds());
        adapter.notifyDataSetChanged();
        questionText.setText(Html.fromHtml(questions.get(currentIndex).getQuestion()));
        currentQuestion = questions.get(currentIndex).getQuestion();
        // The title is 1-based, so index 0 of 20 questions shows 1 and 20.
        questionTitle.setText(getString(R.string.quiz_question_title, (currentIndex + 1), questionCount));
    }

    /**
     * Clears the correct and skipped flags, but not answered, which advance clears.
     */
    public void recordAnswer() {
        results.add(new AnswerRecord(currentQuestion, selectedAnswer, correctAnswer, lastAnswerCorrect, skipped));
        lastAnswerCorrect = false;
        skipped = false;
    }

    /**
     * Starts loading a fresh video after each close, so isLoaded can be true again the next time
     * lives run out.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    /**
     * Restores lives, then advances past the question where they ran out.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        resetLives();
        advance();
    }

    /**
     * Tags match the dialogs: "close" for exit, "skip" for next with no answer, "reward" for the
     * video offer. A decline matters only for "reward", where it ends the quiz.
     */
    @Override
    public void onDialogResult(Boolean accept, String tag) {
        if (accept) {
            if (tag.equals("close")) {
                Navigator.getInstance().openActivity(activity, TbActivity.class, true);
            } else if (tag.equals("skip")) {
                skipCount++;
                skipped = true;
                selectedAnswer = getResources().getString(R.string.skipped_text);
                // When the index is -1, all answers are recorded as correct, joined by "; ", so
                // ["A","B"] gives "A; B". Otherwise the text at the correct index is recorded.
                correctAnswer = questions.get(currentIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(currentIndex).getAnswers()) : questions.get(currentIndex).getAnswers().get(questions.get(currentIndex).getCorrectAnswer());
                recordAnswer();
                advance();
            } else if (tag.equals("reward")) {
                rewardedVideoAd.show();
            }
        } else if (!accept) {
            if (tag.equals("reward")) {
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivityTb.class, correctCount, wrongCount, skipCount, results, true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Order matters: ads before loading, state before views, views before loading questions and
     * wiring listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAds();
        loadRewardedAd();
        initState();
        initViews();
        startQuiz();
        setListeners();
    }

    /**
     * The rewarded ad follows the activity's destroy, pause and resume.
     */
    @Override
    public void onDestroy() {
        rewardedVideoAd.destroy(this);
        super.onDestroy();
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
        rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    public void loseLife() {
        remainingLives--;
    }

    /**
     * Only raises lives to the starting value and never lowers them.
     */
    void resetLives() {
        if (remainingLives < 213) {
            remainingLives = 213;
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    /**
     * Needs initViews, since it uses the buttons and the adapter.
     */
    public void setListeners() {
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundOn = !soundOn;
                SettingsStore.getInstance(activity).putBoolean("sound", soundOn);
                updateSoundIcon();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unanswered question asks for skip confirmation, and the answer comes back
                // through onDialogResult.
                if (!answered) {
                    FragmentManager fm = getSupportFragmentManager();
                    ConfirmDialog confirmDialog =
                            ConfirmDialog.newInstance(
                                    getString(R.string.skip_text),
                                    getString(R.string.skip_prompt),
                                    getString(R.string.yes),
                                    getString(R.string.no),
                                    "skip");
                    confirmDialog.show(fm, "dialog_fragment");

                } else {
                    recordAnswer();
                    advance();
                }
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                if (!answered) {
                    // A correct index of -1 accepts any answer
                    if (questions.get(currentIndex).getCorrectAnswer() != -1) {
                        // Each position is checked: a tapped correct answer, a tapped wrong
                        // answer, and an untapped correct answer, which is revealed in green and
                        // scrolled into view. For example, with correct index 2 and a tap on 0,
                        // item 0 turns red, item 2 turns green, and one life is lost.
                        for (int i = 0; i < answers.size(); i++) {
                            if (i == position && i == questions.get(currentIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                correctCount++;
                                lastAnswerCorrect = true;
                                if (soundOn)
                                    soundPlayer.play(sounds.get(0));
                            } else if (i == position && i != questions.get(currentIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_red_normal");
                                wrongCount++;
                                if (soundOn)
                                    soundPlayer.play(sounds.get(2));
                                loseLife();
                            } else if (i == questions.get(currentIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                answerList.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {
                        answerBackgrounds.set(position, "rectangle_quiz_green_normal");
                        correctCount++;
                        lastAnswerCorrect = true;
                    }
                    selectedAnswer = questions.get(currentIndex).getAnswers().get(position);
                    // With -1, the tapped answer is recorded as the correct one.
                    correctAnswer = questions.get(currentIndex).getAnswers().get(questions.get(currentIndex).getCorrectAnswer() != -1 ? questions.get(currentIndex).getCorrectAnswer() : position);
                    answered = true;
                    // Redraws the list so the new backgrounds appear.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
