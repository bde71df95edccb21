/*
 * Runs a multiple-choice quiz read from a JSON asset. The questions are parsed into Question
 * objects, shuffled and shown one at a time in a RecyclerView whose adapter was given this
 * activity's answers and answerBackgrounds lists. Tapping an answer colours the rows, updates the
 * counters, locks the question and may cost one of two lives. The next button then stores an
 * AnswerRecord and advances, or offers a skip dialog if nothing was chosen. ConfirmDialog replies
 * return through onDialogResult, keyed by the tags "close", "skip" and "reward". When lives run
 * out, a loaded rewarded video can restore them; otherwise the counts and answer history go to the
 * score card.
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

public class QuizActivityBilet8 extends BaseDrawerActivity implements RewardedVideoAdListener,
        ConfirmDialog.ConfirmDialogListener {

  private TextView questionTitleView;
  private TextView questionTextView;
  /**
   * Built in initViews around the answers and answerBackgrounds lists, so initFields must create
   * those lists first.
   */
  private QuizAdapter answersAdapter = null;
  private RecyclerView answersRecycler;
  /**
   * Rows of the question on screen. answerBackgrounds holds a drawable name for each row at the
   * same index, and showQuestion refills both lists in place.
   */
  ArrayList<String> answers;
  ArrayList<String> answerBackgrounds;
  private Context context;
  private Activity activity;
  /**
   * Total number of parsed questions, shown as the denominator in the title.
   */
  private int questionCount = 0;
  private List<Question> questions;
  /**
   * Position in the shuffled questions list. It only grows, and only in goToNextQuestion.
   */
  private int questionIndex = 0;
  private int correctCount = 0;
  private int wrongCount = 0;
  private int skipCount = 0;

  private ImageView firstLifeView, secondLifeView;
  /**
   * Starts at 2 to match the two life icons. A wrong answer decrements it and a rewarded video
   * restores it.
   */
  private int lives = 2;

  private ImageButton speakerButton;
  private boolean  soundEnabled;
  private Button nextButton;

  private RewardedVideoAd rewardedAd;

  private SoundPlayer soundPlayer;
  private List<SoundClip> soundClips;

  /**
   * Texts for the current question and for the chosen and correct answers, copied into the next
   * AnswerRecord by recordAnswer.
   */
  private String currentQuestionText;
  private String selectedAnswerText;
  private String correctAnswerText;
  private ArrayList<AnswerRecord> answerHistory;
  /**
   * Set when an answer is tapped and cleared in goToNextQuestion. While it is set, further taps
   * are ignored and the next button advances instead of offering a skip.
   */
  private boolean answerLocked = false;
  /**
   * Per-question outcome flags read by recordAnswer and reset right after it.
   */
  private boolean skippedFlag = false;
  private boolean answeredCorrectly = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The order matters. The rewarded ad object must exist before it is loaded, and the lists and
    // context before initViews builds the adapter. The views must exist before setupQuiz sets the
    // speaker icon and shows the first question, and the adapter before setupListeners attaches
    // its click listener.
    initAdsSdk();
    loadRewardedAd();
    initFields();
    initViews();
    initAdsAndQuiz();
    setupListeners();
  }

  private void initViews() {
    setContentView(R.layout.activity_quizpoj);

    firstLifeView=findViewById(R.id.first_life);
    secondLifeView=findViewById(R.id.second_life);
    speakerButton=findViewById(R.id.btn_speaker);
    nextButton=findViewById(R.id.btn_next);

    // прокрутка длинного текста вопроса
    questionTextView=findViewById(R.id.question_text);
    questionTextView.setMovementMethod(new ScrollingMovementMethod());

    questionTitleView=findViewById(R.id.tvQuestionTitle);
    answersRecycler =  findViewById(R.id.rvQuiz);
    answersRecycler.setLayoutManager(
            new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    // The adapter receives the list objects that showQuestion and the click handler later change
    // before calling notifyDataSetChanged.
    answersAdapter = new QuizAdapter(context,activity, answers, answerBackgrounds);
    answersRecycler.setAdapter(answersAdapter);

    setupToolbar(true);
    setActionBarTitle(getString(R.string.about_ptm));
    enableHomeUp();

    findStatusViews();
  }

  private void initFields() {
    activity = this;
    context=getApplicationContext();
    questions=new ArrayList<>();
    answers=new ArrayList<>();
    answerBackgrounds=new ArrayList<>();
    answerHistory=new ArrayList<>();

    soundPlayer = new SoundPlayer(activity);
    // Clips are played by index: 0 after a correct answer, 2 after a wrong one and 1 on every
    // advance.
    soundClips = soundPlayer.getSounds();

  }

  private void initAdsAndQuiz() {
    //show questions
    setupQuiz();

    // load ad
    AdManager.getInstance(context).loadBanner((AdView) findViewById(R.id.adsView));
  }

  public void initAdsSdk() {
    MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));
    rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
    rewardedAd.setRewardedVideoAdListener(this);
  }

  private void setupQuiz() {
    showLoading();
    // Sound defaults to on when "sound" was never saved; the speaker button writes the same key.
    soundEnabled = SettingsStore.getInstance(activity).getBoolean("sound", true);
    updateSoundIcon();
    loadQuestionsFromAssets();
  }

  private void loadQuestionsFromAssets() {
    // Lines are appended without their line breaks.
    StringBuffer stringBuffer = new StringBuffer();
    BufferedReader bufferedReader = null;
    try {
      bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("json/quiz/question_b8.json")));
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        stringBuffer.append(line);
      }
    } catch (IOException e) {
      // If reading fails, whatever was read so far is still parsed. An empty string sends
      // parseQuestions into its JSONException path, which shows the no-data view.
      e.printStackTrace();
    } finally {
      try {
        // If open itself failed, bufferedReader is still null here, and the exception this raises
        // is swallowed by the catch below.
        bufferedReader.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    parseQuestions(stringBuffer.toString());
  }

  public void parseQuestions(String quizData) {
    try {
      // The expected input is a root object with a "questionnaires" array. Each item holds
      // "question", a numeric string "correct_answer" and an "answers" array; a correct_answer of
      // -1 marks a question where any choice is accepted.
      JSONObject mainJson = new JSONObject(quizData);
      JSONArray quizArray = mainJson.getJSONArray("questionnaires");
      JSONObject jsonObject;
      String questionName;
      int correctAnswer;
      JSONArray answersArray;
      ArrayList<String> answers;
      ArrayList<String> answerBackgrounds;
      for (int questionNo = 0; questionNo < quizArray.length(); ++questionNo) {
        jsonObject = quizArray.getJSONObject(questionNo);
        questionName = jsonObject.getString("question");
        correctAnswer = Integer.parseInt(jsonObject.getString("correct_answer"));
        answersArray = jsonObject.getJSONArray("answers");
        // These locals shadow the fields, so every Question gets its own new answer list and one
        // white background name per answer.
        answers = new ArrayList<String>();
        answerBackgrounds = new ArrayList<String>();
        for (int ansNo = 0; ansNo < answersArray.length(); ++ansNo) {
          answers.add(answersArray.get(ansNo).toString());

          answerBackgrounds.add("rectangle_white_normal");
        }
        questions.add(new Question(questionName, answers, correctAnswer, answerBackgrounds));
        // The list is reshuffled after each add and once more after the loop, so the final order
        // is random.
        Collections.shuffle(questions);
      }
      questionCount = questions.size();
      Collections.shuffle(questions);
      // Status views are hidden and the first question is shown only after a successful parse.
      hideStatusViews();
      showQuestion();

    } catch (JSONException e) {
      e.printStackTrace();
      // A missing key or malformed JSON lands here.
      showNoData();
    }
  }

  public void showQuestion() {
    // The lists are cleared and refilled rather than reassigned, keeping the instances given to
    // the adapter. Backgrounds are copied with addAll, so recolouring rows later never changes the
    // Question's own list.
    answers.clear();
    answerBackgrounds.clear();
    // Scroll to the top for the new question
    answersRecycler.getLayoutManager().scrollToPosition(0);
    answers.addAll(questions.get(questionIndex).getAnswers());
    answerBackgrounds.addAll(questions.get(questionIndex).getBackgrounds());
    answersAdapter.notifyDataSetChanged();

    // The text is rendered as HTML on screen, while the raw string is kept for the answer history.
    questionTextView.setText(Html.fromHtml(questions.get(questionIndex).getQuestion()));
    currentQuestionText = questions.get(questionIndex).getQuestion();
    // The title shows a 1-based position: questionIndex 0 of 20 questions gives 1 and 20.
    questionTitleView.setText(getString(R.string.quiz_question_title, questionIndex + 1, questionCount));
  }

  public void updateLifeIcons() {
    // Two lives show both icons, and one hides only the second. Any other count falls to default,
    // which hides the first icon and then, after break, the second. Case 2 returns early so the
    // second icon is not hidden.
    switch (lives) {
      default:
        firstLifeView.setVisibility(View.GONE);
        break;
      case 1:
        firstLifeView.setVisibility(View.VISIBLE);
        break;
      case 2:
        firstLifeView.setVisibility(View.VISIBLE);
        secondLifeView.setVisibility(View.VISIBLE);
        return;
    }
    secondLifeView.setVisibility(View.GONE);
  }

  private void updateSoundIcon() {
    if (soundEnabled){
      speakerButton.setImageResource(R.drawable.ic_speaker);
    } else {
      speakerButton.setImageResource(R.drawable.ic_speaker_not);
    }
  }

  public void setupListeners() {
    speakerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The toggle is saved at once, so setupQuiz reads it back on the next launch.
        soundEnabled = !soundEnabled;
        SettingsStore.getInstance(activity).putBoolean("sound", soundEnabled);
        updateSoundIcon();
      }
    });
    //btn_next
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no answer chosen, the button asks whether to skip; the reply arrives in
        // onDialogResult with the tag "skip".
        if (!answerLocked){
          FragmentManager fm = getSupportFragmentManager();
          ConfirmDialog alertDialog = ConfirmDialog.newInstance
                  (getString(R.string.skip_text), getString(R.string.skip_prompt),
                          getString(R.string.yes), getString(R.string.no), "skip");
          alertDialog.show(fm, "dialog_fragment");
        }else{
          // The record is stored before advancing, because goToNextQuestion may open the score
          // card with answerHistory.
          recordAnswer();
          goToNextQuestion();
        }
      }
    });

    answersAdapter.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(int position, View v) {
        if (!answerLocked) {
          // For a normal question, the loop visits every row. The tapped row turns green or red,
          // and on a wrong tap the correct row also turns green and is scrolled into view. With
          // correct index 2 and a tap on row 1, row 1 turns red, row 2 turns green, wrongCount
          // rises and lives drop from 2 to 1.
          if (questions.get(questionIndex).getCorrectAnswer() != -1) {
            int i;
            for (i = 0; i < answers.size(); ++i) {
              if ((i == position) && (i == questions.get(questionIndex).getCorrectAnswer())) {

                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                correctCount++;
                answeredCorrectly = true;
                if (soundEnabled) soundPlayer.play(soundClips.get(0));

              } else if ((i == position) && (i != questions.get(questionIndex).getCorrectAnswer())) {

                answerBackgrounds.set(i, "rectangle_quiz_red_normal");
                wrongCount++;
                if (soundEnabled) soundPlayer.play(soundClips.get(2));
                // Losing a life does not end the quiz here; goToNextQuestion checks lives when the
                // player moves on.
                loseLife();

              } else if (i == questions.get(questionIndex).getCorrectAnswer()) {

                answerBackgrounds.set(i, "rectangle_quiz_green_normal");
                // scroll to the correct answer
                answersRecycler.getLayoutManager().scrollToPosition(i);
              }
            }
          } else {
            // A value of -1 means any answer is accepted, so the tapped row is marked correct
            // without a sound.
            answerBackgrounds.set(position, "rectangle_quiz_green_normal");
            correctCount++;
            answeredCorrectly = true;
          }
          // Получаем текст выбранного ответа.
          selectedAnswerText = questions.get(questionIndex).getAnswers().get(position);
          // Получаем текст правильного ответа.
          int correctIndex = questions.get(questionIndex).getCorrectAnswer();
          // For a -1 question, the tapped answer is stored as the correct text.
          correctAnswerText = questions.get(questionIndex).getAnswers().get(correctIndex != -1 ? correctIndex : position);
          // Блокируем дальнейшие изменения.
          answerLocked = true;
          answersAdapter.notifyDataSetChanged();
        }
      }
    });
  }

  void resetLivesIfNeeded(){
    // Lives are reset and icons redrawn only when at least one life was lost.
    if(lives < 2){
      // reset lives
      lives=2;
      updateLifeIcons();
    }
  }

  @Override
  public void onRewardedVideoAdClosed() {
    // load ad
    loadRewardedAd();
  }

  @Override
  public void onRewardedVideoAdLeftApplication() {

  }

  @Override
  public void onRewardedVideoCompleted() {

  }

  @Override
  public void onRewarded(RewardItem reward) {
    // restore lives after the reward
    resetLivesIfNeeded();
    // The reward is offered only while questions remain, and lives are now 2, so this takes
    // goToNextQuestion's normal advancing branch.
    goToNextQuestion();
  }

  @Override
  public void onRewardedVideoAdOpened() {

  }

  @Override
  public void onRewardedVideoStarted() {

  }

  @Override
  public void onRewardedVideoAdLoaded() {

  }

  @Override
  public void onRewardedVideoAdFailedToLoad(int errorCode) {

  }

  @Override
  public void onDialogResult(Boolean confirmed, String from) {
    // The tags match those passed to ConfirmDialog.newInstance: "close" from the exit dialog,
    // "skip" from the next button and "reward" from goToNextQuestion.
    if (confirmed) { // if yes selected
      if (from.equals("close")) { // Back to the ticket menu
        Navigator.getInstance().openActivity(activity, PojarActivity.class, true);
      }
      else if (from.equals("skip")) { // skip question
        skipCount++;
        skippedFlag = true;
        selectedAnswerText = getResources().getString(R.string.skipped_text);
        // For a -1 question, every option is joined, so answers A and B give "A; B"; otherwise the
        // single correct option is stored.
        correctAnswerText = questions.get(questionIndex).getCorrectAnswer() == -1 ? TextUtils.join("; ", questions.get(questionIndex).getAnswers()) : questions.get(questionIndex).getAnswers().get(questions.get(questionIndex).getCorrectAnswer());
        // answeredCorrectly is still false here, because without a tap nothing set it since the
        // last reset.
        recordAnswer();
        goToNextQuestion();
      } else if (from.equals("reward")) { // if reward
        // The reward comes back through onRewarded, which restores lives and advances.
        rewardedAd.show();
      }
    } else { // if no selected
      if (!confirmed) {
        // Declining the reward ends the run at the score card; declining close or skip does
        // nothing.
        if (from.equals("reward")) { // no reward, go to score card
          Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class, correctCount, wrongCount, skipCount,
                  answerHistory, true);
        }
      }
    }
  }

  public void recordAnswer(){
    answerHistory.add(new AnswerRecord(currentQuestionText,
            selectedAnswerText, correctAnswerText, answeredCorrectly, skippedFlag));
    // Сброс флагов для следующего вопроса.
    answeredCorrectly = false;
    skippedFlag = false;
  }

  public void loseLife() {
    lives--;
    updateLifeIcons();
  }

  public void goToNextQuestion() {
    // Plays the advance clip and unlocks answering before choosing one of three outcomes.
    if(soundEnabled) soundPlayer.play(soundClips.get(1));
    // nullify lock condition
    answerLocked = false;
    // If questions remain and lives are left, the quiz moves on. With 15 questions, index 13
    // advances to 14, while index 14 falls through to the score card.
    if (questionIndex < questions.size() - 1 && lives > 0) {
      questionIndex++;
      // An interstitial is preloaded on every step and shown when the new index is a multiple of
      // 10, that is before the 11th and 21st questions.
      AdManager.getInstance(context).loadInterstitial(activity);
      if ((questionIndex % 10) == 0) AdManager.getInstance(context).showInterstitial();
      showQuestion();
    }else if (questionIndex < questions.size() - 1 && lives == 0 && rewardedAd.isLoaded()){
      FragmentManager fm = getSupportFragmentManager();
      ConfirmDialog alertDialog = ConfirmDialog.newInstance
              (getString(R.string.reward_dialog_title), getString(R.string.reward_dialog_message),
                      getString(R.string.yes), getString(R.string.no), "reward");
      alertDialog.show(fm, "dialog_fragment");
    }
    else{
      // Reached after the last question, or when lives are gone and no rewarded ad is ready.
      Navigator.getInstance().openScoreCard(activity, ScoreCardActivityPojar.class, correctCount, wrongCount, skipCount,
              answerHistory, true);
    }
  }

  @Override
  public void onBackPressed() {
    // Back goes through the same confirmation as the toolbar home button.
    showExitDialog();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:

        // Show exit
        showExitDialog();

        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  public void showExitDialog() {
    FragmentManager fm = getSupportFragmentManager();
    ConfirmDialog alertDialog = ConfirmDialog.newInstance
            (getString(R.string.exit), getString(R.string.quiz_close_prompt),
                    getString(R.string.yes), getString(R.string.no), "close");
    // The tag "close" makes onDialogResult return to PojarActivity when the player answers yes.
    alertDialog.show(fm, "dialog_fragment");
  }

  @Override
  public void onResume() {
    // Lifecycle calls are forwarded to the rewarded ad, and each resume also preloads an
    // interstitial.
    rewardedAd.resume(this);
    AdManager.getInstance(context).loadInterstitial(activity);
    super.onResume();
  }

  @Override
  public void onPause() {
    rewardedAd.pause(this);
    super.onPause();
  }

  @Override
  public void onDestroy() {
    rewardedAd.destroy(this);
    super.onDestroy();
  }

  private void loadRewardedAd() {
    rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());
  }

}
