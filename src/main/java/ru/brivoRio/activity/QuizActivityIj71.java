/*
 * Runs one multiple-choice quiz round: it reads questions from a bundled JSON asset, shuffles
 * them, and shows one at a time with its choices in a RecyclerView whose adapter shares the
 * choices and choiceStates lists with this activity. A tap on a choice colours the choices,
 * updates the counters and lives, and locks the question until the next button is pressed; that
 * button either asks to skip or records the answer and advances. When lives hit zero with
 * questions left and a rewarded ad is loaded, a dialog offers the ad to refill lives; otherwise
 * the round ends by opening the score card with the counters and answer records. onCreate's call
 * order matters because later steps use objects built by earlier ones.
 */
package ru.brivoRio.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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
import app.core.util.Navigator;
import app.core.util.AdManager;
import app.core.util.ConfirmDialog;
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

/**
 * Implements both the rewarded-ad callbacks and the ConfirmDialog result callback, so the ad
 * events and the answers to the dialogs shown here all come back into this class.
 */
public class QuizActivityIj71 extends BaseDrawerActivity
        implements com.google.android.gms.ads.reward.RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {

    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    private RecyclerView choicesList;
    /**
     * Shared by reference with QuizAdapter, so it is cleared and refilled in place, never
     * replaced; entries line up index by index with choiceStates.
     */
    ArrayList<String> choices;
    /**
     * One background name per choice: "rectangle_white_normal" as loaded, switched to the green or
     * red name after a tap.
     */
    ArrayList<String> choiceStates;
    private Button nextButton;
    private ImageView firstLife;
    private ImageView secondLife;
    private ImageView thirdLife;
    private ImageView fourthLife;
    private ImageView fifthLife;
    private ImageButton speakerButton;
    private TextView questionText;
    private TextView questionTitle;
    private QuizAdapter quizAdapter = null;
    private Activity activity;
    private Context context;
    /**
     * Set once after parsing and shown as the total in the question title.
     */
    private int questionCount = 0;
    /**
     * Position in the shuffled question list; only goToNextQuestion advances it.
     */
    private int currentIndex = 0;
    private int correctCount = 0;
    private int wrongCount = 0;
    private int skipCount = 0;
    /**
     * Starts at 3, drops by one per wrong tap and is set back to 3 by the rewarded ad.
     */
    private int lives = 3;
    /**
     * Blocks further taps once a choice is made and tells the next button whether to save the
     * answer or ask to skip; goToNextQuestion clears it.
     */
    private boolean answered = false;
    /**
     * Per-question flags copied into the AnswerRecord by saveAnswer, which then resets both.
     */
    private boolean isSkipped = false;
    private boolean isCorrect = false;
    private List<Question> questions;
    private List<SoundClip> sounds;
    private SoundPlayer soundManager;
    private ArrayList<AnswerRecord> results;
    /**
     * These three texts are filled by the tap handler or the skip branch before saveAnswer reads
     * them.
     */
    private String currentQuestionText;
    private String correctAnswer;
    private String selectedAnswer;
    /**
     * Mirrors the "sound" setting, which defaults to true.
     */
    private boolean soundOn;

    /**
     * Инициализация переменных
     */
    private void initFields() {
        this.activity = this;
        this.context = getApplicationContext();
        this.questions = new ArrayList<>();
        this.choices = new ArrayList<>();
        this.choiceStates = new ArrayList<>();
        this.results = new ArrayList<>();
        this.soundManager = new SoundPlayer(activity);
        // Sounds are used by index: 0 on a correct tap, 2 on a wrong tap, 1 on moving to the next
        // question.
        this.sounds = soundManager.getSounds();
    }

    /**
     * Инициализация сессии
     */
    private void initSession() {
        // The loading view stays until parseQuestions hides it or replaces it with the no-data
        // view.
        showLoading();
        soundOn = SettingsStore.getInstance(activity).getBoolean("sound", true);
        // Needs speakerButton, so this must run after setupViews.
        updateSoundIcon();
        readQuestionsFile();
    }

    /**
     * Чтение файла викторины
     */
    private void readQuestionsFile() {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(
                    getAssets().open("json/quiz/question_71.json")));
            String line;
            // Lines are joined without separators, which JSON parsing tolerates because whitespace
            // between tokens is not significant.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // If opening the asset failed the reader is still null; the exception from close
                // is caught just below.
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If reading failed, the partial or empty text still goes to the parser, whose
        // JSONException branch shows the no-data view.
        parseQuestions(stringBuffer.toString());
    }

    /**
     * Инициализация рекламы
     */
    public void initAds() {
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));
        // rewardedAd must exist before loadRewardedAd and before the pause, resume and destroy
        // calls in the lifecycle methods.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    /**
     * Загрузка вознаграждаемой рекламы
     */
    private void loadRewardedAd() {
        // Called on create and again each time an ad closes, so an ad can be ready the next time
        // lives run out.
        rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id),
                new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    /**
     * Обновление иконки звука
     */
    private void updateSoundIcon() {
        if (soundOn) {
            speakerButton.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
        }
    }

    /**
     * Запуск сессии и загрузка баннера
     */
    private void setupAds() {
        // Loads the questions first, then fills the adsView container with a banner.
        initSession();
        AdManager.getInstance(context).loadBanner((AdView) findViewById(R.id.adsView));
    }

    /**
     * Отображение диалога завершения игры
     */
    public void showExitDialog() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        // The "close" tag routes the answer to onDialogResult, where yes opens ActivityVoprosj.
        ConfirmDialog alertDialog = ConfirmDialog.newInstance(getString(R.string.exit),
                getString(R.string.quiz_close_prompt), getString(R.string.yes),
                getString(R.string.no), "close");
        alertDialog.show(fm, "dialog_fragment");
    }

    /**
     * Установка элементов управления
     */
    private void setupViews() {
        setContentView(R.layout.activity_quiz);
        firstLife = (ImageView) findViewById(R.id.first_life);
        secondLife = (ImageView) findViewById(R.id.second_life);
        thirdLife = (ImageView) findViewById(R.id.third_life);
        speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
        nextButton = (Button) findViewById(R.id.btn_next);
        questionText = (TextView) findViewById(R.id.question_text);
        questionTitle = (TextView) findViewById(R.id.tvQuestionTitle);
        choicesList = (RecyclerView) findViewById(R.id.rvQuiz);
        choicesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter receives the same list objects, so later in-place edits followed by
        // notifyDataSetChanged redraw the choices.
        quizAdapter = new QuizAdapter(context, activity, choices, choiceStates);
        choicesList.setAdapter(quizAdapter);
        setupToolbar(true);
        setActionBarTitle(getString(R.string.site_menu_quiz));
        enableHomeUp();
        findStatusViews();
    }

    /**
     * Отображение жизней
     */
    public void updateLifeIcons() {
        // Maps lives to visible icons: 3 shows all three, 2 the first two, 1 only the first; 0 or
        // any other value hides all three.
        switch (lives) {
            default:
                firstLife.setVisibility(View.GONE);
                secondLife.setVisibility(View.GONE);
                thirdLife.setVisibility(View.GONE);
                break;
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
        }
        // Четвёртая и пятая жизнь в этой разметке не привязаны
        if (fourthLife != null) {
            fourthLife.setVisibility(View.GONE);
        }
        if (fifthLife != null) {
            fifthLife.setVisibility(View.GONE);
        }
    }

    /**
     * Добавляет событийные обработчики
     */
    public void setupListeners() {
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundOn = !soundOn;
                // Persists the new value so the next session starts with the same sound choice.
                SettingsStore.getInstance(activity).putBoolean("sound", soundOn);
                updateSoundIcon();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Before an answer the button asks to skip with tag "skip"; after one it saves the
                // record first, since goToNextQuestion clears answered and shows the next
                // question.
                if (!answered) {
                    androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                    ConfirmDialog alertDialog = ConfirmDialog.newInstance(
                            getString(R.string.skip_text),
                            getString(R.string.skip_prompt),
                            getString(R.string.yes),
                            getString(R.string.no),
                            "skip");
                    alertDialog.show(fm, "dialog_fragment");
                } else {
                    saveAnswer();
                    goToNextQuestion();
                }
            }
        });
        quizAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                if (!answered) {
                    // A correct index of -1 means any choice counts as right, handled in the else
                    // branch.
                    if (questions.get(currentIndex).getCorrectAnswer() != -1) {
                        // Walks every choice: tapped and right turns green, tapped and wrong turns
                        // red and costs a life, and the untapped right one turns green and is
                        // scrolled into view. With correct index 2 and a tap on 0, choice 0 goes
                        // red and choice 2 green.
                        for (int i = 0; i < choices.size(); i++) {
                            if (i == position && i == questions.get(currentIndex).getCorrectAnswer()) {

                                choiceStates.set(i, "rectangle_quiz_green_normal");

                                correctCount++;
                                isCorrect = true;
                                if (soundOn) {
                                    soundManager.play(sounds.get(0));
                                }

                            } else if (i == position && i != questions.get(currentIndex).getCorrectAnswer()) {

                                choiceStates.set(i, "rectangle_quiz_red_normal");

                                wrongCount++;
                                if (soundOn) {
                                    soundManager.play(sounds.get(2));
                                }
                                loseLife();
                            } else if (i == questions.get(currentIndex).getCorrectAnswer()) {

                                choiceStates.set(i, "rectangle_quiz_green_normal");

                                choicesList.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {
                        choiceStates.set(position, "rectangle_quiz_green_normal");

                        correctCount++;
                        isCorrect = true;
                    }
                    // Stores texts, not indices; with index -1 the tapped choice is also recorded
                    // as the correct one.
                    selectedAnswer = questions.get(currentIndex).getAnswers().get(position);
                    correctAnswer = questions.get(currentIndex).getAnswers()
                            .get(questions.get(currentIndex).getCorrectAnswer() != -1 ? questions.get(currentIndex).getCorrectAnswer() : position);
                    // Set after all updates so any later tap on this question is ignored.
                    answered = true;

                    quizAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Добавляем вопросы в коллекцию
     *
     * @param jsonString строка json
     */
    public void parseQuestions(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("questionnaires");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonQuestion = jsonArray.getJSONObject(i);
                String questionText = jsonQuestion.getString("question");
                // The index is stored as a string in the JSON; a non-numeric value throws
                // NumberFormatException, which the JSONException handler below does not catch.
                int correctAnswer = Integer.parseInt(jsonQuestion.getString("correct_answer"));
                JSONArray jsonAnswers = jsonQuestion.getJSONArray("answers");
                ArrayList<String> options = new ArrayList<String>();
                ArrayList<String> optionStates = new ArrayList<String>();
                for (int j = 0; j < jsonAnswers.length(); j++) {
                    options.add(jsonAnswers.get(j).toString());
                    // Every option starts with the white background.
                    optionStates.add("rectangle_white_normal");
                }
                questions.add(new Question(questionText, options, correctAnswer, optionStates
                ));
                Collections.shuffle(questions);
            }
            questionCount = questions.size();
            // The final shuffle sets the order in which questions are asked.
            Collections.shuffle(questions);
            hideStatusViews();
            // Shows the question at currentIndex 0.
            showQuestion();

        } catch (JSONException e) {
            e.printStackTrace();
            // Reached on malformed JSON or a missing key such as "questionnaires", "question" or
            // "answers".
            showNoData();
        }
    }

    /**
     * Показываем вопрос
     */
    public void showQuestion() {
        // Cleared and refilled in place so the adapter keeps pointing at the same lists.
        choices.clear();
        choiceStates.clear();
        choicesList.getLayoutManager().scrollToPosition(0);
        choices.addAll(questions.get(currentIndex).getAnswers());
        choiceStates.addAll(questions.get(currentIndex).getBackgrounds());

        quizAdapter.notifyDataSetChanged();

        // The question is rendered as HTML, while the raw string is kept for the answer record.
        questionText.setText(Html.fromHtml(questions.get(currentIndex).getQuestion()));
        currentQuestionText = questions.get(currentIndex).getQuestion();
        // Shown 1-based: index 0 of 20 questions reads as 1 and 20.
        questionTitle.setText(getString(
                R.string.quiz_question_title, currentIndex + 1, questionCount));
    }

    /**
     * Потеря жизни
     */
    public void loseLife() {
        lives--;
        updateLifeIcons();
    }

    /**
     * Восстанавливает жизни
     */
    void resetLives() {
        // Only refreshes the icons when a life was actually missing.
        if (lives < 3) {
            lives = 3;
            updateLifeIcons();
        }
    }

    /**
     * Награда за просмотр рекламы: жизни восстанавливаются, игра продолжается
     */
    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        // With lives back at 3, goToNextQuestion now passes its lives check and moves on.
        resetLives();
        goToNextQuestion();
    }

    /**
     * Load, failure, start, open, leave and completion events need no action; only reward and
     * close do something.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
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
    public void onRewardedVideoAdClosed() {
        // Requests a fresh ad for the next time lives run out.
        loadRewardedAd();
    }

    /**
     * Сохранение ответов
     */
    public void saveAnswer() {
        // Snapshots the current question's texts and flags into the results passed to the score
        // card.
        results.add(new AnswerRecord(currentQuestionText, selectedAnswer, correctAnswer, isCorrect, isSkipped));
        isCorrect = false;
        isSkipped = false;
    }

    /**
     * Переходим к следующему вопросу
     */
    public void goToNextQuestion() {
        if (soundOn) {
            soundManager.play(sounds.get(1));
        }
        answered = false;
        // Advances only while questions remain and at least one life is left.
        if (currentIndex < questions.size() - 1 && lives > 0) {
            currentIndex++;
            // An interstitial is loaded on every step but shown only when the new index is a
            // multiple of 10, e.g. moving to index 10 or 20.
            AdManager.getInstance(context).loadInterstitial(activity);
            if (currentIndex % 10 == 0) {
                AdManager.getInstance(context).showInterstitial();
            }
            showQuestion();
        } else {
            // Out of lives with questions left and an ad ready offers the ad; every other end,
            // including no ad loaded, opens the score card.
            if (currentIndex < questions.size() - 1 && lives == 0 && rewardedAd.isLoaded()) {
                androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                ConfirmDialog alertDialog = ConfirmDialog.newInstance(
                        getString(R.string.reward_dialog_title),
                        getString(R.string.reward_dialog_message),
                        getString(R.string.yes),
                        getString(R.string.no),
                        "reward");
                alertDialog.show(fm, "dialog_fragment");
            } else {
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivityIj71.class,
                        correctCount, wrongCount, skipCount, results, true);
            }
        }
    }

    @Override
    public void onDialogResult(Boolean isYes, String dialogTag) {
        // Dispatches on the tag given when the dialog was created: "close", "skip" or "reward".
        if (isYes) {
            if (dialogTag.equals("close")) {
                Navigator.getInstance().openActivity(activity, ActivityVoprosj.class, true);
            } else if (dialogTag.equals("skip")) {
                skipCount++;
                isSkipped = true;
                selectedAnswer = getResources().getString(R.string.skipped_text);
                // With index -1 all options are recorded as correct, joined like "A; B; C";
                // otherwise the text of the correct option.
                correctAnswer = questions.get(currentIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(currentIndex).getAnswers()) : questions.get(currentIndex).getAnswers()
                        .get(questions.get(currentIndex).getCorrectAnswer());
                saveAnswer();
                goToNextQuestion();
            } else if (dialogTag.equals("reward")) {
                rewardedAd.show();
            }
        } else {
            // Declining the ad ends the round on the score card; declining close or skip just
            // leaves the quiz as it is.
            if (!isYes && dialogTag.equals("reward")) {
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivityIj71.class,
                        correctCount, wrongCount, skipCount, results, true);
            }
        }
    }

    /**
     * Вызывается при создании активности
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the ad object before its load, the lists before the adapter, the views
        // before the session fills them, and listeners last because they need quizAdapter.
        initAds();
        loadRewardedAd();
        initFields();
        setupViews();
        setupAds();
        setupListeners();
    }

    /**
     * Вызывается при уничтожении активности
     */
    @Override
    public void onDestroy() {
        // Each lifecycle step is forwarded to the rewarded ad.
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Home and back both ask for confirmation instead of leaving directly.
            showExitDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Вызывается при приостановке активности
     */
    @Override
    public void onPause() {
        rewardedAd.pause(this);
        super.onPause();
    }

    /**
     * Вызывается после возобновления после паузы
     */
    @Override
    public void onResume() {
        rewardedAd.resume(this);
        AdManager.getInstance(context).loadInterstitial(activity);
        super.onResume();
    }

}
