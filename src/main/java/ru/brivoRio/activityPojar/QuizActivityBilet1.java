/*
 * Runs a quiz: reads questions from a JSON asset, shuffles them and shows one at a time, with the
 * answers in a RecyclerView backed by two lists the activity refills for each question. Tapping an
 * answer colours it green or red, updates the counters and may cost one of two lives; the next
 * button then records the answer and advances, or offers a skip if nothing was tapped. Confirm
 * dialogs report back through onDialogResult by tag. When lives run out a loaded rewarded ad can
 * restore them; otherwise, or after the last question, the score card opens with the counters and
 * results.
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

import app.core.util.AdManager;
import app.core.util.ConfirmDialog;
import app.core.util.ConfirmDialog.ConfirmDialogListener;
import app.core.util.Navigator;
import app.core.util.SoundClip;
import app.core.util.SoundPlayer;
import app.core.adapter.QuizAdapter;
import app.core.data.prefs.SettingsStore;
import app.core.listener.OnItemClickListener;
import app.core.model.quiz.AnswerRecord;
import app.core.model.quiz.Question;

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

public class QuizActivityBilet1 extends BaseDrawerActivity
		implements RewardedVideoAdListener, ConfirmDialogListener
{
	private ImageView firstLifeImage, secondLifeImage;
	private ImageButton speakerButton;
	private Button nextButton;
	private TextView questionText;
	private TextView questionTitle;
	private RecyclerView answersRecycler;

	private RewardedVideoAd rewardedAd;

	/**
	 * Built on the answers and answerColors list objects; showQuestion and the click listener
	 * change those lists in place and then call notifyDataSetChanged.
	 */
	private QuizAdapter answerAdapter = null;

	private List<Question> questions;
	private Context context;
	private Activity activity;
	private SoundPlayer soundPlayer;
	private List<SoundClip> sounds;

	private int questionCount = 0;
	private int questionIndex = 0;
	/**
	 * Counters passed to the score card; each tapped or skipped question adds to exactly one of
	 * them.
	 */
	private int correctCount = 0, wrongCount = 0, skippedCount = 0;
	/**
	 * Starts at 2; loseLife decrements it and restoreLives puts it back to 2.
	 */
	private int lives = 2;

	ArrayList<String> answers;
	ArrayList<String> answerColors;
	private ArrayList<AnswerRecord> results;

	/**
	 * Together with answeredCorrectly and skipPending these form the pending record that
	 * recordAnswer turns into an AnswerRecord.
	 */
	private String selectedAnswer;
	private String correctAnswer;
	private String currentQuestion;

	private boolean soundEnabled;
	/**
	 * Blocks a second tap on the same question and decides whether the next button records or
	 * offers a skip; nextQuestion clears it.
	 */
	private boolean answered = false;
	private boolean skipPending = false;
	private boolean answeredCorrectly = false;

	private void initQuizViews()
	{
		setContentView(R.layout.activity_quizpoj);

		firstLifeImage = findViewById(R.id.first_life);
		secondLifeImage = findViewById(R.id.second_life);
		speakerButton = findViewById(R.id.btn_speaker);
		nextButton = findViewById(R.id.btn_next);
		questionText = findViewById(R.id.question_text);
		questionText.setMovementMethod(new ScrollingMovementMethod());
		questionTitle = findViewById(R.id.tvQuestionTitle);
		answersRecycler = findViewById(R.id.rvQuiz);
		answersRecycler.setLayoutManager(new LinearLayoutManager(this,
				RecyclerView.VERTICAL, false));
		answerAdapter = new QuizAdapter(context, activity, answers,
				answerColors);
		answersRecycler.setAdapter(answerAdapter);

		setupToolbar(true);
		setActionBarTitle(getString(R.string.about_ptm));
		enableHomeUp();

		findStatusViews();

	}

	private void startQuiz()
	{
		// The loading state shown here is hidden by parseQuestions once questions are parsed, or
		// replaced by the no-data view on a JSON error.
		showLoading();
		// Sound defaults to on until the speaker button stores a value under the same key.
		soundEnabled = SettingsStore.getInstance(activity).getBoolean("sound", true);
		updateSpeakerIcon();
		loadQuestionsFromAssets();
	}

	private void loadQuestionsFromAssets()
	{
		String line = "";
		BufferedReader bufferedReader = null;
		StringBuffer stringBuffer = new StringBuffer();

		try
		{

			bufferedReader = new BufferedReader(new InputStreamReader(
					getAssets().open("json/quiz/question_b1.json")));

			while ((line = bufferedReader.readLine()) != null)
			{
				stringBuffer.append(line);
			}
		}
		catch (IOException e)
		{
			// Whatever text was read is still handed to parseQuestions; if it is not a valid JSON
			// object, parsing falls back to showNoData.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// If open failed the reader is still null; the broad catch below also absorbs that
				// case.
				bufferedReader.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		parseQuestions(stringBuffer.toString());
	}

	private void loadRewardedAd()
	{
		rewardedAd.loadAd(getResources()
				.getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());
	}

	private void updateSpeakerIcon()
	{
		speakerButton.setImageResource(soundEnabled ? R.drawable.ic_speaker
				: R.drawable.ic_speaker_not);
	}

	@Override
	public void onRewardedVideoAdLoaded()
	{

	}


	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode)
	{

	}


	@Override
	public void onRewardedVideoAdOpened()
	{

	}

	@Override
	public void onRewardedVideoStarted()
	{

	}


	@Override
	public void onRewardedVideoCompleted()
	{

	}


	@Override
	public void onRewardedVideoAdLeftApplication()
	{

	}

	private void initState()
	{
		startQuiz();
		AdManager.getInstance(context).loadBanner((AdView) findViewById(R.id.adsView));
	}

	public void initAds()
	{
		MobileAds.initialize(getApplicationContext(), getResources()
				.getString(R.string.app_ad_id));
		rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
		rewardedAd.setRewardedVideoAdListener(this);
	}

	private void initFields()
	{
		activity = this;
		context = getApplicationContext();
		questions = new ArrayList<>();
		answers = new ArrayList<>();
		answerColors = new ArrayList<>();
		results = new ArrayList<>();
		soundPlayer = new SoundPlayer(activity);
		sounds = soundPlayer.getSounds();
	}

	public void parseQuestions(String jsonString)
	{
		try
		{
			JSONObject root = new JSONObject(jsonString);
			// Each entry needs question, correct_answer (read as text and parsed to an int) and
			// answers; correct_answer is a zero-based index into answers, or -1 for a question
			// where any answer counts.
			JSONArray quiz = root.getJSONArray("questionnaires");

			for (int i = 0; i < quiz.length(); i++)
			{
				JSONObject obj = quiz.getJSONObject(i);
				String q = obj.getString("question");
				int correctAnswer = Integer.parseInt(obj
						.getString("correct_answer"));

				JSONArray jsonArray = obj.getJSONArray("answers");
				ArrayList<String> jsonAnswers = new ArrayList<>();
				ArrayList<String> colors = new ArrayList<>();

				for (int j = 0; j < jsonArray.length(); j++)
				{
					jsonAnswers.add(jsonArray.get(j).toString());
					// Every answer starts with the neutral background name; the click listener
					// swaps it for the green or red name.
					colors.add("rectangle_white_normal");
				}
				questions.add(new Question(q, jsonAnswers, correctAnswer,
						colors));
				Collections.shuffle(questions);
			}
			questionCount = questions.size();
			Collections.shuffle(questions);
			hideStatusViews();
			showQuestion();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			showNoData();
		}
	}

	public void showExitDialog()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		ConfirmDialog.newInstance(getString(R.string.exit),
				getString(R.string.quiz_close_prompt),
				getString(R.string.yes), getString(R.string.no), "close")
				.show(fragmentManager, "dialog_fragment");
	}

	public void updateLifeIcons()
	{
		// lives 2 shows both icons and returns early; 1 shows only the first, because the shared
		// line after the switch hides the second; 0 or below hides both.
		switch (lives)
		{
		case 1:
			firstLifeImage.setVisibility(View.VISIBLE);
			break;
		case 2:
			firstLifeImage.setVisibility(View.VISIBLE);
			secondLifeImage.setVisibility(View.VISIBLE);
			return;
		default:
			firstLifeImage.setVisibility(View.GONE);
			break;
		}
		secondLifeImage.setVisibility(View.GONE);

	}

	public void loseLife()
	{
		lives--;
		updateLifeIcons();
	}

	void restoreLives()
	{
		if (lives < 2)
		{
			lives = 2;
			updateLifeIcons();
		}
	}

	public void nextQuestion()
	{
		if (soundEnabled)
		{
			soundPlayer.play(sounds.get(1));
		}
		answered = false;
		// Advances only if another question remains and a life is left. Example: with 20 questions
		// and questionIndex 19, or with lives 0, this branch is skipped.
		if ((questionIndex < questions.size() - 1) && (lives > 0))
		{
			questionIndex++;
			AdManager.getInstance(context).loadInterstitial(activity);

			// questionIndex counts from 0, so the interstitial shows on reaching the 11th, 21st
			// and later such questions, e.g. index 9 becoming 10.
			if (questionIndex % 10 == 0)
			{
				AdManager.getInstance(context).showInterstitial();
			}

			showQuestion();
		}
		// Out of lives: offer a rewarded ad to restore them
		else if ((questionIndex < questions.size() - 1) && (lives == 0)
				&& rewardedAd.isLoaded())
		{
			// The dialog's answer arrives in onDialogResult under the tag "reward"; if no ad has
			// loaded, the else branch ends the quiz instead.
			FragmentManager fragmentManager = getSupportFragmentManager();
			ConfirmDialog.newInstance(getString(R.string.reward_dialog_title),
					getString(R.string.reward_dialog_message),
					getString(R.string.yes), getString(R.string.no), "reward")
					.show(fragmentManager, "dialog_fragment");
		}
		else
		{
			// Reached after the last question, or when lives are 0 and no rewarded ad is loaded;
			// the counters and results go to the score card.
			AdManager.getInstance(context).showInterstitial();
			Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class,
					correctCount, wrongCount, skippedCount,
					results, true);
		}
	}

	public void showQuestion()
	{
		answers.clear();
		answerColors.clear();
		// Scrolls back to the top since the previous question may have scrolled to its correct
		// answer.
		answersRecycler.getLayoutManager()
				.scrollToPosition(0);
		answers.addAll(questions.get(questionIndex).getAnswers());
		answerColors.addAll(questions.get(questionIndex).getBackgrounds());
		answerAdapter.notifyDataSetChanged();
		questionText.setText(Html
				.fromHtml(questions.get(questionIndex).getQuestion()));
		currentQuestion = questions.get(questionIndex).getQuestion();
		questionTitle.setText(getString(R.string.quiz_question_title,
				questionIndex + 1, questionCount));

	}

	public void recordAnswer()
	{
		// skipPending and answeredCorrectly are copied into the record and then reset so the next
		// question starts with both false.
		results.add(new AnswerRecord(currentQuestion, selectedAnswer,
				correctAnswer, answeredCorrectly, skipPending));
		answeredCorrectly = false;
		skipPending = false;
	}

	@Override
	public void onRewarded(RewardItem reward)
	{
		// The reward dialog is only offered while another question remains, so after lives return
		// to 2 nextQuestion advances.
		restoreLives();
		nextQuestion();
	}

	@Override
	public void onDialogResult(Boolean result, String tag)
	{
		// Only a declined reward dialog needs handling; declining close or skip leaves the current
		// question as it is.
		if (result)
		{
			if (tag.equals("close"))
			{
				Navigator.getInstance().openActivity(activity, PojarActivity.class, true);
			}
			else if (tag.equals("skip"))
			{
				skippedCount++;
				skipPending = true;
				selectedAnswer = getResources().getString(R.string.skipped_text);
				// With -1 every answer counts as correct, so the record joins all of them, e.g.
				// answers A and B give "A; B".
				correctAnswer = questions.get(questionIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(questionIndex).getAnswers()) : questions.get(questionIndex).getAnswers()
						.get(questions.get(questionIndex).getCorrectAnswer());
				recordAnswer();
				nextQuestion();
			}
			else if (tag.equals("reward"))
			{
				// The outcome arrives through onRewarded, which restores lives and moves on.
				rewardedAd.show();
			}
		}
		else if (!result && tag.equals("reward"))
		{
			// Declining the reward ends the quiz with the results so far.
			Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class,
					correctCount, wrongCount, skippedCount,
					results, true);
		}
	}

	/**
	 * The order matters. initAds assigns rewardedAd before loadRewardedAd uses it. initFields
	 * creates the lists and context that initQuizViews hands to the adapter. initState loads
	 * questions and shows the first one, which needs the views. setListeners needs the adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initAds();
		loadRewardedAd();
		initFields();
		initQuizViews();
		initState();
		setListeners();
	}

	@Override
	public void onDestroy()
	{
		rewardedAd.destroy(this);
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		rewardedAd.pause(this);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		case android.R.id.home:
			// The home arrow asks for confirmation instead of finishing at once; confirming opens
			// PojarActivity.
			showExitDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		showExitDialog();
	}

	@Override
	public void onRewardedVideoAdClosed()
	{
		// Reloads after each close so a later out-of-lives prompt can find a loaded ad.
		loadRewardedAd();
	}

	@Override
	public void onResume()
	{
		rewardedAd.resume(this);
		AdManager.getInstance(context).loadInterstitial(activity);
		super.onResume();
	}

	public void setListeners()
	{
		speakerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The toggled value is saved at once under "sound", so later quiz runs start with
				// it.
				soundEnabled = !soundEnabled;
				SettingsStore.getInstance(activity).putBoolean("sound",
						soundEnabled);
				updateSpeakerIcon();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Without a tapped answer the button offers a skip; the skip path in
				// onDialogResult records and advances by itself.
				if (!answered)
				{
					FragmentManager fragmentManager = getSupportFragmentManager();
					ConfirmDialog.newInstance(getString(R.string.skip_text),
							getString(R.string.skip_prompt),
							getString(R.string.yes), getString(R.string.no),
							"skip")
							.show(fragmentManager, "dialog_fragment");
				}
				else
				{
					// recordAnswer must come first so that the score card opened by nextQuestion
					// after the last question already contains this answer.
					recordAnswer();
					nextQuestion();
				}
			}
		});

		answerAdapter.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(int position, View view)
			{
				if (!answered)
				{

					// A correct index of -1 means any answer counts as correct
					if (questions.get(questionIndex).getCorrectAnswer() != -1)
					{
						// Example: correct index 2 and a tap on 0 marks 0 red, counts a wrong
						// answer and loses a life, then marks 2 green and scrolls to it; a tap on
						// 2 marks only 2 green and counts it correct.
						for (int i = 0; i < answers.size(); i++)
						{
							if ((i == position)
									&& (i == questions.get(questionIndex)
									.getCorrectAnswer()))
							{
								answerColors.set(i,
										"rectangle_quiz_green_normal");
								correctCount++;
								answeredCorrectly = true;
								if (soundEnabled)
								{
									soundPlayer.play(sounds.get(0));
								}
							}
							else if ((i == position)
									&& (i != questions.get(questionIndex)
									.getCorrectAnswer()))
							{
								answerColors.set(i,
										"rectangle_quiz_red_normal");
								wrongCount++;
								if (soundEnabled)
								{
									soundPlayer.play(sounds.get(2));
								}
								loseLife();
							}
							else if (i == questions.get(questionIndex).getCorrectAnswer())
							{
								answerColors.set(i,
										"rectangle_quiz_green_normal");
								answersRecycler
										.getLayoutManager()
										.scrollToPosition(i);
							}
						}
					}
					else
					{
						// Any tap counts as correct here; correctAnswer below falls back to the
						// tapped position, so the record shows the choice as the correct answer.
						answerColors.set(position, "rectangle_quiz_green_normal");
						correctCount++;
						answeredCorrectly = true;
					}
					selectedAnswer = questions.get(questionIndex).getAnswers()
							.get(position);
					correctAnswer = questions.get(questionIndex).getAnswers()
							.get(questions.get(questionIndex).getCorrectAnswer() != -1 ? questions.get(questionIndex).getCorrectAnswer() : position);
					answered = true;
					answerAdapter.notifyDataSetChanged();
				}
			}
		});
	}
}
