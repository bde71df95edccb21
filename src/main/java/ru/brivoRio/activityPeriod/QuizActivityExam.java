/*
 * Runs a mixed-topic quiz. On creation it reads five question files from assets into one shuffled
 * list. It then shows one question at a time as a RecyclerView of answers and keeps correct, wrong
 * and skipped counts plus a log of AnswerRecord entries. Answer taps recolour the options through
 * the answers and answerStates lists given to QuizAdapter, and a wrong answer costs one of two
 * lives. With no lives left, a rewarded ad can restore them; otherwise, or once the index limit is
 * reached, the score card opens with the totals and the log. Confirm dialogs report back to
 * onDialogResult tagged with an action string.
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
 * Acts as its own rewarded-video listener, so ad events such as onRewarded arrive here. It also
 * receives every ConfirmDialog result, whether close, skip or reward.
 */
public class QuizActivityExam extends BaseDrawerActivity
        implements com.google.android.gms.ads.reward.RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {


    /**
     * Holds one background drawable name per entry in answers, index for index. Both lists are
     * given to the adapter once in initViews and afterwards only cleared, refilled and followed by
     * notifyDataSetChanged.
     */
    ArrayList<String> answerStates;
    ArrayList<String> answers;
    private Activity activity;
    private ArrayList<AnswerRecord> answerLog;
    private Button nextButton;
    private TextView questionText;
    /**
     * selectedAnswer, currentQuestion and correctAnswer hold the text that recordAnswer copies
     * into the next AnswerRecord.
     */
    private String selectedAnswer;
    private String currentQuestion;
    private TextView questionTitle;
    private List<Question> questions;
    private List<SoundClip> sounds;
    private RecyclerView recyclerView;
    private QuizAdapter answerAdapter;
    private Context context;
    private int correctCount;
    private int totalQuestions;
    private int skippedCount;
    private int wrongCount;
    /**
     * Zero-based position in questions of the question on screen.
     */
    private int questionIndex;
    private SoundPlayer soundPlayer;
    private ImageButton speakerButton;
    private boolean soundOn;

    /**
     * answered blocks further taps on the current question and makes Next record and advance
     * instead of offering to skip; it is cleared in nextQuestion.
     */
    private boolean answered;
    private boolean skipped;
    private boolean wasCorrect;
    private String correctAnswer;
    /**
     * Starts at 2, matching the two life icons; it drops by one per wrong answer and goes back to
     * 2 after a rewarded ad.
     */
    private int lives;
    private ImageView firstLifeImage;
    private ImageView secondLifeImage;

    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Order matters here. initAdsSdk creates rewardedAd before requestRewardedAd loads it.
        // initFields creates the lists and context before initViews builds the adapter from them.
        // setUpQuiz fills the lists only after the adapter and views exist, and setClickListeners
        // needs the adapter initViews created.
        super.onCreate(savedInstanceState);

        initAdsSdk();
        requestRewardedAd();

        initFields();
        initViews();
        setUpQuiz();

        setClickListeners();
    }

    private void initViews() {
        this.setContentView(R.layout.activity_quiz_exam);

        firstLifeImage = (ImageView) findViewById(R.id.first_life);
        secondLifeImage = (ImageView) findViewById(R.id.second_life);
        speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
        nextButton = (Button) findViewById(R.id.btn_next);
        questionText = (TextView) findViewById(R.id.question_text);
        questionTitle = (TextView) findViewById(R.id.tvQuestionTitle);
        // Lets a long question scroll inside its TextView rather than pushing the layout.
        questionText.setMovementMethod(new ScrollingMovementMethod());
        this.recyclerView = (RecyclerView) findViewById(R.id.rvQuiz);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Receives the lists made in initFields; with initViews run first, the adapter would get
        // null lists.
        this.answerAdapter = new QuizAdapter(this.context, this.activity, this.answers, this.answerStates);
        this.recyclerView.setAdapter(this.answerAdapter);

        setupToolbar(true);
        setActionBarTitle(getString(R.string.site_menu_exam));

        enableHomeUp();

        findStatusViews();
    }

    private void loadData() {
        showLoading();
        // The sound preference defaults to on when nothing has been stored under "sound".
        soundOn = SettingsStore.getInstance(activity).getBoolean("sound", true);
        updateSoundIcon();
        // Each call parses and appends one file's questions, so the final list is the union of all
        // five files.
        loadJson("json/quiz/question_koap.json");
        loadJson("json/quiz/question_fzor.json");
        loadJson("json/quiz/question_med.json");
        loadJson("json/quiz/question_spec.json");
        loadJson("json/quiz/question_ukrf.json");
    }


    /**
     * Reads the whole asset into one string, joining lines with no separator. If opening or
     * reading fails, the buffer stays empty or partial, the JSON parse fails and showNoData runs.
     * If open failed, the reader is still null; close then throws a NullPointerException, which
     * the catch on Exception absorbs.
     */
    private void loadJson(String path) {
        BufferedReader bufferedReader = null;
        StringBuffer buffer = new StringBuffer();
        try {

            bufferedReader = new BufferedReader(
                    new InputStreamReader(getAssets().open(path)));
            String line = "";
            line = bufferedReader.readLine();
            while (line != null) {
                buffer.append(line);
                line = bufferedReader.readLine();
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
        String jsonInput = buffer.toString();
        parseQuestions(jsonInput);
    }

    private void requestRewardedAd() {
        // Uses rewardedAd, so initAdsSdk must have run before this.
        rewardedAd.loadAd(
                getResources().getString(R.string.rewarded_ad_unit_id),
                new com.google.android.gms.ads.AdRequest.Builder().build()
        );
    }

    private void updateSoundIcon() {

        if (soundOn) {
            speakerButton.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
        }
    }

    private void setUpQuiz() {

        loadData();
        AdManager.getInstance(this.context).loadBanner((AdView) findViewById(R.id.adsView));
    }

    private void initFields() {
        activity = this;
        context = this.getApplicationContext();

        questions = new ArrayList<>();
        answers = new ArrayList<>();
        answerStates = new ArrayList<>();
        answerAdapter = null;

        answerLog = new ArrayList<>();

        // The counters and index reset here, so a new instance always starts at question 1 with
        // two lives.
        lives = 2;
        questionIndex = 0;
        correctCount = 0;
        wrongCount = 0;
        skippedCount = 0;
        // Used only as the second number in the question title.
        totalQuestions = 10;

        answered = false;
        skipped = false;
        wasCorrect = false;

        soundPlayer = new SoundPlayer(activity);
        // Sound index 0 plays on a correct answer, 1 on moving forward, and 2 on a wrong answer.
        sounds = soundPlayer.getSounds();
    }


    public void initAdsSdk() {
        MobileAds.initialize(
                this.getApplicationContext(),
                this.getResources().getString(R.string.app_ad_id)
        );
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }


    /**
     * Expects an object with a "questionnaires" array whose entries have "question",
     * "correct_answer" and "answers". A correct_answer of -1 makes the click handler accept any
     * option as right.
     */
    public void parseQuestions(String jsonInput) {
        try {
            JSONObject jsonObject = new JSONObject(jsonInput);
            JSONArray jsonArray = jsonObject.getJSONArray("questionnaires");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject questionObject = jsonArray.getJSONObject(i);
                String questionString = questionObject.getString("question");
                int correctAnswer = Integer.parseInt(questionObject.getString("correct_answer"));
                JSONArray answersArray = questionObject.getJSONArray("answers");
                ArrayList<String> answerData = new ArrayList<>();
                ArrayList<String> backgroundNames = new ArrayList<>();
                for (int j = 0; j < answersArray.length(); j++) {
                    answerData.add(answersArray.get(j).toString());
                    // Every option starts with the same white background; the click handler swaps
                    // in the green or red names.
                    backgroundNames.add("rectangle_white_normal");
                }
                questions.add(new Question(
                        questionString,
                        answerData,
                        correctAnswer,
                        backgroundNames
                ));
                // The list is shuffled again after every question is added and once more below, so
                // question order is random by the time the first question is shown.
                Collections.shuffle(questions);
            }


            totalQuestions = 10;
            Collections.shuffle(questions);
            // Runs once per file, so the first question is shown five times during loading; the
            // shuffle after the last file decides which question stays on screen.
            hideStatusViews();
            showQuestion();

        } catch (JSONException e) {
            e.printStackTrace();

            // Reached when a file is empty, unreadable or missing the expected keys.
            showNoData();
        }
    }


    @Override
    public void onRewardedVideoAdLoaded() {

    }

    public void showExitDialog() {
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmDialog dialogFragment = ConfirmDialog.newInstance(
                getString(R.string.exit),
                getString(R.string.quiz_close_prompt),
                getString(R.string.yes),
                getString(R.string.no),
                "close");
        // Its result comes back to onDialogResult tagged "close".
        dialogFragment.show(fragmentManager, "dialog_fragment");
    }

    public void updateLifeIcons() {

        // Worked example: a wrong answer at 2 lives leaves 1 and hides the second icon. Any value
        // of 0 or below falls to the default case and hides both.
        switch (lives) {
            case 2:
                firstLifeImage.setVisibility(View.VISIBLE);
                secondLifeImage.setVisibility(View.VISIBLE);
                break;
            case 1:
                firstLifeImage.setVisibility(View.VISIBLE);
                secondLifeImage.setVisibility(View.GONE);
                break;
            default:
                firstLifeImage.setVisibility(View.GONE);
                secondLifeImage.setVisibility(View.GONE);
        }

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    /**
     * Advances only while questionIndex is under the question count less 104 and lives remain.
     * With no lives it offers a rewarded ad when one is loaded. In every other case it ends the
     * quiz on the score card.
     */
    public void nextQuestion() {
        if (soundOn) {
            soundPlayer.play(sounds.get(1));
        }
        // Cleared before branching so the next question shown accepts a tap.
        answered = false;
        // Example: with 300 questions loaded the limit is 196, so the index advances from 0 up to
        // at most 196 and the next call ends the quiz.
        if (questionIndex < questions.size() - 104 && lives > 0) {
            questionIndex++;

            AdManager.getInstance(context).loadInterstitial(activity);
            // An interstitial is requested on every advance but shown only when the new index is a
            // multiple of 10, for example when moving from index 9 to 10.
            if (questionIndex % 10 == 0) {

                AdManager.getInstance(context).showInterstitial();
            }
            showQuestion();

        } else if (questionIndex < (questions.size() - 104) &&
                lives == 0 &&
                rewardedAd.isLoaded()) {

            // Out of lives: offer a rewarded ad to continue
            androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
            // The current question stays on screen while this dialog is open; the choice comes
            // back to onDialogResult as "reward".
            ConfirmDialog dialogFragment = ConfirmDialog.newInstance(
                    getString(R.string.reward_dialog_title),
                    getString(R.string.reward_dialog_message),
                    getString(R.string.yes),
                    getString(R.string.no), "reward");
            dialogFragment.show(fragmentManager, "dialog_fragment");

        } else {
            // Reached at the bound, or out of lives while rewardedAd.isLoaded() returns false. The
            // interstitial is shown before the score card opens.
            AdManager.getInstance(context).showInterstitial();

            // The score card gets the three counters and the full answer log.
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skippedCount, answerLog, true);
        }
    }

    public void showQuestion() {
        // The lists are refilled in place, not replaced, so the adapter keeps working on the same
        // list objects.
        this.answers.clear();
        this.answerStates.clear();
        // Scrolls back to the top in case the last question was scrolled down to its correct
        // answer.
        this.recyclerView.getLayoutManager().scrollToPosition(0);
        this.answers.addAll(this.questions.get(this.questionIndex).getAnswers());
        this.answerStates.addAll(this.questions.get(this.questionIndex).getBackgrounds());
        this.answerAdapter.notifyDataSetChanged();
        this.questionText.setText(Html.fromHtml(this.questions.get(this.questionIndex).getQuestion()));
        // Stores the raw HTML string, not the rendered text, for the answer log.
        this.currentQuestion = this.questions.get(this.questionIndex).getQuestion();


        // Example: index 0 passes 1 and 10 to the title format.
        this.questionTitle.setText(getString(
                R.string.quiz_question_title,
                this.questionIndex + 1,
                this.totalQuestions
        ));
    }

    /**
     * Adds one log entry from the current fields, then clears wasCorrect and skipped so the next
     * entry does not inherit them.
     */
    public void recordAnswer() {
        answerLog.add(new AnswerRecord(
                currentQuestion,
                selectedAnswer,
                correctAnswer,
                wasCorrect,
                skipped
        ));
        wasCorrect = false;
        skipped = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Loads a fresh ad after each one closes, so a later out-of-lives moment can offer another
        // reward.
        requestRewardedAd();
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {

        // Lives are refilled before nextQuestion, so with lives back at 2 it takes the advancing
        // branch instead of offering the ad again.
        restoreLives();
        nextQuestion();
    }

    @Override
    public void onDialogResult(Boolean result, String action) {

        if (result) {

            if (action.equals("close")) {

                // Confirming exit opens the period menu through Navigator.
                Navigator.getInstance().openActivity(activity, PeriodActivity.class, true);

            } else if (action.equals("skip")) {

                // A skip counts toward skippedCount but not toward wrongCount, and costs no life.
                skippedCount++;
                skipped = true;
                selectedAnswer = this.getResources().getString(R.string.skipped_text);
                // When correct_answer is -1, every option is logged as correct, joined with "; ";
                // otherwise only the option at the correct index is logged.
                correctAnswer = questions.get(questionIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(questionIndex).getAnswers()) : questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer());
                recordAnswer();
                nextQuestion();

            } else if (action.equals("reward")) {

                rewardedAd.show();
            }

        } else if (!result && action.equals("reward")) {
            // Declining the rewarded ad ends the quiz on the score card with the current totals.
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skippedCount, answerLog, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish immediately; it asks for confirmation through the "close" dialog.
        showExitDialog();
    }

    @Override
    public void onDestroy() {
        // The ad instance is released before the activity is torn down.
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
        // Pause and resume are passed on to the rewarded ad, and resume also requests an
        // interstitial so one can be ready for nextQuestion.
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedAd.resume(this);
        AdManager.getInstance(this.context).loadInterstitial(this.activity);
        super.onResume();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    public void loseLife() {
        // No lower bound is applied here; updateLifeIcons hides both icons for any value below 1.
        lives--;
        updateLifeIcons();
    }

    void restoreLives() {

        // Only refills when a life is missing, so at full lives the icons are not refreshed.
        if (lives < 2) {
            lives = 2;
            updateLifeIcons();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }


    public void setClickListeners() {
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The toggle is saved under the same "sound" key that loadData reads, so it
                // carries over to later quizzes.
                soundOn = !soundOn;
                SettingsStore.getInstance(activity).putBoolean("sound", soundOn);
                updateSoundIcon();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing Next before answering asks to skip; after answering it logs the answer
                // and moves on.
                if (!answered) {
                    androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
                    ConfirmDialog dialogFragment = ConfirmDialog.newInstance(
                            getString(R.string.skip_text),
                            getString(R.string.skip_prompt),
                            getString(R.string.yes),
                            getString(R.string.no), "skip");
                    dialogFragment.show(fragmentManager, "dialog_fragment");
                } else {
                    recordAnswer();
                    nextQuestion();
                }
            }
        });

        this.answerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                if (!answered) {
                    // A correct index of -1 means any option is right, so only the tapped option
                    // turns green.
                    if (questions.get(questionIndex).getCorrectAnswer() != -1) {

                        for (int i = 0; i < answers.size(); i++) {
                            // Loop cases: the tapped option is correct and turns green; the tapped
                            // option is wrong and turns red with a life lost; or an untapped
                            // option is the correct one and turns green so the right answer is
                            // always revealed.
                            if (i == position && i == questions.get(questionIndex).getCorrectAnswer()) {

                                answerStates.set(i, "rectangle_quiz_green_normal");
                                correctCount++;
                                wasCorrect = true;
                                if (soundOn) {
                                    soundPlayer.play(sounds.get(0));
                                }

                            } else if (i == position && i != questions.get(questionIndex).getCorrectAnswer()) {

                                answerStates.set(i, "rectangle_quiz_red_normal");
                                wrongCount++;
                                if (soundOn) {
                                    soundPlayer.play(sounds.get(2));
                                }

                                loseLife();

                            } else if (i == questions.get(questionIndex).getCorrectAnswer()) {

                                answerStates.set(i, "rectangle_quiz_green_normal");
                                // Scrolls to the correct option so it is visible even after a
                                // wrong tap higher up.
                                recyclerView.getLayoutManager().scrollToPosition(i);
                            }
                        }

                    } else {

                        answerStates.set(position, "rectangle_quiz_green_normal");
                        correctCount++;
                        wasCorrect = true;
                        if (soundOn) {
                            soundPlayer.play(sounds.get(0));
                        }
                    }

                    selectedAnswer = questions.get(questionIndex).getAnswers().get(position);
                    // For a -1 question the tapped option is also logged as the correct answer.
                    correctAnswer = questions.get(questionIndex).getAnswers()
                            .get(questions.get(questionIndex).getCorrectAnswer() != -1 ? questions.get(questionIndex).getCorrectAnswer() : position);
                    // Set before refreshing the adapter, so the new colours stay and further taps
                    // on this question are ignored.
                    answered = true;
                    answerAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
