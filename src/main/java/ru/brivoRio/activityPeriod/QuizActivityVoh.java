/*
 * Runs a multiple-choice quiz loaded from a bundled JSON asset, showing one shuffled question at a
 * time. onCreate sets up the rewarded ad, the fields and the views, then initAds calls initState,
 * which reads and parses the asset and shows the first question. An answer tap goes through the
 * adapter listener, which colours the answer states, updates the counters and lives and sets
 * answered. The next button then records the answer and calls goToNextQuestion, or offers a skip
 * dialog if nothing was tapped. ConfirmDialog results come back through onDialogResult, keyed by
 * the tag string, and the run ends by opening ScoreCardActivity with the counters and the answer
 * log.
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

public class QuizActivityVoh extends BaseDrawerActivity implements
        com.google.android.gms.ads.reward.RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {

    private RecyclerView answersRecycler;
    private Button nextButton;
    private ImageButton soundButton;

    private List<Question> questions;
    private TextView questionView;
    private TextView titleView;
    /**
     * Built in initViews over answerTexts and answerStates and null until then, so setListeners
     * must run after initViews.
     */
    private QuizAdapter adapter = null;
    private int questionCount = 0;
    /**
     * Zero-based position in the shuffled questions list; the title shows it plus one.
     */
    private int questionIndex = 0;
    private int correctCount = 0;
    private int wrongCount = 0;
    private int skipCount = 0;
    /**
     * Starts at three to match the three life icons. decrementLives lowers it on each wrong tap,
     * and restoreLives sets it back to three after a rewarded video.
     */
    private int lives = 3;
    private ImageView firstLifeView;
    private ImageView secondLifeView;
    private ImageView thirdLifeView;
    /**
     * Set by an answer tap and cleared in goToNextQuestion. While it is true, further taps are
     * ignored and the next button advances instead of offering a skip.
     */
    private boolean answered = false;
    /**
     * Flags for the current question, read by recordAnswer, which resets both to false after
     * logging.
     */
    private boolean skipped = false;
    private boolean answeredCorrectly = false;
    /**
     * Display lists handed to the adapter, index-aligned: answer texts and background style names.
     * showCurrentQuestion clears and refills these same objects rather than reassigning them.
     */
    ArrayList<String> answerTexts;
    ArrayList<String> answerStates;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    private String currentQuestionText;
    /**
     * Set by an answer tap or by the skip branch of onDialogResult, before recordAnswer logs them.
     */
    private String selectedAnswer;
    private String correctAnswer;

    /**
     * One AnswerRecord per answered or skipped question, passed on to the score card.
     */
    private ArrayList<AnswerRecord> answerLog;
    private boolean soundOn;
    private SoundPlayer soundPlayer;
    /**
     * Used by position: 0 for a correct tap, 1 for moving on, 2 for a wrong tap.
     */
    private List<SoundClip> soundClips;

    private Context appContext;
    private Activity activity;

    /**
     * Needs initFields first, because the adapter is built from appContext, activity and the two
     * display lists.
     */
    private void initViews() {
        setContentView(R.layout.activity_quiz);

        firstLifeView = (ImageView) findViewById(R.id.first_life);
        secondLifeView = (ImageView) findViewById(R.id.second_life);
        thirdLifeView = (ImageView) findViewById(R.id.third_life);

        soundButton = (ImageButton) findViewById(R.id.btn_speaker);
        nextButton = (Button) findViewById(R.id.btn_next);
        questionView = (TextView) findViewById(R.id.question_text);
        // Lets long question text scroll inside its view.
        questionView.setMovementMethod(new ScrollingMovementMethod());
        titleView = (TextView) findViewById(R.id.tvQuestionTitle);
        answersRecycler = (RecyclerView) findViewById(R.id.rvQuiz);
        answersRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new QuizAdapter(appContext, activity, answerTexts, answerStates);
        answersRecycler.setAdapter(adapter);
        setupToolbar(true);
        setActionBarTitle(getString(R.string.site_menu_quiz));
        enableHomeUp();
        findStatusViews();
    }

    /**
     * Reads the saved sound preference (default on) and sets the speaker icon. The parse that
     * follows ends by showing the first question, so the views must already exist.
     */
    private void initState() {
        showLoading();
        // Read sound settings
        soundOn = SettingsStore.getInstance(activity).getBoolean("sound", true);
        updateSoundIcon();
        readQuestionsFile();
    }

    /**
     * Reads the whole asset into one string and drops line breaks, which JSON does not need. If
     * the asset cannot be opened, the close in finally fails on the null reader and is caught; the
     * empty string then fails to parse and showNoData is shown.
     */
    private void readQuestionsFile() {
        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        String line = null;

        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("json/quiz/question_voh.json")));
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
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

        parseQuestions(buffer.toString());
    }

    /**
     * Uses the ad object created in initAdSdk, so it must not run before that. It is called at
     * start and again after each video closes.
     */
    private void loadRewardedAd() {
        rewardedAd.loadAd(getResources()
                        .getString(
                                R.string.rewarded_ad_unit_id),
                new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    private void updateSoundIcon() {
        soundButton.setImageResource(soundOn ? R.drawable.ic_speaker :
                R.drawable.ic_speaker_not);
    }

    /**
     * Starts the quiz through initState, then hands the adsView banner to AdManager.
     */
    private void initAds() {
        // Load ads

        initState();

        AdView adView = (AdView) findViewById(R.id.adsView);
        AdManager.getInstance(appContext).loadBanner(adView);
    }

    private void initFields() {
        activity = this;
        appContext = getApplicationContext();
        questions = new ArrayList<>();
        answerTexts = new ArrayList<>();
        answerStates = new ArrayList<>();
        answerLog = new ArrayList<>();
        soundPlayer = new SoundPlayer(activity);
        soundClips = soundPlayer.getSounds();
    }

    /**
     * Must run before loadRewardedAd and before any lifecycle callback that touches rewardedAd. It
     * registers this activity for the rewarded video callbacks.
     */
    public void initAdSdk() {
        MobileAds.initialize(getApplicationContext(), getResources()
                .getString(R.string.app_ad_id));
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    /**
     * Expects an object with a questionnaires array whose items hold question, correct_answer and
     * answers. A JSONException at any point shows showNoData and no question.
     */
    public void parseQuestions(String jsonData) {
        try {
            JSONObject questionnairesJsonObject = new JSONObject(jsonData);
            JSONArray questionnairesJsonArray = questionnairesJsonObject
                    .getJSONArray("questionnaires");

            for (int i = 0; i < questionnairesJsonArray.length(); i++) {
                JSONObject questionJsonObject = questionnairesJsonArray
                        .getJSONObject(i);

                String questionText = questionJsonObject
                        .getString("question");

                // Read through getString and then parsed, so a JSON number or a numeric string
                // both work. The tap handler treats -1 as any answer being correct.
                int answer = Integer.parseInt(questionJsonObject
                        .getString("correct_answer"));

                JSONArray answersJsonArray = questionJsonObject
                        .getJSONArray("answers");

                ArrayList<String> answers = new ArrayList<String>();

                ArrayList<String> answerStyles = new ArrayList<>();
                for (int j = 0; j < answersJsonArray.length(); j++) {
                    answers.add(answersJsonArray.get(j).toString());
                    // Every answer starts with the white style; taps switch entries to green or
                    // red.
                    answerStyles.add("rectangle_white_normal");
                }
                questions.add(new Question(questionText, answers, answer, answerStyles));
                Collections.shuffle(questions);
            }

            // Fixed here and used as the total in the question title, e.g. the fifth of 20 is
            // shown with 5 and 20.
            questionCount = questions.size();
            // Shuffled once more after all questions are added, so the play order is random.
            Collections.shuffle(questions);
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

    /**
     * Uses the tag close; a yes in onDialogResult opens PeriodActivity.
     */
    public void showExitDialog() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        ConfirmDialog cdg = ConfirmDialog.newInstance(getString(R.string.exit),
                getString(R.string.quiz_close_prompt),
                getString(R.string.yes), getString(R.string.no),
                "close");

        // Показать диалог подтверждения
        cdg.show(fm, "dialog_fragment");
    }

    /**
     * Plays clip 1 on every call, so soundClips needs at least three entries (0 and 2 are used for
     * correct and wrong taps). There are three outcomes. With questions left and lives above 0, it
     * advances. With questions left, no lives and a loaded rewarded ad, it offers the "reward"
     * dialog. Otherwise, including on the last question, it opens the score card.
     */
    public void goToNextQuestion() {

        if (soundOn) {
            soundPlayer.play(soundClips.get(1));
        }
        answered = false;

        // Example: with 20 questions, indices 0 to 18 can advance, while at index 19 the final
        // branch ends the quiz.
        if (questionIndex < questions.size() - 1 && lives > 0) {

            questionIndex++;

            // An interstitial is preloaded on every advance and shown when the new index is a
            // multiple of 10, e.g. when moving from the 10th question to the 11th.
            AdManager.getInstance(appContext).loadInterstitial(activity);
            // Каждые 10 вопросов рекламируем
            if (questionIndex % 10 == 0) {
                AdManager.getInstance(appContext).showInterstitial();
            }
            showCurrentQuestion();
        } else if (questionIndex < questions.size() - 1 && lives == 0 && rewardedAd.isLoaded()) {
            // A yes shows the video, whose onRewarded restores lives and calls this method again;
            // a no opens the score card.
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            ConfirmDialog cdg = ConfirmDialog.newInstance(getString(R.string.reward_dialog_title),
                    getString(R.string.reward_dialog_message),
                    getString(R.string.yes), getString(R.string.no),
                    "reward");

            // Показать диалог подтверждения
            cdg.show(fm, "dialog_fragment");
        } else {
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skipCount, answerLog, true);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    // Отображает текущий вопрос и его ответы, заполняя списки ArrayList
    public void showCurrentQuestion() {

        answerTexts.clear();
        answerStates.clear();

        // Scrolls back to the first answer, because a wrong tap on the previous question may have
        // scrolled the list to its correct answer.
        answersRecycler.getLayoutManager().scrollToPosition(0);
        answerTexts.addAll(questions.get(questionIndex).getAnswers());
        answerStates.addAll(questions.get(questionIndex).getBackgrounds());
        adapter.notifyDataSetChanged();
        questionView.setText(Html.fromHtml(questions.get(questionIndex)
                .getQuestion()));
        // Keeps the raw string, HTML included, for the answer log.
        currentQuestionText = questions.get(questionIndex).getQuestion();
        // Нумеруем вопросы
        titleView.setText(getString(R.string.quiz_question_title, questionIndex + 1, questionCount));
    }

    /**
     * Logs selectedAnswer and correctAnswer as last set, so a tap or a skip must set them first.
     * It resets both flags so the next question starts as neither correct nor skipped.
     */
    public void recordAnswer() {
        answerLog.add(
                new AnswerRecord(currentQuestionText,
                        selectedAnswer,
                        correctAnswer,
                        answeredCorrectly,
                        skipped));
        answeredCorrectly = false;
        skipped = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Повторно загружает экземпляр принятия вознаграждения за видеорекламу для следующего раза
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
        // Пользователь получил награду: жизни восстановлены, игра продолжается
        restoreLives();
        // lives is now three, so goToNextQuestion takes its advance branch when questions remain.
        goToNextQuestion();
    }

    /**
     * from is the tag given to ConfirmDialog.newInstance: close, skip or reward. A no on skip does
     * nothing and leaves the question open.
     */
    @Override
    public void onDialogResult(Boolean val, String from) {
        if (val) {
            if (from.equals("close")) {
                Navigator.getInstance().openActivity(activity, PeriodActivity.class, true);
            } else if (from.equals("skip")) {
                skipCount++;
                skipped = true;
                selectedAnswer = getResources()
                        .getString(R.string.skipped_text);
                // With correct_answer -1 every answer is accepted, so the log lists them all
                // joined by semicolons; answers A and B give "A; B".
                correctAnswer = questions.get(questionIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(questionIndex).getAnswers()) : questions.get(questionIndex)
                        .getAnswers().get(questions.get(questionIndex).getCorrectAnswer());
                recordAnswer();
                goToNextQuestion();
            } else if (from.equals("reward")) {
                // The reward itself arrives through onRewarded.
                rewardedAd.show();
            }
        } else {
            // Declining the video ends the quiz with the current counts.
            if (!val && from.equals("reward")) {
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skipCount, answerLog, true);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving at once.
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. rewardedAd exists only after initAdSdk, and initFields creates the lists
        // that initViews needs. initViews must come before initAds, which parses and shows the
        // first question. setListeners needs the buttons and the adapter.
        super.onCreate(savedInstanceState);
        // Инициализируем SDK
        initAdSdk();
        // Загрузка рекламы с вознаграждением
        loadRewardedAd();
        initFields();
        initViews();
        initAds();
        setListeners();
    }

    @Override
    public void onDestroy() {
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:// Домашняя кнопка на панели инструментов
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
        // Forwards the resume to the rewarded ad and preloads an interstitial, as goToNextQuestion
        // also does on each advance.
        rewardedAd.resume(this);
        AdManager.getInstance(appContext).loadInterstitial(activity);
        super.onResume();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    public void decrementLives() {
        // Called once per wrong tap; once lives reach 0, the next press no longer advances.
        lives--;
        updateLifeIcons();
    }

    void restoreLives() {
        // Вернуть пользователю все жизни
        if (lives < 3) {
            lives = 3;
            updateLifeIcons();
        }
    }

    // Shows one life icon per remaining life and hides the rest
    public void updateLifeIcons() {
        // E.g. with lives at 2 the first two icons show and the third is hidden; at 0 all are
        // hidden.
        firstLifeView.setVisibility(lives >= 1 ? View.VISIBLE : View.GONE);
        secondLifeView.setVisibility(lives >= 2 ? View.VISIBLE : View.GONE);
        thirdLifeView.setVisibility(lives >= 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    public void setListeners() {

        soundButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saved under the same sound key that initState reads, so the choice persists.
                soundOn = !soundOn;
                SettingsStore.getInstance(activity).putBoolean("sound", soundOn);
                updateSoundIcon();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Pressing next without an answer asks to skip; a yes goes through the skip branch
                // of onDialogResult.
                if (!answered) {
                    androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                    ConfirmDialog cdg = ConfirmDialog.newInstance(getString(R.string.skip_text),
                            getString(R.string.skip_prompt),
                            getString(R.string.yes), getString(R.string.no),
                            "skip");

                    // Показать диалог подтверждения
                    cdg.show(fm, "dialog_fragment");
                } else {
                    recordAnswer();
                    goToNextQuestion();
                }
            }
        });

        // Установка обработчика нажатия на элемент данных
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Stops a second tap from changing counts or colours.
                if (!answered) {
                    // -1 marks a question with no single correct answer, where any tap counts as
                    // correct.
                    if (questions.get(questionIndex).getCorrectAnswer() != -1) {
                        // Walks every answer so the tapped one and the correct one are both
                        // coloured. With correct answer 2 and a tap on 0, row 0 turns red, row 2
                        // turns green and the list scrolls to 2.
                        for (int i = 0; i < answerTexts.size(); i++) {
                            if (i == position && i == questions.get(questionIndex).getCorrectAnswer()) {
                                // Изменим фон shape для правильного ответа
                                answerStates.set(i, "rectangle_quiz_green_normal");
                                // Увеличить очки
                                correctCount++;
                                answeredCorrectly = true;
                                if (soundOn) {
                                    soundPlayer.play(soundClips.get(0));
                                }
                            } else if ((i == position)
                                    && (i != questions.get(questionIndex).getCorrectAnswer())) {
                                // Устанавливаем фон shape на красный цвет
                                answerStates.set(i, "rectangle_quiz_red_normal");
                                // Как пользователь ответил неправильно, то увеличим счетчик
                                wrongCount++;
                                if (soundOn) {
                                    soundPlayer.play(soundClips.get(2));
                                }
                                // Переднесение пользователю штрафа на жизнь
                                decrementLives();
                            } else if (i == questions.get(questionIndex).getCorrectAnswer()) {

                                answerStates.set(i, "rectangle_quiz_green_normal");
                                // Scrolls so the correct answer is visible after a wrong tap.
                                answersRecycler.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {

                        // Установка зеленого фона
                        answerStates.set(position, "rectangle_quiz_green_normal");
                        // Увеличить счетчик очков
                        correctCount++;
                        answeredCorrectly = true;
                    }
                    selectedAnswer = questions.get(questionIndex).getAnswers().get(position);
                    // In the -1 case the tapped answer is logged as the correct one.
                    correctAnswer = questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer() != -1 ? questions.get(questionIndex).getCorrectAnswer() : position);
                    answered = true;
                    // Redraws the rows with the updated styles in answerStates.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
