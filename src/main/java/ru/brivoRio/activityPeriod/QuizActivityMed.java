/*
 * Runs a medium-level quiz screen. Questions are read from a JSON asset, shuffled and shown one at
 * a time, with their answers listed in a RecyclerView whose adapter shares the answers and
 * answerBackgrounds lists with this activity. onCreate sets up the ad SDK, fields, views, session
 * and listeners in that order, because the views need the lists and the listeners need the views.
 * Tapping an answer scores it, recolours the rows and may cost a life; the next button records the
 * result and advances, or offers a skip dialog if nothing was chosen. When lives run out, a loaded
 * rewarded video can restore them; otherwise the score card opens with the counts and the
 * per-question records.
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
 * Acts as its own listener for both rewarded-video events and ConfirmDialog results; the dialogs
 * are told apart by the tag string each one is created with ("close", "skip" or "reward").
 */
public class QuizActivityMed extends BaseDrawerActivity
        implements com.google.android.gms.ads.reward.RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {
    private Context context;
    private Activity activity;
    /**
     * Stays null until setupViews builds it from the lists created in initFields.
     */
    private QuizAdapter answerAdapter = null;
    private List<Question> questions;
    /**
     * Set once after parsing and used as the total in the question title.
     */
    private int questionCount = 0;
    /**
     * Position in the shuffled questions list; it only moves forward, one step per
     * advanceQuestion.
     */
    private int questionIndex = 0;
    private int correctCount = 0;
    private int wrongCount = 0;
    private int skippedCount = 0;
    /**
     * Starts at 3 to match the three life icons; loseLife lowers it and restoreLives puts it back
     * to 3.
     */
    private int lives = 3;
    /**
     * Blocks a second tap from scoring the same question again; advanceQuestion clears it.
     */
    private boolean answered = false;
    /**
     * Both flags describe the current question and are read and then reset by recordAnswer.
     */
    private boolean skippedFlag = false;
    private boolean correctFlag = false;
    private ImageView firstLifeImage;
    private ImageView secondLifeImage;
    private ImageView thirdLifeImage;
    private boolean soundEnabled;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    private SoundPlayer soundPlayer;
    private List<SoundClip> sounds;
    private ImageButton speakerButton;
    private RecyclerView quizRecycler;
    private Button nextButton;
    private TextView questionTitle, questionText;
    /**
     * These are the same list objects handed to the adapter, so they are cleared and refilled in
     * place rather than replaced; entry i of each list belongs to the same answer row.
     */
    ArrayList<String> answers, answerBackgrounds;
    private ArrayList<AnswerRecord> answerRecords;
    /**
     * Filled when a question is answered or skipped, then read by recordAnswer.
     */
    private String currentQuestion;
    private String selectedAnswer;
    private String correctAnswer;

    /**
     * Устанавливает и настраивает элементы управления
     */
    private void setupViews() {
        // initFields must run first, since the adapter built below takes the context, activity and
        // both lists.
        setContentView(R.layout.activity_quiz);
        // Получаем картинки
        firstLifeImage = (ImageView) findViewById(R.id.first_life);
        secondLifeImage = (ImageView) findViewById(R.id.second_life);
        thirdLifeImage = (ImageView) findViewById(R.id.third_life);
        speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
        nextButton = (Button) findViewById(R.id.btn_next);
        questionText = (TextView) findViewById(R.id.question_text);
        questionTitle = (TextView) findViewById(R.id.tvQuestionTitle);
        // Lets a long question scroll inside its TextView.
        questionText.setMovementMethod(new ScrollingMovementMethod());
        quizRecycler = (RecyclerView) findViewById(R.id.rvQuiz);
        quizRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        answerAdapter = new QuizAdapter(context, activity, answers, answerBackgrounds);
        quizRecycler.setAdapter(answerAdapter);
        setupToolbar(true);
        setActionBarTitle(getString(R.string.site_menu_quiz));
        enableHomeUp();
        findStatusViews();
    }

    /**
     * Начинает сессию: загружает настройку звука и вопросы
     */
    private void initSession() {
        // If no sound setting is stored, sound defaults to on.
        showLoading();
        soundEnabled = SettingsStore.getInstance(activity).getBoolean("sound", true);
        updateSpeakerIcon();
        // Reads and parses the questions synchronously on the UI thread before startSession loads
        // the banner.
        loadQuestionsFromAssets();
    }

    /**
     * Загружает JSON-файл с вопросами
     */
    private void loadQuestionsFromAssets() {
        // readLine drops line terminators, so the lines are joined without them; JSON needs no
        // newlines between tokens.
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("json/quiz/question_med.json")));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
        } catch (IOException e) {
            // After a read error, whatever text was collected still goes to parseQuestions; empty
            // or cut-off text fails to parse there and the no-data state is shown.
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
     * Called at creation and again each time a video closes, so a fresh ad can be ready;
     * advanceQuestion only offers the reward when an ad is loaded.
     */
    private void requestRewardedAd() {
        rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id),
                new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    /** Отображает соответствующие иконки для кнопки звука (включить / выключить) */
    private void updateSpeakerIcon() {
        // Called after every change to soundEnabled so the icon always matches the setting.
        if (soundEnabled) {
            speakerButton.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerButton.setImageResource(R.drawable.ic_speaker_not);
        }
    }

    /** Начинает игровую сессию */
    private void startSession() {
        initSession();
        AdManager.getInstance(context).loadBanner((AdView) findViewById(R.id.adsView));
    }

    /**
     * Инициализирует переменные для активности
     */
    private void initFields() {
        // context is the application context, passed to AdManager and the adapter; activity is
        // this screen, used where an Activity is needed for settings, dialogs and navigation.
        activity = this;
        context = getApplicationContext();
        questions = new ArrayList<Question>();
        answers = new ArrayList<String>();
        answerBackgrounds = new ArrayList<String>();
        answerRecords = new ArrayList<AnswerRecord>();
        soundPlayer = new SoundPlayer(activity);
        // Indices used from this list: 0 plays on a correct answer, 2 on a wrong one, and 1 on
        // every advance.
        sounds = soundPlayer.getSounds();
    }

    /** Инициализирует рекламное SDK */
    public void initAdSdk() {
        // Must run before requestRewardedAd and the lifecycle callbacks, which all use rewardedAd.
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    /**
     * Получает вопросы из файла в формате JSON
     *
     * @param jsonResponse - строка в формате JSON
     */
    public void parseQuestions(String jsonResponse) {
        // Each question gets its own answers and backgrounds lists, with every answer starting on
        // the white background.
        ArrayList<String> answers;
        ArrayList<String> backgrounds;
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            JSONArray jsonArray = jsonObject.getJSONArray("questionnaires");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String question = obj.getString("question");
                // The value is stored as a string and parsed; -1 marks a question where any chosen
                // answer counts as correct.
                int rightAnswer = Integer.parseInt(obj.getString("correct_answer"));
                JSONArray questionAnswers = obj.getJSONArray("answers");
                answers = new ArrayList<String>();
                backgrounds = new ArrayList<String>();
                for (int j = 0; j < questionAnswers.length(); j++) {
                    answers.add(questionAnswers.get(j).toString());
                    backgrounds.add("rectangle_white_normal");
                }
                questions.add(new Question(question, answers, rightAnswer, backgrounds));
                Collections.shuffle(questions);
            }
            // Taken after every question is added; the shuffle below fixes the order the player
            // sees.
            questionCount = questions.size();
            Collections.shuffle(questions);
            hideStatusViews();
            // Starts the quiz at index 0 of the shuffled list.
            showQuestion();
        } catch (JSONException e) {
            e.printStackTrace();
            showNoData();
        }
    }

    /** Диалоговое окно, предлагающее пользователю выйти из викторины */
    public void showExitDialog() {
        // The "close" tag makes onDialogResult open PeriodActivity when the player confirms.
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        ConfirmDialog.newInstance(getString(R.string.exit), getString(R.string.quiz_close_prompt),
                getString(R.string.yes), getString(R.string.no), "close").show(fm, "dialog_fragment");
    }

    /** Обновляет список иконок жизней */
    public void updateLifeIcons() {
        // Shows one icon per remaining life; for example, 2 shows the first two. The default
        // branch handles 0 and any value outside 1..3 by hiding all three.
        switch (lives) {
            default:
                firstLifeImage.setVisibility(View.GONE);
                secondLifeImage.setVisibility(View.GONE);
                thirdLifeImage.setVisibility(View.GONE);
                break;
            case 1:
                firstLifeImage.setVisibility(View.VISIBLE);
                secondLifeImage.setVisibility(View.GONE);
                thirdLifeImage.setVisibility(View.GONE);
                break;
            case 2:
                firstLifeImage.setVisibility(View.VISIBLE);
                secondLifeImage.setVisibility(View.VISIBLE);
                thirdLifeImage.setVisibility(View.GONE);
                break;
            case 3:
                firstLifeImage.setVisibility(View.VISIBLE);
                secondLifeImage.setVisibility(View.VISIBLE);
                thirdLifeImage.setVisibility(View.VISIBLE);
                break;
        }
    }

    /** Переходит к следующему вопросу */
    public void advanceQuestion() {
        // The sound plays before the branch is chosen, so it also plays when the quiz ends.
        if (soundEnabled) soundPlayer.play(sounds.get(1));
        // Сбрасываем признак ответа для следующего вопроса
        answered = false;
        // Если в списке остался хотя бы один вопрос и если у пользователя остались жизни,
        // переходим к следующему вопросу
        if ((questionIndex < questions.size() - 1) && (lives > 0)) {
            questionIndex++;
            // An interstitial is requested on every advance but shown only when the new index is a
            // multiple of 10, for example on the move from index 9 to 10, which is question 11.
            AdManager.getInstance(context).loadInterstitial(activity);
            if (questionIndex % 10 == 0) {
                AdManager.getInstance(context).showInterstitial();
            }
            showQuestion();
            // Если в списке остался хотя бы один вопрос и если у пользователя жизни отсутствуют, то предлагаем возможность продолжить
        } else if ((questionIndex < questions.size() - 1) && (lives == 0) && (rewardedAd.isLoaded())) {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            ConfirmDialog.newInstance(getString(R.string.reward_dialog_title), getString(R.string.reward_dialog_message),
                    getString(R.string.yes), getString(R.string.no), "reward").show(fm, "dialog_fragment");
            // Иначе переходим к карточке результатов
        } else {
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skippedCount, answerRecords, true);
        }
    }

    /** Отображает текущий вопрос */
    public void showQuestion() {
        // Удаляем список из предыдущих ответов и их фоновых ресурсов, если таковые имеются
        answers.clear();
        // Clearing in place keeps the adapter's references to these lists valid.
        answerBackgrounds.clear();
        // Переходим к началу списка с ответами
        quizRecycler.getLayoutManager().scrollToPosition(0);
        // Заполняем список с ответами и их фоновыми ресурсами для текущего вопроса
        answers.addAll(questions.get(questionIndex).getAnswers());
        // addAll copies entries into answerBackgrounds, so the colours set later by the click
        // listener do not change the stored Question.
        answerBackgrounds.addAll(questions.get(questionIndex).getBackgrounds());
        // Called after both lists are refilled, so the adapter never reads an answer without its
        // matching background.
        answerAdapter.notifyDataSetChanged();
        // Отображаем текст текущего вопроса
        questionText.setText(Html.fromHtml(questions.get(questionIndex).getQuestion()));
        // Устанавливаем переменную для описания вопроса (для отчета с результатами)
        currentQuestion = questions.get(questionIndex).getQuestion();
        // The shown number is 1-based: index 0 appears as 1 of questionCount.
        questionTitle.setText(getString(R.string.quiz_question_title, questionIndex + 1, questionCount));
    }

    /** Сохраняет ответ на текущий вопрос для отчета с результатами */
    public void recordAnswer() {
        // Callers set selectedAnswer and correctAnswer first; both the next button and the skip
        // path do so. Resetting the flags means the next record starts from false.
        answerRecords.add(new AnswerRecord(currentQuestion, selectedAnswer, correctAnswer, correctFlag, skippedFlag));
        correctFlag = false;
        skippedFlag = false;
    }

    /**
     * Reloads after every close so a later game over can offer a video again.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        // Загружает новое рекламное видео вознаграждения
        requestRewardedAd();
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * The reward dialog only appears while questions remain, so with lives back at 3 the following
     * advanceQuestion moves on to the next question.
     */
    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        // Восстановление жизни и продолжение викторины после просмотра рекламного видео
        restoreLives();
        advanceQuestion();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    /**
     * Dispatches on the dialog tag. A "no" answer acts only for "reward"; declining "close" or
     * "skip" leaves the quiz as it is.
     */
    @Override
    public void onDialogResult(Boolean option, String optionType) {
        // Подтверждение в диалоговом окне
        if (option) {
            if (optionType.equals("close")) {
                Navigator.getInstance().openActivity(activity, PeriodActivity.class, true);
                // Пропуск вопроса
            } else if (optionType.equals("skip")) {
                skippedCount++;
                skippedFlag = true;
                selectedAnswer = getResources().getString(R.string.skipped_text);
                // For a question marked -1, every answer is recorded as correct, joined as for
                // example "A; B; C"; otherwise the answer at the correct index is used.
                correctAnswer = questions.get(questionIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(questionIndex).getAnswers()) : questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer());
                // The skip is recorded before advancing, because advancing replaces the current
                // question.
                recordAnswer();
                advanceQuestion();
                // Отображение рекламного видео вознаграждения
            } else if (optionType.equals("reward")) {
                // Showing the video leads to onRewarded if the reward is earned, and to
                // onRewardedVideoAdClosed when it closes.
                rewardedAd.show();
            }
            // Викторина окончена, пользователь не хочет продолжать игру
        } else if (!option && (optionType.equals("reward"))) {
            // Declining to watch ends the quiz with the current counts.
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skippedCount, answerRecords, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the exit confirmation instead of leaving at once.
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rewarded ad must exist before it is requested, and the fields and views must exist
        // before the session starts and the listeners are attached.
        initAdSdk();
        requestRewardedAd();
        initFields();
        setupViews();
        startSession();
        setListeners();
    }

    @Override
    public void onDestroy() {
        // Releases the rewarded ad before the activity is torn down.
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    // Переопределение кнопки "Домой"
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showExitDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The rewarded ad is paused and resumed together with the activity.
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedAd.resume(this);
        // Requests an interstitial again whenever the screen returns to the foreground.
        AdManager.getInstance(context).loadInterstitial(activity);
        super.onResume();
    }

    /** Уменьшает количество жизней пользователя и количество связанных значков жизней */
    public void loseLife() {
        // Each wrong answer costs one life; the icons update right away.
        --lives;
        updateLifeIcons();
    }

    /** Восстанавливает все жизни пользователя */
    void restoreLives() {
        // The icons are redrawn only when a life was actually missing.
        if (lives < 3) {
            lives = 3;
            updateLifeIcons();
        }
    }

    public void setListeners() {
        // Переключение иконки звука и состояния звука при нажатии
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored under the same "sound" key that initSession reads, so the choice carries
                // over to later sessions.
                soundEnabled = !soundEnabled;
                SettingsStore.getInstance(activity).putBoolean("sound", soundEnabled);
                updateSpeakerIcon();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Если для текущего вопроса не дан ответ, отображаем диалоговое окно пропуска вопроса
                if (!answered) {
                    androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                    ConfirmDialog.newInstance(getString(R.string.skip_text),
                            getString(R.string.skip_prompt),
                            getString(R.string.yes),
                            getString(R.string.no), "skip").show(fm, "dialog_fragment");
                } else {
                    // The result is recorded before advancing, because advancing moves
                    // questionIndex.
                    recordAnswer();
                    advanceQuestion();
                }
            }
        });
        // Scores the tapped row once per question; the answered flag makes later taps do nothing.
        answerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Выполняет необходимые действия для правильного или указанного пользователем неверного ответа
                if (!answered) {
                    // Если номер правильного ответа для текущего вопроса равен -1,
                    // выбранный ответ считается верным, действия следующие
                    //
                    // 1. Обновляется фоновый ресурс ответа
                    // 2. Увеличивается счет
                    if (questions.get(questionIndex).getCorrectAnswer() == -1) {
                        // Only the tapped row turns green, and it counts as correct.
                        answerBackgrounds.set(position, "rectangle_quiz_green_normal");
                        correctCount++;
                        correctFlag = true;
                    } else {
                        // A single pass over all rows colours both the tapped row and the correct
                        // row. For example, with correct index 2 and a tap on row 0, row 0 turns
                        // red and costs a life, and row 2 turns green and is scrolled into view.
                        for (int i = 0; i < answers.size(); i++) {
                            if ((i == position) && (i == questions.get(questionIndex).getCorrectAnswer())) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                correctCount++;
                                correctFlag = true;
                                if (soundEnabled) soundPlayer.play(sounds.get(0));
                                // Если пользователь выбрал неверный ответ, действия следующие
                                //
                                // 1. Обновляется фоновый ресурс ответа
                                // 2. Увеличивается количество неверных ответов
                                // 3. Проигрывается соответствующий звук неверного ответа
                                // 4. Уменьшается количество жизней
                            } else if ((i == position) && (i != questions.get(questionIndex).getCorrectAnswer())) {
                                answerBackgrounds.set(i, "rectangle_quiz_red_normal");
                                wrongCount++;
                                if (soundEnabled) soundPlayer.play(sounds.get(2));
                                loseLife();
                                // Если пользователь выбрал неверный ответ, тогда подсвечиваем верный
                            } else if (i == questions.get(questionIndex).getCorrectAnswer()) {
                                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                                quizRecycler.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    }
                    selectedAnswer = questions.get(questionIndex).getAnswers().get(position);
                    // For a question marked -1, the tapped answer itself is recorded as the
                    // correct one.
                    correctAnswer = questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer() != -1 ? questions.get(questionIndex).getCorrectAnswer() : position);
                    // Получили ответ для текущего вопроса
                    answered = true;
                    // Redraws the rows so the new green and red backgrounds appear.
                    answerAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
