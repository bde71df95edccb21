/*
 * Runs a lives-limited multiple-choice quiz screen: questions are read from a bundled JSON asset,
 * shuffled, and shown one at a time in a RecyclerView whose adapter is built over the activity's
 * answer and background lists. Tapping an answer colours the choices, updates the counters and
 * lives, and locks the question until the next button stores an AnswerRecord and advances;
 * pressing next while unanswered asks whether to skip. Every ConfirmDialog reports back through
 * onDialogResult, keyed by the codes "close", "skip" and "reward". With no lives left and
 * questions remaining, a loaded rewarded video can restore three lives; otherwise the counts and
 * records go to ScoreCardActivity.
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

public class QuizActivityUkrf extends BaseDrawerActivity implements RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {
    /**
     * Answer texts and background drawable names for the question on screen, kept index-aligned.
     * The same two list objects are handed to the adapter in initViews, so they are only ever
     * cleared and refilled, never reassigned.
     */
    ArrayList<String> answers;
    ArrayList<String> answerBackgrounds;
    /**
     * Counts down from 3 on each wrong tap; updateLifeIcons maps it to the three heart views, and
     * reaching 0 stops normal advancing in goToNextQuestion.
     */
    private int lives = 3;
    private TextView questionText;
    private TextView questionTitle;
    private ImageView firstLife;
    private ImageView secondLife;
    private ImageView thirdLife;
    private ImageButton speakerButton;
    private Button nextButton;
    private RecyclerView recyclerView;
    private String currentQuestion;
    private String chosenAnswer;
    private String correctAnswer;
    private int totalQuestions=0;
    private int questionIndex=0;
    private int correctCount=0;
    private int wrongCount=0;
    private int skipCount=0;
    private List<Question> questions;
    private Context context;
    /**
     * Set once an answer is tapped for the current question and cleared in goToNextQuestion; it
     * blocks further taps and decides whether the next button records or asks to skip.
     */
    private boolean answered = false;
    private boolean skipped = false;
    private boolean correct = false;
    private ArrayList<AnswerRecord> results;
    private boolean soundEnabled;
    private Activity activity;
    private QuizAdapter adapter = null;

    private List<SoundClip> sounds;
    private SoundPlayer soundPlayer;

    private RewardedVideoAd rewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: rewardedAd is only created in initAdsSdk, so loading must come after it;
        // initFields must build the lists before initViews passes them to the adapter; setupAds
        // starts the game, which needs the views; listeners need the adapter to exist.
        initAdsSdk();
        loadRewardedAd();
        initFields();
        initViews();
        setupAds();
        setListeners();
    }
    private void initViews() {
        setContentView(R.layout.activity_quiz);
        firstLife = findViewById(R.id.first_life);
        secondLife = findViewById(R.id.second_life);
        thirdLife = findViewById(R.id.third_life);
        speakerButton = findViewById(R.id.btn_speaker);
        nextButton = findViewById(R.id.btn_next);
        questionText = findViewById(R.id.question_text);
        questionTitle = findViewById(R.id.tvQuestionTitle);
        questionText.setMovementMethod(new ScrollingMovementMethod());
        recyclerView = findViewById(R.id.rvQuiz);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new QuizAdapter(context, activity, answers,answerBackgrounds);
        recyclerView.setAdapter(adapter);

        setupToolbar(true);
        setActionBarTitle(getString(R.string.site_menu_quiz));
        enableHomeUp();

        findStatusViews();
    }
    private void startGame() {
        showLoading();
        // Sound defaults to on when the "sound" setting has never been stored.
        soundEnabled = SettingsStore.getInstance(activity).getBoolean("sound", true);
        updateSpeakerIcon();
        loadQuestionsFromAssets();
    }
    /**
     * Lines are joined with no separator, which is fine for JSON. If the asset cannot be opened,
     * br stays null and the resulting exception from close is caught below; the empty text then
     * fails JSON parsing and shows the no-data state.
     */
    private void loadQuestionsFromAssets() {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(getAssets().open("json/quiz/question_ukrf.json")));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        parseQuestions(sb.toString());
    }
    /**
     * Called again after every closed video so a new one is ready for the next time lives run out.
     */
    private void loadRewardedAd() {
        rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());
    }
    private void updateSpeakerIcon() {
        if (soundEnabled){
            speakerButton.setImageResource(R.drawable.ic_speaker);
        }else{
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
        }
    }
    private void setupAds(){
        startGame();
        AdManager.getInstance(context).loadBanner((AdView) findViewById(R.id.adsView));
    }
    private void initFields() {
        activity = this;
        context = this.getApplicationContext();

        questions = new ArrayList();
        answers = new ArrayList();
        answerBackgrounds = new ArrayList();
        results = new ArrayList();

        soundPlayer = new SoundPlayer(activity);
        sounds = soundPlayer.getSounds();
    }
    public void initAdsSdk() {
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }
    /**
     * Each entry needs "question", "correct_answer" as a numeric string (-1 for any answer) and an
     * "answers" array; every answer starts with the white background. The list is shuffled again
     * after the loop, and totalQuestions fixes the denominator shown in the title.
     */
    public void parseQuestions(String raw) {
        try {
            JSONObject root = new JSONObject(raw);
            JSONArray array = root.getJSONArray("questionnaires");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String question = object.getString("question");
                int correctAnswer = Integer.parseInt(object.getString("correct_answer"));

                JSONArray answers = object.getJSONArray("answers");
                ArrayList<String> parsedAnswers = new ArrayList();
                ArrayList<String> parsedAnswerBackgrounds = new ArrayList();
                for (int j = 0; j < answers.length(); j++) {
                    parsedAnswers.add(answers.get(j).toString());
                    parsedAnswerBackgrounds.add("rectangle_white_normal");
                }
                questions.add(new Question(question,parsedAnswers,correctAnswer,parsedAnswerBackgrounds));
                Collections.shuffle(questions);
            }
            totalQuestions = questions.size();
            Collections.shuffle(questions);

            // Only a successful parse hides the loading views and shows the first question; a
            // JSONException shows the no-data state instead.
            hideStatusViews();
            showCurrentQuestion();
        }catch (JSONException e) {
            e.printStackTrace();
            showNoData();
        }
    }
    @Override
    public void onRewardedVideoAdLoaded(){
    }
    public void showExitDialog(){
        FragmentManager fm = this.getSupportFragmentManager();
        ConfirmDialog.newInstance(getString(R.string.exit),getString(R.string.quiz_close_prompt),getString(R.string.yes),getString(R.string.no), "close").show(fm, "dialog_fragment");
    }

    @Override
    public void onRewardedVideoAdOpened(){
    }

    /**
     * Hearts are filled from the first one: for lives 2 the first two are visible and the third
     * falls through to the hide after the switch. Case 3 returns early so the third stays visible;
     * 0 or any other value hides all three.
     */
    public void updateLifeIcons() {
        switch(lives) {
            default:
                firstLife.setVisibility(View.GONE);
                secondLife.setVisibility(View.GONE);
                break;
            case 1:
                firstLife.setVisibility(View.VISIBLE);
                secondLife.setVisibility(View.GONE);
                break;
            case 2:
                firstLife.setVisibility(View.VISIBLE);
                secondLife.setVisibility(View.VISIBLE);
                break;
            case 3:
                firstLife.setVisibility(View.VISIBLE);
                secondLife.setVisibility(View.VISIBLE);
                thirdLife.setVisibility(View.VISIBLE);
                return;
        }
        thirdLife.setVisibility(View.GONE);
    }
    /**
     * Sound clip 1 plays on every advance, even when it ends the game.
     */
    public void goToNextQuestion() {
        if(soundEnabled){
            soundPlayer.play(sounds.get(1));
        }
        answered = false;
        // The index only moves while another question exists and lives remain; at the last
        // question the score card opens whatever the lives.
        if((questionIndex < (questions.size()-1))&&(lives > 0)) {
            questionIndex++;
            AdManager.getInstance(context).loadInterstitial(activity);
            // Checked after incrementing, so with questionIndex 10 the interstitial shows as
            // question 11 appears, then again at 21, 31 and so on.
            if (questionIndex % 10 == 0) {
                AdManager.getInstance(context).showInterstitial();
            }
            showCurrentQuestion();
        }else if ((questionIndex < (questions.size()-1))&&(lives == 0)&&rewardedAd.isLoaded()) {
            // Out of lives: offer a rewarded video to continue
            FragmentManager fm = QuizActivityUkrf.this.getSupportFragmentManager();
            ConfirmDialog.newInstance(getString(R.string.reward_dialog_title), getString(R.string.reward_dialog_message), getString(R.string.yes), getString(R.string.no), "reward").show(fm, "dialog_fragment");
        } else{
            // Reached after the last question, or with no lives left when no rewarded video is
            // loaded.
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skipCount, results, true);
        }
    }
    /**
     * Refills the adapter's lists from the Question and notifies it; the scroll reset keeps a long
     * answer list from opening at the previous position.
     */
    public void showCurrentQuestion(){
        answers.clear();
        answerBackgrounds.clear();

        recyclerView.getLayoutManager().scrollToPosition(0);

        answers.addAll(questions.get(questionIndex).getAnswers());
        answerBackgrounds.addAll(questions.get(questionIndex).getBackgrounds());
        adapter.notifyDataSetChanged();

        questionText.setText(Html.fromHtml(questions.get(questionIndex).getQuestion()));
        currentQuestion = questions.get(questionIndex).getQuestion();
        // The title uses a 1-based position: questionIndex 0 of 20 questions is passed as 1 and
        // 20.
        questionTitle.setText(getString(R.string.quiz_question_title, questionIndex + 1, totalQuestions));
    }
    /**
     * Uses the texts set by the tap handler or the skip branch; correct and skipped are cleared so
     * the next question starts neutral, while chosenAnswer and correctAnswer are simply
     * overwritten later.
     */
    public void recordResult() {
        results.add(new AnswerRecord(currentQuestion, chosenAnswer, correctAnswer, correct, skipped));
        correct = false;
        skipped = false;
    }
    @Override
    public void onRewardedVideoAdClosed(){
        loadRewardedAd();
    }
    @Override
    public void onRewardedVideoStarted(){
    }
    @Override
    public void onRewardedVideoCompleted(){
    }
    @Override
    public void onRewarded(RewardItem rewardItem) {
        resetLives();
        goToNextQuestion();
    }
    @Override
    public void onDialogResult(Boolean positive, String code) {
        if (positive) {
            switch (code) {
                case "close":
                    Navigator.getInstance().openActivity(activity, PeriodActivity.class, true);
                    break;
                case "skip":
                    skipCount++;
                    skipped = true;
                    chosenAnswer = getResources().getString(R.string.skipped_text);
                    // For a question whose correct index is -1 every answer is recorded as
                    // correct, joined with "; " (for example "A; B; C").
                    correctAnswer = questions.get(questionIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(questionIndex).getAnswers()) : questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer());
                    recordResult();
                    goToNextQuestion();
                    break;
                case "reward":
                    rewardedAd.show();
                    break;
            }
        }else if (!positive) {
            if (code.equals("reward")) {
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skipCount, results, true);
            }
        }
    }
    @Override
    public void onBackPressed() {
        showExitDialog();
    }
    @Override
    public void onDestroy() {
        rewardedAd.destroy(this);
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                showExitDialog();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
    @Override
    public void onPause() {
        // The rewarded video object is told about pause, resume and destroy so it follows the
        // activity lifecycle.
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
        lives--;
        updateLifeIcons();
    }
    /**
     * Only refreshes the icons when a life was actually lost.
     */
    void resetLives() {
        if(lives < 3) {
            lives = 3;
            updateLifeIcons();
        }
    }
    @Override
    public void onRewardedVideoAdLeftApplication(){
    }
    public void setListeners() {

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle is saved straight away, so startGame reads it back on the next quiz.
                soundEnabled = !soundEnabled;
                SettingsStore.getInstance(activity).putBoolean("sound", soundEnabled);
                updateSpeakerIcon();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without an answer the next button cannot advance directly; the "skip" dialog
                // result records and advances instead.
                if(!answered){
                    FragmentManager fm = QuizActivityUkrf.this.getSupportFragmentManager();
                    ConfirmDialog.newInstance(getString(R.string.skip_text), getString(R.string.skip_prompt), getString(R.string.yes), getString(R.string.no), "skip").show(fm, "dialog_fragment");
                }else{
                    recordResult();
                    goToNextQuestion();
                }
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int pos, View view) {
                if (!answered) {
                    // A correct answer index of -1 means any answer counts as correct
                    if (questions.get(questionIndex).getCorrectAnswer()!=-1){
                        // Every answer is visited so that, besides colouring the tapped one, the
                        // correct one is also turned green. For example, correct index 2 and a tap
                        // on 0: item 0 turns red, wrongCount rises and lives drop from 3 to 2, and
                        // item 2 turns green and is scrolled into view.
                        for (int i=0; i<answers.size(); i++) {
                            if (i==pos && i==questions.get(questionIndex).getCorrectAnswer()){
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                correctCount++;
                                correct = true;
                                if(soundEnabled){
                                    soundPlayer.play(sounds.get(0));
                                }
                            } else if(i==pos && i!=questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_red_normal");
                                wrongCount++;
                                if(soundEnabled){
                                    soundPlayer.play(sounds.get(2));
                                }
                                loseLife();
                            } else if (i==questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                recyclerView.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {
                        // Here any tap counts as correct and no sound is played.
                        answerBackgrounds.set(pos, "rectangle_quiz_green_normal");
                        correctCount++;
                        correct = true;
                    }
                    chosenAnswer = questions.get(questionIndex).getAnswers().get(pos);
                    int correctIndex = questions.get(questionIndex).getCorrectAnswer();
                    // For a question with index -1 the chosen answer is also stored as the correct
                    // one.
                    correctAnswer = correctIndex == -1 ? chosenAnswer : questions.get(questionIndex).getAnswers().get(correctIndex);
                    answered = true;

                    // The colour changes are made in the shared background list, so the adapter
                    // must be notified to redraw them.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
