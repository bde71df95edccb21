/*
 * Runs a multiple-choice quiz whose questions come from a bundled JSON asset. It tracks lives,
 * score counts and a per-question answer log, then hands the results to a score card screen.
 * onCreate sets up ads, fields and views in order, and loading the preferences also parses and
 * shows the first question. Answer taps, the next button and ConfirmDialog results (keyed by the
 * command strings "close", "skip" and "reward") all move through shared state: currentIndex, the
 * answered flag and the answer lists that QuizAdapter also holds. When lives run out before the
 * last question and a rewarded ad is loaded, the user is offered the ad to restore lives and
 * continue.
 */
package ru.brivoRio.activityPeriod;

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
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.ads.AdRequest;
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

public class QuizActivityOgne extends BaseDrawerActivity implements RewardedVideoAdListener, ConfirmDialog.ConfirmDialogListener {

    /**
     * Both lists are handed to QuizAdapter once and later refilled in place by showQuestion, so
     * the adapter keeps seeing the same list objects. answerColors holds one background key per
     * answer, starting white and set to green or red after a tap.
     */
    ArrayList<String> answers, answerColors;

    private QuizAdapter adapter = null;
    private RecyclerView quizRecycler;

	private ImageView firstLife, secondLife, thirdLife;
	private ImageButton speakerButton;
	private Button nextButton;
    private TextView questionText, questionTitle;

	private SoundPlayer soundPlayer;
	private List<SoundClip> sounds;
	private boolean soundOn;

	private Activity activity;
	private Context appContext;

	private List<Question> questions;
    /**
     * lives starts at 3 to match the three life icons. totalQuestions is fixed after parsing and
     * is only used for the question counter.
     */
    private int totalQuestions = 0,
			    currentIndex = 0, correctCount = 0, wrongCount = 0, skipCount = 0,
			    lives = 3;
    private ArrayList<AnswerRecord> answerLog;
	/**
	 * answered lets only the first tap on a question count, and it switches the next button from
	 * "ask to skip" to "record and advance". The other two flags go into the next AnswerRecord and
	 * are then reset.
	 */
	private boolean answered = false, skippedFlag = false, correctFlag = false;
	/**
	 * These are filled in when a question is shown, answered or skipped, and recordAnswer reads
	 * them.
	 */
	private String questionString, chosenAnswer, correctAnswer;

	private RewardedVideoAd rewardedAd;

	/**
	 * Order matters here. The ad object must exist before loading, fields before views (the
	 * adapter gets the lists and contexts), and views before initialize and setupListeners, which
	 * use the buttons and the adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAds();
		loadRewardedAd();
		initFields();
		setupViews();
		initialize();
		setupListeners();
	}

    //	################# AD MOB ###########################################################################
    public void initAds(){
        // Инициализация Mobile Ads SDK
        MobileAds.initialize(
                getApplicationContext(),
                getResources().getString(R.string.app_ad_id));
        // Слушатель событий рекламы с вознаграждением
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        // This activity is the listener, so the reward callbacks below receive the ad events.
        rewardedAd.setRewardedVideoAdListener(this);
    }

	@Override
	public void onPause() {
		rewardedAd.pause(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		rewardedAd.resume(this);
		// An interstitial load is requested each time the screen resumes, in addition to each
		// advance in nextQuestion.
		AdManager.getInstance(appContext).loadInterstitial(activity);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		rewardedAd.destroy(this);
		super.onDestroy();
	}

	/**
	 * Depends on rewardedAd created in initAds. It is called again from onRewardedVideoAdClosed so
	 * a fresh ad can be offered later.
	 */
	private void loadRewardedAd() {
		rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id),
				new AdRequest.Builder().build());

	}
	//	#####################################################################################################

	private void setupViews() {
		setContentView(R.layout.activity_quiz);

		firstLife = findViewById(R.id.first_life);
		secondLife = findViewById(R.id.second_life);
		thirdLife = findViewById(R.id.third_life);

		speakerButton = findViewById(R.id.btn_speaker);
		nextButton = findViewById(R.id.btn_next);

		questionText = findViewById(R.id.question_text);
		questionTitle = findViewById(R.id.tvQuestionTitle);

        quizRecycler = findViewById(R.id.rvQuiz);
        quizRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The lists are still empty here; showQuestion fills them and notifies the adapter.
        adapter = new QuizAdapter(appContext, activity, answers, answerColors);
        quizRecycler.setAdapter(adapter);

		setupToolbar(true);
		setActionBarTitle(getString(R.string.site_menu_quiz));
		enableHomeUp();
		findStatusViews();
	}

	/**
	 * Sound defaults to on when no "sound" value is stored. Loading and parsing run synchronously,
	 * and parseQuestions replaces the loading state with the question or the no-data view.
	 */
	private void loadPreferences() {
		showLoading();
		soundOn = SettingsStore.getInstance(activity).getBoolean("sound", true);
		updateSoundIcon();
		loadQuestions();
	}

	/**
	 * Reads the whole asset into one string. Lines are joined without separators, which JSON
	 * tolerates as whitespace. If reading fails, whatever was appended before the failure is still
	 * passed to parseQuestions.
	 */
	private void loadQuestions() {
		StringBuffer questionBuffer = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					getAssets().open("json/quiz/question_ogne.json")));
			String line;
			while ((line = reader.readLine()) != null) {
				questionBuffer.append(line);
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		parseQuestions(questionBuffer.toString());
	}

	private void updateSoundIcon() {
		speakerButton.setImageResource(soundOn ? R.drawable.ic_speaker
				: R.drawable.ic_speaker_not);
	}

	/**
	 * The banner is loaded after the first question has already been shown.
	 */
	private void initialize() {
		loadPreferences();
		AdManager.getInstance(appContext).loadBanner((AdView) findViewById(R.id.adsView));
	}

	private void initFields() {
		activity = this;
		appContext = getApplicationContext();

		questions = new ArrayList<Question>();
		answers = new ArrayList<String>();
		answerColors = new ArrayList<String>();
		answerLog = new ArrayList<AnswerRecord>();
		soundPlayer = new SoundPlayer(activity);
        sounds = soundPlayer.getSounds();
	}

	/**
	 * Expects an object with a "questionnaires" array, where each item holds "question",
	 * "correct_answer" (an index stored as a string) and an "answers" array. A correct_answer of
	 * -1 means any answer counts as right, as the tap handler shows. Any JSONException ends in
	 * showNoData instead of a question.
	 */
	public void parseQuestions(String jsonQuestions) {
		try {
			JSONObject json = new JSONObject(jsonQuestions);
			JSONArray questionsArray = json.getJSONArray("questionnaires");

			for (int j = 0; j < questionsArray.length(); j++) {
				// получение объекта JSON очередного вопроса
				JSONObject questionObject = questionsArray.getJSONObject(j);

				// Чтение значения для каждого ключа
				String question = questionObject.getString("question");
				int correctIndex = Integer.parseInt(questionObject.getString("correct_answer"));
				JSONArray answersArray = questionObject.getJSONArray("answers");

				ArrayList<String> answersList = new ArrayList<>();
				ArrayList<String> colorsList = new ArrayList<>();

				// Every answer starts with the white background key and is stored on the Question
				// itself.
				for (int i = 0; i < answersArray.length(); i++) { // ответы и их исходный цвет
					answersList.add(answersArray.get(i).toString());
					colorsList.add("rectangle_white_normal");
				}
				questions.add(new Question(question,
						answersList, correctIndex, colorsList));
				Collections.shuffle(questions);
			}

			totalQuestions = questions.size();
			//перемешиваем список вопросов
			Collections.shuffle(questions);
			hideStatusViews();
			showQuestion();
		} catch (JSONException e) {
			e.printStackTrace();
			showNoData();
		}
	}

	/**
	 * Copies the current question's answers and background keys into the adapter's lists, then
	 * redraws. The counter is 1-based: with currentIndex 4 of 20 questions, the title is formatted
	 * with 5 and 20.
	 */
	public void showQuestion() {
        answers.clear();
        answerColors.clear();
        quizRecycler.getLayoutManager().scrollToPosition(0);
        answers.addAll(questions.get(currentIndex).getAnswers());
        answerColors.addAll(questions.get(currentIndex).getBackgrounds());
        adapter.notifyDataSetChanged();
        // текст вопроса
		questionText.setText(Html.fromHtml(questions.get(currentIndex).getQuestion()));
		// The raw text, including any HTML, is kept for the answer log.
		questionString = questions.get(currentIndex).getQuestion();
		// счетчик вопросов
		questionTitle.setText(getString(R.string.quiz_question_title,
                currentIndex + 1, totalQuestions));
	}

	/**
	 * Must run before nextQuestion so the entry uses the answer just given or skipped. Only the
	 * two flags are reset; chosenAnswer and correctAnswer are overwritten before the next record.
	 */
	public void recordAnswer(){
		answerLog.add(new AnswerRecord(
                // вопрос
                questionString,
                // выбранный пользователем ответ
                chosenAnswer,
                // правильный ответ
                correctAnswer,
                // true если правильный ответ
                correctFlag,
                // true если пользователь пропустил ответ
                skippedFlag));

		//сбрасываем флаги правильного ответа и пропуска
		correctFlag = false;
		skippedFlag = false;
	}

	/**
	 * Shows one icon per remaining life. For example, lives 2 shows the first two icons, and 0 or
	 * any other value hides all three.
	 */
	public void updateLifeViews() {
		switch (lives) {
            case 3:
                firstLife.setVisibility(View.VISIBLE);
                secondLife.setVisibility(View.VISIBLE);
                thirdLife.setVisibility(View.VISIBLE);
                break;
            case 2:
                firstLife.setVisibility(View.VISIBLE);
                secondLife.setVisibility(View.VISIBLE);
                thirdLife.setVisibility(View.GONE);
                break;
            case 1:
                firstLife.setVisibility(View.VISIBLE);
                secondLife.setVisibility(View.GONE);
                thirdLife.setVisibility(View.GONE);
                break;
            default:
                firstLife.setVisibility(View.GONE);
                secondLife.setVisibility(View.GONE);
                thirdLife.setVisibility(View.GONE);
		}
	}

	/**
	 * Only acts when a life has been lost, so a full set is not redrawn.
	 */
	void restoreLives() {
        if (lives < 3) {
            lives = 3;
            updateLifeViews();
        }
	}

	/**
	 * A "yes" answer reaches onDialogResult with the "close" command.
	 */
	public void showExitDialog() {
		androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
		ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.exit),
                getString(R.string.quiz_close_prompt),
                getString(R.string.yes), getString(R.string.no),
                "close");
		dialog.show(fragmentManager, "dialog_fragment");
	}

	/**
	 * lives can reach 0 here, but the quiz only reacts to that when the next question is
	 * requested.
	 */
	public void loseLife() {
		lives -= 1;//теряем жизнь
		updateLifeViews();
	}

	/**
	 * Decides among advancing, offering a reward, or ending. With 20 questions and currentIndex
	 * 18, a positive lives count moves to index 19. At index 19 the score card opens whatever
	 * lives remain. With lives 0 and no loaded rewarded ad, the score card also opens.
	 */
	public void nextQuestion() {
        if (soundOn) {
            soundPlayer.play(sounds.get(1));
        }
        answered = false;
        if(currentIndex < questions.size() - 1 && lives > 0){
            currentIndex += 1;

            // покажем полноэкранную рекламу через каждые 10 вопросов
            AdManager.getInstance(appContext).loadInterstitial(activity);

            // Shown when the new index is a multiple of 10, that is, when moving to the 11th, 21st
            // question and so on.
            if (currentIndex % 10 == 0){
                AdManager.getInstance(appContext).showInterstitial();
            }

            showQuestion();
        }else if(currentIndex < questions.size() - 1 && lives == 0
                && rewardedAd.isLoaded()){
			androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
			ConfirmDialog dialog = ConfirmDialog.newInstance(
					getString(R.string.reward_dialog_title),
					getString(R.string.reward_dialog_message),
					getString(R.string.yes), getString(R.string.no),
					"reward");
			dialog.show(fragmentManager, "dialog_fragment");
		} else {
            Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skipCount, answerLog, true);
		}
    }

	public void setupListeners() {
		speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundOn = !soundOn;
                SettingsStore.getInstance(activity).putBoolean("sound", soundOn);
                updateSoundIcon();
            }
        });

		nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before an answer is given, next asks to skip through a "skip" dialog. After an
                // answer, it logs it and advances.
                if (!answered) {
                    androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
                    ConfirmDialog dialog = ConfirmDialog.newInstance(
                            getString(R.string.skip_text),
                            getString(R.string.skip_prompt),
                            getString(R.string.yes),
                            getString(R.string.no), "skip");
                    dialog.show(fragmentManager, "dialog_fragment");
                } else {
                    recordAnswer();
                    nextQuestion();
                }
            }
        });

		adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Later taps on the same question are ignored until nextQuestion clears answered.
                if (!answered) {
                    // если для этого вопроса предусмотрен правильный вариант ответа

                    if (questions.get(currentIndex).getCorrectAnswer() != -1) {

                        // Walks every answer to color it. For example, with the correct index 2
                        // and a tap on 0: entry 0 turns red, wrongCount rises and lives drop from
                        // 3 to 2, and entry 2 turns green and is scrolled into view.
                        for (int i = 0; i < answers.size(); i++) {
                            if (i == position && i == questions.get(currentIndex).getCorrectAnswer()) {
                                //если положение ответа равно положение правильного варианта
                                answerColors.set(i, "rectangle_quiz_green_normal");
                                correctCount += 1;
                                correctFlag = true;
                                if (soundOn) {
                                    soundPlayer.play(sounds.get(0));
                                }
                            } else if (i == position && i != questions.get(currentIndex).getCorrectAnswer()) {
                                answerColors.set(i, "rectangle_quiz_red_normal");
                                wrongCount += 1;
                                if (soundOn) {
                                    soundPlayer.play(sounds.get(2));
                                }
                                loseLife();
                            } else if (i == questions.get(currentIndex).getCorrectAnswer()) {
                                answerColors.set(i, "rectangle_quiz_green_normal");
                                quizRecycler.getLayoutManager().scrollToPosition(i);
                            }
                        }
                    } else {
                        // With no designated correct answer, the tapped one is marked green and
                        // scored as correct.
                        answerColors.set(position, "rectangle_quiz_green_normal");
                        correctCount += 1;
                        correctFlag = true;
                    }

                    // запонимаем ответ для статистики
                    chosenAnswer = questions.get(currentIndex).getAnswers().get(position);
                    // The logged correct answer is the text at the correct index, or the tapped
                    // text when the index is -1.
                    correctAnswer = questions.get(currentIndex).getAnswers().get(questions.get(currentIndex).getCorrectAnswer() != -1 ? questions.get(currentIndex).getCorrectAnswer() : position);
                    answered = true;
                    // Redraws so the adapter picks up the changed background keys.
                    adapter.notifyDataSetChanged();
                }
            }
        });
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {

	}

	@Override
	public void onRewardedVideoAdOpened() {

	}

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
	public void onRewardedVideoAdClosed() {
		// Requests a new rewarded ad after one closes, so the reward can be offered again later.
		loadRewardedAd();
	}

	@Override
	public void onRewarded(RewardItem item) {
		// The reward dialog is only offered when lives are 0 and the current question is not the
		// last, and its answer was already logged. So refilling lives lets nextQuestion take its
		// advancing branch.
		restoreLives();
		nextQuestion();
	}

	@Override
	public void onRewardedVideoCompleted() {

	}

	@Override
	public void onBackPressed() {
		// Back goes through the exit confirmation instead of leaving directly.
		showExitDialog();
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
	public void onDialogResult(Boolean response, String command) {
		if (response) {
			if (command.equals("close")) {
                Navigator.getInstance().openActivity(activity, PeriodActivity.class, true);
			} else if (command.equals("skip")) {
                skipCount += 1;
                skippedFlag = true;
                chosenAnswer = getResources().getString(R.string.skipped_text);
                // For a skipped question with no designated answer, every option is logged as
                // correct, joined with "; ". For example, answers A and B give "A; B".
                correctAnswer = questions.get(currentIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(currentIndex).getAnswers()) : questions.get(currentIndex).getAnswers().get(questions.get(currentIndex).getCorrectAnswer());
                recordAnswer();
                nextQuestion();
            } else if (command.equals("reward")) {
                rewardedAd.show();
            }
        } else {
            if (!response && command.equals("reward")) {
                Navigator.getInstance().openScoreCard(activity, ScoreCardActivity.class, correctCount, wrongCount, skipCount, answerLog, true);
			}
		}
	}
}
